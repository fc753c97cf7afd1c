/*
 * Drives the My bookings screen the way a user reaches it from the home page, checking both tabs:
 * the bookings tab with its filters, cancel, remaining payment, rating and re-order, and the
 * cancelled tab with its sort. Each test creates a fresh customer and places or changes orders
 * through the inherited client. It then opens the screen, acts on its views and checks tab texts,
 * started intents and the booking state read back from the server. Reloads are detected by waiting
 * for the list's adapter object to be replaced.
 */
package app.bookings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.tortenia.user.BookingsHost;
import com.tortenia.user.CartListActivity;
import com.tortenia.user.HomePageAfterLogin;
import com.tortenia.user.ProductBookingDetails;
import com.tortenia.user.ProductRatingActivity;
import com.tortenia.user.R;
import com.tortenia.user.SeedBookingDetails;
import com.tortenia.user.SeedProductBookingTabActivity;
import com.tortenia.user.ShippingRemainingPaymentGateway;
import com.tortenia.user.ShowSeedRatingActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** My bookings (the two tabs, filters, refresh, cancel, pay, rate) and re-order. */
@RunWith(RobolectricTestRunner.class)
public class BookingsJobsTest extends BookingsHost {

    private SeedProductBookingTabActivity tabs;
    private BookingListFragment bookingsTab;
    private BookingsFragment cancelledTab;

