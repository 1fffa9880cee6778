package com.soltalio.disposablenumbers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher: opens the dashboard when a session is stored, the signup screen otherwise.
 */
public class MainActivity extends Activity {
    public static final String PREFS_NAME = Config.PREFERENCE_NAME;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String session = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString("session", "");
        Class<?> next = session.length() > 0 ? DashboardActivity.class : RegisterActivity.class;
        startActivity(new Intent(this, next));
        finish();
    }
}
