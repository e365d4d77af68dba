/*
 * Exercises the page-list editor reached from the main screen's Edit button, and the stock search
 * it opens with Add. openEdit builds the main screen, waits for its first fetch, clicks Edit and
 * keeps both controllers in fields, so a test can later pause, resume or send a result between the
 * screens. Deletions and additions are checked three ways: in the list, in the count text, and in
 * the stored page list read back through AppPreferences. The search helper is also used by other
 * test classes and waits on the progress dialog that the search click opens. Each test starts its
 * own local YahooServer, and the error test stops it early.
 */
package com.lorrilix.yourstock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrilix.yourglobaltock.R;
import com.lorrilix.yourstock.settings.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import yahoo.standin.YahooServer;

/**
 * The edit screen of a page's list (Main's Edit button) and its stock search (Add).
 */
@RunWith(RobolectricTestRunner.class)
public class StockEditActivityTest {

	private YahooServer server;
	/**
	 * Kept so backFromEdit can resume the same main instance after Edit finishes.
	 */
	private ActivityController<StockMainActivity> main;
	/**
	 * The intent Edit was started with; the back test hands it to receiveResult so the main screen
	 * sees a result for its own request.
	 */
	private Intent editIntent;
	/**
	 * Kept so the search test can pause Edit while search is on top and resume it afterwards,
	 * which triggers Edit's reload.
	 */
	private ActivityController<StockEditActivity> edit;

	@Before
	public void setUp() {
		server = YahooServer.start();
	}

	@After
	public void tearDown() {
		if (server != null)
			server.stop();
	}

	/** Starts the main screen, waits for its first fetch and opens Edit for page 1 from it. */
	private StockEditActivity openEdit() {
		main = Robolectric.buildActivity(StockMainActivity.class).setup();
		TestSupport.waitFor(() -> main.get().findViewById(R.id.btnGetStockInfo).isEnabled());
		main.get().findViewById(R.id.btnEditStock).performClick();
		// Pausing main mirrors Edit covering it, so the later resume in the back test is a real
		// lifecycle step.
		main.pause();
		editIntent = shadowOf(main.get()).getNextStartedActivity();
		edit = Robolectric.buildActivity(StockEditActivity.class, editIntent).setup();
		return edit.get();
	}

