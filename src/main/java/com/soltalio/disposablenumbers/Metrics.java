/*
 * Keeps one process-wide analytics helper that wraps Mixpanel and Tapjoy activity session calls.
 * Call start or startContext first: they bind the Mixpanel instance and the context that later
 * calls rely on. If a stored user_id exists, they also identify the user and register it as the
 * "$email" super property. trackEvent sends an event with string properties. trackEventLimited
 * does the same but caps how often an event is sent per day, using a counter in SharedPreferences.
 * stop and stopContext flush queued events.
 */
package com.soltalio.disposablenumbers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.crashlytics.android.Crashlytics;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.tapjoy.Tapjoy;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Metrics {
    private static final Metrics mMetrics = new Metrics();
    private Context mContext;
    private MixpanelAPI mMixPanel;

    private Metrics() {
    }

    public static Metrics getInstance() {
        return mMetrics;
    }

    public void start(Activity context) {
        mMixPanel = MixpanelAPI.getInstance(context, "YOUR_MIXPANEL_TOKEN");
        // The Tapjoy session start is made only when this runs on the main thread; from any other
        // thread it is skipped, while the rest of start still runs.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Tapjoy.onActivityStart(context);
        }
        mContext = context;
        SharedPreferences sharedpreferences = context.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE);
        // The empty default stands for no signed-in user, so neither identify nor the super
        // property is set.
        String user_id = sharedpreferences.getString("user_id", "");
        if (user_id.length() > 0) {
            mMixPanel.identify(user_id);
            // A super property is attached to every later event, so each tracked event carries the
            // user's id under "$email".
            setProperty("$email", user_id);
        }
    }

    /**
     * Same setup as start without the Tapjoy call, so it can be used from a non-Activity context.
     */
    public void startContext(Context context) {
        mMixPanel = MixpanelAPI.getInstance(context, "YOUR_MIXPANEL_TOKEN");
        mContext = context;
        SharedPreferences sharedpreferences = context.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE);
        String user_id = sharedpreferences.getString("user_id", "");
        if (user_id.length() > 0) {
            mMixPanel.identify(user_id);
            setProperty("$email", user_id);
        }
    }

    /**
     * Wraps the single pair in a JSON object for registerSuperProperties. A JSONException is only
     * printed, and the property is then not registered.
     */
    public void setProperty(String key, String value) {
        JSONObject properties = new JSONObject();
        try {
            properties.put(key, value);
            mMixPanel.registerSuperProperties(properties);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs start to have run first, since mMixPanel is dereferenced without a null check.
     */
    public void stop(Activity context) {
        Tapjoy.onActivityStop(context);
        mMixPanel.flush();
    }

    public void stopContext(Context context) {
        mMixPanel.flush();
    }

    public void setIdentify(String email) {
        mMixPanel.identify(email);
    }

    public void trackEvent(String event) {
        trackEvent(event, new HashMap<String, String>());
    }

    /**
     * A JSONException on one entry skips only that entry. If neither start method has run,
     * mMixPanel is null and the event is dropped.
     */
    public void trackEvent(String event, Map<String, String> map) {
        JSONObject obj = new JSONObject();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            try {
                obj.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (mMixPanel != null)
            mMixPanel.track(event, obj);
    }

    public void trackEventLimited(String event, Integer limit) {
        trackEventLimited(event, limit, new HashMap<String, String>());
    }

    /**
     * The key is today's date as ddMMyyyy, a dash and the event name, so each calendar day gets a
     * fresh count per event. With limit 3, the first three calls of a day send and raise the count
     * to 3, and the fourth returns here. Needs mContext from start or startContext.
     */
    public void trackEventLimited(String event, Integer limit, Map<String, String> map) {
        SharedPreferences settings = mContext.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        String key = new SimpleDateFormat("ddMMyyyy").format(new Date()) + "-" + event;
        Integer count = settings.getInt(key, 0);
        if (count >= limit)
            return;
        // The count is raised before sending, so a call still uses up its slot when mMixPanel is
        // null.
        settings.edit().putInt(key, count + 1).apply();

        JSONObject obj = new JSONObject();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            try {
                obj.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }
        if (mMixPanel != null)
            mMixPanel.track(event, obj);
    }
}
