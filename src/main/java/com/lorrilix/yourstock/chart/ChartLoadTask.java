/*
 * Downloads one chart response in the background, turns its close prices into chart points and
 * draws them as a filled line on the given chart. The constructor sets up touch, zoom, the marker
 * and the time-based x-axis labels. doInBackground fetches the URL passed to execute and hands the
 * text to parseResponse. parseResponse fills entries and writes the time zone, trading hours and
 * legend date into the static ChartState fields. onPostExecute then builds the data set on the UI
 * thread. The status field carries the outcome between threads: 1 for success, 2 for failure, and
 * the handler receives that code as msg.what.
 */
package com.lorrilix.yourstock.chart;

import android.content.Context;
import android.graphics.DashPathEffect;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.lorrilix.yourglobaltock.R;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 模块说明：
 *     异步线程，拉取数据
 */
public class ChartLoadTask extends AsyncTask<String, Void, List<Map<String, Object>>> {
	
	private final String TAG = "ChartAsyncTask";
	private LineChart chart;
	private String title;
	private Context context;
	//数据集
	private ArrayList<Entry> entries = new ArrayList<Entry>();
	private ArrayList<String> labels = new ArrayList<String>();
	/**
	 * Holds 1 while loading or after a successful parse and 2 after any failure; onPostExecute
	 * reads this instead of the returned list.
	 */
	public int status = 2;
	//handle
	private Handler handler;
	