	private static View row(ListView list, int position) {
		// Runs pending layout so the rows exist as child views before one is read.
		TestSupport.idle();
		// getChildAt indexes only the rows that are laid out, so the adapter position is shifted
		// by the first visible one; position 3 with first visible 1 reads child 2.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Runs a search on a search screen and waits until its progress dialog closes. */
	static void search(Activity activity, String query) {
		((EditText) activity.findViewById(R.id.eTxtInput)).setText(query);
		activity.findViewById(R.id.btnSearchStock).performClick();
		// Read right after the click, so this is the dialog that click opened; waiting on this
		// object cannot be ended by an older dialog.
		Dialog progress = ShadowDialog.getLatestDialog();
		TestSupport.waitFor(() -> !progress.isShowing());
	}

	@Test
	public void editListsThePageAndDeletesTheCheckedStocks() {
		StockEditActivity activity = openEdit();
		ListView list = (ListView) activity.findViewById(R.id.drag_list);
		View delete = activity.findViewById(R.id.btnDeleteStockItem);
		// The count text is rows on the page over the limit: 12 default stocks out of 40.
		assertEquals("12/40", text(activity.getWindow().getDecorView(), R.id.tvCount));
		assertEquals(12, list.getAdapter().getCount());
		assertEquals("GOOG", text(row(list, 0), R.id.tvStockNumber));
		assertEquals("Alphabet Inc.", text(row(list, 0), R.id.tvStockName));

		// With nothing checked, delete opens no confirmation and only shows a toast.
		delete.performClick();
		assertEquals("Please check the deleted stock items", ShadowToast.getTextOfLatestToast());

		// Two neighbouring rows checked; a third checked and unchecked again stays.
		row(list, 0).findViewById(R.id.chkStock).performClick();
		row(list, 1).findViewById(R.id.chkStock).performClick();
		row(list, 2).findViewById(R.id.chkStock).performClick();
		row(list, 2).findViewById(R.id.chkStock).performClick();
		delete.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Remove: 2 stocks", ((TextView) dialog.findViewById(R.id.tvMsg)).getText().toString());
		// Cancel must close the dialog and leave all 12 rows in place.
		dialog.findViewById(R.id.btnCancel).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(12, list.getAdapter().getCount());

		delete.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
		// After OK, the count, the list and the stored page drop from 12 to 10 together.
		assertEquals("10/40", text(activity.getWindow().getDecorView(), R.id.tvCount));
		assertEquals(10, list.getAdapter().getCount());
		assertEquals("NAB.AX", text(row(list, 0), R.id.tvStockNumber));
		String stored = new AppPreferences(activity).getStockList("1");
		// Rows 0 and 1 are gone, so the stored list now begins with the former row 2; the later
		// entries are kept with the @@ separator.
		assertTrue(stored, stored.startsWith("ASX;NAB.AX;") && stored.contains("@@TOR;RY.TO;"));
		assertEquals(10, new AppPreferences(activity).countStockGroups("1"));
	}

	@Test
	public void searchAddsAStockToThePage() {
		StockEditActivity activity = openEdit();
		activity.findViewById(R.id.btnAddStockItem).performClick();
		// Edit is paused while search covers it; the resume further down is what makes Edit reload
		// its list.
		edit.pause();
		ActivityController<StockSearchActivity> searchController = Robolectric.buildActivity(
				StockSearchActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
		StockSearchActivity search = searchController.get();
		ListView results = (ListView) search.findViewById(R.id.stockList);

		// Searching with an empty input field must only show the prompt toast, with no request
		// made.
		search.findViewById(R.id.btnSearchStock).performClick();
		assertEquals("Please enter a stock symbol or company name", ShadowToast.getTextOfLatestToast());

		search(search, "apple");
		assertEquals(2, results.getAdapter().getCount());
		View first = row(results, 0);
		assertEquals("NASDAQ:AAPL", text(first, R.id.stock_number));
		assertEquals("Apple Inc.", text(first, R.id.stock_name));
		assertEquals("NMS", text(first, R.id.stock_type));
		assertEquals("NASDAQ", text(first, R.id.stock_exch_disp));
		assertEquals("NYSE:APLE", text(row(results, 1), R.id.stock_number));

		// A search with no match shows a toast and also empties the list left over from the apple
		// search.
		search(search, "zzqx");
		assertEquals("No stock found", ShadowToast.getTextOfLatestToast());
		assertEquals(0, results.getAdapter().getCount());

		search(search, "goog");
		results.performItemClick(row(results, 0), 0, 0);
		// Choosing a stock already on the page keeps the search screen open, so the user can
		// choose another.
		assertEquals("NASDAQ:GOOG is already in the list", ShadowToast.getTextOfLatestToast());
		assertFalse(search.isFinishing());

		search(search, "apple");
		results.performItemClick(row(results, 0), 0, 0);
		assertEquals("NASDAQ:AAPL has been added", ShadowToast.getTextOfLatestToast());
		// A successful add finishes the search screen at once.
		assertTrue(search.isFinishing());

		// Resuming Edit reloads the page from storage, which is how the added stock reaches Edit's
		// list.
		edit.resume();
		ListView list = (ListView) activity.findViewById(R.id.drag_list);
		assertEquals("13/40", text(activity.getWindow().getDecorView(), R.id.tvCount));
		assertEquals(13, list.getAdapter().getCount());
		// Edit's adapter items are plain symbols, so the new row 12 is AAPL without its exchange
		// prefix.
		assertEquals("AAPL", list.getAdapter().getItem(12));
		// A stock added from search is stored with its exchange code and "-" for both quote fields
		// until a fetch fills them.
		assertTrue(new AppPreferences(activity).getStockList("1").endsWith("@@NMS;AAPL;Apple Inc.;-;-@@"));
	}

	@Test
	public void searchErrorsClearTheResultsAndShowTheirToasts() {
		StockEditActivity activity = openEdit();
		activity.findViewById(R.id.btnAddStockItem).performClick();
		StockSearchActivity search = Robolectric.buildActivity(
				StockSearchActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		ListView results = (ListView) search.findViewById(R.id.stockList);
		search(search, "apple");
		assertEquals(2, results.getAdapter().getCount());

		// A reachable server whose answer cannot be read gives the data-streaming error, and the
		// earlier 2 results are cleared.
		server.setBroken(true);
		search(search, "apple");
		assertEquals(search.getString(R.string.str_network_data_streaming_error), ShadowToast.getTextOfLatestToast());
		assertEquals(0, results.getAdapter().getCount());

		server.stop();
		// Set to null so tearDown does not stop the server a second time.
		server = null;
		search(search, "apple");
		// With no server listening, the connection error is shown instead of the streaming one.
		assertEquals(search.getString(R.string.str_network_connection_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backFromEditReturnsOkAndMainShowsTheChangedList() {
		StockEditActivity activity = openEdit();
		ListView list = (ListView) activity.findViewById(R.id.drag_list);
		row(list, 0).findViewById(R.id.chkStock).performClick();
		activity.findViewById(R.id.btnDeleteStockItem).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();

		// Back from Edit finishes it with RESULT_OK, the result main acts on.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

		StockMainActivity mainActivity = main.get();
		// The result is delivered by hand, because the two activities are only linked through the
		// recorded intent.
		shadowOf(mainActivity).receiveResult(editIntent, shadowOf(activity).getResultCode(), null);
		main.resume();
		View refresh = mainActivity.findViewById(R.id.btnGetStockInfo);
		// The result makes main start a refetch, so refresh is disabled until it ends.
		assertFalse(refresh.isEnabled());
		TestSupport.waitFor(refresh::isEnabled);
		ListView mainList = (ListView) mainActivity.findViewById(R.id.stockList);
		assertEquals(11, mainList.getAdapter().getCount());
		Map<?, ?> first = (Map<?, ?>) mainList.getAdapter().getItem(0);
		// GOOG was deleted, so LLOY.L is now first, and it carries a price because the refetch
		// ran.
		assertEquals("LLOY.L", first.get("tvStockNumber"));
		assertEquals("55.10", first.get("tvStrikePrice"));
	}
}
