/*
 * Stands in for Yahoo Finance's servers for tests and the start class (AppStart): the v8 chart answer
 * for /v8/finance/chart/<symbol>?range=<r>&interval=<i>: one point per interval across the range (trading
 * days only), a smooth path computed from the symbol's data that ends at its price (daily bars pass its
 * previous close the day before); Yahoo's "Not Found" answer for a symbol the data does not know.
 */
package yahoo.standin;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ChartAnswer {

	private static final Pattern RANGE = Pattern.compile("(\\d+)(d|mo|y)|ytd");
	private static final Pattern INTERVAL = Pattern.compile("(\\d+)(m|h|d|wk|mo)");
	private static final DateTimeFormatter ZONE_NAME = DateTimeFormatter.ofPattern("z", Locale.US);

	private final MarketData.Stock stock;
	private final LocalDate last;
	private final String range;
	private final String interval;
	private LocalDate first;
	private final List<Long> times = new ArrayList<>();
	private final List<LocalDate> sessions = new ArrayList<>();

	private ChartAnswer(MarketData.Stock stock, LocalDate last, String range, String interval) {
		this.stock = stock;
		this.last = last;
		this.range = range;
		this.interval = interval;
	}

	static Answer build(MarketData data, String symbol, Map<String, String> query) {
		MarketData.Stock s = data.find(symbol);
		if (s == null) {
			return new Answer(404, Answer.JSON, error("Not Found", "No data found, symbol may be delisted"));
		}
		ChartAnswer c = new ChartAnswer(s, data.date, query.getOrDefault("range", "1mo"), query.getOrDefault("interval", "1d"));
		if (!c.firstDay()) {
			return new Answer(422, Answer.JSON, error("Unprocessable Entity", "Invalid input - range"));
		}
		if (!c.timestamps()) {
			return new Answer(422, Answer.JSON, error("Unprocessable Entity", "Invalid input - interval"));
		}
		return Answer.json(c.body(symbol.trim(), data.closeTime(s)));
	}

	private static String error(String code, String description) {
		return "{\"chart\":{\"result\":null,\"error\":{\"code\":" + Json.str(code) + ",\"description\":" + Json.str(description) + "}}}";
	}

	private static boolean tradingDay(LocalDate d) {
		return d.getDayOfWeek() != DayOfWeek.SATURDAY && d.getDayOfWeek() != DayOfWeek.SUNDAY;
	}

	/** The range's first day: "Nd" is N trading days back to the last one, "Nmo" and "Ny" calendar spans. */
	private boolean firstDay() {
		Matcher m = RANGE.matcher(range);
		if (!m.matches()) {
			return false;
		}
		if (range.equals("ytd")) {
			first = last.withDayOfYear(1);
			return true;
		}
		int n = Integer.parseInt(m.group(1));
		switch (m.group(2)) {
		case "d":
			first = last;
			for (int count = 1; count < n; ) {
				first = first.minusDays(1);
				if (tradingDay(first)) {
					count++;
				}
			}
			break;
		case "mo":
			first = last.minusMonths(n).plusDays(1);
			break;
		default:
			first = last.minusYears(n).plusDays(1);
		}
		return true;
	}

	private long epoch(LocalDate d, int minuteOfDay) {
		return d.atStartOfDay(stock.exchange.zone).plusMinutes(minuteOfDay).toEpochSecond();
	}

	private boolean intraday() {
		return interval.endsWith("m") || interval.endsWith("h");
	}

	/** One timestamp per interval: minutes and hours within each session, days at the session's open. */
	private boolean timestamps() {
		Matcher m = INTERVAL.matcher(interval);
		if (!m.matches()) {
			return false;
		}
		int n = Integer.parseInt(m.group(1));
		int open = stock.exchange.open.toSecondOfDay() / 60;
		int close = stock.exchange.close.toSecondOfDay() / 60;
		switch (m.group(2)) {
		case "m":
		case "h":
			int step = m.group(2).equals("h") ? n * 60 : n;
			for (LocalDate d = first; !d.isAfter(last); d = d.plusDays(1)) {
				if (tradingDay(d)) {
					sessions.add(d);
					for (int minute = open; minute < close; minute += step) {
						times.add(epoch(d, minute));
					}
				}
			}
			break;
		case "d":
			int count = 0;
			for (LocalDate d = first; !d.isAfter(last); d = d.plusDays(1)) {
				if (tradingDay(d) && count++ % n == 0) {
					times.add(epoch(d, open));
				}
			}
			break;
		case "wk":
			for (LocalDate d = first.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)); !d.isAfter(last); d = d.plusWeeks(n)) {
				times.add(epoch(d, open));
			}
			break;
		default:
			for (LocalDate d = first.withDayOfMonth(1); !d.isAfter(last); d = d.plusMonths(n)) {
				times.add(epoch(d, open));
			}
		}
		return !times.isEmpty();
	}

	/** A number in [0, 1) fixed by the text, so every answer for the same question is the same. */
	private static double unit(String key) {
		return (key.hashCode() & 0x7fffffff) % 10007 / 10007.0;
	}

	private double[] closes() {
		MarketData.Stock s = stock;
		double price = s.price.doubleValue();
		double previous = s.previousClose.doubleValue();
		double low = s.yearLow != null ? s.yearLow.doubleValue() : Math.min(price, previous) * 0.95;
		double high = s.yearHigh != null ? s.yearHigh.doubleValue() : Math.max(price, previous) * 1.05;
		long days = ChronoUnit.DAYS.between(first, last) + 1;
		double weight = Math.sqrt(Math.min(1.0, days / 365.0));
		double u = unit(s.symbol + range);
		// where the symbol stood at the range's start: within its 52-week span, or further back below it
		double past = days > 366 ? low * (0.45 + 0.25 * u) : low + (high - low) * (0.15 + 0.7 * u);
		double start = previous + (past - previous) * weight;
		double floor = Math.min(low, start);
		double ceiling = Math.max(high, Math.max(price, previous));
		double amplitude = (high - low) * 0.08 * weight;
		if (intraday() && sessions.size() == 1) {
			start = s.open.doubleValue();
			floor = s.dayLow.doubleValue();
			ceiling = s.dayHigh.doubleValue();
			amplitude = (ceiling - floor) * 0.35;
		}
		int n = times.size();
		double[] v = new double[n];
		int waves = 2 + (int) (u * 3);
		double phase = 2 * Math.PI * unit(s.symbol);
		boolean dailyBars = interval.endsWith("d") && n >= 2;
		// daily bars end at the previous close, then the last day's price
		int m = dailyBars ? n - 1 : n;
		double end = dailyBars ? previous : price;
		for (int i = 0; i < m; i++) {
			double t = m == 1 ? 1.0 : i / (m - 1.0);
			double y = start + (end - start) * t + amplitude * Math.sin(Math.PI * t) * Math.sin(2 * Math.PI * waves * t + phase);
			v[i] = Math.max(floor, Math.min(ceiling, y));
		}
		v[n - 1] = price;
		return v;
	}

	private String period(LocalDate d) {
		long start = epoch(d, stock.exchange.open.toSecondOfDay() / 60);
		long end = epoch(d, stock.exchange.close.toSecondOfDay() / 60);
		Instant at = Instant.ofEpochSecond(start);
		List<String> f = new ArrayList<>();
		f.add(Json.pair("timezone", Json.str(ZONE_NAME.format(at.atZone(stock.exchange.zone)))));
		f.add(Json.pair("start", String.valueOf(start)));
		f.add(Json.pair("end", String.valueOf(end)));
		f.add(Json.pair("gmtoffset", String.valueOf(stock.exchange.zone.getRules().getOffset(at).getTotalSeconds())));
		return Json.object(f);
	}

	private String body(String asked, long marketTime) {
		double[] closes = closes();
		Instant at = Instant.ofEpochSecond(marketTime);
		List<String> meta = new ArrayList<>();
		meta.add(Json.pair("currency", Json.str(stock.currency)));
		meta.add(Json.pair("symbol", Json.str(asked)));
		meta.add(Json.pair("exchangeName", Json.str(stock.exchange.code)));
		meta.add(Json.pair("regularMarketTime", String.valueOf(marketTime)));
		meta.add(Json.pair("gmtoffset", String.valueOf(stock.exchange.zone.getRules().getOffset(at).getTotalSeconds())));
		meta.add(Json.pair("timezone", Json.str(ZONE_NAME.format(at.atZone(stock.exchange.zone)))));
		meta.add(Json.pair("exchangeTimezoneName", Json.str(stock.exchange.zone.getId())));
		meta.add(Json.pair("regularMarketPrice", Json.num(stock.price)));
		// For daily and longer bars this is the first close inside the range, while Yahoo's
		// chartPreviousClose is the close before the range starts.
		meta.add(Json.pair("chartPreviousClose", intraday() ? Json.num(stock.previousClose) : Json.num(closes[0], stock.digits)));
		meta.add(Json.pair("priceHint", String.valueOf(stock.digits)));
		meta.add(Json.pair("currentTradingPeriod", "{\"regular\":" + period(last) + "}"));
		if (intraday()) {
			List<String> periods = new ArrayList<>();
			for (LocalDate d : sessions) {
				periods.add("[" + period(d) + "]");
			}
			meta.add(Json.pair("tradingPeriods", Json.array(periods)));
		}
		meta.add(Json.pair("dataGranularity", Json.str(interval)));
		meta.add(Json.pair("range", Json.str(range)));
		List<String> timestamp = new ArrayList<>();
		List<String> close = new ArrayList<>();
		for (int i = 0; i < closes.length; i++) {
			timestamp.add(String.valueOf(times.get(i)));
			close.add(Json.num(closes[i], stock.digits));
		}
		return "{\"chart\":{\"result\":[{\"meta\":" + Json.object(meta) + ",\"timestamp\":" + Json.array(timestamp)
				+ ",\"indicators\":{\"quote\":[{\"close\":" + Json.array(close) + "}]}}],\"error\":null}}";
	}
}
