package com.ralmenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralmenix.android.Util.StringUtils;
import com.ralmenix.android.roomba.R;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;

import standin.Robots;

/** The robot screen's settings tab (NewsFragment) and the firmware upgrades, with the automatic check. */
public class FirmwareTest extends AppTest {
    private static final String LIVING_ROOM = "018019000000000101";
    private Robots robots;

    @Before
    public void setUp() {
        robots = standIns.cloud.robots();
        login("demo", "Living room");
    }

    private static String text(int id) {
        return StringUtils.getString(id);
    }

    /** Opens Living room; its automatic check offers the Wi-Fi module upgrade. */
    private void openRobot() {
        phone.tap("tv_roomba_name");
        assertTrue(phone.screen(), phone.waitFor("dialog_ok", 15000));
    }

    private void openSettings() {
        openRobot();
        phone.tap("dialog_cancel");
        phone.tap("amuserment_layout");
    }

    /** Taps OK on the upgrade dialog: the robot fetches the file from the phone and the success screen opens. */
    private void upgrade() {
        phone.tap("dialog_ok");
        assertTrue(phone.screen(), phone.waitFor("activity: RemindNewAppActivity", 20000));
        assertTrue(phone.screen().contains("toast: " + text(R.string.module_upgrade_success)));
        phone.tap("btn_remind_ok");
    }

    /**
     * As a user waits before the next tap: the robot holds the setting and the box shows the robot's
     * report. The app sends each command through the cloud and over the LAN on separate threads, so a
     * tap right on the heels of the last one can overtake that one's LAN copy, which the robot then
     * acts on after it.
     */
    private void waitForVoice(int voice) {
        for (int i = 0; i < 100 && robots.status(LIVING_ROOM)[7] != voice; i++) {
            phone.waitMs(50);
        }
        phone.waitMs(1000);
        assertEquals(voice, robots.status(LIVING_ROOM)[7]);
        assertEquals(voice == 2, phone.screen().contains("cb_speech CheckBox \"Voice prompts\" [checked]"));
    }

    @Test
    public void settingsTabShowsTheRobotsInfo() {
        openSettings();
        String screen = phone.screen();
        for (String s : new String[] {"news_roomba_version TextView \"RB-600\"", "news_roomba_status TextView \"Fully charged\"",
                "news_roomba_power TextView \"80%\"", "tv_run TextView \"Brush head: type 1\"", "tv_work_number TextView \"0\"",
                "news_roomba_wifiver TextView \"HR_200_V1.0.3\"", "news_roomba_mcuver TextView \"HR_200_M1.0.3\"",
                "cb_speech CheckBox \"Voice prompts\" [checked]"}) {
            assertTrue(screen, screen.contains(s));
        }
    }

    @Test
    public void voiceOffAndOnReachTheRobot() {
        openSettings();
        waitForVoice(2);
        phone.tap("cb_speech");
        waitForVoice(1);
        phone.tap("cb_speech");
        waitForVoice(2);
    }

    @Test
    public void moduleUpgradeFromTheSettingsTabThenUpToDate() {
        openSettings();
        phone.tap("_linear");
        assertTrue(phone.screen(), phone.waitFor("dialog_ok", 15000));
        assertFalse(phone.screen(), phone.screen().contains(text(R.string.mcu_upgrade_tip)));
        upgrade();
        assertEquals("HR_200_V1.0.5", robots.wifiVersion(LIVING_ROOM));

        phone.tap("_linear");
        assertTrue(phone.screen(), phone.waitFor("toast: " + text(R.string.module_upgrade_noneed), 15000));
    }

    @Test
    public void checkThatGetsNoReplyLetsTheNextOneRun() throws Exception {
        openSettings();
        robots.stop(); // the robot's LAN ports are gone for a while
        phone.tap("_linear");
        phone.waitMs(12000); // the app asks five times, 2 s each
        robots.start();
        phone.tap("_linear");
        assertTrue(phone.screen(), phone.waitFor("dialog_ok", 15000));
    }

    @Test
    public void mcuUpgradeThenUpToDateAndTheModuleStillUpgrades() {
        openSettings();
        phone.tap("_linear1");
        assertTrue(phone.screen(), phone.waitFor(text(R.string.mcu_upgrade_tip), 15000));
        upgrade();
        assertEquals("HR_200_M1.0.5", robots.mcuVersion(LIVING_ROOM));

        phone.tap("_linear1");
        assertTrue(phone.screen(), phone.waitFor("toast: " + text(R.string.module_upgrade_noneed), 15000));
        // the MCU's three answers are not awaited for the module's one
        phone.tap("_linear");
        assertTrue(phone.screen(), phone.waitFor("dialog_ok", 15000));
        upgrade();
        assertEquals("HR_200_V1.0.5", robots.wifiVersion(LIVING_ROOM));
    }

    @Test
    public void phonesFileServerAnswersARequestForItsRoot() throws Exception {
        openRobot();
        upgrade();
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8910/").openConnection();
        assertEquals(403, c.getResponseCode());
    }

    @Test
    public void automaticCheckUpgradesTheModule() {
        openRobot();
        upgrade();
        assertEquals("HR_200_V1.0.5", robots.wifiVersion(LIVING_ROOM));
    }

    @Test
    public void reminderOffSkipsTheAutomaticCheck() {
        openSettings();
        phone.tap("cb_upgrade");
        phone.tap("ll_back");
        phone.tap("tv_roomba_name");
        assertFalse(phone.screen(), phone.waitFor("dialog_ok", 5000));
        phone.tap("amuserment_layout");
        assertTrue(phone.screen(), phone.screen().contains("cb_upgrade CheckBox \"Remind me of firmware updates\" [ ]"));
    }
}
