/*
 * Fixed hex-digit command strings, one per named action, grouped by the trailing comments into
 * work modes, queries, cleaning area, manual moves, fan, track speed and voice control. Every
 * string has an even number of characters and uses only 0-9 and A-F, so it turns into whole bytes.
 * Entries in one group differ in more than one place. A new command should therefore be a complete
 * known string, not a neighbour with one field changed. The trailing comments are the only
 * description of each entry.
 */
package com.ralmenix.android.constant;

public class RobotCommandDefine {
	/**
	 * Each string in this group, like those for area, movement, fan and voice, is 36 characters
	 * long.
	 */
	public static final String MSG_WORK_MODE_DEEP = "AA55A55A0CFDE20906000100020200000000";//深度清洁模式
	public static final String MSG_WORK_MODE_EMPHASIS = "AA55A55A0AFDE20906000100020400000000";//强调清洁模式
	public static final String MSG_WORK_MODE_SPIRAL = "AA55A55A09FDE20906000100020500000000";//螺旋沿边模式
	public static final String MSG_WORK_MODE_POWER = "AA55A55A08FDE20906000100020600000000";//电力提升工作模式
	public static final String MSG_WORK_MODE_CONTOUR = "AA55A55A0BFDE20906000100020300000000";//沿边工作模式
	public static final String MSG_WORK_MODE_BACK_CHARGE = "AA55A55A0FFDE20906000100010000000000";//返回充电
	public static final String MSG_WORK_MODE_RANDAM = "AA55A55A0DFDE20906000100020100000000";//随机清洁模式

	/**
	 * The two query strings here and the map-data string below are 24 characters long, shorter
	 * than the command strings.
	 */
	public static final String MSG_GET_APPOINTMENT_TIME_REQ="AA55A55A28FDD20700000100";////获取预约内容

	public static final String MSG_GET_STATUS_REQ = "AA55A55A17FDE10900000100";//获取状态
	public static final String MSG_WORK_MAP_DATA = "AA55A55AFEFD010200000100";//获取数据包

	/**
	 * The area options are 50, 80 and 120 square metres; the strings do not contain those numbers
	 * as plain digits.
	 */
	public static final String MSG_AREA_50 = "AA55A55A0DFDE20906000100020000000100";//50平方米清理面积
	public static final String MSG_AREA_80 = "AA55A55A0CFDE20906000100020000000200";//80平方米清理面积
	public static final String MSG_AREA_120 = "AA55A55A0BFDE20906000100020000000300";//120平方米清理面积

	/**
	 * Covers forward, back, left and right, plus two stops: one when the control is released and
	 * one when an obstacle is met.
	 */
	public static final String MSG_MOVING_DIRECTION_FORWARD = "AA55A55A0CFDE20906000100030000010000";//前进
	public static final String MSG_MOVING_DIRECTION_BACK = "AA55A55A0BFDE20906000100030000020000";//后退
	public static final String MSG_MOVING_DIRECTION_LEFT = "AA55A55A0AFDE20906000100030000030000";//左转
	public static final String MSG_MOVING_DIRECTION_RIGHT = "AA55A55A09FDE20906000100030000040000";//右转
	public static final String MSG_MOVING_DIRECTION_STOP = "AA55A55A0DFDE20906000100030000000000";//松手停止
	public static final String MSG_MOVING_DIRECTION_RUN_STOP = "AA55A55A08FDE20906000100030000050000";//行走中遇到障碍物自动停止

	/**
	 * Three fan states: normal, strong and off.
	 */
	public static final String MSG_START_NORMAL_FAN = "AA55A55A0BFDE20906000100030002000000";//开启普通风机模式
	public static final String MSG_START_HIGH_FAN = "AA55A55A0AFDE20906000100030003000000";//开启强力风机模式
	public static final String MSG_SOTOP_FAN = "AA55A55A0CFDE20906000100030001000000";//关闭风机模式

	/**
	 * The five track speeds are 42 characters each, longer than any other group.
	 */
	public static final String MSG_TANK_SPEED_VERY_SLOW = "AA55A55ACDFCE2090900010004000000000000003C";//履带速度--超慢
	public static final String MSG_TANK_SPEED_SLOW = "AA55A55AD7FCE20909000100040000000000000032";//履带速度--慢
	public static final String MSG_TANK_SPEED_NORMAL = "AA55A55AE1FCE20909000100040000000000000028";//履带速度--一般
	public static final String MSG_TANK_SPEED_FAST = "AA55A55AEBFCE2090900010004000000000000001E";//履带速度--快
	public static final String MSG_TANK_SPEED_VERY_FAST = "AA55A55AF5FCE20909000100040000000000000014";//履带速度--超快

	/**
	 * The on and off strings also differ in two places.
	 */
	public static final String MSG_SPEECH_CONTROL_ON = "AA55A55A0AFDE20906000100040000000002";//开启语音控制
	public static final String MSG_SPEECH_CONTROL_OFF = "AA55A55A0BFDE20906000100040000000001";//关闭语音控制
}
