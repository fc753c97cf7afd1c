/*
 * Stand-in for the Paytm PG SDK's service (com.paytm.pgsdk, not served here). A billing stand-in:
 * it takes no payment, and every transaction ends unpaid, telling the callback so.
 */
package com.paytm.pgsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class PaytmPGService {

    private PaytmOrder order;

    public static PaytmPGService getService() {
        return new PaytmPGService();
    }

    public void initialize(PaytmOrder order, Object certificate) {
        this.order = order;
    }

    public void startPaymentTransaction(Context context, boolean hideHeader, boolean sendAllChecksumResponseParams,
            PaytmPaymentTransactionCallback callback) {
        new Handler(Looper.getMainLooper()).post(callback::onTransactionEnded);
    }
}
