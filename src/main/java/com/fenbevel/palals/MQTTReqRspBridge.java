/*
 * Singleton table that matches MQTT responses to outstanding requests by call id. A request is
 * registered with an empty string, and a response replaces that string only if the id is still
 * registered. A lookup therefore returns "" while a request is pending, the message once it has
 * arrived, and null for an unknown id. Each operation locks the single instance.
 */
package com.fenbevel.palals;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class MQTTReqRspBridge {

	public final static String TAG = "<MQTTReqRspBridge>";
	
	private  static MQTTReqRspBridge instance = null;
	private static HashMap<String, String> map = null;
	
	//保留5分钟
	private static final long OUTDATE_MILLIS = 5 * 60 * 1000L;
	public static final int REQUEST_INTERVAL = 500;
	public static final int REQUEST_GIVEUP_TIMES = 10;
	
	public static synchronized MQTTReqRspBridge getInstance() {
		if (instance == null) {
			instance = new MQTTReqRspBridge();
			map = new HashMap<String, String>();
		}
		return instance;
	}

	public void addReqCallId(String callId) {
		synchronized (MQTTReqRspBridge.this) {
			// Registering an id that already exists resets its stored response to empty.
			map.put(callId, "");
		}
	}
	
	public String lookforRspMessage(String callId) {
		String rsp;
		synchronized (MQTTReqRspBridge.this) {
			rsp = map.get(callId);
		}
		return rsp;
	}
	
	public void deleteOneRecord(String callId) {
		synchronized (MQTTReqRspBridge.this) {
			map.remove(callId);
		}
	}
	
	public void addRspMsg(String callId, String msg) {
		synchronized (MQTTReqRspBridge.this) {
			// Responses for ids never registered, or already deleted or cleared, are dropped.
			if (map.containsKey(callId))  {
				map.put(callId, msg);
			}
		}
	}
	
	public void clearOutdatedReq() {
		synchronized (MQTTReqRspBridge.this) {
			long curTime = System.currentTimeMillis();
			Set<String> set = map.keySet();
			Iterator<String> itor = set.iterator();
			while (itor.hasNext()) {
				String callId = itor.next();
				// Call ids must be decimal millisecond timestamps: an age of 400000 ms exceeds the
				// 300000 ms limit and the entry is removed. A non-numeric id throws
				// NumberFormatException out of this method and stops the sweep.
				if (curTime - Long.parseLong(callId) > OUTDATE_MILLIS) {
					itor.remove();
				}
			}
		}
	}

}
