/*
 * Binds each news row map to a row view, choosing a light or dark row layout from the theme given
 * at construction. It copies the "tvNewDescription" and "tvNewsPubDate" values into two text views
 * and reuses recycled views when the list offers them.
 */
package com.lorrilix.yourstock.rss;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lorrilix.yourglobaltock.R;
import com.lorrilix.yourstock.settings.Constants;

import java.util.List;
import java.util.Map;

public class NewsAdapter extends SimpleAdapter{
	private List<Map<String, Object>> items;
	private LayoutInflater inflater;
	private int theme;

	public NewsAdapter(Context context, List<Map<String, Object>> data,
			int resource, String[] from, int[] to, int theme) {
		super(context, data, resource, from, to);
		inflater = LayoutInflater.from(context);
		// The list reference itself is stored, not a copy, so getCount and getView follow any
		// later changes to that list.
		items = data;
		this.theme = theme;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row's position doubles as its id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;
		// A recycled view is reused as it is. Its layout still matches because theme is fixed for
		// the adapter's whole life.
		if (convertView == null) {			
			if (theme == Constants.DEFAULT_THEME) {
				v = inflater.inflate(R.layout.stock_news_list_item, null);
			} else {
				v = inflater.inflate(R.layout.stock_news_list_item_black, null);
			}
		}
		Map<String, Object> m = items.get(position);

		// Description
		String value = (String)m.get("tvNewDescription"); 
		TextView oneView = (TextView)v.findViewById(R.id.tvNewsDescription); 
		oneView.setText(value);

		// Publish date
		value = (String)m.get("tvNewsPubDate"); 
		oneView = (TextView)v.findViewById(R.id.tvNewsPubDate); 
		oneView.setText(value);
		return v;
	}
}