    /** My bookings as home opens it, with both tabs loaded. */
    private void openMyBookings() {
        // The tab activity is started from the intent that the home page's bookings click
        // produced, so it gets the extras the home page sends.
        HomePageAfterLogin home = Robolectric.buildActivity(HomePageAfterLogin.class).setup().get();
        home.findViewById(R.id.home_bookings).performClick();
        tabs = start(SeedProductBookingTabActivity.class, started(home, SeedProductBookingTabActivity.class));
        ViewPager pager = tabs.findViewById(R.id.viewpager);
        // getItem is only safe once the pager has an adapter, which may not be set when the
        // activity is first started.
        waitUntil(() -> pager.getAdapter() != null);
        // Tab 0 is the bookings list and tab 1 the cancelled list; the casts rely on that order.
        bookingsTab = (BookingListFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(0);
        cancelledTab = (BookingsFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(1);
        // Both tabs must have finished their first load, shown by each list having an adapter,
        // before a test reads any row.
        waitUntil(() -> bookingsTab.bookingsList != null && bookingsTab.bookingsList.getAdapter() != null
                && cancelledTab.bookingsList != null && cancelledTab.bookingsList.getAdapter() != null);
    }

    private View card(int position) {
        return row(bookingsTab.bookingsList, position);
    }

    private String cardTexts() {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < bookingsTab.bookingsList.getAdapter().getCount(); i++) {
            out.append(texts(card(i))).append("\n");
        }
        return out.toString();
    }

    /**
     * Builds the row at the given position and passes it to performItemClick, so the list's item
     * listener runs as it would for a tap; the id 0 is not checked by these tests.
     */
    private static void pick(PopupWindow popup, int listId, int position) {
        ListView list = popup.getContentView().findViewById(listId);
        list.performItemClick(row(list, position), position, 0);
    }

    /**
     * Treats the reload as done once the list holds a different adapter object; only reloads that
     * install a new adapter are seen by this check.
     */
    private void waitForReload(ListView list, Object oldAdapter) {
        waitUntil(() -> list.getAdapter() != oldAdapter);
    }

    @Test
    public void myBookingsShowTheTabsWithCountsTheCardsAndOpenDetails() throws Exception {
        newCustomer();
        JSONObject product = order(PRODUCT_DEAL, "0");
        JSONObject seed = order(SEED_DEAL, "0");
        JSONObject cancelled = order(PRODUCT_DEAL, "0");
        // The last product order is cancelled through the refund call before the screen opens, so
        // it appears on both tabs.
        client.requestRefund(base + "product_booking_cancel", userId, token, cancelled.getString("bid"), "0", "0", "1");

        openMyBookings();

        TabLayout tabLayout = tabs.findViewById(R.id.tab_layout);
        // The count of 3 includes the cancelled order, which stays on the bookings tab with status
        // Cancelled, while the second tab counts only that one order.
        assertEquals("My Bookings : 3", ((TextView) tabLayout.getTabAt(0).getCustomView()).getText().toString());
        assertEquals("Cancelled : 1", ((TextView) tabLayout.getTabAt(1).getCustomView()).getText().toString());
        String screen = screenText(tabs);
        assertTrue(screen, screen.contains("Status") && !screen.contains("Sort by"));

        String cards = cardTexts();
        assertTrue(cards, cards.contains(cancelled.getString("booking_id")) && cards.contains("Cancelled"));
        assertTrue(cards, cards.contains(seed.getString("booking_id")) && cards.contains("Pending"));
        // Each card lists its own items, also once the next card has been made.
        View newest = card(0), seedCard = card(1);
        // Cards run newest first: card 0 is the cancelled order placed last, card 1 the seed order
        // and card 2 the first product order.
        String newestItems = texts(row(newest.findViewById(R.id.bookingsList), 0));
        assertTrue(newestItems, newestItems.contains("Grower shrimp feed 3 mm") && newestItems.contains("Qty: 2"));
        assertTrue(texts(row(seedCard.findViewById(R.id.bookingsList), 0)).contains("Vannamei shrimp seed"));
        // A cash order's card shows the order's amount under "Total:".
        assertTrue(texts(card(2)), texts(card(2)).contains("\u20B9" + product.getString("total")));
        assertEquals(View.GONE, card(0).findViewById(R.id.cancelButton).getVisibility());
        assertEquals(View.VISIBLE, card(1).findViewById(R.id.cancelButton).getVisibility());

        // Both details buttons fill the same pid extra, but a product card passes the booking's
        // bid and a seed card passes its booking_id.
        card(2).findViewById(R.id.detailsButton).performClick();
        assertEquals(product.getString("bid"), started(tabs, ProductBookingDetails.class).getStringExtra("pid"));
        card(1).findViewById(R.id.detailsButton).performClick();
        assertEquals(seed.getString("booking_id"), started(tabs, SeedBookingDetails.class).getStringExtra("pid"));

        // On the cancelled tab the whole row is tapped, not a details button, and it opens the
        // product details with the bid.
        View cancelledCard = row(cancelledTab.bookingsList, 0);
        assertTrue(texts(cancelledCard), texts(cancelledCard).contains(cancelled.getString("booking_id")));
        assertTrue(texts(cancelledCard), texts(cancelledCard).contains("Order cancelled"));
        cancelledCard.performClick();
        assertEquals(cancelled.getString("bid"), started(tabs, ProductBookingDetails.class).getStringExtra("pid"));
    }

    @Test
    public void theFiltersPickOneStatusOrTypeAndRefreshShowsAllAgain() throws Exception {
        newCustomer();
        order(PRODUCT_DEAL, "0");
        JSONObject seed = order(SEED_DEAL, "0");
        // The seed order is cancelled before the screen opens, so the list starts with one pending
        // product booking and one cancelled seed booking.
        client.cancelBooking(base + "booking_cancel", userId, token, seed.getString("bid"), "0", "2");
        openMyBookings();
        assertEquals(2, bookingsTab.bookingsList.getAdapter().getCount());

        Object before = bookingsTab.bookingsList.getAdapter();
        bookingsTab.statusFilter.performClick();
        assertTrue(bookingsTab.statusPopup.isShowing());
        pick(bookingsTab.statusPopup, R.id.popupList, 3); // Cancelled
        waitForReload(bookingsTab.bookingsList, before);
        assertEquals(1, bookingsTab.bookingsList.getAdapter().getCount());
        assertTrue(cardTexts().contains(seed.getString("booking_id")));

        before = bookingsTab.bookingsList.getAdapter();
        bookingsTab.typeFilter.performClick();
        // A count of 1 without the seed card means the product order is shown. So choosing a type
        // dropped the earlier Cancelled status; combining the two would have left no card.
        pick(bookingsTab.typePopup, R.id.popupList, 1); // Product
        waitForReload(bookingsTab.bookingsList, before);
        assertEquals(1, bookingsTab.bookingsList.getAdapter().getCount());
        assertFalse(cardTexts().contains(seed.getString("booking_id")));

        before = bookingsTab.bookingsList.getAdapter();
        bookingsTab.onRefresh();
        waitForReload(bookingsTab.bookingsList, before);
        assertEquals(2, bookingsTab.bookingsList.getAdapter().getCount());

        // A status with no bookings shows the empty state in place of the list.
        before = bookingsTab.bookingsList.getAdapter();
        bookingsTab.statusFilter.performClick();
        // Neither booking is in Shipping, so this pick gives an empty result.
        pick(bookingsTab.statusPopup, R.id.popupList, 2); // Shipping
        waitForReload(bookingsTab.bookingsList, before);
        assertEquals(View.VISIBLE, bookingsTab.emptyLayout.getVisibility());
        assertEquals(View.GONE, bookingsTab.bookingsList.getVisibility());
    }

    @Test
    public void aNewUserSeesTheEmptyStateInBothTabs() throws Exception {
        newCustomer();
        openMyBookings();
        TabLayout tabLayout = tabs.findViewById(R.id.tab_layout);
        assertEquals("My Bookings : 0", ((TextView) tabLayout.getTabAt(0).getCustomView()).getText().toString());
        assertEquals(View.VISIBLE, bookingsTab.emptyLayout.getVisibility());
        assertEquals(View.VISIBLE, cancelledTab.emptyBookingsView.getVisibility());
        // The empty state, the cart action and the call action are each followed by a check of the
        // activity they start; the call action leads to the home page.
        bookingsTab.emptyLayout.performClick();
        started(tabs, HomePageAfterLogin.class);
        menu(tabs).findItem(R.id.my_cart).getActionView().performClick();
        started(tabs, CartListActivity.class);
        menu(tabs).findItem(R.id.menu_call_action).getActionView().performClick();
        started(tabs, HomePageAfterLogin.class);
        assertTrue(tabs.isFinishing());
    }

    @Test
    public void withoutAConnectionTheCardsAndFiltersOnlySaySo() throws Exception {
        newCustomer();
        JSONObject product = order(PRODUCT_DEAL, "0");
        // The second product order is created and cancelled on this one line, so card 1 is the
        // first, still pending product order and the cancelled tab has one row.
        client.requestRefund(base + "product_booking_cancel", userId, token, order(PRODUCT_DEAL, "0").getString("bid"), "0", "0", "1");
        openMyBookings();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is removed only after both tabs have loaded, so the cards exist and only the
        // taps meet the missing connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        bookingsTab.statusFilter.performClick();
        assertFalse(bookingsTab.statusPopup.isShowing());
        assertEquals("Please check your internet connection", ShadowToast.getTextOfLatestToast());
        card(1).findViewById(R.id.detailsButton).performClick();
        // The cancelled tab's sort button reports the loss with a different message from the one
        // the bookings tab's filter shows.
        cancelledTab.sortButton.performClick();
        assertFalse(cancelledTab.sortPopup.isShowing());
        assertEquals("No network", ShadowToast.getTextOfLatestToast());
        row(cancelledTab.bookingsList, 0).performClick();
        // Four toasts in all for the four offline taps, and no activity was started.
        assertEquals(4, ShadowToast.shownToastCount());
        assertNull(shadowOf(tabs).getNextStartedActivity());
        // The server still holds the pending order in status 0, so the offline taps changed
        // nothing there.
        assertEquals("0", booking(product.getString("bid")).getString("status"));
    }

    @Test
    public void theCancelledTabSortsLatestOrOldestFirst() throws Exception {
        newCustomer();
        JSONObject first = order(PRODUCT_DEAL, "0");
        JSONObject second = order(SEED_DEAL, "0");
        // The product order is cancelled first and the seed order second, so the cancelled tab's
        // default order, latest first, puts the seed booking on top.
        client.requestRefund(base + "product_booking_cancel", userId, token, first.getString("bid"), "0", "0", "1");
        client.cancelBooking(base + "booking_cancel", userId, token, second.getString("bid"), "0", "1");
        openMyBookings();
        assertTrue(texts(row(cancelledTab.bookingsList, 0)).contains(second.getString("booking_id")));

        Object before = cancelledTab.bookingsList.getAdapter();
        cancelledTab.sortButton.performClick();
        assertTrue(cancelledTab.sortPopup.isShowing());
        // The sort popup's list has the id lv_popup, not the popupList id that the filter popups
        // use.
        pick(cancelledTab.sortPopup, R.id.lv_popup, 1); // Oldest first
        waitForReload(cancelledTab.bookingsList, before);
        assertTrue(texts(row(cancelledTab.bookingsList, 0)).contains(first.getString("booking_id")));

        before = cancelledTab.bookingsList.getAdapter();
        cancelledTab.onRefresh();
        waitForReload(cancelledTab.bookingsList, before);
        assertTrue(texts(row(cancelledTab.bookingsList, 0)).contains(second.getString("booking_id")));
    }

    /** The cancel dialog of a card, with the server's reasons in it. */
    private AlertDialog cancelDialog(int position) {
        card(position).findViewById(R.id.cancelButton).performClick();
        AlertDialog dialog = latest(AlertDialog.class);
        RadioGroup reasons = dialog.findViewById(R.id.reasonGroup);
        // The five radio buttons are the reasons fetched from the server; the wait ends once all
        // are in the group, and the tests then find them by the ids 3 and 5.
        waitUntil(() -> reasons.getChildCount() == 5);
        return dialog;
    }

    @Test
    public void aCardIsCancelledWithAReasonFromTheServer() throws Exception {
        newCustomer();
        JSONObject seed = order(SEED_DEAL, "0");
        openMyBookings();

        // OK without a reason cancels nothing and asks again.
        AlertDialog dialog = cancelDialog(0);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        AlertDialog again = latest(AlertDialog.class);
        // The dialog that asks again is a new object whose reasons load again, hence the second
        // wait below.
        assertTrue(again != dialog && again.isShowing());
        RadioGroup reasons = again.findViewById(R.id.reasonGroup);
        waitUntil(() -> reasons.getChildCount() == 5);
        assertEquals("Pond not ready", ((RadioButton) reasons.findViewById(3)).getText().toString());

        // "Other" opens the text box; the typed reason is the one sent.
        ((RadioButton) reasons.findViewById(5)).setChecked(true);
        TextView typed = again.findViewById(R.id.reasonInput);
        assertEquals(View.VISIBLE, typed.getVisibility());
        typed.setText("Bought locally");
        Object before = bookingsTab.bookingsList.getAdapter();
        press(again, DialogInterface.BUTTON_POSITIVE);
        waitForReload(bookingsTab.bookingsList, before);

        // On the server the booking moves to status 3 with the typed text as cancel_reason, and
        // the reloaded card shows Cancelled.
        JSONObject now = booking(seed.getString("bid"));
        assertEquals("3", now.getString("status"));
        assertEquals("Bought locally", now.getString("cancel_reason"));
        assertTrue(cardTexts(), cardTexts().contains("Cancelled"));
    }

    @Test
    public void aRefusedProductCancelShowsTheServersMessageAndClosesTheList() throws Exception {
        newCustomer();
        JSONObject product = order(PRODUCT_DEAL, "0");
        openMyBookings();
        AlertDialog dialog = cancelDialog(0);
        RadioGroup reasons = dialog.findViewById(R.id.reasonGroup);
        ((RadioButton) reasons.findViewById(5)).setChecked(true); // "Other", with no text
        // Unlike the empty choice on the seed card, which only reopens the dialog, a checked Other
        // with empty text does not ask again: the tab activity finishes with the toast below, and
        // the booking stays in status 0.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> tabs.isFinishing());
        assertEquals("Tell us why you cancel", ShadowToast.getTextOfLatestToast());
        assertEquals("0", booking(product.getString("bid")).getString("status"));
    }

    @Test
    public void theRemainingAmountOfACardGoesToThePaymentGateway() throws Exception {
        newCustomer();
        JSONObject product = order(PRODUCT_DEAL, "0");
        openMyBookings();
        // A new product order still has an amount left to pay, so its card shows the remaining
        // amount header.
        View header = card(0).findViewById(R.id.remaining_amount_header);
        assertEquals(View.VISIBLE, header.getVisibility());
        later();
        header.performClick();
        // The gateway is not started at once after the click, hence the wait before it is read.
        waitUntil(() -> shadowOf(tabs).peekNextStartedActivity() != null);
        Intent gateway = started(tabs, ShippingRemainingPaymentGateway.class);
        assertEquals("rem_amt", gateway.getStringExtra("merchant_param3"));
        assertEquals(product.getString("order_id"), gateway.getStringExtra("order_id"));
        assertEquals("3440.00", gateway.getStringExtra("prebookamount"));
        assertEquals("Plot 7, Canal Road", gateway.getStringExtra("billing_address"));
        // The gateway gets the order id, the remaining amount and the billing address, and
        // merchant_param1 carries the pre_payment_id of the booking's first payment.
        String payment = booking(product.getString("bid")).getJSONArray("payments").getJSONObject(0).getString("pre_payment_id");
        assertEquals(payment, gateway.getStringExtra("merchant_param1"));
        assertFalse(booking(product.getString("bid")).getJSONArray("payments").getJSONObject(0).getBoolean("paid"));
    }

    @Test
    public void deliveredCardsOfferRatingAndRatedOnesShowTheStars() throws Exception {
        newCustomer();
        JSONObject product = order(PRODUCT_DEAL, "0");
        JSONObject seed = order(SEED_DEAL, "0");
        deliver(product);
        deliver(seed);
        // Only the seed booking is rated before the screen opens; the product booking stays
        // unrated.
        client.rateVendor(base + "ratings", userId, token, seed.getString("bid"), "41", 4, 4, 5, 4, true);
        openMyBookings();

        View seedCard = card(0);
        assertEquals(View.VISIBLE, seedCard.findViewById(R.id.ratingfooterLayout).getVisibility());
        // A rated card shows its rating footer with a star value of 4 and hides the rate button.
        assertEquals(4f, ((android.widget.RatingBar) seedCard.findViewById(R.id.rating)).getRating(), 0f);
        assertEquals(View.GONE, seedCard.findViewById(R.id.rateButton).getVisibility());
        seedCard.findViewById(R.id.ratingfooterLayout).performClick();
        assertEquals(seed.getString("bid"), started(tabs, ShowSeedRatingActivity.class).getStringExtra("bid"));

        View productCard = card(1);
        assertEquals(View.VISIBLE, productCard.findViewById(R.id.rateButton).getVisibility());
        assertEquals(View.GONE, productCard.findViewById(R.id.cancelButton).getVisibility());
        productCard.findViewById(R.id.rateButton).performClick();
        // The rating screen gets the bid, the booking_id as book_id, the vendor name as
        // manufacturer and a booking date.
        Intent rate = started(tabs, ProductRatingActivity.class);
        assertEquals(product.getString("bid"), rate.getStringExtra("bid"));
        assertEquals(product.getString("booking_id"), rate.getStringExtra("book_id"));
        assertEquals("Krishna Aqua Traders", rate.getStringExtra("manufacturer"));
        assertNotNull(rate.getStringExtra("book_date"));
    }

    @Test
    public void reorderPutsTheItemsBackInTheCartAndOpensIt() throws Exception {
        newCustomer();
        JSONObject seed = order(SEED_DEAL, "0");
        // The seed booking is confirmed through confirmOrder before the screen opens, and its card
        // then shows the buy-again layout.
        client.submitBookingOption(base + "confirmOrder", userId, token, seed.getString("bid"), "0", "2", "1");
        // The cart already holds a product, as the session's cart count says.
        client.addDealToCart(base + "addToCart", userId, token, PRODUCT_DEAL, "0", "0", "0", "0", "1");
        new api.SessionManager(app).createLoginSession(userId, token, "Test User", "", session().get("mobile"), "1", "");
        openMyBookings();
        View buyAgain = card(0).findViewById(R.id.viewReviewLayout);
        assertEquals(View.VISIBLE, buyAgain.getVisibility());
        buyAgain.performClick();
        AlertDialog ask = latest(AlertDialog.class);
        assertTrue(texts(ask.getWindow().getDecorView()), texts(ask.getWindow().getDecorView()).contains("Sagar Hatcheries?"));
        press(ask, DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> tabs.isFinishing());
        Intent cart = started(tabs, CartListActivity.class);
        assertEquals("1", cart.getStringExtra("count"));
        // The server cart now has one entry, the seed deal, so the product added earlier is gone:
        // re-order replaced the cart contents, and the count extra is 1.
        JSONObject account = server.account(session().get("mobile"));
        assertEquals(1, account.getJSONArray("cart").length());
        assertEquals(SEED_DEAL, account.getJSONArray("cart").getJSONObject(0).getString("deal_id"));
    }
}
