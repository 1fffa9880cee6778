// Stand-in for Twilio Voice's Call (2.x API): reports to its listener on the main thread and
// keeps the digits sent into it.
package com.twilio.voice;

import android.os.Handler;
import android.os.Looper;

public class Call {

    public interface Listener {
        void onConnectFailure(Call call, CallException callException);

        void onConnected(Call call);

        void onDisconnected(Call call, CallException callException);
    }

    private final Listener mListener;
    private final StringBuilder mSentDigits = new StringBuilder();

    Call(Listener listener) {
        mListener = listener;
    }

    void connect(final boolean connected) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    mListener.onConnected(Call.this);
                } else {
                    mListener.onConnectFailure(Call.this, new CallException("Invalid access token"));
                }
            }
        });
    }

    public void disconnect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mListener.onDisconnected(Call.this, null);
            }
        });
    }

    /**
     * Twilio's Call.sendDigits plays the digits as DTMF tones in the call; this stub only appends
     * them to a buffer that getSentDigits returns.
     */
    public void sendDigits(String digits) {
        mSentDigits.append(digits);
    }

    public String getSentDigits() {
        return mSentDigits.toString();
    }
}
