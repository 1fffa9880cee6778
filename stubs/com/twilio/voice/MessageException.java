// Stand-in for Twilio Voice's MessageException (2.x API): a push message Voice can't read.
package com.twilio.voice;

public class MessageException extends Exception {
    public MessageException(String message) {
        super(message);
    }
}
