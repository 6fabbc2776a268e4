package com.torvirex.taximan;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProviders;

import com.torvirex.taximan.db.data.models.Order;
import com.torvirex.taximan.lib.db.Database;
import com.torvirex.taximan.lib.db.QueryCriteria;
import com.torvirex.taximan.lib.viewmodel.ViewModelProvider;
import com.torvirex.taximan.orderui.OrderInTaxiFragment;

import java.io.File;
import java.io.IOException;

/**
 * Standard mode: the client is in the taxi (status 5). The order named by the orderId extra goes
 * to this activity's own dashboard view model, which OrderInTaxiFragment shows.
 */
public class OrderInTaxiActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the base class styles this title.
        setTitle(R.string.scr_title_order_in_taxi);
        super.onCreate(savedInstanceState);

        showOrder(getIntent().getStringExtra("orderId"));

        // After a recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(android.R.id.content, new OrderInTaxiFragment())
                    .commit();
        }
    }

    /**
     * Started SINGLE_TOP, so a later order arrives here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showOrder(intent.getStringExtra("orderId"));
    }

    private void showOrder(final String orderId) {
        final DashboardActivity.ViewModel vm = ViewModelProviders.of(this, ViewModelProvider.Factory.newFromActivity(this)).get(DashboardActivity.ViewModel.class);
        Application.getInstance().getSTPExecutor().execute(new java.lang.Runnable() {
            @Override
            public void run() {
                try {
                    Order order = Application.getInstance().getDatabase().find(Order.class, new QueryCriteria().add("remote_id", orderId));
                    if (order != null) {
                        vm.viewState.postValue(new DashboardActivity.ViewState.Dashboard(order));
                    }
                } catch (Database.Exception | IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Creates a temporary file in files/images/, keeps its path in the activity's
     * ViewModel.tmpImagePath and asks the camera to write the photo there. The fragment gets the
     * result with request code 1001.
     */
    public static void dispatchTakePictureIntent(String name, Fragment fragment) {
        FragmentActivity activity = fragment.requireActivity();
        File dir = new File(activity.getFilesDir(), "images");
        dir.mkdirs();
        File image;
        try {
            image = File.createTempFile(name, ".jpg", dir);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        ViewModel vm = ViewModelProviders.of(activity, ViewModelProvider.Factory.newFromActivity(activity)).get(ViewModel.class);
        vm.tmpImagePath.setValue(image.getAbsolutePath());

        Uri uri = FileProvider.getUriForFile(activity, BuildConfig.FILE_PROVIDER_AUTHORITY, image);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        fragment.startActivityForResult(intent, 1001);
    }

    /**
     * State of the in-taxi screen, kept across its recreation.
     */
    public static class ViewModel extends androidx.lifecycle.ViewModel {
        public final MutableLiveData<String> tmpImagePath = new MutableLiveData<>();
        public final MutableLiveData<String> receiptImagePath = new MutableLiveData<>();
        public final MutableLiveData<Float> price = new MutableLiveData<>();
        public final MutableLiveData<String> priceString = new MutableLiveData<>();
        public final MutableLiveData<String> paymentStatus = new MutableLiveData<>();
        public final MutableLiveData<Boolean> hasVoucher = new MutableLiveData<>();
        public final MutableLiveData<String> phone = new MutableLiveData<>();

        /**
         * Forgets the finished order's price, receipt and payment details. Main thread only.
         */
        public void clearState() {
            tmpImagePath.setValue(null);
            receiptImagePath.setValue(null);
            price.setValue(null);
            priceString.setValue(null);
            paymentStatus.setValue(null);
            hasVoucher.setValue(false);
        }
    }
}
