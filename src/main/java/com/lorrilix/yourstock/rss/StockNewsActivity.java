/*
 * Shows a news list for one stock or for the general market, chosen by the "from" extra, with a
 * progress dialog while a loader fetches it. onCreate builds the feed address from the device
 * locale, picks the loader type and starts it. The handler it passes runs on the main thread and
 * closes the dialog when it receives 1, 5 or 15, the status codes the loaders set. A tap on a row
 * asks the loader for that row's link and source, then opens the link in the in-app browser or an
 * external one. An optional ad banner follows the activity's pause, resume and destroy calls.
 */
package com.lorrilix.yourstock.rss;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrilix.yourglobaltock.R;
import com.lorrilix.yourstock.AdaptiveBanner;
import com.lorrilix.yourstock.settings.AppPreferences;
import com.lorrilix.yourstock.settings.Constants;
import com.lorrilix.yourstock.webview.WebViewActivity;

import java.util.Locale;

public class StockNewsActivity extends Activity {
	
	private String stockNumber;
	private String stockName;
	private String stockType;
	private ProgressDialog progressDialog;
	private DialogDismissHandler handler;
	private ListView newsList;
	private NewsListLoader loader;
	private AppPreferences appSettings;
	private int theme;
	private AdaptiveBanner adBanner;
	
	/**
	 * This is fixed when the activity is created, and every banner call checks it.
	 */
	private boolean adsEnabled = Constants.ADS_ENABLED;
	
	private boolean taiwanEdition = false;
	
