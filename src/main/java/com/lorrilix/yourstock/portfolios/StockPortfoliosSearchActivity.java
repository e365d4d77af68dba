/*
 * Sends the typed query to a StockQueryTask, whose answer SearchHandler receives on the main
 * thread. showResults then refills resultData, which the StockSearchAdapter holds by reference,
 * together with the parallel numbers, types and names lists that a row tap indexes into. A
 * progress dialog covers each search and is dismissed by every handled message and on destroy.
 * Before appending a tapped stock, the code checks the stored portfolio string, whose entries are
 * split on "@@" and whose fields are split on ";".
 */
package com.lorrilix.yourstock.portfolios;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.lorrilix.yourglobaltock.R;
import com.lorrilix.yourstock.listview.StockSearchAdapter;
import com.lorrilix.yourstock.network.StockQueryTask;
import com.lorrilix.yourstock.settings.AppPreferences;
import com.lorrilix.yourstock.settings.Constants;
import com.lorrilix.yourstock.settings.StockCodeFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stock search screen for the portfolio: a tapped stock that the portfolio does not hold yet
 * is appended to PortfolioStore with buy price 0 and 100 units, and the screen closes with the
 * result Constants.RESULT_STOCK_ADDED, which makes StockPortfoliosActivity reload.
 */
public class StockPortfoliosSearchActivity extends Activity implements View.OnClickListener {

	private EditText searchInput;
	private ListView resultList;
	private ProgressDialog progressDialog = null;
	private StockSearchAdapter listAdapter;
	private List<Map<String, Object>> resultData;
	/** Symbols, exchange codes and names of the found stocks, parallel to resultData. */
	private ArrayList<String> numbers;
	private ArrayList<String> types;
	private ArrayList<String> names;
	private PortfolioStore store;
	private SearchHandler searchHandler;

	public class SearchHandler extends Handler {

