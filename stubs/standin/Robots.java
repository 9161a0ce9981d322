// Plain stand-in for the cleaning robots (the devices are not rebuilt), written from the app's side
// of the wire: it keeps each robot's state, schedule and map, answers the frames the cloud passes on
// (fromCloud) and the LAN UDP ports 12003 (discovery), 12002 (firmware), 10684 (frames), 10069
// (provisioning) and 18266 (EspTouch, to which a new robot answers), and records what the robot's
// access point is sent over HTTP.
package standin;

import com.jokoin.client.protocol.Base64Util;
import com.jokoin.client.protocol.Body;
import com.jokoin.client.protocol.Message;
import com.jokoin.client.protocol.ProtocolXmlTool;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;

public class Robots {

    public interface Uplink {
        void fromRobot(String serial, byte[] body);

        void onlineChanged(String serial, boolean online);
    }

    /** Told when a robot configured over UDP 10069 joins an account. */
    public interface Binder {
        void bound(String account, String serial);
    }

    static class Robot {
        String serial, name, type, account, uid, wifi, mcu, ip;
        boolean online;
        // status report payload bytes 0..7, 11, 12; faults are bytes 8..10 as 0xAABBCC
        int state, mode = 5, fan = 2, move, area, brush = 1, battery, voice = 2, sleep = 1, speed = 0x28, faults;
        int[] week = new int[7];  // 0x07D3 entries, Sunday first
        int progress;             // cells cleaned along the path
        int timer;                // ticks spent in the current state
        String lastRtu = "";
        long lastRtuTime;
        boolean lastFromLan;
    }

    // The room on the 100x100 grid: walls on x, y = 30 and 69; the path covers 31..68 in rows.
    static final int LO = 30, HI = 69, ROW = HI - LO - 1, CELLS = ROW * ROW;

