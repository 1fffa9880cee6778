/*
 * Sends texts from SMSActivity for the test number to 16505550123 and checks the outcome. A sent
 * text clears the message field and becomes the first history entry. An empty message brings back
 * the server's error in a dialog. compose() builds the screen from the same number and
 * other_number extras a notification carries, then presses send.
 */
package com.soltalio.disposablenumbers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SMSActivityTest extends AppTest {

    private SMSActivity compose(String message) {
        Intent intent = new Intent().putExtra("number", ShowNumberActivityTest.DIGITS).putExtra("other_number", "16505550123");
        SMSActivity activity = Robolectric.buildActivity(SMSActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.editMessage)).setText(message);
        activity.findViewById(R.id.buttonSend).performClick();
        return activity;
    }

    @Test
    public void sentTextShowsInHistory() throws Exception {
        signUp();
        ShowNumberActivity number = ShowNumberActivityTest.open(ShowNumberActivityTest.DIGITS);
        EditText message = compose("On my way").findViewById(R.id.editMessage);
        // The field is cleared after a successful send, so an empty field marks the request as
        // done before history is refreshed.
        waitFor(() -> message.getText().length() == 0);

        shadowOf(number).clickMenuItem(R.id.menu_refreshHistory);
        ListView history = number.findViewById(R.id.historyListView);
        // History grows from four entries to five, and the new one is listed first as Sent
        // Message.
        waitFor(() -> history.getAdapter().getCount() == 5);
        assertEquals("Sent Message", ShowNumberActivityTest.status(number, 0));
    }

    @Test
    public void emptyMessageShowsServerError() throws Exception {
        signUp();
        // The empty body is sent anyway, and the server's refusal becomes the dialog message.
        compose("");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Enter a recipient and a message", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
