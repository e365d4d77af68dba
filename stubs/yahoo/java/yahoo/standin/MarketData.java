/*
 * Stands in for Yahoo Finance's servers for tests and the start class (AppStart): reads the market
 * data file /yahoo-market.txt (exchanges, stocks and indices, units per US dollar, news) and finds a
 * symbol's quote, computing currency pairs "XXXYYY=X" from the dollar table.
 */
package yahoo.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MarketData {

	static final String FILE = "/yahoo-market.txt";
	private static final Pattern CURRENCY_PAIR = Pattern.compile("([A-Z]{3})([A-Z]{3})=X");

	static final class Exchange {
		String code;
		String fullName;
		String display;
		ZoneId zone;
		LocalTime open;
		LocalTime close;
	}

	/** A stock, index or currency pair; null numbers are values Yahoo does not give for it. */
	static final class Stock {
		String symbol;
		Exchange exchange;
		String quoteType;
		String shortName;
		String longName;
		String currency;
		int digits;
		BigDecimal price;
		BigDecimal previousClose;
		BigDecimal open;
		BigDecimal dayHigh;
		BigDecimal dayLow;
		BigDecimal yearHigh;
		BigDecimal yearLow;
		BigDecimal pe;
		BigDecimal eps;
		BigDecimal marketCap;
		BigDecimal beta;
		BigDecimal volume;
	}

	static final class News {
		String symbol;
		long time;
		String publisher;
		String link;
		String title;
		String summary;
	}

	LocalDate date;
	final Map<String, Exchange> exchanges = new HashMap<>();
	/** Keyed by upper-case symbol, in the file's order. */
	final Map<String, Stock> stocks = new LinkedHashMap<>();
	/** Currency code to {units per US dollar, units per US dollar at the previous close}. */
	final Map<String, BigDecimal[]> perDollar = new HashMap<>();
	final List<News> news = new ArrayList<>();

	static MarketData load() throws IOException {
		MarketData d = new MarketData();
		try (InputStream in = MarketData.class.getResourceAsStream(FILE)) {
			if (in == null) {
				throw new IOException(FILE + " is not on the class path");
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			String section = "";
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				if (line.startsWith("[")) {
					section = line;
					continue;
				}
				String[] f = line.split("\\|", -1);
				switch (section) {
				case "[market]":
					if (f[0].equals("date")) {
						d.date = LocalDate.parse(f[1]);
					}
					break;
				case "[exchanges]":
					d.addExchange(f);
					break;
				case "[stocks]":
					d.addStock(f);
					break;
				case "[currencies]":
					d.perDollar.put(f[0], new BigDecimal[] {new BigDecimal(f[1]), new BigDecimal(f[2])});
					break;
				case "[news]":
					d.addNews(f);
					break;
				default:
					throw new IOException("line outside a known section: " + line);
				}
			}
		}
		return d;
	}

	private void addExchange(String[] f) {
		Exchange e = new Exchange();
		e.code = f[0];
		e.fullName = f[1];
		e.display = f[2];
		e.zone = ZoneId.of(f[3]);
		e.open = LocalTime.parse(f[4]);
		e.close = LocalTime.parse(f[5]);
		exchanges.put(e.code, e);
	}

	private void addStock(String[] f) {
		Stock s = new Stock();
		s.symbol = f[0];
		s.exchange = exchanges.get(f[1]);
		s.quoteType = f[2];
		s.shortName = f[3];
		s.longName = f[4];
		s.currency = f[5];
		s.digits = 2;
		s.price = number(f[6]);
		s.previousClose = number(f[7]);
		s.open = number(f[8]);
		s.dayHigh = number(f[9]);
		s.dayLow = number(f[10]);
		s.yearHigh = number(f[11]);
		s.yearLow = number(f[12]);
		s.pe = number(f[13]);
		s.eps = number(f[14]);
		s.marketCap = number(f[15]);
		s.beta = number(f[16]);
		s.volume = number(f[17]);
		stocks.put(s.symbol.toUpperCase(Locale.ROOT), s);
	}

	private void addNews(String[] f) {
		News n = new News();
		n.symbol = f[0];
		n.time = Long.parseLong(f[1]);
		n.publisher = f[2];
		n.link = f[3];
		n.title = f[4];
		n.summary = f[5];
		news.add(n);
	}

	private static BigDecimal number(String s) {
		return s.isEmpty() ? null : new BigDecimal(s);
	}

	/** The quote for a symbol (any case), or null when the data does not know it. */
	Stock find(String symbol) {
		String key = symbol.trim().toUpperCase(Locale.ROOT);
		Stock s = stocks.get(key);
		if (s != null) {
			return s;
		}
		Matcher m = CURRENCY_PAIR.matcher(key);
		if (!m.matches() || !perDollar.containsKey(m.group(1)) || !perDollar.containsKey(m.group(2))) {
			return null;
		}
		return currencyPair(m.group(1), m.group(2));
	}

	/** base/quote: units of quote per unit of base, from both currencies' units per US dollar. */
	private Stock currencyPair(String base, String quote) {
		BigDecimal[] b = perDollar.get(base);
		BigDecimal[] q = perDollar.get(quote);
		Stock s = new Stock();
		s.symbol = base + quote + "=X";
		s.exchange = exchanges.get("CCY");
		s.quoteType = "CURRENCY";
		s.shortName = base + "/" + quote;
		s.longName = base + "/" + quote;
		s.currency = quote;
		s.digits = 4;
		s.price = q[0].divide(b[0], 4, RoundingMode.HALF_UP);
		s.previousClose = q[1].divide(b[1], 4, RoundingMode.HALF_UP);
		s.open = s.previousClose;
		s.dayHigh = s.price.max(s.previousClose);
		s.dayLow = s.price.min(s.previousClose);
		return s;
	}

	/** The trading day's session close of the stock's exchange, in epoch seconds. */
	long closeTime(Stock s) {
		return date.atTime(s.exchange.close).atZone(s.exchange.zone).toEpochSecond();
	}

	/** The news of one symbol ("world" for general news), or all news when symbol is null; newest first. */
	List<News> newsNewestFirst(String symbol) {
		List<News> list = new ArrayList<>();
		for (News n : news) {
			if (symbol == null || n.symbol.equalsIgnoreCase(symbol)) {
				list.add(n);
			}
		}
		list.sort(Comparator.comparingLong((News n) -> n.time).reversed());
		return list;
	}
}
