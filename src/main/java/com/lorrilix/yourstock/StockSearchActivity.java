/*
 * Searches stocks by a typed term and adds a chosen result to the stored list of the page passed
 * in the starting Intent. onClick builds the query URL and starts a StockQueryTask, which reports
 * back through SearchHandler on the main thread. Code 1 carries results to showResults, and codes
 * 5 and 8 go to showError. showResults refills four parallel lists and the resultData maps that
 * StockSearchAdapter displays. Tapping a row appends it to storage unless it is already there,
 * then closes the screen.
 */
package com.lorrilix.yourstock;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.lorrilix.yourglobaltock.R;
import com.lorrilix.yourstock.network.StockQueryTask;
import com.lorrilix.yourstock.listview.StockSearchAdapter;
import com.lorrilix.yourstock.settings.AppPreferences;
import com.lorrilix.yourstock.settings.Constants;
import com.lorrilix.yourstock.settings.StockCodeFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StockSearchActivity extends Activity implements View.OnClickListener
{
	private final String tag = "StockSearchActivity";
	
	private EditText         searchInput;
	private Button           searchButton;
	private ArrayList<String>        numbers;
	private ArrayList<String>        names;
	private ArrayList<String>        types;
	private ArrayList<String>        exchanges;
	/**
	 * One map per result row, keyed by the names setupAdapter binds to row views; it shares its
	 * indexes with the four lists above.
	 */
	private List<Map<String, Object>>resultData;
	
	private ListView             resultList;
	private ProgressDialog       progressDialog = null;
	private StockSearchAdapter   listAdapter;
	private AppPreferences       storage;
	private SearchHandler        searchHandler;
	private int theme;

	private String page;
	
	private String[] charTable = {
						"\u3105", "\u3106", "\u3107", "\u3108", "\u3109", "\u310a", "\u310b", "\u310c", 
						"\u310d", "\u310e", "\u310f", "\u3110", "\u3111", "\u3112", "\u3113", "\u3114", 
						"\u3115", "\u3116", "\u3117", "\u3118", "\u3119", "\u3127", "\u3128", "\u3129", 
						"\u311a", "\u311b", "\u311c", "\u311d", "\u311e", "\u311f", "\u3120", "\u3121", 
						"\u3122", "\u3123", "\u3124", "\u3125", "\u3126", "~", "!", "@", "#", "$", "^", 
						"&", "*", "(", ")", "=", "|", "{", "}", "'", ":", ";", "/", "[", "?", "%", 
						"+", "\uff0c", "\u3001", "\uff1b", "\uff1a", "\uff01", "\uff1f", "-", 
						".", ",", "\u3002", "\u2026", "\uff08", "\uff09", "\u201d", "\u201c"
					};
	
	/**
	 * 
	 * Description: Add stock into the stock list in local storage
	 * @param idx position which user clicks
	 * 
	 * **/
	private void addStock(int idx) 
	{
		// Appends one entry to the page's stored string. Fields go in the order
		// type;symbol;name;price;change, and "-" fills price and change.
		String stocks          = storage.getStockList(page);
		String symbol          = String.valueOf(numbers.get(idx));
		String name            = String.valueOf(names.get(idx));
		// The type value fills the first field, the one StockEditActivity reads back as the
		// exchange.
		String type            = String.valueOf(types.get(idx));
		String defaultChange = "-";
		String defaultPrice    = "-";
		
		stocks += type + ";" + symbol + ";" + name + ";" + defaultPrice + ";" + defaultChange + "@@";

		storage.saveStock(page, stocks);
	}

	/**
	 * 
	 * Description: close this activity
	 * **/
	private void closeSearch() 
	{
		finish();
	}
	
	/**
	 * Clearing the field after dismissal makes the next showProgress create a new dialog; any
	 * exception from dismissing is ignored.
	 */
	private void dismissProgress() 
	{
		try
		{
			if(progressDialog != null && progressDialog.isShowing())
			{
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
		catch(Exception e){}
	}
	
	/**
	 * 
	 * Description: Responses to search event, setup stock list with found stocks
	 * @param bundle stock information bundled in handler message
	 *  
	 * */
	private void showResults(Bundle bundle)
	{
		// The bundle holds StockSize and, for each row i, fields under keys made of i, an
		// underscore and the name in column 0 of the matching SEARCH_FIELDS row, so row 2's symbol
		// sits under "2_" plus that name.
		int     size    = bundle.getInt("StockSize");
		String  number  = "";
		String  name    = "";
		String  type    = "";
		String  market  = "";
		String  keyPrefix   = "";
		
		Map<String, Object> item;
		String[][] fieldRules = Constants.SEARCH_FIELDS;
		
		numbers.clear();
		names.clear();
		types.clear();
		exchanges.clear();
		resultData.clear();

		for(int i = 0; i < size; i++)
		{
			item    = new HashMap<String, Object>();
			keyPrefix   = String.valueOf(i) + "_";
			number  = bundle.getString(keyPrefix + fieldRules[Constants.SEARCH_FIELD_SYMBOL][0]);
			name    = bundle.getString(keyPrefix + fieldRules[Constants.SEARCH_FIELD_COMPANY][0]);
			// Html.fromHtml turns markup and entities in the name into plain text; a missing name
			// becomes "".
			name    = name!=null?Html.fromHtml(name).toString():"";
			type    = bundle.getString(keyPrefix + fieldRules[Constants.SEARCH_FIELD_TYPE][0]);
			market  = bundle.getString(keyPrefix + fieldRules[Constants.SEARCH_FIELD_EXCHANGE][0]);
			
			numbers.add(number);
			names.add(name);
			types.add(type);
			exchanges.add(market);

			// The list shows the formatted code, while numbers keeps the raw value used for the
			// duplicate check and for storage.
			item.put("stock_number", StockCodeFormatter.format(number, type));
			item.put("stock_name", name);
			item.put("stock_type", type);
			item.put("stock_exch_disp", market);

			resultData.add(item);
		}
		
		if(listAdapter != null)
			listAdapter.notifyDataSetChanged();

		dismissProgress();

		// The empty-result toast comes only after the list has been cleared and the progress
		// dialog closed.
		if(size == 0)
			Toast.makeText(getApplicationContext(), getStringRes(R.string.str_no_stock_found), Toast.LENGTH_SHORT).show();
	}

	private void findViews()
	{
		searchInput = (EditText)findViewById(R.id.eTxtInput);
	}

	private void setupAdapter()
	{
		// The adapter holds this same list object, so showResults and showError fill or clear it
		// in place and then notify. The four lists must already exist, since they are cleared
		// here.
		resultData = new ArrayList<Map<String, Object>>();

		numbers.clear();
		names.clear();
		types.clear();
		exchanges.clear();

		listAdapter = new StockSearchAdapter(
				this,
				resultData,
				R.layout.stock_list_item_main_activity,
				new String[] { "stock_number", "stock_name", "stock_type", "stock_exch_disp"},
				new int[] { R.id.stock_number, R.id.stock_name, R.id.stock_type, R.id.stock_exch_disp},
				theme);

		resultList.setAdapter(listAdapter);
	}	

	private void setupItemClick()
	{
		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				int size = numbers.size();
				
				// Ignores a position outside the current results, such as a tap that arrives after
				// the lists were cleared.
				if(position < 0 || position >= size)
					return;

				String number = numbers.get(position);
				String type   = types.get(position);
				String symbol = StockCodeFormatter.format(number, type);
				
				// Duplicates are detected by the raw number, within this page only.
				if(storage.containsSymbol(number, page))
					Toast.makeText(getApplicationContext(), symbol + " " + getStringRes(R.string.str_has_existed_in_list), Toast.LENGTH_SHORT).show();
				else
				{
					addStock(position);
					Toast.makeText(getApplicationContext(), symbol + " " + getStringRes(R.string.str_has_added_success), Toast.LENGTH_SHORT).show();
					// After a successful add the screen closes and returns to the edit list, which
					// reloads storage on resume.
					closeSearch();
				}
			}
		});
	}

	/**
	 * An open dialog is reused with the new message rather than stacking a second one.
	 */
	private void showProgress(String message) 
	{
		if(progressDialog==null)
		{
			getStringRes(R.string.str_stock_info);
			progressDialog = ProgressDialog.show(this, null, message);
		}
		else 
		{
			progressDialog.setMessage(message);
		}
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.btnSearchStock:
			{
				String input     = searchInput.getText().toString().trim();
				
				// An empty or all-space term is rejected before any progress dialog or network
				// task starts.
				if(input.length()<=0)
				{
					Toast.makeText(getApplicationContext(), getStringRes(R.string.str_preferred_characters), Toast.LENGTH_SHORT).show();
					return;
				}
				
				showProgress(getStringRes(R.string.str_us_stock_searching));
				
				// The term is encoded so the query can go in the URL.
				input   = Uri.encode(input);
				// With SHOW_ALL_STOCK_OPTION off, the checkbox is hidden and the search always covers all
				// stocks.
				boolean isAllStock = Constants.SHOW_ALL_STOCK_OPTION?((CheckBox)findViewById(R.id.chkAllsStock)).isChecked():true;
				String  url = Constants.SEARCH_BASE_URL + input + Constants.SEARCH_QUERY_SUFFIX;
				// The task runs on its own thread and answers through searchHandler; the progress
				// dialog stays up until a result or error message arrives.
				new StockQueryTask(searchHandler, url, isAllStock).start();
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

		setContentView(theme==Constants.DEFAULT_THEME?R.layout.activity_search_stock:R.layout.activity_search_stock_black);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();

		page = extras.getString("page");

		storage  = new AppPreferences(this);
		CheckBox chkAllsStock = (CheckBox)findViewById(R.id.chkAllsStock);
		// The checkbox starts from the saved preference, and the listener below writes each change
		// back.
		chkAllsStock.setChecked(storage.isSupportedUsStock());
		LinearLayout layoutAllsStock = (LinearLayout)findViewById(R.id.layoutAllsStock);
		layoutAllsStock.setVisibility(Constants.SHOW_ALL_STOCK_OPTION?View.VISIBLE:View.GONE);
		resultList    = (ListView)findViewById(R.id.stockList);

		numbers   = new ArrayList<String>();
		names     = new ArrayList<String>();
		types     = new ArrayList<String>();
		exchanges = new ArrayList<String>();

		searchHandler = new SearchHandler();
		searchButton  = (Button)findViewById(R.id.btnSearchStock);
		searchButton.setOnClickListener(this);
		
		// setupAdapter clears the lists created just above and setupItemClick needs resultList, so
		// this order must hold.
		findViews();
		setupAdapter();
		setupItemClick();
		
		chkAllsStock.setOnClickListener(new View.OnClickListener()
		{
			// Save the all-stocks option when it is toggled
			@Override
			public void onClick(View view)
			{
				CheckBox checkbox = (CheckBox) view;
				
				storage.saveSupportedUsStock(checkbox.isChecked());
			}
		});
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		dismissProgress();

		if(resultData != null)
			resultData.clear();

		if(numbers != null)
			numbers.clear();

		if(names != null)
			names.clear();

		if(types != null)
			types.clear();

		if(exchanges != null)
			exchanges.clear();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	public String getStringRes(int id)
    {
    	return getString(id);
    }
    
    /**
     * Clears all results so earlier matches do not stay on screen after a failed search. Code 5
     * shows a connection message, code 8 a data-streaming message, and any other code only clears.
     */
    public void showError(int type)
    {
    	dismissProgress();
    	
        numbers.clear();
        names.clear();
        types.clear();
        exchanges.clear();
        resultData.clear();
        
        if(type==5)
			Toast.makeText(getApplicationContext(), getStringRes(R.string.str_network_connection_error), Toast.LENGTH_SHORT).show();
		else if(type==8)
			Toast.makeText(getApplicationContext(), getStringRes(R.string.str_network_data_streaming_error), Toast.LENGTH_SHORT).show();
        
		if(listAdapter!=null)
			listAdapter.notifyDataSetChanged();
    }

	/**
	 * Bound to the main looper, so showResults and showError touch views on the UI thread whatever
	 * thread posts the message.
	 */
	public class SearchHandler extends Handler
	{

		public SearchHandler()
		{
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg)
		{
			// Codes other than 1, 5 and 8 are ignored.
			switch(msg.what)
			{
				case 1:
				{
					Bundle bundle = msg.getData();

					showResults(bundle);
				}
				break;

				case 5:
				{
					showError(5);
				}
				break;

				case 8:
				{
					showError(8);
				}
				break;
			}
		}
	}
}
