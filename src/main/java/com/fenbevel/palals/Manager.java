/*
 * Connects the app to a remote peer through a native P2P tunnel and then carries JSON commands
 * over MQTT. connect starts a local P2PStatusServer and the tunnel Agent, and the server's status
 * events arrive in callBackP2PStatusChanged. When the tunnel reports connected, that callback
 * builds an MQTT client on the tunnel's local port and a scheduler that reconnects it every 10 s.
 * Each command method formats a FenbeVelConst template with a time-based callid and publishes it
 * from a new thread. That thread then polls MQTTReqRspBridge for the reply with the same callid
 * and hands it to the one static DataDeliveryInterface. Incoming messages are routed by callid or
 * by type, and disConnectPalals tears everything down so connect can start again.
 */
package com.fenbevel.palals;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.fenbevel.p2ptunnel.Agent;
import com.fenbevel.p2ptunnel.P2PStatusServer;
import com.fenbevel.util.StarxCheckGatewayUpgrade;
import com.fenbevel.util.ToolFileHandler;

import java.util.Random;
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
import org.json.JSONObject;

/**
 * The single instance from getInstance holds all connection state; connect also registers it as
 * the P2PStatusServer listener.
 */
public class Manager implements P2PStatusServer.P2PStatusInterface{
	public final String TAG = "CLIENTCONNECT";
	private Context context;
	private String did = null;
	private String password = null;
	/**
	 * True from startJNIAgent until disConnectPalals; while it is true, connect only reports -3
	 * instead of starting anything.
	 */
	private  boolean IsConnecting = false;
	private final int JNI_AGENT_STATUS_STOP = 0;
	private final int JNI_AGENT_STATUS_RUN = 1;
    private P2PStatusServer mP2PSS;
    private String ssIP = "127.0.0.1";
    private int ssPort ;
    /**
     * -1 means no agent was started by this instance, so initMQTT keeps the default host.
     */
    private int p2pLocalPort = -1;
    /**
     * Last status code received in callBackP2PStatusChanged.
     */
    private int mP2PConnStatus = -1;
    /**
     * Both this key and the init string are passed unchanged to Agent.startAgent.
     */
    private String mAESKey = "0123456789ABCDEF";
    private String mInitString = "AACCEIAFKDNKHMNDEFCJFLBAGAMIDJMOCNBJBECHFPMIPILBGHACGKOGCCKHMNOBAEJPLADGKEIIAMDMJGJNIPEIMELOAEGFBLDHGOANJKLK";
    
    /**
     * Codes delivered to callBackP2PStatusChanged; only 1, 3, 4 and 7 lead to an action there.
     */
    static final int JNI_P2P_STATUS_NOT_INIT = -1;
    static  final int JNI_P2P_STATUS_UNKNOWN = 0;
    static final int JNI_P2P_STATUS_CONNECTING = 1;
    static final int JNI_P2P_STATUS_NO_NETWORK = 2;
    static final int JNI_P2P_STATUS_CONNECT_WRONG_DID = 3;
    static final int JNI_P2P_STATUS_CONNECT_WRONG_PWD = 4;
    static final int JNI_P2P_STATUS_CONNECT_FAIL = 5;
    static final int JNI_P2P_STATUS_SESSION_CLOSED = 6;
    static final int JNI_P2P_STATUS_CONNECTED = 7;
    /**
     * Set true by every PalalsDataRunnable constructor; the reply poll loop runs only while it is
     * true.
     */
    private boolean mDataThreadRun = false;
    /**
     * Holds only the most recently created request; each command method replaces it.
     */
    private PalalsDataRunnable mPalalsDataThread = null;
    private final static Manager instance = new Manager();
    private ScheduledExecutorService scheduler;
    private String mqttHost = "tcp://127.0.0.1:1883";
    private String mqttUserName = "admin";
    private String mqttPassWord = "password";
    private MqttClient mqttClient;
    private MqttConnectOptions mqttOptions;
    /**
     * Replies and unsolicited events arrive on the sub topic; commands go out on the pub topic.
     */
    private String myTopicSub = "fenbevel/cc/app/out";
    private String myTopicPub = "fenbevel/cc/app/in";
  
    /**
     * Codes passed to callBackConnectStatus: -4 after disConnectPalals, -3 when connect finds a
     * start already active, 0 after an MQTT connect returns, 1 while the tunnel connects, -2 and
     * -1 for rejected credentials.
     */
    static final int CONNECT_STATUS_DISCONNECT =  -4;
    static final int CPNNECT_STATUS_CONNECTED =   -3;//连接状态
	static final int CONNECT_STATUS_WRONG_PASSWORD = -2;//wrong password or not initial
	static final int CONNECT_STATUS_WRONG_DID = -1;//wrong did
	static final int CONNECT_STATUS_SUCCESS = 0;//连接成功
	static final int CONNECT_STATUS_CONNECTING = 1;//正在连接
	private static DataDeliveryInterface connectStatusInterface;
	/**
	 * Its methods are called on background threads (request workers, MQTT connect threads and the
	 * MQTT callback thread), not on the thread that called connect.
	 */
	public static interface DataDeliveryInterface {
		void callBackConnectStatus(int status);
		void callBackMessageArrive(int what,String reply);
		void callBackArmingMessage(String action);
		void callBackFirmwareUpgrade(String action);
	} 
	/**
	 * Set by connectionLost so the next scheduled check reconnects.
	 */
	private boolean mqttReconnecting = false;
	private Manager(){}
	public static Manager getInstance(){
		return instance;
	}
	
