/*
 * Holds the app-wide settings, request codes, URLs and field tables shared by the fetchers and by
 * AppPreferences. Most of these values are public static and not final, so any class can change
 * them at runtime and every reader sees the change. The two-column tables pair a short JSON field
 * code with a display label. The fetchers build their Bundle keys from the first column of
 * QUOTE_FIELDS. The QUOTE_FIELD_* and SEARCH_FIELD_* numbers are row positions in QUOTE_FIELDS and
 * SEARCH_FIELDS.
 */
package com.lorrilix.yourstock.settings;

public class Constants {


    public static int RESULT_STOCK_ADDED = 203;
    /**
     * Has no initializer, so it is 0, which is the row of "t" in SEARCH_FIELDS.
     */
    public static int SEARCH_FIELD_SYMBOL;

    /**
     * Rows of SEARCH_FIELDS: 1 is "x", 2 is "nq" and 3 is "exchDisp".
     */
    public static int SEARCH_FIELD_TYPE = 1;
    public static int SEARCH_FIELD_COMPANY = 2;
    public static int SEARCH_FIELD_EXCHANGE = 3;
    /**
     * Rows of QUOTE_FIELDS: 0 is "t", 2 is "l", 3 is "c", 4 is "cp", 5 is "lt" and 6 is "vo". Row
     * 1, "e", has no named constant here.
     */
    public static int QUOTE_FIELD_SYMBOL = 0;
    public static int QUOTE_FIELD_LAST_PRICE = 2;
    public static int QUOTE_FIELD_CHANGE = 3;

    public static int QUOTE_FIELD_CHANGE_PERCENT = 4;
    public static int QUOTE_FIELD_DATE_TIME = 5;
    public static int QUOTE_FIELD_VOLUME = 6;

    public static int GRID_ZERO = 0;
    public static int GRID_ONE = 1;
    public static int QUOTE_MODE_LIST = 0;
    public static int QUOTE_MODE_SINGLE = 1;
    public static int QUERY_TYPE_YAHOO_QUOTE = 2;


    public static int QUERY_TYPE_QUOTE_NO_CHANGE = 5;
    public static int QUERY_TYPE_QUOTE = 6;

    public static int MAX_LIST_ROWS = 40;
    public static int MAX_PORTFOLIO_STOCKS = 40;
    public static int MAX_PAGE_STOCKS = 40;
    public static int FIRST_BATCH_SIZE = 14;
    public static int DEFAULT_THEME = 0;

    public static int MODE_ZERO_B = 0;

    public static int BLACK_THEME = 1;
    public static int MODE_ONE_B = 1;

    /**
     * Returned by getStockDisplayMode whenever useLocalData is true, and otherwise used as the
     * fallback when no mode is stored.
     */
    public static int DEFAULT_STOCK_MODE = 1;
    public static int MODE_TWO_B = 2;

    /**
     * Fallback for getChartMode when no chart mode is stored.
     */
    public static int DEFAULT_CHART_MODE = 2;
    public static int MODE_THREE_B = 3;

    public static boolean FLAG_ONE = true;
    public static int MODE_FOUR_B = 4;
    public static boolean FLAG_TWO = true;
    public static int MODE_FIVE_B = 5;
    public static boolean SHOW_ALL_STOCK_OPTION = false;
    public static int MODE_SIX_B = 6;
    public static boolean FLAG_FOUR = false;
    public static int MODE_SEVEN = 7;
    public static boolean ADS_ENABLED = true;
    public static int MODE_EIGHT = 8;
    public static boolean USE_IN_APP_BROWSER = true;
    public static int MODE_NINE = 9;
    /**
     * Already in language-region form, so getLocaleTag passes it through unchanged.
     */
    public static String DEFAULT_LOCALE = "en-US";
    public static int MODE_TEN = 10;

    public static String AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

    public static int MODE_ELEVEN = 11;
    public static int MODE_TWELVE = 12;
    public static int MODE_THIRTEEN = 13;
    public static int MODE_FOURTEEN = 14;
    /**
     * While true, AppPreferences.getStockDisplayMode ignores the stored display mode.
     */
    public static boolean useLocalData = true;
    public static boolean debugMode = false;

    /**
     * Same value as the failure code returned by the quote and company parsers.
     */
    public static int ERROR_CODE = 103;

    public static int SEARCH_REQUEST_CODE = 1;

    // url defined
    public static String CHART_BASE_URL = "https://finance.yahoo.com/chart/";
    public static String QUOTE_BASE_URL = "https://finance.yahoo.com/quote/";
    /**
     * Ends in "q=", so the search text goes directly after it; SEARCH_QUERY_SUFFIX starts with "&"
     * so it can follow that text.
     */
    public static String SEARCH_BASE_URL = "https://query1.finance.yahoo.com/v1/finance/search?q=";
    public static String SEARCH_QUERY_SUFFIX = "&quotesCount=6&newsCount=0&enableFuzzyQuery=false&quotesQueryId=tss_match_phrase_query&multiQuoteQueryId=multi_quote_single_token_query&newsQueryId=news_ss_symbols&enableCb=false&enableNavLinks=false&vespaNewsTimeoutMs=600";

