/*
 * Covers the portfolio screen, its holdings, profit figures, edit popup, delete dialog and add
 * search, and the migration of stored data on start. Holdings are stored through PortfolioStore as
 * entries of exchange;symbol;name;price;;quantity joined with @@, and each test checks that string
 * along with what the screen draws. Every fetch and every search opens a progress dialog, and
 * waitForProgress waits on the latest one, so it is called after the action that opened it. The
 * migration test also starts the main screen, because stock page lists and holdings are migrated
 * by different screens.
 */
package com.lorrilix.yourstock.portfolios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorrilix.yourglobaltock.R;
import com.lorrilix.yourstock.StockMainActivity;
import com.lorrilix.yourstock.TestSupport;
import com.lorrilix.yourstock.settings.AppPreferences;
import com.lorrilix.yourstock.settings.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import yahoo.standin.YahooServer;

/**
 * The portfolio screen (holdings, profit, edit, delete, add) and the stored-data migration.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class StockPortfoliosActivityTest {

	/**
	 * The colour a gain is drawn in on this screen, which differs from the main list's green.
	 */
	private static final int GREEN = 0xff008000;

	private YahooServer server;
	/**
	 * The application context, shared by the stores the tests read and write.
	 */
	private Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		server = YahooServer.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Waits until the last opened dialog (a fetch's or a search's progress) has closed. */
	private static void waitForProgress() {
		// The dialog is taken before waiting, so a later dialog cannot end this wait.
		Dialog progress = ShadowDialog.getLatestDialog();
		TestSupport.waitFor(() -> !progress.isShowing());
	}

	private static StockPortfoliosActivity start() {
		StockPortfoliosActivity activity = Robolectric.buildActivity(StockPortfoliosActivity.class).setup().get();
		waitForProgress();
		return activity;
	}

	private static TextView view(View root, int id) {
		return (TextView) root.findViewById(id);
	}

	private static String text(View root, int id) {
		return view(root, id).getText().toString();
	}

	private static View row(StockPortfoliosActivity activity, int position) {
		TestSupport.idle();
		// Reads the child at the adapter position with no offset, relying on the list starting at
		// its first row.
		return ((ListView) activity.findViewById(R.id.stockPortfoliosList)).getChildAt(position);
	}

	private String stored() {
		return new PortfolioStore(context).getAllPortfolios();
	}

	@Test
	public void showsTheDefaultHoldingsWithProfitAndRefetches() {
		StockPortfoliosActivity activity = start();
		View root = activity.getWindow().getDecorView();
		// Two default holdings out of the limit of 40.
		assertEquals("2/40", text(root, R.id.tvCount));
		View goog = row(activity, 0);
		assertEquals("NASDAQ:GOOG", text(goog, R.id.tvStockNumber));
		assertEquals("Alphabet Inc.", text(goog, R.id.tvStockName));
		assertEquals("198.38", text(goog, R.id.tvStrikePrice));
		assertEquals("5.42", text(goog, R.id.tvChange));
		assertEquals("100 / 90,000", text(goog, R.id.tvBuyQty1));
		// 100 units at 900 cost 90,000; worth 100 × 198.38 = 19,838, a profit of −70,162, or
		// −70,162 / 90,000 = −77.96%, drawn red.
		assertEquals("19,838 / -70,162 (-77.96%)", text(goog, R.id.tvBuyQty2));
		assertEquals(Color.RED, view(goog, R.id.tvBuyQty2).getCurrentTextColor());
		View aapl = row(activity, 1);
		// 100 units at 112 cost 11,200; worth 24,500, so +13,300 is +118.75%.
		assertEquals("24,500 / +13,300 (+118.75%)", text(aapl, R.id.tvBuyQty2));
		assertEquals(GREEN, view(aapl, R.id.tvBuyQty2).getCurrentTextColor());
		// Totals add both holdings: −70,162 + 13,300 = −56,862 on a cost of 101,200, which is
		// −56.19%.
		assertEquals("-56,862", text(root, R.id.tvAllProfit));
		assertEquals("-56.19%", text(root, R.id.tvAllProfitChange));
		assertEquals(Color.RED, view(root, R.id.tvAllProfit).getCurrentTextColor());

		// A failed refetch replaces the quote, value and profit with "-" and blanks the total,
		// instead of keeping old prices.
		server.setBroken(true);
		activity.findViewById(R.id.btnGetStockPortfoliosInfo).performClick();
		waitForProgress();
		goog = row(activity, 0);
		assertEquals("-", text(goog, R.id.tvStrikePrice));
		assertEquals("-", text(goog, R.id.tvChange));
		assertEquals("- / - (-)", text(goog, R.id.tvBuyQty2));
		assertEquals("", text(root, R.id.tvAllProfit));

		server.setBroken(false);
		activity.findViewById(R.id.btnGetStockPortfoliosInfo).performClick();
		waitForProgress();
		assertEquals("198.38", text(row(activity, 0), R.id.tvStrikePrice));
		assertEquals("-56,862", text(root, R.id.tvAllProfit));
	}

	@Test
	public void editDialogValidatesAndSavesTheHolding() {
		StockPortfoliosActivity activity = start();
		ListView list = (ListView) activity.findViewById(R.id.stockPortfoliosList);
		list.performItemClick(row(activity, 0), 0, 0);
		// The edit form is a PopupWindow, not a Dialog, so it is found through the application's
		// shadow.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		View dialog = popup.getContentView();
		EditText quantity = (EditText) dialog.findViewById(R.id.dialogEditTextQty);
		EditText price = (EditText) dialog.findViewById(R.id.dialogEditTextPrice);
		assertEquals("Alphabet Inc.", text(dialog, R.id.tvTitle));
		assertEquals("100", quantity.getText().toString());
		assertEquals("900", price.getText().toString());

		// Each row holds quantity, price and the toast that must reject it, checked in order:
		// empty, non-numeric, zero quantity, then empty price.
		String[][] rejected = {
				{"", "900", "Please enter the number of units purchased"},
				{"abc", "900", "Please enter a valid number of units purchased"},
				{"0", "900", "The number of units purchased cannot be zero"},
				{"10", "", "Please enter the purchase price per unit"}};
		for (String[] input : rejected) {
			quantity.setText(input[0]);
			price.setText(input[1]);
			dialog.findViewById(R.id.btnOK).performClick();
			assertEquals(input[2], ShadowToast.getTextOfLatestToast());
			// A rejected entry keeps the popup open with the typed values.
			assertTrue(popup.isShowing());
		}

		price.setText("150");
		dialog.findViewById(R.id.btnOK).performClick();
		assertFalse(popup.isShowing());
		// Saving writes the new price and quantity for GOOG at once, before the refetch that
		// follows.
		assertEquals("NGM;GOOG;Alphabet Inc.;150;;10@@NAS;AAPL;Apple Inc.;112;;100@@", stored());
		waitForProgress();
		View goog = row(activity, 0);
		assertEquals("10 / 1,500", text(goog, R.id.tvBuyQty1));
		// 10 × 198.38 = 1,983.8 against a cost of 1,500 gives +483.8, or +32.25%.
		assertEquals("1,983.8 / +483.8 (+32.25%)", text(goog, R.id.tvBuyQty2));
		// The new total is 483.8 + 13,300 = +13,783.8.
		assertEquals("+13,783.8", text(activity.getWindow().getDecorView(), R.id.tvAllProfit));
	}

	@Test
	public void deleteRemovesTheCheckedHoldings() {
		StockPortfoliosActivity activity = start();
		activity.findViewById(R.id.btnDeleteStockPortfolios).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ShadowAlertDialog shadow = shadowOf(dialog);
		assertEquals("Select the stocks to delete", shadow.getTitle().toString());
		assertEquals("NASDAQ:GOOG", shadow.getItems()[0].toString());
		shadow.clickOnItem(0);
		// Item 0 is checked and confirmed with the positive button; the list then refetches, hence
		// the wait.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		waitForProgress();

		assertEquals("1/40", text(activity.getWindow().getDecorView(), R.id.tvCount));
		assertEquals(1, ((ListView) activity.findViewById(R.id.stockPortfoliosList)).getAdapter().getCount());
		assertEquals("NASDAQ:AAPL", text(row(activity, 0), R.id.tvStockNumber));
		// Only the unchecked AAPL holding stays stored.
		assertEquals("NAS;AAPL;Apple Inc.;112;;100@@", stored());
	}

	@Test
	public void addAppendsTheChosenStockUpToFortyHoldings() {
		StockPortfoliosActivity activity = start();
		activity.findViewById(R.id.btnAddStockPortfolios).performClick();
		// Add starts the search for a result, with the request code the screen checks when the
		// result comes back.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Constants.SEARCH_REQUEST_CODE, request.requestCode);
		StockPortfoliosSearchActivity search = Robolectric.buildActivity(
				StockPortfoliosSearchActivity.class, request.intent).setup().get();
		ListView results = (ListView) search.findViewById(R.id.stockList);

		search(search, "apple");
		results.performItemClick(results.getChildAt(0), 0, 0);
		// AAPL is already held, so choosing it leaves the search open.
		assertEquals("NASDAQ:AAPL is already in the list", ShadowToast.getTextOfLatestToast());
		assertFalse(search.isFinishing());

		search(search, "microsoft");
		results.performItemClick(results.getChildAt(0), 0, 0);
		assertTrue(search.isFinishing());
		assertEquals(Constants.RESULT_STOCK_ADDED, shadowOf(search).getResultCode());
		// A new holding is stored by the search screen itself with price 0 and quantity 100.
		assertTrue(stored().endsWith("@@NMS;MSFT;Microsoft Corporation;0;;100@@"));

		// Delivering the result makes the screen reload the stored list and fetch quotes for it.
		shadowOf(activity).receiveResult(request.intent, Constants.RESULT_STOCK_ADDED, null);
		waitForProgress();
		assertEquals("3/40", text(activity.getWindow().getDecorView(), R.id.tvCount));
		View msft = row(activity, 2);
		assertEquals("NASDAQ:MSFT", text(msft, R.id.tvStockNumber));
		assertEquals("427.85", text(msft, R.id.tvStrikePrice));
		// A price of 0 gives a cost of 0 for 100 units.
		assertEquals("100 / 0", text(msft, R.id.tvBuyQty1));

		String forty = "";
		for (int i = 0; i < 40; i++)
			forty += "NMS;AAPL;Apple Inc.;100;;1@@";
		new PortfolioStore(context).setAllPortfolios(forty);
		StockPortfoliosActivity full = start();
		// Starts recorded earlier are cleared so the null check below sees only what the click
		// did.
		shadowOf(full).clearNextStartedActivities();
		full.findViewById(R.id.btnAddStockPortfolios).performClick();
		// With 40 stored holdings, Add shows the limit toast and starts no search.
		assertEquals("The maximum number of items is 40", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(full).getNextStartedActivity());
	}

	/** Runs a search on the portfolio search screen and waits for its answer. */
	private static void search(StockPortfoliosSearchActivity search, String query) {
		((EditText) search.findViewById(R.id.eTxtInput)).setText(query);
		search.findViewById(R.id.btnSearchStock).performClick();
		waitForProgress();
	}

	@Test
	public void storedPricesInTheStoredLocaleAreReadAndRewritten() {
		PortfolioStore store = new PortfolioStore(context);
		// The stored locale says how the stored prices are written; in de_DE "1.200,5" means
		// 1200.5.
		store.setLangCountry("de_DE");
		store.setAllPortfolios("NMS;AAPL;Apple Inc.;1.200,5;;10@@");
		StockPortfoliosActivity activity = start();
		// Start rewrites the price in en-US form, fills the empty field with 0 and stores the new
		// locale.
		assertEquals("NMS;AAPL;Apple Inc.;1,200.5;0;10@@", stored());
		assertEquals("en-US", store.getLangCountry());
		// 10 units at 1200.5 cost 12,005.
		assertEquals("10 / 12,005", text(row(activity, 0), R.id.tvBuyQty1));
	}

	@Test
	public void startsMigrateOldSymbolsOnce() {
		// exchange, old symbol, migrated symbol
		String[][] symbols = {
				{"LSE", "LLOY", "LLOY.L"}, {"DJI", ".DJI", "^DJI"}, {"HKG", "941", "0941.HK"},
				{"NMS", "AAPL", "AAPL"}, {"LSE", "BARC.L", "BARC.L"}};
		String oldList = "";
		String newList = "";
		for (String[] s : symbols) {
			oldList += s[0] + ";" + s[1] + ";Name;-;-@@";
			newList += s[0] + ";" + s[2] + ";Name;-;-@@";
		}
		// The BARC entry lacks its price and quantity fields, and the migrated holdings below no
		// longer contain it.
		String oldHoldings = "DJI;.DJI;Dow;40000;;1@@LSE;LLOY;Lloyds;50;;100@@LSE;BARC;Barclays@@";
		context.getSharedPreferences("StockInfo", Context.MODE_PRIVATE).edit()
				.putInt("ReminingNumber", 1)
				.putString("Stock_1", "DJI;.DJI;Dow Jones Industrial Average;-;-@@LSE;LLOY;Lloyds;-;-@@")
				.putString("Stock_2", oldList).commit();
		new PortfolioStore(context).setAllPortfolios(oldHoldings);

		// Starting the main screen migrates every stored page list, page 2 included, before its
		// fetch.
		StockMainActivity main = Robolectric.buildActivity(StockMainActivity.class).setup().get();
		AppPreferences prefs = new AppPreferences(context);
		assertEquals(newList, prefs.getStockList("2"));
		Button refresh = (Button) main.findViewById(R.id.btnGetStockInfo);
		TestSupport.waitFor(refresh::isEnabled);
		ListView mainList = (ListView) main.findViewById(R.id.stockList);
		assertEquals("42,706.56", ((Map<?, ?>) mainList.getAdapter().getItem(0)).get("tvStrikePrice"));
		// LLOY is quoted only under its migrated symbol, so the price shows the page was rewritten
		// before the fetch.
		assertEquals("55.10", ((Map<?, ?>) mainList.getAdapter().getItem(1)).get("tvStrikePrice"));
		assertEquals("LLOY.L", ((Map<?, ?>) mainList.getAdapter().getItem(1)).get("tvStockNumber"));

		// Holdings are migrated when the portfolio screen starts, not by the main screen.
		StockPortfoliosActivity portfolios = start();
		assertEquals("DJI;^DJI;Dow;40000;;1@@LSE;LLOY.L;Lloyds;50;;100@@", stored());
		assertEquals("42,706.56", text(row(portfolios, 0), R.id.tvStrikePrice));
		assertEquals("55.10", text(row(portfolios, 1), R.id.tvStrikePrice));

		// Old-form data stored again stays as it is on the next starts.
		prefs.saveStock("2", oldList);
		new PortfolioStore(context).setAllPortfolios("LSE;LLOY;Lloyds;50;;100@@");
		Button again = (Button) Robolectric.buildActivity(StockMainActivity.class).setup().get()
				.findViewById(R.id.btnGetStockInfo);
		TestSupport.waitFor(again::isEnabled);
		start();
		assertEquals(oldList, prefs.getStockList("2"));
		assertEquals("LSE;LLOY;Lloyds;50;;100@@", stored());
	}
}
