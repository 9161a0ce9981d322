/*
 * Starts the stand-ins on loopback for a run of the phone (the start command) or a test: the
 * cloud (sign-in and robot transit, on the app's server port; its HTTP servlets on port 80 of
 * SmartHomeApplication.IP; its update files over FTP and its log service) and the robots' LAN ports.
 */
package phone;

import com.ralmenix.android.roomba.SmartHomeApplication;

import standin.CloudFtp;
import standin.CloudHttp;
import standin.CloudLog;
import standin.CloudStandIn;

public class StandIns {
    public final CloudStandIn cloud;
    public final CloudHttp http;
    public final CloudLog log = new CloudLog();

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
        log.stop();
    }
}
