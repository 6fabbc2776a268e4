package com.torvirex.taximan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.torvirex.taximan.DashboardActivity.ViewState;
import com.torvirex.taximan.db.data.models.Order;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Orders on the extended dashboard (J8): session changes → deque → offer or in-taxi screen. */
@RunWith(RobolectricTestRunner.class)
public class OrderScreensTest {
    @Test
    public void serverAssignedOrdersMoveTheScreens() throws Exception {
        JSONObject state = StubServer.exampleState();
        StubServer server = StubServer.start(state);
        try {
            DashboardActivity d = AppDriver.login("maria", "abcd", "CA1").get();
            AppDriver.waitFor(() -> InTaxiTest.synced(1005));
            // The server puts maria in order 1002 and offers her 1005: the offer comes on top
            state.getJSONArray("drivers").getJSONObject(1).put("session", new JSONObject("{login_status:1,in_order:1,order_id:1002,queue:'1005'}"));
            InTaxiTest.find(state.getJSONArray("orders"), "remote_id", 1005).put("status", 12);
            server = InTaxiTest.change(server, state);
            AppDriver.waitFor(() -> shown(d, "OrderInitialFragment").contains("№ 1005"));
            assertTrue(shown(d, "OrderInitialFragment").contains("От: бул. Черни връх 25\nДо: бул. Витоша 1"));

            // The offer leaves the queue: the order in the taxi is shown
            state.getJSONArray("drivers").getJSONObject(1).getJSONObject("session").put("queue", "null");
            server = InTaxiTest.change(server, state);
            AppDriver.waitFor(() -> InTaxiTest.inTaxi(d) != null);
            assertTrue(AppDriver.texts(InTaxiTest.inTaxi(d).getView()).contains("№ 1002\nОт:\nпл. Славейков\nДо:\nБизнес парк София"));
        } finally {
            server.close();
        }
    }

    @Test
    public void ordersOfTheSessionAtLoginShowAtOnce() throws Exception {
        try (StubServer server = StubServer.start(StubServer.exampleState())) {
            // ivan logs in while in order 1001 with offer 1006 queued: the offer is on top
            DashboardActivity d = AppDriver.login("ivan", "1234", "CA1").get();
            AppDriver.waitFor(() -> shown(d, "OrderInitialFragment").contains("№ 1006"));
        }
    }

    @Test
    public void withdrawnOffersLeaveTheScreenAndStayGone() throws Exception {
        JSONObject state = StubServer.exampleState();
        JSONObject session = state.getJSONArray("drivers").getJSONObject(0).getJSONObject("session");
        session.put("in_order", 0).put("order_id", 0).put("queue", "1006,1005");
        InTaxiTest.find(state.getJSONArray("orders"), "remote_id", 1005).put("status", 12).put("driver", 1);
        StubServer server = StubServer.start(state);
        try {
            DashboardActivity d = AppDriver.login("ivan", "1234", "CA1").get();
            AppDriver.waitFor(() -> shown(d, "OrderInitialFragment").contains("№ 1005"));
            assertFalse(d.getSupportActionBar().isShowing());

            // The dispatcher clears the queue; the alarm's sync, then one that saves the same orders again
            session.put("queue", "null");
            server.close();
            server = StubServer.start(state);
            for (int sync = 0; sync < 2; sync++) {
                long before = StandardDashboardTest.syncs();
                SyncTest.fireAlarm();
                AppDriver.waitFor(() -> StandardDashboardTest.syncs() > before);
                settle(new ViewModelProvider(d).get(DashboardActivity.ViewModel.class));
                assertTrue(d.getSupportActionBar().isShowing());
                assertEquals("", shown(d, "OrderInitialFragment"));
            }
        } finally {
            server.close();
        }
    }

    static String shown(DashboardActivity d, String tag) {
        Fragment f = d.getSupportFragmentManager().findFragmentByTag(tag);
        return f == null || f.getView() == null ? "" : AppDriver.texts(f.getView());
    }

    static Order order(long id, int status) {
        Order o = new Order();
        o.set("remote_id", id);
        o.set("status", status);
        return o;
    }

    /** Lets the handler thread handle what was sent and what that sent on, then the main thread. */
    static ViewState.OrderViewState send(DashboardActivity.ViewModel vm, int what, Object obj, int arg1) throws Exception {
        Handler h = vm.getHandlerThread().getHandler();
        h.sendMessage(h.obtainMessage(what, arg1, 0, obj));
        return settle(vm);
    }

    static ViewState.OrderViewState settle(DashboardActivity.ViewModel vm) throws Exception {
        Handler h = vm.getHandlerThread().getHandler();
        for (int i = 0; i < 2; i++) {
            CountDownLatch done = new CountDownLatch(1);
            h.post(done::countDown);
            assertTrue(done.await(5, TimeUnit.SECONDS));
        }
        shadowOf(Looper.getMainLooper()).idle();
        return vm.viewState.getValue();
    }

    @Test
    public void dequeRules() throws Exception {
        DashboardActivity d = AppDriver.start(DashboardActivity.class, null).get();
        DashboardActivity.ViewModel vm = new ViewModelProvider(d).get(DashboardActivity.ViewModel.class);
        AppDriver.waitFor(() -> vm.getHandlerThread().getHandler() != null);
        Handler h = vm.getHandlerThread().getHandler();
        Order inTaxi = order(11, 5), offer = order(12, 12);
        OrderViewController a = OrderViewController.obtainFor(inTaxi, h, 1), b = OrderViewController.obtainFor(offer, h, 2);
        send(vm, 1, a, 1);
        ViewState.OrderViewState vs = send(vm, 1, b, 2);
        assertTrue(vs instanceof ViewState.InitialOrder);
        assertSame(offer, vs.getOrder());

        // A pop of a controller not on top (obtained again: the cached one) and a stale state are dropped
        send(vm, -1, OrderViewController.obtainFor(inTaxi, h, 99), 99);
        assertSame(vs, send(vm, 0, new ViewState.Dashboard(inTaxi), 1));

        // Moving the top to the tail shows the next one; popping the top shows the one below
        vs = send(vm, -2, b, 2);
        assertTrue(vs instanceof ViewState.Dashboard);
        assertSame(inTaxi, vs.getOrder());
        assertSame(offer, send(vm, -1, a, 1).getOrder());

        // Cleared: a dashboard without order
        assertNull(send(vm, 1000000, null, 0).getOrder());
        assertEquals(ViewState.Dashboard.class, vm.viewState.getValue().getClass());
    }
}
