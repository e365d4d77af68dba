// Stand-in for MPAndroidChart's Highlight: the highlighted point handed to a marker; it carries
// nothing here.
package c.a.a.a.f;

public class c_2 {
}
