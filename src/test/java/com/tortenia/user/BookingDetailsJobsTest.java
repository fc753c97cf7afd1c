/*
 * Robolectric tests for the product and seed booking detail pages. Each page is opened the way a
 * bookings card opens it and checked once its load finishes. The tests drive cancel, confirm or
 * reject with reasons fetched from the server, deliver, calls, and payments of the remaining
 * amount, a chosen amount or the shipping charge. They check the page's views, dialogs and toasts,
 * the intents it starts, and the booking the server stores. Each test makes a new customer and
 * order through the host, and the page reloads asynchronously after each action, so waits key on
 * the status text or on a started activity. Payments are checked only up to the gateway intent;
 * server.markPaid records a payment directly, and a fresh page load then shows the charge as no
 * longer payable.
 */
package com.tortenia.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.pedant.SweetAlert.SweetAlertDialog;

/** A product or seed booking's details, cancel, confirm or reject, deliver, pay and call. */
@RunWith(RobolectricTestRunner.class)
public class BookingDetailsJobsTest extends BookingsHost {

    /** The product booking page as a bookings card opens it (pid = bid), loaded. */
    private ProductBookingDetails product(JSONObject b) throws Exception {
        ProductBookingDetails page = start(ProductBookingDetails.class,
                new Intent(app, ProductBookingDetails.class).putExtra("pid", b.getString("bid")));
        // bookingId stays null until the load's reply is applied, so a non-null value means the
        // page has loaded.
        waitUntil(() -> page.bookingId != null);
        return page;
    }

    /** The seed booking page as a bookings card opens it (pid = booking id), loaded. */
    private SeedBookingDetails seed(JSONObject b) throws Exception {
        SeedBookingDetails page = start(SeedBookingDetails.class,
                new Intent(app, SeedBookingDetails.class).putExtra("pid", b.getString("booking_id")));
        // bookingRef plays the same loaded signal for the seed page.
        waitUntil(() -> page.bookingRef != null);
        return page;
    }

    /** Waits until the page, reloaded after an action, shows the booking's new status. */
    private static void reloaded(TextView status, String shown) {
        // The status view's text is the signal that a reload has finished, because actions return
        // before the page refetches.
        waitUntil(() -> status.getText().toString().equals(shown));
    }

    /** The reasons dialog the page opened, once the server's reasons are in it. */
    private static AlertDialog reasons(int groupId, int count) {
        // The reasons arrive from the server after the dialog is shown. Waiting for the radio
        // group to reach the expected count avoids reading a half-filled dialog.
        AlertDialog dialog = latest(AlertDialog.class);
        RadioGroup group = dialog.findViewById(groupId);
        waitUntil(() -> group.getChildCount() == count);
        return dialog;
    }

    private static int rows(ListView list) {
        // This counts adapter entries, not laid-out child views, so rows off screen still count.
        return list.getAdapter().getCount();
    }

    @Test
    public void productBookingShowsItsItemsPaymentsAndLogAndCallsTheAddress() throws Exception {
        newCustomer();
        // The second argument to order is "0" here, and "1" in the payment tests, where the
        // remaining-amount button shows.
        JSONObject b = order(PRODUCT_DEAL, "0");
        ProductBookingDetails page = product(b);

        assertEquals(b.getString("booking_id"), page.bookingIdView.getText().toString());
        assertEquals("Pending", page.statusTextView.getText().toString());
        assertEquals("₹ 3440.00", page.totalAmountView.getText().toString());
        assertEquals("1", page.cartCountView2.getText().toString());
        assertEquals(1, rows(page.itemsList));
        String item = texts(row(page.itemsList, 0));
        assertTrue(item, item.contains("Grower shrimp feed 3 mm") && item.contains("2"));
        assertTrue(texts(row(page.paymentDetailsList, 0)).contains("Order amount"));
        assertEquals(1, rows(page.paymentLogList));
        assertTrue(texts(row(page.paymentLogList, 0)).contains("Order placed"));
        assertEquals("250.00", page.shipChargeView.getText().toString());
        assertEquals(View.VISIBLE, page.cancelButton.getVisibility());
        assertEquals(View.VISIBLE, page.confirmButton.getVisibility());

        page.callShippingButton.performClick();
        Intent dial = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // ACTION_DIAL with a tel: URI opens the dialer on the address's number without placing the
        // call.
        assertEquals("tel:9876543210", dial.getDataString());
    }

