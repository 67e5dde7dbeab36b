/*
 * Drives MainActivity through Robolectric and reads the "bt" preferences and the application's
 * started-service queue. Opening the day saves api and token and asks for location, and
 * TrackService starts only once that is granted. Closing still starts the service, which then
 * stops itself.
 */
package com.telbenor.track;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    Application app = RuntimeEnvironment.getApplication();
    SharedPreferences sp = app.getSharedPreferences("bt", 0);
    /**
     * The activity is built with the test instance, before any permission is granted, so its first
     * label reflects a closed day.
     */
    MainActivity a = Robolectric.setupActivity(MainActivity.class);

    Intent started() { Intent i = shadowOf(app).getNextStartedService(); assertEquals(TrackService.class.getName(), i.getComponent().getClassName()); return i; }

    @Test public void opensTheDayAndStartsTrackingOnceLocationIsGranted() {
        a.api.setText("http://h/"); a.token.setText("t"); a.b.performClick();
        assertTrue(sp.getBoolean("on", false));
        assertEquals("http://h/", sp.getString("api", null)); assertEquals("t", sp.getString("token", null));
        ShadowActivity.PermissionsRequest rq = shadowOf(a).getLastRequestedPermission();
        assertEquals(ACCESS_FINE_LOCATION, rq.requestedPermissions[0]);
        // Nothing may start while the permission request is pending; getNextStartedService gives
        // null when the queue is empty.
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        // The results cover both requested permissions, but only the first, location, decides
        // whether start() runs.
        a.onRequestPermissionsResult(rq.requestCode, rq.requestedPermissions, new int[]{0, 0});
        started();
    }

    @Test public void closesTheDayAndTheServiceStopsItself() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        a.b.performClick();
        started();
        // A freshly set up activity reads "on" from the preferences, so its label already shows
        // the open day without a click of its own.
        assertEquals("إغلاق اليوم", Robolectric.setupActivity(MainActivity.class).b.getText().toString());
        a.b.performClick();
        assertFalse(sp.getBoolean("on", true));
        assertEquals("فتح اليوم", a.b.getText().toString());
        // started() takes queued intents in order; the opening intent was taken above, so this is
        // the closing one, and the service run on it finds "on" false and stops itself.
        TrackService s = Robolectric.buildService(TrackService.class, started()).create().startCommand(0, 1).get();
        assertTrue(shadowOf(s).isStoppedBySelf());
    }
}
