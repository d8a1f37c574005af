/*
 * Holds shared constants: integer codes that tag response messages, fixed name, type, model and
 * state strings for each kind of device item, and JSON request templates whose %s slots are meant
 * to be filled in order by String.format. The response codes fall in two bands, 1 to 4 and
 * MSG_CONTROL_RSP_BASE plus 1 to 16 (11 to 26), so none of the shown values collide. Every
 * template keeps the same outer shape of callid, method, param and option. Some templates put the
 * callid slot inside quotes and some leave it bare, so the caller has to pass text that fits each
 * one. The flag isAllMessageInOne, the templates and UPGRADE_SERVER_URL are static but not final,
 * so any code can reassign them, and every later reader then sees the new value.
 */
package com.fenbevel.palals;

/**
 * Holds only static members. Fields that are static final with a literal or constant-expression
 * value are compile-time constants, so their values are copied into each class that reads them,
 * and changing one means recompiling those classes. The non-final templates are instead read at
 * run time.
 */
public class FenbeVelConst {
	/**设置新、旧格式消息的标识值，true为所有消息在一个消息里面，false为消息分的很细（旧格式）*/
	public static boolean isAllMessageInOne = true;
	
	/*********************message定义******************************************/
	public static final int MSG_UI_SAVE_DEVICE_JASON_TREE = 1;
	/**
	 * Codes 2 to 4 sit next to MSG_UI_SAVE_DEVICE_JASON_TREE (1) and below MSG_CONTROL_RSP_BASE
	 * (10), which leaves 5 to 9 free in this band before it reaches the base value.
	 */
	public static final int MSG_GET_EVENTLIST_MULTIPLE_RSP = 2;
	public static final int PALALS_CMD_GET_IPN_SUBSCRIBE_TOKEN_RSP = 3;
	public static final int PALALS_CMD_CHANGE_PASSWORD_RSP = 4;
	
	/*********************ARM控制************************************/
	public static final int MSG_CONTROL_RSP_BASE = 10;
	/**
	 * Control codes are the base plus an offset, here 10 + 1 = 11. Moving MSG_CONTROL_RSP_BASE
	 * shifts the whole band, which currently ends at 10 + 16 = 26.
	 */
	public static final int 	MSG_CONTROL_SLOT_RSP =  MSG_CONTROL_RSP_BASE+1;
	/*********************获取ARM初始数据,将handler集中到一个地方统一管理***********************/
	public static final int ADD_ITEM_QRCODE_CMD_RSP = MSG_CONTROL_RSP_BASE+2;
	/**
	 * Offset 3 gives 13, between the QR-code add response (12) and the item update response (14).
	 */
	public static final int MSG_UI_REMOVE_ITEM_RSP = MSG_CONTROL_RSP_BASE+3;
	public static final int UPDATE_ITEM_CMD_RSP =  MSG_CONTROL_RSP_BASE+4;
	
	/**
	 * The four ARM model codes are consecutive, 15 to 18, and the two link-source codes that
	 * follow are 19 and 20.
	 */
	public static final int OPERATE_ARMMODEL_CMD_RSP =  MSG_CONTROL_RSP_BASE+5;
	public static final int ADD_ARMMODEL_CMD_RSP =  MSG_CONTROL_RSP_BASE+6;
	public static final int REMOVE_ARMMODEL_CMD_RSP =  MSG_CONTROL_RSP_BASE+7;
	public static final int MODIFY_ARMMODEL_CMD_RSP =  MSG_CONTROL_RSP_BASE+8;
	
	/**
	 * The remove code (19) comes before the add code (20), the reverse of the add-before-remove
	 * order used for items and ARM models.
	 */
	public static final int REMOVE_LINKSOURCE_CMD_RSP = MSG_CONTROL_RSP_BASE+9;
	public static final int ADD_LINKSOURCE_CMD_RSP =  MSG_CONTROL_RSP_BASE+10;

	/**
	 * The event status and event list delete codes are 21 and 22.
	 */
	public static final int UPDATE_EVENT_STATUS_RSP = MSG_CONTROL_RSP_BASE + 11;
	public static final int DELETE_EVENTLIST_RSP = MSG_CONTROL_RSP_BASE + 12;
	
	/**
	 * Offsets 13 to 16 give 23 to 26. Each code has to stay unique so that a response can be told
	 * apart by its code alone.
	 */
	public static final int SEND_FIRMWARE_INFO_RSP = MSG_CONTROL_RSP_BASE + 13;
	public static final int SET_ARMMODEL_CMD_RSP = MSG_CONTROL_RSP_BASE + 14;
	public static final int ADD_CAMERA_CMD_RSP = MSG_CONTROL_RSP_BASE + 15;
	/**
	 * This is the highest offset in use. A new control code needs offset 17 or more, giving 27
	 * upward, to stay clear of every shown value.
	 */
	public static final int UPDATE_CAMERA_CMD_RSP = MSG_CONTROL_RSP_BASE + 16;
	
