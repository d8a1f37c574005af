/*
 * The README's example: it plays the app's part, under Robolectric (the Android host here), against
 * the gateway stand-in started by its own README command. Not in the default test run:
 *   mvn -q test -Dtest=PalalsExample -Dpalals.did=<DID> -Dpalals.password=<password>
 */
package com.fenbevel.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.fenbevel.palals.ConnectionManager;
import com.fenbevel.palals.MessageService;
import com.fenbevel.palals.SensorManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Status codes handed to connectPalals's listener, kept in arrival order for nextCode.
 */
@RunWith(RobolectricTestRunner.class)
public class PalalsExample {
	private final BlockingQueue<Integer> codes = new LinkedBlockingQueue<>();
	/**
	 * Replies from the all-in-one listener. Null messages never reach it, so a null from nextReply
	 * only means the wait ran out.
	 */
	private final BlockingQueue<String> replies = new LinkedBlockingQueue<>();

	@Test
	public void run() throws Exception {
		// the phone's part: a device id, and a main looper that runs
		Context ctx = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");

		// Registered before any command is sent, so each reply below lands in replies.
		MessageService.setMessageInOneInterface(message -> {
			if (message != null) {
				replies.add(message);
			}
		});
		ConnectionManager cm = new ConnectionManager(ctx);
		// The DID and password come from -Dpalals.did and -Dpalals.password, and are null when
		// those are unset.
		cm.connectPalals(System.getProperty("palals.did"), System.getProperty("palals.password"), codes::add);
		int code;
		// Reading continues while the code is 1001. A timeout gives 0, which also ends the loop.
		do {
			code = nextCode();
			System.out.println("connect status: " + code);
		} while (code == 1001);

		// Commands run only when the code is 1000. Any other code goes straight to the disconnect.
		if (code == 1000) {
			SensorManager sm = new SensorManager();
			sm.getDevicejsontree("101");
			System.out.println("tree: " + nextReply());
			sm.addItem("WSDeviceConfig", "JSW-all.Hall", "ttyS0", "{}", "Hall PIR", "YCF100A-HW-05", "On", "Any",
					"JSW-all", "ttyS0=433/5", "102");
			// Replies are taken in arrival order and not matched by callid. Each nextReply belongs
			// to the command just sent only because the commands are sent one at a time.
			String added = nextReply();
			System.out.println("added: " + added);
			// The id the gateway gave the new sensor, read from result.id, is the one controlItem
			// switches off.
			String id = new JSONObject(added).getJSONObject("result").getString("id");
			sm.controlItem(id, "Any", "Off", "ttyS0=433/5", "ttyS0", "YCF100A-HW-05", "103");
			System.out.println("controlled: " + nextReply());
			sm.getDevicejsontree("104");
			System.out.println("tree: " + nextReply());
		}
		cm.disConnectPalals();
		System.out.println("connect status: " + nextCode());
	}

	/**
	 * Up to 600 rounds of 50 ms, about 30 seconds. Each round first idles the main looper so work
	 * posted to it runs under Robolectric. Returns 0 when no code came.
	 */
	private int nextCode() throws InterruptedException {
		Integer code = null;
		for (int i = 0; code == null && i < 600; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			code = codes.poll(50, TimeUnit.MILLISECONDS);
		}
		return code == null ? 0 : code;
	}

	private String nextReply() throws InterruptedException {
		return replies.poll(30, TimeUnit.SECONDS);
	}
}
