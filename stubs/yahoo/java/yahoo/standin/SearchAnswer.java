/*
 * Stands in for Yahoo Finance's servers for tests and the start class (AppStart): the v1 search answer
 * for /v1/finance/search?q=<query>&quotesCount=<n>: the data's stocks and indices whose symbol or name
 * contains the query (any case), symbol matches first, at most quotesCount of them.
 */
package yahoo.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class SearchAnswer {

	private SearchAnswer() {
	}

	static String build(MarketData data, Map<String, String> query) {
		String q = query.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
		int max = Integer.parseInt(query.getOrDefault("quotesCount", "6"));
		List<MarketData.Stock> bySymbol = new ArrayList<>();
		List<MarketData.Stock> byName = new ArrayList<>();
		if (!q.isEmpty()) {
			for (MarketData.Stock s : data.stocks.values()) {
				if (s.symbol.toLowerCase(Locale.ROOT).startsWith(q)) {
					bySymbol.add(s);
				} else if (s.symbol.toLowerCase(Locale.ROOT).contains(q)
						|| s.shortName.toLowerCase(Locale.ROOT).contains(q)
						|| s.longName.toLowerCase(Locale.ROOT).contains(q)) {
					byName.add(s);
				}
			}
		}
		bySymbol.addAll(byName);
		List<String> quotes = new ArrayList<>();
		for (MarketData.Stock s : bySymbol.subList(0, Math.min(max, bySymbol.size()))) {
			List<String> f = new ArrayList<>();
			f.add(Json.pair("symbol", Json.str(s.symbol)));
			f.add(Json.pair("shortname", Json.str(s.shortName)));
			f.add(Json.pair("longname", Json.str(s.longName)));
			f.add(Json.pair("exchange", Json.str(s.exchange.code)));
			f.add(Json.pair("exchDisp", Json.str(s.exchange.display)));
			f.add(Json.pair("quoteType", Json.str(s.quoteType)));
			quotes.add(Json.object(f));
		}
		return "{\"count\":" + quotes.size() + ",\"quotes\":" + Json.array(quotes) + ",\"news\":[]}";
	}
}
