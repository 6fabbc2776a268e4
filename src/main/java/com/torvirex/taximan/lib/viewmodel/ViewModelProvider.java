package com.torvirex.taximan.lib.viewmodel;

import android.app.Activity;

import androidx.annotation.NonNull;

/**
 * Holds the factory that creates ViewModels for an activity.
 */
public class ViewModelProvider {

    /**
     * Creates a ViewModel through its no-arg constructor and, if it is ViewModelInitializable,
     * initializes it with the activity. The store keeps the instance, so this runs once per model.
     */
    public static class Factory implements androidx.lifecycle.ViewModelProvider.Factory {

        private final Activity mActivity;

        private Factory(Activity activity) {
            mActivity = activity;
        }

        public static androidx.lifecycle.ViewModelProvider.Factory newFromActivity(Activity activity) {
            return new Factory(activity);
        }

        @NonNull
        @Override
        public <T extends androidx.lifecycle.ViewModel> T create(@NonNull Class<T> modelClass) {
            T viewModel;
            try {
                viewModel = modelClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Cannot create an instance of " + modelClass, e);
            }
            if (viewModel instanceof ViewModelInitializable) {
                ((ViewModelInitializable) viewModel).initialize(mActivity);
            }
            return viewModel;
        }
    }
}
