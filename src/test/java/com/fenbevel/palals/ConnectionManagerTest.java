/*
 * Drives ConnectionManager against the gateway: a connect, a disconnect and a reconnect, then
 * three connects that fail. Each connect reports 1001 first and then its outcome. The outcome is
 * 1000 on success, -1001 for a DID the gateway was not created with, -1002 for a wrong password
 * and -1007 with the gateway stopped. Each disconnect reports -1003 and must close the status
 * server's listener.
 */
package com.fenbevel.palals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConnectionManagerTest extends PalalsTestBase {

	@Test
	public void connectsThroughTheTunnelDisconnectsAndConnectsAgain() throws Exception {
		connectToGateway();
		assertTrue(MessageService.getInstance().isConnected());

		cm.disConnectPalals();
		assertEquals(-1003, nextCode());
		assertFalse(MessageService.getInstance().isConnected());
		assertStatusServerClosed(cm);

		cm.connectPalals(DID, PASSWORD, codes::add);
		assertEquals(1001, nextCode());
		assertEquals(1000, nextCode());
		assertTrue(MessageService.getInstance().isConnected());
	}

	@Test
	public void refusesUnknownDidWrongPasswordAndAnOfflineGateway() throws Exception {
		connect("PALALS-999999-NONE", PASSWORD);
		assertEquals(1001, nextCode());
		assertEquals(-1001, nextCode());
		cm.disConnectPalals();
		assertEquals(-1003, nextCode());
		assertStatusServerClosed(cm);

		connect(DID, "not-the-password");
		assertEquals(1001, nextCode());
		assertEquals(-1002, nextCode());
		cm.disConnectPalals();
		assertEquals(-1003, nextCode());
		assertStatusServerClosed(cm);

		gateway.stop();
		try {
			connect(DID, PASSWORD);
			assertEquals(1001, nextCode());
			assertEquals(-1007, nextCode());
		} finally {
			gateway.start();
		}
	}
}
