// Stand-in for MPAndroidChart's Utils: number formatting.
package c.a.a.a.k;

public class h {

	private h() {
	}

	/** The number with the given count of decimals, its thousands grouped when asked. */
	public static String h(float number, int decimals, boolean groupThousands) {
		return String.format((groupThousands ? "%,." : "%.") + decimals + "f", number);
	}
}
