package com.ralmenix.android;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralmenix.android.Util.SharedPreferenceUtils;

import com.ralmenix.android.Util.StringUtils;
import com.ralmenix.android.roomba.R;
import com.ralmenix.android.roomba.SmartHomeApplication;

import org.junit.Test;

import java.util.Locale;

import fi.iki.elonen.NanoHTTPD;


public class RegisterTest extends AppTest {

    /**
     * Fills all four fields, with the email built from the account name, and submits; a different
     * confirmation or an empty password triggers the app's own checks.
     */
    private void register(String account, String password, String again) {
        phone.type("ed_register_account", account);
        phone.type("ed_user_contact", account + "@example.com");
        phone.type("ed_register_password", password);
        phone.type("ed_register_password_sure", again);
        phone.tap("btn_register_sure");
    }

    /**
     * On the screen dump, toasts carry the "toast: " prefix, so every match has to include it.
     */
    private static String toast(int id) {
        return "toast: " + StringUtils.getString(id);
    }

    @Test
    public void aNewAccountIsLoggedInAndLogsInAgainWithItsPasswordAndBadInputGivesItsHint() {
        phone.tap("tv_login_resiget");
        register("demo", "secret1", "secret1");
        // "demo" already exists, so that toast comes after a server round trip; the mismatch and
        // empty-password toasts are read at once.
        assertTrue(phone.waitFor(toast(R.string.accunt_exist_hint), 15000));
        register("alice", "secret1", "secret2");
        assertTrue(phone.screen().contains(toast(R.string.pawword_different_hint)));
        register("alice", "", "");
        assertTrue(phone.screen().contains(toast(R.string.password_null_hint)));

        register("alice", "secret1", "secret1");
        assertTrue(phone.waitFor("activity: StartActivity", 15000));
        // Registering stores no remembered password for the new account; after logout the login
        // form is filled in with "alice", and the new password logs in.
        assertNull(SharedPreferenceUtils.getPrefString(phone.app, "alice", null));
        phone.tap("rb_tab_account");
        phone.tap("btn_sure");
        assertTrue(phone.waitFor("ed_login_username EditText \"alice\"", 5000));
        phone.type("ed_login_password", "secret1");
        phone.tap("btn_login");
        assertTrue(phone.waitFor("activity: StartActivity", 15000));
    }

    @Test
    public void aGermanPhoneRegistersWithItsEmail() {
        // Switches the default locale to Germany and restores it in finally, so a failed assert
        // does not leave other tests running under it.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            phone.tap("tv_login_resiget");
            register("bertha", "secret1", "secret1");
            assertTrue(phone.screen(), phone.waitFor("activity: StartActivity", 15000));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void forgotPasswordOfAKnownAccountReturnsToLoginWithItAndOfAnUnknownOneFails() {
        // A short tap on tv_login_setting opens forgot-password (a long tap opens the server
        // setting); an unknown account gets the error toast and the screen stays open, so the
        // account field can be changed.
        phone.type("ed_login_username", "nobody");
        phone.tap("tv_login_setting");
        phone.type("ed_forgetpwd_contact", "nobody@example.com");
        phone.tap("btn_forgetpwd_sure");
        assertTrue(phone.waitFor(toast(R.string.email_account_error), 15000));

        phone.type("ed_forgetpwd_account", "demo");
        phone.tap("btn_forgetpwd_sure");
        assertTrue(phone.waitFor(toast(R.string.request_success), 15000));
        assertTrue(phone.screen(), phone.screen().contains("activity: LoginActivity"));
        assertTrue(phone.screen().contains("ed_login_username EditText \"demo\""));
    }

    @Test
    public void forgotPasswordShowsTheFailureWhenTheServerAnswersAnError() throws Exception {
        // This server answers every request with HTTP 500 and a JSON body, and the server setting
        // points the app at it, so the reset request has to show the fail toast.
        NanoHTTPD server = new NanoHTTPD("127.0.0.1", 8088) {
            @Override
            public Response serve(IHTTPSession session) {
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "application/json", "{\"result\":\"1\"}");
            }
        };
        server.start();
        phone.longTap("tv_login_setting");
        phone.type("ed_roomba_name", "127.0.0.1:8088");
        phone.tap("btn_roomba_sure");
        phone.type("ed_login_username", "demo");
        phone.tap("tv_login_setting");
        phone.type("ed_forgetpwd_contact", "demo@example.com");
        phone.tap("btn_forgetpwd_sure");
        // The result is saved before the server stops and the statics are reset, so the cleanup
        // runs whether or not the toast appeared; the assert comes last.
        boolean shown = phone.waitFor(toast(R.string.request_fail), 15000);
        server.stop();
        SmartHomeApplication.DEFAULT_REALM_NAME = "127.0.0.1"; // the setting is kept for the next test
        SmartHomeApplication.IP = "http://127.0.0.1";
        assertTrue(phone.screen(), shown);
    }
}
