/*
 * Starts the stand-ins on loopback for a run of the phone (the start command) or a test: the
 * cloud (sign-in and robot transit, on the app's server port) and the robots' LAN ports.
 */
package phone;

import com.ralmenix.android.roomba.SmartHomeApplication;

import standin.CloudStandIn;

import java.io.IOException;

public class StandIns {
    public final CloudStandIn cloud;

    public StandIns() throws IOException {
        cloud = CloudStandIn.start(SmartHomeApplication.DEFAULT_SERVER_PORT);
        cloud.robots().start();
    }

    public void stop() {
        cloud.robots().stop();
        cloud.stop();
    }
}
