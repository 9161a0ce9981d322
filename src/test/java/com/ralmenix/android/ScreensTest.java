/*
 * Robolectric UI tests that start each case logged in as demo with "Living room" and drive the app
 * through Phone. Views are tapped by id, and results are read from the screen() text, which names
 * the activity and lists views as id, class and quoted text, or from the intent sent outside and
 * the WebView's shadow.
 */
package com.ralmenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import phone.Phone;

public class ScreensTest extends AppTest {

    @Before
    public void setUp() {
        login("demo", "Living room");
    }

    @Test
    public void savedLanguageRestartsTheAppInItAndStaysAtTheNextStart() throws Exception {
        phone.tap("rb_tab_account");
        assertTrue(phone.screen().contains("tv_usr_accunt TextView \"demo\""));
        phone.tap("ll_language");
        phone.tap("language_name#2");
        phone.tap("language_save");
        String screen = phone.screen();
        // Saving leaves the app restarted in StartActivity, now in the chosen language (German
        // here), as the help label shows.
        assertTrue(screen, screen.contains("activity: StartActivity") && screen.contains("\"Hilfe\""));
        phone.tap("rb_tab_help");
        assertTrue(phone.screen().contains("\"Häufige Fragen\""));

        // quit, then start as a new process: the system's locale and a fresh Application
        phone.close();
        // With the qualifiers back at en, the system locale no longer matches the saved choice, so
        // the German login button at the end shows that the saved language wins.
        RuntimeEnvironment.setQualifiers("en");
        Thread.setDefaultUncaughtExceptionHandler(null);
        phone.app.onCreate();
        phone = new Phone().launch();
        assertTrue(phone.screen(), phone.screen().contains("btn_login Button \"Anmelden\""));
    }

    @Test
    @Config(qualifiers = "+land") // the phone held sideways: fewer rows show, so a scroll recycles them
    public void languageMarkStaysOnTheChosenRowAsAFingerScrollsTheList() {
        phone.tap("rb_tab_account");
        phone.tap("ll_language");
        phone.tap("language_name");
        View list = phone.find("lv_language");
        int[] at = new int[2];
        list.getLocationInWindow(at);
        // These are window coordinates, because the events go to the root view: the list's
        // horizontal centre, 10 px above its bottom.
        float x = at[0] + list.getWidth() / 2f, y = at[1] + list.getHeight() - 10;
        long t = SystemClock.uptimeMillis();
        // The finger makes ten moves of 20 px, one every 20 ms, then lifts at 220 ms; a list
        // ending at y=800 is touched at 790 and released at 590, 200 px higher.
        list.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y - 20 * i, 0));
        }
        list.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, y - 200, 0));
        phone.settle();
        // After the scroll a lower row (日本語) is in view while no row shows iv_selected, so the
        // mark stays with the chosen row, which is now out of view.
        assertTrue(phone.screen(), phone.screen().contains("\"日本語\""));
        assertFalse(phone.screen(), phone.screen().contains("iv_selected"));
    }

    @Test
    public void helpShowsTheVersionAndEachEntryOpensItsScreenAndBackReturns() {
        phone.tap("rb_tab_help");
        assertTrue(phone.screen().contains("tv_version TextView \"1.0\""));
        // Each pair is the id to tap and the activity it must open within 2000 ms; back must then
        // return to StartActivity with tv_version shown.
        String[][] entries = {{"tv_asked_quesiton", "AskQuestionActivity"},
                {"tv_change_history", "ChangeHistoryActivity"},
                {"tv_customer_service", "CustomerServiceActivity"}, {"tv_remind_new_app", "RemindNewAppActivity"}};
        for (String[] entry : entries) {
            phone.tap(entry[0]);
            assertTrue(entry[1], phone.waitFor("activity: " + entry[1], 2000));
            phone.back();
            assertTrue(phone.screen().contains("activity: StartActivity") && phone.screen().contains("tv_version"));
        }
    }

    @Test
    public void leavingRightAfterTappingAHelpEntryClosesTheApp() {
        phone.tap("rb_tab_help");
        phone.tap("tv_asked_quesiton");
        // Back comes at once, before the entry's screen is awaited, and 300 ms later no activity
        // is left.
        phone.back();
        phone.waitMs(300);
        assertTrue(phone.screen().contains("activity: none"));
    }

    @Test
    public void customerServiceLinksOpenTheWebPageAndTheMail() {
        phone.tap("rb_tab_help");
        phone.tap("tv_customer_service");
        assertTrue(phone.waitFor("activity: CustomerServiceActivity", 2000));
        phone.link("tv_url", 1);
        assertEquals(Intent.ACTION_VIEW, phone.outside.getAction());
        assertEquals("http://www.vendor.example", phone.outside.getDataString());
        phone.link("tv_email", 1);
        assertEquals("mailto:service@vendor.example", phone.outside.getDataString());
    }

    @Test
    public void shopPageOpensInTheWebViewAndBackReturnsToTheShops() {
        phone.tap("rb_tab_shop");
        phone.tap("image_tb");
        WebView web = (WebView) phone.find("webView_shopping");
        // ShadowWebView records the last URL given to the WebView, here the first shop's page.
        assertEquals("https://shop-a.example/", shadowOf(web).getLastLoadedUrl());
        phone.back();
        // Back hides the WebView instead of leaving StartActivity, and the same WebView then loads
        // the second shop.
        assertEquals(View.GONE, web.getVisibility());
        assertTrue(phone.screen().contains("activity: StartActivity") && phone.screen().contains("image_jd"));
        phone.tap("image_jd");
        assertEquals("http://shop-b.example/view_search.html", shadowOf(web).getLastLoadedUrl());
    }
}