    @Test
    public void aProductBookingIsCancelledWithAReasonAndReloadsOnce() throws Exception {
        newCustomer();
        JSONObject b = order(PRODUCT_DEAL, "0");
        ProductBookingDetails page = product(b);
        // The row count is taken before cancelling so that, after the reload, the test can show
        // the lists were replaced rather than appended to.
        int details = rows(page.paymentDetailsList);

        page.cancelButton.performClick();
        AlertDialog dialog = reasons(R.id.reason_group_item, 5);
        // Confirm without a reason asks again.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // A positive press with nothing chosen closes the dialog and opens a new instance, hence
        // the identity check.
        AlertDialog again = reasons(R.id.reason_group_item, 5);
        assertTrue(again != dialog);
        ((RadioButton) again.findViewById(2)).setChecked(true);
        press(again, DialogInterface.BUTTON_POSITIVE);
        // The booking is stored with status "3" and the page shows "Refunded", which is also the
        // latest toast.
        reloaded(page.statusTextView, "Refunded");

        assertEquals("Refunded", ShadowToast.getTextOfLatestToast());
        assertEquals("Found a better price", page.cancelReasonView.getText().toString());
        assertEquals(View.GONE, page.cancelButton.getVisibility());
        JSONObject now = booking(b.getString("bid"));
        assertEquals("3", now.getString("status"));
        // The reload shows the server's lists once, not added to the first load's rows.
        assertEquals(1, rows(page.itemsList));
        assertEquals(details, rows(page.paymentDetailsList));
        // The payment log grows from one entry to two with the cancel.
        assertEquals(2, rows(page.paymentLogList));
    }

    @Test
    public void aProductBookingIsConfirmedDeliveredAndThenOffersItsRating() throws Exception {
        newCustomer();
        JSONObject b = order(PRODUCT_DEAL, "0");
        ProductBookingDetails page = product(b);

        page.confirmButton.performClick();
        AlertDialog confirm = latest(AlertDialog.class);
        // Confirming stores status "5" and swaps the confirm button for the deliver button.
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        reloaded(page.statusTextView, "Accepted");
        assertEquals(View.GONE, page.confirmButton.getVisibility());
        assertEquals(View.VISIBLE, page.deliverButton.getVisibility());
        assertEquals("5", booking(b.getString("bid")).getString("status"));

        // Delivering needs no dialog; it stores status "2" and leaves three log entries.
        page.deliverButton.performClick();
        reloaded(page.statusTextView, "Completed");
        assertEquals(View.GONE, page.deliverButton.getVisibility());
        assertEquals("2", booking(b.getString("bid")).getString("status"));
        assertEquals(1, rows(page.itemsList));
        assertEquals(3, rows(page.paymentLogList));

        assertEquals(View.VISIBLE, page.giveRatingButton.getVisibility());
        page.giveRatingButton.performClick();
        // The rating screen gets the bid, booking_id as "book_id", the product id and the
        // manufacturer.
        Intent rate = started(page, ProductRatingActivity.class);
        assertEquals(b.getString("bid"), rate.getStringExtra("bid"));
        assertEquals(b.getString("booking_id"), rate.getStringExtra("book_id"));
        assertEquals("101", rate.getStringExtra("pid"));
        assertEquals("Krishna Aqua Traders", rate.getStringExtra("manufacturer"));
    }