	/**
	 * The arguments are stored on every call, even when nothing new starts; the context is later
	 * used by generateUniqueId.
	 */
	public void connect(Context context,String did,String password){
		this.did = did;
		this.password = password;
		this.context = context;
		// Registered before the agent starts so that its status events reach
		// callBackP2PStatusChanged.
		P2PStatusServer.setPlayInterface(this);
		if(!IsConnecting){
			startJNIAgent();
		}else{
			if(connectStatusInterface != null){
				connectStatusInterface.callBackConnectStatus(CPNNECT_STATUS_CONNECTED);
			}
		}
	}

	private void startJNIAgent(){
		logi("startJNIAgent()");
		// Set before the status check and left true in all three branches until disConnectPalals.
		IsConnecting = true;
		int agentStatus = getJNIAgentStatus();
		logi("agentStatus = "+agentStatus);
		if(JNI_AGENT_STATUS_STOP == agentStatus){
			logi("agent has not run,so start it");
			// the tunnel port and the status server port must differ
			p2pLocalPort = new Random().nextInt(10000)+50000;
			do{
				ssPort = new Random().nextInt(10000)+50000;
			}while(ssPort == p2pLocalPort);
            logi("start Status Server. ssPort = "+ssPort);
            // The status server is created and started before the agent thread launches, and its
            // ssIP and ssPort are the ones handed to the agent.
            mP2PSS = new P2PStatusServer(ssIP,ssPort);  
            mP2PSS.startStatusServer();
			new Thread(new Runnable() {
				@Override
				public void run() {
					try{
						// Runs on its own thread after a 2 s sleep, so connect returns at once; an
						// exception here is only printed and no status is reported.
						Thread.sleep(2000);
						// The short casts keep the low 16 bits: port 55000 is passed as -10536,
						// the same bits as the unsigned port, and 1883 is unchanged.
						Agent.startAgent(did,  mAESKey,  mInitString,  1,  (short) p2pLocalPort,  "127.0.0.1",  (short) 1883, ssIP,  (short) ssPort, password);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}).start();
		}else if(JNI_AGENT_STATUS_RUN == agentStatus){
			logi("agent has running,so do not need start it again");
			// With the agent already running nothing is restarted and MQTT is not started here;
			// only a later CONNECTED status starts it.
			getJNIP2PStatus();
			logi("p2p agentStatus = "+agentStatus);
		}else{
			logw("ERROR: something is wrong, help!!");
		}
	}
	
	
	/**
	 * Called on every CONNECTED status; the client is rebuilt before the connect loop restarts
	 * because the loop uses the new mqttClient.
	 */
	private void startMQTT(){
		logi("startMQTT()");
		initMQTT();
		startConnectMQTT();
	}
	
	private void initMQTT(){
		if(-1 != p2pLocalPort){
			mqttHost = "tcp://127.0.0.1:"+p2pLocalPort;
		}
		try{
			// The earlier client is disconnected and closed before being replaced; a MqttException
			// there is printed and construction continues.
			if(mqttClient != null){//the client of the earlier tunnel
				if(mqttClient.isConnected()){
					mqttClient.disconnect();
				}
				mqttClient.close();
			}
		}catch(MqttException e){
			e.printStackTrace();
		}
		try{
			// MemoryPersistence keeps in-flight message state in memory only.
			mqttClient = new MqttClient(mqttHost, getMqttClientId(), new MemoryPersistence());
			mqttOptions = new MqttConnectOptions();
			// With a clean session the broker drops subscriptions when the client disconnects,
			// which is why mqttConnect subscribes after every connect; connect timeout is 10 s and
			// keep-alive 20 s.
			mqttOptions.setCleanSession(true);
			mqttOptions.setUserName(mqttUserName);
			mqttOptions.setPassword(mqttPassWord.toCharArray());
			mqttOptions.setConnectionTimeout(10);
			mqttOptions.setKeepAliveInterval(20);	
			mqttClient.setCallback(new MqttCallback() {
				@Override
				public void connectionLost(Throwable cause) {
					logi("connectionLost----------");
					// Only raises the flag; the reconnect happens on the next scheduler tick.
					mqttReconnecting = true;
				}
				@Override
				public void deliveryComplete(IMqttDeliveryToken token) {
					logi("deliveryComplete---------"+token.isComplete());
				}
				@Override
				public void messageArrived(String topicName, MqttMessage message) throws Exception {
	                // Runs on the MQTT client's callback thread, with the payload taken from
	                // MqttMessage.toString.
	                handleMQTTMessage(message.toString());	                
				}
	        });
		} catch (Exception e) {
			e.printStackTrace();
        }
			
	}

    private void startConnectMQTT() {
    	// The previous scheduler is stopped first so only one connect loop exists at a time.
    	if(scheduler != null){//the scheduler of the earlier tunnel
    		scheduler.shutdownNow();
    	}
    	scheduler = Executors.newSingleThreadScheduledExecutor();
        // The first check runs immediately, then every 10000 ms (1*10*1000); a check connects when
        // the client is disconnected or mqttReconnecting is set.
        scheduler.scheduleAtFixedRate(new Runnable() {          
            @Override
            public void run() {
                if (!mqttClient.isConnected()||mqttReconnecting) {
                    mqttConnect();
                } 
            }
        }, 0 * 1000, 1 * 10 * 1000, TimeUnit.MILLISECONDS);
    }
    private void mqttConnect(){
		logi("mqttConnect()");
		// The connect runs on its own thread so a connect waiting up to its 10 s timeout does not
		// hold the scheduler thread; a failure is only printed and the next tick tries again.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					mqttClient.connect(mqttOptions);
					if(connectStatusInterface != null){
						// Success is reported as soon as connect returns, before the QoS 1
						// subscribe; a subscribe failure is only printed.
						connectStatusInterface.callBackConnectStatus(CONNECT_STATUS_SUCCESS);
					}
					mqttClient.subscribe(myTopicSub ,1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
    }
    
	private String getMqttClientId(){
		String mClientId = generateUniqueId();
		logi("unique id = "+mClientId);
		return mClientId;
	}
	
	/**
	 * Sources are tried in order, but a later one only when the earlier one threw: ANDROID_ID,
	 * then the IMEI, then the Wi-Fi MAC, then the Bluetooth MAC, with colons removed from both
	 * MACs.
	 */
	private String generateUniqueId(){
		String szImei = "";
		String szAndroidID = "";
		String szWLANMAC = "";
		String szBTMAC = "";
		String szUniqueID = null;
		try{
			szAndroidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			logi("szAndroidID = "+szAndroidID);
			szUniqueID = szAndroidID;

		}catch(Exception e){
			e.printStackTrace();
			try{
				TelephonyManager TelephonyMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
				szImei = TelephonyMgr.getDeviceId();
				logi("szImei = "+szImei);
				szUniqueID= szImei;
			}catch(Exception e1){
				e1.printStackTrace();
				try{
					WifiManager wm =(WifiManager) context.getSystemService(Context.WIFI_SERVICE);
					szWLANMAC = wm.getConnectionInfo().getMacAddress().replace(":", "");
					logi("szWLANMAC = "+szWLANMAC);
					szUniqueID = szWLANMAC;
				}catch(Exception e2){
					e2.printStackTrace();
					try{
						BluetoothAdapter m_BluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
						szBTMAC = m_BluetoothAdapter.getAddress().replace(":", "");
						logi("szBTMAC = "+szBTMAC);
						szUniqueID = szBTMAC;
					}catch(Exception e3){
						e3.printStackTrace();
					}				
				}
			}
		}		
		// Covers both every source throwing and a source returning null without throwing; Paho
		// then supplies a generated id.
		if(szUniqueID == null){//no id source gave one
			szUniqueID = MqttClient.generateClientId();
		}
		// A 25-character id keeps its first 20 characters; shorter ids are unchanged.
		if(szUniqueID.length() > 20){
			szUniqueID = szUniqueID.substring(0, 20);
		}
		return szUniqueID;
	}
	
	/**
	 * Each step is guarded, so this can run when nothing is connected; only a MqttException from
	 * the client is caught, and the later steps still run after it.
	 */
	public void disConnectPalals(){
		logi("disConnectPalals");
		try{
			if(mqttClient != null){
				// Cleared here so a flag raised on this connection does not make the next
				// connection's loop reconnect.
				mqttReconnecting = false;
				if(mqttClient.isConnected()){
					mqttClient.disconnect();
				}
				mqttClient.close();
			}
		}catch(MqttException e){
			e.printStackTrace();
		}
		if(scheduler != null){
			scheduler.shutdownNow();
		}
		if(mP2PSS != null){
			mP2PSS.stopStatusServer();
		}
		Agent.stopAgent();
		// Reset so the next connect starts the agent again instead of reporting -3.
		IsConnecting = false;
		if(connectStatusInterface != null){
			connectStatusInterface.callBackConnectStatus(Manager.CONNECT_STATUS_DISCONNECT);
		}
	}
	
	private void handleMQTTMessage(String reply){
        if(reply != null){
        	try{
        		JSONObject rootObj = new JSONObject(reply);
			    String callid  = rootObj.getString("callid");
			    // A callid that is empty or one character long marks an unsolicited event, which
			    // goes to callBackArmingMessage.
			    if(callid == null||callid.length()<=1){
			    	if(connectStatusInterface != null){
			    		connectStatusInterface.callBackArmingMessage(reply);
			    	}
			    }else{    
			    	// Stored in the bridge under its callid, where sendCmd2MQTTWaitReply looks for
			    	// it.
			    	MQTTReqRspBridge.getInstance().addRspMsg(callid, reply);
			    }
        	}catch(Exception e){
				// Reached when the reply has no callid key (getString throws), is not JSON, or the
				// bridge or listener threw; the reply is parsed again and routed by "type", and
				// other types are dropped.
				logw("reply message has no CALL-ID.");
        		try{
        			JSONObject resObj = new JSONObject(reply);
				    String type = resObj.getString("type");
				    logi("type = "+type);
				    if("alarm".equals(type)){
				    	if(connectStatusInterface != null){
				    		connectStatusInterface.callBackArmingMessage(reply);
				    	}
				    }else if("firmwareUpgrade".equals(type)){
				    	if(connectStatusInterface != null){
				    		connectStatusInterface.callBackFirmwareUpgrade(reply);
				    	}
				    }
        		}catch(Exception e1){
        			e1.printStackTrace();
        		}
        	}  
        }   
	} 
	public static final int RECONNECT_TIMES = 3;
	/**
	 * One request: the listener's message code, the callid, the command, how many lookups to make
	 * and how long to wait between them.
	 */
	class PalalsDataRunnable implements Runnable{
		private int what;
		private String cmdStr;
		private int waitCount;
		private int waitMSecond;
		private String callid;
		public PalalsDataRunnable(int what,String callid,String cmdStr,int count,int seconds){
			this.what = what;
			this.callid = callid;
			this.cmdStr = cmdStr;
			this.waitCount = count;
			// Seconds become milliseconds: 3 gives 3000.
			this.waitMSecond = 1000 * seconds;
			mDataThreadRun = true;
		}
		public PalalsDataRunnable(int what,String callid,String cmdStr){
			this.what = what;
			this.callid = callid;
			this.cmdStr = cmdStr;
			this.waitCount = MQTTReqRspBridge.REQUEST_GIVEUP_TIMES;
			// The default interval is used as is, directly as the sleep time in milliseconds.
			this.waitMSecond = MQTTReqRspBridge.REQUEST_INTERVAL;
			mDataThreadRun = true;
		}
		@Override
		public void run() {		
			// Blocks this worker until a reply arrives or the lookups run out; a timeout yields
			// null, which the listener still receives.
			String reply = sendCmd2MQTTWaitReply(this.callid,this.cmdStr,this.waitCount,this.waitMSecond);
	        if(connectStatusInterface != null){
	        	connectStatusInterface.callBackMessageArrive(what,reply);
	        } 
		}		
	}
	// publishes the command, then polls the bridge for the reply carrying the same callid
	private synchronized String sendCmd2MQTTWaitReply(String callid,String command,int waitCount,int waitMSecond){
		// The method is synchronized on the Manager, so concurrent workers wait one at a time; the
		// callid is registered before the command is published.
		MQTTReqRspBridge.getInstance().addReqCallId(callid);
		String rspMsg = null;
		String mqttReply = null;
		// The returned status is ignored; if the client is disconnected nothing is sent and the
		// loop polls until the count runs out.
		request_command_mqtt(command);
		int count = 0;
		// With 5 lookups and 3000 ms, there are up to 5 lookups with a 3 s sleep after each miss,
		// about 15 s before null; the record is deleted on the fifth miss and the sleep still
		// follows.
		while(mDataThreadRun && count < waitCount){
			rspMsg = MQTTReqRspBridge.getInstance().lookforRspMessage(callid);
			count ++;
			logi("lookfor count = "+count+", callid = "+callid);
			// A reply of length 0 or 1 counts as not found.
			if(rspMsg == null||rspMsg.length()<=1){
				if(count == waitCount){
					logi("Not Found!Delete the record.");
					MQTTReqRspBridge.getInstance().deleteOneRecord(callid);
				}
				try {
					Thread.sleep(waitMSecond);
				} catch (Exception e) {
					
				}
			}else{
				logv("get it! duplicate it and then delete record");
				// The reply is copied and its record deleted from the bridge before the loop
				// exits.
				mqttReply = new String(rspMsg);
				MQTTReqRspBridge.getInstance().deleteOneRecord(callid);
				break;
			}
		}
		logi("Exit lookfor response.");
		return mqttReply;
	}
	
	/**
	 * Returns only a status string, never the device reply: "unknown" after a publish attempt,
	 * even one that threw, and "mqtt disconnect" when there is no connected client.
	 */
	public String request_command_mqtt(String param) {
		// the payload may carry a password, so only its length is logged
		logi("request_command_mqtt(). param length = "+param.length());
		String reply = "{\"result\":\"unknown\"}";
		if (mqttClient == null || !mqttClient.isConnected()) {
			logw("mqtt disconnected.");
			reply = "{\"result\":\"mqtt disconnect\"}";
            return reply;
        }
		MqttMessage msg = new MqttMessage(param.getBytes());
		try {
			mqttClient.publish(myTopicPub, msg);
		} catch (MqttException e) {
		}
		return reply;
	}
	
	public void getDeviceJsonTree(){
		logi("getDeviceJsonTree.");
		// The current time in milliseconds, as a decimal string, is both formatted into the
		// command and used as the bridge key, so the reply is matched to this request; each call
		// starts one new thread.
		String callid = String.valueOf(System.currentTimeMillis());
		String cmd = String.format(FenbeVelConst.PALALS_CMD_DEVICE_JSON_TREE, callid);
		mPalalsDataThread = new PalalsDataRunnable(FenbeVelConst.MSG_UI_SAVE_DEVICE_JASON_TREE, callid,cmd);
		new Thread(mPalalsDataThread).start();
	}
	public void getEventList(int[] idArray){
		logi("getEventList.");
		String ids =  mosaicIds(idArray);
		String callid = String.valueOf(System.currentTimeMillis());
		String cmdStr = String.format(FenbeVelConst.PALALS_CMD_GET_MULTIPLE_EVENTLIST_RULE,callid,ids);
		// This request uses 5 lookups 3 s apart instead of the bridge defaults.
		mPalalsDataThread = new PalalsDataRunnable(FenbeVelConst.MSG_GET_EVENTLIST_MULTIPLE_RSP, callid,cmdStr,5,3);
		new Thread(mPalalsDataThread).start();	
	}
	 
	public void getPalalsIPNSubscribeToken(){
		logi("getPalalsIPNEvents.");
		String callid = String.valueOf(System.currentTimeMillis());
		String cmdStr = String.format(FenbeVelConst.PALALS_CMD_GET_IPN_SUBSCRIBE_TOKEN,callid);
		mPalalsDataThread = new PalalsDataRunnable(FenbeVelConst.PALALS_CMD_GET_IPN_SUBSCRIBE_TOKEN_RSP, callid,cmdStr);
		new Thread(mPalalsDataThread).start();	
	}
	public void setPalalsPassword(String newpassword){
		logi("setPalalsPassword");
		String callid = String.valueOf(System.currentTimeMillis());
		// Caller values pass through jsonEscape so that quotes or backslashes stay inside their
		// JSON string; fixed literals are inserted as they are.
		String cmdStr = String.format(FenbeVelConst.PALALS_CMD_CHANGE_PASSWORD,callid,jsonEscape(newpassword));
		mPalalsDataThread = new PalalsDataRunnable(FenbeVelConst.PALALS_CMD_CHANGE_PASSWORD_RSP, callid,cmdStr);
		new Thread(mPalalsDataThread).start();	
	}
		
	public void controlSlot(String id,String bind,String state){
		String callid = String.valueOf(System.currentTimeMillis());
		String cmdStr = String.format(FenbeVelConst.PALALS_CMD_SLOT, callid, "controlItem",jsonEscape(id), jsonEscape(state) ,jsonEscape(bind),"ttyS0","SK-5808A-1B");
		mPalalsDataThread = new PalalsDataRunnable(FenbeVelConst.MSG_CONTROL_SLOT_RSP, callid, cmdStr);
		new Thread(mPalalsDataThread).start();
	}
	
	// escapes a value for use inside a JSON string literal of a command template
	private static String jsonEscape(String value){
		// Null stays null, and String.format then writes it as the text null.
		if(value == null){
			return null;
		}
		// quote wraps the value in quotes and escapes it; the outer pair is stripped, so a"b
		// becomes "a\"b" and then a\"b.
		String quoted = JSONObject.quote(value);
		return quoted.substring(1, quoted.length() - 1);
	}

	// builds a JSON array of quoted ids, e.g. ["1","2"]
	private String mosaicIds(int[]idArray){
		// An empty array gives []; only the last element skips the comma, so {4,7} gives
		// ["4","7"].
		String strIds = "[";
		for(int i=0;i<idArray.length;i++){
			if(i == (idArray.length - 1)){
				strIds += "\"";
				strIds += idArray[i];
				strIds += "\"";
			}else {
				strIds += "\"";
				strIds += idArray[i];
				strIds += "\"";
				strIds += ",";
			}
		}
		strIds += "]";
		return strIds;
	}
	public void removeItem(String id,String busname,String fullmodelno,String name,String bind,String nodeid,String childid){
		String callid = String.valueOf(System.currentTimeMillis());
		String cmdStr = String.format(FenbeVelConst.PALALS_CMD_REMOVE_ITEM_QRCODE,callid, "removeItem", jsonEscape(id),jsonEscape(busname),"seat",jsonEscape(fullmodelno), 
					jsonEscape(name),"2",jsonEscape(bind) ,jsonEscape(nodeid),jsonEscape(childid));
		mPalalsDataThread = new PalalsDataRunnable(FenbeVelConst.MSG_UI_REMOVE_ITEM_RSP, callid, cmdStr);
		new Thread(mPalalsDataThread).start();
	}
	
	public void addItem(String name, String fullmodelno,String nodeid){
		String mValue = null;
		String mType = null;
		// With nodeid "12" the bind is "ttyS0=433/12".
		String bind = "ttyS0=433/"+nodeid;
		// The model string picks a fixed value and type pair; an unmatched model leaves both null,
		// written as null, and a null fullmodelno throws NullPointerException to the caller.
		if(fullmodelno.equals("YCFSOS-03B-1527-433")){
			mValue = "SOS";
			mType = "ARM Remote";
		}else if(fullmodelno.equals("YCF-JJAN-02")){
			mValue = "On";
			mType = "OnOff";
		}else if(fullmodelno.equals("YCF208MC-1527-433")){
			mValue = "Open";
			mType = "OpenClose";
		}else if(fullmodelno.equals("YCF100A-HW-05")){
			mValue = "On";
			mType = "Any";
		}else if(fullmodelno.equals("YCF100D-RQ-433-1527")){
			mValue = "On";
			mType = "OnOff";
		}else if(fullmodelno.equals("STARX-Temperature-Humidity-0001")){
			mValue = "TemperatureHumidity";
			mType = "OnOff";
		}
		String callid = String.valueOf(System.currentTimeMillis());
		// mValue and mType are inserted without escaping, as they are fixed literals or null.
		String cmdStr = String.format(FenbeVelConst.PALALS_CMD_ADD_ITEM_ADD_QRCODE, callid, "addItem",jsonEscape(name),"","ttyS0",jsonEscape(fullmodelno),jsonEscape(bind),jsonEscape(nodeid),"2","yes",mValue,mType);
		mPalalsDataThread = new PalalsDataRunnable(FenbeVelConst.ADD_ITEM_QRCODE_CMD_RSP, callid, cmdStr);
		new Thread(mPalalsDataThread).start();
	}
	
	public void modifyItem(String fullmodelno,String name,String nodeid,String id){
		String mValue = null;
		String mType = null;
		String bind = "ttyS0=433/"+nodeid;
		if(fullmodelno.equals("YCFSOS-03B-1527-433")){
			mValue = "SOS";
			mType = "ARM Remote";
		}else if(fullmodelno.equals("YCF-JJAN-02")){
			mValue = "On";
			mType = "OnOff";
		}else if(fullmodelno.equals("YCF208MC-1527-433")){
			mValue = "Open";
			mType = "OpenClose";
		}else if(fullmodelno.equals("YCF100A-HW-05")){
			mValue = "On";
			mType = "Any";
		}else if(fullmodelno.equals("YCF100D-RQ-433-1527")){
			mValue = "On";
			mType = "OnOff";
		}else if(fullmodelno.equals("STARX-Temperature-Humidity-0001")){
			mValue = "TemperatureHumidity";
			mType = "OnOff";
		}
		// Here exceptions from formatting or starting the thread are caught and printed, so the
		// caller sees no error and the listener gets no callback.
		try{
			String callid = String.valueOf(System.currentTimeMillis());
			String cmdStr = String.format(FenbeVelConst.PALALS_CMD_UPDATE_ITEM, callid, "updateItem",jsonEscape(name),"","ttyS0",jsonEscape(fullmodelno),jsonEscape(bind),jsonEscape(nodeid),"2",jsonEscape(id),"yes",mValue,mType);
			mPalalsDataThread = new PalalsDataRunnable(FenbeVelConst.UPDATE_ITEM_CMD_RSP, callid, cmdStr);
			new Thread(mPalalsDataThread).start();
		}catch(Exception e){
			e.printStackTrace();
		}	
	}	
	
	public void operateArmModel(String id,String enable){
		logi("sendOpenOrCloseArmModelCommand(). id = "+id+", enable = "+enable);
		try{
			String callid = String.valueOf(System.currentTimeMillis());
			String cmdStr = String.format(FenbeVelConst.PALALS_CMD_OPEN_CLOSE_ARMMODEL, callid, "setArmEnable",jsonEscape(id),jsonEscape(enable));
			mPalalsDataThread = new PalalsDataRunnable(FenbeVelConst.OPERATE_ARMMODEL_CMD_RSP, callid, cmdStr);
			new Thread(mPalalsDataThread).start();
		}catch(Exception e){
			e.printStackTrace();
		}	
	}
	public void addArmModel(String name,String id){
		logi("addArmModel(). name = "+name+", id = "+id);
		try{
			String callid = String.valueOf(System.currentTimeMillis());
			String cmdStr = String.format(FenbeVelConst.PALALS_CMD_ADD_ARMMODEL, callid, "addLinkArm",jsonEscape(id),jsonEscape(name),"no");
			mPalalsDataThread = new PalalsDataRunnable(FenbeVelConst.ADD_ARMMODEL_CMD_RSP, callid, cmdStr);
			new Thread(mPalalsDataThread).start();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void removeArmModel(String id){
		logi("removeArmModel(). id = "+id);
		try{
			String callid = String.valueOf(System.currentTimeMillis());
			String cmdStr = String.format(FenbeVelConst.PALALS_CMD_REMOVE_ARMMODEL, callid, "removeLinkArm",jsonEscape(id));
			mPalalsDataThread = new PalalsDataRunnable(FenbeVelConst.REMOVE_ARMMODEL_CMD_RSP, callid, cmdStr);
			new Thread(mPalalsDataThread).start();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void modifyArmModel(String armname,String id){
		logi("modifyArmModel(). id = "+id);
		try{
			String callid = String.valueOf(System.currentTimeMillis());
			String cmdStr = String.format(FenbeVelConst.PALALS_CMD_CHANGE_ARMMODEL, callid, "changeLinkArmName",jsonEscape(id),jsonEscape(armname));
			mPalalsDataThread = new PalalsDataRunnable(FenbeVelConst.MODIFY_ARMMODEL_CMD_RSP, callid, cmdStr);
			new Thread(mPalalsDataThread).start();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void addLinkSource(String mArmModelId,String mItemId,String mItemName,String mItemBind,String fullmodelno){
		logi("addLinkSource(). mArmModelId = "+mArmModelId);
		String mValue = null;
		String mType = null;
		// This mapping has five branches; any other model leaves value and type null.
		if(fullmodelno.equals("YCFSOS-03B-1527-433")){
			mValue = "SOS";
			mType = "ARM Remote";
		}else if(fullmodelno.equals("YCF-JJAN-02")){
			mValue = "On";
			mType = "OnOff";
		}else if(fullmodelno.equals("YCF208MC-1527-433")){
			mValue = "Open";
			mType = "OpenClose";
		}else if(fullmodelno.equals("YCF100A-HW-05")){
			mValue = "On";
			mType = "Any";
		}else if(fullmodelno.equals("YCF100D-RQ-433-1527")){
			mValue = "On";
			mType = "OnOff";
		}
		try{
			String callid = String.valueOf(System.currentTimeMillis());
			// The item id fills two template positions.
			String cmdStr = String.format(FenbeVelConst.PALALS_CMD_ADD_ARM_SOURCE, callid, "addLinkSource",jsonEscape(mArmModelId),jsonEscape(mItemId),jsonEscape(mItemName),jsonEscape(mItemId), mValue,mType,jsonEscape(mItemBind));
			mPalalsDataThread = new PalalsDataRunnable(FenbeVelConst.ADD_LINKSOURCE_CMD_RSP, callid, cmdStr);
			new Thread(mPalalsDataThread).start();
		}catch(Exception e){
			e.printStackTrace();
		}	
	}
	
	public void removeLinkSource(String mArmModelId,String mItemId,String mItemName,String mItemBind,String fullmodelno){
		logi("removeLinkSource(). mArmModelId = "+mArmModelId);
		String mValue = null;
		String mType = null;
		if(fullmodelno.equals("YCFSOS-03B-1527-433")){
			mValue = "SOS";
			mType = "ARM Remote";
		}else if(fullmodelno.equals("YCF-JJAN-02")){
			mValue = "On";
			mType = "OnOff";
		}else if(fullmodelno.equals("YCF208MC-1527-433")){
			mValue = "Open";
			mType = "OpenClose";
		}else if(fullmodelno.equals("YCF100A-HW-05")){
			mValue = "On";
			mType = "Any";
		}else if(fullmodelno.equals("YCF100D-RQ-433-1527")){
			mValue = "On";
			mType = "OnOff";
		}
		try{
			String callid = String.valueOf(System.currentTimeMillis());
			String cmdStr = String.format(FenbeVelConst.PALALS_CMD_REMOVE_ARM_SOURCE, callid, "removeLinkSource",jsonEscape(mArmModelId),jsonEscape(mItemId),jsonEscape(mItemName),jsonEscape(mItemId), mValue,mType,jsonEscape(mItemBind));
			mPalalsDataThread = new PalalsDataRunnable(FenbeVelConst.REMOVE_LINKSOURCE_CMD_RSP, callid, cmdStr);
			new Thread(mPalalsDataThread).start();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void updateEventStatus(String id,String times){
		try{
			String callid = String.valueOf(System.currentTimeMillis());
			String cmdStr = String.format(FenbeVelConst.PALALS_CMD_ARM_CONTROl_EVENTLIST_RULE, callid, jsonEscape(id), jsonEscape(times));
			mPalalsDataThread = new PalalsDataRunnable(FenbeVelConst.UPDATE_EVENT_STATUS_RSP, callid, cmdStr);
			new Thread(mPalalsDataThread).start();
		}catch(Exception e){
			e.printStackTrace();
		}	
	}
	
	public void removeEvents(String id,String times){
		logi("removeEvents.");
		String callid = String.valueOf(System.currentTimeMillis());
		String cmdStr = String.format(FenbeVelConst.PALALS_CMD_DELETE_EVENTLIST_RULE, callid, jsonEscape(id), jsonEscape(times));
		mPalalsDataThread = new PalalsDataRunnable(FenbeVelConst.DELETE_EVENTLIST_RSP, callid, cmdStr);
		new Thread(mPalalsDataThread).start();
	}
	private int getJNIAgentStatus(){
		return Agent.getAgentState();
	}
	private int getJNIP2PStatus(){
		return Agent.getP2PState();
	}
	private void logi(String msg){
		Log.i(TAG, msg);
	}
	private void logw(String msg){
		Log.w(TAG, msg);
	}
	private void logv(String msg){
		Log.v(TAG, msg);
	}
	
	private final int SEND_FIRMWARE_INFO_RSP = 11;
	private StarxCheckGatewayUpgrade mPalalsUpgrade;
	private boolean mPalalsUpgradeChecking = false;

	/**
	 * Looks for palals.zip in a StarxPalals folder under the storage root from ToolFileHandler;
	 * size and checksum are computed only when the file exists.
	 */
	private void sendUpgradeCmd2GatewayReq(){
		logi("sendUpgradeCmd2GatewayReq(). new version = "+mPalalsUpgrade.mNewVerName);
		String mLocalFilePath = ToolFileHandler.getSDRootPath()+"/StarxPalals/";
		String mLocalUpgradeFileName = "palals.zip";
		String fullPath = mLocalFilePath + mLocalUpgradeFileName;
    	if(ToolFileHandler.fileIsExists(fullPath)){
			ToolFileHandler.getFileSizes(fullPath);
			ToolFileHandler.md5sum(fullPath);
		}
	}
	
	private void sendUpgradeFWInfo(String FWInfo){
		logi("sendUpgradeFWInfo. FWInfo = "+FWInfo);
		// FWInfo must be "version,md5,url"; with fewer than three parts the index throws before
		// the try and reaches the caller, and a comma inside the url cuts it at that comma.
		String[] arr = FWInfo.split(",");
		logi("version = "+arr[0]+", md5 = "+arr[1]+", url = "+arr[2]);
		try{
			String callid = String.valueOf(System.currentTimeMillis());
			String cmdStr = String.format(FenbeVelConst.PALALS_CMD_SEND_FIRMWARE_INFO,callid,jsonEscape(arr[0]),jsonEscape(arr[1]),jsonEscape(arr[2]));
			// SEND_FIRMWARE_INFO_RSP (11) is the message code the listener receives with the
			// reply.
			mPalalsDataThread = new PalalsDataRunnable(SEND_FIRMWARE_INFO_RSP, callid, cmdStr);
			new Thread(mPalalsDataThread).start();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Holds one static listener; a new call replaces the old one, and null stops all callbacks
	 * since each use checks for null.
	 */
	public static void setPlayInterface(DataDeliveryInterface connectPi) {
		connectStatusInterface = connectPi;
	}

	@Override
	public void callBackP2PSocketChanged(int port, int statusCode) {
		logi("p2pSocketChanged(). port = "+port+", statusCode = "+statusCode);	
	}
	@Override
	public void callBackP2PStatusChanged(int statusCode, int errCode) {
		logi("p2pStatusChanged(). statusCode = "+statusCode+", errCode = "+errCode);	
		mP2PConnStatus = statusCode;
		// For a wrong password or did the listener gets two codes in turn: -2 or -1, then -4 from
		// disConnectPalals.
		switch (mP2PConnStatus) {
		case JNI_P2P_STATUS_CONNECT_WRONG_PWD:
			if(connectStatusInterface != null){
				connectStatusInterface.callBackConnectStatus(CONNECT_STATUS_WRONG_PASSWORD);
			}
			disConnectPalals();
			break;
		case JNI_P2P_STATUS_CONNECT_WRONG_DID:
			if(connectStatusInterface != null){
				connectStatusInterface.callBackConnectStatus(CONNECT_STATUS_WRONG_DID);
			}
			disConnectPalals();
			break;
		case JNI_P2P_STATUS_CONNECTED:
			// Every CONNECTED event rebuilds the MQTT client and its connect loop.
			startMQTT();
			break;
		case JNI_P2P_STATUS_CONNECTING:
			if(connectStatusInterface != null){
				connectStatusInterface.callBackConnectStatus(CONNECT_STATUS_CONNECTING);
			}
			break;
		case JNI_P2P_STATUS_SESSION_CLOSED:
			break;
		case JNI_P2P_STATUS_NO_NETWORK:
			break;
		case JNI_P2P_STATUS_UNKNOWN:
			break;
		// These codes only update mP2PConnStatus.
		case JNI_P2P_STATUS_NOT_INIT:
		case JNI_P2P_STATUS_CONNECT_FAIL:
		default:
			break;
		}
	}
}
