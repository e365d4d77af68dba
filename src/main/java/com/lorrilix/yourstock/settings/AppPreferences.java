/*
 * Stores app settings and the per-page stock lists in the private "StockInfo" SharedPreferences
 * file, with a getter and a setter per key plus helpers that parse stored lists. A stock list is
 * one string of entries, each ended by "@@". Each entry holds ";"-separated fields, and the second
 * field is the symbol. The counting methods and containsSymbol parse that format, and
 * migrateStockData rewrites it once. Setters use apply(), which updates the in-memory values at
 * once and writes to disk in the background. shouldPromptRating and resetLaunchCount share the
 * launch-counter keys.
 */
package com.lorrilix.yourstock.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

public class  AppPreferences {

    SharedPreferences prefs;
    private Context context;

    public AppPreferences(Context context) {
        this.context = context;
        // Every instance opens the same named file, so all instances read and write the same
        // values.
        prefs = context.getSharedPreferences("StockInfo", context.MODE_PRIVATE);
    }

    public void saveErData(String erdata) {

        // Store exchange rate data
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ErErData", erdata);
        editor.apply();

    }

    public void saveErDateTime(String dateTime) {

        // Store current datatime
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ErDateTime", dateTime);
        editor.apply();

    }

    public void saveAlphabet(String alphabet) {

        // Store alphabet
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Alphabet", alphabet);
        editor.apply();

    }

    public void saveLastUpdateStockDate(String dateTime) {

        // Store current datatime
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("LastUpdateStockDate", dateTime);
        editor.apply();

    }

    public void saveNewRemainingNumber(int remainingNumber) {

        // Store new remaining number
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("NewReminingNumber", remainingNumber);
        editor.apply();

    }

    public void saveNumericFormat(int saveFormat) {

        // Store numeric format
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("NumericFormat", saveFormat);
        editor.apply();

    }

    public void savePage(String page) {

        // Store current page
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Page", page);
        editor.apply();

    }

    public void saveNbRate(boolean nbrate) {

        // Store rated flag
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("NbRate", nbrate);
        editor.apply();

    }

    /**
     * Sets the counter back to zero and raises the threshold to 15, so the rating prompt returns
     * on the fifteenth later call of shouldPromptRating instead of after the default 10.
     */
    public void resetLaunchCount () {

        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("NbLaunchCount", 0);
        editor.putLong("MaxLaunchCount", 15);
        editor.apply();
    }

    // get stockl list's content + move it's content

    public void migrateStockData() {

        boolean migrated = prefs.getBoolean("StockDataChange", false);

        String stockList = "";
        String rawSymbol = "";
        String name = "";
        String ci = "";
        String sh = "";
        String suffix = "";
        String exchange = "";
        String newList = "";

        if (!migrated) {


            for (int i=1;i<=3;i++) {

                if (countStockGroups(String.valueOf(i))>0) {

                    try {

                        stockList = getStockList(String.valueOf(i));

                        String[] fullList = stockList.split("@@");
                        int chunks = fullList.length;

                        // split("@@") on an empty string yields one empty piece, so chunks is
                        // forced to 0 in that case.
                        if (stockList.length()<=0) {
                            chunks = 0;
                        }

                        String[] fields;

                        String symbol;

                        newList = "";

                        for (int j = 0; j < chunks; j++) {
                            fields = fullList[j].split(";");

                            if (fields != null) {
                                // Entries with fewer than five fields are left out of the rebuilt
                                // list.
                                if (fields.length >= 5) {

                                    exchange = fields[0];

                                    rawSymbol = fields[1];

                                    name = fields[2];

                                    ci = fields[3];

                                    sh = fields[4];
                                    symbol = StockSymbols.formatSymbol(exchange, rawSymbol);

                                    // A leading "." becomes "^", so ".DJI" becomes "^DJI", and
                                    // symbols starting with "^" get no exchange suffix.
                                    if (symbol.startsWith(".")) {

                                        symbol =  "^" + symbol.substring(1, symbol.length());

                                    }

                                    if (!symbol.startsWith("^")) {

                                        suffix = StockSymbols.exchangeSuffix(exchange);

                                        // The suffix is added only when it is missing, so a symbol
                                        // that already ends with it is left as is.
                                        if (!suffix.equals("")) {

                                            if (!symbol.endsWith(suffix)) {

                                                symbol = symbol + suffix;
                                            }

                                        }
                                    }

                                    newList = newList + exchange + ";" + symbol + ";" + name + ";" + ci + ";" + sh + "@@";
                                }
                            }
                        }

                    } catch (Exception e) {

                        // If any entry throws, the page is saved as an empty list.
                        newList = "";

                    }

                    // Each entry is written as "exchange;symbol;name;ci;sh@@", the format getStockList
                    // returns.
                    saveStock(String.valueOf(i), newList);

                }

           }

            // set flag is true
            SharedPreferences.Editor editor = prefs.edit();
            // The flag is set whatever the outcome of each page, so the conversion never runs
            // again.
            editor.putBoolean("StockDataChange", true);
            editor.apply();
        }

    }

