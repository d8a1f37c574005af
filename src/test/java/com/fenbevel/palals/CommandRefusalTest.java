/*
 * Checks that sensor, event, rule and gateway commands are refused with a status code and never
 * sent. Every call made before any connection must return -1001. Every call made after connecting
 * with one argument null must return -1003. A final accepted command then shows that none of the
 * refused ones reached the gateway.
 */
package com.fenbevel.palals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CommandRefusalTest extends PalalsTestBase {

	@Test
	public void nothingIsSentWhileNotConnectedOrWithAFieldMissing() throws Exception {
		SensorManager sm = new SensorManager();
		RuleMananger rm = new RuleMananger();
		PalalsMananger pm = new PalalsMananger(ctx);
		assertEquals(-1001, sm.getDevicejsontree("3001"));
		assertEquals(-1001, new EventMananger().getEventListMultiple(new String[] {"1"}, "3002"));
		assertEquals(-1001, rm.removeLinkArm("arm-a", "3003"));
		assertEquals(-1001, pm.modifyPassword("pw", "3004"));

		connectToGateway();
		assertEquals(-1003, sm.addItem("WSDeviceConfig", "JSW-all.X", "ttyS0", "{}", null, "YCF100A-HW-05", "On",
				"Any", "JSW-all", "ttyS0=433/1", "3005"));
		assertEquals(-1003, sm.updateItem("1", "{}", "ttyS0", "JSW-all.X", "YCF100A-HW-05", "X", "On", "Any",
				"JSW-all", null, "ttyS0=433/1", "WSDeviceConfig", "3006"));
		assertEquals(-1003, sm.removeItem(null, "ttyS0", "JSW-all.X", "YCF100A-HW-05", "X", "JSW-all", true,
				"ttyS0=433/1", "WSDeviceConfig", "1", "3007"));
		assertEquals(-1003, sm.controlItem("1", "Any", null, "ttyS0=433/1", "ttyS0", "YCF100A-HW-05", "3008"));
		assertEquals(-1003, rm.addLinkArm("arm-a", null, "no", "3009"));
		assertEquals(-1003, rm.changeLinkArmName("arm-a", "Away", null, "3010"));
		assertEquals(-1003, pm.modifyPassword(null, "3011"));

		// the gateway answers in order, so any refused command sent would have been answered first
		assertEquals(0, sm.getDevicejsontree("3012"));
		reply("devicejsontree", "3012");
		// passedOver holds every message skipped while waiting for the 3012 answer, so any refused
		// command that went out would show up here.
		assertTrue(passedOver.toString(), passedOver.isEmpty());
	}
}
