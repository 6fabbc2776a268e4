package com.torvirex.taximan;

/**
 * Standard mode: an order offered to the driver (status 12).
 */
public class OrderInitialActivity extends OrderScreenActivity {
    @Override
    protected int getTitleRes() {
        return R.string.scr_title_order_initial;
    }
}
