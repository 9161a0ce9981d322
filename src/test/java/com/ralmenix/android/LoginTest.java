package com.ralmenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;

import com.ralmenix.android.Util.SharedPreferenceUtils;
import com.ralmenix.android.Util.StringUtils;
import com.ralmenix.android.roomba.R;
import com.ralmenix.android.roomba.SmartHomeApplication;
import com.ralmenix.android.roomba.service.RolliBotService;

import org.junit.Test;

import phone.Phone;

public class LoginTest extends AppTest {
    /**
     * Fills the form for the "demo" account and taps login; callers wait for the outcome
     * themselves, because the server's answer arrives asynchronously.
     */
    private void login(String password) {
        phone.type("ed_login_username", "demo");
        phone.type("ed_login_password", password);
        phone.tap("btn_login");
    }

    @Test
    public void launcherOpensTheLoginForm() {
        String screen = phone.screen();
        assertTrue(screen, screen.contains("activity: LoginActivity"));
        assertTrue(screen, screen.contains("ed_login_username EditText"));
        assertTrue(screen, screen.contains("ed_login_password EditText"));
        assertTrue(screen, screen.contains("btn_login Button"));
    }

    @Test
    public void loginListsTheAccountsRobotsAndWrongOrEmptyInputGivesItsHint() {
        // The username is checked before the password, so an empty name gives its hint first; both
        // hints are read without waiting, because the form shows them before anything goes to the
        // server.
        phone.type("ed_login_username", "");
        phone.tap("btn_login");
        assertTrue(phone.screen().contains(StringUtils.getString(R.string.username_null_hint)));
        phone.type("ed_login_username", "demo");
        phone.tap("btn_login");
        assertTrue(phone.screen().contains(StringUtils.getString(R.string.password_null_hint)));

        // A wrong password goes to the server, so the fail toast needs a wait, and the form stays
        // open with its login button.
        login("wrong");
        assertTrue(phone.waitFor("toast: " + StringUtils.getString(R.string.login_fail_hint), 15000));
        assertTrue(phone.screen().contains("btn_login Button"));

        login("123456");
        assertTrue(phone.waitFor("Living room", 15000));
        assertTrue(phone.screen(), phone.screen().contains("activity: StartActivity"));
        assertTrue(phone.screen().contains("Bedroom"));
    }

    @Test
    public void rememberedPasswordLogsInAtTheNextStartAndLogoutReturnsToLogin() throws Exception {
        // Ticks remember-password before logging in; closing the phone and launching a new one
        // stands for an app restart, which must reach the robot list without typing anything.
        phone.tap("cb_checkBox");
        login("123456");
        assertTrue(phone.waitFor("Living room", 15000));
        phone.close();

        phone = new Phone().launch();
        assertTrue(phone.waitFor("Living room", 15000));
        // Logout is confirmed on the account tab; the 800 ms pause gives the activity switch back
        // to the login form time to finish.
        phone.tap("rb_tab_account");
        phone.tap("btn_sure");
        phone.waitMs(800);
        assertTrue(phone.screen(), phone.screen().contains("activity: LoginActivity"));
    }

    @Test
    public void loginWithRememberUncheckedForgetsTheStoredPassword() {
        // The first login stores the password; the second tap on the box is meant to leave it
        // unticked, so the second login must remove the preference entry kept under the account
        // name.
        phone.tap("cb_checkBox");
        login("123456");
        assertTrue(phone.waitFor("Living room", 15000));
        phone.tap("rb_tab_account");
        phone.tap("btn_sure");
        assertTrue(phone.waitFor("activity: LoginActivity", 5000));
        phone.tap("cb_checkBox");
        login("123456");
        assertTrue(phone.waitFor("Living room", 15000));
        assertNull(SharedPreferenceUtils.getPrefString(phone.app, "demo", null));
    }

    @Test
    public void loginWhileTheServiceIsDisconnectedGivesTheFailHint() {
        // Calls onServiceDisconnected on the first service connection Robolectric recorded for the
        // app, so the app treats its service as gone and login fails at once, with no wait needed.
        shadowOf(phone.app).getBoundServiceConnections().get(0)
                .onServiceDisconnected(new ComponentName(phone.app, RolliBotService.class));
        login("123456");
        assertTrue(phone.screen(), phone.screen().contains("toast: " + StringUtils.getString(R.string.login_fail_hint)));
    }

    @Test
    public void droppedConnectionLogsInAgain() {
        login("123456");
        assertTrue(phone.waitFor("Living room", 15000));
        // After the server closes every session, 20 s is longer than the 15 s heartbeat, so the
        // app has had time to notice and log in again; the offline push then removes "Fully
        // charged" only if that new login worked.
        standIns.cloud.closeAllSessions();
        phone.waitMs(20000); // the heartbeat runs every 15 s
        standIns.cloud.robots().setOnline("018019000000000101", false); // pushed only to a logged-in app
        phone.waitMs(2000);
        assertFalse(phone.screen(), phone.screen().contains("Fully charged"));
    }

    @Test
    public void serverAddressSettingIsUsedByTheNextLogin() {
        phone.longTap("tv_login_setting");
        phone.type("ed_roomba_name", "127.0.0.2");
        phone.tap("btn_roomba_sure");
        login("123456");
        assertTrue(phone.waitFor("toast: " + StringUtils.getString(R.string.login_fail_hint), 30000));
        assertEquals("127.0.0.2", SmartHomeApplication.DEFAULT_REALM_NAME);

        phone.longTap("tv_login_setting");
        phone.type("ed_roomba_name", "127.0.0.1");
        phone.tap("btn_roomba_sure");
        phone.tap("btn_login");
        assertTrue(phone.waitFor("Living room", 15000));
    }
}
