/*
 * Wraps inserts and lookups on the stock table of the database that StockDbHelper creates. open
 * must be called before insertStock, hasStock or close, since they use the fields it sets.
 */
package com.lorrilix.yourstock.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * 模块说明：
 *  股票表的数据操作
 */
public class StockDatabase {
	
	private SQLiteDatabase database;
	private Context context;
	private StockDbHelper dbHelper;
	
	public StockDatabase(Context context) {
		this.context = context;
	}
	
	/**
	 * 关闭数据库
	 */
	public void close() {
		if(database.isOpen())  database.close();
		dbHelper.close();
	}
	
	/**插入股票*/
	public void insertStock(StockRecord record) {
		// The insert is skipped without error when the database is closed. The table has no unique
		// constraint on Number, so inserting the same number twice adds two rows.
		if(!database.isOpen()) return;
		ContentValues values = new ContentValues();
		values.put("Type", record.type);
		values.put("Number", record.symbol);
		values.put("Name", record.name);
		values.put("FullName", record.fullName);
		//预留字段
		values.put("Reserve1", "");
		values.put("Reserve2", "");
		values.put("Reserve3", "");
		database.insert("your_stock_table_name", null, values);
	}

	
	/** 查询该股票代码是否存在   */
	public boolean hasStock(String number) {
		String  sql = "select * from your_stock_table_name where Number=?";
		// Counts every row with that Number; one or more rows returns true.
		Cursor cursor =  database.rawQuery(sql, new String[]{String.valueOf(number)});
		int count = cursor.getCount();
		cursor.close();
		return count > 0;
	}

	
	/**
	 * 打开或创建数据库
	 */
	public void open() {
		// A repeat call does nothing while the helper is set.
		if(dbHelper == null) {
			dbHelper = new StockDbHelper(context);
			database = dbHelper.getWritableDatabase();
		}
	}
}
