/*
 * Public-field record of a device's ids, type, Wi-Fi and MCU versions, a content string and a
 * message sequence number.
 */
package com.ralmenix.android.roomba.entity;

public class DeviceInfo {
    public String uid;
    public String name;
    public String type;
    public String wifiver;
    public String mcuver;
    public String serial;

    public String content;
    public int msgSeq;

}
