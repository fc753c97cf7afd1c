/*
 * Validates a typed mobile number, then either asks the server whether it is registered or has it
 * send a one-time password, and opens the next screen based on the reply. onCreate first redirects
 * an already logged-in user to the home page and stops. Otherwise it wires three controls.
 * Continue and the OTP link share checkedMobile for validation, and each starts its own AsyncTask.
 * That task keeps the number in a field so its onPostExecute can pass it on as the "mobile" extra.
 * The partner link opens AbLoginActivity without any check.
 */
package com.tortenia.user.beforelogin;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import api.ApiClient;
import api.NetworkUtils;
import api.SessionManager;

import fonts.FontApplier;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tortenia.user.HomePageAfterLogin;
import com.tortenia.user.R;
import com.tortenia.user.supportedservices.AnalyticsApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The login screen: the user enters a mobile number and the server says whether an account has
 * it. A registered number goes on to LoginActivity for the password, a new one to SignupActivity.
 * "Log in with OTP" sends a one-time password to the number and opens SocialOTPVerification instead.
 * An optional "mobile" extra prefills the field. Its title, slogan, hint and button carry the
 * transition names SigninSignupHome shares with it.
 */
public class SocialLoginActivity extends AppCompatActivity {

    SessionManager sessionManager;
    EditText mobileInput;
    LinearLayout continueButton;
    TextView partnerLoginLink;
    TextView otpLoginLink;
    ProgressBar progressBar;
    InputMethodManager inputMethodManager;
    String baseUrl;
    Typeface typeface;
    AnalyticsApplication application;
    private Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the login check, so even the redirect path inflates it.
        setContentView(R.layout.activity_social_login);
        sessionManager = new SessionManager(getApplicationContext());
        // A user who is already logged in never needs this screen.
        if (sessionManager.isLoggedIn()) {
            // A plain start with no flags: the home page opens on top of the existing task, and
            // this screen is finished right after.
            startActivity(new Intent(SocialLoginActivity.this, HomePageAfterLogin.class));
            overridePendingTransition(R.anim.slide_in_2, R.anim.slide_out_2);
            finish();
            // The return stops onCreate before any view, listener or analytics tracker is set up,
            // so those fields stay null on a screen that is already finishing.
            return;
        }

        typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Regular.ttf");
        FontApplier fontApplier = new FontApplier(getAssets(), "fonts/Roboto_Regular.ttf");
        fontApplier.applyFont((ViewGroup) findViewById(android.R.id.content));

