package com.torvirex.taximan.transport.dbsync;

import android.content.Context;

import com.torvirex.taximan.lib.db.Model;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Applies a change to models and has the server confirm it: tryCommit() runs the runnable in the
 * background, sends the changes of the models it added to the path, and stores them only when the
 * server accepts. Result callbacks arrive on the main thread.
 */
public class DbCommitTask {
    private final Context mCtx;
    private final String mPath;
    private final int mAttempts;
    private final Runnable mRunnable;
    private final Result mResult;
    private final JSONObject mRequest;
    private final ArrayList<Model> mModels = new ArrayList<>();

    /**
     * @param attempts how many times the request is tried
     * @param request  the base request JSON
     */
    public DbCommitTask(Context ctx, String path, int attempts, Runnable runnable, Result result, JSONObject request) {
        mCtx = ctx;
        mPath = path;
        mAttempts = attempts;
        mRunnable = runnable;
        mResult = result;
        mRequest = request;
    }

    /**
     * Registers a model whose changes are sent and, when accepted, saved.
     */
    public void add(Model m) {
        if (m != null) mModels.add(m);
    }

    public void tryCommit() {
        DbCommit.inBackground(mCtx, mPath, mAttempts, 0, mRequest, null, mModels, () -> {
            mRunnable.mTask = this;
            return mRunnable.run();
        }, mResult);
    }

    /**
     * Makes the changes, on a background thread. Returning false stops the task.
     */
    public static abstract class Runnable {
        private DbCommitTask mTask;

        public DbCommitTask getTask() {
            return mTask;
        }

        public abstract boolean run();
    }

    public interface Result {
        void onChangesAccepted();

        void onChangesRejected();

        void onFailure();

        void onFinally();
    }
}