	/**
	 * Root item text, matched exactly: String.equals is case-sensitive, so the spelling JSW-ALL
	 * used in some comments in this class would not match it.
	 */
	public static final String ITEM_ALL = "JSW-all";
	/**
	 * Shares the JSW- prefix with ITEM_ALL, so a prefix test on JSW- alone accepts both.
	 */
	public static final String ITEM_UNTREATED = "JSW-untreated";
	
	public static final String ITEM_CAMERA_NAME = "Camera";
	/**
	 * Holds the same text as ITEM_CAMERA_NAME, so a comparison against either constant accepts the
	 * same value and cannot tell a name from a type.
	 */
	public static final String ITEM_CAMERA_TYPE = "Camera";
	public static final String ITEM_CAMERA_FULLMODELNO = "STARX-Camera-0001";
	
	public static final String ITEM_DOORBELL_NAME = "DoorBell";
	/**
	 * The doorbell is typed Contact. The slot, shake, button, gate, PIR, gas and watch items are
	 * all typed Trigger, and the temperature item has a type of its own.
	 */
	public static final String ITEM__DOORBELL_TYPE = "Contact";
	public static final String ITEM__DOORBELL_FULLMODELNO = "STARX-DoorBell-0001";
	/**
	 * The doorbell, slot, shake and PIR state pairs all use the literal texts On and Off, so a
	 * state value on its own does not show which kind of item produced it.
	 */
	public static final String ITEM_DOORBELL_STATE_ON = "On";
	public static final String ITEM_DOORBELL_STATE_OFF = "Off";
	
	public static final String ITEM_SLOT_NAME = "Slot";
	/**
	 * Typed Trigger, the same as the shake and button items, so a type check alone does not
	 * separate them.
	 */
	public static final String ITEM_SLOT_TYPE = "Trigger";
	public static final String ITEM_SLOT_FULLMODEONO = "SK-5808A-1B";
	/**
	 * Same texts as the doorbell states. A check written against one item's constant also passes
	 * for the others.
	 */
	public static final String ITEM_SLOT_STATE_ON = "On";
	public static final String ITEM_SLOT_STATE_OFF = "Off";
	
	public static final String ITEM_SHAKE_NAME = "Shake";
	/**
	 * Shake items share the Trigger type and the On and Off state texts with slot items; only the
	 * name and model strings differ.
	 */
	public static final String ITEM_SHAKE_TYPE = "Trigger";
	public static final String ITEM_SHAKE_FULLMODELNO = "STARX-Shake-0001";
    public static final String ITEM_SHAKE_STATE_ON = "On";
    public static final String ITEM_SHAKE_STATE_OFF = "Off";
    
    /**
     * The name and the action below both hold ARM Remote, with an inner space, so it has to be
     * matched in full, space included.
     */
    public static final String ITEM_BUTTON_NAME = "ARM Remote";
    public static final String ITEM_BUTTON_TYPE = "Trigger";
    public static final String ITEM_BUTTON_FULLMODELNO = "YCFSOS-03B-1527-433";
    public static final String ITEM_BUTTON_ACTION = "ARM Remote";
    /**
     * Three distinct button states, SOS, ARM and DISARM, all upper case.
     */
    public static final String ITEM_BUTTON_STATE_SOS = "SOS";
    public static final String ITEM_BUTTON_STATE_ARM = "ARM";
    public static final String ITEM_BUTTON_STATE_DISARM = "DISARM";
    
    /**
     * Holds SOS, the same text as ITEM_BUTTON_STATE_SOS, so either constant matches the same
     * incoming value.
     */
    public static final String ITEM_BUTTON_STATE_ON = "SOS";
    /**
     * Lower-case off, unlike the Off used by the other items. Because String.equals is
     * case-sensitive, Off and off do not match each other.
     */
    public static final String ITEM_BUTTON_STATE_OFF = "off";
    
    public static final String ITEM_GATEMAGLOCK_NAME = "GateMaglock";  
    public static final String ITEM_GATEMAGLOCK_TYPE = "Trigger";
    public static final String ITEM_GATEMAGLOCK_FULLMODELNO = "YCF208MC-1527-433";
    /**
     * The OpenClose action pairs with the Open and Close state texts below rather than with On and
     * Off.
     */
    public static final String ITEM_GATEMAGLOCK_ACTION = "OpenClose";
    /**
     * The default is Open, the same text as ITEM_GATEMAGLOCK_STATE_ON, so a new gate item starts
     * in that state when this default is applied.
     */
    public static final String ITEM_GATEMAGLOCK_DEFAULT = "Open";
    
