/*
 * Base for the gateway tests. Before each test it starts the shared gateway once, sets ANDROID_ID,
 * turns the all-in-one switch on and routes non-null messages into a queue. After each test it
 * disconnects the ConnectionManager that connect made, if any, and checks that its status server
 * closed. Codes, messages and notify results each go to their own queue, which the wait helpers
 * poll for up to WAIT_MILLIS before failing the test. reply picks out the message for one method
 * and callid and keeps the others in passedOver.
 */
package com.fenbevel.palals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.fenbevel.stubs.PalalsGateway;

import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The phone's part: ANDROID_ID set, the main looper idled while waiting, and the gateway stand-in
 * running (one for the whole run).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PalalsTestBase {
	static final String DID = "PALALS-000001-TEST";
	static final String PASSWORD = "gw-secret";
	/**
	 * The limit for each single wait: 20 seconds.
	 */
	static final long WAIT_MILLIS = 20000;
	/**
	 * Static, started on the first test and never stopped, so whatever a test leaves on the
	 * gateway, such as its password, carries into later tests.
	 */
	static PalalsGateway gateway;

	protected Context ctx;
	protected ConnectionManager cm;
	protected final BlockingQueue<Integer> codes = new LinkedBlockingQueue<>();
	protected final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
	/** what the notify listener was given: "<status> <token or message>" */
	protected final BlockingQueue<String> tokens = new LinkedBlockingQueue<>();
	protected final MessageService.NotifyInterface notify = new MessageService.NotifyInterface() {
		public void OnSuccess(int status, String token) {
			tokens.add(status + " " + token);
		}

		public void OnFailed(int status, String msg) {
			tokens.add(status + " " + msg);
		}
	};

	/** all-in-one messages passed over while waiting for another */
	protected final List<String> passedOver = new ArrayList<>();

	@Before
	public void setUpPhone() throws Exception {
		if (gateway == null) {
			gateway = new PalalsGateway(DID, PASSWORD);
			gateway.start();
		}
		ctx = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		// Reset before every test because OldMessageFormatTest turns it off.
		FenbeVelConst.isAllMessageInOne = true;
		MessageService.setMessageInOneInterface(m -> {
			if (m != null) {
				messages.add(m);
			}
		});
	}

	@After
	public void disconnect() throws Exception {
		// Only a manager made by connect is disconnected here. Tests that connect other managers
		// disconnect those themselves.
		if (cm != null) {
			cm.disConnectPalals();
			assertStatusServerClosed(cm);
			cm = null;
		}
	}

	protected void connect(String did, String password) {
		// A new manager for each connect, kept in cm so the after-test disconnect reaches it.
		cm = new ConnectionManager(ctx);
		cm.connectPalals(did, password, codes::add);
	}

	protected void connectToGateway() throws Exception {
		connect(DID, gateway.getPassword());
		assertEquals(1001, nextCode());
		assertEquals(1000, nextCode());
	}

	/** the next status code given to the listener, idling the main looper meanwhile */
	protected int nextCode() throws InterruptedException {
		long end = System.currentTimeMillis() + WAIT_MILLIS;
		while (System.currentTimeMillis() < end) {
			// Under Robolectric, work posted to the main looper runs only when the looper is
			// idled, so each 50 ms poll is preceded by an idle.
			shadowOf(Looper.getMainLooper()).idle();
			Integer code = codes.poll(50, TimeUnit.MILLISECONDS);
			if (code != null) {
				return code;
			}
		}
		fail("no status code");
		// Never reached after fail, but the compiler needs a return.
		return 0;
	}

	protected String nextMessage() throws InterruptedException {
		String m = messages.poll(WAIT_MILLIS, TimeUnit.MILLISECONDS);
		if (m == null) {
			fail("no message");
		}
		return m;
	}

	/** the all-in-one message for method and callid, which must have code 0 */
	protected JSONObject reply(String method, String callid) throws Exception {
		long end = System.currentTimeMillis() + WAIT_MILLIS;
		while (System.currentTimeMillis() < end) {
			String m = messages.poll(50, TimeUnit.MILLISECONDS);
			if (m == null) {
				continue;
			}
			// An empty message becomes an empty object, which matches no method.
			JSONObject o = m.isEmpty() ? new JSONObject() : new JSONObject(m);
			if (method.equals(o.optString("method")) && callid.equals(o.optString("callid"))) {
				assertEquals(m, 0, o.getInt("code"));
				return o;
			}
			// Messages for other commands are kept so a test can check that none slipped through.
			passedOver.add(m);
		}
		fail("no " + method + " reply for " + callid);
		return null;
	}

	/** fails unless the status server that manager started has closed its listener */
	protected static void assertStatusServerClosed(Object manager) throws Exception {
		// getDeclaredField looks only at the manager's own class, so ssPort must be declared there
		// and not inherited.
		Field f = manager.getClass().getDeclaredField("ssPort");
		f.setAccessible(true);
		int port = f.getInt(manager);
		long end = System.currentTimeMillis() + 2000;
		while (true) {
			// Binding the same loopback port succeeds only once the status server has released it.
			// The bind is retried every 50 ms for up to 2 seconds, after which the BindException
			// is rethrown.
			try (ServerSocket s = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
				return;
			} catch (BindException e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
				Thread.sleep(50);
			}
		}
	}

	/** adds a PIR sensor through SensorManager and returns the id the gateway gave it */
	protected String addSensor(String name, String callid) throws Exception {
		assertEquals(0, new SensorManager().addItem("WSDeviceConfig", "JSW-all." + name, "ttyS0", "{}", name,
				"YCF100A-HW-05", "On", "Any", "JSW-all", "ttyS0=433/7", callid));
		// The gateway's id comes from result.id of the addItem reply that carries the same callid.
		return reply("addItem", callid).getJSONObject("result").getString("id");
	}
}
