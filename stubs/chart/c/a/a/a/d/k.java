// Stand-in for MPAndroidChart's LineData: the data sets of a line chart.
package c.a.a.a.d;

import c.a.a.a.g.b.e;

import java.util.List;

public class k {

	private final List<e> dataSets;

	public k(List<e> dataSets) {
		this.dataSets = dataSets;
	}

	public List<e> getDataSets() {
		return dataSets;
	}
}
