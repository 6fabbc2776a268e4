/*
 * Checks the action bar on/off switch against the stub server and the location service. The switch
 * text, checked state and main content visibility follow driver 1's server login_status: 4 with
 * the switch off and content invisible, 1 with it on and visible. Each change stops or starts the
 * location service. A second test closes the server first and checks that the switch falls back to
 * off when a click can't reach it.
 */
package com.torvirex.taximan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.function.Supplier;

/** J4 on/off switch in the action bar; J6 location service started and stopped by the committed status. */
@RunWith(RobolectricTestRunner.class)
public class OnOffSwitchTest {
    /**
     * Component of the location service, compared against the component of each recorded start or
     * stop intent.
     */
    static final ComponentName LOCATION = new ComponentName(RuntimeEnvironment.getApplication(), LocationService.class);

    /**
     * The switch is looked up from the window's decor view and waited for, then its text is waited
     * for, so callers only read it once it has a label.
     */
    static SwitchCompat onOffSwitch(DashboardActivity d) {
        View decor = d.getWindow().getDecorView();
        AppDriver.waitFor(() -> decor.findViewById(R.id.actionBarOnOffSwitch) != null);
        SwitchCompat sw = decor.findViewById(R.id.actionBarOnOffSwitch);
        AppDriver.waitFor(() -> sw.getText().length() > 0);
        return sw;
    }

    /**
     * Reads login_status for the driver at that index in the server's session data; any JSON error
     * becomes an AssertionError.
     */
    static int serverStatus(StubServer server, int driver) {
        try {
            return server.state().getJSONArray("drivers").getJSONObject(driver).getJSONObject("session").getInt("login_status");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Polls until the supplier gives an intent; each getNext call consumes one, and the
     * one-element array carries the first non-null intent out of the lambda.
     */
    static ComponentName next(Supplier<Intent> services) {
        Intent[] i = new Intent[1];
        AppDriver.waitFor(() -> (i[0] = services.get()) != null);
        return i[0].getComponent();
    }

    @Test
    public void switchOnThenOffFollowsServerAndStartsLocation() throws Exception {
        try (StubServer server = StubServer.start(StubServer.exampleState())) {
            DashboardActivity d = AppDriver.login("maria", "abcd", "CA1").get();
            SwitchCompat sw = onOffSwitch(d);
            ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
            // Text, checked flag and main content visibility joined into one string; the 4 here is
            // View.INVISIBLE.
            assertEquals("Не работя false 4", sw.getText() + " " + sw.isChecked() + " " + d.findViewById(R.id.mainContent).getVisibility());
            // At login with the switch off, the service is stopped and no start has been recorded.
            assertEquals(LOCATION, next(app::getNextStoppedService));
            assertNull(app.getNextStartedService());

            sw.performClick();
            AppDriver.waitFor(() -> sw.getText().toString().equals("Работя"));
            // Switching on sets status 1 for driver 1 on the server.
            assertEquals(1, serverStatus(server, 1));
            assertEquals(View.VISIBLE, d.findViewById(R.id.mainContent).getVisibility());
            assertEquals(LOCATION, next(app::getNextStartedService));

            sw.performClick();
            AppDriver.waitFor(() -> sw.getText().toString().equals("Не работя"));
            // Switching off sets status 4 again and hides the content.
            assertEquals(4, serverStatus(server, 1));
            assertEquals(View.INVISIBLE, d.findViewById(R.id.mainContent).getVisibility());
            assertEquals(LOCATION, next(app::getNextStoppedService));
        }
    }

    @Test
    public void unreachableServerTurnsSwitchBack() throws Exception {
        StubServer server = StubServer.start(StubServer.exampleState());
        SwitchCompat sw;
        // try(server) closes the server once the switch has been found, so the click below can't
        // reach it.
        try (server) {
            sw = onOffSwitch(AppDriver.login("maria", "abcd", "CA1").get());
        }
        sw.performClick();
        // Without the server, the switch goes back to unchecked and shows the off label.
        AppDriver.waitFor(() -> !sw.isChecked());
        assertEquals("Не работя", sw.getText().toString());
    }
}
