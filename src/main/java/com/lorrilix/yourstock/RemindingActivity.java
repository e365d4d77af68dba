/*
 * Shows the reminding layout and finishes as soon as its OK button is tapped, storing nothing of
 * its own.
 */
package com.lorrilix.yourstock;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lorrilix.yourglobaltock.R;

/**
 * Version reminder opened once per stored version by StockMainActivity.openRemindingScreen.
 */
public class RemindingActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reminding);
		((Button) findViewById(R.id.btnOK)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing is the only action this screen offers.
				finish();
			}
		});
	}
}
