/*
 * Opens a card payment page for a remaining shipping payment inside a WebView and turns the
 * gateway's final JSON reply into navigation. onCreate reads billing and merchant values from the
 * launching Intent, clears the WebView's cache, history and cookies, then POSTs a form-style body
 * to the payment URL. After each page load, injected JavaScript hands the page's HTML to
 * processHTML through the HTMLOUT bridge, which parses it as JSON and, by its status field, opens
 * a confirmation or booking screen or shows a toast and finishes. Pages that are not JSON throw
 * during parsing and are ignored, so only the gateway's final reply acts.
 */
package com.tortenia.user;

import api.SessionManager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import fonts.FontApplier;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.tortenia.user.supportedservices.AnalyticsApplication;

import java.util.HashMap;

import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

public class ShippingRemainingPaymentGateway extends AppCompatActivity {
    /**
     * Filled from the launching Intent's extras in onCreate; each is concatenated into the POST
     * body, so a missing extra contributes the literal text null.
     */
    String merchantParam2, merchantParam1, billingName, billingAddress, billingCity, billingTel, billingState;

    WebView webView;
    Typeface typeface;
    SessionManager session;
    AnalyticsApplication analyticsApplication;
    ProgressBar progressBar;
    String baseUrl;
    /**
     * userId and token come from SessionManager's stored user details; billingEmail,
     * billingPincode and merchantParam3 come from Intent extras like the fields above.
     */
    String userId, token, billingEmail, billingPincode, merchantParam3;

    /**
     * Removes every cookie from the app-wide WebView cookie store and flushes the change to
     * storage, so the gateway starts without a session left from an earlier payment; the context
     * argument is not used.
     */
    public static void clearCookies(Context context) {
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity first, then the slide animation replaces the
        // default exit transition.
        super.onBackPressed();
        overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_shipping_remaining_payment_gateway);
        typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Regular.ttf");
        ActionBar actionbar = this.getSupportActionBar();

        TextView textv = new TextView(this);
        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textv.setLayoutParams(textParams);
        textv.setMaxLines(1);
        textv.setTextColor(getResources().getColor(R.color.colorWhite));
        textv.setTextSize(Integer.parseInt(getResources().getString(R.string.ad_opt_checkbox_txt_size)));
        textv.setTypeface(typeface);
        textv.setText(R.string.payment);
        textv.setAllCaps(true);

