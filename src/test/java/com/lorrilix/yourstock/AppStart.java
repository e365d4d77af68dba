/*
 * Starts the main screen under Robolectric against a local YahooServer and waits for its first
 * refresh to end. It then prints the title and one line per stock row, draws the whole window into
 * a bitmap and writes that bitmap as a PNG. The server is stopped in finally, so a failing step
 * does not leave it running.
 */
package com.lorrilix.yourstock;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrilix.yourglobaltock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.Map;

import yahoo.standin.YahooServer;

/**
 * The start command (mvn -B test -Dtest=AppStart): launches the main screen against the Yahoo
 * stand-in, prints what it shows after the first refresh and saves target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class AppStart {

	@Test
	public void start() throws Exception {
		YahooServer server = YahooServer.start();
		try {
			StockMainActivity activity = Robolectric.buildActivity(StockMainActivity.class).setup().get();
			Button refresh = (Button) activity.findViewById(R.id.btnGetStockInfo);
			// The refresh button is disabled while a fetch runs, so it being enabled again marks
			// the end of the first refresh.
			TestSupport.waitFor(refresh::isEnabled);

			System.out.println(((TextView) activity.findViewById(R.id.tvT00Title)).getText());
			ListView list = (ListView) activity.findViewById(R.id.stockList);
			// Each adapter item is a row map, and its keys are the view names the row layout
			// binds.
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
				System.out.println(row.get("tvStockNumber") + " | " + row.get("tvStockName") + " | "
						+ row.get("tvTime") + " | " + row.get("tvStrikePrice") + " | "
						+ row.get("tvChange") + " | " + row.get("tvChangePercent"));
			}

			View root = activity.getWindow().getDecorView();
			// Native graphics mode makes draw produce real pixels, and the bitmap takes the
			// window's size as laid out for the qualifiers in Config.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
				// Quality 100 is ignored for PNG, which is always lossless.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screen saved as target/main-screen.png");
		} finally {
			server.stop();
		}
	}
}
