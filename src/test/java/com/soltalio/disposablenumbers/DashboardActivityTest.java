/*
 * Signs up, opens the dashboard and checks the number list. It must have two rows, and the second
 * row must show the formatted number and its name. Tapping that row must start ShowNumberActivity
 * with the number's digits, name, forwarding settings and expiry as string extras.
 */
package com.soltalio.disposablenumbers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DashboardActivityTest extends AppTest {

    @Test
    public void listsNumbersAndOpensOne() throws Exception {
        signUp();
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.numberListView);
        // The adapter is set only after the number list arrives, so the test polls until it exists
        // before counting rows.
        waitFor(() -> list.getAdapter() != null);

        assertEquals(2, list.getAdapter().getCount());
        // Position 1 is the second number. A null convertView makes getView build a fresh row,
        // whose two standard text fields hold the formatted number and the name.
        android.view.View row = list.getAdapter().getView(1, null, list);
        assertEquals("(212) 555-0147", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Dating", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());

        // Clicking position 1 with id 1 must carry each field of that number into the started
        // intent. vmtimeout is read with getStringExtra, so it must travel as the string "20", not
        // as an int.
        list.performItemClick(row, 1, 1);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowNumberActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("12125550147", next.getStringExtra("digits"));
        assertEquals("Dating", next.getStringExtra("name"));
        assertEquals("forward", next.getStringExtra("type"));
        assertEquals("+13105550199", next.getStringExtra("forward_number"));
        assertEquals("20", next.getStringExtra("vmtimeout"));
        assertEquals("2027-02-01T12:00:00.000Z", next.getStringExtra("expires_at"));
    }
}
