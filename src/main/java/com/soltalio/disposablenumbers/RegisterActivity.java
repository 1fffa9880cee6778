/*
 * A sign-up screen. It collects an email, password and phone number, and can fill the phone number
 * from the SIM once READ_PHONE_STATE is granted. onRegisterClick converts the phone to E.164 using
 * the network country and requires an '@' in the email. It then runs RegisterTask, which POSTs the
 * three fields through RestClient off the main thread. A "status" of "ok" stores the session and
 * user_id in preferences and opens DashboardActivity; any other reply shows the server's message.
 * onDestroy sets mDestroyed and cancels the task, so a late reply only saves the session and
 * leaves the UI alone.
 */
package com.soltalio.disposablenumbers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Date;

import org.json.JSONObject;

public class RegisterActivity extends Activity {

    /**
     * RegisterTask POSTs the sign-up form to this endpoint.
     */
    private static final String REGISTER_URL = "https://api.app-backend.example/v2/auth/signup";
	private static final String TAG = "RegisterActivity";
	/**
	 * The same preference file PhoneCallActivity reads its stored token from; the session and
	 * user_id are saved here.
	 */
	private static final String PREFS_NAME = Config.PREFERENCE_NAME;

	/**
	 * Shown while the request runs, and dismissed on either result or in onDestroy.
	 */
	private ProgressDialog mRegisteringDlg;
	private static final int PERMISSIONS_REQUEST_PHONE_STATE = 1;

	private EditText mEmailInput;
	private EditText mPasswordInput;
	private EditText mPhoneInput;
	private TextView mPrivacyPolicy;
	private TextView mTermsOfService;
	/**
	 * Kept so onDestroy can cancel a request that is still running.
	 */
	private RegisterTask mTask;
	/**
	 * Read by RegisterTask on the main thread to skip UI work after the activity is destroyed.
	 */
	Boolean mDestroyed;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		
		mDestroyed = false;
		mEmailInput = (EditText) findViewById(R.id.editEmail);
		mPasswordInput = (EditText) findViewById(R.id.editPassword);
		mPhoneInput = (EditText) findViewById(R.id.editPhoneNumber);

		mPrivacyPolicy = (TextView) findViewById(R.id.lblPrivacyPolicy);
		mTermsOfService = (TextView) findViewById(R.id.lblTermsOfService);

