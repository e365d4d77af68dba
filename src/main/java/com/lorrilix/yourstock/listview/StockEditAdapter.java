package com.lorrilix.yourstock.listview;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lorrilix.yourglobaltock.R;
import com.lorrilix.yourstock.settings.Constants;

import java.util.ArrayList;

/**
 * Rows of the edit screen: a check box, the symbol and the company. The lists are the edit
 * screen's own, so checking a row writes 1 (unchecking 0) into its checkedFlags.
 */
public class StockEditAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<String> symbols;
	private ArrayList<String> companyNames;
	private ArrayList<Integer> checkedFlags;
	private int theme;

	/**
	 * The lists are kept by reference, so checking a row changes the caller's checkedFlags
	 * directly.
	 */
	public StockEditAdapter(Context context,
			ArrayList<String> symbols,
			ArrayList<String> companyNames,
			ArrayList<Integer> checkedFlags,
			ArrayList<String> exchanges,
			int theme) {
		inflater = LayoutInflater.from(context);
		this.symbols = symbols;
		this.companyNames = companyNames;
		this.checkedFlags = checkedFlags;
		this.theme = theme;
	}

	@Override
	public int getCount() {
		return symbols.size();
	}

	@Override
	public Object getItem(int position) {
		return symbols.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change when rows are added or removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = inflater.inflate(R.layout.stock_edit_list_item, null);
		}
		CheckBox checkBox = (CheckBox) v.findViewById(R.id.chkStock);
		TextView symbolView = (TextView) v.findViewById(R.id.tvStockNumber);
		TextView nameView = (TextView) v.findViewById(R.id.tvStockName);

		// Black text on the default theme, white on every other.
		int color = theme == Constants.DEFAULT_THEME ? Color.BLACK : Color.WHITE;
		symbolView.setTextColor(color);
		nameView.setTextColor(color);
		checkBox.setTextColor(color);

		symbolView.setText(symbols.get(position));
		nameView.setText(companyNames.get(position));

		// The listener is cleared first, so setting the state of a recycled row does not write
		// into the flag of the row it showed before.
		checkBox.setOnCheckedChangeListener(null);
		// Only the value 1 shows checked; any other flag shows unchecked.
		checkBox.setChecked(checkedFlags.get(position) == 1);
		// A new listener per bind captures this call's position, so a recycled view writes to the
		// row it now shows.
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				checkedFlags.set(position, isChecked ? 1 : 0);
			}
		});
		return v;
	}
}
