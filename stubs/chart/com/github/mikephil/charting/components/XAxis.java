// Stand-in for MPAndroidChart's XAxis: an axis with a formatter for its values.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

public class XAxis extends AxisBase {

	private ValueFormatter valueFormatter;

	/** Sets the formatter of the axis values. */
	public void setValueFormatter(ValueFormatter valueFormatter) {
		// Never read here, whereas the library formats the axis labels with it.
		this.valueFormatter = valueFormatter;
	}
}
