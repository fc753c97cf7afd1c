// Stand-in for Razorpay's checkout screen (com.razorpay.Checkout), an outside billing service; not Razorpay's code.
// Registered for every Robolectric run (src/test/resources/robolectric.properties). Test code only (stubs/razorpay).
package standin.razorpay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.razorpay.Checkout;
import com.razorpay.PaymentData;
import com.razorpay.PaymentResultWithDataListener;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Razorpay's checkout screen. open() keeps what the app asked it to show, in place of the library's own
 * screen and its calls to Razorpay, then answers the app's PaymentResultWithDataListener as the checkout would once
 * the user leaves it: unpaid, an error (the user left the checkout). Only a test's own call, {@link #answerPaid},
 * makes the next checkout answer a success with a payment id; the app then still asks the server
 * (getPaymentDetails), which counts the payment only when the test marked it paid.
 */
@Implements(Checkout.class)
public class ShadowCheckout {

    /** The screen that opened the checkout last, and the options it opened it with. */
    public static Activity openedBy;
    public static JSONObject options;
    private static String paymentId;

    /** A test's own call: the next checkout answers that the user paid, with this payment id. */
    public static void answerPaid(String id) {
        paymentId = id;
    }

    @Implementation
    protected void open(Activity activity, JSONObject checkoutOptions) {
        openedBy = activity;
        options = checkoutOptions;
        String paid = paymentId;
        paymentId = null;
        PaymentResultWithDataListener app = (PaymentResultWithDataListener) activity;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (paid == null) {
                app.onPaymentError(Checkout.PAYMENT_CANCELED, "Payment cancelled by user", new PaymentData());
                return;
            }
            String orderId = checkoutOptions.optString("order_id");
            app.onPaymentSuccess(paid, new PaymentData() {
                @Override public String getPaymentId() { return paid; }
                @Override public String getOrderId() { return orderId; }
                @Override public String getSignature() { return "standin_" + orderId + "_" + paid; }
            });
        });
    }
}
