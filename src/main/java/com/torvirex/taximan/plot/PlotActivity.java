package com.torvirex.taximan.plot;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

/**
 * The plot screen. Only its ViewModel is used: the dashboard ignores menu items while the plot is
 * in its DETAILS state.
 */
public class PlotActivity extends AppCompatActivity {

    public static class ViewModel extends androidx.lifecycle.ViewModel {
        public enum State {
            DETAILS
        }

        /**
         * Null while no plot details are shown.
         */
        final MutableLiveData<State> mTransientState = new MutableLiveData<>();

        public LiveData<State> getTransientState() {
            return mTransientState;
        }
    }
}
