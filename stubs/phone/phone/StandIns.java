/*
 * Starts the stand-ins on loopback for a run of the phone (the start command) or a test: the
 * cloud (sign-in and robot transit, on the app's server port; its HTTP servlets on port 80 of
 * SmartHomeApplication.IP) and the robots' LAN ports.
 */
package phone;

import com.ralmenix.android.roomba.SmartHomeApplication;

import standin.CloudHttp;
import standin.CloudStandIn;

import java.io.IOException;

public class StandIns {
    public final CloudStandIn cloud;
    public final CloudHttp http;

    public StandIns() throws IOException {
        cloud = CloudStandIn.start(SmartHomeApplication.DEFAULT_SERVER_PORT);
        cloud.robots().start();
        http = new CloudHttp(cloud, 80);
    }

    public void stop() {
        http.stop();
        cloud.robots().stop();
        cloud.stop();
    }
}
