package com.lorrilix.yourstock.settings;

/**
 * Formats a symbol as the lists show it: an exchange code listed in Constants.EXCHANGE_MAP_FULL
 * gives "<exchange name>:<symbol>" (NGM and GOOG give "NASDAQ:GOOG"); any other code gives the
 * symbol alone.
 */
public class StockCodeFormatter {

    /**
     * The first matching code wins. A null type matches no entry and gives the symbol unchanged.
     */
    public static String format(String symbol, String type) {
        for (String[] exchange : Constants.EXCHANGE_MAP_FULL) {
            if (exchange[0].equals(type)) {
                return exchange[1] + ":" + symbol;
            }
        }
        return symbol;
    }

}
