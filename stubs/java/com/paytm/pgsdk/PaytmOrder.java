/*
 * Stand-in for the Paytm PG SDK's order (com.paytm.pgsdk, not served here): the payment parameters.
 */
package com.paytm.pgsdk;

import java.util.HashMap;

public class PaytmOrder {

    final HashMap params;

    public PaytmOrder(HashMap params) {
        this.params = params;
    }
}
