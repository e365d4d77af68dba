/*
 * Keeps the user's portfolio list and a language-country tag in one private SharedPreferences
 * file. The portfolio list is a single delimited string that callers read and write whole, and
 * getPortfolioCount counts its entries by scanning for separators. migratePortfolioData rewrites
 * the symbol in every stored entry once, guarded by a boolean flag in the same file, and saves the
 * result through setAllPortfolios.
 */
package com.lorrilix.yourstock.portfolios;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorrilix.yourstock.settings.StockSymbols;

public class PortfolioStore {
	
	private Context context;
	private SharedPreferences prefs;
	
	public PortfolioStore(Context context) {
		this.context = context;
		// Every getter and setter uses this one file, so the migration flag, the portfolio string
		// and the language tag live side by side.
		prefs = context.getSharedPreferences("StockPortfoliosInfo", Context.MODE_PRIVATE);
	}
	
	/**
	 * Entries are joined by "@@" and each one holds six ";" fields: exchange code, symbol, name,
	 * buy price, market price, quantity. With nothing stored, a two-entry default is returned.
	 */
	public String getAllPortfolios() {
		return (prefs.getString("AllPortfolios", "NGM;GOOG;Alphabet Inc.;900;900;100@@NAS;AAPL;Apple Inc.;112;112;100@@"));
	}

	/**
	 * Normalises the stored tag to "xx-YY": "zh_TW" becomes "zh-TW" and "en-US" passes through. A
	 * value with no separator after its first character, such as "en" or "_US", falls back to
	 * "en-US". So does "en_", whose split has no second part and throws into the catch.
	 */
	public String getLangCountry() {
		String langCountry = "en-US";
		try {
			String stored = prefs.getString("langCountry", "en-US");
			if (stored.indexOf("_") > 0) {
				String[] items = stored.split("_"); 
				langCountry = items[0] + "-" + items[1];
			} else if (stored.indexOf("-") > 0) {
				String[] items = stored.split("-");
				langCountry = items[0] + "-" + items[1];
			}
		} catch (Exception e1) {
			//just ignore
		}
		return langCountry;
	}
	
	public int getPortfolioCount() {
		String allPortfolios = this.getAllPortfolios();
		int portCount = 0;
		int maxIndex = allPortfolios.length();
		for (int i = 0; i < maxIndex; i++) {
			int twoAtm = allPortfolios.indexOf("@@");
			if (twoAtm >= 0) {
				portCount++;
				allPortfolios = allPortfolios.substring(twoAtm+1);
			} else {
				break;
			}
		}
		return portCount;
	}
	
	public void setAllPortfolios(String allPortfolios) {
		// apply updates the in-memory values at once and writes to disk in the background.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("AllPortfolios", allPortfolios);
		editor.apply();
	}
	
	public void setLangCountry(String langCountry) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("langCountry", langCountry);
		editor.apply();
	}
	
	/**
	 * Runs only while the flag is unset. The flag is stored afterwards whether or not the
	 * conversion threw, so the rewrite happens at most once for this file.
	 */
	public void migratePortfolioData() {
		final String migratedFlagKey = "portfoliosDataChange";
		String migratedPortfolio = "";
		if (!prefs.getBoolean(migratedFlagKey, false)) {
			try {
				//migrate all portfolios
				String allPortfolios = this.getAllPortfolios();
				String[] entries = allPortfolios.split("@@");
				int maxIndex = entries.length;
				// An empty string still splits into one empty entry, and forcing the count to 0
				// keeps the loop from reading it.
				if (allPortfolios.length() <= 0) maxIndex = 0;
				String converted = "";
				for (int i = 0; i < maxIndex; i++) {
					String oneItem = entries[i];
					String[] items = oneItem.split(";");
					// Entries with fewer than six fields are left out of the rewritten list rather
					// than copied through.
					if (items != null && items.length >= 6) {
						String exchangeCode = items[0];
						String stockSymbol = items[1];
						String stockName = items[2];
						String purchasePrice = items[3];
						String marketPrice = items[4];
						String quantity = items[5];
						String newSymbol =StockSymbols.formatSymbol(exchangeCode, stockSymbol);
						// A leading "." becomes "^", so ".X" turns into "^X". Symbols starting
						// with "^" then skip the suffix step.
						if (newSymbol.startsWith(".")) {
							newSymbol = "^" + newSymbol.substring(1, newSymbol.length());
						}
						if (!newSymbol.startsWith("^")) {
							String suffix = StockSymbols.exchangeSuffix(exchangeCode);
							// The exchange suffix is added only when one exists and the symbol
							// doesn't already end with it, so it never appears twice.
							if (!suffix.equals("")) {
								if (!newSymbol.endsWith(suffix)) newSymbol = newSymbol + suffix;
							}
						}
						// Each kept entry is rebuilt with the trailing "@@" that getPortfolioCount
						// counts on.
						oneItem = exchangeCode + ";" + newSymbol + ";" + stockName + ";" + 
							purchasePrice + ";" + marketPrice + ";" + quantity + "@@";
						converted = converted + oneItem;
					}
				}
				migratedPortfolio = converted;
			} catch (Exception e) {
				//nothing is kept on failure
			}
			// This is written before the flag. If the conversion threw, it stores the empty
			// string, and later reads return that instead of the two-entry default.
			this.setAllPortfolios(migratedPortfolio);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(migratedFlagKey, true);
			editor.apply();
		}
	}
		
}
