/*
 * Connects to a device through the native tunnel agent and reports progress to the app through a
 * ConnectStatusInterface. connectPalals stores the DID and password and registers this object as
 * the status-server listener. Unless a connection is already under way, it then checks the agent.
 * If the agent is stopped, it picks two random distinct ports, starts the status server on one,
 * and starts the agent on a worker thread. Agent statuses come back on the status-server thread,
 * where they are mapped to CONNECT_STATUS_* codes. A LISTENING socket status starts MQTT through
 * MessageService on the tunnel's local port. disConnectPalals undoes all of this.
 */
package com.fenbevel.palals;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.fenbevel.p2ptunnel.Agent;
import com.fenbevel.p2ptunnel.P2PStatusServer;

import java.util.Random;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

public class ConnectionManager implements P2PStatusServer.P2PStatusInterface{
	private String TAG = "ConnectionManager";
	private Context ctx;
	/**
	 * Set at the start of startJNIAgent and cleared only by disConnectPalals, so repeated
	 * connectPalals calls only replace the DID, password and listener.
	 */
	private boolean IsConnecting = false;
	private String did;
	private String password;
	private P2PStatusServer mP2PSS;
	private final int JNI_AGENT_STATUS_STOP = 0;
	private final int JNI_AGENT_STATUS_RUN = 1;
	/**
	 * Stays -1 until startJNIAgent picks a port, and startMQTT does nothing while it is -1.
	 */
	private int p2pLocalPort = -1;
	private int mP2PConnStatus = -1;
	private int ssPort;
	private String ssIP = "127.0.0.1";
	/**
	 * This key and the init string below are passed unchanged to Agent.startAgent.
	 */
	private String mAESKey = "0123456789ABCDEF";
	private String mInitString = "AACCEIAFKDNKHMNDEFCJFLBAGAMIDJMOCNBJBECHFPMIPILBGHACGKOGCCKHMNOBAEJPLADGKEIIAMDMJGJNIPEIMELOAEGFBLDHGOANJKLK";
	
	//p2p agent status
	static final int JNI_P2P_STATUS_NOT_INIT = -1;
	static final int JNI_P2P_STATUS_UNKNOWN = 0;
	static final int JNI_P2P_STATUS_CONNECTING = 1;
	static final int JNI_P2P_STATUS_NO_NETWORK = 2; // no network
	static final int JNI_P2P_STATUS_CONNECT_WRONG_DID = 3; //connect failed, wrong did
	static final int JNI_P2P_STATUS_CONNECT_WRONG_PWD = 4; //connect failed, wrong password
	static final int JNI_P2P_STATUS_CONNECT_FAIL = 5; //connect failed, server reject
	static final int JNI_P2P_STATUS_SESSION_CLOSED = 6; //session closed
	static final int JNI_P2P_STATUS_CONNECTED = 7; // connect to host success
	
	/**
	 * Codes handed to ConnectStatusInterface: the negative values are failures or disconnect, 1000
	 * is connected and 1001 is connecting.
	 */
	static final int CONNECT_STATUS_OFFLINE = -1007;
	static final int CONNECT_STATUS_FAILED = -1006;
	static final int CONNECT_STATUS_UNKNOWN = -1005;
	static final int CONNECT_STATUS_NO_NETWORK = -1004;
	static final int CONNECT_STATUS_DISCONNECT = -1003;
	static final int CONNECT_STATUS_WRONG_PASSWORD = -1002;
	static final int CONNECT_STATUS_WRONG_DID = -1001;
	static final int CONNECT_STATUS_SUCCESS = 1000;
	static final int CONNECT_STATUS_CONNECTING = 1001;
	
	
		
	private MqttClient mqttClient;
	private MqttConnectOptions mqttOptions;

	/**
	 * Static and replaced by every constructor, so getHandler returns the handler of the most
	 * recently built manager.
	 */
	private static BaseHandler baseHandler = null;