    /**
     * ITEM_GATEMAGLOCK_b, ITEM_GATEMAGLOCK_DEFAULT and ITEM_GATEMAGLOCK_STATE_ON all hold Open.
     */
    public static final String ITEM_GATEMAGLOCK_b = "Open";
    public static final String ITEM_GATEMAGLOCK_STATE_ON = "Open";
    /**
     * Close is the only gate state text that differs from its default.
     */
    public static final String ITEM_GATEMAGLOCK_STATE_OFF = "Close";
    
    public static final String ITEM_PIR_NAME= "PIR";
    public static final String ITEM_PIRTYPE = "Trigger";
    public static final String ITEM_PIR_FULLMODEONO = "YCF100A-HW-05";
    /**
     * The PIR action is Any, unlike the OnOff action of the gas, watch and temperature items.
     */
    public static final String ITEM_PIR_ACTION = "Any";
    public static final String ITEM_PIR_DEFAULT = "On";
    /**
     * Holds On, the same text as ITEM_PIR_DEFAULT and ITEM_PIR_STATE_ON.
     */
    public static final String ITEM_PIR_4 = "On";
    public static final String ITEM_PIR_STATE_ON = "On";
    /**
     * Off, matching the slot, shake and doorbell off texts exactly.
     */
    public static final String ITEM_PIR_STATE_OFF = "Off";
    
    public static final String ITEM_GAS_NAME= "Gas Alarm";
    public static final String ITEM_GASTYPE = "Trigger";
    public static final String ITEM_GAS_FULLMODEONO = "YCF100D-RQ-433-1527";
    /**
     * The OnOff action goes with the On and Off texts held by the default, ITEM_GAS_3 and
     * ITEM_GAS_CLOSE.
     */
    public static final String ITEM_GAS_ACTION = "OnOff";
    public static final String ITEM_GAS_DEFAULT = "On";
    /**
     * ITEM_GAS_DEFAULT and ITEM_GAS_3 both hold On, and ITEM_GAS_CLOSE holds Off.
     */
    public static final String ITEM_GAS_3 = "On";
    public static final String ITEM_GAS_CLOSE = "Off";
    
    public static final String ITEM_WATCH_NAME= "PanicWatch";
    public static final String ITEM_WATCHTYPE = "Trigger";
    public static final String ITEM_WATCH_FULLMODEONO = "YCF-JJAN-02";
    /**
     * Uses the same OnOff action and the same On and Off texts as the gas item, so only the name,
     * type and model strings separate the two.
     */
    public static final String ITEM_WATCH_ACTION = "OnOff";
    public static final String ITEM_WATCH_DEFAULT = "On";
    /**
     * ITEM_WATCH_DEFAULT and ITEM_WATCH_2 both hold On.
     */
    public static final String ITEM_WATCH_2 = "On";
    public static final String ITEM_WATCH_CLOSE = "Off";
    
    public static final String ITEM_TEMPERATURE_NAME= "TemperatureHumidity";
    /**
     * Equal to ITEM_TEMPERATURE_NAME, and the only type in this class that is neither Trigger,
     * Contact nor Camera.
     */
    public static final String ITEM_TEMPERATURETYPE = "TemperatureHumidity";
    public static final String ITEM_TEMPERATURE_FULLMODEONO = "STARX-Temperature-Humidity-0001";
    public static final String ITEM_TEMPERATURE_ACTION = "OnOff";
    /**
     * The temperature item has an On default but no matching Off constant in this class.
     */
    public static final String ITEM_TEMPERATURE_DEFAULT = "On";
    /**
     * 通过手机添加机构，完成JSON树的建立
     * callid int, 调用ID，请求和响应一一对应 
     * name string，机构的名称
     * parent string, 如果name表示的机构需要添加到另一个机构下，该项有机构具体路径+名字，比如机构B下添加机构C，C在B下，则侧子的填入为JSW-ALL.B
     * 如果C添加到根机构，则为空
     * fullmodelno string，固定为StarxNet.FenbeVel-VtDevice
     * bind string，
     * tosaveintodb bool，默认为true
     */
    public static String PALALS_CMD_ADD_GROUP = "{\"callid\":%s,\"method\":\"%s\",\"param\":{\"name\":\"%s\",\"parent\":\"%s\",\"fullmodelno\":\"%s\",\"bind\":\"%s\",\"tosaveintodb\":true},\"option\":{}}";
	/**
     * 通过手机修改机构的名字
     * callid int， 调用的ID，请求和响应一一对应 
     * name string，修改后的新名字
     * parent string，被修改名字的机构的路程，比如A在B下面，则此项为JSW-ALL.B
     * child string，被修改名字的机构，比如A在B下面，则此项为A
     * tosaveintodb bool，默认为true
     */ 
    public static String PALALS_CMD_MODIFY_GROUP_NAME = "{\"callid\":%s,\"method\":\"%s\",\"param\":{\"name\":\"%s\",\"parent\":\"%s\",\"child\":\"%s\",\"tosaveintodb\":true},\"option\":{}}";
    /**
     * 发送命令，用来获取所有机构的树结构
     */
    public static String PALALS_CMD_DEVICE_JSON_TREE = "{\"callid\":%s,\"method\":\"devicejsontree\",\"param\":{},\"option\":{}}";
	
