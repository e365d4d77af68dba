package com.lorrilix.yourstock.portfolios;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnMultiChoiceClickListener;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrilix.yourglobaltock.R;
import com.lorrilix.yourstock.AdaptiveBanner;
import com.lorrilix.yourstock.network.StockQuoteFetcher;
import com.lorrilix.yourstock.network2.CidFetcher;
import com.lorrilix.yourstock.network2.CompanyFetcher;
import com.lorrilix.yourstock.yahoo.YahooQuoteTask;
import com.lorrilix.yourstock.settings.AppPreferences;
import com.lorrilix.yourstock.settings.Constants;
import com.lorrilix.yourstock.settings.StockCodeFormatter;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Activity for managing a local portfolio.
 *
 * <p>This activity coordinates three responsibilities:
 * <ul>
 *   <li>Loading and persisting portfolio entries (cid, symbol, name, buy price, quantity).</li>
 *   <li>Fetching current quotes from Google Finance (or the backup Yahoo source).</li>
 *   <li>Presenting per-row and aggregate profit/loss information.</li>
 * </ul>
 *
 * <p>All portfolio data is stored as a single delimited string in
 * {@link PortfolioStore}, with entries separated by {@code "@@"} and fields
 * separated by {@code ";"}.
 */
public class StockPortfoliosActivity extends Activity implements OnClickListener {

    /**
     * Handler that receives both quote fetch results and UI control messages
     * from background network threads.
     */
    public class PortfolioHandler extends Handler {

