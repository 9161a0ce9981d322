/*
 * Holds a point's float position, an int type with no setter, and a source id that starts as ""
 * rather than null.
 */
package com.ralmenix.android.roomba.entity;

/**
 * 地图上的一个点：格子坐标、类型和来自哪台扫地机
 */
public class FloatPoint {
    public float x;
    public float y;
    public int type;
    private String fromId = "";

    public FloatPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public int getType() {
        return type;
    }

    public String getFromId() {
        return fromId;
    }

    public void setFromId(String fromId) {
        this.fromId = fromId;
    }
}
