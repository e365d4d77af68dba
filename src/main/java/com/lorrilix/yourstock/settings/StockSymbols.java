package com.lorrilix.yourstock.settings;

/**
 * Turns the old stored symbols into the quote source's form; used by the one-time migrations of
 * the page lists and the portfolio.
 */
public class StockSymbols {

    /**
     * Exchange code and the suffix the quote source appends to its symbols, as the default lists
     * pair them. US codes have no suffix.
     */
    private static final String[][] SUFFIXES = {
            {"LSE", ".L"}, {"ASX", ".AX"}, {"TOR", ".TO"}, {"HKG", ".HK"}, {"JPX", ".T"},
            {"SES", ".SI"}, {"GER", ".DE"}, {"PAR", ".PA"}, {"NSI", ".NS"}, {"KLS", ".KL"},
            {"TAI", ".TW"}, {"SHH", ".SS"}, {"SHZ", ".SZ"}};

    /**
     * Returns the symbol trimmed; a Hong Kong number is zero-padded to four digits, e.g. "941"
     * becomes "0941".
     */
    public static String formatSymbol(String exchange, String symbol) {
        // A null symbol throws here.
        String s = symbol.trim();
        if ("HKG".equals(exchange) && s.matches("[0-9]{1,3}")) {
            // Only one to three digits are padded, e.g. "941" takes "0000".substring(3), which is
            // "0". Longer symbols and those with non-digits pass through unchanged.
            s = "0000".substring(s.length()) + s;
        }
        return s;
    }

    /**
     * Returns the suffix for the exchange code, e.g. ".L" for "LSE"; "" for US and unknown codes.
     */
    public static String exchangeSuffix(String exchange) {
        // A null exchange matches no entry and gets "".
        for (int i = 0; i < SUFFIXES.length; i++) {
            if (SUFFIXES[i][0].equals(exchange)) {
                return SUFFIXES[i][1];
            }
        }
        return "";
    }
}
