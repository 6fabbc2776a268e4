package com.torvirex.taximan;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import java.util.Observable;
import java.util.Observer;

/**
 * Notifies observers after each onPostResume of the owner. An observer added while the owner is
 * resumed is notified right away (on the main thread), so it need not wait for another resume.
 */
public class OnPostResumeObservableDelegate {

    private final OnPostResumeObservable mObservable;

    public OnPostResumeObservableDelegate(LifecycleOwner owner) {
        mObservable = new OnPostResumeObservable(owner);
    }

    public OnPostResumeObservable getOnPostResumeObservable() {
        return mObservable;
    }

    public void onPostResume() {
        mObservable.notifyPostResume();
    }

    public static class OnPostResumeObservable extends Observable {

        private final LifecycleOwner mOwner;
        private final Handler mMainHandler = new Handler(Looper.getMainLooper());

        OnPostResumeObservable(LifecycleOwner owner) {
            mOwner = owner;
        }

        @Override
        public synchronized void addObserver(Observer o) {
            super.addObserver(o);
            // Added while resumed: notify from the main thread, after the owner's onPostResume.
            if (mOwner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                mMainHandler.post(this::notifyPostResume);
            }
        }

        void notifyPostResume() {
            setChanged();
            notifyObservers();
        }
    }
}
