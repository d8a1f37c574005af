/*
 * Runs commands with the all-in-one switch off and checks that each reply reaches the sensor,
 * event or gateway listener instead. Each reply is tagged with its listener's name and the command
 * number and carries the callid that was sent. It also checks that initial still saves the
 * subscribe token and that the all-in-one queue stays empty.
 */
package com.fenbevel.palals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

public class OldMessageFormatTest extends PalalsTestBase {
	private final BlockingQueue<String> replies = new LinkedBlockingQueue<>();

	/** the next "<listener> <what>" reply, whose callid must be callid */
	private JSONObject next(String listenerAndWhat, String callid) throws Exception {
		String r = replies.poll(WAIT_MILLIS, TimeUnit.MILLISECONDS);
		assertTrue(r, r != null && r.startsWith(listenerAndWhat + " "));
		// Skips the "<listener> <what> " prefix and parses the rest as the reply JSON.
		JSONObject reply = new JSONObject(r.substring(listenerAndWhat.length() + 1));
		assertEquals(callid, reply.getString("callid"));
		return reply.getJSONObject("result");
	}

	@Test
	public void repliesReachTheSensorEventAndPalalsListenersAndTheTokenIsSaved() throws Exception {
		MessageService.setSensorInterface((what, reply) -> replies.add("sensor " + what + " " + reply));
		MessageService.setEventInterface((what, reply) -> replies.add("event " + what + " " + reply));
		MessageService.setPalalsInterface((what, reply) -> replies.add("palals " + what + " " + reply));
		connectToGateway();
		// Switched off only after connecting, because the base class turns it on before every
		// test.
		FenbeVelConst.isAllMessageInOne = false;

		assertEquals(0, new SensorManager().getDevicejsontree("7001"));
		assertTrue(next("sensor 1", "7001").has("JSW-all"));
		assertEquals(0, new EventMananger().getEventListMultiple(new String[] {"1"}, "7002"));
		assertTrue(next("event 2", "7002").has("1"));
		assertEquals(0, new PalalsMananger(ctx).modifyPassword(gateway.getPassword(), "7003"));
		assertEquals("OK", next("palals 4", "7003").getString("gateway_pw_change"));

		assertTrue(new NotifyMananger().initial(ctx, notify));
		assertEquals("0 " + gateway.getToken(), tokens.poll(WAIT_MILLIS, TimeUnit.MILLISECONDS));
		assertEquals(gateway.getToken(), ctx.getSharedPreferences("sp_palals", 0).getString("SUBSCRIBETOKEN", null));
		assertTrue(messages.toString(), messages.isEmpty());
	}
}
