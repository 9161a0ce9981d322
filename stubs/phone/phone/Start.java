/*
 * The start command's entry (stubs/phone/start): runs the app on the phone's stand-in (Phone) under
 * Robolectric and hands it the commands typed on standard input.
 */
package phone;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        StandIns standIns = new StandIns();
        try {
            new Phone().launch().console(System.in, System.out);
        } finally {
            standIns.stop();
        }
    }
}
