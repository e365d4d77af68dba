// Stand-in for MPAndroidChart's ILineDataSet: what the chart draws of a line data set.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

import java.util.List;

public interface ILineDataSet {

	List<Entry> getEntries();

	int getColor();

	/** In dp. */
	float getLineWidth();
}
