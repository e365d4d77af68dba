/*
 * Downloads an RSS feed on a background thread and builds news rows sorted newest first. The
 * parser collects each item's title, link, date and source, and keeps the item only when all four
 * are non-empty. The four lists are then joined row by row into single strings, sorted in reverse,
 * and split back into the inherited lists. Finally they become numbered rows with a shortened date
 * for NewsAdapter. status stays 1 on success, becomes 5 after an I/O failure and 15 after a
 * malformed document.
 */
package com.lorrilix.yourstock.rss;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.widget.ListView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class NewsFeedLoader extends NewsListLoader {
	
	private final String readerName = "NewStockNewsReader";

	public NewsFeedLoader(ListView list, Context context, Handler handler, int theme) {
		super(list, context, handler, theme);
		
	}

	@Override
	protected List<Map<String, Object>> doInBackground(String... params) {
		newsItems = new ArrayList<Map<String, Object>>();
		status = 1; //default status
		InputStream in = null;
		try {
			URLConnection urlConnection;	
			urlConnection = (new URL(params[0])).openConnection();
			urlConnection.setConnectTimeout(30*1000);
			urlConnection.setReadTimeout(30*1000);
			
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(false);
			XmlPullParser  xpp = factory.newPullParser();
			in = urlConnection.getInputStream();
			xpp.setInput(in, "UTF-8");
			
			int eventType = xpp.getEventType();
			titles.clear();
			links.clear();
			pubDates.clear();
			descriptions.clear();
			sources.clear();
			itemCount = 0;
			boolean goodItem = false;
			// These hold the fields of the item being read. They carry over from tag to tag until
			// a source tag commits or discards them.
			String newTitle = "";
			String newUrl = "";
			String pubDate = "";
			String source = "";
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if (xpp.getName().equalsIgnoreCase("item")) {
						goodItem = true;
					} else if (xpp.getName().equalsIgnoreCase("title") && goodItem) {
						newTitle = ( xpp.nextText());
					} else if (xpp.getName().equalsIgnoreCase("link") && goodItem) {
						newUrl = (xpp.nextText());
					} else if (xpp.getName().equalsIgnoreCase("pubDate") && goodItem) {
						pubDate = xpp.nextText();
					} else if (xpp.getName().equalsIgnoreCase("source") && goodItem) {
						source = xpp.nextText();
						// An item is committed when its source tag is read, so its title, link and
						// date must come before source inside the item. If any of them is missing
						// or empty, the whole item is skipped.
						if (!"".equals(newTitle) && !"".equals(newUrl) && !"".equals(pubDate) && !"".equals(source)) {
							titles.add(newTitle);	//news
							links.add(newUrl);		//link
							pubDates.add(pubDate);		//date time
							sources.add(source);		//source
						}
						// Title, link and date are cleared after every source tag, so one item's
						// leftovers can't complete the next. Source itself is simply overwritten
						// by the next source tag.
						newTitle = "";
						newUrl = "";
						pubDate = "";
					}
					break;
				case XmlPullParser.END_TAG:
					if (xpp.getName().equalsIgnoreCase("item")) {
						goodItem = false;
					}
					break;
				default:
					break;
				}
				eventType = xpp.next();
			}
		} catch (IOException e) {
			//Network error
			status = 5;
			
		} catch (XmlPullParserException xmlErr) {
			//Reader error
			status = 15;
		} finally {
			try {
				if (in != null) in.close();
			} catch (IOException e) {
			}
		}
		// This count only decides whether joining and sorting run. The rows are built from the
		// list sizes left after the split.
		itemCount = titles.size();
		newsItems.clear();
		//date time format thing
		SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
		SimpleDateFormat sdfDestination = new SimpleDateFormat("EEE, MMM dd, yyyy, HH:mm", Locale.ENGLISH);
		List<String> dateGroup = new ArrayList<String>();
		String aDate = "";
		String aNews = "";
		String aUrl = "";
		String aSource = "";
		String pubDate = "";
		int dateNewsCount = 0;
		if (itemCount > 0) {
			// titles, links and sources are appended together, so they have equal length. The
			// catch ends the loop instead of failing if they ever differ.
			for (int i = 0; i < itemCount; i++) {
				try {
					if (titles.get(i) != null) {
						aNews = Html.fromHtml(titles.get(i)).toString();
					} else {
						aNews = "-";
					}
					aUrl = links.get(i);
					aSource = sources.get(i);
					// The date leads the joined string so that the sort orders rows by it. A field
					// containing the separator makes the row split into more than four parts.
					dateGroup.add(pubDates.get(i) + "@1@2@3@" + aNews + "@1@2@3@" + aUrl + "@1@2@3@" + aSource);
				} catch (Exception e) {
					break;
				}
			}
			dateNewsCount = dateGroup.size();
			pubDates.clear();
			titles.clear();
			links.clear();
			sources.clear();
			if (dateNewsCount > 0) {
				// newest first
				Collections.sort(dateGroup, Collections.reverseOrder());
				for (int i = 0; i < dateNewsCount; i++) {	
					String[] value = dateGroup.get(i).split("@1@2@3@");
					// A row that split into more than four parts is dropped, so the numbering
					// below counts only the rows kept.
					if (value.length == 4) {
						pubDates.add(value[0]);		//date time
						titles.add(value[1]);	//news
						links.add(value[2]);		//link
						sources.add(value[3]);		//source
					}
				}
			}	
		}
		int newsCount = titles.size();
		
		for(int i = 0; i < newsCount; i++) {
			Map<String, Object> stock = new HashMap<String, Object>();
			
			aNews = "";
			if (titles.get(i) != null) {
				aNews = Html.fromHtml(titles.get(i)).toString();
			}
			stock.put("tvNewDescription", (i+1) + ". " + aNews);
			
			pubDate = pubDates.get(i);
			try {
	            // A "Z" in the date is replaced by "UTC" before parsing, giving the pattern's zone
	            // field a zone name rather than a single letter.
	            Date date = sdfSource.parse(pubDate.replace("Z", "UTC"));
	            aDate = sdfDestination.format(date);
	            // The output ends with ", HH:mm", so cutting at the last comma drops the time and
	            // keeps weekday, month, day and year. Formatting uses the device's default time
	            // zone.
	            int commaPosition = aDate.lastIndexOf(",");
				if (commaPosition > 0) {
					aDate = aDate.substring(0, commaPosition);
				}
			} catch (Exception e) {
				// If parsing fails, the date is shown exactly as the feed gave it.
				aDate = pubDates.get(i);
			} 
			stock.put("tvNewsPubDate", aDate);
			
			newsItems.add(stock);
		}		

		return newsItems;
	}

}
