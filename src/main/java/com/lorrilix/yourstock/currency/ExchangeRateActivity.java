package com.lorrilix.yourstock.currency;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrilix.yourglobaltock.R;
import com.lorrilix.yourstock.settings.AppPreferences;
import com.lorrilix.yourstock.settings.Constants;
import com.lorrilix.yourstock.yahoo.YahooQuoteTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Rates of the offered currencies against the chosen base. The stored rates show first, then
 * fresh ones are fetched from Yahoo's "BASEXXX=X" symbols. Rates are stored as
 * "EUR:0.9210;JPY:151.23", always against the stored base.
 */
public class ExchangeRateActivity extends Activity {

	/**
	 * Runs on the main looper. Code 1 carries the quotes, 5 and 8 are failures that keep the
	 * shown rates.
	 */
	private class RateHandler extends Handler {

		public RateHandler() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Bundle b = msg.getData();
				int size = b.getInt("StockSize");
				StringBuilder data = new StringBuilder();
				for (int i = 0; i < size; i++) {
					String symbol = b.getString(i + "_t", "");
					// Yahoo may answer "USDJPY=X" as "JPY=X": the code is the three letters before "=X".
					if (symbol.length() < 5)
						continue;
					// Both "USDJPY=X" and "JPY=X" give "JPY"; symbols shorter than five characters
					// were skipped above.
					String code = symbol.substring(symbol.length() - 5, symbol.length() - 2);
					if (data.length() > 0)
						data.append(";");
					data.append(code).append(":").append(b.getString(i + "_l", ""));
				}
				String time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(new Date());
				// Stored before display, so the next opening shows these rates and this time
				// first.
				settings.saveErData(data.toString());
				settings.saveErDateTime(time);
				showRates(data.toString(), time);
				break;
			case 5:
			case 8:
				Toast.makeText(ExchangeRateActivity.this, getString(R.string.str_netwrok_error),
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	}

	private AppPreferences settings;
	private RateHandler handler;
	private String[] items;
	private String base;
	private ListView rateList;
	private TextView timeView;

	/**
	 * Lists every offered currency but the base, each with its stored rate or "-".
	 */
	private void showRates(String data, String time) {
		Map<String, String> rates = new HashMap<String, String>();
		// "EUR:0.9210;JPY:151.23" gives EUR 0.9210 and JPY 151.23. An empty string, or a pair with
		// no colon or nothing before it, adds nothing, so its currency shows "-".
		for (String pair : data.split(";")) {
			int colon = pair.indexOf(':');
			if (colon > 0)
				rates.put(pair.substring(0, colon), pair.substring(colon + 1));
		}
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		// Rows follow the order of items, not the stored order, and the base itself gets no row.
		for (String item : items) {
			if (item.equals(base))
				continue;
			Map<String, String> row = new HashMap<String, String>();
			row.put("code", item);
			String rate = rates.get(item);
			row.put("rate", rate == null ? "-" : rate);
			rows.add(row);
		}
		rateList.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
				new String[] { "code", "rate" },
				new int[] { android.R.id.text1, android.R.id.text2 }));
		timeView.setText(time);
	}

	/**
	 * Asks for one symbol per non-base currency: base USD with items USD, EUR and JPY gives
	 * "USDEUR=X,USDJPY=X".
	 */
	private void fetchRates() {
		StringBuilder symbols = new StringBuilder();
		for (String item : items) {
			if (item.equals(base))
				continue;
			if (symbols.length() > 0)
				symbols.append(",");
			symbols.append(base).append(item).append("=X");
		}
		String url = getString(R.string.new_yahoo_url, settings.getLocaleTag()) + symbols;
		new YahooQuoteTask(handler, url, Constants.QUOTE_MODE_LIST, Constants.QUERY_TYPE_QUOTE).start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exchange_rate);
		settings = new AppPreferences(this);
		handler = new RateHandler();
		items = settings.getErItems();
		base = settings.getErCurrency();
		rateList = (ListView) findViewById(R.id.rateList);
		timeView = (TextView) findViewById(R.id.tvRateTime);

		Spinner spinner = (Spinner) findViewById(R.id.spBaseCurrency);
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, items);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(spinnerAdapter);
		// If the stored base is not among items, no position is selected here.
		for (int i = 0; i < items.length; i++) {
			if (items[i].equals(base))
				spinner.setSelection(i);
		}
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The spinner also reports its first selection, which is the stored base.
				if (items[position].equals(base))
					return;
				base = items[position];
				// The stored rates belong to the old base, so they are dropped with it.
				settings.saveErCurrency(base);
				settings.saveErData("");
				settings.saveErDateTime("");
				showRates("", "");
				fetchRates();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Stored rates show at once; the fetch replaces them only when code 1 arrives.
		showRates(settings.getErErData(), settings.getErDateTime());
		fetchRates();
	}
}
