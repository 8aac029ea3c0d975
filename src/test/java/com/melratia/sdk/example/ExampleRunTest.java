/*
 * Runs the example activity under Robolectric. Creating it opens the dialog; the test types an
 * address into the form's child 6, presses the positive button and waits for a key. It then clicks
 * the run button and reads the popup message. The printed lines show each step, and the assertions
 * check the text and total: a value of 5 gives the stub's max(1, round(5)) = 5 points.
 */
package com.melratia.sdk.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melratia.sdk.Await;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import rewardsapi.RewardsApiStub;

/**
 * Runs the example app against the stub: sign up in the dialog, then log a run.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunTest {
	@Test
	public void signUpAndLogARun() throws Exception {
		RewardsApiStub stub = RewardsApiStub.start();
		try {
			final ExampleActivity activity = Robolectric.setupActivity(ExampleActivity.class);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			ViewGroup form = Await.signupForm(dialog);
			System.out.println("Dialog: " + ((TextView) form.getChildAt(1)).getText());
			((TextView) form.getChildAt(6)).setText("runner@example.com");
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Await.until(() -> activity.melraTia.hasSignedUp(activity));
			System.out.println("User key: " + activity.melraTia.getUser_key(activity));

			((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).performClick();
			// The run button is the content frame's only child, since setContentView received it
			// alone.
			Await.until(() -> Await.popup() != null);
			PopupWindow popup = Await.popup();
			TextView message = popup.getContentView().findViewById(1);
			System.out.println("Notification: " + message.getText());
			System.out.println("Total points: " + activity.melraTia.getTotalPoints(activity));

			assertNotNull(activity.melraTia.getUser_key(activity));
			assertEquals("You earned 5 points for run!", message.getText().toString());
			// The fresh user starts at 0, so this one run makes the total exactly 5.
			assertEquals(5, activity.melraTia.getTotalPoints(activity));
		} finally {
			stub.stop();
		}
	}
}