    public static final String[][] ALL_FIELD_LABELS = {
            {"t", "SYMBOL"}, {"l", "LAST"}, {"c", "CHANGE"}, {"cp", "CHANGE PERCENT"},
            {"hi", "HIGH"}, {"lo", "LOW"}, {"lt", "DATE TIME"}, {"vo", "VOLUMN"},
            {"op", "OPEN"}, {"hi52", "52WK HIGH"}, {"lo52", "52WK LOW"},
            {"pe", "PE RATIO"}, {"eps", "EARNINGS PER SHARE"},
            {"shares", "SHARES"} , {"name", "COMPANY"}};

    /**
     * Row order matters: both fetchers address rows 0 to 5 by position, so inserting or reordering
     * rows changes the Bundle keys they write.
     */
    public static final String[][] QUOTE_FIELDS = {
            {"t", "SYMBOL"}, {"e", "TYPE"}, {"l", "LAST PRICE"}, {"c", "CHANGE"},
            {"cp", "CHANGE PERCENT"}, {"lt", "DATE TIME"}, {"vo", "VOLUMN"}};

    public static final String[][] EXTENDED_FIELDS = {
            {"t", "SYMBOL"}, {"l", "LAST PRICE"}, {"c", "CHANGE"}, {"cp", "CHANGE PERCENT"},
            {"lt", "DATE TIME"}, {"vo", "VOLUMN"},
            {"op", "OPEN"}, {"hi", "HIGH"}, {"lo", "LOW"},
            {"hi52", "52WK HIGH"}, {"lo52", "52WK LOW"},
            {"pe", "PE RATIO"}, {"eps", "EARNINGS PER SHARE"},
            {"marketCap", "Market Cap"}, {"beat", "Beta"}};

    public static final String[][] SEARCH_FIELDS = {
            {"t", "SYMBOL"}, {"x", "TYPE"}, {"nq", "COMPANY"}, {"exchDisp", "EXCHANGE NAME"}};

    public static final String[] QUOTE_ITEM_KEYS = {"z", "y", "t", "d", "tv"};
    public static final String[] SUMMARY_KEYS = {"nf", "n", "ch"};
    public static final String[] PROFILE_KEYS = {"name", "code"};

    /**
     * Eleven label pairs in which "-" marks an empty slot; TW_CLOSE_LABELS has the same eleven-row
     * shape.
     */
    public static final String[][] TW_OPEN_LABELS = {
            {"\u958b\u76e4", "-"},
            {"\u8cb7\u50f9", "-"},
            {"\u6700\u9ad8", "-"},
            {"\u6210\u4ea4", "-"},
            {"\u55ae\u91cf", "-"},
            {"\u59d4\u8cb7\u50f9", "\u59d4\u8cb7\u91cf"},
            {"-", "-"},
            {"-", "-"},
            {"-", "-"},
            {"-", "-"},
            {"-", "-"}};

    public static final String[][] TW_CLOSE_LABELS = {
            {"\u6f32\u5e45", "-"},
            {"\u8ce3\u50f9", "-"},
            {"\u6700\u4f4e", "-"},
            {"\u6f32\u8dcc", "-"},
            {"\u7e3d\u91cf", "-"},
            {"\u59d4\u8ce3\u50f9", "\u59d4\u8ce3\u91cf"},
            {"-", "-"},
            {"-", "-"},
            {"-", "-"},
            {"-", "-"},
            {"-", "-"}};

    /**
     * INDEX_CODES_A holds fifteen codes and INDEX_CODES_B holds six; both begin after their first
     * code with "C0", "D1", "D2", "DC" and "DB".
     */
    public static String[] INDEX_CODES_A = {"A0", "C0", "D1", "D2", "DC", "DB", "DX", "DY", "H0", "I0",
            "J0", "E0", "O0", "P0", "Q0"};

    public static String[] INDEX_CODES_B = {"B0", "C0", "D1", "D2", "DC", "DB"};

    public static final String[] EXCHANGE_NAMES = {"NASDAQ", "NYSE", "AMEX", "INDEXNASDAQ", "NYSEARCA", "CURRENCY",
            "NYSEMKT", "INDEXDJX", "INDEXSP", "OTCMKTS"};

    /**
     * Holds one empty string; it is not a zero-length array.
     */
    public static final String[] EMPTY_LIST = {""};

    /**
     * Each pair maps an exchange code to the name shown for it; the short map covers four codes
     * and the full map fourteen.
     */
    public static final String[][] EXCHANGE_MAP_SHORT = {

            {"NAS", "NASDAQ"}, {"NGM", "NASDAQ" }, {"NMS", "NASDAQ" }, {"NIM", "INDEXNASDAQ" }

    };

    public static final String[][] EXCHANGE_MAP_FULL = {
            {"NAS", "NASDAQ"}, {"NGM", "NASDAQ" }, {"NMS", "NASDAQ" }, {"OBB", "OTC BB"},
            {"NYQ", "NYSE"}, {"NYS", "NYSE" }, {"ASE", "NYSE MKT" }, {"PNK", "OCT MARKETS" }, {"PCX", "NYSE Arca"},
            {"CBT", "CBT"}, {"NYB", "NYB" }, {"DJI", "INDEXDJX"}, {"NIM", "INDEXNASDAQ" }, {"SNP", "INDEXSP" }

    };

}
