/*
 * Downloads an RSS feed on a background thread and turns its items into rows for the news list. A
 * pull parser walks the document once. For each item it appends the title, link, description and a
 * reformatted publish date to lists inherited from NewsListLoader, and records one fixed provider
 * name per description. After parsing, each title becomes a numbered row keyed for NewsAdapter,
 * paired with the date at the same index. status stays 1 on success and becomes 5 if anything in
 * the download or parse throws.
 */
package com.lorrilix.yourstock.rss;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.widget.ListView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class LegacyNewsFeedLoader extends NewsListLoader {
	
	private final String readerName = "StockNewsReader";

	public LegacyNewsFeedLoader(ListView list, Context context, Handler handler, int theme) {
		super(list, context, handler, theme);
		
	}

	@Override
	protected List<Map<String, Object>> doInBackground(String... params) {
		// A new row list is made for each run, while the inherited lists below are cleared and
		// reused.
		newsItems = new ArrayList<Map<String, Object>>();
		status = 1; //default status
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(params[0]);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(30*1000);
			urlConnection.setReadTimeout(30*1000);
			
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(false);
			XmlPullParser  xpp = factory.newPullParser();
			xpp.setInput(urlConnection.getInputStream(), "UTF-8");
			int eventType = xpp.getEventType();
			
			titles.clear();
			links.clear();
			pubDates.clear();
			descriptions.clear();
			sources.clear();
			itemCount = 0;
			// This is true only between an item's start and end tags, so the channel's own title,
			// link and description are ignored.
			boolean goodItem = false;
			
			//date time format thing
			Calendar calendar = Calendar.getInstance();
			// The source pattern has no zone field, so once "CST" is removed the text is read in
			// the device's default time zone.
			SimpleDateFormat sdfSource = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.ENGLISH);
	        SimpleDateFormat sdfDestination = new SimpleDateFormat("yyyy\u5e74MM\u6708dd\u65e5 ahh:mm:ss", Locale.TAIWAN);
	        
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if (xpp.getName().equalsIgnoreCase("item")) {
						goodItem = true;
					} else if (xpp.getName().equalsIgnoreCase("title") && goodItem) {
						titles.add( xpp.nextText());
					} else if (xpp.getName().equalsIgnoreCase("link") && goodItem) {
						links.add(xpp.nextText());
					} else if (xpp.getName().equalsIgnoreCase("pubDate") && goodItem) {
						String pubDate = xpp.nextText();
						String displayDate;
						try {
				            pubDate = pubDate.replace("CST", "").trim();
				            Date date = sdfSource.parse(pubDate);
				            if (date != null) {
				            	calendar.setTime(date);
				            	// Eight hours are added before formatting with the Taiwan-locale
				            	// pattern. A parsed 10:00:00 is shown as 18:00:00, and 20:00:00
				            	// rolls over to 04:00:00 on the next day.
				            	calendar.add(Calendar.HOUR, 8);
				            	displayDate = sdfDestination.format(calendar.getTime());
				            } else {
				            	displayDate = pubDate; 
				            }
				        } catch (ParseException pe) {
				            displayDate = pubDate;
				        }
						pubDates.add(displayDate);
					} else if (xpp.getName().equalsIgnoreCase("description") && goodItem) {
						descriptions.add(xpp.nextText());
						// One source is added per description, so sources line up with items only
						// when each item has exactly one description.
						sources.add("Yahoo");
					}
					break;
				case XmlPullParser.END_TAG:
					if (xpp.getName().equalsIgnoreCase("item")) {
						goodItem = false;
						// an item without pubDate gets an empty one, so later dates stay with their items
						while (pubDates.size() < titles.size()) pubDates.add("");
					}
					break;
				default:
					break;
				}
				eventType = xpp.next();
			}
		} catch (Exception e) {
			// Rows are still built below from whatever was parsed before the failure. Only the
			// status changes to 5.
			status = 5;
		} finally {
			if (urlConnection != null) urlConnection.disconnect();
		}
		// The count follows titles. A read cut off after a title leaves that item without a date.
		itemCount = titles.size();
		newsItems.clear();
		String title = "";
		for(int i = 0; i < itemCount; i++) {

			Map<String, Object> stock = new HashMap<String, Object>();

			title = "";
			if (titles.get(i) != null) {
				// Html.fromHtml turns markup and entities in the title into plain text. The row at
				// index 0 then reads "1. " followed by that text.
				title = Html.fromHtml(titles.get(i)).toString();
			}
			// These two keys are the ones NewsAdapter reads when it fills a row.
			stock.put("tvNewDescription", (i+1) + ". " + title);

			stock.put("tvNewsPubDate", i < pubDates.size() ? pubDates.get(i) : "");
			newsItems.add(stock);
		}
		return newsItems;
	}

}
