// Plain stand-in for Unity's player (the engine is not rebuilt), written from the app's calls: a
// FrameLayout with no scene and no rendering. It answers the app the way the app expects the
// engine to, and no more: once created it reports itself ready (UnityTransfer.unityIsReady), and
// "SDKService" / "OnSetCheckICPort" runs the lens check: connect to 127.0.0.1:port, send a random
// challenge, expect it back unchanged, report {"cmd":"CB_OnCheckIC","resultcode":0} (1 = wrong
// answer, -1 = no answer) through UnityTransfer.U2NMsg. The app's classes are called by name, as
// the engine does, on the main thread. Other messages are accepted and ignored.
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Random;

public class UnityPlayer extends FrameLayout {
    private static final String TAG = "UnityPlayer";
    private volatile boolean mQuit;

    public UnityPlayer(Context context) {
        super(context);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!mQuit) {
                    callApp("unityIsReady", null);
                }
            }
        });
    }

    public View getView() {
        return this;
    }

    public void pause() {
    }

    public void resume() {
    }

    public void quit() {
        mQuit = true;
    }

    public void configurationChanged(Configuration newConfig) {
    }

    public void windowFocusChanged(boolean hasFocus) {
    }

    public static void UnitySendMessage(String gameObject, String method, String arg) {
        Log.d(TAG, gameObject + "." + method + "(" + arg + ")");
        if ("SDKService".equals(gameObject) && "OnSetCheckICPort".equals(method)) {
            checkIC(Integer.parseInt(arg));
        }
    }

    private static void checkIC(final int port) {
        Thread check = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] challenge = new byte[16];
                new Random().nextBytes(challenge);
                int result = -1;
                // The app may still be opening its port: try for about ten seconds.
                for (int i = 0; i < 20 && result == -1; i++) {
                    try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
                        socket.setSoTimeout(15000);
                        socket.getOutputStream().write(challenge);
                        socket.getOutputStream().flush();
                        byte[] answer = new byte[challenge.length];
                        new DataInputStream(socket.getInputStream()).readFully(answer);
                        result = Arrays.equals(answer, challenge) ? 0 : 1;
                    } catch (ConnectException e) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException ie) {
                            return;
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "check IC: " + e);
                        break;
                    }
                }
                final String msg = "{\"cmd\":\"CB_OnCheckIC\",\"resultcode\":" + result + "}";
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callApp("U2NMsg", msg);
                    }
                });
            }
        }, "unity check IC");
        check.setDaemon(true);
        check.start();
    }

    private static void callApp(String method, String arg) {
        try {
            Class<?> transfer = Class.forName("com.pi.util.UnityTransfer");
            Object instance = transfer.getMethod("getInstance").invoke(null);
            if (arg == null) {
                transfer.getMethod(method).invoke(instance);
            } else {
                transfer.getMethod(method, String.class).invoke(instance, arg);
            }
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
