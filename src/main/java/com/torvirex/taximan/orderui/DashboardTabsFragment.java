/*
 * Shows the in-taxi screen inside the dashboard only while the shared view state's order has
 * status 5 and removes it otherwise. Each view state change decides from the order's status
 * whether the child fragment should be present and adds or removes it only when that differs from
 * what the child manager holds.
 */
package com.torvirex.taximan.orderui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.torvirex.taximan.DashboardActivity;
import com.torvirex.taximan.R;
import com.torvirex.taximan.db.data.models.Order;
import com.torvirex.taximan.lib.db.Model;
import com.torvirex.taximan.lib.viewmodel.ViewModelProvider;

/**
 * The dashboard's content in extended mode: the in-taxi screen while the view state's order is
 * in status 5, empty otherwise.
 */
public class DashboardTabsFragment extends Fragment {
    /**
     * Tag under which the child is found again, including after the fragment manager restores it.
     */
    private static final String TAG_IN_TAXI = "OrderInTaxiFragment";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dashboard_tabs, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentActivity activity = requireActivity();
        // Scoped to the activity, so this fragment sees the same view state as the activity's
        // other fragments; the factory only matters if the model is not created yet.
        DashboardActivity.ViewModel vm = ViewModelProviders.of(activity, ViewModelProvider.Factory.newFromActivity(activity)).get(DashboardActivity.ViewModel.class);

        // Bound to the view's lifecycle, so the observer stops when the view is destroyed and
        // restarts with the latest state when it is recreated.
        vm.viewState.observe(getViewLifecycleOwner(), new Observer<DashboardActivity.ViewState.OrderViewState>() {
            @Override
            public void onChanged(DashboardActivity.ViewState.OrderViewState viewState) {
                boolean inTaxi = false;
                // A missing state or order counts as not in the taxi, which removes the child.
                Order order = viewState == null ? null : viewState.getOrder();
                if (order != null) {
                    try {
                        Integer status = order.getInteger("status");
                        // getInteger parses the stored value as a number, so 5 stored as text or
                        // as a long both match; an unparseable or empty status gives null, i.e.
                        // not in the taxi.
                        inTaxi = status != null && status == 5;
                    } catch (Model.NoSuchAttributeException e) {
                        e.printStackTrace();
                    }
                }

                // commitNow, so the next state sees the fragment that this one added or removed.
                FragmentManager fm = getChildFragmentManager();
                Fragment f = fm.findFragmentByTag(TAG_IN_TAXI);
                // Repeated states with the same status change nothing, so an existing child is not
                // recreated.
                if (inTaxi && f == null) {
                    fm.beginTransaction().replace(R.id.dashboardTabsContent, new OrderInTaxiFragment(), TAG_IN_TAXI).commitNow();
                } else if (!inTaxi && f != null) {
                    fm.beginTransaction().remove(f).commitNow();
                }
            }
        });
    }
}