        actionbar.setDisplayOptions(16);
        actionbar.setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        actionbar.setCustomView(textv);
        actionbar.setElevation(getResources().getDimension(R.dimen.action_bar_element));
        actionbar.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.back_arrow));

        FontApplier fontApplier = new FontApplier(getAssets(), "fonts/Roboto_Regular.ttf");
        fontApplier.applyFont((ViewGroup) this.findViewById(android.R.id.content));

        // The stored user map is read by key; a key absent from the map yields null, which then
        // flows into the fields unchanged.
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        userId = user.get("userid");
        token = user.get("token");
        String access_Code = getResources().getString(R.string.access_code);
        String merchant_ID = getResources().getString(R.string.merchant_id);
        getResources().getString(R.string.currency);
        String cancel_url = getResources().getString(R.string.cancel_url);
        String redirect_URL = getResources().getString(R.string.redirect_url);
        String payment_url = getResources().getString(R.string.payment_url);
        analyticsApplication = (AnalyticsApplication) getApplication();
        analyticsApplication.getDefaultTracker();
        baseUrl = getResources().getString(R.string.base_url);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);

        Intent mainIntent = getIntent();

        merchantParam1 = mainIntent.getStringExtra("merchant_param1");
        merchantParam2 = mainIntent.getStringExtra("merchant_param2");
        merchantParam3 = mainIntent.getStringExtra("merchant_param3");
        String orderID = mainIntent.getStringExtra("order_id");
        String prebookingAmount = mainIntent.getStringExtra("prebookamount");
        billingName = mainIntent.getStringExtra("billing_name");
        billingAddress = mainIntent.getStringExtra("billing_address");
        billingCity = mainIntent.getStringExtra("billing_city");
        billingState = mainIntent.getStringExtra("billing_state");
        billingPincode = mainIntent.getStringExtra("billing_pincode");
        billingTel = mainIntent.getStringExtra("billing_tel");
        billingEmail = mainIntent.getStringExtra("billing_email");
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setCacheMode(-1);
        webView.setWebViewClient(new InternalUrlWebViewClient());
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // Cache, history and cookies are all cleared before postUrl below, so the POST is the
        // first request of a fresh gateway session.
        webView.clearCache(true);
        webView.clearHistory();
        clearCookies(ShippingRemainingPaymentGateway.this);
        // Fields are joined as key=value pairs separated by ampersands, in the order the gateway
        // receives them; currency and billing_country are fixed in the text rather than taken from
        // resources or extras.
        String postData = "access_code=" + access_Code + "&merchant_id=" + merchant_ID + "&order_id=" + orderID + "&merchant_param1=" + merchantParam1 + "" +
                "&merchant_param2=" + merchantParam2 + "&merchant_param3=" + merchantParam3 + "&amount=" + prebookingAmount + "" +
                "&currency=INR&cancel_url=" + cancel_url + "&redirect_url=" + redirect_URL + "&billing_name=" + billingName + "&" +
                "billing_address=" + billingAddress + "&billing_city=" + billingCity + "&billing_state=" + billingState + "&billing_zip=" + billingPincode + "" +
                "&billing_tel=" + billingTel + "&billing_country=India&billing_email=" + billingEmail;
        // postUrl sends these bytes as the body of a POST to payment_url and loads the gateway's
        // response into the WebView.
        webView.postUrl(payment_url, EncodingUtils.getBytes(postData, "BASE64"));
        // Local class whose instance is exposed to page JavaScript as window.HTMLOUT; only methods
        // marked @JavascriptInterface are callable from the page.
        class MyJavaScriptInterface {

            /**
             * Receives the page markup from the script injected in onPageFinished. Html.fromHtml
             * strips the tags, leaving the text, which a gateway reply page holds as JSON. For
             * example {"status":"Success","book_id":"42","type":"1","screen":"x"} opens
             * ProductBookingDetails with pid 42, while the same reply with screen
             * order_confirmation opens ConfirmationActivity with bid 42 and type 1. Missing keys
             * or non-JSON text throw into the catch, so nothing happens for ordinary pages.
             */
            @JavascriptInterface
            public void processHTML(String html) {
                String resultText = String.valueOf(Html.fromHtml(html));
                try {
                    JSONObject resultResponse = new JSONObject(resultText);
                    // Success navigates; Failure, Aborted and Invalid show their own toasts, and
                    // any other status shows a server-down toast. Each non-success case finishes
                    // this activity.
                    String result = resultResponse.getString("status");
                    if (result.equalsIgnoreCase("Success")) {
                        String productId = resultResponse.getString("book_id");
                        String paymentScreen = resultResponse.getString("type");
                        String confirmationScreen = resultResponse.getString("screen");
                        // Only this branch keeps the activity alive, hiding the WebView instead of
                        // finishing.
                        if (confirmationScreen.equalsIgnoreCase("order_confirmation")) {
                            Intent intent = new Intent(getApplicationContext(), ConfirmationActivity.class);
                            intent.putExtra("bid", productId);
                            intent.putExtra("type", paymentScreen);
                            startActivity(intent);
                            webView.setVisibility(View.GONE);
                        } else {
                            // type 1 selects the product booking screen; any other type value goes
                            // to the seed booking screen. CLEAR_TOP brings back an existing
                            // instance of the target from the back stack, removing the activities
                            // above it.
                            if (paymentScreen.equalsIgnoreCase("1")) {
                                Intent intent = new Intent(getApplicationContext(), ProductBookingDetails.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("pid", productId);
                                startActivity(intent);
                                finish();
                                overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
                                Toast.makeText(ShippingRemainingPaymentGateway.this, "Payment Successful", Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                Intent intent = new Intent(getApplicationContext(), SeedBookingDetails.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("pid", productId);
                                startActivity(intent);
                                finish();
                                overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
                                Toast.makeText(ShippingRemainingPaymentGateway.this, "Payment Successful", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        }
                    } else if (result.equalsIgnoreCase("Failure")) {
                        Toast.makeText(getApplicationContext(), R.string.failure, Toast.LENGTH_SHORT).show();
                        finish();
                    } else if (result.equalsIgnoreCase("Aborted")) {
                        Toast.makeText(getApplicationContext(), "Transaction Aborted ! Try again", Toast.LENGTH_SHORT).show();
                        finish();
                    } else if (result.equalsIgnoreCase("Invalid")) {
                        Toast.makeText(getApplicationContext(), "Invalid Transaction ! Try again", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(), "Server Down ! Try again", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
        /* An instance of this class will be registered as a JavaScript interface */
        webView.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every page load, including intermediate gateway pages; the html
                // element's innerHTML is wrapped in head tags and passed to processHTML.
                webView.loadUrl("javascript:window.HTMLOUT.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
                // Hidden once the first page finishes; nothing in this class shows it again.
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar up arrow closes the screen with the same slide used for Back.
        if (item.getItemId() == android.R.id.home) {

            finish();
            overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_right);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Keeps link navigation inside this WebView: each requested URL is loaded into the same view,
     * and returning true tells the WebView the load was handled here.
     */
    private class InternalUrlWebViewClient extends WebViewClient {

        @Override

        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            view.loadUrl(url);

            return true;

        }

    }
}
