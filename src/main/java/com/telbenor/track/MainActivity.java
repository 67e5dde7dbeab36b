/*
 * The launcher screen: the api base and the token are typed in, and one button opens the work day
 * (stores them with "on" in the preferences "bt" and starts TrackService, once location is granted)
 * or closes it ("on" cleared; TrackService then stops itself).
 */
package com.telbenor.track;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

public class MainActivity extends Activity {
    SharedPreferences sp;
    EditText api, token;
    Button b;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        sp = getSharedPreferences("bt", MODE_PRIVATE);
        LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL);
        api = new EditText(this); api.setHint("عنوان الخادم"); api.setText(sp.getString("api", ""));
        token = new EditText(this); token.setHint("الرمز"); token.setText(sp.getString("token", ""));
        b = new Button(this); b.setOnClickListener(v -> toggle());
        l.addView(api); l.addView(token); l.addView(b); setContentView(l); label();
    }

    // The label says what a tap will do, so it also shows whether the day is open.
    void label() { b.setText(sp.getBoolean("on", false) ? "إغلاق اليوم" : "فتح اليوم"); }

    void toggle() {
        boolean on = !sp.getBoolean("on", false);
        SharedPreferences.Editor e = sp.edit().putBoolean("on", on);
        if (on) e.putString("api", api.getText().toString()).putString("token", token.getText().toString());
        e.apply(); label();
        // Closing starts the service too: its own "switched off" branch stops it.
        if (on && checkSelfPermission(ACCESS_FINE_LOCATION) != PERMISSION_GRANTED)
            requestPermissions(new String[]{ACCESS_FINE_LOCATION, POST_NOTIFICATIONS}, 1);
        else start();
    }

    @Override public void onRequestPermissionsResult(int rq, String[] p, int[] r) { if (r.length > 0 && r[0] == PERMISSION_GRANTED) start(); }
    void start() { startService(new Intent(this, TrackService.class)); }
}
