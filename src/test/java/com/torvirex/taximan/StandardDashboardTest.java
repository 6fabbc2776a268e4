/*
 * Drives the dashboard with extended features off against the stub server. Helpers log a driver in
 * in this mode, count answered syncs by Heartbeat broadcasts, pick the next started activity of
 * one class, and wait for views to appear. The order tests first log maria in without an order and
 * let one sync run, then write an order into her session and restart the server; pausing and
 * resuming the dashboard makes it sync and start the screen for that order's status while it
 * finishes. Other tests check the unread-message badge and dialog, and the plot orders icon with
 * its one-time sound.
 */
package com.torvirex.taximan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;

/** The standard dashboard (extended features off): orders by status, unread messages, plot orders. */
@RunWith(RobolectricTestRunner.class)
public class StandardDashboardTest {

    static ActivityController<DashboardActivity> standard(String user, String pw) {
        // The setting is written before login, so the dashboard starts in the standard mode.
        Application.getInstance().getSettings().setExtendedDashboardFeatures(false);
        return AppDriver.login(user, pw, "CA1");
    }

    /** Syncs answered so far (Heartbeat broadcasts). */
    static long syncs() {
        // String.valueOf turns a null action into the text null, so such broadcasts are skipped
        // instead of throwing.
        return new ArrayList<>(shadowOf(Application.getInstance()).getBroadcastIntents()).stream()
                .filter(i -> String.valueOf(i.getAction()).endsWith(".Heartbeat")).count();
    }

    /** The next activity of that class started by a (others skipped). */
    static Intent started(android.app.Activity a, Class<?> type) {
        Intent i;
        do {
            i = AppDriver.nextStarted(a);
        } while (!type.getName().equals(i.getComponent() == null ? null : i.getComponent().getClassName()));
        return i;
    }

    static <T extends View> T shown(View root, int id) {
        // Waits until a view with that id is in the tree, then looks it up again to return it.
        AppDriver.waitFor(() -> root.findViewById(id) != null);
        return root.findViewById(id);
    }

    /** Maria logs in without an order and syncs; then the dispatcher assigns her the order. */
    static ActivityController<DashboardActivity> assign(JSONObject state, int order) throws Exception {
        ActivityController<DashboardActivity> c;
        // The server runs only for the login and the first sync; the session change below goes
        // into the state the next server will read.
        try (StubServer server = StubServer.start(state)) {
            c = standard("maria", "abcd");
            AppDriver.waitFor(() -> syncs() >= 1);
        }
        // The new session puts maria in the given order with an empty queue; order_id is added
        // separately so that it takes the argument.
        state.getJSONArray("drivers").getJSONObject(1).put("session",
                new JSONObject("{login_status:1,in_order:1,queue:'null'}").put("order_id", order));
        return c;
    }

    /** The activity started for the sync after the assignment; the dashboard then finishes. */
    static String orderScreen(JSONObject state, ActivityController<DashboardActivity> c, Class<? extends android.app.Activity> type, Intent[] i) throws Exception {
        try (StubServer server = StubServer.start(state)) {
            // Pausing and resuming makes the dashboard sync on resume with the restarted server.
            c.pause().resume();
            // The intent is handed back through the array so callers can check its extras.
            i[0] = started(c.get(), type);
            AppDriver.waitFor(() -> c.get().isFinishing());
            android.app.Activity a = AppDriver.start(type, i[0]).get();
            AppDriver.waitFor(() -> AppDriver.texts(a.getWindow().getDecorView()).contains("№"));
            return AppDriver.texts(a.getWindow().getDecorView());
        }
    }

