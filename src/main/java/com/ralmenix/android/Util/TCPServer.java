/*
 * Runs a plain TCP server socket that accepts client connections and writes string messages to
 * them. init binds the port on its own thread and creates a five-thread pool. accept, keepLiveSend
 * and singleSend each take one connection from that socket, so the bind in init must have finished
 * before any of them runs. Connections taken by accept are kept in socketList, and send later
 * writes to the ones whose remote address matches a given IP.
 */
package com.ralmenix.android.Util;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TCPServer {

    private final String TAG = "TCPServer";

    /**
     * Created lazily by getInstance under the class lock; the public constructor can still build
     * separate instances.
     */
    private static TCPServer tcpServer = null;
    private Context context;


    private ServerSocket serverSocket = null;
    private Socket longLifeSocket = null;
    private String receive = null;
    private String msg = null;
    private OutputStream outputStream = null;

    private Thread runServerThread;

    private Thread sendThread = null;
    private Runnable runnable = null;

    /**
     * Copy-on-write, so send can iterate while accept tasks add sockets from pool threads.
     */
    private List<Socket> socketList = new CopyOnWriteArrayList<>();

    private ExecutorService executorService = null;

    private TCPReceiveListener listener = null;

    public TCPServer() {
    }

    public static TCPServer getInstance() {
        synchronized (TCPServer.class) {
            if (tcpServer == null) {
                tcpServer = new TCPServer();
            }
        }
        return tcpServer;
    }

    public void init(final int Port) {

        runServerThread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // A socket left from an earlier init is closed first so the port can be bound
                    // again; a bind failure is only printed and leaves serverSocket null.
                    if (serverSocket != null && !serverSocket.isClosed()) {
                        serverSocket.close();
                        serverSocket =null;
                    }

                    serverSocket = new ServerSocket(Port);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        runServerThread.start();

        executorService = Executors.newScheduledThreadPool(5);

        // Logged as soon as the thread is started, before the bind has taken place.
        Log.d(TAG, "server socket is online ....");
    }

    public interface TCPReceiveListener {
        public void onReceive();
    }

    /**
     * Blocks the calling thread until a client connects, writes the whole string with the default
     * charset, then closes that connection.
     */
    public void singleSend(String string) {
        try {
            Socket s = serverSocket.accept();
            OutputStream outputStream = s.getOutputStream();
            outputStream.write(string.getBytes());
            outputStream.close();
            s.close();
            Log.d(TAG, "single send complete");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing until setMsg has supplied a message. Otherwise one pool task waits for the next
     * client, writes msg as it stands at write time, and closes the output stream, which also
     * closes the socket.
     */
    public void keepLiveSend() {
        if (msg != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        longLifeSocket = serverSocket.accept();
                        if (longLifeSocket != null) {
                            OutputStream outputStream = longLifeSocket.getOutputStream();
                            outputStream.write(msg.getBytes());
                            outputStream.close();
                            Log.d(TAG, "keepLiveSend complete");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            };
            executorService.execute(runnable);
        }
    }


    /**
     * Each call queues one accept, so one call admits one client; the accepted socket also becomes
     * longLifeSocket.
     */
    public void accept() {

        runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    longLifeSocket = serverSocket.accept();
                    if (longLifeSocket != null) {
                        if (!socketList.contains(longLifeSocket)) {
                            socketList.add(longLifeSocket);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        executorService.execute(runnable);
    }

    /**
     * Writes msg to every stored socket whose remote address equals targetIP. The socket is left
     * open, so later sends reach the same client.
     */
    public void send(final String targetIP, final String msg) {

        Runnable sendTask = new Runnable() {
            @Override
            public void run() {
                for (Socket socket : socketList) {
                    String ip = socket.getInetAddress().getHostAddress();
                    if (ip.equals(targetIP)) {
                        try {
                            // Writes go through the shared outputStream field, one matching socket
                            // after another, on a new thread for each call.
                            outputStream = socket.getOutputStream();
                            outputStream.write(msg.getBytes());
                            outputStream.flush();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        sendThread = new Thread(sendTask);
        sendThread.start();
    }


    public Context getContext() {
        return context;
    }

    /**
     * Only the bind thread is interrupted and dropped; the pool and the stored sockets are left as
     * they are.
     */
    public void close() {
        if (runServerThread.isAlive()) {
            runServerThread.interrupt();
        }
        runServerThread = null;
    }


    public void setMsg(String msg) {
        this.msg = msg;
    }

    public int getSize() {
        return socketList.size();
    }

}
