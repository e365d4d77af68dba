/*
 * Drives the stock detail screen, its chart and its news list against a local YahooServer started
 * fresh for each test. openDetail goes through the main screen: it waits for the first quote
 * fetch, taps row 0, then builds the detail activity from the intent the tap recorded. The chart
 * and news screens are built the same way, from the intent the detail screen started, so each test
 * follows the path a user takes. Most waits poll a condition while running main-looper tasks,
 * because the screens fetch on worker threads. The default time zone is a JVM-wide setting, so it
 * is swapped in setUp and restored in tearDown.
 */
package com.lorrilix.yourstock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.lorrilix.yourglobaltock.R;
import com.lorrilix.yourstock.chart.ChartMainActivity;
import com.lorrilix.yourstock.rss.StockNewsActivity;
import com.lorrilix.yourstock.webview.WebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import com.github.mikephil.charting.data.Entry;
import yahoo.standin.YahooServer;

/** A stock's detail screen, its chart and its news, reached from a row of the main list. */
@RunWith(RobolectricTestRunner.class)
public class SingleStockActivityTest {

	/**
	 * Indexed in the same order as RANGE_POINTS, so range i means button i and point count i;
	 * index 2 is the one-month range and index 6 is five years.
	 */
	private static final int[] RANGE_BUTTONS = {R.id.btn1d, R.id.btn5d, R.id.btn1mo, R.id.btn3mo, R.id.btn6mo, R.id.btn1y, R.id.btn5y};
	/** The stand-in's points for GOOG per range: 2-minute bars of one session, trading days, weeks, months. */
	private static final int[] RANGE_POINTS = {195, 5, 21, 66, 131, 54, 61};

	/**
	 * Holds the zone in force before setUp so tearDown can put it back for later test classes.
	 */
	private YahooServer server;
	private TimeZone zone;

	@Before
	public void setUp() {
		server = YahooServer.start();
		// news dates are shown in the device's zone; the expected ones are a New York user's
		zone = TimeZone.getDefault();
		// TimeZone.setDefault affects the whole JVM, which is why the saved zone must be restored
		// even when a test fails.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
		server.stop();
	}

	/** Starts the main screen, waits for its quotes, taps the first row (GOOG) and opens the detail. */
	private SingleStockActivity openDetail() {
		StockMainActivity main = Robolectric.buildActivity(StockMainActivity.class).setup().get();
		// The refresh button is enabled again only once the main screen's first fetch has ended,
		// so the list's row 0 holds GOOG's quote before the tap.
		TestSupport.waitFor(((Button) main.findViewById(R.id.btnGetStockInfo))::isEnabled);
		ListView list = (ListView) main.findViewById(R.id.stockList);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// The tap records an intent instead of starting anything; the detail screen is built from
		// that intent, so it receives exactly the extras the main row put in.
		return Robolectric.buildActivity(SingleStockActivity.class, started(main, SingleStockActivity.class)).setup().get();
	}

	private static Intent started(Activity from, Class<?> screen) {
		// Takes the oldest not-yet-consumed started intent and fails if it targets another screen,
		// so a tap that opened the wrong activity fails here rather than later.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static boolean dialogClosed() {
		// Reads only the most recent dialog, so callers poll it after the action that opens the
		// progress dialog; an earlier dialog that is already closed would otherwise end the wait
		// at once.
		return !ShadowDialog.getLatestDialog().isShowing();
	}

	private static void assertRangeChosen(ChartMainActivity chart, int chosen) {
		for (int i = 0; i < RANGE_BUTTONS.length; i++) {
			// The chosen range's button is disabled and every other one enabled; for chosen 2,
			// buttons 0, 1 and 3 to 6 must be enabled.
			assertEquals("button " + i, i != chosen, chart.findViewById(RANGE_BUTTONS[i]).isEnabled());
		}
	}

	private static void assertSeries(LineChart view, int range) {
		List<Entry> points = view.getData().getDataSets().get(0).getEntries();
		assertEquals("range " + range, RANGE_POINTS[range], points.size());
		// Every range ends on the same point, 198.38, the last price the detail screen shows, so
		// only the point count tells the ranges apart.
		assertEquals(198.38f, points.get(points.size() - 1).getY(), 0.001f);
	}

