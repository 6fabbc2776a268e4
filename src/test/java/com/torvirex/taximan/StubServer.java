/*
 * Starts a Python process running the stub dispatch server on a state a test builds, and stops it
 * on close. start writes the state to target/stub/state.json, launches the script with that file
 * and directory, and polls port 443 on localhost until it accepts a connection; state reads the
 * live state back over HTTPS. Tests change the JSON and start a new server to make the dispatch
 * side change.
 */
package com.torvirex.taximan;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.net.ssl.HttpsURLConnection;

/** Runs stubs/dispatch_server.py, the stand-in for the dispatch server, on a test's own state. */
public class StubServer implements AutoCloseable {
    static final File DIR = new File("target/stub");
    private final Process process;

    private StubServer(Process process) {
        this.process = process;
    }

    /** The example state of stubs/, for a test to change before it starts the server. */
    public static JSONObject exampleState() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File("stubs/state.example.json").toPath()), StandardCharsets.UTF_8));
    }

    public static StubServer start(JSONObject state) throws Exception {
        DIR.mkdirs();
        File stateFile = new File(DIR, "state.json");
        Files.write(stateFile.toPath(), state.toString().getBytes(StandardCharsets.UTF_8));
        // Output and errors both go to server.log, which the failure message points to.
        Process p = new ProcessBuilder("python3", "stubs/dispatch_server.py", "--state", stateFile.getPath(), "--dir", DIR.getPath())
                .redirectErrorStream(true).redirectOutput(new File(DIR, "server.log")).start();
        // Up to 200 tries about 50 ms apart give the server roughly 10 seconds to listen; a
        // process that has exited ends the wait at once.
        for (int i = 0; i < 200; i++) {
            try (Socket s = new Socket("127.0.0.1", 443)) {
                return new StubServer(p);
            } catch (IOException e) {
                if (!p.isAlive()) throw new IllegalStateException("stub server stopped, see target/stub/server.log");
                Thread.sleep(50);
            }
        }
        // The process is stopped before giving up, so it does not outlive the test.
        p.destroy();
        throw new IllegalStateException("stub server did not start");
    }

    /** The server's state as it is now. */
    public JSONObject state() throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://ws.dispatch.example/state").openConnection();
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            c.disconnect();
        }
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
