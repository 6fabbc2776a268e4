/*
 * Shows a one-line waiting screen, streams the update over HTTP on Application's shared executor
 * and reports back on the UI thread. URLs on the dispatch host go through WSHTTPSUrlConnection,
 * and any other URL goes through a plain connection. The caller learns the outcome only from the
 * activity result. A full download gives RESULT_OK; otherwise the result stays canceled by
 * default, because the failure path sets none.
 */
package com.torvirex.taximan;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the update from the extra AppUpdateUrl to files/taximan.apk, then returns RESULT_OK.
 * On failure it shows a toast and closes.
 */
public class AppUpdateDialog extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView message = new TextView(this);
        message.setPadding(48, 48, 48, 48);
        message.setText(R.string.app_update_downloading);
        setContentView(message);
        // Keeps a tap outside the window from finishing the activity while the download is still
        // running.
        setFinishOnTouchOutside(false);

        final String url = getIntent().getStringExtra("AppUpdateUrl");
        final File apk = new File(getFilesDir(), "taximan.apk");
        // The network work runs off the main thread, where Android forbids it. If the extra is
        // missing, url is null, so startsWith throws and the catch below shows the failure toast.
        Application.getInstance().getSTPExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn;
                    if (url.startsWith(WSHTTPSUrlConnection.HOST + "/")) {
                        // The dispatch server wants the driver's credentials, as on every request
                        WSHTTPSUrlConnection ws = new WSHTTPSUrlConnection(AppUpdateDialog.this);
                        // Only the path is passed on: HOST followed by "/app.apk" becomes
                        // "/app.apk".
                        ws.openUrlConnection(url.substring(WSHTTPSUrlConnection.HOST.length()));
                        conn = ws.getUrlConnection();
                    } else {
                        // A non-HTTP URL fails this cast with ClassCastException, which also ends
                        // in the failure toast.
                        conn = (HttpURLConnection) new URL(url).openConnection();
                    }
                    try {
                        InputStream in = conn.getInputStream();
                        OutputStream out = new FileOutputStream(apk);
                        try {
                            byte[] buf = new byte[8192];
                            int n;
                            while ((n = in.read(buf)) != -1) {
                                out.write(buf, 0, n);
                            }
                        } finally {
                            // Both streams are closed before disconnect() in the outer finally
                            // releases the connection.
                            out.close();
                            in.close();
                        }
                    } finally {
                        conn.disconnect();
                    }
                    // setResult() and finish() are posted to the UI thread because this code runs
                    // on an executor thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(AppUpdateDialog.this, R.string.app_update_failed, Toast.LENGTH_LONG).show();
                            finish();
                        }
                    });
                }
            }
        });
    }
}
