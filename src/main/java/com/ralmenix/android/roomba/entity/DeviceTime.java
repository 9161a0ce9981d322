package com.ralmenix.android.roomba.entity;

/**
 * 设备时间（WeekTimeCalu 持有一个实例）
 */
public class DeviceTime {
}
