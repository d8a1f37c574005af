/*
 * Loads a native tunnel library in a static initializer, printing the stack trace if loading
 * fails, and exposes the agent's start, stop and state queries as static native methods.
 */
package com.fenbevel.p2ptunnel;

public class Agent {
	static {
		try {
			System.loadLibrary("P2PTunnelAgent_0.2.0");
		} catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

	/**
	 * Start P2PTunnelAgent from Android Application.
	 * Run this method in a worker thread.
	 */
	public static native int startAgent(
			String masterDID, 
			String aesKey,
			String initString, 
			int isSlave, 
			short localPort,
			String remoteHost,
			short remotePort,
			String statusIP,
			short statusPort,
			String manuFacturer
			); 
	
	public static native void stopAgent();
	
	public static native int get();
	
	public static native int getP2PState();
	
	/**
	 * ConnectionManager reads 0 from this as stopped and 1 as running.
	 */
	public static native int getAgentState();

}
