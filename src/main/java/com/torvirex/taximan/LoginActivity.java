/*
 * Checks the three fields on the UI thread, stores the credentials in the app preferences, then
 * posts /user/login on the shared executor. An accepted answer is saved as a session with its
 * orders. The driver's details and LoggedIn then go into the preferences, and the dashboard
 * replaces this screen. LoggedIn is the flag that lets Application.resync() run. Every refusal or
 * failure goes through refused(), which re-enables the button and shows a toast.
 */
package com.torvirex.taximan;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.torvirex.taximan.db.data.models.Session;
import com.torvirex.taximan.db.data.models.Setting;
import com.torvirex.taximan.lib.db.Database;
import com.torvirex.taximan.lib.db.QueryCriteria;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for username, password and car number, logs the driver in and opens the dashboard.
 * A refusal shows the server's message and keeps the screen.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText mUsername;
    private EditText mPassword;
    private EditText mCarNumber;
    private Button mBtnLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mUsername = findViewById(R.id.username);
        mPassword = findViewById(R.id.password);
        mCarNumber = findViewById(R.id.carNumber);
        mBtnLogin = findViewById(R.id.btnLogin);

        mBtnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    private void login() {
        // Username and car number are trimmed, but the password is taken as typed, so leading or
        // trailing spaces in it count.
        String username = mUsername.getText().toString().trim();
        String password = mPassword.getText().toString();
        String carNumber = mCarNumber.getText().toString().trim();
        if (username.isEmpty() || password.isEmpty() || carNumber.isEmpty()) {
            Toast.makeText(this, R.string.login_fields_required, Toast.LENGTH_LONG).show();
            return;
        }

        // The connection reads the credentials from the prefs; vehicleId comes with the answer.
        final SharedPreferences prefs = Application.getInstance().prefs();
        // vehicleId is blanked so that an earlier login's value does not remain until the answer
        // supplies a new one.
        prefs.edit()
                .putString("username", username)
                .putString("password", password)
                .putString("carNumber", carNumber)
                .putString("vehicleId", "")
                .commit();

        // Disabled until the request ends so a second tap can't start a parallel login. refused()
        // enables it again.
        mBtnLogin.setEnabled(false);
        Application.getInstance().getSTPExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject resp = new JSONObject(new WSHTTPSUrlConnection(LoginActivity.this).post("/user/login", "{}"));
                    if (!resp.optBoolean("Accepted", false)) {
                        // Shows the server's Message when there is one, otherwise the generic
                        // refusal text.
                        refused(resp.optString("Message", getString(R.string.login_refused)));
                        return;
                    }
                    // Runs before LoggedIn is set. If saving throws, the preferences stay logged
                    // out and the catch-all below reports no connection.
                    saveSession(resp);

                    // getJSONObject() throws when User is missing, landing in the catch-all below.
                    // Each optString() yields an empty string for a missing key.
                    JSONObject user = resp.getJSONObject("User");
                    prefs.edit()
                            .putBoolean("LoggedIn", true)
                            .putBoolean("InService", true)
                            .putString("id", user.optString("id"))
                            .putString("name", user.optString("name"))
                            .putString("vehicleId", user.optString("vehicleId"))
                            .putString("photoUrl", user.optString("photoUrl"))
                            .commit();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startActivity(new Intent(LoginActivity.this, DashboardActivity.class));
                            // Finishing removes the login screen, so Back from the dashboard does
                            // not return to it.
                            finish();
                        }
                    });
                } catch (SrvUrlConnection.HttpStatusException e) {
                    String message;
                    try {
                        // An HTTP error status may still carry a JSON body with the server's
                        // Message. A body that is not such JSON falls back to the generic text.
                        message = new JSONObject(e.body).getString("Message");
                    } catch (JSONException je) {
                        message = getString(R.string.login_refused);
                    }
                    refused(message);
                } catch (Exception e) {
                    e.printStackTrace();
                    refused(getString(R.string.login_no_connection));
                }
            }
        });
    }

    /**
     * Saves the session row with the driver's orders and points Setting session_id at it, in one
     * committed transaction, so the dashboard finds the session's orders at its start.
     */
    private void saveSession(JSONObject resp) throws Exception {
        Database db = Application.getInstance().getDatabase();
        db.beginTransaction();
        try {
            // The orders, the session and the session_id pointer share one transaction, and
            // commit() is reached only after all three are written.
            Application.getInstance().saveOrders(resp.optJSONArray("Orders"));
            Session session = new Session();
            session.setFromJson(resp.getJSONObject("Session"));
            session.save();

            // findOrInstantiate() reuses an existing session_id row, so a new login repoints it
            // instead of adding another.
            Setting ssid = db.findOrInstantiate(Setting.class, new QueryCriteria().add("name", "session_id"));
            // getSession() reads this rowid back to find the session. The rowid is known only
            // after save().
            ssid.set("value", session.getRowId());
            ssid.save();

            db.commit();
        } finally {
            db.finalizeTransaction();
        }
    }

    /**
     * Called from the executor thread, so the button and toast are handled on the UI thread.
     */
    private void refused(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBtnLogin.setEnabled(true);
                Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
