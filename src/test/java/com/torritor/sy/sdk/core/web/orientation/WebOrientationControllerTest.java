/*
 * Robolectric tests of WebOrientationController: one checks that AUTO restores the orientation
 * captured before a landscape lock, and the other checks how capture ranks a requested lock, how
 * it treats a null activity, and that the lock survives an unknown request.
 */
package com.torritor.sy.sdk.core.web.orientation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebOrientationControllerTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
    }

    /**
     * Idles the main looper after each request so anything the controller queued there runs before
     * the caller asserts.
     */
    private void request(String orientation, int initialEffectiveOrientation) {
        WebOrientationController.Request request = new WebOrientationController.Request();
        request.setOrientation(orientation);
        WebOrientationController.request(activity, request, initialEffectiveOrientation);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void landscapeThenAutoGoesBackToTheCapturedOrientation() {
        // The test relies on the default Robolectric activity reporting portrait here.
        int initial = WebOrientationController.captureEffectiveOrientation(activity);
        assertEquals(Configuration.ORIENTATION_PORTRAIT, initial);

        request(WebOrientationController.LANDSCAPE, initial);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        request(WebOrientationController.AUTO, initial);
        // A portrait capture maps back to SCREEN_ORIENTATION_PORTRAIT, not to an unlocked value.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void aLockedRequestCountsOverTheConfigurationAndUnknownRequestsChangeNothing() {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        // Landscape comes back from the requested sensor-landscape lock, and a null activity gives
        // undefined rather than throwing.
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, WebOrientationController.captureEffectiveOrientation(activity));
        assertEquals(Configuration.ORIENTATION_UNDEFINED, WebOrientationController.captureEffectiveOrientation(null));

        request(WebOrientationController.LANDSCAPE, Configuration.ORIENTATION_PORTRAIT);
        // "Portrait" is a raw string, not one of the controller's constants, so it stands as the
        // unknown request.
        request("Portrait", Configuration.ORIENTATION_PORTRAIT);
        request(WebOrientationController.AUTO, Configuration.ORIENTATION_UNDEFINED);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    }
}