    public void saveStockDisplayMode(int mode) {

        // Store stock display mode
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("StockDisplayMode", mode);
        editor.apply();

    }

    public void saveStock(String page, String stockList) {

        // Store stock list of the page
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Stock_" + page, stockList);
        editor.apply();


    }

    public void saveIndexSix(String indexList) {

        // Store index list
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("StockIndicex6", indexList);
        editor.apply();
    }


    public void saveSupportedUsStock(boolean supported) {

        // Store US stock support flag
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isSupportedUsStock", supported);
        editor.apply();
    }

    public void saveSyncDbDone(boolean SyncDone) {

        // Store sync done flag
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("GetSyncDBDone", SyncDone);
        editor.apply();
    }

    public void saveTheme(int theme) {

        // Store theme
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("MyTheme", theme);
        editor.apply();
    }

    /**
     * Until the rated flag is set, each call adds one to the stored launch count and returns true
     * once the count reaches the threshold. With the default threshold of 10 and a stored count of
     * 9, the call stores 10 and returns true. Later calls keep returning true while the count
     * stays at or above the threshold.
     */
    public boolean shouldPromptRating() {

        boolean show = false;
        long curLaunchCount;
        boolean isRated;
        long maxLaunchCount;

        isRated = isRated();

        if (!isRated) {

            curLaunchCount = prefs.getLong("NbLaunchCount", 0) + 1;
            maxLaunchCount = getMaxLaunchCount();

            if (curLaunchCount >= maxLaunchCount) {
                show = true;
            }

            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("NbLaunchCount", curLaunchCount);
            editor.apply();


        }
        return show;
    }

    public String getErCurrency() {
        return prefs.getString("ErCurrency", "USD");
    }

    public int getChartMode() { return prefs.getInt("ChartMode", Constants.DEFAULT_CHART_MODE); }

    /**
     * Returns the stored comma-separated codes split into an array, or a built-in list of nineteen
     * codes when nothing is stored.
     */
    public String[] getErItems() {
        return prefs.getString("ErItems", "USD,AUD,CAD,EUR,GBP,BRL,CHF,CNY,HKD,JPY,KRW,IDR,INR,MYR,NZD,RUB,SGD,THB,TWD").split(",");
    }

    public String getErErData() {
        return prefs.getString("ErErData", "");
    }

    /**
     * Builds a language-region tag joined by "-". With numeric format 0 it uses the device locale,
     * so "en_GB" gives "en-GB" and "zh_TW_#Hant" gives "zh-TW", dropping any part after the
     * region. Any other format uses DEFAULT_LOCALE. A locale with no "_" or "-" after its first
     * character, such as "fr", yields DEFAULT_LOCALE.
     */
    public String getLocaleTag() {

        String localeTag = Constants.DEFAULT_LOCALE;
        String localeItem = "";

        try {

            if (getNumericFormat() == 0 ) {

                localeItem = Locale.getDefault().toString();

            }
            else

            {
                localeItem = Constants.DEFAULT_LOCALE;

            }

            if (localeItem.indexOf("_") > 0) {

                String[] localeI = localeItem.split("_");
                localeTag = localeI[0] + "-" + localeI[1];

            } else if (localeItem.indexOf("-") > 0){

                String[] localeI = localeItem.split("-");
                localeTag = localeI[0] + "-" + localeI[1];

            }

        }
        catch (Exception e) {

            localeTag = Constants.DEFAULT_LOCALE;

        }

        return localeTag;

    }

    public String getErDateTime() {
        return prefs.getString("ErDateTime", "");
    }

    public String getAlphabet() {return prefs.getString("Alphabet", "");

    }

    public String getLastUpdateStockDate() {return prefs.getString("LastUpdateStockDate", "");

    }

    /**
     * The default of 10 applies until resetLaunchCount stores 15.
     */
    public long getMaxLaunchCount() {
        return prefs.getLong("MaxLaunchCount", 10);
    }

    public int getNewRemainingNumber() {
        return prefs.getInt("NewReminingNumber", 0);
    }

    /**
     * With the default of 1, getLocaleTag uses DEFAULT_LOCALE rather than the device locale.
     */
    public int getNumericFormat() {
        return prefs.getInt("NumericFormat", 1);
    }
    /**
     * Page names are strings, matching the "Stock_" + page keys used by saveStock and
     * getStockList.
     */
    public String getPage() {
        return prefs.getString("Page", "1");
    }

    public int getRemainingNumber() {
        return  prefs.getInt("ReminingNumber", 0);
    }

