/*
 * Robolectric tests of the schedule tab and of WeekTimeCalu's report decoding.
 * addMondayAndWednesday logs in, opens "Living room", dismisses an optional dialog and adds 08:30
 * on two days. list() reduces the screen dump to the tv_appoint_ lines, so row text and order can
 * be compared. Most tests then check both the rows and standIns.cloud.robots().schedule(ROBOT),
 * which holds seven ints with Sunday at index 0.
 */
package com.ralmenix.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ralmenix.android.Util.WeekTimeCalu;
import com.ralmenix.android.roomba.entity.WeekTimeInfo;

import org.junit.Test;


public class AppointmentTest extends AppTest {
    private static final String ROBOT = "018019000000000101";
    // the robot's table, Sunday first: bit15 active, bit14 repeat, bits 13-6 hour, bits 5-0 minute
    private static final int MON_0830 = 0xC000 | 8 << 6 | 30, MON_0915 = 0xC000 | 9 << 6 | 15;

    /** Logs in, opens "Living room", its schedule tab, and adds Monday and Wednesday at 08:30. */
    private void addMondayAndWednesday() {
        login("demo", "Living room");
        phone.tap("tv_roomba_name");
        // The dialog may not appear, so it is tapped only if it is seen within 4 s.
        if (phone.waitFor("dialog_cancel", 4000)) {
            phone.tap("dialog_cancel");
        }
        phone.tap("appointment_layout");
        phone.tap("btn_apponintment_bigger_add");
        phone.type("hour", "8");
        phone.type("min", "30");
        phone.tap("rb_monday");
        phone.tap("rb_wednesday");
        phone.tap("btn_apponintment_add");
        assertTrue(phone.screen(), phone.waitFor("(Wednesday)", 10000));
    }

    private String list() {
        StringBuilder sb = new StringBuilder();
        for (String line : phone.screen().split("\n")) {
            // Each kept line ends in a newline, so an empty list gives "" and two rows give the
            // four-line string.
            sb.append(line.contains("tv_appoint_") ? line + "\n" : "");
        }
        return sb.toString();
    }

    @Test
    public void addListsEachPickedDayAndAddWithNoDayChangesNothing() {
        addMondayAndWednesday();
        String both = "  tv_appoint_detal_time TextView \"8:30\"\n  tv_appoint_model TextView \"(Monday)\"\n"
                + "  tv_appoint_detal_time TextView \"8:30\"\n  tv_appoint_model TextView \"(Wednesday)\"\n";
        assertEquals(both, list());
        // Index 1 is Monday and index 3 is Wednesday. MON_0830 is 0xC000 | 512 | 30 = 0xC21E, the
        // 08:30 value, which carries no day of its own.
        assertArrayEquals(new int[] {0, MON_0830, 0, MON_0830, 0, 0, 0}, standIns.cloud.robots().schedule(ROBOT));

        phone.tap("btn_apponintment_add");
        phone.tap("btn_apponintment_add"); // the form's OK, no day picked: an empty day mask is sent
        // Waiting for the delete button means the list screen is back after the empty submission.
        assertTrue(phone.screen(), phone.waitFor("btn_apponintment_delete_show", 10000));
        assertEquals(both, list());
        assertArrayEquals(new int[] {0, MON_0830, 0, MON_0830, 0, 0, 0}, standIns.cloud.robots().schedule(ROBOT));
    }

    @Test
    public void tappingARowEditsThatDaysTime() {
        addMondayAndWednesday();
        phone.tap("tv_appoint_detal_time");
        phone.type("hour", "9");
        phone.type("minute", "15");
        phone.tap("btn_dialog_sure");
        assertTrue(phone.screen(), phone.waitFor("\"9:15\"", 10000));
        assertTrue(list(), list().startsWith("  tv_appoint_detal_time TextView \"9:15\"\n  tv_appoint_model TextView \"(Monday)\"\n"));
        // Only Monday changes, to MON_0915 = 0xC000 | 576 | 15 = 0xC24F; Wednesday keeps 08:30.
        assertArrayEquals(new int[] {0, MON_0915, 0, MON_0830, 0, 0, 0}, standIns.cloud.robots().schedule(ROBOT));
    }

