/*
 * Loads a bitmap from a URL on an AsyncTask and shows it in an ImageView, keeping fetched files in
 * cache_dir. download starts the task. Its background step runs downloadBitmap, which asks the
 * server for changes since the cached file's modification time and rewrites the file on a 200
 * reply. It then decodes whatever file is on disk. onPostExecute hands the result to the view if
 * the view still exists.
 */
package com.melratia.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.cookie.DateUtils;

public final class Image {
	private static class BitmapDownloaderTask extends
			AsyncTask<String, Void, Bitmap> {
		/**
		 * A weak reference, so a pending download does not keep the view from being collected.
		 */
		private final WeakReference<ImageView> imageViewReference;
		private int _connection_timeout;
		private int _socket_timeout;
		private String _cache_dir;

		public BitmapDownloaderTask(ImageView imageView,
				int connection_timeout, int socket_timeout, String cache_dir) {
			imageViewReference = new WeakReference<ImageView>(imageView);
			_connection_timeout = connection_timeout;
			_socket_timeout = socket_timeout;
			_cache_dir = cache_dir;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			return downloadBitmap(params[0], _connection_timeout,
					_socket_timeout, _cache_dir);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A cancelled task sets a null bitmap, which clears the view's image.
			if (isCancelled()) {
				bitmap = null;
			}

			if (imageViewReference != null) {
				ImageView imageView = imageViewReference.get();
				if (imageView != null) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}
	}

	private Image() {
	}

	/**
	 * The number of files in cache_dir at which the oldest one is removed.
	 */
	private final static int MAX_CACHE_SIZE = 10;

	/**
	 * The bitmap reaches the view later, on the UI thread. Like any AsyncTask, execute must be
	 * called from the UI thread.
	 */
	public static void download(String url, ImageView imageView,
			int connection_timeout, int socket_timeout, String cache_dir) {
		BitmapDownloaderTask task = new BitmapDownloaderTask(imageView,
				connection_timeout, socket_timeout, cache_dir);
		task.execute(url);
	}

	private static Bitmap downloadBitmap(String url, int connection_timeout,
			int socket_timeout, String cache_dir) {
		final HttpClient client = Network.createHTTPClient(connection_timeout,
				socket_timeout);

		final HttpGet getRequest = new HttpGet(url);

		// The file is named by url.hashCode(), so URLs with equal hash codes share one file.
		String cachedFileName = cache_dir + "/" + url.hashCode();
		File cachedFile = new File(cachedFileName);
		// On a 304 reply the status is not 200, so nothing is written and the existing file is
		// decoded.
		if (cachedFile.exists()) {
			long date = cachedFile.lastModified();
			String lastModified = DateUtils.formatDate(new Date(date),
					"EEE, d MMM yyyy HH:mm:ss 'GMT'");
			getRequest.addHeader("If-Modified-Since", lastModified);
		}

		try {
			HttpResponse response = client.execute(getRequest);
			final int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				final HttpEntity entity = response.getEntity();
				if (entity != null) {
					InputStream inputStream = null;
					OutputStream out = null;
					try {
						File cache_dir_file = new File(cache_dir);
						long min_last_modified = Long.MAX_VALUE;
						long file_counter = 0;
						File min_last_modified_f = null;
						// Finds the least recently modified file. When the cache holds exactly
						// MAX_CACHE_SIZE files, that file is deleted before the new one is
						// written.
						for (File f : cache_dir_file.listFiles()) {
							if (f.lastModified() < min_last_modified) {
								min_last_modified = f.lastModified();
								min_last_modified_f = f;
							}
							file_counter++;
						}

						// The count includes this URL's own file when it exists. So refreshing it
						// in a full cache can delete that very file first.
						if (file_counter == MAX_CACHE_SIZE
								&& min_last_modified_f != null) {
							min_last_modified_f.delete();
						}

						inputStream = entity.getContent();
						// FileOutputStream truncates any earlier copy before the new bytes are
						// written.
						out = new FileOutputStream(cachedFile);
						int read = 0;
						byte[] bytes = new byte[1024];
						while ((read = inputStream.read(bytes)) != -1) {
							out.write(bytes, 0, read);
						}
						out.flush();
					} catch (IOException e) {
						// A partly written file is not kept, so the next request fetches it whole.
						cachedFile.delete();
						throw e;
					} finally {
						if (out != null) {
							out.close();
						}
						if (inputStream != null) {
							inputStream.close();
						}
						// Runs even when the IOException above is rethrown, so the entity's
						// content is always consumed.
						entity.consumeContent();
					}
				}
			}
		} catch (Exception e) {
			// Network, HTTP and IO failures are only printed here. The result still comes from the
			// decode below.
			e.printStackTrace();
		} finally {
			if (cachedFile != null) {
				// A return inside finally replaces any pending result. decodeFile gives null when
				// the file is missing or cannot be decoded.
				return BitmapFactory.decodeFile(cachedFile.getPath());
			}
		}
		return null;
	}
}