		// Each legal link opens in an external viewer through ACTION_VIEW.
		mPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-backend.example/privacy"));
                startActivity(i);
            }
        });
		
		mTermsOfService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-backend.example/terms"));
                startActivity(i);
            }
        });
	}

	@Override
	protected void onStart() {
		super.onStart();
		Metrics.getInstance().start(this);
		Metrics.getInstance().trackEvent("View Register");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Metrics.getInstance().stop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mDestroyed = true;
		// The dialog's window goes with the activity.
		if (mRegisteringDlg != null && mRegisteringDlg.isShowing()) {
			mRegisteringDlg.dismiss();
		}
		// After cancel(), AsyncTask calls onCancelled instead of onPostExecute. The request is
		// not interrupted, so onCancelled still gets the server's reply.
		if (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED) {
			mTask.cancel(false);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_register, menu);
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
		String permissions[], int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Log.d(TAG, "onRequestPermissionsResult");

		switch (requestCode) {
			case PERMISSIONS_REQUEST_PHONE_STATE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0) {
					// A cancelled request gives empty arrays and a denial leaves the field as
					// typed; only a grant fills the number.
					boolean enabled = false;

					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						// permission was granted
						enabled = true;
					}

					Log.d(TAG, "contact permission change to " + String.valueOf(enabled));

					if (enabled) {
						setPhoneNumber();
					}
				}

				return;
			}
		}
	}

	// Invoked from the layout's onClick
	public void onAutoDetectPhoneNumber(View view) {
		// If we don't have a READ_PHONE_STATE permission
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
				!= PackageManager.PERMISSION_GRANTED) {

			// The answer arrives in onRequestPermissionsResult with
			// PERMISSIONS_REQUEST_PHONE_STATE.
			ActivityCompat.requestPermissions(
					this,
					new String[]{ Manifest.permission.READ_PHONE_STATE },
					PERMISSIONS_REQUEST_PHONE_STATE
			);
		} else {
			setPhoneNumber();
		}
	}

	public void onRegisterClick(View view) {
		String email = mEmailInput.getText().toString();
		String password = mPasswordInput.getText().toString();
		String phone = mPhoneInput.getText().toString();
		// The network ISO code is lowercase, so "us" becomes the "US" region used for parsing.
		String countryCode = getMyCountryCode().toUpperCase();

		//Phone number needs to be in E.164 format for server
		phone = PhoneFormatter.getInstance().e164(phone, countryCode);

		// The only check is the presence of '@'; the password and phone are sent without checks.
		if (email.indexOf('@') == -1) {
			new AlertDialog.Builder(this)
				.setTitle("Error")
				.setMessage("Enter a valid email address")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				})
				.create().show();
			return;
		}

		// A non-cancelable dialog blocks a second register tap while the request runs.
		mRegisteringDlg = ProgressDialog.show(this, "", 
								 getResources().getString(R.string.registering),
								 true, false);
		mTask = new RegisterTask();
		// The argument order must match str[0], str[1] and str[2] in doInBackground.
		mTask.execute(email, password, phone);
	}

	/**
	 * Callers reach this only after READ_PHONE_STATE is granted, either already or through the
	 * permission callback.
	 */
	@SuppressLint("MissingPermission")
	private String getMyPhoneNumber() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			return manager.getLine1Number();
		}

		return "";
	}
	
	/**
	 * Returns the lowercase ISO country of the current network; callers upper-case it before
	 * parsing.
	 */
	private String getMyCountryCode() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager.getNetworkCountryIso();
	}

	private void setPhoneNumber() {
		String phone = getMyPhoneNumber();

		if (phone != null && phone.length() > 0) {
			String countryCode = getMyCountryCode().toUpperCase();
			// Display format for the field; onRegisterClick converts it back to E.164 before
			// sending.
			phone = PhoneFormatter.getInstance().format(phone, countryCode);
			mPhoneInput.setText(phone);
		}
	}

	private class RegisterTask extends AsyncTask<String, Void, JSONObject> {
		/**
		 * Holds the email, which is saved as user_id and used as the metrics identity.
		 */
		private String mUserId;

		public RegisterTask() {

		}

		protected JSONObject doInBackground(String... str) {
			RestClient rest = new RestClient(REGISTER_URL);
			rest.AddParam("email", str[0]);
			rest.AddParam("password", str[1]);
			rest.AddParam("forward_number", str[2]);
			
			try {
				// A failed request is only logged; onPostExecute turns a null result into an empty
				// object.
				rest.Execute(RequestMethod.POST, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Set before returning, so both onPostExecute and onCancelled can read it.
			mUserId = str[0];
			
			return rest.getJSONResponse();
		}

		protected void onPostExecute(JSONObject result) {
			if (mDestroyed) {
				// The activity may be gone by the time the request completes
				return;
			}
			// A null response, as when the request failed, is reported like an error without a
			// message.
			if (result == null) {
				result = new JSONObject();
			}

			// optString gives "" for a missing key, so a reply with no status takes the error
			// branch.
			if (result.optString("status").equals("ok")) {
				SharedPreferences settings = getSharedPreferences(PREFS_NAME,
																  MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("session", result.optString("session"));
				editor.putString("user_id", mUserId);
				// commit writes synchronously, so the session is stored before the dashboard
				// starts.
				editor.commit();

				Metrics.getInstance().setIdentify(mUserId);
				Metrics.getInstance().setProperty("$created", new Date().toString());
				Metrics.getInstance().trackEvent("$signup");
				
				Intent intent = new Intent(RegisterActivity.this, DashboardActivity.class);
				startActivity(intent);
				// The dialog is dismissed before finish so its window does not outlive the
				// activity.
				mRegisteringDlg.dismiss();
				finish();
			} else {
				if (isFinishing()) {
					return;
				}

				String errorStr = "Unable to create a new account.\n";
				// For example, {"status":"error","message":"Email taken"} shows "Unable to create
				// a new account." followed by "Email taken" on the next line.
				if (result.has("message")) {
					errorStr += result.optString("message");
				} else {
					errorStr += "Please try again.";
				}

				mRegisteringDlg.dismiss();

				new AlertDialog.Builder(RegisterActivity.this)
						.setTitle("Register Error")
						.setMessage(errorStr)
						.setCancelable(false)
						.setNeutralButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.create().show();
			}
			
		}

		/**
		 * Runs instead of onPostExecute once the activity is destroyed. An account the server
		 * created still gets its session stored, so the next start opens the dashboard.
		 */
		@Override
		protected void onCancelled(JSONObject result) {
			// Only a successful reply is saved, with the same keys as onPostExecute but without
			// metrics or navigation.
			if (result != null && result.optString("status").equals("ok")) {
				getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
						.putString("session", result.optString("session"))
						.putString("user_id", mUserId)
						.commit();
			}
		}
	}
}
