package com.tortenia.user;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import api.ApiClient;

/**
 * The host's part for the bookings tests: a logged-in user whose orders are placed through the server's own
 * endpoints as the app places them (address, cart, then placeOrder), and small view helpers.
 */
public abstract class BookingsHost extends AppTest {

    /** A product deal of the catalogue (Rs 1720, at least 2, Rs 250 shipment) and a seed deal. */
    protected static final String PRODUCT_DEAL = "501", SEED_DEAL = "901";

    protected String userId, token, addressId;
    protected ApiClient client;

    /** A new user, logged in, with one delivery address saved as AddAddressActivity saves it. */
    protected void newCustomer() throws Exception {
        loggedInUser();
        userId = session().get("userid");
        token = session().get("token");
        client = new ApiClient(app);
        JSONObject saved = new JSONObject(client.saveAddress(base + "saveAdd", userId, token, "Test User", "9876543210",
                "Andhra Pradesh", "Kakinada", "Plot 7, Canal Road", "533001"));
        addressId = saved.getString("add_id");
    }

    /** Orders a deal as the cart does: addToCart, then placeOrder (mode "0" cash, "1" online); returns its snapshot. */
    protected JSONObject order(String dealId, String mode) throws Exception {
        client.addDealToCart(base + "addToCart", userId, token, dealId, "0", "0", "0", "0",
                dealId.equals(SEED_DEAL) ? "0" : "1");
        JSONObject placed = new JSONObject(client.placeCartOrder(base + "placeOrder", userId, token, mode, addressId,
                "", "0", "0", "0", "0", "0", "0", "", "0", "1"));
        if (!placed.getString("status").equals("success")) {
            throw new AssertionError(placed.toString());
        }
        return booking(placed.getString("order_id"));
    }

    /** The server's snapshot of one of the user's bookings, by bid, booking id or order id. */
    protected JSONObject booking(String anyId) throws Exception {
        JSONArray all = server.bookings(userId);
        for (int i = 0; i < all.length(); i++) {
            JSONObject b = all.getJSONObject(i);
            if (anyId.equals(b.getString("bid")) || anyId.equals(b.getString("booking_id")) || anyId.equals(b.getString("order_id"))) {
                return b;
            }
        }
        throw new AssertionError("no booking " + anyId);
    }

    /** Confirms and then delivers a booking through the endpoints the details screens call. */
    protected void deliver(JSONObject b) throws Exception {
        String type = b.getString("type");
        client.submitBookingOption(base + "confirmOrder", userId, token, b.getString("bid"), type, "1", "");
        client.fetchBookingByType(base + "deliver_booking", userId, token, type, b.getString("bid"));
    }

    /** Starts an activity with the intent its caller sent. */
    protected <T extends Activity> T start(Class<T> type, Intent sent) {
        return Robolectric.buildActivity(type, sent).setup().get();
    }

    /** The intent the activity started last, checked to open the given screen. */
    protected static Intent started(Activity from, Class<?> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || next.getComponent() == null || !next.getComponent().getClassName().equals(screen.getName())) {
            throw new AssertionError("expected " + screen.getSimpleName() + " but got " + next);
        }
        return next;
    }

    /** The newest shown dialog of a type (the flash ad is a plain Dialog that may show first). */
    protected static <D extends Dialog> D latest(Class<D> type) {
        D found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(d) && d.isShowing()) {
                found = type.cast(d);
            }
        }
        return found;
    }

    /** Waits until every AsyncTask has ended and the main looper has handled its result. */
    protected static void settled() {
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        waitUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        ShadowLooper.idleMainLooper();
    }

    /** Presses a dialog button; the dialog runs its listener from the main looper. */
    protected static void press(android.app.AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    protected static void press(androidx.appcompat.app.AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Lets the 3-second guard against double taps on payment buttons pass, as time passes on a device. */
    protected static void later() {
        ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(5));
    }

    /** The options menu of a screen, held by the action bar's toolbar. */
    protected static android.view.Menu menu(Activity page) {
        ShadowLooper.idleMainLooper();
        return ((androidx.appcompat.widget.Toolbar) page.findViewById(R.id.action_bar)).getMenu();
    }

    /** The texts of a view tree, visible or not. */
    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append(" | ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** A list's rows as its adapter makes them. */
    protected static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }
}