	/**
	 * The field is cleared only after a dismiss, so the next showProgress creates a new dialog.
	 * Exceptions thrown while dismissing are ignored.
	 */
	private void dismissProgress() {
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Exception e) {
			//Just ignore
		}
	}
	
	/**
	 * An open dialog is reused and only its message changes, so repeated calls never stack
	 * dialogs.
	 */
	private void showProgress(String progressMessage) {
		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(this, null, progressMessage);
		} else {
			progressDialog.setMessage(progressMessage);
		}
	}
	
	public String getLocalizedString(int resourceId) {
		return getString(resourceId);
	}
	
	/**
	 * The checks run in order and the first match wins. "zh_TW" picks its own address and sets
	 * taiwanEdition, while other "zh_" locales share another. "fr_CA" matches "_CA" before "fr_"
	 * is tested, and "ms_MY" matches "ms_". Anything unmatched, such as "en_US", gets the default
	 * address.
	 */
	private String getFeedUrl() {
		String url = "https://finance.yahoo.com/rss/";
		String localeString = Locale.getDefault().toString();
		if (localeString.startsWith("zh_")) {
			if (localeString.startsWith("zh_TW")) {
				// This method only ever sets the flag to true, so a caller must reset it first.
				taiwanEdition = true;
				url = "https://tw.stock.yahoo.com/rss?category=intl-markets";
			} else {
				url = "https://hk.finance.yahoo.com/rss/";
			}
		} else if (localeString.contains("_GB")) {
			url = "https://uk.finance.yahoo.com/rss/";
		} else if (localeString.contains("_AU")) {
			url = "https://au.finance.yahoo.com/rss/";
		} else if (localeString.contains("_CA")) {
			url = "https://ca.finance.yahoo.com/rss/";
		} else if (localeString.contains("_IN")) {
			url = "https://in.finance.yahoo.com/rss/";
		} else if (localeString.contains("_NZ")) {
			url = "https://nz.finance.yahoo.com/rss/";
		} else if (localeString.contains("_SG") || localeString.contains("ms_")) {
			url = "https://sg.finance.yahoo.com/rss/";
		} else if (localeString.startsWith("fr_")) {
			url = "https://fr.finance.yahoo.com/rss/";
		} else if (localeString.startsWith("de_")) {
			url = "https://de.finance.yahoo.com/rss/";
		} else {
			url = "https://finance.yahoo.com/rss/";
		}
		return(url);
	}
	
	public class DialogDismissHandler extends Handler {
		
		public DialogDismissHandler() {
			super(Looper.getMainLooper());
		}
		
		@Override
		public void handleMessage(Message msg) {
			// what carries the loader's status, and any other value leaves the dialog open.
			switch (msg.what) {
			case 1:
			case 5:
			case 15:
				dismissProgress();
				break;
			default:
				break;
			}
		}
	}
	
	private void setUpItemClicks() {
		newsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				String link = loader.getLink(position);
				String newsProvider = loader.getSource(position);
				if (!link.equals("")) {
					openNewsItem(link, newsProvider);
				}
			}
		});
	}
	
	private void openNewsItem(String link, String newsProvider) {
		// The in-app path passes the link under "url", which WebViewActivity requires, and the
		// provider under "company".
		if (Constants.USE_IN_APP_BROWSER) {
			// show in our WebViewActivity
			Intent newsIntent = new Intent();
			
			Bundle myData = new Bundle();
			myData.putString("url", link);
			myData.putString("company", newsProvider);
			myData.putBoolean("enableAdmob", true);
			myData.putBoolean("isJavaScript", false);
			myData.putBoolean("buttonLayoutVisibility", false);
			newsIntent.putExtras(myData);
			
			newsIntent.setClass(this, WebViewActivity.class);
			startActivity(newsIntent);
		} else {
			// show web browser
			try {
				// The selector targets the default browser app. If nothing can be started, the
				// exception is swallowed and the tap does nothing.
				Intent browserIntent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN,
						Intent.CATEGORY_APP_BROWSER);
				browserIntent.setData(Uri.parse(link));
				startActivity(browserIntent);
			} catch (Exception e) {
				//just ignore
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		appSettings = new AppPreferences(this);
		theme = appSettings.getTheme();
		if (theme == Constants.DEFAULT_THEME) {
			setContentView(R.layout.activity_stock_news);
		} else {
			setContentView(R.layout.activity_stock_news_black);
		}
		
		Bundle myInfo = getIntent().getExtras();
		// The extras and a "stockNumber" value are required. If either is missing, this line
		// throws before any view is filled.
		stockNumber = myInfo.getString("stockNumber").trim();
		stockName = myInfo.getString("stockName");
		stockType = myInfo.getString("stockType");
		TextView tvRssNewsTitle = (TextView) findViewById(R.id.tvRssNewsTitle);
		tvRssNewsTitle.setText(stockName);
		
		newsList = (ListView) findViewById(R.id.stockNewsList);
		setUpItemClicks();
		int newsSource = myInfo.getInt("from");
		handler = new DialogDismissHandler();
		
		showProgress(getLocalizedString(R.string.str_read_stock_quote));
		// A "from" value of 0 loads news for this stock through the base loader. Any other value
		// loads the general feed.
		if (newsSource == 0) {
			loader = new NewsListLoader(newsList, this, handler, theme);
            String newsUrl;
            try {
            	String locale = Locale.getDefault().toString();
            	// A locale like "en" has no country part, so localeParts[1] throws and the US/en-US URL is
            	// used instead.
            	String[] localeParts = locale.split("_");
            	// For locale "de_DE" the query ends with "region=DE&lang=de-DE".
            	newsUrl = "https://finance.mobile.yahoo.com/dp/newsfeed?"
        		+ "all_content=1&category="
        		+ stockNumber + "&device_os=2&region=" + localeParts[1] + "&lang=" + localeParts[0] + "-" + localeParts[1]; 
            } catch (Exception e) {
            	newsUrl = "https://finance.mobile.yahoo.com/dp/newsfeed?"
                		+ "all_content=1&category="
                		+ stockNumber + "&device_os=2&region=US&lang=en-US";
            }
            loader.execute(newsUrl);
		} else {
			// The flag is reset before calling getFeedUrl, which only sets it for zh_TW, so the
			// choice below reflects this call alone.
			taiwanEdition = false;
			final String newsUrl = getFeedUrl();
			// zh_TW uses LegacyNewsFeedLoader, which keeps items that have no source tag. Other
			// feeds use NewsFeedLoader, which needs one.
			if (taiwanEdition) {
				loader = new LegacyNewsFeedLoader(newsList, this, handler, theme);
			} else {
				loader = new NewsFeedLoader(newsList, this, handler, theme);
			}
			loader.execute(newsUrl);
		}
		
		if (adsEnabled) {
			adBanner = new AdaptiveBanner(this);
			adBanner.attach();
		}
	}
	
	@Override
	public void onDestroy() {
		// adBanner is non-null only when ads are on, so every ad call is guarded by adsEnabled.
		if (adsEnabled) adBanner.destroy();
		super.onDestroy();
		// This runs after super.onDestroy, so a dialog still open is closed along with the
		// activity.
		dismissProgress();
	}
	
	/** Called when leaving the activity */
	@Override
	public void onPause() {
		if (adsEnabled) adBanner.pause();
		super.onPause();
	}
	/** Called when returning to the activity */
	@Override
	public void onResume() {
		super.onResume();
		if (adsEnabled) adBanner.resume();
	}
}
