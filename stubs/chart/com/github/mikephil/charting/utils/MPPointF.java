// Stand-in for MPAndroidChart's MPPointF: a point, such as a marker's offset.
package com.github.mikephil.charting.utils;

public class MPPointF {

	public final float x;
	public final float y;

	public MPPointF(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
