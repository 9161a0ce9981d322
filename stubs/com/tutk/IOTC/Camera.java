// Plain stand-in for the camera SDK's Camera (a host/device library, not rebuilt), written from the
// app's calls. It plays both the SDK and the camera at the other end: connect(uid) reports the
// session, start(channel) the channel, each as "connecting" (1) then "connected" (2), a failed
// session as "unknown device" (4); while showing it delivers a small solid frame; it answers the
// Wi-Fi list (the networks the phone sees), set-Wi-Fi (OK) and the panorama lens check (the
// challenge comes back unchanged). Every callback runs on the camera's own thread.
// Settings: -Dcamera.uid (the UID the LAN search finds) and -Dcamera.ip (its address).
package com.tutk.IOTC;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * All callbacks run on one single-thread scheduled executor, made by the first connect and shut
 * down with its pending tasks by disconnect. The session result comes 300 ms after connect. The
 * channel comes up 1000 ms after both start and a connected session, whichever happens last, and
 * comes up only once until stop. IO-control requests sent before that are queued and answered in
 * order once the channel is up; stop drops them, and unknown types get no answer. While showing,
 * the same frame is delivered every 500 ms, but only while the channel is up.
 */
public class Camera {
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    private static final int STATE_UNKNOWN_DEVICE = 4;
    private static final int PI_SOFT_VR_ENCRYPT_REQ = 0x6049;
    private static final int PI_SOFT_VR_ENCRYPT_RESP = 0x6050;
    /** The camera's own access point; it does not list itself. */
    private static final String OWN_AP = "CLEANBOT_";

    private final List<IRegisterIOTCListener> mListeners = new CopyOnWriteArrayList<>();
    private final List<Object[]> mPendingIOCtrl = new ArrayList<>();
    private ScheduledExecutorService mThread;
    private ScheduledFuture<?> mFrames;
    private Bitmap mFrame;
    private volatile boolean mSession;
    private volatile boolean mChannel;
    private boolean mStarted;
    private boolean mShowing;
    private int mAvChannel;

    public static void init() {
    }

    public static void uninit() {
    }

    public static st_LanSearchInfo[] SearchLAN() {
        st_LanSearchInfo info = new st_LanSearchInfo();
        info.UID = System.getProperty("camera.uid", "CAMERA000000000001").getBytes();
        info.IP = System.getProperty("camera.ip", "127.0.0.1").getBytes();
        return new st_LanSearchInfo[]{info};
    }

