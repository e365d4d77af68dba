package com.lorrilix.yourstock.listview;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lorrilix.yourglobaltock.R;
import com.lorrilix.yourstock.settings.Constants;

import java.util.List;
import java.util.Map;

/**
 * Binds the found stocks' maps to search rows: each key of from goes to the view of the same
 * index in to. The rows come from the search row layout, whatever layout is given.
 */
public class StockSearchAdapter extends SimpleAdapter {

	private LayoutInflater inflater;
	private List<Map<String, Object>> items;
	private String[] from;
	private int[] to;
	private int theme;

	public StockSearchAdapter(Context context,
			List<Map<String, Object>> data,
			int resource,
			String[] from,
			int[] to, int theme) {
		super(context, data, resource, from, to);
		inflater = LayoutInflater.from(context);
		items = data;
		this.from = from;
		this.to = to;
		// The theme is fixed for the adapter's life; there is no setter.
		this.theme = theme;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = inflater.inflate(R.layout.stock_search_list_item, null);
		}
		Map<String, Object> m = items.get(position);
		// Black text on the default theme, white on every other.
		int color = theme == Constants.DEFAULT_THEME ? Color.BLACK : Color.WHITE;
		for (int i = 0; i < to.length; i++) {
			TextView oneView = (TextView) v.findViewById(to[i]);
			// Values must be Strings, and null shows empty; from needs at least as many keys as to
			// has views.
			oneView.setText((String) m.get(from[i]));
			oneView.setTextColor(color);
		}
		return v;
	}
}
