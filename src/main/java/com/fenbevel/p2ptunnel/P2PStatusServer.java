/*
 * Local TCP server, run on its own thread, that receives status text from the tunnel agent and
 * turns it into listener callbacks. It serves one client at a time and reads up to 128 bytes per
 * read. It splits each chunk on '|' and answers "0:beat" with "0:beat:ok". Any other part is
 * parsed as "code:a:b": code 1 goes to callBackP2PStatusChanged and code 2 goes to
 * callBackP2PSocketChanged. The listener is a static field shared by all instances.
 * startStatusServer and stopStatusServer end a thread by clearing its running flag and closing its
 * sockets.
 */
package com.fenbevel.p2ptunnel;

import android.util.Log;

import com.fenbevel.palals.Manager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class P2PStatusServer {
	
	static final int SOCKET_CONNECT_SUCCESS = 0;
	static final int SOCKET_CONNECT_FAILED = 0;
	
	public static String TAG = "P2PStatusServer";
	public String mIP;
	public int mPort;
	private Manager manager;
	private TCPServerRunnable mServerRunnable;
	
	public P2PStatusServer(String ip, int port) {
		mIP = ip;
		mPort = port;
	}
	
	public void startStatusServer() {
		log("startStatusServer");
		// stop closes the old thread's sockets, so its accept or read returns at once.
		if (mServerRunnable != null) {
			mServerRunnable.stop();
		}
		// Each runnable has its own running flag, so stopping the previous one does not affect
		// this new thread.
		mServerRunnable = new TCPServerRunnable();
    	new Thread(mServerRunnable).start();		
	}
	
	public void stopStatusServer() {
		log("stopStatusServer");
		if (mServerRunnable != null) {
			mServerRunnable.stop();
		}
	}
	
	class TCPServerRunnable implements Runnable {
		
		// stop() runs on the caller's thread
		private volatile boolean running = true;
		private volatile ServerSocket serverSocket;
		private volatile Socket socket;

		public void stop() {
			P2PStatusServer.log("stop tcp thread");
			// The flag is cleared before the sockets are closed, so the IOException that the
			// closed accept or read then throws is not printed by run().
			running = false;
			closeSockets();
		}

		private void closeSockets() {
			try {
				if (socket != null) {
					socket.close();
				}
				if (serverSocket != null) {
					serverSocket.close();
				}
			} catch (IOException e) {
				log("Exception in serverSocket.close");
			}
		}
		
		@Override
		public void run() {

			try {
				startTCPServer();
			} catch (IOException e) {
				// A bind failure or socket error while still running is printed, and the thread
				// then ends and does not retry.
				if (running) {
					e.printStackTrace();
				}
			} finally {
				// on every exit, also when accept, read or write threw
				closeSockets();
			}
		}
		
		private void startTCPServer() throws IOException {
			
			serverSocket = new ServerSocket(mPort, 50, InetAddress.getByName(mIP));
			log("P2P Status Server: listening mPort = " + mPort );
			
			while (running) {
				// Blocks until a client connects; a second client waits in the backlog until the
				// first one disconnects.
				socket = serverSocket.accept();
				log("p2p agent status client connected.");
				
				InputStream inputStream = socket.getInputStream();  //byte stream
				OutputStream outputStream = socket.getOutputStream();
				byte[] buffer = new byte[128];
				int len = 0; 
				while (running && (len = inputStream.read(buffer)) != -1) {
					// Uses the platform default charset, and one read may hold several messages or
					// only part of one; for example "0:beat|1:7:0" yields the parts "0:beat" and
					// "1:7:0".
					String reply = new String(buffer, 0, len);
					// messages are separated by '|'
					String []Status = reply.split("\\|");
					for (int i = 0; i < Status.length; i++) 
					{
						log("Get: " + Status[i]);
						
						//"0:beat"
				        if ("0:beat".equals(Status[i])) {
				        	// The reply is written without a '|' separator.
				        	outputStream.write("0:beat:ok".getBytes());
				        } else {
			    			handleStatusServerSocketMessage(Status[i]);
				        }
					}
				}
				// After the client closes its end, read returns -1; this client socket is closed
				// and the thread waits 100 ms before accepting again.
				socket.close();
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// run() closes the sockets
			log("exit android P2P StatusServer thread");
		}
	}

	/**
	 * handle status message from server
	 * @param msg Message: string object
	 */
	private void handleStatusServerSocketMessage(String msg)
	{
		// For "1:7:0" the parts are 1, 7 and 0, which gives callBackP2PStatusChanged(7, 0); extra
		// fields are ignored, other codes do nothing, and non-numeric fields are logged and
		// dropped.
		String []v = msg.split(":");
		if (v.length < 3) {
			log("Ignore status message: " + msg);
			return;
		}
		try {
			int fCode =Integer.parseInt(v[0]);
			switch (fCode) {
			case 1:
				if(statusInterface != null) {
					statusInterface.callBackP2PStatusChanged(Integer.parseInt(v[1]), Integer.parseInt(v[2]));
				}
				
				break;
				
			case 2:
				if(statusInterface != null) {
					statusInterface.callBackP2PSocketChanged(Integer.parseInt(v[1]), Integer.parseInt(v[2]));
				}
				break;
				
			}
		} catch (NumberFormatException e) {
			log("Ignore status message: " + msg);
		}
	}
	
	
	//callback P2P status
	public interface P2PStatusInterface {
		
		void callBackP2PStatusChanged(int pStatus, int errCode);
		void callBackP2PSocketChanged(int pSock, int statusCode);
	}
	
	/**
	 * Static, so the last listener set applies to every server, and messages that arrive while it
	 * is null are dropped.
	 */
	private static P2PStatusInterface statusInterface;
	
	public static void setPlayInterface(P2PStatusInterface pi) {
		statusInterface = pi;
	}
	
	public static void log(String info) {
		Log.v(TAG, info);
	}
	
	
}