    @Test
    public void aProductBookingIsRejectedWithAReasonFromTheServer() throws Exception {
        newCustomer();
        JSONObject b = order(PRODUCT_DEAL, "0");
        ProductBookingDetails page = product(b);

        page.confirmButton.performClick();
        waitUntil(() -> page.loader.getVisibility() == View.GONE); // the reasons fetched with the question
        // The negative button of the confirm question leads to rejecting.
        press(latest(AlertDialog.class), DialogInterface.BUTTON_NEGATIVE);
        AlertDialog reject = reasons(R.id.reason_group_item, 4);
        // Id 4 is "Other". Checking it shows a text field, and the typed text is what the server
        // stores as reject_reason.
        RadioButton other = reject.findViewById(4);
        assertEquals("Other", other.getText().toString());
        other.setChecked(true);
        TextView typed = reject.findViewById(R.id.other_reason_input);
        assertEquals(View.VISIBLE, typed.getVisibility());
        typed.setText("Wrong size ordered");
        press(reject, DialogInterface.BUTTON_POSITIVE);
        reloaded(page.statusTextView, "Rejected");

        JSONObject now = booking(b.getString("bid"));
        assertEquals("6", now.getString("status"));
        assertEquals("Wrong size ordered", now.getString("reject_reason"));
        // Rating is offered after a rejection too, not only after delivery.
        assertEquals(View.VISIBLE, page.giveRatingButton.getVisibility());
    }

