/*
 * Tests syncing against the stub server. ivan logs in and syncs on resume, then the heartbeat
 * alarm is fired by hand: with the server down the not-connected banner shows, and with a
 * restarted server holding a new order and queue the banner hides and the order, the queue and the
 * messages are saved. A second test builds an update APK with aapt, raises the server's minimum
 * version, and runs the update dialog the dashboard starts. A newer APK yields an installer intent
 * through the file provider, and one of the current version yields a toast.
 */
package com.torvirex.taximan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.lifecycle.ViewModelProvider;

import com.torvirex.taximan.db.data.models.Order;
import com.torvirex.taximan.lib.db.QueryCriteria;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** J7: sync on resume and by the heartbeat alarm, the connected banner, the required update. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    static final File APK = new File(StubServer.DIR, "update.apk");

    /** Fires the heartbeat alarm as the system does. */
    static void fireAlarm() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The next scheduled alarm is fired; the tests rely on it being the heartbeat.
        am.fireAlarm(am.peekNextScheduledAlarm());
    }

    static Order order(long id) {
        try {
            // Returns the order row with that remote id; a checked database exception fails the
            // test as an assertion error.
            return Application.getInstance().getDB().find(Order.class, new QueryCriteria().add("remote_id", id));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Logs in as ivan; the dashboard's sync on resume brings his orders; then the server stops. */
    static DashboardActivity loginAndSync(JSONObject state) throws Exception {
        // The server closes when this returns, so the first alarm afterwards finds it gone.
        try (StubServer server = StubServer.start(state)) {
            DashboardActivity d = AppDriver.login("ivan", "1234", "CA1234").get();
            AppDriver.waitFor(() -> order(1001) != null);
            return d;
        }
    }

    @Test
    public void alarmSyncBringsServerChangesAndBannerFollowsServer() throws Exception {
        JSONObject state = StubServer.exampleState();
        DashboardActivity d = loginAndSync(state);
        View banner = d.findViewById(R.id.containerMsgNotConnected);
        assertEquals(View.GONE, banner.getVisibility());
        fireAlarm();
        // With the server stopped, the alarm's sync fails and the banner shows.
        AppDriver.waitFor(() -> banner.getVisibility() == View.VISIBLE);

        // A new offered order 1009 for driver 1 is added and queued after 1006 in ivan's session.
        state.getJSONArray("orders").put(new JSONObject("{remote_id:1009,status:12,driver:1,from_address:'ул. Оборище 3'}"));
        state.getJSONArray("drivers").getJSONObject(0).getJSONObject("session").put("queue", "1006,1009");
        // A new server reads the changed state; the banner hides once a sync gets through.
        try (StubServer server = StubServer.start(state)) {
            fireAlarm();
            AppDriver.waitFor(() -> banner.getVisibility() == View.GONE);
        }
        assertEquals("ул. Оборище 3", order(1009).getString("from_address"));
        assertEquals("1006,1009", Application.getInstance().getSession().getString("queue"));
        DashboardActivity.ViewModel vm = new ViewModelProvider(d).get(DashboardActivity.ViewModel.class);
        assertEquals("1006,1009", vm.currentSession.getValue().getString("queue"));
        // After the sync at login and this one the table holds two rows, so a sync does not store
        // the same messages again.
        assertEquals(2, android.database.DatabaseUtils.queryNumEntries(
                Application.getInstance().getDB().getReadableDatabase(), "messages"));
    }

    /** Makes the APK that the server hands out as the update. */
    static void makeApk(int versionCode) throws Exception {
        File manifest = new File(StubServer.DIR, "AndroidManifest.xml");
        // A manifest with only the package name is enough for aapt to build an APK with the given
        // version code.
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"com.torvirex.taximan\"/>").getBytes());
        // aapt must be on the path and the framework resources at that location; a nonzero exit
        // fails the test.
        Process p = new ProcessBuilder("aapt", "package", "-f", "--version-code", "" + versionCode,
                "-M", manifest.getPath(), "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-F", APK.getPath()).inheritIO().start();
        assertEquals(0, p.waitFor());
    }

    /** Runs the update dialog the dashboard starts, hands back its result; what the dashboard starts then. */
    static Intent runUpdate(DashboardActivity d) throws Exception {
        Intent started;
        // Skips started intents until one whose component names AppUpdateDialog.
        do started = AppDriver.nextStarted(d); while (!String.valueOf(started.getComponent()).contains("AppUpdateDialog"));
        ActivityController<AppUpdateDialog> c = AppDriver.start(AppUpdateDialog.class, started);
        AppDriver.waitFor(() -> c.get().isFinishing());
        // The dialog must have copied the served APK byte for byte to taximan.apk in the
        // dashboard's files directory.
        assertArrayEquals(Files.readAllBytes(APK.toPath()),
                Files.readAllBytes(new File(d.getFilesDir(), "taximan.apk").toPath()));
        while (shadowOf(d).getNextStartedActivity() != null) ;
        // Hands the dialog's result code back to the dashboard as the result of the intent that
        // started it.
        shadowOf(d).receiveResult(started, shadowOf(c.get()).getResultCode(), null);
        // Returns null when the dashboard starts nothing for the result.
        return shadowOf(d).getNextStartedActivity();
    }

    @Test
    public void requiredUpdateOpensInstallerForNewerVersionElseToast() throws Exception {
        // The APK is built one version above the app before the server offers it.
        makeApk(BuildConfig.VERSION_CODE + 1);
        JSONObject state = StubServer.exampleState();
        DashboardActivity d = loginAndSync(state);
        // The server now requires the newer version and names the APK it hands out as the update.
        state.put("min_version_code", BuildConfig.VERSION_CODE + 1).put("update_apk", APK.getName());
        try (StubServer server = StubServer.start(state)) {
            fireAlarm();
            Intent install = runUpdate(d);
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            assertEquals(BuildConfig.FILE_PROVIDER_AUTHORITY, install.getData().getAuthority());
            // What the installer reads (not closed: under Robolectric that needs java.io opened)
            assertArrayEquals(Files.readAllBytes(APK.toPath()),
                    d.getContentResolver().openInputStream(install.getData()).readAllBytes());

            // The APK is rebuilt at the current version while the server still requires a newer
            // one, so no installer starts and the toast mentions the older version.
            makeApk(BuildConfig.VERSION_CODE);
            fireAlarm();
            assertNull(runUpdate(d));
            assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("older-than-current"));
        }
    }
}
