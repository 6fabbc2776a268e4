/*
 * On a yes, send builds a JSON request with MessageId, Text and the local send time, runs the POST
 * on the application's STP executor and reads the Accepted flag from the answer. The callbacks are
 * captured when sending starts, so setting them afterwards does not affect that send. The result
 * is handed back through a handler on the main looper, and a callback that is null is skipped.
 */
package com.torvirex.taximan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Asks the driver to confirm a message to the dispatch and sends it with POST /message/. The
 * success callback runs when the server accepts it, the fail callback otherwise; both on the main
 * thread. Subclasses give the texts and the message.
 */
public abstract class NewOutboundMessageDialogFragment extends DialogFragment {

    public static abstract class SuccessCallback {
        public abstract void onSuccess();
    }

    public static abstract class FailCallback {
        public abstract void onFailure();
    }

    private SuccessCallback mSuccessCallback;
    private FailCallback mFailCallback;

    public void setSuccessCallback(SuccessCallback cb) {
        mSuccessCallback = cb;
    }

    public void setFailCallback(FailCallback cb) {
        mFailCallback = cb;
    }

    protected abstract int getTitleRes();

    protected abstract int getQuestionRes();

    /**
     * The "Text" of the message. It is called off the main thread.
     */
    protected abstract String getMessageText();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getTitleRes())
                .setMessage(getQuestionRes())
                .setPositiveButton(R.string.scr_yes, (dialog, which) -> send())
                .setNegativeButton(R.string.scr_no, null)
                .create();
    }

    private void send() {
        // These are read now, on the main thread while the fragment is attached; the worker uses
        // only these copies and the application context, not getActivity().
        final Context ctx = getActivity().getApplicationContext();
        final SuccessCallback success = mSuccessCallback;
        final FailCallback fail = mFailCallback;
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        Application.getInstance().getSTPExecutor().execute(new java.lang.Runnable() {
            @Override
            public void run() {
                boolean accepted = false;
                try {
                    JSONObject rq = new JSONObject();
                    rq.put("MessageId", "NewMessage");
                    rq.put("Text", getMessageText());
                    // SentOn is the device's local time in its default time zone, as
                    // year-month-day and a 24-hour clock with seconds.
                    rq.put("SentOn", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                    String answer = new WSHTTPSUrlConnection(ctx).post("/message/", rq.toString());
                    // A missing Accepted counts as refused. A network error, a non-2xx status
                    // (HttpStatusException) or an answer that is not JSON ends in the catch, and
                    // accepted stays false.
                    accepted = new JSONObject(answer).optBoolean("Accepted", false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A final copy, so that the inner Runnable can capture it.
                final boolean ok = accepted;
                mainHandler.post(new java.lang.Runnable() {
                    @Override
                    public void run() {
                        if (ok) {
                            if (success != null) success.onSuccess();
                        } else {
                            if (fail != null) fail.onFailure();
                        }
                    }
                });
            }
        });
    }
}
