package com.torvirex.taximan;

import android.content.Context;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Uploads the stored error report.
 */
public class ExceptionReportTask {

    /**
     * POSTs the file's content to /error/report, trying up to the given number of times, and
     * deletes the file once the server has accepted it.
     */
    public static void sendErrorFile(Context ctx, File file, int attempts) throws Exception {
        if (!file.exists()) {
            return;
        }
        String report = SrvUrlConnection.readText(new FileInputStream(file));
        for (int i = 1; ; i++) {
            try {
                String answer = new WSHTTPSUrlConnection(ctx).post("/error/report", report);
                if (new JSONObject(answer).optBoolean("Accepted")) {
                    file.delete();
                }
                return;
            } catch (IOException e) {
                if (i >= attempts) {
                    throw e;
                }
            }
        }
    }
}
