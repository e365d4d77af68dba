/*
 * Robolectric tests that drive the main screen's settings menu and the screens it opens, against a
 * local YahooServer that is started before and stopped after each test. fromMenu creates the main
 * screen once per test, waits for its first refresh and returns the intent a menu item starts.
 * Each test builds the target activity from that intent and then checks its rows, its taps and,
 * through openedUrl, the address handed to WebViewActivity. The default time zone is set to New
 * York for each test and restored afterwards, because dates are compared as literal strings.
 */
package com.lorrilix.yourstock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.lorrilix.yourglobaltock.R;
import com.lorrilix.yourstock.blog.BlogActivity;
import com.lorrilix.yourstock.currency.ExchangeRateActivity;
import com.lorrilix.yourstock.internationalindices.StockIndicesMainActivity;
import com.lorrilix.yourstock.rss.LegacyNewsFeedLoader;
import com.lorrilix.yourstock.rss.StockNewsActivity;
import com.lorrilix.yourstock.settings.Constants;
import com.lorrilix.yourstock.webview.WebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TimeZone;

import com.sun.net.httpserver.HttpServer;

import yahoo.standin.YahooServer;

/** The screens of the main screen's settings menu and the web view screen their taps open. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

	/**
	 * Created in setUp and stopped in tearDown, so every test gets its own server and its own
	 * broken flag.
	 */
	private YahooServer server;
	private TimeZone zone;
	/**
	 * Null at the start of every test, because JUnit makes a new instance for each test method.
	 */
	private StockMainActivity main;

	@Before
	public void setUp() {
		server = YahooServer.start();
		// dates are shown in the device's zone; the expected ones are a New York user's
		zone = TimeZone.getDefault();
		// TimeZone.setDefault is process-wide, so tearDown must put the saved zone back or later
		// tests would see New York dates.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
		server.stop();
	}

	/** Picks a settings menu item on the main screen and returns the intent it starts. */
	private Intent fromMenu(int itemId) {
		if (main == null) {
			main = Robolectric.buildActivity(StockMainActivity.class).setup().get();
			// Waiting for the first refresh keeps its fetch from overlapping with the screen the
			// menu opens.
			TestSupport.waitFor(((Button) main.findViewById(R.id.btnGetStockInfo))::isEnabled);
		}
		// The settings button shows a PopupMenu, and calling its listener directly with the item
		// stands for a user's tap on that item.
		main.findViewById(R.id.btnMainSetting).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
		// Each call consumes the queued intent, so successive menu picks each see only their own.
		return shadowOf(main).getNextStartedActivity();
	}

	private static String openedUrl(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Confirms that the tap went to the in-app WebViewActivity before its "url" extra is read.
		assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
		return intent.getStringExtra("url");
	}

	private static Map<?, ?> row(ListView list, int i) {
		return (Map<?, ?>) list.getAdapter().getItem(i);
	}

	private static void tap(ListView list, int i) {
		// getView builds the row view passed to the item click listener, with both position and id
		// set to i.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	private static boolean dialogClosed() {
		// True once the most recently shown dialog has been dismissed.
		return !ShadowDialog.getLatestDialog().isShowing();
	}

	/** Opens the finance news from the menu and waits for its list; the stand-in's feed holds 23 items. */
	private ListView financeNews() {
		StockNewsActivity news = Robolectric.buildActivity(StockNewsActivity.class, fromMenu(R.id.menu_finance_news)).setup().get();
		ListView list = (ListView) news.findViewById(R.id.stockNewsList);
		// Waits for both the bound adapter and the closed dialog, so the fetch is fully done
		// before the rows are counted.
		TestSupport.waitFor(() -> list.getAdapter() != null && dialogClosed());
		assertEquals(23, list.getAdapter().getCount());
		// The 1-based prefixes show that rows keep the feed's own order, from "1. " on the first
		// item to "23. " on the last.
		assertEquals("1. BMW deliveries drop as China demand stays weak", row(list, 0).get("tvNewDescription"));
		assertEquals("23. YouTube ad revenue seen topping forecasts in holiday quarter", row(list, 22).get("tvNewDescription"));
		// Tapping the third row, index 2, must open that item's own link inside WebViewActivity.
		tap(list, 2);
		assertEquals("https://finance.yahoo.com/news/wall-street-ends-mixed-chip-211000123.html", openedUrl(news));
		return list;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void eachMenuItemOpensItsScreen() {
		// Each pair holds a menu item id and the activity class that item must start.
		Object[][] items = {{R.id.menu_stock_indices, StockIndicesMainActivity.class}, {R.id.menu_news, StockWebSiteActivity.class},
				{R.id.menu_finance_news, StockNewsActivity.class}, {R.id.menu_exchange_rate, ExchangeRateActivity.class},
				{R.id.menu_blog, BlogActivity.class}};
		for (Object[] item : items) {
			Intent intent = fromMenu((Integer) item[0]);
			assertEquals(((Class<?>) item[1]).getName(), intent.getComponent().getClassName());
			// Building the activity from the captured intent checks that it starts with that
			// intent and does not finish itself at once.
			assertFalse(Robolectric.buildActivity((Class<? extends Activity>) item[1], intent).setup().get().isFinishing());
		}
	}

	@Test
	public void financeNewsListsTheFeedNewestFirstAndOpensALink() {
		ListView list = financeNews();
		// Both dates use the English weekday, month, day and year form, and row 0 is later than
		// row 22, which shows newest first.
		assertEquals("Mon, Jan 06, 2025", row(list, 0).get("tvNewsPubDate"));
		assertEquals("Thu, Jan 02, 2025", row(list, 22).get("tvNewsPubDate"));
	}

	@Test
	@Config(qualifiers = "zh-rTW")
	public void financeNewsReadsTheTaiwanFeedForZhTw() throws Exception {
		// the Taiwan feed's times, shown in Taiwan time and form (22:05 UTC is 06:05 the next morning)
		ListView list = financeNews();
		assertEquals("2025\u5e7401\u670807\u65e5 \u4e0a\u534806:05:00", row(list, 0).get("tvNewsPubDate"));
		assertEquals("2025\u5e7401\u670806\u65e5 \u4e0b\u534802:15:00", row(list, 14).get("tvNewsPubDate"));

		// an item without pubDate shows no date, and the next item keeps its own
		byte[] rss = ("<rss><channel><item><title>A</title></item><item><title>B</title>"
				+ "<pubDate>Mon, 06 Jan 2025 22:05:00 CST</pubDate></item></channel></rss>").getBytes(StandardCharsets.UTF_8);
		// Port 0 picks a free loopback port, and the single context at "/" serves the same fixed
		// RSS body for any path.
		HttpServer feed = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		feed.createContext("/", exchange -> {
			// The exact byte length is sent, so the client reads the body up to its end and then
			// sees end of stream.
			exchange.sendResponseHeaders(200, rss.length);
			exchange.getResponseBody().write(rss);
			exchange.close();
		});
		feed.start();
		try {
			ListView items = new ListView(list.getContext());
			// A fresh ListView and a main-looper handler let LegacyNewsFeedLoader run and bind on
			// its own, without any activity.
			new LegacyNewsFeedLoader(items, list.getContext(), new Handler(Looper.getMainLooper()), Constants.DEFAULT_THEME)
					.execute("http://" + feed.getAddress().getHostString() + ":" + feed.getAddress().getPort() + "/rss");
			TestSupport.waitFor(() -> items.getAdapter() != null);
			assertEquals(2, items.getAdapter().getCount());
			// Item A has no pubDate and gets an empty date. Item B shows the same text as the
			// Taiwan feed's first row, so the missing date does not shift dates between rows.
			assertEquals("", row(items, 0).get("tvNewsPubDate"));
			assertEquals("2025\u5e7401\u670807\u65e5 \u4e0a\u534806:05:00", row(items, 1).get("tvNewsPubDate"));
		} finally {
			// stop(0) shuts the server down at once, without waiting for open exchanges.
			feed.stop(0);
		}
	}

	@Test
	public void worldIndicesShowsQuotesKeepsThemAndRefreshes() {
		Intent intent = fromMenu(R.id.menu_stock_indices);
		// a failed fetch ends the loading state
		server.setBroken(true);
		StockIndicesMainActivity indices = Robolectric.buildActivity(StockIndicesMainActivity.class, intent).setup().get();
		Button refresh = (Button) indices.findViewById(R.id.btnGetStockInfo);
		ListView list = (ListView) indices.findViewById(R.id.stockList);
		TestSupport.waitFor(refresh::isEnabled);
		assertTrue(dialogClosed());
		// The 26 configured indices still get rows, with price "-" and change "0" where no quote
		// arrived.
		assertEquals(26, list.getAdapter().getCount());
		assertEquals("0", row(list, 0).get("uiChange"));
		assertEquals("-", row(list, 0).get("tvStrikePrice"));

		// refresh fetches again and re-enables itself
		server.setBroken(false);
		refresh.performClick();
		// The button is disabled from the click until the fetch ends.
		assertFalse(refresh.isEnabled());
		TestSupport.waitFor(refresh::isEnabled);
		assertTrue(dialogClosed());
		// Rows 0 and 25, the first and last, both carry their fetched quotes.
		assertEquals("^DJI", row(list, 0).get("tvStockNumber"));
		assertEquals("42,706.56", row(list, 0).get("tvStrikePrice"));
		assertEquals("-25.57", row(list, 0).get("tvChange"));
		assertEquals("^NZ50", row(list, 25).get("tvStockNumber"));
		assertEquals("12,918.47", row(list, 25).get("tvStrikePrice"));
		// each value is drawn in its own view
		View drawn = list.getAdapter().getView(0, null, list);
		assertEquals("42,706.56", ((TextView) drawn.findViewById(R.id.tvStrikePrice)).getText().toString());
		assertEquals("-25.57", ((TextView) drawn.findViewById(R.id.tvChange)).getText().toString());

		// the next start shows the saved quotes, even when its own fetch fails
		server.setBroken(true);
		StockIndicesMainActivity again = Robolectric.buildActivity(StockIndicesMainActivity.class, intent).setup().get();
		TestSupport.waitFor(((Button) again.findViewById(R.id.btnGetStockInfo))::isEnabled);
		ListView againList = (ListView) again.findViewById(R.id.stockList);
		assertEquals("42,706.56", row(againList, 0).get("tvStrikePrice"));
		assertEquals("-25.57", row(againList, 0).get("tvChange"));

		// Tapping row 2 opens the Yahoo quote page for that row's symbol.
		tap(list, 2);
		assertEquals("https://finance.yahoo.com/quote/^GSPC", openedUrl(indices));
	}

	@Test
	public void webSitesButtonsOpenTheirOwnAddresses() {
		StockWebSiteActivity sites = Robolectric.buildActivity(StockWebSiteActivity.class, fromMenu(R.id.menu_news)).setup().get();
		// Button ids and expected hosts are parallel arrays, matched index by index.
		int[] buttons = {R.id.btnWebSite1, R.id.btnWebSite2, R.id.btnWebSite3, R.id.btnWebSite4, R.id.btnWebSite5, R.id.btnWebSite6, R.id.btnWebSite7};
		String[] hosts = {"www.google.com", "www.bloomberg.com", "www.reuters.com", "www.moneycontrol.com",
				"economictimes.indiatimes.com", "www.world-stock-exchanges.net", "finance.yahoo.com"};
		for (int i = 0; i < buttons.length; i++) {
			sites.findViewById(buttons[i]).performClick();
			assertEquals(hosts[i], Uri.parse(openedUrl(sites)).getHost());
		}
		// With the in-app browser off, the same button sends a plain ACTION_VIEW intent for its
		// address.
		assertEquals(Intent.ACTION_VIEW + " https://www.bloomberg.com/",
				inBrowser(sites, () -> sites.findViewById(R.id.btnWebSite2).performClick()));
	}

	/** Taps with the in-app browser off; returns the action and address of the intent that starts. */
	private static String inBrowser(Activity from, Runnable tap) {
		// The flag is a shared static, so finally restores it even if the tap throws, and later
		// taps and tests stay on the in-app path.
		Constants.USE_IN_APP_BROWSER = false;
		try {
			tap.run();
		} finally {
			Constants.USE_IN_APP_BROWSER = true;
		}
		// Read after the flag is restored, because the intent was already recorded during the tap.
		Intent intent = shadowOf(from).getNextStartedActivity();
		return intent.getAction() + " " + intent.getDataString();
	}

	@Test
	public void blogNumbersTitlesAndOpensTheirAddresses() {
		BlogActivity blog = Robolectric.buildActivity(BlogActivity.class, fromMenu(R.id.menu_blog)).setup().get();
		ListView list = (ListView) blog.findViewById(R.id.blogList);
		// More than one row, so numbering beyond "1. " is checked too.
		assertTrue(list.getAdapter().getCount() > 1);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			assertEquals((i + 1) + ". ", ((TextView) v.findViewById(R.id.tvNumber)).getText().toString());
			String title = ((TextView) v.findViewById(R.id.tvBlog)).getText().toString();
			tap(list, i);
			// each title opens its own site: "The Motley Fool" www.fool.com, "Seeking Alpha" seekingalpha.com
			String[] host = Uri.parse(openedUrl(blog)).getHost().split("\\.");
			assertTrue(title, title.toLowerCase().replace(" ", "").contains(host[host.length - 2]));
		}
		tap(list, 0);
		String first = openedUrl(blog);
		// The outside browser must receive the same address that the in-app tap opened for row 0.
		assertEquals(Intent.ACTION_VIEW + " " + first, inBrowser(blog, () -> tap(list, 0)));
	}

	@Test
	public void webViewLoadsItsUrlAndBackWalksHistory() {
		String quote = "https://finance.yahoo.com/quote/^GSPC";
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("url", quote)).setup().get();
		WebView view = (WebView) web.findViewById(R.id.webView);
		assertEquals(quote, shadowOf(view).getLastLoadedUrl());

		// the page loaded, then the user followed a link
		shadowOf(view).pushEntryToHistory(quote);
		shadowOf(view).pushEntryToHistory("https://finance.yahoo.com/news/");
		web.onBackPressed();
		assertFalse(web.isFinishing());
		assertEquals(1, shadowOf(view).getGoBackInvocations());
		// After that goBack only the first page is left, so this press finishes the activity.
		web.onBackPressed();
		assertTrue(web.isFinishing());
	}
}
