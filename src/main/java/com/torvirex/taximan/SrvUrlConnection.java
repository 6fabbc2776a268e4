package com.torvirex.taximan;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

/**
 * Base of the server connections: a subclass opens and configures the connection for a path.
 */
public abstract class SrvUrlConnection {

    protected Context ctx;
    protected HttpURLConnection mUrlConnection;

    public SrvUrlConnection(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Opens the connection for connParams[0] (the path) and stores it in mUrlConnection.
     */
    public abstract void openUrlConnection(String... connParams) throws IOException, GeneralSecurityException;

    public abstract HttpURLConnection getUrlConnection();

    public Context getContext() {
        return ctx;
    }

    public String post(String path, String body) throws IOException, GeneralSecurityException {
        return post(path, body, 0);
    }

    /**
     * POSTs the body (UTF-8) to the path and returns the answer text of a 2xx response. Any other
     * status throws HttpStatusException with the error text. The connection is always closed.
     *
     * @param timeoutSeconds connect and read timeout; 0 keeps the default
     */
    public String post(String path, String body, int timeoutSeconds) throws IOException, GeneralSecurityException {
        openUrlConnection(path);
        HttpURLConnection conn = getUrlConnection();
        try {
            if (timeoutSeconds > 0) {
                conn.setConnectTimeout(timeoutSeconds * 1000);
                conn.setReadTimeout(timeoutSeconds * 1000);
            }
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes(StandardCharsets.UTF_8));
            out.close();

            int code = conn.getResponseCode();
            if (code < 200 || code > 299) {
                InputStream err = conn.getErrorStream();
                throw new HttpStatusException(code, err == null ? "" : readText(err));
            }
            return readText(conn.getInputStream());
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Reads the whole stream as UTF-8 text and closes it.
     */
    static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buf.write(chunk, 0, n);
            }
            return new String(buf.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /**
     * A non-2xx answer; its message names the status code, body holds the error text.
     */
    public static class HttpStatusException extends IOException {
        public final String body;

        public HttpStatusException(int code, String body) {
            super("HTTP " + code + ": " + body);
            this.body = body;
        }
    }
}
