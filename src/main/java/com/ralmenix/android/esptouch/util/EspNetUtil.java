package com.ralmenix.android.esptouch.util;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The phone's address on the Wi-Fi network.
 */
public class EspNetUtil {

    /**
     * The Wi-Fi IPv4 address (0.0.0.0 when not connected); its toString() is "/a.b.c.d".
     */
    public static InetAddress getLocalInetAddress(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wm.getConnectionInfo() == null ? 0 : wm.getConnectionInfo().getIpAddress();
        byte[] addr = {(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)};
        try {
            return InetAddress.getByAddress(addr);
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
    }
}
