/*
 * Robolectric tests of the app's two payment gateways. Server gateway mode "2" opens a Razorpay
 * checkout; mode "1" opens a card gateway's web form in a WebView. The helpers set the server's
 * gateway mode, then build the intent a gateway screen gets, either from an online cart order or
 * from the remaining amount of a cash order. The mode that was replaced is kept in gatewayBefore
 * and put back after each test. The Razorpay tests wait for the shadowed checkout to open and
 * check the keys, order and options it was given. The card tests capture the form the WebView
 * posts, post it to the test server themselves, and feed the reply back through the screen's
 * JavaScript interface. In both cases a success screen opens only when server.markPaid ran before
 * the gateway checks the payment.
 */
package com.tortenia.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.razorpay.PaymentData;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import api.ApiClient;
import standin.razorpay.ShadowCheckout;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PaymentJobsTest.PostRecordingWebView.class)
public class PaymentJobsTest extends ShopperTest {

    /** Robolectric's WebView loads no page: this one keeps the form a postUrl sends. */
    @Implements(WebView.class)
    public static class PostRecordingWebView extends ShadowWebView {
        /**
         * Null until the screen calls postUrl; each call overwrites both fields, so they hold only
         * the last post, which loadPostedPage replays.
         */
        String postedUrl;
        byte[] postedData;

