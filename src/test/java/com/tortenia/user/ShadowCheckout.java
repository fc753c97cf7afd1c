package com.tortenia.user;

import android.app.Activity;

import com.razorpay.Checkout;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Razorpay's checkout screen, an outside payment service: open() keeps what the app asked it to show
 * instead of starting the library's own screen and its calls to Razorpay. The test then answers as the checkout
 * would, through the app's PaymentResultWithDataListener callbacks.
 */
@Implements(Checkout.class)
public class ShadowCheckout {

    static Activity openedBy;
    static JSONObject options;

    @Implementation
    protected void open(Activity activity, JSONObject checkoutOptions) {
        openedBy = activity;
        options = checkoutOptions;
    }
}
