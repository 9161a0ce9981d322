/*
 * Robolectric tests of a camera robot's screen. setUp logs in as cam. openHall opens "Hall",
 * closes the firmware offer if it shows, and polls the static HomeFragment.mCamera until channel 0
 * connects, so all tests share that camera object. The tests check live frames, snapshots saved or
 * refused, the listen and talk toggles, full screen in landscape, reopening after leaving, and the
 * panorama preview. Several of them wait for the lens check toast.
 */
package com.ralmenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pi.pipanosdk.UnityPlayerEx;
import com.ralmenix.android.roomba.R;
import com.ralmenix.android.roomba.fragment.HomeFragment;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.Monitor;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.concurrent.atomic.AtomicInteger;

import phone.MediaStandIn;


public class CameraTest extends AppTest {
    /**
     * This is the toast text the tests wait for after the lens check.
     */
    private static final String CHECK_IC_OK = "toast: pi onCheckIC = 0";

    @Before
    public void setUp() {
        login("cam", "Hall");
    }

    /** Opens the camera robot "Hall", closes the firmware offer, waits for the camera's channel. */
    private void openHall() {
        phone.tap("tv_roomba_name");
        if (phone.waitFor("dialog_cancel", 5000)) {
            phone.tap("dialog_cancel");
        }
        // Polls up to 100 times at 100 ms, then waits 300 ms more.
        for (int i = 0; i < 100 && !HomeFragment.mCamera.isChannelConnected(0); i++) {
            phone.waitMs(100);
        }
        phone.waitMs(300);
    }

    private int icon(String id) {
        // Compares icons by the drawable resource they were created from, so a toggle's state is
        // read as a resource id.
        return shadowOf(((ImageView) phone.find(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void openingACameraRobotShowsItsFrames() {
        openHall();
        assertTrue(phone.screen().contains("iotcamera_monitor Monitor"));
        final AtomicInteger frames = new AtomicInteger();
        // Registers an extra listener that only counts frames; the 1200 ms wait must bring at
        // least two.
        HomeFragment.mCamera.registerIOTCListener(new Monitor(phone.app, null) {
            @Override
            public void receiveFrameData(Camera camera, int avChannel, Bitmap bitmap) {
                frames.incrementAndGet();
            }
        });
        phone.waitMs(1200);
        assertTrue(frames.get() >= 2);
    }

    @Test
    public void snapshotSavesAPicture() {
        openHall();
        phone.tap("camera_screenshot");
        // The public Pictures folder must hold exactly one non-empty file, and the latest toast
        // must end with that file's path.
        File[] pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, pictures.length);
        assertTrue(pictures[0].length() > 0);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(pictures[0].getPath()));
    }

    @Test
    public void snapshotThatCannotBeStoredSaysItFailed() {
        openHall();
        // a picture store that takes no file, as without the storage permission
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new MediaStandIn() {
            @Override
            public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
                // Every file request fails, so saving the snapshot cannot open its output.
                throw new FileNotFoundException(uri.toString());
            }
        });
        phone.tap("camera_screenshot");
        assertEquals("截图失败，请确定摄像头是否有正常工作", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listenAndTalkTurnOnAndOff() {
        openHall();
        phone.tap("iv_camera_vol");
        // Each tap flips the state, and the icon resource shows which state is on.
        assertEquals(R.drawable.ic_volume_up_black_36dp, icon("iv_camera_vol"));
        phone.tap("iv_camera_vol");
        assertEquals(R.drawable.ic_volume_off_black_36dp, icon("iv_camera_vol"));
        phone.tap("camera_mic");
        assertEquals(R.drawable.ic_camera_mic_s, icon("camera_mic"));
        phone.tap("camera_mic");
        assertEquals(R.drawable.ic_camera_mic, icon("camera_mic"));
    }

    @Test
    public void fullScreenTurnsToLandscapeAndBackReturns() {
        openHall();
        phone.tap("image_changescreen");
        // Full screen switches the app to landscape, shows the control layout and hides ll_back.
        // Back returns to portrait in MainActivity instead of leaving it.
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, phone.app.getResources().getConfiguration().orientation);
        String screen = phone.screen();
        assertTrue(screen, screen.contains("layout_camera_contral") && !screen.contains("ll_back"));
        phone.back();
        assertEquals(Configuration.ORIENTATION_PORTRAIT, phone.app.getResources().getConfiguration().orientation);
        screen = phone.screen();
        assertTrue(screen, screen.contains("activity: MainActivity") && screen.contains("ll_back"));
        assertFalse(screen, screen.contains("layout_camera_contral"));
    }

    @Test
    public void leavingAndOpeningAgainBringsTheViewBack() {
        openHall();
        assertTrue(phone.waitFor(CHECK_IC_OK, 5000));
        phone.back();
        assertTrue(phone.screen().contains("activity: StartActivity"));
        // Clears earlier toasts, so the wait below needs a fresh lens check result from the second
        // opening.
        ShadowToast.reset();
        openHall();
        // A non-null snapshot shows that channel 0 gives pictures again after reopening.
        assertTrue(HomeFragment.mCamera.Snapshot(0) != null);
        assertTrue(phone.waitFor(CHECK_IC_OK, 5000));
    }

    @Test
    public void panoramaPreviewStartsAndTheLensCheckResultShows() {
        openHall();
        ViewGroup pano = (ViewGroup) phone.find("linear_pipano");
        assertTrue(pano.getChildAt(0) instanceof UnityPlayerEx);
        boolean started = false;
        // Looks through the UnityPlayer log tag for the start preview message.
        for (ShadowLog.LogItem message : ShadowLog.getLogsForTag("UnityPlayer")) {
            started |= message.msg.equals("SDKService.OnStartPreview()");
        }
        assertTrue(started);
        assertTrue(phone.waitFor(CHECK_IC_OK, 5000));
    }
}
