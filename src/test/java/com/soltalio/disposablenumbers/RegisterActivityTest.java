/*
 * Exercises the sign-up screen against the test backend. register() fills in an email, a password
 * and a US phone number, then taps register. The tests check the stored session, the forward
 * number saved on the server in E.164 form, the validation and server error dialogs, and that a
 * sign-up still completes when the screen is destroyed mid-request. The last test covers
 * auto-detecting the device's own number and the two policy links.
 */
package com.soltalio.disposablenumbers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class RegisterActivityTest extends AppTest {

    /**
     * The network country is set to us before the screen is built, so (310) 555-0100 is read as a
     * US number and saved as +13105550100.
     */
    private ActivityController<RegisterActivity> register(String email) {
        shadowOf((TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("us");
        ActivityController<RegisterActivity> controller = Robolectric.buildActivity(RegisterActivity.class).setup();
        RegisterActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.editEmail)).setText(email);
        ((EditText) activity.findViewById(R.id.editPassword)).setText("secret");
        ((EditText) activity.findViewById(R.id.editPhoneNumber)).setText("(310) 555-0100");
        activity.findViewById(R.id.buttonRegister).performClick();
        return controller;
    }

    /**
     * The dialog appears only after the request answers, so this polls for it before reading its
     * message.
     */
    private static String alertMessage() throws InterruptedException {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void signUpStoresSessionAndOpensDashboard() throws Exception {
        // The screen finishes after the server replies, so waiting for isFinishing ensures the
        // session and the next activity are in place.
        RegisterActivity activity = register(EMAIL).get();
        waitFor(activity::isFinishing);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(context().getSharedPreferences(Config.PREFERENCE_NAME, Context.MODE_PRIVATE).getString("session", "").length() > 0);
        assertEquals("+13105550100", backend.account(EMAIL).optString("forward_number"));
    }

    @Test
    public void signUpOutlivesClosedScreen() throws Exception {
        // Polls up to 500 times at 20 ms each, about ten seconds, until the backend holds the
        // account.
        ActivityController<RegisterActivity> controller = register(EMAIL);
        // The server has the account, but its reply has not reached the screen when it closes.
        for (int i = 0; i < 500 && backend.account(EMAIL) == null; i++) {
            Thread.sleep(20);
        }
        // Destroying the activity must dismiss its progress dialog. The reply that arrives
        // afterwards must still store the session, although no screen is left to show it.
        controller.pause().stop().destroy();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        waitFor(() -> context().getSharedPreferences(Config.PREFERENCE_NAME, Context.MODE_PRIVATE).contains("session"));
    }

    @Test
    public void emailWithoutAtIsRefusedBeforeAnyRequest() throws Exception {
        // The address has no @, so the screen refuses it locally and the backend never holds an
        // account for it.
        register("user.example.com");
        assertEquals("Enter a valid email address", alertMessage());
        assertNull(backend.account("user.example.com"));
    }

    @Test
    public void serverErrorIsShown() throws Exception {
        // signUp() has already created the account for EMAIL, so registering it again is refused.
        // The dialog shows the generic heading and then the server's reason on a new line, and no
        // activity is started.
        signUp();
        RegisterActivity activity = register(EMAIL).get();
        assertEquals("Unable to create a new account.\nAn account with this email already exists", alertMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void autoDetectFillsPhoneAndLinksOpen() {
        // Auto-detect needs the READ_PHONE_STATE permission and a line number. The raw 3105550100
        // is formatted for the US and written into the phone field as (310) 555-0100.
        shadowOf((TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("us");
        shadowOf((TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("3105550100");
        shadowOf((Application) context()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        activity.findViewById(R.id.buttonAutoDetect).performClick();
        assertEquals("(310) 555-0100", ((EditText) activity.findViewById(R.id.editPhoneNumber)).getText().toString());

        activity.findViewById(R.id.lblPrivacyPolicy).performClick();
        assertEquals("https://www.app-backend.example/privacy", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.lblTermsOfService).performClick();
        assertEquals("https://www.app-backend.example/terms", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
