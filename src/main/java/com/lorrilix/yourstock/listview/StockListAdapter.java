package com.lorrilix.yourstock.listview;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lorrilix.yourstock.settings.Constants;

import java.util.List;
import java.util.Map;

/**
 * Binds each key of "from" to the view at the same place in "to": symbol, name, time, price,
 * change and change percent. Text is coloured by theme and by the sign of the change; a row
 * whose "uiChange" is "1" is loading and shows grey.
 */
public class StockListAdapter extends SimpleAdapter {

	private List<Map<String, Object>> items;
	private LayoutInflater inflater;
	private int resource;
	private String[] from;
	private int[] to;
	private int theme;

	public StockListAdapter(Context context, List<Map<String, Object>> data,
			int resource, String[] from, int[] to, int theme) {
		super(context, data, resource, from, to);
		inflater = LayoutInflater.from(context);
		items = data;
		this.resource = resource;
		this.from = from;
		this.to = to;
		this.theme = theme;
	}

	/**
	 * Only rows drawn after this call use the new colours.
	 */
	public void setTheme(int theme) {
		this.theme = theme;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = inflater.inflate(resource, null);
		}
		Map<String, Object> m = items.get(position);

		int textColor = theme == Constants.DEFAULT_THEME ? Color.BLACK : Color.WHITE;
		int changeColor = textColor;
		String change = (String) m.get("tvChange");
		if ("1".equals(m.get("uiChange"))) {
			changeColor = Color.GRAY;
		} else if (change != null && change.matches(".*[1-9].*")) {
			changeColor = change.startsWith("-") ? Color.RED : Color.parseColor("#FF009900");
		}

		for (int i = 0; i < to.length; i++) {
			TextView tv = (TextView) v.findViewById(to[i]);
			Object value = m.get(from[i]);
			tv.setText(value == null ? "" : value.toString());
			// Indices 0 to 2 (symbol, name, time) take the theme colour; price, change and percent
			// take the change colour.
			tv.setTextColor(i < 3 ? textColor : changeColor);
		}
		return v;
	}
}
