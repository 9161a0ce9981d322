// Plain stand-in for the cloud's update files: Apache FtpServer (a served package) on
// 127.0.0.1:21 serving the folder stubs/standin/ftp (setting "standin.ftp"), one subfolder per
// software name that the app reports in MSG_CS_REPORT_CONFIG_REQ.
package standin;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

import java.io.File;

public class CloudFtp {
    public static final int PORT = 21;
    public static final String USER = "update";
    public static final String PASSWORD = "update";

    private final File root = new File(System.getProperty("standin.ftp", "stubs/standin/ftp"));
    private final FtpServer server;

    public CloudFtp() throws FtpException {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(PORT);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName(USER);
        user.setPassword(PASSWORD);
        user.setHomeDirectory(root.getAbsolutePath());
        factory.getUserManager().save(user);
        server = factory.createServer();
        server.start();
    }

    public void stop() {
        server.stop();
    }

    /**
     * The path of the newest file held for that software when it is newer than version, else null.
     * A file's version is its name less the extension (and, for a module's .bin, the two
     * characters before it, as the app reads them).
     */
    public String newer(String name, String version) {
        File[] files = new File(root, name).listFiles();
        String best = null;
        String bestVersion = version;
        for (int i = 0; files != null && i < files.length; i++) {
            String file = files[i].getName();
            String v = file.substring(0, file.lastIndexOf('.') - (file.endsWith(".bin") ? 2 : 0));
            if (v.compareTo(bestVersion) > 0) {
                best = name + "/" + file;
                bestVersion = v;
            }
        }
        return best;
    }
}