        /**
         * Replaces WebView.postUrl, so no network load happens inside the screen and the test
         * decides when and how the reply comes back.
         */
        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = postData;
        }
    }

    /**
     * The mode that server.gatewayMode replaced, or null when this test never changed the mode; in
     * that case the restore below does nothing.
     */
    private String gatewayBefore;

    @After
    public void restoreGateway() {
        if (gatewayBefore != null) {
            server.gatewayMode(gatewayBefore);
        }
    }

    /** A product order placed online through the cart; returns the gateway intent the cart sends. */
    private Intent onlineOrder(String gateway) throws Exception {
        shopper();
        // Remembers the previous mode so restoreGateway can put it back once the test ends.
        gatewayBefore = server.gatewayMode(gateway);
        // Cart holds deal 501 at quantity 2; the Razorpay test checks this comes to 344000 paise.
        addToCart("501", "2");
        saveAddress("Ravi Kumar", "Kakinada");
        // true places the order online; the intent the cart starts toward the gateway is what the
        // tests pass to the gateway screen.
        return placeOrder(true);
    }

    /** A cash order, then the remaining amount started as ProductBookingDetails starts it (rem_amt_temp_process). */
    private Intent remainingPayment(String gateway, Class<?> screen) throws Exception {
        shopper();
        gatewayBefore = server.gatewayMode(gateway);
        addToCart("501", "2");
        saveAddress("Ravi Kumar", "Kakinada");
        // false makes it a cash order, which leaves an amount due; the returned intent is not
        // used.
        placeOrder(false);
        JSONObject booking = server.bookings(userId).getJSONObject(0);
        // Asks the server to start paying the booking's due amount, as ProductBookingDetails does;
        // the reply's paid_amt, order_id, pre_payment_id and book_type become the extras below.
        JSONObject reply = new JSONObject(new ApiClient(app).recordPayment(base + "rem_amt_temp_process", userId, token,
                booking.getString("booking_id"), booking.getString("due"), "1", "1"));
        return new Intent(app, screen).putExtra("prebookamount", reply.getString("paid_amt"))
                .putExtra("order_id", reply.getString("order_id")).putExtra("merchant_param1", reply.getString("pre_payment_id"))
                .putExtra("merchant_param2", reply.getString("book_type")).putExtra("merchant_param3", "rem_amt")
                .putExtra("billing_name", "Ravi Kumar").putExtra("billing_address", "12 Canal Road")
                .putExtra("billing_city", "Kakinada").putExtra("billing_state", "Andhra Pradesh")
                .putExtra("billing_pincode", "533001").putExtra("billing_tel", "9876543210").putExtra("billing_email", "");
    }

    /** The gateway, opened as the app opens it: its keys come from the server, Razorpay's order is made, the checkout opens. */
    private RazorPayGateway razorpayCheckout(Intent intent) throws Exception {
        // Cleared first so the wait below cannot pass on a checkout that an earlier test opened.
        ShadowCheckout.openedBy = null;
        RazorPayGateway gateway = start(RazorPayGateway.class, intent);
        // The key fetch and order creation run asynchronously, so the checkout opens some time
        // after onCreate.
        waitUntil(() -> ShadowCheckout.openedBy == gateway);
        return gateway;
    }

    @Test
    public void razorpayTakesTheServersKeysMakesAnOrderOpensTheCheckoutAndALeftCheckoutEndsUnpaid() throws Exception {
        Intent intent = onlineOrder("2");
        RazorPayGateway gateway = razorpayCheckout(intent);
        assertEquals("rzp_test_standin", RazorPayGateway.getKeyId(gateway));
        assertEquals("standin_secret", RazorPayGateway.getKeySecret(gateway));
        assertEquals("standin_merchant", RazorPayGateway.getMerchantId(gateway));
        // 344000 paise is 3440.00 rupees, the same amount the card form posts.
        assertEquals("344000", RazorPayGateway.getAmountInPaise(gateway));
        assertEquals("billing@standin.example", gateway.invoiceMail);
        assertTrue(RazorPayGateway.getRazorpayOrderId(gateway).startsWith("order_"));
        JSONObject checkout = ShadowCheckout.options;
        assertEquals("rzp_test_standin", checkout.getString("key"));
        assertEquals(RazorPayGateway.getRazorpayOrderId(gateway), checkout.getString("order_id"));
        assertEquals("344000", checkout.getString("amount"));
        // The empty billing_email extra from the intent is carried into the checkout's prefill
        // unchanged.
        assertEquals(intent.getStringExtra("billing_email"), checkout.getJSONObject("prefill").getString("email"));
        assertEquals(intent.getStringExtra("merchant_param1"), checkout.getJSONObject("notes").getString("merchant_param1"));

        // The checkout answers that the user left it: the app shows the payment failed, the booking stays unpaid.
        waitUntil(gateway::isFinishing);
        assertEquals(app.getString(R.string.payment_failed), toast());
        JSONObject booking = server.bookings(userId).getJSONObject(0);
        // The booking's first payment is still unpaid and its status stays "1".
        assertFalse(booking.getJSONArray("payments").getJSONObject(0).getBoolean("paid"));
        assertEquals("1", booking.getString("status"));
    }

    @Test
    public void aRazorpayPaymentOpensTheConfirmationOnlyOnceTheServerHasItMade() throws Exception {
        Intent intent = onlineOrder("2");
        // The checkout reports success with pay_1, but the server has not marked the order paid,
        // so the gateway shows failure and starts no screen.
        ShadowCheckout.answerPaid("pay_1");
        RazorPayGateway unmade = razorpayCheckout(intent);
        waitUntil(unmade::isFinishing);
        assertEquals(app.getString(R.string.payment_failed), toast());
        assertNull(shadowOf(unmade).getNextStartedActivity());

        // Marks by order_id; true means the server found and updated the payment.
        assertTrue(server.markPaid(intent.getStringExtra("order_id")));
        // The answer is set again because a second checkout is opened.
        ShadowCheckout.answerPaid("pay_1");
        RazorPayGateway gateway = razorpayCheckout(intent);
        // Waits for a started activity rather than isFinishing, since the confirmation is what the
        // test checks.
        waitUntil(() -> shadowOf(gateway).peekNextStartedActivity() != null);

        Intent confirmation = shadowOf(gateway).getNextStartedActivity();
        JSONObject booking = server.bookings(userId).getJSONObject(0);
        assertEquals(ConfirmationActivity.class.getName(), confirmation.getComponent().getClassName());
        assertEquals(booking.getString("bid"), confirmation.getStringExtra("bid"));
        assertEquals("1", confirmation.getStringExtra("type"));
        // Status turns "0" once paid, against "1" while unpaid.
        assertEquals("0", booking.getString("status"));
    }

    @Test
    public void aRazorpayRemainingPaymentOpensTheBookingsDetails() throws Exception {
        Intent intent = remainingPayment("2", RazorPayGateway.class);
        // A remaining payment is marked by merchant_param1 (the pre_payment_id from the reply),
        // not by order_id.
        assertTrue(server.markPaid(intent.getStringExtra("merchant_param1")));
        ShadowCheckout.answerPaid("pay_2");
        RazorPayGateway gateway = razorpayCheckout(intent);
        waitUntil(gateway::isFinishing);

        Intent details = shadowOf(gateway).getNextStartedActivity();
        assertEquals(ProductBookingDetails.class.getName(), details.getComponent().getClassName());
        // The details screen gets the booking's bid under the extra name "pid".
        assertEquals(server.bookings(userId).getJSONObject(0).getString("bid"), details.getStringExtra("pid"));
        assertEquals("Payment Successful", toast());
    }

    @Test
    public void paytmChosenInTheRazorpayCheckoutEndsUnpaid() throws Exception {
        Intent intent = onlineOrder("2");
        RazorPayGateway paytm = razorpayCheckout(intent);
        waitUntil(paytm::isFinishing);
        // Called after the checkout has already ended; choosing paytm as an external wallet leads
        // to the no-internet toast, and no payment is recorded.
        paytm.onExternalWalletSelected("paytm", new PaymentData());
        waitUntil(() -> app.getString(R.string.no_internet_connection).equals(toast()));
        JSONObject payment = server.bookings(userId).getJSONObject(0).getJSONArray("payments").getJSONObject(0);
        assertFalse(payment.getBoolean("paid"));
        assertEquals("1", server.bookings(userId).getJSONObject(0).getString("status"));
    }

    // ---- the card gateway's web form ----

    private static Map<String, String> form(byte[] data) {
        // LinkedHashMap keeps the posted field order; a repeated name keeps its last value. Values
        // stay URL-encoded. Every pair must contain '=', or substring throws.
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : new String(data, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            fields.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return fields;
    }

    /** Posts the form as the WebView would and returns the page's text. */
    private static String post(String url, byte[] data) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(data);
        }
        // getInputStream throws on an HTTP error status, so a failing server reply fails the test.
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            in.transferTo(page);
            return page.toString(StandardCharsets.UTF_8);
        }
    }

    /**
     * Loads the posted page as the screen's WebView would: the page finishes, the screen's script
     * hands the html element's inner HTML (a text reply shows in a pre) to HTMLOUT.processHTML.
     */
    private static void loadPostedPage(ShippingRemainingPaymentGateway gateway) throws Exception {
        PostRecordingWebView web = Shadow.extract(gateway.webView);
        String page = post(web.postedUrl, web.postedData);
        // onPageFinished makes the screen load its javascript: URL, which the shadow records as
        // the last loaded URL.
        web.getWebViewClient().onPageFinished(gateway.webView, web.postedUrl);
        String script = web.getLastLoadedUrl();
        assertTrue(script.startsWith("javascript:window.HTMLOUT.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>')"));
        // Rebuilds what a browser makes of a plain-text reply: the text inside a pre,
        // HTML-escaped. & is replaced first, so the &lt; and &gt; added next are not escaped
        // again.
        String innerHtml = "<head></head><body><pre style=\"word-wrap: break-word; white-space: pre-wrap;\">"
                + page.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</pre></body>";
        Object html = web.getJavascriptInterface("HTMLOUT");
        // Called by reflection because the interface object's class is the screen's own;
        // setAccessible allows it even when that class is not public.
        java.lang.reflect.Method processHtml = html.getClass().getMethod("processHTML", String.class);
        processHtml.setAccessible(true);
        processHtml.invoke(html, "<head>" + innerHtml + "</head>");
    }

    @Test
    public void theCardGatewayPostsTheOrdersFormAndAPaidOrderOpensTheConfirmation() throws Exception {
        Intent intent = onlineOrder("1");
        ShippingRemainingPaymentGateway gateway = start(ShippingRemainingPaymentGateway.class, intent);
        PostRecordingWebView web = Shadow.extract(gateway.webView);
        assertEquals(app.getString(R.string.payment_url), web.postedUrl);
        Map<String, String> form = form(web.postedData);
        assertEquals(intent.getStringExtra("order_id"), form.get("order_id"));
        assertEquals(intent.getStringExtra("merchant_param1"), form.get("merchant_param1"));
        // Rupees with two decimals: 344000 paise / 100 = 3440.00.
        assertEquals("3440.00", form.get("amount"));
        assertEquals("INR", form.get("currency"));
        assertEquals("Ravi Kumar", form.get("billing_name"));
        assertEquals("533001", form.get("billing_zip"));
        assertEquals(app.getString(R.string.redirect_url), form.get("redirect_url"));

        // As with remaining payments, the card order is marked by merchant_param1.
        assertTrue(server.markPaid(intent.getStringExtra("merchant_param1")));
        loadPostedPage(gateway);
        Intent confirmation = shadowOf(gateway).getNextStartedActivity();
        assertEquals(ConfirmationActivity.class.getName(), confirmation.getComponent().getClassName());
        assertEquals(server.bookings(userId).getJSONObject(0).getString("bid"), confirmation.getStringExtra("bid"));
        assertEquals("1", confirmation.getStringExtra("type"));
    }

    @Test
    public void anUnpaidCardPaymentIsShownFailedAndAPaidRemainderOpensTheBookingsDetails() throws Exception {
        Intent intent = remainingPayment("1", ShippingRemainingPaymentGateway.class);
        ShippingRemainingPaymentGateway unpaid = start(ShippingRemainingPaymentGateway.class, intent);
        loadPostedPage(unpaid);
        // When the server reports the payment unpaid, the screen finishes with a toast and starts
        // nothing.
        assertTrue(unpaid.isFinishing());
        assertEquals("Payment failed, try again", toast());
        assertNull(shadowOf(unpaid).getNextStartedActivity());

        assertTrue(server.markPaid(intent.getStringExtra("merchant_param1")));
        ShippingRemainingPaymentGateway paid = start(ShippingRemainingPaymentGateway.class, intent);
        loadPostedPage(paid);
        assertTrue(paid.isFinishing());
        Intent details = shadowOf(paid).getNextStartedActivity();
        assertEquals(ProductBookingDetails.class.getName(), details.getComponent().getClassName());
        assertEquals(server.bookings(userId).getJSONObject(0).getString("bid"), details.getStringExtra("pid"));
        assertEquals("Payment Successful", toast());
    }
}
