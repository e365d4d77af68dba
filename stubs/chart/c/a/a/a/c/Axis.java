// Stand-in for MPAndroidChart's axis base (its obfuscated build's name is not used by the app):
// an axis's lower and upper bound, set by the caller or fitted to the chart's data.
package c.a.a.a.c;

public class Axis {

	private float minimum;
	private float maximum;
	private boolean minimumSet;
	private boolean maximumSet;

	/** Lets the upper bound follow the data again. */
	public void D() {
		maximumSet = false;
	}

	/** Lets the lower bound follow the data again. */
	public void E() {
		minimumSet = false;
	}

	/** Sets the upper bound. */
	public void F(float maximum) {
		this.maximum = maximum;
		maximumSet = true;
	}

	/** Sets the lower bound. */
	public void G(float minimum) {
		this.minimum = minimum;
		minimumSet = true;
	}

	/** The lower bound. */
	public float l() {
		return minimum;
	}

	public float getMaximum() {
		return maximum;
	}

	/** Takes the data's range for each bound not set by the caller. */
	public void fit(float dataMinimum, float dataMaximum) {
		if (!minimumSet) minimum = dataMinimum;
		if (!maximumSet) maximum = dataMaximum;
	}
}
