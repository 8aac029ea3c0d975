package com.melratia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.widget.ImageView;

import java.io.File;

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
		File cached = new File(context.getCacheDir(), String.valueOf(url.hashCode()));
		RewardsApiStub stub = RewardsApiStub.start();
		try {
			final ImageView first = new ImageView(context);
			Image.download(url, first, 1500, 2000, context.getCacheDir().getAbsolutePath());
			Await.until(() -> first.getDrawable() != null);
			assertEquals(16, ((BitmapDrawable) first.getDrawable()).getBitmap().getWidth());
			assertTrue(cached.exists());
			long written = cached.lastModified();

			final ImageView second = new ImageView(context);
			Image.download(url, second, 1500, 2000, context.getCacheDir().getAbsolutePath());
			Await.until(() -> second.getDrawable() != null);
			assertEquals(16, ((BitmapDrawable) second.getDrawable()).getBitmap().getWidth());
			// A 304 leaves the cache file as it was.
			assertEquals(written, cached.lastModified());
			assertEquals(2, stub.requests.size());
		} finally {
			stub.stop();
		}
	}

	@Test
	public void hashedUUIDIsTheSha1OfAndroidIdOrTheFallback() {
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Utils.hashedUUID(context));
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, null);
		assertEquals("COULD_NOT_PROVIDE_ID", Utils.hashedUUID(context));
	}
}
