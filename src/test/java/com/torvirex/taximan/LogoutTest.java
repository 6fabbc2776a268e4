/*
 * Covers the ways a dashboard session ends and the database rules that logout depends on. Logout
 * from the drawer item and a session_id setting set to 0 before a resume both end in
 * assertLoggedOut. That helper waits for the login screen intent, checks the server and
 * preferences, then waits for the dashboard to finish. One test recreates the dashboard and counts
 * the observers on the session_id row; another runs a transaction on a second thread while
 * closeDatabase is called.
 */
package com.torvirex.taximan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.torvirex.taximan.db.data.models.Setting;
import com.torvirex.taximan.db.data.models.Session;
import com.torvirex.taximan.lib.db.Database;
import com.torvirex.taximan.lib.db.QueryCriteria;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
    /** The server has closed the session, the login screen opens, the local login is gone. */
    static void assertLoggedOut(StubServer server, DashboardActivity d) throws Exception {
        // getNextStartedActivity consumes one intent per call, so polling moves past any intents
        // started before the login screen; filterEquals compares action, component and data but
        // not extras.
        AppDriver.waitFor(() -> {
            Intent next = shadowOf(d).getNextStartedActivity();
            return next != null && new Intent(d, LoginActivity.class).filterEquals(next);
        });
        assertFalse(server.state().getJSONArray("drivers").getJSONObject(0).getBoolean("logged_in"));
        // The default is true, so a missing key also fails the check.
        assertFalse(Application.getInstance().prefs().getBoolean("LoggedIn", true));
        AppDriver.waitFor(d::isFinishing);
    }

    @Test
    public void logoutFromTheDrawer() throws Exception {
        try (StubServer server = StubServer.start(StubServer.exampleState())) {
            DashboardActivity d = AppDriver.login("ivan", "1234", "CA1234").get();
            DrawerLayout drawer = d.findViewById(R.id.drawer_layout);
            ListView list = d.findViewById(R.id.left_drawer);
            // After BackHomeTest.home the drawer is expected to be open.
            BackHomeTest.home(d, drawer);
            assertTrue(drawer.isDrawerOpen(list));
            // Position 6 is the logout item; its label after a three-character prefix is checked
            // before the click.
            TextView item = (TextView) list.getChildAt(6);
            assertEquals("Изход", item.getText().toString().substring(3));
            list.performItemClick(item, 6, list.getItemIdAtPosition(6));
            assertLoggedOut(server, d);
            // The first local Session row keeps a non-null logged_out value after logout.
            assertNotNull(Application.getInstance().getDatabase().find(Session.class, new QueryCriteria()).getString("logged_out"));
        }
    }

    @Test
    public void sessionGoneLogsOutOnResume() throws Exception {
        try (StubServer server = StubServer.start(StubServer.exampleState())) {
            ActivityController<DashboardActivity> c = AppDriver.login("ivan", "1234", "CA1234");
            AppDriver.waitFor(() -> true);
            Setting ssid = Application.getInstance().getDatabase().find(Setting.class, new QueryCriteria().add("name", "session_id"));
            // Setting session_id to 0 locally makes the session look gone; the dashboard notices
            // on resume.
            ssid.set("value", 0);
            ssid.save();
            c.pause().resume();
            assertLoggedOut(server, c.get());
        }
    }

    /** A recreated dashboard leaves one watch on the session id, and the drawer's logout goes on. */
    @Test
    public void recreatedDashboardWatchesTheSessionOnce() throws Exception {
        try (StubServer server = StubServer.start(StubServer.exampleState())) {
            ActivityController<DashboardActivity> c = AppDriver.login("ivan", "1234", "CA1234");
            Setting ssid = Application.getInstance().getDatabase().find(Setting.class, new QueryCriteria().add("name", "session_id"));
            // After login, exactly one observer watches the committed session_id row.
            AppDriver.waitFor(() -> ssid.getCommittedObservable().countObservers() == 1);
            c.recreate();
            ScheduledThreadPoolExecutor ex = Application.getInstance().getSTPExecutor();
            // The wait covers both the executor's pending work and the observer count; the 500 ms
            // sleep after it checks that no late registration raises the count.
            AppDriver.waitFor(() -> ex.getActiveCount() == 0 && ex.getQueue().isEmpty()
                    && ssid.getCommittedObservable().countObservers() == 1);
            Thread.sleep(500);
            assertEquals(1, ssid.getCommittedObservable().countObservers());
            DashboardActivity d = c.get();
            ListView list = d.findViewById(R.id.left_drawer);
            BackHomeTest.home(d, d.findViewById(R.id.drawer_layout));
            // The same position-6 logout is done from the recreated activity's drawer.
            list.performItemClick(list.getChildAt(6), 6, list.getItemIdAtPosition(6));
            assertLoggedOut(server, d);
        }
    }

    /** Logout's closeDatabase() while a sync still writes: the sync ends, the next login can write. */
    @Test
    public void closeDatabaseWaitsForATransactionInProgress() throws Exception {
        Database db = Application.getInstance().getDatabase();
        CountDownLatch inTransaction = new CountDownLatch(1);
        // A one-element array lets the thread's lambda write the flag; it stays false if any step
        // before the commit throws.
        Boolean[] committed = {false};
        Thread sync = new Thread(() -> {
            db.beginTransaction();
            try {
                setting("a").save();
                // The latch opens after the first save, so closeDatabase below is called while the
                // transaction is open and before the second save.
                inTransaction.countDown();
                Thread.sleep(300);
                setting("b").save();
                db.commit();
                committed[0] = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs in finally, so the transaction is finalized even when a step throws.
                db.finalizeTransaction();
            }
        });
        sync.start();
        inTransaction.await();
        // committed being true after join shows that the second save and the commit still ran
        // after the close was requested.
        Application.getInstance().closeDatabase();
        sync.join();
        assertTrue(committed[0]);
        // A save after closeDatabase must still work, as the next login would need.
        setting("session_id").save();
    }

    static Setting setting(String name) {
        Setting s = new Setting();
        s.set("name", name);
        s.set("value", 1);
        return s;
    }
}
