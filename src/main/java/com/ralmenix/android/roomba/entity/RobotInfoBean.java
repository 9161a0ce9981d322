/*
 * Mutable snapshot of one robot's status: identity and alias, online and working states, modes,
 * fan speed, direction, area, speech setting, battery figures, fault text, versions, LAN address,
 * auto-sleep, tank count and a message sequence number, plus a selection flag. Each field is
 * private and is read or written only through its own getter and setter, with no checks or
 * conversions. String fields default to empty text so they can be shown or compared without null
 * checks. The exception is id, which stays null until setId.
 */
package com.ralmenix.android.roomba.entity;

public class RobotInfoBean {

    /**
     * The only field without a default, so getId returns null until setId is called, and code
     * comparing ids should allow for that.
     */
    private String id;// mcs Id DSN
    private String name = "";// aliasName

    /**
     * Defaults to the string "2" rather than empty text like the other state fields, so a bean
     * that was never updated reports that state.
     */
    private String onlineState = "2";
    private String workingState = "";// workingState
    private String operationMode = "";// operationMode
    private String workingMode = "";// workingMode
    private String fanSpeed = "";// fanSpeed
    private String movingDirection = "";// movingDirection
    private String area = "";// area
    private String speechControl = "";// speech.Recognized
    /**
     * power and powerDetails both start at -1 instead of 0, which lets a reader tell a value never
     * set apart from a reported 0.
     */
    private int power = -1;// power
    private int powerDetails = -1;// powerDetails
    private String faultMessage = "";// faultMessage
    /**
     * Selection flag kept alongside the device data. It defaults to false, and nothing in this
     * class ties it to any other field.
     */
    private boolean select = false;// chosen
    /**
     * The field name is capitalised. It is reached through getComponent and setComponent, and the
     * setter assigns it without this because the parameter name differs only in case.
     */
    private String Component = "";
    private String type = "";// type
    private String wifiVer = "";// Wi-Fi version
    private String mcuVer = "";// mcu version
    private String uid = "";// UID
    private String lanIP = "";// LAN IP
    /**
     * Exposed as isAutoSleep() and setAutoSleep(boolean), the usual bean pair for a boolean, even
     * though the field itself carries the is prefix.
     */
    private boolean isAutoSleep = false;// auto sleep
    /**
     * Starts at 0, unlike the -1 used by power and msgSeq, so an unset tank count reads as zero.
     */
    private int tankNum=0;
    /**
     * Starts at -1, so -1 shows that setMsgSeq has not stored any other number.
     */
    private int msgSeq = -1;

    public String getOnlineState() {
        return onlineState;
    }

    public void setOnlineState(String onlineState) {
        this.onlineState = onlineState;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getWorkingState() {
        return workingState;
    }

    public void setWorkingState(String workingState) {
        this.workingState = workingState;
    }

    public String getOperationMode() {
        return operationMode;
    }

    public void setOperationMode(String operationMode) {
        this.operationMode = operationMode;
    }

    public String getWorkingMode() {
        return workingMode;
    }

    public void setWorkingMode(String workingMode) {
        this.workingMode = workingMode;
    }

    public String getFanSpeed() {
        return fanSpeed;
    }

    public void setFanSpeed(String fanSpeed) {
        this.fanSpeed = fanSpeed;
    }

    public String getMovingDirection() {
        return movingDirection;
    }

    public void setMovingDirection(String movingDirection) {
        this.movingDirection = movingDirection;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getSpeechControl() {
        return speechControl;
    }

    public void setSpeechControl(String speechControl) {
        this.speechControl = speechControl;
    }

    public int getPower() {
        return power;
    }

    public void setPower(int power) {
        this.power = power;
    }

    public String getFaultMessage() {
        return faultMessage;
    }

    public void setFaultMessage(String faultMessage) {
        this.faultMessage = faultMessage;
    }

    public String getComponent() {
        return Component;
    }

    public void setComponent(String component) {
        Component = component;
    }

    public int getPowerDetails() {
        return powerDetails;
    }

    public void setPowerDetails(int powerDetails) {
        this.powerDetails = powerDetails;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getWifiVer() {
        return wifiVer;
    }

    public void setWifiVer(String wifiVer) {
        this.wifiVer = wifiVer;
    }

    public String getMcuVer() {
        return mcuVer;
    }

    public void setMcuVer(String mcuVer) {
        this.mcuVer = mcuVer;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getLanIP() {
        return lanIP;
    }

    public void setLanIP(String lanIP) {
        this.lanIP = lanIP;
    }

    public boolean isAutoSleep() {
        return isAutoSleep;
    }

    public void setAutoSleep(boolean autoSleep) {
        isAutoSleep = autoSleep;
    }

    public int getTankNum() {
        return tankNum;
    }

    public void setTankNum(int tankNum) {
        this.tankNum = tankNum;
    }

    public int getMsgSeq() {
        return msgSeq;
    }

    public void setMsgSeq(int msgSeq) {
        this.msgSeq = msgSeq;
    }
}
