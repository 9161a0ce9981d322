package com.ralmenix.android.esptouch.upd;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Text over UDP to the robots on the LAN: each call sends one datagram (broadcast allowed) from a
 * fresh socket and waits on that socket for the answers.
 */
public class UDPSocketClient {
    private static final String TAG = "UDPSocketClient";
    private static final int RECEIVE_TIMEOUT = 2000;
    private static final int UPDATE_TIMEOUT = 120000;

    /** How many answers update() collects. */
    public static int COUNT = 1;

    private volatile DatagramSocket socket;

    /**
     * Sends data to ip:port and returns the first answer's text, or null after 2 s or on error.
     */
    public String receive(byte[] data, String ip, int port, Context context) {
        try {
            DatagramSocket s = send(data, ip, port);
            s.setSoTimeout(RECEIVE_TIMEOUT);
            return next(s);
        } catch (IOException e) {
            Log.d(TAG, "receive: " + e);
            return null;
        } finally {
            close();
        }
    }

    /**
     * Sends data to ip:port and returns the text of up to COUNT answers, joined, that arrive within
     * 2 minutes; "" when none does.
     */
    public String update(byte[] data, String ip, int port, Context context) {
        StringBuilder result = new StringBuilder();
        try {
            DatagramSocket s = send(data, ip, port);
            long end = System.currentTimeMillis() + UPDATE_TIMEOUT;
            for (int i = 0; i < COUNT && System.currentTimeMillis() < end; i++) {
                s.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                result.append(next(s));
            }
        } catch (IOException e) {
            Log.d(TAG, "update: " + e);
        } finally {
            close();
        }
        return result.toString();
    }

    /**
     * Sends data to ip:port without waiting for an answer.
     */
    public void sendData(byte[] data, String ip, int port) {
        try {
            send(data, ip, port);
        } catch (IOException e) {
            Log.d(TAG, "sendData: " + e);
        } finally {
            close();
        }
    }

    public void close() {
        DatagramSocket s = socket;
        socket = null;
        if (s != null) {
            s.close();
        }
    }

    private DatagramSocket send(byte[] data, String ip, int port) throws IOException {
        close();
        DatagramSocket s = new DatagramSocket();
        socket = s;
        s.setBroadcast(true);
        s.send(new DatagramPacket(data, data.length, InetAddress.getByName(ip), port));
        return s;
    }

    private String next(DatagramSocket s) throws IOException {
        byte[] buf = new byte[1024];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        s.receive(packet);
        return new String(packet.getData(), 0, packet.getLength());
    }
}
