/*
 * Static helpers that write verbose logs under one tag and show short toasts through a single
 * reused Toast.
 */
package com.fenbevel.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ToolDebug {
	private static final String TAG = "StarxDebug";

	public static void toast(Context c, String msg) {
		showTextToast(c, msg);
	}

	/**
	 * With must false nothing is shown, letting callers switch a toast off by a flag.
	 */
	public static void toast(Context c, String msg, boolean must) {
		if (must) showTextToast(c, msg);
	}

	public static void toast(Context c, int resId) {
		showTextToast(c, c.getString(resId));
	}

	public static void toast(Context c, int resId, boolean must) {
		if (must) showTextToast(c, c.getString(resId));
	}

	/**
	 * Shared by all calls, so a new message replaces the text of the current toast instead of
	 * queuing another; built on the application context.
	 */
	private static Toast sToast = null;

	private static void showTextToast(Context c, String msg) {
		if (sToast == null) {
			sToast = Toast.makeText(c.getApplicationContext(), msg, Toast.LENGTH_SHORT);
		} else {
			sToast.setText(msg);
		}

		sToast.show();
	}

	public static void log(String info) {
		Log.v(TAG, info);
	}

	public static void log(Context c, int resId) {
		Log.v(TAG, c.getString(resId));
	}

	public static void printCurrentDataTime() {
		// Formats the current time with Chinese year, month and day markers.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		String str = formatter.format(curDate);
		log("current time is : " + str);
	}

	public static void printThreadId() {
		log("current thread id is :  " + Thread.currentThread().getId());
	}
}
