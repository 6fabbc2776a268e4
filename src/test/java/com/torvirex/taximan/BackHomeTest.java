/*
 * Tests the dashboard's action-bar home button and Back. With no back-stack entry, home opens and
 * closes the drawer; with an entry, it pops that entry; while the plot is in DETAILS, it does
 * nothing. Back then leaves DETAILS. The plot state is set through the same activity-scoped
 * ViewModel that Delegate reads.
 */
package com.torvirex.taximan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProviders;

import com.torvirex.taximan.lib.viewmodel.ViewModelProvider;
import com.torvirex.taximan.plot.PlotActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BackHomeTest {
    /** Clicks the action bar's home and lets the drawer's slide end. */
    static void home(DashboardActivity d, DrawerLayout drawer) {
        shadowOf(d).clickMenuItem(android.R.id.home);
        // One second of looper time lets the drawer's slide run. computeScroll then advances its
        // scroller, which a drawn frame would otherwise do, and the last idle runs what that step
        // posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homeTogglesDrawerOrPopsBackAndDetailsBlocksHome() throws Exception {
        try (StubServer server = StubServer.start(StubServer.exampleState())) {
            DashboardActivity d = AppDriver.login("maria", "abcd", "CA1").get();
            DrawerLayout drawer = d.findViewById(R.id.drawer_layout);
            FragmentManager fm = d.getSupportFragmentManager();
            home(d, drawer);
            assertTrue(drawer.isDrawerOpen(GravityCompat.START));
            home(d, drawer);
            assertFalse(drawer.isDrawerOpen(GravityCompat.START));

            fm.beginTransaction().add(new Fragment(), "a").addToBackStack(null).commit();
            AppDriver.waitFor(() -> fm.getBackStackEntryCount() == 1);
            // With an entry on the back stack, home pops it and leaves the drawer closed.
            home(d, drawer);
            assertEquals(0, fm.getBackStackEntryCount());
            assertFalse(drawer.isDrawerOpen(GravityCompat.START));

            // getTransientState returns read-only LiveData, and the mutable field is
            // package-private to the plot package, so the test casts in order to set DETAILS.
            MutableLiveData<PlotActivity.ViewModel.State> state = (MutableLiveData<PlotActivity.ViewModel.State>)
                    ViewModelProviders.of(d, ViewModelProvider.Factory.newFromActivity(d)).get(PlotActivity.ViewModel.class).getTransientState();
            state.setValue(PlotActivity.ViewModel.State.DETAILS);
            fm.beginTransaction().add(new Fragment(), "b").addToBackStack(null).commit();
            AppDriver.waitFor(() -> fm.getBackStackEntryCount() == 1);
            home(d, drawer);
            // In DETAILS, home neither pops the entry nor opens the drawer.
            assertEquals(1, fm.getBackStackEntryCount());

            d.onBackPressed();
            AppDriver.waitFor(() -> fm.getBackStackEntryCount() == 0);
            // Back both pops the entry and clears the state to null.
            assertNull(state.getValue());
        }
    }
}
