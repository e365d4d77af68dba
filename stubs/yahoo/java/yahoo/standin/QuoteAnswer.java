/*
 * Stands in for Yahoo Finance's servers for tests and the start class (AppStart): the v7 quote answer
 * for /v7/finance/quote?lang=<tag>&symbols=A,B,...: one result per known symbol in the asked order,
 * each number as {"raw", "fmt"} with fmt formatted for the locale of lang.
 */
package yahoo.standin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class QuoteAnswer {

	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("h:mma z", Locale.US);

	private final Locale locale;

	private QuoteAnswer(Locale locale) {
		this.locale = locale;
	}

	static String build(MarketData data, Map<String, String> query) {
		QuoteAnswer a = new QuoteAnswer(Locale.forLanguageTag(query.getOrDefault("lang", "en-US")));
		List<String> results = new ArrayList<>();
		for (String asked : query.getOrDefault("symbols", "").split(",")) {
			MarketData.Stock s = asked.trim().isEmpty() ? null : data.find(asked);
			if (s != null) {
				results.add(a.result(data, asked.trim(), s));
			}
		}
		return "{\"quoteResponse\":{\"result\":" + Json.array(results) + ",\"error\":null}}";
	}

	private String result(MarketData data, String asked, MarketData.Stock s) {
		BigDecimal change = s.price.subtract(s.previousClose);
		BigDecimal percent = change.multiply(BigDecimal.valueOf(100)).divide(s.previousClose, 4, RoundingMode.HALF_UP);
		long time = data.closeTime(s);
		List<String> f = new ArrayList<>();
		f.add(Json.pair("symbol", Json.str(asked)));
		f.add(Json.pair("exchange", Json.str(s.exchange.code)));
		f.add(Json.pair("fullExchangeName", Json.str(s.exchange.fullName)));
		f.add(Json.pair("shortName", Json.str(s.shortName)));
		f.add(Json.pair("longName", Json.str(s.longName)));
		f.add(Json.pair("currency", Json.str(s.currency)));
		decimal(f, "regularMarketPrice", s.price, s.digits);
		decimal(f, "regularMarketChange", change, s.digits);
		f.add(Json.pair("regularMarketChangePercent", value(percent, decimal(percent, 2) + "%")));
		decimal(f, "regularMarketPreviousClose", s.previousClose, s.digits);
		f.add(Json.pair("regularMarketTime",
				value(BigDecimal.valueOf(time), TIME.format(Instant.ofEpochSecond(time).atZone(s.exchange.zone)))));
		amount(f, "regularMarketVolume", s.volume, 2);
		decimal(f, "regularMarketOpen", s.open, s.digits);
		decimal(f, "regularMarketDayHigh", s.dayHigh, s.digits);
		decimal(f, "regularMarketDayLow", s.dayLow, s.digits);
		decimal(f, "fiftyTwoWeekHigh", s.yearHigh, s.digits);
		decimal(f, "fiftyTwoWeekLow", s.yearLow, s.digits);
		decimal(f, "trailingPE", s.pe, 2);
		decimal(f, "epsTrailingTwelveMonths", s.eps, 2);
		amount(f, "marketCap", s.marketCap, 3);
		decimal(f, "beta", s.beta, 2);
		return Json.object(f);
	}

	private static String value(BigDecimal raw, String fmt) {
		return "{\"raw\":" + Json.num(raw) + ",\"fmt\":" + Json.str(fmt) + "}";
	}

	private void decimal(List<String> f, String name, BigDecimal n, int digits) {
		if (n != null) {
			f.add(Json.pair(name, value(n, decimal(n, digits))));
		}
	}

	/** Yahoo's short form of large amounts, e.g. 29.56M or 2.428T. */
	private void amount(List<String> f, String name, BigDecimal n, int digits) {
		if (n == null) {
			return;
		}
		String[] suffixes = {"", "k", "M", "B", "T"};
		BigDecimal scaled = n;
		int i = 0;
		while (i < suffixes.length - 1 && scaled.abs().compareTo(BigDecimal.valueOf(1000)) >= 0) {
			scaled = scaled.divide(BigDecimal.valueOf(1000));
			i++;
		}
		String fmt = i == 0 ? decimal(n, 0) : decimal(scaled, digits) + suffixes[i];
		f.add(Json.pair(name, value(n, fmt)));
	}

	private String decimal(BigDecimal n, int digits) {
		NumberFormat nf = NumberFormat.getNumberInstance(locale);
		nf.setMinimumFractionDigits(digits);
		nf.setMaximumFractionDigits(digits);
		nf.setRoundingMode(RoundingMode.HALF_UP);
		return nf.format(n);
	}
}
