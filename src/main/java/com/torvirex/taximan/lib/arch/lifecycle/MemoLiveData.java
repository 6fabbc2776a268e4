package com.torvirex.taximan.lib.arch.lifecycle;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

/**
 * Delivers the values of a LiveData to MemoObservers as (current, previous) pairs.
 */
public class MemoLiveData<T> {

    private final LiveData<T> mLiveData;

    public MemoLiveData(LiveData<T> liveData) {
        mLiveData = liveData;
    }

    /**
     * @param deliverCurrent true: the value held now is delivered too (as LiveData does); false: it only becomes
     *                       the first "previous" and just later values are delivered.
     */
    public void observe(LifecycleOwner owner, final MemoObserver<T> observer, boolean deliverCurrent) {
        final T held = mLiveData.getValue();
        final boolean[] skip = {!deliverCurrent && held != null};
        mLiveData.observe(owner, new Observer<T>() {
            @Override
            public void onChanged(T value) {
                if (skip[0]) {
                    skip[0] = false;
                    if (value == held) {
                        observer.remember(value);
                        return;
                    }
                }
                observer.dispatch(value);
            }
        });
    }
}
