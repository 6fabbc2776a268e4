/*
 * Drives the main screen of the order-handling app. It checks the LoggedIn preference, then builds
 * either an extended tab layout or a classic layout with a two-page available/busy pager, and
 * keeps the online state in step with the committed Session's login_status by sending changes to
 * /user/status through DbCommitTask. Background threads and the shared executor register observers
 * on the Session and on the session_id Setting; their callbacks reopen order screens, post
 * view-controller messages to the ViewModel's looper thread, or log out through LogoutTask when no
 * session or a zero session_id is found. The ViewModel turns those messages into viewState posts,
 * which the activity observes to start order activities or swap fragments. Receivers and observers
 * are paired with lifecycle calls: heartbeat and update receivers with onResume/onPause, session
 * tracking with onStart/onStop, and the remaining observers are removed in onDestroy.
 */
package com.torvirex.taximan;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.MotionEventCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.torvirex.taximan.db.data.models.Order;
import com.torvirex.taximan.db.data.models.Session;
import com.torvirex.taximan.db.data.models.Setting;
import com.torvirex.taximan.lib.arch.lifecycle.MemoObserver;
import com.torvirex.taximan.lib.db.Database;
import com.torvirex.taximan.lib.db.Model;
import com.torvirex.taximan.lib.db.QueryCriteria;
import com.torvirex.taximan.lib.viewmodel.ViewModelProvider;
import com.torvirex.taximan.orderui.AdDisplayActivity;
import com.torvirex.taximan.orderui.DashboardTabsFragment;
import com.torvirex.taximan.orderui.OrderInitialFragment;
import com.torvirex.taximan.orderui.SettingsNewActivity;
import com.torvirex.taximan.plot.PlotActivity;
import com.torvirex.taximan.regionui.RegionPickFragment;
import com.torvirex.taximan.transport.dbsync.DbCommitTask;
import com.torvirex.taximan.util.LinkedBlockingSetQueue;
import com.torvirex.taximan.util.MutableStackLiveData;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.squareup.picasso.Picasso;

