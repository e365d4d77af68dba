// Stand-in for MPAndroidChart's ValueFormatter: the text shown for an axis value.
package c.a.a.a.e;

public interface e {

	String d(float value);
}
