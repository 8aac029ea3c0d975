package com.melratia.sdk;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * HTTP helpers built on the Apache HttpClient bundled with Android.
 */
public class Network {
	/**
	 * AsyncTask implementing asynchronous HTTP request
	 */
	public static class HttpPostTask extends AsyncTask<String, Void, HttpResponse> {
		/**
		 * Timeouts are in milliseconds and come from the stored preferences.
		 */
		int _connection_timeout;
		int _socket_timeout;

		public HttpPostTask(int connection_timeout, int socket_timeout) {
			_connection_timeout = connection_timeout;
			_socket_timeout = socket_timeout;
		}

		@Override
		protected HttpResponse doInBackground(String... params) {
			// params[0] is the URL and the rest alternate name, value. This returns null when
			// anything throws, and callers treat null as a failed request.
			HttpResponse result = null;
			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection
			// is established.
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					_connection_timeout);
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for
			// data.
			HttpConnectionParams.setSoTimeout(httpParameters, _socket_timeout);

			HttpClient client = new DefaultHttpClient(httpParameters);
			client.getParams().setParameter("http.useragent",
					"MelraTia Android SDK v1.0");

			HttpPost post = new HttpPost(params[0]);

			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

				// A trailing name without a value is ignored. For example, a length of 7 gives
				// pairs at 1, 3 and 5.
				for (int i = 1; i < params.length - 1; i += 2)
					nameValuePairs.add(new BasicNameValuePair(params[i],
							params[i + 1]));

				// The form body is URL-encoded as UTF-8.
				post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

				result = client.execute(post);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}
	}

	/**
	 * Used by Image for GET requests. Unlike HttpPostTask, it sets no user agent.
	 */
	public static HttpClient createHTTPClient(int connection_timeout,
			int socket_timeout) {
		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection
		// is established.
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				connection_timeout);
		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for
		// data.
		HttpConnectionParams.setSoTimeout(httpParameters, socket_timeout);

		return new DefaultHttpClient(httpParameters);
	}
}