	@Test
	public void tappingAMainRowShowsTheStocksValues() {
		SingleStockActivity detail = openDetail();
		assertEquals("Alphabet Inc.", ((TextView) detail.findViewById(R.id.tvSingleStockTitle)).getText().toString());
		ListView list = (ListView) detail.findViewById(R.id.singleStockList);
		// The adapter stays null until the worker's answer has been posted back, which is why the
		// wait checks it rather than a dialog.
		TestSupport.waitFor(() -> list.getAdapter() != null);
		String[][] expected = {{"SYMBOL", "GOOG"}, {"LAST PRICE", "198.38"}, {"CHANGE", "5.42"}, {"OPEN", "193.10"},
				{"HIGH", "199.56"}, {"LOW", "192.72"}, {"52WK HIGH", "202.88"}, {"52WK LOW", "131.55"},
				{"PE RATIO", "26.31"}, {"EARNINGS PER SHARE", "7.54"}, {"Market Cap", "2.428T"}, {"Beta", "1.03"}};
		// Rows are collected by label, so the check ignores row order and any extra rows the
		// screen adds.
		Map<Object, Object> shown = new HashMap<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
			shown.put(row.get("label"), row.get("value"));
		}
		for (String[] field : expected) {
			assertEquals(field[0], field[1], shown.get(field[0]));
		}
	}

	@Test
	public void detailFetchFailureShowsTheNetworkError() {
		SingleStockActivity detail = openDetail();
		// Broken only after openDetail, so the main screen and the first detail fetch succeed and
		// only the second detail screen's fetch fails.
		server.setBroken(true);
		Robolectric.buildActivity(SingleStockActivity.class, detail.getIntent()).setup();
		// The expected text comes from the app's own string resource, so the test does not depend
		// on its wording.
		String error = detail.getString(R.string.str_netwrok_error);
		TestSupport.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void chartLoadsEachRangeAndKeepsTheChoice() {
		SingleStockActivity detail = openDetail();
		detail.findViewById(R.id.btnSingleStockChart).performClick();
		Intent intent = started(detail, ChartMainActivity.class);
		ChartMainActivity chart = Robolectric.buildActivity(ChartMainActivity.class, intent).setup().get();
		assertEquals("Alphabet Inc.", ((TextView) chart.findViewById(R.id.tvChartTitle)).getText().toString());
		LineChart view = chart.findViewById(R.id.chart);
		// The chart shows a progress dialog while loading; waiting for it to close means the
		// series for the default range has been set.
		TestSupport.waitFor(SingleStockActivityTest::dialogClosed);
		// a new user starts on one month
		assertRangeChosen(chart, 2);
		assertSeries(view, 2);
		for (int range = 0; range < RANGE_BUTTONS.length; range++) {
			// Each click starts a new load whose dialog becomes the latest, so the following wait
			// covers that load and not the previous one.
			chart.findViewById(RANGE_BUTTONS[range]).performClick();
			TestSupport.waitFor(SingleStockActivityTest::dialogClosed);
			assertRangeChosen(chart, range);
			assertSeries(view, range);
		}

		// the next chart opens on the last choice, five years
		ChartMainActivity again = Robolectric.buildActivity(ChartMainActivity.class, intent).setup().get();
		TestSupport.waitFor(SingleStockActivityTest::dialogClosed);
		assertRangeChosen(again, 6);
		assertSeries(again.findViewById(R.id.chart), 6);
	}

	@Test
	public void closingTheChartWhileItLoadsClosesItsDialog() {
		// the loads wait until the test runs them
		List<Runnable> loads = new ArrayList<>();
		// AsyncTask work goes into this list instead of running, which keeps the first screen's
		// load unfinished while it is destroyed.
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		Intent intent = new Intent().putExtra("stockNumber", "GOOG").putExtra("stockName", "Alphabet Inc.").putExtra("stockType", "NMS");
		ActivityController<ChartMainActivity> first = Robolectric.buildActivity(ChartMainActivity.class, intent).setup();
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		// Destroying the screen while its load is still queued must dismiss the dialog; a dialog
		// left showing after its activity is gone would leak the window.
		first.pause().stop().destroy();
		assertFalse(loading.isShowing());

		// the next chart screen shows its own dialog, closed when its chart has loaded
		Robolectric.buildActivity(ChartMainActivity.class, intent).setup();
		// A fresh dialog object shows that the second screen did not reuse the first screen's
		// dismissed one.
		assertNotSame(loading, ShadowDialog.getLatestDialog());
		// Runs both queued loads, the destroyed screen's included, and the second dialog must
		// still close once its own load ends.
		loads.forEach(Runnable::run);
		TestSupport.waitFor(SingleStockActivityTest::dialogClosed);
	}

	@Test
	public void unknownSymbolsChartEndsWithNoData() {
		Intent intent = new Intent().putExtra("stockNumber", "NOSUCH").putExtra("stockName", "No Such").putExtra("stockType", "NMS");
		ChartMainActivity chart = Robolectric.buildActivity(ChartMainActivity.class, intent).setup().get();
		TestSupport.waitFor(SingleStockActivityTest::dialogClosed);
		// An unknown symbol still closes the dialog, but the chart is left with no data set at all
		// rather than an empty one.
		assertNull(((LineChart) chart.findViewById(R.id.chart)).getData());
	}

	@Test
	public void newsListsTheStocksNewsAndOpensALink() {
		SingleStockActivity detail = openDetail();
		detail.findViewById(R.id.btnSingleStockNews).performClick();
		Intent intent = started(detail, StockNewsActivity.class);
		StockNewsActivity news = Robolectric.buildActivity(StockNewsActivity.class, intent).setup().get();
		ListView list = (ListView) news.findViewById(R.id.stockNewsList);
		// Both conditions are needed: the adapter appears when the answer is parsed and the dialog
		// closes after that.
		TestSupport.waitFor(() -> list.getAdapter() != null && dialogClosed());
		assertEquals(3, list.getAdapter().getCount());
		Map<?, ?> first = (Map<?, ?>) list.getAdapter().getItem(0);
		assertEquals("1. Alphabet stock nears record high as AI spending plans grow", first.get("tvNewDescription"));
		// Publication times are formatted in the device zone set in setUp, so these day names hold
		// for a New York user.
		assertEquals("Mon, Jan 06, 2025", first.get("tvNewsPubDate"));
		assertEquals("Thu, Jan 02, 2025", ((Map<?, ?>) list.getAdapter().getItem(2)).get("tvNewsPubDate"));

		// Tapping row 1 must start the web view with that item's link in the url extra.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertEquals("https://finance.yahoo.com/news/google-expands-gemini-features-102000246.html",
				started(news, WebViewActivity.class).getStringExtra("url"));

		// an answer that does not parse still ends the progress dialog, with an empty list
		server.setBroken(true);
		// Built from the same intent as the successful screen, so only the broken answer differs
		// between the two runs.
		StockNewsActivity failed = Robolectric.buildActivity(StockNewsActivity.class, intent).setup().get();
		ListView failedList = (ListView) failed.findViewById(R.id.stockNewsList);
		TestSupport.waitFor(() -> failedList.getAdapter() != null && dialogClosed());
		assertEquals(0, failedList.getAdapter().getCount());
	}
}
