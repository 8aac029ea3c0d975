/*
 * Derives a device id by hashing the Android ID with SHA-1 and hex-encoding the 20-byte digest as
 * 40 lowercase characters; any caught failure returns a fixed fallback string instead.
 */
package com.melratia.sdk;

import android.content.Context;
import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {
	private Utils() { }
	public static String hashedUUID(Context context) {
		MessageDigest mda = null;
		try {
			mda = MessageDigest.getInstance("SHA-1");
			// A null ANDROID_ID makes getBytes throw NullPointerException, which is caught below
			// and leads to the fallback.
			byte[] data = mda.digest(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes("UTF-8"));
			// Hex-encode the digest so the same device always yields the same id
			StringBuilder hex = new StringBuilder();
			for (byte b : data) {
				// %02x keeps leading zeros, so byte 10 prints as "0a", and a negative byte such as
				// -1 prints as "ff".
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		// This line is reached only after a caught exception.
		return "COULD_NOT_PROVIDE_ID";
	}
}
