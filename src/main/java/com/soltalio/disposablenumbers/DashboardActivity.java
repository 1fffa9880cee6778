/*
 * Loads the account's numbers in the background on every start, shows them as two-line rows, and
 * opens ShowNumberActivity for the row tapped. When the server answers with status "ok",
 * NumberListTask stores the returned array in mNumbers and builds one row per entry in array
 * order. The click listener reads mNumbers by row position, so the two share that field and its
 * order. The rating layout gets its rules and both of its listeners from one IrrRuleManager.
 */
package com.soltalio.disposablenumbers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.soltalio.disposablenumbers.utils.IrrRuleManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.mediavrog.irr.IrrLayout;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the account's numbers; a tap opens the number's screen. Also hosts the rating prompt.
 */
public class DashboardActivity extends Activity {
    /**
     * Loaded with GET; RestClient appends the stored session as a query parameter because the
     * activity is passed as its Context.
     */
    private static final String NUMBERS_URL = "https://api.service.example/me/numbers";
    private static final String CHAT_URL = "https://www.app-backend.example/chat?source=";

    private ListView mNumberList;
    /**
     * Replaced only by a successful load, so a failed reload keeps the previous rows and this
     * array in step with the list on screen.
     */
    private JSONArray mNumbers = new JSONArray();

    /**
     * Fetches the numbers with GET NUMBERS_URL and shows them, formatted, with their names.
     */
    private class NumberListTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... params) {
            RestClient client = new RestClient(NUMBERS_URL);
            try {
                // A thrown exception leaves RestClient without a body, so getJSONResponse returns
                // null and onPostExecute leaves the list as it was.
                client.Execute(RequestMethod.GET, DashboardActivity.this);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return client.getJSONResponse();
        }

        @Override
        public void onPostExecute(JSONObject response) {
            // The task can finish after the user has left the screen, so a finishing activity is
            // not updated; a null response or any status other than "ok" also keeps the old list.
            if (isFinishing() || response == null || !response.optString("status").equals("ok")) {
                return;
            }

            mNumbers = response.optJSONArray("numbers");

            ArrayList<Map<String, String>> rows = new ArrayList<>();
            // Rows are added in array index order, so row i on screen is entry i of mNumbers.
            for (int i = 0; i < mNumbers.length(); i++) {
                JSONObject number = mNumbers.optJSONObject(i);
                Map<String, String> row = new HashMap<>();
                row.put("number", PhoneFormatter.getInstance().format(number.optString("digits")));
                row.put("name", number.optString("name"));
                rows.add(row);
            }

            // The two keys feed the two text lines: the formatted digits go to text1 and the name
            // to text2.
            mNumberList.setAdapter(new SimpleAdapter(DashboardActivity.this, rows,
                    android.R.layout.simple_list_item_2, new String[] { "number", "name" },
                    new int[] { android.R.id.text1, android.R.id.text2 }));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        // One IrrRuleManager supplies the rules and also receives both the user's actions and
        // decisions from the layout.
        IrrRuleManager irrRuleManager = new IrrRuleManager(this);
        IrrLayout irrLayout = (IrrLayout) findViewById(R.id.irrLayout);
        irrLayout.setRuleEngine(irrRuleManager.createRules());
        irrLayout.setOnUserActionListener(irrRuleManager);
        irrLayout.setOnUserDecisionListener(irrRuleManager);

        mNumberList = (ListView) findViewById(R.id.numberListView);
        mNumberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // i is the tapped row's position, which matches the index in mNumbers because the
                // rows were built in array order.
                JSONObject number = mNumbers.optJSONObject(i);
                JSONObject settings = number.optJSONObject("settings");

                Intent intent = new Intent(DashboardActivity.this, ShowNumberActivity.class);
                intent.putExtra(ShowNumberActivity.NUMBER_DIGITS, number.optString("digits"));
                intent.putExtra(ShowNumberActivity.NUMBER_NAME, number.optString(ShowNumberActivity.NUMBER_NAME));
                intent.putExtra(ShowNumberActivity.NUMBER_EXPIRES_AT, number.optString(ShowNumberActivity.NUMBER_EXPIRES_AT));
                // Type, forward number and voicemail timeout come from the nested "settings"
                // object, while digits, name and expiry are read from the number entry itself.
                intent.putExtra(ShowNumberActivity.NUMBER_TYPE, settings.optString(ShowNumberActivity.NUMBER_TYPE));
                intent.putExtra(ShowNumberActivity.NUMBER_FORWARD_NUMBER, settings.optString(ShowNumberActivity.NUMBER_FORWARD_NUMBER));
                intent.putExtra(ShowNumberActivity.NUMBER_VMTIMEOUT, settings.optString(ShowNumberActivity.NUMBER_VMTIMEOUT));
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the stop call in onStop, so each visible period is reported once.
        Metrics.getInstance().start(this);

        // Loaded on every start, so a number deleted on its screen is gone on return.
        new NumberListTask().execute();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Metrics.getInstance().stop(this);
    }

    /**
     * Opens support chat in the browser; source tells where the user came from.
     */
    public void startChatIntent(String source) {
        // source is appended as given, so "dashboard" opens CHAT_URL followed by "dashboard".
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(CHAT_URL + source)));
    }
}
