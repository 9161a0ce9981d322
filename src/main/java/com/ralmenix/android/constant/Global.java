/*
 * Static holders that live for the whole process: a list of RobotInfoBean objects and a map from
 * string keys to Appointment.
 */
package com.ralmenix.android.constant;

import com.ralmenix.android.roomba.entity.Appointment;
import com.ralmenix.android.roomba.entity.RobotInfoBean;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 全局数据
 * 
 */
public class Global {
	//所有临时数据的临时存放处
	public static List<RobotInfoBean> mRobotList = new ArrayList<RobotInfoBean>();
	/**
	 * ConcurrentHashMap rejects null keys and null values, unlike the ArrayList above.
	 */
	public static ConcurrentHashMap<String, Appointment> mRobotappoint = new ConcurrentHashMap<String, Appointment>();
}
