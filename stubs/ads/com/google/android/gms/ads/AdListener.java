// Stand-in for Google Mobile Ads' AdListener: callbacks of an AdView, overridden as needed.
package com.google.android.gms.ads;

public abstract class AdListener {

	/** Called when an ad has loaded. */
	public void onAdLoaded() {
	}
}
