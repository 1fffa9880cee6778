/*
 * Event carrying one access token string, set in the constructor and afterwards only read.
 */
package com.soltalio.disposablenumbers.messages;

public class TwilioRegisteredEvent {

    private String accessToken;

    public TwilioRegisteredEvent(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