    //添加设备
    /**
     * 用于型号匹配的消息，获取匹配的设备型号
     * callid string，调用的ID, 请求和响应一一对应
     * action string, 值为"bind"
     * busname string, 值为"modeldb"
     * actionid string, 值为"GetMatch"
     * result_varname string, 自己随机定义一个
     * mode string，值为"any" 
     * nodeid string，固定值为"WSDeviceConfig"
     * name string，要添加机构的名称
     * fullmodelno string，要添加机构的严肃，格式为JSW-机构名 
     */
	 public static String PALALS_CMD_ADD_ITEM_MATCH = "{\"callid\":\"%s\",\"method\":\"%s\",\"param\":{\"action\":\"%s\",\"busname\":\"%s\",\"actionid\":\"%s\",\"result_varname\":\"%s\",\"mode\":\"%s\",\"nodeid\":\"%s\",\"name\":\"%s\",\"fullmodelno\":\"%s\"},\"option\":{}}";
 	/**
	 * 用于型号匹配的消息，获取匹配的设备型号
	 * callid string，调用的ID, 请求和响应一一对应
	 * key string，值为上一条消息响应的数据中的result_varname的值
	 */
	 public static String PALALS_CMD_ADD_ITEM_GETMATCHVALUE = "{\"callid\":\"%s\",\"method\":\"%s\",\"param\":{\"key\":\"%s\"}}";
	/**
     * 根据从摄像头二维码添加机构的消息,通过手机添加设备
	 * callid int，调用的ID, 请求和响应一一对应
	 * name string，机构名称
	 * seat string，添加的机构位置，比如在机构A下添加设备，则此处为A的机构路径，比如A在B下，则为JSW-all.B.A
	 * buname string, 值为p2p
	 * fullmodelno string，设备机械型号，可以通过PALALS_CMD_GET_BRAND_TABLE消息获取
	 * bind string，如果是摄像头，则为摄像头的DID,如果不是摄像头则为空
	 * nodeid string,值为WSDeviceConfig
     * tosaveintodb bool，默认为true
	 * parent string, 设备所在机构的路径，比如在机构A下添加设备，则此处为A的机构路径，比如A在B下，则为JSW-all.B.A
	 * addarm base64, 值为未经过base64编码的：{"Control":{"devices":{"本次添加的设备的ID":{}}}}
	 */
	 public static String PALALS_CMD_ADD_ITEM_ADD = "{\"callid\":\"%s\",\"method\":\"%s\",\"param\":{\"name\":\"%s\",\"seat\":\"%s\",\"busname\":\"%s\",\"fullmodelno\":\"%s\",\"bind\":\"%s\",\"nodeid\":\"%s\",\"tosaveintodb\":true,\"parent\":\"%s\",\"addarm\":\"%s\"},\"option\":{\"tosaveintodb\":true}}";
	/**
     * 根据从摄像头二维码添加机构的消息,通过二维添加添加设备
	 * callid int，调用的ID, 请求和响应一一对应
	 * name string，机构名称
	 * seat string，添加的机构位置，比如在机构A下添加设备，则此处为A的机构路径，比如A在B下，则为JSW-all.B.A
	 * buname string, 值为p2p
	 * fullmodelno string，设备机械型号，可以通过PALALS_CMD_GET_BRAND_TABLE消息获取
	 * bind string，如果是摄像头，则为摄像头的DID,如果不是摄像头则为空
	 * nodeid string,值为WSDeviceConfig
     * tosaveintodb bool，默认为true
	 * parent string, 设备所在机构的路径，比如在机构A下添加设备，则此处为A的机构路径，比如A在B下，则为JSW-all.B.A
	 * addarm base64, 值为未经过base64编码的：{"Control":{"devices":{"本次添加的设备的ID":{}}}}
	 * value string, 注册设备后返回的固件码
	 * action string，设备型号里面匹配对应的ActionID，可以PALALS_CMD_GET_BRAND_TABLE消息获取
	 */
	 public static String PALALS_CMD_ADD_ITEM_ADD_QRCODE = "{\"callid\":\"%s\",\"method\":\"%s\",\"param\":{\"name\":\"%s\",\"seat\":\"%s\",\"busname\":\"%s\",\"fullmodelno\":\"%s\",\"bind\":\"%s\",\"nodeid\":\"%s\",\"tosaveintodb\":true,\"parent\":\"%s\",\"addarm\":\"%s\",\"value\":\"%s\",\"action\":\"%s\"},\"option\":{\"tosaveintodb\":true,\"qrcode\":true}}";
	//修改设备
	/**
     * 修改设备的参数信息
	 * callid int，调用的ID, 请求和响应一一对应
	 * name string，修设备的新名字
	 * seat string，设备所在机构的路径，比如设备S在机构A下，则此处为A的机构路径，比如A在B下，则为JSW-all.B.A.S
	 * buname string, 值为p2p
	 * fullmodelno string，设备机械型号，可以通过PALALS_CMD_GET_BRAND_TABLE消息获取
	 * bind string，如果是摄像头，则为摄像头的DID,如果不是摄像头则为空
	 * nodeid string,值为WSDeviceConfig
     * tosaveintodb bool，默认为true
	 * parent string, 设备所在机构的路径，比如设备S在机构A下，则此处为A的机构路径，比如A在B下，则为JSW-all.B.A
	 * child string, 设备的原始名字
	 * addarm base64, 值为未经过base64编码的：{"Control":{"devices":{"本次添加的设备的ID":{}}}}
	 * value string, 要修改的信息，比如要改摄像头用户名，则为用户名的值
	 * action string，被修改信息的参数，比如要修改摄像头用户名，此处则为user...
	 */
	public static String PALALS_CMD_UPDATE_ITEM = "{\"callid\":\"%s\",\"method\":\"%s\",\"param\":{\"name\":\"%s\",\"seat\":\"%s\",\"busname\":\"%s\",\"fullmodelno\":\"%s\",\"bind\":\"%s\",\"nodeid\":\"%s\",\"tosaveintodb\":true,\"parent\":\"%s\",\"child\":\"%s\",\"addarm\":\"%s\",\"value\":\"%s\",\"action\":\"%s\"},\"option\":{\"tosaveintodb\":true}}";
	/**
     * 修改机构的参数信息
	 * callid int，调用的ID, 请求和响应一一对应
	 * name string，机构新名称
	 * fullmodelno string，固定为StarxNet.FenbeVel-VtDevice
	 * bind string，固定为StarxNet
     * tosaveintodb bool，默认为true
	 * parent string, 设备所在机构的路径加A，比如机构A在B下，则此处为A的机构路径，比如A在B下，则为JSW-all.B.A
	 * child string, 设备的原始名字
	 */
	public static String PALALS_CMD_UPDATE_GROUP = "{\"callid\":\"%s\",\"method\":\"%s\",\"param\":{\"name\":\"%s\",\"fullmodelno\":\"%s\",\"bind\":\"%s\",\"tosaveintodb\":true,\"parent\":\"%s\",\"child\":\"%s\"},\"option\":{\"tosaveintodb\":true}}";
	//删除设备
	/**
     * 删除注册的设备，如果删除的是摄像头会删除相对应的DID
	 * callid int， 调用的ID，请求和响应一一对应 
	 * id，要删除设备的ID，在树结构中搜索
	 * name string，要删除的设备的原始名称
	 * seat string，要删除的设备的位置，路径加名字，比如大厅.LED1,则此项为JSW-ALL.StarxXXXX.大厅.LED1
	 * bind string，设备类型，比如摄像头为P2P，灯为LD等等，在树结构中有
	 * buname string, 固定为p2p
	 * parent string，被删除设备所在机构的路径，比如机构A下有设备B，删除B设备则此项为JSW-ALL/StarxXXXX/A
	 * child string, 被删除设备的原始名称，用A.B.C表示，比如大厅下有摄像头TP，则此处为TP,比如大厅下还有机构A，则此处为A.TP
	 * tosaveintodb bool，默认为true
	 * fullmodelno string，设备型号，比如摄像头背着Camera-00001，LME1:逻辑模块LV60-200
     * nodeid string,设备动作id，比如电机的Action:Open/Close/Stop
	 */
	public static String PALALS_CMD_REMOVE_ITEM = "{\"callid\":\"%s\",\"method\":\"%s\",\"param\":{\"id\":\"%s\",\"busname\":\"%s\",\"seat\":\"%s\",\"fullmodelno\":\"%s\",\"name\":\"%s\",\"parent\":\"%s\",\"tosaveintodb\":true,\"bind\":\"%s\",\"nodeid\":\"%s\",\"child\":\"%s\"},\"option\":{\"tosaveintodb\":true}}";
	/**
     * 根据二维码添加的药盒，如果删除药盒，则会和药盒相关的设备删除药盒消息者一并删除
	 * callid int， 调用的ID，请求和响应一一对应 
	 * id，摄像头空
	 * name string，摄像头空
	 * seat string，摄像头空
	 * bind string，摄像头为P2P
	 * buname string, 固定为p2p
	 * parent string，摄像头空
	 * child string, 摄像头填要删除药盒的原始名称
	 * tosaveintodb bool，默认为true
	 * fullmodelno string，摄像头空
     * nodeid string,摄像头空
	 */
	public static String PALALS_CMD_REMOVE_ITEM_QRCODE = "{\"callid\":\"%s\",\"method\":\"%s\",\"param\":{\"id\":\"%s\",\"busname\":\"%s\",\"seat\":\"%s\",\"fullmodelno\":\"%s\",\"name\":\"%s\",\"parent\":\"%s\",\"tosaveintodb\":true,\"bind\":\"%s\",\"nodeid\":\"%s\",\"child\":\"%s\"},\"option\":{\"tosaveintodb\":true, \"qrcode\":true}}";
	/**
     * 删除机构
	 * callid int， 调用的ID，请求和响应一一对应 
	 * id，摄像头空
	 * name string，摄像头空
	 * parent string，摄像头空
	 * child string, 要删除的机构的原始名，如果在机构B下还有A，则此处为B.A
	 * tosaveintodb bool，默认为true
	 * fullmodelno string，摄像头空
	 */
	public static String PALALS_CMD_REMOVE_GROUP = "{\"callid\":\"%s\",\"method\":\"%s\",\"param\":{\"id\":\"%s\",\"fullmodelno\":\"%s\",\"name\":\"%s\",\"parent\":\"%s\",\"tosaveintodb\":true,\"bind\":\"%s\",\"child\":\"%s\"},\"option\":{\"tosaveintodb\":true}}";
	
	
	/**
     * 开关灯的命令 
	 */
	  public static String PALALS_CMD_LIGHT = "{}";
	  /**
     * 灯的明暗调节
       */
	  public static String PALALS_CMD_DIMMER = "{}";
    /**
     * 对于slot,开/关驱动器
     * param里面包括的param、callid、fullmodelno、id、bind、busname、value/，和treegetjson相对应的内容值就是相同的
     */
    public static String PALALS_CMD_SLOT = "{\"callid\":\"%s\",\"method\":\"%s\",\"param\":{\"id\":\"%s\",\"action\":\"OnOff\",\"value\":\"%s\",\"bind\":\"%s\",\"busname\":\"%s\",\"fullmodelno\":\"%s\"},\"option\":{}}";
    //摄像头门铃（呼叫ON\OFF）
    /**
     * 对于摄像头门铃，收到ON/OFF消息时，将对应值发送回去
     * param里面包括的param、callid、fullmodelno、id、bind、busname、value/，和treegetjson相对应的内容值就是相同的
     */
    public static String PALALS_CMD_DOORBELL = "{\"callid\":\"%s\",\"method\":\"%s\",\"param\":{\"id\":\"%s\",\"action\":\"OnOff\",\"value\":\"On\",\"bind\":\"%s\",\"busname\":\"%s\",\"fullmodelno\":\"%s\"},\"option\":{}}";
    
