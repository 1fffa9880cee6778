// Stand-in for the Tapjoy ad SDK, which is not served: its activity hooks do nothing.
package com.tapjoy;

import android.app.Activity;

public class Tapjoy {
    public static void onActivityStart(Activity activity) {
    }

    public static void onActivityStop(Activity activity) {
    }
}
