// Stand-in for MPAndroidChart's LineChart: a view that keeps its data, marker and axis settings
// and draws each data set's points as a plain line scaled to the view, or its no-data text when
// it has no points.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

public class LineChart extends View implements LineDataProvider {

	private final Description description = new Description();
	private final XAxis xAxis = new XAxis();
	private final AxisBase axisLeft = new AxisBase();
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private LineData data;
	private MarkerView marker;
	private String noDataText = "No chart data.";
	/**
	 * Stored only. This stub handles no touch, drag or zoom, unlike the library.
	 */
	private boolean touchEnabled;
	private boolean dragEnabled;
	private boolean scaleEnabled;
	private boolean pinchZoom;

	public LineChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		linePaint.setStyle(Paint.Style.STROKE);
		textPaint.setColor(Color.GRAY);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
	}

	public void setTouchEnabled(boolean enabled) {
		touchEnabled = enabled;
	}

	public void setDragEnabled(boolean enabled) {
		dragEnabled = enabled;
	}

	public void setScaleEnabled(boolean enabled) {
		scaleEnabled = enabled;
	}

	public void setPinchZoom(boolean enabled) {
		pinchZoom = enabled;
	}

	public Description getDescription() {
		return description;
	}

	/** Animation along x: the line is drawn at once. */
	public void animateX(int durationMillis) {
		invalidate();
	}

	/** Animation along y: the line is drawn at once. */
	public void animateY(int durationMillis) {
		invalidate();
	}

	/** Highlighting the entry nearest an x value: no highlight is drawn here. */
	public void highlightValue(float x, int dataSetIndex) {
		invalidate();
	}

	public void setMarker(MarkerView marker) {
		this.marker = marker;
	}

	public XAxis getXAxis() {
		return xAxis;
	}

	public AxisBase getAxisLeft() {
		return axisLeft;
	}

	public void setNoDataText(String text) {
		noDataText = text;
		invalidate();
	}

	/** Sets the data and fits the axes to its points, except x bounds set on the x axis. */
	public void setData(LineData data) {
		this.data = data;
		float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
		float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
		boolean any = false;
		// Null data throws here, whereas the library accepts null and then shows the no-data text.
		for (ILineDataSet set : data.getDataSets()) {
			for (Entry entry : set.getEntries()) {
				minX = Math.min(minX, entry.getX());
				maxX = Math.max(maxX, entry.getX());
				minY = Math.min(minY, entry.getY());
				maxY = Math.max(maxY, entry.getY());
				any = true;
			}
		}
		if (any) {
			xAxis.fit(minX, maxX);
			axisLeft.fit(minY, maxY);
		}
		invalidate();
	}

	public LineData getData() {
		return data;
	}

	public void clear() {
		data = null;
		invalidate();
	}

	/**
	 * Draws only the lines, whereas the library also draws axes, labels, grid and legend.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		boolean any = false;
		if (data != null) {
			for (ILineDataSet set : data.getDataSets()) {
				if (!set.getEntries().isEmpty()) any = true;
			}
		}
		if (!any) {
			canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, textPaint);
			return;
		}
		float width = getWidth();
		float height = getHeight();
		float spanX = xAxis.getAxisMaximum() - xAxis.getAxisMinimum();
		float spanY = axisLeft.getAxisMaximum() - axisLeft.getAxisMinimum();
		// One point, or bounds set equal, would divide by zero.
		if (spanX <= 0) spanX = 1;
		if (spanY <= 0) spanY = 1;
		float density = getResources().getDisplayMetrics().density;
		for (ILineDataSet set : data.getDataSets()) {
			Path path = new Path();
			boolean first = true;
			for (Entry entry : set.getEntries()) {
				float px = (entry.getX() - xAxis.getAxisMinimum()) / spanX * width;
				float py = height - (entry.getY() - axisLeft.getAxisMinimum()) / spanY * height;
				if (first) path.moveTo(px, py);
				else path.lineTo(px, py);
				first = false;
			}
			linePaint.setColor(set.getColor());
			linePaint.setStrokeWidth(set.getLineWidth() * density);
			canvas.drawPath(path, linePaint);
		}
	}
}
