/*
 * Tests how the standard dashboard's pager follows the driver's login status: page 1 for status 2
 * and page 0 otherwise. A helper starts the stub server with a changed session and logs in. The
 * three tests cover three cases: the driver choosing a page, which changes the status on the
 * server and in the session; a status set on the server, which moves the pager; and a driver
 * marked in an order, who cannot change status.
 */
package com.torvirex.taximan;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import androidx.appcompat.widget.SwitchCompat;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ScheduledThreadPoolExecutor;

/** J5: the available/busy pager of the standard dashboard. */
@RunWith(RobolectricTestRunner.class)
public class AvailableBusyPagerTest {
    /** Starts the server with maria's session changed, in standard mode, and logs her in. */
    static DashboardActivity maria(StubServer[] server, int loginStatus, int inOrder) throws Exception {
        JSONObject state = StubServer.exampleState();
        // The second driver's session gets the status and in_order flag before the server starts,
        // so the login reads them.
        state.getJSONArray("drivers").getJSONObject(1).getJSONObject("session").put("login_status", loginStatus).put("in_order", inOrder);
        // Set before the login, since this setting takes effect when the dashboard next starts.
        SettingsRegistry.Companion.on(Application.getInstance()).setExtendedDashboardFeatures(false);
        server[0] = StubServer.start(state);
        DashboardActivity d = AppDriver.login("maria", "abcd", "CA1").get();
        // For example, maria(server, 2, 0) waits until page 1 shows; status 1 waits for page 0.
        AppDriver.waitFor(() -> ((ViewPager) d.findViewById(R.id.pager)).getCurrentItem() == (loginStatus == 2 ? 1 : 0));
        return d;
    }

    @Test
    public void busyDriverSelectsAvailable() throws Exception {
        StubServer[] server = new StubServer[1];
        try {
            ViewPager pager = maria(server, 2, 0).findViewById(R.id.pager);
            pager.setCurrentItem(0);
            // Swiping to page 0 sets status 1 on the server first, and then in the local session.
            AppDriver.waitFor(() -> OnOffSwitchTest.serverStatus(server[0], 1) == 1);
            AppDriver.waitFor(() -> Application.getInstance().getSession().getInteger("login_status") == 1);
            assertEquals(0, pager.getCurrentItem());
        } finally {
            server[0].close();
        }
    }

    /** A status the dispatcher sets moves the pager on the main thread, as views require. */
    @Test
    public void serverStatusMovesThePagerOnTheMainThread() throws Exception {
        StubServer[] server = new StubServer[1];
        try {
            ViewPager pager = maria(server, 1, 0).findViewById(R.id.pager);
            Thread[] selectedOn = new Thread[1];
            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    selectedOn[0] = Thread.currentThread();
                }
            });
            // The stub starts again from its edited state, so the next sync reads login_status 2;
            // fireAlarm starts that sync.
            JSONObject state = server[0].state();
            state.getJSONArray("drivers").getJSONObject(1).getJSONObject("session").put("login_status", 2);
            server[0].close();
            server[0] = StubServer.start(state);
            SyncTest.fireAlarm();
            AppDriver.waitFor(() -> selectedOn[0] != null);
            // The listener records the thread that selected the page, which must be the main
            // looper's thread.
            assertEquals(Looper.getMainLooper().getThread(), selectedOn[0]);
            assertEquals(1, pager.getCurrentItem());
        } finally {
            server[0].close();
        }
    }

    @Test
    public void statusChangesRefusedInOrder() throws Exception {
        StubServer[] server = new StubServer[1];
        try {
            DashboardActivity d = maria(server, 1, 1);
            ViewPager pager = d.findViewById(R.id.pager);
            pager.setCurrentItem(1);
            // With in_order 1, the move to page 1 is undone and the pager returns to page 0.
            AppDriver.waitFor(() -> pager.getCurrentItem() == 0);

            SwitchCompat sw = OnOffSwitchTest.onOffSwitch(d);
            sw.performClick();
            ScheduledThreadPoolExecutor ex = Application.getInstance().getSTPExecutor();
            // The commit runs on the shared STP executor, so the checks wait until it has no
            // active task and an empty queue.
            AppDriver.waitFor(() -> ex.getActiveCount() == 0 && ex.getQueue().isEmpty());
            assertEquals(1, (int) Application.getInstance().getSession().getInteger("login_status"));
            // Neither the session nor the server leaves status 1.
            assertEquals(1, OnOffSwitchTest.serverStatus(server[0], 1));
        } finally {
            server[0].close();
        }
    }
}
