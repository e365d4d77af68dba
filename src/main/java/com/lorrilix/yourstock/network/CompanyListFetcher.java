/*
 * A background thread that downloads a CSV company list one letter at a time, A to Z, and inserts
 * new symbols into the local stock database. run opens the database, picks the starting letter
 * from saved progress and calls fetchLetter for each letter, which passes the response to
 * parseLine one line at a time. The last completed letter is saved after each success, so a later
 * run resumes after it. Only a run that finishes every letter clears that progress and records the
 * update date and the sync flag. cancel sets a volatile flag that both the letter loop and
 * parseLine read.
 */
package com.lorrilix.yourstock.network;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.lorrilix.yourstock.StockMainActivity;
import com.lorrilix.yourstock.db.StockDatabase;
import com.lorrilix.yourstock.db.StockRecord;
import com.lorrilix.yourstock.settings.AppPreferences;
import com.lorrilix.yourstock.settings.StubCallbacks;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class CompanyListFetcher extends Thread {
	
	private final String tag = "StockCategoryBgConnection";
	private StockMainActivity.MainHandler handler;
	private String exchange;
	private Context context;
	private StockDatabase database;
	private volatile boolean cancelled = false;
	private boolean writeEnabled = false;
	private StubCallbacks resultWriter;
	private String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	long bytesRead = 0;
	
	public CompanyListFetcher (Context context,StockMainActivity.MainHandler handler,String exchange) {
		this.handler = handler;
		this.exchange = exchange;
		this.context = context;
	}
	
	/**
	 * Rejects a symbol only when "/WS" appears after its first character; a symbol that starts
	 * with it, or lacks it, passes.
	 */
	private boolean isValidSymbol (String symbol) {
		int wsIndex = symbol.indexOf("/WS");
		if (wsIndex <= 0)  
			return true;
		return false;
	}
	
	/**
	 * Returns 13 for the header row and for lines that do not split into exactly eight fields, 11
	 * when cancelled, 4 after handling a row, and 3 if handling throws. Only the symbol and name
	 * are kept.
	 */
	private int parseLine (String csvLine,String letter){
		//replace the "," field separators with @-@ so commas inside a field are kept
		String replacement = "@-@";
		String s1 = csvLine.replace("\",\"",replacement);
		String[] fields = s1.replace("\"", "").split(replacement);
		if (fields.length != 8) {
			return 13;
		}
		if (fields[0].equals("Symbol"))
			return 13;
		try {
			StockRecord record = new StockRecord();
			boolean validSymbol = isValidSymbol(fields[0]);
		     record.type = letter;
		     record.symbol = fields[0].trim();
		     record.name = fields[1];
		     record.ipoYear = "";
		     record.marketCap = "";
		     record.adrTso = "";
		     record.industry = "";
		    if (cancelled)
		    	return 11;	
			// The database is set only inside run, so a call outside run skips the insert. An
			// invalid or already stored symbol is also skipped.
			if (database!=null&&validSymbol&&!isStored(record.symbol)) {			    
				database.insertStock(record);
			}
			if (writeEnabled) {				
				if (validSymbol) {
					String line = "{\""+record.symbol+"\",\""+record.name+"\"},";
					if (resultWriter!=null) {
						resultWriter.onError(line);
					}					
				}							
			}
			return 4;
		} catch (Exception e) {
			return 3;
		}
	}
	private boolean isStored(String symbol) {
		return database.hasStock(symbol);
	}
	/**
	 * Returns 6 after the whole response is read, 11 when cancelled and 5 on any IOException; other
	 * results from parseLine are ignored, so bad lines never stop the letter.
	 */
	public int fetchLetter (String letter) {
		String urlStr = "http://www.nasdaq.com/screening/companies-by-name.aspx?letter=" + letter + "&render=download";	
		try {
			URL url = new URL(urlStr);
			URLConnection uc = url.openConnection();
			try (BufferedReader dis = new BufferedReader(new InputStreamReader(uc.getInputStream(), "UTF-8"))) {
				String line;
				while ((line = dis.readLine()) != null) {
					// Counts the characters of each line without its line break; run later divides
					// the total by 1024.
					bytesRead += line.length();
					if (this.parseLine(line,letter) == 11)
						return 11;
				}
			}
		} catch (IOException e) {
			return 5;
		}
		return 6;
	}
	
	public void cancel () {
		cancelled = true;
		if (writeEnabled)
			if (resultWriter != null)
				resultWriter.onClose();
	}
	@Override
	public void run() {
		Message msg = new Message();
		Bundle b = new Bundle();
		try {			
			AppPreferences prefs = new AppPreferences(context);
			String saved = prefs.getAlphabet();
			database = new StockDatabase (context);
			database.open();
			int len = alphabet.length();
			int i = 0;
			boolean found = false;
			// resume after the last letter that was fully fetched
			for (i=0;i<len;i++) {
				// A match on the last letter, Z, leaves found false, so progress saved at Z
				// restarts from A, as does any saved value that matches no letter.
				if (alphabet.substring(i, i+1).equals(saved)) {
					if (i<(len-1)) {
						found = true;
						break;
					}						
				}
			}
			if (found)
				i = i+1;
			else 
				i = 0;
			boolean done = true;
			for (;i<len;i++) {
				if (!cancelled) {
					String letter = alphabet.substring(i, i+1);					
					int result = this.fetchLetter(letter);
					// The result==11 test adds nothing, since 11 is already not 6.
					if (result!=6||result==11) {
						done= false;
						break;
					}
					Thread.sleep(10);
					// Progress is saved only after a letter returns 6, so a failed or cancelled
					// letter is fetched again on the next run.
					prefs.saveAlphabet(letter);
				}
				else {
					done = false;
					break;
				}
			}
			bytesRead /= 1024L;
			if(done) {
				prefs.saveAlphabet("");
				prefs.saveLastUpdateStockDate(exchange);
				prefs.saveSyncDbDone(true);
			}
					
			
		} catch (Exception e) {
			
		}
		finally {
			database.close();
			database = null;
		}
		
	}
	

}
