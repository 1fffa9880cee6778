/*
 * Tests the dialpad, voice calls that use a stored or fetched token, server-placed forward calls,
 * contact picking, the hang-up button, and incoming call invites. Each test gets the fresh
 * loopback server from AppTest. Tests that make requests wait with waitFor, which keeps running
 * the main looper while the background tasks finish. Invite tests push a Twilio-style data message
 * through MyFirebaseMessagingService and then open IncomingCallActivity from the intents saved in
 * the resulting notification.
 */
package com.soltalio.disposablenumbers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.twilio.voice.Call;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

public class CallTest extends AppTest {
    /**
     * The number the user owns and dials from; the same value keys the per-number type and forward
     * preferences in the forward test.
     */
    private static final String DIGITS = "14155550101";

    private PhoneCallActivity call(Intent intent) {
        // Grants microphone permission before the call screen is built; the hang-up test builds
        // the screen without this grant.
        shadowOf((Application) context()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return Robolectric.buildActivity(PhoneCallActivity.class, intent).setup().get();
    }

    private static void waitForConnected(PhoneCallActivity activity) throws InterruptedException {
        TextView status = activity.findViewById(R.id.textStatus);
        // Polls through AppTest.waitFor, up to 500 rounds of 20 ms, until the status text reads
        // exactly "Connected".
        waitFor(() -> status.getText().toString().equals("Connected"));
    }

    @Test
    public void dialpadDigitsPlusAndBackspace() {
        PhoneActivity activity = Robolectric.buildActivity(PhoneActivity.class, new Intent().putExtra("digits", DIGITS)).setup().get();
        // Long-pressing 0 types "+"; then 1, *, 9 are added and backspace removes the 9, giving
        // "+1*".
        activity.findViewById(R.id.dialpad0).performLongClick();
        activity.findViewById(R.id.dialpad1).performClick();
        activity.findViewById(R.id.dialpadStar).performClick();
        activity.findViewById(R.id.dialpad9).performClick();
        activity.findViewById(R.id.buttonBackspace).performClick();
        assertEquals("+1*", ((EditText) activity.findViewById(R.id.editPhone)).getText().toString());
        // No type preference is stored for DIGITS here, and the screen is expected to show "VOIP
        // call".
        assertEquals("VOIP call", ((TextView) activity.findViewById(R.id.textPhoneType)).getText().toString());
    }

    @Test
    public void voipCallWithStoredTokenConnectsAndSendsDigits() throws Exception {
        // Stores a token stamped with the current time; no sign-up happens, so the call must
        // connect using this token alone.
        context().getSharedPreferences(Config.PREFERENCE_NAME, Context.MODE_PRIVATE).edit()
                .putString("twilio_token", "stored").putInt("twilio_token_iss", (int) (System.currentTimeMillis() / 1000)).commit();
        PhoneCallActivity activity = call(new Intent().putExtra("digits", DIGITS).putExtra("to", "16505550123"));
        waitForConnected(activity);

        activity.findViewById(R.id.dialpad4).performClick();
        activity.findViewById(R.id.dialpadPound).performClick();
        Call call = ReflectionHelpers.getField(activity, "mCall");
        // The digits are checked in two places: what the call sent and what the screen echoes,
        // both "4#".
        assertEquals("4#", call.getSentDigits());
        assertEquals("4#", ((TextView) activity.findViewById(R.id.textNumberInput)).getText().toString());
    }

    @Test
    public void voipCallWithoutTokenFetchesOneFromServer() throws Exception {
        // Signing up stores a session, which the token request to the server needs.
        signUp();
        PhoneCallActivity activity = call(new Intent().putExtra("digits", DIGITS).putExtra("to", "16505550123"));
        waitForConnected(activity);
        // Passes only once a token has been saved under twilio_token, as
        // DisposableNumbersApplication.onTwilioRefresh does after a successful fetch.
        assertTrue(context().getSharedPreferences(Config.PREFERENCE_NAME, Context.MODE_PRIVATE).getString("twilio_token", "").length() > 0);
    }

    @Test
    public void forwardCallFromDialpadIsPlacedOnServer() throws Exception {
        signUp();
        // Marks DIGITS as a forward number in the default preferences, so the call button places
        // the call through the server.
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString("type_" + DIGITS, "forward").putString("forward_" + DIGITS, "+13105550199").commit();
        PhoneActivity activity = Robolectric.buildActivity(PhoneActivity.class, new Intent().putExtra("digits", DIGITS)).setup().get();
        ((EditText) activity.findViewById(R.id.editPhone)).setText("16505550188");
        activity.findViewById(R.id.buttonCall).performClick();
        // Waits for the dial screen to close, which matches InitiateCallTask finishing its
        // activity after an "ok" response.
        waitFor(activity::isFinishing);

        // Reads the fake server's record of the account: the first number's first call entry
        // should be the outbound call to the typed number.
        JSONObject placed = backend.account(EMAIL).getJSONArray("numbers").getJSONObject(0).getJSONArray("calls").getJSONObject(0);
        assertEquals("outbound", placed.getString("type"));
        assertEquals("call", placed.getString("event"));
        assertEquals("16505550188", placed.getString("other_number"));
    }

    @Test
    public void contactPickFillsNumber() {
        PhoneActivity activity = Robolectric.buildActivity(PhoneActivity.class, new Intent().putExtra("digits", DIGITS)).setup().get();
        activity.findViewById(R.id.buttonPhonebook).performClick();
        // The phone-book button is expected to start a pick request for phone-number data.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Phone.CONTENT_TYPE, pick.getType());

        Uri contact = Uri.parse("content://com.android.contacts/data/7");
        // The fake cursor reports a first row and returns the same string for every column, so
        // whichever column the screen reads yields "650-555-0142".
        shadowOf(activity.getContentResolver()).setCursor(contact, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public String getString(int column) {
                return "650-555-0142";
            }
        });
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
        // The picked number is expected in the input exactly as the contact stored it, dashes
        // included.
        assertEquals("650-555-0142", ((EditText) activity.findViewById(R.id.editPhone)).getText().toString());
    }

