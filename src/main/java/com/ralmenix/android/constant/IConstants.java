/*
 * Broadcast action strings and SharedPreferences names shared across the app, so senders,
 * receivers and readers use one spelling.
 */
package com.ralmenix.android.constant;

public class IConstants {
	/**
	 * Broadcast actions use the app's own "com.ralmenix.android.action." prefix, so they don't clash
	 * with system actions.
	 */
	public static final String ACTION_CONNECTED_SUCCESS = "com.ralmenix.android.action.ACTION_CONNECTED_SUCCESS"; //网络连接建立成功广播
	public static final String ACTION_DISCONNECTED = "com.ralmenix.android.action.ACTION_DISCONNECTED"; //网络连接断开成功广播
	public static final String ACTION_RECONNECT = "com.ralmenix.android.action.RECONNECT"; //重连广播
	public static final String ACTION_OFFLINE = "com.ralmenix.android.action.ACTION_OFFLINE"; //被踢广播
	public static final String ACTION_LOGIN_SUCCESS = "com.ralmenix.android.action.LOGIN_SUCCESS"; //登陆成功广播
	public static final String ACTION_LOGIN_FAILED = "com.ralmenix.android.action.LOGIN_FAILED"; //登陆失败广播
	public static final String ACTION_ADDROOMBA_FAILED = "com.ralmenix.android.action.ADDROOMBA_FAILED"; //加入新设备失败广播
	public static final String ACTION_ADDROOMBA_SUCCESS = "com.ralmenix.android.action.ADDROOMBA_SUCCESS"; //加入新设备成功广播
	/**
	 * Unlike the other actions, this is the platform's own Wi-Fi state action, so receivers of it
	 * get system broadcasts, not app ones.
	 */
	public static final String ACTION_WIFI_CHANGE = "android.net.wifi.WIFI_STATE_CHANGED"; //WIFI切换广播
	/**
	 * A preference file name and its keys; renaming any of them leaves values saved under the old
	 * name out of reach.
	 */
	public static final String PREFERENCE_NAME = "RoomBa";
	public static final String PREFERENCE_LOGIN_USERNAME = "login_username";
	public static final String PREFERENCE_NET_ADDRESS = "netAddress";
}