import ext.TypefaceSpan;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.TimeZone;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardActivity
        extends BaseAppCompatActivity {
    /**
     * Request code for launching AppUpdateDialog from mUpdateRequiredReceiver; onActivityResult
     * runs the APK install check only when this code comes back.
     */
    private static final int RQCODE_APPUPDATE = 1;
    // When requested, this adapter returns an ArrayListFragment for the given page.
    MyAdapter mAdapter;
    ViewPager mPager;
    /**
     * The constructor fills this with 0 -> "1" and 1 -> "2". That is the same pairing of pager
     * position to login_status that onPageSelected applies when it commits a status.
     */
    HashMap<Integer, String> mOnlineStatusMap = new HashMap<>();
    public static final String TAG = DashboardActivity.class.getSimpleName();

    public DashboardActivity() {
        mOnlineStatusMap.put(0, "1");
        mOnlineStatusMap.put(1, "2");
    }

    private String[] mDrawerItemTitles;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private Observer mActionBarOnOffSwitchObserver;
    private CompoundButton.OnCheckedChangeListener mBtnOnOffOnCheckedChangeListener;
    private BroadcastReceiver mHeartbeatReceiver, mUpdateRequiredReceiver;
    private BroadcastReceiver mLostHeartbeatReceiver;
    private BroadcastReceiver mNewOrderBroadcastReceiver;
    private Observer mRestoreOrderStateObserver;
    private Observer mLoginStatusPagerObserver;
    /**
     * Kept as a field so onDestroy can detach mSessionIdObserver from the same Setting instance it
     * was added to.
     */
    private Setting mSessionIdSetting;
    private Observer mSessionIdObserver;
    private ViewPager.OnPageChangeListener mOnPageChngListener;
    private BroadcastReceiver mLocationUpdateReceiver;
    private LocationRequest mLocationRequest = null;
    private LocalBroadcastManager mLBM;
    private AlertDialog mDlgLocUpdates;
    private GoogleMap mMap;
    private Marker mMarker;
    private static final float sTargetMapZoomLevel = 15f;
    private float mCurrentMapZoomLevel = -1;
    private boolean mZoomMode = false;
    private boolean mConfigChange = false;
    private Observer mSessionObserver;
    /**
     * Receives each back press from onBackPressed before the fragment back stack is popped.
     */
    private com.torvirex.taximan.plot.Delegate mPlotFragmentDelegate = new com.torvirex.taximan.plot.Delegate(this);
    private LinkedHashMap<Long, Observer> mOrderObserverMap = new LinkedHashMap<>();
    private BroadcastReceiver mNewOrderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Long ioid = Long.valueOf(intent.getStringExtra("orderId"));
            Intent nextActivityIntent = new Intent(Application.getInstance(), OrderInitialActivity.class);
            nextActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            nextActivityIntent.putExtra("orderId", ioid.toString());
            nextActivityIntent.putExtra("fromAddress", intent.getStringExtra("fromAddress"));
            nextActivityIntent.putExtra("toAddress", intent.getStringExtra("toAddress"));
            nextActivityIntent.putExtra("fromLat", intent.getStringExtra("fromLat"));
            nextActivityIntent.putExtra("fromLon", intent.getStringExtra("fromLon"));
            nextActivityIntent.putExtra("toLat", intent.getStringExtra("toLat"));
            nextActivityIntent.putExtra("toLon", intent.getStringExtra("toLon"));
            startActivity(nextActivityIntent);
        }
    };

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the three session observers and the session_id observer added in onCreate and
        // onCreateOptionsMenu. The work runs on the shared executor, and an IllegalStateException
        // thrown there is swallowed so it cannot fail teardown.
        Application.getInstance().getSTPExecutor().execute(
                new Runnable() {
                    public void run() {
                        try {
                            Session sess = Application.getInstance().getSession();
                            if (sess != null) {
                                sess.getCommittedObservable().deleteObserver(mRestoreOrderStateObserver);
                                sess.getCommittedObservable().deleteObserver(mActionBarOnOffSwitchObserver);
                                sess.getCommittedObservable().deleteObserver(mLoginStatusPagerObserver);
                            }
                            // mSessionIdSetting stays null when onCreate's registration thread
                            // returned early for a logged-out user, hence the guard.
                            if (mSessionIdSetting != null) mSessionIdSetting.getCommittedObservable().deleteObserver(mSessionIdObserver);
                        } catch (IllegalStateException e) {

                        }
                    }
                }
        );
    }

    /**
     * Downloads an image from the URL in params[0] on a worker thread. On the main thread it puts
     * the result into the user_photo view, but only if no exception occurred. A null drawable from
     * createFromStream still counts as success.
     */
    class SetUserPhotoTask extends AsyncTask<String, Void, Boolean> {
        protected Drawable thumb_d;

        @Override
        protected Boolean doInBackground(String... params) {
            boolean success = false;
            try {
                InputStream content = new URL(params[0]).openStream();
                thumb_d = Drawable.createFromStream(content, "src");

                success = true;
            } catch (MalformedURLException e) {

                e.printStackTrace();
            } catch (IOException e) {

                e.printStackTrace();
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (result) {
                ImageView ivUsrPhoto = findViewById(R.id.user_photo);
                ivUsrPhoto.setImageDrawable(thumb_d);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Mark that the activity is being recreated
        savedInstanceState.putBoolean("configChange", true);

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy state
        super.onRestoreInstanceState(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences(getPackageName() + "_prefs", MODE_PRIVATE);
        boolean loggedIn = prefs.getBoolean("LoggedIn", false);
        // For a logged-out user the saved flag is not read back, and mConfigChange keeps its
        // default of false.
        if (!loggedIn) {
            // Must login first
            return;
        }

        if (savedInstanceState.containsKey("configChange")) {
            mConfigChange = savedInstanceState.getBoolean("configChange");
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each receiver is unregistered in its own try block. Below API 26, onResume never
        // registered them and unregisterReceiver throws IllegalArgumentException, and one failure
        // must not skip the remaining calls.
        try {
            unregisterReceiver(mHeartbeatReceiver);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        try {
            unregisterReceiver(mLostHeartbeatReceiver);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        try {
            unregisterReceiver(mUpdateRequiredReceiver);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        try {
            unregisterReceiver(mLocationUpdateReceiver);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // ViewModelProviders returns the single instance stored for this activity, so this pause
        // reaches the same view model that onResume and dispatchTouchEvent report interaction to.
        ViewModel viewModel = ViewModelProviders.of(this, ViewModelProvider.Factory.newFromActivity(this)).get(ViewModel.class);
        viewModel.onPause();
    }

    /**
     * Left empty. User activity is reported to the view model from dispatchTouchEvent and onResume
     * instead.
     */
    @Override
    public void onUserInteraction() {
    }

    @Override
    public void onBackPressed() {
        if (mMap != null) {
            if (mZoomMode) {
                FusedLastLocHelper loc = new FusedLastLocHelper(this, new FusedLastLocHelper.LocationCallbacks<Location>() {
                    @Override
                    public void onResult(Location... location) {
                        if (location[0] != null) {
                            LatLng lastKnownLocation = new LatLng(location[0].getLatitude(), location[0].getLongitude());
                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(lastKnownLocation, sTargetMapZoomLevel));  // Zoom to lastKnownLocation
                            if (location[0].hasBearing()) {
                                float bearing = location[0].getBearing();
                                mMap.moveCamera(CameraUpdateFactory.newCameraPosition(
                                        new CameraPosition.Builder()
                                                .target(mMap.getCameraPosition().target)
                                                .zoom(mMap.getCameraPosition().zoom)
                                                .bearing(bearing)
                                                .build()
                                ));
                            }
                        }
                    }
                });
            }
        }
        // The plot delegate sees the back press first, then one fragment back-stack entry is
        // popped. super.onBackPressed() is not called, so this method itself never finishes the
        // activity.
        mPlotFragmentDelegate.onBackPressed();

        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume: it re-registers the currentSession observer and starts a check for
        // a missing session.
        setupOrderStateHandlers();

        Application.getInstance().resync();

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(Application.getInstance());
        // Removes the notification posted with id 3, if it is still showing.
        notificationManager.cancel(3);

        SharedPreferences prefs = getSharedPreferences(getPackageName() + "_prefs", MODE_PRIVATE);

        boolean loggedIn = prefs.getBoolean("LoggedIn", false);
        // InService defaults to true, so only an explicit false, as LogoutTask writes, stops the
        // rest of onResume.
        boolean inService = prefs.getBoolean("InService", true);

        // The mock-location flag is refreshed before the login and service checks, so it stays
        // current even when the method returns early below.
        if (Application.getInstance().isMockLocationEnabled()) {
            Application.getInstance().getMockLocationEnabledLiveData().setValue(true);
        } else {
            Application.getInstance().getMockLocationEnabledLiveData().setValue(false);
        }

        if (!loggedIn || !inService) {
            return;
        }

        ViewModel viewModel = ViewModelProviders.of(this, ViewModelProvider.Factory.newFromActivity(this)).get(ViewModel.class);

        viewModel.onUserInteraction();

        // GPS and networking checks run on the executor. postValue hands each result to the main
        // thread, where onCreate's observers open the location settings or show a toast. Only true
        // is ever posted here, so these flags are never reset from this method.
        Application.getInstance().getSTPExecutor().execute(
                new Runnable() {
                    @Override
                    public void run() {
                        if (Application.getInstance().isGPSDisabled()) {
                            viewModel.getGPSDisabled().postValue(true);
                        }
                        if (!Application.getInstance().isNetworkingEnabled()) {
                            viewModel
                                    .getNetworkingDisabled()
                                    .postValue(true);
                        }
                    }
                }
        );

        String id = prefs.getString("id", "");
        String username = prefs.getString("name", "");

        TextView fldUserName = findViewById(R.id.username);
        if (fldUserName != null) {
            fldUserName.setText(username);
        }

        TextView txtVehicleId = findViewById(R.id.txtVehicleId);
        if (txtVehicleId != null) {
            // Shows the vehicle_id label, a colon and the carNumber preference; the text after the
            // colon is empty when carNumber is missing.
            txtVehicleId.setText(getResources().getString(R.string.vehicle_id) + ": " + prefs.getString("carNumber", ""));
        }

        // The three-argument registerReceiver with RECEIVER_NOT_EXPORTED is used from API 26 on.
        // On older devices these receivers stay unregistered, and onPause tolerates that.
        if (loggedIn && Build.VERSION.SDK_INT >= 26) {
            IntentFilter filterHeartbeat = new IntentFilter("com.torvirex.taximan.intent.Heartbeat");
            registerReceiver(mHeartbeatReceiver, filterHeartbeat, Context.RECEIVER_NOT_EXPORTED);
            IntentFilter filterLostHeartbeat = new IntentFilter("com.torvirex.taximan.intent.LostHeartbeat");
            registerReceiver(mLostHeartbeatReceiver, filterLostHeartbeat, Context.RECEIVER_NOT_EXPORTED);
            IntentFilter filterLocUpdate = new IntentFilter("com.torvirex.taximan.intent.LocationUpdate");
            registerReceiver(mLocationUpdateReceiver, filterLocUpdate, Context.RECEIVER_NOT_EXPORTED);
        }

        if (Build.VERSION.SDK_INT >= 26) {
            // mUpdateRequiredReceiver opens the update dialog, whose result onActivityResult
            // handles. It needs the same API level as the receivers above.
            IntentFilter f0 = new IntentFilter("com.torvirex.taximan.intent.UpdateRequired");
            registerReceiver(mUpdateRequiredReceiver, f0, Context.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * Makes currentSession drive the foreground services and starts a background check that logs
     * the user out when the database holds no session.
     */
    private void setupOrderStateHandlers() {
        ViewModel viewModel = ViewModelProviders.of(this, ViewModelProvider.Factory.newFromActivity(this)).get(ViewModel.class);

        // The observer of the previous resume goes, so each session change is handled once.
        viewModel.currentSession.removeObservers(this);
        viewModel.currentSession.observe(this, new androidx.lifecycle.Observer<Session>() {
            @Override
            public void onChanged(Session session) {
                if (session != null) {
                    Integer ls;
                    ls = session.getInteger("login_status");
                    if (ls != null && ls != 4) {
                        Application.getInstance().startForegroundServices();
                    } else {
                        Application.getInstance().stopLocationUpdates();
                    }
                } else {
                    Application.getInstance().stopLocationUpdates();
                }
            }
        });

        // The session lookup runs on its own thread while holding the database lock. The finally
        // block releases the lock on every path, including the early return when a session exists.
        Thread thLogoutWithoutSession = (new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        Database database;

                        try {
                            database = Application.getInstance().getDatabase();
                        } catch (IllegalStateException e) {
                            return;
                        }
                        if (database == null) return;

                        database.acquireLock();
                        try {
                            Session sess = Application.getInstance().getSession();

                            if (sess != null) {
                                return;
                            }

                            JSONObject updateMsg = new JSONObject();
                            try {
                                updateMsg.put("MessageId", "UserLogout");
                                updateMsg.put("IMEI", "");
                                // LogoutTask is created and executed on the main thread via
                                // runOnUiThread. It posts MessageId UserLogout with an empty IMEI
                                // to /user/status.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        new DashboardActivity.LogoutTask(DashboardActivity.this).execute("/user/status", updateMsg.toString());
                                    }
                                });
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                            return;
                        } finally {
                            database.releaseLock();
                        }
                    }
                }
        ));
        thLogoutWithoutSession.start();
    }

    /**
     * Reopens the order screen that matches the stored session. It does nothing in the extended
     * dashboard, where onStart's session tracking and the fragment observers handle orders.
     */
    private void restoreOrderState() {
        if (Application.getInstance().getSettings().getExtendedDashboardFeatures()) return;

        // Runs on its own thread. All database reads happen under the database lock, which finally
        // releases even on the early returns.
        Thread th = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        Database database;

                        try {
                            database = Application.getInstance().getDatabase();
                        } catch (IllegalStateException e) {
                            return;
                        }
                        if (database == null) return;

                        database.acquireLock();
                        try {
                            Session sess = Application.getInstance().getSession();

                            if (sess != null) {
                                // Nothing happens unless the session has in_order set to 1 and an
                                // order_id. When a session exists, the method always returns
                                // before the logout below, so logout is reached only when there is
                                // no session.
                                if (!sess.has("in_order")) {
                                    return;
                                }
                                Integer in_order = sess.getInteger("in_order");
                                if (in_order == 1) {
                                    if (!sess.has("order_id")) {
                                        return;
                                    }

                                    // The order is matched by remote_id against the session's
                                    // order_id string; no matching order means no screen is
                                    // opened.
                                    Order order = database.find(Order.class, new QueryCriteria().add("remote_id", sess.getString("order_id")));
                                    if (order != null) {
                                        Integer nextStatus = order.getInteger("status");
                                        Integer desiredDriver, reg_id;
                                        Integer seconds_arrive, minutes_arrive;
                                        desiredDriver = order.getInteger("driver");

                                        reg_id = order.getInteger("remote_id");
                                        seconds_arrive = order.getInteger("seconds_arrive");
                                        minutes_arrive = order.getInteger("minutes_arrive");
                                        String fromLat = order.getString("from_lat");
                                        String toLat = order.getString("to_lat");
                                        String fromLon = order.getString("from_lon");
                                        String toLon = order.getString("to_lon");
                                        String fromAddress = order.getString("from_address");
                                        String toAddress = order.getString("to_address");

                                        switch (nextStatus) {
                                            case 12:
                                                Intent nextActivityIntent = new Intent(DashboardActivity.this, OrderInitialActivity.class);
                                                break;
                                            case 3:
                                                // Then simply start OrderInRequestActivity
                                                nextActivityIntent = new Intent(DashboardActivity.this, OrderInRequestActivity.class);
                                                // SINGLE_TOP reuses the target activity if it is
                                                // already on top instead of stacking a second copy.
                                                nextActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                nextActivityIntent.putExtra("fromAddress", fromAddress);
                                                nextActivityIntent.putExtra("toAddress", toAddress);
                                                nextActivityIntent.putExtra("orderId", "" + reg_id);
                                                nextActivityIntent.putExtra("fromLat", fromLat);
                                                nextActivityIntent.putExtra("fromLon", fromLon);
                                                nextActivityIntent.putExtra("toLat", toLat);
                                                nextActivityIntent.putExtra("toLon", toLon);
                                                // Status 3 passes minutes_arrive unchanged, while
                                                // statuses 4 and 5 derive minutes from
                                                // seconds_arrive.
                                                nextActivityIntent.putExtra("MinutesToArrive", "" + minutes_arrive);
                                                Intent timerIntent = new Intent(DashboardActivity.this, InRequestTimerService.class);
                                                startActivity(nextActivityIntent);
                                                // finish() is deferred until
                                                // getOnPostResumeObservable notifies its observers,
                                                // instead of being called from this background
                                                // thread.
                                                getOnPostResumeObservable().addObserver(new Observer() {
                                                    @Override
                                                    public void update(Observable obs, Object o) {
                                                        finish();
                                                    }
                                                });
                                                break;
                                            case 4:
                                                // Then simply start OrderAtAddressActivity
                                                nextActivityIntent = new Intent(DashboardActivity.this, OrderAtAddressActivity.class);
                                                nextActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                nextActivityIntent.putExtra("fromAddress", fromAddress);
                                                nextActivityIntent.putExtra("toAddress", toAddress);
                                                nextActivityIntent.putExtra("orderId", "" + reg_id);
                                                nextActivityIntent.putExtra("fromLat", fromLat);
                                                nextActivityIntent.putExtra("fromLon", fromLon);
                                                nextActivityIntent.putExtra("toLat", toLat);
                                                nextActivityIntent.putExtra("toLon", toLon);
                                                // Integer division truncates: seconds_arrive 150
                                                // gives "2" and 59 gives "0".
                                                nextActivityIntent.putExtra("MinutesToArrive", "" + seconds_arrive / 60);
                                                startActivity(nextActivityIntent);
                                                getOnPostResumeObservable().addObserver(new Observer() {
                                                    @Override
                                                    public void update(Observable obs, Object o) {
                                                        finish();
                                                    }
                                                });
                                                break;
                                            case 5:
                                                // Then simply start OrderInTaxiActivity
                                                nextActivityIntent = new Intent(DashboardActivity.this, OrderInTaxiActivity.class);
                                                nextActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                nextActivityIntent.putExtra("fromAddress", fromAddress);
                                                nextActivityIntent.putExtra("toAddress", toAddress);
                                                nextActivityIntent.putExtra("orderId", "" + reg_id);
                                                nextActivityIntent.putExtra("fromLat", fromLat);
                                                nextActivityIntent.putExtra("fromLon", fromLon);
                                                nextActivityIntent.putExtra("toLat", toLat);
                                                nextActivityIntent.putExtra("toLon", toLon);
                                                nextActivityIntent.putExtra("toLon2", toLon);
                                                nextActivityIntent.putExtra("MinutesToArrive", "" + seconds_arrive / 60);
                                                startActivity(nextActivityIntent);
                                                getOnPostResumeObservable().addObserver(new Observer() {
                                                    @Override
                                                    public void update(Observable obs, Object o) {
                                                        finish();
                                                    }
                                                });
                                                break;
                                        }
                                    }
                                }
                                return;
                            }

                            // Reached only when no session exists. The user is then logged out on
                            // the server with the same UserLogout message that
                            // setupOrderStateHandlers sends.
                            JSONObject updateMsg = new JSONObject();
                            try {
                                updateMsg.put("MessageId", "UserLogout");
                                updateMsg.put("IMEI", "");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        new DashboardActivity.LogoutTask(DashboardActivity.this).execute("/user/status", updateMsg.toString());
                                    }
                                });
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } catch (Model.NoSuchAttributeException e) {
                            e.printStackTrace();
                        } catch (Database.Exception e) {
                            e.printStackTrace();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                            return;
                        } finally {
                            database.releaseLock();
                        }
                    }
                }
        );
        th.start();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // An ACTION_DOWN anywhere in the window counts as user interaction for the view model.
        // Exceptions thrown while dispatching are printed, and the event is then reported as not
        // handled (false).
        int eventaction = event.getAction();

        switch (eventaction) {
            case MotionEvent.ACTION_DOWN:
                ViewModel viewModel = ViewModelProviders.of(this, ViewModelProvider.Factory.newFromActivity(this)).get(ViewModel.class);

                viewModel.onUserInteraction();
                break;
        }

        boolean retValue = false;
        try {
            retValue = super.dispatchTouchEvent(event);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return retValue;
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only touches that no child view consumed arrive here. The five listed actions are logged
        // and consumed; all others get the default handling.
        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_DOWN:
                Log.d(TAG, "Action was DOWN");
                return true;
            case MotionEvent.ACTION_MOVE:
                Log.d(TAG, "Action was MOVE");
                return true;
            case MotionEvent.ACTION_UP:
                Log.d(TAG, "Action was UP");
                return true;
            case MotionEvent.ACTION_CANCEL:
                Log.d(TAG, "Action was CANCEL");
                return true;
            case MotionEvent.ACTION_OUTSIDE:
                Log.d(TAG, "Movement occurred outside bounds " +
                        "of current screen element");
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public void onStart() {
        Application app = Application.getInstance();
        super.onStart();
        // In the classic dashboard only the active context is set. The extended dashboard starts
        // session tracking that turns session commits into view-controller messages for the view
        // model's handler thread.
        if (!app.getSettings().getExtendedDashboardFeatures()) {
            // The Application itself, not this activity, becomes the active context.
            app.setActiveContext(app);
        } else {
            ViewModel viewModel = ViewModelProviders.of(this, ViewModelProvider.Factory.newFromActivity(this)).get(ViewModel.class);

            try {
                // getDatabase() is called before scheduling, so an IllegalStateException from it
                // is caught below and session tracking is skipped.
                Database database = app.getDatabase();

                app.getSTPExecutor().execute(
                        new Runnable() {
                            // State of one tracking registration, touched by the initial call and
                            // by observer callbacks. mActiveOrders holds the orders already pushed
                            // to the handler thread and relies on Order's equals and hashCode to
                            // detect duplicates.
                            private Long mCurrentOrderId = 0L;
                            private LinkedHashSet<Order> mActiveOrders = new LinkedHashSet<>();

                            // Reconciles the orders named by the session (order_id plus the
                            // comma-separated queue) with mActiveOrders. New orders are offered to
                            // the pending queue and sent as push messages (what 1); orders no
                            // longer named are sent as pop messages (what -1). Example: active {A,
                            // B}, session order_id A and an empty queue keeps A and sends -1 for
                            // B.
                            void commonLogic(Session sCommitted, Session sBefore) throws Model.NoSuchAttributeException, Database.Exception {
                                if (sCommitted == null) return;
                                // Commits with no change are ignored. The initial call from run()
                                // passes null as sBefore.
                                if (sCommitted.equals(sBefore)) return;
                                // postValue feeds currentSession, which setupOrderStateHandlers
                                // observes on the main thread to start or stop services.
                                viewModel.currentSession.postValue(sCommitted);
                                mCurrentOrderId = sCommitted.getLong("order_id");
                                Order order = database.find(Order.class, new QueryCriteria().add("remote_id", mCurrentOrderId));
                                LinkedList<Order> currentOrders = new LinkedList<>();
                                if (order != null) {
                                    currentOrders.add(order);
                                    if (!mActiveOrders.contains(order)) {
                                        mActiveOrders.add(order);
                                        viewModel.getPendingOrdQueue().offer(order);
                                        // getHandler() blocks until the handler thread has created
                                        // its Handler, so the first order can wait here briefly.
                                        Handler h = viewModel.getHandlerThread().getHandler();
                                        Message m = h.obtainMessage();
                                        // Each message takes a fresh id from nextId(). The id is
                                        // passed both to obtainFor and as arg1, which
                                        // handleMessage compares against the controller on top.
                                        int id = viewModel.nextId();
                                        m.obj = OrderViewController.obtainFor(order, h, id);
                                        m.what = 1;
                                        m.arg1 = id;
                                        h.sendMessage(m);
                                    }
                                }
                                // queue holds remote ids separated by commas. A null or the
                                // literal text "null" means no queue, and empty entries are
                                // skipped. Example: "12,,15" looks up orders 12 and 15. Each
                                // non-empty entry must parse as a long.
                                String queue = sCommitted.getString("queue");
                                if (null != queue && !queue.equals("null")) {
                                    String[] orderIds = queue.split(",");
                                    for (String orderId : orderIds) {
                                        if (orderId != null && !orderId.isEmpty()) {
                                            Order o = database.find(Order.class, new QueryCriteria().add("remote_id", Long.parseLong(orderId)));
                                            if (o != null) {
                                                currentOrders.add(o);
                                                if (!mActiveOrders.contains(o)) {
                                                    mActiveOrders.add(o);
                                                    viewModel.getPendingOrdQueue().offer(o);
                                                    Handler h = viewModel.getHandlerThread().getHandler();
                                                    Message m = h.obtainMessage();
                                                    int id = viewModel.nextId();
                                                    m.obj = OrderViewController.obtainFor(o, h, id);
                                                    m.what = 1;
                                                    m.arg1 = id;
                                                    h.sendMessage(m);
                                                }
                                            }
                                        }
                                    }
                                }
                                // Removal goes through the iterator, so mActiveOrders can shrink
                                // while it is being walked.
                                Iterator<Order> it = mActiveOrders.iterator();
                                while (it.hasNext()) {
                                    Order o = it.next();
                                    if (!currentOrders.contains(o)) {
                                        it.remove();
                                        Handler h = viewModel.getHandlerThread().getHandler();
                                        Message m = h.obtainMessage();
                                        int id = viewModel.nextId();
                                        m.obj = OrderViewController.obtainFor(o, h, id);
                                        m.what = -1;
                                        m.arg1 = id;
                                        h.sendMessage(m);
                                    }
                                }
                                // When no order is named at all, a single message with code
                                // 1000000 clears the whole view-controller deque.
                                if (currentOrders.size() == 0) {
                                    Handler h = viewModel.getHandlerThread().getHandler();
                                    Message m = h.obtainMessage();
                                    m.what = 1000000;
                                    h.sendMessage(m);
                                }
                            }

                            @Override
                            public void run() {
                                mSessionObserver = new Observer() {
                                    @Override
                                    public void update(Observable o, Object arg) {
                                        // The committed observable passes a Model array: index 0
                                        // is the committed session and index 1 the session before
                                        // the commit. Exceptions from commonLogic are ignored
                                        // here.
                                        Model[] ss = (Model[]) arg;
                                        Session sCommitted = (Session) ss[0];
                                        Session sBefore = (Session) ss[1];
                                        try {
                                            commonLogic(sCommitted, sBefore);
                                        } catch (Model.NoSuchAttributeException | Database.Exception e) {
                                            // Ignore
                                        }
                                    }
                                };
                                Session session = app.getSession();
                                if (session != null) {
                                    // The observer is registered before the initial commonLogic
                                    // call, so a commit made after registration is still seen.
                                    // onStop removes it again.
                                    session.getCommittedObservable().addObserver(mSessionObserver);

                                    try {
                                        commonLogic(session, null);
                                    } catch (Model.NoSuchAttributeException | Database.Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                );
            } catch (IllegalStateException e) {

            }
        }

        SharedPreferences prefs = getSharedPreferences(getPackageName() + "_prefs", MODE_PRIVATE);
        boolean loggedIn = prefs.getBoolean("LoggedIn", false);
        if (!loggedIn) {
            // Must login first
            return;
        }

        // The heartbeat alarm is set on every start, but only for a logged-in user; LogoutTask
        // removes it.
        Application.getInstance().setFCMHbAlarm();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences(getPackageName() + "_prefs", MODE_PRIVATE);
        boolean loggedIn = prefs.getBoolean("LoggedIn", false);
        if (!loggedIn) {
            // Must login first
            return;
        }

        // mDrawerToggle exists only once onCreate has reached the drawer setup, which never
        // happens for a logged-out user. syncState aligns the drawer indicator with the restored
        // drawer state.
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Day/night mode is applied before the superclass handles the new configuration.
        Application.getInstance().applyDayNight();
        super.onConfigurationChanged(newConfig);
        // call ActionBarDrawerToggle.onConfigurationChanged() to handle it
        // so that it can reset itself when configuration changes
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /*
     * The action bar home/up action should open or close the drawer.
     * ActionBarDrawerToggle will take care of this.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        PlotActivity.ViewModel vm = ViewModelProviders.of(this, ViewModelProvider.Factory.newFromActivity(this)).get(PlotActivity.ViewModel.class);
        // While the PlotActivity view model held by this activity is in DETAILS state, every
        // options item is left unhandled.
        if (vm.getTransientState().getValue() == PlotActivity.ViewModel.State.DETAILS) return false;
        // Home acts as Up while fragments are on the back stack. Otherwise the drawer toggle
        // handles it and opens or closes the drawer.
        if (item.getItemId() == android.R.id.home && getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            return true;
        }
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent i) {
        super.onActivityResult(requestCode, resultCode, i);
        // Runs for any result code from the update dialog. The downloaded taximan.apk in the files
        // directory is checked and, if it passes, handed to the installer.
        if (requestCode == DashboardActivity.RQCODE_APPUPDATE) {
            File appUpdateFile = new File(getFilesDir(), "taximan.apk");
            // setReadable(true, false) grants read access to everyone, not only the owner.
            appUpdateFile.setReadable(true, false);

            PackageManager pm = getPackageManager();
            // getPackageArchiveInfo returns null for a missing or unparsable file. Dereferencing
            // archiveInfo below then throws NullPointerException, which the catch prints, and no
            // install is offered.
            PackageInfo archiveInfo = pm.getPackageArchiveInfo(appUpdateFile.getAbsolutePath(), 0);

            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                if (!getPackageName().equals(archiveInfo.packageName)) {
                    // Rejected: only an update of this very package is installed, so that the platform checks it against the installed signature
                    Toast.makeText(this, "Not updating to a package other than the current one: " + archiveInfo.packageName, Toast.LENGTH_LONG).show();
                } else if (pInfo.versionCode < archiveInfo.versionCode) {
                    // new APK for installation available
                    Intent askIntent = new Intent(Intent.ACTION_VIEW);
                    // Example: installed versionCode 41 with an archive of 42 opens the installer;
                    // an archive of 41 or lower shows the older-version toast. The file is exposed
                    // through the FileProvider authority from BuildConfig with a temporary read
                    // grant.
                    askIntent.setDataAndType(androidx.core.content.FileProvider.getUriForFile(this, BuildConfig.FILE_PROVIDER_AUTHORITY, appUpdateFile), "application/vnd.android.package-archive");
                    askIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(askIntent);
                } else {
                    // Rejected: A request to install an older version has been rejected
                    Toast.makeText(this, "Not updating to an older-than-current version: VersionCode : " + archiveInfo.versionCode + ", VersionName : " + archiveInfo.versionName, Toast.LENGTH_LONG).show();
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The activity finishes after the next post-resume notification whatever the check
            // decided.
            this.getOnPostResumeObservable().addObserver(new Observer() {
                @Override
                public void update(Observable obs, Object o) {
                    try {
                        finish();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Registered in onCreate, because registerForActivityResult has to be called before the
     * activity is started.
     */
    private ActivityResultLauncher<String> requestPermissionLauncher;

    private void askNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                    showRationaleDialog();
                } else {
                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                }
            }
        }
    }

    private void showRationaleDialog() {
        new MaterialAlertDialogBuilder(this)
                .setTitle("Notification Permission Needed")
                .setMessage("This app needs notification permission to send you important updates. Please grant the permission to receive notifications.")
                .setPositiveButton("Grant", (dialog, which) -> requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS))
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Wires the view-model observers and starts background registration of the session_id and
        // order observers. A logged-out user is sent to LoginActivity; otherwise the extended or
        // classic layout, drawer, pager, receivers and dialogs are built.
        super.onCreate(savedInstanceState);

        mLBM = LocalBroadcastManager.getInstance(Application.getInstance());

        ViewModel viewModel = ViewModelProviders.of(this, ViewModelProvider.Factory.newFromActivity(this)).get(ViewModel.class);

        viewModel.viewState.observe(this, new androidx.lifecycle.Observer<ViewState>() {
            @Override
            public void onChanged(ViewState viewState) {
                // Classic dashboard only: a posted InitialOrder view state starts the activity
                // that matches its order status. Missing attributes keep their defaults, so status
                // -1 opens nothing and unread coordinates stay as empty strings.
                if (Application.getInstance().getSettings().getExtendedDashboardFeatures()) {
                    return;
                }

                // Only InitialOrder states are handled here. The initial Dashboard state and any
                // later Dashboard states are ignored.
                if (viewState instanceof ViewState.InitialOrder) {
                    Order order = ((ViewState.OrderViewState) viewState).getOrder();
                    Integer nextStatus = -1;
                    Integer reg_id = -1;
                    try {
                        nextStatus = order.getInteger("status");
                    } catch (Model.NoSuchAttributeException e) {
                        e.printStackTrace();
                    }
                    Integer seconds_arrive = -1, minutes_arrive = -1;
                    String fromLat = "";
                    String toLat = "";
                    String fromLon = "";
                    String toLon = "";
                    String fromAddress = "";
                    String toAddress = "";
                    try {

                        reg_id = order.getInteger("remote_id");
                        seconds_arrive = order.getInteger("seconds_arrive");
                        minutes_arrive = order.getInteger("minutes_arrive");
                        fromLat = order.getString("from_lat");
                        toLat = order.getString("to_lat");
                        fromLon = order.getString("from_lon");
                        toLon = order.getString("to_lon");
                        fromAddress = order.getString("from_address");
                        toAddress = order.getString("to_address");
                    } catch (Model.NoSuchAttributeException e) {
                        // Ignore/none defined yet and/or don't care
                    }
                    Intent nextActivityIntent;
                    // Statuses 12 and 3 send minutes_arrive; statuses 4 and 5 send seconds_arrive
                    // / 60, so 150 seconds becomes "2". A seconds_arrive left at its default of -1
                    // becomes "0".
                    switch (nextStatus) {
                        case 12:
                            // Then simply start OrderInitialActivity
                            nextActivityIntent = new Intent(DashboardActivity.this, OrderInitialActivity.class);
                            nextActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            nextActivityIntent.putExtra("fromAddress", fromAddress);
                            nextActivityIntent.putExtra("toAddress", toAddress);
                            nextActivityIntent.putExtra("orderId", "" + reg_id);
                            nextActivityIntent.putExtra("fromLat", fromLat);
                            nextActivityIntent.putExtra("fromLon", fromLon);
                            nextActivityIntent.putExtra("toLat", toLat);
                            nextActivityIntent.putExtra("toLon", toLon);
                            nextActivityIntent.putExtra("MinutesToArrive", "" + minutes_arrive);
                            startActivity(nextActivityIntent);
                            break;
                        case 3:
                            // Then simply start OrderInRequestActivity
                            nextActivityIntent = new Intent(DashboardActivity.this, OrderInRequestActivity.class);
                            nextActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            nextActivityIntent.putExtra("fromAddress", fromAddress);
                            nextActivityIntent.putExtra("toAddress", toAddress);
                            nextActivityIntent.putExtra("orderId", "" + reg_id);
                            nextActivityIntent.putExtra("fromLat", fromLat);
                            nextActivityIntent.putExtra("fromLon", fromLon);
                            nextActivityIntent.putExtra("toLat", toLat);
                            nextActivityIntent.putExtra("toLon", toLon);
                            nextActivityIntent.putExtra("MinutesToArrive", "" + minutes_arrive);
                            startActivity(nextActivityIntent);
                            break;
                        case 4:
                            nextActivityIntent = new Intent(DashboardActivity.this, OrderAtAddressActivity.class);
                            nextActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            nextActivityIntent.putExtra("fromAddress", fromAddress);
                            nextActivityIntent.putExtra("toAddress", toAddress);
                            nextActivityIntent.putExtra("orderId", "" + reg_id);
                            nextActivityIntent.putExtra("fromLat", fromLat);
                            nextActivityIntent.putExtra("fromLon", fromLon);
                            nextActivityIntent.putExtra("toLat", toLat);
                            nextActivityIntent.putExtra("toLon", toLon);
                            nextActivityIntent.putExtra("MinutesToArrive", "" + seconds_arrive / 60);
                            startActivity(nextActivityIntent);
                            break;
                        case 5:
                            nextActivityIntent = new Intent(DashboardActivity.this, OrderInTaxiActivity.class);
                            nextActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            nextActivityIntent.putExtra("fromAddress", fromAddress);
                            nextActivityIntent.putExtra("toAddress", toAddress);
                            nextActivityIntent.putExtra("orderId", "" + reg_id);
                            nextActivityIntent.putExtra("fromLat", fromLat);
                            nextActivityIntent.putExtra("fromLon", fromLon);
                            nextActivityIntent.putExtra("toLat", toLat);
                            nextActivityIntent.putExtra("toLon", toLon);
                            nextActivityIntent.putExtra("MinutesToArrive", "" + seconds_arrive / 60);
                            startActivity(nextActivityIntent);
                            break;
                    }
                }
            }
        });

        requestPermissionLauncher =
                registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                    // Only a denial produces feedback, as a toast; a granted result is silent.
                    if (!isGranted) {
                        showToast(getResources().getString(R.string.notification_perm_denied_msg));
                    }
                });

        // The notification permission only exists as a runtime permission from API 33 on
        if (Build.VERSION.SDK_INT >= 33) {
            // Launched on every creation. When the permission is already granted, the contract
            // reports true without showing a dialog.
            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        }

        // Each posted value, which onResume only ever posts as true, opens the system location
        // settings and shows a long toast. The value itself is not checked.
        viewModel.getGPSDisabled().observe(this, new androidx.lifecycle.Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                Intent onGPS = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(onGPS);

                Toast.makeText(getBaseContext(), "Taxi Manager: Включете GPS, за да можете да използвате приложението!", Toast.LENGTH_LONG).show();
            }
        });

        // Shows the toast for every value posted from onResume.
        viewModel.getNetworkingDisabled().observe(this, new androidx.lifecycle.Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                Toast.makeText(getBaseContext(), "Taxi Manager: Включете връзката за данни, за да можете да използвате приложението!", Toast.LENGTH_LONG).show();
            }
        });

        new Thread(
                new Runnable() {
                    public void run() {
                        // A pending error_report.json in the files directory is sent from a
                        // separate thread, keeping file and network work off the main thread.
                        File errFile = new File(getFilesDir().getAbsolutePath() + "/error_report.json");
                        if (errFile.exists()) {
                            try {
                                ExceptionReportTask.sendErrorFile(DashboardActivity.this, errFile, 2);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
        ).start();

        // Registers two observers off the main thread: one on session_id that logs out when the
        // stored value becomes 0, and one on the session that restores order screens. onDestroy
        // detaches both.
        Thread th = new Thread(
                new Runnable() {
                    public void run() {
                        try {
                            SharedPreferences prefs = getSharedPreferences(getPackageName() + "_prefs", MODE_PRIVATE);
                            boolean loggedIn = prefs.getBoolean("LoggedIn", false);
                            if (!loggedIn) {
                                // Must login first
                                return;
                            }

                            // findOrInstantiate gives the session_id Setting row, or a new
                            // instance if none matches. It is also kept in mSessionIdSetting for
                            // onDestroy.
                            Setting ssidSetting = mSessionIdSetting = Application.getInstance().getDatabase().findOrInstantiate(Setting.class, new QueryCriteria().add("name", "session_id"));
                            ssidSetting.getCommittedObservable().addObserver(
                                    mSessionIdObserver = new Observer() {
                                        public void update(Observable o, Object arg) {
                                            Model[] ss = (Model[]) arg;
                                            Setting sCommitted = (Setting) ss[0];
                                            Setting sBefore = (Setting) ss[1];
                                            try {
                                                long val = sCommitted.getLong("value");
                                                // A committed session_id of 0 counts as a logout.
                                                // The server is told via LogoutTask, whose success
                                                // clears the login preferences and opens
                                                // LoginActivity.
                                                if (0 == val) {
                                                    // Then simply log-out
                                                    JSONObject updateMsg = new JSONObject();
                                                    try {
                                                        updateMsg.put("MessageId", "UserLogout");
                                                        updateMsg.put("IMEI", "");
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                new DashboardActivity.LogoutTask(DashboardActivity.this).execute("/user/status", updateMsg.toString());
                                                            }
                                                        });
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            } catch (Model.NoSuchAttributeException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                            );
                        } catch (Model.NoSuchAttributeException e) {
                            e.printStackTrace();
                        } catch (Database.Exception e) {
                            e.printStackTrace();
                        }

                        // This part still runs when the session_id setup threw, because those
                        // exceptions are caught above. A missing session registers nothing.
                        Session sess = Application.getInstance().getSession();
                        final Database database = Application.getInstance().getDatabase();
                        if (sess != null) {
                            sess.getCommittedObservable().addObserver(
                                    mRestoreOrderStateObserver = new Observer() {
                                        public void update(Observable o, Object arg) {
                                            Model[] ss = (Model[]) arg;
                                            Session sCommitted = (Session) ss[0];
                                            Session sBefore = (Session) ss[1];
                                            try {
                                                // Only react when an order gets assigned to a session without one
                                                Long orderId, orderIdBefore;
                                                orderId = sCommitted.getLong("order_id");
                                                orderIdBefore = sBefore.getLong("order_id");
                                                // Example: order_id changing from 0 to 57, with
                                                // order status 3, 4 or 5, calls restoreOrderState. A
                                                // change from 57 to 58, or back to 0, does nothing.
                                                if (orderIdBefore == 0 && orderId > 0) {
                                                    try {
                                                        Order order = database.find(Order.class, new QueryCriteria().add("remote_id", orderId));
                                                        if (order == null) return;
                                                        Integer status = order.getInteger("status");
                                                        if (null != status) {
                                                            if (
                                                                    status.equals(3) ||
                                                                            status.equals(4) ||
                                                                            status.equals(5)
                                                            ) {
                                                                restoreOrderState();
                                                            }
                                                        }
                                                    } catch (Database.Exception e) {
                                                        e.printStackTrace();
                                                    } catch (Model.NoSuchAttributeException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            } catch (Model.NoSuchAttributeException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                            );
                        }
                    }
                }
        );
        th.start();

        SharedPreferences prefs = getSharedPreferences(getPackageName() + "_prefs", MODE_PRIVATE);
        boolean loggedIn = prefs.getBoolean("LoggedIn", false);
        // A logged-out user is sent to LoginActivity, and this activity finishes after the next
        // post-resume notification. Returning here leaves the content view, drawer and receivers
        // unset, which is why later callbacks check LoggedIn again.
        if (!loggedIn) {
            // Must login first
            Intent loginActivityIntent = new Intent(this, LoginActivity.class);
            startActivity(loginActivityIntent);
            getOnPostResumeObservable().addObserver(new Observer() {
                @Override
                public void update(Observable obs, Object o) {
                    finish();
                }
            });
            return;
        }

        if (Application.getInstance().getSettings().getExtendedDashboardFeatures()) {
            setContentView(R.layout.activity_dashboard_constraint_extended_tabs);

            // Starts AdDisplayActivity when the mediator reports true and a non-empty AD_URL is
            // built in. Resetting inactive to false makes the mediator recompute requiresAdDisplay
            // as false, so one period of inactivity opens the ad once.
            viewModel.requiresAdDisplay.observe(this, new androidx.lifecycle.Observer<Boolean>() {
                @Override
                public void onChanged(Boolean aBoolean) {
                    if (aBoolean && BuildConfig.AD_URL.length() > 0) {
                        startActivity(new Intent(DashboardActivity.this, AdDisplayActivity.class));
                        viewModel.getInactive().setValue(false);
                    }
                }
            });

            // Extended dashboard: an InitialOrder state shows OrderInitialFragment in fullscreen
            // without the action bar, and any other state restores the bars and shows
            // DashboardTabsFragment. replace() removes the other fragment, so the tag lookup finds
            // only the one currently shown and repeated states do not replace it again.
            viewModel.viewState.observe(this, new androidx.lifecycle.Observer<ViewState.OrderViewState>() {
                @Override
                public void onChanged(ViewState.OrderViewState viewState) {
                    if (viewState instanceof ViewState.InitialOrder) {
                        // Use fullscreen type flags
                        View decorView = getWindow().getDecorView();
                        decorView.setFitsSystemWindows(false);

                        // Hide the action bar
                        getSupportActionBar().hide();
                        // IMMERSIVE keeps the status and navigation bars hidden until the user
                        // swipes them in from an edge.
                        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

                        FragmentManager fm = getSupportFragmentManager();
                        String tag = OrderInitialFragment.class.getSimpleName();
                        Fragment f = fm.findFragmentByTag(tag);
                        if (f == null) {
                            FragmentTransaction ft = fm.beginTransaction();
                            f = new OrderInitialFragment();
                            ft.replace(R.id.mainContent, f, tag);
                            ft.commit();
                        }
                    } else {
                        getSupportActionBar().show();

                        View decorView = getWindow().getDecorView();
                        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                        decorView.setFitsSystemWindows(true);

                        FragmentManager fm = getSupportFragmentManager();
                        String tag = "com.torvirex.taximan.newui.DashboardTabsFragment";
                        Fragment ff = fm.findFragmentByTag(tag);
                        if (ff == null) {
                            FragmentTransaction ft = fm.beginTransaction();
                            ff = new DashboardTabsFragment();
                            ft.replace(R.id.mainContent, ff, tag);
                            ft.commit();
                        }
                    }
                }
            });
        } else {
            setContentView(R.layout.activity_dashboard_constraint);

            ImageView ivUsrPhoto = findViewById(R.id.imageView2);
            Picasso p = Picasso.get();
            // Picasso's debug indicators are on only when the application is flagged debuggable.
            p.setIndicatorsEnabled(0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

            // Set the user photo
            if (prefs.contains("photoUrl")) {
                String pUrl = prefs.getString("photoUrl", "");
                // An empty photoUrl, or a layout without imageView2, leaves the image as it is.
                // Otherwise Picasso shows the user_photo mipmap while loading and on error.
                if (pUrl.length() > 0 && ivUsrPhoto != null) {
                    p.load(pUrl)
                            .placeholder(R.mipmap.user_photo)
                            .error(R.mipmap.user_photo)
                            .into(ivUsrPhoto);
                }
            }
        }

        View mc = findViewById(R.id.mainContent);
        ViewCompat.setOnApplyWindowInsetsListener(mc, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());

            // Apply the insets as margins to the view.
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.leftMargin = insets.left;
            mlp.bottomMargin = insets.bottom;
            mlp.rightMargin = insets.right;
            mlp.topMargin = insets.top;
            v.setLayoutParams(mlp);

            // Return CONSUMED so the window insets don't keep passing down
            // to descendant views.
            return WindowInsetsCompat.CONSUMED;
        });

        // On the content root, inset handling only paints the StatusBar1 color and removes
        // padding; the insets are passed on unchanged.
        findViewById(android.R.id.content).setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                if (Build.VERSION.SDK_INT >= 30) {
                    Insets.wrap(insets.getInsets(WindowInsets.Type.statusBars()));
                }
                v.setBackgroundColor(
                        ContextCompat.getColor(DashboardActivity.this, R.color.StatusBar1)
                );
                v.setPadding(0, 0, 0, 0);
                return insets;
            }
        });

        mDrawerItemTitles = getResources().getStringArray(R.array.draweritems_regions);
        String[] drawerItemIcons = getResources().getStringArray(R.array.draweritems_regions_icons);

        mDrawerLayout = findViewById(R.id.drawer_layout);
        ViewCompat.setOnApplyWindowInsetsListener(mDrawerLayout, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());

            // Apply the insets as margins to the view.
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.leftMargin = insets.left;
            mlp.bottomMargin = insets.bottom;
            mlp.rightMargin = insets.right;
            mlp.topMargin = insets.top;
            v.setLayoutParams(mlp);

            // Return CONSUMED so the window insets don't keep passing down
            // to descendant views.
            return WindowInsetsCompat.CONSUMED;
        });

        mDrawerList = findViewById(R.id.left_drawer);
        // The first entry of the drawer arrays is skipped
        SpannableString[] titles = new SpannableString[mDrawerItemTitles.length-1];
        // Title j is paired with icon j, and only the first character of each row gets the icon
        // font. Example: arrays of 8 entries give 7 rows built from indexes 1 to 7, which
        // DrawerItemClickListener receives as positions 0 to 6. drawerItemIcons must be at least
        // as long as the titles array.
        for (int i=0,j=1;i<titles.length;i++,j++) {
            titles[i] = new SpannableString(drawerItemIcons[j] + "  " + mDrawerItemTitles[j]);
            titles[i].setSpan(new TypefaceSpan(this, "fontawesome-webfont.ttf"), 0, 1, Spanned.SPAN_COMPOSING);
        }

        // Set the adapter for the list view
        ArrayAdapter<SpannableString> ab = new ArrayAdapter<SpannableString>(this,
                R.layout.drawer_list_item, titles);
        mDrawerList.setAdapter(ab);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        Toolbar t = new Toolbar(this);

        SpannableString s;
        {
            s = new SpannableString(Application.getInstance().getSettings().getAppTitle());
            s.setSpan(new TypefaceSpan(this, "Roboto-Thin.ttf"), 0, s.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // While any fragment is on the back stack, the home button shows a back arrow and the
        // drawer is closed. At depth 0 the menu logo returns, which matches onOptionsItemSelected
        // popping instead of toggling the drawer.
        getSupportFragmentManager().addOnBackStackChangedListener(
                new FragmentManager.OnBackStackChangedListener() {
                    public void onBackStackChanged() {
                        FragmentManager fm = getSupportFragmentManager();
                        if (fm.getBackStackEntryCount() >= 1) {
                            // show 'back' button
                            getSupportActionBar().setHomeAsUpIndicator(R.drawable.baseline_arrow_back_24);
                            mDrawerLayout.closeDrawer(Gravity.START);
                        } else {
                            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.logo_1eur_menu_new);
                        }
                    }
                });

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon

        mDrawerToggle = new ActionBarDrawerToggle(
                this,  /* host Activity */
                mDrawerLayout,  /* DrawerLayout object */
                t,  /* toolbar */
                R.string.drawer_open,  /* "open drawer" description for accessibility */
                R.string.drawer_close  /* "close drawer" description for accessibility */
        ) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);

                SpannableString s;
                {
                    s = new SpannableString(Application.getInstance().getSettings().getAppTitle());
                    s.setSpan(new TypefaceSpan(DashboardActivity.this, "Roboto-Thin.ttf"), 0, s.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // The menu logo comes back on close only at back-stack depth 0, so a back arrow
                // shown for a pushed fragment stays in place.
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    getSupportActionBar().setHomeAsUpIndicator(R.mipmap.logo_1eur_menu_new);
                }
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                SpannableString s;
                {
                    s = new SpannableString(getResources().getString(R.string.drawer_open_txt));
                    s.setSpan(new TypefaceSpan(DashboardActivity.this, "Roboto-Thin.ttf"), 0, s.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // While the drawer is open, the home button shows the drawer-open variant of the
                // logo.
                getSupportActionBar().setHomeAsUpIndicator(R.mipmap.logo_1eur_menu_drawer_open);
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true); //necessary to show the button
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.logo_1eur_menu_new);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.taximan_actionbar_color)));

        // setup view pager and adapter
        mPager = this.findViewById(R.id.pager);
        // Only layouts that contain a pager get the two-page available/busy switcher and its
        // login_status handling.
        if (null != mPager) {
            mAdapter = new MyAdapter(getSupportFragmentManager());
            mPager.setAdapter(mAdapter);
            mOnPageChngListener =
                    new ViewPager.OnPageChangeListener() {
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        }

                        public void onPageScrollStateChanged(int state) {
                        }

                        // Swiping to page 0 requests login_status 1, and swiping to page 1
                        // requests 2. This is allowed only while the status is known, not 4, and
                        // no order is running; otherwise the pager swings back at once. Example:
                        // with status 4, a swipe to page 1 puts the pager back on page 0.
                        public void onPageSelected(int position) {
                            Session sess = Application.getInstance().getSession();
                            Integer login_status;
                            Integer in_order;
                            try {
                                login_status = sess.getInteger("login_status");
                                in_order = sess.getInteger("in_order");
                            } catch (Model.NoSuchAttributeException e) {
                                e.printStackTrace();
                                return;
                            }

                            if (login_status != null && !login_status.equals(4) && in_order != 1) {
                                JSONObject rq = new JSONObject();
                                try {
                                    rq.put("MessageId", "UserOnlineStatusV2");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // DbCommitTask is given the /user/status path, the
                                // UserOnlineStatusV2 request and a Runnable that sets login_status
                                // on the session and adds the session to the task.
                                DbCommitTask tsk1 = new DbCommitTask(DashboardActivity.this,
                                        "/user/status",
                                        1,
                                        new DbCommitTask.Runnable() {
                                            public boolean run() {
                                                DbCommitTask tsk = getTask();
                                                Session sess = Application.getInstance().getSession();
                                                try {
                                                    sess.set("login_status", Integer.valueOf(position == 0 ? 1 : 2));
                                                    // If an order is found running at commit time, run()
                                                    // returns false without adding the session, although
                                                    // login_status has already been set on it.
                                                    if (sess.getInteger("in_order") == 1) return false;
                                                } catch (Model.NoSuchAttributeException e) {
                                                    e.printStackTrace();
                                                }
                                                tsk.add(sess);

                                                return true;
                                            }
                                        },
                                        new DbCommitTask.Result() {
                                            @Override
                                            public void onChangesAccepted() {
                                                Log.d(TAG, "d1: modify online status succeeded");
                                            }

                                            @Override
                                            public void onChangesRejected() {
                                                Log.d(TAG, "d2: modify online status rejected");
                                            }

                                            @Override
                                            public void onFailure() {
                                                // The listener is detached while the page flips
                                                // back, so the revert does not fire onPageSelected
                                                // and start another commit.
                                                mPager.removeOnPageChangeListener(mOnPageChngListener);
                                                mPager.setCurrentItem(position == 0 ? 1 : 0, true);
                                                mPager.addOnPageChangeListener(mOnPageChngListener);
                                            }

                                            @Override
                                            public void onFinally() {

                                            }
                                        },
                                        rq
                                );
                                tsk1.tryCommit();
                            } else {
                                mPager.removeOnPageChangeListener(mOnPageChngListener);
                                mPager.setCurrentItem(position == 0 ? 1 : 0, true);
                                mPager.addOnPageChangeListener(mOnPageChngListener);
                            }
                        }
                    };
            mPager.addOnPageChangeListener(mOnPageChngListener);

            // Keeps the pager in step with the committed login_status: 1 shows page 0, 2 shows
            // page 1, and any other value leaves the page alone. Commits are applied on the main
            // thread, and onDestroy removes the observer.
            Application.getInstance().getSTPExecutor().execute(
                    new Runnable() {
                        private void modifyPagerState(Session sCommitted) {
                            try {
                                Integer login_status = sCommitted.getInteger("login_status");
                                if (login_status != null) {
                                    if (login_status.equals(1)) {
                                        mPager.removeOnPageChangeListener(mOnPageChngListener);
                                        mPager.setCurrentItem(0);
                                        mPager.addOnPageChangeListener(mOnPageChngListener);
                                    } else if (login_status.equals(2)) {
                                        mPager.removeOnPageChangeListener(mOnPageChngListener);
                                        mPager.setCurrentItem(1);
                                        mPager.addOnPageChangeListener(mOnPageChngListener);
                                    }
                                }
                            } catch (Model.NoSuchAttributeException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void run() {
                            Session sess = Application.getInstance().getSession();
                            if (sess == null) return;
                            sess.getCommittedObservable().addObserver(
                                    mLoginStatusPagerObserver = new Observer() {
                                        public void update(Observable o, Object arg) {
                                            Model[] ss = (Model[]) arg;
                                            Session sCommitted = (Session) ss[0];
                                            Session sBefore = (Session) ss[1];
                                            runOnUiThread(() -> modifyPagerState(sCommitted));
                                        }
                                    }
                            );
                            // Applies the current status once, so the pager is correct even before
                            // any later commit.
                            runOnUiThread(() -> modifyPagerState(sess));
                        }
                    }
            );
        }

        // Heartbeat broadcasts hide the not-connected banner and lost-heartbeat broadcasts show
        // it. Both receivers are registered in onResume and unregistered in onPause.
        mHeartbeatReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                View v = findViewById(R.id.containerMsgNotConnected);
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
            }
        };
        mLostHeartbeatReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                View v = findViewById(R.id.containerMsgNotConnected);
                if (v != null) {
                    v.setVisibility(View.VISIBLE);
                }
            }
        };
        mUpdateRequiredReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Opens AppUpdateDialog with the AppUpdateUrl extra, for result code
                // RQCODE_APPUPDATE, which onActivityResult turns into an install check.
                Intent intentAppUpdateDialogAcitivity = new Intent(DashboardActivity.this, AppUpdateDialog.class);
                intentAppUpdateDialogAcitivity.putExtra("AppUpdateUrl", intent.getStringExtra("AppUpdateUrl"));

                DashboardActivity.this.startActivityForResult(intentAppUpdateDialogAcitivity, RQCODE_APPUPDATE);
            }
        };

        mNewOrderBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Nothing to do
            }
        };
        // Registered once per creation, from API 26 on, and unregistered in onStop.
        if (Build.VERSION.SDK_INT >= 26) {
            IntentFilter f = new IntentFilter("com.torvirex.taximan.intent.NewOrder");
            registerReceiver(
                    mNewOrderBroadcastReceiver,
                    f,
                    Context.RECEIVER_NOT_EXPORTED
            );
        }

        mLocationUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                double lat = intent.getDoubleExtra("latitude", 0D);
                double lon = intent.getDoubleExtra("longitude", 0D);
                LatLng pos = new LatLng(lat, lon);
            }
        };

        Application
                .getInstance()
                .getMockLocationEnabledLiveData()
                .observe(this, new androidx.lifecycle.Observer<Boolean>() {
                    @Override
                    public void onChanged(Boolean t) {
                        // When mock locations are reported on, a non-cancelable dialog offers only
                        // one choice, finishing the activity.
                        if (t != null && t) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(DashboardActivity.this);
                            builder
                                    .setMessage(R.string.turn_off_mock_locations_message)
                                    .setTitle(getResources().getString(R.string.turn_off_mock_locations_tittle));

                            builder.setCancelable(false);
                            builder.setPositiveButton(R.string.app_finish,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // agree clicked
                                            DashboardActivity.this.finish();
                                        }
                                    });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }
                });

        Application.getInstance().getRequestingLocationUpdates().observe(this, new androidx.lifecycle.Observer<Boolean>() {
            @Override
            public void onChanged(Boolean t) {
                // A true value dismisses the warning. Anything else shows one non-cancelable
                // dialog that links to this app's settings. mDlgLocUpdates stays set after the
                // button closes the dialog, so no second dialog appears until a true value clears
                // it.
                if (t != null && t) {
                    try {
                        if (mDlgLocUpdates != null) mDlgLocUpdates.dismiss();
                        mDlgLocUpdates = null;
                    } catch (Throwable t1) {
                        // Ignore
                    }
                } else {
                    if (mDlgLocUpdates == null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(DashboardActivity.this);
                        builder
                                .setMessage(R.string.msg_not_requesting_location_updates)
                                .setTitle(getResources().getString(R.string.attention));

                        builder.setCancelable(false);
                        builder.setPositiveButton(R.string.app_settings,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // agree clicked
                                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                                        intent.setData(uri);
                                        startActivity(intent);
                                    }
                                });
                        mDlgLocUpdates = builder.create();
                        mDlgLocUpdates.show();
                    }
                }
            }

        });

        View rightDrawer = findViewById(R.id.right_drawer);
        // Tapping the right drawer asks for confirmation in a dialog with custom Continue and
        // Cancel views; only Continue sends the request.
        rightDrawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button btnContinue;
                TextView txtCancel;
                AlertDialog.Builder builder = new AlertDialog.Builder(DashboardActivity.this);

                View promptView = LayoutInflater.from(DashboardActivity.this).inflate(R.layout.dialog_continue_x, null);
                builder.setView(promptView);
                builder.setMessage("Желаете ли да продължите?")
                        .setTitle(getResources().getString(R.string.app_name));

                builder.setCancelable(true);
                btnContinue = promptView.findViewById(R.id.btnContinue);
                AlertDialog dialog = builder.create();
                if (btnContinue != null) {
                    btnContinue.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            JSONObject rq = new JSONObject();

                            try {
                                dialog.dismiss();
                            } catch (Throwable t) {
                            }
                            try {
                                // Builds a NewMessage request whose form PANICBTN_IMPL selects.
                                // With 1 it sends Lat and Lng plus X set to 1; with 2 it sends one
                                // Text field made of a fixed prefix and the coordinates. Without a
                                // known location, form 1 still sends X and form 2 sends an empty
                                // Text.
                                rq.put("MessageId", "NewMessage");

                                Application app = Application.getInstance();
                                Location l = app.getLocation();

                                String title = "";
                                if (l != null) {
                                    if (BuildConfig.PANICBTN_IMPL == 1) {
                                        rq.put("Lat", l.getLatitude());
                                        rq.put("Lng", l.getLongitude());
                                    } else if (BuildConfig.PANICBTN_IMPL == 2) {
                                        title = title + "\u041f\u0410\u041d\u0418\u041a \u0411\u0423\u0422\u041e\u041d, Lat: " + l.getLatitude() + ", Lon: " + l.getLongitude();
                                    }
                                }

                                if (BuildConfig.PANICBTN_IMPL == 1) {
                                    rq.put("X", 1);
                                } else if (BuildConfig.PANICBTN_IMPL == 2) {
                                    rq.put("Text", title);
                                }

                                // SentOn uses the device's default time zone, since the format has
                                // no zone set.
                                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                                rq.put("SentOn", df.format(new Date()));

                                UrgMsgTask tsk = new UrgMsgTask(DashboardActivity.this, 15);
                                tsk.execute(new String[]{"/message/", rq.toString()});
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                txtCancel = promptView.findViewById(R.id.txtCancel);
                if (txtCancel != null) {
                    txtCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                }
                dialog.show();
            }
        });
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);

        SharedPreferences prefs = getSharedPreferences(getPackageName() + "_prefs", MODE_PRIVATE);
        boolean loggedIn = prefs.getBoolean("LoggedIn", false);
        // Returning false while logged out keeps the options menu from being shown.
        if (!loggedIn) {
            // Must login first
            return false;
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the extended or classic action-bar menu and wires the on/off switch to
        // login_status commits. It also attaches a session observer that keeps the switch, the
        // visibility of mainContent and the user labels in step with the committed login_status.
        SharedPreferences prefs = getSharedPreferences(getPackageName() + "_prefs", MODE_PRIVATE);
        boolean loggedIn = prefs.getBoolean("LoggedIn", false);
        boolean inService = prefs.getBoolean("InService", true);
        if (!loggedIn) {
            // Must login first
            return false;
        }

        ViewModel model = ViewModelProviders.of(this, ViewModelProvider.Factory.newFromActivity(this)).get(ViewModel.class);

        // Inflate the menu; this adds items to the action bar if it is present.
        MenuItem itemOnOff = null, itemMessages = null, itemPlotOrders = null, itemDirection = null;
        // Extended menu: an on/off switch, a fullscreen icon that re-enters immersive mode, and a
        // direction item that starts hidden and disabled until the session observer below shows
        // it.
        if (Application.getInstance().getSettings().getExtendedDashboardFeatures()) {
            getMenuInflater().inflate(R.menu.menu_login_dashboard_extended, menu);
            itemOnOff = menu.findItem(R.id.menu_login_actionbar_onoff);
            itemDirection = menu.findItem(R.id.menu_login_direction);
            itemOnOff.setActionView(R.layout.actionbar_onoff);

            MenuItem item3;
            item3 = menu.findItem(R.id.menu_login_fullscreen);
            if (item3 != null) {
                item3.setActionView(R.layout.actionbar_fullscreen);
                View ivFullscreen = item3.getActionView().findViewById(R.id.fullscreenIcon);
                if (ivFullscreen != null) {
                    ivFullscreen.setOnClickListener(
                            v -> getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
                    );
                }
            }

            FragmentManager fm = this.getSupportFragmentManager();
            if (itemDirection != null) {
                itemDirection.setEnabled(false);
                itemDirection.setVisible(false);
            }
        } else {
            getMenuInflater().inflate(R.menu.menu_login, menu);
            itemOnOff = menu.findItem(R.id.menu_login_actionbar_onoff);
            itemOnOff.setActionView(R.layout.actionbar_onoff);
            itemMessages = menu.findItem(R.id.menu_login_actionbar_messages);
            itemPlotOrders = menu.findItem(R.id.menu_login_actionbar_plot_orders);
            itemMessages.setActionView(R.layout.actionbar_messages);
            itemPlotOrders.setActionView(R.layout.actionbar_plot_orders);

            ImageView ivIcon;
            ImageView ivIconPlot;
            ivIcon = itemMessages.getActionView().findViewById(R.id.messagesIcon);
            ivIconPlot = itemPlotOrders.getActionView().findViewById(R.id.plotIcon);
            TextView tv = itemMessages.getActionView().findViewById(R.id.txtNumMessages);
            TextView tvPlot = itemPlotOrders.getActionView().findViewById(R.id.txtNumPlotOrders);

            ViewModel viewModel = ViewModelProviders.of(this, ViewModelProvider.Factory.newFromActivity(this)).get(ViewModel.class);
            itemMessages.getActionView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The messages dialog opens only when the unread count is above zero.
                    if (viewModel.getNumUnreadMessages().getValue() > 0) { // If no messages, there is no need to display a dialog
                        NewInboundMessagesDialogFragment newInboundMessagesDialogFragment = new NewInboundMessagesDialogFragment();
                        newInboundMessagesDialogFragment.show(getSupportFragmentManager(), "newmessagesdialog");
                    }
                }
            });

            // Opening the plot screen resets the set of new plot orders to empty, which the memo
            // observer below turns into the grey folder with no badge.
            itemPlotOrders.getActionView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i1;
                    i1 = new Intent(DashboardActivity.this, com.torvirex.taximan.oldplot.PlotActivity.class);
                    startActivity(i1);

                    Application.getInstance().getLDNumNewPlotOrders().setValue(new HashSet<>());
                }
            });

            Application
                    .getInstance()
                    .getLDNumNewPlotOrdersMemo()
                    .observe(
                            this,
                            new MemoObserver<HashSet<Long>>() {
                                @Override
                                public void onChanged(HashSet<Long> t, HashSet<Long> previous) {
                                    // Alerts only when the set grew or there was no previous
                                    // value. Example: {7} to {7, 9} shows the red folder and plays
                                    // the sound; {7, 9} to {9} changes nothing; an empty or null
                                    // set resets the icon and hides the badge.
                                    if (t != null && t.size() > 0) {
                                        // Only alert when new plot orders were added
                                        if ((previous == null) || (t.size() > previous.size())) {
                                            tvPlot.setVisibility(View.VISIBLE);
                                            tvPlot.setText("");
                                            ivIconPlot.setImageResource(R.mipmap.ic_folder_red);

                                            // PlayerService is bound only long enough to play one
                                            // sound; it is unbound as soon as the connection is
                                            // made.
                                            bindService(new Intent(Application.getInstance(), PlayerService.class), new ServiceConnection() {
                                                @Override
                                                public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
                                                    PlayerService.LocalBinder binder = (PlayerService.LocalBinder) serviceBinder;
                                                    PlayerService playerService = binder.getService();
                                                    playerService.playSoundEntry("robinhood_ding_elegant");
                                                    unbindService(this);
                                                }

                                                @Override
                                                public void onServiceDisconnected(ComponentName name) {
                                                    // Intentionally left blank
                                                }
                                            }, Context.BIND_AUTO_CREATE);
                                        }
                                    } else {
                                        tvPlot.setText("");
                                        tvPlot.setVisibility(View.GONE);
                                        ivIconPlot.setImageResource(R.mipmap.ic_folder);
                                    }
                                }
                            },
                            true
                    );

            viewModel.getNumUnreadMessages().observe(this, new androidx.lifecycle.Observer<Integer>() {
                @Override
                public void onChanged(Integer t) {
                    if (t != null) {
                        if (t > 0) {
                            tv.setVisibility(View.VISIBLE);
                            tv.setText("" + t);
                            ivIcon.setImageResource(R.drawable.ic_mail_outline_red_24dp);
                        } else {
                            tv.setText("");
                            tv.setVisibility(View.GONE);
                            ivIcon.setImageResource(R.drawable.ic_mail_outline_grey_24dp);
                        }
                    }
                }
            });
        }

        SwitchCompat actionBarOnOffSwitch =
                itemOnOff
                        .getActionView()
                        .findViewById(R.id.actionBarOnOffSwitch);

        SettingsRegistry
                .Companion
                .on(Application.getInstance())
                .getHasOnOffSwitch()
                .observe(
                        this,
                        new androidx.lifecycle.Observer<Boolean>() {
                            @Override
                            public void onChanged(Boolean state) {
                                // Switch visibility follows the registry's hasOnOffSwitch value,
                                // and null counts as visible.
                                if (state != null) {
                                    if (state) actionBarOnOffSwitch.setVisibility(View.VISIBLE);
                                    else actionBarOnOffSwitch.setVisibility(View.GONE);
                                } else {
                                    actionBarOnOffSwitch.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                );

        // The listener is detached while the switch state is set programmatically
        actionBarOnOffSwitch.setOnCheckedChangeListener(
                mBtnOnOffOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Checking commits login_status 1 and unchecking commits 4. A failed
                        // commit flips the switch back with the listener detached, so no second
                        // commit starts. With no session, run() returns false without adding
                        // anything.
                        if (isChecked) {
                            JSONObject rq = new JSONObject();
                            try {
                                rq.put("MessageId", "UserOnlineStatusV2");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            DbCommitTask tsk1 = new DbCommitTask(DashboardActivity.this,
                                    "/user/status",
                                    1,
                                    new DbCommitTask.Runnable() {
                                        public boolean run() {
                                            DbCommitTask tsk = getTask();
                                            Session sess = Application.getInstance().getSession();
                                            if (sess == null) {
                                                return false;
                                            }
                                            try {
                                                sess.set("login_status", Integer.valueOf(1));
                                            } catch (Model.NoSuchAttributeException e) {
                                                e.printStackTrace();
                                            }
                                            tsk.add(sess);

                                            return true;
                                        }
                                    },
                                    new DbCommitTask.Result() {
                                        @Override
                                        public void onChangesAccepted() {
                                            Log.d(TAG, "d1");
                                        }

                                        @Override
                                        public void onChangesRejected() {
                                            Log.d(TAG, "d2");
                                        }

                                        @Override
                                        public void onFailure() {
                                            runOnUiThread(
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            actionBarOnOffSwitch.setOnCheckedChangeListener(null);
                                                            actionBarOnOffSwitch.setChecked(false);
                                                            actionBarOnOffSwitch.setOnCheckedChangeListener(mBtnOnOffOnCheckedChangeListener);
                                                        }
                                                    }
                                            );
                                        }

                                        @Override
                                        public void onFinally() {

                                        }
                                    },
                                    rq
                            );
                            tsk1.tryCommit();
                        } else {
                            JSONObject rq = new JSONObject();
                            try {
                                rq.put("MessageId", "UserOnlineStatusV2");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            DbCommitTask tsk1 = new DbCommitTask(DashboardActivity.this,
                                    "/user/status",
                                    1,
                                    new DbCommitTask.Runnable() {
                                        public boolean run() {
                                            DbCommitTask tsk = getTask();
                                            Session sess = Application.getInstance().getSession();
                                            if (sess == null) {
                                                return false;
                                            }
                                            try {
                                                sess.set("login_status", Integer.valueOf(4));
                                            } catch (Model.NoSuchAttributeException e) {
                                                e.printStackTrace();
                                            }
                                            tsk.add(sess);

                                            return true;
                                        }
                                    },
                                    new DbCommitTask.Result() {
                                        @Override
                                        public void onChangesAccepted() {
                                            Log.d(TAG, "d1");
                                        }

                                        @Override
                                        public void onChangesRejected() {
                                            Log.d(TAG, "d2");
                                        }

                                        @Override
                                        public void onFailure() {
                                            // Posts the revert to the main looper, as
                                            // runOnUiThread does for the checked case; here the
                                            // switch goes back to checked.
                                            Handler h = new Handler(Looper.getMainLooper());

                                            h.post(
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            actionBarOnOffSwitch.setOnCheckedChangeListener(null);
                                                            actionBarOnOffSwitch.setChecked(true);
                                                            actionBarOnOffSwitch.setOnCheckedChangeListener(mBtnOnOffOnCheckedChangeListener);
                                                        }
                                                    }
                                            );
                                        }

                                        @Override
                                        public void onFinally() {

                                        }
                                    },
                                    rq
                            );
                            tsk1.tryCommit();
                        }
                    }
                }
        );
        // Copied into an effectively final local so the anonymous classes below can use it.
        MenuItem finalItemDirection = itemDirection;
        Application.getInstance().getSTPExecutor().execute(
                new Runnable() {
                    // Reads login_status on the calling thread and applies the result on the main
                    // thread. For status 4, mainContent is hidden, the switch is unchecked with
                    // the not-working label, messages are disabled, the direction item is hidden
                    // and the messages thread is interrupted. Any other value, null included,
                    // shows mainContent, fills in the username and carNumber, checks the switch
                    // and enables messages.
                    private void setState(Session sess) {
                        try {
                            Integer loginStatus = sess.getInteger("login_status");

                            DashboardActivity.this.runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            if (loginStatus != null && loginStatus.equals(4)) {
                                                try {
                                                    findViewById(R.id.mainContent).setVisibility(View.INVISIBLE);
                                                } catch (NullPointerException e) {
                                                    e.printStackTrace();
                                                }
                                                actionBarOnOffSwitch.setText(DashboardActivity.this.getResources().getString(R.string.action_taxi_not_working));
                                                actionBarOnOffSwitch.setOnCheckedChangeListener(null);
                                                actionBarOnOffSwitch.setChecked(false);
                                                actionBarOnOffSwitch.setOnCheckedChangeListener(mBtnOnOffOnCheckedChangeListener);
                                                Application.getInstance().disableShowMessages();
                                                if (finalItemDirection != null) {
                                                    finalItemDirection.setVisible(false);
                                                    finalItemDirection.setEnabled(false);
                                                }

                                                interruptMessagesThread();
                                            } else {
                                                try {
                                                    findViewById(R.id.mainContent).setVisibility(View.VISIBLE);
                                                } catch (NullPointerException e) {
                                                    e.printStackTrace();
                                                }

                                                String id = prefs.getString("id", "");
                                                String username = prefs.getString("name", "");
                                                TextView fldUserName = findViewById(R.id.username);

                                                if (fldUserName != null) {
                                                    fldUserName.setText(username);
                                                }

                                                TextView txtVehicleId = findViewById(R.id.txtVehicleId);
                                                if (txtVehicleId != null) {
                                                    txtVehicleId.setText(prefs.getString("carNumber", ""));
                                                }

                                                actionBarOnOffSwitch.setText(DashboardActivity.this.getResources().getString(R.string.action_taxi_working));
                                                actionBarOnOffSwitch.setOnCheckedChangeListener(null);
                                                actionBarOnOffSwitch.setChecked(true);
                                                actionBarOnOffSwitch.setOnCheckedChangeListener(mBtnOnOffOnCheckedChangeListener);
                                                Application.getInstance().enableShowMessages();
                                                if (finalItemDirection != null) {
                                                    finalItemDirection.setVisible(true);
                                                    finalItemDirection.setEnabled(true);
                                                }
                                            }
                                        }
                                    }
                            );
                        } catch (Model.NoSuchAttributeException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void run() {
                        // Registers the observer first, then applies the current state once. This
                        // happens on every menu creation.
                        Session sess = Application.getInstance().getSession();
                        sess.getCommittedObservable().addObserver(
                                mActionBarOnOffSwitchObserver = new Observer() {
                                    public void update(Observable o, Object arg) {
                                        Model[] ss = (Model[]) arg;
                                        Session sCommitted = (Session) ss[0];
                                        Session sBefore = (Session) ss[1];

                                        setState(sCommitted);
                                    }
                                }
                        );
                        setState(sess);
                    }
                }
        );
        return super.onCreateOptionsMenu(menu);
    }

    private static void updateDirectionText(Button txDirection, String s) {
        if (txDirection != null) {
            txDirection.setText(s);
        }
    }

    private void openRegionPicker(FragmentManager fm, View v) {
        fm.addOnBackStackChangedListener(() -> invalidateOptionsMenu());
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.getBackStackEntryCount() == 0) {
            ft.addToBackStack("directions_pick");
        }
        Fragment f = new RegionPickFragment();
        ft.replace(R.id.mainContent, f);
        ft.commit();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops the new-order receiver registered in onCreate. The session observer that onStart
        // added for the extended dashboard is removed on the executor.
        try {
            unregisterReceiver(mNewOrderBroadcastReceiver);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        Application app = Application.getInstance();
        Runnable r = () -> {
            Session sess = app.getSession();
            if (sess != null) {
                sess.getCommittedObservable().deleteObserver(mSessionObserver);
            }

            synchronized (mOrderObserverMap) {
                Iterator<Long> it = mOrderObserverMap.keySet().iterator();
                while (it.hasNext()) {
                    Long orderId = it.next();
                    Observer observer = mOrderObserverMap.get(orderId);
                    it.remove();

                    try {
                        Order order = app
                                .getDatabase()
                                .findOrInstantiate(
                                        Order.class,
                                        new QueryCriteria()
                                                .add("remote_id", orderId));

                        if (order != null) {
                            order.getCommittedObservable().deleteObserver(observer);
                        }
                    } catch (Database.Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        app.getSTPExecutor().execute(r);
    }

    /**
     * View states published through the view model's viewState. InitialOrder leads to the
     * incoming-order screen and Dashboard to the regular dashboard; each may carry an order.
     */
    public abstract static class ViewState {
        public static abstract class OrderViewState extends ViewState implements Cloneable {
            protected Order mOrder;

            @Override
            public boolean equals(Object o) {
                // Two states are equal when both carry equal orders, and the subclass is not
                // compared. A state without an order equals only itself.
                if (!(o instanceof OrderViewState)) return false;
                if (o == this) return true;

                OrderViewState inOrd = (OrderViewState) o;

                Order ord = inOrd.getOrder();
                Order myOrd = this.getOrder();
                if (null == ord || null == myOrd) return false;

                return ord.equals(myOrd);
            }

            public OrderViewState(Order o) {
                mOrder = o;
            }

            public Order getOrder() {
                return mOrder;
            }

            public void setOrder(Order o) {
                mOrder = o;
            }

            public boolean hasOrder() {
                return mOrder != null;
            }

            @Override
            public OrderViewState clone() {
                try {
                    // Deep copy: the clone gets its own copy of the order
                    Order o = getOrder();
                    Order o1 = new Order();
                    o1.updateFrom(o);
                    // super.clone() copies the fields shallowly; setOrder then replaces the shared
                    // order with the copy made by updateFrom.
                    OrderViewState clone = (OrderViewState) super.clone();
                    clone.setOrder(o1);

                    return clone;
                } catch (CloneNotSupportedException e) {
                    throw new AssertionError();
                }
            }
        }

        public static class InitialOrder extends OrderViewState {
            public InitialOrder(Order o) {
                super(o);
            }
        }

        public static class Dashboard extends OrderViewState {
            public Dashboard(Order o) {
                super(o);
            }

            @Override
            public boolean equals(Object o) {
                // Unlike the base rule, two Dashboard states that both lack an order are equal,
                // and only another Dashboard can be equal to one.
                if (o == this) return true;

                if (o instanceof Dashboard) {
                    Dashboard o1 = (Dashboard) o;
                    if (!o1.hasOrder() && !this.hasOrder()) return true;
                    if (o1.hasOrder() && this.hasOrder()) return o1.getOrder().equals(this.getOrder());

                    return false;
                }

                return false;
            }
        }
    }

    /**
     * Holds the dashboard's live data and a looper thread that turns view-controller messages into
     * viewState posts. Every lookup in this activity uses
     * ViewModelProvider.Factory.newFromActivity, so all of them share one instance.
     */
    public static class ViewModel extends BaseAppCompatActivity.ViewModel {
        public LinkedBlockingSetQueue<Order> getPendingOrdQueue() {
            return mPendingOrdQueue;
        }

        /**
         * Message thread for view-controller changes. mHandler, mLooper and mDeque are created
         * inside run(). Until the thread has run, getLooper() and getStack() return null and
         * getHandler() waits.
         */
        class ViewStateHandlerThread extends Thread {
            private ViewDeque mDeque;
            /**
             * volatile, so the null check in getHandler sees the Handler that run() writes.
             */
            private volatile Handler mHandler;
            private Looper mLooper;

            /**
             * Returns null if the waiting thread is interrupted. The loop checks again after each
             * wake-up, so a spurious wake-up only leads to another wait.
             */
            public synchronized Handler getHandler() {
                // Waits for run() to create the handler, as the executor may ask for it first.
                while (mHandler == null) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return null;
                    }
                }
                return mHandler;
            }

            public ViewDeque getStack() {
                return mDeque;
            }

            public Looper getLooper() {
                return mLooper;
            }

            @Override
            public void run() {
                Looper.prepare();
                mLooper = Looper.myLooper();
                mDeque = new ViewDeque(viewState);
                mHandler = new Handler(Objects.requireNonNull(mLooper)) {
                    @Override
                    public void handleMessage(Message msg) {
                        // Thread.interrupted() tests and clears the flag, so after onCleared
                        // interrupts the thread only the next message is dropped by this check.
                        if (Thread.interrupted()) return;
                        ViewController currentController = mDeque.peek();

                        // 1000000: clear, 1: push, -1: pop, -3: remove, -2: move to tail
                        if (msg.what == 1000000) {
                            mDeque.clear();
                            return;
                        }

                        ViewController vc;
                        if (msg.obj instanceof ViewController) {
                            vc = (ViewController) msg.obj;
                            // Example: with controller 5 on top, a -1 message for 5 pops it and a
                            // -1 for any other id is ignored. A -2 for 5 moves it from the head to
                            // the tail. Codes other than 1, -1, -2 and -3 push the controller.
                            if (msg.what == 1) {
                                mDeque.push(vc);
                            } else if (msg.what == -1 && currentController != null && vc.getId() == currentController.getId()) {
                                mDeque.pop();
                            } else if (msg.what == -3) {
                                mDeque.remove(vc);
                            } else if (msg.what == -2) {
                                if (currentController != null) {
                                    if (vc.getId() == currentController.getId()) {
                                        mDeque.pop();
                                    }
                                }
                                mDeque.addLast(vc);
                            } else if (msg.what != -1) {
                                mDeque.push(vc);
                            }
                        } else {
                            // A payload that is not a controller is accepted only when arg1
                            // matches the id of the controller on top, or when the deque is empty.
                            if (currentController != null) {
                                if (msg.arg1 != currentController.getId()) return;
                            }
                        }

                        // Any message that gets this far with an OrderViewState payload is
                        // published with postValue, so observers receive it on the main thread.
                        if (msg.obj instanceof ViewState.OrderViewState) {
                            ViewState.OrderViewState vs = (ViewState.OrderViewState) msg.obj;
                            Log.d("ViewDeque", "post viewState" + vs.getClass().getSimpleName());
                            viewState.postValue(vs);
                        }
                    }
                };
                // Wakes callers waiting in getHandler() once mHandler is set; the notify must hold
                // the same monitor they wait on.
                synchronized (this) {
                    notifyAll();
                }
                // loop() blocks until onCleared quits this looper.
                Looper.loop();
            }
        }

        private ViewStateHandlerThread mHandlerThread;
        private LinkedBlockingSetQueue<Order> mPendingOrdQueue = new LinkedBlockingSetQueue<Order>();

        public ViewStateHandlerThread getHandlerThread() {
            return mHandlerThread;
        }

        private ScheduledThreadPoolExecutor mExecutor = new ScheduledThreadPoolExecutor(1);

        public MutableLiveData<ViewState.OrderViewState> viewState = new MutableLiveData<>();
        public MutableStackLiveData<Order> currentOrder = new MutableStackLiveData<>();
        public MutableLiveData<Session> currentSession = new MutableLiveData<>();
        public MediatorLiveData<Boolean> requiresAdDisplay = new MediatorLiveData<>();
        public MutableLiveData<Boolean> reachedAdEnabledStatus = new MutableLiveData<>();
        public MutableLiveData<String> selectedDirection = new MutableLiveData<>();

        @Override
        public void initialize(Activity activity) {
            super.initialize(activity);

            // The initial state is a Dashboard without an order. It is set with setValue, so
            // initialize must run on the main thread.
            ViewState.Dashboard vs = new ViewState.Dashboard(null);
            viewState.setValue(vs);

            mHandlerThread = new ViewStateHandlerThread();
            mHandlerThread.start();

            // requiresAdDisplay is true only while both inactive and reachedAdEnabledStatus are
            // true. A change of inactive recomputes from both values, while a change of
            // reachedAdEnabledStatus can only keep or clear the current value, never set it.
            // Example: with inactive true, reached going from false to true leaves
            // requiresAdDisplay false until inactive changes again.
            MutableLiveData<Boolean> ldInactive = getInactive();
            requiresAdDisplay.addSource(
                    ldInactive,
                    new androidx.lifecycle.Observer<Boolean>() {
                        @Override
                        public void onChanged(Boolean t) {
                            Boolean t1 = reachedAdEnabledStatus.getValue();
                            requiresAdDisplay.setValue(t && ((t1 != null) && t1));
                        }
                    }
            );
            requiresAdDisplay.addSource(
                    reachedAdEnabledStatus,
                    new androidx.lifecycle.Observer<Boolean>() {
                        @Override
                        public void onChanged(Boolean t) {
                            requiresAdDisplay.setValue(t && requiresAdDisplay.getValue());
                        }
                    }
            );
        }

        /**
         * Starts at Integer.MIN_VALUE, so the first id is MIN_VALUE + 1; after 2^32 calls the ids
         * wrap around and repeat.
         */
        private int mId = Integer.MIN_VALUE;

        /**
         * synchronized, so concurrent callers from observer threads never get the same id.
         */
        private synchronized int nextId() {
            return ++mId;
        }

        @Override
        public void onCleared() {
            super.onCleared();
            // The thread is interrupted and its looper quit, which ends Looper.loop() in run().
            // The shared OrderViewController storage is then emptied.
            mHandlerThread.interrupt();
            mHandlerThread.getLooper().quit();

            OrderViewController.storage.clear();
        }
    }

    /**
     * Opens the screen for the tapped drawer row. Positions follow the titles built in onCreate,
     * which start at array index 1.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        final SharedPreferences prefs = getSharedPreferences(getPackageName() + "_prefs", MODE_PRIVATE);

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            String id1 = prefs.getString("id", "");

            if ("THIS IS DISABLED".equals(true)) {
                View oView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.activity_new_order_new_nomap, null);
                oView.setBackgroundColor(0x88FF0000);

                final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);

                final WindowManager wm =
                        (WindowManager) DashboardActivity.this.getSystemService(Context.WINDOW_SERVICE);
                wm.addView(oView, params);

                return;
            }

            // Row 0 opens the old plot activity. Rows 1 to 5 open the order list, messages,
            // settings, help and the map.
            if (position == 0) {
                Intent i1 = new Intent(DashboardActivity.this, com.torvirex.taximan.oldplot.PlotActivity.class);
                startActivity(i1);
                return;
            }
            switch (position) {
                case 1:
                    startActivity(new Intent(DashboardActivity.this, com.torvirex.taximan.orderui.ListOfOrdersActivity.class));
                    break;
                case 2:
                    Intent intentListOfMessages = new Intent(DashboardActivity.this, ListOfMessagesActivity.class);
                    startActivity(intentListOfMessages);
                    break;
                case 3:
                    Intent intentSettings = new Intent(DashboardActivity.this, SettingsNewActivity.class);
                    startActivity(intentSettings);
                    break;
                case 4:
                    Intent intent = new Intent(DashboardActivity.this, HelpActivity.class);
                    startActivity(intent);
                    break;
                case 5:
                    startActivity(new Intent(DashboardActivity.this, MapActivity.class));
                    break;
                case 6:
                    // Row 6 logs out locally, in one transaction on a separate thread. order_id
                    // and my_user_id are set to 0, and the session row named by session_id gets a
                    // logged_out time. session_id itself is zeroed only after that, because its
                    // old value is needed to find the row; 0 is the value onCreate's observer
                    // treats as a logout.
                    new Thread(
                            new Runnable() {
                                public void run() {
                                    try {
                                        Database db = Application.getInstance().getDatabase();
                                        db.beginTransaction();
                                        try {
                                            Setting ss = db.findOrInstantiate(
                                                    Setting.class,
                                                    new QueryCriteria().add("name", "session_id")
                                            );
                                            Setting oids = db.findOrInstantiate(
                                                    Setting.class,
                                                    new QueryCriteria().add("name", "order_id")
                                            );

                                            oids.set("value", 0);
                                            oids.save();

                                            Setting myuids = db.findOrInstantiate(
                                                    Setting.class,
                                                    new QueryCriteria().add("name", "my_user_id")
                                            );

                                            myuids.set("value", 0);
                                            myuids.save();

                                            Session s = db.findOrInstantiate(
                                                    Session.class,
                                                    new QueryCriteria().add("rowid", ss.getString("value"))
                                            );
                                            if (s != null) {
                                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                                // The logged_out time is formatted in the
                                                // Europe/Sofia zone, independent of the device's
                                                // zone.
                                                sdf.setTimeZone(TimeZone.getTimeZone("Europe/Sofia"));
                                                s.set("logged_out", sdf.format(new Date()));
                                                s.save();
                                            }
                                            ss.set("value", 0);
                                            ss.save();

                                            db.commit();
                                        } catch (Database.Exception e) {
                                            e.printStackTrace();
                                        } catch (Model.NoSuchAttributeException e) {
                                            e.printStackTrace();
                                        } finally {
                                            // finalizeTransaction runs whether or not commit was
                                            // reached.
                                            db.finalizeTransaction();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                    ).start();
                    break;
                default:
            }
        }
    }

    /**
     * Page fragment for the status pager. Argument num 0 shows the available label on the positive
     * background; any other value shows the busy label.
     */
    public static class ArrayListFragment extends ListFragment {
        int mNum;

        /**
         * Create a new instance of ArrayListFragment, providing "num"
         * as an argument.
         */
        static ArrayListFragment newInstance(int num) {
            ArrayListFragment f = new ArrayListFragment();

            // Supply num input as an argument.
            Bundle args = new Bundle();
            args.putInt("num", num);
            f.setArguments(args);

            return f;
        }

        /**
         * When creating, retrieve this instance's number from its arguments.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Without arguments the fragment falls back to 1, the busy page.
            mNum = getArguments() != null ? getArguments().getInt("num") : 1;
        }

        /**
         * The Fragment's UI is a text view showing the available or busy state.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.fragment_pager_list, container, false);
            TextView tv = v.findViewById(R.id.text);
            if (mNum == 0) {
                tv.setText(getResources().getString(R.string.available));
                tv.setBackgroundColor(getResources().getColor(R.color.PositiveBgDefault));
                tv.setTextColor(getResources().getColor(R.color.NegativeFg));
            } else {
                tv.setText(getResources().getString(R.string.busy));
                tv.setBackgroundColor(getResources().getColor(R.color.NegativeBgDefault));
                tv.setTextColor(getResources().getColor(R.color.NegativeFg));
            }
            return v;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            Log.i("FragmentList", "Item clicked: " + id);
        }
    }

    /**
     * Always two pages, built by ArrayListFragment.newInstance with the page position.
     * FragmentPagerAdapter calls getItem only for pages whose fragment the manager does not
     * already hold.
     */
    public static class MyAdapter extends FragmentPagerAdapter {
        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            return ArrayListFragment.newInstance(position);
        }
    }

    private static class BooleanValue {
        private boolean mValue = false;

        public BooleanValue(Boolean bool) {
            mValue = bool;
        }

        public BooleanValue(boolean bool) {
            mValue = bool;
        }

        public boolean getValue() {
            return mValue;
        }

        public void setValue(Boolean bool) {
            mValue = bool;
        }

        public void setValue(boolean bool) {
            mValue = bool;
        }
    }

    /**
     * Posts a logout request to the server. Only on success does it clear the local login state
     * and return to LoginActivity.
     */
    private class LogoutTask extends ModalSrvAsyncTask<WSHTTPSUrlConnection> {
        protected JSONObject mRespJson;
        protected Intent mNextActivityIntent;

        public LogoutTask(Context ctx) {
            super(new WSHTTPSUrlConnection(ctx));

            // The LoginActivity intent is built up front and started after the local cleanup.
            mNextActivityIntent = new Intent(DashboardActivity.this, com.torvirex.taximan.LoginActivity.class);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.e("AsyncTask", "onPreExecute");
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // A false result, from any exception or a reply that is not JSON, leaves all login
            // state untouched.
            if (result) {
                Application.getInstance().getSTPExecutor().execute(
                        new Runnable() {
                            @Override
                            public void run() {
                                SharedPreferences prefs = getSharedPreferences(getPackageName() + "_prefs", MODE_PRIVATE);
                                SharedPreferences.Editor editor;

                                // my_user_id is zeroed and location updates are stopped in one
                                // transaction before the database is closed. An
                                // IllegalStateException from the database is printed and cleanup
                                // continues.
                                Database db = Application.getInstance().getDatabase();

                                try {
                                    db.beginTransaction();
                                    try {
                                        Setting myuids = db.findOrInstantiate(
                                                Setting.class,
                                                new QueryCriteria().add("name", "my_user_id")
                                        );
                                        myuids.set("value", 0);
                                        myuids.save();

                                        Application.getInstance().stopLocationUpdates();

                                        db.commit();
                                    } catch (Database.Exception e) {
                                        e.printStackTrace();
                                    } catch (Model.NoSuchAttributeException e) {
                                        e.printStackTrace();
                                    } finally {
                                        db.finalizeTransaction();
                                    }
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                }

                                Application.getInstance().closeDatabase();

                                // LoggedIn and InService become false, which onCreate and onResume
                                // check. commit() writes synchronously on this executor thread.
                                editor = prefs.edit();
                                editor.putBoolean("LoggedIn", false);
                                editor.putBoolean("InService", false);
                                editor.remove("vehicleId");
                                editor.remove("photoUrl");
                                editor.remove("id");
                                editor.commit();

                                Application.getInstance().removeFCMHbAlarm();

                                startActivity(mNextActivityIntent);
                                // The dashboard finishes after the next post-resume notification,
                                // leaving LoginActivity in front.
                                getOnPostResumeObservable().addObserver(new Observer() {
                                    @Override
                                    public void update(Observable obs, Object object) {
                                        finish();
                                    }
                                });
                            }
                        }
                );
            }
        }

        @Override
        protected Boolean doInBackground(String... urls) {
            // urls[0] is the service path and urls[1] the JSON body; the whole array goes to
            // openUrlConnection.
            String updateMsg = urls[1];
            try {
                this.openUrlConnection(urls);
                this.preparePost(updateMsg);

                DataOutputStream out = new DataOutputStream(this.getUrlConnection().getOutputStream());
                // getBytes() uses the platform default charset, which is UTF-8 on Android.
                out.write(updateMsg.getBytes());
                out.close();

                InputStream in = new BufferedInputStream(this.getUrlConnection().getInputStream());

                String str = convertStreamToString(in);
                // The reply must parse as a JSON object; otherwise the JSONException makes the
                // result false.
                mRespJson = new JSONObject(str);

                return true;
            } catch (Throwable t) {
                t.printStackTrace();
                return false;
            } finally {
                // The connection is disconnected in finally, after both success and failure.
                this.getUrlConnection().disconnect();
            }
        }
    }
}
