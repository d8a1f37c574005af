/*
 * Exercises the Manager singleton through one DataDeliveryInterface that feeds status codes,
 * command results and alarm or firmware notices into the test's queues. Each command's result
 * comes tagged with a number, and arrived checks that number before returning the reply's result
 * object. A connect reports 1 then 0, and a wrong password reports 1, -2 and -4. A disconnect
 * reports -4 and must close the status server and shut down the scheduler. One test builds a
 * separate Manager through its private constructor to see a command answered before any connect.
 */
package com.fenbevel.palals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class ManagerTest extends PalalsTestBase {
	private final BlockingQueue<String> arrivals = new LinkedBlockingQueue<>();
	private final BlockingQueue<String> notices = new LinkedBlockingQueue<>();
	/**
	 * Shared by every test in this class, so each test that connects also disconnects it.
	 */
	private final Manager m = Manager.getInstance();

	@Before
	public void listen() {
		// Set before each test, replacing the previous test's interface so results land in this
		// instance's queues.
		Manager.setPlayInterface(new Manager.DataDeliveryInterface() {
			public void callBackConnectStatus(int status) {
				codes.add(status);
			}

			public void callBackMessageArrive(int what, String reply) {
				arrivals.add(what + " " + reply);
			}

			public void callBackArmingMessage(String action) {
				notices.add(action);
			}

			public void callBackFirmwareUpgrade(String action) {
				notices.add(action);
			}
		});
	}

	private void connect() throws Exception {
		m.connect(ctx, DID, gateway.getPassword());
		assertEquals(1, nextCode());
		assertEquals(0, nextCode());
		Thread.sleep(500); // Manager reports 0 before it subscribes
	}

	/** the result the gateway gave for the command that what names */
	private JSONObject arrived(int what) throws Exception {
		String a = arrivals.poll(WAIT_MILLIS, TimeUnit.MILLISECONDS);
		assertNotNull(a);
		// A message reads "<what> <reply json>", and the part before the first space must equal
		// what. For example, arrived(12) expects "12 {...}".
		assertEquals(a, String.valueOf(what), a.substring(0, a.indexOf(' ')));
		return new JSONObject(a.substring(a.indexOf(' ') + 1)).getJSONObject("result");
	}

	/** the scheduler that keeps the MQTT client connected */
	private ScheduledExecutorService scheduler() throws Exception {
		// Read by reflection because the field is private. It is fetched afresh each time because
		// the test compares the scheduler before and after a reconnect.
		Field f = Manager.class.getDeclaredField("scheduler");
		f.setAccessible(true);
		return (ScheduledExecutorService) f.get(m);
	}

	private JSONObject notice() throws Exception {
		String n = notices.poll(WAIT_MILLIS, TimeUnit.MILLISECONDS);
		assertNotNull(n);
		return new JSONObject(n);
	}

	@Test
	public void connectsRunsEachCommandAndDisconnects() throws Exception {
		connect();
		ScheduledExecutorService earlier = scheduler();
		// Calling the tunnel callback directly must report 0 again and, after a pause, leave the
		// earlier scheduler shut down.
		m.callBackP2PStatusChanged(7, 0); // the tunnel reports connected again
		assertEquals(0, nextCode());
		Thread.sleep(500);
		assertTrue(earlier.isShutdown());
		m.getDeviceJsonTree();
		assertNotNull(arrived(1).getJSONObject("JSW-all"));
		m.addItem("Gate", "YCF208MC-1527-433", "9");
		// The id the gateway gives the new item is reused by every later command in this test.
		String id = arrived(12).getString("id");
		m.modifyItem("YCF208MC-1527-433", "Front gate", "9", id);
		assertEquals(id, arrived(14).getString("id"));
		m.controlSlot(id, "ttyS0=433/9", "Close");
		assertEquals("please get return value with correct get method.", arrived(11).getString("error"));

		m.addArmModel("Home", "arm-legacy");
		assertEquals("success", arrived(16).getString("result"));
		m.modifyArmModel("Away", "arm-legacy");
		assertEquals("success", arrived(18).getString("result"));
		m.operateArmModel("arm-legacy", "yes");
		assertEquals("success", arrived(15).getString("result"));
		m.addLinkSource("arm-legacy", id, "Front gate", "ttyS0=433/9", "YCF208MC-1527-433");
		assertEquals("success", arrived(20).getString("result"));
		m.removeLinkSource("arm-legacy", id, "Front gate", "ttyS0=433/9", "YCF208MC-1527-433");
		assertEquals("success", arrived(19).getString("result"));
		m.removeArmModel("arm-legacy");
		assertEquals("success", arrived(17).getString("result"));

		gateway.fire(id);
		gateway.fire(id);
		// Ids are passed as ints here, so the gateway's id must parse as a number.
		m.getEventList(new int[] {Integer.parseInt(id)});
		long first = arrived(2).getJSONArray(id).getJSONObject(0).getLong("eventtime");
		// Relies on the two fires getting eventtimes exactly one apart, with the second one
		// higher.
		long second = first + 1;
		m.updateEventStatus(id, String.valueOf(first));
		assertEquals("success", arrived(21).getString("result"));
		// removeEvents takes the eventtimes as a JSON array string, for example "[42]".
		m.removeEvents(id, "[" + second + "]");
		assertEquals("success", arrived(22).getString("result"));
		m.removeItem(id, "ttyS0", "YCF208MC-1527-433", "Front gate", "ttyS0=433/9", "9", id);
		assertEquals(id, arrived(13).getString("id"));

		m.getPalalsIPNSubscribeToken();
		assertEquals(gateway.getToken(), arrived(3).getString("result"));
		// Setting the current password again leaves the gateway usable with it by later tests.
		m.setPalalsPassword(gateway.getPassword());
		assertEquals("OK", arrived(4).getString("gateway_pw_change"));

		m.disConnectPalals();
		assertEquals(-4, nextCode());
		assertStatusServerClosed(m);
		assertTrue(scheduler().isShutdown());
	}

	@Test
	public void aCommandBeforeAnyConnectIsAnsweredWithNull() throws Exception {
		// A new Manager rather than the shared one, so no tunnel exists and the result arrives as
		// "1 null".
		Constructor<Manager> c = Manager.class.getDeclaredConstructor();
		c.setAccessible(true);
		c.newInstance().getDeviceJsonTree(); // as at the app's start: no tunnel yet
		assertEquals("1 null", arrivals.poll(WAIT_MILLIS, TimeUnit.MILLISECONDS));
	}

	@Test
	public void wrongPasswordThenTheGatewaysAlarmAndUpgradeNotices() throws Exception {
		m.connect(ctx, DID, "not-the-password");
		assertEquals(1, nextCode());
		assertEquals(-2, nextCode());
		assertEquals(-4, nextCode());
		assertStatusServerClosed(m);

		connect();
		m.addItem("Hall PIR", "YCF100A-HW-05", "5");
		String id = arrived(12).getString("id");
		m.addArmModel("Night", "arm-notice");
		arrived(16);
		// Linking the sensor into arm-notice and arming it is what makes the later fire come back
		// as an alarm notice naming that arm and item.
		m.addLinkSource("arm-notice", id, "Hall PIR", "ttyS0=433/5", "YCF100A-HW-05");
		arrived(20);
		m.operateArmModel("arm-notice", "yes");
		arrived(15);
		gateway.fire(id);
		JSONObject alarm = notice();
		assertEquals("alarm", alarm.getString("type"));
		assertEquals("arm-notice", alarm.getString("armid"));
		assertEquals(id, alarm.getString("itemid"));

		// Sends the firmware-info command text over MQTT directly. The notice that follows must
		// carry type firmwareUpgrade and the version given here.
		m.request_command_mqtt(String.format(FenbeVelConst.PALALS_CMD_SEND_FIRMWARE_INFO, "8001", "2.1.0",
				"0123456789abcdef0123456789abcdef", "http://127.0.0.1:9/none/palals.zip"));
		JSONObject upgrade = notice();
		assertEquals("firmwareUpgrade", upgrade.getString("type"));
		assertEquals("2.1.0", upgrade.getString("version"));

		m.removeArmModel("arm-notice");
		arrived(17);
		m.disConnectPalals();
		assertEquals(-4, nextCode());
		assertStatusServerClosed(m);
	}
}
