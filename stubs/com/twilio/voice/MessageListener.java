// Stand-in for Twilio Voice's MessageListener (2.x API).
package com.twilio.voice;

public interface MessageListener {
    void onCallInvite(CallInvite callInvite);

    void onError(MessageException messageException);
}
