// Stand-in for MPAndroidChart's MarkerView: a layout inflated into this view, refreshed for the
// entry it marks and placed by its offset.
package com.github.mikephil.charting.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

public class MarkerView extends RelativeLayout {

	private LineChart chartView;

	public MarkerView(Context context, int layoutResource) {
		super(context);
		LayoutInflater.from(context).inflate(layoutResource, this);
	}

	public void setChartView(LineChart chartView) {
		this.chartView = chartView;
	}

	/** Refreshes the marker for an entry: subclasses set their content, then this sizes the view to it. */
	public void refreshContent(Entry entry, Highlight highlight) {
		measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
	}

	/** Where the marker is drawn relative to the marked point. */
	public MPPointF getOffset() {
		return new MPPointF(0, 0);
	}
}
