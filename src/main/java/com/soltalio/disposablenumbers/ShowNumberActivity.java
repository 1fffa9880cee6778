/*
 * Shows one disposable number's details and call history, with actions to phone, text, call back,
 * change settings and delete it. Details first come from the launching intent's extras, then from
 * a GET request run by NumberDetailTask, which fills the name, type and expiry views and the
 * history list behind NumberHistoryAdapter. onResume then overrides name, type, forward number and
 * voicemail timeout from default SharedPreferences keyed by the number's digits. Settings edits
 * come back through onActivityResult and are posted by NumberSettingsTask, while DeleteNumberTask
 * runs behind a progress dialog and finishes the screen on success. One MediaPlayer, created in
 * onCreate and released in onDestroy, plays voicemail rows.
 */
package com.soltalio.disposablenumbers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.soltalio.disposablenumbers.messages.TwilioRefreshEvent;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class ShowNumberActivity extends Activity {
    /**
     * These keys name the intent extras read in onCreate; all but NUMBER_DIGITS are also the JSON
     * field names read from the detail response.
     */
    public final static String NUMBER_EXPIRES_AT = "expires_at";
    public final static String NUMBER_TYPE = "type";
    public final static String NUMBER_FORWARD_NUMBER = "forward_number";
    public final static String NUMBER_VMTIMEOUT = "vmtimeout";
    public final static String NUMBER_NAME = "name";
    public final static String NUMBER_DIGITS = "digits";
    private final static String TAG = "ShowNumberActivity";

    /**
     * Item id of the only entry added to the history context menu, matched in
     * onContextItemSelected.
     */
    private final static int CONTEXT_MENU_CALL = 1;

    /**
     * The number's digits, appended to the detail URL for requests and part of every preference
     * key such as "type_" plus the digits.
     */
    private String mNumber;
    /**
     * Name from the intent or the detail response; onResume falls back to it when no "name_"
     * preference is stored.
     */
    private String mInitialName;
    /**
     * Set from the intent, then the detail response, then preferences in onResume; setTypeString
     * shows forwarding only when it equals "forward".
     */
    private String mType;
    private String mForwardNumber;
    private String mVMTimeout;
    private String mExpiresAt;

    private TextView mNameText;

    /**
     * Created only when the user confirms deletion, and dismissed by DeleteNumberTask.
     */
    private ProgressDialog mProgressDlg;
    /**
     * A single player shared by all voicemail rows; which row is playing is tracked by the
     * setPlaying flag on each NumberHistory item.
     */
    private MediaPlayer mMediaPlayer;

    private ListView mHistoryList;
    /**
     * Stays null until the first successful detail response creates it.
     */
    private NumberHistoryAdapter mNumberAdapter;
    private ProgressBar mProgressBar;

    /**
     * Detail and settings requests both use this base with the number's digits appended.
     */
    public final static String NUMBER_DETAIL_URL = "https://api.service.example/me/number/";

    /**
     * Request code for the NumberSettings screen, matched in onActivityResult.
     */
    private final static int RESULT_PREFERENCES = 0;


    /**
     * Fetches the number's details off the UI thread, then on the UI thread updates the fields and
     * replaces the history rows.
     */
    private class NumberDetailTask extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... params) {
            String number = params[0];

            RestClient client = new RestClient(NUMBER_DETAIL_URL + number);
            // Exceptions are only printed, so the result is whatever getJSONResponse holds
            // afterwards; onPostExecute treats null as no response.
            try {
                client.Execute(RequestMethod.GET, ShowNumberActivity.this);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return client.getJSONResponse();
        }

        @Override
        public void onPostExecute(JSONObject response) {
            // The request can finish after the user has left the screen, so no views are touched
            // then.
            if (isFinishing()) {
                return;
            }

            // No response leaves the screen as it is; only the progress bar is hidden.
            if (response == null) {
                mProgressBar.setVisibility(View.GONE);
                return;
            }

            // optString gives an empty string when "status" is missing, so that case, like any
            // status other than "ok", updates nothing.
            String status = response.optString("status");

            if (status.equals("ok")) {
                JSONObject number = response.optJSONObject("number");

                mInitialName = number.optString(NUMBER_NAME);
                // Type, forward number and voicemail timeout sit in a nested "settings" object,
                // while name and expiry sit on the number itself.
                mType = number.optJSONObject("settings").optString(NUMBER_TYPE);
                mExpiresAt = number.optString(NUMBER_EXPIRES_AT);
                mForwardNumber = number.optJSONObject("settings").optString(NUMBER_FORWARD_NUMBER);
                mVMTimeout = number.optJSONObject("settings").optString(NUMBER_VMTIMEOUT);

                // The header views are updated before the rows are built.
                setWidgetDetails();

                JSONArray calls = number.optJSONArray("calls");

                //get calls
                NumberHistory nh[] = new NumberHistory[calls.length()];

                for (int i = 0; i < calls.length(); i++) {
                    JSONObject call = calls.optJSONObject(i);

                    String type = call.optString("type");
                    String call_status = call.optString("status");
                    String other_number = call.optString("other_number");
                    String event = call.optString("event");
                    Date created_at = null;
                    try {
                        //for parsing string date
                        SimpleDateFormat df =
                                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                        df.setTimeZone(TimeZone.getTimeZone("UTC"));
                        created_at = df.parse(call.optString("created_at"));
                    }
                    catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // An unreadable date still gives a row, without a date.
                    nh[i] = new NumberHistory(call_status, event, type, other_number, created_at);

                    // Only voicemail events carry a message, which is later used as the media
                    // player's data source.
                    if (event.equals("voicemail")) {
                        nh[i].setMessage(call.optString("message"));
                    }
                }

                mProgressBar.setVisibility(View.GONE);

                // The rows are copied into an ArrayList because the adapter keeps this list and
                // its clear and add need a resizable list, which Arrays.asList does not give.
                ArrayList<NumberHistory> numbers = new ArrayList<NumberHistory>();
                numbers.addAll(Arrays.asList(nh));

                // The first result creates and binds the adapter over this list. Later results
                // replace the existing adapter's rows, since onCreate and onStart can both have a
                // request in flight.
                if (mNumberAdapter == null) {
                    mNumberAdapter =
                            new NumberHistoryAdapter(ShowNumberActivity.this,
                                    R.layout.history_row,
                                    numbers);

                    mHistoryList.setAdapter(mNumberAdapter);
                }
                else {
                    mNumberAdapter.clear();
                    for (NumberHistory n : numbers) {
                        mNumberAdapter.add(n);
                    }
                }

                mNumberAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_number);

        // Reused for every voicemail: stop and reset, or reset on completion, return it to the
        // idle state that setDataSource needs.
        mMediaPlayer = new MediaPlayer();

        Intent i = getIntent();

        // The launching intent must carry extras with the digits; the other extras may be absent
        // and then read as null.
        mNumber =  i.getExtras().getString(NUMBER_DIGITS);
        mInitialName = i.getExtras().getString(NUMBER_NAME);
        mType = i.getExtras().getString(NUMBER_TYPE);
        mForwardNumber = i.getExtras().getString(NUMBER_FORWARD_NUMBER);
        mExpiresAt = i.getExtras().getString(NUMBER_EXPIRES_AT);
        mVMTimeout = i.getExtras().getString(NUMBER_VMTIMEOUT);

        PhoneFormatter pf = PhoneFormatter.getInstance();

        TextView numberText = (TextView) findViewById(R.id.number);

        String formattedNumber = pf.format(mNumber);

        numberText.setText(formattedNumber);

        mNameText = (TextView)findViewById(R.id.name);
        mProgressBar = (ProgressBar)findViewById(R.id.shownumber_progressBar);
        mHistoryList = (ListView)findViewById(R.id.historyListView);

        mProgressBar.setIndeterminate(true);

        // setTypeString calls mType.equals, so without a type the header waits for the detail
        // response; onStart refreshes as well, so two requests then run together.
        if (mInitialName == null || mType == null) {
            this.refreshPhoneHistory();
        }
        else {
            this.setWidgetDetails();
        }

        // Long-pressing a history row opens the context menu built in onCreateContextMenu.
        this.registerForContextMenu(mHistoryList);

        findViewById(R.id.phone_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ShowNumberActivity.this, PhoneActivity.class);
                // PhoneActivity takes the number under "digits", while SMSActivity takes it under
                // "number".
                intent.putExtra("digits", mNumber);
                startActivity(intent);
            }
        });

        findViewById(R.id.sms_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ShowNumberActivity.this, SMSActivity.class);
                intent.putExtra("number", mNumber);
                startActivity(intent);
            }
        });

        mHistoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Rows of type "voicemail" play their message; any other row opens an SMS screen
                // with the other party.
                final NumberHistory nh = mNumberAdapter.getItem(i);

                if (nh.getType().equals("voicemail")) {
                    final AudioManager audMgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

                    // A tap while any message plays only stops playback, so a second tap is needed
                    // to start the tapped row.
                    if (mMediaPlayer.isPlaying()) {
                        mMediaPlayer.stop();
                        mMediaPlayer.reset();

                        audMgr.setMode(AudioManager.MODE_NORMAL);
                        // The playing row may be another than the one tapped.
                        for (int p = 0; p < mNumberAdapter.getCount(); p++) {
                            mNumberAdapter.getItem(p).setPlaying(false);
                        }
                        mNumberAdapter.notifyDataSetChanged();

                        return;
                    }

                    // Playback goes to the voice-call stream with the speaker off; onPrepared
                    // starts it and marks the row, and onCompletion resets the player for the next
                    // message.
                    try {
                        audMgr.setMode(AudioManager.MODE_NORMAL);

                        audMgr.setSpeakerphoneOn(false);
                        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                        mMediaPlayer.setDataSource(nh.getMessage());
                        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                mp.start();
                                nh.setPlaying(true);
                                mNumberAdapter.notifyDataSetChanged();
                            }
                        });

                        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                mp.reset();

                                audMgr.setMode(AudioManager.MODE_NORMAL);
                                nh.setPlaying(false);
                                mNumberAdapter.notifyDataSetChanged();
                            }
                        });

                        mMediaPlayer.prepareAsync();

                        // The row shows a spinning icon from here until the player is prepared.
                        nh.setBuffering(true);
                        mNumberAdapter.notifyDataSetChanged();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    Intent intent = new Intent(ShowNumberActivity.this, SMSActivity.class);
                    intent.putExtra("number", mNumber);
                    intent.putExtra("other_number", nh.getOtherNumber());
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Paired with the stop call in onStop.
        Metrics.getInstance().start(ShowNumberActivity.this);

        // History is reloaded each time the screen becomes visible, including on return from the
        // phone, SMS or settings screens.
        this.refreshPhoneHistory();
    }

    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Stored preferences take precedence over intent and server values, with defaults "voip"
        // for type, empty for forward number and "30" for timeout; NumberSettingsTask reads the
        // same keys.
        String name = prefs.getString("name_" + mNumber, mInitialName);
        mNameText.setText(name);

        mType = prefs.getString("type_" + mNumber, "voip");
        mForwardNumber = prefs.getString("forward_" + mNumber, "");
        mVMTimeout = prefs.getString("vmtimeout_" + mNumber, "30");

        setTypeString();
    }

    @Override
    protected void onStop() {
        super.onStop();

        Metrics.getInstance().stop(ShowNumberActivity.this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mMediaPlayer.release();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_show_number, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        // Clears the rows and shows the progress bar until the new response arrives.
        case R.id.menu_refreshHistory:
            refreshPhoneHistory();
            Metrics.getInstance().trackEvent("Refresh phone history");
            return true;
        case R.id.menu_numberSettings:
            Intent i = new Intent(ShowNumberActivity.this, NumberSettings.class);
            i.putExtra("number", mNumber);

            // The result is handled in onActivityResult whatever the result code.
            startActivityForResult(i, RESULT_PREFERENCES);

            return true;
        case R.id.menu_deleteNumber:
            AlertDialog dialog = new AlertDialog.Builder(ShowNumberActivity.this)
                    .setTitle("Delete Number")
                    .setMessage("You will no longer be able to receive and make calls with this number. Are you sure you want to delete this number?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String del = getResources().getString(R.string.deleting_number);

                            // The last two arguments make it indeterminate and non-cancelable, so
                            // it stays until DeleteNumberTask dismisses it.
                            mProgressDlg = ProgressDialog.show(ShowNumberActivity.this, "",
                                    del, true, false);

                            new DeleteNumberTask().execute(mNumber);
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();

            dialog.show();

            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code and data are ignored: whenever NumberSettings returns, the values it stored
        // in default preferences are posted.
        switch (requestCode) {
        case RESULT_PREFERENCES:
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

            String type = prefs.getString("type_" + mNumber, "voip");
            // A "voip" number posts TwilioRefreshEvent on the default EventBus before the settings
            // request.
            if (type.equals("voip")) {
                Log.d(TAG, "Getting Twilio access token");
                EventBus.getDefault().post(new TwilioRefreshEvent());
            }

            new NumberSettingsTask().execute(prefs);

            break;
        }
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The menu info delivered with this item holds the adapter position of the long-pressed
        // row.
        menu.add(0, CONTEXT_MENU_CALL, 0, getString(R.string.call_number));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info
                = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        NumberHistory nh = mNumberAdapter.getItem(info.position);

        switch (item.getItemId()) {
        case CONTEXT_MENU_CALL:

            Metrics.getInstance().trackEvent("Outgoing phone call");

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // True only when the stored type is "forward"; an absent preference counts as "voip".
            Boolean forward = prefs.getString("type_" + mNumber, "voip").equals("forward");

            Intent i = new Intent(ShowNumberActivity.this, PhoneCallActivity.class);
            i.putExtra("digits", mNumber);
            i.putExtra("to", nh.getOtherNumber());
            i.putExtra("forward", forward);
            startActivity(i);

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Builds history rows, reusing recycled views, and picks each row's icon from its status text.
     */
    private class NumberHistoryAdapter extends ArrayAdapter<NumberHistory> {

        public NumberHistoryAdapter(Context context, int textViewResourceId, ArrayList<NumberHistory> items) {
            super(context, textViewResourceId, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;

            LayoutInflater inflater = ShowNumberActivity.this.getLayoutInflater();
            final NumberHistory item = getItem(position);

            if (rowView == null) {
                // A new row is inflated only when the list has no recycled view to give.
                rowView = inflater.inflate(R.layout.history_row, null);
            }

            TextView numberText = (TextView)rowView.findViewById(R.id.history_number);
            TextView statusText = (TextView)rowView.findViewById(R.id.history_detail);
            TextView dateText = (TextView)rowView.findViewById(R.id.history_date);
            ImageView iconImage = (ImageView)rowView.findViewById(R.id.history_eventTypeImage);

            // Event dates were parsed as UTC instants and are shown here in the device's default
            // time zone.
            SimpleDateFormat sdfs = new SimpleDateFormat("HH:mm:ss, EEE, MMM d, yyyy");

            String dateStr = item.getEventDate() == null ? "" : sdfs.format(item.getEventDate());

            PhoneFormatter pf = PhoneFormatter.getInstance();
            String formattedNumber = pf.format(item.getOtherNumber());
            String statusStr = item.getStatus();

            numberText.setText(formattedNumber);
            statusText.setText(statusStr);
            dateText.setText(dateStr);

            Drawable icon = null;

            // Icons are chosen by exact status text: "Incoming Call", "Missed Call" and
            // "Voicemail", with the outgoing icon for anything else.
            if (statusStr.equals("Incoming Call")) {
                icon = getResources().getDrawable(R.drawable.incoming_call);
            }
            else if (statusStr.equals("Missed Call")) {
                icon = getResources().getDrawable(R.drawable.missed_call);
            }
            else if (statusStr.equals("Voicemail")) {
                if (item.isPlaying()) {
                    icon = getResources().getDrawable(R.drawable.ic_voicemail_playing);
                }
                else {
                    icon = getResources().getDrawable(R.drawable.ic_voicemail);
                }

                if (item.isBuffering()) {
                    // One full turn every 700 ms about the icon's centre, repeated while the row
                    // is buffering.
                    RotateAnimation rotate = new RotateAnimation(0, 360,
                            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    rotate.setInterpolator(new LinearInterpolator());
                    rotate.setRepeatCount(Animation.INFINITE);
                    rotate.setDuration(700);

                    iconImage.startAnimation(rotate);
                }
            }
            else {
                icon = getResources().getDrawable(R.drawable.outgoing_call);
            }

            // A recycled view may still carry another row's spinning animation, so it is cleared
            // for rows that are not buffering.
            if (!item.isBuffering()) {
                iconImage.setAnimation(null);
            }

            iconImage.setImageDrawable(icon);

            return rowView;
        }
    }


    /**
     * Reads the stored settings, posts them to the detail URL, and shows a dialog only when the
     * server answers with status "error".
     */
    private class NumberSettingsTask extends AsyncTask<SharedPreferences, Void, JSONObject> {

        @Override
        public JSONObject doInBackground(SharedPreferences... params) {
            SharedPreferences prefs = params[0];

            // Here the name defaults to the digits, unlike onResume, which falls back to
            // mInitialName.
            String name = prefs.getString("name_" + mNumber, mNumber);
            String type = prefs.getString("type_" + mNumber, "voip");
            String forward = prefs.getString("forward_" + mNumber, "");
            String vmtimeout = prefs.getString("vmtimeout_" + mNumber, "30");

            // An empty forward number is sent as is; any other is converted to E.164 with "US" as
            // the region.
            if (forward.length() > 0) {
                forward = PhoneFormatter.getInstance().e164(forward, "US");
            }

            Log.d("NumberSettingsTask", "E164=" + forward);

            RestClient client = new RestClient(NUMBER_DETAIL_URL + mNumber);

            try {
                client.AddParam("name", name);
                client.AddParam("type", type);
                client.AddParam("forward_number", forward);
                client.AddParam("vmtimeout", vmtimeout);

                client.Execute(RequestMethod.POST, ShowNumberActivity.this);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return client.getJSONResponse();
        }

        @Override
        public void onPostExecute(JSONObject response) {
            if (isFinishing()) {
                return;
            }

            if (response == null) {
                return;
            }

            String status = response.optString("status");
            String message;

            // Any other status, or none, is left silent; the fixed message is used when the
            // response has no "message".
            if (status.equals("error")) {
                message = response.optString("message", "Unable to save settings. Try again later.");

                AlertDialog dialog = new AlertDialog.Builder(ShowNumberActivity.this)
                        .setTitle("Error")
                        .setMessage(message)
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();

                dialog.show();
            }
        }
    }

    private class DeleteNumberTask extends AsyncTask<String, Void, JSONObject> {

        /**
         * Unlike the detail URL, this endpoint takes the number as a POST parameter rather than in
         * the path.
         */
        private final static String DELETE_NUMBER_URL = "https://api.service.example/phone/delete";

        @Override
        public JSONObject doInBackground(String... param) {
            String number = param[0];

            RestClient client = new RestClient(DELETE_NUMBER_URL);

            try {
                client.AddParam("number", number);

                client.Execute(RequestMethod.POST, ShowNumberActivity.this);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return client.getJSONResponse();
        }

        @Override
        public void onPostExecute(JSONObject response) {
            if (isFinishing()) {
                return;
            }

            // The non-cancelable progress dialog opened from the delete confirmation is closed
            // here, also when no response came.
            if (mProgressDlg.isShowing()) {
                mProgressDlg.dismiss();
            }

            if (response == null) {
                return;
            }

            String status = response.optString("status");
            String message;

            // Result code 2 tells the launching activity the number was deleted before this screen
            // closes.
            if (status.equals("ok")) {
                //success, finish activity
                setResult(2);
                finish();
            }
            else {
                message = response.optString("message", "Unable to delete number. Please try again.");

                AlertDialog dialog = new AlertDialog.Builder(ShowNumberActivity.this)
                        .setTitle("Error")
                        .setMessage(message)
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();

                dialog.show();
            }
        }
    }

    /**
     * Clearing the rows first keeps stale history off screen while the new request loads; before
     * the first response there is no adapter to clear.
     */
    private void refreshPhoneHistory() {
        if (mNumberAdapter != null) {
            mNumberAdapter.clear();
            mNumberAdapter.notifyDataSetChanged();
        }

        mProgressBar.setVisibility(View.VISIBLE);

        NumberDetailTask task = new NumberDetailTask();
        task.execute(mNumber);
    }


    /**
     * Fills name, type and expiry from the fields; a null expiry skips that view, and an
     * unparsable one leaves it unchanged.
     */
    private void setWidgetDetails() {
        mNameText.setText(mInitialName);

        setTypeString();

        try {
            if (mExpiresAt != null) {
                //for parsing string date
                SimpleDateFormat df =
                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                df.setTimeZone(TimeZone.getTimeZone("UTC"));

                Date date = df.parse(mExpiresAt);

                // Shown in the device's default locale and time zone.
                String expiresAt = DateFormat.getDateTimeInstance().format(date);

                TextView expiresText = (TextView)findViewById(R.id.textExpires);
                expiresText.setText(expiresAt);
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    /**
     * "forward" shows "Forward to" with the formatted forward number; any other value, "voip"
     * included, shows "VOIP". mType must not be null here.
     */
    private void setTypeString() {
        String type = "";

        if (mType.equals("forward")) {
            type = "Forward to " + PhoneFormatter.getInstance().format(mForwardNumber);
        }
        else {
            type = "VOIP";
        }

        ((TextView)findViewById(R.id.type)).setText(type);
    }

}
