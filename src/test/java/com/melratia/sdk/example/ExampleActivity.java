/*
 * Shows the smallest integration: onCreate calls init once with the app key, sets a single button
 * that submits a 5 km run on each click, and then asks for the user ID.
 */
package com.melratia.sdk.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.melratia.sdk.MelraTia;

/**
 * A host app's screen: it signs the user up to the rewards network and logs a run for points.
 */
public class ExampleActivity extends Activity {
	public final MelraTia melraTia = new MelraTia();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// init comes before any other MelraTia call, so the button and getUserID use the
		// configured instance.
		melraTia.init(this, "example-app-key", "test_https");

		Button run = new Button(this);
		run.setText("Log a 5 km run");
		run.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				melraTia.submitAction(ExampleActivity.this, "run", 5, "km", false);
			}
		});
		setContentView(run);

		// Opens the sign-up dialog until the user has a key.
		melraTia.getUserID(this);
	}
}
