/*
 * Checks login against the stub server. A correct login reaches the dashboard, stores the login
 * flag, vehicle id and name in preferences, keeps the session with its order id, and marks driver
 * 0 as logged in on the server. An empty field or a wrong password leaves the login screen open
 * with a toast and changes nothing locally or on the server.
 */
package com.torvirex.taximan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Test
    public void goodLoginReachesDashboardWithPrefsAndSession() throws Exception {
        try (StubServer server = StubServer.start(StubServer.exampleState())) {
            // Driver 0 of the example state; the values checked below (vehicle 17, order 1001)
            // come from that state.
            DashboardActivity d = AppDriver.login("ivan", "1234", "CA1234").get();
            assertFalse(d.isFinishing());
            assertTrue(Application.getInstance().prefs().getBoolean("LoggedIn", false));
            assertEquals("17", Application.getInstance().prefs().getString("vehicleId", null));
            assertEquals("Иван Петров", Application.getInstance().prefs().getString("name", null));
            assertEquals(1001L, (long) Application.getInstance().getSession().getLong("order_id"));
            assertTrue(server.state().getJSONArray("drivers").getJSONObject(0).getBoolean("logged_in"));
        }
    }

    @Test
    public void emptyFieldAndWrongPasswordAreRefusedWithAMessage() throws Exception {
        try (StubServer server = StubServer.start(StubServer.exampleState())) {
            LoginActivity login = AppDriver.start(LoginActivity.class, null).get();
            // Leaving the third field empty is refused; the toast is read right after the click
            // with no wait, so this check answers before any request is made.
            AppDriver.fill(login, "ivan", "1234", "");
            login.findViewById(R.id.btnLogin).performClick();
            assertEquals("Моля, попълнете всички полета!", ShadowToast.getTextOfLatestToast());

            AppDriver.fill(login, "ivan", "0000", "CA1234");
            login.findViewById(R.id.btnLogin).performClick();
            // Waiting for the button to be enabled again is how the test knows the wrong-password
            // answer was handled.
            AppDriver.waitFor(() -> login.findViewById(R.id.btnLogin).isEnabled());
            assertEquals("Грешно потребителско име или парола", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(login).getNextStartedActivity());
            assertFalse(login.isFinishing() || Application.getInstance().prefs().getBoolean("LoggedIn", false));
            // A failed login leaves no session in the application.
            assertNull(Application.getInstance().getSession());
            assertFalse(server.state().getJSONArray("drivers").getJSONObject(0).getBoolean("logged_in"));
        }
    }
}
