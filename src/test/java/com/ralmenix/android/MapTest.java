package com.ralmenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ImageButton;

import com.jokoin.client.protocol.Base64Util;
import com.jokoin.client.protocol.Body;
import com.jokoin.client.protocol.Message;
import com.ralmenix.android.constant.Global;
import com.ralmenix.android.roomba.R;
import com.ralmenix.android.roomba.entity.FloatPoint;
import com.ralmenix.android.roomba.receive.DeviceStatusNotifyReq;
import com.ralmenix.android.roomba.widget.MapView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;


public class MapTest extends AppTest {
    private static final String LIVING_ROOM = "018019000000000101";

    /**
     * Logs in only while the login form is showing, and cancels the firmware dialog only if it
     * appears within 3 s, so the helper works both at the start of a test and after coming back
     * from the map.
     */
    private void openRobot() {
        if (phone.screen().contains("btn_login")) {
            login("demo", "Living room");
        }
        phone.tap("tv_roomba_name");
        if (phone.waitFor("dialog_cancel", 3000)) {
            phone.tap("dialog_cancel");
        }
    }

    private void openMap() {
        openRobot();
        phone.tap("map_layout");
    }

    /**
     * The MapView is the first child of the maplayout container; the cast fails if another view
     * comes first.
     */
    private MapView mapView() {
        return (MapView) ((ViewGroup) phone.find("maplayout")).getChildAt(0);
    }

    /**
     * Counts the points of one type; the asserts below use 1 for cleaned cells and 10 for walls.
     */
    private static int cells(List<FloatPoint> points, int type) {
        int n = 0;
        for (FloatPoint p : points) {
            n += p.getType() == type ? 1 : 0;
        }
        return n;
    }

    /**
     * Reads, through Robolectric's shadow, which drawable resource the start/stop button's image
     * was created from.
     */
    private int icon() {
        return shadowOf(((ImageButton) phone.find("map_botcontrol")).getDrawable()).getCreatedFromResId();
    }

    /** Waits until the robot and the app both have the state (robot status byte, the app's text). */
    private boolean bothIn(int state, int text) {
        for (int i = 0; i < 200; i++) {
            if (standIns.cloud.robots().state(LIVING_ROOM) == state
                    && Global.mRobotList.get(0).getWorkingState().equals(phone.app.getString(text))) {
                return true;
            }
            phone.waitMs(50);
        }
        return false;
    }

    @Test
    public void mapShowsCellsTrackAndAreaGrowingWhileTheRobotCleans() {
        openMap();
        phone.tap("map_botcontrol");
        assertTrue(phone.waitFor("map_cleanarea TextView \"1\"", 15000));
        MapView map = mapView();
        // The cleaned-cell count taken at area 1 is the baseline, to show that it grows by the
        // time the area reaches 2.
        int cleaned = cells(map.getPointList(), 1);
        assertEquals(156, cells(map.getPointList(), 10)); // the room's walls
        assertTrue(phone.waitFor("map_cleanarea TextView \"2\"", 15000));
        assertTrue(cells(map.getPointList(), 1) > cleaned);
        Vector<FloatPoint> track = map.getLineList();
        // The last track point is where the robot is now; its cell index is y * 100 + x, for
        // example y 2 and x 72 give 272, and the cell under the robot must be cleaned.
        FloatPoint robot = track.get(track.size() - 1);
        assertEquals(31f, track.get(0).x, 0f); // the start
        assertEquals(68f, track.get(0).y, 0f);
        assertEquals(1, map.getPointList().get((int) robot.y * 100 + (int) robot.x).getType());

        // homeAndBack sends the app to the background and back; the area reaching 3 shows that map
        // updates still arrive afterwards.
        phone.homeAndBack(); // the map keeps coming after the app was away
        assertTrue(phone.waitFor("map_cleanarea TextView \"3\"", 15000));
    }

    @Test
    public void startAndStopFromTheMapReachTheRobotAndTheIconFollows() {
        openMap();
        // The icon shows what the next tap does: fan_run while the robot is idle or paused,
        // fan_stop while it is cleaning; bothIn confirms state 1 after the first tap and state 2
        // after the second.
        assertEquals(R.drawable.ic_fan_run, icon());
        phone.tap("map_botcontrol");
        assertEquals(R.drawable.ic_fan_stop, icon());
        assertTrue(bothIn(1, R.string.working_state_working));
        phone.tap("map_botcontrol");
        assertEquals(R.drawable.ic_fan_run, icon());
        assertTrue(bothIn(2, R.string.working_state_pause));
        assertEquals(R.drawable.ic_fan_run, icon());
    }

