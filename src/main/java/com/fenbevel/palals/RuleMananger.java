/*
 * Builds rule-module commands for link-arm groups and their sources and sends them through the
 * shared MessageService. Each public method packs its arguments into a JSON params object. Most
 * then check that the object parses and holds the expected string keys, and SendCommand wraps it
 * in a method/callid/param envelope tagged with module number 3. Callers receive 0 once the
 * command is handed over, -1001 when there is no connection, -1002 or -1003 from the checks, and
 * -11111 when building or sending fails.
 */
package com.fenbevel.palals;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class RuleMananger{
	private final String TAG = "RuleMananger";
	/**
	 * Module number passed to MessageService.sendcommand to route rule commands.
	 */
	private final int RULE = 3;
	private MessageService ms;


	public RuleMananger() {
		ms = MessageService.getInstance();
	}

	/**
	 * A null argument leaves its key out of params, because org.json drops null values, so the
	 * check returns -1003.
	 */
	public int addLinkArm(String id,String name,String enable,String callid){
		JSONObject jsonparams = new JSONObject();
		try{
			jsonparams.put("name",name);
			jsonparams.put("enable",enable);
			jsonparams.put("id",id);
		}catch(Exception e){
			e.printStackTrace();
		}

		String params = jsonparams.toString();

		int rc = checkAddRuleGroup(params);

		if(rc == 0)
			return SendCommand(FenbeVelConst.ADD_ARMMODEL_CMD_RSP,"addLinkArm",params,callid);
		else
			return rc;
	}

	private int checkAddRuleGroup(String params){
		JSONObject jsobj = null;
		try{
			jsobj = new JSONObject(params);
		}catch(JSONException e){
			return -1002;
		}

		// Each cast fails for a missing key or a non-string value, and both cases give -1003.
		try{
			String name = (String)jsobj.get("name");
			String enable = (String)jsobj.get("enable");
			String id = (String)jsobj.get("id");
		}catch(Exception e){
			return -1003;
		}

		return 0;
	}

	/**
	 * Sends the same three keys as addLinkArm under a different command code.
	 */
	public int changeLinkArmName(String id,String name,String enable,String callid){
		JSONObject jsonparams = new JSONObject();
		try{
			jsonparams.put("id",id);
			jsonparams.put("name",name);
			jsonparams.put("enable",enable);
		}catch(Exception e){
			e.printStackTrace();
		}

		String params = jsonparams.toString();

		int rc = checkChangeLinkArmName(params);

		if(rc == 0)
			return SendCommand(FenbeVelConst.MODIFY_ARMMODEL_CMD_RSP,"changeLinkArmName",params,callid);
		else
			return rc;
	}

	private int checkChangeLinkArmName(String params){
		JSONObject jsobj = null;
		try{
			jsobj = new JSONObject(params);
		}catch(JSONException e){
			return -1002;
		}

		try{
			String name = (String)jsobj.get("name");
			String id = (String)jsobj.get("id");
			String enable = (String)jsobj.get("enable");
		}catch(Exception e){
			return -1003;
		}

		return 0;
	}

	/**
	 * The id itself becomes the key. For example, setArmEnable("3","1",c) sends {"3":"1"}, which
	 * is why the check only tests that params parse.
	 */
	public int setArmEnable(String id,String value,String callid){
		JSONObject jsonparams = new JSONObject();
		try{
			jsonparams.put(id,value);
		}catch(Exception e){
			e.printStackTrace();
		}

		String params = jsonparams.toString();

		int rc = checkSetArmEnable(params);

		if(rc == 0)
			return SendCommand(FenbeVelConst.SET_ARMMODEL_CMD_RSP,"setArmEnable",params,callid);
		else
			return rc;
	}

	private int checkSetArmEnable(String params){
		JSONObject jsobj = null;
		try{
			jsobj = new JSONObject(params);
		}catch(JSONException e){
			return -1002;
		}
		return 0;
	}

	/**
	 * Sends {"id":id}. A null id leaves the object empty, so the check returns -1003.
	 */
	public int removeLinkArm(String id ,String callid){
		JSONObject jsonparams = new JSONObject();
		try{
			jsonparams.put("id",id);
		}catch(Exception e){
			e.printStackTrace();
		}

		String params = jsonparams.toString();

		int rc = checkRemoveLinkArm(params);

		if(rc == 0)
			return SendCommand(FenbeVelConst.REMOVE_ARMMODEL_CMD_RSP,"removeLinkArm",params,callid);
		else
			return rc;
	}

	private int checkRemoveLinkArm(String params){
		JSONObject jsobj = null;
		try{
			jsobj = new JSONObject(params);
		}catch(JSONException e){
			return -1002;
		}

		try{
			String id = (String)jsobj.get("id");
		}catch(Exception e){
			return -1003;
		}

		return 0;
	}

	/**
	 * Nests the source under its own id, for example
	 * {"id":"a1","source":{"s7":{"name":..,"id":"s7","value":..,"action":..,"bind":..}}}. It is
	 * sent without a parameter check.
	 */
	public int addLinkSource(String armid ,String itemid ,String name,String value,String action,String bind,String callid){
		JSONObject jsonparams = new JSONObject();
		JSONObject jsonparamsstep2 = new JSONObject();
		JSONObject jsonparamsstep3 = new JSONObject();
		try{
			jsonparams.put("id",armid);
			jsonparamsstep3.put("name",name);
			jsonparamsstep3.put("id",itemid);
			jsonparamsstep3.put("value",value);
			jsonparamsstep3.put("action",action);
			jsonparamsstep3.put("bind",bind);
			jsonparamsstep2.put(itemid,jsonparamsstep3);
			jsonparams.put("source",jsonparamsstep2);
		}catch(Exception e){
			e.printStackTrace();
		}

		String params = jsonparams.toString();
		return SendCommand(FenbeVelConst.ADD_LINKSOURCE_CMD_RSP,"addLinkSource",params,callid);
	}

	private int checkAddLinkSource(String params){
		JSONObject jsobj = null;
		try{
			jsobj = new JSONObject(params);
		}catch(JSONException e){
			return -1002;
		}
		return 0;
	}

	/**
	 * Builds the same nested shape as addLinkSource and also prints it to standard output before
	 * sending.
	 */
	public int removeLinkSource(String armid,String itemid ,String name,String value,String action,String bind,String callid){
		JSONObject jsonparams = new JSONObject();
		JSONObject jsonparamsstep2 = new JSONObject();
		JSONObject jsonparamsstep3 = new JSONObject();
		try{
			jsonparams.put("id",armid);
			jsonparamsstep3.put("name",name);
			jsonparamsstep3.put("id",itemid);
			jsonparamsstep3.put("value",value);
			jsonparamsstep3.put("action",action);
			jsonparamsstep3.put("bind",bind);
			jsonparamsstep2.put(itemid,jsonparamsstep3);
			jsonparams.put("source",jsonparamsstep2);
		}catch(Exception e){
			e.printStackTrace();
		}

		String params = jsonparams.toString();
		System.out.println("params="+params);

		return SendCommand(FenbeVelConst.REMOVE_LINKSOURCE_CMD_RSP,"removeLinkSource",params,callid);
	}

	private int checkRemoveLinkSource(String params){
		JSONObject jsobj = null;
		try{
			jsobj = new JSONObject(params);
		}catch(JSONException e){
			return -1002;
		}
		return 0;
	}

	/**
	 * Unlike the gateway manager's SendCommand, this envelope has no "option" object and any
	 * failure returns -11111. A params string that does not parse also lands in that catch.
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
			JSONObject jo = new JSONObject(params);
			jRoot.put("param", jo);
			String msg = jRoot.toString();
			// Handed over with the module number, the command code and the callid, which is also
			// inside msg.
			ms.sendcommand(RULE, what, callid, msg);
		} catch (Exception e) {
			e.printStackTrace();
			return -11111;
		}
		return 0;
	}

	private void logi(String msg) {
		Log.i(TAG,msg);
	}

	private void logv(String msg) {
		Log.v(TAG,msg);
	}
}
