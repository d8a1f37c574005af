/*
 * A singleton MQTT client that exchanges JSON commands and replies with a broker on 127.0.0.1. It
 * publishes app commands on one topic and receives replies on another. startMQTT must run first:
 * it keeps the Context and port, builds the client, and starts a 10-second scheduler that connects
 * and subscribes while mqttReconnecting is set. The flag FenbeVelConst.isAllMessageInOne picks one
 * of two modes. In one mode, each incoming reply is rewritten per method into a {code, method,
 * callid, result} object and pushed to the MessageInOneInterface listener. In the other, replies
 * are filed in MQTTReqRspBridge by callid, and a worker thread polls for its reply after
 * publishing and routes it by flag to a static listener or to the token store.
 */
package com.fenbevel.palals;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageService {

	/**
	 * Log tag used by logi, logw and logv.
	 */
	private String TAG = "MessageService";
    /**
     * Set by startMQTT; getMqttClientId and saveToken read preferences through it, so neither
     * works before startMQTT has run.
     */
    private Context ctx = null;

	/**
	 * -1 means no port was given, and initMQTT then keeps the default mqttHost.
	 */
	private int p2pLocalPort = -1;
	/**
	 * Default broker URI; initMQTT replaces only the port part when a port is given.
	 */
	private String mqttHost = "tcp://127.0.0.1:1883";
	/**
	 * Sent with the password below as connect credentials through MqttConnectOptions in initMQTT.
	 */
	private String mqttUserName = "admin";
	private String mqttPassWord = "password";
	private MqttClient mqttClient = null;
	private MqttConnectOptions mqttOptions = null;
	/**
	 * Subscribed in mqttConnect after every connect; every payload on it reaches
	 * handleMQTTMessage.
	 */
	private String myTopicSub = "fenbevel/cc/app/out"; // receive
	/**
	 * request_command_mqtt publishes every outgoing command to this topic.
	 */
	private String myTopicPub = "fenbevel/cc/app/in";  // send
	/**
	 * Read and written from the Paho callback thread, the scheduler thread and each connect
	 * thread. True means the next scheduler tick calls mqttConnect. startMQTT and connectionLost
	 * set it; a successful subscribe and destoryMqtt clear it.
	 */
	private boolean mqttReconnecting = true;
	public final static int RECONNECT_TIMES = 3;
	/**
	 * Preferences file that holds client_id; saveToken writes SUBSCRIBETOKEN to a file named by
	 * the same literal.
	 */
	public final static String MQTT_CLIENTID_FILE = "sp_palals";

	/**
	 * Created by startConnectMQTT, and shut down either by the next startConnectMQTT or by
	 * destoryMqtt.
	 */
	private ScheduledExecutorService scheduler;
	/**
	 * Created when the class loads; getInstance returns this object, so all callers share one
	 * client, one scheduler and one reconnect flag.
	 */
	public static MessageService instance = new MessageService();

	public static MessageService getInstance() {
		return instance;
	}

	/**
	 * The order matters: ctx must be stored before initMQTT, because the client id is read from
	 * preferences. The client must exist before the scheduler's first tick, which runs at once. A
	 * repeated call builds a new client and replaces the scheduler.
	 */
	public void startMQTT(Context context, int Port) {
		ctx = context;
		p2pLocalPort = Port;
		mqttReconnecting = true;
		initMQTT();
		startConnectMQTT();
	}

	/**
	 * If building the client throws, the exception is only printed and mqttClient keeps its
	 * previous value (null on the first call). Each later mqttConnect then fails inside its try
	 * and reports STATUS_FAIL.
	 */
	private void initMQTT() {
		if (-1 != p2pLocalPort) {
			mqttHost = "tcp://127.0.0.1:" + p2pLocalPort;
		}

		try {
			mqttClient = new MqttClient(mqttHost, getMqttClientId(),
					new MemoryPersistence());
			mqttOptions = new MqttConnectOptions();
			// With a clean session the broker keeps no subscription across connections, so
			// mqttConnect subscribes again after every connect.
			mqttOptions.setCleanSession(true);
			mqttOptions.setUserName(mqttUserName);
			mqttOptions.setPassword(mqttPassWord.toCharArray());
			mqttOptions.setConnectionTimeout(10);
			mqttOptions.setKeepAliveInterval(20);
			// The callback methods run on Paho's own thread, not on the caller's.
			mqttClient.setCallback(new MqttCallback() {
				@Override
				public void connectionLost(Throwable cause) {
					logi("connectionLost----------");
					// Setting the flag makes the next scheduler tick, within 10 s, reconnect and
					// resubscribe.
					mqttReconnecting = true;
					// This is ConnectionManager's listener, not this class's connectStatus field;
					// it is told the link is connecting again.
					if(null != ConnectionManager.connectStatus){
						ConnectionManager.connectStatus.callBackConnectStatus(ConnectionManager.CONNECT_STATUS_CONNECTING);
					}
				}

				@Override
				public void deliveryComplete(IMqttDeliveryToken token) {
					logi("deliveryComplete---------"
							+ token.isComplete());
				}

				@Override
				public void messageArrived(String topicName, MqttMessage message)
						throws Exception {
					// MqttMessage.toString turns the payload bytes into the string that both modes
					// parse.
					handleMQTTMessage(message.toString());
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called for every payload on the subscribed topic, with no filter on the topic name.
	 */
	private void handleMQTTMessage(String msg) {
		logi("handleMQTTMessage()");
		
		String reply = msg;
		if(FenbeVelConst.isAllMessageInOne){
			// The converted result goes to the MessageInOneInterface listener; nothing is stored
			// in the bridge in this mode.
			handleMessages(reply);
		}else{
			// Payloads that are not JSON, have no callid, or whose callid is shorter than 2
			// characters are dropped silently. For example, callid "7" is ignored, while "17" is
			// filed for sendCmd2MQTTWaitReply to find.
			if (null != reply) {
				try {
					JSONObject rootObj = new JSONObject(reply);
					String callid = rootObj.getString("callid");
					if ((null != callid) && (callid.length() > 1)) {
						MQTTReqRspBridge.getInstance().addRspMsg(callid, reply);
					}
				} catch (Exception e) {
				}
			}
		}
	}

	// Converts a gateway reply into the app message and hands it to the listener
	private void handleMessages(String reply) {
		// message stays null for an unknown method or a parse failure. For getEventScribeToken,
		// the raw reply is passed on. The other methods pass on their joint* result, which may be
		// "" when the gateway reports no success.
		String message = null;
		JSONObject jsroot = null;
		String method = null;
		try {
			jsroot = new JSONObject(reply);
			// A missing method key throws JSONException, which is caught below; the listener is
			// then still called, with null.
			method = (String) jsroot.get("method");
			if (method.equals("modifyPassword")) {
				message = jointModifyPassword(reply);
			} else if (method.equals("devicejsontree")) {
				message = jointDeviceJsonTree(reply);
			} else if (method.equals("controlItem")) {
				message = jointControlItem(reply);
			} else if (method.equals("addItem")) {
				message = jointAddItem(reply);
			} else if (method.equals("removeItem")) {
				message = jointRemoveItem(reply);
			} else if (method.equals("updateItem")) {
				message = jointUpdateItem(reply);
			} else if (method.equals("getEventListMultiple")) {
				message = jointGetEventListMultiple(reply);
			} else if (method.equals("addLinkArm")) {
				message = jointAddLinkArm(reply);
			} else if (method.equals("changeLinkArmName")) {
				message = jointChangeLinkArmName(reply);
			} else if (method.equals("removeLinkArm")) {
				message = jointRemoveLinkArm(reply);
			} else if (method.equals("setArmEnable")) {
				message = jointSetArmEnable(reply);
			} else if (method.equals("addLinkSource")) {
				message = jointAddLinkSource(reply);
			} else if (method.equals("removeLinkSource")) {
				message = jointRemoveLinkSource(reply);
			} else if (method.equals("removeEvent")) {
				message = jointRemoveEvent(reply);
			} else if (method.equals("updateEventCheckState")) {
				message = jointUpdateEventCheckState(reply);
			} else if (method.equals("firmWareUpgrade")) {
				message = jointFirmWareUpgrade(reply);
			} else if (method.equals("getEventScribeToken")) {
				// The raw reply goes to the listener unchanged, and the token is also stored
				// under SUBSCRIBETOKEN and handed to the notify listener.
				message = reply;
				saveToken(reply);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The listener is called on the Paho thread for every payload, even when message is null
		// or "".
		if (null != messageStatus) {
			messageStatus.callAllMessage(message);
		}
	}
	
	/**
	 * Success gives code 0 with the gateway's result. Failure to read callid, read result, or
	 * parse result as JSON gives code -1.
	 */
	private String jointDeviceJsonTree(String reply) {
		JSONObject jsroot, jsrsp;
		String callid = null;
		String result = "";
		try {
			jsroot = new JSONObject(reply);
			callid = jsroot.getString("callid");

			result = jsroot.getString("result");
			// result must itself be a JSON object
			new JSONObject(result);

			if (null != result) {
				// Try to generate reply for app
				jsrsp = new JSONObject();
				jsrsp.put("code", 0);
				jsrsp.put("method", "devicejsontree");
				jsrsp.put("callid", callid);
				// The value is put as stored in the reply, not the parsed copy: a nested object
				// stays an object and a JSON string stays a string.
				jsrsp.put("result", jsroot.get("result"));

				return jsrsp.toString();
			}

		} catch (org.json.JSONException e) {

			// Try to generate reply for app
			try {
				// callid is null if the failure came before it was read. Putting a null value in
				// org.json drops the key, so the reply then has no callid.
				jsrsp = new JSONObject();
				jsrsp.put("code", -1);
				jsrsp.put("method", "devicejsontree");
				jsrsp.put("callid", callid);

				return jsrsp.toString();

			} catch (org.json.JSONException er) {
				er.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reached only when building the error reply fails, or when a non-JSON exception was
		// thrown.
		return "";
	}
	
    /**
     * The token is nested: result is a JSON string whose own "result" holds the token. For
     * example, {"result":"{\"result\":\"abc\"}"} gives token abc. Any failure in this chain goes
     * to notify.OnFailed.
     */
    private void jointGetEventScribeToken(String reply){
    	try {
    		JSONObject jsroot = new JSONObject(reply);
			String resultroot = jsroot.getString("result");
			JSONObject jsresult = new JSONObject(resultroot);
			String token = jsresult.getString("result");
			
			if(null != notify){
				notify.OnSuccess(0, token);				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			if(null != notify){
				notify.OnFailed(-1, "Failed");	
			}
		}
    }
	
	/**
	 * errcode is read with getString, so a numeric code such as 3 reaches the app as the string
	 * "3" inside a new result object.
	 */
	private String jointFirmWareUpgrade(String reply) {
		JSONObject jsroot, jsrsp, jsrspresult;
		String callid = null;
		
		try {
			jsroot = new JSONObject(reply);
			callid = jsroot.getString("callid");

			String resultroot = jsroot.getString("result");
			JSONObject jsresult = new JSONObject(resultroot);
			String errcode = jsresult.getString("errcode");
			
			// Try to generate reply for app
			jsrsp = new JSONObject();
			jsrspresult = new JSONObject();
			jsrspresult.put("errcode", errcode);
			jsrsp.put("code", 0);
			jsrsp.put("method", "firmWareUpgrade");
			jsrsp.put("callid", callid);
			jsrsp.put("result", jsrspresult);

			return jsrsp.toString();

		} catch (org.json.JSONException e) {

			// Try to generate reply for app
			try {
				jsrsp = new JSONObject();
				jsrsp.put("code", -1);
				jsrsp.put("method", "firmWareUpgrade");
				jsrsp.put("callid", callid);

				return jsrsp.toString();

			} catch (org.json.JSONException er) {
				er.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * The nested "result" must equal exactly "success". Any other value returns "", with no code.
	 * Missing or non-JSON fields instead give code -1. For example,
	 * {"callid":"12","result":"{\"result\":\"fail\"}"} returns "".
	 */
	private String jointUpdateEventCheckState(String reply) {
		JSONObject jsroot, jsrsp;
		String callid = null;
		
		try {
			jsroot = new JSONObject(reply);
			callid = jsroot.getString("callid");

			String resultroot = jsroot.getString("result");
			JSONObject result = new JSONObject(resultroot);
			String sucess = result.getString("result");
			if (!sucess.equals("success"))
				return "";
			// Try to generate reply for app
			jsrsp = new JSONObject();
			jsrsp.put("code", 0);
			jsrsp.put("method", "updateEventCheckState");
			jsrsp.put("callid", callid);
			jsrsp.put("result", new JSONObject());

			return jsrsp.toString();

		} catch (org.json.JSONException e) {

			// Try to generate reply for app
			try {
				jsrsp = new JSONObject();
				jsrsp.put("code", -1);
				jsrsp.put("method", "updateEventCheckState");
				jsrsp.put("callid", callid);

				return jsrsp.toString();

			} catch (org.json.JSONException er) {
				er.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	
	/**
	 * Same rule as jointUpdateEventCheckState: nested "success" gives code 0 with an empty result,
	 * other values give "", and parse errors give -1.
	 */
	private String jointRemoveEvent(String reply) {
		JSONObject jsroot, jsrsp;
		String callid = null;
		
		try {
			jsroot = new JSONObject(reply);
			callid = jsroot.getString("callid");

			String resultroot = jsroot.getString("result");
			JSONObject result = new JSONObject(resultroot);
			String sucess = result.getString("result");
			if (!sucess.equals("success"))
				return "";
			// Try to generate reply for app
			jsrsp = new JSONObject();
			jsrsp.put("code", 0);
			jsrsp.put("method", "removeEvent");
			jsrsp.put("callid", callid);
			jsrsp.put("result", new JSONObject());

			return jsrsp.toString();

		} catch (org.json.JSONException e) {

			// Try to generate reply for app
			try {
				jsrsp = new JSONObject();
				jsrsp.put("code", -1);
				jsrsp.put("method", "removeEvent");
				jsrsp.put("callid", callid);

				return jsrsp.toString();

			} catch (org.json.JSONException er) {
				er.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Same success check and output shape as jointRemoveEvent, under method removeLinkSource.
	 */
	private String jointRemoveLinkSource(String reply) {
		JSONObject jsroot, jsrsp;
		String callid = null;
		
		try {
			jsroot = new JSONObject(reply);
			callid = jsroot.getString("callid");

			String resultroot = jsroot.getString("result");
			JSONObject result = new JSONObject(resultroot);
			String sucess = result.getString("result");
			if (!sucess.equals("success"))
				return "";
			// Try to generate reply for app
			jsrsp = new JSONObject();
			jsrsp.put("code", 0);
			jsrsp.put("method", "removeLinkSource");
			jsrsp.put("callid", callid);
			jsrsp.put("result", new JSONObject());

			return jsrsp.toString();

		} catch (org.json.JSONException e) {

			// Try to generate reply for app
			try {
				jsrsp = new JSONObject();
				jsrsp.put("code", -1);
				jsrsp.put("method", "removeLinkSource");
				jsrsp.put("callid", callid);

				return jsrsp.toString();

			} catch (org.json.JSONException er) {
				er.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Same success check and output shape as jointRemoveEvent, under method addLinkSource.
	 */
	private String jointAddLinkSource(String reply) {
		JSONObject jsroot, jsrsp;
		String callid = null;
		
		try {
			jsroot = new JSONObject(reply);
			callid = jsroot.getString("callid");

			String resultroot = jsroot.getString("result");
			JSONObject result = new JSONObject(resultroot);
			String sucess = result.getString("result");
			if (!sucess.equals("success"))
				return "";
			// Try to generate reply for app
			jsrsp = new JSONObject();
			jsrsp.put("code", 0);
			jsrsp.put("method", "addLinkSource");
			jsrsp.put("callid", callid);
			jsrsp.put("result", new JSONObject());

			return jsrsp.toString();

		} catch (org.json.JSONException e) {

			// Try to generate reply for app
			try {
				jsrsp = new JSONObject();
				jsrsp.put("code", -1);
				jsrsp.put("method", "addLinkSource");
				jsrsp.put("callid", callid);

				return jsrsp.toString();

			} catch (org.json.JSONException er) {
				er.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Same success check and output shape as jointRemoveEvent, under method setArmEnable.
	 */
	private String jointSetArmEnable(String reply) {
		JSONObject jsroot, jsrsp;
		String callid = null;
		
		try {
			jsroot = new JSONObject(reply);
			callid = jsroot.getString("callid");

			String resultroot = jsroot.getString("result");
			JSONObject result = new JSONObject(resultroot);
			String sucess = result.getString("result");
			if (!sucess.equals("success"))
				return "";
			// Try to generate reply for app
			jsrsp = new JSONObject();
			jsrsp.put("code", 0);
			jsrsp.put("method", "setArmEnable");
			jsrsp.put("callid", callid);
			jsrsp.put("result", new JSONObject());

			return jsrsp.toString();

		} catch (org.json.JSONException e) {

			// Try to generate reply for app
			try {
				jsrsp = new JSONObject();
				jsrsp.put("code", -1);
				jsrsp.put("method", "setArmEnable");
				jsrsp.put("callid", callid);

				return jsrsp.toString();

			} catch (org.json.JSONException er) {
				er.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Same success check and output shape as jointRemoveEvent, under method removeLinkArm.
	 */
	private String jointRemoveLinkArm(String reply) {
		JSONObject jsroot, jsrsp;
		String callid = null;
		
		try {
			jsroot = new JSONObject(reply);
			callid = jsroot.getString("callid");

			String resultroot = jsroot.getString("result");
			JSONObject result = new JSONObject(resultroot);
			String sucess = result.getString("result");
			if (!sucess.equals("success"))
				return "";
			// Try to generate reply for app
			jsrsp = new JSONObject();
			jsrsp.put("code", 0);
			jsrsp.put("method", "removeLinkArm");
			jsrsp.put("callid", callid);
			jsrsp.put("result", new JSONObject());

			return jsrsp.toString();

		} catch (org.json.JSONException e) {

			// Try to generate reply for app
			try {
				jsrsp = new JSONObject();
				jsrsp.put("code", -1);
				jsrsp.put("method", "removeLinkArm");
				jsrsp.put("callid", callid);

				return jsrsp.toString();

			} catch (org.json.JSONException er) {
				er.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Unlike the link arm methods around it, the content of result is not checked: any present
	 * result gives code 0 with an empty result object.
	 */
	private String jointChangeLinkArmName(String reply) {
		JSONObject jsroot, jsrsp;
		String callid = null;
		
		try {
			jsroot = new JSONObject(reply);
			callid = jsroot.getString("callid");

			// only checks that a result is present
			jsroot.getString("result");
			// Try to generate reply for app
			jsrsp = new JSONObject();
			jsrsp.put("code", 0);
			jsrsp.put("method", "changeLinkArmName");
			jsrsp.put("callid", callid);
			jsrsp.put("result", new JSONObject());

			return jsrsp.toString();

		} catch (org.json.JSONException e) {

			// Try to generate reply for app
			try {
				jsrsp = new JSONObject();
				jsrsp.put("code", -1);
				jsrsp.put("method", "changeLinkArmName");
				jsrsp.put("callid", callid);

				return jsrsp.toString();

			} catch (org.json.JSONException er) {
				er.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Same success check and output shape as jointRemoveEvent, under method addLinkArm.
	 */
	private String jointAddLinkArm(String reply) {
		JSONObject jsroot, jsrsp;
		String callid = null;
		
		try {
			jsroot = new JSONObject(reply);
			callid = jsroot.getString("callid");

			String resultroot = jsroot.getString("result");
			JSONObject result = new JSONObject(resultroot);
			String sucess = result.getString("result");
			if (!sucess.equals("success"))
				return "";
			// Try to generate reply for app
			jsrsp = new JSONObject();
			jsrsp.put("code", 0);
			jsrsp.put("method", "addLinkArm");
			jsrsp.put("callid", callid);
			jsrsp.put("result", new JSONObject());

			return jsrsp.toString();

		} catch (org.json.JSONException e) {

			// Try to generate reply for app
			try {
				jsrsp = new JSONObject();
				jsrsp.put("code", -1);
				jsrsp.put("method", "addLinkArm");
				jsrsp.put("callid", callid);

				return jsrsp.toString();

			} catch (org.json.JSONException er) {
				er.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * The gateway's result value is passed through unchanged under code 0; only a missing callid
	 * or result gives -1.
	 */
	private String jointGetEventListMultiple(String reply) {
		JSONObject jsroot, jsrsp;
		String callid = null;
		
		try {
			jsroot = new JSONObject(reply);
			callid = jsroot.getString("callid");

			// only checks that a result is present
			jsroot.getString("result");
			// Try to generate reply for app
			jsrsp = new JSONObject();
			jsrsp.put("code", 0);
			jsrsp.put("method", "getEventListMultiple");
			jsrsp.put("callid", callid);
			jsrsp.put("result", jsroot.get("result"));

			return jsrsp.toString();

		} catch (org.json.JSONException e) {

			// Try to generate reply for app
			try {
				jsrsp = new JSONObject();
				jsrsp.put("code", -1);
				jsrsp.put("method", "getEventListMultiple");
				jsrsp.put("callid", callid);

				return jsrsp.toString();

			} catch (org.json.JSONException er) {
				er.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Only the id is kept from the gateway result. getString coerces it, so an id of 5 reaches the
	 * app as "5".
	 */
	private String jointUpdateItem(String reply) {
		JSONObject jsroot, jsrsp, js;
		String callid = null;
		
		try {
			jsroot = new JSONObject(reply);
			callid = jsroot.getString("callid");
			
			String result = jsroot.getString("result");
			js = new JSONObject(result);
			String id = js.getString("id");
			
			// Try to generate reply for app
			jsrsp = new JSONObject();
			jsrsp.put("code", 0);
			jsrsp.put("method", "updateItem");
			jsrsp.put("callid", callid);
			JSONObject jsResult = new JSONObject();
			jsResult.put("id", id);
			jsrsp.put("result", jsResult);
			return jsrsp.toString();
			
		} catch (org.json.JSONException e) {
			
			// Try to generate reply for app
			try {
				jsrsp = new JSONObject();
				jsrsp.put("code", -1);
				jsrsp.put("method", "updateItem");
				jsrsp.put("callid", callid);
				return jsrsp.toString();
				
			} catch (org.json.JSONException er) {
				er.printStackTrace();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Same extraction and output as jointUpdateItem, under method removeItem.
	 */
	private String jointRemoveItem(String reply) {
		JSONObject jsroot, jsrsp, js;
		String callid = null;
		
		try {
			jsroot = new JSONObject(reply);
			callid = jsroot.getString("callid");
			
			String result = jsroot.getString("result");
			js = new JSONObject(result);
			String id = js.getString("id");
			
			// Try to generate reply for app
			jsrsp = new JSONObject();
			jsrsp.put("code", 0);
			jsrsp.put("method", "removeItem");
			jsrsp.put("callid", callid);
			JSONObject jsResult = new JSONObject();
			jsResult.put("id", id);
			jsrsp.put("result", jsResult);
			return jsrsp.toString();
			
		} catch (org.json.JSONException e) {
			
			// Try to generate reply for app
			try {
				jsrsp = new JSONObject();
				jsrsp.put("code", -1);
				jsrsp.put("method", "removeItem");
				jsrsp.put("callid", callid);
				return jsrsp.toString();
				
			} catch (org.json.JSONException er) {
				er.printStackTrace();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Same extraction and output as jointUpdateItem, under method addItem.
	 */
	private String jointAddItem(String reply) {
		JSONObject jsroot, jsrsp, js;
		String callid = null;
		
		try {
			jsroot = new JSONObject(reply);
			callid = jsroot.getString("callid");
			
			String result = jsroot.getString("result");
			js = new JSONObject(result);
			String id = js.getString("id");
			
			// Try to generate reply for app
			jsrsp = new JSONObject();
			jsrsp.put("code", 0);
			jsrsp.put("method", "addItem");
			jsrsp.put("callid", callid);
			JSONObject jsResult = new JSONObject();
			jsResult.put("id", id);
			jsrsp.put("result", jsResult);
			return jsrsp.toString();
			
		} catch (org.json.JSONException e) {
			
			// Try to generate reply for app
			try {
				jsrsp = new JSONObject();
				jsrsp.put("code", -1);
				jsrsp.put("method", "addItem");
				jsrsp.put("callid", callid);
				return jsrsp.toString();
				
			} catch (org.json.JSONException er) {
				er.printStackTrace();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	private String jointControlItem(String reply){
		JSONObject jsroot, jsrsp;
		String callid = null;
		
		try {
			jsroot = new JSONObject(reply);
			callid = jsroot.getString("callid");

			String result = jsroot.getString("result");
			JSONObject js = new JSONObject(result);
			// A result with no error field throws here and yields code -1, not "".
			String error = js.getString("error");

			// Code 0 is produced only when error matches this exact text; any other error text
			// returns "".
			if(!error.equals("please get return value with correct get method.")){
				return "";
			}
			// Try to generate reply for app
			jsrsp = new JSONObject();
			jsrsp.put("code", 0);
			jsrsp.put("method", "controlItem");
			jsrsp.put("callid", callid);
			JSONObject jsResult = new JSONObject();
			jsrsp.put("result", jsResult);
			
			return jsrsp.toString();

		} catch (org.json.JSONException e) {

			// Try to generate reply for app
			try {
				jsrsp = new JSONObject();
				jsrsp.put("code", -1);
				jsrsp.put("method", "controlItem");
				jsrsp.put("callid", callid);

				return jsrsp.toString();

			} catch (org.json.JSONException er) {
				er.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	private String jointModifyPassword(String message){
		JSONObject jsroot, jsrsp;
		String callid = null;
		
		try {
			jsroot = new JSONObject(message);
			callid = jsroot.getString("callid");

			String result = jsroot.getString("result");
			JSONObject js = new JSONObject(result);
			String gateway_pw_change = js.getString("gateway_pw_change");

			// The comparison is exact and case-sensitive, so "ok" returns "".
			if(!gateway_pw_change.equals("OK")){
				return "";
			}
			// Try to generate reply for app
			jsrsp = new JSONObject();
			jsrsp.put("code", 0);
			jsrsp.put("method", "modifyPassword");
			jsrsp.put("callid", callid);
			JSONObject jsResult = new JSONObject();
			jsrsp.put("result", jsResult);
			
			return jsrsp.toString();

		} catch (org.json.JSONException e) {

			// Try to generate reply for app
			try {
				jsrsp = new JSONObject();
				jsrsp.put("code", -1);
				jsrsp.put("method", "modifyPassword");
				jsrsp.put("callid", callid);

				return jsrsp.toString();

			} catch (org.json.JSONException er) {
				er.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Both shutdownNow and the new scheduler are needed so that repeated startMQTT calls leave
	 * only one periodic task running.
	 */
	private void startConnectMQTT() {
		// The first check runs immediately, then every 10 s. Each call replaces the scheduler.
		if (scheduler != null) {
			scheduler.shutdownNow();
		}
		scheduler = Executors.newSingleThreadScheduledExecutor();
		// The tick only checks the flag; each connect attempt runs on a fresh thread started by
		// mqttConnect.
		scheduler.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				// still set while connected means the subscribe failed, so it is tried again
				if (mqttReconnecting) {
					mqttConnect();
				}
			}
		}, 0 * 1000, 10 * 1000, TimeUnit.MILLISECONDS);
	}

	/**
	 * connect is skipped when already connected, but subscribe runs on every attempt. The flag is
	 * cleared only after the subscribe succeeds, so a failed connect or subscribe leaves it set
	 * and the next tick retries. Either outcome is posted to ConnectionManager's handler.
	 */
	private void mqttConnect() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (!mqttClient.isConnected()) {
						mqttClient.connect(mqttOptions);
					}
					// QoS 1 asks the broker for at-least-once delivery on this topic.
					mqttClient.subscribe(myTopicSub, 1);
					mqttReconnecting = false;
					notifyManagerMqttStatus(STATUS_SUCCESS);
				} catch (Exception e) {
					notifyManagerMqttStatus(STATUS_FAIL);
				}
			}
		}).start();
	}

	/**
	 * The message codes posted to ConnectionManager's handler: 0 after a subscribe succeeds, -1
	 * after any failure.
	 */
	private int STATUS_SUCCESS = 0;
	private int STATUS_FAIL = -1;

	private void notifyManagerMqttStatus(int what) {
		Handler handler = ConnectionManager.getHandler();
		// sendEmptyMessage hands the code to the handler's own thread, so the handler does not run
		// on the connect thread.
		handler.sendEmptyMessage(what);
	}

	// Falls back to the next identifier source only when the previous one fails
	private String generateUniqueId() {
		// Every source is read through ctx, which startMQTT must have set.
		String id = null;
		
		String szImei = "";
		String szAndroidID = "";
		String szWLANMAC = "";
		String szBTMAC = "";
		try {
			// A source is skipped only when it throws. An empty result is still used as the id, and
			// a null one is replaced below.
			szAndroidID = Settings.Secure.getString(ctx.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			logi("szAndroidID = " + szAndroidID);
			id = szAndroidID;
		} catch (Exception e) {
			try {
				TelephonyManager TelephonyMgr = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
				szImei = TelephonyMgr.getDeviceId();
				logi("szImei = " + szImei);
				id = szImei;
			} catch (Exception e1) {
				try{
					WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
					// Colons are removed, so a MAC written as 17 characters becomes 12.
					szWLANMAC = wm.getConnectionInfo().getMacAddress().replace(":", "");
					logi("szWLANMAC = " + szWLANMAC);
					id = szWLANMAC;
				}catch (Exception e2) {
					try {
						BluetoothAdapter m_BluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
						szBTMAC = m_BluetoothAdapter.getAddress().replace(":", "");
						logi("szBTMAC = " + szBTMAC);
						id = szBTMAC;
					} catch (Exception e3) {
					}
				}
			}
		}

		// generateClientId builds a random id from the Paho library; it is used only when no
		// source produced a value.
		if (id == null) { // no id source gave one
			id = MqttClient.generateClientId();
		}
		// Client ids are cut to 20 characters. A 16-character id passes unchanged, while a
		// 23-character one keeps its first 20.
		if (id.length() > 20) {
			id = id.substring(0, 20);
		}

		return id;
	}

	/**
	 * The id is generated once and saved with a synchronous commit. Every later start returns the
	 * saved value, so the broker sees the same client id each time until the app data is cleared.
	 */
	private String getMqttClientId() {
		SharedPreferences sp = ctx.getSharedPreferences(
				MQTT_CLIENTID_FILE, Context.MODE_PRIVATE);
		String id = sp.getString("client_id", null);
		if (null == id) {
			id = generateUniqueId();
			SharedPreferences.Editor edit = sp.edit();
			edit.putString("client_id", id);
			edit.commit();
		}
		logi("unique id = " + id);
		return id;
	}
	
	/**
	 * Static, so it outlives the instance fields. It receives converted replies only in all-in-one
	 * mode.
	 */
	private static MessageInOneInterface messageStatus;

	public static void setMessageInOneInterface(MessageInOneInterface ci) {
		messageStatus = ci;
	}

	public interface MessageInOneInterface {
		void callAllMessage(String message);
	}
	
	
	/**
	 * This is a separate field from ConnectionManager.connectStatus, which connectionLost uses.
	 */
	private static ConnectStatusInterface connectStatus;
	public static void setPlayInterface(ConnectStatusInterface ci) {
		connectStatus = ci;
	}

	public interface ConnectStatusInterface {
		void callBackConnectStatusChanged(int reason, int status);
	}
	
	/**
	 * The listener given the reply when a PalalsDataRunnable's flag is PALALS.
	 */
	private static PalalsInterface palals;
	public interface PalalsInterface {
		void callBackPalalsManager(int what, String reply);
	}
	public static void setPalalsInterface(PalalsInterface ev) {
		palals = ev;
	}
	
	
	/**
	 * The listener given the reply when a PalalsDataRunnable's flag is EVENT.
	 */
	private static EventInterface event;
	public interface EventInterface {
		void callBackEventManager(int what, String reply);
	}
	public static void setEventInterface(EventInterface ev) {
		event = ev;
	}
	
	
	/**
	 * The listener given the reply when a PalalsDataRunnable's flag is SENSOR.
	 */
	private static SensorInterface sensor;
	public interface SensorInterface {
		void callBackSensorManager(int what, String reply);
	}
	public static void setSensorInterface(SensorInterface sen) {
		sensor = sen;
	}
	
	
	/**
	 * Receives the token outcome from saveToken and jointGetEventScribeToken: OnSuccess with
	 * status 0 or OnFailed with status -1.
	 */
	private static NotifyInterface notify;

	public interface NotifyInterface {
		void OnSuccess(int status, String token);

		void OnFailed(int status, String msg);
	}
	
	public static void setNotifyInterface(NotifyInterface noti) {
		notify = noti;
	}

	/**
	 * The flag is cleared whether or not the client is connected. The scheduler is stopped after
	 * the try, so it stops even when disconnect throws. The client object is kept, and startMQTT
	 * builds a new one.
	 */
	public void destoryMqtt() {
		try {
			if (null != mqttClient) {
				// Cleared before disconnecting, so the scheduler skips reconnecting until it stops.
				mqttReconnecting = false;
				if (mqttClient.isConnected()) {
					mqttClient.disconnect();
				}
			}
		} catch (MqttException e) {
			e.printStackTrace();
		}
		if (scheduler != null) {
			scheduler.shutdownNow();
		}
	}

	/**
	 * The wait loop in sendCmd2MQTTWaitReply runs only while this is true; each PalalsDataRunnable
	 * constructor sets it to true.
	 */
	private boolean mDataThreadRun = false;
	private static PalalsDataRunnable mPalalsDataThread = null; // Runnable that sends a command
	/**
	 * Routing values for PalalsDataRunnable.flag. RULE, or any value not handled in run, reaches
	 * the default branch, and the reply is discarded.
	 */
	private final int SENSOR = 1;
    private final int EVENT = 2;
    private final int RULE = 3;
    private final int PALALS = 4;
    
	private final int NOTIFICATION = 5;

	/**
	 * Each command gets its own thread. The static field keeps only the most recent runnable, so
	 * earlier ones keep running, unreferenced.
	 */
	public void sendcommand(int flag, int what, String callid, String cmdStr) {
		mPalalsDataThread = new MessageService.PalalsDataRunnable(flag, what, callid,
				cmdStr);
		new Thread(mPalalsDataThread).start();
	}

	class PalalsDataRunnable implements Runnable {

		private int what;
		private String callid;
		private String cmdStr;
		private int waitCount;
		private int waitMSecond;

		private int flag;
		
		/**
		 * flag is the last parameter here but the first in the other constructor. waitSecond is
		 * converted to milliseconds, so 2 becomes 2000.
		 */
		public PalalsDataRunnable(int what, String callid, String cmd, int waitCount,
				int waitSecond,int flag) {
			this.what = what;
			this.callid = callid;
			this.cmdStr = cmd;
			this.waitCount = waitCount;
			this.waitMSecond = waitSecond * 1000;
			this.flag = flag;
			mDataThreadRun = true;
		}
		/**
		 * The bridge defaults are used as they are: REQUEST_INTERVAL is taken as milliseconds by
		 * the sleep in the wait loop.
		 */
		public PalalsDataRunnable(int flag, int what, String callid, String cmd) {
			this.what = what;
			this.callid = callid;
			this.cmdStr = cmd;
			this.flag = flag;
			this.waitCount = MQTTReqRspBridge.REQUEST_GIVEUP_TIMES;
			this.waitMSecond = MQTTReqRspBridge.REQUEST_INTERVAL;
			mDataThreadRun = true;
		}

		@Override
		public void run() {
			if(FenbeVelConst.isAllMessageInOne){			
				// In this mode nothing is waited for; the reply arrives later through
				// handleMessages and its listener.
				sendMessage(cmdStr);
			}else{
				// reply is null when no response arrived within waitCount lookups, and the
				// listeners below receive that null.
				String reply = sendCmd2MQTTWaitReply(callid, cmdStr, waitCount, waitMSecond);
				switch (flag) {
				case SENSOR:
					if(null != sensor){
						sensor.callBackSensorManager(what, reply);
					}
					break;
				case EVENT:
					if(null != event){
						event.callBackEventManager(what, reply);
					}
					break;
				case PALALS:
					if(null != palals){
						palals.callBackPalalsManager(what, reply);
					}
					break;
				case NOTIFICATION:
					// A null or malformed reply makes saveToken report OnFailed.
					saveToken(reply);
					break;
				default:
					break;
				}
			}
		}
	}
	
	private void sendMessage(String command){
		request_command_mqtt(command);
	}
	
	/**
	 * synchronized on the shared instance, so only one request waits at a time, and other command
	 * threads block here until it returns. The callid is registered before the publish, so it is
	 * in place before any reply can arrive.
	 */
	private synchronized String sendCmd2MQTTWaitReply(String callid, String command, int waitCount,
			int waitMSecond) {
		MQTTReqRspBridge.getInstance().addReqCallId(callid);
		request_command_mqtt(command);

		int count = 0;
		String rspMsg = null;
		String mqttReply = null;
		// For example, with waitCount 5 and waitMSecond 500 and no reply, there are 5 lookups,
		// each followed by a 500 ms sleep, about 2.5 s in all. A hit breaks out before sleeping.
		while ((true == mDataThreadRun) && (count < waitCount)) {
			// lookfor notify
			rspMsg = MQTTReqRspBridge.getInstance().lookforRspMessage(callid);
			count++;
			logi("lookfor count = " + count + ", callid = " + callid);

			if ((null == rspMsg) || (rspMsg.length() <= 1)) {
				// On the last miss the record is removed so the callid does not stay registered in
				// the bridge.
				if (count == waitCount) {
					logi("Not Found!Delete the record.");
					MQTTReqRspBridge.getInstance().deleteOneRecord(callid);
				}
			} else {
				// get it! break
				logv("get it! duplicate it and then delete record");
				// The reply is copied before its record is deleted from the bridge.
				mqttReply = new String(rspMsg);
				MQTTReqRspBridge.getInstance().deleteOneRecord(callid);
				break;
			}

			try {
				 Thread.sleep(waitMSecond);
			} catch (Exception e) {
			}
		}
		logi("Exit lookfor response.");
		return mqttReply;
	}
	
	public void saveToken(String reply) {
		try {
			JSONObject jo = new JSONObject(reply);
			// This uses the same nested result format as jointGetEventScribeToken. A missing reply
			// or a non-string token fails, and the notify listener is told so.
			JSONObject jos = new JSONObject(jo.get("result").toString());
			String token = (String) jos.get("result");
			
			// This is the same file that holds client_id. The token is stored before it is
			// checked, so an empty token is also saved.
			SharedPreferences sp = ctx.getSharedPreferences("sp_palals", Context.MODE_PRIVATE);
			sp.edit().putString("SUBSCRIBETOKEN", token).commit();
			
			// An empty token is reported as a failure even though it has already been stored.
			if (token == null || token.equals("") || token.length() == 0) {
				notify.OnFailed(-1, "faild");
			}else{
				notify.OnSuccess(0, token);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (notify != null) {
				notify.OnFailed(-1, "faild");
			}
		}
	}
	
	/**
	 * The returned string describes only local state: "unknown" after a publish attempt, even one
	 * that throws, or "mqtt disconnect" when not connected. The gateway's answer never comes back
	 * here; it arrives through messageArrived.
	 */
	public String request_command_mqtt(String param) {
		// the payload may carry a password, so only its length is logged
		logi("request_command_mqtt(). param length = " + param.length());
		String reply = "{" + "\"result\":\"unknown\"" + "}";

		if (mqttClient.isConnected()) {

			// The message keeps Paho's default QoS, and getBytes uses the platform charset, which
			// is UTF-8 on Android.
			MqttMessage msg = new MqttMessage(param.getBytes());
			try {
				mqttClient.publish(myTopicPub, msg);
			} catch (MqttException e) {
			}

		} else {
			logw("mqtt disconnected.");
			reply = "{" + "\"result\":\"mqtt disconnect\"" + "}";
		}

		return reply;
	}
	
	/**
	 * Returns false before startMQTT has built a client, instead of touching a null mqttClient.
	 */
	public boolean isConnected(){
		if(mqttClient != null){
			return mqttClient.isConnected();
		}
		return false;
	}
	
	private void logi(String msg) {
		Log.i(TAG, msg);
	}

	private void logw(String msg) {
		Log.w(TAG, msg);
	}
	
	private void logv(String msg) {
		Log.v(TAG, msg);
	}
}
