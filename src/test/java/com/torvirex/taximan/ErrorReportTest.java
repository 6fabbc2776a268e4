/*
 * Writes an error report file into the app's files directory before login. It then waits until the
 * app has deleted the file, and checks that the stub server holds exactly that text as the first
 * entry of error_reports.
 */
package com.torvirex.taximan;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** J18: a stored error report is sent at the app's start and then removed. */
@RunWith(RobolectricTestRunner.class)
public class ErrorReportTest {
    @Test
    public void errorReportReachesServerAndFileIsGone() throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "error_report.json");
        String report = "{\"exception\":\"java.lang.NullPointerException\"}";
        // The file must be in place before login, since it is picked up at the app's start.
        Files.write(f.toPath(), report.getBytes());
        try (StubServer server = StubServer.start(StubServer.exampleState())) {
            AppDriver.login("ivan", "1234", "CA1234");
            // Polls until the file is gone, and only then reads the server state.
            AppDriver.waitFor(() -> !f.exists());
            assertEquals(report, server.state().getJSONArray("error_reports").getJSONObject(0).getString("report"));
        }
    }
}
