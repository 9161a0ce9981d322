// Plain stand-in for the cloud's sign-in server and the server that commands robots, written from
// the app's side of the wire (PROTOCOLS.md, service/LoginTask.java): XML messages over TCP on
// loopback, each ended by "\r\n\r\n". One port serves both steps of the login (MSG_GET_UAS_REQ
// points back at it). Accounts come from stubs/standin/accounts.properties, robots from Robots.
package standin;

import com.jokoin.client.protocol.Base64Util;
import com.jokoin.client.protocol.Body;
import com.jokoin.client.protocol.Message;
import com.jokoin.client.protocol.ProtocolXmlTool;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class CloudStandIn implements Robots.Uplink {
    /** Sent as UAS_INFO FtpPort (the FTP stand-in's port); set before start(). */
    public static int FTP_PORT = CloudFtp.PORT;
    /** The update files; set to a started CloudFtp to announce newer ones. */
    public CloudFtp ftp;

    static final String SERVER = "000000000000000000";
    static final String WRONG_LOGIN = "101100";      // Result.INVALID_ACCOUNT_OR_PASSWORD
    static final String UNREACHABLE = "100600";      // Result.UNREACHABLE_TARGET
    static final String UNSUPPORTED = "100700";      // Result.UNSUPPORTED_COMMAND

    private final ServerSocket server;
    private final Robots robots;
    private final Map<String, String> passwords = new HashMap<String, String>();
    private final Map<String, Set<String>> bound = new HashMap<String, Set<String>>();
    private final List<Conn> conns = new CopyOnWriteArrayList<Conn>();
    private final AtomicInteger pushSeq = new AtomicInteger(1);
    private final Random random = new Random();

    /** One client connection; account and csSerial are set by a good MSG_CS_LOGIN_REQ. */
    private static class Conn {
        final Socket socket;
        volatile String code, account, csSerial;

        Conn(Socket socket) {
            this.socket = socket;
        }

        void send(Message m) {
            try {
                OutputStream out = socket.getOutputStream();
                synchronized (this) {
                    out.write((ProtocolXmlTool.renderToXml(m) + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /** Listens on 127.0.0.1:port (0 picks a free port, see port()). */
    public static CloudStandIn start(int port) throws IOException {
        return new CloudStandIn(port);
    }

    private CloudStandIn(int port) throws IOException {
        Properties p = new Properties();
        File f = new File(System.getProperty("standin.accounts", "stubs/standin/accounts.properties"));
        InputStream in = f.exists() ? new FileInputStream(f) : CloudStandIn.class.getResourceAsStream("/standin/accounts.properties");
        if (in != null) {
            p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            in.close();
        }
        robots = new Robots(this);
        for (String key : p.stringPropertyNames()) {
            if (!key.endsWith(".robots")) {
                passwords.put(key, md5(p.getProperty(key)));
                Set<String> serials = new LinkedHashSet<String>();
                String list = p.getProperty(key + ".robots");
                for (String s : list != null ? list.split(",") : robots.serials(key).toArray(new String[0])) {
                    if (!s.trim().isEmpty()) {
                        serials.add(s.trim());
                    }
                }
                bound.put(key, serials);
            }
        }
        robots.setBinder(new Robots.Binder() {
            public void bound(String account, String serial) {
                bind(account, serial);
            }
        });
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon("cloud-accept", new Runnable() {
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Conn c = new Conn(server.accept());
                        conns.add(c);
                        daemon("cloud-conn", new Runnable() {
                            public void run() {
                                serve(c);
                            }
                        });
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        });
    }

    public int port() {
        return server.getLocalPort();
    }

    public Robots robots() {
        return robots;
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException e) {
            // already closed
        }
        closeAllSessions();
    }

    /** Drops every client connection, as a lost network would. */
    public void closeAllSessions() {
        for (Conn c : conns) {
            c.close();
        }
        conns.clear();
    }

    /** False when the account exists already; passwordMd5 = MD5(password), as the app sends it. */
    public synchronized boolean register(String account, String passwordMd5) {
        if (passwords.containsKey(account)) {
            return false;
        }
        passwords.put(account, passwordMd5);
        bound.put(account, new LinkedHashSet<String>());
        return true;
    }

    /** MD5 of the account's password (lowercase hex), or null when there is no such account. */
    public synchronized String password(String account) {
        return passwords.get(account);
    }

    public synchronized void bind(String account, String serial) {
        if (bound.containsKey(account)) {
            bound.get(account).add(serial);
        }
    }

    /** False when the robot was not bound to the account. */
    public synchronized boolean unbind(String account, String serial) {
        return bound.containsKey(account) && bound.get(account).remove(serial);
    }

    private synchronized boolean isBound(String account, String serial) {
        return account != null && bound.containsKey(account) && bound.get(account).contains(serial);
    }

    private synchronized List<String> serials(String account) {
        return new ArrayList<String>(bound.get(account));
    }

    // ---- Robots.Uplink ----

    @Override
    public void fromRobot(String serial, byte[] body) {
        for (Conn c : conns) {
            if (isBound(c.account, serial)) {
                Message m = message("MSG_TRANSIT_SHAS_REQ", String.valueOf(pushSeq.getAndIncrement()), serial, c.csSerial);
                Body b = new Body();
                b.setName("BODY");
                b.setText(Base64Util.encode(body));
                m.getBodies().add(b);
                c.send(m);
            }
        }
    }

    @Override
    public void onlineChanged(String serial, boolean online) {
        for (Conn c : conns) {
            if (isBound(c.account, serial)) {
                Message m = message("MSG_ED_STATUS_NOTIFY_REQ", String.valueOf(pushSeq.getAndIncrement()), SERVER, c.csSerial);
                Body b = new Body();
                b.setName("DEVICE");
                b.setAttribute("Status", online ? "1" : "2");
                b.setAttribute("Serial", serial);
                m.getBodies().add(b);
                c.send(m);
            }
        }
    }

    // ---- one connection ----

    private void serve(Conn c) {
        try {
            InputStream in = new BufferedInputStream(c.socket.getInputStream());
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            int ch;
            int matched = 0;
            while ((ch = in.read()) != -1) {
                buf.write(ch);
                matched = ch == "\r\n\r\n".charAt(matched) ? matched + 1 : (ch == '\r' ? 1 : 0);
                if (matched == 4) {
                    matched = 0;
                    String xml = new String(buf.toByteArray(), StandardCharsets.UTF_8).trim();
                    buf.reset();
                    try {
                        handle(c, ProtocolXmlTool.parseToMessage(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
                    } catch (Exception e) {
                        System.err.println("cloud stand-in: bad message: " + e);
                    }
                }
            }
        } catch (IOException e) {
            // connection gone
        }
        c.close();
        conns.remove(c);
    }

    private void handle(Conn c, Message req) {
        String type = req.getHead().getMsgType();
        if (type == null || !type.endsWith("_REQ")) {
            return;    // answers to our pushes
        }
        Message rsp = message(type.substring(0, type.length() - 4) + "_RSP", req.getHead().getMsgSeq(), SERVER, req.getHead().getFrom());
        String code = "0";
        String transitTo = null;
        String transitText = null;
        if (type.equals("MSG_GET_UAS_REQ")) {
            Body uas = body(rsp, "UAS_INFO");
            uas.setAttribute("Host", "127.0.0.1");
            uas.setAttribute("Port", String.valueOf(port()));
            uas.setAttribute("FtpHost", "127.0.0.1");
            uas.setAttribute("FtpPort", String.valueOf(FTP_PORT));
        } else if (type.equals("MSG_GET_SECURITY_CODE_REQ")) {
            c.code = digits(8);
            body(rsp, "SECURITY_CODE").setText(c.code);
        } else if (type.equals("MSG_CS_LOGIN_REQ")) {
            code = login(c, req.getBody("AUTH_INFO"), rsp);
        } else if (type.equals("MSG_ED_LOGOUT_REQ")) {
            c.account = null;
            c.csSerial = null;
        } else if (type.equals("MSG_TRANSIT_SHAS_REQ")) {
            transitTo = req.getHead().getTo();
            Body b = req.getBody("BODY");
            rsp.getHead().setFrom(req.getHead().getFrom());
            rsp.getHead().setTo(transitTo);
            if (b == null || b.getText() == null || !isBound(c.account, transitTo) || !robots.online(transitTo)) {
                code = UNREACHABLE;
            } else {
                transitText = new String(Base64Util.decode(b.getText().trim()), StandardCharsets.UTF_8);
            }
        } else if (!type.equals("MSG_CLIENT_HEATBEAT_REQ") && !type.equals("MSG_CS_REPORT_CONFIG_REQ")) {
            code = UNSUPPORTED;
        }
        Body result = new Body();
        result.setName("RESULT");
        result.setAttribute("Value", code.equals("0") ? "OK" : "FAIL");
        result.setAttribute("ErrorCode", code);
        rsp.getBodies().add(0, result);
        c.send(rsp);
        String file = type.equals("MSG_CS_REPORT_CONFIG_REQ") && ftp != null ? ftp.newer(
                req.getBody("SOFTWARE_INFO").getAttribute("Name"), req.getBody("SOFTWARE_INFO").getAttribute("Version")) : null;
        if (file != null) {
            Message push = message("MSG_SOFTWARE_UPDATE_NOTIFY_REQ", String.valueOf(pushSeq.incrementAndGet()), SERVER, c.csSerial);
            Body download = body(push, "SOFTWARE_DOWNLOAD");
            download.setAttribute("Accout", CloudFtp.USER);
            download.setAttribute("Password", CloudFtp.PASSWORD);
            Body address = new Body();
            address.setName("ADDRESS");
            address.setText("ftp://127.0.0.1:" + CloudFtp.PORT + "/" + file);
            download.getChildren().add(address);
            c.send(push);
        }
        if (transitText != null) {
            robots.fromCloud(transitTo, transitText);
        }
    }

    /** AUTH_INFO Account, Response = UPPER(MD5(UPPER(MD5(password)) + code)), SecurityCode. */
    private String login(Conn c, Body auth, Message rsp) {
        String account = auth == null ? null : auth.getAttribute("Account");
        String password = account == null ? null : password(account);
        if (password == null || c.code == null
                || !md5(password.toUpperCase() + c.code).toUpperCase().equals(auth.getAttribute("Response"))) {
            return WRONG_LOGIN;
        }
        c.account = account;
        c.csSerial = "03" + digits(16);
        body(rsp, "CS_SERIAL").setText(c.csSerial);
        Body list = body(rsp, "DEVICE_LIST");
        for (String serial : serials(account)) {
            Body d = new Body();
            d.setName("DEVICE");
            String name = robots.name(serial);
            d.setAttribute("Name", name != null ? name : serial);
            d.setAttribute("Serial", serial);
            d.setAttribute("Status", robots.online(serial) ? "1" : "2");
            d.setAttribute("FtpEncryptValue", digits(12));
            list.getChildren().add(d);
        }
        return "0";
    }

    static Message message(String type, String seq, String from, String to) {
        Message m = new Message();
        m.getHead().setMsgType(type);
        m.getHead().setMsgSeq(seq);
        m.getHead().setFrom(from);
        m.getHead().setTo(to);
        m.getHead().setKeep("0");
        return m;
    }

    private static Body body(Message m, String name) {
        Body b = new Body();
        b.setName(name);
        m.getBodies().add(b);
        return b;
    }

    private String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }
}
