// Stand-in for Google Mobile Ads' AdView: a view that shows a solid placeholder of its ad size's
// height and, with no network, reports every load as done.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

public class AdView extends View {

	private String adUnitId;
	private AdSize adSize;
	private AdListener adListener;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
		requestLayout();
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	/** Reports the load as done on the next pass of the main loop, as a real load ends later. */
	public void loadAd(AdRequest adRequest) {
		post(new Runnable() {
			@Override
			public void run() {
				if (adListener != null) adListener.onAdLoaded();
			}
		});
	}

	public void destroy() {
		adListener = null;
	}

	/** Nothing runs in the background. */
	public void pause() {
	}

	public void resume() {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (adSize == null) {
			setMeasuredDimension(0, 0);
			return;
		}
		setMeasuredDimension(resolveSize(adSize.widthPixels(), widthMeasureSpec), adSize.heightPixels());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xFFD0D0D0);
	}
}