    @Test
    public void powerFollowsTheRobotsBattery() {
        openMap();
        assertTrue(phone.screen().contains("map_power TextView \"80\""));
        phone.tap("map_botcontrol");
        assertTrue(phone.waitFor("map_power TextView \"79\"", 20000)); // cleaning takes 1% in 15 s
    }

    @Test
    public void leavingTheRobotLetsItsMapGoFromTheStatusPushes() {
        openMap();
        phone.back();
        // The observer count after one visit is the baseline; a second visit must leave it
        // unchanged, so each map screen removes the observer it added when it is left.
        int observers = DeviceStatusNotifyReq.getInstance(phone.app).countObservers();
        openMap();
        phone.back();
        assertEquals(observers, DeviceStatusNotifyReq.getInstance(phone.app).countObservers());
    }

    @Test
    public void mapDataDecodesRepeatsOverTwoPrefixBytesAndTwoBitCellsFromTheHighBits() {
        // The anonymous observer keeps the last object it is notified with, and cleanList empties
        // the earlier points, so only this message's cells are counted.
        final Object[] seen = new Object[1];
        DeviceStatusNotifyReq req = DeviceStatusNotifyReq.getInstance(phone.app);
        req.addObserver(new Observer() {
            public void update(Observable o, Object data) {
                seen[0] = data;
            }
        });
        req.cleanList();
        // 68 (1 << 6 | 4) empty bytes: rows 0 and 1 and 18 bytes of row 2; then cell x 72 cleaned, x 79 a wall
        Message m = new Message();
        m.getHead().setFrom(LIVING_ROOM);
        // The body holds the raw map bytes as Base64, in the form the robot's status push carries
        // them, and the head names the robot it comes from.
        Body body = new Body();
        body.setName("BODY");
        body.setText(Base64Util.encode(new byte[] {0, 100, 0, 100, 0, 0, 0, 0, 0, (byte) 0xC1, (byte) 0xC4, 0, 0x40, 0x02}));
        m.getBodies().add(body);
        req.onMessageReceived(null, m);
        // Index 272 is 2 * 100 + 72 and 279 is x 79 of the same row; exactly one cleaned cell and
        // one wall prove that no other byte produced a cell.
        List<FloatPoint> points = (List<FloatPoint>) seen[0];
        assertEquals(1, points.get(272).getType());
        assertEquals(72f, points.get(272).x, 0f);
        assertEquals(2f, points.get(272).y, 0f);
        assertEquals(10, points.get(279).getType());
        assertEquals(1, cells(points, 1));
        assertEquals(1, cells(points, 10));
    }

    @Test
    public void aChangeOfStateClearsTheMapOnceAndLaterReportsOfThatStateKeepIt() {
        // Cleaning and then sending the robot home moves it into charging (state 5), which is a
        // change of state; the 300 ms pause lets the one clear that this triggers happen before
        // the map message is injected.
        openRobot();
        phone.tap("btn_stop");
        assertTrue(bothIn(1, R.string.working_state_working));
        phone.tap("btn_home_power");
        assertTrue(bothIn(5, R.string.working_state_charging));
        phone.waitMs(300);
        final Object[] seen = new Object[1];
        DeviceStatusNotifyReq req = DeviceStatusNotifyReq.getInstance(phone.app);
        req.addObserver(new Observer() {
            public void update(Observable o, Object data) {
                // Keeps only ArrayList payloads, so other kinds of notification do not replace the
                // captured map.
                seen[0] = data instanceof ArrayList ? data : seen[0];
            }
        });
        Message m = new Message(); // one cleaned cell, x 72 of row 2
        m.getHead().setFrom(LIVING_ROOM);
        Body body = new Body();
        body.setName("BODY");
        body.setText(Base64Util.encode(new byte[] {0, 100, 0, 100, 0, 0, 0, 0, 0, (byte) 0xC1, (byte) 0xC4, 0, 0x40}));
        m.getBodies().add(body);
        req.onMessageReceived(null, m);
        List<FloatPoint> points = (List<FloatPoint>) seen[0];
        // Within 3 s at least one battery report for the same charging state arrives, and the
        // captured cell 272 must still be cleaned afterwards.
        phone.waitMs(3000); // the charging robot reports its battery every 2 s
        assertEquals(1, points.get(272).getType());
    }
}
