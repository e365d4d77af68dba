/*
 * Renders each blog row by inflating a fresh item layout and filling it with the title from the
 * map's tvBlog entry and a 1-based number, both tinted by theme. Count, item and id all come from
 * the list passed in, and the id equals the position.
 */
package com.lorrilix.yourstock.blog;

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

public class BlogListAdapter extends SimpleAdapter {
	
	private LayoutInflater inflater;
	private List<Map<String, Object>> items;
	private int theme;
	
	public BlogListAdapter(Context context, 
            List<Map<String, Object>> data,
            int resource,
            String[] from,
            int[] to,int theme) {
		super(context, data, resource, from, to);
		inflater = LayoutInflater.from(context);		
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
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is not reused, so every call inflates a new view. Position 0 shows "1. " and
		// position 4 shows "5. ".
		View v = inflater.inflate(R.layout.blog_list_item, null);
		String title = (String) items.get(position).get("tvBlog");
		TextView titleView = (TextView) v.findViewById(R.id.tvBlog);
		TextView numberView = (TextView) v.findViewById(R.id.tvNumber);
		int color;
		// Blue text for the default theme and white for any other theme id.
		if (theme==Constants.DEFAULT_THEME) {
			color = 0xFF0000FF;
		}
		else {
			color = Color.WHITE;
		}
		titleView.setTextColor(color);
		numberView.setTextColor(color);	
		titleView.setText(title);
		numberView.setText((position + 1) + ". ");
		return v;
	}

}
