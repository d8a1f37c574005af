/*
 * Tests PalalsMananger's gateway password change, its upgrade check against an HTTP server, and
 * firmware upgrades downloaded from that server. The server is python3's http.server serving
 * stubs/upgrade-server, started once per JVM and cached in upgradeUrl. servedMd5 reads the md5
 * listed in the served version file, so the expectations follow whatever that file holds.
 */
package com.fenbevel.palals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;

public class PalalsManangerTest extends PalalsTestBase {
	private static final String SERVED = "stubs/upgrade-server";
	private static String upgradeUrl;

	/** the upgrade server stand-in: python3 -m http.server on loopback, one for the run */
	private static String upgradeServer() throws Exception {
		if (upgradeUrl == null) {
			// Port 0 lets the OS pick a free port. -u keeps the output unbuffered so the banner
			// naming that port can be read at once, and the shutdown hook ends the process when
			// the JVM exits.
			Process server = new ProcessBuilder("python3", "-u", "-m", "http.server", "0", "--bind", "127.0.0.1",
					"--directory", SERVED).redirectError(ProcessBuilder.Redirect.DISCARD).start();
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			String banner = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
			// The banner's "port N" supplies the port for the URL.
			Matcher port = Pattern.compile("port (\\d+)").matcher(banner);
			assertTrue(banner, port.find());
			upgradeUrl = "http://127.0.0.1:" + port.group(1) + "/download_palals/";
		}
		return upgradeUrl;
	}

	private static String servedMd5() throws Exception {
		return new JSONObject(new String(Files.readAllBytes(Paths.get(SERVED, "download_palals",
				FenbeVelConst.PALALS_UPGRADE_VERJSON)), "UTF-8")).getString("md5");
	}

	@Test
	public void changesTheGatewayPasswordForTheNextConnect() throws Exception {
		connectToGateway();
		PalalsMananger pm = new PalalsMananger(ctx);
		assertEquals(0, pm.modifyPassword("changed-secret", "6001"));
		reply("modifyPassword", "6001");
		cm.disConnectPalals();
		assertEquals(-1003, nextCode());
		assertStatusServerClosed(cm);

		cm.connectPalals(DID, PASSWORD, codes::add);
		assertEquals(1001, nextCode());
		// With the password changed, the original one is refused with -1002.
		assertEquals(-1002, nextCode());
		cm.disConnectPalals();
		assertEquals(-1003, nextCode());
		assertStatusServerClosed(cm);

		cm.connectPalals(DID, "changed-secret", codes::add);
		assertEquals(1001, nextCode());
		assertEquals(1000, nextCode());
		// Putting PASSWORD back matters because the gateway is shared by the whole run and other
		// tests connect with PASSWORD.
		assertEquals(0, pm.modifyPassword(PASSWORD, "6002"));
		reply("modifyPassword", "6002");
	}

	@Test
	public void checksTheUpgradeServerAndTellsItsFailures() throws Exception {
		BlockingQueue<String> results = new LinkedBlockingQueue<>();
		PalalsMananger.PalalsCheckCallBack cb = (status, info) -> results.add(status + " " + info);
		// UPGRADE_SERVER_URL is a shared static, so its value is saved here and restored in
		// finally.
		String setting = FenbeVelConst.UPGRADE_SERVER_URL;
		try {
			FenbeVelConst.UPGRADE_SERVER_URL = upgradeServer();
			new PalalsMananger(ctx).onCheckPalals(cb);
			String found = results.poll(WAIT_MILLIS, TimeUnit.MILLISECONDS);
			assertTrue(found, found.startsWith("1 "));
			JSONObject info = new JSONObject(found.substring(2));
			assertEquals("2.1.0", info.getString("version"));
			assertEquals(servedMd5(), info.getString("md5"));
			assertEquals(upgradeServer() + "palals.zip", info.getString("url"));

			// The port is bound and then released, leaving nothing listening on it, so the check
			// reports -1.
			try (ServerSocket s = new ServerSocket(0)) {
				FenbeVelConst.UPGRADE_SERVER_URL = "http://127.0.0.1:" + s.getLocalPort() + "/download_palals/";
			}
			new PalalsMananger(ctx).onCheckPalals(cb);
			assertTrue(results.poll(WAIT_MILLIS, TimeUnit.MILLISECONDS).startsWith("-1 "));

			ConnectivityManager connectivity = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			// With no active network the check reports -2.
			shadowOf(connectivity).setActiveNetworkInfo(null);
			new PalalsMananger(ctx).onCheckPalals(cb);
			assertTrue(results.poll(WAIT_MILLIS, TimeUnit.MILLISECONDS).startsWith("-2 "));
		} finally {
			FenbeVelConst.UPGRADE_SERVER_URL = setting;
		}
	}

	@Test
	public void theGatewayUpgradesOnlyFromAFileWhoseMd5Matches() throws Exception {
		connectToGateway();
		String url = upgradeServer() + FenbeVelConst.PALALS_UPGRADE_FIRMWARE;
		PalalsMananger pm = new PalalsMananger(ctx);
		// The served file's own md5 gives errcode "0". A different digest, as sent with 6102, must
		// give a nonzero errcode.
		assertEquals(0, pm.upgradeFirmWare(servedMd5(), url, "2.1.0", "6101"));
		assertEquals("{\"code\":0,\"method\":\"firmWareUpgrade\",\"callid\":\"6101\",\"result\":{\"errcode\":\"0\"}}",
				reply("firmWareUpgrade", "6101").toString());
		assertEquals(0, pm.upgradeFirmWare("0123456789abcdef0123456789abcdef", url, "2.1.0", "6102"));
		assertNotEquals("0", reply("firmWareUpgrade", "6102").getJSONObject("result").getString("errcode"));
	}
}
