/*
 * Fetches one JSON news feed on a background thread, parses each item's title, link, publisher and
 * Unix-second time into parallel lists, and turns titles and formatted dates into numbered rows
 * for the list. doInBackground resets every list and the status on each run. onPostExecute then
 * picks a row layout from the theme, binds the rows through NewsAdapter and passes the status to
 * the handler as the message code. getLink and getSource read the parallel lists by row position,
 * so they match the shown rows only after a run has finished.
 */
package com.lorrilix.yourstock.rss;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.ListView;

import com.lorrilix.yourglobaltock.R;
import com.lorrilix.yourstock.settings.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads one stock's news from the per-stock JSON feed ({"items":[{"title","link","publisher","time"}]},
 * newest first), binds the rows to the list and sends the status to the handler. The feed loaders
 * override only doInBackground.
 */
public class NewsListLoader extends AsyncTask<String, Void, List<Map<String, Object>>> {

	private ListView list;
	private Context context;
	private Handler handler;
	private int theme;

	/**
	 * Rows handed to the adapter; doInBackground assigns a new list on each run instead of
	 * clearing this one.
	 */
	protected List<Map<String, Object>> newsItems = new ArrayList<Map<String, Object>>();
	/** 1 ok, 5 network error, 15 reader error; sent to the handler as is. */
	protected int status = 1;
	/**
	 * Parallel lists indexed by row position, all cleared at the start of each run.
	 */
	protected List<String> titles = new ArrayList<String>();
	protected List<String> links = new ArrayList<String>();
	protected List<String> pubDates = new ArrayList<String>();
	protected List<String> descriptions = new ArrayList<String>();
	protected List<String> sources = new ArrayList<String>();
	/**
	 * Taken from titles.size(), so rows are built only for items that were actually parsed.
	 */
	protected int itemCount = 0;

	public NewsListLoader(ListView list, Context context, Handler handler, int theme) {
		this.list = list;
		this.context = context;
		this.handler = handler;
		this.theme = theme;
	}

	public String getLink(int i) {
		return links.get(i);
	}

	public String getSource(int i) {
		return sources.get(i);
	}

	@Override
	protected List<Map<String, Object>> doInBackground(String... params) {
		newsItems = new ArrayList<Map<String, Object>>();
		status = 1; //default status
		titles.clear();
		links.clear();
		pubDates.clear();
		descriptions.clear();
		sources.clear();
		// Dates as the RSS loader shows them, e.g. "Mon, Jan 06, 2025".
		SimpleDateFormat sdfDestination = new SimpleDateFormat("EEE, MMM dd, yyyy", Locale.ENGLISH);
		try {
			URLConnection urlConnection = (new URL(params[0])).openConnection();
			urlConnection.setConnectTimeout(30*1000);
			urlConnection.setReadTimeout(30*1000);
			StringBuilder sb = new StringBuilder();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"))) {
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
			}

			// A body that is not a JSON object, or one with no "items" array, throws JSONException
			// and leaves status 15 with no rows.
			JSONArray items = new JSONObject(sb.toString()).getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				// The opt calls return defaults instead of throwing, so each item adds to all four
				// lists or to none, and a failure partway through the feed still keeps the earlier
				// items as rows.
				titles.add(item.optString("title"));
				links.add(item.optString("link"));
				sources.add(item.optString("publisher"));
				// The time is in seconds; multiplying by the long 1000L gives milliseconds without
				// int overflow, e.g. 1700000000 becomes 1700000000000, and a missing time gives 0,
				// the epoch.
				pubDates.add(sdfDestination.format(new Date(item.optLong("time") * 1000L)));
			}
		} catch (IOException e) {
			//Network error
			status = 5;
		} catch (JSONException e) {
			//Reader error
			status = 15;
		}
		itemCount = titles.size();
		for (int i = 0; i < itemCount; i++) {
			Map<String, Object> stock = new HashMap<String, Object>();
			// Numbering starts at 1, so the third item's row text begins with "3. ".
			stock.put("tvNewDescription", (i+1) + ". " + titles.get(i));
			stock.put("tvNewsPubDate", pubDates.get(i));
			newsItems.add(stock);
		}
		return newsItems;
	}

	@Override
	protected void onPostExecute(List<Map<String, Object>> result) {
		int layout = R.layout.stock_news_list_item;
		// Any theme other than DEFAULT_THEME uses the dark row layout.
		if (theme != Constants.DEFAULT_THEME) {
			layout = R.layout.stock_news_list_item_black;
		}
		// The two arrays pair up by position: each row map key is shown in the view with the id at
		// the same index.
		list.setAdapter(new NewsAdapter(context, result, layout,
				new String[] {"tvNewDescription", "tvNewsPubDate"},
				new int[] {R.id.tvNewsDescription, R.id.tvNewsPubDate}, theme));
		// Sent after the adapter is set, so the handler receives 1, 5 or 15 only once the rows are
		// already bound.
		handler.sendEmptyMessage(status);
	}
}
