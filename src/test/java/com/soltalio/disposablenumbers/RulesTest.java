/*
 * Unit checks of rules used across the app: phone formatting and E.164 conversion, SKU price
 * lookup, the labels for history entries, IabException messages, and the daily limit in
 * Metrics.trackEventLimited.
 */
package com.soltalio.disposablenumbers;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;

import com.soltalio.disposablenumbers.billing.IabException;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RulesTest extends AppTest {

    @Test
    public void phoneFormatter() {
        PhoneFormatter formatter = PhoneFormatter.getInstance();
        // With no region, a ten-digit number gets US national form, while a +44 number keeps its
        // international form. Text that isn't a number comes back unchanged, and e164 returns the
        // too-short "12" as is when the region is empty.
        assertEquals("(415) 555-2671", formatter.format("4155552671"));
        assertEquals("+44 20 7946 0958", formatter.format("+442079460958"));
        assertEquals("not a number", formatter.format("not a number", "US"));
        assertEquals("+14155552671", formatter.e164("(415) 555-2671", "US"));
        assertEquals("12", formatter.e164("12", ""));
    }

    @Test
    public void skuPrices() {
        // Prices are found by exact SKU. The subscription variant costs the same as the one-off
        // SKU, a wrongly cased SKU gets 0.0 instead of an error, and null throws.
        assertEquals(20.0, SkuLookup.lookupPrice("credits_2000_1"), 0);
        assertEquals(14.99, SkuLookup.lookupPrice("extend_phone_one_month_8"), 0);
        assertEquals(SkuLookup.lookupPrice("phone_one_month_8"), SkuLookup.lookupPrice("phone_one_month_subscription_8"));
        assertEquals(0.0, SkuLookup.lookupPrice("Credits_200_1"), 0);
    }

    @Test(expected = NullPointerException.class)
    public void skuLookupRejectsNull() {
        SkuLookup.lookupPrice(null);
    }

    private static String status(String status, String event, String direction) {
        return new NumberHistory(status, event, direction, "16505550123", new Date()).getStatus();
    }

    @Test
    public void historyStatus() {
        // Inbound calls with no-answer or busy are Missed, and a completed one is Incoming. An
        // outbound no-answer is Outgoing, so the Missed label depends on direction as well as
        // status.
        assertEquals("Missed Call", status("no-answer", "call", "inbound"));
        assertEquals("Missed Call", status("busy", "call", "inbound"));
        assertEquals("Incoming Call", status("completed", "call", "inbound"));
        assertEquals("Outgoing Call", status("no-answer", "call", "outbound"));
        assertEquals("Voicemail", status("completed", "voicemail", "inbound"));
        assertEquals("Received Message", status("received", "sms", "inbound"));
        assertEquals("Sent Message", status("sent", "mms", "outbound"));
    }

    @Test
    public void iabExceptionTakesResultMessage() {
        // Result code 6 does not appear in the message; getMessage returns only the text given.
        assertEquals("Item unavailable", new IabException(6, "Item unavailable").getMessage());
    }

    @Test
    public void limitedEventStopsAtDailyLimit() {
        // A bare Activity is enough to start Metrics. Four limited events with a limit of 3 must
        // leave the values in MyPrefs summing to 3, whatever their keys. Each stored value is cast
        // to Integer.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Metrics.getInstance().start(activity);
        for (int i = 0; i < 4; i++) {
            Metrics.getInstance().trackEventLimited("Limited", 3);
        }
        int counted = 0;
        for (Object value : activity.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getAll().values()) {
            counted += (Integer) value;
        }
        assertEquals(3, counted);
    }
}