    //添加摄像头命令
    /**
     * 期待摄像头里面返回一个GUID，这个数据设要发机网关在需要放入到消息里面，虚拟设备需要生成一个GUID，如果SN没有的话可以用这个GUID代替。
     * {"callid":"校验","method":"addcamera","param":{"group":"摄像头分享中为空","did":"DID号","user":"摄像头分享中为空","name":"摄像头名字","password":"摄像头分享中为空","seat":"大厅.摄像机1","busname":"p2p","fullmodelno":"IPCamera-HDigxPVBox","bind":"FenbevelP2P","tosaveintodb":true,"parent":"JSW-all","addarm":"{"Control":{"devices":{"本次添加的设备的ID":{}}}}(未base64编码)"},"option":{"tosaveintodb":true}
     * 手机主动添加，根据二维码
     * param里面包括的param、callid、fullmodelno、id、bind、busname、value/，和treegetjson相对应的内容值就是相同的
     */
    public static String PALALS_CMD_ADD_CAMERA = "{\"callid\":\"%s\",\"method\":\"%s\",\"param\":{\"group\":\"\",\"did\":\"%s\",\"user\":\"%s\",\"name\":\"%s\",\"password\":\"%s\",\"seat\":\"%s\",\"busname\":\"p2p\",\"fullmodelno\":\"%s\",\"bind\":\"%s\",\"tosaveintodb\":true,\"parent\":\"%s\",\"addarm\":\"%s\"},\"option\":{\"tosaveintodb\":true}}";
    /**
     * 期待摄像头里面返回一个GUID，这个数据设要发机网关在需要放入到消息里面，虚拟设备需要生成一个GUID，如果SN没有的话可以用这个GUID代替。
     * 手机主动修改，根据二维码
     * param里面包括的param、callid、fullmodelno、id、bind、busname、value/，和treegetjson相对应的内容值就是相同的
     */
    public static String PALALS_CMD_MODIFY_CAMERA = "{\"callid\":\"%s\",\"method\":\"%s\",\"param\":{\"group\":\"\",\"did\":\"%s\",\"user\":\"%s\",\"name\":\"%s\",\"password\":\"%s\",\"seat\":\"%s\",\"busname\":\"p2p\",\"fullmodelno\":\"%s\",\"bind\":\"%s\",\"tosaveintodb\":true,\"parent\":\"%s\",\"child\":\"%s\",\"addarm\":\"%s\"},\"option\":{\"tosaveintodb\":true}}";
    
