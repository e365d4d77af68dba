/*
 * A background thread that downloads a quote response, rewrites it into JSON, copies each quote's
 * fields into a Bundle and reports the outcome as a Message to one of two handlers. Each
 * constructor sets only one handler, and run picks the handler by mode, so the mode must match the
 * constructor used: list mode goes to the main handler and any other mode to the single-stock
 * handler. The download is tried up to three times. The message what is 1 with the bundle attached
 * on success, 8 when parsing fails, 3 when the query type is not a quote, and 5 after all attempts
 * fail.
 */
package com.lorrilix.yourstock.network;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lorrilix.yourstock.SingleStockActivity;
import com.lorrilix.yourstock.settings.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class StockQuoteFetcher extends Thread {
	
	private final String tag = "MyConnection";
	private Handler mainHandler;
	private SingleStockActivity.SingleStockHandler singleHandler;
	private String url;
	private int mode;
	private int queryType;
	
	public StockQuoteFetcher (Handler mainHandler,String url,int mode,int queryType) {
		this.mainHandler = mainHandler;
		this.url = url;	
		this.mode = mode;
		this.queryType = queryType;
	}
	public StockQuoteFetcher (SingleStockActivity.SingleStockHandler singleHandler,String url,int mode,int queryType) {
		this.singleHandler = singleHandler;
		this.url = url;
		this.mode = mode;
		this.queryType = queryType;
	}
	/**
	 * Stores StockSize, then, for each quote i and each label in ALL_FIELD_LABELS, stores the
	 * field value under the key i_label, or "-" when the field is absent; for example, the second
	 * quote's field "z" goes under "1_z". Any parse or cast error returns 8, and a bundle partly
	 * filled before the error is not sent.
	 */
	private int fillSingleStockBundle (String result,Bundle b) {
		try {
			JSONObject json = new JSONObject(result);			
			JSONArray list = (JSONArray) json.get("msgArray");
			
			if (list != null) {			
				int fieldCount  = Constants.ALL_FIELD_LABELS.length;			
				int stockCount = list.length();
				b.putInt("StockSize", stockCount);
				for (int i=0;i<stockCount;i++) {
				   JSONObject quote = (JSONObject) list.get(i);
				   String prefix = String.valueOf(i);
				   String currentField;
				   for (int j=0;j<fieldCount;j++) {
					   currentField = Constants.ALL_FIELD_LABELS[j][0];
					   if (quote.has(currentField)) {
						   b.putString(prefix+"_"+currentField, quote.getString(currentField));
					   }
					   else {
						   b.putString(prefix+"_"+currentField,"-");
					   }
				   }
				}
			}			
			return 4;
		} catch (Exception e) {
			return 8;
		}
	}
	/**
	 * Uses the same key scheme as fillSingleStockBundle, limited to the labels in QUOTE_FIELDS.
	 */
	private int fillMainStockBundle (String result,Bundle b) {
		try {
			JSONObject json = new JSONObject(result);			
			JSONArray list = (JSONArray) json.get("msgArray");
			
			if (list != null) {			
				int fieldCount  = Constants.QUOTE_FIELDS.length;			
				int stockCount = list.length();
				b.putInt("StockSize", stockCount);
				for (int i=0;i<stockCount;i++) {
				   JSONObject quote = (JSONObject) list.get(i);
				   String prefix = String.valueOf(i);
				   String currentField;
				   for (int j=0;j<fieldCount;j++) {
					   currentField = Constants.QUOTE_FIELDS[j][0];
					   if (quote.has(currentField)) {
						   b.putString(prefix+"_"+currentField, quote.getString(currentField));
					   }
					   else {
						   b.putString(prefix+"_"+currentField,"-");
					   }
				   }
				}
			}		
			return 4;
		} catch (Exception e) {
			return 8;
		}
	}
	@SuppressWarnings("unused")
	@Override
	public void run() {	
		Message msg = new Message();
		Bundle b = new Bundle();	
		int state = 5;
		int retry =0;
		StringBuffer sb =null;
		String result =null;
	while (retry<3) {
	  try{
		sb = new StringBuffer();
		result = "";
		URL myurl = new URL(this.url);
		URLConnection url = myurl.openConnection();
		// The timeout grows with each attempt, to 4000, 5000 and then 6000 ms for both connect and
		// read.
		int delay = 3000+1000*(++retry);
		url.setConnectTimeout(delay);
		url.setReadTimeout(delay);
		try (BufferedReader dis = new BufferedReader(new InputStreamReader(url.getInputStream(), "UTF-8"))) {
			String inputLine;			
			while ((inputLine = dis.readLine()) != null) {
				sb.append(inputLine);
			}
		}
		result = sb.toString();			
		// Only a fully read response sets state 6 and leaves the loop; an IOException at any point
		// starts the next attempt with a fresh buffer.
		state = 6;
		break;
	  } catch (IOException e) {
	  }
	}  //while
	  // Stays 3 when queryType is not QUERY_TYPE_QUOTE, which sends what = 3 with no data.
	  int parseResult = 3;					
		msg = new Message();
		if (state==6) {				
			b.putInt("QueryType", queryType);
			if (queryType==Constants.QUERY_TYPE_QUOTE){				
				// The lines were joined without line breaks. Replacing "// " with a msgArray key
				// and wrapping the text in braces turns a body like // [{...}] into {"msgArray":
				// [{...}]}.
				result = result.replace("// ","\"msgArray\":");
				String rawJson = "{"+result+"}";
				if (mode==Constants.QUOTE_MODE_LIST) {
					
					parseResult = fillMainStockBundle(rawJson,b);
				}
				else {					
					parseResult = fillSingleStockBundle(rawJson, b);
				}
			}
			if (parseResult==3) {
				msg.what = parseResult;				
			}
			else {
				if (parseResult==8) {
					msg.what = parseResult;
					
				}
				else {
					msg.what = 1;
					msg.setData(b);
				}				
			}
		}
		else {
			msg.what = state;
			
		}		
			
		if (mode==Constants.QUOTE_MODE_LIST) {
			mainHandler.sendMessage(msg);
		}
		else {
			singleHandler.sendMessage(msg);
		}
	}
	
	

}
