/*
 * Entry for one managed device: its name, serial, online status text and login password, with a
 * readable text form.
 */
package com.ralmenix.android.roomba.entity;

/**
 * 设备管理的实体类
 */

public class DeviceManager {
    public String name;
    public String serial;
    public String ftpLoginPassWord;
    public String onlineStatus ;

    public DeviceManager() {
    }

    /**
     * Parameters come as name, serial, onlineStatus, ftpLoginPwd, which differs from the field
     * order. The last two are both strings, so swapping them still compiles.
     */
    public DeviceManager(String name, String serial, String onlineStatus, String ftpLoginPwd) {
        this.name = name;
        this.serial = serial;
        this.onlineStatus = onlineStatus;
        this.ftpLoginPassWord = ftpLoginPwd;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("DeviceManager");
        sb.append("{name='").append(name).append('\'');
        sb.append(", serial='").append(serial).append('\'');
        sb.append(", ftpLoginPassWord='").append(ftpLoginPassWord).append('\'');
        // Only onlineStatus is printed without quotes, giving for example DeviceManager{name='A',
        // serial='1', ftpLoginPassWord='p', onlineStatus=on}.
        sb.append(", onlineStatus=").append(onlineStatus);
        sb.append('}');
        return sb.toString();
    }
}
