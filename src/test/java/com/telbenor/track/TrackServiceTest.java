/*
 * Runs TrackService under Robolectric against a loopback JDK HttpServer that records each POST
 * /points body and authorization header and replies with the current value of status. setUp opens
 * the day in "bt" with api pointing at that server. Fixes reach onLocationChanged directly or
 * through the shadow LocationManager and collect in s.buf; flush sends them, and the tests poll
 * s.sending to learn when a send has ended. The tests cover the notification and provider
 * registration, batch size with one upload at a time, which replies drop points, and stopping on a
 * closed day.
 */
package com.telbenor.track;

import static android.location.LocationManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.location.*;
import android.os.*;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.*;
import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class TrackServiceTest {
    Application app = RuntimeEnvironment.getApplication();
    LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
    /**
     * bodies is synchronized because the server thread adds to it while the test thread reads it.
     */
    List<String> bodies = Collections.synchronizedList(new ArrayList<>()), auths = new ArrayList<>();
    /**
     * The handler reads status on each request, so setting it just before an upload chooses that
     * reply.
     */
    int status = 200;
    HttpServer srv;
    String api;
    ServiceController<TrackService> c = Robolectric.buildService(TrackService.class).create();
    TrackService s = c.get();

    @Before public void setUp() throws Exception {
        srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        srv.createContext("/points", x -> { auths.add(x.getRequestHeaders().getFirst("authorization"));
            bodies.add(new String(x.getRequestBody().readAllBytes(), "UTF-8")); x.sendResponseHeaders(status, -1); x.close(); });
        srv.start();
        day(true, api = "http://127.0.0.1:" + srv.getAddress().getPort() + "/");
    }
    /**
     * Destroy only while the service still runs; a test that already destroyed it, or a closed day
     * that stopped it, leaves running false.
     */
    @After public void tearDown() { if (TrackService.running) c.destroy(); srv.stop(0); }

    void day(boolean on, String api) { app.getSharedPreferences("bt", 0).edit().putBoolean("on", on).putString("api", api).putString("token", "t").commit(); }
    /**
     * Only the time is set, and the listener is called directly, bypassing the LocationManager.
     */
    void fix(long ts) { Location l = new Location(GPS_PROVIDER); l.setTime(ts); s.onLocationChanged(l); }
    /**
     * Returns at once when no upload is in progress.
     */
    void await() throws Exception { while (s.sending) Thread.sleep(10); }
    void upload() throws Exception { s.flush(); await(); }

    @Test public void tracksEnabledProvidersOnceBehindAnOngoingNotification() {
        shadowOf(lm).setProviderEnabled(NETWORK_PROVIDER, false);
        // Two start commands must still leave a single GPS listener, asserted below, so repeated
        // starts do not register twice.
        c.startCommand(0, 1); c.startCommand(0, 2);
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("Trek App", n.extras.getString(Notification.EXTRA_TITLE)); assertEquals("track", n.getChannelId());
        assertNotEquals(0, n.flags & Notification.FLAG_ONGOING_EVENT);
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners(GPS_PROVIDER).size());
        assertEquals(0, shadowOf(lm).getLocationUpdateListeners(NETWORK_PROVIDER).size());
        Location l = new Location(GPS_PROVIDER); l.setLatitude(24.7); l.setLongitude(46.6); l.setAccuracy(5); l.setTime(7);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l); shadowOf(Looper.getMainLooper()).idle();
        assertEquals("{\"ts\":7,\"lat\":24.7,\"lon\":46.6,\"acc\":5}", s.buf.get(0).toString());
        // A fix with time 0 is stored with the current wall clock, so its ts is at least t, read
        // just before.
        long t = System.currentTimeMillis(); fix(0);
        assertTrue(s.buf.get(1).optLong("ts") >= t);
    }

    @Test public void uploadsTheOldestHundredEveryThirtySecondsOneAtATime() throws Exception {
        c.startCommand(0, 1);
        // Fixes with ts 1 to 101; after 30 s of main-looper time one request carries the oldest
        // 100, ts 1 to 100, and only ts 101 stays buffered.
        for (int i = 1; i <= 101; i++) fix(i);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)); await();
        assertEquals(1, bodies.size()); assertEquals("Bearer t", auths.get(0));
        JSONArray b = new JSONObject(bodies.get(0)).getJSONArray("points");
        assertEquals(100, b.length()); assertEquals(1, b.getJSONObject(0).getLong("ts"));
        assertEquals(1, s.buf.size()); assertEquals(101, s.buf.get(0).getLong("ts"));
        // the second flush finds one in flight; a second upload, were it let through, would arrive in the sleep
        s.flush(); upload(); Thread.sleep(300);
        assertEquals(2, bodies.size());
    }

    @Test public void dropsPointsOnlyOnFinishedStatuses() throws Exception {
        fix(1);
        // Point 1 goes out with 500 and again with 409. After point 2 is refused with 401 one
        // point remains, so 500 and 401 keep what they sent, while 409 counts as finished.
        for (int code : new int[]{500, 409}) { status = code; upload(); }
        fix(2); status = 401; upload();
        assertEquals(3, bodies.size()); assertEquals(1, s.buf.size());
        // Without any HTTP status, a failed request to port 1 drops nothing, so points 2 and 3
        // both stay.
        fix(3); day(true, "http://127.0.0.1:1/"); upload();
        assertEquals(2, s.buf.size());
    }

    @Test public void closedDayStopsItAndDestroyMakesTheLastUpload() throws Exception {
        day(false, api);
        // Called directly on a closed day, the service returns START_NOT_STICKY and records that
        // it stopped itself.
        assertEquals(Service.START_NOT_STICKY, s.onStartCommand(null, 0, 1));
        assertTrue(shadowOf(s).isStoppedBySelf()); assertFalse(TrackService.running);
        // Destroying with one buffered fix must send it; after await that upload has ended, the
        // buffer is empty and no location listeners remain.
        day(true, api); c.startCommand(0, 2); fix(1); c.destroy(); await();
        assertFalse(TrackService.running); assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        assertEquals(1, bodies.size()); assertTrue(s.buf.isEmpty());
    }
}
