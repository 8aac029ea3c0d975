/*
 * Drives MelraTia end to end against the HTTPS stub inside Robolectric. Each test starts a fresh
 * stub and activity and calls init with test_https, then signs up, submits actions or opens the
 * dialog. It checks what reached the stub, the stored values, toasts, started intents and the
 * popup. The anonymous subclass counts the show and fullscreen callbacks so popup tests can see
 * when they fire. Background replies are awaited with Await.until, while checks that nothing was
 * sent rely on settle.
 */
package com.melratia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import rewardsapi.RewardsApiStub;

@RunWith(RobolectricTestRunner.class)
public class MelraTiaTest {
	private RewardsApiStub stub;
	private Activity activity;
	private int shown;
	private int fullscreen;
	/**
	 * The counters start at zero in every test because JUnit builds a new instance for each test
	 * method.
	 */
	private final MelraTia melraTia = new MelraTia() {
		@Override
		public void onNotificationDidShow(Context context) {
			shown++;
		}

		@Override
		public void onNotificationDidFullscreen(Context context) {
			fullscreen++;
		}
	};

	@Before
	public void setUp() throws Exception {
		// The stub binds the fixed port 21042, so it must be stopped in tearDown or the next
		// test's start fails to bind.
		stub = RewardsApiStub.start();
		activity = Robolectric.setupActivity(Activity.class);
		// One test calls init again to fetch new config, so the stub has to be listening before
		// any init.
		melraTia.init(activity, "app", "test_https");
	}

	@After
	public void tearDown() {
		stub.stop();
	}

	/** Signs up through processSignUp, as the dialog's button does, and returns the key. */
	private String signUp(String email) throws InterruptedException {
		return signUp(activity, email);
	}

	private String signUp(Context context, String email) throws InterruptedException {
		// app_key goes in extra because the stub refuses get_id without it, which
		// signUpErrorReachesOnGetUserIDDidFailAndItsToast relies on.
		Map<String, String> extra = new HashMap<String, String>();
		extra.put("app_key", "app");
		melraTia.processSignUp(context, email, null, false, extra);
		// The reply arrives asynchronously, so the key is read only after hasSignedUp turns true.
		Await.until(() -> melraTia.hasSignedUp(context));
		return melraTia.getUser_key(context);
	}

	/** Lets any request that was started finish, for the checks that nothing was sent. */
	private static void settle() throws InterruptedException {
		// A fixed pause rather than a condition, since there is no event to wait for when nothing
		// is meant to happen.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String dialogTitle() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Child 1 of the form column is the title.
		return ((TextView) Await.signupForm(dialog).getChildAt(1)).getText().toString();
	}

	private PopupWindow submitAndAwaitPopup() throws InterruptedException {
		melraTia.submitAction(activity, "swim", 2, "km", false);
		// Waits until the popup is showing, not merely created.
		Await.until(() -> Await.popup() != null && Await.popup().isShowing());
		return Await.popup();
	}

	@Test
	public void initPicksTheBaseUrl() {
		MelraTia other = new MelraTia();
		other.init(activity, "app", "test_emulator");
		// Each init call replaces the base URL, so one instance can be re-initialised with a
		// different setting.
		assertEquals("http://10.0.2.2:4444", other.getBase_url());
		other.init(activity, "app", "test_https");
		assertEquals("https://dev.rewards-api.example:21042", other.getBase_url());
		other.init(activity, "app");
		assertEquals("https://api.rewards-api.example", other.getBase_url());
	}

	@Test
	public void initAppliesTheConfigAndSendDataOffSendsNoAction() throws Exception {
		signUp("config@example.com");
		// get_config now returns these values; the second init fetches them for the signed-up
		// user, and socket_timeout reaching 4000 shows the reply was stored.
		stub.setConfig(false, 3000, 4000);
		melraTia.init(activity, "app", "test_https");
		Await.until(() -> melraTia.getSocket_timeout(activity) == 4000);
		assertEquals(3000, melraTia.getConnection_timeout(activity));

		// With send_data false, submitAction neither calls the stub nor opens a popup.
		melraTia.submitAction(activity, "run");
		settle();
		assertFalse(stub.requests.contains("/1.0/action/submit"));
		assertNull(Await.popup());
	}

	@Test
	public void signUpErrorReachesOnGetUserIDDidFailAndItsToast() throws Exception {
		// Without app_key the server refuses the request.
		melraTia.processSignUp(activity, "a@example.com", null, false);
		Await.until(() -> ShadowToast.getTextOfLatestToast() != null);
		// 400 and the message come from the stub's error object, whose code and text fields the
		// toast joins.
		assertEquals("ERROR. HTTP code: 400\nMessage: email and app_key are required",
				ShadowToast.getTextOfLatestToast());
		assertFalse(melraTia.hasSignedUp(activity));
	}

