package com.melratia.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point of the SDK. Keys, e-mail, timeouts, the send flag and the point total are kept in
 * the private "MelraTia" preferences file, so they survive restarts. base_url and last_points
 * belong only to this instance, and init sets them. Requests built before init therefore have no
 * base URL.
 */
public class MelraTia {
	private final static String PREF_FILE_NAME = "MelraTia";

	private static final String RESPONSE_SIGNUP_URL = "url";
	private static final String RESPONSE_SIGNUP_USER_KEY = "user_key";

	private String base_url = null;
	private int last_points = 0;

	/**
	 * Connection timeout in milliseconds. It is 1500 until set here or by the config that init
	 * fetches.
	 */
	public final int getConnection_timeout(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME,
				Context.MODE_PRIVATE);
		return prefs.getInt("connection_timeout", 1500);
	}

	/**
	 * commit writes synchronously, so the next request built in this process uses the new value.
	 */
	public final void setConnection_timeout(int connection_timeout,
			Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("connection_timeout", connection_timeout);
		editor.commit();
	}

	/**
	 * Socket read timeout in milliseconds. It is 2000 until changed.
	 */
	public final int getSocket_timeout(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME,
				Context.MODE_PRIVATE);
		return prefs.getInt("socket_timeout", 2000);
	}

	public final void setSocket_timeout(int socket_timeout, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("socket_timeout", socket_timeout);
		editor.commit();
	}

	/**
	 * Whether the SDK should submit data or not. If false, won't submit
	 * actions.
	 * 
	 * @return boolean
	 */
	private boolean isSend_data(Context context) {
		// Defaults to true, so actions are sent until the server config turns this off.
		SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME,
				Context.MODE_PRIVATE);
		return prefs.getBoolean("send_data", true);
	}

	private void setSend_data(boolean send_data, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("send_data", send_data);
		editor.commit();
	}

	private String getApp_key(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME,
				Context.MODE_PRIVATE);
		return prefs.getString("app_key", null);
	}

	private void setApp_key(String app_key, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("app_key", app_key);
		editor.commit();
	}

	private String getEmail(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME,
				Context.MODE_PRIVATE);
		// Null until getUserID has been called with a non-null email.
		return prefs.getString("email", null);
	}

	private void setEmail(String email, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("email", email);
		editor.commit();
	}
	
	/**
	 * Override this to specify a custom application behavior (eg. to manage
	 * different reminders).
	 * 
	 * @param context
	 *            the calling application's context
	 * @param action
	 *            the action to report
	 * @param extra
	 *            additional parameters
	 */
	public void onReminder(Context context, Action action,
			Map<String, String> extra) {
		// The action is not used here. This only opens the sign-up flow, and _getUserID returns at
		// once if a user key is already stored.
		_getUserID(context, null, true, extra);
	}

	public int getTotalPoints(Context context) {
		// This is the last available_points value saved from an action reply, or 0 before any such
		// reply.
		return this.getTotal_points(context);
	}

	private int getLast_points() {
		// Points earned by the latest successful action. init resets this to 0 and it is not
		// persisted.
		return last_points;
	}

	private void setLast_points(int last_points) {
		this.last_points = last_points;
	}

	private int getTotal_points(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME,
				Context.MODE_PRIVATE);
		return prefs.getInt("total_points", 0);
	}

	private void setTotal_points(int total_points, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("total_points", total_points);
		editor.commit();
	}

	public String getUser_key(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME,
				Context.MODE_PRIVATE);
		// A non-null key counts as signed up. It gates action submission and suppresses the
		// sign-up screen.
		return prefs.getString("user_key", null);
	}

	public void setUser_key(String user_key, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("user_key", user_key);
		editor.commit();
	}

	protected String getBase_url() {
		return base_url;
	}

	protected void setBase_url(String base_url) {
		this.base_url = base_url;
	}

	/**
	 * Submit a user to the server.
	 * 
	 * @param context
	 *            the calling application's context
	 * @param email
	 *            the user e-mail
	 * @param user_info
	 *            user information map
	 * @param is_reminder
	 *            whether this is a reminder (and should be silent) or not
	 */
	public void processSignUp(Context context, String email,
			Map<String, String> user_info, boolean is_reminder) {
		// Passes a fresh mutable map, because the full overload writes email and user_info into
		// extra.
		this.processSignUp(context, email, user_info, is_reminder,
				new HashMap<String, String>());
	}

	/**
	 * Initialize the SDK connection to the "api" environment.
	 * 
	 * @param context
	 *            the calling application's context
	 * @param app_key
	 *            the application key
	 */
	public final void init(final Context context, String app_key) {
		this.init(context, app_key, "api");
	}

	public final boolean hasSignedUp(Context context) {
		String user_key = getUser_key(context);
		// Only the local key is checked; the server is not contacted.
		if (user_key != null)
			return true;
		else
			return false;
	}

	public final boolean isRegistered(Context context) {
		return hasSignedUp(context);
	}

	/**
	 * Initialize the SDK connection given an environment.
	 * 
	 * @param context
	 *            the calling application's context
	 * @param app_key
	 *            the application key
	 * @param environment
	 *            the environment ("test_emulator", "test_https" or the
	 *            server subdomain, e.g. "api")
	 */
	public final void init(final Context context, String app_key,
			String environment) {
		this.setApp_key(app_key, context);

		// Any name other than the two test environments is used as a subdomain over HTTPS. For
		// example, "api" selects the api host.
		if ("test_emulator".equals(environment))
			this.setBase_url("http://10.0.2.2:4444");
		else if ("test_https".equals(environment))
			this.setBase_url("https://dev.rewards-api.example:21042");
		else
			this.setBase_url("https://" + environment + ".rewards-api.example");

		// Points from a previous session's last action are not carried over.
		this.setLast_points(0);

		// if local user_key is found, check for losing of sync between
		// client/server
		if (getUser_key(context) != null) {
			// HttpPostTask takes the URL first, then alternating name/value pairs. Here the only
			// pair is user_key.
			String[] string_params = new String[] {
					getBase_url() + "/1.0/user/get_config", "user_key",
					getUser_key(context) };

			// The config fetch is asynchronous. Timeouts and flags it returns only affect requests
			// started after it completes, and calls made right after init use the stored values.
			Network.HttpPostTask task = new Network.HttpPostTask(
					getConnection_timeout(context), getSocket_timeout(context)) {
				@Override
				public void onPostExecute(HttpResponse result) {
					// A null result means the request threw; the stored settings are kept.
					if (result == null)
						return;
					String result_string;
					try {
						StatusLine statusLine = result.getStatusLine();
						result_string = new String(
								EntityUtils.toByteArray(result.getEntity()),
								"UTF-8");
						// Only a 200 body is parsed as configuration; any other status leaves the
						// settings untouched.
						if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
							JSONObject json_data;
							try {
								// Settings are applied one at a time, in this order. A value of
								// the wrong type throws JSONException. Settings saved before it
								// stay saved, and later ones are left unchanged.
								json_data = new JSONObject(result_string);
								// Save settings
								if (json_data.has("send_data")) {
									setSend_data(
											json_data.getBoolean("send_data"),
											context);
								}
								if (json_data.has("user_key")) {
									setUser_key(
											json_data.getString("user_key"),
											context);
								}
								if (json_data.has("app_key")) {
									setApp_key(
											json_data.getString("app_key"),
											context);
								}
								if (json_data.has("connection_timeout")) {
									setConnection_timeout(
											json_data
													.getInt("connection_timeout"),
											context);
								}
								if (json_data.has("socket_timeout")) {
									setSocket_timeout(
											json_data.getInt("socket_timeout"),
											context);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			};
			task.execute(string_params);
		}
	}

	public final void getUserID(Context context) {
		getUserID(context, null, null);
	}

	public final void getUserID(Context context, String email) {
		getUserID(context, email, null);
	}

	public final void getUserID(Context context, Map<String, String> user_info) {
		getUserID(context, null, user_info);
	}

	public final void getUserID(Context context, String email,
			Map<String, String> user_info) {
		// A null email keeps the previously stored one.
		if (email != null)
			setEmail(email, context);
		_getUserID(context, user_info, false, null);
	}

	public final void getUserID(Context context, String email,
			Map<String, String> user_info, Map<String, String> extra) {
		if (email != null)
			setEmail(email, context);
		_getUserID(context, user_info, false, extra);
	}

	/**
	 * Helper method for onGetUserID business logic.
	 * 
	 * @param context
	 *            applicaton context
	 * @param user_info
	 *            user information map
	 * @param is_reminder
	 *            whether this is a reminder
	 * @param extra
	 *            extra information
	 */
	private void _getUserID(Context context, Map<String, String> user_info,
			boolean is_reminder, Map<String, String> extra) {
		// Already signed up: nothing is shown, so repeated calls do nothing.
		if (getUser_key(context) != null)
			return;

		// A caller's map is modified in place. device and app_key replace any entries with those
		// names.
		if (extra == null)
			extra = new HashMap<String, String>();
		extra.put("device", Utils.hashedUUID(context));
		extra.put("app_key", getApp_key(context));

		// The stored email is passed on, so one saved by an earlier call is reused when this call
		// gave none.
		onGetUserID(context, getEmail(context), user_info, is_reminder, extra);
	}

	/**
	 * Submit an action to the server and display the default notification on
	 * success.
	 * 
	 * @param context
	 *            the calling application's context
	 * @param action_type
	 *            the action type
	 */
	public void submitAction(Context context, String action_type) {
		// Defaults are value 1, unit "*" and not verified.
		submitAction(context, action_type, 1, "*", false);
	}

	public void submitAction(Context context, String action_type, double value,
			String measurement_unit, boolean is_verified) {
		_submitAction(context,
				new Action(action_type, value, measurement_unit, is_verified),
				null);
	}

	/**
	 * Submit an action to the server and display the default notification on
	 * success.
	 * 
	 * @param context
	 *            the calling application's context
	 * @param action
	 *            the action to report
	 */
	public void submitAction(Context context, final Action action) {
		_submitAction(context, action, null);
	}

	public void submitAction(Context context, final Action action,
			Map<String, String> extra) {
		_submitAction(context, action, extra);
	}

	/**
	 * Internal method implementing action submission business logic.
	 * 
	 * @param context
	 *            the calling application's context
	 * @param action
	 *            the action to report
	 * @param extra
	 *            additional parameters
	 */
	private void _submitAction(final Context context,
			final Action action, final Map<String, String> extra) {
		final String user_key = getUser_key(context);
		// Without a user key the action is not sent. It goes only to onReminder, which by default
		// just starts sign-up.
		if (user_key == null) {
			onReminder(context, action, extra);
			return;
		}

		// A server-controlled switch. When it is off, actions are discarded with no callback.
		if (isSend_data(context) == false) {
			return;
		}

		// Merge order sets precedence. Action fields override extra entries with the same name,
		// and user_key overrides both. The caller's map is copied, not changed.
		Map<String, String> post_params = new HashMap<String, String>();
		if (extra != null)
			post_params.putAll(extra);
		post_params.putAll(action.asMap());
		post_params.put("user_key", user_key);
		// Layout is the URL at index 0, then name/value pairs. For example, 6 entries need 13
		// slots.
		String[] string_params = new String[post_params.size() * 2 + 1];
		string_params[0] = getBase_url() + "/1.0/action/submit";
		int i = 1;
		for (Map.Entry<String, String> entry : post_params.entrySet()) {
			string_params[i] = entry.getKey();
			string_params[i + 1] = entry.getValue();
			i += 2;
		}

		Network.HttpPostTask task = new Network.HttpPostTask(
				getConnection_timeout(context), getSocket_timeout(context)) {
			@Override
			public void onPostExecute(HttpResponse result) {
				if (result == null) {
					// No response was received. This is reported as code 404 with "Generic Error".
					onActionSubmitDidFail(context, 404, "Generic Error",
							action, extra);
					return;
				}
				String result_string;
				try {
					StatusLine statusLine = result.getStatusLine();
					result_string = new String(
							EntityUtils.toByteArray(result.getEntity()), "UTF-8");
					if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
						JSONObject json_data = new JSONObject(result_string);
						// points is required on success. If it is missing, the JSONException is
						// only logged and no callback runs.
						String str_last_points = json_data.getString("points");
						setLast_points(Integer.parseInt(str_last_points));

						if (json_data.has("available_points")) {
							String str_total_points = json_data
									.getString("available_points");
							setTotal_points(
									Integer.parseInt(str_total_points), context);
						}
						// user_key override
						if (json_data.has("update")) {
							// The server may issue a replacement user key. It is saved here, so
							// later submissions send it.
							JSONObject json_update = json_data
									.getJSONObject("update");
							setUser_key(json_update.getString("user_key"),
									context);
						}
						String sponsor_icon_url = null;
						if (json_data.has("sponsor_icon")) {
							sponsor_icon_url = json_data
									.getString("sponsor_icon");
						}
						// message is required. show_notification defaults to true when absent.
						String message = json_data.getString("message");
						boolean show_notification = true;
						if (json_data.has("show_notification")) {
							show_notification = json_data
									.getBoolean("show_notification");
						}
						// The total comes from storage, so a reply without available_points
						// reports the previous total.
						onActionDidSubmit(context, getLast_points(),
								getTotal_points(context), message,
								sponsor_icon_url, show_notification);
					} else {
						// Error bodies need error.code as an integer string and error.text. If
						// either is missing, the exception is only logged and no failure callback
						// runs.
						JSONObject json_err = new JSONObject(result_string);
						JSONObject json_data = json_err.getJSONObject("error");
						String str_error_code = json_data.getString("code");
						String error_text = json_data.getString("text");
						onActionSubmitDidFail(context,
								Integer.parseInt(str_error_code), error_text,
								action, extra);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};

		task.execute(string_params);
	}

	/**
	 * Called back when a user has noticed some event
	 * 
	 * @param context
	 *            the calling application's context
	 * @param points_earned
	 *            points earned with the current action
	 * @param points_accumulated
	 *            total points stored in server side
	 * @param message
	 *            a message detailing the user action
	 * @param sponsor_icon_url
	 *            a URL pointing to an image icon
	 * @param show_notification
	 *            whether to display the notification or not
	 */
	public void onActionDidSubmit(Context context, int points_earned,
			final int points_accumulated, String message,
			String sponsor_icon_url, boolean show_notification) {
		// By default the screen appears only when the server allows it. Override to handle points
		// differently.
		if (show_notification)
			UI.showActionNotificationScreen(this, context, points_earned,
					points_accumulated, message, sponsor_icon_url);
	}

	/**
	 * Called back when a user has completed the sign up process (or has
	 * cancelled it).
	 * 
	 * @param context
	 *            the calling application's context
	 * @param email
	 *            the user e-mail
	 * @param user_info
	 *            user information map
	 * @param is_reminder
	 *            whether this is a reminder (and should be silent) or not
	 * @param extra
	 *            additional parameters
	 */
	public void onGetUserID(Context context, String email,
			Map<String, String> user_info, boolean is_reminder,
			Map<String, String> extra) {
		if (extra == null)
			extra = new HashMap<String, String>();
		// The four-argument overload passes null to the screen instead.
		UI.showSignupScreen(this, context, email, user_info, is_reminder, extra);
	}

	/**
	 * Called back when a user has completed the sign up process (or has
	 * cancelled it).
	 * 
	 * @param context
	 *            the calling application's context
	 * @param email
	 *            the user e-mail
	 * @param user_info
	 *            user information map
	 * @param is_reminder
	 *            whether this is a reminder (and should be silent) or not
	 */
	public void onGetUserID(Context context, String email,
			Map<String, String> user_info, boolean is_reminder) {
		UI.showSignupScreen(this, context, email, user_info, is_reminder, null);
	}

	/**
	 * Called back when a HTTP request fails during the sign up, reporting it to
	 * the user.
	 * 
	 * @param context
	 *            the calling application's context
	 * @param code
	 *            the HTTP error code
	 * @param message
	 *            the error message
	 */
	public void onHTTPError(Context context, int code, String message) {
		// Toasts are shown only for an Activity context. With any other context the error is
		// dropped silently.
		if (context == null)
			return;
		if (!(context instanceof Activity))
			return;

		int duration = Toast.LENGTH_SHORT;
		CharSequence text = "ERROR. HTTP code: " + code + "\nMessage: "
				+ message;

		Toast toast = Toast.makeText(context, text, duration);
		toast.show();
	}

	/**
	 * Called back when a submit action request fails
	 * 
	 * @param context
	 *            the calling application's context
	 * @param code
	 *            the HTTP error code
	 * @param message
	 *            the error message
	 * @param action
	 *            the action that was reported
	 * @param extra
	 *            additional parameters
	 */
	public void onActionSubmitDidFail(Context context, int code,
			String message, Action action, Map<String, String> extra) {
		// By default this reports the failure as a toast; the action and extra are not used.
		onHTTPError(context, code, message);
	}

	/**
	 * Called back when a HTTP request fails during the sign up, reporting it to
	 * the user.
	 * 
	 * @param context
	 *            the calling application's context
	 * @param code
	 *            the HTTP error code
	 * @param message
	 *            the error message
	 * @param email
	 *            the email that was used for sign up
	 * @param user_info
	 *            user information map
	 * @param is_reminder
	 *            whether this is a reminder (and should be silent) or not
	 * @param extra
	 *            additional parameters
	 */
	public void onGetUserIDDidFail(Context context, int code, String message,
			String email, Map<String, String> user_info, boolean is_reminder,
			Map<String, String> extra) {
		onHTTPError(context, code, message);
	}

	/**
	 * Called back when a HTTP request completes successfully during the sign up.
	 * 
	 * @param context
	 *            the calling application's context
	 * @param email
	 *            the email that was used for sign up
	 * @param user_info
	 *            user information map
	 * @param is_reminder
	 *            whether this is a reminder (and should be silent) or not
	 * @param extra
	 *            additional parameters
	 */
	public void onGetUserIDDidSucceed(Context context, String email,
			Map<String, String> user_info, boolean is_reminder,
			Map<String, String> extra) {
		// void
	}

	/**
	 * Called back when a user clicks on the action notification or the badge
	 * and the custom notification is shown.
	 * 
	 * @param context
	 *            the calling application's context
	 */
	public void onNotificationDidShow(Context context) {
		// void
	}

	/**
	 * Called back when a user clicks on the "See more" button (launches the
	 * activity).
	 * 
	 * @param context
	 *            the calling application's context
	 */
	public void onNotificationDidFullscreen(Context context) {
		// void
	}

	/**
	 * Submit a user to the server.
	 * 
	 * @param context
	 *            the calling application's context
	 * @param email
	 *            the user e-mail
	 * @param user_info
	 *            user information map
	 * @param is_reminder
	 *            whether this is a reminder (and should be silent) or not
	 * @param extra
	 *            additional parameters
	 */
	public void processSignUp(final Context context, final String email,
			final Map<String, String> user_info, final boolean is_reminder,
			final Map<String, String> extra) {
		// user_info is sent as a single JSON string under the user_info key. An entry that cannot
		// be put is skipped and the rest are kept.
		if (user_info != null) {
			JSONObject obj = new JSONObject();
			for (Map.Entry<String, String> e : user_info.entrySet()) {
				try {
					obj.put(e.getKey(), e.getValue());
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			extra.put("user_info", obj.toString());
		}

		// extra must be non-null and mutable. It is changed in place, and the callbacks receive it
		// with email and user_info added.
		extra.put("email", email);
		String[] string_params = new String[extra.size() * 2 + 1];
		// Same layout as action submission: URL first, then name/value pairs.
		string_params[0] = getBase_url() + "/1.0/user/get_id";
		int i = 1;
		for (Map.Entry<String, String> entry : extra.entrySet()) {
			string_params[i] = entry.getKey();
			string_params[i + 1] = entry.getValue();
			i += 2;
		}

		Network.HttpPostTask task = new Network.HttpPostTask(
				getConnection_timeout(context), getSocket_timeout(context)) {
			@Override
			public void onPostExecute(HttpResponse result) {

				try {
					if (result == null) {
						// No response was received. This is reported as code 404 with "Generic
						// Error", as on the action path.
						onGetUserIDDidFail(context, 404, "Generic Error",
								email, user_info, is_reminder, extra);
						return;
					}
					StatusLine statusLine = result.getStatusLine();
					String result_string = new String(
							EntityUtils.toByteArray(result.getEntity()), "UTF-8");
					// If ok, save the user_key
					if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
						JSONObject json_data = new JSONObject(result_string);
						// user_key is required on success. Saving it marks the user as signed up
						// before any browser is opened.
						setUser_key(json_data.getString(RESPONSE_SIGNUP_USER_KEY), context);
						if (json_data.has(RESPONSE_SIGNUP_URL)) {
							String url = json_data.getString(RESPONSE_SIGNUP_URL);
							// An optional url in the reply is opened with ACTION_VIEW before
							// onGetUserIDDidSucceed runs, in a new task unless context is an Activity.
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							if (!(context instanceof Activity))
								browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(browserIntent);
						}
						onGetUserIDDidSucceed(context, email, user_info,
								is_reminder, extra);
					} else {
						JSONObject json_err = new JSONObject(result_string);
						JSONObject json_data = json_err.getJSONObject("error");
						String str_error_code = json_data.getString("code");
						String error_text = json_data.getString("text");
						onGetUserIDDidFail(context,
								Integer.parseInt(str_error_code), error_text,
								email, user_info, is_reminder, extra);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		task.execute(string_params);
	}
}