        baseUrl = getResources().getString(R.string.base_url);
        application = (AnalyticsApplication) getApplication();
        tracker = application.getDefaultTracker();
        // Used only to hide the soft keyboard when Continue is tapped.
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        mobileInput = (EditText) findViewById(R.id.mobile_input);
        continueButton = (LinearLayout) findViewById(R.id.continue_button);
        partnerLoginLink = (TextView) findViewById(R.id.partner_login);
        otpLoginLink = (TextView) findViewById(R.id.otp_login);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        // The extra is optional; without it the field starts empty.
        String mobile = getIntent().getStringExtra("mobile");
        if (mobile != null) {
            mobileInput.setText(mobile);
        }

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sent on every tap, before validation; the OTP link below sends no event.
                tracker.send(new HitBuilders.EventBuilder().setCategory("Login Screen")
                        .setAction("Continue button").build());
                // getCurrentFocus is null when no view holds focus, and the keyboard is hidden
                // only when there is a focused window token to pass.
                if (getCurrentFocus() != null) {
                    IBinder binder = getCurrentFocus().getWindowToken();
                    inputMethodManager.hideSoftInputFromWindow(binder, 0);
                }
                // checkedMobile shows its own error or toast and returns null, so bad input or no
                // network starts no request.
                String number = checkedMobile();
                if (number != null) {
                    new CheckMobileTask().execute(number);
                }
            }
        });

        otpLoginLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the same validation as Continue, but it leaves the keyboard open and sends
                // no analytics event.
                String number = checkedMobile();
                if (number != null) {
                    new SendOtpTask().execute(number);
                }
            }
        });

        partnerLoginLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This screen is not finished, so back from the partner login returns here.
                startActivity(new Intent(SocialLoginActivity.this, AbLoginActivity.class));
                overridePendingTransition(R.anim.slide_in_2, R.anim.slide_out_2);
            }
        });
    }

    /** The entered mobile when it is 10 digits long and a network is there; otherwise shows why and gives null. */
    private String checkedMobile() {
        // The checks run in order. "" gives the required-field error, "98765" (5 characters) gives
        // the invalid-mobile error, and only a 10-character entry reaches the network check.
        String number = mobileInput.getText().toString().trim();
        if (number.length() == 0) {
            mobileInput.setError(getString(R.string.error_field_required));
            mobileInput.requestFocus();
        } else if (number.length() != 10) {
            mobileInput.setError(getString(R.string.error_invalid_mobile));
            mobileInput.requestFocus();
        } else if (!NetworkUtils.isNetworkAvailable(SocialLoginActivity.this)) {
            Toast.makeText(getApplicationContext(), R.string.error_network, Toast.LENGTH_SHORT).show();
        } else {
            return number;
        }
        return null;
    }

    /** Sends a one-time password to the number (social_rsend_otp), then opens SocialOTPVerification. */
    class SendOtpTask extends AsyncTask<String, Void, String> {
        /**
         * Set in doInBackground so onPostExecute can put the same number into the extra.
         */
        String mobile;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            mobile = params[0];
            // The number goes to social_rsend_otp through sendMobile, and the raw reply is handed
            // to onPostExecute.
            return new ApiClient(getApplicationContext()).sendMobile(baseUrl + "social_rsend_otp", mobile);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Hidden before the reply is examined, so every outcome leaves the bar hidden.
            progressBar.setVisibility(View.GONE);
            try {
                // A null reply, any other status, or a parse failure all fall through to the error
                // toast below. An empty string fails in the JSONObject constructor and ends there
                // too.
                if (result != null && new JSONObject(result).getString("status").equalsIgnoreCase("success")) {
                    Intent intent = new Intent(SocialLoginActivity.this, SocialOTPVerification.class);
                    intent.putExtra("mobile", mobile);
                    // From this screen, profile_pic is always empty.
                    intent.putExtra("profile_pic", "");
                    startActivity(intent);
                    overridePendingTransition(R.anim.trans_right_in, R.anim.trans_left_out);
                    // This screen is left open, so back from the OTP screen returns to the typed
                    // number; the return skips the error toast.
                    return;
                }
            } catch (JSONException e) {
                AnalyticsApplication.getInstance().trackException(e);
            }
            Toast.makeText(getApplicationContext(), R.string.error_server, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks the checkMobile endpoint whether the number has an account: registered "1" opens
     * LoginActivity (and closes this screen, which LoginActivity reopens on back), "0" opens
     * SignupActivity.
     */
    class CheckMobileTask extends AsyncTask<String, Void, String> {
        String mobile;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            // The button is disabled until the reply arrives, so repeated taps cannot start
            // overlapping checks. onPostExecute re-enables it before any early return.
            continueButton.setEnabled(false);
        }

        @Override
        protected String doInBackground(String... params) {
            mobile = params[0];
            String url = baseUrl + "checkMobile";
            ApiClient apiClient = new ApiClient(getApplicationContext());
            return apiClient.checkMobile(url, mobile);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            continueButton.setEnabled(true);
            // A null or empty reply shows the server error without parsing.
            if (result == null || result.isEmpty()) {
                Toast.makeText(getApplicationContext(), R.string.error_server, Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.getString("status").equalsIgnoreCase("success")) {
                    // Only "1" opens LoginActivity; "0" or any other value opens SignupActivity. A
                    // missing "registered" key throws and ends in the error toast.
                    if (jsonObject.getString("registered").equals("1")) {
                        Intent intent = new Intent(SocialLoginActivity.this, LoginActivity.class);
                        intent.putExtra("mobile", mobile);
                        startActivity(intent);
                        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_left_out);
                        finish();
                    } else {
                        Intent intent = new Intent(SocialLoginActivity.this, SignupActivity.class);
                        intent.putExtra("mobile", mobile);
                        startActivity(intent);
                        // This screen is not finished here, so back from signup returns to the
                        // entered number.
                        overridePendingTransition(R.anim.slide_up, R.anim.stay_still_500);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.error_server, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                // Parse failures are both tracked and shown as the server error.
                AnalyticsApplication.getInstance().trackException(e);
                Toast.makeText(getApplicationContext(), R.string.error_server, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
