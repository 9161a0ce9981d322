// Stand-in for the com.jokoin.client library, written from the app's calls (RolliBotService,
// LoginTask, HeatBeatTask, Util/TcpClient, AddRoomBaActivity). XML messages over a TCP socket
// (each ended by "\r\n\r\n") or UDP (one datagram each). A reader thread hands a reply to the
// sendMessage waiting for its MsgSeq, every message to the broadcast receivers, and pushes to the
// MessageReceivers whose acceptMessageType() equals the MsgType.
package com.jokoin.client;

import com.jokoin.client.exception.RequestTimeOutException;
import com.jokoin.client.protocol.Message;
import com.jokoin.client.protocol.ProtocolXmlTool;

import net.sf.cindy.Future;
import net.sf.cindy.Session;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class Client implements MessageDispatcher {
    private static final Message CLOSED = new Message();
    private static final byte[] END = {'\r', '\n', '\r', '\n'};

    private final boolean tcp;
    private SocketAddress remoteAddress;
    private int requestTimeout = 10000;
    private volatile Socket socket;
    private volatile DatagramSocket datagramSocket;
    private final Map<String, BlockingQueue<Message>> pending = new ConcurrentHashMap<String, BlockingQueue<Message>>();
    private final List<MessageReceiver> receivers = new CopyOnWriteArrayList<MessageReceiver>();
    private final List<SocketBroadcastReceiver> broadcastReceivers = new CopyOnWriteArrayList<SocketBroadcastReceiver>();

    private Client(boolean tcp) {
        this.tcp = tcp;
    }

    public static Client newTcpClient() {
        return new Client(true);
    }

    public static Client newUdpClient() {
        return new Client(false);
    }

    public void setRemoteAddress(SocketAddress remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    public void setRequestTimeout(int requestTimeout) {
        this.requestTimeout = requestTimeout;
    }

    /** Connects (TCP) or opens a local port (UDP) now; the Future returned is already done. */
    public synchronized Future start() {
        if (isStarted()) {
            return new Future(true);
        }
        try {
            if (tcp) {
                final Socket s = new Socket();
                s.connect(remoteAddress, requestTimeout);
                socket = s;
                reader(new Runnable() {
                    public void run() {
                        readTcp(s);
                    }
                });
            } else {
                final DatagramSocket d = new DatagramSocket();
                datagramSocket = d;
                reader(new Runnable() {
                    public void run() {
                        readUdp(d);
                    }
                });
            }
            return new Future(true);
        } catch (IOException e) {
            return new Future(false);
        }
    }

    public synchronized Future stop() {
        closeLink(socket, datagramSocket);
        return new Future(true);
    }

    public boolean isStarted() {
        return tcp ? socket != null : datagramSocket != null;
    }

    public Session getSession() {
        return new Session() {
            public void close() {
                stop();
            }
        };
    }

    public Message sendMessage(Message message) throws RequestTimeOutException {
        return sendMessage(message, requestTimeout);
    }

    /** Sends and waits up to timeout ms for the _RSP with the same MsgSeq. */
    public Message sendMessage(Message message, long timeout) throws RequestTimeOutException {
        String seq = String.valueOf(message.getHead().getMsgSeq());
        BlockingQueue<Message> slot = new ArrayBlockingQueue<Message>(1);
        pending.put(seq, slot);
        try {
            if (!write(message)) {
                throw new RequestTimeOutException("not connected: " + message.getHead().getMsgType());
            }
            Message reply = slot.poll(timeout, TimeUnit.MILLISECONDS);
            if (reply == null || reply == CLOSED) {
                throw new RequestTimeOutException("no reply to " + message.getHead().getMsgType() + " " + seq);
            }
            return reply;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RequestTimeOutException("interrupted");
        } finally {
            pending.remove(seq, slot);
        }
    }

    @Override
    public void sendWithoutResponse(Message message) {
        write(message);
    }

    public void registerMessageReceiver(MessageReceiver receiver) {
        receivers.add(receiver);
    }

    public void unregisterMessageReceiver(MessageReceiver receiver) {
        receivers.remove(receiver);
    }

    public void unregisterAllMessageReceiver() {
        receivers.clear();
    }

    public void registerBroadcastReceiver(SocketBroadcastReceiver receiver) {
        broadcastReceivers.add(receiver);
    }

    private boolean write(Message message) {
        byte[] xml = ProtocolXmlTool.renderToXml(message).getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[xml.length + END.length];
        System.arraycopy(xml, 0, data, 0, xml.length);
        System.arraycopy(END, 0, data, xml.length, END.length);
        Socket s = socket;
        DatagramSocket d = datagramSocket;
        try {
            if (tcp && s != null) {
                OutputStream out = s.getOutputStream();
                synchronized (out) {
                    out.write(data);
                    out.flush();
                }
                return true;
            } else if (!tcp && d != null) {
                d.send(new DatagramPacket(data, data.length, remoteAddress));
                return true;
            }
        } catch (IOException e) {
            if (tcp) {
                closeLink(s, null);
            }
        }
        return false;
    }

    private void reader(Runnable r) {
        Thread t = new Thread(r, "jokoin-client-reader");
        t.setDaemon(true);
        t.start();
    }

    private void readTcp(Socket s) {
        try {
            InputStream in = new BufferedInputStream(s.getInputStream());
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            int c;
            int matched = 0;
            while ((c = in.read()) != -1) {
                buf.write(c);
                matched = c == END[matched] ? matched + 1 : (c == '\r' ? 1 : 0);
                if (matched == END.length) {
                    matched = 0;
                    byte[] b = buf.toByteArray();
                    buf.reset();
                    dispatch(b, b.length);
                }
            }
        } catch (IOException e) {
            // the link is gone
        }
        closeLink(s, null);
    }

    private void readUdp(DatagramSocket d) {
        byte[] b = new byte[65536];
        try {
            while (true) {
                DatagramPacket p = new DatagramPacket(b, b.length);
                d.receive(p);
                dispatch(b, p.getLength());
            }
        } catch (IOException e) {
            // closed by stop()
        }
    }

    /** Closes the given link if it is still the current one, and fails the waiting requests. */
    private synchronized void closeLink(Socket s, DatagramSocket d) {
        if (s != null && s == socket) {
            socket = null;
            try {
                s.close();
            } catch (IOException e) {
                // already closed
            }
        } else if (d != null && d == datagramSocket) {
            datagramSocket = null;
            d.close();
        } else {
            return;
        }
        for (BlockingQueue<Message> slot : pending.values()) {
            slot.offer(CLOSED);
        }
    }

    private void dispatch(byte[] data, int length) {
        Message message;
        try {
            String xml = new String(data, 0, length, StandardCharsets.UTF_8).trim();
            if (xml.isEmpty()) {
                return;
            }
            message = ProtocolXmlTool.parseToMessage(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            System.err.println("jokoin client: unreadable message: " + e);
            return;
        }
        String type = String.valueOf(message.getHead().getMsgType());
        for (SocketBroadcastReceiver r : broadcastReceivers) {
            try {
                r.onMessageReceived(this, message);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        if (type.endsWith("_RSP")) {
            BlockingQueue<Message> slot = pending.get(String.valueOf(message.getHead().getMsgSeq()));
            if (slot != null) {
                slot.offer(message);
                return;
            }
        }
        for (MessageReceiver r : receivers) {
            if (type.equals(r.acceptMessageType())) {
                try {
                    r.onMessageReceived(this, message);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
