/*
 * Drives the in-taxi screen end to end against the stub server. assigned logs a driver in with no
 * order and waits for the order to reach the local database. It then restarts the server with the
 * driver placed in that order and waits for the in-taxi fragment to appear. The tests press the
 * fragment's buttons and check the dialogs, the view states and the status, price and receipt the
 * server ends up with. The fields state, server, dc and v are set by assigned and read by every
 * helper, so assigned must run first; stop closes whichever server is current.
 */
package com.torvirex.taximan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.ViewModelProvider;

import com.torvirex.taximan.db.data.models.Order;
import com.torvirex.taximan.lib.db.Database;
import com.torvirex.taximan.lib.db.QueryCriteria;
import com.torvirex.taximan.orderui.OrderInTaxiFragmentRef;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

/** The in-taxi screen of the extended dashboard (J10) and its receipt photo (J11). */
@RunWith(RobolectricTestRunner.class)
public class InTaxiTest {
    /**
     * Server state to start from; a test may set and edit it before calling assigned, otherwise
     * assigned uses the example state.
     */
    JSONObject state;
    /**
     * change replaces the server, so helpers read it from this field rather than keeping it in a
     * local variable.
     */
    StubServer server;
    ActivityController<DashboardActivity> dc;
    /**
     * Root view of the in-taxi fragment; click and price look up views in it, and a test that
     * rebuilds the activity must reassign it.
     */
    View v;

    @After
    public void stop() throws Exception {
        server.close();
    }

    /**
     * Linear search that compares string forms, so an int 1001 matches a stored long 1001. The
     * loop has no bound: when nothing matches, getJSONObject throws once i passes the end.
     */
    static JSONObject find(JSONArray a, String key, Object value) throws Exception {
        for (int i = 0; ; i++) if (a.getJSONObject(i).get(key).toString().equals(value.toString())) return a.getJSONObject(i);
    }

    /** The dispatcher changes the state (the stand-in restarts with it); the app syncs as on resume. */
    static StubServer change(StubServer s, JSONObject st) throws Exception {
        // The server is closed and started again on the new state, and resync makes the app fetch
        // that state right away.
        s.close();
        s = StubServer.start(st);
        Application.getInstance().resync();
        return s;
    }

    static Fragment inTaxi(DashboardActivity d) {
        // The in-taxi fragment is a child of the dashboard's tabs fragment; null from either
        // lookup means the screen is not shown, which the tests use to detect that an order ended.
        Fragment tabs = d.getSupportFragmentManager().findFragmentByTag("com.torvirex.taximan.newui.DashboardTabsFragment");
        return tabs == null ? null : tabs.getChildFragmentManager().findFragmentByTag("OrderInTaxiFragment");
    }

    /** The driver logs in free; the server then puts him in the order; the in-taxi screen shows it. */
    View assigned(String user, String pw, long orderId) throws Exception {
        if (state == null) state = StubServer.exampleState();
        JSONObject driver = find(state.getJSONArray("drivers"), "username", user);
        // The session fields are overwritten, so at login the server reports status 1 and order_id
        // 0 whatever the example state holds.
        driver.put("session", new JSONObject("{login_status:1,in_order:0,order_id:0,queue:'null'}"));
        server = StubServer.start(state);
        dc = AppDriver.login(user, pw, "CA1");
        // The driver is placed in the order only after the order row has synced locally, so the
        // assignment reaches the app through the later resync.
        AppDriver.waitFor(() -> synced(orderId));
        // The same state object is edited in place and then passed to change, so the restarted
        // server carries the assignment.
        driver.getJSONObject("session").put("in_order", 1).put("order_id", orderId);
        server = change(server, state);
        AppDriver.waitFor(() -> inTaxi(dc.get()) != null);
        return v = inTaxi(dc.get()).getView();
    }

    static boolean synced(long orderId) {
        try {
            // True once an Order with this remote_id is stored locally; a database error is
            // rethrown as an AssertionError, so the test fails.
            return Application.getInstance().getDB().find(Order.class, new QueryCriteria().add("remote_id", orderId)) != null;
        } catch (Database.Exception e) {
            throw new AssertionError(e);
        }
    }

    JSONObject serverOrder(long id) throws Exception {
        // Reads from the server's current state, so the result reflects what the app has sent.
        return find(server.state().getJSONArray("orders"), "remote_id", id);
    }

