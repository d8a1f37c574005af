/*
 * Configures server-side notification subscriptions on four channels (a XinGe push token, an MQTT
 * message subscription reached through updatePalalsPush, an email address and a VoIP phone number)
 * through the native iPN_API, keeping the subscriber ID each channel returns in the private
 * "sp_palals" preferences. initial() must run first: it stores the Context that every helper
 * dereferences, registers the listener with MessageService and sends a getEventScribeToken
 * request. Each public update method parses a {"params":{"enable":...}} string on a new thread,
 * picks the matching subscribe or unsubscribe helper and reports its result code to the listener
 * passed in. The helpers read the SUBSCRIBETOKEN entry, initialize iPN_API on every call and write
 * the returned ID back, or 0 after unsubscribing, so the stored IDs carry subscription state
 * between calls.
 */
package com.fenbevel.palals;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.fenbevel.ipn.iPN_API;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推送配置类
 */
public class NotifyMananger {

    /**
     * Taken from the MessageService singleton in the constructor; SendCommand returns false
     * without sending while it is null.
     */
    private MessageService ms = null;
    /**
     * Fixed value passed as the first argument of every command this class sends.
     */
    private final int NOTIFICATION = 5;

    /**
     * Null until initial() runs; every subscribe and unsubscribe helper and generateUniqueId
     * dereference it.
     */
    private Context ctx = null;

    private final String TAG = "NotifiManager";

    /**
     * Passed as the second argument to iPN_Initialize and to every iPN_API subscribe and
     * unsubscribe call in this class.
     */
    private String gAESKey = "YOUR_AES_KEY_HERE";

    /**
     * Only fetches the singleton; no Context is available until initial() is called.
     */
    public NotifyMananger(){

        ms = MessageService.getInstance();
    }

