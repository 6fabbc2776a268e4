package com.torvirex.taximan;

import androidx.lifecycle.MutableLiveData;

/**
 * Standard mode: the driver has taken the order and drives to the client (status 3).
 */
public class OrderInRequestActivity extends OrderScreenActivity {
    @Override
    protected int getTitleRes() {
        return R.string.scr_title_order_in_request;
    }

    /**
     * Order texts shown by the order screens; extended by OrderInTaxiFragmentRef.ViewModel.
     */
    public static class ViewModel extends androidx.lifecycle.ViewModel {
        public final MutableLiveData<String> fromAddress = new MutableLiveData<>();
        public final MutableLiveData<String> toAddress = new MutableLiveData<>();
        public final MutableLiveData<String> orderId = new MutableLiveData<>();
    }
}