	public static BaseHandler getHandler() { return baseHandler;}


	private boolean mqttReconnecting = false;
	
	public ConnectionManager(Context context) {
		this.ctx = context;
		// The no-argument Handler constructor binds to the calling thread's Looper, so the manager
		// must be built on a thread that has one, such as the main thread.
		baseHandler = new BaseHandler();
	} 
	
	public void connectPalals(String did, String password, ConnectStatusInterface connect) {
		this.did = did;
		this.password = password;
		
		// Registered before the agent starts, because status messages that arrive while no
		// listener is set are dropped.
		P2PStatusServer.setPlayInterface(this);
		setConnectInterface(connect);
		if(!IsConnecting){
			startJNIAgent();
		}
	}

	private final int STATUS_SUCCESS = 0;
	private final int STATUS_FAIL = -1;
	
	//call back status
	static final int SOCKET_CONNECT_UNKNOWN = 0;
	static final int SOCKET_CONNECT_LISTENING = 1;
	static final int SOCKET_CONNECT_ACCEPT_FAILED = 2;
	static final int SOCKET_CONNECT_SUCCESS = 3;
	static final int SOCKET_CONNECT_MAP_FULL = 4;
	static final int SOCKET_CONNECT_SERVER_REJECT = 5;
	static final int SOCKET_CONNECT_CLOSED = 6;
	
	public static ConnectStatusInterface connectStatus;
	
