package com.torvirex.taximan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Base of the standard-mode order screens: shows the order number, addresses and minutes to
 * arrive that the intent hands over.
 */
public abstract class OrderScreenActivity extends BaseAppCompatActivity {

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
        showSummary(findViewById(android.R.id.content), nz(intent.getStringExtra("orderId")),
                intent.getStringExtra("fromAddress"), intent.getStringExtra("toAddress"));
        TextView txtMinutes = findViewById(R.id.summaryMinutesToArrive);

        // "" + null arrives as "null" when the order has no minutes.
        String minutes = intent.getStringExtra("MinutesToArrive");
        if (minutes == null || minutes.equals("null")) {
            txtMinutes.setVisibility(View.GONE);
        } else {
            txtMinutes.setVisibility(View.VISIBLE);
            txtMinutes.setText(getString(R.string.scr_minutes_to_arrive, minutes));
        }
    }

    /**
     * Shows the order number and the addresses (none as empty) in the order_summary views under root.
     */
    public static void showSummary(View root, Object orderNumber, String fromAddress, String toAddress) {
        Context ctx = root.getContext();
        ((TextView) root.findViewById(R.id.summaryOrderNumber)).setText(ctx.getString(R.string.scr_order_number, orderNumber));
        ((TextView) root.findViewById(R.id.summaryFromAddress)).setText(ctx.getString(R.string.from) + nz(fromAddress));
        ((TextView) root.findViewById(R.id.summaryToAddress)).setText(ctx.getString(R.string.to) + nz(toAddress));
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
