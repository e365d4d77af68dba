// Stand-in for MPAndroidChart's Entry: a point of a data set.
package c.a.a.a.d;

public class j {

	private final float x;
	private final float y;

	public j(float x, float y) {
		this.x = x;
		this.y = y;
	}

	/** The x value. */
	public float f() {
		return x;
	}

	/** The y value. */
	public float c() {
		return y;
	}
}
