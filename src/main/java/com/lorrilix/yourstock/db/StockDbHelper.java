/*
 * Creates the app's SQLite database with three tables: the stock list, the stocks the user has
 * added with their price fields, and categories. Android calls onCreate when the database file
 * does not exist yet, and onUpgrade when DB_VERSION is higher than the version stored in the file.
 */
package com.lorrilix.yourstock.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 模块说明：
 *  实现数据库的创建、删除
 */
public class StockDbHelper extends SQLiteOpenHelper  {
	
	private static final String DB_NAME = "your_stock_data.db";
	/**
	 * Raising this value triggers onUpgrade, which discards all stored rows.
	 */
	private static final int DB_VERSION = 1;
	
	public StockDbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		//股票表
		String stockTableSql = "CREATE TABLE your_stock_table_name " 
            +	"(" 
            +	"_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            +	"Type CHAR, "
            +	"Number CHAR, "	
            +	"Name CHAR, "
		    +	"FullName CHAR, "
            +	"Reserve1 CHAR, "
            +	"Reserve2 CHAR, "
            +	"Reserve3 VARCHAR"
            +	");" ;
		// Every column except _id is declared as text; AUTOINCREMENT keeps ids from being reused
		// after rows are deleted.
		db.execSQL(stockTableSql);
		//已添加的股票
		String addedStockTableSql = "CREATE TABLE your_added_stock_table_name " 
            +	"(" 
            +	"_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            +	"Type CHAR, "
            +	"Number CHAR, "	
            +	"Name CHAR, "
		    +	"FullName CHAR, "
		    +	"LastTime CHAR, "
		    +	"Page CHAR, "
		    +	"Strike_Price CHAR, "
		    +	"DiffPrice CHAR"
            +	");" ;
		db.execSQL(addedStockTableSql);
		//分类表
		String categoryTableSql = "CREATE TABLE your_stock_category_table_name " 
	            +	"(" 
	            +	"_id INTEGER PRIMARY KEY AUTOINCREMENT, "
	            +	"Type CHAR, "
	            +	"Name CHAR, "	
	            +	"Code CHAR"
	            +	");" ;
		db.execSQL(categoryTableSql);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// All three tables are dropped and recreated, so an upgrade loses the existing stocks and
		// categories instead of migrating them.
		db.execSQL("DROP TABLE IF EXISTS your_stock_table_name");
		db.execSQL("DROP TABLE IF EXISTS your_added_stock_table_name");
		db.execSQL("DROP TABLE IF EXISTS your_stock_category_table_name");
		onCreate(db);
	}

}
