package com.tortenia.user;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import api.ApiClient;

/** A logged-in shopper with a cart, as the deal screens fill it, for the cart and payment tests. */
public abstract class ShopperTest extends AppTest {

    protected String userId, token;

    /** Logs a new user in; returns the mobile. */
    protected String shopper() throws Exception {
        String mobile = loggedInUser();
        userId = session().get("userid");
        token = session().get("token");
        return mobile;
    }

    /** Adds a product deal as ProductDetailsActivity does ("addToCart"); returns the reply. */
    protected JSONObject addToCart(String dealId, String quantity) throws Exception {
        return new JSONObject(new ApiClient(app).addDealToCart(base + "addToCart", userId, token, dealId, quantity, "0", "0", "0", "1"));
    }

    /** Puts a product deal in the quick-buy cart as the deal lists do ("addToQCart"). */
    protected void addToQuickCart(String dealId) throws Exception {
        new ApiClient(app).updateCartQuantity(base + "addToQCart", userId, token, dealId, "1");
    }

    /** Saves an address as AddAddressActivity does ("saveAdd"); returns its id. */
    protected String saveAddress(String name, String city) throws Exception {
        String reply = new ApiClient(app).saveAddress(base + "saveAdd", userId, token, name, "9876543210", "Andhra Pradesh",
                city, "12 Canal Road", "533001");
        return new JSONObject(reply).getString("add_id");
    }

    /** Places the cart's order as CartListActivity does, cash or online; returns the intent of the screen it opens. */
    protected Intent placeOrder(boolean online) throws Exception {
        CartListActivity cart = start(CartListActivity.class, new Intent());
        waitUntil(() -> shown(cart.contentLayout));
        if (online) {
            cart.payOnlineRadio.performClick();
        }
        cart.placeOrderView.performClick();
        waitUntil(cart::isFinishing);
        return shadowOf(cart).getNextStartedActivity();
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the activity an intent names, as the app would. */
    protected static Activity start(Intent intent) throws Exception {
        return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /** Closes the flash ad the screen shows at start, if it is the latest dialog. */
    protected static void closeFlashAd() {
        Dialog ad = ShadowDialog.getLatestDialog();
        if (ad != null && ad.isShowing() && ad.findViewById(R.id.dialog_close) != null) {
            ad.dismiss();
        }
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
