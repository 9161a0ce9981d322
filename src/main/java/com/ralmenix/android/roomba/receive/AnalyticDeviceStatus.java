/*
 * Turns a raw device message into a status record in two steps. getDeviceInfo takes a received
 * Message, Base64-decodes its BODY text and pulls the NAME, RTU, TYPE, WIFIVER, MCUVER and UID
 * values out by tag. It returns a DeviceInfo only when RTU is a non-empty, even-length hex string.
 * parseDeviceStatus then turns that hex content into bytes with hexStringToByte and maps fixed
 * offsets 12 through 24 onto localized strings and numbers in a RobotInfoBean, also saving the
 * serial-to-name pair in shared preferences.
 */
package com.ralmenix.android.roomba.receive;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.ralmenix.android.Util.SharedPreferenceUtils;
import com.ralmenix.android.Util.StringUtils;
import com.ralmenix.android.roomba.R;
import com.ralmenix.android.roomba.SmartHomeApplication;
import com.ralmenix.android.roomba.entity.DeviceInfo;
import com.ralmenix.android.roomba.entity.RobotInfoBean;
import com.jokoin.client.protocol.Message;

public class AnalyticDeviceStatus {
	private static final String TAG = "AnalyticDeviceStatus";
	
	/**
	 * Returns null when the content decodes to fewer than 23 bytes; bytes 23 and 24 are read only
	 * when at least 25 exist, so a 23- or 24-byte frame gives a bean without sleep or tank values.
	 * An unknown code at any offset leaves that field unset.
	 */
	public static RobotInfoBean parseDeviceStatus(DeviceInfo deviceInfo) {
		RobotInfoBean stateInfo = new RobotInfoBean();
		stateInfo.setName(deviceInfo.name);
		stateInfo.setId(deviceInfo.serial);
		stateInfo.setType(deviceInfo.type);
		stateInfo.setWifiVer(deviceInfo.wifiver);
		stateInfo.setMcuVer(deviceInfo.mcuver);
		stateInfo.setUid(deviceInfo.uid);
		
		stateInfo.setMsgSeq(deviceInfo.msgSeq);
		
		// Expects hex content as produced by getDeviceInfo; a null string or a non-hex pair makes
		// hexStringToByte throw.
		byte[] bodyByte=hexStringToByte(deviceInfo.content);
		if (bodyByte.length<23) {
			Log.e(TAG, "状态数据错误");
			return null;
		}else{
			// Keyed by serial, so a later frame from the same device overwrites the stored name.
			if(!StringUtils.isBlank(deviceInfo.serial) && !StringUtils.isBlank(deviceInfo.name)){
        		SharedPreferenceUtils.setPrefString(SmartHomeApplication.context, deviceInfo.serial, deviceInfo.name);
        	}
			switch (bodyByte[12]) {			
			case 0x01:
				stateInfo.setWorkingState(StringUtils.getString(R.string.working_state_working));
				break;
			case 0x02:
				stateInfo.setWorkingState(StringUtils.getString(R.string.working_state_pause));
				break;
			case 0x03:
				stateInfo.setWorkingState(StringUtils.getString(R.string.working_state_finish));
				break;
			case 0x04:
				stateInfo.setWorkingState(StringUtils.getString(R.string.working_state_on_charge_way));
				break;
			case 0x05:
				stateInfo.setWorkingState(StringUtils.getString(R.string.working_state_charging));
				break;
			case 0x06:
				stateInfo.setWorkingState(StringUtils.getString(R.string.working_state_charge_finish));
				break;
			case 0x07:
				stateInfo.setWorkingState(StringUtils.getString(R.string.working_state_trouble));
				break;
			default:
				break;
			}

			switch (bodyByte[13]) {
			case 0x01:
				//随机
				stateInfo.setWorkingMode(StringUtils.getString(R.string.working_mode_random));
				break;
			case 0x02:
				stateInfo.setWorkingMode(StringUtils.getString(R.string.working_mode_bow));
				break;
			case 0x03:
				//轮廓
				stateInfo.setWorkingMode(StringUtils.getString(R.string.working_mode_contour));
				break;
			case 0x04:
				//重点
				stateInfo.setWorkingMode(StringUtils.getString(R.string.working_mode_emphasis));
				break;
			case 0x05:
				//自动
				stateInfo.setWorkingMode(StringUtils.getString(R.string.working_mode_auto));
				break;
			default:
				break;
			}

			switch (bodyByte[14]) {
			case 0x01:
				//关//静音
				stateInfo.setFanSpeed(StringUtils.getString(R.string.fan_speed_close));
				break;
			case 0x02:
				//标准
				stateInfo.setFanSpeed(StringUtils.getString(R.string.fan_speed_normal));
				break;
			case 0x03:
				//高速
				stateInfo.setFanSpeed(StringUtils.getString(R.string.fan_speed_hight));
				break;
			default:
				break;
			}

			switch (bodyByte[15]) {
			case 0x01:
				//上
				stateInfo.setMovingDirection(StringUtils.getString(R.string.moving_direction_up));
				break;
			case 0x02:
				//下
				stateInfo.setMovingDirection(StringUtils.getString(R.string.moving_direction_down));
				break;
			case 0x03:
				//左
				stateInfo.setMovingDirection(StringUtils.getString(R.string.moving_direction_left));
				break;
			case 0x04:
				//右
				stateInfo.setMovingDirection(StringUtils.getString(R.string.moving_direction_right));
				break;
			default:
				break;
			}

			switch (bodyByte[16]) {
			case 0x00:
				//自动
				stateInfo.setArea(StringUtils.getString(R.string.area_auto));
				break;
			case 0x01:
				//50平米
				stateInfo.setArea(StringUtils.getString(R.string.area_50));
				break;
			case 0x02:
				//80平米
				stateInfo.setArea(StringUtils.getString(R.string.area_80));
				break;
			case 0x03:
				//120平米
				stateInfo.setArea(StringUtils.getString(R.string.area_120));
				break;
			default:
				break;
			}

			switch (bodyByte[17]) {
			case 0x01:
				stateInfo.setComponent(StringUtils.getString(R.string.broom_head_01));
				break;
			case 0x02:
				stateInfo.setComponent(StringUtils.getString(R.string.broom_head_02));
				break;
			default:
				break;
			}
			// Java bytes are signed, so a raw value above 0x7F arrives negative and falls into the
			// lowest band. The raw value is kept via setPowerDetails before banding. Example: 70
			// gives 4, 50 gives 3, 5 gives 0, 90 skips every band and gives 5.
			int battey=bodyByte[18];
			Log.d("vivid",battey+"");
			stateInfo.setPowerDetails(battey);
			int powerValue = 0;
			if (battey >65&&battey <=85) {//满格
				powerValue = 4;
			}else if(battey >45&&battey <=65){//4格
				powerValue = 3;
			}else if(battey >20&&battey <=45){//3格
				powerValue = 2;
			}else if(battey >5&&battey <=20){//2格
				powerValue = 1;
			}else if(battey <=5){//1格
				powerValue = 0;
			}else if(battey >85){//充电
				powerValue = 5;
			}
			stateInfo.setPower(powerValue);
			
			switch (bodyByte[19]) {
			case 0x01:
				stateInfo.setSpeechControl(StringUtils.getString(R.string.speech_control_close));
				break;
			case 0x02:
				stateInfo.setSpeechControl(StringUtils.getString(R.string.speech_control_start));
				break;
			default:
				break;
			}
			
			// Bits are tested in a fixed priority and only the first set one is reported; with
			// none set the fault message stays unset. Example: byte 20 = 0x44 has bits 0x40 and
			// 0x04 but reports fault_message_1.
			if ((bodyByte[20] & 0x80) != 0x00 ) {//未清空尘盒
				stateInfo.setFaultMessage(StringUtils.getString(R.string.fault_message_0));
			}else if ((bodyByte[20] & 0x40) != 0x00 ) {//前保险杆撞板开关故障
				stateInfo.setFaultMessage(StringUtils.getString(R.string.fault_message_1));
			}else if ((bodyByte[20] & 0x20) != 0x00 ) {//左撞板开关故障
				stateInfo.setFaultMessage(StringUtils.getString(R.string.fault_message_2));
			}else if ((bodyByte[20] & 0x10) != 0x00 ) {//右撞板开关故障
				stateInfo.setFaultMessage(StringUtils.getString(R.string.fault_message_3));
			}else if ((bodyByte[20] & 0x0C) != 0x00 ) {//主刷电机或主刷故障
				stateInfo.setFaultMessage(StringUtils.getString(R.string.fault_message_4));
			}else if ((bodyByte[20] & 0x03) != 0x00 ) {//边刷电机或边刷故障
				stateInfo.setFaultMessage(StringUtils.getString(R.string.fault_message_5));
			}else if ((bodyByte[21] & 0x30) != 0x00 ||(bodyByte[22] & 0x07) != 0x00) {//滚轮电机或轮子故障
				stateInfo.setFaultMessage(StringUtils.getString(R.string.fault_message_6));
			}else if ((bodyByte[21] & 0x0C) != 0x00) {//悬崖左
				stateInfo.setFaultMessage(StringUtils.getString(R.string.fault_message_7));
			}else if ((bodyByte[21] & 0x03) != 0x00) {//悬崖右
				stateInfo.setFaultMessage(StringUtils.getString(R.string.fault_message_8));
			}else if ((bodyByte[22] & 0xF1) != 0x00) {//尘盒未安装
				stateInfo.setFaultMessage(StringUtils.getString(R.string.fault_message_9));
			}
			
			// Sleep state and tank bytes are only present in longer status frames
			if (bodyByte.length < 25) {
				return stateInfo;
			}
			// Codes 0 and 1 both mean auto-sleep off; only 2 turns it on.
			switch (bodyByte[23]) {
			case 0x00:
				stateInfo.setAutoSleep(false);
				break;
			case 0x01:
				stateInfo.setAutoSleep(false);
				break;
			case 0x02:
				stateInfo.setAutoSleep(true);
				break;
			default:
				break;
			}
			
			// Larger codes give smaller numbers, e.g. 0x14 gives 5 and 0x3C gives 1, while 0x00
			// and 0x28 both give 3.
			switch (bodyByte[24]) {
			case 0x00:
				stateInfo.setTankNum(3);
				break;
			case 0x14:
				stateInfo.setTankNum(5);
				break;
			case 0x1E:
				stateInfo.setTankNum(4);
				break;
			case 0x28:
				stateInfo.setTankNum(3);
				break;
			case 0x32:
				stateInfo.setTankNum(2);
				break;
			case 0x3C:
				stateInfo.setTankNum(1);
				break;

			default:
				break;
			}
			
		}
		return stateInfo;
	}
	