    @Test
    public void orderAssignedInStatus4OpensAtAddressScreen() throws Exception {
        JSONObject state = StubServer.exampleState();
        // Order 1008 arrives in 150 seconds; the screen shows 2 minutes and the MinutesToArrive
        // extra is 2, so the 2.5 minutes are cut to whole minutes.
        state.getJSONArray("orders").getJSONObject(7).put("seconds_arrive", 150);
        ActivityController<DashboardActivity> c = assign(state, 1008);
        Intent[] i = {null};
        assertEquals("№ 1008\nОт: ул. Хемус 2\nДо: Орлов мост\nПристигане след 2 мин.\nНа адреса\n",
                orderScreen(state, c, OrderAtAddressActivity.class, i));
        assertEquals("1008 ул. Хемус 2 Орлов мост 42.6800 23.3000 42.7000 23.3400 2", String.join(" ",
                i[0].getStringExtra("orderId"), i[0].getStringExtra("fromAddress"), i[0].getStringExtra("toAddress"),
                i[0].getStringExtra("fromLat"), i[0].getStringExtra("fromLon"), i[0].getStringExtra("toLat"),
                i[0].getStringExtra("toLon"), i[0].getStringExtra("MinutesToArrive")));
    }

    @Test
    public void orderAssignedInStatus5OpensInTaxiScreenWithItsOrder() throws Exception {
        JSONObject state = StubServer.exampleState();
        String texts = orderScreen(state, assign(state, 1002), OrderInTaxiActivity.class, new Intent[1]);
        assertTrue(texts, texts.contains("№ 1002\nОт:\nпл. Славейков\nДо:\nБизнес парк София\n"));
    }

    @Test
    public void twoUnreadMessagesGiveBadgeAndDialog() throws Exception {
        try (StubServer server = StubServer.start(StubServer.exampleState())) {
            ActivityController<DashboardActivity> c = standard("ivan", "1234");
            DashboardActivity d = c.get();
            TextView badge = shown(d.getWindow().getDecorView(), R.id.txtNumMessages);
            AppDriver.waitFor(() -> badge.getText().length() > 0);
            // The resume triggers a second sync, which the next line waits for before the badge is
            // read again.
            c.pause().resume();
            AppDriver.waitFor(() -> syncs() >= 2);
            // Each sync reads the unread rows again; a message is counted once.
            assertEquals("2", badge.getText().toString());
            ((View) badge.getParent()).performClick();
            AppDriver.waitFor(() -> d.getSupportFragmentManager().findFragmentByTag("newmessagesdialog") != null);
            DialogFragment f = (DialogFragment) d.getSupportFragmentManager().findFragmentByTag("newmessagesdialog");
            assertEquals("Нови съобщения\nДобро утро! Пътищата са заледени, карайте внимателно.\n15 януари 07:30\n"
                    + "Моля, обадете се в диспечерската.\n15 януари 08:05\nЗатваряне\n",
                    AppDriver.texts(f.getDialog().getWindow().getDecorView()));
        }
    }

    @Test
    public void growingPlotSetPlaysOnceAndResetClearsBadge() throws Exception {
        // A one-element array is the counter that the media info lambda can change.
        int[] dings = {0};
        DataSource ding = DataSource.toDataSource("android.resource://com.torvirex.taximan/" + R.raw.robinhood_ding_elegant);
        // Every data source the media player opens passes through here; only the ding resource is
        // counted, and each gets empty media info.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            if (ds.equals(ding)) dings[0]++;
            return new ShadowMediaPlayer.MediaInfo();
        });
        try (StubServer server = StubServer.start(StubServer.exampleState())) {
            ActivityController<DashboardActivity> c = standard("ivan", "1234");
            View root = c.get().getWindow().getDecorView();
            ImageView icon = shown(root, R.id.plotIcon);
            // The first sync's plot orders play the ding once.
            AppDriver.waitFor(() -> dings[0] == 1);
            assertEquals(R.mipmap.ic_folder_red, shadowOf(icon.getDrawable()).getCreatedFromResId());
            assertEquals(View.VISIBLE, root.findViewById(R.id.txtNumPlotOrders).getVisibility());
            // The next sync brings the same plot orders: nothing new, no sound.
            c.pause().resume();
            AppDriver.waitFor(() -> syncs() >= 2);
            assertEquals(1, dings[0]);
            ((View) icon.getParent()).performClick();
            // The click starts the plot screen; afterwards the plain folder icon and the hidden
            // count show that the badge was reset.
            started(c.get(), com.torvirex.taximan.oldplot.PlotActivity.class);
            assertEquals(R.mipmap.ic_folder, shadowOf(icon.getDrawable()).getCreatedFromResId());
            assertEquals(View.GONE, root.findViewById(R.id.txtNumPlotOrders).getVisibility());
        }
    }
}
