/*
 * Shows the offer summary of extended mode, hiding the arrival time line and filling in the order
 * number and both addresses. The summary is refilled on each change of the activity's shared view
 * state.
 */
package com.torvirex.taximan.orderui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.torvirex.taximan.DashboardActivity;
import com.torvirex.taximan.OrderScreenActivity;
import com.torvirex.taximan.R;
import com.torvirex.taximan.db.data.models.Order;
import com.torvirex.taximan.lib.db.Model;
import com.torvirex.taximan.lib.viewmodel.ViewModelProvider;

/**
 * The offer screen of extended mode: number and addresses of the view state's order.
 */
public class OrderInitialFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.order_summary, container, false);
        // Hidden on this screen only; the shared order_summary layout carries this view for other
        // screens.
        root.findViewById(R.id.summaryMinutesToArrive).setVisibility(View.GONE);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentActivity activity = requireActivity();
        // The same activity-scoped model the dashboard's other fragments use, so all of them show
        // one order.
        DashboardActivity.ViewModel vm = ViewModelProviders.of(activity, ViewModelProvider.Factory.newFromActivity(activity)).get(DashboardActivity.ViewModel.class);

        ((TextView) view.findViewById(R.id.summaryTitle)).setText(R.string.scr_title_order_initial);

        vm.viewState.observe(getViewLifecycleOwner(), new Observer<DashboardActivity.ViewState.OrderViewState>() {
            @Override
            public void onChanged(DashboardActivity.ViewState.OrderViewState viewState) {
                Order order = viewState == null ? null : viewState.getOrder();
                // Without an order the view keeps whatever it showed last instead of being
                // cleared.
                if (order == null) return;
                try {
                    // getLong returns null when remote_id is empty or not a number, and that null
                    // is passed on as is.
                    OrderScreenActivity.showSummary(view, order.getLong("remote_id"),
                            order.getString("from_address"), order.getString("to_address"));
                } catch (Model.NoSuchAttributeException e) {
                    // Thrown only if the Order schema lacks one of these attributes; the summary
                    // then keeps its previous text.
                    e.printStackTrace();
                }
            }
        });
    }
}
