/*
 * Checks NotifyMananger's four push channels against the gateway's subscribe token. Results
 * funnels every callback code into one queue, and Update lets one loop call each channel's update
 * method the same way. Once initial has saved the token under SUBSCRIBETOKEN in the sp_palals
 * preferences, enabling a channel must report 0 and store a nonzero value under its key. Disabling
 * it must report 0 and leave that key at 0. Without a connection, initial returns false and the
 * updates fail with the negative codes the second test lists.
 */
package com.fenbevel.palals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class NotifyManangerTest extends PalalsTestBase {
	/**
	 * Both bodies wrap enable inside a params object. YES turns a channel on and NO turns it off.
	 */
	static final String YES = "{\"params\":{\"enable\":\"yes\"}}";
	static final String NO = "{\"params\":{\"enable\":\"no\"}}";

	private final BlockingQueue<Integer> results = new LinkedBlockingQueue<>();

	/** one callback for the four channels: the code of onSuccess or onFailed */
	class Results implements NotifyMananger.onEmailCallBack, NotifyMananger.onVoipCallBack,
			NotifyMananger.onPalalsPushCallBack, NotifyMananger.onXinGeCallBack {
		public void onSuccess(int code) {
			results.add(code);
		}

		public void onFailed(int code) {
			results.add(code);
		}
	}

	interface Update {
		void run(NotifyMananger nm, String params, Results cb);
	}

	private int result() throws InterruptedException {
		Integer r = results.poll(WAIT_MILLIS, TimeUnit.MILLISECONDS);
		assertNotNull(r);
		return r;
	}

	private SharedPreferences prefs() {
		return ctx.getSharedPreferences("sp_palals", 0);
	}

	@Test
	public void subscribesAndUnsubscribesEachPushChannel() throws Exception {
		connectToGateway();
		NotifyMananger nm = new NotifyMananger();
		assertTrue(nm.initial(ctx, notify));
		assertEquals("0 " + gateway.getToken(), tokens.poll(WAIT_MILLIS, TimeUnit.MILLISECONDS));
		assertEquals(gateway.getToken(), prefs().getString("SUBSCRIBETOKEN", null));

		// ids[i] is the preference key written by updates[i], so the two arrays must stay in the
		// same order.
		String[] ids = {"EMAILID", "VOIPID", "MQTTID", "XINGEID"};
		Update[] updates = {(n, p, cb) -> n.updateMailPush(p, "owner@mail.example", cb),
				(n, p, cb) -> n.updateVoipPush(p, "+15550100", cb),
				(n, p, cb) -> n.updatePalalsPush(p, "a1b2c3d4e5f60718", cb),
				(n, p, cb) -> n.updateXGPush(p, "xg-device-token", cb)};
		for (int i = 0; i < ids.length; i++) {
			updates[i].run(nm, YES, new Results());
			assertEquals(ids[i], 0, result());
			assertNotEquals(ids[i], 0, prefs().getInt(ids[i], 0));
			updates[i].run(nm, NO, new Results());
			assertEquals(ids[i], 0, result());
			assertEquals(ids[i], 0, prefs().getInt(ids[i], 0));
		}
	}

	@Test
	public void refusesBadParamsAMissingTokenAndNothingToCancel() throws Exception {
		NotifyMananger nm = new NotifyMananger();
		assertFalse(nm.initial(ctx, notify));
		// enable given without the params wrapper is refused with -13.
		nm.updateMailPush("{\"enable\":\"yes\"}", "owner@mail.example", new Results());
		assertEquals(-13, result());
		nm.updateXGPush(YES, "xg-device-token", new Results());
		assertEquals(-2, result()); // iPN_Error_Invalid_Token: no token stored

		// With a token stored but nothing subscribed, disabling mail, VoIP or push gives -1, and
		// XG gives -6.
		prefs().edit().putString("SUBSCRIBETOKEN", "stored-token").commit();
		nm.updateMailPush(NO, "owner@mail.example", new Results());
		assertEquals(-1, result());
		nm.updateVoipPush(NO, "+15550100", new Results());
		assertEquals(-1, result());
		nm.updatePalalsPush(NO, "a1b2c3d4e5f60718", new Results());
		assertEquals(-1, result());
		nm.updateXGPush(NO, "xg-device-token", new Results());
		assertEquals(-6, result()); // iPN_Error_SubscriberID_NotExist
	}
}
