// Plain stand-in for the camera SDK (a host/device library, not rebuilt), written from the app's
// calls: one answer of Camera.SearchLAN, the camera's UID and IP address as bytes.
package com.tutk.IOTC;

public class st_LanSearchInfo {
    public byte[] UID;
    public byte[] IP;
}
