/*
 * Stand-in for the Paytm PG SDK's transaction callback (com.paytm.pgsdk, not served here), with the
 * one member the app overrides.
 */
package com.paytm.pgsdk;

public interface PaytmPaymentTransactionCallback {
    void onTransactionEnded();
}
