/*
 * Shows a fixed set of buttons that each open a stock-news website, either inside the app's
 * WebViewActivity or in an external browser. onClick maps the tapped button to a URL string
 * resource and a display name, then openSite picks the browser according to USE_IN_APP_BROWSER.
 * When ads are enabled, an AdaptiveBanner is attached in onCreate and kept in step with pause,
 * resume and destroy.
 */
package com.lorrilix.yourstock;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lorrilix.yourglobaltock.R;
import com.lorrilix.yourstock.settings.AppPreferences;
import com.lorrilix.yourstock.settings.Constants;
import com.lorrilix.yourstock.webview.WebViewActivity;

public class StockWebSiteActivity extends Activity implements View.OnClickListener
{
	private AppPreferences        storage;
	private int theme;

	private AdaptiveBanner   banner;
	private boolean          adsEnabled = Constants.ADS_ENABLED;

	/**
	 * With USE_IN_APP_BROWSER set, the page opens in the in-app WebViewActivity with ads off. Otherwise it
	 * opens in the device's browser.
	 */
	private void openSite(String url, String owner, boolean isJavaScript)
	{
		if(Constants.USE_IN_APP_BROWSER)
		{
			Intent intent = new Intent();
			Bundle data   = new Bundle();
			
			data.putString("url", url);
			data.putString("company", owner);
			// These extras tell WebViewActivity the display name, whether to run JavaScript and to
			// show its button row, and keep its own ads off.
			data.putBoolean("enableAdmob", false);
			data.putBoolean("isJavaScript", isJavaScript);
			data.putBoolean("buttonLayoutVisibility", true);
			intent.putExtras(data);
			intent.setClass(this, WebViewActivity.class);
			this.startActivity(intent);
		}
		else
		{
			// Any exception from starting the view Intent, for example when no app can handle the
			// link, is ignored and nothing opens.
			try
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			}
			catch(Exception e){}
		}
	}
	
	/**
	 * Each button id listed here must exist in both theme layouts that onCreate can choose, or
	 * findViewById returns null and the call throws.
	 */
	private void bindButtons()
	{
		((Button)findViewById(R.id.btnWebSite1)).setOnClickListener(this);
		((Button)findViewById(R.id.btnWebSite2)).setOnClickListener(this);
		((Button)findViewById(R.id.btnWebSite3)).setOnClickListener(this);
		((Button)findViewById(R.id.btnWebSite4)).setOnClickListener(this);
		((Button)findViewById(R.id.btnWebSite5)).setOnClickListener(this);
		((Button)findViewById(R.id.btnWebSite6)).setOnClickListener(this);
		((Button)findViewById(R.id.btnWebSite7)).setOnClickListener(this);
	}

	public String getStringRes(int id)
	{
		return getString(id);
	}

	@Override
	public void onClick(View v)
	{
		String url      = "";
		String name     = "";
		// JavaScript is enabled for every site.
		boolean isJavaScript = true;
		
		// An id not matched below leaves url and name empty, and openSite is still called with
		// them.
		if(v.getId() == R.id.btnWebSite1)
		{
			url      = getStringRes(R.string.str_website_address_1);
			name     = "Google";
		}
		else if(v.getId() == R.id.btnWebSite2)
		{
			url      = getStringRes(R.string.str_website_address_2);
			name     = "Bloomberg";
		}
		else if(v.getId() == R.id.btnWebSite3)
		{
			url      = getStringRes(R.string.str_website_address_3);
			name     = "Reuters";
		}
		else if(v.getId() == R.id.btnWebSite4)
		{
			url      = getStringRes(R.string.str_website_address_4);
			name     = "Moneycontrol";
		}
		else if(v.getId() == R.id.btnWebSite5)
		{
			url      = getStringRes(R.string.str_website_address_5);
			name     = "Economictimes";
		}
		else if(v.getId() == R.id.btnWebSite6)
		{
			url      = getStringRes(R.string.str_website_address_6);
			name     = "World-Stock-Exchanges.net";
		}
		else if(v.getId() == R.id.btnWebSite7)
		{
			url      = getStringRes(R.string.str_website_address_7);
			name     = "Yahoo";
		}

		openSite(url, name, isJavaScript);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		storage = new AppPreferences(this);
		theme   = storage.getTheme();

		setContentView(theme==Constants.DEFAULT_THEME?R.layout.activity_stock_web_site:R.layout.activity_stock_web_site_black);

		bindButtons();
		
		// banner is created only when adsEnabled is set, and the lifecycle methods check the same
		// flag before using it.
		if(adsEnabled)
		{
			banner = new AdaptiveBanner(this);
			banner.attach();
		}
	}

	@Override
	public void onDestroy()
	{
		if(adsEnabled)
			banner.destroy();
		
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		if(adsEnabled)
			banner.pause();
		
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if(adsEnabled)
			banner.resume();
	}
}
