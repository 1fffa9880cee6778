/*
 * Sets up the app's four notification channels at process start and serves voice access tokens
 * over EventBus. onTwilioRefresh runs on a background thread, fetches a token with the stored
 * session, and saves the token and its issue time to the shared preferences. It then posts a
 * TwilioRegisteredEvent on the main thread. When the request fails or the status is not "ok",
 * nothing is stored and no event is posted, so a screen waiting for the token gets no reply.
 */
package com.soltalio.disposablenumbers;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;

import com.soltalio.disposablenumbers.messages.TwilioRefreshEvent;
import com.soltalio.disposablenumbers.messages.TwilioRegisteredEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Creates the notification channels and answers every TwilioRefreshEvent with a new access token.
 */
public class DisposableNumbersApplication extends Application {
    private static final String TOKEN_URL = "https://api.service.example/me/voice/token";

    @Override
    public void onCreate() {
        super.onCreate();

        // Creating a channel whose id already exists does not make a duplicate, so this can run on
        // every process start.
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("general", "General", NotificationManager.IMPORTANCE_DEFAULT));
        manager.createNotificationChannel(new NotificationChannel("incoming", "Incoming calls and texts", NotificationManager.IMPORTANCE_HIGH));
        manager.createNotificationChannel(new NotificationChannel("voicemail", "Voicemail", NotificationManager.IMPORTANCE_DEFAULT));
        manager.createNotificationChannel(new NotificationChannel("missed_call", "Missed calls", NotificationManager.IMPORTANCE_DEFAULT));

        // Must happen before any TwilioRefreshEvent is posted, because EventBus does not keep an
        // event for a subscriber that registers later.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onTerminate() {
        // Android does not call onTerminate on real devices, so in practice the registration lasts
        // for the life of the process.
        EventBus.getDefault().unregister(this);
        super.onTerminate();
    }

    /**
     * Stores the new token with its issue time in epoch seconds, then posts it.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onTwilioRefresh(TwilioRefreshEvent event) {
        // BACKGROUND mode keeps this blocking network call off the main thread.
        RestClient client = new RestClient(TOKEN_URL);
        try {
            client.Execute(RequestMethod.GET, this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        JSONObject response = client.getJSONResponse();
        // The response is null when the request threw, returned no body, or returned a body that
        // was not JSON.
        if (response == null || !response.optString("status").equals("ok")) {
            return;
        }

        String token = response.optString("token");
        // The issue time is whole seconds, so 12345678 ms is stored as 12345; apply() updates the
        // in-memory preferences at once and writes them to disk later.
        getSharedPreferences(Config.PREFERENCE_NAME, Context.MODE_PRIVATE).edit()
                .putString("twilio_token", token)
                .putInt("twilio_token_iss", (int) (System.currentTimeMillis() / 1000))
                .apply();
        // Posted from the main thread, so a screen that asked in its onCreate has registered in
        // its onStart by then.
        final TwilioRegisteredEvent registered = new TwilioRegisteredEvent(token);
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(registered);
            }
        });
    }
}
