package com.torvirex.taximan.lib.arch.lifecycle;

/**
 * Observer that receives each new value together with the value it received before
 * (null on the first call).
 */
public abstract class MemoObserver<T> {

    private T mPrevious;

    public abstract void onChanged(T current, T previous);

    void dispatch(T value) {
        T previous = mPrevious;
        mPrevious = value;
        onChanged(value, previous);
    }

    void remember(T value) {
        mPrevious = value;
    }
}
