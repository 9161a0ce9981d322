/*
 * Starts the stand-ins on loopback for a run of the phone (the start command) or a test: the
 * cloud (sign-in and robot transit, on the app's server port; its HTTP servlets on port 80 of
 * SmartHomeApplication.IP, with its log service; its update files over FTP) and the robots' LAN ports.
 */
package phone;

import com.ralmenix.android.roomba.SmartHomeApplication;

import standin.CloudFtp;
import standin.CloudHttp;
import standin.CloudStandIn;

public class StandIns {
    public final CloudStandIn cloud;
    public final CloudHttp http;

    public StandIns() throws Exception {
        cloud = CloudStandIn.start(SmartHomeApplication.DEFAULT_SERVER_PORT);
        cloud.ftp = new CloudFtp();
        cloud.robots().start();
        http = new CloudHttp(cloud, 80);
    }

    public void stop() {
        http.stop();
        cloud.robots().stop();
        cloud.ftp.stop();
        cloud.stop();
    }
}
