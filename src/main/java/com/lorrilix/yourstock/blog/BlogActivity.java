/*
 * Shows a themed list of blog titles read from two parallel string-array resources and opens the
 * matching address when a row is tapped. onCreate loads the saved theme, finds the list view and
 * reads titles and addresses. It then colours the layout, binds the adapter and installs the click
 * listener, in that order, because each step uses the list view and arrays set before it. A tap
 * uses the row position to index both arrays, so the address array needs at least as many entries
 * as the title array. When ads are enabled, the banner is attached in onCreate and then paused,
 * resumed and destroyed along with the activity.
 */
package com.lorrilix.yourstock.blog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrilix.yourglobaltock.R;
import com.lorrilix.yourstock.AdaptiveBanner;
import com.lorrilix.yourstock.settings.AppPreferences;
import com.lorrilix.yourstock.settings.Constants;
import com.lorrilix.yourstock.webview.WebViewActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BlogActivity extends Activity  {

	private ListView blogList ;
	private BlogListAdapter adapter;
	private List<Map<String,Object>> rows ;
	private String[] titles ;
	private String[] addresses ;
	private AppPreferences settings;
	private int theme ;
	private boolean adsLoaded = false;
	private AdaptiveBanner adManager;
	private boolean showAds = Constants.ADS_ENABLED;

	/**
	 * Either passes the address and title to the in-app web view as extras, with its ad flag off
	 * and JavaScript and buttons on, or asks the system to view the parsed URI. On the second path
	 * any exception, such as having no app that can handle the intent, is swallowed, so the tap
	 * does nothing.
	 */
	private void openBlog (String addr,String title) {
		if (Constants.USE_IN_APP_BROWSER) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("url", addr);			
			bundle.putString("company", title);
			bundle.putBoolean("enableAdmob", false);
			bundle.putBoolean("isJavaScript", true);
			bundle.putBoolean("buttonLayoutVisibility", true);
			intent.putExtras(bundle);
			intent.setClass(BlogActivity.this,WebViewActivity.class);
			startActivity(intent);
		}
		else {
			try {
				Uri addrUri = Uri.parse(addr);
				Intent launchIntent = new Intent(Intent.ACTION_VIEW, addrUri);
				startActivity(launchIntent);
			} catch (Exception e) {				
			}
		}
	}
	/**
	 * Builds one single-key map per title, using the same key as the adapter's from array, so row
	 * positions match the titles array and therefore the addresses array used on click.
	 */
	private void bindList () {
		rows = new ArrayList<Map<String, Object>>();
		Map<String, Object> row;
		for (String title:titles) {
			row = new HashMap<String, Object>();
			row.put("tvBlog", title);
			rows.add(row);
		}
		adapter = new BlogListAdapter(BlogActivity.this, rows, R.layout.blog_list_item,                
			   new String[] { "tvBlog"},
			   new int[] {R.id.tvBlog}, theme);			
		blogList.setAdapter(adapter);
	}
	
	private void  setupItemClick () {
		blogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	      @Override	      
	      public void onItemClick(AdapterView<?> parent, View view,
	        int position, long id) {	      
	    	  openBlog(addresses[position], titles[position]);
	      }
		});
	}
	
	/**
	 * Only the default theme id gets the white scheme. Any other value falls through to the dark
	 * scheme, which also sets a custom divider. The divider height of 2 is applied in both cases.
	 */
	public void applyTheme (int themeId) {
        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.rLBlog);
        TextView titleView = (TextView)findViewById(R.id.tvBlogTitle);
        LinearLayout adViewLayout = (LinearLayout)findViewById(R.id.llAdView);
        if (themeId == Constants.DEFAULT_THEME) {
        	linearLayout.setBackgroundColor(Color.WHITE);
        	titleView.setBackgroundColor(0xFF1E90FF);
        	titleView.setTextColor(Color.WHITE);
        	adViewLayout.setBackgroundResource(R.color.white_theme_ad_background);
        	blogList.setSelector(R.drawable.listview_highlight_white_theme);
		}
		else {
			linearLayout.setBackgroundColor(Color.BLACK);
        	titleView.setBackgroundResource(R.color.black_theme_title_background);
        	titleView.setTextColor(Color.WHITE);
        	adViewLayout.setBackgroundResource(R.color.black_theme_ad_background);
        	blogList.setSelector(R.drawable.listview_highlight_balck_theme);
        	blogList.setDivider(new ColorDrawable(Color.parseColor("#FFC8C7CE")));
		}
        blogList.setDividerHeight(2);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_blog);
		adsLoaded = false;
		settings = new AppPreferences(BlogActivity.this);
		theme = settings.getTheme();
		blogList = (ListView) findViewById(R.id.blogList);
		titles = this.getResources().getStringArray(R.array.blog_array);
		addresses = this.getResources().getStringArray(R.array.blog_address_array);
		applyTheme(theme);
		bindList();
		setupItemClick();
		if (showAds) {
			adManager =new AdaptiveBanner(BlogActivity.this);		
			adManager.attach();
		}
	}
	
	@Override
	public void onDestroy() {
		if (showAds) {
			adManager.destroy();
		}
		super.onDestroy();
		if (rows!=null)
			rows.clear();
	}
	
	@Override
	public void onPause () {
		if (showAds) {
			adManager.pause();
		}		
		super.onPause();
	}
	
	@Override
	public void onResume () {
		super.onResume();
		if (showAds) {
			adManager.resume();
		}		
	}	
	
}