        public PortfolioHandler() {
            // The handler is bound to the main looper, so the background fetch threads can post to
            // it while all UI changes still run on the UI thread.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Codes 1 and 102 carry quote results, and 100 carries resolved CIDs that start
                // the quote request. The remaining listed codes are failures, which reset the rows
                // to placeholders. Any other code is ignored.
                case 1:
                case 102:
                    dismissProgress();
                    applyQuoteResults(msg.getData());
                    return;

                case 100:
                    fetchQuotesByCid(msg.getData());
                    return;

                case 3:
                case 5:
                case 8:
                case 101:
                case 103:
                    dismissProgress();
                    resetQuoteRows();
                    return;
            }
        }
    }

    private final String tag = "StockPortfoliosActivity";

    // ------------------------------------------------------------------ //
    //  Data arrays – parallel arrays indexed by row position
    // ------------------------------------------------------------------ //
    private String[] stockCids;
    private String[] stockSymbols;
    private String[] stockNames;
    private float[] buyPrices;
    private float[] marketPrices;
    private int[] quantities;

    // ------------------------------------------------------------------ //
    //  UI components
    // ------------------------------------------------------------------ //
    private ListView listView;
    private Button getInfoButton;
    private Button addButton;
    private Button deleteButton;
    private TextView allProfitView;
    private TextView allProfitChangeView;

    private PortfolioListAdapter adapter;
    private List<Map<String, Object>> stockRows;

    // ------------------------------------------------------------------ //
    //  State
    // ------------------------------------------------------------------ //
    private int theme;
    private Handler handler;
    private boolean loading;
    private String localeCode;
    private NumberFormat numberFormat;
    private ProgressDialog progressDialog;
    private int selectedIndex;  // Index of the item currently being edited

    // ------------------------------------------------------------------ //
    //  Ad state
    // ------------------------------------------------------------------ //
    private boolean adsEnabled = Constants.ADS_ENABLED;
    private boolean adsShown = false;
    private AdaptiveBanner adController;

    private StockQuoteFetcher googleQuoteThread;
    protected CharSequence[] stockTitles;
    /** Keys of the stocks checked for deletion in the delete dialog. */
    private ArrayList<CharSequence> deletedKeys;
    private PortfolioStore store;

    private PopupWindow popupWindow;
    private AppPreferences prefs;

    // ------------------------------------------------------------------ //
    // Constructor
    // ------------------------------------------------------------------ //

    public StockPortfoliosActivity() {
        loading = false;
        // All parallel arrays share the fixed capacity MAX_PORTFOLIO_STOCKS. Every load loop stops at that
        // count, and the add button refuses new entries once it is reached.
        int capacity = Constants.MAX_PORTFOLIO_STOCKS;
        stockCids = new String[capacity];
        stockSymbols = new String[capacity];
        stockNames = new String[capacity];
        buyPrices = new float[capacity];
        marketPrices = new float[capacity];
        quantities = new int[capacity];
        deletedKeys = new ArrayList<CharSequence>();
    }

    // ------------------------------------------------------------------ //
    // Input validation
    // ------------------------------------------------------------------ //

    /**
     * Validates the quantity and buy-price fields entered by the user in the
     * edit dialog.  Shows a Toast on failure and returns false.
     *
     * @param quantityText raw text from the quantity EditText
     * @param priceText    raw text from the buy-price EditText
     * @return true if both fields are valid; false otherwise
     */
    private boolean validateInput(String quantityText, String priceText) {
        // The codes -1 (blank) and -2 (unparseable) are checked before the zero test. A typed
        // negative quantity other than these two passes validation.
        long quantity = parseQuantity(quantityText);
        if (quantity == -1) {
            Toast.makeText(getApplicationContext(),
                    resolveString(R.string.str_enter_number_of_units_purchased),
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        if (quantity == -2) {
            Toast.makeText(getApplicationContext(),
                    resolveString(R.string.str_enter_correct_number_of_units_purchased),
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        if (quantity == 0) {
            Toast.makeText(getApplicationContext(),
                    resolveString(R.string.str_number_of_units_purchased_is_zero),
                    Toast.LENGTH_SHORT).show();
            return false;
        }

        float priceValue = parsePrice(priceText);
        // A price typed as exactly -1 or -2 is indistinguishable from the error codes and is
        // rejected as blank or invalid.
        if (priceValue == -1) {
            Toast.makeText(getApplicationContext(),
                    resolveString(R.string.str_enter_purchase_price_per_unit),
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        if (priceValue == -2) {
            Toast.makeText(getApplicationContext(),
                    resolveString(R.string.str_enter_correct_purchase_price_per_unit),
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Parses a buy-price string with {@link #numberFormat}, the number format
     * of the locale chosen in the app settings.
     *
     * @param priceText raw price string from the EditText
     * @return the parsed float value, -1 for blank input, -2 for non-numeric input
     */
    private float parsePrice(String priceText) {
        float result = 0;
        try {
            if (priceText == null || priceText.length() == 0) {
                result = -1;
            } else {
                // NumberFormat.parse reads a leading number and ignores trailing text. For
                // example, "12abc" gives 12 and is not rejected.
                result = numberFormat.parse(priceText).floatValue();
            }
        } catch (Exception e) {
            result = -2;
        }
        return result;
    }

    /**
     * Parses a quantity string as a plain integer.
     *
     * @param quantityText raw quantity string from the EditText
     * @return the parsed quantity, -1 for blank input, -2 for non-integer input
     */
    private long parseQuantity(String quantityText) {
        long result = 0;
        try {
            if (quantityText == null || quantityText.length() == 0) {
                result = -1;
            } else {
                // parseInt rejects values outside the int range and any fractional input. Both
                // fall into the -2 code.
                result = Integer.parseInt(quantityText);
            }
        } catch (Exception e) {
            result = -2;
        }
        return result;
    }

    /**
     * Handles the delete button: opens the multi-choice selection dialog.
     */
    private void onDeleteButtonClicked() {
        showDeleteDialog();
    }

    // ------------------------------------------------------------------ //
    // Progress dialog helpers
    // ------------------------------------------------------------------ //

    /** Dismisses any currently shown progress dialog, swallowing any exception. */
    private void dismissProgress() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            // Ignored – dialog may already be dismissed
        }
    }

    // ------------------------------------------------------------------ //
    // Quote fetching
    // ------------------------------------------------------------------ //

    /**
     * Called when the CID-fetch thread delivers a bundle of resolved CIDs.
     * Immediately kicks off the real quote request with those CIDs.
     *
     * @param bundle bundle with keys "CidSize" (int) and "0".."N" (String CIDs)
     */
    private void fetchQuotesByCid(Bundle bundle) {
        if (bundle == null) {
            dismissProgress();
            return;
        }
        int cidCount = bundle.getInt("CidSize");
        if (cidCount <= 0) {
            dismissProgress();
            return;
        }
        String cidString = "";
        for (int i = 0; i < cidCount; i++) {
            // Each CID is followed by a comma, including the last one. For example, CIDs 1 and 2
            // give "1,2,". A missing key appends "null,".
            cidString += bundle.getString(String.valueOf(i)) + ",";
        }
        String urlString = resolveString(R.string.str_new_google_stock_quote_head);
        urlString += cidString;
        // The quote result comes back through the same handler, as one of the success or error
        // codes in PortfolioHandler.
        CompanyFetcher fetcher = new CompanyFetcher(handler, urlString, true);
        fetcher.start();
    }

    /**
     * Finds the index in the quote bundle of the entry whose symbol matches
     * {@code symbol}.
     *
     * <p>When {@link Constants#useLocalData} is false, the symbol is normalised
     * before comparing: {@code ^} becomes {@code -} and {@code /} becomes {@code .}.
     *
     * @param bundle   quote response bundle
     * @param symbol   portfolio symbol as stored in {@link PortfolioStore}
     * @param code     unused
     * @return         matching index, or 100 if not found
     */
    private int findStockIndexInBundle(Bundle bundle, String symbol, String code) {
        // The search relies on the bundle keys "StockSize" and "<i>_<field>".
        int itemCount = bundle.getInt("StockSize");

        int searchKey = Constants.GRID_ZERO;
        if (!Constants.useLocalData) {
            // Normalise the portfolio symbol to the returned symbol format
            symbol = symbol.replace("^", "-").replace("/", ".");
        }

        for (int i = 0; i < itemCount; i++) {
            String prefix = String.valueOf(i) + "_";
            String returnedSymbol = bundle.getString(
                    prefix + Constants.QUOTE_FIELDS[Constants.QUOTE_FIELD_SYMBOL][searchKey]);
            // If the symbol field is missing from the bundle, returnedSymbol is null and this
            // throws. applyQuoteResults then treats the whole response as failed.
            if (returnedSymbol.equals(symbol)) {
                return i;
            }
        }
        // The value 100 means "not found", and applyQuoteResults checks for exactly this value. A
        // real response index of 100 would be taken for a miss.
        return 100; // not found
    }

    // ------------------------------------------------------------------ //
    // Data loading and persistence
    // ------------------------------------------------------------------ //

    /**
     * Parses the persisted portfolio string into the parallel data arrays and
     * the {@link #stockRows} list used by the adapter.
     *
     * <p>The portfolio string format is:
     * {@code cid;symbol;name;buyPrice;marketPrice;quantity@@cid;symbol;...}
     *
     * <p>Prices are parsed in the stored locale and re-formatted for the
     * current one.
     */
    private void loadStockRows() {
        try {
            int itemCount = store.getPortfolioCount();

            // Clear parallel arrays
            for (int i = 0; i < Constants.MAX_PORTFOLIO_STOCKS; i++) {
                // Only the string arrays are blanked here. The price and quantity arrays keep
                // stale values past the new row count, but nothing reads them because the loops
                // are bounded by stockRows.size().
                stockCids[i] = "";
                stockSymbols[i] = "";
                stockNames[i] = "";
            }

            // If the count is zero, stockRows is left unchanged. refreshStocks clears it on that
            // path before this method would be needed.
            if (itemCount <= 0) {
                return;
            }

            // Prices are stored in the number format of the stored locale
            String storedLocale = store.getLangCountry();
            String[] parts = storedLocale.split("-");
            // This uses the same "lang-COUNTRY" split as onCreate. A malformed stored tag throws,
            // and the catch resets storage.
            Locale oldLocale = new Locale(parts[0], parts[1]);
            NumberFormat storedFormat = NumberFormat.getNumberInstance(oldLocale);

            String[] entries = store.getAllPortfolios().split("@@");
            int entryCount = entries.length;
            // stockRows is cleared only after the stored locale has been parsed, so a bad tag
            // leaves the old rows on screen.
            stockRows.clear();

            int arrayIndex = 0;
            for (int i = 0; i < entryCount; i++) {
                if (arrayIndex >= Constants.MAX_PORTFOLIO_STOCKS) {
                    break;
                }
                Map<String, Object> row = new HashMap<String, Object>();

                String[] fields = entries[i].split(";");
                String cid = fields[0];
                String symbol = fields[1];
                String name = fields[2];
                String purchasePrice = fields[3];
                String currentPrice = fields[4];
                String quantity = fields[5];

                stockCids[arrayIndex] = cid;
                stockSymbols[arrayIndex] = symbol;
                stockNames[arrayIndex] = name;

                // Parse buy price, re-formatting for current locale
                if (purchasePrice.length() <= 0) {
                    buyPrices[arrayIndex] = 0;
                } else {
                    // The price is parsed with the stored locale and then run through the current
                    // format and parsed back. This rounds the value to at most two fraction
                    // digits. For example, 12.345 becomes "12.35", which reads back as 12.35.
                    Float price = storedFormat.parse(purchasePrice).floatValue();
                    String formatted = numberFormat.format(price);
                    buyPrices[arrayIndex] = numberFormat.parse(formatted).floatValue();
                }

                // Parse market price (may be empty if not yet fetched)
                if (currentPrice.length() <= 0) {
                    marketPrices[arrayIndex] = 0;
                } else {
                    Float price = storedFormat.parse(currentPrice).floatValue();
                    String formatted = numberFormat.format(price);
                    marketPrices[arrayIndex] = numberFormat.parse(formatted).floatValue();
                }

                // Integer.valueOf throws on a non-integer quantity. The catch then erases every
                // stored entry, not just the bad one.
                quantities[arrayIndex] = Integer.valueOf(quantity);

                // Build the display row map with placeholder values
                row.put("tvStockNumber",
                        StockCodeFormatter.format(symbol, cid));
                row.put("tvStockPrice", "");
                row.put("tvStockChange", "");
                row.put("tvTotalBuyValue", "");
                row.put("tvTotalCurrentValue", "");
                row.put("tvTotalProfit", "");
                row.put("tvProfitChange", "");

                stockRows.add(row);
                arrayIndex++;
            }

        } catch (Exception e) {
            // Corrupt data – reset storage and locale marker
            store.setAllPortfolios("");
            store.setLangCountry(localeCode);
        }
    }

    /**
     * Rebuilds the portfolio string excluding all stocks that the user
     * marked for deletion, then persists and refreshes.
     */
    private void removeSelectedStocks() {
        int rowCount = stockRows.size();
        String serialized = "";

        for (int i = 0; i < rowCount; i++) {
            // A deletion key joins the row index and the symbol. For example, row 2 holding "IBM"
            // gives "2IBM". The index keeps two rows with the same symbol apart, and
            // showDeleteDialog must build keys in exactly this way.
            String keyToCheck = String.valueOf(i) + stockSymbols[i];
            // Skip entries that are in the deletion list
            if (deletedKeys.contains(keyToCheck)) {
                continue;
            }
            // The market-price field is written empty because live quotes are not persisted. The
            // ";" + ";" pair keeps six fields, so the loaders' fields[4] and fields[5] still line
            // up.
            serialized += stockCids[i] + ";"
                    + stockSymbols[i] + ";"
                    + stockNames[i] + ";"
                    + numberFormat.format(buyPrices[i]) + ";"
                    + ";"
                    + String.valueOf(quantities[i]) + "@@";
        }

        // The locale tag is saved along with the prices, because the prices were just formatted
        // with numberFormat for localeCode.
        store.setAllPortfolios(serialized);
        store.setLangCountry(localeCode);
        refreshStocks();
    }

    /**
     * Serialises the current in-memory data arrays and writes them to
     * {@link PortfolioStore}.  Called on destroy.
     */
    private void saveStocks() {
        int rowCount = stockRows.size();
        String serialized = "";
        for (int i = 0; i < rowCount; i++) {
            // This uses the same six-field layout as removeSelectedStocks. The buy price is
            // rounded to two fraction digits by numberFormat.
            serialized += stockCids[i] + ";"
                    + stockSymbols[i] + ";"
                    + stockNames[i] + ";"
                    + numberFormat.format(buyPrices[i]) + ";"
                    + ";"
                    + String.valueOf(quantities[i]) + "@@";
        }
        store.setAllPortfolios(serialized);
        store.setLangCountry(localeCode);
    }

    // ------------------------------------------------------------------ //
    // Fetch trigger
    // ------------------------------------------------------------------ //

    /**
     * Sends a quote (or CID-lookup) request for all portfolio symbols in a
     * single comma-separated string.
     *
     * <p>If debug mode is on, the CID is fetched first.  If local data is
     * enabled, uses Yahoo Finance; otherwise uses Google Finance.
     *
     * @param csvQuotes comma-separated list of symbols
     * @param itemCount number of items in the request (used by the CID fetcher)
     */
    private void fetchQuotes(String csvQuotes, int itemCount) {
        // An empty list sends no request and shows no progress dialog, so nothing is left waiting
        // to be dismissed.
        if (csvQuotes.length() <= 0) {
            return;
        }
        Thread thread;

        // debugMode comes first, so a CID lookup is done before any quote source is chosen. Its
        // result comes back as message 100, which then calls fetchQuotesByCid.
        if (Constants.debugMode) {
            // Debug mode: resolve internal CIDs first
            String urlString = resolveString(R.string.str_new_google_get_cid);
            urlString += csvQuotes;
            urlString = urlString + "&output=json";

            showProgress(
                    resolveString(R.string.str_us_stock_info),
                    resolveString(R.string.str_read_stock_quote));

            CidFetcher fetcher = new CidFetcher(handler, urlString, itemCount, true);
            fetcher.start();
            return;
        }

        if (Constants.useLocalData) {
            // Yahoo backup source
            String urlString = getString(R.string.new_yahoo_url, localeCode);
            urlString += csvQuotes;
            showProgress(
                    resolveString(R.string.str_us_stock_info),
                    resolveString(R.string.str_read_stock_quote));
            thread = new YahooQuoteTask(
                    handler, urlString, Constants.QUOTE_MODE_LIST, Constants.QUERY_TYPE_QUOTE);
        } else {
            // Primary Google Finance source
            String urlString = resolveString(R.string.str_google_stock_quote_head);
            urlString += "&q=" + csvQuotes;
            showProgress(
                    resolveString(R.string.str_us_stock_info),
                    resolveString(R.string.str_read_stock_quote));
            StockQuoteFetcher googleThread = new StockQuoteFetcher(handler, urlString, Constants.QUOTE_MODE_LIST, Constants.QUERY_TYPE_QUOTE);
            thread = googleThread;
            // The Google thread is kept in googleQuoteThread. The Yahoo task is not.
            googleQuoteThread = googleThread;
        }
        thread.start();
    }

    // ------------------------------------------------------------------ //
    // List item click → edit dialog
    // ------------------------------------------------------------------ //

    /** Attaches a click listener that opens the edit dialog for the tapped row. */
    private void setupItemClickListener() {
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps past the stored count are ignored, so the parallel arrays are never read
                // beyond the loaded rows.
                if (position >= store.getPortfolioCount()) {
                    return;
                }
                selectedIndex = position;
                showEditDialog(
                        stockSymbols[position],
                        stockNames[position],
                        stockCids[position],
                        buyPrices[position],
                        quantities[position]);
            }
        });
    }

    // ------------------------------------------------------------------ //
    // Adapter
    // ------------------------------------------------------------------ //

    /** Populates the initial list from persisted data and sets the adapter. */
    private void initListAdapter() {
        stockRows = new ArrayList<Map<String, Object>>();

        String portfolioData = store.getAllPortfolios();
        // split on an empty string returns one empty element, so the empty-data check below forces
        // the count to zero instead.
        String[] entries = portfolioData.split("@@");
        int entryCount = entries.length;
        if (portfolioData.length() <= 0) {
            entryCount = 0;
        }

        int arrayIndex = 0;
        for (int i = 0; i < entryCount; i++) {
            if (arrayIndex >= Constants.MAX_PORTFOLIO_STOCKS) {
                break;
            }
            Map<String, Object> row = new HashMap<String, Object>();
            String[] fields = entries[i].split(";");
            String cid = fields[0];
            String symbol = fields[1];
            String name = fields[2];
            // fields[3] holds the buy price. Only the symbol and cid are used here, and a short
            // entry throws out of onCreate.
            String purchasePrice = fields[3];
            String currentPrice = fields[4];
            String quantity = fields[5];
            row.put("tvStockNumber",
                    StockCodeFormatter.format(symbol, cid));
            row.put("tvStockPrice", "");
            row.put("tvStockChange", "");
            row.put("tvTotalBuyValue", "");
            row.put("tvTotalCurrentValue", "");
            row.put("tvTotalProfit", "");
            row.put("tvProfitChange", "");
            stockRows.add(row);
            arrayIndex++;
        }

        adapter = new PortfolioListAdapter(
                StockPortfoliosActivity.this,
                stockRows,
                R.layout.stock_portfolios_list_item,
                new String[]{ "tvStockNumber", "tvStockPrice",
                        "tvStockChange", "tvTotalBuyValue",
                        "tvTotalCurrentValue", "tvTotalProfit",
                        "tvProfitChange", "tvBuyQty1",
                        "tvBuyQty2" },
                new int[]{ R.id.tvStockNumber, R.id.tvStockName, R.id.tvStrikePrice,
                        R.id.tvChange, R.id.tvBuyQty1, R.id.tvBuyQty2 },
                theme);
        listView.setAdapter(adapter);
    }

    // ------------------------------------------------------------------ //
    // Quote error reset
    // ------------------------------------------------------------------ //

    /**
     * Resets all row display values to placeholder text after a failed fetch,
     * preserving the symbol and buy-price columns so the user can still see
     * their portfolio composition.
     */
    private void resetQuoteRows() {
        int rowCount = stockRows.size();
        for (int i = 0; i < rowCount; i++) {
            Map<String, Object> row = stockRows.get(i);
            float totalBuyValue = buyPrices[i] * quantities[i];
            row.put("tvStockNumber",
                    StockCodeFormatter.format(stockSymbols[i], stockCids[i]));
            row.put("tvStockPrice", "-");
            row.put("tvStockChange", "e");
            row.put("tvTotalBuyValue", numberFormat.format(totalBuyValue));
            row.put("tvTotalCurrentValue", "-");
            row.put("tvProfitChange", "e");
            row.put("tvTotalProfit", "-");
            row.put("tvBuyQty1", numberFormat.format(quantities[i]));
        }
        adapter.notifyDataSetChanged();
    }

    // ------------------------------------------------------------------ //
    // Stock count label
    // ------------------------------------------------------------------ //

    /** Updates the “N / MAX_PORTFOLIO_STOCKS” counter label. */
    private void updateCountLabel() {
        if (stockRows != null) {
            TextView countView = (TextView) findViewById(R.id.tvCount);
            countView.setText(stockRows.size() + "/" + Constants.MAX_PORTFOLIO_STOCKS);
        }
    }

    // ------------------------------------------------------------------ //
    // Edit dialog
    // ------------------------------------------------------------------ //

    /**
     * Opens a popup window allowing the user to edit the purchase price and
     * quantity for the selected stock.  On OK the form is validated and the
     * portfolio is saved;  on Cancel it is discarded.
     *
     * @param symbol        display symbol
     * @param name          full stock name for the title label
     * @param cid           internal CID
     * @param purchasePrice current stored purchase price
     * @param quantity      current stored purchase quantity
     */
    private void showEditDialog(final String symbol, String name, String cid,
                                float purchasePrice, int quantity) {
        // A second dialog is not opened while one is already showing.
        if (popupWindow != null && popupWindow.isShowing()) {
            return;
        }

        View layout;
        if (theme == Constants.DEFAULT_THEME) {
            layout = getLayoutInflater().inflate(
                    R.layout.stock_portfolios_edit_dialog, null);
        } else {
            layout = getLayoutInflater().inflate(
                    R.layout.stock_portfolios_edit_dialog_black, null);
        }

        final EditText quantityEdit = (EditText) layout.findViewById(R.id.dialogEditTextQty);
        final EditText priceEdit = (EditText) layout.findViewById(R.id.dialogEditTextPrice);
        TextView titleView = (TextView) layout.findViewById(R.id.tvTitle);
        Button okButton = (Button) layout.findViewById(R.id.btnOK);
        Button cancelButton = (Button) layout.findViewById(R.id.btnCancel);

        quantityEdit.setText(String.valueOf(quantity));
        priceEdit.setText(numberFormat.format(purchasePrice));
        titleView.setText(name);

        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String qtyText = quantityEdit.getText().toString().trim();
                String priceText = priceEdit.getText().toString().trim();
                if (validateInput(qtyText, priceText)) {
                    saveEditedStock(qtyText, priceText);
                    // The popup is closed only after validation passes. A failed check leaves it
                    // open with a Toast.
                    popupWindow.dismiss();
                    popupWindow = null;
                }
            }
        });

        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel dismisses the popup but leaves popupWindow non-null. The isShowing check
                // in showEditDialog still allows a new dialog to open.
                popupWindow.dismiss();
            }
        });

        popupWindow = new PopupWindow(layout, LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, false);
        popupWindow.showAtLocation(layout, Gravity.CENTER, 0, 0);
        // Focusability is set after the popup is shown, so update() is needed for the change to
        // take effect.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);
        popupWindow.update();
    }

    /** Shows or updates the progress dialog with the given message. */
    private void showProgress(String title, String message) {
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(this, null, message);
        } else {
            progressDialog.setMessage(message);
        }
    }

    // ------------------------------------------------------------------ //
    // Portfolio save after edit
    // ------------------------------------------------------------------ //

    /**
     * Serialises the full portfolio to a new string, replacing the edited
     * row's purchase price and quantity with the newly entered values, then
     * persists and triggers a quote refresh.
     *
     * @param quantityText raw quantity string from the edit dialog
     * @param priceText    raw price string from the edit dialog
     */
    private void saveEditedStock(String quantityText, String priceText) {
        int rowCount = stockRows.size();
        String serialized = "";
        for (int i = 0; i < rowCount; i++) {
            String cid = stockCids[i];
            String symbol = stockSymbols[i];
            String name = stockNames[i];
            String priceValue;
            String quantityValue;

            // selectedIndex is set by the list click listener. It must still point at the same row
            // that the open dialog was created for.
            if (i == selectedIndex) {
                // Use newly entered values for the selected row
                priceValue = priceText;
                quantityValue = quantityText;
            } else {
                priceValue = numberFormat.format(buyPrices[i]);
                quantityValue = String.valueOf(quantities[i]);
            }

            serialized += cid + ";"
                    + symbol + ";"
                    + name + ";"
                    + priceValue + ";"
                    + ";"
                    + quantityValue + "@@";
        }

        store.setAllPortfolios(serialized);
        store.setLangCountry(localeCode);
        refreshStocks();
    }

    /**
     * Reloads the portfolio from storage and issues a fresh quote request for
     * every symbol.  Clears the summary labels, loads the row array, and
     * builds the comma-separated symbol string before calling {@link #fetchQuotes}.
     */
    private void refreshStocks() {
        int itemCount = store.getPortfolioCount();

        allProfitView.setText("");
        allProfitChangeView.setText("");

        // An empty store clears the rows directly and skips loadStockRows and the quote request.
        if (itemCount <= 0) {
            stockRows.clear();
            adapter.notifyDataSetChanged();
        } else {
            loadStockRows();

            String csvSymbols = "";
            // The MAX_PORTFOLIO_STOCKS guard matches the array capacity. Stored entries beyond it were never
            // loaded and are not requested.
            for (int i = 0; i < itemCount; i++) {
                if (i >= Constants.MAX_PORTFOLIO_STOCKS) {
                    break;
                }
                String symbol = stockSymbols[i];
                String cid = stockCids[i];
                // Append Google/Yahoo symbol; prefix with cid when not using local data
                csvSymbols += Constants.useLocalData ? symbol : cid + ":" + symbol;
                // Add comma separator between items
                if (i < itemCount - 1) {
                    csvSymbols += ",";
                }
            }
            fetchQuotes(csvSymbols, itemCount);
        }
        updateCountLabel();
    }

    // ------------------------------------------------------------------ //
    // Add stock → open search activity
    // ------------------------------------------------------------------ //

    /** Launches the stock search activity for adding a new symbol. */
    private void openSearch() {
        Intent intent = new Intent();
        intent.setClass(this, StockPortfoliosSearchActivity.class);
        startActivityForResult(intent, Constants.SEARCH_REQUEST_CODE);
    }

    // ------------------------------------------------------------------ //
    // Quote response handler
    // ------------------------------------------------------------------ //

    /**
     * Parses the Google (or Yahoo) quote bundle, updates all display strings,
     * calculates row-level and aggregate profit/loss, and refreshes the list.
     *
     * <p>Bundle key format: {@code "<index>_<fieldName>"}.
     *
     * @param bundle quote data bundle
     */
    private void applyQuoteResults(Bundle bundle) {
        int primaryIndex = Constants.GRID_ZERO;
        float totalProfit = 0f;
        float totalBuy = 0f;

        int rowCount = stockRows.size();

        for (int i = 0; i < rowCount; i++) {
            try {
                String symbol = stockSymbols[i];
                String code = stockCids[i];

                // Find the matching response index for this row
                int foundIndex = findStockIndexInBundle(bundle, symbol, code);

                Map<String, Object> row = stockRows.get(i);

                // Always refresh the symbol / code labels
                row.put("tvStockNumber",
                        StockCodeFormatter.format(stockSymbols[i], stockCids[i]));
                row.put("tvStockName", stockNames[i]);

                // A symbol missing from the response shows placeholders. Its cost is not added to
                // the totals.
                if (foundIndex == 100) {
                    // No quote found – show placeholder
                    float totalBuyValue = buyPrices[i] * quantities[i];
                    row.put("tvStockPrice", "-");
                    row.put("tvStockChange", "e");
                    row.put("tvTotalBuyValue",
                            numberFormat.format(totalBuyValue));
                    row.put("tvTotalCurrentValue", "-");
                    row.put("tvProfitChange", "e");
                    row.put("tvTotalProfit", "-");
                    row.put("tvBuyQty1", numberFormat.format(quantities[i]));
                } else {
                    String idx = String.valueOf(foundIndex);
                    String priceKey = idx + "_"
                            + Constants.QUOTE_FIELDS[Constants.QUOTE_FIELD_LAST_PRICE][primaryIndex];
                    String priceStr = bundle.getString(priceKey);

                    // Rows with no price skip the aggregate update below through continue. The
                    // totals shown are left as the last priced row set them.
                    if (priceStr.equals("")) {
                        // No price: show placeholders and leave the totals untouched
                        float totalBuyValue = buyPrices[i] * quantities[i];
                        row.put("tvStockPrice", "-");
                        row.put("tvStockChange", "e");
                        row.put("tvTotalBuyValue",
                                numberFormat.format(totalBuyValue));
                        row.put("tvTotalCurrentValue", "-");
                        row.put("tvProfitChange", "e");
                        row.put("tvTotalProfit", "-");
                        row.put("tvBuyQty1", numberFormat.format(quantities[i]));
                        continue;
                    } else {
                        // The quote price text is parsed with the current locale's format. Text in
                        // another locale's format may parse wrong or throw, which triggers the
                        // catch below.
                        Float pricePerShare = numberFormat.parse(priceStr).floatValue();
                        row.put("tvStockPrice",
                                bundle.getString(priceKey));

                        String changeKey = idx + "_"
                                + Constants.QUOTE_FIELDS[Constants.QUOTE_FIELD_CHANGE][primaryIndex];
                        String changeStr = bundle.getString(changeKey);
                        if (changeStr.equals("")) {
                            // No change data: show the placeholder
                            row.put("tvStockChange", "e");
                        } else {
                            row.put("tvStockChange", bundle.getString(changeKey));
                        }

                        // Calculate per-row profit and profit percentage
                        float currentValue = quantities[i] * pricePerShare;
                        float profit = currentValue
                                - (buyPrices[i] * quantities[i]);
                        float buyValue = buyPrices[i] * quantities[i];
                        totalProfit += profit;
                        totalBuy += buyValue;

                        row.put("tvTotalBuyValue",
                                numberFormat.format(buyValue));
                        row.put("tvTotalCurrentValue",
                                numberFormat.format(pricePerShare * quantities[i]));
                        row.put("tvBuyQty1",
                                numberFormat.format(quantities[i]));

                        // Format row profit and percentage
                        if (profit > 0.0) {
                            row.put("tvTotalProfit",
                                    "+" + numberFormat.format(Math.abs(profit)));
                            row.put("tvProfitChange",
                                    "+" + numberFormat.format(Math.abs(profit * 100.0F / buyValue)) + "%");
                        } else if (profit < 0.0) {
                            row.put("tvTotalProfit",
                                    "-" + numberFormat.format(Math.abs(profit)));
                            row.put("tvProfitChange",
                                    "-" + numberFormat.format(Math.abs(profit * 100.0F / buyValue)) + "%");
                        } else {
                            row.put("tvTotalProfit",
                                    numberFormat.format(Math.abs(profit)));
                            row.put("tvProfitChange",
                                    numberFormat.format(Math.abs(profit * 100.0F / buyValue)) + "%");
                        }
                    }
                }

                // Update the overall profit labels
                StringBuilder builder = new StringBuilder();
                // The aggregate is recomputed after each priced row, so the labels end up showing
                // the running totals up to the last row reached. If totalBuy is 0, float division
                // gives NaN or infinity instead of throwing.
                float allProfitPercent = 100.0F * totalProfit / totalBuy;
                builder.append(numberFormat.format(allProfitPercent));
                builder.append("%");
                String allProfitPercentString = builder.toString();

                if (totalProfit > 0) {
                    allProfitView.setTextColor(0xff008000);
                    allProfitChangeView.setTextColor(0xff008000);
                    allProfitView.setText("+" + numberFormat.format(totalProfit));
                    allProfitChangeView.setText("+" + allProfitPercentString);
                } else if (totalProfit < 0) {
                    allProfitView.setTextColor(Color.RED);
                    allProfitChangeView.setTextColor(Color.RED);
                    // Negative totals carry their own minus sign from the formatter, so only
                    // positive values get an explicit "+".
                    allProfitView.setText(numberFormat.format(totalProfit));
                    allProfitChangeView.setText(allProfitPercentString);
                } else {
                    allProfitView.setTextColor(Color.BLACK);
                    allProfitChangeView.setTextColor(Color.BLACK);
                    allProfitView.setText(numberFormat.format(totalProfit));
                    allProfitChangeView.setText(allProfitPercentString);
                }

                adapter.notifyDataSetChanged();
                dismissProgress();

            } catch (Exception e) {
                dismissProgress();
                resetQuoteRows();
                Toast.makeText(getApplicationContext(),
                        resolveString(R.string.str_stock_data_not_ready_correct),
                        Toast.LENGTH_LONG).show();
                break;
            }
        }
    }

    // ------------------------------------------------------------------ //
    // Resource resolution helpers
    // ------------------------------------------------------------------ //

    /** Resolves a string resource by ID using the current context. */
    public String resolveString(int resourceId) {
        return getString(resourceId);
    }

    // ------------------------------------------------------------------ //
    // Delete dialog
    // ------------------------------------------------------------------ //

    /**
     * Shows a multi-choice dialog listing all portfolio entries for the user
     * to select which stocks to remove.  Checked entries are accumulated in
     * {@link #deletedKeys} and deleted on OK.
     */
    protected void showDeleteDialog() {
        int rowCount = stockRows.size();
        if (rowCount <= 0) {
            return;
        }

        // All items start unchecked, and deletedKeys is cleared, so each dialog begins with an
        // empty selection.
        boolean[] checkedItems = new boolean[rowCount];
        stockTitles = new CharSequence[rowCount];
        deletedKeys.clear();
        for (int i = 0; i < rowCount; i++) {
            Map<String, Object> row = stockRows.get(i);
            stockTitles[i] = StockCodeFormatter.format(stockSymbols[i], stockCids[i]);
        }

        // Track all checked items for deletion
        OnMultiChoiceClickListener checkListener = new OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // This key must match the index-plus-symbol format used in removeSelectedStocks.
                String key = String.valueOf(which) + stockSymbols[which];
                if (isChecked) {
                    deletedKeys.add(key);
                } else {
                    deletedKeys.remove(key);
                }
            }
        };

        int dialogTheme;
        if (theme == Constants.DEFAULT_THEME) {
            dialogTheme = R.style.white_theme;
        } else {
            dialogTheme = R.style.black_theme;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, dialogTheme);
        builder.setTitle(resolveString(R.string.str_select_deleted_stock))
                .setMultiChoiceItems(stockTitles, checkedItems, checkListener)
                .setCancelable(false)
                .setPositiveButton(resolveString(R.string.str_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        removeSelectedStocks();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(resolveString(R.string.str_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    // ------------------------------------------------------------------ //
    // Activity lifecycle
    // ------------------------------------------------------------------ //

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.SEARCH_REQUEST_CODE) {
            // Only a search result code equal to Constants.RESULT_STOCK_ADDED triggers a reload.
            if (resultCode == Constants.RESULT_STOCK_ADDED) {
                refreshStocks();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnGetStockPortfoliosInfo) {
            refreshStocks();
            return;
        }
        if (v.getId() == R.id.btnAddStockPortfolios) {
            // The limit is checked against the stored count, which matches the array capacity.
            if (store.getPortfolioCount() >= Constants.MAX_PORTFOLIO_STOCKS) {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.str_the_max_item)
                                + " "
                                + Constants.MAX_PORTFOLIO_STOCKS,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            openSearch();
            return;
        }
        if (v.getId() == R.id.btnDeleteStockPortfolios) {
            onDeleteButtonClicked();
            return;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new AppPreferences(this);
        adsShown = false;
        theme = prefs.getTheme();

        int layoutResId = (theme == Constants.DEFAULT_THEME)
                ? R.layout.activity_stock_portfolios
                : R.layout.activity_stock_portfolios_black;
        setContentView(layoutResId);

        this.localeCode = prefs.getLocaleTag();

        allProfitView = (TextView) findViewById(R.id.tvAllProfit);
        allProfitChangeView = (TextView) findViewById(R.id.tvAllProfitChange);

        // The locale preference must have the form "lang-COUNTRY", otherwise onCreate throws here.
        String[] localeParts = localeCode.split("-");
        Locale currentLocale = new Locale(localeParts[0], localeParts[1]);
        numberFormat = NumberFormat.getNumberInstance(currentLocale);
        // Capping at two fraction digits is what makes every format and parse round trip round
        // prices to cents.
        numberFormat.setMaximumFractionDigits(2);

        listView = (ListView) findViewById(R.id.stockPortfoliosList);
        handler = new PortfolioHandler();
        store = new PortfolioStore(this);
        if (prefs.getRemainingNumber() > 0) {
            // Any migration runs before normalisation, so the migrated data is then re-formatted
            // for the current locale.
            store.migratePortfolioData();
        }
        // Normalisation must run before initListAdapter and refreshStocks, which read the stored
        // string and parse it with the current locale.
        normalizeStoredData();
        initListAdapter();

        getInfoButton = (Button) findViewById(R.id.btnGetStockPortfoliosInfo);
        getInfoButton.setOnClickListener(this);
        addButton = (Button) findViewById(R.id.btnAddStockPortfolios);
        addButton.setOnClickListener(this);
        deleteButton = (Button) findViewById(R.id.btnDeleteStockPortfolios);
        deleteButton.setOnClickListener(this);

        setupItemClickListener();
        updateCountLabel();
        refreshStocks();

        if (adsEnabled) {
            adController = new AdaptiveBanner(this);
            adController.attach();
        }
    }

    @Override
    public void onDestroy() {
        if (adsEnabled) {
            adController.destroy();
        }
        super.onDestroy();
        // The save runs after super.onDestroy. It writes out the in-memory arrays, so any edits
        // already saved through saveEditedStock are written a second time here.
        saveStocks();
        dismissProgress();
        // The rows are cleared only after saveStocks, because saveStocks takes its row count from
        // stockRows.size().
        stockRows.clear();
        store = null;
    }

    @Override
    public void onPause() {
        if (adsEnabled) {
            adController.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adsEnabled) {
            adController.resume();
        }
    }

    /**
     * Re-formats the stored prices for the current locale when the stored
     * locale differs from it; clears the portfolio if the data cannot be parsed.
     */
    private void normalizeStoredData() {
        String storedLocale = store.getLangCountry();
        // The stored prices are only re-formatted when the locale tag has changed since the last
        // save. If the tags match, the stored text is already in numberFormat's format.
        if (localeCode.equals(storedLocale)) {
            return;
        }

        try {
            int itemCount = store.getPortfolioCount();
            if (itemCount <= 0) {
                return;
            }

            // The stored tag must have the form "lang-COUNTRY". A tag without a "-" throws here,
            // and the catch below then clears the portfolio.
            String[] locParts = storedLocale.split("-");
            Locale oldLocale = new Locale(locParts[0], locParts[1]);
            NumberFormat oldFormat = NumberFormat.getNumberInstance(oldLocale);

            String[] entries = store.getAllPortfolios().split("@@");
            int entryCount = entries.length;
            String normalized = "";
            int index = 0;

            // The loop stops at MAX_PORTFOLIO_STOCKS entries, so any stored entries beyond the capacity are
            // dropped when the normalised string is written back.
            for (int i = 0; i < entryCount && index < Constants.MAX_PORTFOLIO_STOCKS; i++) {
                Map<String, Object> row = new HashMap<String, Object>();
                String[] fields = entries[i].split(";");
                String cid = fields[0];
                String symbol = fields[1];
                String name = fields[2];
                String purchasePrice = fields[3];
                String currentPrice = fields[4];
                String quantity = fields[5];

                String normBuyPrice, normCurrentPrice;
                if (purchasePrice.length() <= 0) {
                    normBuyPrice = "0";
                } else {
                    Float parsed = oldFormat.parse(purchasePrice).floatValue();
                    normBuyPrice = numberFormat.format(parsed);
                }
                if (currentPrice.length() <= 0) {
                    normCurrentPrice = "0";
                } else {
                    Float parsed = oldFormat.parse(currentPrice).floatValue();
                    normCurrentPrice = numberFormat.format(parsed);
                }

                // Unlike the other writers, this one keeps the market-price field, so the stored
                // entries still have six fields in the same order.
                normalized += cid + ";"
                        + symbol + ";"
                        + name + ";"
                        + normBuyPrice + ";"
                        + normCurrentPrice + ";"
                        + quantity + "@@";
            }

            store.setAllPortfolios(normalized);
            store.setLangCountry(localeCode);
        } catch (Exception e) {
            // Any parse failure, such as a short entry or a bad number, wipes the whole portfolio.
            // The locale marker is still updated so the next launch does not retry the same
            // conversion.
            store.setAllPortfolios("");
            store.setLangCountry(localeCode);
        }
    }

}
