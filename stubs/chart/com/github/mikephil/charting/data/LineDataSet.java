// Stand-in for MPAndroidChart's LineDataSet: entries with a label and their drawing settings.
// Drawing reads the colour and the line width; the other settings are kept as given.
package com.github.mikephil.charting.data;

import android.graphics.DashPathEffect;

import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/**
 * Each setter stores its value as given. MPAndroidChart clamps a line width to 0 to 10 dp and
 * converts it to pixels; setLineWidth here keeps the raw dp value, and enableDashedLine only
 * records its three numbers without building a dash effect.
 */
public class LineDataSet implements ILineDataSet {

	private final List<Entry> entries;
	private final String label;
	private int color;
	private float lineWidth = 1f;
	private boolean drawIcons;
	private boolean drawValues;
	private boolean drawFilled;
	private boolean drawCircleHole;
	private float[] lineDash;
	private float[] highlightLineDash;
	private int circleColor;
	private int highLightColor;
	private int fillColor;
	private float circleRadius;
	private float formLineWidth;
	private float formSize;
	private float valueTextSize;
	private DashPathEffect formLineDashEffect;
	private IFillFormatter fillFormatter;

	public LineDataSet(List<Entry> entries, String label) {
		this.entries = entries;
		this.label = label;
	}

	@Override
	public List<Entry> getEntries() {
		return entries;
	}

	@Override
	public int getColor() {
		return color;
	}

	@Override
	public float getLineWidth() {
		return lineWidth;
	}

	public void setColor(int color) {
		this.color = color;
	}

	/** In dp. */
	public void setLineWidth(float lineWidth) {
		this.lineWidth = lineWidth;
	}

	public void setDrawIcons(boolean drawIcons) {
		this.drawIcons = drawIcons;
	}

	public void setDrawValues(boolean drawValues) {
		this.drawValues = drawValues;
	}

	public void setDrawFilled(boolean drawFilled) {
		this.drawFilled = drawFilled;
	}

	public void setDrawCircleHole(boolean drawCircleHole) {
		this.drawCircleHole = drawCircleHole;
	}

	public void enableDashedLine(float lineLength, float spaceLength, float phase) {
		lineDash = new float[] { lineLength, spaceLength, phase };
	}

	public void enableDashedHighlightLine(float lineLength, float spaceLength, float phase) {
		highlightLineDash = new float[] { lineLength, spaceLength, phase };
	}

	public void setCircleColor(int circleColor) {
		this.circleColor = circleColor;
	}

	public void setHighLightColor(int highLightColor) {
		this.highLightColor = highLightColor;
	}

	public void setFillColor(int fillColor) {
		this.fillColor = fillColor;
	}

	public void setCircleRadius(float circleRadius) {
		this.circleRadius = circleRadius;
	}

	public void setFormLineWidth(float formLineWidth) {
		this.formLineWidth = formLineWidth;
	}

	public void setFormSize(float formSize) {
		this.formSize = formSize;
	}

	public void setValueTextSize(float valueTextSize) {
		this.valueTextSize = valueTextSize;
	}

	public void setFormLineDashEffect(DashPathEffect formLineDashEffect) {
		this.formLineDashEffect = formLineDashEffect;
	}

	public void setFillFormatter(IFillFormatter fillFormatter) {
		this.fillFormatter = fillFormatter;
	}
}
