// Stand-in for MPAndroidChart's Highlight: the highlighted point handed to a marker; it carries
// nothing here.
package com.github.mikephil.charting.highlight;

public class Highlight {
}
