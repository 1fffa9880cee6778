/*
 * Checks where the launcher screen routes: without a stored session it starts RegisterActivity,
 * and after signUp() it starts DashboardActivity.
 */
package com.soltalio.disposablenumbers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTest {

    /**
     * Builds MainActivity through setup() and returns the class name of the first activity it
     * started. If it starts nothing, the null intent makes this throw.
     */
    private String launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void withoutSessionOpensSignUp() {
        assertEquals(RegisterActivity.class.getName(), launch());
    }

    @Test
    public void withSessionOpensDashboard() throws Exception {
        signUp();
        assertEquals(DashboardActivity.class.getName(), launch());
    }
}
