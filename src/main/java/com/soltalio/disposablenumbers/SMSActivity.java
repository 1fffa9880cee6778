/*
 * Sends texts from the user's number, given by the "number" extra, to the party typed into the
 * recipient field. onCreate fills that field from the "other_number" extra. Each tap on Send reads
 * both inputs on the main thread and hands them to SendSMSTask. SendSMSTask posts the user's
 * number, the recipient, the message and the session. Its result is handled on the main thread: on
 * "ok" a toast is shown and only the message field is cleared; otherwise an error alert is shown.
 */
package com.soltalio.disposablenumbers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Sends a text from the user's number (extra "number") to another party (extra "other_number",
 * which may be absent).
 */
public class SMSActivity extends Activity {
    private static final String SMS_URL = "https://api.service.example/phone/sms";

    /**
     * Set once in onCreate and then read by each SendSMSTask on its background thread.
     */
    private String mNumber;
    private EditText mOtherNumberInput;
    private EditText mMessageInput;

    /**
     * Posts number, to and message; on "ok" the message field is cleared.
     */
    private class SendSMSTask extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... params) {
            RestClient client = new RestClient(SMS_URL);
            client.AddParam("number", mNumber);
            // The order of params matches onSendClick: index 0 is the recipient and index 1 is the
            // message text.
            client.AddParam("to", params[0]);
            client.AddParam("message", params[1]);

            try {
                client.Execute(RequestMethod.POST, SMSActivity.this);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return client.getJSONResponse();
        }

        @Override
        public void onPostExecute(JSONObject response) {
            // A response that arrives after the screen began closing is dropped, so no toast or
            // dialog is shown on a finishing activity.
            if (isFinishing()) {
                return;
            }

            if (response != null && response.optString("status").equals("ok")) {
                Toast.makeText(SMSActivity.this, "Message sent", Toast.LENGTH_SHORT).show();
                // The recipient field is left as it is, so the next message goes to the same
                // party.
                mMessageInput.setText("");
                return;
            }

            String message = "Unable to send the message. Please try again.";
            if (response != null) {
                // The server's "message" is shown when present; otherwise the default text stays.
                message = response.optString("message", message);
            }

            new AlertDialog.Builder(SMSActivity.this)
                    .setTitle("Error")
                    .setMessage(message)
                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create().show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms);

        mNumber = getIntent().getStringExtra("number");
        mOtherNumberInput = (EditText) findViewById(R.id.editOtherNumber);
        mMessageInput = (EditText) findViewById(R.id.editMessage);
        // When the extra is absent, setText receives null and the field stays empty.
        mOtherNumberInput.setText(getIntent().getStringExtra("other_number"));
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

    public void onSendClick(View view) {
        // Both texts are read at the moment of the tap, before the task starts, so later edits do
        // not change a message that is already being sent.
        new SendSMSTask().execute(mOtherNumberInput.getText().toString(), mMessageInput.getText().toString());
    }
}
