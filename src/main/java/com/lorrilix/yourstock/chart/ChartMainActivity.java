/*
 * Shows the price chart for one stock passed in through intent extras and lets the user switch
 * among seven time ranges. The selected range index is saved in preferences. It picks the button
 * to disable, the request URL built from a string resource, and the legend title. Each load starts
 * a new ChartLoadTask while a shared progress dialog is shown, and ChartHandler closes the dialog
 * whatever the outcome. When ads are enabled, the banner follows the activity's pause, resume and
 * destroy calls.
 */
package com.lorrilix.yourstock.chart;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorrilix.yourglobaltock.R;
import com.lorrilix.yourstock.AdaptiveBanner;
import com.lorrilix.yourstock.settings.AppPreferences;
import com.lorrilix.yourstock.settings.Constants;
import com.github.mikephil.charting.charts.LineChart;

import java.lang.ref.WeakReference;

/**
 * 模块说明：
 *     走势图界面
 */
public class ChartMainActivity extends Activity {
	
	private AppPreferences settings;
	private LineChart chart;
	private ChartLoadTask chartTask;
	
	//广告条
	private AdaptiveBanner adManager;
	
	private final ChartHandler handler = new ChartHandler(this);

	//进度条
	private static ProgressDialog progressDialog = null;
	
	//控件
	private int[] buttonIds = {R.id.btn1d,R.id.btn5d,R.id.btn1mo,R.id.btn3mo,R.id.btn6mo,R.id.btn1y,R.id.btn5y};
	private int[] chartLabels = {R.string.str_chart_1d,R.string.str_chart_5d,R.string.str_chart_1m,R.string.str_chart_3m,R.string.str_chart_6m,R.string.str_chart_1y,R.string.str_chart_5y};
	private boolean adsEnabled = Constants.ADS_ENABLED;
	
	private String stockType;
	private String stockNumber;
	private String stockName;
	
	//进度条消除
	public static void dismissProgress() {
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Exception ignored) {
			
		}
	}
	
	 
	// 构建URL
	private String buildChartUrl(int selectedRange, String code) {
		// The resource is a format string whose three placeholders take code, range and interval
		// in that order; mode 5, for example, asks for range "1y" at interval "1wk". Setting
		// ChartState.selectedRange here makes the axis and marker formatters match the request.
		String url = this.getString(R.string.str_yahoo_stock_chart);
		ChartState.selectedRange = selectedRange;

		String interval = "1d";
		String range = "1mo";

		switch (selectedRange) {
		case 1: {
			interval = "1d";
			range = "5d";
			break;
		}
		case 2: {
			interval = "1d";
			range = "1mo";
			break;
		}
		case 3: {
			interval = "1d";
			range = "3mo";
			break;
		}
		case 4: {
			interval = "1d";
			range = "6mo";
			break;
		}
		case 5: {
			interval = "1wk";
			range = "1y";
			break;
		}
		case 6: {
			interval = "1mo";
			range = "5y";
			break;
		}
		// Mode 0, and any index outside 1 to 6, falls here and loads one day at 2-minute steps.
		default: {
			interval = "2m";
			range = "1d";
			break;
		}
		}
		url = String.format(url, code, range, interval);
		return url;
	}
	
	/**高亮显示当前选中的按纽*/
	private void highlightButton(int selected) {
		int len = buttonIds.length;
		// idx always equals cur; the selected button is disabled and turned white so it cannot be
		// pressed again.
		for(int cur = 0, idx=0; cur < len ; cur++, idx++) {
			Button button = (Button) this.findViewById(buttonIds[cur]) ;
			if(selected == idx) {
				button.setEnabled(false);
				button.setTextColor(Color.WHITE);
			}else {
				button.setTextColor(Color.BLACK);
				button.setEnabled(true);
			}
		}
	}
	
	/**显示进度条*/
	private void showProgress(String message) {
		// An open dialog is reused and only its text changes, so repeated loads never stack
		// dialogs.
		if(progressDialog == null) {
			progressDialog = ProgressDialog.show(this, null, message); 
		} else{
			progressDialog.setMessage(message);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings  = new AppPreferences(this);
		int layoutId  = R.layout.activity_ya_chart;
		int theme = settings.getTheme();
		// Any theme other than the default selects the dark layout.
		if(theme != Constants.DEFAULT_THEME) layoutId = R.layout.activity_ya_chart_black;
		setContentView(layoutId);
		//获取参数
		Bundle bundle = getIntent().getExtras();
		stockType = bundle.getString("stockType");
		// The extras must include stockNumber, which is trimmed before it goes into the URL.
		stockNumber = bundle.getString("stockNumber").trim();
		stockName = bundle.getString("stockName");
		//设置股票名称
		((TextView) this.findViewById(R.id.tvChartTitle)).setText(stockName);
		int currentMode = settings.getChartMode();
		highlightButton(currentMode);

		//构建URL
		String url = buildChartUrl(currentMode, stockNumber);
		
		//启动异步更新线程
		chart = this.findViewById(R.id.chart);
		chart.setNoDataText("");//没有数据的时候显示的文本
		showProgress( stockName);//显示进度条
		// A new task is created for each load because an AsyncTask can run only once.
		chartTask = new ChartLoadTask(this, chart, this.getString(this.chartLabels[currentMode]), handler);
		chartTask.execute(url);
		
		//广告条
		if(adsEnabled) {
			adManager = new AdaptiveBanner(this);
			adManager.attach();
		}
	}
	
	@Override
	public void onDestroy() {
		if(adsEnabled) adManager.destroy();
		super.onDestroy();
		// Closing the dialog here keeps it from outliving the activity's window.
		dismissProgress();
	}
	
	@Override
    public void onPause(){  
		if(adsEnabled) adManager.pause();
		super.onPause(); 
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(adsEnabled) adManager.resume();
	}
	
	/** 按纽的回调*/
	public void setCharMode(View view) {
		showProgress(stockName);
		int id = view.getId();
		int len = buttonIds.length ;
		// A view id not found in buttonIds falls back to mode 2, the one-month range.
		int currentMode = 2;
		for(int cur = 0; cur < len ; cur++) {
			if(id ==  buttonIds[cur] ) {
				currentMode = cur;
				break;
			}
		}
		
		settings.saveChartMode(currentMode);
		highlightButton(currentMode);
		
		// Clearing first hides the old range's line while the new data loads.
		chart.clear();//清数据
		String url = buildChartUrl(currentMode, stockNumber);
		chartTask = new ChartLoadTask(this, chart, this.getString(this.chartLabels[currentMode]), handler);
		chartTask.execute(url);
	}
	
	/**静态Handler，弱引用避免内存泄漏*/
	private static class ChartHandler extends Handler {
		/**
		 * The weak reference lets the activity be collected while a message is pending;
		 * handleMessage then does nothing.
		 */
		private final WeakReference<ChartMainActivity> activityRef;
		
		public ChartHandler(ChartMainActivity activity) {
			activityRef = new WeakReference<ChartMainActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			ChartMainActivity activity = activityRef.get();
			if(activity == null) return;
			switch(msg.what) {
			  case 1:
			  case 2:
				  ChartMainActivity.dismissProgress();
				  break;
			}
		}
		
	}
}
