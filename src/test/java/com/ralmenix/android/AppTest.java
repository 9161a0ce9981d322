package com.ralmenix.android;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Phone;
import phone.StandIns;

/** Each test starts the stand-ins and the app at its launcher screen, and stops both after. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StandIns standIns;
    protected Phone phone;

    @Before
    public void startPhone() throws Exception {
        standIns = new StandIns();
        phone = new Phone().launch();
    }

    @After
    public void stopPhone() {
        phone.close();
        standIns.stop();
    }

    /** Logs in to the account (password 123456 in the stand-in's data) and waits for its robot list. */
    protected void login(String account, String robot) {
        phone.type("ed_login_username", account);
        phone.type("ed_login_password", "123456");
        phone.tap("btn_login");
        assertTrue(phone.screen(), phone.waitFor(robot, 15000));
    }
}
