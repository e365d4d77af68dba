// Stand-in for MPAndroidChart's XAxis: an axis with a formatter for its values.
package c.a.a.a.c;

import c.a.a.a.e.e;

public class a_2 extends Axis {

	private e valueFormatter;

	/** Sets the formatter of the axis values. */
	public void J(e valueFormatter) {
		this.valueFormatter = valueFormatter;
	}
}