	@SuppressLint("HandlerLeak")
	class BaseHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			
			switch(msg.what) {
			case STATUS_SUCCESS:{
				// Success is reported only if the agent says it is connected at the moment the
				// message is handled.
				if(getJNIP2PStatus() == JNI_P2P_STATUS_CONNECTED && connectStatus != null) {
					connectStatus.callBackConnectStatus(CONNECT_STATUS_SUCCESS);		

				}
				break;
			}
			
			}
		}
	}
	
	
	public interface ConnectStatusInterface {

		void callBackConnectStatus(int status);
	}
	
	
	private MessageService ms;
	private void startJNIAgent() {
		logi("startJNIAgent()");
		IsConnecting = true;
		int agentStatus = getJNIAgentStatus();
		logi("agentStatus = " + agentStatus);
		if (agentStatus == JNI_AGENT_STATUS_STOP) {
			logi("agent has not run,so start it");
			// nextInt(10000) + 50000 gives a port from 50000 to 59999, and the loop redraws until
			// the status port differs. The later (short) cast keeps the low 16 bits, so 53721
			// becomes -11815, the same bit pattern as the unsigned port.
			p2pLocalPort = new Random().nextInt(10000) + 50000;
			do {
				ssPort = new Random().nextInt(10000) + 50000;
			} while (ssPort == p2pLocalPort);
			logi("start Status Server. ssPort = " + ssPort);
			mP2PSS = new P2PStatusServer(ssIP, ssPort);
			mP2PSS.startStatusServer();
			//start thread
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Agent.startAgent(did, mAESKey, mInitString, 1, (short)p2pLocalPort, "127.0.0.1", (short)1883,ssIP, (short)ssPort, password);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		} else if (JNI_AGENT_STATUS_RUN == agentStatus) {
			logi("agent has running,so do not need start it again");
			int p2pStatus = getJNIP2PStatus();
			logi("p2p agentStatus = " + agentStatus);			
			// If the running agent is already connected, MQTT starts at once; otherwise it waits
			// for the LISTENING socket callback.
			if (JNI_P2P_STATUS_CONNECTED == p2pStatus) {
				startMQTT();
			}
		} else {
			logw("ERROR: something is wrong, help!!");
		}
	}
	
	private int  getJNIAgentStatus() {
		return Agent.getAgentState();		
	}
	
	private int  getJNIP2PStatus() {
		return  Agent.getP2PState();
	}


	/**
	 * MQTT is shut down before the agent and its status server, and the flag is cleared so
	 * connectPalals can start the agent again.
	 */
	public void disConnectPalals(){
		if(ms != null) {
			ms.destoryMqtt();
		}
		if(mP2PSS != null) {
			mP2PSS.stopStatusServer();
		}
		// The agent is stopped even if this manager did not start it.
		Agent.stopAgent();
		IsConnecting = false;
		if(connectStatus != null) {
			connectStatus.callBackConnectStatus(CONNECT_STATUS_DISCONNECT);
		}
	}
	
	private void logi(String logInfo) {
		Log.i(TAG, logInfo);
	}
	
	private void logw(String logInfo) {
		Log.w(TAG, logInfo);
	}

	// callback for P2P status
	@Override
	public void callBackP2PStatusChanged(int statusCode, int errCode){

		System.out.println("statusCode="+statusCode+",errCode="+errCode);
		mP2PConnStatus = statusCode;
		switch (statusCode) {
		case JNI_P2P_STATUS_UNKNOWN:
			if(connectStatus != null) {
				connectStatus.callBackConnectStatus(CONNECT_STATUS_UNKNOWN);
			}
			break;
		case JNI_P2P_STATUS_CONNECTING:
			if(connectStatus != null) {
				connectStatus.callBackConnectStatus(CONNECT_STATUS_CONNECTING);
			}
			break;
		case JNI_P2P_STATUS_NO_NETWORK:

			if(connectStatus != null) {
				connectStatus.callBackConnectStatus(CONNECT_STATUS_NO_NETWORK);
			}

			break;


		case JNI_P2P_STATUS_CONNECT_WRONG_DID:
			
	        System.out.println("statusCode="+statusCode+",errCode="+errCode);
			if(connectStatus != null)
			{
				connectStatus.callBackConnectStatus(CONNECT_STATUS_WRONG_DID);
			}
			break;
			
		case JNI_P2P_STATUS_CONNECT_WRONG_PWD:
			if(connectStatus != null) {
				connectStatus.callBackConnectStatus(CONNECT_STATUS_WRONG_PASSWORD);
			}
			break;
		// Produces no callback; a success report comes only from BaseHandler's STATUS_SUCCESS
		// case.
		case JNI_P2P_STATUS_CONNECTED:
			break;
		case JNI_P2P_STATUS_CONNECT_FAIL:

			// Error code -6 is reported as offline and any other code as a plain failure; the case
			// then falls through into default, which only breaks.
			if(errCode == -6) {
				if(connectStatus != null) {
					connectStatus.callBackConnectStatus(CONNECT_STATUS_OFFLINE);
				}
			} else {
				if(connectStatus != null) {
					connectStatus.callBackConnectStatus(CONNECT_STATUS_FAILED);
				}
			}


		default:
			break;
		}
	}
	
	private void startMQTT() {
		if(p2pLocalPort != -1) {
			ms = MessageService.getInstance();
			ms.startMQTT(ctx,p2pLocalPort);
		}
	}
	
	// callback for socket status
	@Override
	public void callBackP2PSocketChanged(int pSock, int statusCode ) {
		
		switch (statusCode) {
		case SOCKET_CONNECT_UNKNOWN:
			break;
		case SOCKET_CONNECT_LISTENING:
			// LISTENING is the only socket status acted on, and it starts MQTT; every other status
			// is ignored.
			startMQTT();
			break;
		case SOCKET_CONNECT_ACCEPT_FAILED:
			break;
		case SOCKET_CONNECT_SUCCESS:
			break;
		case SOCKET_CONNECT_MAP_FULL:
			break;
		case SOCKET_CONNECT_SERVER_REJECT:
			break;
		case SOCKET_CONNECT_CLOSED:
			break;

		default:
			break;
		}
		
	}
	
	/**
	 * Static, so every manager reports to the last listener set.
	 */
	public static void setConnectInterface(ConnectStatusInterface connect) {
		connectStatus = connect;
	}

	
}
