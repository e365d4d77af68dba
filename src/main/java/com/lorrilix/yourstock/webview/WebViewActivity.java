/*
 * Shows one page in a WebView, with a progress bar that fills as the page loads and hides when it
 * finishes. onCreate reads the required "url" extra and hides the bar at once for addresses
 * starting with the chart base URL. It then sets up the WebView, whose progress callback is
 * attached only while the bar is visible. Back steps through the WebView's history before leaving,
 * and a banner ad can be added that stays hidden until it loads.
 */
package com.lorrilix.yourstock.webview;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.lorrilix.yourglobaltock.R;
import com.lorrilix.yourstock.settings.AppPreferences;
import com.lorrilix.yourstock.settings.Constants;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class WebViewActivity extends Activity {

	private final String TAG = "WebViewActivity"; 
	private AppPreferences appSettings;
	private WebView webView;
	private ProgressBar progressBar;
	
	/**
	 * setUpAds runs only when this is true at the end of onCreate.
	 */
	private boolean showAd = false; // whether to show the ad banner
	private boolean adShown = false;
	private AdView adView;
	
	private boolean pageLoading = false;
	
	private void setUpWebView(String stockURL) {
		webView = (WebView) findViewById(R.id.webView);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setLoadWithOverviewMode(true); 
		webSettings.setUseWideViewPort(true);
		// Setting a WebViewClient keeps link taps inside this WebView instead of handing them to
		// another app.
		webView.setWebViewClient(new WebViewClient());
		// Update the progress bar with page loading progress
        if (progressBar.getVisibility() != View.GONE) {
        	webView.setWebChromeClient(new WebChromeClient(){
        		public void onProgressChanged(WebView view, int newProgress) {
        			progressBar.setProgress(newProgress);
        			// The bar is hidden once progress reaches 100, the last value this callback
        			// reports.
        			if (newProgress >= 100) progressBar.setVisibility(View.GONE);
        		}
        	});
        }
		webView.loadUrl(stockURL);
	}
	
	@Override
	public void onBackPressed() {
		if (webView != null) {
			// Back moves through the page history first, and only at its start does it close the
			// activity.
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				super.onBackPressed();
			}	
		} else {
			super.onBackPressed();
		}		
	}
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// setup layout
		setContentView(R.layout.activity_news_browser);
		appSettings = new AppPreferences(this);
		Bundle extras = getIntent().getExtras();
		// Requires a "url" extra. Without one, startsWith throws.
		String stockURL = extras.getString("url");
		
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setProgress(0);
		
		if (stockURL.startsWith(Constants.CHART_BASE_URL)) {
			progressBar.setVisibility(View.GONE);
		}
		setUpWebView(stockURL);
		if (showAd) setUpAds();
	}
	
	private void setUpAds() {
		// Create an ad.
		adView = new AdView(this);
		adView.setAdUnitId(Constants.AD_UNIT_ID); 
		adView.setAdSize(AdSize.BANNER);
		
		// Add the AdView to the view hierarchy.
		LinearLayout layout = (LinearLayout)findViewById(R.id.llAdView);
		// The AdView goes inside llAdView, and that container's visibility alone decides whether
		// the ad shows.
		layout.addView(adView);
		
		// Create an ad request.
		AdRequest adRequest = new AdRequest.Builder().build(); 
		
		// Start loading the ad in the background.
		adView.loadAd(adRequest);
		
		// Keep the ad area hidden until the listener shows it
		layout.setVisibility(View.GONE);
		
		// The container is shown when an ad arrives. If loading fails, no callback here runs and
		// it stays hidden.
		adView.setAdListener(new AdListener() {
			
			@Override
			public void onAdLoaded() {
				LinearLayout llAdView = (LinearLayout) findViewById(R.id.llAdView); 
				llAdView.setVisibility(View.VISIBLE);
			}
		});
	}
}
