/*
 * Robolectric tests of adding a robot. Each test logs in as demo, opens the add screen and checks
 * that the Wi-Fi name field shows the phone's network. search then types the password, taps add
 * and picks a model, and the model decides the pairing path. Tests check the screen and the access
 * point SSID and password that standIns.cloud.robots() last received. They cover EspTouch success,
 * the access point fallback, the camera model, a cancelled not-found prompt and an empty password.
 */
package com.ralmenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import com.ralmenix.android.Util.StringUtils;
import com.ralmenix.android.roomba.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;


public class AddRobotTest extends AppTest {

    @Before
    public void setUp() {
        login("demo", "Living room");
        phone.tap("btn_add");
        assertTrue(phone.screen(), phone.screen().contains("ed_wifi EditText \"HomeWiFi\""));
    }

    private void search(String password, String model) {
        phone.type("ed_wifi_password", password);
        phone.tap("btn_add_roomba");
        phone.tap(model);
    }

    /** The list's third row (after its header and two robots) is the new robot. */
    private void assertListed(String name) {
        // Waits up to 30 s for the return to StartActivity before scrolling the list to the new
        // row.
        assertTrue(phone.screen(), phone.waitFor("activity: StartActivity", 30000));
        phone.scroll("listview_roomba", 3);
        assertTrue(phone.screen(), phone.waitFor("tv_roomba_name TextView \"" + name + "\"", 15000));
    }

    @Test
    public void espTouchModelIsAddedUnderTheTypedName() {
        search("homepass1", "tv_coco");
        assertTrue(phone.waitFor("img_add_roomba", 10000));
        // The password typed into the form reached the robot.
        assertEquals("homepass1", standIns.cloud.robots().lastApPassword());
        phone.tap("btn_edit");
        phone.type("ed_roomba_name", "Kitchen");
        phone.tap("btn_roomba_sure");
        phone.tap("img_add_roomba");
        assertListed("Kitchen");
        phone.tap("btn_add");
        // Opening the add screen again shows the last password, so the form keeps it between
        // searches.
        assertTrue(phone.screen(), phone.screen().contains("ed_wifi_password EditText \"homepass1\""));
    }

    @Test
    public void noRobotAnswersEspTouchThenTheAccessPointGetsTheHomePassword() {
        standIns.cloud.robots().setEspTouch(false);
        search("homepass1", "tv_coco");
        // EspTouch gives up after the code's 180 s
        assertTrue(phone.waitFor("请手动切换到如下名称的Wi-Fi\\nCLOUDSBOT_\\n密码为\\nYHbot2015", 200000));
        phone.tap("dialog_cancel");
        // Joining the robot's access point lets the app send the home network's name and password,
        // which are checked below.
        phone.wifi("CLOUDSBOT_0201");
        assertListed("Robovac");
        assertEquals("HomeWiFi", standIns.cloud.robots().lastApSsid());
        assertEquals("homepass1", standIns.cloud.robots().lastApPassword());
    }

    @Test
    public void cameraModelIsAdded() {
        search("homepass1", "tv_iotcamera");
        assertListed("Robovac");
    }

    @Test
    public void aCancelledPromptDoesNotComeBackWithTheNextSearch() {
        WifiManager wm = (WifiManager) phone.app.getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> all = new ArrayList<ScanResult>(wm.getScanResults());
        List<ScanResult> noCamera = new ArrayList<ScanResult>();
        for (ScanResult r : all) {
            // Drops every scan result whose SSID starts with CLEANBOT_, so the first camera search
            // finds no robot.
            if (!r.SSID.startsWith("CLEANBOT_")) {
                noCamera.add(r);
            }
        }
        shadowOf(wm).setScanResults(noCamera); // the camera's access point is not up yet
        search("homepass1", "tv_iotcamera");
        assertTrue(phone.screen(), phone.waitFor("未找到扫地机", 5000));
        phone.back();
        shadowOf(wm).setScanResults(all);
        search("homepass1", "tv_iotcamera");
        for (Dialog d : ShadowDialog.getShownDialogs()) { // the search's own dialog is on top of any other
            TextView prompt = (TextView) d.findViewById(R.id.tv_content);
            // A dialog fails the test only if it is showing and its tv_content text holds the
            // not-found message. Dialogs without that view are skipped.
            assertFalse(d.isShowing() && prompt != null && prompt.getText().toString().contains("未找到扫地机"));
        }
        assertListed("Robovac");
    }

    @Test
    public void emptyPasswordOnlyShowsTheSearchDialogAndItsCancelStopsEspTouch() {
        search("", "tv_coco");
        phone.waitMs(2000);
        assertTrue(phone.screen(), phone.screen().contains(StringUtils.getString(R.string.search_progress_hint)));
        // With an empty password no access point credentials are sent, so the last SSID stays
        // null.
        assertNull(standIns.cloud.robots().lastApSsid());
        phone.back();

        // EspTouch is off during the second search and is turned on only after back has cancelled
        // it. A success screen within 3 s would mean the cancelled search kept going.
        standIns.cloud.robots().setEspTouch(false);
        search("homepass1", "tv_coco");
        phone.back();
        standIns.cloud.robots().setEspTouch(true);
        phone.waitMs(3000);
        assertFalse(phone.screen(), phone.screen().contains("img_add_roomba"));
    }
}
