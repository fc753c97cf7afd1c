/*
 * Validates a typed mobile number, asks the server whether it is already registered, then opens
 * the matching next screen with the number as the "mobile" extra. The Continue listener does all
 * validation inline before starting CheckMobileTask. CheckMobileTask keeps the number for its
 * onPostExecute and leaves the button disabled while the request runs. Unlike the login screen,
 * this screen has no logged-in redirect, no prefill from an extra, and no OTP route.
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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import api.ApiClient;
import api.NetworkUtils;

import fonts.FontApplier;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tortenia.user.R;
import com.tortenia.user.supportedservices.AnalyticsApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signup entry: the user enters a mobile number and the same server check as the login screen
 * decides the next step. A new number goes to SignupActivity, a registered one to LoginActivity.
 * Its title, header, hints and button carry the transition names SigninSignupHome shares with it.
 */
public class SocialSignupActivity extends AppCompatActivity {

    EditText mobileInput;
    LinearLayout continueButton;
    ProgressBar progressBar;
    InputMethodManager inputMethodManager;
    String baseUrl;
    Typeface typeface;
    AnalyticsApplication application;
    private Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_social_signup);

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
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sent on every tap, before validation.
                tracker.send(new HitBuilders.EventBuilder().setCategory("SignUp Entry Screen")
                        .setAction("Continue button").build());
                // The keyboard is hidden only when some view holds focus and so has a window token
                // to pass.
                if (getCurrentFocus() != null) {
                    IBinder binder = getCurrentFocus().getWindowToken();
                    inputMethodManager.hideSoftInputFromWindow(binder, 0);
                }
                String number = mobileInput.getText().toString().trim();
                // The checks run in order. "" gives the required-field error, "12345" gives the
                // invalid-mobile error, and only 10 characters reach the network check.
                if (number.length() == 0) {
                    mobileInput.setError(getString(R.string.error_field_required));
                    mobileInput.requestFocus();
                } else if (number.length() != 10) {
                    mobileInput.setError(getString(R.string.error_invalid_mobile));
                    mobileInput.requestFocus();
                } else if (!NetworkUtils.isNetworkAvailable(SocialSignupActivity.this)) {
                    Toast.makeText(getApplicationContext(), R.string.error_network, Toast.LENGTH_SHORT).show();
                } else {
                    new CheckMobileTask().execute(number);
                }
            }
        });
    }

    /**
     * Asks the checkMobile endpoint whether the number has an account: "0" opens SignupActivity,
     * "1" opens LoginActivity (and closes this screen, as LoginActivity goes back to the login
     * screen).
     */
    class CheckMobileTask extends AsyncTask<String, Void, String> {
        String mobile;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            // Disabled until onPostExecute runs, so repeated taps cannot start overlapping checks.
            continueButton.setEnabled(false);
        }

        @Override
        protected String doInBackground(String... params) {
            // Kept so onPostExecute can pass the same number to the next screen.
            mobile = params[0];
            String url = baseUrl + "checkMobile";
            ApiClient apiClient = new ApiClient(getApplicationContext());
            return apiClient.checkMobile(url, mobile);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            // Re-enabled before any early return, so every outcome restores the button.
            continueButton.setEnabled(true);
            if (result == null || result.isEmpty()) {
                Toast.makeText(getApplicationContext(), R.string.error_server, Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.getString("status").equalsIgnoreCase("success")) {
                    // This test is the reverse of the login screen's. Here only "0" opens
                    // SignupActivity and every other value opens LoginActivity, so "2" would go to
                    // login here but to signup from the login screen.
                    if (jsonObject.getString("registered").equals("0")) {
                        Intent intent = new Intent(SocialSignupActivity.this, SignupActivity.class);
                        intent.putExtra("mobile", mobile);
                        startActivity(intent);
                        // Not finished here, so back from signup returns to this screen with the
                        // number still entered.
                        overridePendingTransition(R.anim.slide_up, R.anim.stay_still_500);
                    } else {
                        Intent intent = new Intent(SocialSignupActivity.this, LoginActivity.class);
                        intent.putExtra("mobile", mobile);
                        startActivity(intent);
                        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_left_out);
                        finish();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.error_server, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                // A parse failure, such as a missing "registered" key, is tracked and shown as the
                // server error.
                AnalyticsApplication.getInstance().trackException(e);
                Toast.makeText(getApplicationContext(), R.string.error_server, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
