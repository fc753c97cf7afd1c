/*
 * Confirms the code sent to a newly registered mobile and turns a successful check into a
 * logged-in session. onCreate wires the verify and resend controls, and each tap starts its own
 * AsyncTask. The task's doInBackground calls ApiClient off the main thread, and its onPostExecute
 * acts on the JSON reply back on the main thread. Both tasks read the shared baseUrl and mobile
 * fields. VerifyOtpTask also fills userId, token, userName and email just before handing them to
 * SessionManager, so those fields hold nothing until a verification succeeds.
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
import api.SessionManager;

import fonts.FontApplier;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tortenia.user.HomePageAfterLogin;
import com.tortenia.user.R;
import com.tortenia.user.supportedservices.AnalyticsApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * OTP step after a signup (SignupActivity) or a partner registration (AbLoginActivity), for the
 * "mobile" extra. A verified OTP activates the account: the session is saved and the home screen
 * opens on a new task. Resend asks sendOTPAquaBrahma for a new code.
 */
public class OTPVerificationAfterSignUp extends AppCompatActivity {

    SessionManager sessionManager;
    EditText otpInput;
    TextView mobileText, resendText;
    LinearLayout verifyButton;
    ImageView backButton;
    ProgressBar progressBar;
    /**
     * mobile starts as the "mobile" extra and is what both tasks send. A successful verification
     * overwrites it with the number the server returns for the account.
     */
    String mobile, baseUrl;
    /**
     * Set only from the verified account inside VerifyOtpTask, immediately before they are passed
     * to createLoginSession.
     */
    String userId, token, userName, email;
    Typeface typeface;
    AnalyticsApplication application;
    private Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp_verification_after_sign_up);

        typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Regular.ttf");
        FontApplier fontApplier = new FontApplier(getAssets(), "fonts/Roboto_Regular.ttf");
        fontApplier.applyFont((ViewGroup) findViewById(android.R.id.content));

        // Each request URL is this string with the endpoint name appended directly, for example
        // baseUrl + "verifyOtp".
        baseUrl = getResources().getString(R.string.base_url);
        sessionManager = new SessionManager(getApplicationContext());
        application = (AnalyticsApplication) getApplication();
        tracker = application.getDefaultTracker();

        // If the extra is missing, mobile is null: the label below shows the text "null" and null
        // is what gets passed to ApiClient.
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
                onBackPressed();
            }
        });

        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The event is sent on every tap, before any validation, so taps with a bad code
                // are counted too.
                tracker.send(new HitBuilders.EventBuilder().setCategory("Signup OTP Screen")
                        .setAction("Verify button").build());
                String otp = otpInput.getText().toString().trim();
                // Only the trimmed length is checked. " 123456 " passes as "123456", while "12345"
                // shows the error and starts no request.
                if (otp.length() != 6) {
                    otpInput.setError(getString(R.string.enter_valid_otp));
                    otpInput.requestFocus();
                } else if (!NetworkUtils.isNetworkAvailable(OTPVerificationAfterSignUp.this)) {
                    Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
                } else {
                    // The code travels as the task's single parameter; the number is read from the
                    // mobile field inside the task.
                    new VerifyOtpTask().execute(otp);
                }
            }
        });

        resendText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tracker.send(new HitBuilders.EventBuilder().setCategory("Signup OTP Screen")
                        .setAction("Resend OTP").build());
                // Resend has no length check and shows no progress bar; it only needs a network.
                if (!NetworkUtils.isNetworkAvailable(OTPVerificationAfterSignUp.this)) {
                    Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
                } else {
                    new ResendOtpTask().execute();
                }
            }
        });
    }

    /**
     * Checks the OTP with verifyOtp. On "success" the account in "result" is saved as the session
     * (cart "0", no image) and HomePageAfterLogin opens with the task cleared; otherwise the
     * server's message is shown.
     */
    class VerifyOtpTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the main thread before the request starts. onPostExecute hides it first, so
            // every outcome below, including the early returns, leaves it hidden.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            String url = baseUrl + "verifyOtp";
            ApiClient apiClient = new ApiClient(getApplicationContext());
            // Runs off the main thread; params[0] is the code given to execute, and whatever
            // string ApiClient returns goes to onPostExecute.
            return apiClient.verifyOtp(url, params[0], mobile);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            // A null or empty reply gets the generic error toast and is never parsed.
            if (result == null || result.isEmpty()) {
                Toast.makeText(getApplicationContext(), R.string.error_oops, Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(result);
                // The status match ignores case, so "SUCCESS" also counts. Any other status shows
                // the server's "message" text.
                if (jsonObject.getString("status").equalsIgnoreCase("success")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("result");
                    // A success reply with an empty "result" array is treated as a failure: the
                    // message is shown and no session is created.
                    if (jsonArray.length() == 0) {
                        Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Only the first account in the array is used. A missing id, token, name,
                    // email or mobile key makes getString throw, and no session is created.
                    JSONObject user = jsonArray.getJSONObject(0);
                    userId = user.getString("id");
                    token = user.getString("token");
                    userName = user.getString("name");
                    email = user.getString("email");
                    mobile = user.getString("mobile");
                    // A new account starts with cart "0" and an empty image. The mobile saved is
                    // the server's value, which may differ from the extra typed earlier.
                    sessionManager.createLoginSession(userId, token, userName, email, mobile, "0", "");
                    Intent intent = new Intent(OTPVerificationAfterSignUp.this, HomePageAfterLogin.class);
                    // NEW_TASK together with CLEAR_TASK empties the current task before the home
                    // page starts, so back from the home page cannot return to this screen or
                    // anything under it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                // A malformed reply is only recorded with analytics. The progress bar is already
                // hidden, and no toast appears.
                AnalyticsApplication.getInstance().trackException(e);
            }
        }
    }

    /** Sends a new OTP to the same mobile through sendOTPAquaBrahma. */
    class ResendOtpTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            String url = baseUrl + "sendOTPAquaBrahma";
            ApiClient apiClient = new ApiClient(getApplicationContext());
            // Resend reuses the registerMobile request against the sendOTPAquaBrahma endpoint,
            // sending the same mobile.
            return apiClient.registerMobile(url, mobile);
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
                // Any status other than "success" (case ignored) shows the generic error rather
                // than the server's message.
                if (jsonObject.getString("status").equalsIgnoreCase("success")) {
                    Toast.makeText(getApplicationContext(), R.string.resend_status, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.error_oops, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                // Parse failures are tracked only; the user sees no toast.
                AnalyticsApplication.getInstance().trackException(e);
            }
        }
    }
}
