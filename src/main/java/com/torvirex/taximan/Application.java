/*
 * Holds the process-wide state that the rest of the app reaches through getInstance(). This covers
 * one executor for background work, a lazily opened database, the unread-message queue, the
 * plot-order LiveData and the latest GPS fix. A repeating alarm drives resync(), which posts to
 * the server and writes its answer into the database in one transaction. It then requeues unread
 * messages, updates the set of new plot orders and reports the outcome as package-local
 * broadcasts. getInstance() returns null until onCreate() has run. Location state is written by
 * LocationService and read here.
 */
package com.torvirex.taximan;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.MutableLiveData;

import com.torvirex.lib.sync.UnreadMessagesQueue;
import com.torvirex.taximan.db.data.models.Order;
import com.torvirex.taximan.db.data.models.Session;
import com.torvirex.taximan.db.data.models.Setting;
import com.torvirex.taximan.lib.arch.lifecycle.MemoLiveData;
import com.torvirex.taximan.lib.db.Database;
import com.torvirex.taximan.lib.db.QueryCriteria;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * Process singleton: shared executor, database, session, sync, location state and settings.
 */
public class Application extends android.app.Application {

    public static final String TAG = "Taximan";

    private static final String ACTION_HEARTBEAT = "com.torvirex.taximan.intent.Heartbeat";
    private static final String ACTION_LOST_HEARTBEAT = "com.torvirex.taximan.intent.LostHeartbeat";
    private static final String ACTION_UPDATE_REQUIRED = "com.torvirex.taximan.intent.UpdateRequired";

    private static Application sInstance;

    /** Shared background executor (Kotlin also reads it as the field sTPExecutor). */
    public final ScheduledThreadPoolExecutor sTPExecutor = new ScheduledThreadPoolExecutor(4);

    private Database mDatabase;

    private final UnreadMessagesQueue mUnreadMessagesQueue = new UnreadMessagesQueue();
    /**
     * Holds the ids of plot orders not yet shown, starting as an empty set rather than null.
     * writeSyncAnswer() posts a new set instead of mutating the one already posted.
     */
    private final MutableLiveData<HashSet<Long>> mLDNumNewPlotOrders = new MutableLiveData<>(new HashSet<Long>());
    private final MemoLiveData<HashSet<Long>> mLDNumNewPlotOrdersMemo = new MemoLiveData<>(mLDNumNewPlotOrders);
    /** Plot-order ids already reported by a sync. */
    private final HashSet<Long> mSeenPlotOrders = new HashSet<>();

    private final MutableLiveData<Boolean> mMockLocationEnabled = new MutableLiveData<>();
    private final MutableLiveData<Boolean> mRequestingLocationUpdates = new MutableLiveData<>();
    /**
     * Volatile because the location listener writes it on the main thread while getLocation() and
     * isMockLocationEnabled() may read it from any thread.
     */
    private volatile Location mLocation;

    private volatile boolean mInForeground;
    private volatile boolean mShowMessages = true;
    private volatile Context mActiveContext;

