/*
 * Shows a page of saved stock symbols as a list and refreshes their quotes from a network source
 * chosen by build constants. Each page's list is stored in AppPreferences as
 * "type;number;name;price;change" records joined by "@@". setupStockList and reloadStockRows parse
 * these records into the parallel arrays stockSymbols and stockTypes and into the row maps in
 * stockRows, and saveStockList writes them back. A refresh disables the buttons, builds a symbol
 * string in startQuoteQuery and starts a fetcher thread in processQuoteData. The fetcher posts its
 * results to MainHandler on the main looper, which fills the rows and ends the refresh through
 * finishRefresh. In debug mode the fetch runs as a cid lookup followed by a company quote fetch,
 * and it may be split into two batches.
 */
package com.lorrilix.yourstock;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrilix.yourglobaltock.R;
import com.lorrilix.yourstock.network.CompanyListFetcher;
import com.lorrilix.yourstock.network.StockQuoteFetcher;
import com.lorrilix.yourstock.blog.BlogActivity;
import com.lorrilix.yourstock.currency.ExchangeRateActivity;
import com.lorrilix.yourstock.settings.AppPreferences;
import com.lorrilix.yourstock.settings.Constants;
import com.lorrilix.yourstock.settings.StockCodeFormatter;
import com.lorrilix.yourstock.network2.CidFetcher;
import com.lorrilix.yourstock.network2.CompanyFetcher;
import com.lorrilix.yourstock.yahoo.YahooQuoteTask;
import com.lorrilix.yourstock.listview.StockListAdapter;
import com.lorrilix.yourstock.internationalindices.StockIndicesMainActivity;
import com.lorrilix.yourstock.portfolios.StockPortfoliosActivity;
import com.lorrilix.yourstock.rss.StockNewsActivity;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity is the click listener for every toolbar button. Fetch results reach it only through
 * MainHandler on the main looper, so the fields below are read and written on the UI thread.
 */
public class StockMainActivity extends Activity implements View.OnClickListener {

	/**
	 * Single loading dialog shared by all fetch paths. showProgress reuses it and dismissProgress
	 * sets it to null, so null means no dialog is open.
	 */
	private ProgressDialog progressDialog;

	private AppPreferences dataStore;

	/**
	 * Created in onCreate only when adsEnabled is set. The pause, resume and destroy calls check
	 * the same flag before using it.
	 */
	private AdaptiveBanner adManager;

	private PopupWindow themePopupWindow;
	/**
	 * Theme chosen in the theme popup. The radio listener updates it while the popup is open, and
	 * Cancel reloads it from dataStore.
	 */
	private int themeIndex;

	/**
	 * Read from getNewRemainingNumber at startup. While it is below versionThreshold, the first
	 * finished refresh opens the reminding screen, and openRemindingScreen raises it to the
	 * threshold so this happens once.
	 */
	private int savedVersion;

	private StockQuoteFetcher quoteTask;

	private Button refreshButton;
	private Button editButton;
	private Button portfolioButton;
	private Button settingButton;
	private Button page1Button;
	private Button page2Button;
	private Button page3Button;

	/**
	 * True from beginRefresh until finishRefresh. List taps are ignored and onResume returns early
	 * while it is set.
	 */
	private boolean refreshing = false;

	/**
	 * Page key used for every dataStore read and write of the stock list. The page buttons set it
	 * to "1", "2" or "3".
	 */
	private String currentPage;

	private boolean initialLoad = true;
	private boolean pendingUpdate = false;
	/**
	 * Set in onPause and onDestroy. onResume clears it only when no refresh is running, and
	 * handleQuoteNoChange starts a new query only while it is false.
	 */
	private boolean paused = false;

	/**
	 * Time of the last back press that showed the exit toast. A second press within 2500 ms of it
	 * closes the activity.
	 */
	private long lastBackPressTime = 0L;

	private StockListAdapter listAdapter;

	private boolean shouldRefresh = false;
	private boolean updateRequested = false;

	private PopupWindow numberFormatPopupWindow;
	private int pendingNumberFormat;

	private String localeTag;

	private String lastTradeDate;

	/**
	 * Kept so that a confirming back press can cancel it. messageToast is reused so that a new
	 * message replaces the one on screen.
	 */
	private Toast exitToast = null;
	private Toast messageToast = null;

	/**
	 * Row maps keyed by the adapter's view keys plus "uiChange". Row i shows stockSymbols[i] and
	 * stockTypes[i]. The list is passed to StockListAdapter, so rows are edited in place and then
	 * notifyDataSetChanged is called.
	 */
	private List<Map<String,Object>> stockRows;

	private ListView stockListView;

	private boolean firstResume = true;

	private final String logTag = StockMainActivity.class.getSimpleName();

	private int rangeStart = 0;
	private int rangeEnd = 134;

	/**
	 * Bound to the main looper, so fetcher threads can post to it and handleMessage runs on the UI
	 * thread. msg.what selects the stage: 1 for quote results, 100 for a finished cid lookup, 102
	 * for company quotes, 3, 5, 101 and 103 for errors, and 8 for data that is not fresh.
	 */
	public class MainHandler extends Handler {

		public MainHandler() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Bundle quoteData = msg.getData();
				int queryType = quoteData.getInt("QueryType");
				// QueryType tells which fetch sent a what-1 message. Plain quotes pass googleData
				// true, so rows missing from the answer are reset to "-".
				if (queryType == Constants.QUERY_TYPE_QUOTE)
					applyQuoteResults(quoteData, true, true);
				else if (queryType == Constants.QUERY_TYPE_QUOTE_NO_CHANGE) {
					handleQuoteNoChange(quoteData);
				} else if (queryType == Constants.QUERY_TYPE_YAHOO_QUOTE) {
					handleYahooQuote(quoteData);
				}
				break;

			case 100: // getting cid data done
				// The company fetch started here answers with what 102.
				requestQuotesForCids(msg.getData());
				break;

