/*
 * Checks that two settings switches reach the dashboard in different ways. Turning off the on/off
 * switch hides the action bar toggle on the running dashboard at once. Turning off the extended
 * dashboard changes nothing there; only a dashboard started afterwards has a pager. A settings
 * screen opened at the end shows both switches off, so both choices were stored.
 */
package com.torvirex.taximan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.SwitchCompat;

import com.torvirex.taximan.orderui.SettingsNewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void eachSwitchChangesWhatTheDashboardShows() throws Exception {
        try (StubServer server = StubServer.start(StubServer.exampleState())) {
            ActivityController<DashboardActivity> c = AppDriver.login("maria", "abcd", "CA1");
            DashboardActivity d = c.get();
            View onOff = StandardDashboardTest.shown(d.getWindow().getDecorView(), R.id.actionBarOnOffSwitch);
            assertEquals(View.VISIBLE, onOff.getVisibility());
            assertNull(d.findViewById(R.id.pager));

            ListView drawer = d.findViewById(R.id.left_drawer);
            // Drawer item 3 starts the settings screen; Robolectric does not launch it, so it is
            // started here from the dashboard's next started intent.
            shadowOf(drawer).performItemClick(3);
            SettingsNewActivity s = AppDriver.start(SettingsNewActivity.class, AppDriver.nextStarted(d)).get();
            SwitchCompat swExtended = s.findViewById(R.id.switchExtendedDashboard);
            SwitchCompat swOnOff = s.findViewById(R.id.switchOnOff);
            assertTrue(swExtended.isChecked() && swOnOff.isChecked());
            swOnOff.performClick();
            swExtended.performClick();
            AppDriver.waitFor(() -> true);
            // The switch goes at once; the mode waits for the dashboard's next start.
            assertEquals(View.GONE, onOff.getVisibility());
            assertNull(d.findViewById(R.id.pager));

            // A null intent starts a second dashboard, which reads the settings as they are now.
            DashboardActivity d2 = AppDriver.start(DashboardActivity.class, null).get();
            // With extended features off the new dashboard has a pager, which the first one,
            // started with them on, lacked.
            assertNotNull(d2.findViewById(R.id.pager));
            assertEquals(View.GONE, StandardDashboardTest.shown(d2.getWindow().getDecorView(), R.id.actionBarOnOffSwitch).getVisibility());
            SettingsNewActivity s2 = AppDriver.start(SettingsNewActivity.class, null).get();
            assertFalse(((SwitchCompat) s2.findViewById(R.id.switchExtendedDashboard)).isChecked()
                    || ((SwitchCompat) s2.findViewById(R.id.switchOnOff)).isChecked());
        }
    }
}
