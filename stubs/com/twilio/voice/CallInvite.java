// Stand-in for Twilio Voice's CallInvite (2.x API): an incoming call offered by a push message.
package com.twilio.voice;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

public class CallInvite implements Parcelable {

    public enum State {
        PENDING,
        CANCELED
    }

    private final String mCallSid;
    private final String mFrom;
    private final String mTo;
    private final State mState;

    CallInvite(String callSid, String from, String to, State state) {
        mCallSid = callSid;
        mFrom = from;
        mTo = to;
        mState = state;
    }

    public Call accept(Context context, Call.Listener listener) {
        Call call = new Call(listener);
        // Accepting here always ends in onConnected, posted to the main thread; no server is
        // contacted.
        call.connect(true);
        return call;
    }

    /**
     * Twilio's reject declines the incoming call; this stub does nothing.
     */
    public void reject(Context context) {
    }

    public String getCallSid() {
        return mCallSid;
    }

    public String getFrom() {
        return mFrom;
    }

    public State getState() {
        return mState;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mCallSid);
        out.writeString(mFrom);
        out.writeString(mTo);
        out.writeString(mState.name());
    }

    public static final Creator<CallInvite> CREATOR = new Creator<CallInvite>() {
        @Override
        public CallInvite createFromParcel(Parcel in) {
            return new CallInvite(in.readString(), in.readString(), in.readString(), State.valueOf(in.readString()));
        }

        @Override
        public CallInvite[] newArray(int size) {
            return new CallInvite[size];
        }
    };
}
