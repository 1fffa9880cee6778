/*
 * Starts the app the way a new user would and prints the screen it reaches. MainActivity is
 * launched with no stored session. The activity it starts is then built from the recorded intent.
 * The text of every TextView in that screen's window is printed in tree order.
 */
package com.soltalio.disposablenumbers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start command: launches the app as a new user and prints the screen it reaches.
 * Left out of the test run.
 */
public class AppStart extends AppTest {

    @Test
    public void start() throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        // The recorded intent names the activity class only as a string, so the class is loaded by
        // name and narrowed to Activity for buildActivity; the intent is passed along so the
        // screen sees its extras.
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();

        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty TextView, such as an unfilled EditText, prints its hint in brackets so
            // input fields are still visible in the output.
            System.out.println("  " + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        } else if (view instanceof ViewGroup) {
            // Children are visited depth-first in layout order, so the output follows the
            // on-screen structure.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
