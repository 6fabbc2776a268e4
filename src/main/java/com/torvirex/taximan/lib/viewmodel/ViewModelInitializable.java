package com.torvirex.taximan.lib.viewmodel;

import android.app.Activity;

/**
 * A ViewModel that sets itself up once, when the factory creates it for an activity.
 */
public interface ViewModelInitializable {
    void initialize(Activity activity);
}