    @Test
    public void theRemainingOrAChosenAmountIsPaidThroughTheGatewayWithinItsBounds() throws Exception {
        newCustomer();
        JSONObject b = order(PRODUCT_DEAL, "1");
        ProductBookingDetails page = product(b);
        assertEquals(View.VISIBLE, page.payRemainingButton.getVisibility());
        // The bounds for a chosen amount run from 344.00, a tenth of this booking's 3440.00 total,
        // up to the total.
        assertEquals("344.00", page.minValue);
        assertEquals("3440.00", page.maxValue);

        later();
        page.payRemainingButton.performClick();
        // The gateway starts only after an asynchronous call, so the test waits on
        // peekNextStartedActivity before started(...) takes the intent.
        waitUntil(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent full = started(page, ShippingRemainingPaymentGateway.class);
        assertEquals("3440.00", full.getStringExtra("prebookamount"));
        // merchant_param3 tells the gateway which charge is paid: "rem_amt" here, "shipping_amt"
        // for shipping.
        assertEquals("rem_amt", full.getStringExtra("merchant_param3"));
        assertEquals(b.getString("order_id"), full.getStringExtra("order_id"));
        assertEquals("Kakinada", full.getStringExtra("billing_city"));

        page.otherAmountButton.performClick();
        assertEquals(View.VISIBLE, page.payLayout.getVisibility());
        // These three inputs are empty, below the minimum and above the maximum. The toasts print
        // the bounds with one decimal, as "344.0" and "3440.0".
        String[][] refused = {{"", "Please enter an amount"}, {"100", "Please enter at least ₹344.0"},
                {"5000", "Please enter at most ₹3440.0"}};
        for (String[] r : refused) {
            later();
            page.amountInput.setText(r[0]);
            page.payAmountButton.performClick();
            assertEquals(r[1], ShadowToast.getTextOfLatestToast());
        }
        // None of the refused amounts started an activity.
        assertNull(shadowOf(page).getNextStartedActivity());

        later();
        page.amountInput.setText("1000");
        page.payAmountButton.performClick();
        waitUntil(() -> shadowOf(page).peekNextStartedActivity() != null);
        // A typed 1000 reaches the gateway formatted as "1000.00".
        assertEquals("1000.00", started(page, ShippingRemainingPaymentGateway.class).getStringExtra("prebookamount"));

        // The full amount typed in asks first.
        later();
        page.amountInput.setText("3440");
        page.payAmountButton.performClick();
        // Typing the maximum, 3440, opens a confirmation first. Only its confirm button starts the
        // gateway.
        SweetAlertDialog sure = latest(SweetAlertDialog.class);
        assertTrue(sure.isShowing());
        sure.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        waitUntil(() -> shadowOf(page).peekNextStartedActivity() != null);
        assertEquals("3440.00", started(page, ShippingRemainingPaymentGateway.class).getStringExtra("prebookamount"));
        // Starting the gateway does not mark the payment paid on the server.
        assertFalse(booking(b.getString("bid")).getJSONArray("payments").getJSONObject(0).getBoolean("paid"));
    }

    @Test
    public void theShippingChargeIsPaidThroughTheGateway() throws Exception {
        newCustomer();
        JSONObject b = order(PRODUCT_DEAL, "0");
        ProductBookingDetails page = product(b);
        later();
        page.shipChargeView.performClick();
        waitUntil(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent gateway = started(page, ShippingRemainingPaymentGateway.class);
        assertEquals("shipping_amt", gateway.getStringExtra("merchant_param3"));
        assertEquals("250.00", gateway.getStringExtra("prebookamount"));
        assertEquals("1", gateway.getStringExtra("merchant_param2"));

        // Once the billing service has the payment, the charge is no longer payable.
        assertTrue(server.markPaid(gateway.getStringExtra("merchant_param1")));
        // A fresh page load shows shipPayEnabled as "0", and the third log row reports the payment
        // as received.
        ProductBookingDetails again = product(b);
        assertEquals("0", again.shipPayEnabled);
        assertTrue(texts(row(again.paymentLogList, 2)).contains("received"));
    }

    @Test
    public void seedBookingShowsItsDetailsIsConfirmedDeliveredAndOffersItsRating() throws Exception {
        newCustomer();
        JSONObject b = order(SEED_DEAL, "0");
        SeedBookingDetails page = seed(b);
        assertEquals(b.getString("booking_id"), page.bookingIdView.getText().toString());
        // The seed booking ordered with "0" shows "Paid" at once, unlike the product booking's
        // "Pending".
        assertEquals("Paid", page.statusView.getText().toString());
        String item = texts(row(page.itemsListView, 0));
        assertTrue(item, item.contains("Vannamei shrimp seed") && item.contains("100000"));
        // For the customer's default address the page shows a pickup notice. The next test uses a
        // Valsad address, which instead shows a 1500.00 shipment charge and hides this notice.
        assertEquals(View.VISIBLE, page.shipmentBlockedView.getVisibility());
        assertTrue(page.shipmentBlockedView.getText().toString().startsWith("Pickup at Sagar Hatcheries"));

        page.shippingMobileView.performClick();
        assertEquals("tel:9876543210", shadowOf(page).getNextStartedActivity().getDataString());

        page.confirmButton.performClick();
        press(latest(AlertDialog.class), DialogInterface.BUTTON_POSITIVE);
        reloaded(page.statusView, "Shipped");
        // Confirming ships the booking and fills in the driver, whose number the driver view
        // dials.
        assertEquals("Ravi", page.driverName);
        page.driverMobileView.performClick();
        assertEquals("tel:9000000099", shadowOf(page).getNextStartedActivity().getDataString());

        page.deliverButton.performClick();
        reloaded(page.statusView, "Delivered");
        assertEquals(1, rows(page.itemsListView));
        // After delivery the page still lists one item and shows three log entries.
        assertEquals(3, rows(page.paymentLogListView));

        page.giveRatingButton.performClick();
        Intent rate = started(page, SeedRatingActivity.class);
        assertEquals(b.getString("bid"), rate.getStringExtra("bid"));
        assertEquals(b.getString("booking_id"), rate.getStringExtra("book_id"));
        assertEquals("41", rate.getStringExtra("vid"));
        // The seed rating screen gets the bid, booking_id as "book_id", a "vid" and the deal as
        // "did".
        assertEquals(SEED_DEAL, rate.getStringExtra("did"));
    }

    @Test
    public void aSeedBookingToAPincodeWithoutFreeShipmentPaysItsShipmentThroughTheGateway() throws Exception {
        newCustomer();
        // The new address's add_id replaces addressId before ordering, so this booking uses the
        // Valsad address.
        addressId = new JSONObject(client.saveAddress(base + "saveAdd", userId, token, "Test User", "9876543210",
                "Gujarat", "Valsad", "Survey 9, Tithal Road", "396001")).getString("add_id");
        JSONObject b = order(SEED_DEAL, "0");
        SeedBookingDetails page = seed(b);
        assertEquals("1500.00", page.shipmentChargeView.getText().toString());
        assertEquals(View.GONE, page.shipmentBlockedView.getVisibility());
        later();
        page.shipmentChargeView.performClick();
        waitUntil(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent gateway = started(page, ShippingRemainingPaymentGateway.class);
        assertEquals("shipping_amt", gateway.getStringExtra("merchant_param3"));
        assertEquals("1500.00", gateway.getStringExtra("prebookamount"));
        assertEquals("0", gateway.getStringExtra("merchant_param2"));
        // The booking's ship_paid stays false until markPaid records the payment.
        assertFalse(booking(b.getString("bid")).getBoolean("ship_paid"));

        assertTrue(server.markPaid(gateway.getStringExtra("merchant_param1")));
        // A freshly loaded page shows shipmentPaymentEnabled as "0" once the charge is paid.
        assertEquals("0", seed(b).shipmentPaymentEnabled);
    }

    @Test
    public void aSeedBookingIsCancelledOrRejectedWithTheServersReasons() throws Exception {
        newCustomer();
        JSONObject first = order(SEED_DEAL, "0");
        SeedBookingDetails page = seed(first);
        page.cancelButton.performClick();
        // Five cancel reasons load into reason_radio_group. Id 4 is the reason the page then
        // shows.
        AlertDialog cancel = reasons(R.id.reason_radio_group, 5);
        ((RadioButton) cancel.findViewById(4)).setChecked(true);
        press(cancel, DialogInterface.BUTTON_POSITIVE);
        reloaded(page.statusView, "Cancelled");
        assertEquals("3", booking(first.getString("bid")).getString("status"));
        assertEquals("Delivery date too late", page.cancelReasonView.getText().toString());
        assertEquals(View.GONE, page.cancelButton.getVisibility());
        // Cancelling adds one log entry, giving two.
        assertEquals(2, rows(page.paymentLogListView));

        // A second order is needed because the first is already cancelled.
        JSONObject second = order(SEED_DEAL, "0");
        SeedBookingDetails other = seed(second);
        other.confirmButton.performClick();
        // The progress bar hides once the reasons fetched with the confirm question have arrived,
        // so the question can be answered.
        waitUntil(() -> other.progressBar.getVisibility() == View.GONE);
        press(latest(AlertDialog.class), DialogInterface.BUTTON_NEGATIVE);
        // Four reject reasons load. The server stores the reason for id 3 as reject_reason.
        AlertDialog reject = reasons(R.id.reason_radio_group, 4);
        ((RadioButton) reject.findViewById(3)).setChecked(true);
        press(reject, DialogInterface.BUTTON_POSITIVE);
        reloaded(other.statusView, "Item shortage");
        assertEquals("Pickup date changed", booking(second.getString("bid")).getString("reject_reason"));
    }

    @Test
    public void aSeedBookingsRemainingAmountIsPaidAndTheFullAmountAsksFirst() throws Exception {
        newCustomer();
        JSONObject b = order(SEED_DEAL, "1");
        SeedBookingDetails page = seed(b);
        later();
        page.payRemainingButton.performClick();
        waitUntil(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent full = started(page, ShippingRemainingPaymentGateway.class);
        // The full remaining amount for this seed booking is 40000.00.
        assertEquals("40000.00", full.getStringExtra("prebookamount"));
        assertEquals("0", full.getStringExtra("merchant_param2"));

        page.otherAmountButton.performClick();
        later();
        page.otherAmountEditText.setText("10");
        page.payOtherButton.performClick();
        // The seed page checks only a minimum here: 4000.0, a tenth of 40000. Its message wording
        // differs from the product page's.
        assertEquals("Enter a minimum of ₹4000.0", ShadowToast.getTextOfLatestToast());

        later();
        // As on the product page, typing the whole remaining amount asks for confirmation before
        // the gateway starts.
        page.otherAmountEditText.setText("40000");
        page.payOtherButton.performClick();
        SweetAlertDialog sure = latest(SweetAlertDialog.class);
        sure.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        waitUntil(() -> shadowOf(page).peekNextStartedActivity() != null);
        assertEquals("40000.00", started(page, ShippingRemainingPaymentGateway.class).getStringExtra("prebookamount"));
    }
}
