/*
 * Builds, in code, a settings screen for one number named by the "number" intent extra. It edits
 * four per-number preferences: a display name, a voice mode, a forwarding number and a voicemail
 * timeout. Their keys are a prefix plus the number, and they are stored in the preference
 * manager's default SharedPreferences. Change listeners update each summary as the user edits.
 * onResume reloads all summaries from the stored values, with defaults of the number itself,
 * "voip" and "30". The forwarding field is enabled only in forwarding mode.
 */
package com.soltalio.disposablenumbers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.util.Log;

public class NumberSettings extends PreferenceActivity {
    private String mNumber;
    private EditTextPreference mPrefName;
    private EditTextPreference mPrefForward;
    private ListPreference mPrefType;
    private EditTextPreference mPrefVMTimeout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPreferenceScreen(createPreferenceScreen());
    }

    private PreferenceScreen createPreferenceScreen()
    {
        final PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);

        Bundle data = getIntent().getExtras();
        // The launching intent must carry extras with a "number" string. getExtras returns null
        // without extras, and the next line would then throw.
        mNumber = data.getString("number");

        mPrefName = new EditTextPreference( this );
        mPrefForward = new EditTextPreference( this );
        mPrefType = new ListPreference( this );
        mPrefVMTimeout = new EditTextPreference( this );

        mPrefName.setTitle( R.string.name );
        // Suffixing the key with the number keeps each number's settings apart, for example
        // "name_" followed by the number.
        mPrefName.setKey("name_"+mNumber);
        mPrefName.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                mPrefName.setSummary(newValue.toString());
                return true;
            }
        });
        root.addPreference( mPrefName );

        mPrefType.setTitle( R.string.number_toggle_title);
        mPrefType.setKey("type_"+mNumber);
        mPrefType.setEntries( R.array.number_type );
        mPrefType.setEntryValues( R.array.number_type_values );
        // Returning false leaves the click unhandled, so the list dialog still opens. The VOIP
        // warning alert appears as well every time the mode is tapped.
        mPrefType.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick( Preference preference ) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( NumberSettings.this );
                alertDialogBuilder.setTitle( R.string.warning )
                        .setMessage( R.string.voip_warning )
                        .setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialog, int id ) {
                                dialog.dismiss();
                            }
                        } );

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                return false;
            }
        } );
        mPrefType.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String sel = newValue.toString();
                // Here the forwarding field is enabled by the chosen entry's position, index 0 in
                // number_type_values. onResume instead tests for the value "forward". The two
                // agree only when "forward" is the first entry value.
                int index = mPrefType.findIndexOfValue(sel);
                mPrefForward.setEnabled(index == 0);
                if (sel.equals("forward")) {
                    mPrefType.setSummary("Phone Forwarding");
                } else {
                    mPrefType.setSummary("VOIP");
                }
                // Returning true lets the new value be saved under the type_ key.
                return true;
            }
        } );
        root.addPreference( mPrefType );

        mPrefForward.setTitle( R.string.forward_number );
        mPrefForward.setKey("forward_"+mNumber);
        mPrefForward.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // A non-empty entry is shown formatted as E.164, with "US" as the default region.
                // The saved value is still the text as typed, since newValue is returned
                // unchanged. An empty entry shows as empty.
                if (newValue.toString().length() > 0) {
                    String digits = PhoneFormatter.getInstance().e164(newValue.toString(), "US");
                    Log.d("NumberSettings", "E164=" + digits);
                    mPrefForward.setSummary(digits);
                } else
                    mPrefForward.setSummary(newValue.toString());
                return true;
            }
        } );
        // Raw input type brings up a numeric keyboard without restricting what can be entered.
        mPrefForward.getEditText().setRawInputType( InputType.TYPE_CLASS_NUMBER );
        root.addPreference( mPrefForward );

        mPrefVMTimeout.setTitle( R.string.vmtimeout );
        mPrefVMTimeout.setKey("vmtimeout_"+mNumber);
        // The signed flag allows a leading minus sign, and the value is saved as the typed text.
        mPrefVMTimeout.getEditText().setInputType( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        mPrefVMTimeout.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                mPrefVMTimeout.setSummary(newValue.toString());
                return true;
            }
        } );
        root.addPreference( mPrefVMTimeout );

        return root;
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
        // The name falls back to the number and the timeout to "30" when nothing is stored yet.
        mPrefName.setSummary(sharedPreferences.getString("name_"+mNumber, mNumber));
        mPrefVMTimeout.setSummary(sharedPreferences.getString("vmtimeout_"+mNumber, "30"));
        String voice_type = sharedPreferences.getString("type_"+mNumber, "voip");
        // A number with no stored type counts as "voip", so forwarding starts disabled.
        mPrefForward.setEnabled(voice_type.equals("forward"));
        if( voice_type.equals("forward") ){
            mPrefForward.setSummary(sharedPreferences.getString("forward_"+mNumber, ""));
            mPrefType.setSummary("Phone Forwarding");
        } else {
            // Outside forwarding mode the summary shows a fixed resource string, while any stored
            // forward number stays saved under its key.
            mPrefForward.setSummary(R.string.pref_forward_number_summary);
            mPrefType.setSummary("VOIP");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