    /**
     * Returns true only when the token request was handed to MessageService; false when it is
     * missing, not connected, or the request JSON cannot be built. The listener is registered even
     * when false is returned.
     */
    public boolean initial(Context context, MessageService.NotifyInterface no)
    {
        // Must be set before any update method runs; otherwise each helper throws
        // NullPointerException on ctx and the listener receives onFailed(-14).
        ctx = context;
        MessageService.setNotifyInterface(no);

        //获取推送token
        String params = "{}";
        // The empty "{}" becomes an empty "param" object in the request built by SendCommand.
        return SendCommand(FenbeVelConst.PALALS_CMD_GET_IPN_SUBSCRIBE_TOKEN_RSP,"getEventScribeToken",params);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////
    //配置信鸽推送
    private  static onXinGeCallBack callback;
    /**
     * As used here, onSuccess always receives 0, and onFailed receives the native result code, -1
     * for a rejected request, -13 for bad parameters or -14 for a NullPointerException.
     */
    public interface onXinGeCallBack {
        void onSuccess(int result);
        void onFailed(int code);

    }
    //设置回调
    private void setXinGeCallBack(onXinGeCallBack on) {
        // The field is static, so every instance shares the last value written.
        this.callback = on;
    }

    /**
     *
     * @param params 配置项
     * @param token 信鸽token
     * @param on 回调
     */
    public void updateXGPush(final String params, final String token, onXinGeCallBack on){
        // The static field holds the latest callback of all instances; each thread reports to the
        // callback of its own call.
        setXinGeCallBack(on);
        // Calls are not serialized: each one runs on its own thread, so two quick calls can reach
        // the native API and the preferences in either order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                onXinGeCallBack callback = on;
                // Stays -1 unless a helper runs and returns its own code.
                int rc = -1;
                try {
                    JSONObject jo = new JSONObject(params);
                    // The config string must look like {"params":{"enable":"yes"|"no"}}; "params"
                    // may hold either a JSON object or a string containing JSON, because it is
                    // re-parsed from its toString(). A missing key, or an "enable" that is not a
                    // string, reports -13.
                    JSONObject jos = new JSONObject(jo.get("params").toString());

                    String param = (String)jos.get("enable");

                    // Any "enable" string other than "yes" or "no" leaves rc at -1, so the callback
                    // gets onFailed(-1) without touching the push service.
                    if("yes".equals(param) ) {
                        rc = subscribeXinGe(token);
                    }else if("no".equals(param)){
                        rc = ubsubscribeXinGe();
                    }

                    // The listener is called on this worker thread, not on the thread that called
                    // updateXGPush.
                    if (rc == 0 ){
                        if(callback != null) {
                            callback.onSuccess(rc);
                        }
                    }else{
                        if (callback != null) {
                            callback.onFailed(rc);
                        }
                    }

                    // Logged only after the listener has returned.
                    logi("rc=" + rc);

                } catch (JSONException | ClassCastException e) {
                    // Also reached when the listener itself throws ClassCastException from
                    // onSuccess or onFailed, which then leads to a second call, onFailed(-13).
                    logv("参数错误");
                    if (callback != null){
                        callback.onFailed(-13);
                    }
                    e.printStackTrace();
                } catch (NullPointerException e0){
                    // Besides a null ctx, a NullPointerException thrown inside the listener's own
                    // onSuccess lands here, so the same listener then also gets onFailed(-14).
                    e0.printStackTrace();
                    if (callback != null){
                        callback.onFailed(-14);
                    }
                }  catch (Exception e) {
                    // Any other exception, for example an IllegalStateException, is only printed;
                    // the listener is never called for that request.
                    e.printStackTrace();
                }
            }
        }).start();

    }
    //信鸽推送订阅
    private int subscribeXinGe(String xinGeToken) {

        // All push IDs and the subscribe token live in "sp_palals".
        SharedPreferences setting = ctx.getSharedPreferences("sp_palals",Context.MODE_PRIVATE);
        // Unlike the email, VoIP and unsubscribe helpers, this one does not check for null; a
        // missing token is passed to the native call as null.
        String substoken = setting.getString("SUBSCRIBETOKEN",null);
        // 0 when no XinGe subscription has been stored yet.
        int mXinGeId = setting.getInt("XINGEID",0);

        System.out.println("mXinGeId="+mXinGeId);
        // One-element array used as an out parameter: it carries the stored ID in, and after a
        // success its first slot is read back as the ID to store.
        int[] SubscriberID = new int[1];
        SubscriberID[0] = mXinGeId;

        int rc = -1;
        // Debug setup and initialization are repeated on every subscribe and unsubscribe call,
        // each time with the same arguments.
        iPN_API.iPN_Debug(-1,"./debug.log");

        iPN_API.iPN_Initialize("BHHKNDFMPLHMDFFMLBgDeAMGcMBeNOJPaDmChKnJgGHKgPCHiLbCMHmHDJPGbOmOKJkMcFbPkICJbPHNEEiGfPPAMMaCGPanKGgKjLmPMNmGljALeBaGhIeImLCK",gAESKey);
        // Result 0 means success; any other value is returned unchanged and ends up in onFailed.
        rc = iPN_API.iPN_Subscribe_XinGe(substoken, gAESKey, xinGeToken, SubscriberID);


        if (rc == 0) {
            System.out.println("iPN_Subscribe_XinGe Succeed!\n");
            System.out.println("The return SubscriberID="+SubscriberID[0]);

            // commit() blocks until the write finishes, which happens on the worker thread started
            // by updateXGPush.
            setting.edit().putInt("XINGEID",SubscriberID[0]).commit();

            //更新推送
            SharedPreferences preferences = ctx.getSharedPreferences("ACCEPTMESSAGE",Context.MODE_PRIVATE);
            // Only the XinGe helpers write ISACCEPTING, and it lives in a separate "ACCEPTMESSAGE"
            // file rather than "sp_palals".
            preferences.edit().putBoolean("ISACCEPTING",true).commit();

        } else {
            System.out.println("iPN_Subscribe_XinGe Failed!\n");
            System.out.println("rc="+rc);
        }
        return  rc;
    }
    //信鸽推送取消订阅
    private int ubsubscribeXinGe() {

        SharedPreferences setting = ctx.getSharedPreferences("sp_palals",Context.MODE_PRIVATE);
        String substoken = setting.getString("SUBSCRIBETOKEN",null);
        // No zero check here: with nothing stored, ID 0 is still sent to iPN_UnSubscribe_XinGe.
        int mXinGeId = setting.getInt("XINGEID",0);

        System.out.println("mXinGeId="+mXinGeId);
        int[] unSubscriberID = new int[1];
        unSubscriberID[0] = mXinGeId;

        iPN_API.iPN_Debug(-1,"./debug.log");

        iPN_API.iPN_Initialize("BHHKNDFMPLHMDFFMLBgDeAMGcMBeNOJPaDmChKnJgGHKgPCHiLbCMHmHDJPGbOmOKJkMcFbPkICJbPHNEEiGfPPAMMaCGPanKGgKjLmPMNmGljALeBaGhIeImLCK",gAESKey);

        int rc = -1;
        // The ID is passed by value, so the array is not updated; the success log prints the ID
        // that was stored.
        rc = iPN_API.iPN_UnSubscribe_XinGe(substoken, gAESKey, unSubscriberID[0]);
        if(rc == 0) {
            System.out.println("iPN_UnSubscribe_XinGe Succeed!\n");
            System.out.println("The return unSubscriberID="+unSubscriberID[0]);
            // Resetting to 0 marks the XinGe channel as not subscribed.
            setting.edit().putInt("XINGEID",0).commit();

            //更新推送
            SharedPreferences preferences = ctx.getSharedPreferences("ACCEPTMESSAGE",Context.MODE_PRIVATE);
            // Cleared only when the native unsubscribe returns 0; on failure the flag keeps its
            // previous value.
            preferences.edit().putBoolean("ISACCEPTING",false).commit();
        }
        else
        {
            System.out.println("iPN_Subscribe_XinGe Failed!\n");
            System.out.println("rc="+rc);
        }

        return rc;
    }
    //////////////////////////////////////////////////////////////////////////////////////////////////////
    //配置palals推送
    private static onPalalsPushCallBack palalsPushcallback;
    /**
     * Same result codes as the XinGe listener: 0 on success, or the native code, -1, -13 or -14 on
     * failure.
     */
    public interface onPalalsPushCallBack {
        void onSuccess(int code);
        void onFailed(int code);
    }
    //设置回调
    private void setPalalsPushCallBack(onPalalsPushCallBack on) {
        // Static like the other callback fields, so it is shared by every instance.
        this.palalsPushcallback = on;
    }
    /**
     *
     * @param params 配置项
     * @param Uniqeid uniqeid
     * @param on 回调
     */
    public void updatePalalsPush(final String params, final String Uniqeid, onPalalsPushCallBack on){
        setPalalsPushCallBack(on);
        // Same flow as updateXGPush, including the -13 and -14 reports and calling the listener on
        // the worker thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This local copy, not the shared static field, receives the result, so each call
                // reports to its own listener.
                onPalalsPushCallBack palalsPushcallback = on;
                int rc = -1;
                try {
                    JSONObject jo = new JSONObject(params);
                    JSONObject jos = new JSONObject(jo.get("params").toString());

                    String param = (String)jos.get("enable");

                    if("yes".equals(param) ) {
                        // The id given by the caller is sent as the MQTT subscription identifier.
                        rc = subscribePalalsPush(Uniqeid);
                    }else if("no".equals(param)) {
                        rc = unsubscribePalalsPush();
                    }

                    if (rc == 0 ){
                        if(palalsPushcallback != null) {
                            palalsPushcallback.onSuccess(rc);
                        }
                    }else{
                        if (palalsPushcallback != null) {
                            palalsPushcallback.onFailed(rc);
                        }
                    }

                    logi("rc=" + rc);

                } catch (JSONException | ClassCastException e) {
                    logv("参数错误");
                    if (palalsPushcallback != null){
                        palalsPushcallback.onFailed(-13);
                    }
                    e.printStackTrace();
                } catch (NullPointerException e0){
                    e0.printStackTrace();
                    if (palalsPushcallback != null){
                        palalsPushcallback.onFailed(-14);
                    }
                }  catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    //palals推送订阅
    private int subscribePalalsPush(String uniqid) {


        SharedPreferences setting = ctx.getSharedPreferences("sp_palals",Context.MODE_PRIVATE);
        String substoken = setting.getString("SUBSCRIBETOKEN",null);

        // 0 on the first subscription; a stored ID is passed in through SubscriberID.
        int mMQTTId = setting.getInt("MQTTID", 0);
        System.out.println("MQTTID="+mMQTTId);
        iPN_API.iPN_Debug(-1,"./debug.log");

        iPN_API.iPN_Initialize("BHHKNDFMPLHMDFFMLBgDeAMGcMBeNOJPaDmChKnJgGHKgPCHiLbCMHmHDJPGbOmOKJkMcFbPkICJbPHNEEiGfPPAMMaCGPanKGgKjLmPMNmGljALeBaGhIeImLCK",gAESKey);

        int[] SubscriberID = new int[1];
        SubscriberID[0] = mMQTTId;
        System.out.println("uniqid="+uniqid);
        int rc = -1;
        // On success the service's ID is read back from SubscriberID[0] below.
        rc = iPN_API.iPN_Subscribe_MQTTMessage(substoken, gAESKey, uniqid, SubscriberID);
        if(rc ==0) {

            System.out.println("iPN_Subscribe_MQTTMessage Succeed!\n");
            System.out.println("The return SubscriberID="+SubscriberID[0]);
            // Stored so that unsubscribePalalsPush can find the subscription later.
            setting.edit().putInt("MQTTID",SubscriberID[0]).commit();
        }
        else {
            System.out.println("iPN_Subscribe_MQTTMessage Failed!\n");
            System.out.println("rc="+rc);
        }

        return  rc;
    }
    //palals 取消订阅
    private int unsubscribePalalsPush() {

        SharedPreferences setting = ctx.getSharedPreferences("sp_palals",Context.MODE_PRIVATE);
        String subscribeToken = setting.getString("SUBSCRIBETOKEN",null);
        // Returns -1 without calling the native API; the caller then reports onFailed(-1), the
        // same code as an "enable" value other than "yes" or "no".
        if (subscribeToken == null){
            return -1;
        }

        int mMQTTId = setting.getInt("MQTTID",0);
        System.out.println("MQTTID="+mMQTTId);
        // 0 means nothing is stored, for example a second "no" right after a successful one, so
        // nothing is sent and -1 is returned.
        if (mMQTTId == 0){
            return -1;
        }
        System.out.println("mMqttId" +"=" +mMQTTId);

        int[] unSubscriberID = new int[1];
        unSubscriberID[0] = mMQTTId;

        int rc = -1;
        iPN_API.iPN_Debug(-1,"./debug.log");

        iPN_API.iPN_Initialize("BHHKNDFMPLHMDFFMLBgDeAMGcMBeNOJPaDmChKnJgGHKgPCHiLbCMHmHDJPGbOmOKJkMcFbPkICJbPHNEEiGfPPAMMaCGPanKGgKjLmPMNmGljALeBaGhIeImLCK",gAESKey);
        // The stored ID identifies which MQTT subscription to remove.
        rc = iPN_API.iPN_UnSubscribe_MQTTMessage(subscribeToken, gAESKey, unSubscriberID[0]);
        if(rc ==0) {

            System.out.println("iPN_UnSubscribe_MQTTMessage Succeed!\n");
            System.out.println("The return unSubscriberID="+unSubscriberID[0]);

            // Reset to 0 so a repeated unsubscribe stops at the zero check above.
            setting.edit().putInt("MQTTID",0).commit();
        }

        else {
            System.out.println("iPN_UnSubscribe_MQTTMessage Failed!\n");
            System.out.println("rc="+rc);
        }


        return rc;
    }
    //////////////////////////////////////////////////////////////////////////////////////////////////////
    //配置邮件推送
    private static onEmailCallBack emailcallback;
    /**
     * Reported codes follow the same scheme as the other listeners.
     */
    public interface onEmailCallBack {
        void onSuccess(int code);
        void onFailed(int code);
    }
    //设置回调
    private void setEmailCallBack(onEmailCallBack on) {
        this.emailcallback = on;
    }
    /**
     *
     * @param params 配置项
     * @param email email地址
     * @param on 回调
     */
    public void updateMailPush(final String params, final String email, onEmailCallBack on){
        setEmailCallBack(on);
        // Same thread and error handling as updateXGPush, with the email address passed to
        // subscribeEmail.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The listener passed to this call, not the shared static field, receives the
                // result.
                onEmailCallBack emailcallback = on;
                int rc = -1;
                try {
                    JSONObject jo = new JSONObject(params);
                    JSONObject jos = new JSONObject(jo.get("params").toString());

                    String param = (String)jos.get("enable");

                    if("yes".equals(param) ) {
                        rc = subscribeEmail(email);
                    }else if("no".equals(param)) {
                        rc = unsubscribeEmail();
                    }

                    if (rc == 0 ){
                        if(emailcallback != null) {
                            emailcallback.onSuccess(rc);
                        }
                    }else{
                        if (emailcallback != null) {
                            emailcallback.onFailed(rc);
                        }
                    }

                    logi("rc=" + rc);

                } catch (JSONException | ClassCastException e) {
                    logv("参数错误");
                    if (emailcallback != null){
                        emailcallback.onFailed(-13);
                    }
                    e.printStackTrace();
                } catch (NullPointerException e0){
                    e0.printStackTrace();
                    if (emailcallback != null){
                        emailcallback.onFailed(-14);
                    }
                }  catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }


    /**
     * Returns -1 without any native call when no subscribe token is stored; otherwise returns the
     * iPN_Subscribe_Email code and stores the new ID under EMAILID after a success.
     */
    private int subscribeEmail(String email) {

        SharedPreferences setting = ctx.getSharedPreferences("sp_palals",Context.MODE_PRIVATE);
        String subscribeToken = setting.getString("SUBSCRIBETOKEN",null);
        if( subscribeToken == null )
            return -1;

        System.out.println("emailAddress="+email);

        // 0 on the first subscription; a stored ID is passed in through SubscriberID.
        int mEmailId = setting.getInt("EMAILID",0);
        System.out.println("mEmailId="+mEmailId);

        int[] SubscriberID = new int[1];
        SubscriberID[0] = mEmailId;

        int rc = -1;
        iPN_API.iPN_Debug(-1,"./debug.log");

        iPN_API.iPN_Initialize("BHHKNDFMPLHMDFFMLBgDeAMGcMBeNOJPaDmChKnJgGHKgPCHiLbCMHmHDJPGbOmOKJkMcFbPkICJbPHNEEiGfPPAMMaCGPanKGgKjLmPMNmGljALeBaGhIeImLCK",gAESKey);

        // The address is passed exactly as given; no format check happens in this class.
        rc = iPN_API.iPN_Subscribe_Email(subscribeToken, gAESKey, email, SubscriberID);
        if(rc ==0) {

            System.out.println("iPN_Subscribe_Email Succeed!\n");
            System.out.println("The return SubscriberID="+SubscriberID[0]);

            // Kept so that unsubscribeEmail can remove this subscription later.
            setting.edit().putInt("EMAILID",SubscriberID[0]).commit();
        }
        else {
            System.out.println("iPN_Subscribe_Email Failed!\n");
            System.out.println("rc="+rc);
        }

        return  rc;
    }

    /**
     * Returns -1 early when either the token or a stored email ID is missing; otherwise the native
     * result.
     */
    private int unsubscribeEmail() {
        SharedPreferences setting = ctx.getSharedPreferences("sp_palals",Context.MODE_PRIVATE);
        String subscribeToken = setting.getString("SUBSCRIBETOKEN",null);
        if (subscribeToken == null){
            return -1;
        }

        int mEmailId = setting.getInt("EMAILID",0);
        System.out.println("mEmailId=" +mEmailId);
        // A stored ID of 0 means there is no email subscription to remove.
        if (mEmailId == 0){
            return -1;
        }
        System.out.println("mEmailId=" + mEmailId);

        int[] unSubscriberID = new int[1];
        unSubscriberID[0] = mEmailId;

        int rc = -1;
        iPN_API.iPN_Debug(-1,"./debug.log");

        iPN_API.iPN_Initialize("BHHKNDFMPLHMDFFMLBgDeAMGcMBeNOJPaDmChKnJgGHKgPCHiLbCMHmHDJPGbOmOKJkMcFbPkICJbPHNEEiGfPPAMMaCGPanKGgKjLmPMNmGljALeBaGhIeImLCK",gAESKey);

        // Only the stored ID is sent; the address itself is not needed to unsubscribe.
        rc = iPN_API.iPN_UnSubscribe_Email(subscribeToken, gAESKey, unSubscriberID[0]);
        if(rc ==0) {

            System.out.println("iPN_UnSubscribe_Email Succeed!\n");
            System.out.println("The return unSubscriberID="+unSubscriberID[0]);

            // Reset to 0 so a repeated unsubscribe returns -1 without calling the native API.
            setting.edit().putInt("EMAILID",0).commit();
        }

        else {
            System.out.println("iPN_UnSubscribe_Email Failed!\n");
            System.out.println("rc="+rc);
        }

        return rc;
    }
    //////////////////////////////////////////////////////////////////////////////////////////////////////
    //配置Voip推送
    private static onVoipCallBack voipcallback;
    /**
     * Reported codes follow the same scheme as the other listeners.
     */
    public interface onVoipCallBack {
        void onSuccess(int code);
        void onFailed(int code);
    }
    //设置回调
    private void setVoipCallBack(onVoipCallBack on) {
        this.voipcallback = on;
    }
    /**
     *
     * @param params 配置项
     * @param cellphone 接收Voip的手机号
     * @param on 回调
     */
    public void updateVoipPush(final String params, final String cellphone, onVoipCallBack on){
        setVoipCallBack(on);
        // Same thread and error handling as updateXGPush, with the phone number passed to
        // subscribeVoip.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The listener passed to this call, not the shared static field, receives the
                // result.
                onVoipCallBack voipcallback = on;
                int rc = -1;
                try {
                    JSONObject jo = new JSONObject(params);
                    JSONObject jos = new JSONObject(jo.get("params").toString());

                    String param = (String)jos.get("enable");

                    if("yes".equals(param) ) {
                        rc = subscribeVoip(cellphone);
                    }else if("no".equals(param)) {
                        rc = unsubscribeVoip();
                    }

                    if (rc == 0 ){
                        if(voipcallback != null) {
                            voipcallback.onSuccess(rc);
                        }
                    }else{
                        if (voipcallback != null) {
                            voipcallback.onFailed(rc);
                        }
                    }

                    logi("rc=" + rc);

                } catch (JSONException | ClassCastException e) {
                    logv("参数错误");
                    if (voipcallback != null){
                        voipcallback.onFailed(-13);
                    }
                    e.printStackTrace();
                } catch (NullPointerException e0){
                    e0.printStackTrace();
                    if (voipcallback != null){
                        voipcallback.onFailed(-14);
                    }
                }  catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }
    /**
     * Returns -1 without any native call when no subscribe token is stored; otherwise returns the
     * iPN_Subscribe_Voip code and stores the new ID under VOIPID after a success.
     */
    private int subscribeVoip(String cellphone) {

        SharedPreferences setting = ctx.getSharedPreferences("sp_palals",Context.MODE_PRIVATE);
        String subscribeToken = setting.getString("SUBSCRIBETOKEN",null);
        if( subscribeToken == null )
            return -1;

        // 0 on the first subscription; a stored ID is passed in through SubscriberID.
        int mVoipId = setting.getInt("VOIPID",0);
        System.out.println("mVoipId="+mVoipId);

        System.out.println("cellphone="+cellphone);

        int[] SubscriberID = new int[1];
        SubscriberID[0] = mVoipId;
        int rc = -1;
        iPN_API.iPN_Debug(-1,"./debug.log");

        iPN_API.iPN_Initialize("BHHKNDFMPLHMDFFMLBgDeAMGcMBeNOJPaDmChKnJgGHKgPCHiLbCMHmHDJPGbOmOKJkMcFbPkICJbPHNEEiGfPPAMMaCGPanKGgKjLmPMNmGljALeBaGhIeImLCK",gAESKey);

        // The phone number is passed exactly as given; no format check happens in this class.
        rc = iPN_API.iPN_Subscribe_Voip(subscribeToken, gAESKey, cellphone, SubscriberID);
        if(rc ==0) {

            System.out.println("iPN_Subscribe_Voip Succeed!\n");
            System.out.println("The return SubscriberID="+SubscriberID[0]);

            // Kept so that unsubscribeVoip can remove this subscription later.
            setting.edit().putInt("VOIPID",SubscriberID[0]).commit();
        }

        else {
            System.out.println("iPN_Subscribe_Voip Failed!\n");
            System.out.println("rc="+rc);
        }

        return  rc;
    }

    /**
     * Returns -1 early when either the token or a stored VoIP ID is missing; otherwise the native
     * result.
     */
    private int unsubscribeVoip() {

        SharedPreferences setting = ctx.getSharedPreferences("sp_palals",Context.MODE_PRIVATE);
        String subscribeToken = setting.getString("SUBSCRIBETOKEN",null);
        if (subscribeToken == null){
            return -1;
        }

        int mVoipId = setting.getInt("VOIPID",0);
        System.out.println("mVoipId=" +mVoipId);
        // A stored ID of 0 means there is no VoIP subscription to remove.
        if (mVoipId == 0){
            return -1;
        }

        System.out.println("mVoipId="+mVoipId);

        int[] unSubscriberID = new int[1];
        unSubscriberID[0] = mVoipId;

        int rc = -1;
        iPN_API.iPN_Debug(-1,"./debug.log");

        iPN_API.iPN_Initialize("BHHKNDFMPLHMDFFMLBgDeAMGcMBeNOJPaDmChKnJgGHKgPCHiLbCMHmHDJPGbOmOKJkMcFbPkICJbPHNEEiGfPPAMMaCGPanKGgKjLmPMNmGljALeBaGhIeImLCK",gAESKey);

        rc = iPN_API.iPN_UnSubscribe_Voip(subscribeToken,gAESKey, unSubscriberID[0]);

        if(rc ==0) {

            System.out.println("iPN_UnSubscribe_Voip Succeed!\n");
            System.out.println("The return unSubscriberID="+unSubscriberID[0]);
            // Reset to 0 so a repeated unsubscribe returns -1 without calling the native API.
            setting.edit().putInt("VOIPID",0).commit();
        }

        else {
            System.out.println("iPN_UnSubscribe_Voip Failed!\n");
            System.out.println("rc="+rc);
        }

        return rc;
    }

    //命令
    private boolean SendCommand(int what, String method, String params)
    {
        logi("SendCommand");
        // Both checks return false before any JSON is built, so nothing is queued.
        if(ms == null){  return false;}
        if (! ms.isConnected()) { return false;}
        try{
            // The current time in milliseconds serves as the call id; two commands built in the
            // same millisecond share the same id.
            String callid = String.valueOf(System.currentTimeMillis());
            // Builds {"type":"req","method":...,"callid":...,"param":{...}}; for initial() that is
            // method "getEventScribeToken" with an empty param object, keys in whatever order
            // JSONObject emits them.
            JSONObject jRoot = new JSONObject();
            jRoot.put("type","req");
            jRoot.put("method",method);
            jRoot.put("callid",callid);
            // params must be a JSON object string; anything else throws JSONException, which is
            // caught below and turns into false.
            JSONObject jo = new JSONObject(params);
            jRoot.put("param",jo);
            String msg = jRoot.toString();
            // The first argument selects this notification channel, and what comes from the
            // caller; initial() uses PALALS_CMD_GET_IPN_SUBSCRIBE_TOKEN_RSP.
            ms.sendcommand(NOTIFICATION, what, callid, msg);
            // True only means the message was handed to MessageService, not that any reply
            // arrived.
            return true;
        }catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /////////////////////获取设备唯一ID//////////////////////////
    private String getUniqueId() {
        // Logs and returns the value of generateUniqueId, which may be null.
        String id = generateUniqueId();
        logi("unique id = " + id);
        return id;
    }

    /**
     * Each fallback is tried only when the previous step throws. A step that returns null without
     * throwing ends the chain with null, which is returned as it is.
     */
    private String generateUniqueId() {
        String id = null;
        String szImei = "";
        String szAndroidID = "";
        String szWLANMAC = "";
        String szBTMAC = "";


        try {
            // When ctx is null every step that touches ctx throws, so only the Bluetooth step can
            // still produce an id.
            szAndroidID = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            logi("szAndroidID = " + szAndroidID);

            id = szAndroidID;
        } catch (Exception e) {
            e.printStackTrace();
            try {

                // Any exception from the telephony lookup moves on to the Wi-Fi MAC address.
                TelephonyManager TelephonyMgr = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
                szImei = TelephonyMgr.getDeviceId();
                logi("szImei = " + szImei);
                id = szImei;

            } catch (Exception e1) {
                e1.printStackTrace();
                try {
                    WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
                    // A null connection info or MAC address throws NullPointerException and moves
                    // on to Bluetooth; colons are removed, so "aa:bb:cc:dd:ee:ff" becomes the
                    // 12-character "aabbccddeeff".
                    szWLANMAC = wm.getConnectionInfo().getMacAddress().replace(":", "");
                    logi("szWLANMAC = " + szWLANMAC);
                    id = szWLANMAC;

                } catch (Exception e2) {
                    e2.printStackTrace();
                    try {
                        // getDefaultAdapter returns null on a device without Bluetooth, which
                        // throws here and leaves id null.
                        BluetoothAdapter m_BluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); // Local Bluetooth adapter
                        szBTMAC = m_BluetoothAdapter.getAddress().replace(":", "");
                        logi("szBTMAC = " + szBTMAC);
                        id = szBTMAC;
                    } catch (Exception e3) {
                        // If all four lookups throw, id is still null at this point.
                        e3.printStackTrace();
                    }
                }
            }
        }

        // Caps the id at 20 characters: a 25-character value keeps its first 20, while a
        // 12-character MAC passes through unchanged.
        if(id != null && id.length() > 20){
            id = id.substring(0,20);
        }

        return id;
    }

    private void logi(String msg)
    {
        // Informational messages for the result codes and ids.
        Log.i( TAG, msg);
    }

    /**
     * Verbose level, used only for the parameter-error messages.
     */
    private void logv(String msg){Log.v( TAG, msg);}
}
