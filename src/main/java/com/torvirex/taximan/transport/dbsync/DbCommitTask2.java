package com.torvirex.taximan.transport.dbsync;

import android.content.Context;

import com.torvirex.taximan.lib.db.Model;

import java.util.ArrayList;
import java.util.Map;

/**
 * Like DbCommitTask, but the desired state is reached on copies of the models taken with
 * ref(model); the changed copies are sent with the extra entries and saved when accepted.
 */
public class DbCommitTask2 {
    private final Context mCtx;
    private final String mPath;
    private final int mAttempts;
    private final int mTimeoutSeconds;
    private final DesiredState mDesiredState;
    private final Map<String, ?> mExtra;
    private final Result mResult;
    private final ArrayList<Model> mRefs = new ArrayList<>();

    public DbCommitTask2(Context ctx, String path, int attempts, int timeoutSeconds, DesiredState desiredState) {
        this(ctx, path, attempts, timeoutSeconds, desiredState, null, null);
    }

    public DbCommitTask2(Context ctx, String path, int attempts, int timeoutSeconds, DesiredState desiredState,
                         Map<String, ?> extraEntries) {
        this(ctx, path, attempts, timeoutSeconds, desiredState, extraEntries, null);
    }

    /**
     * @param attempts       how many times the request is tried
     * @param timeoutSeconds connect and read timeout of each attempt
     * @param extraEntries   entries added to the request, or null
     */
    public DbCommitTask2(Context ctx, String path, int attempts, int timeoutSeconds, DesiredState desiredState,
                         Map<String, ?> extraEntries, Result result) {
        mCtx = ctx;
        mPath = path;
        mAttempts = attempts;
        mTimeoutSeconds = timeoutSeconds;
        mDesiredState = desiredState;
        mExtra = extraEntries;
        mResult = result;
    }

    /**
     * Returns the task's working copy of the model (null for null); its changes are committed.
     */
    @SuppressWarnings("unchecked")
    public <M extends Model> M ref(M model) {
        if (model == null) return null;
        M copy;
        try {
            copy = (M) model.getClass().getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        copy.updateFrom(model);
        mRefs.add(copy);
        return copy;
    }

    public void tryCommit() {
        DbCommit.inBackground(mCtx, mPath, mAttempts, mTimeoutSeconds, null, mExtra, mRefs, () -> {
            mDesiredState.mTask = this;
            return mDesiredState.tryAttain();
        }, mResult);
    }

    /**
     * Brings the ref() copies to the desired state, on a background thread. Returning false stops
     * the task.
     */
    public static abstract class DesiredState {
        private DbCommitTask2 mTask;

        public DbCommitTask2 getTask() {
            return mTask;
        }

        public abstract boolean tryAttain();
    }

    public static abstract class Result implements DbCommitTask.Result {
    }
}
