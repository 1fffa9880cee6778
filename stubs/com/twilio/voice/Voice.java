// Stand-in for Twilio Voice's Voice class (2.x API), which can't be had here: real calls need
// Twilio's servers and Android-only native code. A call connects when given a non-empty token.
package com.twilio.voice;

import android.content.Context;

import java.util.Map;

public class Voice {

    public static Call call(Context context, String accessToken, Map<String, String> params, Call.Listener listener) {
        Call call = new Call(listener);
        call.connect(accessToken != null && accessToken.length() > 0);
        return call;
    }

    /**
     * Builds a CallInvite from the twi_* keys of a push message: "twilio.voice.call" gives a
     * PENDING invite, "twilio.voice.cancel" a CANCELED one; any other type is an error.
     */
    public static void handleMessage(Context context, Map<String, String> data, MessageListener listener) {
        String type = data.get("twi_message_type");
        CallInvite.State state;
        if ("twilio.voice.call".equals(type)) {
            state = CallInvite.State.PENDING;
        } else if ("twilio.voice.cancel".equals(type)) {
            state = CallInvite.State.CANCELED;
        } else {
            listener.onError(new MessageException("Unknown message type: " + type));
            return;
        }
        listener.onCallInvite(new CallInvite(data.get("twi_call_sid"), data.get("twi_from"), data.get("twi_to"), state));
    }
}