			case 5:
			case 101:
			case 103:
				// These errors end the refresh the same way: the buttons come back, the dialog
				// closes and a toast is shown. The price values in the rows are not changed.
				initialLoad = false;
				dismissProgress();
				finishRefresh();
				String errorMessage = getLocalizedString(R.string.str_netwrok_error);
				showToast(errorMessage);
				break;
			case 102:
				Bundle companyData = msg.getData();
				// A result without "ending" is only the first batch. It fills the rows it matched
				// and then requestQuotes fetches the symbols from index FIRST_BATCH_SIZE onward.
				boolean ending = companyData.getBoolean("ending");
				if (ending) {
					applyQuoteResults(companyData, true, false);
				} else {
					applyQuoteResults(companyData, false, false);
					requestQuotes();
				}
				break;
			case 3:
				initialLoad = false;
				dismissProgress();
				finishRefresh();
				String error = getLocalizedString(R.string.str_network_data_streaming_error);
				showToast(error);
				break;
			case 8:
				// showStaleQuotes blanks price and change and already ends the refresh itself, so
				// the three calls after it repeat that work.
				showStaleQuotes();
				initialLoad = false;
				finishRefresh();
				dismissProgress();
				break;
			default:
				break;
			}
		}
	}

	private MainHandler uiHandler;

	/**
	 * Compared with savedVersion after each finished refresh. It is also the value
	 * openRemindingScreen stores.
	 */
	private final int versionThreshold = 71;

	private int dataSourceIndex = -1;

	/**
	 * Request code for the editor. onActivityResult acts only on this code, so returning from the
	 * detail screen, which is started with code 100, does not refresh.
	 */
	private static final int REQUEST_EDIT = 101;

	private void openWebSite() {
		Intent intent = new Intent();
		intent.setClass(StockMainActivity.this, StockWebSiteActivity.class);
		startActivity(intent);
	}

	/**
	 * Stores the page, then reloads its rows. If the page has no stocks, the list is simply
	 * emptied and updatePageButtons marks the new page, because no finishRefresh follows;
	 * otherwise a full refresh runs. Callers save the old page first, since reloading overwrites
	 * the symbol arrays.
	 */
	private void selectPage(String page) {
		int recordNumber = dataStore.countStockGroups(page);
		dataStore.savePage(page);
		currentPage = page;
		if (recordNumber <= 0) {
			reloadStockRows();
			updatePageButtons();
		} else
			startRefresh();
	}

	/**
	 * enableButtons turns every page button on, so updatePageButtons must run after it to turn the
	 * current page's button back off. All rows go back to uiChange "0".
	 */
	private void finishRefresh() {
		refreshing = false;
		fetchStart = 0;
		enableButtons();
		updatePageButtons();
		for (int i = 0; i < Constants.MAX_PAGE_STOCKS && i < stockRows.size(); i++) {
			Map<String, Object> map = stockRows.get(i);
			map.put("uiChange", "0");
		}
		if (listAdapter != null) {
			listAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Second stage of a split fetch: the first FIRST_BATCH_SIZE symbols are asked for first, and this
	 * asks for the rest, up to MAX_PAGE_STOCKS, in one cid request. With no more than FIRST_BATCH_SIZE stocks
	 * there is nothing left, so the refresh ends here.
	 */
	private void requestQuotes() {
		int count = dataStore.countStockGroups(currentPage);
		if (count - Constants.FIRST_BATCH_SIZE <= 0) {
			dismissProgress();
			finishRefresh();
			return;
		}
		String symbols = "";
		for (int i = Constants.FIRST_BATCH_SIZE; i < count
				&& i < Constants.MAX_PAGE_STOCKS; i++) {
			String s = stockSymbols[i][0];
			String type = stockTypes[i];
			// A "/WS" or "~" suffix is cut before the character swaps, so "ABC/WS" becomes "ABC"
			// and "AB^C" becomes "AB-C". A match at index 0 is left as it is.
			int wsIndex = s.indexOf("/WS");
			if (wsIndex > 0)
				s = s.substring(0, wsIndex);
			int tildeIndex = s.indexOf("~");
			if (tildeIndex > 0)
				s = s.substring(0, tildeIndex);
			s = s.replace("^", "-");
			// For example, "AB/C" becomes "AB.C".
			s = s.replace("/", ".");
			symbols += type + ":" + s;
			if (i < count - 1) {
				symbols = symbols + ",";
			}
		}
		String url = getLocalizedString(R.string.str_new_google_get_cid)
				+ symbols + "&output=json";
		// When count stays within MAX_PAGE_STOCKS, remain equals the number of symbols in this
		// request, for example 3 for count = FIRST_BATCH_SIZE + 3. The last argument is the same
		// ending flag that processQuoteData passes, set to true here because this is the final
		// batch.
		int remain = count - Constants.FIRST_BATCH_SIZE;
		CidFetcher task = new CidFetcher(uiHandler, url, remain, true);
		task.start();
	}

	private int fetchStart = 0;

	private int lastIndex = 0;

	/**
	 * [i][0] is the stored number and [i][1] the name for row i. stockTypes[i] is the type written
	 * before ":" in request symbols. Empty strings mark unused slots, which saveStockList and
	 * showStaleQuotes skip.
	 */
	private String[][] stockSymbols = new String[Constants.MAX_PAGE_STOCKS][2];
	private String[] stockTypes = new String[Constants.MAX_PAGE_STOCKS];

	/**
	 * Started by handleYahooQuote when the trade date changes. onDestroy cancels it and waits for
	 * it to end.
	 */
	private CompanyListFetcher dataUpdateThread = null;

	/**
	 * Builds the request from the stored list and hands it to processQuoteData. With no stocks on
	 * the page it only clears the list and ends the refresh.
	 */
	private void startQuoteQuery() {
		int count = dataStore.countStockGroups(currentPage);
		if (count <= 0) {
			reloadStockRows();
			finishRefresh();
		} else {
			fetchStart = 0;
			reloadStockRows();
			beginRefresh();
			String symbols = "";
			// In debug mode only the first FIRST_BATCH_SIZE symbols go in this request; requestQuotes
			// fetches the rest after the first answer arrives.
			for (int i = 0; i < count
					&& (!Constants.debugMode || i < Constants.FIRST_BATCH_SIZE)
					&& i < Constants.MAX_PAGE_STOCKS; i++) {
				String s = stockSymbols[i][0];
				String type = stockTypes[i];
				// Local-data requests keep "^" and "/" and send plain symbols with no type prefix.
				// The other paths send "type:symbol" with "^" turned into "-" and "/" into ".".
				if (!Constants.useLocalData) {
					s = s.replace("^", "-");
					s = s.replace("/", ".");
				}
				if (Constants.useLocalData) {
					symbols += s;
					if (i < count - 1)
						symbols += ",";
				} else {
					symbols += type + ":" + s;
					if (i < count - 1)
						symbols += ",";
				}
			}
			if (Constants.useLocalData || Constants.debugMode)
				processQuoteData(symbols, count);
			else {
				// Outside local-data and debug modes, "INDEXDJX:^DJI," is put in front unless the
				// string already contains it, so "X:ABC" becomes "INDEXDJX:^DJI,X:ABC".
				if (symbols.indexOf("INDEXDJX:^DJI")<0)
					symbols = "INDEXDJX:^DJI," + symbols;
				processQuoteData(symbols, count);
			}
		}
	}

	/**
	 * The settings button is not disabled, so the menu and its popups stay reachable during a
	 * refresh.
	 */
	private void disableButtons() {
		refreshButton.setEnabled(false);
		refreshButton.setBackgroundResource(R.drawable.img_refresh_down);

		editButton.setEnabled(false);
		editButton.setBackgroundResource(R.drawable.img_editor_down);

		portfolioButton.setEnabled(false);
		portfolioButton.setBackgroundResource(R.drawable.img_portfolio_down);

		page1Button.setEnabled(false);
		page1Button.setBackgroundResource(R.drawable.ic_page_1_down);

		page2Button.setEnabled(false);
		page2Button.setBackgroundResource(R.drawable.ic_page_2_down);

		page3Button.setEnabled(false);
		page3Button.setBackgroundResource(R.drawable.ic_page_3_down);
	}

	@Override
	public void onClick(View v) {
		// startQuoteQuery calls beginRefresh again. It only sets flags and redraws, so the repeat
		// is harmless.
		if (v.getId() == R.id.btnGetStockInfo) {
			beginRefresh();

			startQuoteQuery();
		} else if (v.getId() == R.id.btnPortfolios) {
			openPortfolios();
		} else if (v.getId() == R.id.btnEditStock) {
			// Each of these branches first saves the current page's rows, because the next screen
			// or page reloads the list from dataStore.
			saveStockList();
			openStockEditor();
		} else if (v.getId() == R.id.btnPage1) {
			saveStockList();
			selectPage("1");
		} else if (v.getId() == R.id.btnPage2) {
			saveStockList();
			selectPage("2");
		} else if (v.getId() == R.id.btnPage3) {
			saveStockList();
			selectPage("3");
		} else if (v.getId() == R.id.btnMainSetting) {
			showSettingsMenu(v);
		}
	}

	/**
	 * Only a dialog that is showing is dismissed and cleared. Any exception from dismissing is
	 * ignored so the caller can still finish the refresh.
	 */
	private void dismissProgress() {
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Restores the selector backgrounds. All page buttons come back up here, and updatePageButtons
	 * then marks the current one.
	 */
	private void enableButtons() {
		refreshButton.setEnabled(true);
		refreshButton.setBackgroundResource(R.drawable.img_refresh_selector);

		editButton.setEnabled(true);
		editButton.setBackgroundResource(R.drawable.img_editor_selector);

		portfolioButton.setEnabled(true);
		portfolioButton.setBackgroundResource(R.drawable.img_portfolio_selector);

		page1Button.setEnabled(true);
		page1Button.setBackgroundResource(R.drawable.ic_page_1_up);

		page2Button.setEnabled(true);
		page2Button.setBackgroundResource(R.drawable.ic_page_2_up);

		page3Button.setEnabled(true);
		page3Button.setBackgroundResource(R.drawable.ic_page_3_up);
	}

	/**
	 * For example, a press at 10000 ms shows the toast and stores 10000. A press at 12000 ms, 2000
	 * ms later, exits; one at 13000 ms shows the toast again and restarts the window. Any
	 * exception falls back to the normal back action.
	 */
	private void handleBackPress() {
		try {
			Long pressTime = System.currentTimeMillis();
			if ((pressTime - lastBackPressTime) <= 2500L) {
				/* double click, exit */
				if (exitToast != null) {
					exitToast.cancel();
				}
				super.onBackPressed();
			} else {
				if (exitToast == null) {
					exitToast = Toast.makeText(this, R.string.exit_message,
							Toast.LENGTH_LONG);
				}
				exitToast.show();
				lastBackPressTime = pressTime;
			}
		} catch (Exception e) {
			super.onBackPressed();
		}

	}

	@Override
	public void onBackPressed() {
		handleBackPress();
	}

	/**
	 * Reads the cids stored under keys "0" to CidSize-1 and joins each with a trailing comma, so
	 * two cids give "c0,c1,". A null bundle or a zero size ends the refresh without a request. The
	 * "ending" flag is passed on, so the company answer tells MainHandler whether a second batch
	 * follows.
	 */
	private void requestQuotesForCids(Bundle cidData) {
		if (cidData == null) {
			finishRefresh();
			dismissProgress();
			return;
		}
		int cidCount = cidData.getInt("CidSize");
		if (cidCount <= 0) {
			finishRefresh();
			dismissProgress();
			return;
		}
		String ids = "";
		for (int i = 0; i < cidCount; i++) {
			ids = ids + cidData.getString(String.valueOf(i)) + ",";
		}
		boolean ending = cidData.getBoolean("ending");
		{
			String url = getLocalizedString(R.string.str_new_google_stock_quote_head)
					+ ids;
			CompanyFetcher fetcher = new CompanyFetcher(uiHandler,
					url, ending);
			fetcher.start();
		}
	}

	/**
	 * Returns the position in the result bundle whose symbol field equals symbol, or 100 when none
	 * matches; applyQuoteResults tests for 100 as "not found". The "type" argument is not used in
	 * the match.
	 */
	private int findStockIndex(Bundle quoteData, String symbol, String type) {

		int quoteCount = quoteData.getInt("StockSize");
		int column = Constants.GRID_ZERO;

		for (int i = 0; i < quoteCount; i++) {
			String keyPrefix = String.valueOf(i) + "_";
			// Quote i's symbol is stored under "i_" followed by the symbol field name, for example
			// "0_" plus that name for the first quote.
			String quoteSymbol = quoteData.getString(keyPrefix
					+ Constants.QUOTE_FIELDS[Constants.QUOTE_FIELD_SYMBOL][column]);
			if (quoteSymbol.equals(symbol)) {
				return i;
			}
		}

		return 100;

	}

	/**
	 * Passes the row's number, name, type and current page to the detail screen.
	 */
	private void openStockDetail(int pos) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("stockNumber", stockSymbols[pos][Constants.GRID_ZERO]);
		bundle.putString("stockName", stockSymbols[pos][Constants.GRID_ONE]);
		bundle.putString("stockType", stockTypes[pos]);
		bundle.putString("page", currentPage);
		intent.putExtras(bundle);
		intent.setClass(StockMainActivity.this, SingleStockActivity.class);
		startActivityForResult(intent, 100);

	}

	/**
	 * Re-parses the stored list for currentPage into the arrays and stockRows. Existing maps are
	 * reused, so their time, percent and uiChange keys persist, and new maps are appended only
	 * past the current size. Rows beyond the new count are removed and stockCount is set.
	 * listAdapter must already exist, so setupStockList has to run first.
	 */
	private void reloadStockRows() {
		int count = dataStore.countStockGroups(currentPage);

		for (int i = 0; i < Constants.MAX_PAGE_STOCKS; i++) {
			stockSymbols[i][0] = "";
			stockSymbols[i][1] = "";
			stockTypes[i] = "";
		}

		int rowCount = 0;
		if (count > 0) {
			String ss = dataStore.getStockList(currentPage);
			String s1[] = ss.split("@@");
			for (String s2 : s1) {
				if (rowCount >= Constants.MAX_PAGE_STOCKS)
					break;
				// Each record is read as type, number, name, price and change. For example,
				// "X;ABC;Name;10.5;+0.2" gives type "X" and number "ABC".
				String[] values = s2.split(";");

				String type = values[0];
				String number = values[1];
				String name = values[2];
				String strike = values[3];
				String change = values[4];

				// In local-data mode the INDEXASX/XTO record is skipped and takes no row, so later
				// records move up one slot.
				if (Constants.useLocalData && type.equals("INDEXASX")
						&& number.equals("XTO")) {
					continue;
				}

				stockSymbols[rowCount][0] = number;
				stockSymbols[rowCount][1] = name;
				stockTypes[rowCount] = type;

				if (strike.equals(""))
					strike = "-";
				if (change.equals(""))
					change = "-";

				String displayNumber = StockCodeFormatter.format(number, type);
				if (rowCount >= stockRows.size()) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("tvStockNumber", displayNumber);
					map.put("tvStockName", name);
					if (Constants.debugMode)
						map.put("tvTime", "");
					else
						map.put("tvTime", "-");
					map.put("tvStrikePrice", strike);
					map.put("tvChange", change);
					map.put("uiChange", "1");
					stockRows.add(map);
				} else {
					Map<String, Object> map = stockRows.get(rowCount);
					map.put("tvStockNumber", displayNumber);
					map.put("tvStockName", name);
					map.put("tvStrikePrice", strike);
					map.put("tvChange", change);
				}

				rowCount++;
			}

		}

		// drop the rows left over from a longer list
		while (rowCount < stockRows.size() && stockRows.get(rowCount) != null) {
			stockRows.remove(rowCount);
		}

		// stockCount limits which list taps open the detail screen.
		stockCount = rowCount;

		listAdapter.notifyDataSetChanged();
	}

	private void openStockEditor() {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("page", currentPage);
		intent.putExtras(bundle);
		intent.setClass(StockMainActivity.this, StockEditActivity.class);
		startActivityForResult(intent, REQUEST_EDIT);
	}

	private void openPortfolios() {
		Intent intent = new Intent();
		intent.setClass(StockMainActivity.this, StockPortfoliosActivity.class);
		startActivity(intent);
	}

	/**
	 * Marks every row uiChange "1" and disables the buttons. listAdapter may still be null when
	 * this runs, unlike in reloadStockRows.
	 */
	private void beginRefresh() {
		refreshing = true;
		disableButtons();
		for (int i = 0; i < Constants.MAX_PAGE_STOCKS && i < stockRows.size(); i++) {
			Map<String, Object> map = stockRows.get(i);
			map.put("uiChange", "1");
		}
		if (listAdapter != null) {
			listAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * startQuoteQuery reloads the rows again by itself.
	 */
	private void startRefresh() {
		beginRefresh();
		reloadStockRows();
		startQuoteQuery();
	}

	private int stockCount = 0;

	/**
	 * Rebuilds the stored string from the symbol arrays and the price and change on screen, in the
	 * "@@" format that reloadStockRows reads, so the last quoted values show on the next start.
	 * Rows with an empty number are dropped, and the name comes from the row map.
	 */
	private void saveStockList() {
		int count = stockRows.size();
		String savedString = "";

		for (int ii = 0; ii < count; ii++) {

			Map<String, Object> map = stockRows.get(ii);
			String number = stockSymbols[ii][0];
			String name = (String) map.get("tvStockName");
			String strike = (String) map.get("tvStrikePrice");
			String change = (String) map.get("tvChange");
			String type = stockTypes[ii];

			if (number.equals(""))
				continue;

			if (strike.equals(""))
				strike = "-";
			if (change.equals(""))
				change = "-";

			savedString = savedString + type + ";" + number + ";" + name
					+ ";" + strike + ";" + change + "@@";

		}

		// The whole stored list for the page is replaced.
		dataStore.saveStock(currentPage, savedString);

	}

	/**
	 * Matches each row to the bundle by symbol through findStockIndex. An unmatched row is reset
	 * to "-" only when googleData is true. When it is false, as in the first batch of a split
	 * fetch, the row keeps its values so the second batch can fill it. Matched rows take time,
	 * price, percent and change, with empty fields shown as "-".
	 */
	private void applyQuoteResults(Bundle b1, boolean ending, boolean googleData) {
		try {
			int blocks = Constants.ALL_FIELD_LABELS.length;
			int from = Constants.GRID_ZERO;

			NumberFormat nf = NumberFormat.getInstance();
			nf.setMinimumFractionDigits(2);

			int stockSize = b1.getInt("StockSize");
			stockSize = stockRows.size();
			for (int i = 0; i < stockSize; i++) {
				int index = findStockIndex(b1, stockSymbols[i][0], stockTypes[i]);
				Map<String, Object> map = stockRows.get(i);

				map.put("tvStockNumber", StockCodeFormatter.format(stockSymbols[i][0], stockTypes[i]));
				map.put("tvStockName", stockSymbols[i][1]);

				if (index == 100) {
					if (googleData) {
						if (Constants.debugMode)
							map.put("tvTime", "");
						else
							map.put("tvTime", "-");
						map.put("uiChange", "2");
						map.put("tvChangePercent", "-");
						map.put("tvStrikePrice", "-");
						map.put("tvChange", "-");
					}
					continue;
				}

				else {
					String index1 = String.valueOf(index);
					index1 = index1 + "_";

					map = stockRows.get(i);
					map.put("uiChange", "2");

					String t1 = b1.getString(index1
							+ Constants.QUOTE_FIELDS[Constants.QUOTE_FIELD_DATE_TIME][from]);
					if (t1.equals(""))
						if (Constants.debugMode)
							map.put("tvTime", "");
						else
							map.put("tvTime", "-");
					else
						map.put("tvTime", b1.getString(index1
								+ Constants.QUOTE_FIELDS[Constants.QUOTE_FIELD_DATE_TIME][from]));

					t1 = b1.getString(index1
							+ Constants.QUOTE_FIELDS[Constants.QUOTE_FIELD_LAST_PRICE][from]);
					if (t1.equals("")) {
						map.put("tvStrikePrice", "-");
					} else {
						map.put("tvStrikePrice",
								b1.getString(index1
										+ Constants.QUOTE_FIELDS[Constants.QUOTE_FIELD_LAST_PRICE][from]));
					}

					t1 = b1.getString(index1
							+ Constants.QUOTE_FIELDS[Constants.QUOTE_FIELD_CHANGE_PERCENT][from]);
					if (t1.equals("")) {
						map.put("tvChangePercent", "-");
					} else {
						map.put("tvChangePercent",
								b1.getString(index1
										+ Constants.QUOTE_FIELDS[Constants.QUOTE_FIELD_CHANGE_PERCENT][from]));
					}

					t1 = b1.getString(index1
							+ Constants.QUOTE_FIELDS[Constants.QUOTE_FIELD_CHANGE][from]);

					if (t1.equals("")) {
						map.put("tvChange", "-");
					} else {
						map.put("tvChange",
								b1.getString(index1
										+ Constants.QUOTE_FIELDS[Constants.QUOTE_FIELD_CHANGE][from]));
					}

				}

			}
			if (listAdapter != null)
				listAdapter.notifyDataSetChanged();
			// Only the final batch saves the list.
			if (ending)
				saveStockList();
		} catch (Exception e) {

		}

		// This block is outside the try, so the final batch ends the refresh even if reading the
		// bundle threw. If savedVersion is below versionThreshold, the reminding screen opens.
		// Otherwise the rate prompt may open, at most once per onCreate, because showReminder is
		// then cleared.
		if (ending) {
			finishRefresh();
			dismissProgress();
			initialLoad = false;
			if (savedVersion < versionThreshold) {
				showReminder = false;
				openRemindingScreen();
			} else {
				if (showReminder == true) {
					showRateDialog();
				}
				showReminder = false;
			}
		}
	}

	/**
	 * Passes the lastTradeDate that handleYahooQuote just stored.
	 */
	private void startQuoteUpdate() {
		dataUpdateThread = new CompanyListFetcher(this, uiHandler,
				lastTradeDate);
		dataUpdateThread.start();
	}

	/**
	 * Blanks price and change for every row that has a symbol, and leaves time and percent as they
	 * are.
	 */
	private void showStaleQuotes() {
		int blocks = Constants.ALL_FIELD_LABELS.length;
		int from = Constants.GRID_ZERO;

		NumberFormat nf = NumberFormat.getInstance();
		nf.setMinimumFractionDigits(2);

		int stockSize = stockRows.size();
		for (int i = 0; i < stockSize; i++) {
			Map<String, Object> map = stockRows.get(i);
			if (stockSymbols[i][0].equals(""))
				continue;

			map.put("tvStockNumber", StockCodeFormatter.format(stockSymbols[i][0], stockTypes[i]));
			map.put("tvStockName", stockSymbols[i][1]);

			map.put("uiChange", "2");
			map.put("tvStrikePrice", "-");
			map.put("tvChange", "-");

		}
		listAdapter.notifyDataSetChanged();

		finishRefresh();

		dismissProgress();
		initialLoad = false;
	}

	/**
	 * Cancels the update thread and joins it, retrying after each interrupt until the join
	 * completes. It then saves the page and clears the rows.
	 */
	@Override
	public void onDestroy() {
		if (adsEnabled)
			adManager.destroy();
		super.onDestroy();

		dismissProgress();
		if (dataUpdateThread != null) {
			dataUpdateThread.cancel();
			boolean retry = true;

			while (retry) {
				try {
					dataUpdateThread.join();
					retry = false;
				} catch (InterruptedException e) {

				}
			}
		}
		paused = true;
		saveStockList();
		stockRows.clear();
	}

	@Override
	public void onPause() {

		if (adsEnabled)
			adManager.pause();
		super.onPause();

		paused = true;
	}

	/**
	 * Picks the fetch path. Debug mode uses the cid lookup and marks the request final when all
	 * symbols fit in the first FIRST_BATCH_SIZE. The local data source uses YahooQuoteTask with the
	 * stored locale tag in the URL. Otherwise StockQuoteFetcher is used. An empty symbol list
	 * starts nothing, shows no dialog and ends the refresh.
	 */
	private void processQuoteData(String symbols, int count) {
		if (symbols.length() > 0) {
			if (Constants.debugMode) {
				String url = getLocalizedString(R.string.str_new_google_get_cid)
						+ symbols + "&output=json";
				showProgress(
						getLocalizedString(R.string.str_us_stock_info),
						getLocalizedString(R.string.str_read_stock_quote));
				boolean ending = false;
				if (count <= Constants.FIRST_BATCH_SIZE) {
					ending = true;
				}
				CidFetcher task = new CidFetcher(uiHandler, url, count,
						ending);
				task.start();
			} else if (Constants.useLocalData) {
				String url = getString(R.string.new_yahoo_url, localeTag)
						+ symbols;
				showProgress(
						getLocalizedString(R.string.str_us_stock_info),
						getLocalizedString(R.string.str_read_stock_quote));
				Thread yahooTask = new YahooQuoteTask(uiHandler, url,
						Constants.QUOTE_MODE_LIST, Constants.QUERY_TYPE_QUOTE);
				yahooTask.start();
			} else {
				String url = getLocalizedString(R.string.str_google_stock_quote_head)
						+ "&q=" + symbols;
				showProgress(
						getLocalizedString(R.string.str_us_stock_info),
						getLocalizedString(R.string.str_read_stock_quote));
				quoteTask = new StockQuoteFetcher(uiHandler, url,
						Constants.QUOTE_MODE_LIST, Constants.QUERY_TYPE_QUOTE);
				quoteTask.start();
			}
		} else
			finishRefresh();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (adsEnabled)
			adManager.resume();

		// While a refresh runs, paused stays true from onPause, so handleQuoteNoChange ends that
		// refresh instead of starting another query.
		if (refreshing)
			return;

		paused = false;
		firstResume = false;
	}

	/**
	 * Stores the reported trade date in lastTradeDate and queries the page if it has stocks. When
	 * that date differs from dataStore's last update date, CompanyListFetcher is also started with
	 * it.
	 */
	private void handleYahooQuote(Bundle b1) {
		float latestPrice = Float.parseFloat(b1
				.getString(Constants.QUOTE_ITEM_KEYS[1]));
		b1.getString(Constants.QUOTE_ITEM_KEYS[2]);

		String yahooDate = b1.getString(Constants.QUOTE_ITEM_KEYS[3]);

		String time = b1.getString(Constants.QUOTE_ITEM_KEYS[4]);

		NumberFormat nf = NumberFormat.getInstance();
		nf.setMinimumFractionDigits(2);

		if (!time.equals("-")) {
			float strike = Float.parseFloat(b1
					.getString(Constants.QUOTE_ITEM_KEYS[0]));

			if (strike > latestPrice) {
				String change = "\u25B3" + nf.format(strike - latestPrice);
			} else if (strike < latestPrice) {
				String change = "\u25BD" + nf.format(latestPrice - strike);
			} else {
				String change = nf.format(0.0f);
			}
		}
		String lastUpdateDate = dataStore.getLastUpdateStockDate();

		lastTradeDate = yahooDate;
		if (!yahooDate.equals(lastUpdateDate)) {

			int rc = dataStore.countStockGroups(currentPage);

			if (rc > 0) {
				fetchStart = 0;
				startQuoteQuery();
			} else {
				dismissProgress();
				finishRefresh();
			}
			startQuoteUpdate();
		} else {
			int rc = dataStore.countStockGroups(currentPage);

			if (rc > 0) {
				fetchStart = 0;
				startQuoteQuery();
			} else {
				initialLoad = false;
				dismissProgress();
				finishRefresh();
			}
		}
	}

	/**
	 * Starts a page query only when the page has stocks and the activity is not paused; otherwise
	 * the refresh ends.
	 */
	private void handleQuoteNoChange(Bundle b1) {
		float latestPrice = Float.parseFloat(b1
				.getString(Constants.QUOTE_ITEM_KEYS[1]));
		b1.getString(Constants.QUOTE_ITEM_KEYS[2]);

		String tradeDate = b1.getString(Constants.QUOTE_ITEM_KEYS[3]);
		String time = b1.getString(Constants.QUOTE_ITEM_KEYS[4]);

		NumberFormat nf = NumberFormat.getInstance();
		nf.setMinimumFractionDigits(2);

		if (!time.equals("-")) {
			float strike = Float.parseFloat(b1
					.getString(Constants.QUOTE_ITEM_KEYS[0]));

			if (strike > latestPrice) {
				String change = "\u25B3" + nf.format(strike - latestPrice);
			} else if (strike < latestPrice) {
				String change = "\u25BD" + nf.format(latestPrice - strike);
			} else {
				String change = nf.format(0.0f);
			}
		}

		int rc = dataStore.countStockGroups(currentPage);

		if (rc > 0 && !paused) {
			startQuoteQuery();
		} else {
			finishRefresh();
			dismissProgress();
		}
	}

	/**
	 * First build of the list: creates stockRows, fills the arrays and binds a new
	 * StockListAdapter. Unlike reloadStockRows, it skips records with fewer than five fields. Rows
	 * start with uiChange "0".
	 */
	private void setupStockList() {
		int recordNumber = dataStore.countStockGroups(currentPage);
		stockRows = new ArrayList<Map<String, Object>>();

		for (int i = 0; i < Constants.MAX_PAGE_STOCKS; i++) {
			stockSymbols[i][0] = "";
			stockSymbols[i][1] = "";
			stockTypes[i] = "";
		}
		int rowCount = 0;
		if (recordNumber > 0) {
			String ss = dataStore.getStockList(currentPage);

			String s1[] = ss.split("@@");
			for (String s2 : s1) {
				if (rowCount >= Constants.MAX_PAGE_STOCKS)
					break;
				String[] values = s2.split(";");
				if (values == null || values.length < 5) {
					continue;
				}
				String type = values[0];
				String number = values[1];
				String name = values[2];
				String strike = values[3];
				String change = values[4];

				if (Constants.useLocalData && type.equals("INDEXASX")
						&& number.equals("XTO")) {
					continue;
				}

				if (strike.equals(""))
					strike = "-";
				if (change.equals(""))
					change = "-";

				stockSymbols[rowCount][0] = number;
				stockSymbols[rowCount][1] = name;
				stockTypes[rowCount] = type;

				Map<String, Object> map = new HashMap<String, Object>();

				map.put("tvStockNumber", StockCodeFormatter.format(number, type));
				map.put("tvStockName", name);

				if (Constants.debugMode)
					map.put("tvTime", "");
				else
					map.put("tvTime", "-");
				map.put("tvStrikePrice", strike);
				map.put("tvChange", change);

				map.put("uiChange", "0");

				stockRows.add(map);

				rowCount++;

			}
		}

		// Row keys and view ids are paired by position, so the two arrays must keep the same
		// length and order.
		listAdapter = new StockListAdapter(StockMainActivity.this, stockRows,
				R.layout.stock_list_item_main_activity, new String[] {
						"tvStockNumber", "tvStockName", "tvTime", "tvStrikePrice",
						"tvChange", "tvChangePercent" }, new int[] {
						R.id.tvStockNumber, R.id.tvStockName, R.id.tvTime,
						R.id.tvStrikePrice, R.id.tvChange, R.id.tvChangePercent },
				themeIndex);

		stockListView.setAdapter(listAdapter);

	}

	/**
	 * Taps are ignored during a refresh and on positions at or past stockCount. The list is saved
	 * before the detail screen opens.
	 */
	private void setupItemClick() {
		stockListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				if (!refreshing) {
					if (position < stockCount) {

						saveStockList();
						openStockDetail(position);

					}
				}

			}
		});
	}

	/**
	 * Updates themeIndex while the popup is open. Only OK in showThemeDialog stores the value.
	 */
	public RadioGroup.OnCheckedChangeListener themeChangeListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.rbWhiteTheme:
				themeIndex = Constants.DEFAULT_THEME;
				break;
			case R.id.rbWhiteBlack:
				themeIndex = Constants.BLACK_THEME;
				break;
			}
		}

	};

	/**
	 * Stores the chosen source as 0 or 1 in dataSourceIndex.
	 */
	public RadioGroup.OnCheckedChangeListener dataSourceListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.rbDataSource1:
				dataSourceIndex = 0;
				break;
			case R.id.rbDataSource2:
				dataSourceIndex = 1;
				break;
			}
		}

	};
	private boolean adShown = false;

	/**
	 * Shows the current page's button as pressed and disables it, so the current page cannot be
	 * selected again. The other two page buttons are enabled.
	 */
	private void updatePageButtons() {
		if (currentPage.equals("1")) {
			page1Button.setBackgroundResource(R.drawable.ic_page_1_down);
			page1Button.setEnabled(false);
		} else {
			page1Button.setBackgroundResource(R.drawable.ic_page_1_up);
			page1Button.setEnabled(true);
		}

		if (currentPage.equals("2")) {
			page2Button.setBackgroundResource(R.drawable.ic_page_2_down);
			page2Button.setEnabled(false);
		} else {
			page2Button.setBackgroundResource(R.drawable.ic_page_2_up);
			page2Button.setEnabled(true);
		}

		if (currentPage.equals("3")) {
			page3Button.setBackgroundResource(R.drawable.ic_page_3_down);
			page3Button.setEnabled(false);
		} else {
			page3Button.setBackgroundResource(R.drawable.ic_page_3_up);
			page3Button.setEnabled(true);
		}
	}

	/**
	 * One Toast is reused, and setText swaps its message before showing it again.
	 */
	private void showToast(String s) {
		if (messageToast == null) {
			messageToast = Toast.makeText(this, s, Toast.LENGTH_SHORT);
		}
		messageToast.setText(s);
		messageToast.show();
	}

	/**
	 * Holds the choice, 0 for system language and 1 for US English, until OK saves it or Cancel
	 * resets it.
	 */
	public RadioGroup.OnCheckedChangeListener numberFormatListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.rbSysLanguage:
				pendingNumberFormat = 0;
				break;
			case R.id.rbUsEnglish:
				pendingNumberFormat = 1;
				break;

			}
		}

	};

	/**
	 * Returns if the popup is already showing. Otherwise it inflates the layout that matches the
	 * stored theme.
	 */
	private void showNumberFormatDialog() {
		if (numberFormatPopupWindow != null && numberFormatPopupWindow.isShowing()) {
			return;
		}

		int numberFormat = dataStore.getNumericFormat();
		int theme = dataStore.getTheme();
		View numberFormatDialog = null;
		if (theme == Constants.DEFAULT_THEME)
			numberFormatDialog = getLayoutInflater().inflate(
					R.layout.number_format_settings_dialog, null);
		else
			numberFormatDialog = getLayoutInflater().inflate(
					R.layout.number_format_settings_dialog_black, null);
		Button btnOK = (Button) numberFormatDialog.findViewById(R.id.btnOK);
		Button btnCancel = (Button) numberFormatDialog
				.findViewById(R.id.btnCancel);

		RadioGroup rg = (RadioGroup) numberFormatDialog
				.findViewById(R.id.rgroup);

		// The listener is attached before a radio button is checked, so setChecked loads the
		// stored format into pendingNumberFormat. Without this order, OK could save an older
		// choice.
		rg.setOnCheckedChangeListener(numberFormatListener);

		RadioButton rb1 = (RadioButton) numberFormatDialog
				.findViewById(R.id.rbSysLanguage);
		RadioButton rb2 = (RadioButton) numberFormatDialog
				.findViewById(R.id.rbUsEnglish);

		if (numberFormat == 0)
			rb1.setChecked(true);
		else
			rb2.setChecked(true);

		btnOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int savedFormat = dataStore.getNumericFormat();
				// A real change saves the format, reloads localeTag, which the local-data URL
				// uses, and refreshes the quotes.
				if (pendingNumberFormat != savedFormat) {
					dataStore.saveNumericFormat(pendingNumberFormat);
					localeTag = dataStore.getLocaleTag();
					beginRefresh();
					startQuoteQuery();
				}
				numberFormatPopupWindow.dismiss();
				numberFormatPopupWindow = null;

			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				pendingNumberFormat = dataStore.getNumericFormat();
				numberFormatPopupWindow.dismiss();
				numberFormatPopupWindow = null;

			}

		});

		// The popup is created non-focusable, then made focusable with update() after it is shown.
		// Touches outside it do not dismiss it.
		numberFormatPopupWindow = new PopupWindow(numberFormatDialog,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, false);
		numberFormatPopupWindow.showAtLocation(numberFormatDialog, Gravity.CENTER,
				0, 0);

		numberFormatPopupWindow.setFocusable(true);
		numberFormatPopupWindow.setOutsideTouchable(false);
		numberFormatPopupWindow.update();

	}

	private void showThemeDialog() {
		if (themePopupWindow != null && themePopupWindow.isShowing()) {
			return;
		}

		int theme = dataStore.getTheme();
		View themeDialog = null;
		if (theme == Constants.DEFAULT_THEME)
			themeDialog = getLayoutInflater().inflate(
					R.layout.theme_settings_dialog, null);
		else
			themeDialog = getLayoutInflater().inflate(
					R.layout.theme_settings_dialog_black, null);
		Button btnOK = (Button) themeDialog.findViewById(R.id.btnOK);
		Button btnCancel = (Button) themeDialog.findViewById(R.id.btnCancel);

		RadioGroup rg = (RadioGroup) themeDialog.findViewById(R.id.rgroup);

		// As in the number format popup, attaching the listener first lets setChecked load the
		// stored theme into themeIndex.
		rg.setOnCheckedChangeListener(themeChangeListener);

		RadioButton rb1 = (RadioButton) themeDialog.findViewById(R.id.rbWhiteTheme);

		RadioButton rb2 = (RadioButton) themeDialog.findViewById(R.id.rbWhiteBlack);

		if (theme == Constants.DEFAULT_THEME)
			rb1.setChecked(true);
		else
			rb2.setChecked(true);

		btnOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int themeOriginal = dataStore.getTheme();
				// The layout and the adapter are restyled only when the theme actually changes.
				if (themeIndex != themeOriginal) {
					dataStore.saveTheme(themeIndex);
					applyTheme(themeIndex);
					if (listAdapter != null) {
						listAdapter.setTheme(themeIndex);
						listAdapter.notifyDataSetChanged();
					}
				}
				themePopupWindow.dismiss();
				themePopupWindow = null;

			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				themeIndex = dataStore.getTheme();
				themePopupWindow.dismiss();
				themePopupWindow = null;

			}

		});

		themePopupWindow = new PopupWindow(themeDialog,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, false);
		themePopupWindow.showAtLocation(themeDialog, Gravity.CENTER, 0, 0);

		themePopupWindow.setFocusable(true);
		themePopupWindow.setOutsideTouchable(false);
		themePopupWindow.update();

	}

	/**
	 * Maps each menu item to a screen or popup. Unknown items do nothing, and every click reports
	 * itself as handled.
	 */
	private void showSettingsMenu(View anchor) {
		PopupMenu popupMenu = new PopupMenu(this, anchor);
		MenuInflater inflater = popupMenu.getMenuInflater();
		inflater.inflate(R.menu.menu_settings, popupMenu.getMenu());
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
					case R.id.menu_stock_indices:
						openStockIndices();
						break;
					case R.id.menu_news:
						openWebSite();
						break;
					case R.id.menu_finance_news:
						openFinanceNews();
						break;
					case R.id.menu_theme_settings:
						showThemeDialog();
						break;
					case R.id.menu_numeric_format_settings:
						showNumberFormatDialog();
						break;
					case R.id.menu_exchange_rate:
						openExchangeRate();
						break;
					case R.id.menu_blog:
						openBlog();
						break;
					default:
						break;
				}
				return true;
			}
		});
		popupMenu.show();
	}

	/**
	 * Reuses the open dialog and only changes its message, so back-to-back fetches show one
	 * dialog. title is not shown.
	 */
	private void showProgress(String title, String message) {
		if (progressDialog == null)
			progressDialog = ProgressDialog.show(this, null, message);
		else {
			progressDialog.setMessage(message);
		}
	}

	private void openExchangeRate() {
		Intent intent = new Intent();
		intent.setClass(StockMainActivity.this, ExchangeRateActivity.class);
		startActivity(intent);
	}

	private void openBlog() {
		Intent intent = new Intent();
		intent.setClass(StockMainActivity.this, BlogActivity.class);
		startActivity(intent);
	}

	private void openFinanceNews() {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("stockNumber", "world");
		bundle.putString("stockName", getString(R.string.str_finance_news));
		bundle.putString("stockType", "world");
		bundle.putInt("from", 1);
		intent.putExtras(bundle);
		intent.setClass(StockMainActivity.this, StockNewsActivity.class);
		startActivity(intent);
	}

	private void openStockIndices() {
		Intent intent = new Intent();
		intent.setClass(StockMainActivity.this, StockIndicesMainActivity.class);
		startActivity(intent);
	}

	public String getLocalizedString(int res) {
		return getString(res);
	}

	private int missingIndex = 100;

	/**
	 * Looks up views in the inflated layout, so setContentView must have run and stockListView
	 * must be set before the first call.
	 */
	public void applyTheme(int theme) {
		LinearLayout ll = (LinearLayout) findViewById(R.id.llMain);
		LinearLayout ll2 = (LinearLayout) findViewById(R.id.llHeadTitle);
		LinearLayout ll3 = (LinearLayout) findViewById(R.id.llButton);
		LinearLayout ll4 = (LinearLayout) findViewById(R.id.llAdView);
		TextView tv = (TextView) findViewById(R.id.tvT00Title);
		if (theme == Constants.DEFAULT_THEME) {
			ll.setBackgroundColor(Color.WHITE);
			ll2.setBackgroundColor(android.graphics.Color.parseColor("#FF1E90FF"));
			ll3.setBackgroundResource(R.color.button_bar_background);
			tv.setTextColor(Color.WHITE);
			// yellow divider line
			stockListView.setDivider(new ColorDrawable(
					android.graphics.Color.parseColor("#FFFFCC00")));
			stockListView.setDividerHeight(2);
			stockListView.setSelector(R.drawable.listview_highlight_white_theme);
			ll4.setBackgroundResource(R.color.white_theme_ad_background);
		} else {
			ll.setBackgroundColor(Color.BLACK);
			ll2.setBackgroundResource(R.color.black_theme_title_background);
			tv.setTextColor(Color.WHITE);
			ll3.setBackgroundResource(R.color.black_theme_bar_background);
			// grey divider line
			stockListView.setDivider(new ColorDrawable(
					android.graphics.Color.parseColor("#FFBDBDBD")));
			stockListView.setDividerHeight(2);
			stockListView
					.setSelector(R.drawable.listview_highlight_balck_theme);
			ll4.setBackgroundResource(R.color.black_theme_ad_background);
		}
	}

	private boolean adsEnabled = Constants.ADS_ENABLED;

	private boolean fallbackEnabled = Constants.FLAG_FOUR;

	/**
	 * The order matters: stockListView is set before applyTheme, and setupStockList creates
	 * listAdapter before startQuoteQuery, whose reloadStockRows calls the adapter without a null
	 * check.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		MobileAds.initialize(this, new OnInitializationCompleteListener() {

			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {
				// Do nothing
			}
		});

		adShown = false;
		showReminder = true;
		paused = false;
		uiHandler = new MainHandler();
		refreshButton = (Button) findViewById(R.id.btnGetStockInfo);
		refreshButton.setOnClickListener(this);
		editButton = (Button) findViewById(R.id.btnEditStock);
		editButton.setOnClickListener(this);
		portfolioButton = (Button) findViewById(R.id.btnPortfolios);
		portfolioButton.setOnClickListener(this);
		settingButton=(Button) findViewById(R.id.btnMainSetting);
		settingButton.setOnClickListener(this);
		page1Button = (Button) findViewById(R.id.btnPage1);
		page1Button.setOnClickListener(this);
		page2Button = (Button) findViewById(R.id.btnPage2);
		page2Button.setOnClickListener(this);
		page3Button = (Button) findViewById(R.id.btnPage3);
		page3Button.setOnClickListener(this);

		dataStore = new AppPreferences(this);

		// When getRemainingNumber is above zero, migrateStockData runs before anything reads the
		// stock lists.
		if (dataStore.getRemainingNumber() > 0) {
			dataStore.migrateStockData();
		}

		savedVersion = dataStore.getNewRemainingNumber();

		themeIndex = dataStore.getTheme();

		currentPage = dataStore.getPage();

		stockListView = (ListView) findViewById(R.id.stockList);

		pendingNumberFormat = dataStore.getNumericFormat();
		localeTag = dataStore.getLocaleTag();

		TextView tv = (TextView) findViewById(R.id.tvT00Title);
		tv.setText(R.string.app_name);
		applyTheme(themeIndex);
		setupStockList();
		setupItemClick();
		initialLoad = false;

		firstResume = true;
		startQuoteQuery();
		if (adsEnabled) {
			adManager = new AdaptiveBanner(this);
			adManager.attach();
		}

	}

	private boolean showReminder = true;

	/**
	 * Opens RateActivity only when dataStore reports that a rating prompt is due.
	 */
	public void showRateDialog() {
		if (dataStore != null) {
			if (dataStore.shouldPromptRating()) {
				Intent intent = new Intent();
				intent.setClass(this, RateActivity.class);
				startActivity(intent);
			}
		}
	}

	/**
	 * Stores versionThreshold both in the field and in dataStore before opening the screen, so
	 * later refreshes in this run and later starts skip it.
	 */
	public void openRemindingScreen() {
		savedVersion = versionThreshold;
		if (dataStore != null) {
			dataStore.saveNewRemainingNumber(versionThreshold);
			Intent intent = new Intent();
			intent.setClass(this, RemindingActivity.class);
			startActivity(intent);
		}

	}

	/**
	 * Requery after the editor returns RESULT_OK, since the page's stored list may have changed.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_EDIT:
			if (resultCode == RESULT_OK) {
				startQuoteQuery();
			}
			break;
		}

	}

	private boolean dataLoading = false;

}