    <T extends androidx.lifecycle.ViewModel> T vm(Class<T> c) {
        // The provider is scoped to the current dashboard activity, so after dc is rebuilt it
        // returns that activity's instance.
        return new ViewModelProvider(dc.get()).get(c);
    }

    void click(int id) {
        v.findViewById(id).performClick();
        // A waitFor whose condition holds at once serves as a settle step after the click, before
        // the caller checks anything.
        AppDriver.waitFor(() -> true);
    }

    /** The last dialog shown, after checking its message. */
    static AlertDialog dialog(String message) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Does not wait, so the dialog must already be shown; the test fails if no text under its
        // window contains message.
        assertTrue(AppDriver.texts(d.getWindow().getDecorView()).contains(message));
        return d;
    }

    void price(String p) {
        ((EditText) v.findViewById(R.id.txtPrice)).setText(p);
        AppDriver.waitFor(() -> true);
    }

    /** Scan: camera allowed, the camera app writes a red photo where asked, result 1001 comes back. */
    File scan() throws Exception {
        // Camera permission is granted before the button is pressed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(R.id.btnScanReceipt);
        // The test plays the camera app: it reads the capture intent, writes a 40×30 JPEG of one
        // colour to the path held in tmpImagePath, and returns RESULT_OK with no data.
        ShadowActivity.IntentForResult camera = shadowOf(dc.get()).getNextStartedActivityForResult();
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.intent.getAction());
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFFCC2200);
        try (FileOutputStream out = new FileOutputStream(vm(OrderInTaxiActivity.ViewModel.class).tmpImagePath.getValue())) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(dc.get()).receiveResult(camera.intent, Activity.RESULT_OK, null);
        AppDriver.waitFor(() -> true);
        // The stored receipt is expected at images/1003_receipt.jpg in the files directory, so
        // this helper only fits order 1003.
        return new File(dc.get().getFilesDir(), "images/1003_receipt.jpg");
    }

    @Test
    public void endingPlainOrderReachesServerAndClears() throws Exception {
        state = StubServer.exampleState();
        // The pickup address gets a phone number, so the test can check that it becomes a tel:
        // link with the spaces removed.
        find(state.getJSONArray("orders"), "remote_id", 1001).put("from_address", "бул. Витоша 1, тел. 0888 123 456");
        assigned("ivan", "1234", 1001);
        assertEquals("№ 1001", ((TextView) v.findViewById(R.id.lblOrderNumber)).getText().toString());
        Spanned from = (Spanned) ((TextView) v.findViewById(R.id.txtFromAddress)).getText();
        assertEquals("tel:0888123456", from.getSpans(0, from.length(), URLSpan.class)[0].getURL());
        // For this order the price field is hidden, and a single press of the end button closes
        // the order.
        assertEquals(View.GONE, v.findViewById(R.id.txtPrice).getVisibility());

        click(R.id.btnEndCourse);
        AppDriver.waitFor(() -> inTaxi(dc.get()) == null);
        // Each ending in this class leaves status 6 on the server; the price LiveData is cleared
        // afterwards.
        assertEquals(6, serverOrder(1001).getInt("status"));
        assertNull(vm(OrderInTaxiActivity.ViewModel.class).price.getValue());
    }

    @Test
    public void electronicVoucherNeedsPriceThenReceipt() throws Exception {
        assigned("maria", "abcd", 1003);
        click(R.id.btnEndCourse);
        // The first press is refused with a prompt for a price; dismissing it leaves the screen
        // open.
        dialog("Моля, задайте цена!").dismiss();
        price("12.5");
        click(R.id.btnEndCourse);
        // With a price set, the second press asks for a receipt photo, and its positive button is
        // pressed before scanning.
        dialog("Моля, снимайте касов бон").getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        scan();
        click(R.id.btnEndCourse);
        AppDriver.waitFor(() -> inTaxi(dc.get()) == null);
        JSONObject order = serverOrder(1003);
        assertEquals(6, order.getInt("status"));
        assertEquals(12.5, order.getDouble("price"), 0);
        // Receipts are stored by order id; a length over 100 only shows that something sizeable
        // arrived.
        assertTrue(server.state().getJSONObject("receipts").getString("1003").length() > 100);
    }

    @Test
    public void receiptScanIsStoredGrayAndRemoved() throws Exception {
        assigned("maria", "abcd", 1003);
        File receipt = scan();
        BufferedImage img = ImageIO.read(receipt);
        // Centre pixel of the stored image. The written photo has red 0xCC (204) and blue 0x00, so
        // an unconverted copy differs by 204 and fails. A red-to-blue gap under 8 shows a gray
        // conversion, and blue above 40 shows the image did not turn black.
        int rgb = img.getRGB(20, 15);
        // A width of 40 shows the image was stored at full size.
        assertEquals(40, img.getWidth());
        assertTrue(Math.abs((rgb >> 16 & 0xFF) - (rgb & 0xFF)) < 8 && (rgb & 0xFF) > 40);
        assertEquals(View.GONE, v.findViewById(R.id.btnScanReceipt).getVisibility());

        click(R.id.btnViewReceipt);
        Intent view = shadowOf(dc.get()).getNextStartedActivity();
        assertEquals(ImageEditorActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(receipt.getAbsolutePath(), view.getStringExtra("image"));
        // ImageEditorActivity is started from the captured intent; the first child of its content
        // is expected to be the ImageView showing the file at its 40-pixel width.
        ImageView shown = (ImageView) ((ViewGroup) AppDriver.start(ImageEditorActivity.class, view).get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(40, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());

        // Removing deletes the file and brings the scan button back.
        click(R.id.btnRemoveReceipt);
        assertFalse(receipt.exists());
        assertEquals(View.VISIBLE, v.findViewById(R.id.btnScanReceipt).getVisibility());
    }

    @Test
    public void payInAppPriceUpdateThenUnpaidConfirmation() throws Exception {
        state = StubServer.exampleState();
        // payment_status is emptied so that, once the price is sent, the screen shows the unpaid
        // label.
        find(state.getJSONArray("orders"), "remote_id", 1004).put("payment_status", "");
        assigned("maria", "abcd", 1004);
        MediatorLiveData<Boolean> editMode = vm(OrderInTaxiFragmentRef.ViewModel.class).getEditMode();
        // observeForever makes the MediatorLiveData active; without an active observer it does not
        // pull values from its sources.
        editMode.observeForever(mode -> { });
        assertTrue(editMode.getValue());
        click(R.id.btnEndCourse);
        dialog("Моля, задайте цена!").dismiss();

        price("20");
        click(R.id.btnEndCourse);
        // The first accepted press only sends the price: the screen stays, shows the unpaid label,
        // and edit mode turns off.
        AppDriver.waitFor(() -> AppDriver.texts(v).contains("НЕПЛАТЕНО"));
        assertEquals(20, serverOrder(1004).getDouble("price"), 0);
        assertFalse(editMode.getValue());

        click(R.id.btnEndCourse);
        // Answering no to the unpaid confirmation leaves status 5 on the server; pressing again
        // and answering yes sets 6 and removes the fragment.
        dialog("НЕПЛАТЕНА").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.waitFor(() -> true);
        assertEquals(5, serverOrder(1004).getInt("status"));
        click(R.id.btnEndCourse);
        dialog("НЕПЛАТЕНА").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor(() -> inTaxi(dc.get()) == null);
        assertEquals(6, serverOrder(1004).getInt("status"));
    }

    @Test
    public void paperVoucherWithoutPriceEndsAtOnePress() throws Exception {
        assigned("maria", "abcd", 1002);
        click(R.id.btnEndCourse);
        AppDriver.waitFor(() -> inTaxi(dc.get()) == null);
        // Order 1002 ends at the first press, though no price was entered.
        assertEquals(6, serverOrder(1002).getInt("status"));
    }

    @Test
    public void payInAppPriceKeptAcrossSavedStateIsSent() throws Exception {
        assigned("maria", "abcd", 1004);
        price("15");
        Bundle saved = new Bundle();
        // The activity goes through pause, stop and destroy with its state saved in the bundle,
        // and a new controller is set up from that bundle; dc and v must both be replaced, because
        // the helpers read them.
        dc.pause().stop().saveInstanceState(saved).destroy();
        dc = Robolectric.buildActivity(DashboardActivity.class).setup(saved);
        AppDriver.waitFor(() -> inTaxi(dc.get()) != null);
        v = inTaxi(dc.get()).getView();
        // The price comes back formatted as a double, so "15" shows as "15.0".
        assertEquals("15.0", ((EditText) v.findViewById(R.id.txtPrice)).getText().toString());

        click(R.id.btnEndCourse);
        AppDriver.waitFor(() -> AppDriver.texts(v).contains("ПЛАТЕНО"));
        // The restored price is the one the server receives.
        assertEquals(15, serverOrder(1004).getDouble("price"), 0);
    }
}
