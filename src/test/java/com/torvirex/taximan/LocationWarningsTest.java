/*
 * Logs in a driver whose server session is switched on, starts the location service and feeds it
 * one mock GPS fix. It checks that the app stores the fix and broadcasts it. The test then moves
 * through the warnings: destroying the service brings a dialog about missing data, and turning off
 * GPS and the data connection brings two toasts on resume and opens the location settings. Last,
 * the mock fix brings a dialog that can't be cancelled, and its positive button finishes the
 * dashboard. All steps share one activity and one location manager, so each builds on the state
 * the previous step left.
 */
package com.torvirex.taximan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J6: the location service feeds the app's location; warnings for no updates, mock location, GPS and network. */
@RunWith(RobolectricTestRunner.class)
public class LocationWarningsTest {
    @Test
    public void locationUpdatesAndWarnings() throws Exception {
        JSONObject state = StubServer.exampleState();
        // Driver 1's session gets status 1 before the server starts, so the dashboard opens
        // switched on.
        state.getJSONArray("drivers").getJSONObject(1).getJSONObject("session").put("login_status", 1);
        try (StubServer server = StubServer.start(state)) {
            ActivityController<DashboardActivity> c = AppDriver.login("maria", "abcd", "CA1");
            Application app = Application.getInstance();
            // startCommand(0, 1) passes no flags and start id 1.
            ServiceController<LocationService> service = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(42.7);
            fix.setLongitude(23.3);
            // The mock flag is kept on this fix; it is what brings the blocking dialog at the end.
            fix.setMock(true);
            LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            // The shadow location manager delivers the fix to the listeners registered with it.
            shadowOf(lm).simulateLocation(fix);
            AppDriver.waitFor(() -> app.getLocation() != null);
            assertEquals(42.7, app.getLocation().getLatitude(), 0);
            // The first broadcast with the LocationUpdate action carries the coordinates as double
            // extras; get() fails the test if none was sent.
            Intent update = shadowOf(app).getBroadcastIntents().stream()
                    .filter(i -> "com.torvirex.taximan.intent.LocationUpdate".equals(i.getAction())).findFirst().get();
            assertEquals(23.3, update.getDoubleExtra("longitude", 0), 0);

            // The service stopped by the system: no more updates, a dialog sends to the app's settings
            service.destroy();
            AppDriver.waitFor(() -> AppDriver.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("не получава данни"));

            // With the GPS provider disabled and no active network, the pause and resume below
            // make the dashboard check both, and two toasts are expected.
            shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            c.pause().resume();
            AppDriver.waitFor(() -> ShadowToast.shownToastCount() == 2);
            assertTrue(ShadowToast.showedToast("Taxi Manager: Включете GPS, за да можете да използвате приложението!"));
            assertTrue(ShadowToast.showedToast("Taxi Manager: Включете връзката за данни, за да можете да използвате приложението!"));
            // The dashboard also opens the system location settings.
            assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(c.get()).getNextStartedActivity().getAction());
            // The mock fix brings the blocking dialog, whose only button finishes the dashboard
            Dialog mock = ShadowDialog.getLatestDialog();
            assertTrue(AppDriver.texts(mock.getWindow().getDecorView()).contains("Фалшиво местоположение"));
            // The dialog can't be dismissed with back or an outside tap, so its button is the only
            // way on.
            assertFalse(shadowOf(mock).isCancelable());
            ((androidx.appcompat.app.AlertDialog) mock).getButton(Dialog.BUTTON_POSITIVE).performClick();
            AppDriver.waitFor(() -> c.get().isFinishing());
        }
    }
}
