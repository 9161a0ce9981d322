package com.pi.util;

/**
 * Listener slot kept by UnityTransfer. Nothing is called on it yet.
 */
public interface OnUnityListener {
}
