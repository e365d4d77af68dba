/*
 * Shows a list of market indices and refreshes their prices from a network quote fetch. Rows come
 * from a string held in AppPreferences whose entries look like "key;symbol;name;price;change"
 * joined by "@@". onCreate builds the rows through initAdapter and calls requestQuotes, which
 * reloads the rows, marks them as loading and starts one of three fetcher threads chosen by
 * Constants flags. The fetchers report back through QuoteHandler on the main thread, which either
 * chains a second fetch (fetchQuotesByCid) or passes the result bundle to applyQuoteData, which
 * fills the rows, saves them and ends the loading state. stockData, stockKeys and stockItems stay
 * index-aligned, so row i means the same index in all three.
 */
package com.lorrilix.yourstock.internationalindices;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lorrilix.yourglobaltock.R;
import com.lorrilix.yourstock.AdaptiveBanner;
import com.lorrilix.yourstock.listview.StockListAdapter;
import com.lorrilix.yourstock.network.StockQuoteFetcher;
import com.lorrilix.yourstock.yahoo.YahooQuoteTask;
import com.lorrilix.yourstock.network2.CidFetcher;
import com.lorrilix.yourstock.network2.CompanyFetcher;
import com.lorrilix.yourstock.settings.AppPreferences;
import com.lorrilix.yourstock.settings.Constants;
import com.lorrilix.yourstock.webview.WebViewActivity;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StockIndicesMainActivity extends Activity implements View.OnClickListener {
	private final String LOG_TAG = "StockIndicesActivity";
	
	private String[][] stockData;
	/**
	 * Key of each row, the first field of a saved entry such as "DJI", at the same index as
	 * stockData and stockItems.
	 */
	private String[] stockKeys;
	private int selectedPosition = 0;
	private int refreshCount = 0;

	private int theme;
	private String localeTag;
	/**
	 * adManager is created only when this is true, and every lifecycle call on adManager is
	 * guarded by the same flag.
	 */
	private boolean adsEnabled = Constants.ADS_ENABLED;

	private ListView stockList;
	private Button refreshButton;
	/**
	 * showProgress creates it on first use and dismissProgress sets it back to null, so one dialog
	 * is reused until it is dismissed.
	 */
	private ProgressDialog progressDialog = null;
	private AppPreferences stockStore;
	private StockQuoteFetcher quoteTask;
	private QuoteHandler handler;

	private boolean isLoading = false;
	private boolean isRefreshing = false;
	private boolean isFinished = false;

	/**
	 * One map per visible row, holding the adapter's view keys plus "uiChange", which is "0" when
	 * built or reset, "1" while loading and "2" once a quote has been applied.
	 */
	private List<Map<String, Object>> stockItems;
	private StockListAdapter adapter;
	private AdaptiveBanner adManager;

	public StockIndicesMainActivity() {
		super();
		// Each row holds [0] the symbol (for example "^DJI") and [1] the display name. The list
		// can never hold more than MAX_LIST_ROWS rows.
		stockData = new String[Constants.MAX_LIST_ROWS][2];
		stockKeys = new String[Constants.MAX_LIST_ROWS];
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_stock_indices);

		// The handler must exist before requestQuotes below starts a fetcher thread that posts to
		// it.
		handler = new QuoteHandler();

		refreshButton = (Button) findViewById(R.id.btnGetStockInfo);
		refreshButton.setOnClickListener(this);

		// stockStore must be set before the theme is read, and stockList must be found before
		// applyTheme, which sets its divider and selector.
		this.stockStore = new AppPreferences(this);
		this.theme = stockStore.getTheme();
		this.stockStore.getNumericFormat();
		this.localeTag = this.stockStore.getLocaleTag();

		stockList = (ListView) findViewById(R.id.stockList);
		applyTheme(theme);

		// initAdapter creates stockItems and the adapter, which loadStockList and showLoading use,
		// so it has to run before requestQuotes.
		initAdapter();
		setupListClick();
		requestQuotes();

		if (this.adsEnabled) {
			this.adManager = new AdaptiveBanner(this);
			this.adManager.attach();
		}
	}

	private void setupListClick() {
		stockList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes stockKeys and stockData directly; this works because row i of
				// the list and entry i of the arrays are always filled together.
				openQuotePage(stockKeys[position], stockData[position][Constants.GRID_ZERO]);
			}
		});
	}

	/**
	 * Only the message is used: the first call creates and shows the dialog, and later calls made
	 * while it exists only replace its text.
	 */
	private void showProgress(String title, String message) {
		if (this.progressDialog == null) {
			this.progressDialog = ProgressDialog.show(this, null, message);
		} else {
			this.progressDialog.setMessage(message);
		}
	}

	/**
	 * Builds the quote page URL by appending the symbol, so "^DJI" gives ".../quote/^DJI", and
	 * opens it either in WebViewActivity or in the device's browser app.
	 */
	private void openQuotePage(String stockKey, String symbol) {
		String url;
		url = "https://finance.yahoo.com/quote/" + symbol;

		if (Constants.USE_IN_APP_BROWSER) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("url", url);
			bundle.putString("company", "Yahoo");
			bundle.putBoolean("enableAdmob", false);
			bundle.putBoolean("isJavaScript", true);
			bundle.putBoolean("buttonLayoutVisibility", false);
			intent.putExtras(bundle);
			intent.setClass(StockIndicesMainActivity.this, WebViewActivity.class);
			startActivity(intent);
		} else {
			try {
				// makeMainSelectorActivity targets the app for CATEGORY_APP_BROWSER; if none can
				// be started, the exception is swallowed and the tap does nothing.
				Intent intent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_BROWSER);
				intent.setData(Uri.parse(url));
				startActivity(intent);
			} catch (Exception e) {
				// Unable to open a browser
			}
		}
	}

	/**
	 * Ends the loading state: clears isLoading, re-enables the refresh button and sets every row's
	 * uiChange back to "0". Runs after a successful apply and on every failure path.
	 */
	private void resetList() {
		this.isLoading = false;
		this.refreshCount = 0;
		enableRefreshButton();

		for (int i = 0; i < Constants.MAX_LIST_ROWS; i++) {
			if (i < stockItems.size()) {
				stockItems.get(i).put("uiChange", "0");
			} else {
				break;
			}
		}
		
		if ( adapter != null ) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Builds the query from the current rows and starts the fetch. If the store counts no entries,
	 * it only resets the list and fetches nothing.
	 */
	private void requestQuotes() {
		String stockInfos = "";
		String stockCode = "";
		String stockKey = "";

		// Built-in list in the saved-entry format. It is handed to the store's count and read
		// calls, and initAdapter and loadStockList pass the same string.
		String defaultStockInfo = "DJI;^DJI;Dow Jones Industrial Average;-;-@@NIM;^IXIC;NASDAQ Composite;-;-@@SNP;^GSPC;S&P 500;-;-@@NIM;^SOX;PHLX Semiconductor;-;-@@WCB;^RUT;Russell 2000;-;-@@" + "GER;^GDAXI;DAX PERFORMANCE-INDEX;-;-@@FGI;^FTSE;FTSE 100;-;-@@PAR;^FCHI;France CAC 40;-;-@@VTX;^SSMI;SMI PR;-;-@@SAO;^BVSP;IBOVESPA;-;-@@BUE;^MERV;MERVAL;-;-@@MEX;^MXX;IPC MEXICO;-;-@@TAI;^TWII;TSEC weighted index;-;-@@OSA;^N225;Japan Nikkei 225;-;-@@SHH;000001.SS;SSE Composite Index;-;-@@SHZ;399001.SZ;Shenzhen Component;-;-@@SHZ;399107.SZ;SZSE A SHARE INDEX;-;-@@" + "HKG;^HSI;Hang Seng Index;-;-@@NSI;^NSEI;NIFTY 50;-;-@@KSC;^KS11;South Korea Composite Index;-;-@@SES;^STI;Singapore STI Index;-;-@@KLS;^KLSE;FTSE Bursa Malaysia KLCI;-;-@@JKT;^JKII;Jakarta Islamic Index;-;-@@TOR;^GSPTSE;S&P/TSX Composite index;-;-@@ASX;^AORD;ALL ORDINARIES;-;-@@NZE;^NZ50;S&P/NZX 50 INDEX GROSS;-;-@@";

		int stockCount = stockStore.countStockEntries(defaultStockInfo);
		if (stockCount <= 0) {
			resetList();
			return;
		}

		this.refreshCount = 0;

		// loadStockList refreshes stockData and stockKeys from the store first, so the query below
		// uses the latest saved symbols.
		loadStockList();
		showLoading();
		for (int i = 0; i < stockCount && i < Constants.MAX_LIST_ROWS; i++) {
			stockCode = stockData[i][0];
			stockKey = stockKeys[i];
			// Strips a "/WS" or "~" suffix, so "ABC/WS" becomes "ABC"; the test p > 0 leaves a
			// marker at the very start in place.
			int p = stockCode.indexOf("/WS");
			if (p > 0) {
				stockCode = stockCode.substring(0, p);
			}
			p = stockCode.indexOf("~");
			if (p > 0) {
				stockCode = stockCode.substring(0, p);
			}

			// For the non-local services "^" becomes "-" and "/" becomes ".", so "^DJI" is sent as
			// "-DJI"; findStockIndex applies the same rewrite to match results back.
			if (!Constants.useLocalData) {
				stockCode = stockCode.replace("^", "-").replace("/", ".");
			}
			// Local mode sends bare symbols such as "^DJI,^IXIC"; the other modes send key:symbol
			// pairs such as "DJI:-DJI,NIM:-IXIC".
			if (Constants.useLocalData) {
				stockInfos = stockInfos + stockCode;
				if (i < stockCount - 1) {
					stockInfos = stockInfos + ",";
				}
			} else {
				stockInfos = stockInfos + stockKey + ":" + stockCode;
				if (i < stockCount - 1) {
					stockInfos = stockInfos + ",";
				}
			}
		}

		startQuoteThread(stockInfos);
	}

	private void disableRefreshButton() {
		refreshButton.setEnabled(false);
		refreshButton.setBackgroundResource(R.drawable.img_refresh_down);
	}

	/**
	 * The field is nulled only after a showing dialog is dismissed, so the next showProgress
	 * builds a new one; errors from dismissing are ignored.
	 */
	private void dismissProgress() {
		try {
			if (this.progressDialog != null) {
				if (this.progressDialog.isShowing()) {
					this.progressDialog.dismiss();
					this.progressDialog = null;
				}
			}
		} catch (Exception e) {
		}
	}

	private void enableRefreshButton() {
		refreshButton.setEnabled(true);
		refreshButton.setBackgroundResource(R.drawable.img_refresh_selector);
	}

	/**
	 * Second step of the debug-mode chain. Message 100 carries "CidSize" and one string per index
	 * under the keys "0", "1" and so on; a null bundle or a size of zero ends the load.
	 */
	private void fetchQuotesByCid(Bundle b) {
		String quoteUrl = "";
		String queryString = "";

		if (b == null) {
			resetList();
			dismissProgress();
			return;
		}

		int cidSize = b.getInt("CidSize");
		if (cidSize <= 0) {
			resetList();
			dismissProgress();
			return;
		}

		// Each value is followed by a comma, so a size of 2 with "a" and "b" yields "a,b,".
		for (int i = 0; i < cidSize; i++) {
			String strCid = b.getString(String.valueOf(i));
			queryString = queryString + strCid + ",";
		}

		quoteUrl = getStringById(R.string.str_new_google_stock_quote_head) + queryString;
		// CompanyFetcher posts to the same handler, and its result ends in applyQuoteData.
		Thread t = new CompanyFetcher(handler, quoteUrl, true);
		t.start();
	}

	/**
	 * Returns the result slot i whose symbol field, read under "i_" plus the symbol field name,
	 * equals the row's normalized symbol. It returns 100 when no slot matches, and applyQuoteData
	 * treats 100 as no quote.
	 */
	private int findStockIndex(Bundle b, String stockNumber, String stockKey) {
		String n = "";
		int size = b.getInt("StockSize");
		int index = Constants.GRID_ZERO;

		// Same suffix trimming and character rewrite as requestQuotes, so the compared value
		// equals what was sent.
		int p = stockNumber.indexOf("/WS");
		String queryKey = stockNumber;
		if (p > 0) {
			queryKey = queryKey.substring(0, p);
		}
		p = queryKey.indexOf("~");
		if (p > 0) {
			queryKey = queryKey.substring(0, p);
		}

		if (!Constants.useLocalData) {
			queryKey = queryKey.replace("^", "-").replace("/", ".");
		}

		for (int i = 0; i < size; i++) {
			n = String.valueOf(i) + "_";
			if (b.getString(n + Constants.QUOTE_FIELDS[Constants.QUOTE_FIELD_SYMBOL][index]).equals(queryKey)) {
				return i;
			}
		}

		return 100;
	}

	/**
	 * Re-reads the saved list into the arrays and updates stockItems in place. Existing rows get
	 * new text but keep their uiChange and time, new rows are appended with uiChange "1", and rows
	 * past the new count are removed.
	 */
	private void loadStockList() {
		int size = 0;
		int ln = 0;

		String defaultStockInfo = "DJI;^DJI;Dow Jones Industrial Average;-;-@@NIM;^IXIC;NASDAQ Composite;-;-@@SNP;^GSPC;S&P 500;-;-@@NIM;^SOX;PHLX Semiconductor;-;-@@WCB;^RUT;Russell 2000;-;-@@" + "GER;^GDAXI;DAX PERFORMANCE-INDEX;-;-@@FGI;^FTSE;FTSE 100;-;-@@PAR;^FCHI;France CAC 40;-;-@@VTX;^SSMI;SMI PR;-;-@@SAO;^BVSP;IBOVESPA;-;-@@BUE;^MERV;MERVAL;-;-@@MEX;^MXX;IPC MEXICO;-;-@@TAI;^TWII;TSEC weighted index;-;-@@OSA;^N225;Japan Nikkei 225;-;-@@SHH;000001.SS;SSE Composite Index;-;-@@SHZ;399001.SZ;Shenzhen Component;-;-@@SHZ;399107.SZ;SZSE A SHARE INDEX;-;-@@" + "HKG;^HSI;Hang Seng Index;-;-@@NSI;^NSEI;NIFTY 50;-;-@@KSC;^KS11;South Korea Composite Index;-;-@@SES;^STI;Singapore STI Index;-;-@@KLS;^KLSE;FTSE Bursa Malaysia KLCI;-;-@@JKT;^JKII;Jakarta Islamic Index;-;-@@TOR;^GSPTSE;S&P/TSX Composite index;-;-@@ASX;^AORD;ALL ORDINARIES;-;-@@NZE;^NZ50;S&P/NZX 50 INDEX GROSS;-;-@@";

		size = stockStore.countStockEntries(defaultStockInfo);
		for (int i = 0; i < Constants.MAX_LIST_ROWS; i++) {
			// Clear all MAX_LIST_ROWS slots, so slots past the saved count never keep old symbols.
			stockData[i][0] = "";
			stockData[i][1] = "";
			stockKeys[i] = "";
		}

		ln = 0;
		if (size > 0) {
			defaultStockInfo = stockStore.getIndexSix(defaultStockInfo);
			// Each entry must split into five ";" fields. saveStockList writes "-" for an empty
			// price or change because split drops trailing empty fields.
			String[] entries = defaultStockInfo.split("@@");

			size = entries.length;
			for (int k = 0; k < size && ln < Constants.MAX_LIST_ROWS; k++, ln++) {
				String[] v = entries[k].split(";");
				String key = v[0];
				String symbol = v[1];
				String name = v[2];
				String price = v[3];
				String change = v[4];

				this.stockData[ln][0] = symbol;
				this.stockData[ln][1] = name;
				this.stockKeys[ln] = key;

				if (price.equals("")) {
					price = "-";
				}

				if (change.equals("")) {
					change = "-";
				}

				// Rows that already exist are updated in place; only missing ones are created and
				// appended to the list the adapter holds.
				if (ln >= this.stockItems.size()) {
					Map<String, Object> li = new HashMap<String, Object>();
					li.put("tvStockNumber", symbol);
					li.put("tvStockName", name);

					if (Constants.debugMode) {
						li.put("tvTime", "");
					} else {
						li.put("tvTime", "-");
					}
					li.put("tvStrikePrice", price);
					li.put("tvChange", change);
					li.put("uiChange", "1");
					this.stockItems.add(li);
				} else {
					Map<String, Object> li = this.stockItems.get(ln);
					li.put("tvStockNumber", symbol);
					li.put("tvStockName", name);
					li.put("tvStrikePrice", price);
					li.put("tvChange", change);
				}
			}
		}

		// Drop rows left over from a longer previous list
		int i = ln;
		// Removing at i shifts the next row into i, so i does not advance: with 8 rows and ln 5,
		// index 5 is removed three times.
		while (i < this.stockItems.size()) {
			Map<String, Object> ml = this.stockItems.get(i);
			if (ml == null) {
				break;
			}

			this.stockItems.remove(i);
		}

		this.adapter.notifyDataSetChanged();
	}

	/**
	 * Starts the loading state: sets isLoading, disables the refresh button and marks every
	 * existing row with uiChange "1".
	 */
	private void showLoading() {
		this.isLoading = true;
		disableRefreshButton();

		for (int i = 0; i < Constants.MAX_LIST_ROWS; i++) {
			if (i < this.stockItems.size()) {
					this.stockItems.get(i).put("uiChange", "1");
			} else {
				break;
			}
		}

		if ( adapter != null ) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Writes stockItems back to the store as entries such as "DJI;^DJI;Dow Jones Industrial
	 * Average;-;-@@". Rows with an empty symbol are skipped, and with no rows nothing is saved, so
	 * the stored string stays as it was.
	 */
	private void saveStockList() {
		String finalStockData = "";
		String tempStockNumber = "";
		String tempStockName = "";
		String tempStrikePrice = "";
		String tempChange = "";
		String tempKey = "";
		String entry = "";
		int size = this.stockItems.size();

		if (this.stockStore == null) {
			return;
		}

		if (size > 0) {
			for (int i = 0; i < size; i++) {
				entry = "";

				Map<String, Object> listItem = this.stockItems.get(i);

				tempStockNumber = (String) listItem.get("tvStockNumber");
				tempStockName = (String) listItem.get("tvStockName");
				tempStrikePrice = (String) listItem.get("tvStrikePrice");
				tempChange = (String) listItem.get("tvChange");

				// The key is taken from stockKeys by position, which relies on the arrays and the
				// list staying aligned.
				tempKey = this.stockKeys[i];

				if (!tempStockNumber.equals("")) {
					if (tempStrikePrice.equals("")) {
						tempStrikePrice = "-";
					}
					if (tempChange.equals("")) {
						tempChange = "-";
					}
					entry = tempKey + ";" + tempStockNumber + ";" + tempStockName + ";" + tempStrikePrice + ";" + tempChange;
					entry = entry + "@@";
					finalStockData = finalStockData + entry;
				}
			}

			this.stockStore.saveIndexSix(finalStockData);
		}
	}

	/**
	 * For each row, finds its result slot with findStockIndex and copies the time, last price,
	 * change percent and change into the row, writing "-" for a missing slot or an empty field and
	 * setting uiChange to "2". It then saves, resets and dismisses the dialog.
	 */
	private void applyQuoteData(Bundle b) {
		String n = "";
		String strPrice = "";
		String strChange = "";
		String strNumber = "";
		String strName = "";
		int size = 0;
		int i = 0;
		Map<String, Object> listItem;
		int index = 0;
		String strTime = "";

		// Any exception while reading the bundle is caught here, so the notify, save, reset and
		// dismiss steps after the block still run.
		try {
			int fieldCount = Constants.ALL_FIELD_LABELS.length;
			int quoteIndex = Constants.GRID_ZERO;

			NumberFormat fmt = NumberFormat.getInstance();
		    fmt.setMinimumFractionDigits(2);
		    
			size = b.getInt("StockSize");
			// The loop runs over the rows shown rather than the number of results, so every row is
			// either filled or set to "-".
			size = this.stockItems.size();

			for (i = 0; i < size; i++) {
				index = findStockIndex(b, this.stockData[i][0], this.stockKeys[i]);

				listItem = this.stockItems.get(i);
				strNumber = this.stockData[i][0];
				strName = this.stockData[i][1];

				listItem.put("tvStockNumber", strNumber);
				listItem.put("tvStockName", strName);

				if (index == 100) {
					if (Constants.debugMode) {
						listItem.put("tvTime", "");
					} else {
						listItem.put("tvTime", "-" );
					}
					listItem.put("uiChange", "2");
					listItem.put("tvChangePercent", "-");
					listItem.put("tvStrikePrice", "-");
					listItem.put("tvChange", "-");
				} else {
					n = String.valueOf(index) + "_" ;

					listItem = this.stockItems.get(i);
					listItem.put("uiChange", "2");

					// Bundle keys are the slot prefix plus a field name from QUOTE_FIELDS; slot 3,
					// for example, reads keys that start with "3_".
					strTime = Constants.QUOTE_FIELDS[Constants.QUOTE_FIELD_DATE_TIME][quoteIndex];
					if ( b.getString(n + strTime).equals("") ) {
						if (Constants.debugMode) {
							listItem.put("tvTime", "");
						} else {
							listItem.put("tvTime", "-" );
						}
					} else {
						listItem.put("tvTime", b.getString(n + strTime));
					}

					strPrice = Constants.QUOTE_FIELDS[Constants.QUOTE_FIELD_LAST_PRICE][quoteIndex];
					if (b.getString(n + strPrice).equals("")) {
						listItem.put("tvStrikePrice", "-");
					} else {
						listItem.put("tvStrikePrice", b.getString(n + strPrice));
					}

					strPrice = Constants.QUOTE_FIELDS[Constants.QUOTE_FIELD_VOLUME][quoteIndex];
					strPrice = b.getString(n + strPrice);

					strPrice = Constants.QUOTE_FIELDS[Constants.QUOTE_FIELD_CHANGE_PERCENT][quoteIndex];
					if (b.getString(n + strPrice).equals("")) {
						listItem.put("tvChangePercent", "-");
					} else {
						listItem.put("tvChangePercent", b.getString(n + strPrice));
					}

					strChange = Constants.QUOTE_FIELDS[Constants.QUOTE_FIELD_CHANGE][quoteIndex];
					if (b.getString(n + strChange).equals("")) {
						listItem.put("tvChange", "-");
					} else {
						listItem.put("tvChange", b.getString(n + strChange));
					}
				}
			}
		} catch (Exception e) {
		}

		// The rows are redrawn and saved before resetList sets uiChange back to "0".
		adapter.notifyDataSetChanged();
		saveStockList();
		resetList();
		dismissProgress();
	}

	/**
	 * Picks the fetcher from the Constants flags, checking debugMode first, then useLocalData,
	 * then the default. An empty query starts nothing, and each fetcher posts to handler.
	 */
	private void startQuoteThread(String stockInfos) {
		Thread t = null;
		String quoteUrl = "";

		if (stockInfos.length() > 0) {
			if (Constants.debugMode) {
				quoteUrl = getStringById(R.string.str_new_google_get_cid) + stockInfos + "&output=json";
				showProgress(getStringById(R.string.app_name), getStringById(R.string.str_stock_indices));
				// debugMode starts a two-step chain: CidFetcher's result arrives as message 100,
				// and fetchQuotesByCid then starts CompanyFetcher.
				t = new CidFetcher(handler, quoteUrl, 14, true);
			} else if (Constants.useLocalData) {
				// The locale tag from the preferences is substituted into the URL resource, and
				// the symbols are appended after it.
				quoteUrl = getString(R.string.new_yahoo_url, localeTag) + stockInfos;
				showProgress(getStringById(R.string.str_us_stock_info), getStringById(R.string.str_read_stock_quote));
				t = new YahooQuoteTask(handler, quoteUrl, Constants.QUOTE_MODE_LIST, Constants.QUERY_TYPE_QUOTE);
			} else {
				quoteUrl = getStringById(R.string.str_google_stock_quote_head) + "&q=" + stockInfos;
				showProgress(getStringById(R.string.app_name), getStringById(R.string.str_stock_indices));
				this.quoteTask = new StockQuoteFetcher(handler, quoteUrl, Constants.QUOTE_MODE_LIST, Constants.QUERY_TYPE_QUOTE);
				t = this.quoteTask;
			}
			t.start();
		}
	}

	/**
	 * Builds stockItems and the adapter from the saved list. Every row starts with uiChange "0",
	 * and an empty price or change becomes "-". Only this method and applyQuoteData's rows ever
	 * get tvChangePercent set there, by applyQuoteData.
	 */
	private void initAdapter() {
		int size = 0;
		Map<String, Object> listItem;
		String tempStockName;
		String tempStockNumber;
		String tempStrikePrice;
		String tempChange;
		String tempKey;
		String defaultStockInfo = "";
		defaultStockInfo = "DJI;^DJI;Dow Jones Industrial Average;-;-@@NIM;^IXIC;NASDAQ Composite;-;-@@SNP;^GSPC;S&P 500;-;-@@NIM;^SOX;PHLX Semiconductor;-;-@@WCB;^RUT;Russell 2000;-;-@@" + "GER;^GDAXI;DAX PERFORMANCE-INDEX;-;-@@FGI;^FTSE;FTSE 100;-;-@@PAR;^FCHI;France CAC 40;-;-@@VTX;^SSMI;SMI PR;-;-@@SAO;^BVSP;IBOVESPA;-;-@@BUE;^MERV;MERVAL;-;-@@MEX;^MXX;IPC MEXICO;-;-@@TAI;^TWII;TSEC weighted index;-;-@@OSA;^N225;Japan Nikkei 225;-;-@@SHH;000001.SS;SSE Composite Index;-;-@@SHZ;399001.SZ;Shenzhen Component;-;-@@SHZ;399107.SZ;SZSE A SHARE INDEX;-;-@@" + "HKG;^HSI;Hang Seng Index;-;-@@NSI;^NSEI;NIFTY 50;-;-@@KSC;^KS11;South Korea Composite Index;-;-@@SES;^STI;Singapore STI Index;-;-@@KLS;^KLSE;FTSE Bursa Malaysia KLCI;-;-@@JKT;^JKII;Jakarta Islamic Index;-;-@@TOR;^GSPTSE;S&P/TSX Composite index;-;-@@ASX;^AORD;ALL ORDINARIES;-;-@@NZE;^NZ50;S&P/NZX 50 INDEX GROSS;-;-@@";

		int stockCount = this.stockStore.countStockEntries(defaultStockInfo);

		this.stockItems = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < Constants.MAX_LIST_ROWS; i++) {
			this.stockData[i][0] = "";
			this.stockData[i][1] = "";
			this.stockKeys[i] = "";
		}

		int ln = 0;
		if (stockCount > 0) {
			defaultStockInfo = stockStore.getIndexSix(defaultStockInfo);
			String[] entries = defaultStockInfo.split("@@");
			size = entries.length;
			for (int i = 0; i < size && ln < Constants.MAX_LIST_ROWS; i++, ln++) {
				String[] v = entries[i].split(";");
				tempKey = v[0];
				tempStockNumber = v[1];
				tempStockName = v[2];
				tempStrikePrice = v[3];
				tempChange = v[4];

				if (tempStrikePrice.equals("")) {
					tempStrikePrice = "-";
				}

				if (tempChange.equals("")) {
					tempChange = "-";
				}

				this.stockData[ln][0] = tempStockNumber;
				this.stockData[ln][1] = tempStockName;
				this.stockKeys[ln] = tempKey;

				listItem = new HashMap<String, Object>();
				listItem.put("tvStockNumber", tempStockNumber);
				listItem.put("tvStockName", tempStockName);

				if (Constants.debugMode) {
					listItem.put("tvTime", "");
				} else {
					listItem.put("tvTime", "-" );
				}
				listItem.put("tvStrikePrice", tempStrikePrice);
				listItem.put("tvChange", tempChange);
				listItem.put("uiChange", "0");

				this.stockItems.add(listItem);
			}
		}

		// The key and id arrays map each row key to a view id by position; "uiChange" is not among
		// them.
		adapter = new StockListAdapter(this, this.stockItems, R.layout.stock_list_item_stock_indices_activity, new String[] { "tvStockNumber", "tvStockName", "tvTime", "tvStrikePrice", "tvChange", "tvChangePercent", }, new int[] { R.id.tvStockNumber, R.id.tvStockName, R.id.tvTime, R.id.tvStrikePrice, R.id.tvChange, R.id.tvChangePercent }, this.theme);
		stockList.setAdapter(adapter);
	}

	/**
	 * Uses the light colours for DEFAULT_THEME and the dark scheme for any other value; stockList
	 * must already be set.
	 */
	public void applyTheme(int theme) {
		LinearLayout mainPanel = (LinearLayout) findViewById(R.id.llMain);
		LinearLayout titlePanel = (LinearLayout) findViewById(R.id.llHeadTitle);
		LinearLayout buttonPanel = (LinearLayout) findViewById(R.id.llButton);
		LinearLayout adPanel = (LinearLayout) findViewById(R.id.llAdView);

		TextView titleText = (TextView) findViewById(R.id.tvT00Title);

		if (theme == Constants.DEFAULT_THEME) {
			mainPanel.setBackgroundColor(Color.WHITE);
			titlePanel.setBackgroundColor(0xFF1E90FF);
			buttonPanel.setBackgroundResource(R.color.button_bar_background);
			titleText.setTextColor(Color.WHITE);

			stockList.setDivider(new ColorDrawable(Color.parseColor("#FFCC00")));
			stockList.setDividerHeight(2);
			stockList.setSelector(R.drawable.listview_highlight_white_theme);
			adPanel.setBackgroundResource(R.color.white_theme_ad_background);
		} else {
			mainPanel.setBackgroundColor(Color.BLACK);
			titlePanel.setBackgroundResource(R.color.black_theme_title_background);
			titleText.setTextColor(Color.WHITE);
			buttonPanel.setBackgroundResource(R.color.black_theme_bar_background);

			stockList.setDivider(new ColorDrawable(Color.parseColor("#FFC8C7CE")));
			stockList.setDividerHeight(2);
			stockList.setSelector(R.drawable.listview_highlight_balck_theme);
			adPanel.setBackgroundResource(R.color.black_theme_ad_background);
		}
	}

	@Override
	public void onClick(View v) {
		// A refresh marks the rows as loading and starts a new fetch, and the button stays
		// disabled until resetList runs.
		if (v.getId() == R.id.btnGetStockInfo) {
			showLoading();
			requestQuotes();
		}
	}

	@Override
	public void onDestroy() {
		if (this.adsEnabled) {
			this.adManager.destroy();
		}

		super.onDestroy();

		dismissProgress();
		// saveStockList reads stockItems and stockStore, so it has to run before they are cleared
		// and nulled below.
		saveStockList();
		this.stockItems.clear();
		this.stockStore = null;
	}

	@Override
	public void onPause() {
		if (this.adsEnabled) {
			this.adManager.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (this.adsEnabled) {
			this.adManager.resume();
		}
	}

	/**
	 * Built on the main looper so that handleMessage, and with it every list and dialog update,
	 * runs on the UI thread while the fetchers run on their own threads.
	 */
	public class QuoteHandler extends Handler {
		public QuoteHandler() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			Bundle b;

			switch (msg.what) {
			// Code 100 continues the debug-mode chain; codes 3, 5, 101, 103 and 8 only dismiss the
			// dialog and reset the list; codes 1 and 102 carry quote data.
			case 100:
				b = msg.getData();
				fetchQuotesByCid(b);
				break;
			case 3:
			case 5:
			case 101:
			case 103:
				dismissProgress();
				resetList();
				break;
			case 8:
				resetList();
				dismissProgress();
				break;
			case 1:
				b = msg.getData();
				// A code 1 message is applied only when its QueryType equals QUERY_TYPE_QUOTE, the
				// value this activity passes to its quote tasks.
				if ( b.getInt("QueryType") == Constants.QUERY_TYPE_QUOTE ) {
					applyQuoteData(b);
				} 
				break;
			// Code 102 is applied without the QueryType check that code 1 gets.
			case 102:
				b = msg.getData();
				applyQuoteData(b);
				break;
			default:
				break;
			}
		}
	}

	public String getStringById(int id) {
		return this.getString(id);
	}
}
