/*
 * Checks the one-time code sent to the mobile number received from the starting screen and, once
 * the server accepts it, moves on to setting a new password. The verify button first requires six
 * characters and a connection; then VerifyOtpTask sends the code with the mobile to verifyOtp. A
 * "success" status opens ChangePasswordFromLogin with the same mobile and closes this screen. The
 * resend text runs ResendOtpTask against forgotOtp, which only reports its outcome in a toast.
 */
package com.tortenia.user.beforelogin;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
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
 * Forgot-password OTP step, opened by LoginActivity once forgotOtp has sent a code to the "mobile"
 * extra. A verified OTP opens ChangePasswordFromLogin for the same mobile. Resend asks forgotOtp
 * again.
 */
public class LoginForgotPassword extends AppCompatActivity {

    EditText otpInput;
    TextView mobileText, resendText;
    LinearLayout verifyButton;
    ImageView backButton;
    ProgressBar progressBar;
    /**
     * mobile comes from the "mobile" extra. It fills the prompt and is sent unchanged on both
     * verify and resend.
     */
    String mobile, baseUrl;
    Typeface typeface;
    AnalyticsApplication application;
    private Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_forgot_password);

        typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Regular.ttf");
        FontApplier fontApplier = new FontApplier(getAssets(), "fonts/Roboto_Regular.ttf");
        fontApplier.applyFont((ViewGroup) findViewById(android.R.id.content));

        baseUrl = getResources().getString(R.string.base_url);
        application = (AnalyticsApplication) getApplication();
        tracker = application.getDefaultTracker();

        mobile = getIntent().getStringExtra("mobile");
        mobileText = (TextView) findViewById(R.id.mobile_text);
        mobileText.setText(getString(R.string.otp_edittext_text) + " " + mobile);
        otpInput = (EditText) findViewById(R.id.otp_input);
        verifyButton = (LinearLayout) findViewById(R.id.verify_button);
        resendText = (TextView) findViewById(R.id.resend_text);
        backButton = (ImageView) findViewById(R.id.backButton);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same exit as the system back button.
                onBackPressed();
            }
        });

        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tracker.send(new HitBuilders.EventBuilder().setCategory("Forgot Password Screen")
                        .setAction("Verify button").build());
                String otp = otpInput.getText().toString().trim();
                // Length is checked after trimming, so "12345 " counts as 5 and shows the error;
                // the characters are not checked to be digits.
                if (otp.length() != 6) {
                    otpInput.setError(getString(R.string.enter_valid_otp));
                    otpInput.requestFocus();
                } else if (!NetworkUtils.isNetworkAvailable(LoginForgotPassword.this)) {
                    Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
                } else {
                    // The trimmed code goes as params[0]; the task reads the mobile from the
                    // field.
                    new VerifyOtpTask().execute(otp);
                }
            }
        });

        resendText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tracker.send(new HitBuilders.EventBuilder().setCategory("Forgot Password Screen")
                        .setAction("Resend OTP").build());
                if (!NetworkUtils.isNetworkAvailable(LoginForgotPassword.this)) {
                    Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
                } else {
                    // No progress bar is shown for a resend; only the reply toast reports it.
                    new ResendOtpTask().execute();
                }
            }
        });
    }

    /** Checks the OTP with verifyOtp; "success" opens ChangePasswordFromLogin("mobile"). */
    class VerifyOtpTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hidden again in onPostExecute on every path, including an empty reply.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            String url = baseUrl + "verifyOtp";
            ApiClient apiClient = new ApiClient(getApplicationContext());
            return apiClient.verifyOtp(url, params[0], mobile);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            // A missing reply shows a generic error and keeps the user on this screen to try
            // again.
            if (result == null || result.isEmpty()) {
                Toast.makeText(getApplicationContext(), R.string.error_oops, Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(result);
                // Compared ignoring case, so "Success" also passes; any other status shows the
                // server's message.
                if (jsonObject.getString("status").equalsIgnoreCase("success")) {
                    Intent intent = new Intent(LoginForgotPassword.this, ChangePasswordFromLogin.class);
                    intent.putExtra("mobile", mobile);
                    startActivity(intent);
                    overridePendingTransition(R.anim.trans_right_in, R.anim.trans_left_out);
                    // The OTP is used up, so back from the new-password screen returns to the login.
                    finish();
                } else {
                    // If message is absent, getString throws and the error is tracked without a
                    // toast.
                    Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                // Parsing failures are only tracked; the progress bar is already hidden and verify
                // can be tapped again.
                AnalyticsApplication.getInstance().trackException(e);
            }
        }
    }

    /** Sends a new forgot-password OTP to the same mobile through forgotOtp. */
    class ResendOtpTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            String url = baseUrl + "forgotOtp";
            ApiClient apiClient = new ApiClient(getApplicationContext());
            return apiClient.requestOtp(url, mobile);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result == null || result.isEmpty()) {
                Toast.makeText(getApplicationContext(), R.string.error_oops, Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(result);
                // Unlike verify, this compares case-sensitively: only exactly "success" counts,
                // and any other status shows the generic error.
                if (jsonObject.getString("status").equals("success")) {
                    Toast.makeText(getApplicationContext(), R.string.resend_status, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.error_oops, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                // A reply that is not JSON or lacks status is tracked and shows no message.
                AnalyticsApplication.getInstance().trackException(e);
            }
        }
    }
}
