/*
 * Signs a user in by mobile number and password against the signupAB endpoint, and starts a
 * sign-up or OTP route when the server flags the number. onCreate wires the views, opens
 * HomePageAfterLogin if a session exists, and fetches the FCM token asynchronously into
 * deviceToken, which each request sends. A ten-character mobile plus a focus change runs
 * SignUpCheckTask; an otp reply stores pwd in the password field and can launch SendOtpTask, which
 * passes mobile and pwd on to OTP verification. The login button validates input and runs
 * LoginTask, whose success saves the session and replaces the task stack with the home screen.
 */
package com.tortenia.user.beforelogin;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import api.ApiClient;
import api.NetworkUtils;
import api.SessionManager;

import fonts.FontApplier;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import com.tortenia.user.HomePageAfterLogin;
import com.tortenia.user.JsonResponseAlertActivity;
import com.tortenia.user.R;
import com.tortenia.user.supportedservices.AnalyticsApplication;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.gms.tasks.OnCompleteListener;

public class AbLoginActivity extends AppCompatActivity {

    SessionManager userPrefs;
    EditText mobileEditText, passwordEditText;
    LinearLayout loginButton;
    InputMethodManager inputMethodManager;
    /**
     * deviceToken stays null until the FCM callback in onCreate succeeds; appVersion is sent with
     * every login and sign-up request.
     */
    String deviceToken, appVersion ;
    /**
     * password is never read from the password box: it holds the pwd that SignUpCheckTask takes
     * from an otp reply, and SendOtpTask forwards it.
     */
    String baseUrl, userToken, userId, appTitle, password, userName, userEmail ;
    ProgressBar progressBar;
    LinearLayout rootLayout;
    int versionCode;
    private Tracker tracker;
    AnalyticsApplication analyticsApplication;

    ImageView showPasswordIcon, hidePasswordIcon;
    /**
     * Read in onCreate from the languages preferences, empty when unset, and sent with login and
     * sign-up requests.
     */
    String languageType;
    ImageView backButton;

