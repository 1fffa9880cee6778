// Stand-in for Twilio Voice's CallException (2.x API).
package com.twilio.voice;

public class CallException extends Exception {
    public CallException(String message) {
        super(message);
    }
}
