/*
 * Acts on each call invite delivered to the screen, whether it arrives when the screen is created
 * or later through onNewIntent. handleInvite stores the invite in mCallInvite and then branches on
 * the intent's action. Answer and Reject both cancel the incoming-call notification and finish the
 * screen. Answer hands the invite to PhoneCallActivity, while Reject declines the invite itself.
 */
package com.soltalio.disposablenumbers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.view.View;
import android.widget.TextView;

import com.twilio.voice.CallInvite;

/**
 * Answers or rejects the "call_invite" extra. The incoming-call notification's ANSWER and REJECT
 * actions do so at once; its body opens this screen with Answer and Reject buttons.
 */
public class IncomingCallActivity extends Activity {
    private CallInvite mCallInvite;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incoming_call);
        handleInvite(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so a later getIntent returns this invite and not the earlier
        // one.
        setIntent(intent);
        handleInvite(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Metrics.getInstance().start(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Metrics.getInstance().stop(this);
    }

    private void handleInvite(Intent intent) {
        // Must be set before the branch, because both click handlers read the field; they are
        // called with a null View, which neither of them uses.
        mCallInvite = intent.getParcelableExtra("call_invite");

        if ("ANSWER".equals(intent.getAction())) {
            onAnswerClick(null);
        } else if ("REJECT".equals(intent.getAction())) {
            onRejectClick(null);
        } else {
            ((TextView) findViewById(R.id.textCaller)).setText("Call from " + mCallInvite.getFrom());
        }
    }

    public void onAnswerClick(View view) {
        // Uses the id under which MyFirebaseMessagingService posts the incoming-call notification,
        // so that notification is removed.
        NotificationManagerCompat.from(this).cancel(MyFirebaseMessagingService.NTID_INCOMING_CALL);

        Intent intent = new Intent(this, PhoneCallActivity.class);
        intent.putExtra("call_invite", mCallInvite);
        startActivity(intent);
        finish();
    }

    public void onRejectClick(View view) {
        // The invite is declined before the notification is removed and the screen closes.
        mCallInvite.reject(this);
        NotificationManagerCompat.from(this).cancel(MyFirebaseMessagingService.NTID_INCOMING_CALL);
        finish();
    }
}
