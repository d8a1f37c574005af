/*
 * Builds event requests as JSON and sends them through the MessageService singleton. Each public
 * method puts its arguments into a params object and checks that the params parse back as JSON. It
 * then hands them to SendCommand with a method name and a response command code. SendCommand wraps
 * them as {"method", "callid", "param"} and sends them under category EVENT (2). The result is 0
 * when sent, -1001 without a connected service, -1002 for params that do not parse, and -11111 if
 * building or sending throws.
 */
package com.fenbevel.palals;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventMananger {
		private final String TAG = "EventMananger";
		private final int EVENT = 2;

		private MessageService ms;

		public EventMananger() {
			 ms = MessageService.getInstance();
		}

		/**
		 * For ids "a" and "b" the params are {"eventids":["a","b"]}; a null array throws
		 * NullPointerException, which the JSONException catch does not handle.
		 */
		public int getEventListMultiple(String eventId[], String callid) {
			JSONObject jo = new JSONObject();
			JSONArray ja= new JSONArray();	
			try {
				for(int i = 0; i < eventId.length; i++) {
					ja.put(i, eventId[i]);
				}
				jo.put("eventids", ja);

				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String params = jo.toString();
			// The checks only parse the string back into a JSONObject, so -1002 is returned only
			// when that parse fails.
			int rc = checkGetEventListMultiple(params);
			if(rc == 0) {
				return SendCommand(FenbeVelConst.MSG_GET_EVENTLIST_MULTIPLE_RSP, "getEventListMultiple", params, callid);
			} else {
				return rc;
			}	
			 
		}
		
		private int checkGetEventListMultiple(String params) {
			JSONObject jsobj = null;
			try {
				jsobj = new JSONObject(params);
			} catch (JSONException e) {
				return -1002;
			}

			return 0;	
		}
		
		/**
		 * A null eventtime throws inside the try and is caught, so the request is still sent with
		 * only "itemid".
		 */
		public int removeEvent(String itemid, int eventtime[], String callid) {
			JSONObject jsonparams = new JSONObject();
			JSONArray ja= new JSONArray();	
			
			try { 
				jsonparams.put("itemid", itemid); 
				
				for(int i = 0; i <eventtime.length; i++) {
					ja.put(i, eventtime[i]);
				}
				jsonparams.put("eventtime", ja);
				 
			} catch (Exception e) {
				e.printStackTrace();
			}
			String params = jsonparams.toString();		

			//send
			int rc = checkRemoveEvent(params);
			if(rc == 0) {
				// removeEvent and updateEventCheckState build identical params and differ only in
				// method name and response command code.
				return SendCommand(FenbeVelConst.DELETE_EVENTLIST_RSP, "removeEvent", params, callid);

			} else {
				return rc;
			}	
			
		}
		
		private int checkRemoveEvent(String params) {
			JSONObject jsobj = null;
			try {
				jsobj = new JSONObject(params);
			} catch (JSONException e) {
				return -1002;
			}

			return 0;	
		}
		
		public int updateEventCheckState(String itemid, int eventtime[], String callid) {
			JSONObject jsonparams = new JSONObject();
			JSONArray ja= new JSONArray();	
			
			try { 
				jsonparams.put("itemid", itemid); 
				
				for(int i = 0; i <eventtime.length; i++) {
					ja.put(i, eventtime[i]);
				}
				jsonparams.put("eventtime", ja);
				 
			} catch (Exception e) {
				e.printStackTrace();
			}
			String params = jsonparams.toString();		

			//send
			int rc = checkUpdateEventCheckState(params);
			if(rc == 0) {
				return SendCommand(FenbeVelConst.UPDATE_EVENT_STATUS_RSP, "updateEventCheckState", params, callid);

			} else {
				return rc;
			}
			
			
		}
		
		private int checkUpdateEventCheckState(String params) {
			JSONObject jsobj = null;
			try {
				jsobj = new JSONObject(params);
			} catch (JSONException e) {
				return -1002;
			}

			return 0;	
		}

		/**
		 * Sends nothing and returns -1001 when the service is missing or not connected.
		 */
		private int SendCommand(int cmd, String method, String params, String callid) {
			logi("SendCommand");
			if(ms == null) {
				return -1001;
			}
		
			if(!ms.isConnected()) {
				return -1001;
			}
			
			try {
				
				// For removeEvent with call id "c1" this builds
				// {"method":"removeEvent","callid":"c1","param":{...}}.
				JSONObject jRoot = new JSONObject();
				jRoot.put("method", method);
				jRoot.put("callid", callid);
				
				JSONObject jo = new JSONObject(params);
				jRoot.put("param", jo);
				String msg = jRoot.toString();
				
				ms.sendcommand(EVENT, cmd, callid, msg);
				
				return 0;			
				
			}catch (Exception e) {
				e.printStackTrace();
				// Any failure while building or sending, including one thrown by sendcommand, is
				// turned into -11111.
				return -11111;
			}
		}
	
		private void logi(String message) {
			Log.i(TAG, message);
		}
		
		private void logv(String message) {
			Log.v(TAG, message);
		}
	
	
}
