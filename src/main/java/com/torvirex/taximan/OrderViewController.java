package com.torvirex.taximan;

import android.os.Handler;
import android.os.Message;

import com.torvirex.taximan.db.data.models.Order;
import com.torvirex.taximan.lib.db.Model;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Controls the dashboard screen for one order. It sends its view state to the handler with
 * arg1 = its id when it comes to the top of the deque and whenever its order is committed:
 * InitialOrder while the order is offered (status 12), Dashboard otherwise. Once out of the deque
 * it sends nothing, so a dropped order does not come back on screen.
 */
public class OrderViewController extends ViewController {
    /**
     * One controller per order, so a later obtainFor for the same order keeps the first id.
     * Emptied by DashboardActivity.ViewModel.onCleared.
     */
    public static final Map<Order, OrderViewController> storage = new ConcurrentHashMap<>();

    private final Handler mHandler;
    private volatile Order mOrder;

    private OrderViewController(Order order, Handler h, int id) {
        super(id);
        mHandler = h;
        mOrder = order;
    }

    private void observeOrder() {
        mOrder.getCommittedObservable().addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                // A controller dropped from storage (its view model was cleared) stops listening.
                if (storage.get(mOrder) != OrderViewController.this) {
                    o.deleteObserver(this);
                    return;
                }
                Model[] ms = (Model[]) arg;
                mOrder = (Order) ms[0];
                sendState();
            }
        });
    }

    /**
     * Returns the controller cached for the order, or a new one with the given handler and id.
     */
    public static synchronized OrderViewController obtainFor(Order order, Handler h, int id) {
        OrderViewController vc = storage.get(order);
        if (vc == null) {
            vc = new OrderViewController(order, h, id);
            storage.put(order, vc);
            vc.observeOrder();
        }
        return vc;
    }

    @Override
    protected void activate() {
        sendState();
    }

    private void sendState() {
        // Decided on the handler thread, in turn with the deque's changes: one that has dropped
        // this controller since is not overtaken by the state.
        mHandler.post(() -> {
            if (!inDeque) return;
            Order order = mOrder;
            Integer status = null;
            try {
                status = order.getInteger("status");
            } catch (Model.NoSuchAttributeException e) {
                e.printStackTrace();
            }
            Message m = mHandler.obtainMessage();
            m.obj = (status != null && status == 12)
                    ? new DashboardActivity.ViewState.InitialOrder(order)
                    : new DashboardActivity.ViewState.Dashboard(order);
            m.arg1 = id;
            mHandler.dispatchMessage(m);
        });
    }
}
