/*
 * An in-call screen that starts a call in one of three ways, chosen from its intent extras. It
 * accepts an incoming CallInvite, runs a forward call through InitiateCallTask, or places a Twilio
 * Voice call once RECORD_AUDIO is granted. For Voice calls, startVoiceCall uses the stored token
 * if it is fresh. Otherwise it posts a TwilioRefreshEvent and waits for TwilioRegisteredEvent in
 * onNewTwilioToken, with mWaitingTwilioTokenRefresh as the gate. One shared Call.Listener sets
 * mCall on connect, and the keypad and hangup need it. The proximity sensor drives mIgnoreButtons,
 * and EventBus delivery is limited to the span from onStart to onStop.
 */
package com.soltalio.disposablenumbers;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.soltalio.disposablenumbers.messages.TwilioRefreshEvent;
import com.soltalio.disposablenumbers.messages.TwilioRegisteredEvent;
import com.twilio.voice.Call;
import com.twilio.voice.CallException;
import com.twilio.voice.CallInvite;
import com.twilio.voice.Voice;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PhoneCallActivity extends Activity implements SensorEventListener {
	private static final String TAG = "PhoneActivity";
	private static final String TO_NUMBER = "to";
	private static final String NUMBER_DIGITS = "digits";
	/**
	 * Lets onRequestPermissionsResult match the microphone request made in onCreate.
	 */
	private static final int PERMISSIONS_REQUEST_RECORD_AUDIO = 100;

	private TextView mNumberInput;
	private TextView mStatus;
	private String fromNumber = null;
	private String toNumber = null;
	/**
	 * Read from the "forward" extra, defaulting to false.
	 */
	private Boolean mForwardCall;
	private ProgressDialog mProgressDlg;
	private SensorManager mSensorManager;
	private Sensor mProximitySensor;
	/**
	 * Stays null until onConnected, and stays null for the whole of a forward call; the keypad and
	 * hangup handlers both check it.
	 */
	private Call mCall;
	/**
	 * Set by the first hangup tap made while there is no call; the next such tap finishes the
	 * screen.
	 */
	private Boolean mHangupClicked;
	/**
	 * Updated from each proximity reading and checked first by both tap handlers.
	 */
	private boolean mIgnoreButtons;
	/**
	 * Built at field initialization, before onCreate, so the accept path and both Voice.call paths
	 * share this one listener.
	 */
	private Call.Listener mCallListener = createCallListener();
	/**
	 * True only between posting a refresh request and handling the token that answers it.
	 */
	private boolean mWaitingTwilioTokenRefresh = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_call);
		mHangupClicked = false;
		mIgnoreButtons = false;
		mNumberInput = (TextView) findViewById(R.id.textNumberInput);
		mStatus = (TextView) findViewById(R.id.textStatus);

		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// May be null on a device with no proximity sensor; onResume and onPause skip the sensor
		// in that case.
		mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

		Intent intent = getIntent();
		fromNumber = intent.getExtras().getString(NUMBER_DIGITS);
		toNumber = intent.getExtras().getString(TO_NUMBER);
		mForwardCall = intent.getExtras().getBoolean("forward", false);
		CallInvite callInvite = intent.getParcelableExtra("call_invite");

		if (callInvite != null) {
			// Accepting through mCallListener means mCall is set in onConnected, just as for an
			// outgoing call.
			callInvite.accept(this, mCallListener);
		} else if (mForwardCall) {
			// The forward path never uses the Voice SDK, so mCall is never set and the keypad only
			// shows its toast.
			mProgressDlg = ProgressDialog.show(this, "",
					getResources().getString(R.string.calling_please_wait), true, false);
			(new InitiateCallTask(this, fromNumber, mProgressDlg, true)).execute(toNumber);
		} else {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
					PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.RECORD_AUDIO},
						PERMISSIONS_REQUEST_RECORD_AUDIO);
				// The call starts later from onRequestPermissionsResult. If permission is denied,
				// no call starts, and leaving takes two hangup taps.
				return;
			}

			startVoiceCall();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Allows this window to appear over the lock screen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		Metrics.getInstance().start(this);

		// Events posted while the activity is stopped are not delivered here, including a token
		// reply that arrives after onStop.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mProximitySensor != null) {
			// The sensor listener is registered only while the activity is in the foreground.
			mSensorManager.registerListener(this, mProximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mProximitySensor != null) {
			mSensorManager.unregisterListener(this);
		}
	}

	@Override    
	public void onStop() {
		super.onStop();
		Metrics.getInstance().stop(this);
		if (mCall != null) {
			// Any connected call is ended whenever the activity stops, for example when the user
			// switches to another app.
			mCall.disconnect();
		}
		EventBus.getDefault().unregister(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_phone_call, menu);
		return true;
	}

	@Override
	public void onBackPressed() {
		// Back is ignored during a phone call
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[],
			int[] grantResults) {
		switch (requestCode) {
			case PERMISSIONS_REQUEST_RECORD_AUDIO: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					startVoiceCall();
				}

				return;
			}
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		Log.d("SENSOREVENT", "values=" + String.valueOf(event.values[0]));

		// Ignore taps while something is close to the screen
		if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
			// A reading of 3 or less sets the flag. For example, 0 blocks taps and 5 allows them
			// again.
			mIgnoreButtons = event.values[0] <= 3;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	public void onDialpadClick(View view) {
		if (mIgnoreButtons) {
			Log.d(TAG, "Ingoring tap due to proximity sensor being on");
			return;
		}
		// Taps made before connection, or during a forward call, only show a toast.
		if (mCall == null) {
			Toast.makeText(this, "Unable to connect to phone. Try again.", Toast.LENGTH_SHORT).show();
			return;
		}

		String digits = null;

		switch (view.getId()) {
		case R.id.dialpad0:
			digits = "0";
			break;
		case R.id.dialpad1:
			digits = "1";
			break;
		case R.id.dialpad2:
			digits = "2";
			break;
		case R.id.dialpad3:
			digits = "3";
			break;
		case R.id.dialpad4:
			digits = "4";
			break;
		case R.id.dialpad5:
			digits = "5";
			break;
		case R.id.dialpad6:
			digits = "6";
			break;
		case R.id.dialpad7:
			digits = "7";
			break;
		case R.id.dialpad8:
			digits = "8";
			break;
		case R.id.dialpad9:
			digits = "9";
			break;
		case R.id.dialpadPound:
			digits = "#";
			break;
		case R.id.dialpadStar:
			digits = "*";
			break;
		}

		if (digits != null) {
			mNumberInput.append(digits);
			// The digit is echoed in the text view and sent into the live call as a tone.
			mCall.sendDigits(digits);
		}
	}
	
	public void onHangupClick(View view) {
		if (mIgnoreButtons) {
			Log.d(TAG, "Ingoring tap due to proximity sensor being on");
			return;
		}
		if (mCall == null) {
			// Two taps are needed without a call: the first shows the toast and sets the flag, and
			// the second finishes.
			if (mHangupClicked) {
				finish();	// End the activity even if the user keeps hanging up
				return;
			}
			Toast.makeText(this, "Unable to disconnect. Try again.", Toast.LENGTH_SHORT).show();
			mHangupClicked = true;
		} else {
			mCall.disconnect();
			// Finishes right away, without waiting for onDisconnected; that callback's runnable
			// also calls finish when it runs.
			finish();
		}
	}

	public Call.Listener createCallListener() {
		return new Call.Listener() {
			@Override
			public void onConnectFailure(Call call, CallException error) {
				Log.d(TAG, "onConnectFailure: " + error.getMessage());
				// Posting through mStatus runs both the text change and finish on the view's UI
				// thread.
				mStatus.post(new Runnable() {
					@Override public void run() {
						mStatus.setText("Call failed");
						finish();
					}
				});
			}

			@Override
			public void onConnected(Call call) {
				Log.d(TAG, "Call connected");
				mStatus.post(new Runnable() {
					@Override public void run() {
						mStatus.setText(R.string.connected);
					}
				});
				// This is the only place mCall is assigned, so the keypad and hangup only act on a
				// call after it connects.
				mCall = call;
			}

			@Override
			public void onDisconnected(Call call, CallException error) {
				Log.d(TAG, "Call disconnected");
				mStatus.post(new Runnable() {
					@Override public void run() {
						mStatus.setText(R.string.disconnected);
						finish();
					}
				});
			}
		};
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onNewTwilioToken(TwilioRegisteredEvent event) {
		// A token event that arrives when this screen did not ask for a refresh is ignored.
		if (!mWaitingTwilioTokenRefresh) {
			return;
		}
		// Cleared before dialing, so a second token event cannot start a second call.
		mWaitingTwilioTokenRefresh = false;

		Log.d(TAG, "Got new twilio access token");

		Map<String, String> params = new HashMap<>();
		params.put("to_dial", toNumber);
		params.put("from_dial", fromNumber);

		// Uses the same to_dial/from_dial parameters as the stored-token path in startVoiceCall.
		Voice.call(this,
				event.getAccessToken(),
				params,
				mCallListener);
	}

	private void startVoiceCall() {
		SharedPreferences settings = getSharedPreferences(Config.PREFERENCE_NAME, Context.MODE_PRIVATE);
		String twilioToken = settings.getString("twilio_token", "");
		// Stored as Unix seconds, with 0 meaning never issued.
		Integer twilioTokenIssue = settings.getInt("twilio_token_iss", 0);
		// The current time in Unix seconds, so it compares directly with the issue time.
		Integer currentTime = (int) (System.currentTimeMillis() / 1000);

		// Use the stored token while it is less than 50 minutes old
		if (!twilioToken.equals("") && twilioTokenIssue != 0 &&
			currentTime < (twilioTokenIssue + 3000)) {

			Map<String, String> params = new HashMap<>();
			params.put("to_dial", toNumber);
			params.put("from_dial", fromNumber);

			Voice.call(this,
					twilioToken,
					params,
					mCallListener);
			return;
		}

		// Set before posting: a MAIN-mode subscriber posted to from the main thread can run inside
		// post(), and it would otherwise drop the reply.
		mWaitingTwilioTokenRefresh = true;
		// Ask for a fresh token; the call is started in onNewTwilioToken.
		EventBus.getDefault().post(new TwilioRefreshEvent());
	}
}