    /**
     * While Constants.useLocalData is true, the stored mode is ignored and DEFAULT_STOCK_MODE is
     * returned.
     */
    public int getStockDisplayMode() {

        if (Constants.useLocalData) {
            return Constants.DEFAULT_STOCK_MODE;
        }
        else {

            return prefs.getInt("StockDisplayMode", Constants.DEFAULT_STOCK_MODE);
        }

    }

    /**
     * Page "1" falls back to a built-in list of twelve entries in the stored format; any other
     * page falls back to an empty string.
     */
    public String getStockList(String page) {

        String defaultList = "";

        if (page.equals("1")) {
            defaultList = "NGM;GOOG;Alphabet Inc.;-;-@@LSE;LLOY.L;Lloyds Banking Group PLC;-;-@@ASX;NAB.AX;National Australia Bank Ltd.;-;-@@TOR;RY.TO;Royal Bank of Canada;-;-@@HKG;0941.HK;China Mobile Limited;-;-@@JPX;7203.T;Toyota Motor Corporation;-;-@@SES;C6L.SI;Singapore Airlines Ltd.;-;-@@GER;BMW.DE;Bayerische Motoren Werke Aktiengesellschaft;-;-@@PAR;ML.PA;Compagnie G\u00e9n\u00e9rale des \u00c9tablissements Michelin;-;-@@NSI;RELIANCE.NS;Reliance Industries Limited;-;-@@KLS;1155.KL;Malayan Banking Berhad;-;-@@TAI;2330.TW;Taiwan Semiconductor Manufacturing Company Limited;-;-@@";
        }

        return  prefs.getString("Stock_" + page, defaultList);
    }

    /**
     * A stored index list is used only if it is non-empty and has as many "@@"-ended entries as
     * the default; otherwise the default is returned.
     */
    public String getIndexSix(String defaultIndex) {

        String stockIdx = prefs.getString("StockIndicex6", defaultIndex);

        if (stockIdx != null) {
            if (stockIdx.length() > 0) {

                // must be correct format , :
                if (countSegments(stockIdx)==countSegments(defaultIndex)) {
                    return stockIdx;
                }
                else {
                    return defaultIndex;
                }

            }
            else {
                return defaultIndex;
            }
        } else {

            return defaultIndex;
        }


    }

    public int countStockGroups(String page) {


        int countGroups = 0;
        String symbol = getStockList(page);

        int nl = symbol.length();
        int index = 0;

        for (int i=0;i<nl;i++) {

            index = symbol.indexOf("@@");

            if (index >= 0) {
                countGroups++;
                symbol = symbol.substring((index + 1));
            }
            else {
                break;
            }
        }

        return countGroups;

    }

    /**
     * Applies the same count to the list from getIndexSix, so the result reflects the default
     * whenever the stored list is rejected.
     */
    public int countStockEntries(String defaultIndex) {


        int countGroups = 0;
        String symbol = getIndexSix(defaultIndex);

        int nl = symbol.length();
        int index = 0;

        for (int i=0;i<nl;i++) {

            index = symbol.indexOf("@@");

            if (index >= 0) {
                countGroups++;
                symbol = symbol.substring((index + 1));

            }
            else {
                break;
            }
        }

        return countGroups;

    }

    /**
     * Applies the same counting to the given string; getIndexSix uses it to compare a stored list
     * with its default.
     */
    public int countSegments(String stockIndex) {
        int countGroups = 0;
        String symbol = stockIndex;

        int nl = symbol.length();
        int index = 0;

        for (int i=0;i<nl;i++) {

            index = symbol.indexOf("@@");

            if (index >= 0) {
                countGroups++;
                symbol = symbol.substring((index + 1));

            }
            else {
                break;
            }
        }

        return countGroups;
    }

    public int getTheme() {
        return prefs.getInt("MyTheme", Constants.DEFAULT_THEME);
    }

    public boolean isRated() {
        return prefs.getBoolean("NbRate", false);
    }

    /**
     * Compares the second field of each entry exactly, so matching is case-sensitive, and entries
     * with fewer than two fields are skipped.
     */
    public boolean containsSymbol(String symbol, String page) {

        boolean contain = false;
        // If stimbol is duplicate

        String stockList = getStockList(page);

        if (!stockList.equals("")) {
            String[] fullList = stockList.split("@@");

            int chunks = fullList.length;

            String[] fields;

            for (int j = 0; j < chunks; j++) {

                fields = fullList[j].split(";");

                if (fields.length > 1) {

                    if (fields[1].equals(symbol)) {
                        contain = true;
                        break;
                    }

                }
            }
        }


        return contain;

    }

    public boolean isSupportedUsStock() {
        return prefs.getBoolean("isSupportedUsStock", false);
    }

    public void saveErCurrency(String currency) {

        // Store currency
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ErCurrency", currency);
        editor.apply();

    }

    public void saveChartMode(int mode) {

        // Store chart mode
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("ChartMode", mode);
        editor.apply();

    }



}
