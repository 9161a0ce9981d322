package com.ralmenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.ralmenix.android.Util.StringUtils;
import com.ralmenix.android.roomba.R;

import org.junit.Before;
import org.junit.Test;

import standin.Robots;

public class RobotScreenTest extends AppTest {
    static final String LIVING = "018019000000000101", BEDROOM = "018019000000000102";
    private Robots robots;

    @Before
    public void setUp() {
        robots = standIns.cloud.robots();
    }

    /** Logs in and opens the robot in the list's row; the firmware reminder is off for it, as its setting reads. */
    private void open(String serial, String row) {
        if (phone.screen().contains("btn_login")) {
            login("demo", "Living room");
        }
        // The value is committed before the tap so that the robot screen can read it as it opens.
        phone.app.getSharedPreferences(serial, Context.MODE_PRIVATE).edit().putBoolean("remind", true).commit();
        phone.tap(row);
        assertTrue(phone.screen(), phone.waitFor("activity: MainActivity", 5000));
    }

    /** Waits for the state text, then for the "Sending command" dialog to go, as a user would. */
    private boolean waitState(String text) {
        boolean shown = phone.waitFor("tv_roomba_state TextView \"" + text + "\"", 8000);
        // Polls up to 100 times, 50 ms apart, about 5 s, while any dialog is on screen; the result
        // tells only whether the state text appeared.
        for (int i = 0; i < 100 && phone.screen().contains("dialog:"); i++) {
            phone.waitMs(50);
        }
        return shown;
    }

    @Test
    public void openingARobotShowsItsHeaderAndHomeAndItsFaults() {
        open(LIVING, "tv_roomba_name");
        String screen = phone.screen();
        assertTrue(screen, screen.contains("tv_roomba_name TextView \"Living room\""));
        assertTrue(screen, screen.contains("btn_stop Button"));
        assertTrue(screen, !screen.contains("seekbar_water_tank"));
        assertEquals(R.drawable.ic_power_4, shadowOf(phone.find("image_roomba_power").getBackground()).getCreatedFromResId());
        robots.setFault(LIVING, 0x800000);
        assertTrue(phone.waitFor("tv_message TextView \"" + StringUtils.getString(R.string.fault_message_0) + "\"", 5000));
        assertTrue(waitState(StringUtils.getString(R.string.working_state_trouble)));
    }

    @Test
    public void homeControlsDriveTheRobotAndItsReportsShowOnHomeAndTheList() {
        open(LIVING, "tv_roomba_name");
        // btn_stop switches between cleaning and paused; choosing edge mode starts cleaning again
        // and sets status byte 1 to 3.
        phone.tap("btn_stop");
        assertTrue(waitState("Cleaning"));
        phone.tap("btn_stop");
        assertTrue(waitState("Paused"));
        phone.tap("btn_home_model");
        phone.tap("tv_edge");
        assertTrue(waitState("Cleaning"));
        assertTrue(phone.screen().contains("btn_home_model Button \"Edge\""));
        assertEquals(3, robots.status(LIVING)[1]);
        phone.tap("btn_home_power");
        assertTrue(waitState("Returning to dock"));
        // Each tap on btn_top switches status byte 3 between 1 and 0; the 500 ms pause lets the
        // command arrive.
        phone.tap("btn_top");
        phone.waitMs(500);
        assertEquals(1, robots.status(LIVING)[3]);
        phone.tap("btn_top");
        phone.waitMs(500);
        assertEquals(0, robots.status(LIVING)[3]);
        // Back returns to the list, whose row must then show the charging state reported after
        // docking.
        phone.back();
        assertTrue(phone.waitFor("activity: StartActivity", 3000));
        assertTrue(phone.waitFor("tv_roomba_state TextView \"Charging\"", 8000));
    }

