/*
 * Records the device's location in the background while the "on" preference is set, and shows an
 * ongoing foreground notification while it does. Each GPS or network fix becomes a JSON point in a
 * shared buffer. A self-rescheduling task uploads up to 100 buffered points every 30 seconds to
 * the stored api base plus "points", using the stored token. Points stay buffered until an upload
 * is answered with an accepted status.
 */
package com.telbenor.track;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

// الخدمة تكمل تسجيل الإحداثيات في الخلفية حتى عند إغلاق الشاشة
public class TrackService extends Service implements LocationListener {
    /**
     * Static and volatile, so a repeated onStartCommand does not register the listener or schedule
     * the flusher a second time. onDestroy clears it.
     */
    static volatile boolean running = false;
    LocationManager lm;
    /**
     * Guarded by its own monitor: fixes are added on the main thread and sent points are removed
     * on the upload thread.
     */
    final ArrayList<JSONObject> buf = new ArrayList<>();
    Handler h = new Handler(Looper.getMainLooper());
    /**
     * Keeps at most one upload in flight. It is set on the main thread and cleared by the upload
     * thread.
     */
    boolean sending = false;

    Runnable flusher = new Runnable() { public void run() { flush(); h.postDelayed(this, 30000); } };

    @Override public int onStartCommand(Intent i, int f, int id) {
        SharedPreferences sp = getSharedPreferences("bt", MODE_PRIVATE);
        // With tracking switched off, the service stops and asks the system not to recreate it.
        if (!sp.getBoolean("on", false)) { stopSelf(); return START_NOT_STICKY; }
        // This runs on every start, before the running check, so each start request gets a
        // foreground notification.
        startFg();
        if (!running) {
            running = true;
            lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            try {
                // Only enabled providers are used: GPS at most every 15 s or 10 m, network at most
                // every 30 s or 25 m.
                if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
                    lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 15000, 10, this);
                if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                    lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 30000, 25, this);
            } catch (SecurityException e) { stopSelf(); }
            h.postDelayed(flusher, 30000);
        }
        return START_STICKY;
    }

    void startFg() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) nm.createNotificationChannel(new NotificationChannel("track", "التتبع", NotificationManager.IMPORTANCE_LOW));
        PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, "track") : new Notification.Builder(this);
        b.setContentTitle("Trek App").setContentText("اليوم مفتوح - التتبع شغال").setSmallIcon(android.R.drawable.ic_menu_mylocation).setOngoing(true).setContentIntent(pi);
        Notification n = b.build();
        // From API 29 the location foreground type is declared explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        else startForeground(1, n);
    }

    @Override public void onLocationChanged(Location loc) {
        try { JSONObject p = new JSONObject();
            p.put("ts", loc.getTime() > 0 ? loc.getTime() : System.currentTimeMillis());
            p.put("lat", loc.getLatitude()); p.put("lon", loc.getLongitude()); p.put("acc", loc.getAccuracy());
            synchronized (buf) { buf.add(p); }
        } catch (Exception ignored) {}
    }
    @Override public void onStatusChanged(String s,int i,Bundle b){} @Override public void onProviderEnabled(String s){} @Override public void onProviderDisabled(String s){}

    void flush() {
        if (sending) return;
        final ArrayList<JSONObject> send;
        // Snapshots at most the oldest 100 points under the lock. With 250 buffered, 100 are sent
        // now and the other 150 wait for later ticks 30 s apart.
        synchronized (buf) { if (buf.isEmpty()) return; send = new ArrayList<>(buf.subList(0, Math.min(buf.size(), 100))); }
        sending = true;
        SharedPreferences sp = getSharedPreferences("bt", MODE_PRIVATE);
        final String token = sp.getString("token", ""), api = sp.getString("api", "");
        new Thread(() -> {
            boolean ok = false; HttpURLConnection c = null;
            try {
                // The api value is used as a plain prefix, so it needs its own trailing separator.
                c = (HttpURLConnection) new URL(api + "points").openConnection();
                c.setRequestMethod("POST"); c.setDoOutput(true); c.setConnectTimeout(15000); c.setReadTimeout(15000);
                c.setRequestProperty("content-type", "application/json");
                c.setRequestProperty("authorization", "Bearer " + token);
                JSONObject body = new JSONObject(); body.put("points", new JSONArray(send));
                OutputStream o = c.getOutputStream(); o.write(body.toString().getBytes("UTF-8")); o.close();
                // Status 200 and 409 count as finished, so those points are dropped. Any other status
                // (401 too: nothing took them) or exception keeps them for the next tick.
                int code = c.getResponseCode(); ok = code == 200 || code == 409;
            } catch (Exception ignored) {} finally { if (c != null) c.disconnect(); }
            // JSONObject uses identity equality, so only the snapshot's entries are removed and
            // fixes added during the upload stay.
            if (ok) synchronized (buf) { buf.removeAll(send); }
            sending = false;
        }).start();
    }

    /**
     * Stops updates and the timer first, then makes one last upload attempt on a thread that may
     * outlive the service.
     */
    @Override public void onDestroy() { running = false; h.removeCallbacks(flusher); try { if (lm != null) lm.removeUpdates(this); } catch (Exception ignored) {} flush(); super.onDestroy(); }
    @Override public IBinder onBind(Intent i) { return null; }
}
