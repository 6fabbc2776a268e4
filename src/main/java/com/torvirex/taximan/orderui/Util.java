package com.torvirex.taximan.orderui;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * View lookups in a fragment whose view may not exist yet.
 */
public class Util {
    private static final long POLL_INTERVAL_MS = 50;

    public interface SimpleResultCallback<V, C> {
        void onResult(V view, C fragment);

        void onFinished();
    }

    public static <T extends View> Future<T> findViewByIdWithPolling(Fragment f, int id) {
        return findViewByIdWithPolling(f, id, null);
    }

    /**
     * Polls on the main thread until the fragment has a view, then looks the id up in it. The
     * callback gets the view (when found) and then onFinished; a fragment destroyed before it got
     * a view only gets onFinished. Called on the main thread with the view already there, it
     * completes at once.
     */
    public static <T extends View> Future<T> findViewByIdWithPolling(final Fragment f, final int id, final SimpleResultCallback<T, Fragment> cb) {
        final ViewFuture<T> future = new ViewFuture<>(f, id);
        final Handler handler = new Handler(Looper.getMainLooper());
        java.lang.Runnable poll = new java.lang.Runnable() {
            @Override
            public void run() {
                if (future.isDone()) return;
                View root = f.getView();
                if (root != null) {
                    T v = root.findViewById(id);
                    future.complete(v);
                    if (cb != null) {
                        if (v != null) cb.onResult(v, f);
                        cb.onFinished();
                    }
                } else if (f.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
                    future.complete(null);
                    if (cb != null) cb.onFinished();
                } else {
                    handler.postDelayed(this, POLL_INTERVAL_MS);
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            poll.run();
        } else {
            handler.post(poll);
        }
        return future;
    }

    /**
     * A get() on the main thread never waits, since the polling runs there: it looks the id up
     * directly and may return null.
     */
    private static class ViewFuture<T extends View> extends FutureTask<T> {
        private final Fragment mFragment;
        private final int mId;

        ViewFuture(Fragment f, int id) {
            super(() -> null);
            mFragment = f;
            mId = id;
        }

        void complete(T view) {
            set(view);
        }

        @Override
        public T get() throws InterruptedException, ExecutionException {
            if (!isDone() && Looper.myLooper() == Looper.getMainLooper()) {
                View root = mFragment.getView();
                return root == null ? null : root.<T>findViewById(mId);
            }
            return super.get();
        }
    }
}
