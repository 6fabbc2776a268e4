package com.torvirex.taximan.orderui;

import android.os.Bundle;

import com.torvirex.taximan.BaseAppCompatActivity;
import com.torvirex.taximan.R;

/**
 * The advertisement screen. It opens with its title only.
 */
public class AdDisplayActivity extends BaseAppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the base class styles this title.
        setTitle(R.string.scr_title_ad);
        super.onCreate(savedInstanceState);
    }
}
