// Stand-in for MPAndroidChart's CandleEntry: an entry that carries one more value, the high its
// marker shows.
package com.github.mikephil.charting.data;

public class CandleEntry extends Entry {

	private final float high;

	/**
	 * Unlike the library's constructor, which takes high, low, open and close.
	 */
	public CandleEntry(float x, float y, float high) {
		super(x, y);
		this.high = high;
	}

	public float getHigh() {
		return high;
	}
}
