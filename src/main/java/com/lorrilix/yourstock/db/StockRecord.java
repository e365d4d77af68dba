package com.lorrilix.yourstock.db;

/**
 * One company row: filled by CompanyListFetcher, written by StockDatabase.insertStock.
 */
public class StockRecord {
	/**
	 * Every field, year and market cap included, is held as text.
	 */
	public String type;
	public String symbol;
	public String name;
	public String fullName;
	public String ipoYear;
	public String marketCap;
	public String adrTso;
	public String industry;
}
