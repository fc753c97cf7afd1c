package com.tortenia.user;

/**
 * The quick-buy cart: the cart screen on the quick-buy endpoints (quickCartList, placeOrder with
 * quick_buy "1", the offers with quick_buy "1"). Its count is not the session's cart badge.
 */
public class QuickBuyCartActivity extends CartListActivity {

    public QuickBuyCartActivity() {
        quickBuy = true;
    }
}
