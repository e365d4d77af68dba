// Stand-in for MPAndroidChart's ILineDataSet: what the chart draws of a line data set.
package c.a.a.a.g.b;

import c.a.a.a.d.j;

import java.util.List;

public interface e {

	List<j> getEntries();

	int getColor();

	/** In dp. */
	float getLineWidth();
}
