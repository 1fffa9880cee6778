/*
 * Tests the number detail screen. start() opens ShowNumberActivity for the given digits and waits
 * until its history list has rows; row() and status() read a rendered history row, and
 * SMSActivityTest uses these helpers too. serverNumber() reads the first number straight from the
 * test backend's account, so tests can edit or check server-side data. The tests cover details and
 * history labels, voicemail playback and release, dates that can't be parsed, row taps and the
 * call-back menu item, settings saved through NumberSettings, and deletes with and without a
 * working backend.
 */
package com.soltalio.disposablenumbers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class ShowNumberActivityTest extends AppTest {
    static final String DIGITS = "14155550101";

    /**
     * Returns the controller rather than the activity so callers can drive the lifecycle, as the
     * voicemail test does when it destroys the screen.
     */
    static ActivityController<ShowNumberActivity> start(String digits) throws Exception {
        Intent intent = new Intent().putExtra("digits", digits);
        ActivityController<ShowNumberActivity> controller = Robolectric.buildActivity(ShowNumberActivity.class, intent).setup();
        ListView list = controller.get().findViewById(R.id.historyListView);
        waitFor(() -> list.getAdapter() != null && !list.getAdapter().isEmpty());
        return controller;
    }

    static ShowNumberActivity open(String digits) throws Exception {
        return start(digits).get();
    }

    /**
     * Builds the row fresh from the adapter, with no recycled view, so it shows the data as of
     * this call.
     */
    static View row(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.historyListView);
        return list.getAdapter().getView(position, null, list);
    }

    static String status(Activity activity, int position) {
        return ((TextView) row(activity, position).findViewById(R.id.history_detail)).getText().toString();
    }

    private JSONObject serverNumber() {
        return backend.account(EMAIL).optJSONArray("numbers").optJSONObject(0);
    }

    @Test
    public void showsDetailsAndHistory() throws Exception {
        signUp();
        ShowNumberActivity activity = open(DIGITS);
        // Both the fetch from onCreate and the one from onStart have answered.
        settle();

        // The number is formatted for display, and the four history entries must appear as
        // voicemail, missed call, received message and outgoing call.
        assertEquals("(415) 555-0101", ((TextView) activity.findViewById(R.id.number)).getText().toString());
        assertEquals("Marketplace", ((TextView) activity.findViewById(R.id.name)).getText().toString());
        assertEquals("VOIP", ((TextView) activity.findViewById(R.id.type)).getText().toString());
        assertEquals(4, ((ListView) activity.findViewById(R.id.historyListView)).getAdapter().getCount());
        assertEquals("Voicemail", status(activity, 0));
        assertEquals("Missed Call", status(activity, 1));
        assertEquals("Received Message", status(activity, 2));
        assertEquals("Outgoing Call", status(activity, 3));
        // Row 2 shows its other party formatted as (650) 555-0177.
        assertEquals("(650) 555-0177", ((TextView) row(activity, 2).findViewById(R.id.history_number)).getText().toString());
    }

    @Test
    public void voicemailPlaysAndStops() throws Exception {
        signUp();
        // The first call entry's message URL is registered with the shadow media player as 60
        // seconds long, so the player can prepare it.
        String url = serverNumber().optJSONArray("calls").optJSONObject(0).optString("message");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ActivityController<ShowNumberActivity> controller = start(DIGITS);
        ShowNumberActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.historyListView);

        // The first tap starts playback, and the row icon switches to the playing drawable only
        // later. The second tap stops it at once and restores the plain voicemail icon.
        list.performItemClick(row(activity, 0), 0, 0);
        waitFor(() -> icon(activity) == R.drawable.ic_voicemail_playing);
        list.performItemClick(row(activity, 0), 0, 0);
        assertEquals(R.drawable.ic_voicemail, icon(activity));

        // Closing the screen releases the player.
        MediaPlayer player = ReflectionHelpers.getField(activity, "mMediaPlayer");
        // After destroy, the player read from mMediaPlayer must be in the END state, meaning it
        // was released.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void entryWithUnreadableDateIsListedWithoutDate() throws Exception {
        signUp();
        // The first call's created_at becomes text that can't be parsed; the entry must still be
        // listed, with an empty date field.
        serverNumber().optJSONArray("calls").optJSONObject(0).put("created_at", "yesterday");
        ShowNumberActivity activity = open(DIGITS);

        assertEquals("Voicemail", status(activity, 0));
        assertEquals("", ((TextView) row(activity, 0).findViewById(R.id.history_date)).getText().toString());
    }

    private static int icon(Activity activity) {
        ImageView image = row(activity, 0).findViewById(R.id.history_eventTypeImage);
        // getCreatedFromResId reports which drawable resource the row icon came from, so icons can
        // be compared by resource id.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void rowOpensTextingAndLongPressCallsBack() throws Exception {
        signUp();
        ShowNumberActivity activity = open(DIGITS);
        ListView list = activity.findViewById(R.id.historyListView);

        // Tapping the received-message row opens SMSActivity with this number as number and the
        // row's other party, 16505550177, as other_number.
        list.performItemClick(row(activity, 2), 2, 2);
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(SMSActivity.class.getName(), sms.getComponent().getClassName());
        assertEquals(DIGITS, sms.getStringExtra("number"));
        assertEquals("16505550177", sms.getStringExtra("other_number"));

        // Calls onContextItemSelected with item id 1 and menu info for position 1, the missed
        // call. The screen must start PhoneCallActivity to 16505550123, and because the default
        // passed is true, a false forward means the extra was set explicitly.
        activity.onContextItemSelected(new RoboMenuItem(1) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 1, 1);
            }
        });
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhoneCallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("16505550123", call.getStringExtra("to"));
        assertFalse(call.getBooleanExtra("forward", true));
    }

    @Test
    public void settingsChangeReachesServer() throws Exception {
        signUp();
        ShowNumberActivity activity = open(DIGITS);
        shadowOf(activity).clickMenuItem(R.id.menu_numberSettings);
        // The settings menu starts NumberSettings for a result. Building that screen from the same
        // intent makes its preference keys carry this number's digits.
        Intent settingsIntent = shadowOf(activity).getNextStartedActivityForResult().intent;

        NumberSettings settings = Robolectric.buildActivity(NumberSettings.class, settingsIntent).setup().get();
        ((EditTextPreference) settings.findPreference("name_" + DIGITS)).setText("Renamed");
        ListPreference type = (ListPreference) settings.findPreference("type_" + DIGITS);
        type.setValue("forward");
        EditTextPreference forward = (EditTextPreference) settings.findPreference("forward_" + DIGITS);
        forward.setText("3105550199");
        // Clicking the type preference shows the VOIP warning dialog.
        type.getOnPreferenceClickListener().onPreferenceClick(type);
        assertEquals(settings.getString(R.string.voip_warning), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Choosing VOIP disables the forward number, choosing forwarding enables it.
        type.getOnPreferenceChangeListener().onPreferenceChange(type, "voip");
        assertFalse(forward.isEnabled());
        type.getOnPreferenceChangeListener().onPreferenceChange(type, "forward");
        assertTrue(forward.isEnabled());
        assertEquals("Phone Forwarding", type.getSummary().toString());

        // Returning RESULT_OK makes the detail screen send its settings. Once the new name shows
        // on the server, the forward number must be stored in E.164 form, and vmtimeout, not
        // changed here, must read 30.
        shadowOf(activity).receiveResult(settingsIntent, Activity.RESULT_OK, null);
        waitFor(() -> serverNumber().optString("name").equals("Renamed"));
        JSONObject saved = serverNumber().optJSONObject("settings");
        assertEquals("forward", saved.optString("type"));
        assertEquals("+13105550199", saved.optString("forward_number"));
        assertEquals("30", saved.optString("vmtimeout"));
    }

    @Test
    public void deleteClosesScreenAndDashboardDropsNumber() throws Exception {
        signUp();
        ShowNumberActivity activity = open(DIGITS);
        // Confirming the delete finishes the screen once the server accepts it. A new dashboard
        // then lists one number instead of two.
        shadowOf(activity).clickMenuItem(R.id.menu_deleteNumber);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing);

        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        ListView numbers = dashboard.findViewById(R.id.numberListView);
        waitFor(() -> numbers.getAdapter() != null);
        assertEquals(1, numbers.getAdapter().getCount());
    }

    @Test
    public void failedDeleteClosesProgressDialog() throws Exception {
        signUp();
        ShowNumberActivity activity = open(DIGITS);
        // With the backend down the delete fails. Idling the main looper shows the progress
        // dialog, which must then close on the failure while the screen stays open.
        backendDown();
        shadowOf(activity).clickMenuItem(R.id.menu_deleteNumber);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);

        waitFor(() -> !progress.isShowing());
        assertFalse(activity.isFinishing());
    }
}
