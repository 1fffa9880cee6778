/*
 * Empty marker event with no fields, so its type alone is the signal.
 */
package com.soltalio.disposablenumbers.messages;

public class TwilioRefreshEvent {
    public TwilioRefreshEvent() {
    }
}