  //-------------------------------ARMMODEL MATCH------------------------//
    
    /**
     * 对于添加ARM Model 模式匹配
     */
    public static String PALALS_CMD_ADD_ARMMODEL = "{\"callid\":\"%s\",\"method\":\"%s\",\"param\":{\"id\":\"%s\",\"name\":\"%s\",\"enable\":\"%s\"},\"option\":{\"tosaveintodb\":true}}";

    /**
     * 对于删除ARM Model 模式匹配
     */
    
    public static String PALALS_CMD_REMOVE_ARMMODEL = "{\"callid\":\"%s\",\"method\":\"%s\",\"param\":{\"id\":\"%s\"},\"option\":{\"tosaveintodb\":true}}";
    /**
     * 对于修改ARM Model 模式匹配
     */
    
    public static String PALALS_CMD_OPEN_CLOSE_ARMMODEL = "{\"callid\":\"%s\",\"method\":\"%s\",\"param\":{\"%s\":\"%s\"},\"option\":{\"tosaveintodb\":true}}";

    /**
     * Both keys are placeholders as well, so six arguments fill it in this order: callid, method,
     * first key, first value, second key, second value. Every slot is quoted, so each value
     * becomes a JSON string.
     */
    public static String PALALS_CMD_CHANGE_ARMMODEL_STATUS = "{\"callid\":\"%s\",\"method\":\"%s\",\"param\":{\"%s\":\"%s\",\"%s\":\"%s\"},\"option\":{\"tosaveintodb\":true}}";
    /**
     * Four arguments fill it in order: callid, method, id and name, each placed as a quoted JSON
     * string.
     */
    public static String PALALS_CMD_CHANGE_ARMMODEL = "{\"callid\":\"%s\",\"method\":\"%s\",\"param\":{\"id\":\"%s\",\"name\":\"%s\"},\"option\":{\"tosaveintodb\":true}}";

