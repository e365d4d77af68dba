// Stand-in for MPAndroidChart's MarkerView: a layout inflated into this view, refreshed for the
// entry it marks and placed by its offset.
package c.a.a.a.c;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import c.a.a.a.d.j;
import c.a.a.a.f.c_2;
import c.a.a.a.k.d;

import com.github.mikephil.charting.charts.LineChart;

public class h extends RelativeLayout {

	private LineChart chartView;

	public h(Context context, int layoutResource) {
		super(context);
		LayoutInflater.from(context).inflate(layoutResource, this);
	}

	public void setChartView(LineChart chartView) {
		this.chartView = chartView;
	}

	/** Refreshes the marker for an entry: subclasses set their content, then this sizes the view to it. */
	public void a(j entry, c_2 highlight) {
		measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
	}

	/** Where the marker is drawn relative to the marked point. */
	public d getOffset() {
		return new d(0, 0);
	}
}