    Typeface typeface;
    /**
     * Does nothing when no view has focus, because the window token comes from the focused view.
     */
    public void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        hideKeyboard();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ab_login);
        typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Regular.ttf");

        // Apply the font to the whole content view
        FontApplier fontApplier = new FontApplier(getAssets(), "fonts/Roboto_Regular.ttf");
        fontApplier.applyFont((ViewGroup) findViewById(android.R.id.content));
        appTitle = getResources().getString(R.string.app_name);
        baseUrl = getResources().getString(R.string.base_url);
        mobileEditText = findViewById(R.id.mobile);
        passwordEditText = findViewById(R.id.password);
        loginButton = findViewById(R.id.login);

        versionCode = 55 ;
        appVersion = "4.3.8" ;
        rootLayout = findViewById(R.id.root_layout);
        userPrefs = new SessionManager (getApplicationContext());
        analyticsApplication = (AnalyticsApplication)getApplication();
        tracker = analyticsApplication.getDefaultTracker ();
        SharedPreferences sharedPreferences = getSharedPreferences("languages", 0);
        languageType = sharedPreferences.getString("lang_type", "");

        progressBar = findViewById(R.id.progress_bar);

        backButton = findViewById(R.id.back_btn);

        showPasswordIcon = findViewById(R.id.show_password_btn);
        hidePasswordIcon = findViewById(R.id.hide_password_btn);

        // Tapping showPasswordIcon masks the text and reveals hidePasswordIcon; tapping
        // hidePasswordIcon unmasks it and reveals showPasswordIcon. Each tap hides one icon and
        // shows the other, so the pair acts as a single toggle.
        showPasswordIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPasswordIcon.setVisibility(View.GONE);
                hidePasswordIcon.setVisibility(View.VISIBLE);
                passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
        });

        hidePasswordIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hidePasswordIcon.setVisibility(View.GONE);
                showPasswordIcon.setVisibility(View.VISIBLE);
                passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            }
        });


        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // An existing session skips the form. finish only schedules closing, so the listeners
        // below are still set.
        if (userPrefs.isLoggedIn()) {
            Intent intent = new Intent(this, HomePageAfterLogin.class);
            startActivity(intent);
            overridePendingTransition (R.anim.slide_in_2, R.anim.slide_out_2);
            finish();
        }

        // getDeviceToken
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w("FCM", "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        deviceToken = task.getResult();

                    }
                });

        // mobile check
        mobileEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The listener fires both when the field gains focus and when it loses it. Either
                // way the check runs only when the text is exactly ten characters, so shorter or
                // longer input starts nothing here.
                int mobileLen = mobileEditText.getText().length();

                if ((mobileLen != 0) && (mobileEditText.getText().toString().length() == 10)) {
                    if (NetworkUtils.isNetworkAvailable(AbLoginActivity.this)) {
                        new SignUpCheckTask().execute();
                    } else{
                        Toast.makeText(getApplicationContext(), R.string.error_network, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });


        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // login button click
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {

                // Sent on every tap and before validation, so attempts rejected below are counted
                // too.
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Partner Login")
                        .setAction("Sign In")
                        .build());

                inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

                // getCurrentFocus is null when no view holds focus, and then the keyboard is left
                // alone.
                if (getCurrentFocus() != null) {
                    IBinder binder = getCurrentFocus().getWindowToken();
                    inputMethodManager.hideSoftInputFromWindow(binder, 0);
                }

                // Checks run in order and stop at the first failure: empty mobile, under ten
                // characters, empty password, under four characters. Each marks the field, focuses
                // it and toggles the keyboard back after it was hidden above. Example: mobile
                // "98765" fails the second check, and the password is never looked at. A mobile
                // longer than ten characters passes.
                if (mobileEditText.getText().length() == 0) {
                    mobileEditText.setError(getString(R.string.error_field_required));
                    mobileEditText.requestFocus();
                    inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
                } else if (mobileEditText.getText().toString().length() < 10) {
                    mobileEditText.setError(getString(R.string.error_invalid_mobile));
                    mobileEditText.requestFocus();
                    inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
                } else if (passwordEditText.getText().length() == 0) {
                    passwordEditText.setError(getString(R.string.error_password));
                    passwordEditText.requestFocus();
                    inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
                } else if (passwordEditText.getText().length() < 4) {
                    passwordEditText.setError(getString(R.string.error_invalid_password));
                    passwordEditText.requestFocus();
                    inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
                } else {
                    if (NetworkUtils.isNetworkAvailable(AbLoginActivity.this)) {
                        new LoginTask().execute();
                    } else{
                        Toast.makeText(getApplicationContext(), R.string.error_network, Toast.LENGTH_SHORT).show();
                    }
                }


            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu has no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow closes the screen; overridePendingTransition after finish sets the exit
        // animation.
        if (id == android.R.id.home) {
            // Navigate back to the previous Activity
            finish ();
            overridePendingTransition (R.anim.slide_in_2, R.anim.slide_out_2);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    class LoginTask extends AsyncTask<Void, Void, String> {
        String mobile, userPassword;

        /**
         * Reads both fields in the constructor, which runs on the UI thread when execute is
         * called, so doInBackground never touches views; both values are trimmed.
         */
        public LoginTask() {
            mobile = mobileEditText.getText().toString().trim();
            userPassword = passwordEditText.getText().toString().trim();
        }

        /**
         * Same signupAB endpoint as SignUpCheckTask, but carrying the entered password; the String
         * result is parsed in onPostExecute.
         */
        protected String sendLoginRequest(Void... params) {
            String loginUrl = baseUrl + "signupAB";
            ApiClient loginApiClient = new ApiClient(getApplicationContext());
            return loginApiClient.loginWithPassword (loginUrl, mobile, userPassword, deviceToken, appVersion, "Android", languageType);
        }

        // can use UI thread here
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);

        }

        // automatically done on worker thread (separate from UI thread)
        protected String doInBackground(final Void... params) {
            return sendLoginRequest (params);
        }

        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);

            // A null or empty reply shows the server error toast. Otherwise status picks the
            // branch by exact string match, and any unmatched status shows the server's message.
            if ((result != null) && !result.isEmpty()) {
                try {
                    JSONObject loginObject = new JSONObject(result);
                    String loginStatus = loginObject.getString("status");
                    String message;
                    if (loginStatus.equals("Mobile number is not registerd with us")) {
                        mobileEditText.setError(getString(R.string.error_mobile_register));
                        mobileEditText.requestFocus();
                        // Clearing the password makes the user retype it after either failed case.
                        passwordEditText.setText("");
                        inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
                    } else if (loginStatus.equals("Invalid password")) {
                        passwordEditText.setError(getString(R.string.error_incorrect_password));
                        passwordEditText.setText("");
                        passwordEditText.requestFocus();
                        inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
                    } else if (loginStatus.equals("success")) {
                        JSONArray loginArray = loginObject.getJSONArray("result");

                        // Each element overwrites the same fields, so with several entries the
                        // last one wins. mobile is replaced by the server's value before it is
                        // saved.
                        for (int i = 0; i < loginArray.length(); i++) {
                            JSONObject userObject = loginArray.getJSONObject(i);
                            userId = userObject.getString("id");
                            userName = userObject.getString("name");
                            mobile = userObject.getString("mobile");
                            userEmail = userObject.getString("email");
                            userToken = userObject.getString("token");
                        }

                        // The session is saved before userId is tested, so an empty id still
                        // writes a session but leaves the user on this screen.
                        userPrefs.createLoginSession(userId, userToken, userName, userEmail, mobile, "0", "");
                        if(!userId.equals("")){
                            Intent mainIntent = new Intent(AbLoginActivity.this, HomePageAfterLogin.class);
                            // NEW_TASK with CLEAR_TASK empties the back stack, so pressing back on
                            // the home screen does not return to login.
                            mainIntent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(mainIntent);
                            overridePendingTransition (R.anim.slide_in_2, R.anim.slide_out_2);
                            finish();
                        }
                    } else {
                        // A reply without a message key throws JSONException and ends in the
                        // server error toast below.
                        message = loginObject.getString("message");
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("Issue", "Ablogin Login Task onPostExecute: "+e.toString());
                    Toast.makeText(AbLoginActivity.this, R.string.error_server, Toast.LENGTH_SHORT).show();
                } catch (Exception e){
                    Log.e("Issue", "Ablogin Login Task onPostExecute: "+e.toString());
                }
            } else {
                Toast.makeText(AbLoginActivity.this, R.string.error_server, Toast.LENGTH_SHORT).show();
            }
        }
    }

    class SignUpCheckTask extends AsyncTask<Void, Void, String> {
        /**
         * password shadows the activity field and is always sent empty; the reply is read for flag
         * and page keys rather than status.
         */
        String mobile, password;

        public SignUpCheckTask() {
            mobile = mobileEditText.getText().toString().trim();
            password = "";
        }

        protected String sendSignUpRequest(Void... params) {
            String loginUrl = baseUrl + "signupAB";
            ApiClient signUpApiClient = new ApiClient(getApplicationContext());
            return signUpApiClient.loginWithPassword (loginUrl, mobile, password, deviceToken, appVersion, "Android", languageType);
        }

        // can use UI thread here
        protected void onPreExecute() {
            super.onPreExecute();
        }

        // automatically done on worker thread (separate from UI thread)
        protected String doInBackground(final Void... params) {
            return sendSignUpRequest(params);
        }

        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            if ((result != null) && !result.isEmpty()) {
                try {
                    JSONObject loginObject = new JSONObject(result);
                    // Both keys must be present, or JSONException stops parsing with no dialog and
                    // no toast. Only flag "1" acts: page login offers SocialLoginActivity with the
                    // mobile, and page otp stores pwd and offers SendOtpTask. Any other value does
                    // nothing.
                    String loginStatus = loginObject.getString("flag");
                    String page = loginObject.getString("page");
                    if (loginStatus.equals("1")) {
                        if(page.equals("login")) {
                            // The dialog has only a positive button, so dismissing it starts
                            // nothing.
                            AlertDialog.Builder builder = new AlertDialog.Builder(AbLoginActivity.this);
                            builder.setMessage(getString(R.string.signup_flag_message))
                                    .setPositiveButton(getString(R.string.signup_flag_yes_btn),new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick ( final DialogInterface dialog, final int id) {
                                            Intent signupIntent = new Intent(AbLoginActivity.this, SocialLoginActivity.class);
                                            signupIntent.putExtra("mobile", mobile);
                                            startActivity(signupIntent);
                                            overridePendingTransition (R.anim.slide_in_2, R.anim.slide_out_2);
                                        }
                                    });
                            builder.show();
                        } else if (page.equals("otp")) {
                            // Qualified because this task's own password field shadows the
                            // activity field; SendOtpTask has no such field, so it reads this
                            // stored value.
                            AbLoginActivity.this.password = loginObject.getString("pwd");

                            AlertDialog.Builder builder = new AlertDialog.Builder(AbLoginActivity.this);
                            builder.setMessage(getString(R.string.signup_flag_message))
                                    .setPositiveButton(getString(R.string.signup_flag_yes_btn),new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick (final DialogInterface dialog, final int id) {
                                            new SendOtpTask().execute();
                                        }
                                    });
                            builder.show();
                        }
                    }
                } catch (JSONException e) {
                    Log.e("Issue", "Ablogin LoginTaskAd onPostExecute: "+e.toString());
                    AnalyticsApplication.getInstance().trackException(e);
                    e.printStackTrace();
                } catch (NullPointerException e){
                    Log.e("Issue", "Ablogin LoginTaskAd onPostExecute: "+e.toString());
                } catch (Exception e){
                    Log.e("Issue", "Ablogin LoginTaskAd onPostExecute: "+e.toString());
                }
            } else {
                // This toast can appear although the user never pressed login, since the check
                // starts from a focus change.
                Toast.makeText(AbLoginActivity.this, R.string.error_server, Toast.LENGTH_SHORT).show();
            }
        }
    }

    class SendOtpTask extends AsyncTask<Void, Void, String> {
        String mobile;

        public SendOtpTask() {
            // Reads the box again, so the number sent is whatever the field holds when the dialog
            // button is tapped.
            mobile = mobileEditText.getText().toString().trim();
        }

        protected String sendOtp(Void... params) {
            String otpURL = baseUrl + "sendOTPAquaBrahma";
            ApiClient otpApiClient = new ApiClient(getApplicationContext());
            return otpApiClient.registerMobile(otpURL, mobile);
        }


        // can use UI thread here
        protected void onPreExecute() {
            super.onPreExecute();
        }

        // automatically done on worker thread (separate from UI thread)
        protected String doInBackground(final Void... params) {
            return sendOtp(params);
        }

        protected void onPostExecute(final String result) {
            super.onPostExecute(result);

            try {
                // A null or empty reply opens JsonResponseAlertActivity. A status other than
                // success shows nothing, and a missing status key is only reported to analytics.
                if((result == null) || result.isEmpty()) {
                    Intent intent = new Intent(AbLoginActivity.this, JsonResponseAlertActivity.class);
                    startActivity(intent);
                    overridePendingTransition (R.anim.slide_in_2, R.anim.slide_out_2);

                } else{
                    JSONObject otpObject = new JSONObject(result);
                    String status = otpObject.getString("status");
                    if (status.equals("success")) {
                        Intent otpIntent = new Intent(AbLoginActivity.this, OTPVerificationAfterSignUp.class);
                        otpIntent.putExtra("mobile", mobile);
                        // password resolves to the activity field, which the otp branch of
                        // SignUpCheckTask filled from pwd before this task could start.
                        otpIntent.putExtra("pwd", password);
                        startActivity(otpIntent);
                        overridePendingTransition (R.anim.slide_in_2, R.anim.slide_out_2);
                    }
                }
            } catch (JSONException je) {
                AnalyticsApplication.getInstance().trackException(je);
                je.printStackTrace();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
