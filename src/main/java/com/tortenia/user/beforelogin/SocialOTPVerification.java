/*
 * Lets a user enter, or have filled in from an SMS, the six-digit code sent to the mobile number
 * passed in the launching intent, checks it with the server, and on success saves a login session
 * and opens the home page. onCreate wires six one-digit fields, whose listeners move focus forward
 * on input and back on delete, and starts a 30-second countdown that hides the resend control
 * until it ends. It also starts the SMS retriever. While the page is resumed, the receiver passes
 * each retrieved SMS to autoFillOtp, which fills the fields and presses the verify button, which
 * runs VerifyOtpTask. The first resend asks for another SMS and later ones ask for a call; both
 * restart the retriever. The FCM token is fetched once in onCreate and sent with verification, so
 * it is still null if verification runs before the fetch completes.
 */
package com.tortenia.user.beforelogin;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import api.ApiClient;
import api.NetworkUtils;
import api.SessionManager;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import fonts.FontApplier;

import androidx.appcompat.app.AppCompatActivity;

import com.tortenia.user.HomePageAfterLogin;
import com.tortenia.user.R;
import com.tortenia.user.supportedservices.AnalyticsApplication;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

public class SocialOTPVerification extends AppCompatActivity {

    /**
     * The verify button. autoFillOtp presses it through performClick, so both automatic and manual
     * entry take the same path. As statics, this and the digit fields hold the views of the most
     * recently created instance.
     */
    static LinearLayout resetPasswordButton;
    /**
     * timerLabel switches between the wait prompt while a countdown runs and the did-not-receive
     * prompt once it ends.
     */
    TextView resendButton, timerLabel;
    static EditText otpDigit1, otpDigit2, otpDigit3, otpDigit4, otpDigit5, otpDigit6;
    TextView mobileLabel;
    /**
     * Prefix from resources to which each task appends its endpoint name.
     */
    String baseUrl;
    String userId;
    /**
     * Taken from the intent and shown on screen, then overwritten with the server's value after a
     * successful verification.
     */
    String mobile;
    String authToken;
    String email;
    String infoMessage;
    String userName;
    /**
     * Set asynchronously by the Firebase callback in onCreate. It stays null until that callback
     * succeeds.
     */
    String fcmToken;
    ProgressDialog progressDialog;
    Typeface typeface;
    SessionManager sessionManager;
    ImageView backButton;
    String profilePic;
    /**
     * Read from the "languages" preferences (empty string if unset) and sent with verification.
     */
    String languageType;
    String appVersion;
    int versionCode;
    AnalyticsApplication application;
    private Tracker tracker;

    // Once a resend has been done, the next resend asks for an OTP call instead
    private boolean resendCalled = false;

