/*
 * Part of the phone's stand-in: keeps the side (portrait or landscape) that an activity last asks
 * the screen to turn to, as a phone's window manager does; SCREEN_ORIENTATION_LOCKED keeps the side
 * the screen is already turning to. Phone turns the screen and hands the activity the new
 * configuration.
 */
package phone;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class ShadowRotation extends ShadowActivity {
    /** Configuration.ORIENTATION_PORTRAIT or _LANDSCAPE; 0 until the activity asks. */
    int side;

    @Implementation
    @Override
    protected void setRequestedOrientation(int requestedOrientation) {
        super.setRequestedOrientation(requestedOrientation);
        switch (requestedOrientation) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE:
                side = Configuration.ORIENTATION_LANDSCAPE;
                break;
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT:
                side = Configuration.ORIENTATION_PORTRAIT;
                break;
        }
    }
}
