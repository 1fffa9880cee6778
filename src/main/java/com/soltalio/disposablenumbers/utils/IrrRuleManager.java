/*
 * Decides whether a rate-or-feedback layout is shown, using counters kept in the app's private
 * preferences, and writes those counters back as the user responds to the layout. createRules
 * reads the stored values once and builds a rule engine from them. The only exception is the date
 * threshold, which is computed each time the rule asks for it. updateKPI adds tracked actions to
 * the stored count. The listener callbacks either record that the user rated, or count a dismissal
 * and stamp it with today's date. A later createRules call then sees these updated values.
 */
package com.soltalio.disposablenumbers.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.soltalio.disposablenumbers.Config;
import com.soltalio.disposablenumbers.DashboardActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.mediavrog.irr.IrrLayout;
import net.mediavrog.ruli.Rule;
import net.mediavrog.ruli.RuleEngine;
import net.mediavrog.ruli.RuleSet;
import net.mediavrog.ruli.SimpleRule;
import net.mediavrog.ruli.Value;

public class IrrRuleManager implements IrrLayout.OnUserActionListener, IrrLayout.OnUserDecisionListener {

    private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";

    private SharedPreferences mSharedPrefs;
    private Context mContext;

    private String KEY_IRR_RATED = "irr_rated";
    private String KEY_IRR_DISMISS_COUNT = "irr_dismiss_count";
    private String KEY_IRR_KPI_COUNT = "irr_kpi_count";
    private String KEY_IRR_LAST_DISMISSED_AT = "irr_last_dismissed";

    public IrrRuleManager(Context context) {
        mContext = context;
        // Every read and write in this class goes through this one preferences file, so the stored
        // counters persist across launches.
        mSharedPrefs = mContext.getSharedPreferences(Config.PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stored values are captured when this method runs, so an engine built before updateKPI or a
     * dismissal still uses the old numbers until createRules is called again.
     */
    public RuleEngine createRules() {
        //Rule(1): only show the irr layout if the user has not rated yet
        RuleSet r1 = new RuleSet.Builder(RuleSet.Mode.AND)
                .addRule(new SimpleRule<>(mSharedPrefs.getBoolean(KEY_IRR_RATED, false),
                        SimpleRule.Comparator.EQ, false))
                //Rule(2): if a user dismissed it 5 times or more, we shouldn't display it anymore
                .addRule(new SimpleRule<>(mSharedPrefs.getInt(KEY_IRR_DISMISS_COUNT, 0),
                        SimpleRule.Comparator.LT, 5))
                //Rule(3): the user performed more than 12 tracked actions (KPI)
                .addRule(new SimpleRule<>(mSharedPrefs.getInt(KEY_IRR_KPI_COUNT, 0),
                        SimpleRule.Comparator.GT, 12))
                //Rule(4): last dismissal was at least 7 days ago
                .addRule(new SimpleRule<>(mSharedPrefs.getString(KEY_IRR_LAST_DISMISSED_AT, ""),
                        SimpleRule.Comparator.LT_EQ, new Value<String>() {
                    @Override
                    public String get() {
                        //return a value dynamically
                        Calendar cal = Calendar.getInstance();
                        // The threshold is today minus seven days; evaluated on the 10th, it is
                        // the 3rd, so a dismissal stored on the 3rd or earlier satisfies rule 4.
                        cal.add(Calendar.DATE, -7);
                        // This uses the same year-first, zero-padded pattern and locale as
                        // trackDismissal, so the stored string and the threshold string have the
                        // same shape and their text order follows date order.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DEFAULT_DATE_FORMAT, Locale.getDefault());
                        return simpleDateFormat.format(cal.getTime());
                    }

                })).build();

        // The engine holds one AND rule set, so the layout qualifies only when all four conditions
        // hold at once.
        List<Rule> ruleSetList = new ArrayList<>();
        ruleSetList.add(r1);
        return new RuleEngine(ruleSetList);
    }

    /**
     * Adds howMany to the stored count; for example, a count of 10 plus 3 gives 13, which passes
     * the greater-than-12 rule the next time rules are built.
     */
    public void updateKPI(int howMany) {
        int origKPI = mSharedPrefs.getInt(KEY_IRR_KPI_COUNT, 0);
        int targetKPI = origKPI + howMany;
        mSharedPrefs.edit().putInt(KEY_IRR_KPI_COUNT, targetKPI).apply();
    }

    @Override
    public void onRate(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.soltalio.disposablenumbers"));
        // The store page is opened through the context given to the constructor, not the one
        // passed to this callback.
        mContext.startActivity(intent);
    }

    /**
     * The constructor's context must be a DashboardActivity, or this cast throws
     * ClassCastException.
     */
    @Override
    public void onFeedback(Context context) {
        // called when the feedback button has been clicked
        ((DashboardActivity) mContext).startChatIntent("irr");
    }

    @Override
    public void onAccept(Context context, IrrLayout.State state) {
        // the current state tells which request the user has accepted
        switch (state) {
            case RATE:
                // Setting the rated flag makes rule 1 fail from now on, so the layout no longer
                // qualifies.
                mSharedPrefs.edit().putBoolean(KEY_IRR_RATED, true).apply();
                break;
            // The user has accepted the request to leave feedback
            case FEEDBACK:
                // Accepting the feedback request counts as a dismissal, which starts a new
                // seven-day wait and moves the count toward the limit of five.
                trackDismissal();
                break;
        }
    }

    @Override
    public void onDismiss(Context context, IrrLayout.State state) {
        // Every dismissal is counted the same way, whatever state the layout was in.
        trackDismissal();
    }

    private void trackDismissal() {
        // With four earlier dismissals this gives 5, which fails the less-than-5 rule, so the
        // layout stops qualifying for good.
        int dismissCount = mSharedPrefs.getInt(KEY_IRR_DISMISS_COUNT, 0) + 1;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DEFAULT_DATE_FORMAT, Locale.getDefault());
        String dateStr = simpleDateFormat.format(new Date());
        mSharedPrefs.edit().putInt(KEY_IRR_DISMISS_COUNT, dismissCount)
                           .putString(KEY_IRR_LAST_DISMISSED_AT, dateStr)
                           .apply();
    }
}
