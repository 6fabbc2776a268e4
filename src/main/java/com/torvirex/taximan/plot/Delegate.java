package com.torvirex.taximan.plot;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import com.torvirex.taximan.lib.viewmodel.ViewModelProvider;

/**
 * Handles the plot's part of the dashboard's Back: Back leaves the plot details.
 */
public class Delegate {
    private final FragmentActivity mActivity;

    /**
     * Created in the activity's field initializer, so it only keeps the activity.
     */
    public Delegate(FragmentActivity activity) {
        mActivity = activity;
    }

    public void onBackPressed() {
        PlotActivity.ViewModel vm = ViewModelProviders.of(mActivity, ViewModelProvider.Factory.newFromActivity(mActivity)).get(PlotActivity.ViewModel.class);
        if (vm.getTransientState().getValue() == PlotActivity.ViewModel.State.DETAILS) {
            vm.mTransientState.setValue(null);
        }
    }
}
