/*
 * Stand-in for the Palals gateway, a device that can't be had here.
 *
 * It answers the P2P agent stand-in's logins (stubs/p2pagent) at PALALS_GATEWAY ("host:port",
 * default 127.0.0.1:32108) and carries its tunnels on; runs the MQTT broker the library talks to
 * (Moquette, 127.0.0.1:1883, user admin/password); answers each command published on
 * fenbevel/cc/app/in on fenbevel/cc/app/out from the items, events and arm models it holds; pushes
 * the alarm and firmwareUpgrade notices; and answers a LAN search on UDP 12000.
 *
 * Start: PalalsGateway <DID> <password>. Each item id typed at its console fires that sensor.
 */
package com.fenbevel.stubs;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PalalsGateway {
	static final String TOPIC_IN = "fenbevel/cc/app/in";
	static final String TOPIC_OUT = "fenbevel/cc/app/out";
	static final String MQTT_HOST = "127.0.0.1";
	static final int MQTT_PORT = 1883;
	static final int SEARCH_PORT = 12000;
	static final String ROOT = "JSW-all";
	/** the one error text MessageService.jointControlItem takes as success */
	static final String CONTROL_DONE = "please get return value with correct get method.";
	/** p2p statuses of a refused login, as ConnectionManager names them */
	static final int WRONG_DID = 3;
	static final int WRONG_PWD = 4;

	private final String did;
	private volatile String password;
	private final String token = UUID.randomUUID().toString().replace("-", "");
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();

	private final JSONObject items = new JSONObject();
	private final Map<String, List<JSONObject>> events = new HashMap<>();
	private final JSONObject arms = new JSONObject();
	private int nextItemId = 1;
	private long lastEventTime = 0;

	private Server broker;
	private ServerSocket loginSocket;
	private DatagramSocket searchSocket;

	public PalalsGateway(String did, String password) {
		this.did = did;
		this.password = password;
	}

	public String getPassword() {
		return password;
	}

	public String getToken() {
		return token;
	}

	public synchronized void start() throws IOException {
		Properties p = new Properties();
		p.setProperty("host", MQTT_HOST);
		p.setProperty("port", String.valueOf(MQTT_PORT));
		p.setProperty("allow_anonymous", "false");
		p.setProperty("persistence_enabled", "false");
		p.setProperty("telemetry_enabled", "false");
		broker = new Server();
		broker.startServer(new MemoryConfig(p), Collections.singletonList(new CommandHandler()), null,
				(clientId, user, pw) -> "admin".equals(user) && pw != null
						&& "password".equals(new String(pw, StandardCharsets.UTF_8)), null);

		String address = System.getenv("PALALS_GATEWAY");
		if (address == null || address.isEmpty()) {
			address = "127.0.0.1:32108";
		}
		int colon = address.lastIndexOf(':');
		loginSocket = new ServerSocket(Integer.parseInt(address.substring(colon + 1)), 50,
				InetAddress.getByName(address.substring(0, colon)));
		searchSocket = new DatagramSocket(SEARCH_PORT);
		final ServerSocket logins = loginSocket;
		final DatagramSocket searches = searchSocket;
		new Thread(() -> serveLogins(logins), "gateway-logins").start();
		new Thread(() -> serveSearches(searches), "gateway-search").start();
	}

	/** Like switching the device off: no login, search or MQTT client is answered any more. */
	public synchronized void stop() {
		try {
			loginSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		searchSocket.close();
		broker.stopServer();
		sessions.clear();
	}

	// ---------------------------------------------------------------- P2P logins and tunnels

	private void serveLogins(ServerSocket server) {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				new Thread(() -> serveP2P(s), "gateway-p2p").start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private void serveP2P(Socket s) {
		try {
			InputStream in = s.getInputStream();
			String kind = readLine(in);
			if ("LOGIN".equals(kind)) {
				String d = readLine(in);
				String pw = readLine(in);
				String answer;
				if (!did.equals(d)) {
					answer = "ERR " + WRONG_DID;
				} else if (!password.equals(pw)) {
					answer = "ERR " + WRONG_PWD;
				} else {
					String session = UUID.randomUUID().toString();
					sessions.add(session);
					answer = "OK " + session;
				}
				s.getOutputStream().write((answer + "\n").getBytes(StandardCharsets.UTF_8));
				s.close();
			} else if ("OPEN".equals(kind) && sessions.contains(readLine(in))) {
				String host = readLine(in);
				Socket target = new Socket(host, Integer.parseInt(readLine(in)));
				// closed at once: no loopback port left in TIME_WAIT where the library's random
				// ports (50000-59999, inside the ephemeral range) could fall
				target.setSoLinger(true, 0);
				new Thread(() -> pump(in, target, s), "gateway-tunnel").start();
				pump(target.getInputStream(), s, target);
			} else {
				s.close();
			}
		} catch (IOException | RuntimeException e) {
			closeQuietly(s);
		}
	}

	/** reads one line byte by byte, so that nothing past it is taken from the stream */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != '\n') {
			if (c == -1) {
				throw new IOException("connection closed");
			}
			line.write(c);
		}
		return line.toString("UTF-8");
	}

	private static void pump(InputStream from, Socket to, Socket other) {
		byte[] buf = new byte[16384];
		try {
			OutputStream out = to.getOutputStream();
			int n;
			while ((n = from.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
		} catch (IOException e) {
			// either side closed
		}
		closeQuietly(to);
		closeQuietly(other);
	}

	private static void closeQuietly(Socket s) {
		try {
			s.close();
		} catch (IOException e) {
			// already closed
		}
	}

	// ---------------------------------------------------------------- LAN search

	private void serveSearches(DatagramSocket socket) {
		byte[] buf = new byte[256];
		while (!socket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				socket.receive(packet);
				// "search_palals:<phone ip>:<tcp port>"
				String[] f = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).split(":");
				if (f.length == 3 && "search_palals".equals(f[0])) {
					try (Socket s = new Socket(f[1], Integer.parseInt(f[2]))) {
						String me = s.getLocalAddress().getHostAddress();
						s.getOutputStream().write((did + "," + me + "," + password).getBytes(StandardCharsets.UTF_8));
					}
				}
			} catch (IOException | RuntimeException e) {
				if (!socket.isClosed()) {
					e.printStackTrace();
				}
			}
		}
	}

	// ---------------------------------------------------------------- MQTT commands

	class CommandHandler extends AbstractInterceptHandler {
		@Override
		public String getID() {
			return "palals-gateway";
		}

		@Override
		public void onPublish(InterceptPublishMessage msg) {
			String text = msg.getPayload().toString(StandardCharsets.UTF_8);
			super.onPublish(msg); // releases the payload
			if (TOPIC_IN.equals(msg.getTopicName())) {
				onCommand(text);
			}
		}

		@Override
		public void onSessionLoopError(Throwable error) {
			error.printStackTrace();
		}
	}

	private void onCommand(String text) {
		try {
			JSONObject req = new JSONObject(text);
			String method = req.optString("method");
			Object callid = req.opt("callid");
			JSONObject param = req.optJSONObject("param");
			if (param == null) {
				param = new JSONObject();
			}
			if ("firmWareUpgrade".equals(method)) {
				final JSONObject upgrade = param;
				new Thread(() -> upgradeFirmware(callid, upgrade), "gateway-upgrade").start();
				return;
			}
			JSONObject result = answer(method, param);
			if (result != null) {
				reply(method, callid, result);
			}
		} catch (JSONException e) {
			System.out.println("gateway: ignored " + text + " (" + e.getMessage() + ")");
		}
	}

	private void reply(String method, Object callid, JSONObject result) throws JSONException {
		publish(new JSONObject().put("method", method).put("callid", callid).put("result", result));
	}

	/**
	 * At QoS 0: Moquette 0.17 now and then releases a QoS 1 message twice when its PUBACK comes,
	 * and the exception ends the session loop that then never answers that client id's CONNECT.
	 */
	private void publish(JSONObject message) {
		broker.internalPublish(MqttMessageBuilders.publish().topicName(TOPIC_OUT).retained(false)
				.qos(MqttQoS.AT_MOST_ONCE)
				.payload(Unpooled.copiedBuffer(message.toString().getBytes(StandardCharsets.UTF_8))).build(),
				"palals-gateway");
	}

	/** the result of a command, computed from what the gateway holds; null for a method it lacks */
	synchronized JSONObject answer(String method, JSONObject param) throws JSONException {
		switch (method) {
		case "devicejsontree":
			return new JSONObject().put(ROOT, new JSONObject(items.toString()));
		case "addItem": {
			String id = String.valueOf(nextItemId++);
			JSONObject item = new JSONObject(param.toString());
			item.put("id", id);
			items.put(id, item);
			return new JSONObject().put("id", id);
		}
		case "updateItem": {
			String id = param.optString("child");
			JSONObject item = items.optJSONObject(id);
			if (item == null) {
				return error("no such item");
			}
			for (Iterator<String> k = param.keys(); k.hasNext();) {
				String key = k.next();
				if (!key.equals("child")) {
					item.put(key, param.get(key));
				}
			}
			return new JSONObject().put("id", id);
		}
		case "removeItem": {
			String id = param.optString("id");
			if (items.remove(id) == null) {
				return error("no such item");
			}
			events.remove(id);
			return new JSONObject().put("id", id);
		}
		case "controlItem": {
			JSONObject item = items.optJSONObject(param.optString("id"));
			if (item == null) {
				return error("no such item");
			}
			item.put("action", param.optString("action"));
			item.put("value", param.optString("value"));
			return error(CONTROL_DONE);
		}
		case "modifyPassword":
			password = param.getString("gateway_password");
			return new JSONObject().put("gateway_pw_change", "OK");
		case "getEventListMultiple": {
			JSONArray ids = param.getJSONArray("eventids");
			JSONObject result = new JSONObject();
			for (int i = 0; i < ids.length(); i++) {
				List<JSONObject> list = events.get(ids.getString(i));
				result.put(ids.getString(i), new JSONArray(list == null ? new ArrayList<>() : list));
			}
			return result;
		}
		case "updateEventCheckState":
			return editEvents(param, false);
		case "removeEvent":
			return editEvents(param, true);
		case "addLinkArm": {
			String id = param.getString("id");
			if (arms.has(id)) {
				return result("arm exists");
			}
			arms.put(id, new JSONObject().put("id", id).put("name", param.optString("name"))
					.put("enable", param.optString("enable")).put("source", new JSONObject()));
			return result("success");
		}
		case "changeLinkArmName": {
			JSONObject arm = arms.optJSONObject(param.optString("id"));
			if (arm == null) {
				return result("no such arm");
			}
			arm.put("name", param.getString("name"));
			return result("success");
		}
		case "setArmEnable": {
			// {"<arm id>":"<enable>"}
			for (Iterator<String> k = param.keys(); k.hasNext();) {
				if (!arms.has(k.next())) {
					return result("no such arm");
				}
			}
			for (Iterator<String> k = param.keys(); k.hasNext();) {
				String id = k.next();
				arms.getJSONObject(id).put("enable", param.getString(id));
			}
			return result("success");
		}
		case "removeLinkArm":
			return result(arms.remove(param.optString("id")) == null ? "no such arm" : "success");
		case "addLinkSource":
		case "removeLinkSource": {
			JSONObject arm = arms.optJSONObject(param.optString("id"));
			if (arm == null) {
				return result("no such arm");
			}
			JSONObject sources = arm.getJSONObject("source");
			JSONObject given = param.getJSONObject("source");
			for (Iterator<String> k = given.keys(); k.hasNext();) {
				String itemId = k.next();
				if (method.equals("addLinkSource")) {
					sources.put(itemId, given.get(itemId));
				} else if (sources.remove(itemId) == null) {
					return result("no such source");
				}
			}
			return result("success");
		}
		case "getEventScribeToken":
			return result(token);
		default:
			return null;
		}
	}

	private JSONObject editEvents(JSONObject param, boolean remove) throws JSONException {
		List<JSONObject> list = events.get(param.optString("itemid"));
		if (list == null) {
			return result("no such item");
		}
		// an array of times, or one time
		Object given = param.get("eventtime");
		List<Long> times = new ArrayList<>();
		if (given instanceof JSONArray) {
			for (int i = 0; i < ((JSONArray) given).length(); i++) {
				times.add(((JSONArray) given).getLong(i));
			}
		} else {
			times.add(Long.parseLong(given.toString()));
		}
		boolean found = false;
		for (Iterator<JSONObject> e = list.iterator(); e.hasNext();) {
			JSONObject event = e.next();
			if (times.contains(event.getLong("eventtime"))) {
				found = true;
				if (remove) {
					e.remove();
				} else {
					event.put("checked", "yes");
				}
			}
		}
		return result(found ? "success" : "no such event");
	}

	private static JSONObject result(String value) throws JSONException {
		return new JSONObject().put("result", value);
	}

	private static JSONObject error(String value) throws JSONException {
		return new JSONObject().put("error", value);
	}

	/** fetches the firmware, compares its md5, answers with errcode and pushes the notice */
	private void upgradeFirmware(Object callid, JSONObject param) {
		String errcode;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(param.getString("url")).openConnection();
			MessageDigest md = MessageDigest.getInstance("MD5");
			try (InputStream in = conn.getInputStream()) {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					md.update(buf, 0, n);
				}
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : md.digest()) {
				hex.append(String.format("%02x", b));
			}
			errcode = hex.toString().equalsIgnoreCase(param.optString("md5")) ? "0" : "1";
		} catch (Exception e) {
			errcode = "2";
		}
		try {
			reply("firmWareUpgrade", callid, new JSONObject().put("errcode", errcode));
			publish(new JSONObject().put("type", "firmwareUpgrade").put("version", param.optString("version"))
					.put("errcode", errcode));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A sensor fires: the gateway records an event for the item, and an alarm notice for each
	 * enabled arm model the item is a source of. False when there is no such item.
	 */
	public synchronized boolean fire(String itemId) throws JSONException {
		JSONObject item = items.optJSONObject(itemId);
		if (item == null) {
			return false;
		}
		lastEventTime = Math.max(System.currentTimeMillis() / 1000, lastEventTime + 1);
		JSONObject event = new JSONObject().put("itemid", itemId).put("eventtime", lastEventTime)
				.put("name", item.optString("name")).put("value", item.optString("value")).put("checked", "no");
		events.computeIfAbsent(itemId, k -> new ArrayList<>()).add(event);
		for (Iterator<String> k = arms.keys(); k.hasNext();) {
			JSONObject arm = arms.getJSONObject(k.next());
			if ("yes".equals(arm.optString("enable")) && arm.getJSONObject("source").has(itemId)) {
				publish(new JSONObject().put("type", "alarm").put("armid", arm.getString("id"))
						.put("armname", arm.optString("name")).put("itemid", itemId)
						.put("name", item.optString("name")).put("eventtime", lastEventTime));
			}
		}
		return true;
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: PalalsGateway <DID> <password>");
			System.exit(2);
		}
		PalalsGateway gateway = new PalalsGateway(args[0], args[1]);
		gateway.start();
		System.out.println("Palals gateway stand-in " + args[0] + " is up; type an item id to fire its sensor.");
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = console.readLine()) != null) {
			line = line.trim();
			if (!line.isEmpty()) {
				System.out.println(gateway.fire(line) ? "fired " + line : "no item " + line);
			}
		}
		Thread.currentThread().join(); // no console: serve until killed
	}
}