	@Test
	public void invalidAddressInTheDialogSendsNothing() throws Exception {
		melraTia.getUserID(activity);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) Await.signupForm(dialog).getChildAt(6)).setText("not an address");
		// Child 6 holds the address; the click must be refused locally, so the stub records no
		// request at all.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(stub.requests.isEmpty());
		assertFalse(melraTia.hasSignedUp(activity));
	}

	@Test
	public void noDialogWithAStoredKeyOrWithoutAnActivity() {
		// Called with the Application rather than an activity, no dialog appears even though no
		// key is stored yet.
		melraTia.getUserID(RuntimeEnvironment.getApplication(), "a@example.com");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// setUser_key stores a key without any request, so the next getUserID finds the user
		// known.
		melraTia.setUser_key("known", activity);
		melraTia.getUserID(activity);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void onlyANewUserGetsItsWelcomePageOpened() throws Exception {
		String key = signUp("new@example.com");
		// The stub returns a url only when it creates the user, and that url is opened with
		// ACTION_VIEW.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://m.perkloop.example/welcome/" + key, intent.getDataString());

		// Clearing the key and signing up with the same address reaches the existing user, so the
		// stub returns the same key and no url, and no activity starts.
		melraTia.setUser_key(null, activity);
		assertEquals(key, signUp("new@example.com"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void aWelcomePageOpenedFromTheApplicationStartsANewTask() throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		signUp(application, "app@example.com");
		Intent intent = shadowOf(application).getNextStartedActivity();
		// Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
		// is not an activity.
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void actionWithoutAKeyOpensTheReminderAndSendsNothing() throws Exception {
		melraTia.submitAction(activity, "run");
		// Without a key, submitAction opens the dialog with the reminder title instead of sending
		// the action.
		assertEquals("You could've earned rewards!", dialogTitle());
		settle();
		assertTrue(stub.requests.isEmpty());
	}

	@Test
	public void actionErrorReachesOnActionSubmitDidFailAndItsToast() throws Exception {
		// A key the stub never issued gets its 404 Unknown user_key reply.
		melraTia.setUser_key("unknown", activity);
		melraTia.submitAction(activity, "run");
		Await.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("ERROR. HTTP code: 404\nMessage: Unknown user_key",
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anUpdatedKeyIsStoredAndUsedByTheNextAction() throws Exception {
		// rotateKey makes the next submit reply carry update.user_key, which the first
		// submitAction must store.
		String newKey = stub.rotateKey(signUp("rotate@example.com"));
		melraTia.submitAction(activity, "run");
		Await.until(() -> newKey.equals(melraTia.getUser_key(activity)));
		melraTia.submitAction(activity, "run");
		// A total of 2 over two actions means both were accepted, so the second was sent with the
		// new key the stub now knows.
		Await.until(() -> melraTia.getTotalPoints(activity) == 2);
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void thePopupClosesAfterFiveSecondsAndCallsOnNotificationDidShow() throws Exception {
		signUp("popup@example.com");
		PopupWindow popup = submitAndAwaitPopup();
		// idleFor advances the looper clock: at 4900 ms the popup still shows and no callback has
		// fired, and the next 100 ms reach the 5 s dismissal.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
		assertTrue(popup.isShowing());
		assertEquals(0, shown);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertFalse(popup.isShowing());
		assertEquals(1, shown);
	}

	@Test
	public void aTouchOutsideTheCloseButtonOpensTheUsersPage() throws Exception {
		String key = signUp("touch@example.com");
		// Drains the welcome-page intent from sign-up so the checks below see only intents started
		// by touches.
		shadowOf(activity).getNextStartedActivity();

		touchPopup(true);
		assertNull(shadowOf(activity).getNextStartedActivity());
		// A touch on the close button closes the popup without opening a page or calling
		// onNotificationDidFullscreen.
		assertEquals(0, fullscreen);

		touchPopup(false);
		assertEquals("http://m.perkloop.example/user/" + key,
				shadowOf(activity).getNextStartedActivity().getDataString());
		assertEquals(1, fullscreen);
	}

	/** Shows a popup and touches it on its close button or at its left edge. */
	private void touchPopup(boolean onClose) throws InterruptedException {
		PopupWindow popup = submitAndAwaitPopup();
		View close = popup.getContentView().findViewById(5);
		// x = 1 is at the popup's left edge, away from the close button; y is the button's
		// vertical centre in both cases.
		int x = onClose ? close.getLeft() + close.getWidth() / 2 : 1;
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x,
				close.getTop() + close.getHeight() / 2, 0);
		popup.getContentView().getRootView().dispatchTouchEvent(event);
		// Only ACTION_DOWN is dispatched, so the popup must react to the down event alone.
		assertFalse(popup.isShowing());
	}
}
