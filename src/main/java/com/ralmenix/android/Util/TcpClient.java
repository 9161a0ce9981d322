/*
 * Sends robot commands over one shared protocol client, with a direct UDP path to the robot's LAN
 * address on port 10684 as a second route. getTcpClient or setTcpClient sets the shared client,
 * and each send reads it when it runs; when it is null, most sends show a failure toast instead.
 * Commands are built by ClientHelp as transit messages. The robot-based sendMommand falls back to
 * UDP when no reply arrives or the reply reports a nonzero error code.
 */
package com.ralmenix.android.Util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.ralmenix.android.constant.Global;
import com.ralmenix.android.roomba.SmartHomeApplication;
import com.ralmenix.android.roomba.entity.RobotInfoBean;
import com.jokoin.client.Client;
import com.jokoin.client.exception.RequestTimeOutException;
import com.jokoin.client.protocol.Body;
import com.jokoin.client.protocol.Message;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class TcpClient {
    /**
     * volatile, so the double-checked creation in getTcpClient makes a fully built client visible
     * to other threads.
     */
    private volatile static Client tcpClient = null;
    private static Thread sendMsgThread = null;
    private static Thread sendUDPMsgThread = null;

    /**
     * Overwritten by every getTcpClient call and used by showFailToast.
     */
    private static Context mContext;

    /**
     * Creates the client only on the first call; later calls return it and record the new context.
     */
    public static Client getTcpClient(Context context) {
        if (tcpClient == null) {
            synchronized (TcpClient.class) {
                if (tcpClient == null) {
                    tcpClient = Client.newTcpClient();
                }
            }
        }
        mContext = context;
        return tcpClient;
    }

    /**
     * The sends run on threads without a Looper, so the toast is shown on the main thread, with
     * the application's context when no context has been given yet.
     */
    private static void showFailToast() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext != null ? mContext : SmartHomeApplication.context, "操作失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 异步方式发送
     */
    public static synchronized void sendAsyncMommand(final String serial, final String control) {
        // Earlier send threads are not joined; their references are cleared before the new ones
        // start.
        if (sendMsgThread != null) {
            if (sendMsgThread.isInterrupted()) {
                sendMsgThread.interrupt();
            }
            sendMsgThread = null;
        }
        if (sendUDPMsgThread != null) {
            if (sendUDPMsgThread.isInterrupted()) {
                sendUDPMsgThread.interrupt();
            }
            sendUDPMsgThread = null;
        }
        // The TCP and UDP sends run in parallel, and each draws its own sequence number: with
        // msgseq at 5, one gets "6" and the other "7", in whichever order the threads reach
        // getMsgSeq.
        sendMsgThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Message req = ClientHelp.createTransitMessage(serial, control,
                        "MSG_TRANSIT_SHAS_REQ");
                if (tcpClient != null) {
                    tcpClient.sendWithoutResponse(req);
                } else {
                    showFailToast();
                }
            }
        });
        sendMsgThread.start();

        sendUDPMsgThread = new Thread(new Runnable() {
            @Override
            public void run() {
                for (RobotInfoBean robotInfoBean :Global.mRobotList) {
                    if (robotInfoBean.getId().equals(serial)) {
                        if (robotInfoBean.getLanIP() != ""&&robotInfoBean.getLanIP().length()>6) {
                            Client client = Client.newUdpClient();
                            client.setRemoteAddress(new InetSocketAddress(robotInfoBean.getLanIP(), 10684));
                            client.start();
                            Message msg = ClientHelp.createTransitMessage(robotInfoBean.getId(), control,
                                    "MSG_TRANSIT_SHAS_REQ", ClientHelp.getMsgSeq());
                            client.sendWithoutResponse(msg);
                            client.stop();
                        }
                    }
                }
            }
        });
        sendUDPMsgThread.start();
    }

    /**
     * Returns null when the shared client is missing or no reply comes within the 1500 timeout;
     * this overload tries no UDP fallback.
     */
    public static synchronized Message sendMommand(String serial, String control) {

        Message message = null;
        Message req = ClientHelp.createTransitMessage(serial, control,
                "MSG_TRANSIT_SHAS_REQ");
        if (tcpClient != null) {
            try {
                message = tcpClient.sendMessage(req, 1500);
            } catch (RequestTimeOutException e) {
            }
        } else {
            showFailToast();
        }
        return message;
    }

    public static synchronized Message sendMommand(final RobotInfoBean robotInfoBean, final String control) {
        if (robotInfoBean == null || robotInfoBean.getId() == null) {
            return null;
        }
        Message message = null;
        Message req = ClientHelp.createTransitMessage(robotInfoBean.getId(), control,
                "MSG_TRANSIT_SHAS_REQ");
        // When the shared client is null, this returns null with neither a toast nor a UDP
        // fallback.
        if (tcpClient != null) {
            try {

                message = tcpClient.sendMessage(req, 1500);


            } catch (RequestTimeOutException e) {
                message = null;
            } finally {
                // The fallback thread calls sendMessageByUDP, which is also synchronized on the
                // class, so it runs only after this call returns and releases the lock.
                if (message == null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            sendMessageByUDP(robotInfoBean, control);
                        }
                    }).start();
                } else {
                    if (message.getHead().getTo().contains(robotInfoBean.getId())) {
                        // Only replies addressed to this robot's id are checked. An ErrorCode
                        // other than "0" in the first body starts the UDP resend, while the TCP
                        // reply is still returned.
                        if (!message.getBodies().get(0).getAttribute("ErrorCode").equals("0")) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    sendMessageByUDP(robotInfoBean, control);
                                }
                            }).start();
                            Log.e("TCP", "udp send-----");
                        }
                    }
                }
                // 任何异常都不抛出，直接返回结果
                return message;
            }

        }
        return message;
    }

    /**
     * Sends one transit message to the robot's LAN address with a fresh sequence number and does
     * not wait for a reply.
     */
    public static synchronized void sendMessageByUDP(RobotInfoBean robotInfoBean, String control) {
        if (robotInfoBean.getLanIP() != ""&&robotInfoBean.getLanIP().length()>6) {
            Client client = Client.newUdpClient();
            client.setRemoteAddress(new InetSocketAddress(robotInfoBean.getLanIP(), 10684));
            client.start();
            Message msg = ClientHelp.createTransitMessage(robotInfoBean.getId(), control,
                    "MSG_TRANSIT_SHAS_REQ", ClientHelp.getMsgSeq());
            client.sendWithoutResponse(msg);
            client.stop();
        }
    }

    /**
     * 异步方式发送
     */
    public static synchronized void sendAsyncMommand(final Client client, final String serial, final String control) {
        // Uses the client passed in, not the shared one, and leaves the stored send threads alone.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message req = ClientHelp.createTransitMessage(serial, control,
                        "MSG_TRANSIT_SHAS_REQ");
                if (client != null) {
                    client.sendWithoutResponse(req);
                } else {
                    showFailToast();
                }
            }
        }).start();

    }

    /**
     * Replaces the shared client for all later sends; passing null makes the asynchronous sends
     * show the failure toast.
     */
    public synchronized static void setTcpClient(Client tcpClient) {
        if (TcpClient.tcpClient != null) {
            TcpClient.tcpClient = null;
        }
        TcpClient.tcpClient = tcpClient;
    }

    public static synchronized void sendAsyncLogout() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message req = ClientHelp.createLogoutMessage();

                if (tcpClient != null) {
                    tcpClient.sendWithoutResponse(req);
                } else {
                    showFailToast();
                }
            }
        }).start();
    }

    /**
     * Sends the report with no timeout argument and returns the ErrorCode of the reply's RESULT
     * body; failures reach the caller through throws Exception.
     */
    public static String reportConfigInfo(String softwareName, String version) throws Exception {
        Message req = new Message();
        req.getHead().setMsgType("MSG_CS_REPORT_CONFIG_REQ");
        ClientHelp.fixHead(req.getHead());

        Body body = new Body();
        body.setName("SOFTWARE_INFO");
        body.setAttribute("Name", softwareName);
        body.setAttribute("Version", version);
        req.getBodies().add(body);

        Message resp = tcpClient.sendMessage(req);
        return resp.getBody("RESULT").getAttribute("ErrorCode");

    }

    /**
     * Both lists are read at the same index, up to the size of softwareNameList. With [a, b] and
     * [1, 2], it sends two reports in order and returns their two error codes; the first exception
     * ends the loop.
     */
    public static List<String> reportConfigInfo(List<String> softwareNameList, List<String> versionList)
            throws Exception {

        List<String> resultList = new ArrayList<String>();
        for (int i = 0; i < softwareNameList.size(); i++) {
            resultList.add(i, reportConfigInfo(softwareNameList.get(i), versionList.get(i)));
        }
        return resultList;
    }
}