	/**
	 * Spaces are removed and letters upper-cased before pairing digits. Each pair is parsed with
	 * Integer.decode as a 0x-prefixed value from 0 to 255, then narrowed to a signed byte, e.g.
	 * "FF" becomes -1. Because the length is halved with integer division, an odd trailing digit
	 * is dropped; the assert only acts when assertions are enabled.
	 */
	public static byte[] hexStringToByte(String hex) {
	    hex = hex.trim().replace(" ", "").toUpperCase();
	    assert(0 == hex.length() % 2);
	    int iLen = hex.length() / 2;
	    byte[] byRet = new byte[iLen];
	    for (int i=0; i<iLen; i++) {
	        byRet[i] = (byte) (0xFF & (Integer.decode("0x"+hex.substring(2*i,2*i+1)+hex.substring(2*i+1,2*i+2))));
	    }
	    return byRet;
	}
	
	/**
	 * Returns null when RTU is absent, empty, of odd length or not hex. The sender id from the
	 * message head becomes the serial whatever the NAME tag holds.
	 */
	public static DeviceInfo getDeviceInfo(Message message){
		String id = message.getHead().getFrom();
		String content = message.getBody("BODY").getText().trim();
		String text = new String(Base64.decode(content, Base64.DEFAULT));
		
		String name = null;
		String rtu = null;
		String type = null;
		String wifiver = null;
		String mcuver = null;
		String uid = null;
		
		name = getTagText(text, "<NAME>", "</NAME>", name);
		rtu = getTagText(text, "<RTU>", "</RTU>", rtu);
		type = getTagText(text, "<TYPE>", "</TYPE>", type);
		wifiver = getTagText(text, "<WIFIVER>", "</WIFIVER>", wifiver);
		mcuver = getTagText(text, "<MCUVER>", "</MCUVER>", mcuver);
		uid = getTagText(text, "<UID>", "</UID>", uid);
		
		DeviceInfo deviceInfo = null;
        if (TextUtils.isEmpty(rtu)) {
            Log.v(TAG, "输入为空，处理终止");
        } else if (rtu.length()%2!=0) {
        	Log.v(TAG, "数据格式错误，处理终止");
		} else if (!isHexString(rtu)) {
			Log.v(TAG, "数据格式错误，处理终止");
		}else {
			int msgSeq = -1;
			// A missing or non-numeric sequence leaves msgSeq at -1 instead of failing.
			try {
				msgSeq = Integer.parseInt(message.getHead().getMsgSeq());
			} catch (NumberFormatException e) {
			}
			deviceInfo = new DeviceInfo();
			deviceInfo.name = name;
			deviceInfo.serial = id;
			deviceInfo.content = rtu;
			deviceInfo.msgSeq = msgSeq;
			// Optional tags are copied only when present, so absent ones keep the DeviceInfo
			// defaults.
			if(type != null){
				deviceInfo.type = type;
			}
			if(wifiver != null){
				deviceInfo.wifiver = wifiver;
			}
			if(mcuver != null){
				deviceInfo.mcuver = mcuver;
			}
			if(uid != null){
				deviceInfo.uid = uid;
			}
		}
		return deviceInfo;
	}
	
	/**
	 * Returns the text between the first tag and the next endTag after it, or null if either is
	 * missing. The incoming data value is always overwritten, so callers' initial values do not
	 * matter. Example: "<NAME>A</NAME>" gives "A".
	 */
	private static String getTagText(String text, String tag, String endTag, String data){
		int tagIndex = text.indexOf(tag);
		if(tagIndex >= 0 ){
			int start = tagIndex + tag.length();
			int end = text.indexOf(endTag, start);
			if (end >= 0) {
				data = text.substring(start, end);
			} else {
				data = null;
			}
		}else{
			data = null;
		}
		return data;
	}
	
	/**
	 * Spaces are ignored and an empty string yields true, which is why getDeviceInfo checks for
	 * emptiness first.
	 */
	private static boolean isHexString(String hex) {
		String s = hex.trim().replace(" ", "");
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F'))) {
				return false;
			}
		}
		return true;
	}
	
}