    // The retriever's broadcast, received while the page is in front: a successful one carries the
    // SMS, which autoFillOtp takes.
    private final BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a SUCCESS status is acted on. Any other status code is ignored, so the user
            // types the code by hand.
            Status status = intent.getParcelableExtra(SmsRetriever.EXTRA_STATUS);
            if (status.getStatusCode() == CommonStatusCodes.SUCCESS) {
                autoFillOtp(intent.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE));
            }
        }
    };

    /**
     * Runs for one second more than asked, so the first tick, which comes almost at once with
     * about 30999 ms left for seconds = 30, shows 30 rather than 29. Each call starts a new timer
     * of its own.
     */
    public void startCountdown(final int seconds, final TextView countdownText) {

        new CountDownTimer((seconds * 1000) + 1000, 1000){

            @Override
            public void onTick(long millisUntilFinished) {
                // Removes whole hours and then whole minutes, leaving the seconds within the
                // minute. For example, 30 gives 30 - 0 = 30, then 30 - 0 = 30, shown as " 30
                // seconds"; 75 would give 75, then 75 - 60 = 15.
                int totalSecond = (int) (millisUntilFinished / 1000);
                int remainingHours = totalSecond - ((totalSecond / 3600) * 3600);
                int remainingMinutes = remainingHours - ((remainingHours / 60) * 60);
                countdownText.setText(" " + String.format("%02d", remainingMinutes) + " seconds");
            }

            @Override
            public void onFinish() {
                // When time runs out, the resend control is shown and enabled again and the label
                // asks whether the code arrived.
                resendButton.setEnabled(true);
                resendButton.setTextColor(getResources().getColor(R.color.themecolor));
                countdownText.setText(" ");
                timerLabel.setText(R.string.did_not_receive_otp);
                resendButton.setVisibility(View.VISIBLE);
                // After the first resend, the control is relabelled to offer a call, matching the
                // task the next click will run.
                if (resendCalled) {
                    resendButton.setText(R.string.get_otp_call);
                }

            }
        }.start();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.verification_with_mobile_otpsecond_lay);

        resendButton = (TextView) findViewById(R.id.resendButton);
        timerLabel = (TextView) findViewById(R.id.timer);
        // Initial state: wait prompt shown, resend hidden, 30-second countdown running.
        timerLabel.setText(R.string.receive_otp_after);
        resendButton.setVisibility(View.GONE);
        final TextView countdownText = (TextView) findViewById(R.id.timerNumber);
        startCountdown(30, countdownText);

        typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Regular.ttf");
        // Sets the Roboto font on the whole view tree under the content root, so every text view
        // on this page gets it.
        FontApplier fontApplier = new FontApplier(getAssets(), "fonts/Roboto_Regular.ttf");
        ViewGroup parent = findViewById(android.R.id.content);
        fontApplier.applyFont(parent);

        resetPasswordButton = (LinearLayout) findViewById(R.id.reset_password_btn);

        baseUrl = getResources().getString(R.string.url1);

        progressDialog = new ProgressDialog(SocialOTPVerification.this);
        progressDialog.setMessage(getString(R.string.verifying));

        // Analytics tracker used for the resend and verify click events.
        application = (AnalyticsApplication) getApplication();
        tracker = application.getDefaultTracker();

        backButton = findViewById(R.id.go_back);

        mobileLabel = (TextView) findViewById(R.id.mobileLabel);
        otpDigit1 = (EditText) findViewById(R.id.otpDigit1);
        otpDigit2 = (EditText) findViewById(R.id.otpDigit2);
        otpDigit3 = (EditText) findViewById(R.id.otpDigit3);
        otpDigit4 = (EditText) findViewById(R.id.otpDigit4);
        otpDigit5 = (EditText) findViewById(R.id.otpDigit5);
        otpDigit6 = (EditText) findViewById(R.id.otpDigit6);
        // getStringExtra returns null for a missing extra; a null mobile would then appear as
        // "null" in the label and be sent as null to the server.
        final Intent intent = getIntent();
        mobile = intent.getStringExtra("mobile");
        profilePic = intent.getStringExtra("profile_pic");
        resendButton = (TextView) findViewById(R.id.resendButton);
        mobileLabel.setText(getString(R.string.otp_edittext_text) + " " + mobile);
        // Starts listening for the code SMS as soon as the page opens. The retriever only waits
        // for a limited time, which is why each resend task restarts it.
        startSmsRetriever();
        sessionManager = new SessionManager(getApplicationContext());
        infoMessage = getResources().getString(R.string.resend_status);
        // Private preferences store holding the chosen language, used only for lang_type here.
        SharedPreferences shpref = getSharedPreferences("languages", MODE_PRIVATE);
        languageType = shpref.getString("lang_type","");

        // New Signup
        versionCode = 55;
        // Sent with every verification request as the app version.
        appVersion = "4.3.8";
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // A resend restarts the 30-second countdown, brings back the wait prompt, hides the
        // control and logs an analytics event before calling the server.
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startCountdown(30, countdownText);
                timerLabel.setVisibility(View.VISIBLE);
                timerLabel.setText(R.string.receive_otp_after);
                resendButton.setVisibility(View.GONE);
                tracker.send(new HitBuilders.EventBuilder().setCategory("OTP Page").setAction("Resend OTP").build());
                if (resendCalled) {
                    new OtpCallTask().execute(mobile);
                } else {
                    new ResendOtpTask().execute(mobile);
                }
                // Set after dispatch, so the first click runs ResendOtpTask and every later click
                // runs OtpCallTask.
                resendCalled = true;
            }
        });

        // Each of the first five watchers moves focus to the next field once its own field holds
        // exactly one character. The sixth field has no next field, so its watcher does nothing.
        otpDigit1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // A length other than one, such as an emptied field or several characters at once,
                // leaves focus where it is.
                if (otpDigit1.getText().length() == 1) //size as per your requirement
                {
                    otpDigit2.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        otpDigit2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (otpDigit2.getText().length() == 1) //size as per your requirement
                {
                    otpDigit3.requestFocus();

                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        otpDigit3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (otpDigit3.getText().length() == 1) //size as per your requirement
                {
                    otpDigit4.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        otpDigit4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (otpDigit4.getText().length() == 1) //size as per your requirement
                {
                    otpDigit5.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        otpDigit5.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (otpDigit5.getText().length() == 1) //size as per your requirement
                {
                    otpDigit6.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        otpDigit6.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // The key listeners move focus back on delete. They return false, so the field still
        // handles the key itself. The first field has no field before it, so it only logs.
        otpDigit1.setOnKeyListener(new View.OnKeyListener() {


            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {

                    Log.e("Data", "onKey: Deleted");

                }
                return false;
            }
        });


        otpDigit2.setOnKeyListener(new View.OnKeyListener() {


            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {

                    // The length of this field, read when the delete key event arrives. An empty
                    // field sends focus to the field before it; a field with text keeps focus.
                    int digit1Length = otpDigit2.getText().length();

                    if (digit1Length >= 1) {

                        Log.e("Data", "onKey: ");


                    } else {
                        otpDigit1.requestFocus();
                    }


                }
                return false;
            }
        });

        otpDigit3.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    int digit1Length = otpDigit3.getText().length();

                    if (digit1Length >= 1) {

                        Log.e("Data", "onKey: ");


                    } else {
                        otpDigit2.requestFocus();
                    }
                }
                return false;
            }
        });

        otpDigit4.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    int digit1Length = otpDigit4.getText().length();

                    if (digit1Length >= 1) {

                        Log.e("Data", "onKey: ");


                    } else {
                        otpDigit3.requestFocus();
                    }
                }
                return false;
            }
        });

        otpDigit5.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    int digit1Length = otpDigit5.getText().length();

                    if (digit1Length >= 1) {

                        Log.e("Data", "onKey: ");


                    } else {
                        otpDigit4.requestFocus();
                    }
                }
                return false;
            }
        });


        otpDigit6.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    int digit1Length = otpDigit6.getText().length();

                    if (digit1Length >= 1) {

                        Log.e("Data", "onKey: ");


                    } else {
                        otpDigit5.requestFocus();
                    }
                }
                return false;
            }
        });

        // Verify flow: log the event, stop with a toast if there is no network, require all six
        // fields to be non-empty, then join them and run VerifyOtpTask.
        resetPasswordButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                tracker.send(new HitBuilders.EventBuilder().setCategory("OTP Page").setAction("Reset Password").build());
                if (!NetworkUtils.isNetworkAvailable(SocialOTPVerification.this)) {
                    Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
                } else {
                    if (otpDigit1.getText().equals(null) || otpDigit2.getText().equals(null) || otpDigit3.getText().equals(null) || otpDigit4.getText().equals(null) || otpDigit5.getText().equals(null) || otpDigit6.getText().equals(null)) {
                        Toast.makeText(SocialOTPVerification.this, "Please enter OTP!", Toast.LENGTH_SHORT).show();
                    } else {
                        if (otpDigit1.getText().toString().isEmpty() || otpDigit2.getText().toString().isEmpty() || otpDigit3.getText().toString().isEmpty() || otpDigit4.getText().toString().isEmpty() || otpDigit5.getText().toString().isEmpty() || otpDigit6.getText().toString().isEmpty()) {

                            Toast.makeText(SocialOTPVerification.this, "Please enter OTP!", Toast.LENGTH_SHORT).show();
                        } else {
                            String mynum1 = otpDigit1.getText().toString();
                            String mynum2 = otpDigit2.getText().toString();
                            String mynum3 = otpDigit3.getText().toString();
                            String mynum4 = otpDigit4.getText().toString();
                            String mynum5 = otpDigit5.getText().toString();
                            String mynum6 = otpDigit6.getText().toString();
                            // Fields reading 4, 8, 2, 9, 1, 3 give "482913", which becomes
                            // objects[0] in VerifyOtpTask.
                            String mynum = mynum1 + mynum2 + mynum3 + mynum4 + mynum5 + mynum6;

                            if (mynum.length() == 0) {
                                Toast.makeText(SocialOTPVerification.this, "Please enter OTP!", Toast.LENGTH_SHORT).show();
                            } else {

                                new VerifyOtpTask().execute(mynum);


                            }

                        }
                    }

                }
            }
        });
        // Token fetch runs in parallel with the user typing. On failure fcmToken keeps its current
        // value, and verification still proceeds.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w("FCM", "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        fcmToken = task.getResult();

                    } });
    }

    /**
     * Sends the code to the server and, on a success reply, creates the session and starts the
     * home page. Runs from the verify button with the joined six-digit code as its only argument.
     */
    class VerifyOtpTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            String url = baseUrl + "social_otp_auth";
            ApiClient apiClient = new ApiClient(getApplicationContext());
            // Sends the code with the current mobile, FCM token, appVersion, the fixed platform
            // "ANDROID" and the language type, and returns the raw reply, or null when the call
            // fails.
            return apiClient.loginWithOtp(url, (String) objects[0], mobile, fcmToken, appVersion, "ANDROID", languageType);
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // A null or empty reply shows the generic error and leaves the user on the page.
            if (o == null || "".equals(o)) {
                Toast.makeText(getApplicationContext(), R.string.error_oops, Toast.LENGTH_SHORT).show();
            } else {
                try {
                    // Expected shape:
                    // {"status":"success","result":[{"id":..,"name":..,"mobile":..,"email":..,"token":..}]}
                    // on success, or a "message" key otherwise.
                    JSONObject respObj = new JSONObject((String) o);

                    // Compared ignoring case, so "SUCCESS" also counts as success.
                    if (respObj.getString("status").equalsIgnoreCase("success")) {


                        final JSONArray jsonArray = respObj.getJSONArray("result");
                        // Each pass reads the element at index 0, so the fields end up with the
                        // first entry's values. An empty array sets nothing, and userId keeps any
                        // value from an earlier reply.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            final JSONObject user = jsonArray.getJSONObject(0);
                            userId = user.getString("id");
                            userName = user.getString("name");

                            mobile = user.getString("mobile");
                            email = user.getString("email");
                            authToken = user.getString("token");

                        }
                        // The session is saved only once the id is present. A missing or empty id
                        // keeps the user on this page with an error.
                        if (userId != null && !userId.equals("")) {
                            sessionManager.createLoginSession(userId, authToken, userName, email, mobile, "0", profilePic);
                            Intent intent = new Intent(SocialOTPVerification.this, HomePageAfterLogin.class);
                            // CLEAR_TASK with NEW_TASK makes the home page the root of a fresh
                            // task, so back cannot return to this page or the ones before it.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
                            finish();
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.error_oops, Toast.LENGTH_SHORT).show();
                        }

                    } else {

                        // A missing "message" key throws and falls into the catch below.
                        String message = respObj.getString("message");

                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();

                    }


                } catch (Exception e) {
                    // Unparseable JSON or a missing key ends here, is reported to analytics and
                    // shows the generic error.
                    AnalyticsApplication.getInstance().trackException(e);
                    Toast.makeText(getApplicationContext(), R.string.error_oops, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Asks the server to send the code SMS again to the mobile field, ignoring the execute
     * argument. The reply is not read; afterwards the retriever is restarted so the new SMS can be
     * caught.
     */
    class ResendOtpTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            String url = baseUrl + "social_rsend_otp";
            ApiClient apiClient = new ApiClient(getApplicationContext());
            return apiClient.sendMobile(url, mobile);
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            startSmsRetriever();
        }
    }

    class OtpCallTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // Runs from the second resend on. It uses the number passed to execute, which is the
            // mobile field at click time.
            String url = baseUrl + "getOtpCall";
            ApiClient apiClient = new ApiClient(getApplicationContext());
            return apiClient.submitMobile(url, (String) objects[0]);
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // The reply's text is not read. A request that failed shows the generic error instead
            // of the call toast.
            if (o == null) {
                Toast.makeText(getApplicationContext(), R.string.error_oops, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(application, "You will receive a call at " + mobile, Toast.LENGTH_SHORT).show();
            }
            startSmsRetriever();
        }
    }

    /**
     * The toolbar up button closes the page with the same slide animation used on login success.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Play services sends the broadcast from outside the app, holding SEND_PERMISSION.
        IntentFilter filter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        // From API 33 the receiver is registered as exported, so the broadcast sent from outside
        // the app still reaches it.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(smsReceiver, filter, SmsRetriever.SEND_PERMISSION, null, RECEIVER_EXPORTED);
        } else {
            registerReceiver(smsReceiver, filter, SmsRetriever.SEND_PERMISSION, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with registration in onResume. While the page is paused, an arriving SMS is not
        // auto-filled.
        unregisterReceiver(smsReceiver);
    }

    /**
     * Starts the retriever and only logs the outcome. If starting fails, the code has to be typed
     * by hand.
     */
    private void startSmsRetriever() {
        Task<Void> task = SmsRetriever.getClient(getApplicationContext()).startSmsRetriever();
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.d("OTP SMS", "Successfully started retriever");
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.e("OTP SMS", "Failed to start retriever");
            }
        });
    }

    /**
     * Searches the SMS for runs of six digits. For each match found, it writes one digit into each
     * field and presses verify.
     */
    public void autoFillOtp(String sms) {
        try {

            // The pattern matches any six consecutive digits. For "code 1234567", find returns
            // "123456", and the trailing "7" is too short for another match.
            Pattern pattern = Pattern.compile("\\d{6}");
            Matcher matcher = pattern.matcher(sms);
            String otp = "";
            while (matcher.find()) {
                otp = matcher.group();
                otpDigit1.setText("" + otp.charAt(0));
                // Places the cursor after the single digit, as typing would.
                otpDigit1.setSelection(1);
                otpDigit2.setText(otp.charAt(1) + "");
                otpDigit2.setSelection(1);
                otpDigit3.setText(otp.charAt(2) + "");
                otpDigit3.setSelection(1);
                otpDigit4.setText(otp.charAt(3) + "");
                otpDigit4.setSelection(1);
                otpDigit5.setText(otp.charAt(4) + "");
                otpDigit5.setSelection(1);
                otpDigit6.setText(otp.charAt(5) + "");
                otpDigit6.setSelection(1);
                // Runs the same click handler as a manual tap, including the analytics event, the
                // network check and the emptiness checks.
                resetPasswordButton.performClick();

            }
        }catch (NullPointerException np){
            np.printStackTrace();
        }catch (Exception  e){
            AnalyticsApplication.getInstance().trackException(e);
        }
    }


}
