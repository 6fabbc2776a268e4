/*
 * Posts params[1] to params[0] through a WSHTTPSUrlConnection with the given timeout. It then
 * shows a long toast on the UI thread saying whether the server accepted the message.
 */
package com.torvirex.taximan;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Sends an urgent message (params[0] the path, params[1] the JSON body) and tells the driver
 * whether it went out.
 */
public class UrgMsgTask extends AsyncTask<String, Void, Boolean> {

    private final Context mCtx;
    private final int mTimeoutSeconds;

    /**
     * A timeoutSeconds of 0 or less keeps the connection's default connect and read timeouts.
     */
    public UrgMsgTask(Context ctx, int timeoutSeconds) {
        mCtx = ctx;
        mTimeoutSeconds = timeoutSeconds;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        try {
            // An answer without Accepted gives false, and so does any exception, including a
            // non-2xx status or an unparsable body.
            return new JSONObject(new WSHTTPSUrlConnection(mCtx).post(params[0], params[1], mTimeoutSeconds)).optBoolean("Accepted");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean sent) {
        Toast.makeText(mCtx, sent ? "Съобщението е изпратено." : "Съобщението не беше изпратено!", Toast.LENGTH_LONG).show();
    }
}
