package com.torvirex.taximan.oldplot;

import android.os.Bundle;

import com.torvirex.taximan.BaseAppCompatActivity;
import com.torvirex.taximan.R;

/**
 * The plot orders screen. It opens with its title only.
 */
public class PlotActivity extends BaseAppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the base class styles this title.
        setTitle(R.string.scr_title_plot);
        super.onCreate(savedInstanceState);
    }
}
