package com.lorrilix.yourstock;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Waits for the app's worker threads: runs what they posted to the main looper until the
 * condition holds, failing after 20 s.
 */
public final class TestSupport {

	private TestSupport() {
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void waitFor(BooleanSupplier condition) {
		// Wall-clock time is used because the app's workers are real threads that Robolectric's
		// clock does not drive.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Results the workers posted are delivered only when the main looper runs, so it runs
			// on each pass.
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			try {
				// The short sleep leaves the worker threads time to finish.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
