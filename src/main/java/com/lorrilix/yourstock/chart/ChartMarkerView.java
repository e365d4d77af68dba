/*
 * Fills the popup shown on a highlighted chart point with the price and a time formatted for the
 * range in ChartState, in the exchange time zone parsed from the last response. The popup is
 * centred horizontally above the point.
 */
package com.lorrilix.yourstock.chart;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;
import com.lorrilix.yourglobaltock.R;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * 模块说明：
 *     走势图的提示框设置
 */
@SuppressLint("ViewConstructor") 
public class ChartMarkerView extends MarkerView {
	
	private final TextView contentView;
	
	public ChartMarkerView(Context context, int layoutResource) {
		super(context, layoutResource);
		contentView = (TextView) findViewById(R.id.tvContent);
	}
	
	// callbacks every time the MarkerView is redrawn, can be used to update the
	// content (user-interface)
	@Override
	public void refreshContent(Entry e, Highlight highlight) {
		// Candle entries show only their high, rounded to whole numbers. Line entries, whose x is
		// in epoch seconds, show the price and a date whose pattern depends on the range: "hh:mm
		// a" for one day, "E" for five days, "MMM dd" for one month, and "MMM dd, yy" beyond that.
		if (e instanceof CandleEntry) {
			CandleEntry ce = (CandleEntry) e;
			contentView.setText(Utils.formatNumber(ce.getHigh(), 0, true));
		} else {
			long millis = (long) e.getX() * 1000;
			Timestamp timestamp = new Timestamp(millis); 
			String date = "hh:mm a";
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
			contentView.setText(e.getY() +" ("+date+")");
		}
		super.refreshContent(e, highlight);
	}

	@Override
	public MPPointF getOffset() {
		// A negative half width and full height shift the view so its bottom centre sits on the
		// point.
		return new MPPointF(-(getWidth() / 2), -getHeight());
	}

}
