/*
 * Drives the dashboard's panic dialog against the stub dispatch server. A cancel click sends
 * nothing, a continue click posts one message carrying the location last set on the application,
 * and a continue click after the server has stopped shows the failure toast.
 */
package com.torvirex.taximan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.location.Location;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PanicButtonTest {
    /** Opens the panic dialog and clicks one of its two views. */
    static void panic(DashboardActivity d, int view) {
        // The right drawer view opens the dialog, and the latest shown dialog is taken to be the
        // panic dialog, so no other dialog may open between these calls.
        d.findViewById(R.id.right_drawer).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(view).performClick();
        // Either of the two buttons must close the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void continueSendsLocationCancelSendsNothing() throws Exception {
        try (StubServer server = StubServer.start(StubServer.exampleState())) {
            DashboardActivity d = AppDriver.login("ivan", "1234", "CA1234").get();
            Location l = new Location("gps");
            l.setLatitude(42.6977);
            l.setLongitude(23.3219);
            Application.getInstance().setLocation(l);

            // Cancel is clicked first, so the single received message counted below can only come
            // from continue.
            panic(d, R.id.txtCancel);
            panic(d, R.id.btnContinue);
            AppDriver.waitFor(() -> "Съобщението е изпратено.".equals(ShadowToast.getTextOfLatestToast()));
            JSONArray got = server.state().getJSONArray("received_messages");
            assertEquals(1, got.length());
            JSONObject m = got.getJSONObject(0).getJSONObject("message");
            assertEquals(1, got.getJSONObject(0).getInt("driver"));
            assertEquals("NewMessage", m.getString("MessageId"));
            assertEquals(42.6977, m.getDouble("Lat"), 0);
            assertEquals(23.3219, m.getDouble("Lng"), 0);
            assertEquals(1, m.getInt("X"));
            // Only the length of SentOn is checked, because its text depends on the clock.
            assertEquals(19, m.getString("SentOn").length());

            // With the server stopped, the next send fails, which the second toast reports.
            server.close();
            panic(d, R.id.btnContinue);
            AppDriver.waitFor(() -> "Съобщението не беше изпратено!".equals(ShadowToast.getTextOfLatestToast()));
        }
    }
}
