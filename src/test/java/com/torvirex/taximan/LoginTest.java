package com.torvirex.taximan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    static SharedPreferences prefs() {
        Application app = Application.getInstance();
        return app.getSharedPreferences(app.getPackageName() + "_prefs", 0);
    }

    @Test
    public void goodLoginReachesDashboardWithPrefsAndSession() throws Exception {
        try (StubServer server = StubServer.start(StubServer.exampleState())) {
            DashboardActivity d = AppDriver.login("ivan", "1234", "CA1234").get();
            assertFalse(d.isFinishing());
            assertTrue(prefs().getBoolean("LoggedIn", false));
            assertEquals("17", prefs().getString("vehicleId", null));
            assertEquals("Иван Петров", prefs().getString("name", null));
            assertEquals(1001L, (long) Application.getInstance().getSession().getLong("order_id"));
            assertTrue(server.state().getJSONArray("drivers").getJSONObject(0).getBoolean("logged_in"));
        }
    }

    @Test
    public void emptyFieldAndWrongPasswordAreRefusedWithAMessage() throws Exception {
        try (StubServer server = StubServer.start(StubServer.exampleState())) {
            LoginActivity login = AppDriver.start(LoginActivity.class, null).get();
            AppDriver.fill(login, "ivan", "1234", "");
            login.findViewById(R.id.btnLogin).performClick();
            assertEquals("Моля, попълнете всички полета!", ShadowToast.getTextOfLatestToast());

            AppDriver.fill(login, "ivan", "0000", "CA1234");
            login.findViewById(R.id.btnLogin).performClick();
            AppDriver.waitFor(() -> login.findViewById(R.id.btnLogin).isEnabled());
            assertEquals("Грешно потребителско име или парола", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(login).getNextStartedActivity());
            assertFalse(login.isFinishing() || prefs().getBoolean("LoggedIn", false));
            assertNull(Application.getInstance().getSession());
            assertFalse(server.state().getJSONArray("drivers").getJSONObject(0).getBoolean("logged_in"));
        }
    }
}
