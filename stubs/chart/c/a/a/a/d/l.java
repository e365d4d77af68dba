// Stand-in for MPAndroidChart's LineDataSet: entries with a label and their drawing settings.
// Drawing reads the colour set by n0 and the width set by E0; the other settings are kept as given.
package c.a.a.a.d;

import android.graphics.DashPathEffect;

import c.a.a.a.e.d;
import c.a.a.a.g.b.e;

import java.util.List;

public class l implements e {

	private final List<j> entries;
	private final String label;
	private int color;
	private float lineWidth = 1f;
	private boolean o0;
	private boolean p0;
	private boolean C0;
	private boolean J0;
	private float[] F0;
	private float[] B0;
	private int H0;
	private int A0;
	private int D0;
	private float I0;
	private float r0;
	private float s0;
	private float t0;
	private DashPathEffect q0;
	private d K0;

	public l(List<j> entries, String label) {
		this.entries = entries;
		this.label = label;
	}

	@Override
	public List<j> getEntries() {
		return entries;
	}

	@Override
	public int getColor() {
		return color;
	}

	@Override
	public float getLineWidth() {
		return lineWidth;
	}

	/** The line colour. */
	public void n0(int color) {
		this.color = color;
	}

	/** The line width in dp. */
	public void E0(float lineWidth) {
		this.lineWidth = lineWidth;
	}

	public void o0(boolean o0) {
		this.o0 = o0;
	}

	public void p0(boolean p0) {
		this.p0 = p0;
	}

	public void C0(boolean C0) {
		this.C0 = C0;
	}

	public void J0(boolean J0) {
		this.J0 = J0;
	}

	public void F0(float a, float b, float c) {
		F0 = new float[] { a, b, c };
	}

	public void B0(float a, float b, float c) {
		B0 = new float[] { a, b, c };
	}

	public void H0(int H0) {
		this.H0 = H0;
	}

	public void A0(int A0) {
		this.A0 = A0;
	}

	public void D0(int D0) {
		this.D0 = D0;
	}

	public void I0(float I0) {
		this.I0 = I0;
	}

	public void r0(float r0) {
		this.r0 = r0;
	}

	public void s0(float s0) {
		this.s0 = s0;
	}

	public void t0(float t0) {
		this.t0 = t0;
	}

	public void q0(DashPathEffect q0) {
		this.q0 = q0;
	}

	public void K0(d K0) {
		this.K0 = K0;
	}
}
