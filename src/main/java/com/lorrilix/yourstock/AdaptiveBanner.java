/*
 * Loads an anchored adaptive banner ad into the activity's llAdView LinearLayout and sizes it to
 * that container's width. attach finds the container and posts loadAd so it runs after layout.
 * loadAd builds the AdView, sizes it through buildAdSize, sets margins and requests an ad.
 * destroy, pause and resume pass the host's lifecycle on to the AdView once it exists.
 */
package com.lorrilix.yourstock;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.LinearLayout;

import com.lorrilix.yourglobaltock.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdaptiveBanner
{
	private final String tag = "AdaptiveBanner";

	private LinearLayout        container;
	private AdView              adView;
	private Activity            activity;

	public AdaptiveBanner(Activity activity)
	{
		this.activity = activity;
	}

	/**
	 * Converts the container width from pixels to density-independent pixels, the unit the size
	 * call expects; a 1080-pixel width at density 3.0 gives an ad width of 360.
	 */
	private AdSize buildAdSize()
	{
		// Calculate the width of the ad from the width of the ad container.
        Display display = activity.getWindowManager().getDefaultDisplay();       
        DisplayMetrics   outMetrics = new DisplayMetrics();
		
        display.getMetrics(outMetrics);
		
		float density        = outMetrics.density;
        float widthPixels    = container.getWidth();
		
        // If the ad hasn't been laid out, default to the full screen width.
        if(widthPixels == 0)
        	widthPixels = outMetrics.widthPixels;
        
        int adWidth = (int)(widthPixels / density);
        
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
	}

	private void loadAd()
	{
		adView = new AdView(activity);
		adView.setAdUnitId(activity.getResources().getString(R.string.banner_ad_unit_id));
		// Clearing first keeps a single AdView in the container even if loadAd runs again.
		container.removeAllViews();
        container.addView(adView);
        
        AdSize adSize = buildAdSize();
        
        applyMargins(adSize.getHeight());
        adView.setAdSize(adSize);

        AdRequest adRequest = new AdRequest.Builder().build();

        adView.loadAd(adRequest);
	}
	
	private void applyMargins(int adHeight)
	{
		LinearLayout.LayoutParams layoutParams;
		
		// The cast holds only while the container sits inside a LinearLayout parent.
		layoutParams = (LinearLayout.LayoutParams)container.getLayoutParams();
		
		// Four density-independent pixels, rounded to the nearest pixel: density 2.75 gives 11.5,
		// which truncates to 11.
		int px    = (int) (activity.getResources().getDisplayMetrics().density * 4 + 0.5f);
	    layoutParams.setMargins(px, px, px, 0);
		
		container.setBackgroundResource(R.drawable.bg_ad_bar_white);
		container.setLayoutParams(layoutParams);
	}
	
	public void destroy()
	{
		// adView is set only once the posted loadAd has run, so these calls may arrive while it is
		// still null.
		if(adView!=null)
			adView.destroy();
	}

	public void pause()
	{
		if(adView!=null)
			adView.pause();
	}

	public void resume()
	{
		if(adView!=null)
			adView.resume();
	}

	public void attach()
	{
		container = ((LinearLayout)activity.findViewById(R.id.llAdView));
		// Posting defers loadAd until the container has been laid out, so getWidth usually returns
		// its real width; attach must be called after setContentView or the lookup finds nothing.
		container.post(new Runnable()
		{
			@Override
			public void run()
			{
				loadAd();
			}
		});
	}
}
