package com.pi.util;

/**
 * Receives the messages the Unity side sends back, as JSON text with a "cmd" field.
 */
public interface OnUnityCallBackListener {
    void onUnityCallBackMsg(String msg);
}
