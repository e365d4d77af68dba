// Stand-in for MPAndroidChart's CandleEntry: an entry that carries one more value, the one its
// marker shows.
package c.a.a.a.d;

public class g extends j {

	private final float value;

	public g(float x, float y, float value) {
		super(x, y);
		this.value = value;
	}

	public float g() {
		return value;
	}
}
