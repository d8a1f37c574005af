/*
 * Drives RuleMananger through the whole life of one arm model against a connected gateway. Each
 * call must return 0 and is followed by reply with the same method name and call id. A second test
 * checks that removing or enabling an arm id that was never added leaves an empty string as the
 * next message.
 */
package com.fenbevel.palals;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RuleManangerTest extends PalalsTestBase {

	@Test
	public void managesAnArmModelAndItsSources() throws Exception {
		connectToGateway();
		RuleMananger rm = new RuleMananger();
		// The sensor added here provides the item id that the add and remove source calls use.
		String id = addSensor("Door", "5000");

		assertEquals(0, rm.addLinkArm("arm-night", "Night", "no", "5001"));
		reply("addLinkArm", "5001");
		assertEquals(0, rm.changeLinkArmName("arm-night", "Away", "no", "5002"));
		reply("changeLinkArmName", "5002");
		assertEquals(0, rm.setArmEnable("arm-night", "yes", "5003"));
		reply("setArmEnable", "5003");
		assertEquals(0, rm.addLinkSource("arm-night", id, "Door", "On", "Any", "ttyS0=433/7", "5004"));
		reply("addLinkSource", "5004");
		// The remove passes the same arm, item, name, action, value and address as the add before
		// it.
		assertEquals(0, rm.removeLinkSource("arm-night", id, "Door", "On", "Any", "ttyS0=433/7", "5005"));
		reply("removeLinkSource", "5005");
		assertEquals(0, rm.removeLinkArm("arm-night", "5006"));
		reply("removeLinkArm", "5006");
	}

	@Test
	public void anUnknownArmModelGivesTheListenerAnEmptyMessage() throws Exception {
		connectToGateway();
		RuleMananger rm = new RuleMananger();
		// Here the test reads nextMessage instead of calling reply, and expects an empty string
		// for an arm id that was never added.
		assertEquals(0, rm.removeLinkArm("arm-none", "5101"));
		assertEquals("", nextMessage());
		assertEquals(0, rm.setArmEnable("arm-none", "yes", "5102"));
		assertEquals("", nextMessage());
	}
}
