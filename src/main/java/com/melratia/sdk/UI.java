/*
 * Builds and shows the SDK's screens in code, without layout files: a scrollable signup dialog
 * that checks a typed email before handing it to the parent's processSignUp, and a popup at the
 * bottom of the screen that shows a message and a sponsor image. Both show methods return quietly
 * unless the context is an Activity. Both fetch their images through Image.download, using the
 * parent's connection and socket timeouts and the app cache directory. The popup closes after a
 * delay set by timerDelayRemoveDialog, which then reports onNotificationDidShow, or sooner on any
 * touch, which may open the user's page through startBrowser.
 */
package com.melratia.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UI {	
	private static final Pattern EMAIL_ADDRESS_PATTERN =
			Pattern.compile(
					"[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
							"\\@" +
							"[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
							"(" +
							"\\." +
							"[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
							")+"
					);
	/**
	 * matches() needs the whole string to fit the pattern, so a leading or trailing space makes
	 * the check fail.
	 */
	private static boolean checkEmail(String email) {
		return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
	}
	/**
	 * Only the positive button can trigger a signup, while "Not Now" just closes the dialog;
	 * is_reminder picks the title and is passed on unchanged to processSignUp.
	 */
	public static void showSignupScreen(final MelraTia parent, final Context context, final String email, final Map<String, String> user_info, boolean is_reminder, final Map<String, String> extra) {
		// Any Context that is not an Activity is ignored with no feedback, since the dialog needs
		// an Activity window.
		if (!(context instanceof Activity)) {
			return;
		}
		final AutoCompleteTextView input = new AutoCompleteTextView(context);
		// The known email, which may be null, is the only autocomplete suggestion.
		final String[] Emails = { email };
		// One LayoutParams object is shared by every text view and by the input, so changing it
		// changes the margins of all of them.
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		llp.setMargins(5, 10, 5, 5);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line, Emails);					
		input.setAdapter(adapter);
		input.setHint("user@domain.com");
		input.setLayoutParams(llp);
		TextView TextTitle = new TextView(context);
		TextTitle.setText(is_reminder ? "You could've earned rewards!" : "Apply to Join PerkLoop");
		TextTitle.setTypeface(null, Typeface.BOLD);
		TextTitle.setTextSize(20);
		TextTitle.setLayoutParams(llp);
		TextTitle.setGravity(Gravity.CENTER);
		TextTitle.setTextColor(Color.WHITE);
		TextView TextDesc = new TextView(context);
		TextDesc.setText("PerkLoop is an exclusive, invite-only reward network where you earn real-life rewards and cash for doing and logging healthy activities on mobile health apps like this one.");
		TextDesc.setTextSize(16);
		TextDesc.setLayoutParams(llp);
		TextDesc.setGravity(Gravity.CENTER);
		TextDesc.setTextColor(Color.WHITE);
		TextView TextMore = new TextView(context);
		TextMore.setText("Learn more here:\n m.perkloop.example");
		TextMore.setTextSize(16);
		TextMore.setLayoutParams(llp);
		TextMore.setGravity(Gravity.CENTER);
		// The link spans are added first, and setMovementMethod then makes them respond to taps.
		addLink(TextMore, "m.perkloop.example", "http://m.perkloop.example");
		TextMore.setMovementMethod(LinkMovementMethod.getInstance());
		TextMore.setClickable(true);
		TextMore.setTextColor(Color.WHITE);
		TextView TextSignup = new TextView(context);
		TextSignup.setText("Sign up with your email address:");
		TextSignup.setTextSize(16);
		TextSignup.setTypeface(null, Typeface.BOLD);
		TextSignup.setLayoutParams(llp);
		TextSignup.setGravity(Gravity.CENTER);
		TextSignup.setTextColor(Color.WHITE);
		TextView TextTOS = new TextView(context);
		TextTOS.setText("* By submitting your email, your accept terms and conditions");
		TextTOS.setTextSize(10);
		TextTOS.setLayoutParams(llp);
		TextTOS.setGravity(Gravity.CENTER);
		addLink(TextTOS, "terms and conditions", "http://m.perkloop.example/TOS");
		TextTOS.setMovementMethod(LinkMovementMethod.getInstance());
		TextTOS.setClickable(true);
		TextTOS.setTextColor(Color.WHITE);
		ImageView bmImage = new ImageView(context);
		// The logo view is handed to Image.download with the parent's connection and socket
		// timeouts and the cache directory path.
		Image.download("http://imgs.perkloop.example/logo/perkloop/normal", bmImage, parent.getConnection_timeout(context), parent.getSocket_timeout(context), context.getCacheDir().getAbsolutePath());
		LinearLayout dialogLayout = new LinearLayout(context);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		dialogLayout.addView(bmImage);
		dialogLayout.addView(TextTitle);
		dialogLayout.addView(TextDesc);
		dialogLayout.addView(TextMore);
		dialogLayout.addView(TextSignup);
		dialogLayout.addView(TextTOS);
		dialogLayout.addView(input);
		dialogLayout.setBackgroundColor(Color.BLUE);
		// The ScrollView lets the whole stack, the input included, be scrolled into view on short
		// screens.
		ScrollView scrollView = new ScrollView(context);
		scrollView.addView(dialogLayout);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder
		.setView(scrollView)
		.setNegativeButton("Not Now", null)
		.setPositiveButton("Join PerkLoop", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String new_email = input.getText().toString();
				// An invalid address only returns from the handler. The AlertDialog positive
				// button still closes the dialog, so the signup is dropped with no message.
				if (!checkEmail(new_email)) {
					return;
				}
				if (email != null && !email.equals(new_email)) {
				    new_email += "," + email;
				}
				parent.processSignUp(context, new_email, user_info, is_reminder, extra);
			}
		});
		AlertDialog dialog = builder.create();		
		dialog.show();
		// getButton gives the button only once the dialog is shown, which is why styling follows
		// show(); the null check covers a dialog without that button.
		Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		if (b != null) {
			b.setBackgroundColor(Color.argb(255, 0, 100, 0));
			b.setTextColor(Color.WHITE);
			b.setPressed(false);
		}
	}
	/**
	 * Each match of patternToMatch in the text becomes a link. The filter ignores the matched text
	 * and returns link, so every match points to the same target. The string is compiled as a
	 * regex, so a dot in it matches any character.
	 */
	public static void addLink(TextView textView, String patternToMatch, final String link) {
		Linkify.TransformFilter filter = new Linkify.TransformFilter() {
			public String transformUrl(final Matcher match, String url) {
				return link;
			}
		};
		Linkify.addLinks(textView, Pattern.compile(patternToMatch), null, null, filter);
	}
	public static void showActionNotificationScreen(final MelraTia parent, final Context context, int points_earned, int points_accumulated, String message, String sponsor_icon_url) {
		if (!(context instanceof Activity)) {
			return;
		}
		final PopupWindow popUp = new PopupWindow(context);
		RelativeLayout layout = new RelativeLayout(context);
		ImageView aImage = new ImageView(context);
		Image.download("http://imgs.perkloop.example/sdk/A/normal", aImage, parent.getConnection_timeout(context), parent.getSocket_timeout(context), context.getCacheDir().getAbsolutePath());
		// The fixed ids 1, 2, 3 and 5 let RelativeLayout rules such as RIGHT_OF and BELOW refer to
		// sibling views, so they must stay distinct within this layout.
		aImage.setId(3);
		aImage.setPadding(5,0,5,0);
		RelativeLayout.LayoutParams lpaImage = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lpaImage.addRule(RelativeLayout.CENTER_VERTICAL);
		layout.addView(aImage, lpaImage);
		final ImageView xImage = new ImageView(context);
		// The close icon is read from a classpath resource beside this class. The stream is closed
		// right after decoding, and a null stream skips the close.
		InputStream in = UI.class.getResourceAsStream("resources/x_button_close.png");
		xImage.setImageBitmap(BitmapFactory.decodeStream(in));
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		xImage.setId(5);
		RelativeLayout.LayoutParams lpX = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lpX.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layout.addView(xImage, lpX);
		TextView tv = new TextView(context);
		tv.setGravity(Gravity.LEFT);
		tv.setText(message);
		tv.setId(1);
		tv.setTextColor(Color.WHITE);
		RelativeLayout.LayoutParams lTv = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The message text is placed between the left icon and the close image.
		lTv.addRule(RelativeLayout.RIGHT_OF, aImage.getId());
		lTv.addRule(RelativeLayout.LEFT_OF, xImage.getId());
		layout.addView(tv, lTv);
		ImageView bmImage = new ImageView(context);
		Image.download(sponsor_icon_url, bmImage, parent.getConnection_timeout(context), parent.getSocket_timeout(context), context.getCacheDir().getAbsolutePath());
		bmImage.setId(2);
		bmImage.setPadding(0,5,0,5);
		RelativeLayout.LayoutParams lBmImage = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lBmImage.addRule(RelativeLayout.BELOW, tv.getId());
		lBmImage.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layout.addView(bmImage, lBmImage);
		popUp.setContentView(layout);
		popUp.showAtLocation(layout, Gravity.BOTTOM, 0, 0);
		popUp.setWindowLayoutMode(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		popUp.update(0, 0, 1, 1);
		// The timer is scheduled whatever the user does, so onNotificationDidShow is still
		// reported after a touch has already dismissed the popup.
		timerDelayRemoveDialog(parent, 5000, context, popUp);
		popUp.setTouchInterceptor(new View.OnTouchListener() {          
			public boolean onTouch(View v, MotionEvent ev) {
				// A touch outside the close button opens the user's page in the browser
				Rect xImageBounds = new Rect();
				xImage.getHitRect(xImageBounds);
				if(!xImageBounds.contains((int)ev.getX(), (int)ev.getY())) {
					startBrowser(context, parent.getUser_key(context));
					parent.onNotificationDidFullscreen(context);
				}
				// Any touch, on the close image or not, dismisses the popup, and returning false
				// leaves the event unconsumed.
				popUp.dismiss();
				return false;
			}
		});
	}
	public static void startBrowser(Context context, String user_key) {
		// The user key is appended to the address as it is. If no app can handle ACTION_VIEW,
		// startActivity throws ActivityNotFoundException.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.perkloop.example/user/" + user_key));
		context.startActivity(browserIntent);
	}
	public static void timerDelayRemoveDialog(final MelraTia parent, long time, final Context context, final PopupWindow d) {
		// new Handler() binds to the calling thread's Looper, so the caller must be on a thread
		// with one, usually the main thread. The runnable runs there after time milliseconds.
		new Handler().postDelayed(new Runnable() {
			public void run() { 
				if (d != null) {
					// The try block lets onNotificationDidShow still run if dismissing fails.
					try {
						d.dismiss();
					} catch (Exception e) { 
						e.printStackTrace(); 
					}
				}
				if (context != null) {
					parent.onNotificationDidShow(context);
				}
			}
		}, time);
	}
}
