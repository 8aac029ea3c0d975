/*
 * Tests call until after they start SDK work. It alternates real sleeps with idling the main
 * looper, while the other two helpers only read what the SDK has already put on screen.
 */
package com.melratia.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.ScrollView;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Test helpers: wait for AsyncTask replies, and reach the sign-up dialog's views. */
public final class Await {
	private Await() {
	}

	/** Idles the main looper, where AsyncTask replies arrive, until the condition holds (5 s at most). */
	public static void until(BooleanSupplier condition) throws InterruptedException {
		// 250 rounds of 20 ms give the 5 s ceiling; each round sleeps first so work off the main
		// thread can advance, then idles the looper so anything that work posted runs.
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// One last check, so a condition that turned true on the final idle still passes.
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** The dialog's column: logo, title, description, link, prompt, terms, address field. */
	public static ViewGroup signupForm(AlertDialog dialog) {
		return (ViewGroup) ((ScrollView) shadowOf(dialog).getView()).getChildAt(0);
	}

	/** The latest popup that the SDK opened, or null. */
	public static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}
}
