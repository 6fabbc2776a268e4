package com.torvirex.taximan.orderui;

import android.os.Bundle;

import com.torvirex.taximan.BaseAppCompatActivity;
import com.torvirex.taximan.R;

/**
 * The list of orders. It opens with its title only.
 */
public class ListOfOrdersActivity extends BaseAppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the base class styles this title.
        setTitle(R.string.scr_title_list_of_orders);
        super.onCreate(savedInstanceState);
    }
}
