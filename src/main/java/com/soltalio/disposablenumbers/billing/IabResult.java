package com.soltalio.disposablenumbers.billing;

/**
 * The outcome of a store operation: a response code and a message.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public String getMessage() { return mMessage; }
}
