/*
 * Exercises SensorManager against a connected gateway and reads items back through the device JSON
 * tree. An item is added, updated, controlled and removed, and a camera is added and renamed. Each
 * call must return 0, and its reply is checked by method name and call id. While the camera is
 * added, standard output is captured and Robolectric's ShadowLog is scanned to prove that the
 * camera password appears in neither.
 */
package com.fenbevel.palals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class SensorManagerTest extends PalalsTestBase {

	/**
	 * Requests the device tree under the given call id and returns the object under JSW-all in the
	 * reply's result, where each item is keyed by its id.
	 */
	private JSONObject tree(String callid) throws Exception {
		assertEquals(0, new SensorManager().getDevicejsontree(callid));
		return reply("devicejsontree", callid).getJSONObject("result").getJSONObject("JSW-all");
	}

	@Test
	public void readsAddsUpdatesControlsAndRemovesItems() throws Exception {
		connectToGateway();
		SensorManager sm = new SensorManager();
		String id = addSensor("PIR", "2001");
		// The new sensor is listed under the id that addSensor returned, with the name given to
		// it.
		assertEquals("PIR", tree("2002").getJSONObject(id).getString("name"));

		assertEquals(0, sm.updateItem(id, "{}", "ttyS0", "JSW-all.Hall", "YCF100A-HW-05", "Hall PIR", "On", "Any",
				"JSW-all", true, "ttyS0=433/7", "WSDeviceConfig", "2003"));
		assertEquals(id, reply("updateItem", "2003").getJSONObject("result").getString("id"));
		assertEquals(0, sm.controlItem(id, "Any", "Off", "ttyS0=433/7", "ttyS0", "YCF100A-HW-05", "2004"));
		reply("controlItem", "2004");

		// System.out is redirected only around addCamera and is restored in finally, so a failing
		// call cannot leave the buffer in place for later code.
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(printed, true));
		try {
			assertEquals(0, sm.addCamera("", "CAM-000123-ABCDE", "admin", "Porch", "cam-pw", "JSW-all.Porch", "p2p",
					"STARX-Camera-0001", "FenbevelP2P", true, "JSW-all", "{}", "2005"));
		} finally {
			System.setOut(out);
		}
		// The camera's id comes from the addItem reply, because addCamera itself returns only a
		// status number.
		String camera = reply("addItem", "2005").getJSONObject("result").getString("id");
		assertFalse(printed.toString(), printed.toString().contains("cam-pw"));
		for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
			assertFalse(log.msg, log.msg.contains("cam-pw"));
		}
		assertEquals(0, sm.updateCamera("", "CAM-000123-ABCDE", "admin", "Back porch", "cam-pw", "JSW-all.Porch",
				"p2p", "STARX-Camera-0001", "FenbevelP2P", true, "JSW-all", camera, "{}", "2006"));
		reply("updateItem", "2006");

		JSONObject items = tree("2007");
		assertEquals("Hall PIR", items.getJSONObject(id).getString("name"));
		// The Off value comes from the earlier controlItem call, so this shows that the control
		// reached the stored item.
		assertEquals("Off", items.getJSONObject(id).getString("value"));
		assertEquals("Back porch", items.getJSONObject(camera).getString("name"));
		assertEquals("CAM-000123-ABCDE", items.getJSONObject(camera).getString("did"));

		assertEquals(0, sm.removeItem(id, "ttyS0", "JSW-all.Hall", "YCF100A-HW-05", "Hall PIR", "JSW-all", true,
				"ttyS0=433/7", "WSDeviceConfig", id, "2008"));
		assertEquals(id, reply("removeItem", "2008").getJSONObject("result").getString("id"));
		// A fresh tree under a new call id must no longer contain the removed item.
		assertFalse(tree("2009").has(id));
	}
}