		public SearchHandler() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			// The dialog is dismissed before the switch, so a message of any code, known or not,
			// closes it.
			dismissProgress();
			switch (msg.what) {
				case 1:
					showResults(msg.getData());
					break;

				// Code 5 is a download that failed on all three of StockQueryTask's tries, and 8
				// is an answer that did not parse as JSON.
				case 5:
					showError(R.string.str_network_connection_error);
					break;

				case 8:
					showError(R.string.str_network_data_streaming_error);
					break;
			}
		}
	}

	private void dismissProgress() {
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				// Nulling the field lets onClick open a new dialog for the next search.
				progressDialog = null;
			}
		} catch (Exception e) {}
	}

	private void clearResults() {
		// All four lists are cleared together, so a position stays a valid index into each of
		// them.
		numbers.clear();
		types.clear();
		names.clear();
		resultData.clear();
	}

	/**
	 * Fills the list from the task's bundle, keys "<i>_<field>" of Constants.SEARCH_FIELDS.
	 */
	private void showResults(Bundle bundle) {
		int size = bundle.getInt("StockSize");
		String[][] fieldRules = Constants.SEARCH_FIELDS;

		// The old results are dropped first, so a new answer replaces the list instead of adding
		// to it.
		clearResults();
		for (int i = 0; i < size; i++) {
			String prefix = String.valueOf(i) + "_";
			String number = bundle.getString(prefix + fieldRules[0][0]);
			String type = bundle.getString(prefix + fieldRules[1][0]);
			String name = bundle.getString(prefix + fieldRules[2][0]);
			Map<String, Object> item = new HashMap<String, Object>();

			numbers.add(number);
			types.add(type);
			names.add(name);

			// The row shows the formatted code, while numbers keeps the raw symbol that isHeld
			// compares and addStock stores.
			item.put("stock_number", StockCodeFormatter.format(number, type));
			item.put("stock_name", name);
			item.put("stock_type", type);
			item.put("stock_exch_disp", bundle.getString(prefix + fieldRules[3][0]));
			resultData.add(item);
		}
		// The adapter holds resultData itself, so changing the list in place and notifying is
		// enough.
		listAdapter.notifyDataSetChanged();

		// An answer with no matching stocks, for example one where every result was filtered out
		// by exchange, leaves the list empty and tells the user.
		if (size == 0)
			Toast.makeText(getApplicationContext(), getString(R.string.str_no_stock_found), Toast.LENGTH_SHORT).show();
	}

	private void showError(int messageId) {
		clearResults();
		listAdapter.notifyDataSetChanged();
		Toast.makeText(getApplicationContext(), getString(messageId), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Whether a stored holding has this symbol (the second of its six fields).
	 */
	private boolean isHeld(String symbol) {
		// For "X;ABC;Abc;0;;100@@", split drops the trailing empty string and leaves one entry
		// whose fields[1] is "ABC". An empty store splits into one empty entry, which the length
		// check skips.
		String[] entries = store.getAllPortfolios().split("@@");
		for (String entry : entries) {
			String[] fields = entry.split(";");
			if (fields.length > 1 && fields[1].equals(symbol))
				return true;
		}
		return false;
	}

	/**
	 * Appends the stock in the stored six-field form: exchange code, symbol, name, buy price 0,
	 * an empty market price and 100 units.
	 */
	private void addStock(int idx) {
		String portfolios = store.getAllPortfolios();
		// Each entry ends with "@@", so appending keeps the string splittable; symbol ABC from
		// exchange X named Abc adds "X;ABC;Abc;0;;100@@".
		portfolios += types.get(idx) + ";" + numbers.get(idx) + ";" + names.get(idx) + ";0;;100@@";
		store.setAllPortfolios(portfolios);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnSearchStock) {
			String input = searchInput.getText().toString().trim();
			if (input.length() <= 0) {
				Toast.makeText(getApplicationContext(), getString(R.string.str_preferred_characters), Toast.LENGTH_SHORT).show();
				return;
			}
			// A second tap while a search runs reuses the open dialog but still starts another
			// task.
			if (progressDialog == null)
				progressDialog = ProgressDialog.show(this, null, getString(R.string.str_us_stock_searching));

			// As on the page search: with SHOW_ALL_STOCK_OPTION off the check box is hidden and the search
			// covers all stocks.
			boolean isAllStock = Constants.SHOW_ALL_STOCK_OPTION ? ((CheckBox) findViewById(R.id.chkAllsStock)).isChecked() : true;
			// Uri.encode escapes spaces and reserved characters, so the query stays a single URL
			// parameter.
			String url = Constants.SEARCH_BASE_URL + Uri.encode(input) + Constants.SEARCH_QUERY_SUFFIX;
			new StockQueryTask(searchHandler, url, isAllStock).start();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppPreferences prefs = new AppPreferences(this);
		int theme = prefs.getTheme();
		// The theme picks one of two layouts and is also passed to the adapter for its text
		// colour.
		setContentView(theme == Constants.DEFAULT_THEME ? R.layout.activity_search_stock : R.layout.activity_search_stock_black);

		store = new PortfolioStore(this);
		searchHandler = new SearchHandler();
		numbers = new ArrayList<String>();
		types = new ArrayList<String>();
		names = new ArrayList<String>();
		resultData = new ArrayList<Map<String, Object>>();

		((CheckBox) findViewById(R.id.chkAllsStock)).setChecked(prefs.isSupportedUsStock());
		// The check box starts from the stored preference, and a search reads it only when
		// SHOW_ALL_STOCK_OPTION makes it visible.
		findViewById(R.id.layoutAllsStock).setVisibility(Constants.SHOW_ALL_STOCK_OPTION ? View.VISIBLE : View.GONE);
		searchInput = (EditText) findViewById(R.id.eTxtInput);
		((Button) findViewById(R.id.btnSearchStock)).setOnClickListener(this);

		resultList = (ListView) findViewById(R.id.stockList);
		listAdapter = new StockSearchAdapter(
				this,
				resultData,
				R.layout.stock_search_list_item,
				new String[] { "stock_number", "stock_name", "stock_type", "stock_exch_disp"},
				new int[] { R.id.stock_number, R.id.stock_name, R.id.stock_type, R.id.stock_exch_disp},
				theme);
		resultList.setAdapter(listAdapter);

		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A position outside the lists is ignored.
				if (position < 0 || position >= numbers.size())
					return;

				String symbol = StockCodeFormatter.format(numbers.get(position), types.get(position));
				// The raw symbol is compared rather than the formatted one, because the raw symbol
				// is what addStock stores.
				if (isHeld(numbers.get(position))) {
					Toast.makeText(getApplicationContext(), symbol + " " + getString(R.string.str_has_existed_in_list), Toast.LENGTH_SHORT).show();
				} else {
					addStock(position);
					Toast.makeText(getApplicationContext(), symbol + " " + getString(R.string.str_has_added_success), Toast.LENGTH_SHORT).show();
					// The result is set before finish so that the caller receives it.
					setResult(Constants.RESULT_STOCK_ADDED);
					finish();
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closing the dialog here keeps it from outliving the activity's window if the screen goes
		// away mid-search.
		dismissProgress();
	}
}
