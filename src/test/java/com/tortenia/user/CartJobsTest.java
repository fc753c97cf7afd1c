/*
 * Robolectric tests for the cart screen and the quick-buy cart, which openCart casts to
 * CartListActivity. Each test creates a shopper, puts items in the server's cart through the API,
 * then opens the screen and checks its rows and totals, the session's "cart" badge value and the
 * server's account record. The amounts follow the seeded catalogue: deal 501 sells at ₹1720 (MRP
 * ₹1900), and deal 504 accounts for the other ₹760 of the ₹4200 total. Placing an order runs
 * through the place-order view; the intent it starts is checked for the confirmation screen or for
 * the payment gateway the server names.
 */
package com.tortenia.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import api.ApiClient;
import api.SessionManager;

@RunWith(RobolectricTestRunner.class)
public class CartJobsTest extends ShopperTest {

    /** Starts the cart screen the intent names, as its caller starts it, and waits for the list. */
    static CartListActivity openCart(Intent intent) throws Exception {
        // The list loads asynchronously; the wait ends on either outcome, so tests can also open
        // an empty cart.
        CartListActivity cart = (CartListActivity) start(intent);
        waitUntil(() -> shown(cart.contentLayout) || shown(cart.emptyLayout));
        return cart;
    }

    @Test
    public void theCartShowsItsItemsAndFollowsQuantityRemovalAndEdit() throws Exception {
        String mobile = shopper();
        addToCart("501", "2");
        addToCart("504", "1");
        HomePageAfterLogin home = start(HomePageAfterLogin.class, new Intent());
        home.findViewById(R.id.home_cart).performClick();
        // The cart is opened with the very intent the home page's cart tile started.
        CartListActivity cart = openCart(shadowOf(home).getNextStartedActivity());

        assertEquals("Items : 2", text(cart, R.id.cart_count_text));
        View feed = cart.itemsContainer.getChildAt(0);
        assertEquals("Grower shrimp feed 3 mm", text(feed, R.id.cart_item_title));
        assertEquals("₹ 1720.00", text(feed, R.id.cart_item_price));
        assertEquals("₹ 1900.00", text(feed, R.id.cart_item_mrp));
        // Line total: 2 × ₹1720 = ₹3440; the cart total adds deal 504's ₹760 for ₹4200.
        assertEquals("₹ 3440.00", text(feed, R.id.cart_item_total));
        assertEquals("₹ 4200.00", text(cart, R.id.cart_total));

        feed.findViewById(R.id.cart_item_plus).performClick();
        // The row is looked up again after the change rather than reusing feed, and the wait ends
        // once its quantity reads "3" (3 × ₹1720 = ₹5160).
        waitUntil(() -> text(cart.itemsContainer.getChildAt(0), R.id.cart_item_quantity).equals("3"));
        assertEquals("₹ 5160.00", text(cart.itemsContainer.getChildAt(0), R.id.cart_item_total));
        assertEquals(3, server.account(mobile).getJSONArray("cart").getJSONObject(0).getInt("quantity"));

        cart.itemsContainer.getChildAt(1).findViewById(R.id.cart_item_remove).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> cart.itemsContainer.getChildCount() == 1);
        // After the removal the session badge holds the server's new item count.
        assertEquals("1", session().get("cart"));
        assertEquals(1, server.account(mobile).getJSONArray("cart").length());

