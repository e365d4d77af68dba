/*
 * Tests the main quote list: its default page-1 stocks, the refresh cycle and how it handles an
 * unreadable answer or an unreachable server. A page change, the back-to-exit timing and stored
 * page lists that match quotes by symbol are covered as well. Every start waits for the refresh
 * button to be enabled again, since the screen disables its buttons for the length of a fetch and
 * enables them when it ends. Rows are read in two ways: as the adapter's data maps keyed by view
 * names, and as the views the adapter draws, to check text and colour. Tests that seed the
 * "StockInfo" shared preferences before starting control what page 1 holds.
 */
package com.lorrilix.yourstock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrilix.yourglobaltock.R;
import com.lorrilix.yourstock.network.StockQuoteFetcher;
import com.lorrilix.yourstock.settings.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import yahoo.standin.YahooServer;

@RunWith(RobolectricTestRunner.class)
public class StockMainActivityTest {

	private YahooServer server;

	@Before
	public void startServer() {
		server = YahooServer.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Starts the main screen and waits until its first refresh has ended. */
	private static StockMainActivity start() {
		// setup runs create, start and resume, which starts the first fetch.
		StockMainActivity activity = Robolectric.buildActivity(StockMainActivity.class).setup().get();
		waitForRefresh(activity);
		return activity;
	}

	private static void waitForRefresh(StockMainActivity activity) {
		Button refresh = (Button) activity.findViewById(R.id.btnGetStockInfo);
		// Used after every start or refresh click because the fetch runs on a worker thread and
		// ends on the main looper.
		TestSupport.waitFor(refresh::isEnabled);
	}

	private static ListAdapter rows(StockMainActivity activity) {
		return ((ListView) activity.findViewById(R.id.stockList)).getAdapter();
	}

	private static Object row(StockMainActivity activity, int i, String key) {
		return ((Map<?, ?>) rows(activity).getItem(i)).get(key);
	}

	/** The row as the adapter draws it. */
	private static TextView rowView(StockMainActivity activity, int i, int id) {
		ListView list = (ListView) activity.findViewById(R.id.stockList);
		// Passing a null convertView makes the adapter inflate and bind a new row, so the colours
		// seen are those its binding sets.
		return (TextView) list.getAdapter().getView(i, null, list).findViewById(id);
	}

	private static boolean enabled(StockMainActivity activity, int id) {
		return activity.findViewById(id).isEnabled();
	}

	private static void assertRefreshEnded(StockMainActivity activity) {
		// The end of a refresh enables the refresh, edit, portfolio and page buttons again;
		// btnPage1 is left out because it stays disabled while page 1 is shown.
		for (int id : new int[] { R.id.btnGetStockInfo, R.id.btnEditStock, R.id.btnPortfolios, R.id.btnPage2,
				R.id.btnPage3 }) {
			assertTrue(enabled(activity, id));
		}
		// The progress dialog is the latest dialog, and it must be closed once the refresh ends.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void startShowsPageOneDefaultsWithQuotes() {
		StockMainActivity activity = start();

		assertEquals(12, rows(activity).getCount());
		assertEquals("NASDAQ:GOOG", row(activity, 0, "tvStockNumber"));
		assertEquals("Alphabet Inc.", row(activity, 0, "tvStockName"));
		// Each row takes its symbol with an exchange prefix, name, time, price and change from the
		// local server's quote for that symbol.
		assertEquals("4:00PM EST", row(activity, 0, "tvTime"));
		assertEquals("198.38", row(activity, 0, "tvStrikePrice"));
		assertEquals("5.42", row(activity, 0, "tvChange"));
		assertEquals("2.81%", row(activity, 0, "tvChangePercent"));
		assertEquals("LLOY.L", row(activity, 1, "tvStockNumber"));
		assertEquals("-0.36", row(activity, 1, "tvChange"));
		assertEquals("2330.TW", row(activity, 11, "tvStockNumber"));
		// Prices are formatted with thousands separators, so 1125 becomes "1,125.00".
		assertEquals("1,125.00", row(activity, 11, "tvStrikePrice"));
		assertRefreshEnded(activity);
		assertFalse(enabled(activity, R.id.btnPage1));

		// rows are drawn with their values, the change green when up and red when down
		assertEquals("NASDAQ:GOOG", rowView(activity, 0, R.id.tvStockNumber).getText().toString());
		assertEquals("4:00PM EST", rowView(activity, 0, R.id.tvTime).getText().toString());
		assertEquals("2.81%", rowView(activity, 0, R.id.tvChangePercent).getText().toString());
		assertEquals(Color.BLACK, rowView(activity, 0, R.id.tvStockName).getCurrentTextColor());
		// A gain is drawn in this green, a loss in red and the name in black.
		assertEquals(Color.parseColor("#FF009900"), rowView(activity, 0, R.id.tvChange).getCurrentTextColor());
		assertEquals(Color.RED, rowView(activity, 1, R.id.tvChange).getCurrentTextColor());
	}

	@Test
	public void unparseableAnswerShowsStoredRowsWithoutToastAndRefreshFetchesAgain() {
		// Broken before the first start, so the first fetch itself gets an answer it cannot parse.
		server.setBroken(true);
		StockMainActivity activity = start();

		// Unlike an unreachable server, an unparseable answer shows no toast at all.
		assertEquals(0, ShadowToast.shownToastCount());
		assertRefreshEnded(activity);
		assertEquals(12, rows(activity).getCount());
		assertEquals("NASDAQ:GOOG", row(activity, 0, "tvStockNumber"));
		// Stored rows are still listed, each quote field shown as "-".
		assertEquals("-", row(activity, 0, "tvStrikePrice"));
		assertEquals("-", row(activity, 0, "tvChange"));

		server.setBroken(false);
		activity.findViewById(R.id.btnGetStockInfo).performClick();
		// Right after the click the refresh is in progress: buttons disabled and changes drawn in
		// gray.
		assertFalse(enabled(activity, R.id.btnGetStockInfo));
		assertFalse(enabled(activity, R.id.btnPage2));
		assertEquals(Color.GRAY, rowView(activity, 0, R.id.tvChange).getCurrentTextColor());
		waitForRefresh(activity);

		assertEquals("198.38", row(activity, 0, "tvStrikePrice"));
		assertEquals("5.42", row(activity, 0, "tvChange"));
		assertRefreshEnded(activity);
	}

	@Test
	public void unreachableStandInEndsRefreshWithToast() {
		StockMainActivity activity = start();
		// Stopped after the first refresh, so stored quotes exist before the failing one.
		server.stop();

		activity.findViewById(R.id.btnGetStockInfo).performClick();
		waitForRefresh(activity);

		assertEquals(activity.getString(R.string.str_netwrok_error), ShadowToast.getTextOfLatestToast());
		assertRefreshEnded(activity);
		// the stored quotes stay on screen
		assertEquals("198.38", row(activity, 0, "tvStrikePrice"));
		// The quote from the last good fetch stays on screen, with its stored change direction
		// value.
		assertEquals("0", row(activity, 0, "uiChange"));
	}

	@Test
	public void emptyPageTwoIsRedrawnAndShownOnNextStart() {
		StockMainActivity activity = start();

		// Page 2 is empty by default; switching shows no rows and leaves refresh enabled, as there
		// is nothing to fetch.
		activity.findViewById(R.id.btnPage2).performClick();
		TestSupport.idle();
		assertEquals(0, rows(activity).getCount());
		assertFalse(enabled(activity, R.id.btnPage2));
		assertTrue(enabled(activity, R.id.btnPage1));
		assertTrue(enabled(activity, R.id.btnGetStockInfo));

		// A new start opens on the page last chosen, so the page choice is persisted.
		StockMainActivity next = start();
		assertEquals(0, rows(next).getCount());
		assertFalse(enabled(next, R.id.btnPage2));

		// page 1 kept its stocks and quotes
		next.findViewById(R.id.btnPage1).performClick();
		// Switching back to page 1 starts a fetch, so the test waits again before reading quotes.
		waitForRefresh(next);
		assertEquals(12, rows(next).getCount());
		assertEquals("198.38", row(next, 0, "tvStrikePrice"));
	}

	@Test
	public void backOnceWarnsAndTwiceWithinTwoAndAHalfSecondsCloses() throws InterruptedException {
		StockMainActivity activity = start();

		activity.onBackPressed();
		assertEquals(activity.getString(R.string.exit_message), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		// the screen reads the wall clock
		Thread.sleep(2600);
		ShadowToast.reset();
		activity.onBackPressed();
		assertEquals(activity.getString(R.string.exit_message), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		// Within the window after the last press, the third press finishes the screen.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	/** Quotes are matched by symbol: a symbol Yahoo leaves out shows "-", an index keeps its "^". */
	@Test
	public void storedPageMatchesQuotesBySymbol() {
		// Stored entries are exchange;symbol;name;price;change joined with @@; committed before
		// start so page 1 reads these three stocks.
		RuntimeEnvironment.getApplication().getSharedPreferences("StockInfo", Context.MODE_PRIVATE).edit()
				.putString("Stock_1", "NMS;ZZZZ;Nobody Inc.;1.00;0.10@@DJI;^DJI;Dow Jones;-;-@@NYQ;KO;Coca-Cola;-;-@@")
				.commit();
		StockMainActivity activity = start();

		assertEquals(3, rows(activity).getCount());
		assertEquals("NASDAQ:ZZZZ", row(activity, 0, "tvStockNumber"));
		// ZZZZ has a stored price of 1.00, yet shows "-" because the answer has no quote for it;
		// stored values are not shown in place of a missing quote.
		assertEquals("-", row(activity, 0, "tvStrikePrice"));
		assertEquals("-", row(activity, 0, "tvChange"));
		// DJI maps to the INDEXDJX prefix and the "^" stays in the shown symbol.
		assertEquals("INDEXDJX:^DJI", row(activity, 1, "tvStockNumber"));
		assertEquals("42,706.56", row(activity, 1, "tvStrikePrice"));
		assertEquals("NYSE:KO", row(activity, 2, "tvStockNumber"));
		assertEquals("61.42", row(activity, 2, "tvStrikePrice"));
		assertEquals("-0.74%", row(activity, 2, "tvChangePercent"));
	}

	/** With the local source the ASX XTO index is left out: a page holding only it ends its refresh at once. */
	@Test
	public void pageOfOnlyTheSkippedIndexEndsItsRefresh() {
		RuntimeEnvironment.getApplication().getSharedPreferences("StockInfo", Context.MODE_PRIVATE).edit()
				.putString("Stock_1", "INDEXASX;XTO;S&P/ASX 100;-;-@@").commit();
		StockMainActivity activity = start();

		// No row is listed and the edit and page buttons are enabled, so the refresh has ended
		// without waiting for an answer.
		assertEquals(0, rows(activity).getCount());
		assertTrue(enabled(activity, R.id.btnEditStock));
		assertTrue(enabled(activity, R.id.btnPage2));
	}

	/** The other source's quote answer is read as UTF-8, so a time in Chinese reaches the row whole. */
	@Test
	public void otherSourcesAnswerIsReadAsUtf8() throws Exception {
		StockMainActivity activity = start();
		File answer = File.createTempFile("quote", ".txt");
		answer.deleteOnExit();
		String time = "1\u67086\u65e5 \u4e0b\u53484:00";
		// The answer starts with "// " before the JSON array, the form this fetcher's quote mode
		// parses.
		Files.write(answer.toPath(), ("// [{\"t\":\"GOOG\",\"e\":\"NASDAQ\",\"l\":\"198.38\",\"lt\":\"" + time + "\"}]")
				.getBytes(StandardCharsets.UTF_8));

		// The fetcher is run on the test thread against a file URI, so only the parsing and the
		// handler message are exercised; idle then delivers that message to the main screen.
		new StockQuoteFetcher(activity.new MainHandler(), answer.toURI().toString(), Constants.QUOTE_MODE_LIST,
				Constants.QUERY_TYPE_QUOTE).run();
		TestSupport.idle();
		assertEquals(time, row(activity, 0, "tvTime"));
	}
}
