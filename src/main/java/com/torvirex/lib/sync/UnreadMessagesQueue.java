package com.torvirex.lib.sync;

import java.util.ArrayList;
import java.util.Observable;

/**
 * Thread-safe in-memory list of unread message events. onResized() notifies its observers
 * (with the new size) whenever the size changes.
 */
public class UnreadMessagesQueue {

    private final ArrayList<SyncEvent> mEvents = new ArrayList<>();
    private final ResizedObservable mOnResized = new ResizedObservable();

    /**
     * Appends the event unless an equal one is queued.
     */
    public void add(SyncEvent event) {
        int size;
        synchronized (mEvents) {
            if (mEvents.contains(event)) return;
            mEvents.add(event);
            size = mEvents.size();
        }
        mOnResized.notifySize(size);
    }

    public int size() {
        synchronized (mEvents) {
            return mEvents.size();
        }
    }

    public SyncEvent get(int index) {
        synchronized (mEvents) {
            return mEvents.get(index);
        }
    }

    public Observable onResized() {
        return mOnResized;
    }

    private static class ResizedObservable extends Observable {
        void notifySize(int size) {
            setChanged();
            notifyObservers(size);
        }
    }
}
