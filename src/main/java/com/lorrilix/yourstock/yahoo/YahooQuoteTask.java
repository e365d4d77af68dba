package com.lorrilix.yourstock.yahoo;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lorrilix.yourstock.settings.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background thread that downloads one Yahoo quote answer, retries up to three times and posts
 * the quotes to the handler as keys "<index>_<field>": QUOTE_FIELDS in mode QUOTE_MODE_LIST,
 * EXTENDED_FIELDS in any other mode.
 */
public class YahooQuoteTask extends Thread {

	/** Bundle field and the Yahoo quote key it is read from. */
	private static final String[][] YAHOO_KEYS = {
			{"t", "symbol"}, {"e", "exchange"}, {"l", "regularMarketPrice"},
			{"c", "regularMarketChange"}, {"cp", "regularMarketChangePercent"},
			{"lt", "regularMarketTime"}, {"vo", "regularMarketVolume"},
			{"op", "regularMarketOpen"}, {"hi", "regularMarketDayHigh"},
			{"lo", "regularMarketDayLow"}, {"hi52", "fiftyTwoWeekHigh"},
			{"lo52", "fiftyTwoWeekLow"}, {"pe", "trailingPE"},
			{"eps", "epsTrailingTwelveMonths"}, {"marketCap", "marketCap"}, {"beat", "beta"}};

	private Handler handler;
	private String url;
	private int mode;
	private int queryType;

	/**
	 * Runs on its own thread. Its result reaches the handler as one Message.
	 */
	public YahooQuoteTask(Handler handler, String url, int mode, int queryType) {
		this.handler = handler;
		this.url = url;
		this.mode = mode;
		this.queryType = queryType;
	}

	/**
	 * Numbers come as {"raw":..,"fmt":..}; the locale-formatted "fmt" is kept. A missing key gives "".
	 */
	private static String readValue(JSONObject quote, String field) {
		// Only fields listed in YAHOO_KEYS are read, and any other field gives "". A JSON null
		// comes back as JSONObject.NULL and is stored as the text "null".
		for (String[] key : YAHOO_KEYS) {
			if (key[0].equals(field)) {
				Object value = quote.opt(key[1]);
				if (value instanceof JSONObject) {
					return ((JSONObject) value).optString("fmt");
				}
				return value == null ? "" : value.toString();
			}
		}
		return "";
	}

	/**
	 * Returns 1 when the answer was parsed into b, 8 when it does not parse.
	 */
	private int fillBundle(String result, Bundle b) {
		try {
			JSONArray list = new JSONObject(result).getJSONObject("quoteResponse")
					.getJSONArray("result");
			String[][] fields = mode == Constants.QUOTE_MODE_LIST ? Constants.QUOTE_FIELDS
					: Constants.EXTENDED_FIELDS;
			// StockSize tells the receiver how many "<index>_" groups to read.
			b.putInt("QueryType", queryType);
			b.putInt("StockSize", list.length());
			for (int i = 0; i < list.length(); i++) {
				JSONObject quote = list.getJSONObject(i);
				for (String[] field : fields) {
					b.putString(i + "_" + field[0], readValue(quote, field[0]));
				}
			}
			return 1;
		} catch (Exception e) {
			// Any failure, including a missing quoteResponse or result key, gives 8. Fields
			// already put in b are dropped, because the bundle is attached only on 1.
			return 8;
		}
	}

	@Override
	public void run() {
		Message msg = new Message();
		String result = null;
		int retry = 0;
		// Only an IOException leaves result null and tries again. An empty answer ends the loop
		// and then fails to parse, giving 8.
		while (retry < 3 && result == null) {
			try {
				URLConnection connection = new URL(url).openConnection();
				// The timeout grows with each attempt: 4000, 5000, then 6000 ms.
				int delay = 3000 + 1000 * (++retry);
				connection.setConnectTimeout(delay);
				connection.setReadTimeout(delay);
				StringBuilder sb = new StringBuilder();
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(
						connection.getInputStream(), "UTF-8"))) {
					String line;
					while ((line = reader.readLine()) != null) {
						sb.append(line);
					}
				}
				result = sb.toString();
			} catch (IOException e) {
			}
		}
		if (result == null) {
			// Code 5 means no attempt returned an answer. The message carries no data.
			msg.what = 5;
		} else {
			Bundle b = new Bundle();
			msg.what = fillBundle(result, b);
			if (msg.what == 1) {
				msg.setData(b);
			}
		}
		// The handler gets one message per run: 1 with data, or 5 or 8 without.
		handler.sendMessage(msg);
	}
}