    private final Uplink uplink;
    private final Map<String, Robot> robots = new LinkedHashMap<String, Robot>();
    private final ScheduledExecutorService exec = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "robots");
            t.setDaemon(true);
            return t;
        }
    });
    private final List<DatagramSocket> sockets = new ArrayList<DatagramSocket>();
    private final int apPort;
    private final String apAddress;
    private volatile boolean espTouch;
    private HttpServer apServer;
    private ScheduledFuture<?> ticker;
    private Binder binder;
    private String lastTouched, lastConfigKey, lastConfigSerial;
    private int rotation, nextSerial = 201, notifySeq = 1;
    private volatile String lastApSsid, lastApPassword;

    /** Loads the file named by -Dstandin.robots (default stubs/standin/robots.properties), else standin/robots.properties on the classpath. */
    public Robots(Uplink uplink) {
        this.uplink = uplink;
        Properties p = new Properties();
        try {
            File f = new File(System.getProperty("standin.robots", "stubs/standin/robots.properties"));
            InputStream in = f.exists() ? new FileInputStream(f) : Robots.class.getResourceAsStream("/standin/robots.properties");
            if (in != null) {
                p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                in.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        apPort = Integer.parseInt(p.getProperty("ap.port", "80"));
        apAddress = p.getProperty("ap.address", "127.0.0.2");
        espTouch = Boolean.parseBoolean(p.getProperty("esptouch", "true"));
        for (String s : p.getProperty("robots", "").trim().split("\\s*,\\s*")) {
            if (s.isEmpty()) {
                continue;
            }
            Robot r = newRobot(s, p.getProperty(s + ".name", s), p.getProperty(s + ".type", ""), p.getProperty(s + ".account", ""));
            r.uid = p.getProperty(s + ".uid", r.uid);
            r.wifi = p.getProperty(s + ".wifi", r.wifi);
            r.mcu = p.getProperty(s + ".mcu", r.mcu);
            r.ip = p.getProperty(s + ".ip", r.ip);
            r.online = Boolean.parseBoolean(p.getProperty(s + ".online", "false"));
            r.battery = Integer.parseInt(p.getProperty(s + ".battery", "100"));
            r.state = Integer.parseInt(p.getProperty(s + ".state", "6"));
        }
    }

    // ---- for the cloud stand-in, runs and tests ----

    public synchronized String name(String serial) {
        Robot r = robots.get(serial);
        return r == null ? null : r.name;
    }

    public synchronized boolean online(String serial) {
        Robot r = robots.get(serial);
        return r != null && r.online;
    }

    /** The serials bound to an account, in data-file order. */
    public synchronized List<String> serials(String account) {
        List<String> list = new ArrayList<String>();
        for (Robot r : robots.values()) {
            if (r.account.equals(account)) {
                list.add(r.serial);
            }
        }
        return list;
    }

    /** transitText: <TRANSIT_INFO><COMMAND>ROBOT_CMD</COMMAND><RTU>hex frame</RTU></TRANSIT_INFO> */
    public synchronized void fromCloud(String serial, String transitText) {
        handleFrame(robots.get(serial), tag(transitText, "RTU"), false);
    }

    public synchronized void setBinder(Binder binder) {
        this.binder = binder;
    }

    /** Adds a new online robot, bound to no account, and returns its serial. */
    public synchronized String addRobot(String name, String type) {
        String serial = newRobot(null, name, type, "").serial;
        setOnline(serial, true);
        return serial;
    }

    public synchronized void setOnline(final String serial, final boolean online) {
        Robot r = robots.get(serial);
        if (r != null && r.online != online) {
            r.online = online;
            exec.execute(new Runnable() {
                public void run() {
                    uplink.onlineChanged(serial, online);
                }
            });
        }
    }

    /** Sets the fault bits (status bytes 8..10 as 0xAABBCC); non-zero puts the robot in state 7. */
    public synchronized void setFault(String serial, int bits) {
        Robot r = robots.get(serial);
        r.faults = bits & 0xFFFFFF;
        setState(r, bits != 0 ? 7 : r.state == 7 ? 2 : r.state);
        pushStatus(r);
    }

    public synchronized int state(String serial) { return robots.get(serial).state; }

    public synchronized int battery(String serial) { return robots.get(serial).battery; }

    /** Payload bytes 0..12 of the status report the robot would send now. */
    public synchronized byte[] status(String serial) { return statusPayload(robots.get(serial)); }

    /** The weekly table, Sunday first, each entry as sent in the 0x07D3 report. */
    public synchronized int[] schedule(String serial) { return robots.get(serial).week.clone(); }

    public synchronized String wifiVersion(String serial) { return robots.get(serial).wifi; }

    public synchronized String mcuVersion(String serial) { return robots.get(serial).mcu; }

    public String lastApSsid() { return lastApSsid; }

    public String lastApPassword() { return lastApPassword; }

    /** Whether a new robot waits for EspTouch (true) or has only its access point up (false). */
    public void setEspTouch(boolean waiting) { espTouch = waiting; }

    /** "esptouch:<ssid>\n<bssid>\n<password>\n": the waiting robot learns the Wi-Fi and answers "esptouch:<mac>,<ip>". */
    private void espTouchReceived(DatagramSocket s, String text, SocketAddress from) throws IOException {
        String[] w = text.substring("esptouch:".length()).split("\n", -1);
        if (espTouch && w.length >= 3) {
            lastApSsid = w[0];
            lastApPassword = w[2];
            send(s, "esptouch:18fe34000201,127.0.0.1", from);
        }
    }

    /** Opens the UDP ports (on 0.0.0.0, so x.x.x.255 broadcasts arrive), the access point's HTTP port and the clock. */
    public synchronized void start() throws IOException {
        if (ticker != null) {
            return;
        }
        for (int port : new int[] {12003, 12002, 10684, 10069, 18266}) {
            listen(port);
        }
        apServer = HttpServer.create(new InetSocketAddress(apAddress, apPort), 0);
        apServer.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String q = ex.getRequestURI().getRawQuery();
                for (String kv : q == null ? new String[0] : q.split("&")) {
                    String[] p = kv.split("=", 2);
                    String v = p.length < 2 ? "" : URLDecoder.decode(p[1], "UTF-8");
                    if (p[0].equals("SSID")) lastApSsid = v;
                    if (p[0].equals("PSW")) lastApPassword = v;
                }
                byte[] b = "{\"result\":\"0\"}".getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json");
                ex.sendResponseHeaders(200, b.length);
                OutputStream out = ex.getResponseBody();
                out.write(b);
                out.close();
            }
        });
        apServer.start();
        ticker = exec.scheduleAtFixedRate(new Runnable() {
            public void run() {
                tick();
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    public synchronized void stop() {
        if (ticker != null) {
            ticker.cancel(false);
            ticker = null;
        }
        for (DatagramSocket s : sockets) {
            s.close();
        }
        sockets.clear();
        if (apServer != null) {
            apServer.stop(0);
            apServer = null;
        }
    }

    // ---- frames: AA 55 A5 5A, checksum LE (0x10000 - sum of the other bytes), type LE, payload length LE, 01 00, payload ----

    static byte[] frame(int type, byte[] payload) {
        byte[] f = new byte[12 + payload.length];
        byte[] head = {(byte) 0xAA, 0x55, (byte) 0xA5, 0x5A, 0, 0, (byte) type, (byte) (type >> 8),
                (byte) payload.length, (byte) (payload.length >> 8), 1, 0};
        System.arraycopy(head, 0, f, 0, 12);
        System.arraycopy(payload, 0, f, 12, payload.length);
        int sum = checksum(f);
        f[4] = (byte) sum;
        f[5] = (byte) (sum >> 8);
        return f;
    }

    static int checksum(byte[] f) {
        int sum = 0;
        for (int i = 0; i < f.length; i++) {
            sum += i == 4 || i == 5 ? 0 : f[i] & 0xFF;
        }
        return (0x10000 - sum) & 0xFFFF;
    }

    /** The payload of a well-formed frame, or null. */
    static byte[] payload(byte[] f) {
        if (f == null || f.length < 12 || (f[0] & 0xFF) != 0xAA || f[1] != 0x55 || (f[2] & 0xFF) != 0xA5 || f[3] != 0x5A
                || ((f[8] & 0xFF) | (f[9] & 0xFF) << 8) != f.length - 12 || ((f[4] & 0xFF) | (f[5] & 0xFF) << 8) != checksum(f)) {
            return null;
        }
        return Arrays.copyOfRange(f, 12, f.length);
    }

    static int type(byte[] f) { return (f[6] & 0xFF) | (f[7] & 0xFF) << 8; }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x & 0xFF));
        }
        return sb.toString();
    }

    static byte[] unhex(String s) {
        if (s == null || s.length() % 2 != 0 || !s.matches("[0-9A-Fa-f]*")) {
            return null;
        }
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /** Status report payload: state, mode, fan, move, area, brush, battery, voice, 3 fault bytes, sleep, speed. */
    static byte[] statusPayload(Robot r) {
        return new byte[] {(byte) r.state, (byte) r.mode, (byte) r.fan, (byte) r.move, (byte) r.area, (byte) r.brush,
                (byte) r.battery, (byte) r.voice, (byte) (r.faults >> 16), (byte) (r.faults >> 8), (byte) r.faults,
                (byte) r.sleep, (byte) r.speed};
    }

    /** 0x07D3 payload: 7 big-endian u16, Sunday first (bit15 active, bit14 repeat, bits13-6 hour, bits5-0 minute). */
    static byte[] schedulePayload(int[] week) {
        byte[] p = new byte[14];
        for (int d = 0; d < 7; d++) {
            p[2 * d] = (byte) (week[d] >> 8);
            p[2 * d + 1] = (byte) week[d];
        }
        return p;
    }

    /** Applies a 0x07D1 payload: [74 0C 0C hour min sec mask] sets, [0F x6, mask] cancels; mask 02 Monday .. 40 Saturday, 80 Sunday. */
    static void applySchedule(int[] week, byte[] p) {
        if (p.length < 7) {
            return;
        }
        boolean cancel = true;
        for (int i = 0; i < 6; i++) {
            cancel &= p[i] == 0x0F;
        }
        int mask = p[6] & 0xFF;
        for (int d = 0; d < 7; d++) {
            if ((mask & (d == 0 ? 0x80 : 1 << d)) != 0) {
                week[d] = cancel ? 0 : 0x8000 | ((mask & 1) != 0 ? 0x4000 : 0) | (p[3] & 0xFF) << 6 | (p[4] & 0x3F);
            }
        }
    }

    /** Grid cell (x, y) of the k-th step of the path: rows from the bottom up, alternating direction. */
    static int[] pathCell(int k) {
        int row = k / ROW, col = k % ROW;
        return new int[] {row % 2 == 0 ? LO + 1 + col : HI - 1 - col, HI - 1 - row};
    }

    /** Map form 0: 0, 8 header bytes, then 2500 bytes (100x100 cells at 2 bits: 01 cleaned, 10 wall) run-length coded. */
    static byte[] gridMap(int progress) {
        byte[] cells = new byte[2500];
        for (int i = LO; i <= HI; i++) {
            setCell(cells, i, LO, 2);
            setCell(cells, i, HI, 2);
            setCell(cells, LO, i, 2);
            setCell(cells, HI, i, 2);
        }
        for (int k = 0; k < progress; k++) {
            int[] c = pathCell(k);
            setCell(cells, c[0], c[1], 1);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {0, 100, 0, 100, 0, 0, 0, 0, 0}, 0, 9);
        for (int i = 0, n; i < cells.length; i += n) {
            for (n = 1; i + n < cells.length && cells[i + n] == cells[i]; n++) {
            }
            // bytes C0..FF are repeat prefixes (6 bits each); no cell is 11, so data bytes stay below C0
            if (n >= 64) out.write(0xC0 | n >> 6);
            if (n > 1) out.write(0xC0 | n & 0x3F);
            out.write(cells[i]);
        }
        return out.toByteArray();
    }

    static void setCell(byte[] cells, int x, int y, int v) {
        int i = y * 25 + x / 4, shift = 6 - 2 * (x % 4);
        cells[i] = (byte) (cells[i] & ~(3 << shift) | v << shift);
    }

    /** Map form 1: 1, cleaned area in m2, 0, 0, then (x, y) of the start, each turn of the track, and the robot last. */
    static byte[] trackMap(int progress) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {1, (byte) Math.min(progress / 12, 127), 0, 0}, 0, 4);
        int last = Math.max(progress, 1) - 1;
        List<Integer> steps = new ArrayList<Integer>(Arrays.asList(0));
        for (int end = ROW - 1; end < last; end += ROW) {
            steps.add(end);
            if (end + 1 < last) steps.add(end + 1);
        }
        if (last != 0) steps.add(last);
        for (int k : steps) {
            int[] c = pathCell(k);
            out.write(c[0]);
            out.write(c[1]);
        }
        return out.toByteArray();
    }

    // ---- behaviour (called with the lock held) ----

    /** Acts on one frame. The app sends most commands both through the cloud and to the LAN address: act once. */
    private boolean handleFrame(Robot r, String rtu, boolean lan) {
        rtu = rtu == null ? null : rtu.trim().toUpperCase();
        byte[] f = unhex(rtu), p = payload(f);
        long now = System.currentTimeMillis();
        if (r == null || !r.online || p == null) {
            return false;
        }
        if (rtu.equals(r.lastRtu) && now - r.lastRtuTime < 1500 && r.lastFromLan != lan) {
            return true;
        }
        r.lastRtu = rtu;
        r.lastRtuTime = now;
        r.lastFromLan = lan;
        lastTouched = r.serial;
        switch (type(f)) {
            case 0x09E1: // status query
                pushStatus(r);
                break;
            case 0x09E2:
                control(r, p);
                pushStatus(r);
                break;
            case 0x07D1: // set or cancel, answered with the table as the app waits for it
                applySchedule(r.week, p);
                push(r, frame(0x07D3, schedulePayload(r.week)));
                break;
            case 0x07D2:
                push(r, frame(0x07D3, schedulePayload(r.week)));
                break;
            case 0x0201:
                pushRaw(r, gridMap(r.progress));
                pushRaw(r, trackMap(r.progress));
                break;
            default: // 0x07D4 set clock and anything else: accepted, nothing to answer
                break;
        }
        return true;
    }

    /** Control payload: [0] 1 dock, 2 clean, 3 pause/fan/manual, 4 settings; [1] mode; [2] fan; [3] move; [4] area; [5] voice; [8] speed. */
    private void control(Robot r, byte[] p) {
        if (p.length < 6) {
            return;
        }
        if (p[3] != 0) { // direction pad, whatever the leading byte
            r.move = p[3] == 5 ? 0 : p[3];
        } else if (p[0] == 1 && r.state != 5 && r.state != 6) {
            setState(r, 4);
        } else if (p[0] == 2) {
            r.mode = p[1] != 0 ? p[1] : r.mode;
            r.area = p[4] != 0 ? p[4] : r.area;
            if (r.faults == 0) {
                r.progress = r.state == 1 || r.state == 2 ? r.progress : 0;
                r.move = 0;
                setState(r, 1);
            }
        } else if (p[0] == 3 && p[2] != 0) {
            r.fan = p[2];
        } else if (p[0] == 3 && (r.state == 1 || r.state == 4)) {
            setState(r, 2);
        } else if (p[0] == 4) {
            r.voice = p[5] != 0 ? p[5] : r.voice;
            r.speed = p.length >= 9 && p[8] != 0 ? p[8] & 0xFF : r.speed;
        }
    }

    private static void setState(Robot r, int state) {
        if (r.state != state) {
            r.state = state;
            r.timer = 0;
        }
    }

    /** Once a second: working robots clean 2 cells and lose 1% every 15 s, docking ones arrive after 5 s, charging ones gain 1% every 2 s. */
    private synchronized void tick() {
        for (Robot r : robots.values()) {
            int state = r.state, battery = r.battery;
            int target = r.area == 1 ? 600 : r.area == 2 ? 960 : CELLS;
            r.timer++;
            if (r.state == 1) {
                r.progress = Math.min(r.progress + 2, target);
                r.battery -= r.timer % 15 == 0 ? 1 : 0;
                if (r.progress >= target) {
                    setState(r, 3);
                } else if (r.battery <= 10) {
                    setState(r, 4);
                }
            } else if ((r.state == 3 || r.state == 4) && r.timer >= 5) {
                setState(r, r.state == 3 ? 4 : r.battery >= 100 ? 6 : 5);
            } else if (r.state == 5 && r.timer % 2 == 0) {
                r.battery = Math.min(100, r.battery + 1);
                if (r.battery == 100) setState(r, 6);
            }
            if (state != r.state || battery != r.battery) {
                pushStatus(r);
            }
        }
    }

    private void pushStatus(Robot r) {
        push(r, frame(0x09E3, statusPayload(r)));
    }

    /** A frame goes up as text with the robot's NAME, TYPE, WIFIVER, MCUVER and UID (all read by the app, none may be missing). */
    private void push(Robot r, byte[] frame) {
        String text = "<TRANSIT_INFO><NAME>" + r.name + "</NAME><TYPE>" + r.type + "</TYPE><WIFIVER>" + r.wifi
                + "</WIFIVER><MCUVER>" + r.mcu + "</MCUVER><UID>" + r.uid + "</UID><RTU>" + hex(frame) + "</RTU></TRANSIT_INFO>";
        pushRaw(r, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Uplink calls run on the robots' own thread, never while this object's lock is held. */
    private void pushRaw(Robot r, final byte[] body) {
        final String serial = r.serial;
        if (r.online) {
            exec.execute(new Runnable() {
                public void run() {
                    uplink.fromRobot(serial, body);
                }
            });
        }
    }

    private Robot newRobot(String serial, String name, String type, String account) {
        Robot r = new Robot();
        r.serial = serial != null ? serial : String.format("018019%012d", nextSerial++);
        r.name = name;
        r.type = type;
        r.account = account;
        r.uid = type.toLowerCase().contains("camera") ? "SIMCAM" + r.serial.substring(4) : "";
        r.wifi = type.toLowerCase().contains("camera") ? "HR_150_V1.0.0" : "HR_200_V1.0.3";
        r.mcu = "HR_200_M1.0.3";
        r.ip = "127.0.0.1";
        r.battery = 100;
        r.state = 6;
        robots.put(r.serial, r);
        return r;
    }

    // ---- LAN ----

    private void listen(final int port) throws IOException {
        final DatagramSocket s = new DatagramSocket(new InetSocketAddress("0.0.0.0", port));
        sockets.add(s);
        Thread t = new Thread(new Runnable() {
            public void run() {
                byte[] buf = new byte[65536];
                while (!s.isClosed()) {
                    try {
                        DatagramPacket d = new DatagramPacket(buf, buf.length);
                        s.receive(d);
                        onDatagram(s, port, Arrays.copyOf(d.getData(), d.getLength()), d.getSocketAddress());
                    } catch (Exception e) {
                        if (!s.isClosed()) e.printStackTrace();
                    }
                }
            }
        }, "robots-udp-" + port);
        t.setDaemon(true);
        t.start();
    }

    private void onDatagram(DatagramSocket s, int port, byte[] data, SocketAddress from) throws Exception {
        String text = new String(data, StandardCharsets.UTF_8);
        if (port == 12003) {
            for (String reply : discovery(text)) {
                send(s, reply, from);
            }
            return;
        } else if (port == 12002) {
            firmware(s, text.trim(), from);
            return;
        } else if (port == 18266) {
            if (text.startsWith("esptouch:")) espTouchReceived(s, text, from);
            return;
        }
        Message m = ProtocolXmlTool.parseToMessage(new ByteArrayInputStream(data));
        String type = m.getHead().getMsgType();
        if (port == 10684 && "MSG_TRANSIT_SHAS_REQ".equals(type) && m.getBody("BODY") != null) {
            // the same transit message as through the cloud; answered like the cloud does, head echoed
            String transit = new String(Base64Util.decode(m.getBody("BODY").getText().trim()), StandardCharsets.UTF_8);
            boolean done;
            synchronized (this) {
                done = handleFrame(robots.get(m.getHead().getTo()), tag(transit, "RTU"), true);
            }
            if (done) {
                send(s, xml(reply("MSG_TRANSIT_SHAS_RSP", m.getHead().getMsgSeq(), m.getHead().getFrom(), m.getHead().getTo(), "OK+")), from);
            }
        } else if (port == 10069 && "MSG_DEV_CONFIG_REQ".equals(type) && m.getBody("CONFIG_LIST") != null) {
            configure(s, m, from);
        }
    }

    /** "id:<account> <password> <port>\n" -> "id:<serial>//<ip>" for each online robot of that account. */
    synchronized List<String> discovery(String text) {
        List<String> replies = new ArrayList<String>();
        String account = text.startsWith("id:") ? text.substring(3).trim().split("\\s+")[0] : null;
        List<Robot> all = new ArrayList<Robot>(robots.values());
        int k = rotation++; // each call starts one further on, so each robot gets to answer first
        for (int i = 0; i < all.size(); i++) {
            Robot r = all.get((k + i) % all.size());
            if (r.online && r.account.equals(account)) {
                replies.add("id:" + r.serial + "//" + r.ip);
            }
        }
        return replies;
    }

    /**
     * "version:?", "version:[id],?", "version_mcu:[id],?", "version_camera:[id],?" -> "<kind>:<ver>,<id>//<ip>"
     * (without an id every online robot answers, the one last spoken to first); "upgrade:<url>",
     * "upgrade_mcu:[id],<url>", "upgrade_camera:[id],<url>" -> the robot (named, else the last spoken to)
     * fetches url and answers "<kind>:OK" (its version becomes the file name less .mcu/.cam) or
     * "<kind>:FAIL"; the MCU first sends two "upgrade_mcu:process" lines, as the app collects three answers.
     */
    private void firmware(final DatagramSocket s, String text, final SocketAddress from) throws IOException {
        final String kind = text.substring(0, Math.max(text.indexOf(':'), 0));
        int lb = text.indexOf('['), rb = text.indexOf(']');
        String id = lb >= 0 && rb > lb ? text.substring(lb + 1, rb) : null;
        List<String> replies = new ArrayList<String>();
        final Robot target;
        synchronized (this) {
            lastTouched = id != null ? id : lastTouched;
            target = robots.get(lastTouched);
            List<Robot> list = new ArrayList<Robot>(robots.values());
            if (target != null) {
                list.remove(target);
                list.add(0, target);
            }
            for (Robot r : kind.startsWith("version") ? list : new ArrayList<Robot>()) {
                if (r.online && (id == null || r == target)) {
                    replies.add(kind + ":" + (kind.equals("version_mcu") ? r.mcu : r.wifi) + "," + r.serial + "//" + r.ip);
                }
            }
        }
        for (String reply : replies) {
            send(s, reply, from);
        }
        final int http = text.indexOf("http://");
        if (!kind.startsWith("upgrade") || http < 0 || target == null || !online(target.serial)) {
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                String url = text.substring(http).trim();
                boolean ok = download(url), mcu = kind.equals("upgrade_mcu");
                try {
                    for (int i = 1; mcu && i <= 2; i++) {
                        send(s, kind + ":process " + (ok ? 50 * i : 0) + "%", from);
                    }
                    if (ok) {
                        String version = URLDecoder.decode(url.substring(url.lastIndexOf('/') + 1), "UTF-8").replaceAll("\\.(mcu|cam)$", "");
                        synchronized (Robots.this) {
                            target.mcu = mcu ? version : target.mcu;
                            target.wifi = mcu ? target.wifi : version;
                            pushStatus(target);
                        }
                    }
                    send(s, kind + (ok ? ":OK" : ":FAIL"), from);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, "robots-upgrade").start();
    }

    /** True when the URL answers 200 with a non-empty body. */
    static boolean download(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(30000);
            long n = 0;
            if (c.getResponseCode() == 200) {
                InputStream in = c.getInputStream();
                byte[] buf = new byte[8192];
                for (int k; (k = in.read(buf)) > 0; n += k) {
                }
                in.close();
            }
            c.disconnect();
            return n > 0;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * MSG_DEV_CONFIG_REQ (CONFIG_LIST{SERVER_INFO Addr Port Account Password; name; type "TP:"+model}) ->
     * MSG_DEV_CONFIG_RSP (same MsgSeq, RESULT Value "OK"); the new robot joins the account (Binder) and
     * comes online; a second later MSG_DEV_NOTIFY_REQ (LOGIN_RET ErrorCode "0", DEVICE_ID serial).
     * The app repeats the request: a repeat of the last one gets the same robot.
     */
    private void configure(final DatagramSocket s, Message m, final SocketAddress from) throws IOException {
        String account = "", name = "", type = "";
        for (Body b : m.getBody("CONFIG_LIST").getChildren()) {
            String t = b.getText() == null ? "" : b.getText().trim();
            if (b.getName().equalsIgnoreCase("SERVER_INFO") && b.getAttribute("Account") != null) account = b.getAttribute("Account");
            if (b.getName().equalsIgnoreCase("name")) name = t;
            if (b.getName().equalsIgnoreCase("type")) type = t.replaceFirst("^TP:", "");
        }
        final String serial;
        final int seq;
        synchronized (this) {
            String key = account + "\n" + name + "\n" + type;
            if (!key.equals(lastConfigKey)) {
                lastConfigKey = key;
                // a camera model is the camera the camera SDK stand-in's LAN search finds: its serial ends as that UID
                String uid = System.getProperty("camera.uid", "CAMERA000000000001");
                Robot r = newRobot(type.contains("camera") ? "018019" + uid.substring(uid.length() - 12) : null, name, type, account);
                r.uid = type.contains("camera") ? uid : r.uid;
                lastConfigSerial = r.serial;
                final Binder b = binder;
                final String acc = account, ser = lastConfigSerial;
                exec.execute(new Runnable() {
                    public void run() {
                        if (b != null) b.bound(acc, ser);
                    }
                });
                setOnline(lastConfigSerial, true);
            }
            serial = lastConfigSerial;
            seq = notifySeq++;
        }
        send(s, xml(reply("MSG_DEV_CONFIG_RSP", m.getHead().getMsgSeq(), serial, m.getHead().getFrom(), "OK")), from);
        exec.schedule(new Runnable() {
            public void run() {
                Message n = reply("MSG_DEV_NOTIFY_REQ", String.valueOf(seq), serial, "000000000000000000", null);
                Body login = new Body();
                login.setName("LOGIN_RET");
                login.setAttribute("ErrorCode", "0");
                Body dev = new Body();
                dev.setName("DEVICE_ID");
                dev.setText(serial);
                n.getBodies().addAll(Arrays.asList(login, dev));
                try {
                    send(s, xml(n), from);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, 1, TimeUnit.SECONDS);
    }

    /** A message head, with RESULT Value=value ErrorCode="0" when value is given. */
    private static Message reply(String type, String seq, String from, String to, String value) {
        Message m = CloudStandIn.message(type, seq, from, to);
        if (value != null) {
            Body b = new Body();
            b.setName("RESULT");
            b.setAttribute("Value", value);
            b.setAttribute("ErrorCode", "0");
            m.getBodies().add(b);
        }
        return m;
    }

    private static String xml(Message m) { return ProtocolXmlTool.renderToXml(m) + "\r\n\r\n"; }

    private static void send(DatagramSocket s, String text, SocketAddress to) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        s.send(new DatagramPacket(b, b.length, to));
    }

    static String tag(String text, String name) {
        int a = text == null ? -1 : text.indexOf("<" + name + ">");
        int b = a < 0 ? -1 : text.indexOf("</" + name + ">", a);
        return b < 0 ? null : text.substring(a + name.length() + 2, b);
    }
}
