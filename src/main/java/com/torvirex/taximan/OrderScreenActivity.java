package com.torvirex.taximan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Base of the standard-mode order screens: shows the order number, addresses and minutes to
 * arrive that the intent hands over.
 */
abstract class OrderScreenActivity extends BaseAppCompatActivity {

    protected abstract int getTitleRes();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the base class styles this title.
        setTitle(getTitleRes());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_summary);
        findViewById(R.id.summaryTitle).setVisibility(View.GONE);
        showExtras(getIntent());
    }

    /**
     * The screens are started SINGLE_TOP, so a later order arrives here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showExtras(intent);
    }

    private void showExtras(Intent intent) {
        TextView txtOrderNumber = findViewById(R.id.summaryOrderNumber);
        TextView txtFromAddress = findViewById(R.id.summaryFromAddress);
        TextView txtToAddress = findViewById(R.id.summaryToAddress);
        TextView txtMinutes = findViewById(R.id.summaryMinutesToArrive);

        txtOrderNumber.setText(getString(R.string.scr_order_number, nz(intent.getStringExtra("orderId"))));
        txtFromAddress.setText(getString(R.string.from) + nz(intent.getStringExtra("fromAddress")));
        txtToAddress.setText(getString(R.string.to) + nz(intent.getStringExtra("toAddress")));

        // "" + null arrives as "null" when the order has no minutes.
        String minutes = intent.getStringExtra("MinutesToArrive");
        if (minutes == null || minutes.equals("null")) {
            txtMinutes.setVisibility(View.GONE);
        } else {
            txtMinutes.setVisibility(View.VISIBLE);
            txtMinutes.setText(getString(R.string.scr_minutes_to_arrive, minutes));
        }
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
