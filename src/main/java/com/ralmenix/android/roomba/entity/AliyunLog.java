/*
 * Holds one diagnostic log record: the account, check time, Wi-Fi name, server, app and device
 * versions, the device id and an error text. toString flattens all of them into one labelled line.
 */
package com.ralmenix.android.roomba.entity;

import com.ralmenix.android.roomba.SmartHomeApplication;

/**
 * Aliyun log
 */

public class AliyunLog {

    String version;
    String user;// accountNumber
    String time;// check time
    String wifi;// Wi-Fi name
    String server;// server info
    String app;// app version
    /**
     * Starts as the literal text "null;" rather than a null reference. A record built with the
     * no-argument constructor prints that text in toString until setError is called.
     */
    String error = "null;";// error record
    String devid;// dev
    String dev_version;// dev version

    public AliyunLog() {
    }

    /**
     * The arguments come in the order user, time, wifi, app, version, devid, dev_version, error,
     * which differs from the field order, so callers must match them by position. The server is
     * not a parameter. It is read from SmartHomeApplication.IP when the record is built, so a
     * later change to that static value does not reach records that already exist.
     */
    public AliyunLog(String user, String time, String wifi, String app, String version, String devid, String dev_version, String error) {
        this.user = user;
        this.time = time;
        this.wifi = wifi;
        this.server = SmartHomeApplication.IP;
        this.app = app;
        this.version = version;
        this.devid = devid;
        this.dev_version = dev_version;
        this.error = error;
    }

    @Override
    public String toString() {
        // Joins every field as label and value pairs separated by spaces, and unset fields show as
        // null. For example, a record with only user "a" set gives "user :a time : null wifi :
        // null ...".
        return "user :" + user + " time : " + time + " wifi : " + wifi + " server : " + server + " app : " + app
                + " version : " + version + " devid : " + devid + " dev_version : " + dev_version + " error : " + error;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getWifi() {
        return wifi;
    }

    public void setWifi(String wifi) {
        this.wifi = wifi;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getDevid() {
        return devid;
    }

    public void setDevid(String devid) {
        this.devid = devid;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getDev_version() {
        return dev_version;
    }

    public void setDev_version(String dev_version) {
        this.dev_version = dev_version;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
