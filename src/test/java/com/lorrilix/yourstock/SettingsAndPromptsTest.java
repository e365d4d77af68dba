/*
 * Robolectric tests for the theme and number format dialogs, for how the locale tag is chosen, and
 * for the reminder and rating prompts that appear on launches, all against a local YahooServer.
 * openSetting opens a settings menu item and returns the popup window's content, so a test can tap
 * its radio buttons and then OK or Cancel. startMain and launch wait until the refresh button is
 * enabled again, which marks the end of a start's first refresh. Stored preferences carry over
 * between activities within one test, and the default locale is saved and restored around each
 * test because two tests change it.
 */
package com.lorrilix.yourstock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorrilix.yourglobaltock.R;
import com.lorrilix.yourstock.portfolios.StockPortfoliosActivity;
import com.lorrilix.yourstock.settings.AppPreferences;
import com.lorrilix.yourstock.settings.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Locale;
import java.util.Map;

import yahoo.standin.YahooServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndPromptsTest {

	private YahooServer server;
	private Locale locale;

	@Before
	public void setUp() {
		// Saved before anything runs, because Locale.setDefault is process-wide and tearDown puts
		// it back.
		locale = Locale.getDefault();
		server = YahooServer.start();
	}

	@After
	public void tearDown() {
		server.stop();
		Locale.setDefault(locale);
	}

	/** Starts the main screen and waits until its first refresh has finished. */
	private static StockMainActivity startMain() {
		StockMainActivity main = Robolectric.buildActivity(StockMainActivity.class).setup().get();
		// The refresh button is enabled again only after the start's first fetch ends.
		TestSupport.waitFor(main.findViewById(R.id.btnGetStockInfo)::isEnabled);
		return main;
	}

	/** Opens a settings menu item and returns the content of the dialog it shows. */
	private static View openSetting(StockMainActivity main, int itemId) {
		main.findViewById(R.id.btnMainSetting).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
		// The setting dialog is a PopupWindow, so it is found through the application shadow and
		// not through the dialog list.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup.getContentView();
	}

	private static int background(View v) {
		// The cast holds only for views whose background is a plain color.
		return ((ColorDrawable) v.getBackground()).getColor();
	}

	private static int rootBackground(Activity a) {
		// The first child of android.R.id.content is the root of the layout the activity set.
		return background(((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0));
	}

	private static Map<?, ?> row(StockMainActivity main, int i) {
		return (Map<?, ?>) ((ListView) main.findViewById(R.id.stockList)).getAdapter().getItem(i);
	}

	private static int rowTextColor(StockMainActivity main) {
		ListView list = (ListView) main.findViewById(R.id.stockList);
		View v = list.getAdapter().getView(0, null, list);
		return ((TextView) v.findViewById(R.id.tvStockNumber)).getCurrentTextColor();
	}

	@Test
	public void blackThemeIsStoredShownAndUsedByOtherScreensCancelKeepsIt() {
		StockMainActivity main = startMain();
		View dialog = openSetting(main, R.id.menu_theme_settings);
		dialog.findViewById(R.id.rbWhiteBlack).performClick();
		// OK stores the choice and restyles the open screen at once, giving a black background and
		// white row text.
		dialog.findViewById(R.id.btnOK).performClick();
		assertEquals(Constants.BLACK_THEME, new AppPreferences(main).getTheme());
		assertEquals(Color.BLACK, background(main.findViewById(R.id.llMain)));
		assertEquals(Color.WHITE, rowTextColor(main));

		dialog = openSetting(main, R.id.menu_theme_settings);
		dialog.findViewById(R.id.rbWhiteTheme).performClick();
		// Cancel drops the radio choice, so both the stored theme and the background stay black.
		dialog.findViewById(R.id.btnCancel).performClick();
		assertEquals(Constants.BLACK_THEME, new AppPreferences(main).getTheme());
		assertEquals(Color.BLACK, background(main.findViewById(R.id.llMain)));

		// A new main screen reads the stored theme when it starts.
		StockMainActivity next = startMain();
		assertEquals(Color.BLACK, background(next.findViewById(R.id.llMain)));
		assertEquals(Color.WHITE, rowTextColor(next));
		// Drops intents queued during start-up, so the next reads return the edit and portfolio
		// screens.
		shadowOf(next).clearNextStartedActivities();
		next.findViewById(R.id.btnEditStock).performClick();
		Intent edit = shadowOf(next).getNextStartedActivity();
		assertEquals(Color.BLACK, rootBackground(Robolectric.buildActivity(StockEditActivity.class, edit).setup().get()));
		next.findViewById(R.id.btnPortfolios).performClick();
		Intent portfolios = shadowOf(next).getNextStartedActivity();
		assertEquals(Color.BLACK, rootBackground(
				Robolectric.buildActivity(StockPortfoliosActivity.class, portfolios).setup().get()));
	}

	@Test
	public void systemNumberFormatRefetchesInDeviceLocaleCancelChangesNothing() {
		// The device is German, but with the default format the price still uses a decimal point.
		Locale.setDefault(Locale.GERMANY);
		StockMainActivity main = startMain();
		// The default format asks for US English whatever the device's language.
		assertEquals("198.38", row(main, 0).get("tvStrikePrice"));

		View dialog = openSetting(main, R.id.menu_numeric_format_settings);
		dialog.findViewById(R.id.rbSysLanguage).performClick();
		dialog.findViewById(R.id.btnOK).performClick();
		// The system option is stored as 0, and from then on the locale tag follows the device,
		// "de-DE" here.
		assertEquals(0, new AppPreferences(main).getNumericFormat());
		assertEquals("de-DE", new AppPreferences(main).getLocaleTag());
		// OK starts a new fetch; the decimal comma and the dot grouping in "2.950,00" show the
		// quotes were fetched again in German form.
		TestSupport.waitFor(() -> "198,38".equals(row(main, 0).get("tvStrikePrice")));
		assertEquals("2.950,00", row(main, 5).get("tvStrikePrice"));
		// Waiting for the refresh to finish keeps it from overlapping with the next dialog.
		TestSupport.waitFor(main.findViewById(R.id.btnGetStockInfo)::isEnabled);

		dialog = openSetting(main, R.id.menu_numeric_format_settings);
		dialog.findViewById(R.id.rbUsEnglish).performClick();
		dialog.findViewById(R.id.btnCancel).performClick();
		assertEquals(0, new AppPreferences(main).getNumericFormat());
		// Cancel starts no fetch, so the button stays enabled, and after idling the German values
		// are still shown.
		assertTrue(main.findViewById(R.id.btnGetStockInfo).isEnabled());
		TestSupport.idle();
		assertEquals("198,38", row(main, 0).get("tvStrikePrice"));
	}

	@Test
	public void localeTagOfSystemFormatKeepsLanguageAndCountryOnly() {
		AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
		prefs.saveNumericFormat(0);
		Locale.setDefault(Locale.forLanguageTag("zh-Hant-TW"));
		// The script part "Hant" is dropped and only language and country remain.
		assertEquals("zh-TW", prefs.getLocaleTag());
		Locale.setDefault(Locale.JAPANESE);
		// A locale with no country, such as plain Japanese, gives "en-US".
		assertEquals("en-US", prefs.getLocaleTag());
	}

	/** One later start of the main screen: the screen opened after its first refresh, or null. */
	private static Intent launch() {
		// The controller is kept so the screen can be paused, stopped and destroyed before the
		// next start, as when a user leaves the app.
		ActivityController<StockMainActivity> c = Robolectric.buildActivity(StockMainActivity.class).setup();
		TestSupport.waitFor(c.get().findViewById(R.id.btnGetStockInfo)::isEnabled);
		// Null when this start opened no other screen.
		Intent started = shadowOf(c.get()).getNextStartedActivity();
		c.pause().stop().destroy();
		return started;
	}

	private static void assertOpens(Class<?> screen, Intent intent) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
	}

	@Test
	public void reminderOnceThenRatingPromptAtTenthAndFifteenthLaunch() {
		StockMainActivity first = startMain();
		// The first start opens the reminder screen, and its OK button closes it.
		Intent reminder = shadowOf(first).getNextStartedActivity();
		assertOpens(RemindingActivity.class, reminder);
		assertEquals(71, new AppPreferences(first).getNewRemainingNumber());
		Activity screen = Robolectric.buildActivity(RemindingActivity.class, reminder).setup().get();
		screen.findViewById(R.id.btnOK).performClick();
		assertTrue(screen.isFinishing());
		// A second refresh in the same start opens nothing and counts no launch.
		first.findViewById(R.id.btnGetStockInfo).performClick();
		TestSupport.waitFor(first.findViewById(R.id.btnGetStockInfo)::isEnabled);
		assertNull(shadowOf(first).getNextStartedActivity());

		// Nine more starts open nothing, and the tenth start after the first opens the rating
		// prompt.
		for (int i = 1; i < 10; i++)
			assertNull(launch());
		assertOpens(RateActivity.class, launch());
		// Left unanswered, the prompt comes back on the next start.
		Intent prompt = launch();
		assertOpens(RateActivity.class, prompt);
		screen = Robolectric.buildActivity(RateActivity.class, prompt).setup().get();
		screen.findViewById(R.id.btnRateLater).performClick();
		assertTrue(screen.isFinishing());

		// After "Later", fourteen starts open nothing and the fifteenth opens the prompt again.
		for (int i = 1; i < 15; i++)
			assertNull(launch());
		prompt = launch();
		assertOpens(RateActivity.class, prompt);
		screen = Robolectric.buildActivity(RateActivity.class, prompt).setup().get();
		screen.findViewById(R.id.btnRateNow).performClick();
		// "Rate now" opens the store page for this app's own package through a market URI, marks
		// the app as rated and closes the prompt.
		Intent store = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=" + screen.getPackageName(), store.getDataString());
		assertTrue(screen.isFinishing());
		assertTrue(new AppPreferences(screen).isRated());
		// Once the app is marked rated, later starts open no prompt.
		assertNull(launch());
		assertNull(launch());
	}
}