    @Test
    public void rowActionDeletesThatDay() {
        addMondayAndWednesday();
        // "#2" picks the second matching view, the Wednesday row, and that row's right view is
        // then tapped.
        phone.swipe("dlistview_content#2");
        phone.tap("dlistview_right#2");
        // Polls up to 100 times at 100 ms, about 10 s, for the row to go.
        for (int i = 0; i < 100 && list().contains("Wednesday"); i++) {
            phone.waitMs(100);
        }
        assertTrue(list(), list().contains("(Monday)") && !list().contains("Wednesday"));
        assertArrayEquals(new int[] {0, MON_0830, 0, 0, 0, 0, 0}, standIns.cloud.robots().schedule(ROBOT));
    }

    @Test
    public void rowFollowsAFingerThatSwipesLeft() {
        addMondayAndWednesday();
        View row = phone.find("dlistview_content");
        int[] at = new int[2];
        row.getLocationInWindow(at);
        // Starts at the row's centre in window coordinates, which match the root view's dispatch.
        int x = at[0] + row.getWidth() / 2, y = at[1] + row.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        // the finger slants a little down as it goes left, so the list takes its moves
        int[][] moves = {{MotionEvent.ACTION_DOWN, 0, 0}, {MotionEvent.ACTION_MOVE, 20, 20},
                {MotionEvent.ACTION_MOVE, 40, 20}, {MotionEvent.ACTION_UP, 40, 20}};
        for (int[] m : moves) {
            // Events are 20 ms apart and are sent from the root, so they pass through the list as
            // real touches would.
            row.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t += 20, m[0], x - m[1], y + m[2], 0));
        }
        // The margin equals the finger's whole 40 px leftward travel.
        assertEquals(-40, ((ViewGroup.MarginLayoutParams) row.getLayoutParams()).leftMargin);
    }

    @Test
    public void selectedRowsAreDeleted() {
        addMondayAndWednesday();
        phone.tap("btn_apponintment_delete_show");
        phone.tap("tv_appoint_detal_time");
        phone.tap("tv_appoint_detal_time#2");
        phone.tap("btn_apponintment_delete");
        assertTrue(phone.screen(), phone.waitFor("btn_apponintment_bigger_add", 10000));
        assertEquals("", list());
        // new int[7] is all zeros, so both days were cleared.
        assertArrayEquals(new int[7], standIns.cloud.robots().schedule(ROBOT));
    }

    @Test
    public void theListKeepsItsRowsWhenTheScreenComesBack() {
        addMondayAndWednesday();
        String both = list();
        // Leaving and returning twice must not add, drop or reorder rows.
        phone.homeAndBack();
        phone.homeAndBack();
        assertEquals(both, list());
    }

    /** The 0x07D3 report: 12-byte header, then 7 big-endian entries, Sunday first; any other length is refused. */
    @Test
    public void scheduleReportDecodesEachDay() {
        // Decodes directly, with no login or screen.
        WeekTimeCalu calc = new WeekTimeCalu();
        assertTrue(calc.DecodeWeekTime("AA55A55A0000D3070E000100" + "C5FB" + "821E" + "0000" + "024F" + "0000" + "0000" + "8000"));
        WeekTimeInfo sun = calc.getSunInfo(), mon = calc.getMonInfo(), wed = calc.getWedInfo(), sat = calc.getSatInfo();
        assertTrue(sun.getTimeActive() && sun.getTimeHour().equals("23") && sun.getTimeMin().equals("59"));
        assertTrue(mon.getTimeActive() && mon.getTimeHour().equals("8") && mon.getTimeMin().equals("30"));
        assertFalse(wed.getTimeActive());
        assertFalse(calc.getTueInfo().getTimeActive());
        assertTrue(sat.getTimeActive() && sat.getTimeHour().equals("0") && sat.getTimeMin().equals("0"));
        // This report's length differs from the seven-entry one, so decoding returns false.
        assertFalse(calc.DecodeWeekTime("AA55A55A0000D3070C000100" + "821E0000000000000000000000"));
    }
}
