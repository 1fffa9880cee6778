package com.soltalio.disposablenumbers;

/**
 * App-wide constants.
 */
public class Config {
    /**
     * The shared preferences file holding the session, the user id, the Twilio token and the
     * rating prompt's state.
     */
    public static final String PREFERENCE_NAME = "DisposableNumbersPrefs";
}
