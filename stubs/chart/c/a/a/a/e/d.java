// Stand-in for MPAndroidChart's fill formatter: where a filled line's fill ends.
package c.a.a.a.e;

public interface d {

	float a(c.a.a.a.g.b.e dataSet, c.a.a.a.g.a.d dataProvider);
}