    @Test
    public void hangupWithoutCallClosesOnSecondTapUnlessNearEar() {
        PhoneCallActivity activity = Robolectric.buildActivity(PhoneCallActivity.class,
                new Intent().putExtra("digits", DIGITS).putExtra("to", "16505550123")).setup().get();
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // A proximity reading of 3 is sent first; with it, two hang-up taps must leave the screen
        // open.
        activity.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] { 3 }).build());
        activity.findViewById(R.id.buttonHangup).performClick();
        activity.findViewById(R.id.buttonHangup).performClick();
        assertFalse(activity.isFinishing());

        // After a reading of 5, the first tap still leaves the screen open and only the second one
        // closes it.
        activity.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] { 5 }).build());
        activity.findViewById(R.id.buttonHangup).performClick();
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.buttonHangup).performClick();
        assertTrue(activity.isFinishing());
    }

    /** Pushes a Twilio call invite and returns the incoming-call notification. */
    private Notification pushInvite() {
        // The twi_ keys make up a voice call invite from +16505550123 to DIGITS with a leading +.
        Bundle data = new Bundle();
        data.putString("twi_message_type", "twilio.voice.call");
        data.putString("twi_call_sid", "CA123");
        data.putString("twi_from", "+16505550123");
        data.putString("twi_to", "+14155550101");
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        // The notification is looked up by the id that IncomingCallActivity later cancels.
        return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(MyFirebaseMessagingService.NTID_INCOMING_CALL);
    }

    private static IncomingCallActivity incoming(PendingIntent pendingIntent) {
        // Builds the activity from the intent saved inside the PendingIntent, as if the user had
        // tapped it.
        return Robolectric.buildActivity(IncomingCallActivity.class, shadowOf(pendingIntent).getSavedIntent()).setup().get();
    }

    @Test
    public void answeredInviteOpensConnectedCallScreen() throws Exception {
        // Action 0 is expected to be Answer: the screen finishes at once and the incoming
        // notification is cancelled, leaving none.
        IncomingCallActivity activity = incoming(pushInvite().actions[0].actionIntent);
        assertTrue(activity.isFinishing());
        assertEquals(0, shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).size());

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhoneCallActivity.class.getName(), next.getComponent().getClassName());
        // The started intent carries the invite to PhoneCallActivity, which must then reach the
        // Connected state.
        waitForConnected(call(next));
    }

    @Test
    public void inviteScreenShowsCallerAndRejects() {
        // The notification body's intent has no action, so the screen shows the caller instead of
        // acting on the invite.
        IncomingCallActivity activity = incoming(pushInvite().contentIntent);
        assertEquals("Call from +16505550123", ((TextView) activity.findViewById(R.id.textCaller)).getText().toString());
        activity.findViewById(R.id.buttonReject).performClick();
        assertTrue(activity.isFinishing());
        // Rejecting starts no other screen, unlike Answer, which starts the call screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
