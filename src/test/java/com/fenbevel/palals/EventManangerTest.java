/*
 * Fires a sensor twice, marks the first event checked, removes the second through EventMananger,
 * then lists again and expects one event left, now checked. events sends getEventListMultiple for
 * a single sensor id and returns that id's array from the reply's result.
 */
package com.fenbevel.palals;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.junit.Test;

public class EventManangerTest extends PalalsTestBase {

	private JSONArray events(String id, String callid) throws Exception {
		assertEquals(0, new EventMananger().getEventListMultiple(new String[] {id}, callid));
		return reply("getEventListMultiple", callid).getJSONObject("result").getJSONArray(id);
	}

	@Test
	public void listsChecksAndRemovesTheEventsASensorRaised() throws Exception {
		connectToGateway();
		EventMananger em = new EventMananger();
		String id = addSensor("Window", "4001");
		gateway.fire(id);
		gateway.fire(id);
		JSONArray list = events(id, "4002");
		assertEquals(2, list.length());
		// eventtime is the value that picks out one event for updateEventCheckState and
		// removeEvent.
		int first = list.getJSONObject(0).getInt("eventtime");
		int second = list.getJSONObject(1).getInt("eventtime");
		assertEquals("no", list.getJSONObject(0).getString("checked"));

		assertEquals(0, em.updateEventCheckState(id, new int[] {first}, "4003"));
		reply("updateEventCheckState", "4003");
		assertEquals(0, em.removeEvent(id, new int[] {second}, "4004"));
		reply("removeEvent", "4004");

		list = events(id, "4005");
		assertEquals(1, list.length());
		assertEquals(first, list.getJSONObject(0).getInt("eventtime"));
		assertEquals("yes", list.getJSONObject(0).getString("checked"));
	}
}
