/*
 * Receives Firebase Cloud Messaging pushes and turns them into local notifications. A message with
 * a "type" field goes to the handler for that kind. Each handler builds a back stack in a
 * TaskStackBuilder: the dashboard, usually ShowNumberActivity, then the target screen. It wraps
 * that stack in a PendingIntent and posts through fireNotification under its kind's fixed id. A
 * message without "type" but with a non-empty "twi_message_type" goes to Twilio Voice. Twilio
 * reports back through twilioListener, which posts an ongoing incoming-call notification with
 * Answer and Reject actions. The received-text, voicemail and missed-call handlers also call
 * IrrRuleManager.updateKPI(1) after notifying.
 */
package com.soltalio.disposablenumbers;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.soltalio.disposablenumbers.utils.IrrRuleManager;
import com.twilio.voice.CallInvite;
import com.twilio.voice.MessageException;
import com.twilio.voice.MessageListener;
import com.twilio.voice.Voice;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MessagingService";
    /**
     * Three PendingIntents all target IrrRuleManager's sibling IncomingCallActivity. Distinct
     * request codes keep them separate, so FLAG_UPDATE_CURRENT on one does not replace another's
     * extras.
     */
    private static final int PENDING_INTENT_INCOMING_CALL = 100;
    private static final int PENDING_INTENT_ANSWER_ACTION = 200;
    private static final int PENDING_INTENT_REJECT_ACTION = 300;
    /**
     * Created once per service instance and reused for every Twilio message it hands to
     * Voice.handleMessage.
     */
    private MessageListener twilioListener = createMessageListener();

    /**
     * Each kind posts under one fixed id, so a new notification of a kind replaces the previous
     * one of that kind instead of stacking. Kinds that open the same screen (received and failed
     * texts, voicemail and missed calls) also use their id as the PendingIntent request code, so
     * FLAG_UPDATE_CURRENT on one does not overwrite the other's extras.
     */
    public static final int NTID_LOW_CREDIT_WARNING = 0;
    public static final int NTID_MISSED_CALL = 2;
    public static final int NTID_FAILED_SMS = 3;
    public static final int NTID_RECEIVED_SMS = 4;
    public static final int NTID_VOICEMAIL = 6;
    public static final int NTID_EXPIRE = 7;
    public static final int NTID_INCOMING_CALL = 8;

    /**
     * The values of the "type" data field that the switch in onMessageReceived matches on.
     */
    public static final String LOW_CREDITS = "low-credits";
    public static final String MISSED_CALL = "missed-call";
    public static final String FAILED_SMS = "failed-sms";
    public static final String RECEIVED_SMS = "received-sms";
    public static final String NEW_VOICEMAIL = "new-voicemail";
    public static final String EXPIRE_NUMBER = "expire-number";
    public static final String MSG_TYPE = "type";

    public MyFirebaseMessagingService() {
    }

    @Override
    public void onNewToken(String s) {
        // The token is only logged here; nothing in this class stores or sends it.
        Log.d(TAG, "New Token: " + s);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d(TAG, "onMessageReceived");
        Map<String, String> data = message.getData();
        if (data == null)
            return;

        String type = data.get(MSG_TYPE);
        // Without "type", only a Twilio push is acted on; any other untyped message is dropped.
        if (type == null) {
            String twilioType = data.get("twi_message_type");
            if (twilioType != null && twilioType.length() > 0) {
                // Twilio parses the payload and calls back onCallInvite or onError on
                // twilioListener.
                Voice.handleMessage(this, message.getData(), twilioListener);
            }
            return;
        }

        Log.d(TAG, "type: " + type);
        // A type matching none of the cases falls through and posts nothing.
        switch (type) {
            case LOW_CREDITS:
                handleLowCredits();
                break;
            case MISSED_CALL:
                handleMissedCall(data);
                break;
            case FAILED_SMS:
                handleFailedSMS(data);
                break;
            case RECEIVED_SMS:
                handleReceivedSMS(data);
                break;
            case NEW_VOICEMAIL:
                handleNewVoicemail(data);
                break;
            case EXPIRE_NUMBER:
                handleExpireNumber(data);
                break;
        }
    }

    private void handleLowCredits() {
        Intent buyIntent = new Intent(this, BuyCreditActivity.class);

        // Pressing Back from the buy screen returns to the dashboard rather than closing the app.
        // addParentStack also prepends any parents that DashboardActivity declares in the
        // manifest.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(DashboardActivity.class);
        stackBuilder.addNextIntent(new Intent(this, DashboardActivity.class));
        stackBuilder.addNextIntent(buyIntent);

        PendingIntent pending_buy_intent = stackBuilder.getPendingIntent(
                0,
                PendingIntent.FLAG_UPDATE_CURRENT);

        fireNotification("Low Credit Warning","Your service may be interrupted, please add more credits","general",NTID_LOW_CREDIT_WARNING,pending_buy_intent);
    }

    private void handleExpireNumber(Map<String, String> data) {
        Intent number_details_intent = new Intent(this, ExtendNumberActivity.class);
        number_details_intent.putExtra("number", data.get("number"));
        number_details_intent.putExtra("name", data.get("name"));
        // "level" must be present and numeric. parseInt throws on null or non-digits, so no
        // notification is posted for such a message.
        number_details_intent.putExtra("level", Integer.parseInt(data.get("level")));
        number_details_intent.putExtra("expires", data.get("expires"));

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(DashboardActivity.class);
        stackBuilder.addNextIntent(new Intent(this, DashboardActivity.class));
        stackBuilder.addNextIntent(new Intent(this, ShowNumberActivity.class));
        stackBuilder.addNextIntent(number_details_intent);

        // editIntentAt counts from the bottom of the stack. With no manifest parents for
        // DashboardActivity, index 0 is the dashboard and index 1 is the ShowNumberActivity
        // intent. Giving it "digits" makes Back land on that number's page.
        stackBuilder.editIntentAt(1).putExtra("digits", data.get("toNumber"));

        PendingIntent pending_expire_intent = stackBuilder.getPendingIntent(
                0,
                PendingIntent.FLAG_UPDATE_CURRENT);

        fireNotification("Expiring Number","Your disposable number will expire soon.","general",NTID_EXPIRE,pending_expire_intent);
    }

    private void handleReceivedSMS(Map<String, String> data) {
        // The body shown is the sender passed through PhoneFormatter.format, then ": " and the
        // message text.
        String text = PhoneFormatter.getInstance().format(data.get("fromNumber")) + ": " + data.get("message");

        Intent send_sms_intent = new Intent(this, SMSActivity.class);
        // "number" is the user's own number (toNumber) and "other_number" the sender. The
        // failed-SMS path swaps the data fields, because there the user's number is fromNumber.
        send_sms_intent.putExtra("number", data.get("toNumber"));
        send_sms_intent.putExtra("other_number", data.get("fromNumber"));
        // Only the received-text path sets this flag. The failed-SMS path passes the message "sid"
        // instead.
        send_sms_intent.putExtra("recv_sms", true);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(DashboardActivity.class);
        stackBuilder.addNextIntent(new Intent(this, DashboardActivity.class));
        stackBuilder.addNextIntent(new Intent(this, ShowNumberActivity.class));
        stackBuilder.addNextIntent(send_sms_intent);

        stackBuilder.editIntentAt(1).putExtra("digits", data.get("toNumber"));

        PendingIntent pending_sms_intent = stackBuilder.getPendingIntent(
                NTID_RECEIVED_SMS,
                PendingIntent.FLAG_UPDATE_CURRENT);

        fireNotification("New Text Message",text,"incoming",NTID_RECEIVED_SMS,pending_sms_intent);
        new IrrRuleManager(this).updateKPI(1);
    }

    private void handleNewVoicemail(Map<String, String> data) {
        // The voicemail stack has just two entries, so ShowNumberActivity itself is the screen
        // opened, and it gets the digits directly.
        Intent voicemail_intent = new Intent(this, ShowNumberActivity.class);
        voicemail_intent.putExtra("digits", data.get("toNumber"));

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(DashboardActivity.class);
        stackBuilder.addNextIntent(new Intent(this, DashboardActivity.class));
        stackBuilder.addNextIntent(voicemail_intent);

        PendingIntent pending_voicemail_intent = stackBuilder.getPendingIntent(
                NTID_VOICEMAIL,
                PendingIntent.FLAG_UPDATE_CURRENT);

        fireNotification("New Voicemail","You received a new voicemail. Tap to open.","voicemail",NTID_VOICEMAIL,pending_voicemail_intent);
        new IrrRuleManager(this).updateKPI(1);
    }

    private void handleFailedSMS(Map<String, String> data) {
        String number = data.get("toNumber");
        // Unlike a received text, the number here is shown raw, not passed through PhoneFormatter.
        String text = number + ": Unable to send SMS";

        Intent sms_intent = new Intent(this, SMSActivity.class);
        // The failed text was sent from the user's number (fromNumber) to toNumber, so the roles
        // map the other way from handleReceivedSMS.
        sms_intent.putExtra("number", data.get("fromNumber"));
        sms_intent.putExtra("other_number", number);
        sms_intent.putExtra("sid", data.get("sid"));

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(DashboardActivity.class);
        stackBuilder.addNextIntent(new Intent(this, DashboardActivity.class));
        stackBuilder.addNextIntent(new Intent(this, ShowNumberActivity.class));
        stackBuilder.addNextIntent(sms_intent);

        stackBuilder.editIntentAt(1).putExtra("digits", data.get("fromNumber"));

        PendingIntent pending_sms_intent = stackBuilder.getPendingIntent(
                NTID_FAILED_SMS,
                PendingIntent.FLAG_UPDATE_CURRENT);

        fireNotification("Failure sending SMS",text,"general",NTID_FAILED_SMS,pending_sms_intent);
    }

    private void handleMissedCall(Map<String, String> data) {
        String status = "From " + data.get("fromNumber");

        // The missed-call stack has two entries, so index 1 edited below is this same intent.
        Intent missed_intent = new Intent(this, ShowNumberActivity.class);
        missed_intent.putExtra("digits", data.get("toNumber"));

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(DashboardActivity.class);
        stackBuilder.addNextIntent(new Intent(this, DashboardActivity.class));
        stackBuilder.addNextIntent(missed_intent);

        stackBuilder.editIntentAt(1).putExtra("digits", data.get("toNumber"));

        PendingIntent pending_notify = stackBuilder.getPendingIntent(
                NTID_MISSED_CALL,
                PendingIntent.FLAG_UPDATE_CURRENT);

        fireNotification("Missed Call",status,"missed_call",NTID_MISSED_CALL,pending_notify);
        new IrrRuleManager(this).updateKPI(1);
    }

    /**
     * A null PendingIntent means nothing is posted. channelID must name a notification channel
     * registered with the system. On Android 8.0 and later, a notification on an unknown channel
     * is not shown. The callers use "general", "incoming", "voicemail" and "missed_call".
     */
    private void fireNotification(String title, String text, String channelID, int notificationid, PendingIntent pendingIntent) {
        if (pendingIntent == null)
            return;
        // Auto-cancel removes the notification once the user taps it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,channelID)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent);
        // Posting with an id already showing replaces that notification rather than adding a
        // second one.
        NotificationManagerCompat.from(this).notify(notificationid, builder.build());
    }

    private MessageListener createMessageListener() {
        return new MessageListener() {
            @Override
            public void onCallInvite(final CallInvite callInvite) {
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(MyFirebaseMessagingService.this);
                // Any previous incoming-call notification is cleared first. An invite that is no
                // longer pending therefore removes a stale ringing notification without posting a
                // new one.
                notificationManager.cancel(NTID_INCOMING_CALL);
                CallInvite.State invite_state = callInvite.getState();
                Log.d(TAG, "TwilioMessage: onCallInvite: " + callInvite.getCallSid());
                Log.d(TAG, "CallInvite state: " + invite_state.toString());
                // Only a PENDING invite shows a call notification. Any other state leaves the
                // cleared slot empty.
                if (invite_state != CallInvite.State.PENDING) {
                    // ignore it
                } else {
                    Intent intent = new Intent(MyFirebaseMessagingService.this, IncomingCallActivity.class);
                    // If IncomingCallActivity is already on top, SINGLE_TOP delivers the invite to
                    // that instance instead of starting a new one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("call_invite", callInvite);
                    PendingIntent contentPendingIntent = PendingIntent.getActivity(MyFirebaseMessagingService.this, PENDING_INTENT_INCOMING_CALL, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    Intent answerIntent = new Intent(MyFirebaseMessagingService.this, IncomingCallActivity.class);
                    // The ANSWER and REJECT actions set the action intents apart from the content
                    // intent and from each other. They also carry the same invite extra.
                    answerIntent.setAction("ANSWER");
                    answerIntent.putExtra("call_invite", callInvite);
                    PendingIntent pendingAnswerIntent = PendingIntent.getActivity(MyFirebaseMessagingService.this, PENDING_INTENT_ANSWER_ACTION, answerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    Intent rejectIntent = new Intent(MyFirebaseMessagingService.this, IncomingCallActivity.class);
                    rejectIntent.setAction("REJECT");
                    rejectIntent.putExtra("call_invite", callInvite);
                    PendingIntent pendingRejectIntent = PendingIntent.getActivity(MyFirebaseMessagingService.this, PENDING_INTENT_REJECT_ACTION, rejectIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    // An ongoing, high-priority call-category notification that a swipe does not
                    // dismiss. It has no auto-cancel, so it stays until cancelled by
                    // NTID_INCOMING_CALL.
                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(MyFirebaseMessagingService.this, "incoming")
                            .setSmallIcon(R.drawable.ic_stat_notification)
                            .setContentIntent(contentPendingIntent)
                            .setOngoing(true)
                            .setVibrate(new long[]{0, 200, 500}) // Vibrate for 200ms, then pause for 500ms
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setCategory(NotificationCompat.CATEGORY_CALL)
                            .setContentText("Incoming Call")
                            .setContentTitle("Call from " + callInvite.getFrom())
                            .addAction(R.drawable.ic_call_pickup, "Answer", pendingAnswerIntent)
                            .addAction(R.drawable.ic_call_end, "Reject", pendingRejectIntent);
                    notificationManager.notify(NTID_INCOMING_CALL, notificationBuilder.build());
                }
            }

            @Override
            public void onError(MessageException messageException) {
                // Twilio message errors are only logged; no notification is posted.
                Log.d(TAG, "TwilioMessage: onError: " + messageException.getMessage());
            }
        };
    }
}