    /**
     * 对于向ARM Model 添加source源
     */
    public static String PALALS_CMD_ADD_ARM_SOURCE = "{\"callid\":\"%s\",\"method\":\"%s\",\"param\":{\"id\":\"%s\",\"source\":{\"%s\":{\"name\":\"%s\",\"id\":\"%s\",\"value\":\"%s\",\"action\":\"%s\",\"bind\":\"%s\"}}},\"option\":{\"tosaveintodb\":true}}";
    /**
     * 对于从ARM Model 删除source源
     */
    public static String PALALS_CMD_REMOVE_ARM_SOURCE = "{\"callid\":\"%s\",\"method\":\"%s\",\"param\":{\"id\":\"%s\",\"source\":{\"%s\":{\"name\":\"%s\",\"id\":\"%s\",\"value\":\"%s\",\"action\":\"%s\",\"bind\":\"%s\"}}},\"option\":{\"tosaveintodb\":true}}";

    /**
     * 对于获取navigation中的target和link中的trigger数据
     */
    public static String PALALS_CMD_GET_LINKTABKE = "{\"callid\":\"%s\",\"method\":\"getValueByKey\",\"param\":{\"key\":\"linktable\"},\"option\":{}}";
    /**
     * The method is fixed in the text, so two arguments fill it: the callid and the nouse value,
     * both inside quotes.
     */
    public static String PALALS_CMD_GET_ARMING_CFG = "{\"callid\":\"%s\",\"method\":\"getArmingConfig\",\"param\":{\"nouse\":\"%s\"},\"option\":{}}";

    /**
     * The param slot is not quoted. The second argument therefore has to be complete JSON text,
     * such as an object, or the result is not valid JSON.
     */
    public static String PALALS_CMD_SET_ARMING_CFG = "{\"callid\":\"%s\",\"method\":\"setArmingConfig\",\"param\":%s,\"option\":{}}";
    /**
     * 对于删除所有的navigation和所有link值
     */
    public static String PALALS_CMD_CLEAR_LINK_RULE = "{\"callid\":\"%s\",\"method\":\"clearLink\",\"param\":{\"clear\":\"%s\"},\"option\":{}}";
        
    /**
     * 对于添加所有 link值
     */
    public static String PALALS_CMD_ADD_ALL_LINK_RULE = "{\"callid\":\"%s\",\"method\":\"addAllLink\",\"param\":{\"newlink\":%s},\"option\":{}}";

    /**
     * 对于删除一个link值
     */
    public static String PALALS_CMD_DELETE_ONE_LINK_RULE = "{\"callid\":\"%s\",\"method\":\"removeLink\",\"param\":%s,\"option\":{}}";

