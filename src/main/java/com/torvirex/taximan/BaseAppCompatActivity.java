package com.torvirex.taximan;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.torvirex.lib.sync.SyncEvent;
import com.torvirex.lib.sync.UnreadMessagesQueue;
import com.torvirex.taximan.lib.viewmodel.ViewModelInitializable;
import com.torvirex.taximan.lib.viewmodel.ViewModelProvider;
import com.torvirex.taximan.pojo.Message;
import com.torvirex.taximan.syncv2.MsgSyncEvent;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import ext.TypefaceSpan;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Observable;
import java.util.TimeZone;

public class BaseAppCompatActivity extends AppCompatActivity implements AudioManager.OnAudioFocusChangeListener{

    private Thread mSyncQueueThread;
    private MediaPlayer mMediaPlayer;

    private OnPostResumeObservableDelegate mOnPostResumeObservableDelegate =
            new OnPostResumeObservableDelegate(this);

    /**
     * Subclasses subscribe here to run code after each onPostResume.
     */
    public OnPostResumeObservableDelegate.OnPostResumeObservable getOnPostResumeObservable(){
        return mOnPostResumeObservableDelegate.getOnPostResumeObservable();
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        // Notified after super.onPostResume, so observers see a fully resumed activity.
        mOnPostResumeObservableDelegate.onPostResume();
    }