    public void registerIOTCListener(IRegisterIOTCListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unregisterIOTCListener(IRegisterIOTCListener listener) {
        mListeners.remove(listener);
    }

    public void connect(String uid) {
        connect(uid, "");
    }

    /** Any password is accepted; an empty UID is an unknown device. */
    public synchronized void connect(final String uid, String password) {
        if (mThread == null) {
            mThread = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "camera " + uid);
                    t.setDaemon(true);
                    return t;
                }
            });
        }
        mThread.execute(new Runnable() {
            @Override
            public void run() {
                reportSession(STATE_CONNECTING);
            }
        });
        mThread.schedule(new Runnable() {
            @Override
            public void run() {
                if (uid == null || uid.trim().isEmpty()) {
                    reportSession(STATE_UNKNOWN_DEVICE);
                    return;
                }
                mSession = true;
                reportSession(STATE_CONNECTED);
                scheduleChannel();
            }
        }, 300, TimeUnit.MILLISECONDS);
    }

    public synchronized void disconnect() {
        stop(mAvChannel);
        mSession = false;
        if (mThread != null) {
            mThread.shutdownNow();
            mThread = null;
        }
    }

    public synchronized void start(final int avChannel, String account, String password) {
        mStarted = true;
        mAvChannel = avChannel;
        if (mThread != null) {
            mThread.execute(new Runnable() {
                @Override
                public void run() {
                    for (IRegisterIOTCListener l : mListeners) {
                        l.receiveChannelInfo(Camera.this, avChannel, STATE_CONNECTING);
                    }
                }
            });
        }
        scheduleChannel();
    }

    public synchronized void stop(int avChannel) {
        stopShow(avChannel);
        mStarted = false;
        mChannel = false;
        mPendingIOCtrl.clear();
    }

    public synchronized void startShow(int avChannel) {
        mShowing = true;
        if (mFrame == null) {
            mFrame = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
            mFrame.eraseColor(0xFF406080);
        }
        if (mFrames == null && mThread != null) {
            mFrames = mThread.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    if (mChannel) {
                        for (IRegisterIOTCListener l : mListeners) {
                            l.receiveFrameData(Camera.this, mAvChannel, mFrame);
                        }
                    }
                }
            }, 0, 500, TimeUnit.MILLISECONDS);
        }
    }

    public synchronized void stopShow(int avChannel) {
        mShowing = false;
        if (mFrames != null) {
            mFrames.cancel(false);
            mFrames = null;
        }
    }

    // The stand-in camera has no audio: listening and speaking change nothing.
    public void startListening(int avChannel) {
    }

    public void stopListening(int avChannel) {
    }

    public void startSpeaking(int avChannel) {
    }

    public void stopSpeaking(int avChannel) {
    }

    public boolean isSessionConnected() {
        return mSession;
    }

    public boolean isChannelConnected(int avChannel) {
        return mChannel && avChannel == mAvChannel;
    }

    public synchronized Bitmap Snapshot(int avChannel) {
        if (!mShowing || !isChannelConnected(avChannel)) {
            return null;
        }
        return mFrame.copy(Bitmap.Config.ARGB_8888, false);
    }

    /** Queued until the channel is connected, then answered on the camera's thread. */
    public synchronized void sendIOCtrl(int avChannel, int type, byte[] data) {
        if (mChannel && mThread != null) {
            answer(avChannel, type, data);
        } else {
            mPendingIOCtrl.add(new Object[]{avChannel, type, data});
        }
    }

    private synchronized void scheduleChannel() {
        if (!mStarted || !mSession || mThread == null) {
            return;
        }
        mThread.schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (Camera.this) {
                    if (!mStarted || !mSession || mChannel) {
                        return;
                    }
                    mChannel = true;
                }
                for (IRegisterIOTCListener l : mListeners) {
                    l.receiveChannelInfo(Camera.this, mAvChannel, STATE_CONNECTED);
                }
                synchronized (Camera.this) {
                    for (Object[] p : mPendingIOCtrl) {
                        answer((Integer) p[0], (Integer) p[1], (byte[]) p[2]);
                    }
                    mPendingIOCtrl.clear();
                }
            }
        }, 1000, TimeUnit.MILLISECONDS);
    }

    private void reportSession(int state) {
        for (IRegisterIOTCListener l : mListeners) {
            l.receiveSessionInfo(this, state);
        }
    }

    private void answer(final int avChannel, int type, byte[] data) {
        final int respType;
        final byte[] resp;
        switch (type) {
            case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_REQ:
                respType = AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_RESP;
                resp = wifiList();
                break;
            case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_REQ:
                respType = AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_RESP;
                resp = new byte[8];
                break;
            case PI_SOFT_VR_ENCRYPT_REQ:
                respType = PI_SOFT_VR_ENCRYPT_RESP;
                int length = Math.min(Packet.byteArrayToInt_Little(data, 0), data.length - 4);
                resp = new byte[length];
                System.arraycopy(data, 4, resp, 0, length);
                break;
            case 816: // device info: the stand-in's model name
            case 808: // supported streams: one
            case 810: // audio out format: channel 0
                respType = type + 1;
                resp = type == 816 ? "camera stand-in".getBytes() : Packet.intToByteArray_Little(type == 808 ? 1 : 0);
                break;
            default:
                return;
        }
        if (mThread == null) {
            return;
        }
        mThread.execute(new Runnable() {
            @Override
            public void run() {
                for (IRegisterIOTCListener l : mListeners) {
                    l.receiveIOCtrlData(Camera.this, avChannel, respType, resp);
                }
            }
        });
    }

    /** The networks the camera sees are the ones the phone sees: count, then one SWifiAp each. */
    private static byte[] wifiList() {
        Set<String> ssids = new LinkedHashSet<>();
        try {
            Application app = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            ssids.add(wifi.getConnectionInfo().getSSID());
            if (wifi.getScanResults() != null) {
                for (ScanResult r : wifi.getScanResults()) {
                    ssids.add(r.SSID);
                }
            }
            if (wifi.getConfiguredNetworks() != null) {
                for (WifiConfiguration c : wifi.getConfiguredNetworks()) {
                    ssids.add(c.SSID);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        List<byte[]> aps = new ArrayList<>();
        for (String s : ssids) {
            s = s == null ? "" : s.replace("\"", "");
            if (!s.isEmpty() && !s.equals("<unknown ssid>") && !s.contains(OWN_AP)) {
                byte[] ap = new byte[AVIOCTRLDEFs.SWifiAp.getTotalSize()];
                byte[] name = s.getBytes();
                System.arraycopy(name, 0, ap, 0, Math.min(name.length, 32));
                ap[32] = 1;   // mode: infrastructure
                ap[33] = 4;   // enctype: WPA2
                ap[34] = 100; // signal
                aps.add(ap);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(Packet.intToByteArray_Little(aps.size()), 0, 4);
        for (byte[] ap : aps) {
            out.write(ap, 0, ap.length);
        }
        return out.toByteArray();
    }
}
