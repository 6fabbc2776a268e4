/*
 * Checks the location consent dialog the dashboard shows after maria logs in. Agreeing stores the
 * consent flag and requests permissions with request code 1, and a later start with every
 * permission granted shows no dialog and makes no request. A recreate with the dialog up shows it
 * again, refusing finishes the dashboard, and denying the notification permission shows a toast.
 * Each test runs against the stub server with the example state.
 */
package com.torvirex.taximan;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    /** The consent dialog on screen, or null. */
    static AlertDialog consent() {
        AlertDialog found = null;
        // A dialog counts as the consent dialog only while it is showing and its positive button
        // reads Съгласие; if several match, the last one in the shown list is returned.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof AlertDialog
                    && "Съгласие".equals(((AlertDialog) d).getButton(BUTTON_POSITIVE).getText().toString())) {
                found = (AlertDialog) d;
            }
        }
        return found;
    }

    @Test
    public void agreeRequestsPermissionsAndIsNotAskedAgain() throws Exception {
        try (StubServer server = StubServer.start(StubServer.exampleState())) {
            DashboardActivity d = AppDriver.login("maria", "abcd", "CA1").get();
            AlertDialog c = consent();
            c.getButton(BUTTON_POSITIVE).performClick();
            // Waits for the dialog to close before reading the stored flag.
            AppDriver.waitFor(() -> !c.isShowing());
            assertTrue(Application.getInstance().prefs().getBoolean("location_consent_obtained", false));
            // A one-element array lets the lambda keep the request it saw, since a lambda can only
            // capture effectively final locals.
            PermissionsRequest[] rq = new PermissionsRequest[1];
            // A last request with any other code does not end the wait; only request code 1 is
            // then checked for fine location.
            AppDriver.waitFor(() -> (rq[0] = shadowOf(d).getLastRequestedPermission()) != null && rq[0].requestCode == 1);
            assertTrue(Arrays.asList(rq[0].requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));

            // Next start, all granted: no dialog and no request.
            shadowOf(Application.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.WAKE_LOCK,
                    Manifest.permission.DISABLE_KEYGUARD, Manifest.permission.ACCESS_WIFI_STATE,
                    Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.POST_NOTIFICATIONS);
            // Clearing the dialog list lets consent() see only dialogs from the new start.
            ShadowDialog.reset();
            DashboardActivity again = AppDriver.start(DashboardActivity.class, null).get();
            AppDriver.waitFor(() -> true);
            assertNull(consent());
            assertNull(shadowOf(again).getLastRequestedPermission());
        }
    }

    @Test
    public void rotationWithTheDialogUpAsksAgain() throws Exception {
        try (StubServer server = StubServer.start(StubServer.exampleState())) {
            ActivityController<DashboardActivity> c = AppDriver.login("maria", "abcd", "CA1");
            assertNotNull(consent());
            // The reset comes before the recreate, so a dialog found afterwards must be one the
            // recreated activity showed.
            ShadowDialog.reset();
            c.recreate();
            AppDriver.waitFor(() -> consent() != null);
        }
    }

    @Test
    public void refuseClosesTheScreen() throws Exception {
        try (StubServer server = StubServer.start(StubServer.exampleState())) {
            DashboardActivity d = AppDriver.login("maria", "abcd", "CA1").get();
            consent().getButton(BUTTON_NEGATIVE).performClick();
            AppDriver.waitFor(d::isFinishing);
            // The default of true makes this check fail when the flag is missing, so refusing must
            // store it as false.
            assertFalse(Application.getInstance().prefs().getBoolean("location_consent_obtained", true));
        }
    }

    @Test
    public void notificationRefusalShowsToast() throws Exception {
        try (StubServer server = StubServer.start(StubServer.exampleState())) {
            DashboardActivity d = AppDriver.login("maria", "abcd", "CA1").get();
            PermissionsRequest rq = shadowOf(d).getLastRequestedPermission();
            assertEquals(Manifest.permission.POST_NOTIFICATIONS, rq.requestedPermissions[0]);
            // The result is delivered by hand with the request's own code and permissions, so the
            // activity handles it as the answer to that request.
            d.onRequestPermissionsResult(rq.requestCode, rq.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
            assertEquals(d.getString(R.string.notification_perm_denied_msg), ShadowToast.getTextOfLatestToast());
        }
    }
}
