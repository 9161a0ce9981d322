// Plain stand-in for the camera SDK (a host/device library, not rebuilt), written from the app's
// calls: the callbacks a Camera makes to its registered listeners, on the camera's own thread.
package com.tutk.IOTC;

import android.graphics.Bitmap;

public interface IRegisterIOTCListener {
    void receiveFrameData(Camera camera, int avChannel, Bitmap bitmap);

    void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm,
                          int frameCount, int incompleteFrameCount);

    void receiveSessionInfo(Camera camera, int resultCode);

    void receiveChannelInfo(Camera camera, int avChannel, int resultCode);

    void receiveExtraInfo(Camera camera, int avChannel, int eventType, int recvFrame, int dispFrame);

    void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data);
}
