/*
 * Checks the exchange rate screen: its first fetch, a change of base currency, and what a later
 * start shows from stored data. Rows are looked up by currency code in the adapter's maps, and the
 * base currency has no row of its own. Polling waits until a row's rate is no longer "-", the
 * value a row holds before a fetch fills it. The last part breaks the server, so the stored rates
 * and fetch time must survive a failed fetch.
 */
package com.lorrilix.yourstock.currency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorrilix.yourglobaltock.R;
import com.lorrilix.yourstock.TestSupport;
import com.lorrilix.yourstock.settings.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Map;

import yahoo.standin.YahooServer;

@RunWith(RobolectricTestRunner.class)
public class ExchangeRateActivityTest {

	private YahooServer server;

	@Before
	public void setUp() {
		server = YahooServer.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The rate shown for a currency code, or null when the list has no such row. */
	private static String rate(ExchangeRateActivity activity, String code) {
		// Scans every row, so the lookup does not depend on the order of currencies in the list.
		ListAdapter adapter = ((ListView) activity.findViewById(R.id.rateList)).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Map<?, ?> row = (Map<?, ?>) adapter.getItem(i);
			if (code.equals(row.get("code")))
				return (String) row.get("rate");
		}
		return null;
	}

	private static String time(ExchangeRateActivity activity) {
		return ((TextView) activity.findViewById(R.id.tvRateTime)).getText().toString();
	}

	@Test
	public void listsRatesChangesBaseAndShowsStoredRatesOnNextStart() {
		ExchangeRateActivity activity = Robolectric.buildActivity(ExchangeRateActivity.class).setup().get();
		// Rows exist before the fetch with "-" as the rate, so the wait checks the value and not
		// the row.
		TestSupport.waitFor(() -> !"-".equals(rate(activity, "EUR")));
		// The stand-in's table: 0.9650 EUR and 157.45 JPY per US dollar.
		assertEquals("0.9650", rate(activity, "EUR"));
		assertEquals("157.4500", rate(activity, "JPY"));
		// USD is the base here, so it has no row and the lookup returns null.
		assertEquals(null, rate(activity, "USD"));
		assertFalse(time(activity).isEmpty());

		Spinner spinner = (Spinner) activity.findViewById(R.id.spBaseCurrency);
		assertEquals("USD", spinner.getSelectedItem());
		// The spinner's position comes from the stored item list, so the EUR index is found in the
		// same array the spinner shows.
		spinner.setSelection(Arrays.asList(new AppPreferences(activity).getErItems()).indexOf("EUR"));
		TestSupport.waitFor(() -> rate(activity, "USD") != null && !"-".equals(rate(activity, "USD")));
		// USD's rate against EUR is the inverse of EUR's against USD: 1 / 0.9650.
		assertEquals("1.0363", rate(activity, "USD"));
		// Other rates are converted through USD: 157.45 / 0.9650 gives 163.1606 JPY per euro.
		assertEquals("163.1606", rate(activity, "JPY"));
		assertEquals(null, rate(activity, "EUR"));
		String fetched = time(activity);
		assertFalse(fetched.isEmpty());

		// The next start shows EUR with the stored rates and time; its fetch fails, which keeps
		// them and shows the network error.
		server.setBroken(true);
		ExchangeRateActivity next = Robolectric.buildActivity(ExchangeRateActivity.class).setup().get();
		// The base choice, the rates and the fetch time are all stored, so they show before any
		// fetch ends.
		assertEquals("EUR", ((Spinner) next.findViewById(R.id.spBaseCurrency)).getSelectedItem());
		assertEquals("1.0363", rate(next, "USD"));
		assertEquals(fetched, time(next));
		String error = next.getString(R.string.str_netwrok_error);
		TestSupport.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
		// After the failed fetch the stored rate and time are unchanged.
		assertEquals("1.0363", rate(next, "USD"));
		assertEquals(fetched, time(next));
	}
}
