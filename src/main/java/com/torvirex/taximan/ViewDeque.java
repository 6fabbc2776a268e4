package com.torvirex.taximan;

import androidx.lifecycle.MutableLiveData;

import java.util.ArrayDeque;

/**
 * The dashboard's stack of view controllers, used on the view-state handler thread. After every
 * change the top controller is activated; an emptied deque posts a Dashboard without an order.
 * A controller is held at most once: pushing or appending it again moves it.
 */
public class ViewDeque {
    private final ArrayDeque<ViewController> mDeque = new ArrayDeque<>();
    private final MutableLiveData<DashboardActivity.ViewState.OrderViewState> mViewState;

    public ViewDeque(MutableLiveData<DashboardActivity.ViewState.OrderViewState> viewState) {
        mViewState = viewState;
    }

    public ViewController peek() {
        return mDeque.peek();
    }

    public void clear() {
        for (ViewController vc : mDeque) vc.inDeque = false;
        mDeque.clear();
        onChanged();
    }

    public void push(ViewController vc) {
        mDeque.remove(vc);
        mDeque.push(vc);
        vc.inDeque = true;
        onChanged();
    }

    public void pop() {
        mDeque.pop().inDeque = false;
        onChanged();
    }

    public void remove(ViewController vc) {
        mDeque.remove(vc);
        vc.inDeque = false;
        onChanged();
    }

    public void addLast(ViewController vc) {
        mDeque.remove(vc);
        mDeque.addLast(vc);
        vc.inDeque = true;
        onChanged();
    }

    private void onChanged() {
        ViewController top = mDeque.peek();
        if (top != null) {
            top.activate();
        } else {
            // Not the main thread, hence postValue.
            mViewState.postValue(new DashboardActivity.ViewState.Dashboard(null));
        }
    }
}
