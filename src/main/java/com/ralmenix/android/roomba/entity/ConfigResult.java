/*
 * Result of a device configuration step: a serial, a name and an error code, all null until
 * assigned.
 */
package com.ralmenix.android.roomba.entity;

public class ConfigResult {
    public String deviceSercial;
    public String name;
    public String errorCode;
}
