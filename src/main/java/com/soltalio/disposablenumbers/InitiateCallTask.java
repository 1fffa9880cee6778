/*
 * Asks the server to place a call from one of the user's numbers to the number passed to execute,
 * and reports the outcome on the calling screen. The caller builds the task on the main thread
 * with a progress dialog already showing. doInBackground posts from, to and the session.
 * onPostExecute closes the dialog, then either shows a toast (finishing the caller if asked) or
 * shows an error alert. The alert uses the server's message when there is one and a default text
 * otherwise.
 */
package com.soltalio.disposablenumbers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Asks the server to place a forward call from fromNumber to the number passed to execute: the
 * server rings the user's own phone and connects it. The progress dialog is dismissed when the
 * server answers.
 */
public class InitiateCallTask extends AsyncTask<String, Void, JSONObject> {
    private static final String CALL_URL = "https://api.service.example/phone/call";

    private final Activity mActivity;
    private final String mFromNumber;
    private final ProgressDialog mProgressDlg;
    /**
     * When true, the calling activity is closed after a successful request, which suits a screen
     * whose only job was to start the call.
     */
    private final boolean mFinishOnSuccess;

    public InitiateCallTask(Activity activity, String fromNumber, ProgressDialog progressDlg, boolean finishOnSuccess) {
        mActivity = activity;
        mFromNumber = fromNumber;
        mProgressDlg = progressDlg;
        mFinishOnSuccess = finishOnSuccess;
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        RestClient client = new RestClient(CALL_URL);
        client.AddParam("from", mFromNumber);
        // params[0] is the destination number, so execute must receive at least one string.
        client.AddParam("to", params[0]);

        try {
            // Passing the activity as Context makes RestClient add the stored session to the form
            // body.
            client.Execute(RequestMethod.POST, mActivity);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return client.getJSONResponse();
    }

    @Override
    protected void onPostExecute(JSONObject response) {
        // Dismissed before the response is checked, so the dialog closes on success, on error and
        // on a null response alike.
        mProgressDlg.dismiss();

        if (response != null && response.optString("status").equals("ok")) {
            Toast.makeText(mActivity, "Placing your call, your phone will ring shortly.", Toast.LENGTH_SHORT).show();
            if (mFinishOnSuccess) {
                mActivity.finish();
            }
            return;
        }

        String message = "Unable to place the call. Please try again.";
        if (response != null) {
            // The server's text replaces the default only when a "message" key is present, so
            // {"status":"error"} still shows the default text.
            message = response.optString("message", message);
        }

        new AlertDialog.Builder(mActivity)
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
