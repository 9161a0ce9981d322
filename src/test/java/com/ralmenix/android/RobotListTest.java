package com.ralmenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.ralmenix.android.Util.StringUtils;
import com.ralmenix.android.constant.Global;
import com.ralmenix.android.roomba.R;

import org.junit.Before;
import org.junit.Test;

import phone.Phone;

public class RobotListTest extends AppTest {
    private static final String LIVING_ROOM = "018019000000000101", BEDROOM = "018019000000000102";
    @Before
    public void setUp() {
        login("demo", "Living room");
    }

    /**
     * Returns the text of the view found by id; for example "tv_roomba_state#2" reads the second
     * row's state.
     */
    private String text(String id) {
        return ((TextView) phone.find(id)).getText().toString();
    }

    @Test
    public void listShowsEachRobotsStateAndBatteryAndPullToRefreshQueriesThemAgain() {
        String charged = StringUtils.getString(R.string.working_state_charge_finish);
        String offline = StringUtils.getString(R.string.connect_fail);
        // Waiting for the level-4 battery icon (80 %) means the first status answers have arrived
        // before the state texts are read.
        assertTrue(phone.waitFor("image_power ImageView @ic_power_4", 15000)); // 80 %
        assertEquals(charged, text("tv_roomba_state#1"));
        assertEquals("RB-600", text("tv_roomba_type#1"));
        assertEquals(offline, text("tv_roomba_state#2"));

        standIns.cloud.robots().setOnline(LIVING_ROOM, false);
        standIns.cloud.robots().setOnline(BEDROOM, true);
        // The online states are swapped; the 2 s wait lets the list's first query end, so the pull
        // starts a new one.
        phone.waitMs(2000); // the list's own first query ends 1.5 s after its answers
        phone.pull("listview_roomba");
        // RB-811 appears only once the bedroom robot answers; the header's normal hint then shows
        // the refresh is over, and the second robot's LAN address comes from LAN discovery.
        assertTrue(phone.waitFor("RB-811", 15000));
        assertEquals(offline, text("tv_roomba_state#1"));
        assertEquals(charged, text("tv_roomba_state#2"));
        assertTrue(phone.waitFor(StringUtils.getString(R.string.xlistview_header_hint_normal), 5000));
        assertEquals("127.0.0.1", Global.mRobotList.get(1).getLanIP()); // found by the LAN discovery
    }

    @Test
    public void unbindDropsTheSelectedRobotFromTheAccount() throws Exception {
        // Delete with no robot selected only gives the select-device toast.
        phone.tap("btn_show_delete");
        phone.tap("btn_delete");
        assertTrue(phone.screen().contains("toast: " + StringUtils.getString(R.string.select_device)));

        phone.tap("rb_select#2");
        phone.tap("btn_delete");
        assertTrue(phone.waitFor("btn_show_delete", 15000));
        assertFalse(phone.screen().contains("Bedroom"));
        assertTrue(phone.screen().contains("Living room"));

        // A new launch and login show that the unbind was done on the server, not only in the
        // shown list.
        phone.close();
        phone = new Phone().launch();
        login("demo", "Living room");
        assertFalse(phone.screen().contains("Bedroom"));
    }
}
