// Plain stand-in for the camera SDK's Monitor view (a host/device library, not rebuilt), written
// from the app's calls: a View that, once a Camera is attached, draws the latest frame the camera
// delivers on that channel, stretched to the view. No zoom or gestures, so no monitor events.
package com.tutk.IOTC;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class Monitor extends View implements IRegisterIOTCListener {
    private Camera mCamera;
    private int mAvChannel;
    private volatile Bitmap mFrame;

    public Monitor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScreenSize(int width, int height) {
    }

    public void setMaxZoom(float maxZoom) {
    }

    public void registerMonitor(MRegisterMonitiorListener listener) {
    }

    public void unregisterMonitor(MRegisterMonitiorListener listener) {
    }

    public void attachCamera(Camera camera, int avChannel) {
        mCamera = camera;
        mAvChannel = avChannel;
        camera.registerIOTCListener(this);
    }

    public void deattachCamera() {
        if (mCamera != null) {
            mCamera.unregisterIOTCListener(this);
            mCamera = null;
        }
        mFrame = null;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap frame = mFrame;
        if (frame != null) {
            canvas.drawBitmap(frame, null, new Rect(0, 0, getWidth(), getHeight()), null);
        }
    }

    @Override
    public void receiveFrameData(Camera camera, int avChannel, Bitmap bitmap) {
        if (avChannel == mAvChannel) {
            mFrame = bitmap;
            postInvalidate();
        }
    }

    @Override
    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm,
                                 int frameCount, int incompleteFrameCount) {
    }

    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {
    }

    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
    }

    @Override
    public void receiveExtraInfo(Camera camera, int avChannel, int eventType, int recvFrame, int dispFrame) {
    }

    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
    }
}
