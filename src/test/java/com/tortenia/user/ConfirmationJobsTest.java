/*
 * Robolectric tests of the order confirmation screen. The screen is opened either with the intent
 * a cash order produces or with a bid and type, from which it fetches the booking. Results are
 * checked against the server's booking, the payment rows, the session badge, the ratings saved on
 * the account and the intents the screen starts. paymentRows builds each adapter row and joins its
 * title and value, one line per row.
 */
package com.tortenia.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ConfirmationJobsTest extends ShopperTest {

    /** The payment rows as the screen lists them, "title value" each. */
    private static String paymentRows(ConfirmationActivity screen) {
        ListAdapter rows = screen.detailsList.getAdapter();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < rows.getCount(); i++) {
            // Each row is built straight from the adapter, so it can be read even if the list has
            // not laid it out.
            View row = rows.getView(i, null, screen.detailsList);
            out.append(((TextView) row.findViewById(R.id.text_title)).getText()).append(' ')
                    .append(((TextView) row.findViewById(R.id.text_value)).getText()).append('\n');
        }
        return out.toString();
    }

    @Test
    public void aCashOrdersConfirmationShowsTheResultRefreshesTheCartCountAndOpensTheBooking() throws Exception {
        shopper();
        addToCart("501", "2");
        saveAddress("Ravi Kumar", "Kakinada");
        Intent intent = placeOrder(false);
        // An item is added after the order so the screen's cart refresh has a non-zero count to
        // show.
        addToCart("504", "1");
        ConfirmationActivity screen = start(ConfirmationActivity.class, intent);
        // The badge becomes "1" only if the confirmation screen fetches the cart count from the
        // server.
        waitUntil(() -> "1".equals(session().get("cart")));

        JSONObject booking = server.bookings(userId).getJSONObject(0);
        assertTrue(shown(screen.successLayout));
        assertEquals(booking.getString("bid"), text(screen, R.id.book_id));
        assertEquals("Your order " + booking.getString("booking_id") + " is placed", text(screen, R.id.succ_msg));
        assertEquals("Thank you for shopping with us", text(screen, R.id.thankyou_msg));
        // A cash order of ₹3440 shows nothing paid online and the whole amount due on delivery.
        assertEquals("Order amount ₹ 3440.00\nPaid online ₹ 0.00\nTo pay on delivery ₹ 3440.00\n", paymentRows(screen));

        screen.bookingDetailsLayout.performClick();
        Intent details = shadowOf(screen).getNextStartedActivity();
        assertEquals(ProductBookingDetails.class.getName(), details.getComponent().getClassName());
        assertEquals(booking.getString("order_id"), details.getStringExtra("pid"));
        assertEquals("1", details.getStringExtra("conf_screen"));
        // Opening the booking passes the order id as pid, flags the source with conf_screen "1",
        // and finishes the confirmation.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aPaidOnlineOrderIsFetchedByItsBookingAndTheAppCanBeRecommendedAndShared() throws Exception {
        String mobile = shopper();
        addToCart("501", "2");
        saveAddress("Ravi Kumar", "Kakinada");
        String before = server.gatewayMode("1");
        try {
            Intent gateway = placeOrder(true);
            // Marking the pre-payment id as paid makes the booking show ₹3440.00 paid online when
            // it is fetched below.
            server.markPaid(gateway.getStringExtra("merchant_param1"));
        } finally {
            server.gatewayMode(before);
        }
        JSONObject booking = server.bookings(userId).getJSONObject(0);
        Intent intent = new Intent(app, ConfirmationActivity.class).putExtra("bid", booking.getString("bid")).putExtra("type", "1");
        ConfirmationActivity screen = start(ConfirmationActivity.class, intent);
        waitUntil(() -> shown(screen.successLayout) && screen.detailsList.getAdapter() != null);
        assertEquals(booking.getString("bid"), text(screen, R.id.book_id));
        assertTrue(paymentRows(screen).contains("Paid online ₹ 3440.00\n"));

        screen.findViewById(R.id.tv_nine).performClick();
        // Tapping tv_nine saves one rating of 9 on the account, tied to this booking's order id.
        waitUntil(() -> server.account(mobile).optJSONArray("app_ratings").length() == 1);
        JSONObject rating = server.account(mobile).getJSONArray("app_ratings").getJSONObject(0);
        assertEquals(booking.getString("order_id"), rating.getString("order_id"));
        assertEquals(9, rating.getInt("rating"));
        waitUntil(() -> "Thank you for rating us".equals(toast()));

        screen.shareLayout.performClick();
        // The share intent is started only after its asynchronous work, so the test waits before
        // reading it.
        waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The chooser wraps an ACTION_SEND whose text contains the shopper's referral code.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(server.account(mobile).getString("referral_code")));

        screen.rateLayout.performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.tortenia.user",
                shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void theDisclaimerTogglesAndAnUnknownBookingShowsNoResult() throws Exception {
        shopper();
        addToCart("501", "2");
        saveAddress("Ravi Kumar", "Kakinada");
        ConfirmationActivity screen = start(ConfirmationActivity.class, placeOrder(false));
        // Runs the main looper's tasks posted up to four seconds ahead, so the delayed disclaimer
        // section is shown before it is checked.
        ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(shown(screen.disclaimerLayout));
        assertFalse(shown(screen.disclaimerView));
        screen.disclaimerToggle.performClick();
        assertTrue(screen.disclaimerView.isShown());
        assertEquals("Less details", text(screen, R.id.disclaimer_toggle));
        assertTrue(text(screen, R.id.disclaimer).startsWith("Prices include taxes."));

        ConfirmationActivity unknown = start(ConfirmationActivity.class,
                new Intent(app, ConfirmationActivity.class).putExtra("bid", "999999").putExtra("type", "1"));
        // Bid 999999 matches no booking: once loading ends, neither the success section nor the
        // footer is shown.
        waitUntil(() -> !shown(unknown.progressBar));
        assertFalse(shown(unknown.successLayout));
        assertFalse(shown(unknown.footerLayout));

        unknown.onBackPressed();
        Intent home = shadowOf(unknown).getNextStartedActivity();
        assertEquals(HomePageAfterLogin.class.getName(), home.getComponent().getClassName());
        // Back from the confirmation goes to the home page with FLAG_ACTIVITY_CLEAR_TOP set.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
