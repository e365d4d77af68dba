package com.lorrilix.yourstock.portfolios;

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
 * Binds the portfolio's row maps: code, name, price, change, the quantity with its buy value, and
 * the current value with the profit and its percent, the last coloured by the profit's sign.
 */
public class PortfolioListAdapter extends SimpleAdapter {

	private LayoutInflater inflater;
	private List<Map<String, Object>> items;
	private int theme;

	public PortfolioListAdapter(Context context,
			List<Map<String, Object>> data,
			int resource,
			String[] from,
			int[] to, int theme) {
		// from, to and resource reach only SimpleAdapter; getView below binds fixed keys to fixed
		// views.
		super(context, data, resource, from, to);
		inflater = LayoutInflater.from(context);
		items = data;
		this.theme = theme;
	}

	/**
	 * Returns the row's value for key; a missing value gives "" and the "e" placeholder "-".
	 */
	private String valueOf(Map<String, Object> m, String key) {
		// Every value must be a String; another type fails this cast.
		String value = (String) m.get(key);
		if (value == null)
			return "";
		if (value.equals("e"))
			return "-";
		return value;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			// Views are always inflated from the portfolio row layout, whatever resource was
			// given.
			v = inflater.inflate(R.layout.stock_portfolios_list_item, null);
		}
		Map<String, Object> m = items.get(position);

		TextView numberView = (TextView) v.findViewById(R.id.tvStockNumber);
		TextView nameView = (TextView) v.findViewById(R.id.tvStockName);
		TextView priceView = (TextView) v.findViewById(R.id.tvStrikePrice);
		TextView changeView = (TextView) v.findViewById(R.id.tvChange);
		TextView buyView = (TextView) v.findViewById(R.id.tvBuyQty1);
		TextView currentView = (TextView) v.findViewById(R.id.tvBuyQty2);

		numberView.setText(valueOf(m, "tvStockNumber"));
		nameView.setText(valueOf(m, "tvStockName"));
		priceView.setText(valueOf(m, "tvStockPrice"));
		changeView.setText(valueOf(m, "tvStockChange"));

		// Rows that were never fetched hold no quantity or current value and show these two empty.
		// For example "100 / 90,000" and "95,000 / +5,000 (+5.56%)".
		String quantity = valueOf(m, "tvBuyQty1");
		buyView.setText(quantity.length() > 0
				? quantity + " / " + valueOf(m, "tvTotalBuyValue") : "");
		String currentValue = valueOf(m, "tvTotalCurrentValue");
		String profit = valueOf(m, "tvTotalProfit");
		currentView.setText(currentValue.length() > 0
				? currentValue + " / " + profit + " (" + valueOf(m, "tvProfitChange") + ")" : "");

		// Black text on the default theme, white on every other. A profit starting with "+" is
		// green and one starting with "-" red; the lone "-" placeholder and zero stay neutral.
		int color = theme == Constants.DEFAULT_THEME ? Color.BLACK : Color.WHITE;
		int profitColor = color;
		if (profit.startsWith("+"))
			profitColor = 0xff008000;
		else if (profit.startsWith("-") && !profit.equals("-"))
			profitColor = Color.RED;
		numberView.setTextColor(color);
		nameView.setTextColor(color);
		priceView.setTextColor(color);
		changeView.setTextColor(color);
		buyView.setTextColor(color);
		// Only the current-value line takes the profit colour; the quantity line keeps the theme
		// colour.
		currentView.setTextColor(profitColor);
		return v;
	}
}
