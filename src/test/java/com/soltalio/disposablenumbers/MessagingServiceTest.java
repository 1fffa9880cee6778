/*
 * Feeds push payloads into MyFirebaseMessagingService and inspects the notification each one posts
 * under its fixed id. push() turns alternating key/value strings into a RemoteMessage and returns
 * whatever the NotificationManager holds under that id afterwards. check() asserts the title,
 * text, channel and the stack of screens a tap opens. Some of those stacks are then launched for
 * real to show that their extras reach the opened screen. Other tests cover Twilio call invites
 * and cancels, and notifications that target the same screen but carry different numbers.
 */
package com.soltalio.disposablenumbers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MessagingServiceTest extends AppTest {

    /**
     * keysAndValues must alternate key then value; an odd count throws
     * ArrayIndexOutOfBoundsException on the last key. Each call sets up a new service instance
     * before delivering the message.
     */
    private Notification push(int id, String... keysAndValues) {
        Bundle data = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        // Returns null when nothing is posted under id, which the cancel test relies on.
        return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** Checks title, text and channel, and returns the screens the notification opens, in stack order. */
    private static Intent[] check(Notification notification, String title, String text, String channel, Class<?>... screens) {
        assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(channel, notification.getChannelId());
        // The content intent holds a stack of intents, so their count must match the screens
        // given. Each component is compared in order, the first being the bottom of the back
        // stack.
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        assertEquals(screens.length, intents.length);
        for (int i = 0; i < screens.length; i++) {
            assertEquals(screens[i].getName(), intents[i].getComponent().getClassName());
        }
        return intents;
    }

    @Test
    public void eachMessageTypePostsItsNotification() {
        // A low-credit push opens the Dashboard and then BuyCreditActivity. The second intent is
        // launched to check the credit list, whose item 1 is the 800-credit pack at $8.00.
        Intent[] low = check(push(MyFirebaseMessagingService.NTID_LOW_CREDIT_WARNING, "type", "low-credits"),
                "Low Credit Warning", "Your service may be interrupted, please add more credits", "general",
                DashboardActivity.class, BuyCreditActivity.class);
        ListView credits = Robolectric.buildActivity(BuyCreditActivity.class, low[1]).setup().get().getListView();
        assertEquals("credits_800_1: $8.00", credits.getAdapter().getItem(1));

        // For a missed call the text names the caller (fromNumber, unformatted), while
        // ShowNumberActivity gets the called number (toNumber) as digits.
        Intent[] missed = check(push(MyFirebaseMessagingService.NTID_MISSED_CALL, "type", "missed-call",
                "fromNumber", "16505550123", "toNumber", "14155550101"),
                "Missed Call", "From 16505550123", "missed_call", DashboardActivity.class, ShowNumberActivity.class);
        assertEquals("14155550101", missed[1].getStringExtra("digits"));

        // A failed SMS from 14155550101 to 16505550123 opens the sender's own number screen.
        // SMSActivity then gets that number as number, the recipient as other_number, and the
        // message sid.
        Intent[] failed = check(push(MyFirebaseMessagingService.NTID_FAILED_SMS, "type", "failed-sms",
                "fromNumber", "14155550101", "toNumber", "16505550123", "sid", "SM1"),
                "Failure sending SMS", "16505550123: Unable to send SMS", "general",
                DashboardActivity.class, ShowNumberActivity.class, SMSActivity.class);
        assertEquals("14155550101", failed[1].getStringExtra("digits"));
        assertEquals("14155550101", failed[2].getStringExtra("number"));
        assertEquals("16505550123", failed[2].getStringExtra("other_number"));
        assertEquals("SM1", failed[2].getStringExtra("sid"));

        // For a received text the roles flip: toNumber 14155550101 is the own number and
        // fromNumber 16505550123 is the other party. The other party appears formatted, as (650)
        // 555-0123, in the text.
        Intent[] received = check(push(MyFirebaseMessagingService.NTID_RECEIVED_SMS, "type", "received-sms",
                "fromNumber", "16505550123", "toNumber", "14155550101", "message", "Hi"),
                "New Text Message", "(650) 555-0123: Hi", "incoming",
                DashboardActivity.class, ShowNumberActivity.class, SMSActivity.class);
        assertEquals("14155550101", received[1].getStringExtra("digits"));
        assertEquals("14155550101", received[2].getStringExtra("number"));
        assertEquals("16505550123", received[2].getStringExtra("other_number"));
        // Launching the SMS screen from the stack must prefill the recipient field with the other
        // party.
        SMSActivity sms = Robolectric.buildActivity(SMSActivity.class, received[2]).setup().get();
        assertEquals("16505550123", ((TextView) sms.findViewById(R.id.editOtherNumber)).getText().toString());

        Intent[] voicemail = check(push(MyFirebaseMessagingService.NTID_VOICEMAIL, "type", "new-voicemail",
                "toNumber", "14155550101"),
                "New Voicemail", "You received a new voicemail. Tap to open.", "voicemail",
                DashboardActivity.class, ShowNumberActivity.class);
        assertEquals("14155550101", voicemail[1].getStringExtra("digits"));

        // The expiry push carries toNumber for the ShowNumberActivity digits, plus the number,
        // name, level and expiry date that ExtendNumberActivity reads.
        Intent[] expire = check(push(MyFirebaseMessagingService.NTID_EXPIRE, "type", "expire-number",
                "toNumber", "14155550101", "number", "14155550101", "name", "Marketplace", "level", "3",
                "expires", "2027-01-15"),
                "Expiring Number", "Your disposable number will expire soon.", "general",
                DashboardActivity.class, ShowNumberActivity.class, ExtendNumberActivity.class);
        assertEquals("14155550101", expire[1].getStringExtra("digits"));
        // Row 0 of the extension list is a header built from the formatted number, the name and
        // the expiry date. Item 2 is the one-week extension for level 3 at $5.99.
        ListView extensions = Robolectric.buildActivity(ExtendNumberActivity.class, expire[2]).setup().get().getListView();
        assertEquals("(415) 555-0101\nMarketplace\nExpires 2027-01-15",
                ((TextView) extensions.getAdapter().getView(0, null, extensions)).getText().toString());
        assertEquals("extend_phone_one_week_3: $5.99", extensions.getAdapter().getItem(2));

        // Missed call, received text and voicemail each count toward the rating prompt.
        assertEquals(3, context().getSharedPreferences(Config.PREFERENCE_NAME, Context.MODE_PRIVATE).getInt("irr_kpi_count", 0));
    }

    /**
     * A Twilio invite is recognised by twi_message_type rather than type. It posts a ringing
     * notification titled with the raw caller number, with the Answer and Reject actions in that
     * order.
     */
    @Test
    public void twilioInviteRingsAndCancelClears() {
        String[] invite = { "twi_message_type", "twilio.voice.call", "twi_call_sid", "CA1", "twi_from", "+16505550123", "twi_to", "+14155550101" };
        Notification ringing = push(MyFirebaseMessagingService.NTID_INCOMING_CALL, invite);
        assertEquals("Call from +16505550123", ringing.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Answer", ringing.actions[0].title);
        assertEquals("Reject", ringing.actions[1].title);

        // Reuses the same array with only the message type changed to a cancel for call sid CA1.
        // That must clear the ringing notification, so the lookup under its id returns null.
        invite[1] = "twilio.voice.cancel";
        assertNull(push(MyFirebaseMessagingService.NTID_INCOMING_CALL, invite));
    }

    /**
     * Android shares PendingIntents whose intents and request codes match. Each notification must
     * therefore keep its own extras when a later push opens the same screen for a different
     * number, as checked here for SMSActivity and for ShowNumberActivity.
     */
    @Test
    public void notificationsOpeningOneScreenKeepTheirOwnNumbers() {
        Notification received = push(MyFirebaseMessagingService.NTID_RECEIVED_SMS, "type", "received-sms",
                "fromNumber", "16505550123", "toNumber", "14155550101", "message", "Hi");
        push(MyFirebaseMessagingService.NTID_FAILED_SMS, "type", "failed-sms",
                "fromNumber", "12125550147", "toNumber", "16505550177", "sid", "SM1");
        assertEquals("16505550123", shadowOf(received.contentIntent).getSavedIntents()[2].getStringExtra("other_number"));

        Notification voicemail = push(MyFirebaseMessagingService.NTID_VOICEMAIL, "type", "new-voicemail", "toNumber", "14155550101");
        push(MyFirebaseMessagingService.NTID_MISSED_CALL, "type", "missed-call",
                "fromNumber", "16505550123", "toNumber", "12125550147");
        assertEquals("14155550101", shadowOf(voicemail.contentIntent).getSavedIntents()[1].getStringExtra("digits"));
    }
}
