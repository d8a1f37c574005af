/*
 * Packs device requests into JSON and hands them to the MessageService singleton fetched when this
 * object is built. Each public method copies its arguments into a flat param object and turns it
 * into a string. Every method except the two camera methods then re-parses that string in a
 * matching check method, and most checks require each expected field to be present with the right
 * type. A zero from the check leads to SendCommand, which wraps the param with method, callid and
 * an option object chosen by the method name, then passes it on with a message code. Results are 0
 * on success, or -1001 (no connected service), -1002 (unparsable params), -1003 (missing or
 * mistyped field) or -1111111 (a failure while building or sending).
 */
package com.fenbevel.palals;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class SensorManager {
	private final String TAG = "SensorManager";

	private final int SENSOR = 1;
	/**
	 * Set once in the constructor. SendCommand returns -1001 while it is null, so every send
	 * depends on the instance existing when this object was built.
	 */
	private MessageService ms;

	public SensorManager() {
		ms = MessageService.getInstance();
	}
	/**
	 * The request carries an empty param object, so the check parses "{}" and passes. The result
	 * therefore rests on SendCommand alone.
	 */
	public int getDevicejsontree(String callid)
	{
		JSONObject param = new JSONObject();
		String params = param.toString();
		int rc = checkGetDevicejsontree(params);
		if (rc == 0)
			return SendCommand(FenbeVelConst.MSG_UI_SAVE_DEVICE_JASON_TREE, "devicejsontree", params, callid);
		else
			return rc;
	}
	private int checkGetDevicejsontree(String params)
	{
		JSONObject jsobj = null;
		try 
		{	
			jsobj = new JSONObject(params);
		}
		catch ( JSONException e )
		{
			return -1002;
		}
		return 0;
	}
	/**
	 * did is sent as the command's callid. A null argument drops its key, because org.json's put
	 * removes the mapping for a null value. checkAddItem then returns -1003 and nothing is sent;
	 * for example, a null busname gives -1003.
	 */
	public int addItem(String nodeid, String seat, String busname, String addarm, String name, String fullmodelno, String value, String action, String parent, String bind, String did) 
	{
		JSONObject jsonparams = new JSONObject();
		try {
			jsonparams.put("nodeid", nodeid);
			jsonparams.put("seat", seat);
			jsonparams.put("busname", busname);
			jsonparams.put("addarm", addarm);
			jsonparams.put("name", name);
			jsonparams.put("fullmodelno", fullmodelno);
			jsonparams.put("value", value);
			jsonparams.put("action", action);
			jsonparams.put("parent", parent);
			jsonparams.put("bind", bind);
		} catch (Exception e) {
			// A failure here is only printed, and the object built so far still goes on to the
			// check.
			e.printStackTrace();
		}
		String params = jsonparams.toString();
		int rc = checkAddItem(params);
		if (rc == 0)
			return SendCommand(FenbeVelConst.ADD_ITEM_QRCODE_CMD_RSP, "addItem", params, did);
		else
			return rc;
	}
	/**
	 * Sent without a check method, so null or missing fields are not rejected here. The method
	 * name addItem makes SendCommand put tosaveintodb and qrcode true in the option, separate from
	 * the tosaveintodb value placed in param.
	 */
	public int addCamera(String group, String cameradid, String user, String name, String password, String seat, String busname, String fullmodelno, String bind, Boolean tosaveintodb, String parent, String addarm, String callid) 
	{
		JSONObject jsonparams = new JSONObject();
		try {
			jsonparams.put("group", group);
			jsonparams.put("did", cameradid);
			jsonparams.put("user", user);
			jsonparams.put("name", name);
			jsonparams.put("password", password);
			jsonparams.put("seat", seat);
			jsonparams.put("busname", busname);
			jsonparams.put("fullmodelno", fullmodelno);
			jsonparams.put("bind", bind);
			jsonparams.put("tosaveintodb", tosaveintodb);	
			jsonparams.put("parent", parent);
			jsonparams.put("addarm", addarm);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String params = jsonparams.toString();
		return SendCommand(FenbeVelConst.ADD_CAMERA_CMD_RSP, "addItem", params, callid);
	}
	/**
	 * Builds the same fields as addCamera, with the id under child and no check. The updateItem
	 * method name gives an option holding only tosaveintodb true.
	 */
	public int updateCamera(String group, String cameradid, String user, String name, String password, String seat, String busname, String fullmodelno, String bind, Boolean tosaveintodb, String parent, String id, String addarm, String callid) 
	{
		JSONObject jsonparams = new JSONObject();
		try {
			jsonparams.put("group", group);
			jsonparams.put("did", cameradid);
			jsonparams.put("user", user);
			jsonparams.put("name", name);
			jsonparams.put("password", password);
			jsonparams.put("seat", seat);
			jsonparams.put("busname", busname);
			jsonparams.put("fullmodelno", fullmodelno);
			jsonparams.put("bind", bind);
			jsonparams.put("tosaveintodb", tosaveintodb);	
			jsonparams.put("parent", parent);
			jsonparams.put("child", id);	
			jsonparams.put("addarm", addarm);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String params = jsonparams.toString();
		return SendCommand(FenbeVelConst.UPDATE_CAMERA_CMD_RSP, "updateItem", params, callid);
	}
	/**
	 * Each get throws when a key is absent, and each cast throws on a value of another type; both
	 * end in the catch as -1003. The values read serve only as this test.
	 */
	private int checkAddItem(String params)
	{
		JSONObject jsobj = null; 
		try 
		{	
			jsobj = new JSONObject(params);
		}
		catch ( JSONException e )
		{
			return -1002;
		}
		try
		{
			String nodeid = (String) jsobj.get("nodeid");
			String seat = (String) jsobj.get("seat");
			String busname = (String) jsobj.get("busname");
			String addarm = (String) jsobj.get("addarm");
			String name = (String) jsobj.get("name");
			String fullmodelno = (String) jsobj.get("fullmodelno");
			String value = (String) jsobj.get("value");
			String action = (String) jsobj.get("action");
			String parent = (String) jsobj.get("parent");
			String bind = (String) jsobj.get("bind");
			
		}
		catch ( Exception e )
		{
			return -1003;
		}
		return 0;
	}
	/**
	 * Unlike addItem, this sends child (taken from id) and tosaveintodb, and the check requires
	 * both. A null tosaveintodb therefore yields -1003.
	 */
	public int updateItem(String id, String addarm, String busname, String seat, String fullmodelno, String name, String value, String action, 
			              String parent,Boolean tosaveintodb,String bind, String nodeid,String callid) {
		JSONObject jsonparams = new JSONObject();
		try {
			jsonparams.put("name", name);
			jsonparams.put("seat", seat);
			jsonparams.put("busname", busname);
			jsonparams.put("fullmodelno", fullmodelno);
			jsonparams.put("bind", bind);
			jsonparams.put("nodeid", nodeid);
			jsonparams.put("tosaveintodb", tosaveintodb);
			jsonparams.put("parent", parent);
			jsonparams.put("child", id);
			jsonparams.put("addarm", addarm);
			jsonparams.put("value", value);
			jsonparams.put("action", action);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String params = jsonparams.toString();
		int rc = checkUpdateItem(params);
		if (rc == 0)
			return SendCommand(FenbeVelConst.UPDATE_ITEM_CMD_RSP, "updateItem", params, callid);
		else
			return rc;
	}
	
	private int checkUpdateItem(String params)
	{
		JSONObject jsobj = null; 
		try 
		{	
			jsobj = new JSONObject(params);
		}
		catch ( JSONException e )
		{
			return -1002;
		}
		try
		{
			String nodeid = (String) jsobj.get("nodeid");
			String seat = (String) jsobj.get("seat");
			String busname = (String) jsobj.get("busname");
			String addarm = (String) jsobj.get("addarm");
			String name = (String) jsobj.get("name");
			String fullmodelno = (String) jsobj.get("fullmodelno");
			String value = (String) jsobj.get("value");
			String action = (String) jsobj.get("action");
			String parent = (String) jsobj.get("parent");
			String bind = (String) jsobj.get("bind");
			// Requires a real Boolean, so a string such as "true" fails the cast and gives -1003.
			Boolean tosaveintodb = (Boolean) jsobj.get("tosaveintodb");
			String child = (String) jsobj.get("child");
		}
		catch ( Exception e )
		{
			return -1003;
		}
		return 0;
	}
	/**
	 * did becomes the callid. The check demands all ten keys, including child and tosaveintodb.
	 */
	public int removeItem(String id, String busname, String seat, String fullmodelno, String name, String parent, Boolean tosaveintodb, String bind, String nodeid,String child,String did) {
		JSONObject jsonparams = new JSONObject();
		try {
			jsonparams.put("id", id);
			jsonparams.put("busname", busname);
			jsonparams.put("seat", seat);
			jsonparams.put("fullmodelno", fullmodelno);
			jsonparams.put("name", name);
			jsonparams.put("parent", parent);
			jsonparams.put("tosaveintodb", tosaveintodb);		
			jsonparams.put("bind", bind);
			jsonparams.put("nodeid", nodeid);
			jsonparams.put("child", child);	
		} catch (Exception e) {
			e.printStackTrace();
		}
		String params = jsonparams.toString();
		int rc = checkRemoveItem(params);
		if (rc == 0)
			return SendCommand(FenbeVelConst.MSG_UI_REMOVE_ITEM_RSP, "removeItem", params, did);
		else
			return rc;
	}
	private int checkRemoveItem(String params)
	{
		JSONObject jsobj = null; 
		try 
		{	
			jsobj = new JSONObject(params);
		}
		catch ( JSONException e )
		{
			return -1002;
		}
		try
		{
			String id = (String) jsobj.get("id");
			String busname = (String) jsobj.get("busname");
			String seat = (String) jsobj.get("seat");
			String fullmodelno = (String) jsobj.get("fullmodelno");
			String name = (String) jsobj.get("name");
			String parent = (String) jsobj.get("parent");
			Boolean tosaveintodb = (Boolean) jsobj.get("tosaveintodb");
			String bind = (String) jsobj.get("bind");
			String nodeid = (String) jsobj.get("nodeid");
			String child = (String) jsobj.get("child");
		}
		catch ( Exception e )
		{
			return -1003;
		}
		return 0;
	}
	/**
	 * A short command whose six string fields are all required by checkControlItem; callid is
	 * passed straight through.
	 */
	public int controlItem(String id, String action, String value,String bind,String busname,String fullmodelno,String callid) {
		JSONObject jsonparams = new JSONObject();
		
		try {
			jsonparams.put("id", id);
			jsonparams.put("action", action);
			jsonparams.put("value", value);
			jsonparams.put("bind", bind);
			jsonparams.put("busname", busname);
			jsonparams.put("fullmodelno", fullmodelno);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String params = jsonparams.toString();
		int rc = checkControlItem(params);
		if (rc == 0)
			return SendCommand(FenbeVelConst.MSG_CONTROL_SLOT_RSP, "controlItem", params, callid);
		else
			return rc;
	}
	private int checkControlItem(String params)
	{
		JSONObject jsobj = null; 
		try 
		{	
			jsobj = new JSONObject(params);
		}
		catch ( JSONException e )
		{
			return -1002;
		}
		try
		{
			String id = (String) jsobj.get("id");
			String value = (String) jsobj.get("value");
			String action = (String) jsobj.get("action");
			String busname = (String) jsobj.get("busname");
			String fullmodelno = (String) jsobj.get("fullmodelno");
			String bind = (String) jsobj.get("bind");
		}
		catch ( Exception e )
		{
			return -1003;
		}
		return 0;
	}
	
	/**
	 * Service presence and connection are tested before any JSON work, so an offline service
	 * returns -1001 even for a well-formed request. params is parsed again so it nests as an
	 * object rather than a quoted string, giving for example
	 * {"method":"controlItem","callid":"c1","param":{...},"option":{}}.
	 */
	private int SendCommand(int what, String method, String params, String callid) 
	{
		logi("SendCommand");
		if ( ms == null ) return -1001;
		if ( ms.isConnected() == false) return -1001; 

		try {
			JSONObject jRoot = new JSONObject();
			jRoot.put("method", method);
			jRoot.put("callid", callid);
			JSONObject jParam = new JSONObject(params);
			jRoot.put("param", jParam);
			JSONObject jOption = new JSONObject();
			
			// Options depend only on the method string. addItem and removeItem get tosaveintodb
			// and qrcode true, updateItem gets only tosaveintodb, and controlItem or any other
			// name, such as devicejsontree, gets an empty object. Callers share names, so
			// addCamera picks up the addItem options.
			if (method.equals("addItem")) {
				jOption.put("tosaveintodb", true);
				jOption.put("qrcode", true);
			} else if (method.equals("removeItem")) {
				jOption.put("tosaveintodb", true);
				jOption.put("qrcode", true);
			} else if (method.equals("updateItem")) {
				jOption.put("tosaveintodb", true);
			} else if (method.equals("controlItem")) {
				;
			}
			jRoot.put("option", jOption);
			String msg = jRoot.toString();
			// a camera's command carries its password, so only its length is printed
			System.out.println("msg length="+msg.length());
			// SENSOR and the caller's message code travel with the callid. A 0 return means only
			// that this call did not throw.
			ms.sendcommand(SENSOR, what, callid, msg);
			
		} catch (Exception e) {
			// Any exception, such as a params string that fails to parse or one thrown by
			// sendcommand, becomes -1111111.
			e.printStackTrace();
			return -1111111;
		}
		return 0;
	}
	/**
	 * Info-level log under the SensorManager tag.
	 */
	private void logi(String msg) {
		Log.i(TAG, msg);
	}
}
