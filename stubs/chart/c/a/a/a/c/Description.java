// Stand-in for MPAndroidChart's chart description (its obfuscated build's name is not used by the
// app): only whether it is enabled.
package c.a.a.a.c;

public class Description {

	private boolean enabled = true;

	/** Sets whether the description is shown. */
	public void g(boolean enabled) {
		this.enabled = enabled;
	}
}
