package com.soltalio.disposablenumbers;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows an expiring number (extras number, name, level, expires) and the extensions for its
 * level with their prices.
 */
public class ExtendNumberActivity extends ListActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String number = PhoneFormatter.getInstance().format(getIntent().getStringExtra("number"));
        int level = getIntent().getIntExtra("level", 1);

        TextView header = new TextView(this);
        header.setText(number + "\n" + getIntent().getStringExtra("name") + "\nExpires " + getIntent().getStringExtra("expires"));
        getListView().addHeaderView(header);

        // Numbers above level 1 have their own SKUs, e.g. extend_phone_one_day_3 for level 3.
        String suffix = level > 1 ? "_" + level : "";
        setListAdapter(BuyCreditActivity.skuAdapter(this, "extend_phone_one_day" + suffix,
                "extend_phone_one_week" + suffix, "extend_phone_one_month" + suffix));
    }

    @Override
    protected void onStart() {
        super.onStart();
        Metrics.getInstance().start(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Metrics.getInstance().stop(this);
    }
}
