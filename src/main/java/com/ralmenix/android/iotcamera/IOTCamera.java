/*
 * Callers register their listeners on this object rather than on the base camera. The constructor
 * registers the instance itself with the base class, and each callback it receives is forwarded to
 * every listener in mListeners with this instance as the camera argument. connect ignores any
 * password the caller might hold and always uses the one given at construction.
 */
package com.ralmenix.android.iotcamera;

import android.graphics.Bitmap;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A camera known by name, UID and password. It connects with its own password and passes every
 * camera callback on to the listeners registered with it, on the camera's thread.
 */
public class IOTCamera extends Camera implements IRegisterIOTCListener {
    private final String mName;
    private final String mUid;
    private final String mPassword;
    /**
     * CopyOnWriteArrayList lets callbacks iterate on the camera's thread while other threads add
     * or remove listeners; each loop sees a snapshot, with no locking.
     */
    private final List<IRegisterIOTCListener> mListeners = new CopyOnWriteArrayList<>();

    public IOTCamera(String name, String uid, String account, String password) {
        mName = name;
        mUid = uid;
        mPassword = password;
        // super is required: the overridden registerIOTCListener would only put this object into
        // mListeners, and it would never receive the base class's callbacks.
        super.registerIOTCListener(this);
    }

    @Override
    public void registerIOTCListener(IRegisterIOTCListener listener) {
        // Skips duplicates by equals(), so a listener registered twice still gets each callback
        // once.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    @Override
    public void unregisterIOTCListener(IRegisterIOTCListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void connect(String uid) {
        // The uid argument is passed through; the password always comes from the constructor.
        super.connect(uid, mPassword);
    }

    @Override
    public String toString() {
        return mName + " (" + mUid + ")";
    }

    @Override
    public void receiveFrameData(Camera camera, int avChannel, Bitmap bitmap) {
        for (IRegisterIOTCListener l : mListeners) {
            // Passes this, not the camera argument, so listeners get the IOTCamera they registered
            // with.
            l.receiveFrameData(this, avChannel, bitmap);
        }
    }

    @Override
    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm,
                                 int frameCount, int incompleteFrameCount) {
        for (IRegisterIOTCListener l : mListeners) {
            l.receiveFrameInfo(this, avChannel, bitRate, frameRate, onlineNm, frameCount, incompleteFrameCount);
        }
    }

    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {
        for (IRegisterIOTCListener l : mListeners) {
            l.receiveSessionInfo(this, resultCode);
        }
    }

    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
        for (IRegisterIOTCListener l : mListeners) {
            l.receiveChannelInfo(this, avChannel, resultCode);
        }
    }

    @Override
    public void receiveExtraInfo(Camera camera, int avChannel, int eventType, int recvFrame, int dispFrame) {
        for (IRegisterIOTCListener l : mListeners) {
            l.receiveExtraInfo(this, avChannel, eventType, recvFrame, dispFrame);
        }
    }

    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
        for (IRegisterIOTCListener l : mListeners) {
            l.receiveIOCtrlData(this, avChannel, avIOCtrlMsgType, data);
        }
    }
}
