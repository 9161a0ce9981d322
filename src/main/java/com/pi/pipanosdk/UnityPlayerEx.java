package com.pi.pipanosdk;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

/**
 * The Unity player PiPanoSDK places in its preview layout.
 */
public class UnityPlayerEx extends UnityPlayer {
    public UnityPlayerEx(Activity activity) {
        super(activity);
    }
}
