/*
 * Lets the user review, check and delete the stocks saved for one page, and opens
 * StockSearchActivity to add more. Four parallel lists back the StockEditAdapter rows, and
 * stockTable keeps each loaded symbol's price and change so saveStocks can write them back after
 * rows move or are deleted. loadList fills the lists in onCreate, loadStocks rebuilds them and the
 * table on each onResume, and saveStocks runs after deletes and in onPause. The pause save happens
 * before the search screen appends its entry, so the reload on resume shows the addition.
 */
package com.lorrilix.yourstock;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrilix.yourglobaltock.R;
import com.lorrilix.yourstock.listview.StockEditAdapter;
import com.lorrilix.yourstock.settings.AppPreferences;
import com.lorrilix.yourstock.settings.Constants;

import java.util.ArrayList;

public class StockEditActivity extends Activity implements View.OnClickListener
{
	private final String tag                        = "StockEditActivity";

	/**
	 * symbols, companyNames, exchanges and checkedFlags are parallel: index i in each is the same row.
	 * Every add or remove must touch all four, or rows shift out of step.
	 */
	private ArrayList<String>           symbols;
	private ArrayList<String>           companyNames;
	private ArrayList<String>           exchanges;
	private ArrayList<Integer>          checkedFlags;
	/**
	 * Holds the price and change for each symbol, with at most MAX_LIST_ROWS rows. Unused
	 * slots hold "", which indexOfStock never matches.
	 */
	private String[][] stockTable = new String[Constants.MAX_LIST_ROWS][3]; //symbol, price, change

	private Button                      addButton;
	private Button                      deleteButton;
	private ListView                    listView;
	private ArrayAdapter<String>        adapter;
	private StockEditAdapter            listAdapter;
	private AppPreferences              storage;
	private int theme;

	private String   page;
	private AdaptiveBanner banner;
	private boolean adsEnabled = Constants.ADS_ENABLED;
	private boolean adsInline = Constants.FLAG_FOUR;

	private boolean dirty = false;

	private void openSearch()
	{
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("page", page);
		intent.putExtras(bundle);
		intent.setClass(this, StockSearchActivity.class);
		this.startActivity(intent);
	}

	/**
	 * Removing a row shifts later rows down, so i steps back and size is re-read to test the row
	 * that moved into slot i; flags 1,1,0 remove index 0 twice and leave one row. Saving right
	 * away keeps storage in step with the list.
	 */
	private void deleteChecked()
	{
		int size = checkedFlags.size();

		for(int i = 0; i < size; i ++)
		{
			if(checkedFlags.get(i) == 1)
			{
				symbols.get(i).trim();

				symbols.remove(i);
				companyNames.remove(i);
				checkedFlags.remove(i);
				exchanges.remove(i);

				i --;
				size = checkedFlags.size();
			}
		}

		if(listAdapter!=null)
			listAdapter.notifyDataSetChanged();

		saveStocks();
	}

	/**
	 * Counts rows whose flag is 1; the delete dialog shows this number.
	 */
	private int countChecked() 
	{
		int ret = 0;
		int size = checkedFlags.size();

		for(int i = 0; i < size; i ++)
		{
			if(checkedFlags.get(i) == 1)
				ret ++;
		}

		return ret;
	}

	// Return 1000 if not exist
	private int indexOfStock(String symbol)
	{
		// Callers treat 1000 as not found. A match always lies in 0..MAX_LIST_ROWS-1.
		for(int i = 0; i < Constants.MAX_LIST_ROWS; i ++)
		{
			// Blank slots are skipped, so an empty symbol never matches.
			if(symbol.equals(stockTable[i][0]) && !stockTable[i][0].equals(""))
				return i;
		}

		return 1000;
	}

