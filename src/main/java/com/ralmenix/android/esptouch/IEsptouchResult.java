package com.ralmenix.android.esptouch;

import java.net.InetAddress;

/**
 * Outcome of an EsptouchTask: whether a robot answered, and its address.
 */
public interface IEsptouchResult {
    boolean isSuc();

    boolean isCancelled();

    InetAddress getInetAddress();
}
