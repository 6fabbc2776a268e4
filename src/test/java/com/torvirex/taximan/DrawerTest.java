/*
 * Logs a driver in against the stub server and walks the first six entries of the dashboard's left
 * drawer. For each entry it checks the label and its leading typeface span, then clicks it. It
 * then checks that the matching activity is started, stays open and shows the matching title. The
 * screens and titles arrays are parallel and must follow the drawer's order, position by position.
 */
package com.torvirex.taximan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ext.TypefaceSpan;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    @Test
    public void eachItemOpensItsScreen() throws Exception {
        Class<?>[] screens = {com.torvirex.taximan.oldplot.PlotActivity.class,
                com.torvirex.taximan.orderui.ListOfOrdersActivity.class, ListOfMessagesActivity.class,
                com.torvirex.taximan.orderui.SettingsNewActivity.class, HelpActivity.class, MapActivity.class};
        int[] titles = {R.string.scr_title_plot, R.string.scr_title_list_of_orders, R.string.scr_title_list_of_messages,
                R.string.scr_title_settings, R.string.scr_title_help, R.string.scr_title_map};
        try (StubServer server = StubServer.start(StubServer.exampleState())) {
            DashboardActivity d = AppDriver.login("maria", "abcd", "CA1").get();
            ListView list = d.findViewById(R.id.left_drawer);
            // The test pairs drawer position i with items[i + 1], skipping the array's first
            // entry.
            String[] items = d.getResources().getStringArray(R.array.draweritems_regions);
            for (int i = 0; i < screens.length; i++) {
                Spanned item = (Spanned) list.getAdapter().getItem(i);
                // Each label is a prefix, two spaces, then the item name; the span check below
                // requires the typeface span to end at index 1, so the prefix is a single
                // character.
                assertTrue(item.toString().endsWith("  " + items[i + 1]));
                TypefaceSpan[] spans = item.getSpans(0, item.length(), TypefaceSpan.class);
                assertEquals(1, item.getSpanEnd(spans[0]));

                // The click only records the intent; the screen is then launched with
                // AppDriver.start from that intent, so its finishing state and title can be
                // checked.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                Intent next = AppDriver.nextStarted(d);
                assertEquals(screens[i].getName(), next.getComponent().getClassName());
                Activity screen = AppDriver.start((Class<? extends Activity>) screens[i], next).get();
                assertFalse(screen.isFinishing());
                assertEquals(d.getString(titles[i]), screen.getTitle().toString());
            }
        }
    }
}
