/*
 * The start, under Robolectric's runner (the host here), outside `mvn test`'s default run: with
 * -Dapi, -Dtoken and -Dfixes ("lat,lon lat,lon ...") it opens the day on MainActivity, starts the
 * TrackService asked for, hands each fix in as GPS, lets the flusher upload and closes the day.
 */
package com.telbenor.track;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.location.*;
import android.os.*;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    TrackService s;

    void idle(int sec) throws Exception { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(sec)); while (s.sending) Thread.sleep(10); }

    @Test public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        a.api.setText(System.getProperty("api")); a.token.setText(System.getProperty("token")); a.b.performClick();
        ServiceController<TrackService> c = Robolectric.buildService(TrackService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        s = c.get();
        System.out.println(shadowOf(s).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
        LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        for (String f : System.getProperty("fixes", "").trim().split("\\s+")) {
            if (f.isEmpty()) continue;
            idle(15);
            Location l = new Location(LocationManager.GPS_PROVIDER); l.setTime(System.currentTimeMillis()); l.setAccuracy(5);
            String[] ll = f.split(","); l.setLatitude(Double.parseDouble(ll[0])); l.setLongitude(Double.parseDouble(ll[1]));
            l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(l);
        }
        idle(30);
        System.out.println("buffered: " + s.buf.size());
        a.b.performClick();
        c.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2).destroy();
        idle(0);
    }
}