    public static Application getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate() runs before any activity, service or receiver of the process is
        // created, so they can all rely on getInstance() being set.
        sInstance = this;
        mActiveContext = this;
    }

    public ScheduledThreadPoolExecutor getSTPExecutor() {
        return sTPExecutor;
    }

    /**
     * The database, opened on first use and again after closeDatabase().
     */
    public synchronized Database getDatabase() {
        // Synchronized so that two threads can't each open a Database. After closeDatabase() nulls
        // the field, the next call opens a new one.
        if (mDatabase == null) {
            mDatabase = new Database(this);
        }
        return mDatabase;
    }

    public Database getDB() {
        return getDatabase();
    }

    /**
     * Closes the database once a transaction in progress has ended (its lock): closed under an
     * open transaction, the file stays locked for the next writer. The lock is taken outside this
     * object's monitor, which that transaction's getDatabase() calls need.
     */
    public void closeDatabase() {
        Database db = getDatabase();
        db.acquireLock();
        try {
            synchronized (this) {
                // Cleared before close() so that a following getDatabase() call builds a new
                // Database instead of returning the closed one.
                mDatabase = null;
            }
            db.close();
        } finally {
            db.releaseLock();
        }
    }

    /**
     * The session row whose rowid is the value of Setting session_id; null when 0 or absent.
     */
    public Session getSession() {
        Database db = getDatabase();
        try {
            Setting ssid = db.find(Setting.class, new QueryCriteria().add("name", "session_id"));
            if (ssid == null) return null;
            Long id = ssid.getLong("value");
            // A null or 0 value means no session is set, as does a missing Setting row. Database
            // errors end the same way below.
            if (id == null || id == 0) return null;
            return db.find(Session.class, new QueryCriteria().add("rowid", id));
        } catch (Database.Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public SettingsRegistry getSettings() {
        return SettingsRegistry.Companion.on(this);
    }

    public UnreadMessagesQueue getUnreadMessagesQueue() {
        return mUnreadMessagesQueue;
    }

    public MutableLiveData<HashSet<Long>> getLDNumNewPlotOrders() {
        return mLDNumNewPlotOrders;
    }

    public MemoLiveData<HashSet<Long>> getLDNumNewPlotOrdersMemo() {
        return mLDNumNewPlotOrdersMemo;
    }

    /** The app's preferences: login state, credentials and the driver's details. */
    SharedPreferences prefs() {
        // Every caller gets the same file, named after the package plus _prefs. That is how the
        // values LoginActivity writes are the ones resync() and the connections read.
        return getSharedPreferences(getPackageName() + "_prefs", MODE_PRIVATE);
    }

    private void sendAppBroadcast(Intent intent) {
        // Restricting the intent to this package keeps the heartbeat and update broadcasts inside
        // the app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Posts /user/sync on the executor (logged-in users only) and writes the answer into the
     * database in one transaction, then broadcasts Heartbeat, or LostHeartbeat on any failure.
     */
    public void resync() {
        sTPExecutor.execute(new java.lang.Runnable() {
            @Override
            public void run() {
                // Checked when the task runs, not when resync() is called. So a logout that
                // happens before the task starts still stops the request.
                if (!prefs().getBoolean("LoggedIn", false)) return;
                try {
                    String answer = new WSHTTPSUrlConnection(Application.this).post("/user/sync", "{}");
                    JSONObject resp = new JSONObject(answer);
                    // A refused answer writes nothing and reports a lost heartbeat, the same as a
                    // failed request.
                    if (!resp.optBoolean("Accepted", false)) {
                        sendAppBroadcast(new Intent(ACTION_LOST_HEARTBEAT));
                        return;
                    }
                    // If writing throws, Heartbeat is never sent and the catch below sends
                    // LostHeartbeat instead.
                    writeSyncAnswer(resp);
                    sendAppBroadcast(new Intent(ACTION_HEARTBEAT));
                    // isNull() is tested first because org.json's optString() turns a JSON null
                    // into the text null, which would otherwise pass as a URL.
                    String updateUrl = resp.isNull("UpdateRequired") ? null : resp.optString("UpdateRequired", null);
                    if (updateUrl != null && !updateUrl.isEmpty()) {
                        sendAppBroadcast(new Intent(ACTION_UPDATE_REQUIRED).putExtra("AppUpdateUrl", updateUrl));
                    }
                } catch (Exception e) {
                    Log.w(TAG, "sync failed", e);
                    sendAppBroadcast(new Intent(ACTION_LOST_HEARTBEAT));
                }
            }
        });
    }

    private void writeSyncAnswer(JSONObject resp) throws Exception {
        Database db = getDatabase();
        db.beginTransaction();
        try {
            JSONObject sessJson = resp.optJSONObject("Session");
            // The stored session is only updated, never created. With no local session, or no
            // Session in the answer, it stays as it is.
            Session session = getSession();
            if (sessJson != null && session != null) {
                session.setFromJson(sessJson);
                session.save();
            }

            saveOrders(resp.optJSONArray("Orders"));

            JSONArray messages = resp.optJSONArray("Messages");
            if (messages != null) {
                SQLiteDatabase wdb = db.getWritableDatabase();
                for (int i = 0; i < messages.length(); i++) {
                    JSONObject mj = messages.getJSONObject(i);
                    // OR IGNORE skips a row that would break a table constraint, instead of
                    // throwing and leaving the whole sync uncommitted.
                    wdb.execSQL(
                            "INSERT OR IGNORE INTO messages (remote_id, text, sentOn) VALUES (?, ?, ?)",
                            new Object[]{mj.getLong("remote_id"), mj.optString("text", ""), mj.optString("sentOn", "")}
                    );
                }
            }

            // Reached only when every step above succeeded. finalizeTransaction() then ends the
            // transaction on either path.
            db.commit();
        } finally {
            db.finalizeTransaction();
        }

        // Taken after the transaction ends, so the queue is filled from committed rows. It is the
        // same lock closeDatabase() takes before closing, so the database stays open while the
        // cursor is read.
        db.acquireLock();
        try {
            MessageSyncWSAsyncTask.handleUnresolvedMessages(db.getReadableDatabase());
        } finally {
            db.releaseLock();
        }

        JSONArray plotOrders = resp.optJSONArray("PlotOrders");
        if (plotOrders != null) {
            HashSet<Long> fresh = new HashSet<>();
            synchronized (mSeenPlotOrders) {
                for (int i = 0; i < plotOrders.length(); i++) {
                    long id = plotOrders.getLong(i);
                    // add() returns true only for an id not seen before. For example, with 5
                    // already seen, an answer of [5, 7, 7] gives fresh = {7}.
                    if (mSeenPlotOrders.add(id)) fresh.add(id);
                }
            }
            if (!fresh.isEmpty()) {
                HashSet<Long> current = mLDNumNewPlotOrders.getValue();
                // A copy is posted so that the set observers already hold is not changed under
                // them. postValue() is used because this runs on an executor thread.
                HashSet<Long> next = current == null ? new HashSet<Long>() : new HashSet<>(current);
                next.addAll(fresh);
                mLDNumNewPlotOrders.postValue(next);
            }
        }
    }

    /**
     * Saves the server's orders (from a sync or the login answer) inside the caller's transaction.
     */
    void saveOrders(JSONArray orders) throws Exception {
        if (orders == null) return;
        for (int i = 0; i < orders.length(); i++) {
            JSONObject oj = orders.getJSONObject(i);
            // Orders are matched by remote_id: a stored order is updated and an unknown one is
            // created. A missing remote_id throws, which leaves the caller's transaction
            // uncommitted.
            Order order = getDatabase().findOrInstantiate(Order.class, new QueryCriteria().add("remote_id", oj.getLong("remote_id")));
            order.setFromJson(oj);
            order.save();
        }
    }

    private PendingIntent heartbeatAlarmIntent() {
        Intent intent = new Intent(this, HeartbeatAlarmReceiver.class);
        // The same request code and intent on every call make this PendingIntent match the
        // alarm's, so removeFCMHbAlarm() can cancel it. Newer Android versions require the
        // FLAG_IMMUTABLE mutability flag.
        return PendingIntent.getBroadcast(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Repeating alarm every MAIN_TIMER_TIMEOUT seconds; its receiver calls resync().
     */
    public void setFCMHbAlarm() {
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The seconds are multiplied as a long, so a timeout of 60 gives 60000 ms without int
        // overflow. The first alarm fires one interval from now.
        long interval = BuildConfig.MAIN_TIMER_TIMEOUT * 1000L;
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval,
                interval, heartbeatAlarmIntent());
    }

    public void removeFCMHbAlarm() {
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.cancel(heartbeatAlarmIntent());
    }

    /**
     * Starts the foreground location service.
     */
    public void startForegroundServices() {
        Intent intent = new Intent(this, LocationService.class);
        // From API 26, a service started this way must enter the foreground. LocationService does
        // this by calling startForeground() in onStartCommand().
        if (Build.VERSION.SDK_INT >= 26) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    public void stopLocationUpdates() {
        stopService(new Intent(this, LocationService.class));
        // Posted right away instead of waiting for the service's onDestroy(), which posts false
        // again.
        mRequestingLocationUpdates.postValue(false);
    }

    /** True while the location service has GPS updates requested. */
    public MutableLiveData<Boolean> getRequestingLocationUpdates() {
        return mRequestingLocationUpdates;
    }

    public Location getLocation() {
        return mLocation;
    }

    public void setLocation(Location location) {
        mLocation = location;
    }

    @SuppressWarnings("deprecation")
    public boolean isMockLocationEnabled() {
        // Read once into a local so the null check and isFromMockProvider() use the same fix, even
        // if another thread replaces it.
        Location l = mLocation;
        return BuildConfig.MOCK_LOCATIONS_CHECK && l != null && l.isFromMockProvider();
    }

    public MutableLiveData<Boolean> getMockLocationEnabledLiveData() {
        return mMockLocationEnabled;
    }

    public boolean isGPSDisabled() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return !lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @SuppressWarnings("deprecation")
    public boolean isNetworkingEnabled() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // No active network, or one that is not yet connected, counts as offline.
        return ni != null && ni.isConnected();
    }

    /** Set on resume, cleared on pause (a setter despite its name). */
    public void isInForeground(boolean inForeground) {
        mInForeground = inForeground;
    }

    public void setActiveContext(Context context) {
        mActiveContext = context;
    }

    public Context getActiveContext() {
        return mActiveContext;
    }

    public void applyDayNight() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /** Called while the taxi is not working (login_status 4). */
    public void disableShowMessages() {
        mShowMessages = false;
    }

    public void enableShowMessages() {
        mShowMessages = true;
    }
}
