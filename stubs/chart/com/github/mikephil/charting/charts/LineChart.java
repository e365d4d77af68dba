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

import c.a.a.a.c.Axis;
import c.a.a.a.c.Description;
import c.a.a.a.c.a_2;
import c.a.a.a.c.h;
import c.a.a.a.d.j;
import c.a.a.a.d.k;
import c.a.a.a.g.a.d;
import c.a.a.a.g.b.e;

public class LineChart extends View implements d {

	private final Description description = new Description();
	private final a_2 xAxis = new a_2();
	private final Axis axisLeft = new Axis();
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private k data;
	private h marker;
	private String noDataText = "No chart data.";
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
	public void f(int durationMillis) {
		invalidate();
	}

	/** Animation along y: the line is drawn at once. */
	public void g(int durationMillis) {
		invalidate();
	}

	/** Moving the view: the whole line is always shown. */
	public void q(float value, int axis) {
		invalidate();
	}

	public void setMarker(h marker) {
		this.marker = marker;
	}

	public a_2 getXAxis() {
		return xAxis;
	}

	public Axis getAxisLeft() {
		return axisLeft;
	}

	public void setNoDataText(String text) {
		noDataText = text;
		invalidate();
	}

	/** Sets the data and fits the axes to its points, except x bounds set on the x axis. */
	public void setData(k data) {
		this.data = data;
		float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
		float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
		boolean any = false;
		for (e set : data.getDataSets()) {
			for (j entry : set.getEntries()) {
				minX = Math.min(minX, entry.f());
				maxX = Math.max(maxX, entry.f());
				minY = Math.min(minY, entry.c());
				maxY = Math.max(maxY, entry.c());
				any = true;
			}
		}
		if (any) {
			xAxis.fit(minX, maxX);
			axisLeft.fit(minY, maxY);
		}
		invalidate();
	}

	public k getData() {
		return data;
	}

	/** Clears the data. */
	public void i() {
		data = null;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		boolean any = false;
		if (data != null) {
			for (e set : data.getDataSets()) {
				if (!set.getEntries().isEmpty()) any = true;
			}
		}
		if (!any) {
			canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, textPaint);
			return;
		}
		float width = getWidth();
		float height = getHeight();
		float spanX = xAxis.getMaximum() - xAxis.l();
		float spanY = axisLeft.getMaximum() - axisLeft.l();
		// One point, or bounds set equal, would divide by zero.
		if (spanX <= 0) spanX = 1;
		if (spanY <= 0) spanY = 1;
		float density = getResources().getDisplayMetrics().density;
		for (e set : data.getDataSets()) {
			Path path = new Path();
			boolean first = true;
			for (j entry : set.getEntries()) {
				float px = (entry.f() - xAxis.l()) / spanX * width;
				float py = height - (entry.c() - axisLeft.l()) / spanY * height;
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
