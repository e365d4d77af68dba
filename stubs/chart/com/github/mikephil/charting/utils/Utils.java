// Stand-in for MPAndroidChart's Utils: number formatting.
package com.github.mikephil.charting.utils;

public class Utils {

	private Utils() {
	}

	/** The number with the given count of decimals, its thousands grouped when asked. */
	public static String formatNumber(float number, int decimals, boolean groupThousands) {
		return String.format((groupThousands ? "%,." : "%.") + decimals + "f", number);
	}
}
