package com.torvirex.taximan.regionui;

import androidx.fragment.app.Fragment;

/**
 * Picker of a region (direction). The dashboard's openRegionPicker, which is never called, shows it.
 */
public class RegionPickFragment extends Fragment {
}
