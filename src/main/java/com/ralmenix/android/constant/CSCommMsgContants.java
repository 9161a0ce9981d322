/*
 * Names of properties and messages for the control link to the server, all as plain strings. It
 * holds the keys for message bodies, two fixed 18-digit serials, and request and response names.
 * Each message constant's value equals its Java name, so the string that is sent can be found by
 * searching for the name. It is the value that is sent, so renaming a constant is local, but
 * editing a value changes what peers receive.
 */
package com.ralmenix.android.constant;

public class CSCommMsgContants {

	// property name 包体属性值自定义(由程序自己规定属性名)
	public static final String AUTH_INFO = "AUTH_INFO";
	
	/**
	 * String matching is case-sensitive, and VALUE is the one key whose text is mixed case
	 * ("Value").
	 */
	public static final String OK = "OK";
	public static final String RESULT = "RESULT";
	public static final String USER_INFO = "USER_INFO";
	public static final String UAS_INFO = "UAS_INFO";
	public static final String CURRENT_TIME = "CURRENT_TIME";
	public static final String VALUE = "Value";
	public static final String COMMAND = "COMMAND";
	
	/**
	 * Both serials are 18 characters long.
	 */
	public static final String DEFAULT_LOGIN_SERIAL = "020000000000000000";
	public static final String TO_BROADCAST = "000000000000000000";
	
	
	public static final String SECURITY_CODE = "SECURITY_CODE";
	// CS-CSServer Control Message
	// cs 控制业务 请求响应消息(由程序自己规定头部协议,消息名)

	//CLIENT-EPCS
	public static final String  MSG_SOFTWARE_UPDATE_NOTIFY_REQ = "MSG_SOFTWARE_UPDATE_NOTIFY_REQ";
	/**
	 * Most requests pair with a response of the same stem and a _RSP suffix.
	 */
	public static final String  MSG_SOFTWARE_UPDATE_NOTIFY_RSP = "MSG_SOFTWARE_UPDATE_NOTIFY_RSP";
	// Epcs register and get uas server address information
	public static final String MSG_GET_UAS_REQ = "MSG_GET_UAS_REQ";
	public static final String MSG_GET_UAS_RSP = "MSG_GET_UAS_RSP";
	
	//PHONE-SHAS
	public static final String MSG_TRANSIT_SHAS_RSP  = "MSG_TRANSIT_SHAS_RSP";
	/**
	 * This group has one response and four requests with no paired constant in this class.
	 * MSG_GET_STATUS_REQ here is a name string, while RobotCommandDefine has a hex string under
	 * the same identifier, so static-importing both causes a clash.
	 */
	public static final String MSG_GET_STATUS_REQ  = "MSG_GET_STATUS_REQ";
	public static final String MSG_DEV_NOTIFY_REQ  = "MSG_DEV_NOTIFY_REQ";
	public static final String MSG_DEV_CONFIG_REQ  = "MSG_DEV_CONFIG_REQ";
	public static final String MSG_GET_ORDER_INFO_REQ  = "MSG_GET_ORDER_INFO_REQ";

	//PHONE-UAS
	//get security code
	public static final String MSG_GET_SECURITY_CODE_REQ = "MSG_GET_SECURITY_CODE_REQ";
	public static final String MSG_GET_SECURITY_CODE_RSP = "MSG_GET_SECURITY_CODE_RSP";

	// User Activation
	public static final String MSG_CS_LOGIN_REQ = "MSG_CS_LOGIN_REQ";
	public static final String MSG_CS_LOGIN_RSP = "MSG_CS_LOGIN_RSP";
	// User Reset
	public static final String MSG_CS_RESET_PASSWORD_REQ = "MSG_CS_RESET_PASSWORD_REQ";
	public static final String MSG_CS_RESET_PASSWORD_RSP = "MSG_CS_RESET_PASSWORD_RSP";
	// User Logout Or Kikout
	public static final String MSG_CS_LOGOUT_REQ = "MSG_CS_LOGOUT_REQ";
	public static final String MSG_CS_LOGOUT_RSP = "MSG_CS_LOGOUT_RSP";
	// Hearbeat
	public static final String MSG_CLIENT_HEATBEAT_REQ = "MSG_CLIENT_HEATBEAT_REQ";
	public static final String MSG_CLIENT_HEATBEAT_RSP = "MSG_CLIENT_HEATBEAT_RSP";

	public static final String MSG_CS_REPORT_CONFIG_REQ = "MSG_CS_REPORT_CONFIG_REQ";
	public static final String MSG_CS_REPORT_CONFIG_RSP = "MSG_CS_REPORT_CONFIG_RSP";

	public static final String MSG_ED_STATUS_NOTIFY_REQ = "MSG_ED_STATUS_NOTIFY_REQ";
	public static final String MSG_ED_STATUS_NOTIFY_RSP = "MSG_ED_STATUS_NOTIFY_RSP";


}
