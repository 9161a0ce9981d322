package com.ralmenix.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralmenix.android.Util.StringUtils;
import com.ralmenix.android.roomba.R;
import com.ralmenix.android.roomba.SmartHomeApplication;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileWriter;

public class UpdateTest extends AppTest {
    @Rule
    public TemporaryFolder ftp = new TemporaryFolder();

    /** The cloud's update files come from this test's own folder. */
    @Before
    @Override
    public void startPhone() throws Exception {
        System.setProperty("standin.ftp", ftp.getRoot().getPath());
        super.startPhone();
    }

    private void loginWithUpdateFiles(String... files) throws Exception {
        for (String file : files) {
            new File(ftp.getRoot(), file).getParentFile().mkdirs();
            FileWriter w = new FileWriter(new File(ftp.getRoot(), file));
            w.write("update " + file);
            w.close();
        }
        login("demo", "Living room");
    }

    @Test
    public void newerModuleFileLandsInTheCacheFolderAtEachLogin() throws Exception {
        loginWithUpdateFiles("module/HR_200_V1.0.6_0.bin");
        File file = new File(SmartHomeApplication.CachePath, "HR_200_V1.0.6_0.bin");
        waitForFile(file, 10000);
        assertTrue(file.delete());
        standIns.cloud.closeAllSessions(); // the app logs in again on a new connection
        waitForFile(file, 40000);
    }

    @Test
    public void anExeModuleIsDownloadedWhileAnOlderBinIsInTheCache() throws Exception {
        assertTrue(new File(SmartHomeApplication.CachePath, "HR_200_V1.0.5_0.bin").createNewFile());
        loginWithUpdateFiles("module/HR_200_V1.0.6.exe");
        waitForFile(new File(SmartHomeApplication.CachePath, "HR_200_V1.0.6.exe"), 10000);
    }

    private void waitForFile(File file, long ms) {
        for (long end = System.currentTimeMillis() + ms; !file.exists() && System.currentTimeMillis() < end; ) {
            phone.waitMs(100);
        }
        phone.waitMs(500);
        assertTrue(file.exists());
    }

    @Test
    public void newerApkIsOfferedBeforeANewerModuleAndDownloadedButNotInstalledWhenItIsNotThisApp() throws Exception {
        loginWithUpdateFiles("module/HR_200_V1.0.6_0.bin", "com.ralmenix.android.roomba/9.9.apk");
        assertTrue(phone.waitFor(StringUtils.getString(R.string.dialog_software_update_tip), 10000));
        phone.tap("dialog_ok");
        assertTrue(phone.screen(), phone.waitFor("toast: " + StringUtils.getString(R.string.dialog_download_fail), 15000));
        assertTrue(new File(SmartHomeApplication.CachePath, "9.9.apk").exists());
    }

    @Test
    public void nothingNewerNothingHappensAndAnUpgradeFailureIsLoggedToTheLogService() throws Exception {
        loginWithUpdateFiles("module/HR_200_V1.0.4_0.bin");
        phone.waitMs(3000);
        assertFalse(phone.screen().contains("dialog:"));
        assertFalse(new File(SmartHomeApplication.CachePath, "HR_200_V1.0.4_0.bin").exists());

        // an upgrade that fails: the app offers a version whose file it does not ship
        String shipped = SmartHomeApplication.Module_Version_Normal;
        SmartHomeApplication.Module_Version_Normal = "HR_200_V1.0.9";
        try {
            phone.tap("tv_roomba_name");
            assertTrue(phone.waitFor("dialog_ok", 15000));
            phone.tap("dialog_ok");
            for (int i = 0; i < 200 && standIns.http.logs.isEmpty(); i++) {
                phone.waitMs(100);
            }
        } finally {
            SmartHomeApplication.Module_Version_Normal = shipped;
        }
        String log = standIns.http.logs.get(0);
        assertTrue(log, log.contains("error : upgrade:FAIL") && log.contains("devid : 018019000000000101") && log.contains("user :demo"));
    }
}
