/*
 * executeForResult runs the whole exchange on the calling thread, alternating one round of sends
 * with up to a second of listening in receive(). interrupt() may be called from another thread: it
 * sets cancelled and closes the shared socket, which ends a blocked receive with an IOException
 * and so ends the run. The outcome is returned as the private Result class.
 */
package com.ralmenix.android.esptouch;

import android.content.Context;
import android.util.Log;

import com.ralmenix.android.esptouch.util.EspNetUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Gives the Wi-Fi network to a robot waiting to be set up: once a second, broadcasts
 * "esptouch:<ssid>\n<bssid>\n<password>\n" from UDP port 18267 to port 18266 of the local /24
 * subnet's broadcast address and of 255.255.255.255, until a robot answers the sender with
 * "esptouch:<mac>,<ip>", the timeout ends or interrupt() is called.
 */
public class EsptouchTask {
    private static final String TAG = "EsptouchTask";
    private static final int TARGET_PORT = 18266;
    private static final int LISTEN_PORT = 18267;
    private static final int INTERVAL = 1000;

    private final String ssid;
    private final String bssid;
    private final String password;
    private final int timeout;
    private final Context context;
    /**
     * volatile because interrupt() runs on a different thread from executeForResult.
     */
    private volatile boolean cancelled;
    /**
     * Published here so interrupt() can close it; a receive blocked on the closed socket throws,
     * the error is logged, and the run ends with isCancelled true.
     */
    private volatile DatagramSocket socket;

    public EsptouchTask(String ssid, String bssid, String password, int timeout, Context context) {
        this.ssid = ssid;
        this.bssid = bssid;
        this.password = password;
        this.timeout = timeout;
        this.context = context;
    }

    public void interrupt() {
        cancelled = true;
        DatagramSocket s = socket;
        if (s != null) {
            s.close();
        }
    }

    public IEsptouchResult executeForResult() {
        byte[] data = ("esptouch:" + ssid + "\n" + bssid + "\n" + password + "\n").getBytes();
        String local = EspNetUtil.getLocalInetAddress(context).getHostAddress();
        String[] targets = {local.substring(0, local.lastIndexOf('.')) + ".255", "255.255.255.255"};
        // timeout is in milliseconds; the deadline is checked before each round of sends.
        long end = System.currentTimeMillis() + timeout;
        try {
            // Created unbound so setReuseAddress can take effect, since it only applies before
            // bind.
            DatagramSocket s = new DatagramSocket(null);
            socket = s;
            s.setReuseAddress(true);
            s.setBroadcast(true);
            // Bound on all interfaces to the port the broadcasts come from, because robots answer
            // the sender.
            s.bind(new InetSocketAddress(LISTEN_PORT));
            // Matching INTERVAL means a silent listen returns after about a second and the next
            // round of broadcasts goes out.
            s.setSoTimeout(INTERVAL);
            try {
                while (!cancelled && System.currentTimeMillis() < end) {
                    for (String target : targets) {
                        // A failed send to one target is only logged; the other target is still
                        // tried.
                        try {
                            s.send(new DatagramPacket(data, data.length, InetAddress.getByName(target), TARGET_PORT));
                        } catch (IOException e) {
                            Log.d(TAG, "send to " + target + ": " + e);
                        }
                    }
                    InetAddress robot = receive(s);
                    if (robot != null) {
                        // The first valid answer ends the run at once, reported as not cancelled.
                        return new Result(true, false, robot);
                    }
                }
            } finally {
                // Closes the socket on every exit from the loop, including the early return.
                s.close();
            }
        } catch (IOException e) {
            Log.d(TAG, "executeForResult: " + e);
        }
        // Reached on timeout, on cancellation or when socket setup fails; isCancelled tells
        // whether interrupt() was the cause.
        return new Result(false, cancelled, null);
    }

    /**
     * The address from an "esptouch:<mac>,<ip>" answer, or null when none came within INTERVAL.
     */
    private InetAddress receive(DatagramSocket s) throws IOException {
        // A separate deadline, so a stream of unrelated packets cannot keep this loop listening
        // indefinitely.
        long end = System.currentTimeMillis() + INTERVAL;
        // Datagrams longer than 256 bytes are truncated to this size.
        byte[] buf = new byte[256];
        while (System.currentTimeMillis() < end) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                s.receive(packet);
            } catch (SocketTimeoutException e) {
                return null;
            }
            String answer = new String(packet.getData(), 0, packet.getLength()).trim();
            int comma = answer.indexOf(',');
            if (answer.startsWith("esptouch:") && comma > 0) {
                try {
                    // A literal IP is parsed without a lookup; other text may cause a DNS lookup,
                    // and failure is logged and listening continues.
                    return InetAddress.getByName(answer.substring(comma + 1).trim());
                } catch (UnknownHostException e) {
                    Log.d(TAG, "bad answer: " + answer);
                }
            }
        }
        return null;
    }

    /**
     * Immutable outcome handed back through IEsptouchResult.
     */
    private static class Result implements IEsptouchResult {
        private final boolean suc;
        private final boolean cancelled;
        private final InetAddress address;

        Result(boolean suc, boolean cancelled, InetAddress address) {
            this.suc = suc;
            this.cancelled = cancelled;
            this.address = address;
        }

        @Override
        public boolean isSuc() {
            return suc;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public InetAddress getInetAddress() {
            return address;
        }
    }
}
