package com.ralmenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralmenix.android.Util.Ftp.FtpImpl;
import com.ralmenix.android.Util.StringUtils;
import com.ralmenix.android.roomba.R;
import com.ralmenix.android.roomba.SmartHomeApplication;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.CloudFtp;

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

    /**
     * Names are paths under the FTP root, with parent folders made first; each file holds "update
     * " plus its path, so pkg/a.bin reads "update pkg/a.bin" and same-named files can be told
     * apart. Login comes after the files exist.
     */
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
        // Deleting the copy means it can only come back from the next login's download.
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
        // Polls every 100 ms until the file exists or ms have passed, waits 500 ms more, and fails
        // if the file never came.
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
        // After the apk offer is accepted, its download ends in the download-fail toast, yet
        // 9.9.apk is left in the cache.
        assertTrue(phone.screen(), phone.waitFor("toast: " + StringUtils.getString(R.string.dialog_download_fail), 15000));
        assertTrue(new File(SmartHomeApplication.CachePath, "9.9.apk").exists());
    }

    @Test
    public void nothingNewerNothingHappensAndAnUpgradeFailureIsLoggedToTheLogService() throws Exception {
        loginWithUpdateFiles("module/HR_200_V1.0.4_0.bin");
        phone.waitMs(3000);
        assertFalse(phone.screen().contains("dialog:"));
        // 1.0.4 is not newer, so no dialog and no download follow.
        assertFalse(new File(SmartHomeApplication.CachePath, "HR_200_V1.0.4_0.bin").exists());

        // an upgrade that fails: the app offers a version whose file it does not ship
        String shipped = SmartHomeApplication.Module_Version_Normal;
        // Offering 1.0.9, whose file the app lacks, makes the upgrade fail; the static field is
        // restored in finally so later tests see the shipped value.
        SmartHomeApplication.Module_Version_Normal = "HR_200_V1.0.9";
        try {
            phone.tap("tv_roomba_name");
            assertTrue(phone.waitFor("dialog_ok", 15000));
            phone.tap("dialog_ok");
            // Waits at most 200 × 100 ms = 20 s for the first log post.
            for (int i = 0; i < 200 && standIns.http.logs.isEmpty(); i++) {
                phone.waitMs(100);
            }
        } finally {
            SmartHomeApplication.Module_Version_Normal = shipped;
        }
        String log = standIns.http.logs.get(0);
        assertTrue(log, log.contains("error : upgrade:FAIL") && log.contains("devid : 018019000000000101") && log.contains("user :demo"));
    }

    /** Each file comes from its own folder, listings do not pile up, and what fails is told. */
    @Test
    @SuppressWarnings("unchecked")
    public void ftpTakesEachFileFromItsOwnFolderAndTellsWhatIsMissing() throws Exception {
        loginWithUpdateFiles("a.bin", "pkg/a.bin", "pkg/d/x/1.bin", "pkg/d/y/2.bin");
        File local = ftp.newFolder("local");
        // Robolectric's StatFs reports 1000 blocks, all free and available, for the local folder.
        ShadowStatFs.registerStats(local, 1000, 1000, 1000);
        FtpImpl mFtp = new FtpImpl("127.0.0.1", CloudFtp.PORT, CloudFtp.USER, CloudFtp.PASSWORD);
        assertTrue(mFtp.openConnect());
        mFtp.listFiles("pkg");
        // A second listing of pkg still counts two entries, a.bin and folder d, not four.
        assertEquals(2, mFtp.listFiles("pkg").size());

        List<String> missing = new ArrayList<>();
        mFtp.addObserver((o, names) -> missing.addAll((List<String>) names));
        // a.bin must come from pkg rather than the root, and b.bin, which is absent, reaches the
        // observer as a one-name list.
        List<File> files = mFtp.download("\\pkg", Arrays.asList("a.bin", "b.bin"), local.getPath());
        assertEquals("update pkg/a.bin", new String(Files.readAllBytes(files.get(0).toPath())));
        assertEquals(Arrays.asList("b.bin"), missing);

        // Fetching folder d copies its subfolders, so d/y/2.bin appears under local.
        mFtp.downloadsingle("\\pkg", "d", local.getPath());
        assertEquals("update pkg/d/y/2.bin", new String(Files.readAllBytes(new File(local, "d/y/2.bin").toPath())));
        assertFalse(mFtp.downloadFile("\\pkg", "b.bin", local.getPath()));
        mFtp.colseConnect();
    }
}
