// Stand-in for MPAndroidChart's LineDataProvider: the chart, as a fill formatter is given it.
package c.a.a.a.g.a;

public interface d {
}