    @Override
    protected  void onResume() {
        super.onResume();
        // The foreground flag is set on resume and cleared on pause, so it tracks only the resumed
        // activity.
        Application.getInstance().isInForeground(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen stays on for as long as any subclass activity is in the window.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Any failure while styling the action bar is swallowed so that onCreate still reaches the
        // language and consent setup.
        try{
            applyCustomActionbarStyle();
        } catch (Throwable e) {}
        changeLanguage();

        ViewModel viewModel = ViewModelProviders
                .of(this, ViewModelProvider.Factory.newFromActivity(this))
                .get(ViewModel.class);

        final BaseAppCompatActivity activity = this;
        // A new activity has no consent dialog up, even where the view model outlived one on rotation.
        viewModel.mUserConsentDialogIsShown.setValue(false);

        viewModel.mMustShowConsentDialog.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                if(aBoolean){
                    // Marking the dialog as shown first makes the mediator emit false, so later
                    // emissions do not open a second dialog while this one is up.
                    viewModel.mUserConsentDialogIsShown.setValue(true);
                    String appName = Application.getInstance().getResources().getString(R.string.app_name);
                    // The file name and the "location_consent_obtained" key must match those read
                    // in ViewModel.initialize, or a stored answer is not seen on the next start.
                    final SharedPreferences prefs = Application.getInstance().getSharedPreferences(Application.getInstance().getPackageName() + "_prefs", Context.MODE_PRIVATE);
                    new MaterialAlertDialogBuilder(activity)
                            .setTitle("Your Consent is Required")
                            .setCancelable(false)
                            .setMessage("Приложението " + appName + " събира данни за Вашето местоположение с цел да Ви подава поръчки близо до Вас, дори когато е затворено или се намира на заден план.\n\n" +
                                    "\n" +
                                    "The " + appName + " app collects data about your location to enable reception of nearby taxi ride orders even while it is closed or is in the background. ")
                            .setPositiveButton("Съгласие", (dialog, which) -> {
                                // Consent is set before clearing the shown flag, so both mediator
                                // sources evaluate to false and the dialog is not offered again.
                                viewModel.mUserConsentObtained.setValue(true);
                                viewModel.mUserConsentDialogIsShown.setValue(false);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("location_consent_obtained", true);
                                editor.commit();
                            })
                            .setNegativeButton("Отказ", (dialog, which) -> {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("location_consent_obtained", false);
                                editor.commit();
                                viewModel.mUserConsentObtained.setValue(false);
                                viewModel.mUserConsentDialogIsShown.setValue(false);
                                activity.finish();
                            })
                            .show();
                }
            }
        });

        viewModel.mUserConsentObtained.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                // runtime permissions are only checked and requested from API level 23 on
                if(aBoolean!=null&&aBoolean&&Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                    if(ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION)
                                    == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(activity, android.Manifest.permission.INTERNET)
                                    == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_NETWORK_STATE)
                                    == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(activity, android.Manifest.permission.RECEIVE_BOOT_COMPLETED)
                                    == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WAKE_LOCK)
                                    == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(activity, android.Manifest.permission.DISABLE_KEYGUARD)
                                    == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_WIFI_STATE)
                            == PackageManager.PERMISSION_GRANTED &&
                            ((
                                    Build.VERSION.SDK_INT<28) ||
                                    (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.FOREGROUND_SERVICE)
                                            == PackageManager.PERMISSION_GRANTED)
                            )
                    ){
                        allPermissionsGranted();
                    } else {
                        Application.getInstance().getSTPExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                // Request code 1 must match the case handled in
                                // onRequestPermissionsResult.
                                requestPermissions(new String[]{
                                        Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.READ_PHONE_STATE,
                                        Manifest.permission.INTERNET,
                                        Manifest.permission.ACCESS_NETWORK_STATE,
                                        Manifest.permission.RECEIVE_BOOT_COMPLETED,
                                        Manifest.permission.WAKE_LOCK,
                                        Manifest.permission.DISABLE_KEYGUARD,
                                        Manifest.permission.ACCESS_WIFI_STATE,
                                        Manifest.permission.FOREGROUND_SERVICE
                                }, 1);
                            }
                        });
                    }
                }
            }
        });
    }

    private void clDelegate(Context ctx){
        Resources res = ctx.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        // The locale comes from BuildConfig, for example language "bg" and region "BG" give bg-BG.
        conf.setLocale(new Locale.Builder().setLanguage(BuildConfig.L18N_LANGUAGE).setRegion(BuildConfig.L18N_REGION).build());
        res.updateConfiguration(conf, dm);
    }

    public void changeLanguage(){
        // Both the activity and the Application resources get the locale, because strings are also
        // read through Application.getInstance().getResources().
        clDelegate(this);
        clDelegate(Application.getInstance());
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // The player is released once and the field is cleared, so a later release is not
        // attempted on a dead instance.
        if(mMediaPlayer!=null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    protected void initMediaPlayer(){
        if (mMediaPlayer!=null) {
            mMediaPlayer.stop();
        }
        String sound = "new_message_notification";
        int resId = getResources().getIdentifier(sound, "raw", getPackageName());
        mMediaPlayer = MediaPlayer.create(getApplicationContext(), resId);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange)
        {
            case AudioManager.AUDIOFOCUS_GAIN:
                // resume playback
                if (mMediaPlayer == null)
                    initMediaPlayer();
                else if (!mMediaPlayer.isPlaying())
                    mMediaPlayer.start();
                // Full volume is restored here after a ducked 0.1 level.
                mMediaPlayer.setVolume(1.0f, 1.0f);
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                // Lost focus for an unbounded amount of time:
                // stop playback and release media player
                if (mMediaPlayer != null && mMediaPlayer.isPlaying())
                    mMediaPlayer.stop();
                if(mMediaPlayer !=null)
                    mMediaPlayer.release();
                // Cleared after release so a later AUDIOFOCUS_GAIN builds a new player instead of
                // using a released one.
                mMediaPlayer = null;
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus for a short time, but we have to stop
                // playback. We don't release the media player because playback
                // is likely to resume
                if (mMediaPlayer != null && mMediaPlayer.isPlaying())
                    mMediaPlayer.pause();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time, but it's ok to keep playing
                // at an attenuated level
                if (mMediaPlayer != null && mMediaPlayer.isPlaying())
                    mMediaPlayer.setVolume(0.1f, 0.1f);
                break;
        }
    }
    /**
     * Hook for subclasses, called once the needed permissions are present or once a permission
     * request returns.
     */
    public void allPermissionsGranted() {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                // This runs for any result delivered with code 1, whatever grantResults holds.
                allPermissionsGranted();
            }
        }
    }

    @Override
    public void onStart(){
        Application app = Application.getInstance();
        // Registered before super.onStart so the active context already points at this activity
        // while the start callbacks run.
        app.setActiveContext(this);
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Application.getInstance().isInForeground(false);
    }

    @Override
    protected void onStop(){
        // The next activity's onStart runs before this onStop, so the active context is reset to
        // the Application only if no other activity has already claimed it.
        if(Application.getInstance().getActiveContext()==this)
        {
            Application.getInstance().setActiveContext(Application.getInstance());
        }
        super.onStop();
        interruptMessagesThread();
    }

    protected void interruptMessagesThread(){
        if(mSyncQueueThread!=null){
            mSyncQueueThread.interrupt();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    protected void applyCustomActionbarStyle(){
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        if (actionBar == null) {
            throw new AssertionError();
        }
        SpannableString s = new SpannableString(actionBar.getTitle());
        // The span covers the whole title, from 0 to its length.
        s.setSpan(new TypefaceSpan(this, "Roboto-Thin.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(s);
    }

    /**
     * Holds unread count, GPS, network, inactivity and consent state shared between the activity
     * and its observers; initialize() sets up the consent mediator.
     */
    public static class ViewModel extends androidx.lifecycle.ViewModel implements ViewModelInitializable {
        // Number of unread messages
        private MutableLiveData<Integer> mNumUnreadMessages = new MutableLiveData<>();
        private MutableLiveData<Boolean> mGPSDisabled = new MutableLiveData<>();
        private MutableLiveData<Boolean> mNetworkingDisabled = new MutableLiveData<>();
        private MutableLiveData<Boolean> mInactive = new MutableLiveData<>();
        private MutableLiveData<Boolean> mUserConsentObtained = new MutableLiveData<>();
        /* Used to show/hide user consent dialog */
        private MutableLiveData<Boolean> mUserConsentDialogIsShown = new MutableLiveData<>();
        /* Show user consent dialog if not obtained and not shown yet */
        private MediatorLiveData<Boolean> mMustShowConsentDialog = new MediatorLiveData<>();

        private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
        private java.util.Observer mUnreadMessagesObserver;
        private final Runnable mInactiveRunnable = new Runnable() {
            @Override
            public void run() {
                mInactive.setValue(true);
            }
        };

        @Override
        public void initialize(Activity activity){
            Application.getInstance().getSTPExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    // make/update UnreadMessagesQueue table from Message table
                    Application.getInstance().getDatabase().acquireLock();
                    SQLiteDatabase rdb = Application.getInstance().getDB().getReadableDatabase();
                    MessageSyncWSAsyncTask.handleUnresolvedMessages(rdb);
                    rdb.close();
                    Application.getInstance().getDatabase().releaseLock();

                    // post the num of unread messages
                    final UnreadMessagesQueue sq = Application.getInstance().getUnreadMessagesQueue();
                    // postValue because this runs on the executor thread, not on the main thread.
                    mNumUnreadMessages.postValue(sq.size());
                    // start observing updates of unread messages
                    sq.onResized().addObserver(mUnreadMessagesObserver = new java.util.Observer() {
                        @Override
                        public void update(Observable observable, Object message) {
                            mNumUnreadMessages.postValue(sq.size());
                        }
                    });
                }
            });

            SharedPreferences prefs = Application.getInstance().getSharedPreferences(Application.getInstance().getPackageName() + "_prefs", Context.MODE_PRIVATE);
            // contains() separates "never answered" from an explicit refusal; the first becomes
            // null so the mediator still asks.
            if(prefs.contains("location_consent_obtained")){
                mUserConsentObtained.setValue(prefs.getBoolean("location_consent_obtained", false));
            } else {
                mUserConsentObtained.setValue(null);
            }

            mMustShowConsentDialog.addSource(mUserConsentObtained, new Observer<Boolean>() {
                @Override
                public void onChanged(Boolean val) {
                    // A null value means the user was never asked, so both null and false show the
                    // dialog and only true hides it.
                    mMustShowConsentDialog.setValue(val==null?true:!val);
                }
            });

            mMustShowConsentDialog.addSource(mUserConsentDialogIsShown, new Observer<Boolean>() {
                @Override
                public void onChanged(Boolean val) {
                    Boolean isObtained = mUserConsentObtained.getValue();
                    if(val==null) val = false;
                    if(isObtained==null) isObtained = false;
                    // Missing values count as false, so the dialog is wanted only while consent is
                    // not obtained and no dialog is currently shown.
                    mMustShowConsentDialog.setValue((!isObtained)&&(!val));
                }
            });
        }

        @Override
        protected void onCleared(){
            // The queue is application-wide, so the observer would keep this view model alive.
            Application.getInstance().getUnreadMessagesQueue().onResized().deleteObserver(mUnreadMessagesObserver);
        }

        public LiveData<Boolean> consentObtained(){
            return mUserConsentObtained;
        }

        public void onPause(){
        }

        public void onUserInteraction(){
            // setValue must run on the main thread, as must the Handler bound to the main looper.
            mInactive.setValue(false);
            mMainThreadHandler.removeCallbacks(mInactiveRunnable);
            // Every interaction restarts a 45000 ms (45 s) countdown; mInactive turns true only
            // after 45 s with no further call.
            mMainThreadHandler.postDelayed(mInactiveRunnable, 45000);
        }

        public MutableLiveData<Boolean> getInactive(){
            return mInactive;
        }

        public MutableLiveData<Boolean> getGPSDisabled(){
            return mGPSDisabled;
        }

        public MutableLiveData<Boolean> getNetworkingDisabled(){
            return mNetworkingDisabled;
        }

        public MutableLiveData<Integer> getNumUnreadMessages(){
            return mNumUnreadMessages;
        }
    }

    static class MessageListAdapter extends RecyclerView.Adapter <MessageListAdapter.ViewHolder>{

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ConstraintLayout v = (ConstraintLayout) LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.item_message_new, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            TextView tv;
            tv =  holder.itemView.findViewById(R.id.tvBody);
            TextView tvInfo = holder.itemView.findViewById(R.id.tvInfo);
            UnreadMessagesQueue q = Application.getInstance().getUnreadMessagesQueue();
            // position indexes the same queue whose size getItemCount reports, and every entry is
            // expected to be a MsgSyncEvent.
            SyncEvent se = q.get(position);
            Message msgRow = ((MsgSyncEvent) se).getRow();
            tv.setText(Html.fromHtml(""+msgRow.text));
            Configuration config = Application.getInstance().getResources().getConfiguration();
            Locale currentLocale = config.locale;
            TimeZone tz = TimeZone.getDefault();
            SimpleDateFormat sdf = new SimpleDateFormat(BuildConfig.DATE_FORMAT, currentLocale);
            sdf.setTimeZone(tz);
            // sentOn is parsed as "yyyy-MM-dd HH:mm:ss" in the default zone and shown with
            // DATE_FORMAT in the same zone, so the time is not shifted.
            SimpleDateFormat sfs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                tvInfo.setText(sdf.format(sfs.parse(msgRow.sentOn)));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return Application.getInstance().getUnreadMessagesQueue().size();
        }

        static class ViewHolder extends RecyclerView.ViewHolder{
            public ViewHolder(View itemView){
                super(itemView);
            }
        }
    }
}
