/*
 * Runs PalalsMananger's LAN search with the phone's Wi-Fi address taken from search.phone.ip and
 * compares its one result to search.expect. It then binds the search's TCP listen port, read by
 * reflection from SEARCH_TCP_LISTEN_PORT. That bind throws unless the listener has been closed.
 */
package com.fenbevel.palals;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Broadcasts, so it runs only inside the phone's network namespace that stubs/lan-search.sh makes
 * (search.phone.ip: the phone's Wi-Fi address there; search.expect: the result it must give).
 */
@RunWith(RobolectricTestRunner.class)
public class PalalsSearchTest {

	@Test
	public void collectsTheGatewaysThatAnswerTheBroadcast() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		WifiInfo info = ShadowWifiInfo.newInstance();
		// The shadowed Wi-Fi connection info carries the address given in search.phone.ip.
		shadowOf(info).setInetAddress(InetAddress.getByName(System.getProperty("search.phone.ip")));
		shadowOf((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

		BlockingQueue<String> results = new LinkedBlockingQueue<>();
		PalalsMananger pm = new PalalsMananger(ctx);
		pm.search(results::add);
		// Waits up to 30 seconds. A null result then fails the comparison unless search.expect is
		// unset too.
		String result = results.poll(30, TimeUnit.SECONDS);
		System.out.println("search result: " + result);
		assertEquals(System.getProperty("search.expect"), result);

		Field port = PalalsMananger.class.getDeclaredField("SEARCH_TCP_LISTEN_PORT");
		port.setAccessible(true);
		new ServerSocket(port.getInt(pm)).close(); // the search's listener is closed
	}
}
