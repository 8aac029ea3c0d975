/*
 * Runs Image.download against the HTTPS stub and against a one-shot raw socket server, checking
 * the file cache, the conditional second request and eviction, then checks Utils.hashedUUID with
 * and without an Android ID.
 */
package com.melratia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.widget.ImageView;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rewardsapi.RewardsApiStub;

/** Image.download and Utils.hashedUUID. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void downloadCachesTheImageAndShowsTheCacheAfterA304() throws Exception {
		String url = RewardsApiStub.BASE + "/sponsor.png";
		// The cache file is named by the decimal hashCode of the URL, so the test can find it on
		// its own.
		File cached = new File(context.getCacheDir(), String.valueOf(url.hashCode()));
		RewardsApiStub stub = RewardsApiStub.start();
		try {
			final ImageView first = new ImageView(context);
			Image.download(url, first, 1500, 2000, context.getCacheDir().getAbsolutePath());
			Await.until(() -> first.getDrawable() != null);
			// The stub's sponsor.png is 16 by 16, so a width of 16 shows the bitmap came from it.
			assertEquals(16, ((BitmapDrawable) first.getDrawable()).getBitmap().getWidth());
			assertTrue(cached.exists());
			long written = cached.lastModified();

			final ImageView second = new ImageView(context);
			Image.download(url, second, 1500, 2000, context.getCacheDir().getAbsolutePath());
			Await.until(() -> second.getDrawable() != null);
			// The stub answers 304 when If-Modified-Since is not older than its image, so this
			// bitmap can only come from the cached file.
			assertEquals(16, ((BitmapDrawable) second.getDrawable()).getBitmap().getWidth());
			// A 304 leaves the cache file as it was.
			assertEquals(written, cached.lastModified());
			// Two recorded paths: the second download still asked the server rather than trusting
			// the cache outright.
			assertEquals(2, stub.requests.size());
		} finally {
			stub.stop();
		}
	}

	@Test
	public void aFullCacheDropsItsOldestFileAndABrokenDownloadKeepsNoFile() throws Exception {
		File dir = new File(context.getCacheDir(), "full");
		dir.mkdirs();
		// Modification times one second apart make old0 the oldest and old9 the newest of the ten
		// files.
		for (int i = 0; i < 10; i++) {
			new File(dir, "old" + i).createNewFile();
			new File(dir, "old" + i).setLastModified(1000000000000L + i * 1000);
		}
		// Sends 5 of the 100 bytes that it announces, then stalls past the socket timeout.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket socket = server.accept()) {
					socket.getOutputStream().write(
							"HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n01234".getBytes("UTF-8"));
					Thread.sleep(2000);
				} catch (Exception e) {
					// the test has ended
				}
			}).start();
			String url = "http://localhost:" + server.getLocalPort() + "/a.png";
			final ImageView view = new ImageView(context);
			// The ColorDrawable marks the start state; the wait below ends once download has set
			// any other drawable, which tells the test the failed download is over.
			view.setImageDrawable(new ColorDrawable());
			Image.download(url, view, 1500, 300, dir.getAbsolutePath());
			Await.until(() -> !(view.getDrawable() instanceof ColorDrawable));
			// The oldest file was dropped even though the download then failed.
			assertFalse(new File(dir, "old0").exists());
			assertTrue(new File(dir, "old9").exists());
			// After 5 of the 100 announced bytes, no partial file is left under the URL's hash
			// name.
			assertFalse(new File(dir, String.valueOf(url.hashCode())).exists());
		}
	}

	@Test
	public void hashedUUIDIsTheSha1OfAndroidIdOrTheFallback() {
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Utils.hashedUUID(context));
		// With ANDROID_ID set to null, hashedUUID returns its fixed fallback string.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, null);
		assertEquals("COULD_NOT_PROVIDE_ID", Utils.hashedUUID(context));
	}
}
