package com.soltalio.disposablenumbers;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Lists the credit packs with their prices. Purchases go through the store, which this screen
 * does not reach.
 */
public class BuyCreditActivity extends ListActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(skuAdapter(this, "credits_200_1", "credits_800_1", "credits_2000_1"));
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

    /**
     * One row a SKU, with its price from SkuLookup.
     */
    static ArrayAdapter<String> skuAdapter(Context context, String... skus) {
        ArrayList<String> rows = new ArrayList<>();
        for (String sku : skus) {
            rows.add(String.format("%s: $%.2f", sku, SkuLookup.lookupPrice(sku)));
        }
        return new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, rows);
    }
}
