// Stand-in for Google Mobile Ads' AdSize: a banner width in dp and a height of 50 dp.
package com.google.android.gms.ads;

import android.content.Context;
import android.content.res.Resources;

public class AdSize {

	/** The standard 320 x 50 dp banner. */
	public static final AdSize BANNER = new AdSize(320, 50, Resources.getSystem().getDisplayMetrics().density);

	private final int widthDp;
	private final int heightDp;
	private final float density;

	private AdSize(int widthDp, int heightDp, float density) {
		this.widthDp = widthDp;
		this.heightDp = heightDp;
		this.density = density;
	}

	/** A banner as wide as the given width in dp. */
	public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int widthDp) {
		// Always 50 dp high here, whereas the library's adaptive height varies by device.
		return new AdSize(widthDp, 50, context.getResources().getDisplayMetrics().density);
	}

	/** Height in dp. */
	public int getHeight() {
		return heightDp;
	}

	int heightPixels() {
		return Math.round(heightDp * density);
	}

	int widthPixels() {
		return Math.round(widthDp * density);
	}
}
