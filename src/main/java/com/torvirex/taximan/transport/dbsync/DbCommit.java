package com.torvirex.taximan.transport.dbsync;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.torvirex.taximan.Application;
import com.torvirex.taximan.SrvUrlConnection;
import com.torvirex.taximan.WSHTTPSUrlConnection;
import com.torvirex.taximan.lib.db.Database;
import com.torvirex.taximan.lib.db.Model;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The part that DbCommitTask and DbCommitTask2 share: sends the models' changes and stores them
 * when the server accepts them.
 */
class DbCommit {
    static final int ACCEPTED = 1;
    static final int REJECTED = 2;
    static final int FAILED = 3;

    private DbCommit() {
    }

    /**
     * POSTs request + one key per changed model (its simple class name, holding the changed
     * attributes) + extra to the path, up to attempts times. When accepted, the changes and the
     * attributes returned under the same keys are saved and committed.
     *
     * @param timeoutSeconds connect and read timeout of each attempt; 0 keeps the default
     * @return ACCEPTED, REJECTED or FAILED
     */
    static int send(Context ctx, String path, int attempts, int timeoutSeconds,
                    JSONObject request, Map<String, ?> extra, List<Model> models) {
        JSONObject answer = null;
        try {
            JSONObject rq = request == null ? new JSONObject() : new JSONObject(request.toString());
            for (Model m : models) {
                JSONObject changes = m.getChangesJson();
                if (changes.length() > 0) rq.put(m.getClass().getSimpleName(), changes);
            }
            if (extra != null) {
                for (Map.Entry<String, ?> e : extra.entrySet()) rq.put(e.getKey(), e.getValue());
            }
            for (int i = 0; i < attempts && answer == null; i++) {
                answer = post(ctx, path, rq.toString(), timeoutSeconds);
            }
        } catch (JSONException e) {
            Log.e(Application.TAG, "Commit request", e);
        }
        if (answer == null) return FAILED;
        if (!answer.optBoolean("Accepted")) return REJECTED;

        Database db = Application.getInstance().getDatabase();
        db.beginTransaction();
        try {
            for (Model m : models) {
                JSONObject returned = answer.optJSONObject(m.getClass().getSimpleName());
                if (returned != null) m.setFromJson(returned);
                m.save();
            }
            db.commit();
        } catch (Database.Exception e) {
            Log.e(Application.TAG, "Commit of accepted changes", e);
            return FAILED;
        } finally {
            db.finalizeTransaction();
        }
        return ACCEPTED;
    }

    /**
     * One attempt: the JSON answer (also of a non-2xx status carrying "Accepted"), or null.
     */
    private static JSONObject post(Context ctx, String path, String body, int timeoutSeconds) {
        try {
            return new JSONObject(new WSHTTPSUrlConnection(ctx).post(path, body, timeoutSeconds));
        } catch (SrvUrlConnection.HttpStatusException e) {
            try {
                JSONObject answer = new JSONObject(e.body);
                if (answer.has("Accepted")) return answer;
            } catch (JSONException e1) {
                // not an answer
            }
            Log.e(Application.TAG, "Commit to " + path, e);
        } catch (IOException | GeneralSecurityException | JSONException e) {
            Log.e(Application.TAG, "Commit to " + path, e);
        }
        return null;
    }

    /**
     * On the shared executor: makes the change and, when it returns true, sends and stores the
     * changes; then the result's callbacks (onFinally last) on the main thread.
     */
    static void inBackground(Context ctx, String path, int attempts, int timeoutSeconds, JSONObject request,
                             Map<String, ?> extra, List<Model> models, Callable<Boolean> change, DbCommitTask.Result result) {
        Application.getInstance().getSTPExecutor().execute(() -> {
            int outcome = 0;
            try {
                if (change.call()) {
                    outcome = send(ctx, path, attempts, timeoutSeconds, request, extra, models);
                }
            } catch (Exception e) {
                Log.e(Application.TAG, "Commit task", e);
            }
            final int sent = outcome;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (result == null) return;
                try {
                    if (sent == ACCEPTED) {
                        result.onChangesAccepted();
                    } else if (sent == REJECTED) {
                        result.onChangesRejected();
                    } else if (sent == FAILED) {
                        result.onFailure();
                    }
                } finally {
                    result.onFinally();
                }
            });
        });
    }
}
