/*
 * Finds gateways on the local network and sends gateway commands. search() opens a TCP server on a
 * random port, then broadcasts a UDP message carrying this device's Wi-Fi address and that port.
 * Each gateway that connects back sends a short comma-separated record, which is read on its own
 * thread into mSearchResult. When five seconds pass with no new connection, the listener closes,
 * clears mSearchThreadRunning, and hands the de-duplicated records as a JSON array to the
 * registered SearchResultInterface. Password and firmware commands are wrapped as JSON and sent
 * through MessageService, and onCheckPalals passes upgrade-check status codes on to a
 * PalalsCheckCallBack.
 */
package com.fenbevel.palals;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.fenbevel.util.StarxCheckGatewayUpgrade;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PalalsMananger{
	private String TAG = "FenbeVelUtils";
	/**
	 * True from the start of a search until its listener exits. While it is true, search() only
	 * rebroadcasts, and reader threads store answers only while it is true.
	 */
	private boolean mSearchThreadRunning = false;
	private TCPServerRunnable mSearchThread = null;
	/**
	 * The value 13000 is replaced by a random port each time a listener starts, and the broadcast
	 * sends whatever value is current.
	 */
	private int SEARCH_TCP_LISTEN_PORT = 13000;
	private int SEARCH_TCP_ACCEPT_TIMEOUT = 5000;
	private int SEARCH_TCP_READ_TIMEOUT = 3000;
	private ArrayList<String> mSearchResult = null;
	/**
	 * The sending socket also binds this port locally, so only one broadcast can hold it at a
	 * time.
	 */
	private int SEARCH_BROADCAST_GATEWAY_PORT = 12000; 
	private WifiManager.MulticastLock multicastLock; 
	//保存上下文
	private Context ctx; 
	//MessageService实例
	private MessageService ms; 
	//发送命令时使用的模块编号
	private final int PALALS = 4; 

	private long callid;

	//存放CallBack接口实例
	private static SearchResultInterface searchResult;

	public PalalsMananger(Context context) {
		ms = MessageService.getInstance();
		ctx = context;
		

	}
	
	
	public void search(SearchResultInterface si){
		logi("searchPalals()");
		//获取当前系统时间戳(单位：毫秒)作为callid
		callid = System.currentTimeMillis();
		//注册搜索后的结果接口
		setSearchPalalsInterface(si);
		// While a search is running, its listener and result list stay in place and another
		// broadcast is sent on a separate thread, so new answers join the current result.
		if(mSearchThreadRunning){
			new Thread(new Runnable() {
					@Override
					public void run() {
						sendSearchGatewayBroadcast();
					}
				}).start();
		}else{
			mSearchThreadRunning = true;
			if(mSearchResult == null){
				mSearchResult = new ArrayList<String>();
			}else{
				// The list is reused and cleared rather than replaced, because reader threads lock
				// on this same object.
				mSearchResult.clear();
			}
			//the listening thread broadcasts once its port is bound
			mSearchThread = new TCPServerRunnable();
			new Thread(mSearchThread).start();
		}
	}

	//one broadcast at a time: they share the multicast lock field and the sending port
	private synchronized void sendSearchGatewayBroadcast(){
		logi("sendSearchGatewayBroadcast()");
		//声明UDP数据包
		DatagramPacket sendPacket = null;
		//声明UDP套接字
		DatagramSocket sendSocket = null;
		//获取wifi地址（如xx.xx.xx.xx）
		String myIP = getWiFiIP();
		//拼接广播内容
		String sendDate = "search_palals:"+myIP+":"+SEARCH_TCP_LISTEN_PORT;
		//允许组播
		allowMulticast(ctx);
		try{
			//申明UDP套接字:发送端口，不需要指定地址只要有端口就可以发送
			sendSocket = new DatagramSocket(SEARCH_BROADCAST_GATEWAY_PORT);
			//申明UDP数据包缓冲区
			byte[] buffer = new byte[sendDate.length()];
			//设置入UDP数据包缓冲区
			sendPacket = new DatagramPacket(buffer, sendDate.length());
			//设置要广播的内容
			byte[] data = sendDate.getBytes();
			//设置入数据包
			sendPacket.setData(data);
			//设置要广播的数据的长度
			sendPacket.setLength(data.length);
			//设置发送端口
			sendPacket.setPort(SEARCH_BROADCAST_GATEWAY_PORT);
			//设置要广播的ip地址，255.255.255.255为全地址广播 
			InetAddress broadcastAddr = InetAddress.getByName("255.255.255.255");
			//广播地址
			sendPacket.setAddress(broadcastAddr);
			//发送广播包
			sendSocket.send(sendPacket);
		}catch(Exception e){
			e.printStackTrace();
			logw("Exception! "+e.getMessage());
		}
		// Reached after a failed send as well, because the catch does not rethrow, so the socket
		// and the lock are still freed.
		if (sendSocket != null){//关闭套接字
			sendSocket.close();
		}
		//释放多播锁
		releaseMulicast();
	}

	//释放多播锁
    private void releaseMulicast(){
		if (multicastLock != null) {
			multicastLock.release();
		}
    }
    //获取wifi地址
    private String getWiFiIP(){
		// Turns Wi-Fi on if it is off, then reads the address of the current connection.
		WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);  
		if (!wifiManager.isWifiEnabled()) {             
			wifiManager.setWifiEnabled(true);   
		}
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ipAddress = wifiInfo.getIpAddress();
		String ip = intToIp(ipAddress);
		return ip;
    }
	//按字节右移再拼接（如：xx.xx.xx.xx）
    private static String intToIp(int i) {
		return (i & 0xFF) + "."
			+ ((i >> 8) & 0xFF) + "."
			+ ((i >> 16) & 0xFF) + "."
			+ (i >> 24 & 0xFF);
    }
    //允许多播
    private void allowMulticast(Context context){
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// A new lock is created on every broadcast and stored in the field that releaseMulicast
		// releases.
		multicastLock = wifiManager.createMulticastLock("multicast.test");  
		multicastLock.acquire();
    }
	
	class TCPServerRunnable implements Runnable {//用于监听网关端的tcp连接，并将网关发送回来的数据添加到ArrayList数组中	
		@Override
		public void run(){
			ServerSocket serverSocket = null;
			try{
				Random random = new Random();
				// nextInt(40000) gives 0 to 39999, so the port falls in the range 20000 to 59999.
				SEARCH_TCP_LISTEN_PORT = 20000+random.nextInt(40000);
				serverSocket = new ServerSocket(SEARCH_TCP_LISTEN_PORT);
				// Each accept waits at most 5000 ms, and the resulting timeout exception is the
				// normal way the loop below ends.
				serverSocket.setSoTimeout(SEARCH_TCP_ACCEPT_TIMEOUT);
				// Broadcast only after the bind, so the port named in the message is already
				// listening.
				sendSearchGatewayBroadcast();
				while(true){
					Socket socket = serverSocket.accept();
					logi("get one gateway tcp connect");
					// Each connection is read on its own thread so that accept can keep taking new
					// gateways.
					new Thread(new TCPReadDataRunnable(socket)).start();
				}
			}catch(Exception e){
				logw("exit TCP Listen thread");
				if(serverSocket != null){//frees the port once the search ends
					try{
						serverSocket.close();
					}catch(Exception e1){
						e1.printStackTrace();
					}
				}
				// Cleared before the callback, so a search() started from inside the callback
				// starts a fresh listener.
				mSearchThreadRunning = false;
				//执行搜索后的回调方法
				handleSearchPalalsResult(mSearchResult);
			}
		}
	
	}

	//返回搜索结果的处理
	private void handleSearchPalalsResult(ArrayList<String> mResult) {
		logi("handleSearchPalalsResult");
		JSONObject rootResult = new JSONObject();
		//定义存放所有DID信息的JSONArray数组
		JSONArray jsonarray = new JSONArray();
		//获取结果的数组列表以便去重
		ArrayList<String> result;
		synchronized(mResult){//a copy: late answers may still be added
			result = new ArrayList<String>(mResult);
		}
		//获取结果的长度（去重前）
		int size = result.size();
		// With no answers, the callback still runs and receives "[]".
		if (size == 0){//没有结果要返回
			logw("NO Result");
			if(searchResult != null){
				searchResult.callBackSearchResult(jsonarray.toString());
			}
			//数组中没值要返回
			return;
		}
		//去重复
		Set<String> strSet = new HashSet<String>(result);
		Iterator<String> ite = strSet.iterator();
		while (ite.hasNext()) {
			// Field 0 is the DID and field 2 the password, so "ABC,x,pw" gives
			// {"DID":"ABC","Password":"pw"}. A record with one field raises an index exception
			// that is swallowed, leaving {"DID":"ABC"}.
			String[] str = ite.next().split(",");
			JSONObject jo = new JSONObject();
			try{
				jo.put("DID", str[0]);
				jo.put("Password", str[2]);
			}catch(Exception e){

			}
			jsonarray.put(jo);
		}
		if(searchResult != null){
			searchResult.callBackSearchResult(jsonarray.toString());
		}
	}
	
	class TCPReadDataRunnable implements Runnable {//用于读取网关通过TCP连接发送回来的数据
		private Socket socket;
		
		public TCPReadDataRunnable(Socket s){
			socket = s;
		}
		
		@Override
		public void run() {
			try{
				logi("reading data from gateway...");
				InputStream inputStream = socket.getInputStream();
				int size = -1;
				String result = null;
				// One read of at most 128 bytes, decoded with the platform charset. Longer answers
				// are cut off.
				byte[] data = new byte[128];
				// Returns -1 on timeout, failure or end of stream, and nothing is stored in those
				// cases.
				size = readWithTimeout(inputStream,data,SEARCH_TCP_READ_TIMEOUT);
				if(-1 != size) {
					result = new String(data,0,size);
					// Answers that arrive after the listener has exited are dropped.
					if(mSearchThreadRunning){
						synchronized(mSearchResult){//gateways answer on threads of their own
							mSearchResult.add(result);
						}
					}
				}
				socket.close();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
   }

	/**
	 * Runs the blocking read on a pool thread and waits msec for it. It returns the byte count, or
	 * -1 if the wait times out or the read fails. Each call creates its own executor and shuts it
	 * down.
	 */
	private int readWithTimeout(InputStream inputStream,final byte[] b,int msec){
		logi("readWithTimeout");
		int readByte = -1;
		ExecutorService executor = Executors.newFixedThreadPool(2);
		Callable<Integer> readTask = new Callable<Integer>(){
			@Override
			public Integer call() throws Exception{
				return inputStream.read(b, 0, b.length);
			}
		};
		Future<Integer> future = executor.submit(readTask);
		try{
			readByte = future.get(msec, TimeUnit.MILLISECONDS);
		}catch (Exception e){
			logw("exception!!");
		}
		// Asks for the read to be interrupted if it is still blocked. shutdown then lets the pool
		// thread end once the task finishes.
		future.cancel(true); 
		executor.shutdown();
		return readByte;
	}
	
	
	 public static void setSearchPalalsInterface(SearchResultInterface searchIn){
		 searchResult = searchIn;
	 }

	public interface SearchResultInterface {
		void callBackSearchResult(String result);
	}
    /*
    Modify the gateway password.
    @param:
    password  : Gateway Password
    callid:Universal Callback
    @return: 0 :send success, -1001: no connection to the gateway, -1002/-1003: invalid params
    */
    public int modifyPassword(String password,String callid){
    	JSONObject jsonparams = new JSONObject();
    	try{
    	   jsonparams.put("gateway_password", password);
	    }catch(Exception e){
			e.printStackTrace();
		}

		// The check runs on the serialized object. A null password leaves the key out, because
		// org.json removes a key put with null, so the result is -1003.
		int rc = checkModifyPasswordParams(jsonparams.toString());
		String params = jsonparams.toString();
		if(rc == 0)
			return SendCommand(FenbeVelConst.PALALS_CMD_CHANGE_PASSWORD_RSP,"modifyPassword",params,callid);
		else
			return rc;
    }

	/**
	 * Returns -1002 if the text does not parse, and -1003 if gateway_password is missing or not a
	 * string.
	 */
	private  int checkModifyPasswordParams(String params){
		JSONObject jsobj = null;
		try{
			jsobj = new JSONObject(params);
		}catch(JSONException e){
			return -1002;
		}

		try{
			String gateway_password = (String)jsobj.get("gateway_password");
		}catch(Exception e){
			return -1003;
		}

		return 0;
	}

	/**
	 * Blocks a second check while one is running. Only status codes -6, -2 and 1 reset it.
	 */
	private boolean mPalalsUpgradeChecking = false;
	private StarxCheckGatewayUpgrade mPalalsUpgrade;
	private PalalsCheckCallBack mListener;
	private StarxCheckGatewayUpgrade.PalalsUpgradeStatusListener mPalalsListener;

	/*
	开始检查网关升级的方法
	*/
	public void onCheckPalals(PalalsCheckCallBack cb) {//检查网关升级
		// The callback is replaced even during a running check, so the check reports to the most
		// recent one.
		setCallBack(cb);
		if(!mPalalsUpgradeChecking) {
			mPalalsUpgradeChecking = true;	
			//构造方法实例化
			mPalalsUpgrade = new StarxCheckGatewayUpgrade(ctx,
					FenbeVelConst.UPGRADE_SERVER_URL,
					FenbeVelConst.PALALS_UPGRADE_VERJSON, FenbeVelConst.PALALS_UPGRADE_FIRMWARE);
			mPalalsListener = new StarxCheckGatewayUpgrade.PalalsUpgradeStatusListener(){
				@Override
				public void updateStatus(int code, String strId,String info) {
					// Codes other than -6, -2 and 1 are ignored and leave the checking flag set.
					switch (code) {
					case -6:
							mPalalsUpgradeChecking = false;
							if (mListener != null) {
								mListener.checkStatus(FenbeVelConst.PALALS_UPGRADE_URL_ERROR,info);
							}
						break;
					case -2:
							mPalalsUpgradeChecking = false;
							if (mListener != null) {
								mListener.checkStatus(FenbeVelConst.PALALS_UPGRADE_NETWORK_ERROR,info);
							}
						break;
					case 1:
							mPalalsUpgradeChecking = false;
							if (mListener != null) {
								mListener.checkStatus(FenbeVelConst.PALALS_UPGRADE_CHECK_SUCCESS,info);
							}
						break;
					}
				}
			};
			//设置内部的Listener
			mPalalsUpgrade.setListener(mPalalsListener);
			//开始检查网关升级
			 mPalalsUpgrade.startCheckUpgrade();
		}
	}
	//网关升级检查结果的call back接口
	public interface PalalsCheckCallBack {
        void checkStatus(int status,String info);
    }
	//call back的设置方法
	public void setCallBack(PalalsCheckCallBack l) {
		//设置call back的监听
        mListener = l;
    }

	/**
	 * No validation is done here. A null argument simply leaves its key out of params.
	 */
	public int upgradeFirmWare(String md5,String url,String version,String callid){
		JSONObject js = null;
		try{
			js = new JSONObject();
			js.put("md5",md5);
			js.put("url",url);
			js.put("version",version);
		}catch(JSONException e) {
			e.printStackTrace();
		}
		String params = js.toString(); 
		return SendCommand(FenbeVelConst.SEND_FIRMWARE_INFO_RSP,"firmWareUpgrade",params,callid);
	} 


	/**
	 * Builds {"method":m,"callid":c,"param":{...},"option":{}}. It returns -1001 when not
	 * connected, -1111111 if params do not parse or sending throws, and 0 once the message is
	 * handed over.
	 */
	private int SendCommand(int what, String method, String params, String callid) {
		logi("SendCommand");
		if(ms == null)
			return -1001;		
		if(!ms.isConnected())
			return -1001;
		
		try{
			JSONObject jRoot = new JSONObject();
			jRoot.put("method", method);
			jRoot.put("callid", callid);
			//将params视为JSONObject传入
			JSONObject jParam = new JSONObject(params);
			jRoot.put("param", jParam);
			JSONObject jOption = new JSONObject();
			jRoot.put("option", jOption);
			
			String msg = jRoot.toString();
			// Tagged with module number 4 so MessageService can route it.
			ms.sendcommand(PALALS, what, callid, msg);
			return 0;
		} catch (Exception e) {
			return -1111111;
		}
	}
	
	private void logi(String msg) {
		Log.i(TAG,msg);
	}
	private void logw(String msg) {
		Log.w(TAG,msg);
	}
	
}
