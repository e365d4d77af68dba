// Stand-in for MPAndroidChart's MPPointF: a point, such as a marker's offset.
package c.a.a.a.k;

public class d {

	public final float x;
	public final float y;

	public d(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
