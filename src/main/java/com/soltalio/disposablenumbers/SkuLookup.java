/*
 * Maps a product SKU name to a fixed price by exact, case-sensitive string comparison, returning
 * 0.0 for any name not listed.
 */
package com.soltalio.disposablenumbers;

public class SkuLookup {
    /**
     * skuName must not be null, since equals is called on it; for example "credits_800_1" returns
     * 8.0, while "Credits_800_1" matches nothing and falls through to 0.0. The names are all
     * distinct, so the order of the checks does not change any result.
     */
    public static Double lookupPrice(String skuName) {
        if (skuName.equals("credits_200_1")) {
            return 2.0;
        }

        if (skuName.equals("credits_800_1")) {
            return 8.0;
        }

        if (skuName.equals("credits_2000_1")) {
            return 20.0;
        }

        if (skuName.equals("extend_phone_one_day")) {
            return 0.99;
        }

        if (skuName.equals("extend_phone_one_day_3")) {
            return 2.99;
        }

        if (skuName.equals("extend_phone_one_day_5")) {
            return 4.99;
        }

        if (skuName.equals("extend_phone_one_day_8")) {
            return 7.99;
        }

        if (skuName.equals("extend_phone_one_week")) {
            return 2.99;
        }

        if (skuName.equals("extend_phone_one_week_3")) {
            return 5.99;
        }

        if (skuName.equals("extend_phone_one_week_5")) {
            return 7.99;
        }

        if (skuName.equals("extend_phone_one_week_8")) {
            return 10.99;
        }

        if (skuName.equals("extend_phone_one_month")) {
            return 6.99;
        }

        if (skuName.equals("extend_phone_one_month_3")) {
            return 9.99;
        }

        if (skuName.equals("extend_phone_one_month_5")) {
            return 11.99;
        }

        if (skuName.equals("extend_phone_one_month_8")) {
            return 14.99;
        }

        // Subscription SKUs carry the same prices as the matching "phone_one_month" SKUs below,
        // for example 7.99 for the plain one-month name.
        if (skuName.equals("phone_one_month_subscription")) {
            return 7.99;
        }

        if (skuName.equals("phone_one_month_subscription_3")) {
            return 10.99;
        }

        if (skuName.equals("phone_one_month_subscription_5")) {
            return 12.99;
        }

        if (skuName.equals("phone_one_month_subscription_8")) {
            return 15.99;
        }

        if (skuName.equals("phone_one_day")) {
            return 1.99;
        }

        if (skuName.equals("phone_one_day_3")) {
            return 4.99;
        }

        if (skuName.equals("phone_one_day_5")) {
            return 6.99;
        }

        if (skuName.equals("phone_one_day_8")) {
            return 9.99;
        }

        if (skuName.equals("phone_one_week")) {
            return 4.09;
        }

        if (skuName.equals("phone_one_week_3")) {
            return 6.99;
        }

        if (skuName.equals("phone_one_week_5")) {
            return 8.99;
        }

        if (skuName.equals("phone_one_week_8")) {
            return 11.99;
        }

        if (skuName.equals("phone_one_month")) {
            return 7.99;
        }

        if (skuName.equals("phone_one_month_3")) {
            return 10.99;
        }

        if (skuName.equals("phone_one_month_5")) {
            return 12.99;
        }

        if (skuName.equals("phone_one_month_8")) {
            return 15.99;
        }

        // An unknown name and a zero price give the same result, so callers cannot tell them apart
        // from the return value alone.
        return 0.0;
    }
}
