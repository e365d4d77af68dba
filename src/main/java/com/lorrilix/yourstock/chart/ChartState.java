package com.lorrilix.yourstock.chart;

/**
 * 模块说明：
 *     走势图参数
 */
public class ChartState {
	
	// 当前选择的时间范围
	public static int selectedRange = 1;
	// 交易所时区
	public static String timeZone = "America/New_York";
	// 交易开始时间
	public static float tradingStart;
	// 交易结束时间
	public static float tradingEnd;
	// 图例中的日期文本
	public static String dateLabel = "";
}
