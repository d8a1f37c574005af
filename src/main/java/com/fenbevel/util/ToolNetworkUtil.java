/*
 * Network helpers: a connectivity check through ConnectivityManager, and a blocking HTTP GET that
 * returns the body as text. The GET allows 10 seconds for connecting and 10 for each read.
 */
package com.fenbevel.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ToolNetworkUtil {
	private static final int TIMEOUT_MILLIS = 10 * 1000;

	public static boolean isNetworkAvailable(Context c) {
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		// False when no network is active, and also when the active one is not connected.
		return info != null && info.isConnected();
	}

	/**
	 * Returns the body fetched from url as UTF-8 text. An answer other than 200 throws.
	 */
	public static String getContent(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT_MILLIS);
		conn.setReadTimeout(TIMEOUT_MILLIS);
		// The finally releases the connection after a full read and when an exception is thrown.
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			is.close();
			// Decoding once at the end keeps a multibyte UTF-8 character intact even when it
			// straddles two 4096-byte reads.
			return out.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
