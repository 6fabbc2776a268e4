package com.torvirex.taximan;

import android.os.Bundle;

/**
 * The map screen. It opens with its title only.
 */
public class MapActivity extends BaseAppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the base class styles this title.
        setTitle(R.string.scr_title_map);
        super.onCreate(savedInstanceState);
    }
}