    /**
     * Counts live threads named "jokoin-client-reader"; if the count grew across commands, LAN
     * clients would be left open.
     */
    private static int udpReaders() {
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            n += t.getName().equals("jokoin-client-reader") && t.isAlive() ? 1 : 0;
        }
        return n;
    }

    @Test
    public void commandsSentOverTheLanLeaveNoClientOpen() {
        open(LIVING, "tv_roomba_name");
        phone.waitMs(1000);
        // The baseline is taken after a 1 s settle, so clients opened while the screen loads are
        // already counted.
        int readers = udpReaders();
        phone.tap("btn_stop");
        assertTrue(waitState("Cleaning"));
        phone.tap("btn_stop");
        assertTrue(waitState("Paused"));
        phone.waitMs(500);
        assertEquals(readers, udpReaders());
    }

    @Test
    public void waterTankBarSetsTheFlowOnAModelThatHasOne() {
        // Bedroom starts offline, so it is brought online first; its model shows the tank bar at
        // 50, and holding the bar must reach the robot's byte 12 and leave the bar at 0.
        robots.setOnline(BEDROOM, true);
        open(BEDROOM, "tv_roomba_name#2");
        assertTrue(phone.screen().contains("seekbar_water_tank SeekBar progress=50"));
        phone.hold("seekbar_water_tank", 100);
        phone.waitMs(1000);
        assertEquals(0x3C, robots.status(BEDROOM)[12]);
        assertEquals(0, ((SeekBar) phone.find("seekbar_water_tank")).getProgress());
    }

    @Test
    public void robotGoingOfflineOrTheNetworkDroppingClosesTheRobotScreen() {
        open(LIVING, "tv_roomba_name");
        robots.setOnline(LIVING, false);
        assertTrue(phone.waitFor("toast: " + StringUtils.getString(R.string.online), 5000));
        assertTrue(phone.screen().contains("activity: StartActivity"));

        robots.setOnline(LIVING, true);
        phone.waitMs(500);
        open(LIVING, "tv_roomba_name");
        // The shadow clears the active network and a connectivity broadcast tells the app, which
        // must show the network toast and go back to the list.
        shadowOf((ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        phone.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(phone.waitFor("toast: " + StringUtils.getString(R.string.net_state), 3000));
        assertTrue(phone.screen().contains("activity: StartActivity"));
    }

    @Test
    public void aCancelledPressOnADirectionStopsTheRobot() {
        open(LIVING, "tv_roomba_name");
        // A long tap on the settings tab opens manual drive; raw touch events let the press end
        // with CANCEL instead of UP, which must still stop the robot.
        phone.longTap("amuserment_layout");
        View top = phone.find("btn_top");
        long t = SystemClock.uptimeMillis();
        top.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        phone.waitMs(500);
        assertEquals(1, robots.status(LIVING)[3]);
        top.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        phone.waitMs(500);
        assertEquals(0, robots.status(LIVING)[3]);
    }

    @Test
    public void longPressOnTheSettingsTabOpensManualDriveWhoseButtonsReachTheRobot() throws Exception {
        open(LIVING, "tv_roomba_name");
        phone.longTap("amuserment_layout");
        assertTrue(phone.screen().contains("btn_stop Button \"Fan\""));
        // hold blocks the test thread, so a second thread reads status byte 3 every 20 ms, up to
        // 100 times, to catch the movement before the release resets it.
        final int[] moved = {0};
        Thread watch = new Thread(new Runnable() {
            public void run() {
                for (int i = 0; i < 100 && moved[0] == 0; i++) {
                    moved[0] = robots.status(LIVING)[3];
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        watch.start();
        phone.hold("btn_top", 1000);
        watch.join();
        assertEquals(1, moved[0]);
        // After the release byte 3 is 0 again; the manual-drive fan button must set status byte 2
        // to 1 within 2 s.
        phone.waitMs(300);
        assertEquals(0, robots.status(LIVING)[3]);
        phone.tap("btn_stop");
        phone.waitMs(2000);
        assertEquals(1, robots.status(LIVING)[2]);
    }
}