	/**
	 * Rebuilds the lists and stockTable from storage, so entries added elsewhere since the last
	 * load appear. Every table slot is reset to "" first so no symbol from an earlier load can
	 * still match.
	 */
	private void loadStocks()
	{
		int count = storage.countStockGroups(page);

		symbols.clear();
		companyNames.clear();
		checkedFlags.clear();
		exchanges.clear();

		for(int i = 0; i < Constants.MAX_LIST_ROWS; i ++)
		{
			stockTable[i][0] = "";
			stockTable[i][1] = "";
			stockTable[i][2] = "";
		}

		if(count > 0)
		{
			String        stocks = storage.getStockList(page);
			String[]      stockItemArray;
			// Each entry is exchange;symbol;companyName;price;change, and entries end in "@@". split
			// drops the empty string after the final "@@".
			String        stockArray[] = stocks.split("@@");
			int index= 0;

			for(String item : stockArray)
			{
				// Entries past MAX_LIST_ROWS are ignored.
				if(index >= Constants.MAX_LIST_ROWS)
					break;

				// Each entry must hold at least five fields, or the indexing below throws.
				stockItemArray = item.split(";");

				String exchange = stockItemArray[0];
				String symbol   = stockItemArray[1];
				String companyName = stockItemArray[2];
				String price    = stockItemArray[3];
				String change   = stockItemArray[4];

				symbols.add(symbol);
				companyNames.add(companyName);
				checkedFlags.add(0);
				exchanges.add(exchange);

				stockTable[index][0] = symbol;
				stockTable[index][1] = price;
				stockTable[index][2] = change;

				index ++;
			}
		}

		if(listAdapter!=null)
			listAdapter.notifyDataSetChanged();
	}

	// Entries are separated by "@@", their fields by ";"
	private void saveStocks()
	{
		// Rebuilds the whole stored string from the lists in their current order, so deleted rows
		// drop out. Price and change are looked up in stockTable by symbol rather than by
		// position, since positions shift after deletes.
		int size = symbols.size();
		int index;
		String symbol;
		String companyName;
		String price;
		String change;
		String exchange;

		String stocks = "";

		for(int i = 0; i < size; i ++)
		{
			symbol      = symbols.get(i).trim();
			companyName = companyNames.get(i).trim();
			exchange = exchanges.get(i);
			index       = indexOfStock(symbol);
			// A symbol missing from the table is saved with "-" as both price and change.
			price       = "-";
			change      = price;

			if(index != 1000)
			{
				price       = stockTable[index][1];
				change      = stockTable[index][2];
			}

			stocks += exchange + ";" + symbol + ";" + companyName + ";" + price + ";" + change + "@@";
		}

		storage.saveStock(page, stocks);
	}

	/**
	 * Appends to the lists without clearing them, which gives the right result only while they are
	 * empty, as in onCreate; only the first three fields of each entry are read. The adapter gets
	 * these same list objects, so later changes show after notifyDataSetChanged.
	 */
	private void loadList()
	{
		int count = storage.countStockGroups(page);

		if(count>0)
		{
			String    stocks = storage.getStockList(page);
			String[]  stockItemArray;
			String    stockArray[] = stocks.split("@@");
			int       index = 0;

			for(String item : stockArray)
			{
				if(index >= Constants.MAX_LIST_ROWS)
					break;

				stockItemArray = item.split(";");
				String exchange = stockItemArray[0];
				String symbol = stockItemArray[1];
				String companyName = stockItemArray[2];

				symbols.add(symbol);
				companyNames.add(companyName);
				checkedFlags.add(0);
				exchanges.add(exchange);

				index++;
			}
		}

		listAdapter = new StockEditAdapter(this,
				symbols,
				companyNames,
				checkedFlags,
				exchanges,
				theme);
		
		listView.setAdapter(listAdapter);
	}

	private void updateCount() 
	{
		if(storage!=null)
		{
			int    count    = storage.countStockGroups(page);
			// Shows stored entries against the cap, for example "3/" followed by MAX_LIST_ROWS.
			String countStr = count + "/" + Constants.MAX_LIST_ROWS;

			((TextView)findViewById(R.id.tvCount)).setText(countStr);
		}
	}