    /**
     * 对于添加一个link值
     */
    public static String PALALS_CMD_ADD_ONE_LINK_RULE = "{\"callid\":\"%s\",\"method\":\"addLink\",\"param\":%s,\"option\":{}}";
    /**
     * 对于获取事件listevent值
     */
    public static String PALALS_CMD_GET_EVENT_LIST_RULE = "{\"callid\":\"%s\",\"method\":\"getEventList\",\"param\":{\"id\":\"%s\"},\"option\":{}}";
    
    /**
     * 对于获取多个事件listevent值
     */
    public static String PALALS_CMD_GET_MULTIPLE_EVENTLIST_RULE = "{\"callid\":\"%s\",\"method\":\"getEventListMultiple\",\"param\":{\"eventids\":%s},\"option\":{}}";
    
    /**
     * 对于更新事件listevent值
     */
    public static String PALALS_CMD_ARM_CONTROl_EVENTLIST_RULE = "{\"callid\":\"%s\",\"method\":\"updateEventCheckState\",\"param\":{\"itemid\":\"%s\",\"eventtime\":%s},\"option\":{}}";
    
    /**
     * 对于删除摄像头具体某一条listevent值
     */
    public static String PALALS_CMD_DELETE_EVENTLIST_RULE = "{\"callid\":\"%s\",\"method\":\"removeEvent\",\"param\":{\"itemid\":\"%s\",\"eventtime\":%s},\"option\":{}}";
    
	/**
     * 修改网关密码命令 
	 * callid 调用的ID，请求和响应一一对应 
	 * gateway_password，要修改的密码
	 */
	public static String PALALS_CMD_CHANGE_PASSWORD = "{\"callid\":\"%s\",\"method\":\"modifyPassword\",\"param\":{\"gateway_password\":\"%s\"},\"option\":{}}";
    

    /**
     * The callid slot is bare, so its one argument has to be text that is valid as an unquoted
     * JSON value, such as 42. Quoted text would add an extra pair of quotes.
     */
    public static String PALALS_CMD_GET_IPN_EVENTS = "{\"callid\":%s,\"method\":\"getPalalsIPNEvents\",\"param\":{},\"option\":{}}";
    /**
     * Two bare slots: the callid, then the whole param, which has to be finished JSON text
     * already, because it is inserted with no quotes around it.
     */
    public static String PALALS_CMD_GET_IPN_EVENTS_TOKEN = "{\"callid\":%s,\"method\":\"getEventsTokens\",\"param\":%s,\"option\":{}}";
    /**
     * Like the events request, it takes only a bare callid, and param is an empty object.
     */
    public static String PALALS_CMD_GET_IPN_SUBSCRIBE_TOKEN = "{\"callid\":%s,\"method\":\"getEventScribeToken\",\"param\":{},\"option\":{}}";

	/**
	 * Four quoted arguments in order: callid, version, md5 and url. The method name is fixed.
	 */
	public static String PALALS_CMD_SEND_FIRMWARE_INFO = "{\"callid\":\"%s\",\"method\":\"firmWareUpgrade\",\"param\":{\"version\":\"%s\",\"md5\":\"%s\",\"url\":\"%s\"},\"option\":{}}";
    //------------------------------固件升级------------------------------//
	/*SD卡路径*/
	public static final String APP_DIR = "/StarxPalals/"; 

	/*升级文件服务器URL*/
	public static String UPGRADE_SERVER_URL = "http://203.0.113.10/download_palals/"; 
	/**
	 * These file names have no leading slash. Joined to UPGRADE_SERVER_URL, which ends in one,
	 * they give a single separator.
	 */
	public static final String PALALS_UPGRADE_VERJSON = "palals_version.json"; 
	/**
	 * The firmware archive name sits beside the version file name, and both hold the plain file
	 * name only.
	 */
	public static final String PALALS_UPGRADE_FIRMWARE = "palals.zip"; 


	/**
	 * 获取 palals_version.json 文件 URL错误
	 */
	public static final int PALALS_UPGRADE_URL_ERROR = -1;
	/**
	 * 获取 palals_version.json 文件 网络错误
	 */
	public static final int PALALS_UPGRADE_NETWORK_ERROR = -2;
	/**
	 * Success is the positive 1, while the URL and network errors are the negatives -1 and -2, so
	 * a caller can split success from failure by sign.
	 */
	public static final int PALALS_UPGRADE_CHECK_SUCCESS = 1;

	/**
	 * The APK version file name follows the same naming pattern as palals_version.json.
	 */
	public static final String APK_UPGRADE_VERJSON = "apk_version.json"; 
	/**
	 * A file name only, with no directory. APP_DIR holds a directory text that starts and ends
	 * with a slash.
	 */
	public static final String APK_UPGRADE_FILE = "FenbeVelPalals.apk";
	
	/**
	 * A compile-time constant, so a changed value reaches other classes only after they are
	 * recompiled as well.
	 */
	public static final String SP_PALALS_FILE = "sp_palals";
}
