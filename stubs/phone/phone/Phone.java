/*
 * The phone's stand-in: runs the app under Robolectric as Android would (the Application, then the
 * launcher activity of the manifest, the activities it starts and finishes, the bound service),
 * with a Wi-Fi connection whose address is 127.0.0.1, and works its screens by typed commands.
 * The start command (phone.Start) and the tests both drive the app through it.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralmenix.android.Util.SharedPreferenceUtils;
import com.ralmenix.android.roomba.SmartHomeApplication;
import com.ralmenix.android.roomba.service.RolliBotService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class Phone {
    public static final String SSID = "HomeWiFi";
    public static final String BSSID = "12:34:56:78:9a:bc";
    /** The networks in reach: the home one and the access points of a new robot and of a new camera robot. */
    public static final String[] NETWORKS = {SSID, "CLOUDSBOT_0201", "CLEANBOT_0001"};
    /** The robot stand-in's access point (pref "apAddress"; robots.properties ap.address). */
    public static final String AP_ADDRESS = "127.0.0.2";

    public final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
    private final ServiceController<RolliBotService> service;
    /** The last intent that no activity of the app takes (a web page, mail, an install prompt). */
    public Intent outside;

    public Phone() throws IOException {
        // a new phone process: the app's static state starts over
        SmartHomeApplication.setReLogin(false);
        SmartHomeApplication.Offline = false;
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID(SSID);
        shadowOf(wifi).setBSSID(BSSID);
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> scan = new ArrayList<ScanResult>();
        for (String ssid : NETWORKS) {
            scan.add(ShadowScanResult.newInstance(ssid, BSSID, "[WPA2-PSK-CCMP][ESS]", -50, 2412));
        }
        shadowOf(wm).setScanResults(scan);
        WifiConfiguration home = new WifiConfiguration(); // the home network is a saved one
        home.SSID = "\"" + SSID + "\"";
        wm.addNetwork(home);
        SharedPreferenceUtils.setPrefString(app, "apAddress", AP_ADDRESS);
        SmartHomeApplication.ROBOT_AP_ADDRESS = AP_ADDRESS; // the app read its prefs before this setting was made
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        Robolectric.setupContentProvider(MediaStandIn.class, MediaStore.AUTHORITY);
        service = Robolectric.buildService(RolliBotService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RolliBotService.class),
                service.get().onBind(null));
    }

    /** Starts the launcher activity named in the manifest. */
    public Phone launch() {
        app.startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        settle();
        return this;
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Runs the main looper and follows the activities the app starts and finishes. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void settle() {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = false;
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                ComponentName component = next.resolveActivity(app.getPackageManager());
                if (component == null || !component.getPackageName().equals(app.getPackageName())) {
                    outside = next;
                    continue;
                }
                if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                    for (ActivityController<? extends Activity> c : stack) {
                        c.get().finish();
                    }
                }
                if (top() != null && !top().isFinishing()) {
                    stack.get(stack.size() - 1).pause().stop();
                }
                try {
                    Class cls = Class.forName(component.getClassName());
                    stack.add(Robolectric.buildActivity(cls, next).setup());
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                changed = true;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> c = stack.get(i);
                if (c.get().isFinishing() || c.get().isDestroyed()) {
                    boolean wasTop = i == stack.size() - 1;
                    stack.remove(i);
                    if (!c.get().isDestroyed()) {
                        if (wasTop) {
                            c.pause();
                        }
                        c.stop().destroy();
                    }
                    if (wasTop && !stack.isEmpty()) {
                        stack.get(stack.size() - 1).restart().resume();
                    }
                    changed = true;
                }
            }
            if (top() != null && !top().isFinishing()) {
                // the screen turns to the side the top activity asks for
                int side = ((ShadowRotation) Shadow.extract(top())).side;
                if (side != 0 && side != app.getResources().getConfiguration().orientation) {
                    RuntimeEnvironment.setQualifiers(side == Configuration.ORIENTATION_LANDSCAPE ? "+land" : "+port");
                    stack.get(stack.size() - 1).configurationChange();
                    changed = true;
                }
            }
            if (!changed) {
                return;
            }
        }
    }

    /** Lets the app's threads and the main looper run for that long, in real time. */
    public void waitMs(long ms) {
        long now = System.currentTimeMillis();
        long end = now + ms;
        do {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
            long last = now;
            now = System.currentTimeMillis();
            ShadowLooper.idleMainLooper(now - last, java.util.concurrent.TimeUnit.MILLISECONDS);
            settle();
        } while (now < end);
    }

    /** Waits up to timeoutMs until the screen shows the text. */
    public boolean waitFor(String text, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!screen().contains(text)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            waitMs(50);
        }
        return true;
    }

    private Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<View>();
        if (dialog() != null) {
            roots.add(dialog().getWindow().getDecorView());
        }
        if (top() != null) {
            roots.add(top().getWindow().getDecorView());
        }
        return roots;
    }

    private String name(View v) {
        if (v.getId() == View.NO_ID) {
            return null;
        }
        try {
            return app.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void collect(View v, List<View> out) {
        if (!v.isShown()) {
            return;
        }
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** The shown view with that R.id name; "name#2" is the second of that name. */
    public View find(String id) {
        int index = 1;
        if (id.contains("#")) {
            index = Integer.parseInt(id.substring(id.indexOf('#') + 1));
            id = id.substring(0, id.indexOf('#'));
        }
        for (View root : roots()) {
            List<View> views = new ArrayList<View>();
            collect(root, views);
            for (View v : views) {
                if (id.equals(name(v)) && --index == 0) {
                    return v;
                }
            }
        }
        throw new IllegalArgumentException("no shown view " + id);
    }

    /** Taps a view; as with a finger, a view that takes no taps passes it to its parent or list row. */
    public void tap(String id) {
        View v = find(id);
        while (!v.hasOnClickListeners() && !v.isClickable()) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                settle();
                return;
            }
            if (!(v.getParent() instanceof View)) {
                v = find(id);
                break;
            }
            v = (View) v.getParent();
        }
        v.performClick();
        settle();
    }

    /** Joins the Wi-Fi network, as in the phone's Wi-Fi settings, and returns from those to the app. */
    public void wifi(String ssid) {
        shadowOf(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo()).setSSID(ssid);
        if (outside != null && Settings.ACTION_WIFI_SETTINGS.equals(outside.getAction())) {
            shadowOf(top()).receiveResult(outside, Activity.RESULT_CANCELED, null);
            outside = null;
        }
        settle();
    }

    /** Scrolls a list until its row at that position (headers count) shows, as a finger would. */
    public void scroll(String id, int position) {
        ((AdapterView<?>) find(id)).setSelection(position);
        settle();
    }

    public void longTap(String id) {
        find(id).performLongClick();
        settle();
    }

    /** Presses a view for ms milliseconds, as a finger that holds it down. */
    public void hold(String id, long ms) {
        View v = find(id);
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        waitMs(ms);
        t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        settle();
    }

    /** Drags a list down by half the screen from its top and lets go, as a finger pulls it to refresh. */
    public void pull(String id) {
        View v = find(id);
        float x = v.getWidth() / 2f, dy = app.getResources().getDisplayMetrics().heightPixels / 2f;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, 1, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20 * i, android.view.MotionEvent.ACTION_MOVE, x, 1 + dy * i / 10, 0));
        }
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 220, android.view.MotionEvent.ACTION_UP, x, 1 + dy, 0));
        settle();
    }

    /** Taps the n-th link (ClickableSpan) in the text of a view. */
    public void link(String id, int n) {
        TextView v = (TextView) find(id);
        ((Spanned) v.getText()).getSpans(0, v.length(), ClickableSpan.class)[n - 1].onClick(v);
        settle();
    }

    /** A finger swipes leftwards across the view, from its right part off its left edge (as over a list row). */
    public void swipe(String id) {
        View v = find(id);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        int x = at[0] + v.getWidth() * 3 / 4, y = at[1] + v.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        int[][] moves = {{MotionEvent.ACTION_DOWN, x}, {MotionEvent.ACTION_MOVE, x - v.getWidth() / 4},
                {MotionEvent.ACTION_MOVE, at[0] - v.getWidth()}, {MotionEvent.ACTION_UP, at[0] - v.getWidth()}};
        for (int[] m : moves) {
            v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t += 20, m[0], m[1], y, 0));
        }
        settle();
    }

    /** Sets the text of a field; on a NumberPicker, turns its wheel to that number (its listener is told). */
    public void type(String id, String text) {
        View v = find(id);
        if (v instanceof NumberPicker) {
            try {
                java.lang.reflect.Method m = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
                m.setAccessible(true);
                m.invoke(v, Integer.parseInt(text.trim()), true);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        } else {
            ((TextView) v).setText(text);
        }
        settle();
    }

    public void back() {
        if (dialog() != null) {
            dialog().onBackPressed();
        } else if (top() != null) {
            top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        settle();
    }

    /** The home key, then back to the app: the foreground activity stops and comes back. */
    public void homeAndBack() {
        stack.get(stack.size() - 1).pause().stop().restart().resume();
        settle();
    }

    /** Quits the app and stops its service, as Android ends a process. */
    public void close() {
        quit();
        service.destroy();
    }

    /** Ends every activity, as a user who quits the app. */
    public void quit() {
        for (ActivityController<? extends Activity> c : stack) {
            c.get().finish();
        }
        settle();
    }

    /** The foreground activity, its shown views with their R.id names and texts, the dialog and the last toast. */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        sb.append("activity: ").append(top() == null ? "none" : top().getClass().getSimpleName()).append('\n');
        boolean inDialog = dialog() != null;
        for (View root : roots()) {
            if (inDialog) {
                sb.append("dialog: ").append(dialog().getClass().getSimpleName()).append('\n');
                inDialog = false;
            }
            List<View> views = new ArrayList<View>();
            collect(root, views);
            for (View v : views) {
                String name = name(v);
                String text = v instanceof TextView ? ((TextView) v).getText().toString() : null;
                if (name == null && (text == null || text.isEmpty())) {
                    continue;
                }
                sb.append("  ").append(name == null ? "-" : name).append(' ').append(v.getClass().getSimpleName());
                if (text != null) {
                    sb.append(" \"").append(text.replace("\n", "\\n")).append('"');
                }
                if (v instanceof CompoundButton) {
                    sb.append(((CompoundButton) v).isChecked() ? " [checked]" : " [ ]");
                }
                if (v instanceof ImageView && ((ImageView) v).getDrawable() != null
                        && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() > 0) {
                    sb.append(" @").append(app.getResources().getResourceEntryName(shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId()));
                }
                if (v instanceof ProgressBar) {
                    sb.append(" progress=").append(((ProgressBar) v).getProgress());
                }
                sb.append('\n');
            }
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            sb.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        if (outside != null) {
            sb.append("outside intent: ").append(outside).append('\n');
        }
        return sb.toString();
    }

    /** Reads commands: screen, tap ID, longtap ID, hold ID MS, pull ID, link ID N, swipe ID, type ID TEXT, scroll ID N, wifi SSID, home, back, wait MS, quit. */
    public void console(InputStream input, PrintStream out) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(input, "UTF-8"));
        out.println("ready: screen | tap ID | longtap ID | hold ID MS | pull ID | link ID N | swipe ID | type ID TEXT | scroll ID N | wifi SSID | home | back | wait MS | quit");
        String line;
        while ((line = in.readLine()) != null) {
            String[] w = line.trim().split(" ", 3);
            try {
                if (w[0].equals("screen")) {
                    out.print(screen());
                } else if (w[0].equals("tap")) {
                    tap(w[1]);
                } else if (w[0].equals("scroll")) {
                    scroll(w[1], Integer.parseInt(w[2]));
                } else if (w[0].equals("wifi")) {
                    wifi(w[1]);
                } else if (w[0].equals("longtap")) {
                    longTap(w[1]);
                } else if (w[0].equals("hold")) {
                    hold(w[1], Long.parseLong(w[2]));
                } else if (w[0].equals("pull")) {
                    pull(w[1]);
                } else if (w[0].equals("link")) {
                    link(w[1], Integer.parseInt(w[2]));
                } else if (w[0].equals("swipe")) {
                    swipe(w[1]);
                } else if (w[0].equals("type")) {
                    type(w[1], w.length > 2 ? w[2] : "");
                } else if (w[0].equals("home")) {
                    homeAndBack();
                } else if (w[0].equals("back")) {
                    back();
                } else if (w[0].equals("wait")) {
                    waitMs(Long.parseLong(w[1]));
                } else if (w[0].equals("quit")) {
                    quit();
                    return;
                } else if (!w[0].isEmpty()) {
                    out.println("unknown command: " + w[0]);
                }
            } catch (RuntimeException e) {
                out.println("error: " + e);
            }
            out.flush();
        }
    }
}
