package com.lorrilix.yourstock;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lorrilix.yourglobaltock.R;
import com.lorrilix.yourstock.settings.AppPreferences;

/**
 * Rating prompt opened by StockMainActivity.showRateDialog. "Rate" opens the store page and stores
 * the rating, so the prompt never shows again; "later" restarts the launch count.
 */
public class RateActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rate);
		((Button) findViewById(R.id.btnRateNow)).setOnClickListener(this);
		((Button) findViewById(R.id.btnRateLater)).setOnClickListener(this);
	}

	/**
	 * Both buttons close the screen; any view other than btnRateNow counts as "later" and restarts
	 * the launch count.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnRateNow) {
			// A device without a store app has nothing to open; the rating is stored anyway.
			try {
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + getPackageName())));
			} catch (Exception e) {
			}
			// Saved whether or not the store page opened, so the prompt stays off once Rate is
			// tapped.
			new AppPreferences(this).saveNbRate(true);
		} else {
			new AppPreferences(this).resetLaunchCount();
		}
		finish();
	}
}
