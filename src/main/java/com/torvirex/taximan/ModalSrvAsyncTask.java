package com.torvirex.taximan;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.security.GeneralSecurityException;

/**
 * A server request run as an AsyncTask over the given connection. The subclass writes the body
 * and reads the answer in doInBackground.
 */
public abstract class ModalSrvAsyncTask<T extends SrvUrlConnection> extends AsyncTask<String, Void, Boolean> {

    private final T mConnection;

    public ModalSrvAsyncTask(T connection) {
        mConnection = connection;
    }

    /**
     * params[0] is the path.
     */
    protected void openUrlConnection(String... params) throws IOException, GeneralSecurityException {
        mConnection.openUrlConnection(params);
    }

    /**
     * Makes the opened connection a POST with a body, which the caller then writes.
     */
    protected void preparePost(String body) throws ProtocolException {
        HttpURLConnection conn = getUrlConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
    }

    protected HttpURLConnection getUrlConnection() {
        return mConnection.getUrlConnection();
    }

    protected String convertStreamToString(InputStream in) throws IOException {
        return SrvUrlConnection.readText(in);
    }
}
