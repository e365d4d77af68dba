/*
 * Reads the stock's symbol, name and exchange type from the launching intent, starts one
 * YahooQuoteTask for that symbol, and shows the answer when SingleStockHandler receives it on the
 * main thread. The chart and news buttons pass the same three values on to their screens. The
 * quote is requested only once, in onCreate, and nothing here refreshes it later.
 */
package com.lorrilix.yourstock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrilix.yourglobaltock.R;
import com.lorrilix.yourstock.chart.ChartMainActivity;
import com.lorrilix.yourstock.rss.StockNewsActivity;
import com.lorrilix.yourstock.settings.AppPreferences;
import com.lorrilix.yourstock.settings.Constants;
import com.lorrilix.yourstock.yahoo.YahooQuoteTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows one stock's extended quote, one row per EXTENDED_FIELDS label, and opens its chart and
 * its news.
 */
public class SingleStockActivity extends Activity implements View.OnClickListener {

	private String stockNumber;
	private String stockName;
	private String stockType;
	private ListView fieldList;
	private SingleStockHandler handler;

	/**
	 * Runs on the main looper; what 1 carries the quote, 5 and 8 are a failed download and an
	 * answer that did not parse.
	 */
	public class SingleStockHandler extends Handler {

		public SingleStockHandler() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				showFields(msg.getData());
				break;
			case 5:
			case 8:
				// Both failures show the same toast and leave the list as it was, which is empty
				// if no quote has arrived yet.
				Toast.makeText(SingleStockActivity.this, getString(R.string.str_netwrok_error), Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	}

	/** Lists the first result's values under their labels. */
	private void showFields(Bundle b) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < Constants.EXTENDED_FIELDS.length; i++) {
			Map<String, Object> row = new HashMap<String, Object>();
			row.put("label", Constants.EXTENDED_FIELDS[i][1]);
			// Keys have the form "<index>_<field>", so the "0_" prefix reads the first result
			// only. A field missing from the bundle gives a null value, which SimpleAdapter shows
			// as empty text.
			row.put("value", b.getString("0_" + Constants.EXTENDED_FIELDS[i][0]));
			rows.add(row);
		}
		fieldList.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
				new String[] {"label", "value"}, new int[] {android.R.id.text1, android.R.id.text2}));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppPreferences appSettings = new AppPreferences(this);
		// The theme is set before super.onCreate and setContentView, so the layout is inflated
		// with it.
		if (appSettings.getTheme() != Constants.DEFAULT_THEME) {
			setTheme(android.R.style.Theme_Material_NoActionBar);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_single_stock);

		Bundle extras = getIntent().getExtras();
		// The stockNumber extra is required, because trim() on a missing value throws; trimming
		// keeps blanks out of the URL built below.
		stockNumber = extras.getString("stockNumber").trim();
		stockName = extras.getString("stockName");
		stockType = extras.getString("stockType");

		((TextView) findViewById(R.id.tvSingleStockTitle)).setText(stockName);
		((Button) findViewById(R.id.btnSingleStockChart)).setOnClickListener(this);
		((Button) findViewById(R.id.btnSingleStockNews)).setOnClickListener(this);
		fieldList = (ListView) findViewById(R.id.singleStockList);

		handler = new SingleStockHandler();
		// The locale tag is formatted into the base URL resource, and the symbol is appended at
		// its end.
		String url = getString(R.string.new_yahoo_url, appSettings.getLocaleTag()) + stockNumber;
		new YahooQuoteTask(handler, url, Constants.QUOTE_MODE_SINGLE, Constants.QUERY_TYPE_QUOTE).start();
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("stockNumber", stockNumber);
		bundle.putString("stockName", stockName);
		bundle.putString("stockType", stockType);
		if (v.getId() == R.id.btnSingleStockChart) {
			intent.setClass(this, ChartMainActivity.class);
		} else {
			// Only the news screen receives "from", set here to 0.
			bundle.putInt("from", 0);
			intent.setClass(this, StockNewsActivity.class);
		}
		intent.putExtras(bundle);
		startActivity(intent);
	}
}
