/*
 * Takes a booking payment through Razorpay Checkout, with Paytm as an optional external wallet,
 * and has the app server verify the outcome. onCreate converts the rupee amount to paise and
 * starts FetchRazorpayKeysTask, which loads keys and wallet flags and, on success, starts
 * CreateOrderTask to create an order and open Checkout. Checkout answers through the listener
 * methods: success and error both feed PaymentDetailsTask, whose server verdict picks the next
 * screen, and the Paytm wallet runs PaytmPaymentTask. The tasks share state through the activity's
 * fields, reached via the static accessors.
 */
package com.tortenia.user;

import com.paytm.pgsdk.PaytmOrder;
import com.paytm.pgsdk.PaytmPGService;
import com.paytm.pgsdk.PaytmPaymentTransactionCallback;

import api.ApiClient;
import api.SessionManager;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import fonts.FontApplier;

import com.tortenia.user.supportedservices.AnalyticsApplication;
import com.razorpay.Checkout;
import com.razorpay.ExternalWalletListener;
import com.razorpay.Order;
import com.razorpay.PaymentData;
import com.razorpay.PaymentResultWithDataListener;
import com.razorpay.RazorpayClient;
import com.razorpay.RazorpayException;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RazorPayGateway extends androidx.appcompat.app.AppCompatActivity implements PaymentResultWithDataListener, ExternalWalletListener {

    /**
     * Written by CreateOrderTask on its background thread and read right after as text, so a
     * failed create leaves whatever value it held before.
     */
    Order order;
    /**
     * Rupee amount as the intent's string; onCreate parses it into amountInPaise, and
     * PaytmPaymentTask sends it unchanged in rupees.
     */
    private String prebookAmount = null;
    String baseUrl;
    RazorpayClient razorpayClient = null;
    private String amountInPaise;
    /**
     * The three key values are filled only by a successful FetchRazorpayKeysTask response;
     * razorpayOrderId is filled in CreateOrderTask.onPostExecute and later sent by onPaymentError.
     */
    private String keyId, keySecret, merchantId, razorpayOrderId;
    Typeface typeface;
    String invoiceMail;
    SessionManager session;
    String userId, token;
    String mobile;
    RelativeLayout progressLayout;
    /**
     * Both default to "0", so no external wallet is offered unless the key response sets one to
     * exactly "1".
     */
    String paytmEnabled = "0", amazonEnabled = "0";
    String merchantParam1, merchantParam2, merchantParam3, appSource, orderId,
            billingName, billingAddress, billingCity, billingState, billingPincode, billingTel, billingEmail;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_razor_pay_gateway);
        typeface = Typeface.createFromAsset(getAssets(),
                "fonts/Roboto_Regular.ttf");

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // finally change the color
        window.setStatusBarColor(RazorPayGateway.this.getResources().getColor(R.color.payment_status_bar));

        FontApplier fontApplier = new FontApplier(getAssets(), "fonts/Roboto_Regular.ttf");
        fontApplier.applyFont((ViewGroup) findViewById(android.R.id.content));

        session = new SessionManager(getApplicationContext());
        // get user data from session
        HashMap<String, String> user = session.getUserDetails();
        userId = user.get("userid");
        token = user.get("token");
        mobile = user.get("mobile");
        progressLayout = (RelativeLayout) findViewById(R.id.progressLayout);

        baseUrl = getResources().getString(R.string.api_url_main);

        Intent intent = getIntent();
        merchantParam1 = intent.getStringExtra("merchant_param1");
        merchantParam2 = intent.getStringExtra("merchant_param2");
        merchantParam3 = intent.getStringExtra("merchant_param3");
        appSource = "user_app";
        orderId = intent.getStringExtra("order_id");
        prebookAmount = intent.getStringExtra("prebookamount");
        billingName = intent.getStringExtra("billing_name");
        billingAddress = intent.getStringExtra("billing_address");
        billingCity = intent.getStringExtra("billing_city");
        billingState = intent.getStringExtra("billing_state");
        billingPincode = intent.getStringExtra("billing_pincode");
        billingTel = intent.getStringExtra("billing_tel");
        billingEmail = intent.getStringExtra("billing_email");

        // A null extra makes parseDouble throw NullPointerException and a non-numeric one
        // NumberFormatException, both uncaught in onCreate. For example, "499.5" gives 49950.0 and
        // rounds to 49950 paise.
        double priceInRs = Double.parseDouble(prebookAmount);
        long priceInPaise = Math.round(priceInRs * 100);

        amountInPaise = String.valueOf(priceInPaise);
        // First link of the task chain; nothing else in onCreate depends on its result.
        new FetchRazorpayKeysTask().execute();
    }

    /**
     * Fetches the merchant's Razorpay keys and wallet settings from the app server, authenticated
     * with the session's user id and token.
     */
    private class FetchRazorpayKeysTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressLayout.setVisibility(View.VISIBLE);

        }


        protected String doInBackground(Void... params) {
            String url_select = baseUrl + "getRazorpayKeys";
            ApiClient ServiceHandler = new ApiClient(getApplicationContext());

            // Making a request to url and getting response

            return ServiceHandler.fetchAccountDetails(url_select, userId, token);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                progressLayout.setVisibility(View.GONE);
                // A null or empty response only shows a toast, so no order is created and the
                // screen stays up without Checkout.
                if (result != null && !result.isEmpty()) {

                    JSONObject jsonObj = new JSONObject(result);
                    String status = jsonObj.getString("status");

                    // Matched case-sensitively here, unlike PaymentDetailsTask, which ignores
                    // case.
                    if (status.equals("success")) {
                        setMerchantId(RazorPayGateway.this, jsonObj.getString("merchant_id"));
                        setKeyId(RazorPayGateway.this, jsonObj.getString("key_id"));
                        setKeySecret(RazorPayGateway.this, jsonObj.getString("key_secret"));
                        paytmEnabled = jsonObj.getString("paytm");
                        amazonEnabled = jsonObj.getString("amazon");
                        invoiceMail = jsonObj.getString("invoice_mail");
                        // Started only from here, so CreateOrderTask always runs after the keys,
                        // wallet flags and invoiceMail have been stored.
                        new CreateOrderTask().execute();
                    } else {
                        Toast.makeText(RazorPayGateway.this, getResources().getString(R.string.server_not_responding), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.server_not_responding, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Log.e("Response Error :", e.toString());
                AnalyticsApplication.getInstance().trackException(e);
            }
        }
    }

    /**
     * Creates a Razorpay order off the UI thread, then builds the Checkout options and opens the
     * payment sheet.
     */
    class CreateOrderTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                // Initialize Razorpay Client
                razorpayClient = new RazorpayClient(getKeyId(RazorPayGateway.this), getKeySecret(RazorPayGateway.this));

                // Prepare order details
                JSONObject orderRequest = new JSONObject();
                orderRequest.put("amount", getAmountInPaise(RazorPayGateway.this)); // amount in paise
                orderRequest.put("currency", "INR");

                // Create order with Razorpay
                order = razorpayClient.orders.create(orderRequest);
            } catch (RazorpayException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // If order creation threw and order is still null, String.valueOf yields "null", which
            // makes the JSONObject constructor in onPostExecute throw, and its catch shows an
            // error toast.
            return String.valueOf(order);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressLayout.setVisibility(View.GONE);
            // Checkout is configured and opened on the UI thread because onPostExecute runs there.
            Checkout checkout = new Checkout();
            checkout.setKeyID(getKeyId(RazorPayGateway.this));
            try {
                JSONObject jobj = new JSONObject(result);
                // The order's "id" is kept in razorpayOrderId so that onPaymentError can send it
                // for verification.
                setRazorpayOrderId(RazorPayGateway.this, jobj.getString("id"));
                // Initialize Checkout Preferences
                JSONObject options = new JSONObject();
                options.put("name", billingName);
                options.put("key", getKeyId(RazorPayGateway.this));
                options.put("currency", "INR");
                // The merchant order id from the intent serves as both receipt and description,
                // while the Razorpay order id goes under "order_id".
                options.put("receipt", orderId);
                options.put("amount", getAmountInPaise(RazorPayGateway.this));
                options.put("description", orderId);
                options.put("order_id", getRazorpayOrderId(RazorPayGateway.this));

                JSONObject prefill = new JSONObject();
                if(billingEmail.equals("")&&(billingEmail.isEmpty())){
                    prefill.put("email", invoiceMail);
                }else{
                    prefill.put("email", billingEmail);
                }

                // The contact is the mobile number from the session, not the billing phone from
                // the intent.
                prefill.put("contact", mobile);
                options.put("prefill", prefill);

                // Notes carry the billing details and the three merchant parameters through
                // Razorpay alongside the payment.
                JSONObject notes = new JSONObject();
                notes.put("billing_name", billingName);
                notes.put("billing_address", billingAddress);
                notes.put("billing_city", billingCity);
                notes.put("billing_state", billingState);
                notes.put("billing_zip", billingPincode);
                notes.put("billing_email", billingEmail);
                notes.put("billing_tel", billingTel);
                notes.put("billing_country", "India");
                notes.put("merchant_param1", merchantParam1);
                notes.put("merchant_param2", merchantParam2);
                notes.put("merchant_param3", merchantParam3);
                options.put("notes", notes);

                // Offer the external wallets enabled by the server
                if(paytmEnabled.equals("1") || amazonEnabled.equals("1")) {
                    JSONArray wallets = new JSONArray();
                    if (paytmEnabled.equals("1")) {
                        wallets.put("paytm");
                    }else{
                        Log.e("paytm","0");
                    }
                    if (amazonEnabled.equals("1")) {
                        wallets.put("Amazon Pay");
                    }else{
                        Log.e("Amazonpay","0");
                    }
                    // Add payment methods
                    JSONObject external = new JSONObject();
                    external.put("wallets", wallets);
                    options.put("external", external);
                }
                // The result arrives later through onPaymentSuccess, onPaymentError or
                // onExternalWalletSelected, since this activity implements both listener
                // interfaces.
                checkout.open(RazorPayGateway.this, options);
            } catch (Exception e) {
                Toast.makeText(RazorPayGateway.this, "Error in payment: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }

        }
    }

    /**
     * Only the name "paytm" starts a payment; any other wallet name is just logged.
     */
    @Override
    public void onExternalWalletSelected(String walletName, PaymentData paymentData) {
        Log.e("Data", "onExternalWalletSelected: ----> " + walletName + " ---> data ---> " + paymentData.getData());
        if (walletName.equals("paytm")) {
            new PaytmPaymentTask().execute();
        }

    }

    /**
     * The status code and response text are not inspected; the payment id and signature go to the
     * same server verification as a success, together with razorpayOrderId, and the server's
     * status decides what the user sees.
     */
    @Override
    public void onPaymentError(int status, String response, PaymentData paymentData) {
        // Clears Razorpay's stored user data after each payment result, on the error path as on
        // the success path.
        Checkout.clearUserData(getApplicationContext());
        try {
            String paymentId = paymentData.getPaymentId();
            String signature = paymentData.getSignature();
            new PaymentDetailsTask().execute(paymentId, razorpayOrderId, signature);

        } catch (Exception e) {
            // A null paymentData or a failure to start the task ends here and is only logged,
            // leaving the activity open.
            Log.e("com.merchant", e.getMessage(), e);
        }
    }

    /**
     * Takes the ids from paymentData rather than the razorpayPaymentId argument, and the local
     * orderId shadows the merchant orderId field.
     */
    @Override
    public void onPaymentSuccess(String razorpayPaymentId, PaymentData paymentData) {
        Checkout.clearUserData(getApplicationContext());
        String paymentId = paymentData.getPaymentId();
        String orderId = paymentData.getOrderId();
        String signature = paymentData.getSignature();

        // Call your backend to verify the signature and update order status
        if (!paymentId.isEmpty() && !paymentId.equals(null) && !orderId.isEmpty() && !orderId.equals(null) && !signature.isEmpty() && !signature.equals(null)) {
            new PaymentDetailsTask().execute( paymentId, orderId, signature);
        }
    }

    // Function to verify Razorpay payment
    class PaymentDetailsTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressLayout.setVisibility(View.VISIBLE);
        }
        @Override
        protected String doInBackground(String... params) {
            String url_select = baseUrl + "getPaymentDetails";
            ApiClient ServiceHandler = new ApiClient(getApplicationContext());
            // Making a request to url and getting response
            return ServiceHandler.verifyRazorpayPayment(url_select, userId, token, params[0], params[1], params[2], orderId);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                progressLayout.setVisibility(View.GONE);
               // A null or empty response opens JsonResponseAlertActivity without finishing this
               // one.
               if(result != null && !result.isEmpty()) {
                   JSONObject jsonObj = new JSONObject(result);
                   String status = jsonObj.getString("status");
                   // Status values are compared ignoring case, so "success" and "SUCCESS" both
                   // count as success.
                   if (status.equalsIgnoreCase("Success")) {
                       String bookId = jsonObj.getString("book_id");
                       String type = jsonObj.getString("type");
                       String screen = jsonObj.getString("screen");

                       // "order_confirmation" opens ConfirmationActivity without finishing this
                       // activity; any other screen picks product booking details when type is "1"
                       // and seed booking details for every other type.
                       if (screen.equalsIgnoreCase("order_confirmation")) {
                           Intent intent = new Intent(getApplicationContext(), ConfirmationActivity.class);
                           intent.putExtra("bid", bookId);
                           intent.putExtra("type", type);
                           startActivity(intent);

                       } else {
                           if (type.equalsIgnoreCase("1")) {
                               Intent intent = new Intent(getApplicationContext(), ProductBookingDetails.class);
                               // FLAG_ACTIVITY_CLEAR_TOP clears the activities above an existing
                               // instance of the target, so back does not return to the payment
                               // flow stacked on it.
                               intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                               intent.putExtra("pid", bookId);
                               startActivity(intent);
                               finish();
                               overridePendingTransition(R.anim.flash_ad_enter, R.anim.flash_ad_exit);
                               Toast.makeText(RazorPayGateway.this, "Payment Successful", Toast.LENGTH_SHORT).show();
                               finish();
                           } else {
                               Intent intent = new Intent(getApplicationContext(), SeedBookingDetails.class);
                               intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                               intent.putExtra("pid", bookId);
                               startActivity(intent);
                               finish();
                               overridePendingTransition(R.anim.flash_ad_enter, R.anim.flash_ad_exit);
                               Toast.makeText(RazorPayGateway.this, "Payment Successful", Toast.LENGTH_SHORT).show();
                               finish();
                           }
                       }
                   } else if (status.equalsIgnoreCase("Failure")) {
                       Toast.makeText(getApplicationContext(), R.string.payment_failed, Toast.LENGTH_SHORT).show();
                       finish();
                   } else if (status.equalsIgnoreCase("Aborted")) {
                       Toast.makeText(getApplicationContext(), "Transaction Aborted ! Try again", Toast.LENGTH_SHORT).show();
                       finish();
                   } else if (status.equalsIgnoreCase("Invalid")) {
                       Toast.makeText(getApplicationContext(), "Invalid Transaction ! Try again", Toast.LENGTH_SHORT).show();
                       finish();
                   } else {
                       Toast.makeText(getApplicationContext(), "Server Down ! Try again", Toast.LENGTH_SHORT).show();
                       finish();
                   }

               }else{
                   Intent intent = new Intent(RazorPayGateway.this, JsonResponseAlertActivity.class);
                   startActivity(intent);

               }
            } catch (Exception e) {
                Log.e("Response Error :", e.toString());
                Intent intent = new Intent(RazorPayGateway.this, JsonResponseAlertActivity.class);
                startActivity(intent);
            }
        }
    }

    /**
     * Paytm path: the app server prepares every Paytm parameter, including the checksum, and this
     * task only copies them into a PaytmOrder and starts the transaction.
     */
    private class PaytmPaymentTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressLayout.setVisibility(View.VISIBLE);
        }
        protected String doInBackground(Void... params) {
            String url_select = baseUrl + "paytmPayment";
            ApiClient ServiceHandler = new ApiClient(getApplicationContext());

            // Making a request to url and getting response

            return ServiceHandler.initiatePayment(url_select, userId, token, orderId, getPrebookAmount(RazorPayGateway.this), billingEmail, mobile);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // The progress layout is hidden only inside this branch, so it stays visible when
                // the response is null or empty.
                if (result != null && !result.isEmpty()) {
                    progressLayout.setVisibility(View.GONE);

                    JSONObject jsonObj = new JSONObject(result);
                    String status = jsonObj.getString("status");

                    if (status.equals("success")) {
                        String merchantID = jsonObj.getString("merchant_id");
                        String industryTypeId = jsonObj.getString("industry_type_id");
                        String channelId = jsonObj.getString("channel_id");
                        String merchantWebsite = jsonObj.getString("merchant_website");
                        String checksumValue = jsonObj.getString("checksum");
                        String callBackUrl = jsonObj.getString("callback_url");
                        // This local orderId comes from the server response and shadows the
                        // merchant orderId field.
                        String orderId = jsonObj.getString("order_id");
                        String customerId = jsonObj.getString("user_id");
                        String customerMob = jsonObj.getString("mobile");
                        String customerEmail = jsonObj.getString("email");
                        String txnAmount = jsonObj.getString("amount");

                        final PaytmPGService aPayTM = PaytmPGService.getService();
                        // A raw HashMap keyed by Paytm's uppercase parameter names, filled from
                        // the server response.
                        HashMap paramMap = new HashMap();
                        paramMap.put("MID", merchantID);
                        paramMap.put("ORDER_ID", orderId);
                        paramMap.put("CUST_ID", customerId);
                        paramMap.put("MOBILE_NO", customerMob);
                        paramMap.put("EMAIL", customerEmail);
                        paramMap.put("CHANNEL_ID", channelId);
                        paramMap.put("TXN_AMOUNT", txnAmount);
                        paramMap.put("WEBSITE", merchantWebsite);
                        paramMap.put("INDUSTRY_TYPE_ID", industryTypeId);
                        paramMap.put("CALLBACK_URL", callBackUrl);
                        paramMap.put("CHECKSUMHASH", checksumValue);
                        PaytmOrder order = new PaytmOrder(paramMap);

                        aPayTM.initialize(order, null);
                        aPayTM.startPaymentTransaction(RazorPayGateway.this,true, true, new PaytmPaymentTransactionCallback() {
                            @Override
                            public void onTransactionEnded() {
                                Toast.makeText(getApplicationContext(), R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
                                finish();
                            }

                        });
                    } else {

                        // A non-success status only shows a toast; the Checkout sheet already
                        // closed and no retry is started.
                        Toast.makeText(RazorPayGateway.this, getResources().getString(R.string.server_not_responding), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.server_not_responding, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                // JSON errors are logged and tracked; the activity stays open.
                Log.e("Response Error :", e.toString());
                AnalyticsApplication.getInstance().trackException(e);
            }
        }

    }

    /**
     * Static accessors that take the activity as an explicit argument; the task classes use them
     * to read and write the shared key, amount and order-id fields.
     */
    static String getPrebookAmount(RazorPayGateway razorPayGateway) {
        return razorPayGateway.prebookAmount;
    }

    static String getAmountInPaise(RazorPayGateway razorPayGateway) {
        return razorPayGateway.amountInPaise;
    }

    static String getKeyId(RazorPayGateway razorPayGateway) {
        return razorPayGateway.keyId;
    }

    static String getKeySecret(RazorPayGateway razorPayGateway) {
        return razorPayGateway.keySecret;
    }

    static String getMerchantId(RazorPayGateway razorPayGateway) {
        return razorPayGateway.merchantId;
    }

    static String getRazorpayOrderId(RazorPayGateway razorPayGateway) {
        return razorPayGateway.razorpayOrderId;
    }

    /**
     * Setters are called only from FetchRazorpayKeysTask and CreateOrderTask, so these fields stay
     * null until those tasks succeed.
     */
    static void setKeyId(RazorPayGateway razorPayGateway, String keyId) {
        razorPayGateway.keyId = keyId;
    }

    static void setKeySecret(RazorPayGateway razorPayGateway, String keySecret) {
        razorPayGateway.keySecret = keySecret;
    }

    static void setMerchantId(RazorPayGateway razorPayGateway, String merchantId) {
        razorPayGateway.merchantId = merchantId;
    }

    static void setRazorpayOrderId(RazorPayGateway razorPayGateway, String razorpayOrderId) {
        razorPayGateway.razorpayOrderId = razorpayOrderId;
    }



}
