/*
 * Drives the rate-this-app prompt on the dashboard. The test raises the KPI count kept by
 * IrrRuleManager, rebuilds DashboardActivity, and checks the IrrLayout's visibility and the
 * screens its answers start. answer() taps the layout's second child for yes and its third for no,
 * one tap per argument in order, so a sequence of answers walks through successive questions.
 */
package com.soltalio.disposablenumbers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.soltalio.disposablenumbers.utils.IrrRuleManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import net.mediavrog.irr.IrrLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RatingPromptTest extends AppTest {
    private DashboardActivity dashboard;

    /**
     * Each call builds a new dashboard and keeps it in the field, so later getNextStartedActivity
     * calls read the activity whose prompt was answered.
     */
    private IrrLayout prompt() {
        dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        return dashboard.findViewById(R.id.irrLayout);
    }

    private static void answer(IrrLayout prompt, boolean... yes) {
        for (boolean answer : yes) {
            prompt.getChildAt(answer ? 1 : 2).performClick();
        }
    }

    private void kpi(int count) {
        new IrrRuleManager(context()).updateKPI(count);
    }

    @Test
    public void showsOnceKpiPassesTwelveAndNotAfterRating() {
        // A count of 12 is not enough; one more brings it to 13, past twelve, and the next
        // dashboard shows the prompt.
        kpi(12);
        assertEquals(View.GONE, prompt().getVisibility());
        kpi(1);
        IrrLayout prompt = prompt();
        assertEquals(View.VISIBLE, prompt.getVisibility());

        // Yes then yes hides the prompt and opens the store page for this package; a dashboard
        // built afterwards keeps it hidden.
        answer(prompt, true, true);
        assertEquals(View.GONE, prompt.getVisibility());
        Intent store = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("id=com.soltalio.disposablenumbers"));
        assertEquals(View.GONE, prompt().getVisibility());
    }

    @Test
    public void feedbackOpensChatAndDismissalHidesForSevenDays() {
        kpi(13);
        IrrLayout prompt = prompt();
        // No then yes sends the user to the chat page with source=irr and hides the prompt.
        answer(prompt, false, true);
        assertEquals("https://www.app-backend.example/chat?source=irr", shadowOf(dashboard).getNextStartedActivity().getDataString());
        assertEquals(View.GONE, prompt().getVisibility());

        // Backdating the last dismissal by eight days moves it out of the seven-day window, so the
        // prompt shows again. Yes then no dismisses it a second time and raises irr_dismiss_count
        // to 2.
        Calendar eightDaysAgo = Calendar.getInstance();
        eightDaysAgo.add(Calendar.DATE, -8);
        context().getSharedPreferences(Config.PREFERENCE_NAME, Context.MODE_PRIVATE).edit().putString("irr_last_dismissed",
                new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(eightDaysAgo.getTime())).commit();
        answer(prompt(), true, false);
        assertEquals(View.GONE, prompt().getVisibility());
        assertEquals(2, context().getSharedPreferences(Config.PREFERENCE_NAME, Context.MODE_PRIVATE).getInt("irr_dismiss_count", 0));
    }
}
