/*
 * A dialer screen for one of the user's own numbers, which arrives as the "digits" extra. Keypad
 * taps, a long press on 0 for "+", backspace and a picked contact all edit one input field.
 * showPrefs reads that number's "type_" and "forward_" preferences on create and on each resume,
 * and sets mForwardNumber. onCallClick then branches on that field. A forward call runs
 * InitiateCallTask behind a progress dialog. A VoIP call opens PhoneCallActivity with the same
 * extra keys and closes this screen.
 */
package com.soltalio.disposablenumbers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class PhoneActivity extends Activity {
	/**
	 * Lets onActivityResult tell a contact-picker result apart from any other result.
	 */
	private static final int PICK_REQUEST_TOCALL = 3;
	/**
	 * These extra keys match the ones PhoneCallActivity reads, so both screens must keep the same
	 * strings.
	 */
	private static final String TO_NUMBER = "to";
    private static final String NUMBER_DIGITS = "digits";

	private EditText mPhoneInput;
    private TextView mTextType;
    /**
     * Builds the preference keys in showPrefs and is passed on as the caller's number for both
     * call paths.
     */
    private String mLocalNumber;
    /**
     * Null selects the VoIP path in onCallClick; only showPrefs sets it.
     */
    private String mForwardNumber;
	private ProgressDialog	mProgressDlg;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone);
        // The launching intent must carry extras, or getExtras() is null and this line throws
        // before the layout is wired.
        mLocalNumber = getIntent().getExtras().getString(NUMBER_DIGITS);

        // Long press on 0 enters "+"
        Button button = (Button) findViewById(R.id.dialpad0);
        // Returning true consumes the long press, so the plain click that would append "0" does
        // not fire as well.
        button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // mPhoneInput is assigned further down, but this runs only on a later touch, after
                // onCreate has finished.
                mPhoneInput.append("+");
                return true;
            }
        });
        mTextType = (TextView) findViewById(R.id.textPhoneType);
        mPhoneInput = (EditText) findViewById(R.id.editPhone);
        // Must run after mTextType is assigned, because showPrefs writes to it.
        showPrefs();
	}

	@Override
    protected void onStart() {
        super.onStart();
        Metrics.getInstance().start(this);
        Metrics.getInstance().trackEventLimited("View Phone", 2);
    }

    protected void onResume() {
        super.onResume();
        // Re-reading on resume picks up preference changes made on another screen while this one
        // was paused.
        showPrefs();
    }

    protected void onStop() {
        super.onStop();
        Metrics.getInstance().stop(this);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or any other request code leaves the input untouched.
        if (requestCode == PICK_REQUEST_TOCALL && resultCode == RESULT_OK) {
            Uri uri = data.getData();
            if (uri == null)
            	return;

            // Get the picked contact's phone number; the cursor is closed on every path.
            try (Cursor cursor = getContentResolver().query(uri,
            			new String[] { Phone.NUMBER },
            			null, null, null)) {

            	if (cursor != null && cursor.moveToFirst()) {
					// Column 0 is Phone.NUMBER because it is the only projected column. The picked
					// number replaces whatever was typed.
					mPhoneInput.setText(cursor.getString(0));
            	}
            } catch (Exception e) {
                // Any query failure is only logged, and the input keeps its previous text.
                e.printStackTrace();
            }
        }
	}
	
	public void onPhonebookClick(View view) {
		// Select a contact
		Intent intent = new Intent(Intent.ACTION_PICK);
		// Limiting the picker to phone entries means the returned URI can be queried for
		// Phone.NUMBER.
		intent.setType(Phone.CONTENT_TYPE);
		startActivityForResult(intent, PICK_REQUEST_TOCALL);
	}

    private void showPrefs() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Missing keys fall back to "voip" and an empty forward number, so an unconfigured number
        // dials as VoIP.
        String number_type = settings.getString("type_" + mLocalNumber, "voip");
        String forward_number = settings.getString("forward_" + mLocalNumber, "");

        // Forwarding needs a forward number of at least two characters. For example, type
        // "forward" with forward "5" still shows the VoIP label and clears mForwardNumber.
        if (number_type.equals("forward") && forward_number.length() > 1) {
            mForwardNumber = forward_number;
            String forwardTo = String.format(getResources().getString(R.string.forward_number), forward_number);
            mTextType.setText(forwardTo);
        } else {
            mForwardNumber = null;
            mTextType.setText(getResources().getString(R.string.voip_call));
        }
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_phone, menu);
		return true;
	}
	
	public void onDialpadClick(View view) {
		// tone stays null for any view id not listed, so such a click appends nothing.
		String tone = null;
		switch (view.getId()) {
		case R.id.dialpad0:
			tone = "0";
			break;
		case R.id.dialpad1:
			tone = "1";
			break;
		case R.id.dialpad2:
			tone = "2";
			break;
		case R.id.dialpad3:
			tone = "3";
			break;
		case R.id.dialpad4:
			tone = "4";
			break;
		case R.id.dialpad5:
			tone = "5";
			break;
		case R.id.dialpad6:
			tone = "6";
			break;
		case R.id.dialpad7:
			tone = "7";
			break;
		case R.id.dialpad8:
			tone = "8";
			break;
		case R.id.dialpad9:
			tone = "9";
			break;
		case R.id.dialpadPound:
			tone = "#";
			break;
		case R.id.dialpadStar:
			tone = "*";
			break;
		}
		if (tone != null) {
			mPhoneInput.append(tone);
		}
	}

	public void onBackspaceClick(View view) {
		// A synthetic DEL key-down deletes at the cursor, as the keyboard key would, rather than
		// always the last character.
		mPhoneInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
	}

	public void onCallClick(View view) {
        Map<String, String> data = new HashMap<>();

        if (mForwardNumber != null) {
            data.put("type", "forward");
            data.put("from_view", "phone activity");
            Metrics.getInstance().trackEvent("Outgoing phone call", data);
            // The dialog is indeterminate and not cancelable, so the user can't tap call again
            // while it shows.
            mProgressDlg = ProgressDialog.show(this, "", getResources().getString(R.string.calling_please_wait),
                    true, false);
            (new InitiateCallTask(this, mLocalNumber, mProgressDlg, true)).execute(mPhoneInput.getText().toString());
        } else {
            data.put("type", "voip");
            Metrics.getInstance().trackEvent("Outgoing phone call", data);
			Intent intent = new Intent(this, PhoneCallActivity.class);
            intent.putExtra(NUMBER_DIGITS, mLocalNumber);
			intent.putExtra(TO_NUMBER, mPhoneInput.getText().toString());
			startActivity(intent);
			// Finishing here means Back from the call screen does not return to this dialer.
			finish();
		}
	}

}