	/**
	 * The dialog cannot be cancelled with back or an outside touch; only OK deletes, and it then
	 * refreshes the count from storage.
	 */
	public void showDeleteDialog() 
	{
		int checkedCount = countChecked();
		final Dialog dialog = new Dialog(StockEditActivity.this);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);
		dialog.setContentView(theme==Constants.DEFAULT_THEME?R.layout.dialog_delete_stock:R.layout.dialog_delete_stock_black);

		String str = getString(R.string.str_removed) +": " + checkedCount;
		TextView message = (TextView) dialog.findViewById(R.id.tvMsg);

		// One checked row takes the singular word, two or more take the plural.
		if(checkedCount > 1)
			str=str+" "+getString(R.string.str_stocks);
		else
			str=str+" "+getString(R.string.str_stock);

		message.setText(str);

		Button btnOK = (Button) dialog.findViewById(R.id.btnOK);

		btnOK.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				deleteChecked();
				dialog.dismiss();
				updateCount();
			}
		});

		Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);

		btnCancel.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	public boolean hasChecked() 
	{
		int size = checkedFlags.size();

		for(int i = 0; i < size; i ++)
		{
			if(checkedFlags.get(i) == 1)
				return true;
		}

		return false;
	}
	
	@Override
	public void onBackPressed()
	{
		// RESULT_OK is set before super finishes the activity so the caller receives it.
		setResult(RESULT_OK);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		String msg = "";

		switch(v.getId())
		{
			case R.id.btnAddStockItem:
			{
				// Search opens only while the list is below the MAX_LIST_ROWS cap.
				if(symbols.size() < Constants.MAX_LIST_ROWS)
					openSearch();
				else
				{
					msg = getString(R.string.str_the_max_item) + " " + Constants.MAX_LIST_ROWS;
					Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
				}
			}
			break;
			
			case R.id.btnDeleteStockItem:
			{
				if(hasChecked())
					showDeleteDialog();
				else
				{
					Toast.makeText(getApplicationContext(), "Please check the deleted stock items", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		storage = new AppPreferences(this);
		theme   = storage.getTheme();

		setContentView(theme==Constants.DEFAULT_THEME?R.layout.activity_stock_edit:R.layout.activity_stock_edit_black);

		Intent intent  = getIntent();
		Bundle extras  = intent.getExtras();
		// The starting Intent must carry extras with a "page" string; without extras this call
		// throws.
		page           = extras.getString("page");
		adapter        = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		symbols        = new ArrayList<String>();
		companyNames   = new ArrayList<String>();
		checkedFlags   = new ArrayList<Integer>();
		exchanges      = new ArrayList<String>();

		addButton    = (Button)findViewById(R.id.btnAddStockItem);
		addButton.setOnClickListener(this);
		deleteButton = (Button)findViewById(R.id.btnDeleteStockItem);
		deleteButton.setOnClickListener(this);

		listView = (ListView)findViewById(R.id.drag_list);
		// loadList needs listView and the four lists set up above.
		loadList();

		if(adsEnabled)
		{
			banner = new AdaptiveBanner(this);
			banner.attach();
		}

		updateCount();
	}

	@Override
	public void onDestroy()
	{
		// banner exists only when adsEnabled is set, so each banner call is guarded by the same
		// flag.
		if(adsEnabled)
			banner.destroy();
		
		super.onDestroy();

		symbols.clear();
		companyNames.clear();
		checkedFlags.clear();
		exchanges.clear();
		// updateCount checks storage for null, so it does nothing after this point.
		storage = null;
	}

	@Override
	public void onPause()
	{
		if(adsEnabled)
			banner.pause();
		
		super.onPause();

		// Saving in onPause writes deletions before another screen reads from or appends to the
		// stored list.
		saveStocks();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if(adsEnabled)
			banner.resume();
		
		// Reloading here replaces the lists and the price table with the stored data, including
		// entries the search screen added.
		loadStocks();
		updateCount();	
	}
}
