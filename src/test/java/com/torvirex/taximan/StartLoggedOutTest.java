/*
 * Checks that starting the dashboard with no logged-in driver starts the login screen and finishes
 * the dashboard.
 */
package com.torvirex.taximan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartLoggedOutTest {
    @Test
    public void startWithoutLoginOpensLoginAndFinishesDashboard() {
        ActivityController<DashboardActivity> c = AppDriver.start(DashboardActivity.class, null);
        // Only the first started activity is read, so the login screen must be the first thing the
        // dashboard starts.
        Intent next = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(c.get().isFinishing());
    }
}
