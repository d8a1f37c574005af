/*
 * Java bindings to a native event-notification library, loaded by the static initializer when the
 * class is first used. Each operation is a static native method that returns an int result code,
 * with codes listed as constants. Publish, unpublish and post work on events. The paired subscribe
 * and unsubscribe calls cover email, MQTT, XinGe, VoIP and SMS channels. The built-in smoke test
 * turns on debug logging, initializes the library, then subscribes, in that order.
 */
package com.fenbevel.ipn;

public class iPN_API {
    /**
     * A failed load is only printed, and the class still initializes, so calling any native method
     * afterwards throws UnsatisfiedLinkError.
     */
    static
    {
        try
        {
            System.loadLibrary("iPN_API");
        }
        catch (UnsatisfiedLinkError ule)
        {
            System.out.println("loadLibrary(iPN_API)," + ule.getMessage());
        }
    }

    /**
     * Zero means success and each failure is a distinct negative value from -1 to -11.
     */
    public static  final  int iPN_Error_Success						= 0;
    public static  final  int iPN_Error_Invalid_AuthCode				= -1;
    public static  final  int iPN_Error_Invalid_Token				= -2;
    public static  final  int iPN_Error_Max_Event					= -3;
    public static  final  int iPN_Error_Event_Exist					= -4;
    public static  final  int iPN_Error_Event_NotExist				= -5;
    public static  final  int iPN_Error_SubscriberID_NotExist		= -6;
    public static  final  int iPN_Error_Internal_Error				= -7;
    public static  final  int iPN_Error_Table_NotExist				= -8;
    public static  final  int iPN_Error_Already_Published			= -9;
    public static  final  int iPN_Error_Already_Subscribed			= -10;
    public static  final  int iPN_Error_Already_Posted				= -11;

    public static final int iPN_Error_TimeOut						= -1;

    public static native void iPN_Debug(int EnableDebug, String DebugLogPath);

    public static native int iPN_Initialize(String ServerIP, String AES_Key);

    public static native int iPN_DeInitialize();

    public static native int iPN_Publish(String Token, String AuthCode, String EventName,
                                         String EventDescription, String EventLocation, int isPublic, String EventInstruction);

    public static native int iPN_UnPublish(String Token, String AuthCode, String EventName, String EventLocation);

    /**
     * The device id is a long here, while iPN_Subscribe_MQTTMessage takes it as a String.
     */
    public static native int iPN_Post(String Token, String AuthCode,  long device_id, String EventInstruction);

    /**
     * Each subscribe call takes an int array alongside its account; the smoke test sizes it to one
     * element and reads slot 0 back afterwards, and the matching unsubscribe takes a plain int
     * SubscriberID.
     */
    public static native int iPN_Subscribe_Email(String Token, String AuthCode, String EMailAccount,int subscriberId[]);

    public static native int iPN_UnSubscribe_Email(String Token, String AuthCode, int SubscriberID);

    public static native int iPN_Subscribe_MQTTMessage(String Token, String AuthCode,String device_Id, int subscriberId[]);

    public static native int iPN_UnSubscribe_MQTTMessage(String Token, String AuthCode, int SubscriberID);

    public static native int iPN_Subscribe_XinGe(String Token, String AuthCode,String XinGeAccount,int subscriberId[]);

    public static native int iPN_UnSubscribe_XinGe(String Token, String AuthCode, int SubscriberID);

    public static native int iPN_Subscribe_Voip(String Token, String AuthCode, String VoipNumber, int subscriberId[]);

    public static native int iPN_UnSubscribe_Voip(String Token, String AuthCode, int SubscriberID);

    public static native int iPN_Subscribe_SMS(String Token, String AuthCode,String SMSNumber, int subscriberId[]);

    public static native int iPN_UnSubscribe_SMS(String Token, String AuthCode, int SubscriberID);

    /**
     * Manual smoke test: it initializes against the loopback address, subscribes one email address
     * and prints what is left in subscriberId[0].
     */
    public static void test_iPN_API_JNI()
    {
        String gAESKey = "0123456789ABCDEF";
        String gServerIP = "127.0.0.1";

        iPN_Debug(-1, "./debug.log");
        iPN_Initialize(gServerIP, gAESKey);

        // The slot is prefilled with 1188, so if 1188 is printed afterwards the call left the slot
        // unchanged.
        int []subscriberId = new int[1];
        subscriberId[0] = 1188;
        // The AES key string is passed in the AuthCode position, and the result code is ignored,
        // so the printed value is the only outcome shown.
        iPN_Subscribe_Email("NDFGLCDNHGPNDBFGdPcBIJIMbcgFfLDJnEKNFiFNlJbHfCmOhCncnMcDkJnNlLgKhKECfNKDjOhGbEeNnLGMPNCAEHKPHIHpIAcNbPkDfBOFeHcEaFKl",gAESKey,"subscriber@mail.example",subscriberId);
        System.out.println("*8888888888888888888888  -> " + subscriberId[0]);
    }

    public static void main(String []args) {
        // Prints the directories that System.loadLibrary searches, to help when the static
        // initializer's load fails.
        System.out.println(System.getProperty("java.library.path"));
        System.out.println("hello");
       test_iPN_API_JNI();
    }
}
