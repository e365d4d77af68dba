package com.lorrilix.yourstock.network;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lorrilix.yourstock.settings.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background thread that downloads one stock search answer (Yahoo's v1 search), retries up to
 * three times and posts the found stocks to the handler.
 */
public class StockQueryTask extends Thread {

	private Handler handler;
	private String url;
	private boolean isAllStock;

	public StockQueryTask (Handler handler,String url,boolean isAllStock) {
		this.handler = handler;
		this.url = url;
		this.isAllStock = isAllStock;
	}

	/**
	 * Flattens each found stock into keys "<index>_<field>" for the fields of SEARCH_FIELDS
	 * (symbol, exchange code, company, exchange name). Without isAllStock only stocks of the
	 * EXCHANGE_NAMES exchanges are kept. Returns 4 on success, 8 on any parse error.
	 */
	private int fillSearchBundle (String result,Bundle b) {
		try {
			JSONObject json = new JSONObject(result);
			// A missing "quotes" array or malformed text ends in the catch and returns 8.
			JSONArray quotes = json.getJSONArray("quotes");
			int quoteCount = quotes.length();
			int stockCount = 0;
			for (int i=0;i<quoteCount;i++) {
				JSONObject quote = quotes.getJSONObject(i);
				String exchDisp = quote.optString("exchDisp", "");
				if (!isAllStock && !Arrays.asList(Constants.EXCHANGE_NAMES).contains(exchDisp)) {
					continue;
				}
				// The long name is missing for some results, e.g. indices; the short name stands in.
				String name = quote.optString("longname", "");
				if (name.length()<=0) {
					name = quote.optString("shortname", "");
				}
				// The order here must match SEARCH_FIELDS row by row, since values[j] is stored
				// under SEARCH_FIELDS[j][0].
				String[] values = {quote.optString("symbol", ""), quote.optString("exchange", ""), name, exchDisp};
				// Indices count kept stocks only, so keys run 0 to StockSize-1 without gaps: 5
				// quotes with 2 filtered out give prefixes 0 to 2 and StockSize 3.
				String prefix = String.valueOf(stockCount);
				for (int j=0;j<Constants.SEARCH_FIELDS.length;j++) {
					b.putString(prefix+"_"+Constants.SEARCH_FIELDS[j][0], values[j]);
				}
				stockCount++;
			}
			b.putInt("StockSize", stockCount);
			return 4;
		} catch (Exception e) {
			return 8;
		}
	}

	@Override
	public void run() {
		Message msg = new Message();
		Bundle b = new Bundle();
		int state = 5;
		int retry = 0;
		String result = null;
		// At most three attempts; the first complete read stops the loop.
		while (retry<3) {
			try {
				StringBuffer sb = new StringBuffer();
				URLConnection connection = new URL(this.url).openConnection();
				// The timeout grows with each attempt: 4000, 5000, then 6000 ms.
				int delay = 3000+1000*(++retry);
				connection.setConnectTimeout(delay);
				connection.setReadTimeout(delay);
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
					String inputLine;
					while ((inputLine = reader.readLine()) != null) {
						sb.append(inputLine);
					}
				}
				result = sb.toString();
				state = 6;
				break;
			} catch (IOException e) {
			}
		}
		// A failed download posts what = 5, an answer that does not parse 8, and the found
		// stocks what = 1 with the bundle.
		if (state==6) {
			if (fillSearchBundle(result, b)==8) {
				msg.what = 8;
			}
			else {
				msg.what = 1;
				// Only success carries a bundle; StockSize is 0 when nothing matched.
				msg.setData(b);
			}
		}
		else {
			msg.what = state;
		}
		handler.sendMessage(msg);
	}
}
