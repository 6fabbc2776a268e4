package com.torvirex.taximan;

/**
 * Standard mode: the driver is at the pick-up address (status 4).
 */
public class OrderAtAddressActivity extends OrderScreenActivity {
    @Override
    protected int getTitleRes() {
        return R.string.scr_title_order_at_address;
    }
}
