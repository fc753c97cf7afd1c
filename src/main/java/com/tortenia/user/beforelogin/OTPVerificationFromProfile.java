/*
 * Confirms a code sent to a new mobile number, then makes that number the account's mobile, in two
 * requests that run strictly one after the other. onCreate reads userId and token from the saved
 * session and the new number from the intent; every task shares these fields. VerifyOtpTask checks
 * the code and starts UpdateMobileTask from its own onPostExecute only on success, so the update
 * never runs for a rejected code. The progress bar stays visible across both requests and is
 * hidden by whichever step ends the chain. ResendOtpTask stands apart from that chain and never
 * touches the bar.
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
import com.tortenia.user.ProfileActivity;
import com.tortenia.user.R;
import com.tortenia.user.supportedservices.AnalyticsApplication;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OTP step of a mobile change, opened by ChangeMobileFromProfile once changeMobile has sent a code
 * to the new number in the "mobile" extra. A verified OTP is followed by updateMobile; when that
 * succeeds the session is saved again with the new number and ProfileActivity opens. Resend asks
 * changeMobile again.
 */
public class OTPVerificationFromProfile extends AppCompatActivity {

    SessionManager sessionManager;
    EditText otpInput;
    TextView mobileText, resendText;
    LinearLayout verifyButton;
    ImageView backButton;
    ProgressBar progressBar;
    /**
     * mobile is the new number from the extra. It is sent to verifyOtp, changeMobile and
     * updateMobile, and is finally written into the session.
     */
    String mobile, baseUrl;
    /**
     * Read once from the session in onCreate and sent with changeMobile and updateMobile. They are
     * not refreshed if the session changes while this screen is open.
     */
    String userId, token;
    Typeface typeface;
    AnalyticsApplication application;
    private Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp_verification_from_profile);

        typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Regular.ttf");
        FontApplier fontApplier = new FontApplier(getAssets(), "fonts/Roboto_Regular.ttf");
        fontApplier.applyFont((ViewGroup) findViewById(android.R.id.content));

        baseUrl = getResources().getString(R.string.base_url);
        sessionManager = new SessionManager(getApplicationContext());
        // The keys "userid" and "token" must match what SessionManager stores; HashMap.get gives
        // null for a missing key.
        HashMap<String, String> user = sessionManager.getUserDetails();
        userId = user.get("userid");
        token = user.get("token");
        application = (AnalyticsApplication) getApplication();
        tracker = application.getDefaultTracker();

        // A missing extra leaves mobile null; the label then shows "null", and null is passed to
        // every ApiClient call.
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
                // Counted on every tap, before the code is validated.
                tracker.send(new HitBuilders.EventBuilder().setCategory("Change Mobile OTP Screen")
                        .setAction("Verify button").build());
                String otp = otpInput.getText().toString().trim();
                // Only the trimmed length is checked: " 123456 " is accepted, while "12345" shows
                // the error and sends nothing.
                if (otp.length() != 6) {
                    otpInput.setError(getString(R.string.enter_valid_otp));
                    otpInput.requestFocus();
                } else if (!NetworkUtils.isNetworkAvailable(OTPVerificationFromProfile.this)) {
                    Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
                } else {
                    new VerifyOtpTask().execute(otp);
                }
            }
        });

        resendText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tracker.send(new HitBuilders.EventBuilder().setCategory("Change Mobile OTP Screen")
                        .setAction("Resend OTP").build());
                // Resend needs only a network; it shows no progress bar and never checks the typed
                // code.
                if (!NetworkUtils.isNetworkAvailable(OTPVerificationFromProfile.this)) {
                    Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
                } else {
                    new ResendOtpTask().execute();
                }
            }
        });
    }

    /** Checks the OTP with verifyOtp; "success" goes on to UpdateMobileTask. */
    class VerifyOtpTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown here and left visible through UpdateMobileTask when verification succeeds.
            // Each path that ends the chain hides it.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            String url = baseUrl + "verifyOtp";
            ApiClient apiClient = new ApiClient(getApplicationContext());
            // This is the same verifyOtp call used after signup, but it carries the new number;
            // params[0] is the typed code.
            return apiClient.verifyOtp(url, params[0], mobile);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // onPostExecute here does not hide the bar up front, so each early exit must hide it
            // itself.
            if (result == null || result.isEmpty()) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), R.string.error_oops, Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(result);
                // The status match ignores case; any other status shows the server's "message" and
                // ends the chain.
                if (jsonObject.getString("status").equalsIgnoreCase("success")) {
                    // The bar stays visible, and UpdateMobileTask's onPostExecute hides it.
                    // Starting the second task only here keeps the two requests in order.
                    new UpdateMobileTask().execute();
                } else {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), R.string.error_oops, Toast.LENGTH_SHORT).show();
                AnalyticsApplication.getInstance().trackException(e);
            }
        }
    }

    /**
     * Makes the verified number the account's mobile. On "success" every session field is saved
     * again, only the mobile replaced, and ProfileActivity opens.
     */
    class UpdateMobileTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            String url = baseUrl + "updateMobile";
            ApiClient apiClient = new ApiClient(getApplicationContext());
            // Sends the verified number with the user id and token read in onCreate.
            return apiClient.updateMobile(url, mobile, userId, token);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // This is the last step of the chain, so the bar is hidden before any branch, covering
            // every outcome.
            progressBar.setVisibility(View.GONE);
            if (result == null || result.isEmpty()) {
                Toast.makeText(getApplicationContext(), R.string.error_oops, Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.getString("status").equalsIgnoreCase("success")) {
                    // The session is read again at this point, so the fields carried over are the
                    // ones saved now rather than those seen in onCreate.
                    HashMap<String, String> user = sessionManager.getUserDetails();
                    sessionManager.createLoginSession(user.get("userid"), user.get("token"), user.get("username"),
                            user.get("email"), mobile, user.get("cart"), user.get("image"));
                    Toast.makeText(getApplicationContext(), R.string.mobile_updated, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(OTPVerificationFromProfile.this, ProfileActivity.class);
                    // If ProfileActivity is already in the task, CLEAR_TOP closes the activities
                    // above it, so back from the profile does not lead through the change-mobile
                    // screens.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    overridePendingTransition(R.anim.lang_enter, R.anim.lang_exit);
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                // A malformed reply is only tracked; the bar is already hidden, and no toast
                // appears.
                AnalyticsApplication.getInstance().trackException(e);
            }
        }
    }

    /** Sends a new OTP to the new number through changeMobile. */
    class ResendOtpTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            String url = baseUrl + "changeMobile";
            ApiClient apiClient = new ApiClient(getApplicationContext());
            // Resend reuses the updateMobile request with the changeMobile URL, sending the same
            // number, user id and token.
            return apiClient.updateMobile(url, mobile, userId, token);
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
                // This status match is exact rather than case-ignoring, so a reply of "SUCCESS"
                // takes the else branch and shows mobile_change_failed.
                if (jsonObject.getString("status").equals("success")) {
                    Toast.makeText(getApplicationContext(), R.string.resend_status, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.mobile_change_failed, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                // Parse failures are only tracked, with no toast.
                AnalyticsApplication.getInstance().trackException(e);
            }
        }
    }
}
