/*
 * Stands in for Yahoo Finance's servers for tests and the start class (AppStart): the news answers, all
 * newest first from the data's news: a stock's news feed (finance.mobile.yahoo.com/dp/newsfeed?category=
 * <symbol>, JSON items with title, link, publisher and time), the finance RSS feed of finance.yahoo.com
 * and its regional hosts (/rss/: title, link, pubDate, source last) and the Taiwan feed of
 * tw.stock.yahoo.com (/rss: title, link, pubDate with "CST", description).
 */
package yahoo.standin;

import java.net.URI;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class NewsAnswer {

	private static final DateTimeFormatter FEED_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH)
			.withZone(ZoneOffset.UTC);
	private static final DateTimeFormatter TAIWAN_DATE = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'CST'", Locale.ENGLISH)
			.withZone(ZoneOffset.UTC);

	private NewsAnswer() {
	}

	static String newsfeed(MarketData data, String symbol) {
		List<String> items = new ArrayList<>();
		for (MarketData.News n : data.newsNewestFirst(symbol.trim())) {
			List<String> f = new ArrayList<>();
			f.add(Json.pair("title", Json.str(n.title)));
			f.add(Json.pair("link", Json.str(n.link)));
			f.add(Json.pair("publisher", Json.str(n.publisher)));
			f.add(Json.pair("time", String.valueOf(n.time)));
			items.add(Json.object(f));
		}
		return "{\"items\":" + Json.array(items) + "}";
	}

	static String financeFeed(MarketData data, String host) {
		StringBuilder sb = channel("Yahoo Finance", "https://" + host + "/", "Latest financial news");
		for (MarketData.News n : data.newsNewestFirst(null)) {
			sb.append("<item>");
			element(sb, "title", n.title);
			element(sb, "link", n.link);
			element(sb, "pubDate", FEED_DATE.format(Instant.ofEpochSecond(n.time)));
			URI link = URI.create(n.link);
			sb.append("<source url=\"").append(xml(link.getScheme() + "://" + link.getHost() + "/")).append("\">")
					.append(xml(n.publisher)).append("</source>");
			sb.append("</item>");
		}
		return sb.append("</channel></rss>").toString();
	}

	static String taiwanFeed(MarketData data) {
		StringBuilder sb = channel("Yahoo\u5947\u6469\u80a1\u5e02 - \u570b\u969b\u8ca1\u7d93",
				"https://tw.stock.yahoo.com/intl-markets", "\u570b\u969b\u8ca1\u7d93\u65b0\u805e");
		for (MarketData.News n : data.newsNewestFirst(null)) {
			sb.append("<item>");
			element(sb, "title", n.title);
			element(sb, "link", n.link);
			element(sb, "pubDate", TAIWAN_DATE.format(Instant.ofEpochSecond(n.time)));
			element(sb, "description", n.summary);
			sb.append("</item>");
		}
		return sb.append("</channel></rss>").toString();
	}

	private static StringBuilder channel(String title, String link, String description) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>");
		element(sb, "title", title);
		element(sb, "link", link);
		element(sb, "description", description);
		return sb;
	}

	private static void element(StringBuilder sb, String name, String text) {
		sb.append('<').append(name).append('>').append(xml(text)).append("</").append(name).append('>');
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
