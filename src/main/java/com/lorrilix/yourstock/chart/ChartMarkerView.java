package com.lorrilix.yourstock.chart;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.TextView;

import c.a.a.a.c.h;
import c.a.a.a.d.g;
import c.a.a.a.d.j;
import c.a.a.a.k.d;

import com.lorrilix.yourglobaltock.R;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * 模块说明：
 *     走势图的提示框设置
 */
@SuppressLint("ViewConstructor") 
public class ChartMarkerView extends h {
	
	private final TextView contentView;
	
	public ChartMarkerView(Context context, int layoutResource) {
		super(context, layoutResource);
		contentView = (TextView) findViewById(R.id.tvContent);
	}
	
	// callbacks every time the MarkerView is redrawn, can be used to update the
	// content (user-interface)
	@Override
	public void a(j e, c.a.a.a.f.c_2 highlight) {
		if (e instanceof g) {
			g ce = (g) e;
			contentView.setText(c.a.a.a.k.h.h(ce.g(), 0, true));
		} else {
			// Entry x is Unix seconds, formatted in the exchange zone from the last parse.
			long millis = (long) e.f() * 1000;
			Timestamp timestamp = new Timestamp(millis); 
			String date = "hh:mm a";
			// The marker is more detailed than the axis: range 0 shows a 12-hour time, 2 a day,
			// and 3 to 6 add the year.
			switch(ChartState.selectedRange) {
			  case 1://5d
				date = "E";
				break;
			  case 2:
				  date = "MMM dd";
				  break;
			  case 3:
			  case 4:
			  case 5:
			  case 6:
				  date = "MMM dd, yy";
				  break;
			} 
			
			SimpleDateFormat sdf = new SimpleDateFormat(date);
			sdf.setTimeZone(TimeZone.getTimeZone(ChartState.timeZone));
			date = sdf.format(timestamp);
			// Shows the close value followed by its formatted time.
			contentView.setText(e.c() +" ("+date+")");
		}
		super.a(e, highlight);
	}

	@Override
	public d getOffset() {
		// Shifts the marker left by half its width and up by its full height, so it sits centred
		// above the touched point.
		return new d(-(getWidth() / 2), -getHeight());
	}

}