        cart.itemsContainer.getChildAt(0).findViewById(R.id.cart_item_edit).performClick();
        Intent details = shadowOf(cart).getNextStartedActivity();
        assertEquals(ProductDetailsActivity.class.getName(), details.getComponent().getClassName());
        // Edit reopens the product page for product 101 with the deal 501 the row was added from.
        assertEquals("101", details.getStringExtra("pid"));
        assertEquals("501", details.getStringExtra("deal_id"));
    }

    @Test
    public void theQuickBuyCartKeepsItsOwnItemAndLeavesTheBadgeAlone() throws Exception {
        String mobile = shopper();
        addToCart("502", "1");
        // The quick cart holds deal 504 on its own, beside the main cart's deal 502.
        addToQuickCart("504");
        CartListActivity quick = openCart(new Intent(app, QuickBuyCartActivity.class));

        assertEquals("Quick buy", ((TextView) quick.getSupportActionBar().getCustomView()).getText().toString());
        View row = quick.itemsContainer.getChildAt(0);
        assertEquals("Pond probiotic 1 kg", text(row, R.id.cart_item_title));
        row.findViewById(R.id.cart_item_plus).performClick();
        waitUntil(() -> text(quick.itemsContainer.getChildAt(0), R.id.cart_item_quantity).equals("2"));
        // The quantity change lands in the account's quick_cart list, not in cart.
        assertEquals(2, server.account(mobile).getJSONArray("quick_cart").getJSONObject(0).getInt("quantity"));

        quick.itemsContainer.getChildAt(0).findViewById(R.id.cart_item_remove).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> shown(quick.emptyLayout));
        assertEquals(0, server.account(mobile).getJSONArray("quick_cart").length());
        assertEquals(1, server.account(mobile).getJSONArray("cart").length());
        // The main cart on the server still holds its one item, yet the badge stays "0": quick-buy
        // changes never write it.
        assertEquals("0", session().get("cart"));
    }

    @Test
    public void aQuickBuyOrderTakesOnlyTheQuickBuyItem() throws Exception {
        String mobile = shopper();
        addToCart("502", "1");
        addToQuickCart("504");
        saveAddress("Ravi Kumar", "Kakinada");
        new SessionManager(app).createLoginSession(userId, token, "Test User", session().get("email"), mobile, "1", "");
        CartListActivity quick = openCart(new Intent(app, QuickBuyCartActivity.class));
        quick.placeOrderView.performClick();
        // Placing the order finishes the quick-buy screen, so the test waits for that before
        // reading the started intent.
        waitUntil(quick::isFinishing);

        Intent confirmation = shadowOf(quick).getNextStartedActivity();
        assertEquals(ConfirmationActivity.class.getName(), confirmation.getComponent().getClassName());
        JSONObject booking = server.bookings(userId).getJSONObject(0);
        assertEquals("504", booking.getJSONArray("items").getJSONObject(0).getString("deal_id"));
        // Only the quick-buy deal 504 was ordered; deal 502 stays in the main cart and the badge
        // shows its one item.
        assertEquals(1, server.account(mobile).getJSONArray("cart").length());
        assertEquals("1", session().get("cart"));
    }

    @Test
    public void couponsAndAquaCashChangeTheTotalsAndThePincodeIsChecked() throws Exception {
        shopper();
        addToCart("501", "2");
        CartListActivity cart = openCart(new Intent(app, CartListActivity.class));
        assertEquals("₹ 3440.00", text(cart, R.id.cart_total));
        // The aqua-cash checkbox shows the shopper's ₹100 balance.
        assertEquals("Use aqua cash (balance ₹ 100.00)", cart.aquaCashCheck.getText().toString());

        cart.couponInput.setText("welcome100");
        cart.couponApplyView.performClick();
        waitUntil(() -> text(cart, R.id.cart_coupon_amount).equals("₹ 100.00"));
        // Coupon welcome100 takes ₹100 off: ₹3440 − ₹100 = ₹3340; the input then locks and the
        // button reads "Remove".
        assertEquals("₹ 3340.00", text(cart, R.id.cart_total));
        assertEquals("Remove", text(cart, R.id.cart_coupon_apply));
        assertFalse(cart.couponInput.isEnabled());

        cart.aquaCashCheck.performClick();
        waitUntil(() -> text(cart, R.id.cart_aqua_cash_amount).equals("₹ 100.00"));
        // Aqua cash takes another ₹100: ₹3340 − ₹100 = ₹3240.
        assertEquals("₹ 3240.00", text(cart, R.id.cart_total));

        cart.couponApplyView.performClick();
        waitUntil(() -> text(cart, R.id.cart_coupon_amount).equals("₹ 0.00"));
        // Tapping the same view again removes the coupon; aqua cash stays checked, so the total is
        // ₹3440 − ₹100 = ₹3340.
        assertEquals("₹ 3340.00", text(cart, R.id.cart_total));
        assertTrue(cart.aquaCashCheck.isChecked());
        assertEquals("Apply", text(cart, R.id.cart_coupon_apply));

        cart.pincodeInput.setText("533001");
        cart.pincodeCheckView.performClick();
        waitUntil(() -> shown(cart.pincodeMsgView));
        // The pincode check returns a message that is shown under the input.
        assertEquals("Shipment charges apply to 533001", text(cart, R.id.cart_pincode_msg));
    }

    @Test
    public void aRefusedCouponShowsTheServersMessageAndEmptyOrShortInputsAreNotSent() throws Exception {
        String mobile = shopper();
        addToCart("501", "2");
        CartListActivity cart = openCart(new Intent(app, CartListActivity.class));

        cart.couponApplyView.performClick();
        // An empty code is refused with a toast before any request is made.
        assertEquals("Please enter a coupon code", toast());

        cart.couponInput.setText("BOGUS");
        cart.couponApplyView.performClick();
        waitUntil(() -> shown(cart.couponMsgView));
        assertEquals("Unknown coupon code", text(cart, R.id.cart_coupon_msg));
        assertEquals("₹ 3440.00", text(cart, R.id.cart_total));
        // A refused code leaves the total unchanged and stores no coupon on the account.
        assertEquals("", server.account(mobile).getString("cart_coupon"));

        cart.pincodeInput.setText("53300");
        cart.pincodeCheckView.performClick();
        // A five-digit pincode is refused on the screen, so no message view appears.
        assertEquals("Enter a valid 6 digit pincode", toast());
        assertFalse(shown(cart.pincodeMsgView));
    }

    @Test
    public void aCashOrderOpensTheConfirmationWithTheServersReply() throws Exception {
        shopper();
        addToCart("501", "2");
        saveAddress("Ravi Kumar", "Kakinada");
        Intent confirmation = placeOrder(false);
        assertEquals(ConfirmationActivity.class.getName(), confirmation.getComponent().getClassName());
        // The confirmation receives the server's raw placeOrder reply as the offline_response
        // extra.
        JSONObject reply = new JSONObject(confirmation.getStringExtra("offline_response"));
        JSONObject booking = server.bookings(userId).getJSONObject(0);
        assertEquals(booking.getString("order_id"), reply.getString("order_id"));
        // Mode "0" marks a cash-on-delivery booking; the badge drops to "0" because the ordered
        // cart is emptied.
        assertEquals("0", booking.getString("mode"));
        assertEquals("", confirmation.getStringExtra("applied_coupons"));
        assertEquals("0", session().get("cart"));
    }

    @Test
    public void anOnlineOrderGoesToTheGatewayTheServerNames() throws Exception {
        shopper();
        String email = session().get("email");
        String[] gateways = {"1", "2"};
        Class<?>[] screens = {ShippingRemainingPaymentGateway.class, RazorPayGateway.class};
        // gatewayMode sets the mode and returns the previous one, which the finally block restores
        // for later tests.
        String before = server.gatewayMode("1");
        try {
            saveAddress("Ravi Kumar", "Kakinada");
            // Round 0 uses gateway "1" and expects ShippingRemainingPaymentGateway; round 1 uses
            // "2" and expects RazorPayGateway. Booking i is the order placed in round i.
            for (int i = 0; i < 2; i++) {
                server.gatewayMode(gateways[i]);
                addToCart("501", "2");
                Intent gateway = placeOrder(true);
                JSONObject booking = server.bookings(userId).getJSONObject(i);
                JSONObject payment = booking.getJSONArray("payments").getJSONObject(0);
                assertEquals(screens[i].getName(), gateway.getComponent().getClassName());
                assertEquals(booking.getString("order_id"), gateway.getStringExtra("order_id"));
                // Both rounds send ₹3440.00 for the two units of deal 501 added in that round.
                assertEquals("3440.00", gateway.getStringExtra("prebookamount"));
                // merchant_param1 carries the booking's pre-payment id, which stays unpaid until
                // the gateway reports back.
                assertEquals(payment.getString("pre_payment_id"), gateway.getStringExtra("merchant_param1"));
                assertEquals("1", gateway.getStringExtra("merchant_param2"));
                assertEquals("order_amt", gateway.getStringExtra("merchant_param3"));
                assertEquals("Ravi Kumar", gateway.getStringExtra("billing_name"));
                assertEquals("533001", gateway.getStringExtra("billing_pincode"));
                assertEquals(email, gateway.getStringExtra("billing_email"));
                assertFalse(payment.getBoolean("paid"));
            }
        } finally {
            server.gatewayMode(before);
        }
    }

    @Test
    public void placingAnOrderNeedsAnAddressAndANetwork() throws Exception {
        shopper();
        addToCart("501", "2");
        // A controller is kept so the screen can be paused and resumed after an address is saved,
        // which reloads its address list.
        ActivityController<CartListActivity> controller = Robolectric.buildActivity(CartListActivity.class).setup();
        CartListActivity cart = controller.get();
        waitUntil(() -> shown(cart.contentLayout));
        cart.placeOrderView.performClick();
        assertEquals("Please add or choose a delivery address", toast());

        saveAddress("Ravi Kumar", "Kakinada");
        controller.pause().resume();
        waitUntil(() -> cart.addressContainer.getChildCount() == 1);
        // A null active network makes the place-order check fail before any request, so no booking
        // is created and the screen stays open.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        cart.placeOrderView.performClick();
        assertEquals("No internet connection", toast());
        assertEquals(0, server.bookings(userId).length());
        assertFalse(cart.isFinishing());
    }

    @Test
    public void anEmptyCartOffersToGoShopping() throws Exception {
        shopper();
        CartListActivity cart = openCart(new Intent(app, CartListActivity.class));
        assertTrue(shown(cart.emptyLayout));
        assertFalse(shown(cart.contentLayout));
        assertEquals("0", session().get("cart"));
        // "Shop now" opens the home page and finishes the cart screen.
        cart.shopNowView.performClick();
        assertEquals(HomePageAfterLogin.class.getName(), shadowOf(cart).getNextStartedActivity().getComponent().getClassName());
        assertTrue(cart.isFinishing());
    }

    @Test
    public void aSeedItemEditsOnItsSeedPageAndQuantitiesKeepTheirLimits() throws Exception {
        shopper();
        // A seed deal is added with quantity 100000, PL size 10 and salinity 15, which the row
        // shows as details.
        new ApiClient(app).addDealToCart(base + "addToCart", userId, token, "901", "100000", "10", "15", "0", "0");
        CartListActivity cart = openCart(new Intent(app, CartListActivity.class).putExtra("position", "3"));
        View seed = cart.itemsContainer.getChildAt(0);
        assertTrue(text(seed, R.id.cart_item_details).startsWith("PL size: 10, Salinity: 15, Pickup: "));

        seed.findViewById(R.id.cart_item_minus).performClick();
        // At the minimum quantity, minus is refused with a toast and the quantity does not change.
        assertEquals("The minimum quantity is 100000", toast());
        assertEquals("100000", text(cart.itemsContainer.getChildAt(0), R.id.cart_item_quantity));

        seed.findViewById(R.id.cart_item_edit).performClick();
        Intent details = shadowOf(cart).getNextStartedActivity();
        assertEquals(SeedDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("901", details.getStringExtra("pid"));
        assertEquals("100000", details.getStringExtra("cart_list_qnty"));
        // A seed row edits on SeedDetailsActivity, which receives the current quantity and the
        // position extra passed to the cart.
        assertEquals("3", details.getStringExtra("position"));
    }

    @Test
    public void aRefusedSessionTakesTheShopperHome() throws Exception {
        String mobile = shopper();
        // The session holds the token "stale", so the server refuses the cart request.
        new SessionManager(app).createLoginSession(userId, "stale", "Test User", "", mobile, "2", "");
        CartListActivity cart = start(CartListActivity.class, new Intent());
        waitUntil(cart::isFinishing);
        assertEquals("Your session has expired. Please log in again.", toast());
        Intent home = shadowOf(cart).getNextStartedActivity();
        assertEquals(HomePageAfterLogin.class.getName(), home.getComponent().getClassName());
        // The shopper is sent home with FLAG_ACTIVITY_CLEAR_TOP set, and the cart screen finishes.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
