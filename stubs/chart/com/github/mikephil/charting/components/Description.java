// Stand-in for MPAndroidChart's chart description: only whether it is enabled.
package com.github.mikephil.charting.components;

public class Description {

	private boolean enabled = true;

	/** Sets whether the description is shown. */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
