package com.torvirex.taximan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/** Drives the app as a user does: starts it, logs in through LoginActivity, waits for the main thread. */
public class AppDriver {

    /** Runs the main looper until the condition holds; background work goes on meanwhile. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity that the given one started, waiting for it. */
    public static Intent nextStarted(Activity a) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts an activity as Android does: a window is shown only for one not finished by then. */
    public static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).create().start().postCreate(null).resume();
        return c.get().isFinishing() ? c : c.visible();
    }

    /** Starts the app at its launcher activity and logs in; returns the dashboard, set up. */
    public static ActivityController<DashboardActivity> login(String username, String password, String carNumber) {
        forgetStatics();
        // Android creates the manifest's providers at the app's start; Robolectric leaves it to us.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        // Android binds the app's own services; Robolectric hands a null binder unless told.
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app, PlayerService.class),
                Robolectric.setupService(PlayerService.class).onBind(null));
        java.util.concurrent.ThreadPoolExecutor tasks = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        long done = tasks.getCompletedTaskCount();
        ActivityController<DashboardActivity> start = start(DashboardActivity.class, null);
        ActivityController<LoginActivity> login = start(LoginActivity.class, nextStarted(start.get()));
        // The user types after the logged-out start's logout request (refused: no credentials) has ended.
        waitFor(() -> tasks.getCompletedTaskCount() > done);
        fill(login.get(), username, password, carNumber);
        login.get().findViewById(R.id.btnLogin).performClick();
        // Started activities are queued app-wide: skip those the first start queued meanwhile
        Intent next;
        do next = nextStarted(login.get()); while (!String.valueOf(next.getComponent()).contains("DashboardActivity"));
        return start(DashboardActivity.class, next);
    }

    /** As in a new process: no row observers, order controllers or file roots of earlier tests. */
    static void forgetStatics() {
        try {
            for (java.lang.reflect.Field f : new java.lang.reflect.Field[]{com.torvirex.taximan.lib.db.Model.class.getDeclaredField("sRows"),
                    androidx.core.content.FileProvider.class.getDeclaredField("sCache")}) {
                f.setAccessible(true);
                ((java.util.Map<?, ?>) f.get(null)).clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        OrderViewController.storage.clear();
    }

    static void fill(Activity login, String username, String password, String carNumber) {
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        ((EditText) login.findViewById(R.id.carNumber)).setText(carNumber);
    }

    /** The texts of the shown text views under the view, one per line. */
    public static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }
}
