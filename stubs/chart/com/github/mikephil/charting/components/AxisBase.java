// Stand-in for MPAndroidChart's AxisBase: an axis's lower and upper bound, set by the caller or
// fitted to the chart's data.
package com.github.mikephil.charting.components;

public class AxisBase {

	private float minimum;
	private float maximum;
	private boolean minimumSet;
	private boolean maximumSet;

	/** Lets the upper bound follow the data again. */
	public void resetAxisMaximum() {
		maximumSet = false;
	}

	/** Lets the lower bound follow the data again. */
	public void resetAxisMinimum() {
		minimumSet = false;
	}

	/** Sets the upper bound. */
	public void setAxisMaximum(float maximum) {
		this.maximum = maximum;
		maximumSet = true;
	}

	/** Sets the lower bound. */
	public void setAxisMinimum(float minimum) {
		this.minimum = minimum;
		minimumSet = true;
	}

	/** The lower bound. */
	public float getAxisMinimum() {
		return minimum;
	}

	public float getAxisMaximum() {
		return maximum;
	}

	/** Takes the data's range for each bound not set by the caller. */
	public void fit(float dataMinimum, float dataMaximum) {
		// Equal bounds stay equal here, whereas the library widens them by 1 each way.
		if (!minimumSet) minimum = dataMinimum;
		if (!maximumSet) maximum = dataMaximum;
	}
}