	public ChartLoadTask(Context context, LineChart chart, String title, Handler handler) {
		//参数设置
		this.chart = chart;
		this.context = context;
		// title must be non-null; it becomes the legend text, followed by ChartState.dateLabel
		// when that is set.
		this.title =  title.toUpperCase();
		this.handler = handler;
	
		//初始化各个参数
		chart.setTouchEnabled(true);
		chart.getDescription().setEnabled(false);
		chart.animateX(500);
		chart.animateY(500);
		chart.setDragEnabled(true);
		chart.setScaleEnabled(true);
		chart.setPinchZoom(true);
		
		//浮动窗
        MarkerView chartMarkerView = new ChartMarkerView(context, R.layout.custom_marker_view);
        chartMarkerView.setChartView(chart);
        chart.setMarker(chartMarkerView);
        //横坐标
        XAxis x = chart.getXAxis();
        x.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
            	// Entry x values are epoch seconds, so they are scaled to milliseconds. The label
            	// pattern follows the selected range: range 0 gives "HH:mm", 1 gives "E", 2 or 3
            	// give "MMM dd", and 4 to 6 give "MMM, yy".
            	long millis = ((long) value)*1000L;
            	Timestamp timestamp = new Timestamp(millis); 
				String date = "HH:mm";
				switch(ChartState.selectedRange) {
				  case 1://5d
					date = "E";
					break;
				  case 2:
				  case 3:
					  date = "MMM dd";
					  break;
				  case 4:
				  case 5:
				  case 6:
					  date = "MMM, yy";
					  break;
				} 
				SimpleDateFormat sdf = new SimpleDateFormat(date);
				// Labels use the exchange zone parsed from the last response, not the device zone.
				sdf.setTimeZone(TimeZone.getTimeZone(ChartState.timeZone));
				return sdf.format(timestamp);
			}
		});
	}
	
	/**  json解析  */
	private int parseResponse(String response) {
		// Walks chart.result[0] of the response. Its timestamp array and indicators.quote[0].close
		// array must have equal lengths, and meta supplies the time zone and trading hours.
		// Returns 1 on success, and 2 when close is missing, the lengths differ, or any cast or
		// lookup throws.
		JSONObject result = null;
		JSONObject chartJson = null;
		JSONArray resultArray = null;
		int code = 2;
		try {
			// 第一层
			chartJson = new JSONObject(response);
			//第二层（解析json-1级）
			chartJson = (JSONObject) chartJson.get("chart");
			//第三层
			resultArray = (JSONArray) chartJson.get("result");
			result = (JSONObject) resultArray.get(0);
			//第四层
			JSONArray timestamps = (JSONArray) result.get("timestamp");
			JSONObject indicators = (JSONObject) result.get("indicators");
			JSONObject meta = (JSONObject) result.get("meta");
			
			//时区
			String timeZone = ""; 
			// ChartState is written as soon as meta is read, so these values change even if
			// parsing fails further down.
			ChartState.timeZone = meta.has("exchangeTimezoneName") ? meta.getString("exchangeTimezoneName") : "America/New_York";
			// Only the first period of the first day is used; its start and end later become the
			// x-axis bounds for the one-day range.
			if(meta.has("tradingPeriods")) {
				JSONArray array = (JSONArray) meta.get("tradingPeriods");
				JSONArray subArray = (JSONArray) array.get(0);
				JSONObject obj = (JSONObject) subArray.get(0);
				ChartState.tradingStart = Float.parseFloat(obj.getString("start")); 
				ChartState.tradingEnd = Float.parseFloat(obj.getString("end")); 
			}else {
				ChartState.tradingStart = 0; 
				ChartState.tradingEnd = 0;
			}
			
			//时区缩写，解析失败时留空
			if(meta.has("currentTradingPeriod")) {
				// A missing or malformed currentTradingPeriod leaves the abbreviation empty
				// instead of failing the whole parse.
				try {
					JSONObject currentTradingPeriod = (JSONObject)  meta.get("currentTradingPeriod");
					JSONObject regular = (JSONObject)  currentTradingPeriod.get("regular");
					timeZone = regular.getString("timezone");
				} catch (Exception ignored) {
				}
			}

			//第五层
			JSONArray jsonArray = (JSONArray) indicators.get("quote");
			JSONObject obj = (JSONObject) jsonArray.get(0);
			if(!obj.has("close")) return 2;
			JSONArray closeArray = (JSONArray) obj.get("close");
			int len = timestamps.length();
			
			if(len !=  closeArray.length())  return 2;
			// x stays -1 when every close is null, which is how the date-label step knows that no
			// point was added.
			float y = 0, x = -1;
			for(int cur=0; cur < len ; cur++) {
				String v = closeArray.getString(cur);
				// Null closes are skipped, not drawn as zero: closes [10.5, null, 11] at times
				// [t0, t1, t2] give two points, (t0, 10.5) and (t2, 11).
				if("null".equals(v)) continue;
				y = Float.parseFloat(v);
				x = Float.parseFloat(timestamps.getString(cur));
				entries.add(new Entry(x, y));
			}
            
			ChartState.dateLabel = "";
			// The legend date comes from the last point added, formatted as "MMM dd, yy" in the
			// exchange zone, with the abbreviation in brackets when one was found.
			if(x != -1) {
				SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yy");
				Timestamp timestamp = new Timestamp(((long) x) * 1000L);
				sdf.setTimeZone(TimeZone.getTimeZone(ChartState.timeZone));
				String date = sdf.format(timestamp);
				if("".equals(timeZone)) {
					ChartState.dateLabel = date;
					
				}else {
					ChartState.dateLabel = date + " ("+timeZone+")";
				}
			}
			code = 1;
		} catch (Exception e) {
			code = 2;
		} 
		return code;
	}

	@Override
	protected List<Map<String, Object>> doInBackground(String... args) {
		List<Map<String, Object>> result = null;
		//清空数据
		entries.clear();
		labels.clear();
		status = 1;
		try {
			URL url = new URL(args[0]);
			URLConnection urlConnection = url.openConnection();
			// Connecting and reading each time out after 30 seconds; a timeout lands in the catch
			// and sets status 2.
			urlConnection.setConnectTimeout(30 * 1000);
			urlConnection.setReadTimeout(30 * 1000);
			String inputLine;
			StringBuilder response = new StringBuilder();
			try (BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
				while ((inputLine = in.readLine()) != null) {
					// Lines are joined without separators, which is enough for a JSON body.
					response.append(inputLine);
				}
			}
			//解析结果
			status = parseResponse(response.toString());
		} catch (Exception e) {
			status = 2;
		}
		// result is never assigned, so the outcome travels through status.
		return result;
	}

	@Override
	protected void onPostExecute(List<Map<String, Object>> rst) {
		Message msg = new Message();
		if(status  != 2) {
			//横坐标
			XAxis x = chart.getXAxis();
			// Bounds left by a previous range are cleared first, so only the one-day range ends up
			// with fixed bounds, taken from the trading period in epoch seconds.
			x.resetAxisMaximum();
			x.resetAxisMinimum();
			//1d
			if(ChartState.selectedRange == 0) {
				//设置边界
				x.setAxisMaximum(ChartState.tradingEnd);
				x.setAxisMinimum(ChartState.tradingStart);
			}
			LineDataSet dataSet = null;
			if(!"".equals(ChartState.dateLabel)) {
				dataSet = new LineDataSet(this.entries, title +"   "+ChartState.dateLabel);
			}else {
				dataSet = new LineDataSet(this.entries, title);
			}

			dataSet.setDrawIcons(false);
			dataSet.enableDashedLine(0f, 0f, 0f);
			dataSet.setColor(0xFF58FA58);
			dataSet.setCircleColor(0xFF58FA58);
			
		    dataSet.setDrawValues(false);
			dataSet.setHighLightColor(0xFFFF00FF);
			
			//按数据点数量设置大小
			int len = this.entries.size();
			
			// Fewer points get thicker lines and larger circles; for example, 25 points fall in
			// the third band and get width and radius 2.0.
			if( len <= 10) {
				dataSet.setLineWidth(3.0f);
				dataSet.setCircleRadius(3f);
			}else if( len  <= 20) {
				dataSet.setLineWidth(2.5f);
				dataSet.setCircleRadius(2.5f);
			}else if( len  <= 30) {
				dataSet.setLineWidth(2.0f);
				dataSet.setCircleRadius(2.0f);
			}else if( len  <= 40) {
				dataSet.setLineWidth(1.5f);
				dataSet.setCircleRadius(1.5f);
			}else {
				dataSet.setLineWidth(1.0f);
				dataSet.setCircleRadius(1.0f);
			}
			
			dataSet.setDrawCircleHole(false); 
			dataSet.setFormLineWidth(1f);
			dataSet.setFormLineDashEffect(new DashPathEffect(new float[] { 10f, 5f }, 0f));
			dataSet.setFormSize(15.f);
			dataSet.setValueTextSize(12.f);
			
			dataSet.enableDashedHighlightLine(10.0f, 5.0f, 0f);
			dataSet.setDrawFilled(true);
			// The fill reaches down to the current minimum of the left axis rather than to zero.
			dataSet.setFillFormatter(new IFillFormatter() {
				@Override
				public float getFillLinePosition(ILineDataSet ds, LineDataProvider base) {
					return chart.getAxisLeft().getAxisMinimum();
				}
			});
			dataSet.setFillColor(0xFFA5DF00);

			ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
			dataSets.add(dataSet);

			LineData data = new LineData(dataSets);
			chart.setData(data);
			chart.highlightValue(0f, 0);
			// Both branches send a message, so the progress dialog is dismissed on success and on
			// failure.
			msg.what  = status;
		}else {
			msg.what  = 2;
		}
		handler.sendMessage(msg);
	}
}
