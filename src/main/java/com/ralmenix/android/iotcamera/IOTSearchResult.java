package com.ralmenix.android.iotcamera;

/**
 * One camera found by a LAN search: its UID and IP address.
 */
public class IOTSearchResult {
    public final String uid;
    public final String ip;

    public IOTSearchResult(String uid, String ip) {
        this.uid = uid;
        this.ip = ip;
    }
}
