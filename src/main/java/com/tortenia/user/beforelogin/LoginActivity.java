/*
 * Signs a user in with a mobile number passed in by the launching Intent and a typed password,
 * then opens the home screen. onCreate wires the views, jumps straight to the home screen when
 * SessionManager already reports a session, and starts an asynchronous push-token fetch whose
 * result is kept in pushToken for the login request. The sign-in button checks the password and
 * runs LoginTask, which posts to the login endpoint and, on success, stores the session and starts
 * CartCountTask to write it again with the cart count. The forgot link runs ForgotOtpTask, which
 * requests an OTP and routes to the reset screen or back to the social login screen.
 */
package com.tortenia.user.beforelogin;

import api.SessionManager;

import android.content.Context;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import api.ApiClient;
import api.NetworkUtils;

import fonts.FontApplier;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import com.tortenia.user.HomePageAfterLogin;
import com.tortenia.user.R;
import com.tortenia.user.supportedservices.AnalyticsApplication;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * Prefix for every endpoint; each task appends an endpoint name to it, such as "login",
     * "forgotOtp" or "cart_count".
     */
    String baseUrl;

    ImageView backButton;

    AnalyticsApplication application;
    /**
     * Set to "" by the constructor, so the first createLoginSession call in LoginTask stores empty
     * strings for both until CartCountTask replaces cartCount.
     */
    String cartCount, userAvatar;
    LinearLayout contentLayout;
    InputMethodManager inputMethodManager;
    LinearLayout signInButton;
    SessionManager sessionManager;
    /**
     * Filled from the success response in LoginTask; mobile starts as the Intent extra and is then
     * overwritten by the number the server returns.
     */
    String userId, userToken, userName, userEmail, mobile;
    TextView forgotButton;
    String languageType;
    Typeface typeface;
    EditText mobileInput, passwordInput;
    ImageView eyeClosedIcon, eyeOpenIcon;
    String forgotMobile, screenTitle;
    ProgressBar progressBar;
    int appCode;
    String appVersion;
    private Tracker tracker;
    /**
     * Stays null until the Firebase Messaging token task completes; LoginTask reads whatever value
     * is present when it builds its request.
     */
    String pushToken;

    public LoginActivity() {
        cartCount = "";
        userAvatar = "";
    }

    /**
     * Static accessor that the anonymous click listeners use to reach the private tracker field.
     */
    static Tracker getTracker(LoginActivity loginActivity) {
        return loginActivity.tracker;
    }

    /**
     * Back goes to SocialLoginActivity with a left-slide animation, and finish() removes this
     * screen, so it cannot be returned to with Back.
     */
    public void onBackPressed() {
        startActivity(new Intent((Context) LoginActivity.this, SocialLoginActivity.class));
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // The same Roboto asset is loaded into the typeface field and applied by FontApplier to
        // the whole content view tree.
        typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Regular.ttf");
        FontApplier fontApplier = new FontApplier(getAssets(), "fonts/Roboto_Regular.ttf");
        ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);
        fontApplier.applyFont(contentView); // Apply the font to the content view


        screenTitle = getResources().getString(R.string.sign_in);

        baseUrl = getResources().getString(R.string.url);
        mobileInput = (EditText) findViewById(R.id.mobile);
        passwordInput = (EditText) findViewById(R.id.temppassword);
        signInButton = (LinearLayout) findViewById(R.id.sigin);
        forgotButton = (TextView) findViewById(R.id.forgot);
        appCode = 55;
        // appVersion is sent with every login request in LoginTask.
        appVersion = "4.3.8";

        application = (AnalyticsApplication) getApplication();
        tracker = application.getDefaultTracker();

        contentLayout = (LinearLayout) findViewById(R.id.content);
        sessionManager = new SessionManager(getApplicationContext());

        progressBar = (ProgressBar) findViewById(R.id.spinner);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        backButton = (ImageView) findViewById(R.id.back);
        eyeOpenIcon = (ImageView) findViewById(R.id.eye_open_icon);
        eyeClosedIcon = (ImageView) findViewById(R.id.eye_closed_icon);
        // The two eye icons act as one toggle with only one visible at a time; tapping the open
        // eye switches the field to masked password input.
        eyeOpenIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                eyeOpenIcon.setVisibility(View.GONE);
                eyeClosedIcon.setVisibility(View.VISIBLE);
                passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
        });

        // Tapping the closed eye reveals the password by switching to the visible-password input
        // type.
        eyeClosedIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                eyeClosedIcon.setVisibility(View.GONE);
                eyeOpenIcon.setVisibility(View.VISIBLE);
                passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            }
        });

        Intent intent = getIntent();
        // The number comes from the launching Intent and the field is made read-only, so both
        // tasks use this Intent value, not anything typed.
        mobile = intent.getStringExtra("mobile");
        mobileInput.setText(mobile);
        mobileInput.setKeyListener(null);


        // A stored session skips sign-in: the home screen opens and finish() closes this one.
        if (sessionManager.isLoggedIn()) {
            startActivity(new Intent(LoginActivity.this, HomePageAfterLogin.class));
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_left_out);
            finish();
        }

        forgotButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                LoginActivity.getTracker(LoginActivity.this).send(new HitBuilders.EventBuilder().setCategory("Login Screen")
                        .setAction("forgot button").build());
                // Sends the Intent-supplied mobile number, not the text in the field.
                new ForgotOtpTask().execute(mobile);
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // The token arrives asynchronously; on failure it is logged and pushToken keeps its
        // previous value.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                Log.w("FCM", "Fetching FCM registration token failed", task.getException());
                return;
            }

            // Get new FCM registration token
            pushToken = task.getResult();

        });
        signInButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                LoginActivity.getTracker(LoginActivity.this).send(new HitBuilders.EventBuilder().setCategory("Login Screen")
                        .setAction("Signin button").build());
                inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // getCurrentFocus() can be null when no view has focus, so the keyboard is hidden
                // only when a window token is available.
                if (getCurrentFocus() != null) {
                    IBinder binder = LoginActivity.this.getCurrentFocus().getWindowToken();
                    inputMethodManager.hideSoftInputFromWindow(binder, InputMethodManager.RESULT_UNCHANGED_SHOWN);
                }
                // Checks run in order: empty password, then fewer than 4 characters (for example
                // "abc", length 3, shows the length error), then network availability; LoginTask
                // runs only when all three pass, and each password error refocuses the field and
                // forces the keyboard open.
                if (passwordInput.getText().length() == 0) {
                    passwordInput.setError(getString(R.string.password_err));
                    passwordInput.requestFocus();
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                } else if (passwordInput.getText().length() < 4) {
                    passwordInput.setError(getString(R.string.password_lenght_err));
                    passwordInput.requestFocus();
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                } else if (!NetworkUtils.isNetworkAvailable(LoginActivity.this)) {
                    Toast.makeText(LoginActivity.this.getApplicationContext(), R.string.network_issue, Toast.LENGTH_SHORT).show();
                } else {
                    // A new task is created per tap because an AsyncTask instance can be executed
                    // only once; its constructor captures the password text at this moment.
                    new LoginTask().execute();
                }
            }
        });

        // The language code is read from the "languages" preferences, defaulting to "" when never
        // set, and is sent with the login request.
        SharedPreferences sharedPref = getSharedPreferences("languages", 0);
        languageType = sharedPref.getString("lang_type", "");
    }

    /**
     * Returns true without inflating a menu, so the options menu stays empty.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * The home/up item leads to SocialLoginActivity, the same destination as the back button.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        menuItem.getItemId();
        if (menuItem.getItemId() == android.R.id.home) {
            Intent intent = new Intent(LoginActivity.this, SocialLoginActivity.class);
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_left_out);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Requests a password-reset OTP off the main thread; the single argument is the mobile number.
     */
    public class ForgotOtpTask extends AsyncTask<String, String, String> {


        /**
         * strings[0] is the mobile number passed to execute(), and the URL is baseUrl followed by
         * "forgotOtp".
         */
        protected String fetchForgotOtp(String... strings) {
            String url = LoginActivity.this.baseUrl + "forgotOtp";

            ApiClient apiClient = new ApiClient(getApplicationContext());
            return apiClient.requestOtp(url, strings[0]);
        }

        protected void handleForgotOtpResponse(String str) {

            super.onPostExecute(str);
            progressBar.setVisibility(View.GONE);
            try {
                // A null or empty body falls through to the error toast. Status "success" (exact
                // case) opens LoginForgotPassword with the server's mobile and keeps this screen
                // in the back stack; "fail" (any case) opens SocialLoginActivity and finishes this
                // one; any other status returns with no message.
                if (str != null && !str.isEmpty()) {
                    JSONObject jSONObject = new JSONObject(str);
                    String string = jSONObject.getString("status");
                    if (string.equals("success")) {
                        forgotMobile = jSONObject.getString("mobile");
                        Intent intent = new Intent(LoginActivity.this, LoginForgotPassword.class);
                        intent.putExtra("mobile", forgotMobile);
                        startActivity(intent);
                        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_left_out);
                        return;
                    } else if (string.equalsIgnoreCase("fail")) {
                        Intent intent = new Intent(LoginActivity.this, SocialLoginActivity.class);
                        intent.putExtra("mobile", jSONObject.getString("mobile"));
                        startActivity(intent);
                        finish();
                        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_left_out);
                        return;
                    } else {
                        return;
                    }
                }
                Toast.makeText(getApplicationContext(), R.string.json_response_error, Toast.LENGTH_SHORT).show();
            } catch (Exception jSONException) {
                AnalyticsApplication.getInstance().trackException(jSONException);
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            return fetchForgotOtp(strings);
        }

        @Override
        protected void onPostExecute(String s) {
            handleForgotOtpResponse(s);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner shown here is hidden at the start of the response handler, whatever the
            // outcome.
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches the cart count after login; execute() must receive the user id followed by the
     * token.
     */
    private class CartCountTask extends AsyncTask<String, Void, String> {
        private CartCountTask() {
        }

        protected String fetchCartCount(String... strings) {
            String url = LoginActivity.this.baseUrl + "cart_count";
            ApiClient apiClient = new ApiClient(getApplicationContext());
            return apiClient.fetchUserSettings(url, strings[0], strings[1]);
        }

        protected void handleCartCountResponse(String str) {
            super.onPostExecute(str);
            try {
                // On a non-empty body, cart_count replaces cartCount and the whole session is
                // written again with the user fields LoginTask stored, so only the count changes.
                if (str != null && !str.isEmpty()) {
                    JSONObject jSONObject = new JSONObject(str);
                    jSONObject.getString("status");
                    cartCount = jSONObject.getString("cart_count");
                    sessionManager.createLoginSession(userId, userToken, userName, userEmail, mobile, cartCount, userAvatar);
                    return;
                }
                Toast.makeText(getApplicationContext(), R.string.json_response_error, Toast.LENGTH_SHORT).show();

            } catch (JSONException jSONException) {
                Log.e("Json Response Error :", jSONException.toString());
                AnalyticsApplication.getInstance().trackException(jSONException);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            return fetchCartCount(strings);
        }

        @Override
        protected void onPostExecute(String s) {
            handleCartCountResponse(s);
        }
    }

    /**
     * Performs the password login and dispatches on the returned status.
     */
    class LoginTask extends AsyncTask<Void, String, String> {
        String enteredPassword;

        /**
         * Runs on the UI thread when the task is created, so the background step never touches the
         * EditText.
         */
        LoginTask() {
            enteredPassword = passwordInput.getText().toString();
        }

        /**
         * The request carries mobile, the captured password, pushToken, appVersion, the platform
         * string "Android" and languageType.
         */
        protected String performLogin(Void... voidArr) {
            String url = LoginActivity.this.baseUrl + "login";

            ApiClient apiClient = new ApiClient(getApplicationContext());
            return apiClient.loginWithPassword(url, mobile, enteredPassword, pushToken, appVersion, "Android", languageType);
        }

        protected void handleLoginResponse(String str) {
            super.onPostExecute(str);
            progressBar.setVisibility(View.GONE);
            // Statuses are compared ignoring case: "Invalid password" clears the field and shows
            // the error, "fail" sends the user to SignupActivity with the server's mobile,
            // "success" stores the session, and any other status text is shown as a toast.
            if (str != null && !str.isEmpty()) {
                try {
                    JSONObject jSONObject = new JSONObject(str);
                    String string = jSONObject.getString("status");
                    if (string.equalsIgnoreCase("Invalid password")) {
                        passwordInput.setError(LoginActivity.this.getString(R.string.invalid_password));
                        passwordInput.setText("");
                        passwordInput.requestFocus();
                        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    } else if (string.equalsIgnoreCase("fail")) {
                        Intent intent = new Intent(LoginActivity.this, SignupActivity.class);
                        intent.putExtra("mobile", jSONObject.getString("mobile"));
                        startActivity(intent);
                        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_left_out);
                        finish();
                    } else if (string.equalsIgnoreCase("success")) {
                        // The user record is the first element of the "result" array; a missing
                        // key throws JSONException, which is only printed, leaving the user on
                        // this screen.
                        JSONObject jSONObject2 = jSONObject.getJSONArray("result").getJSONObject(0);
                        userId = jSONObject2.getString("id");
                        userToken = jSONObject2.getString("token");
                        userName = jSONObject2.getString("name");
                        userEmail = jSONObject2.getString("email");
                        mobile = jSONObject2.getString("mobile");
                        // The session is saved right away with the current cartCount ("" on a
                        // fresh screen) so the home screen has a session before CartCountTask
                        // returns and writes it again with the real count.
                        sessionManager.createLoginSession(userId, userToken, userName, userEmail, mobile, cartCount, userAvatar);
                        new CartCountTask().execute(userId, userToken);
                        // Navigation happens only for a non-empty id; with an empty id the session
                        // is still written but the user stays here.
                        if (!userId.equals("")) {
                            Intent intent2 = new Intent(LoginActivity.this, HomePageAfterLogin.class);
                            intent2.setFlags(268468224);
                            startActivity(intent2);
                            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_left_out);
                            finish();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), string, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            } else {
                Toast.makeText(getApplicationContext(), R.string.json_response_error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner stays visible until handleLoginResponse hides it, for every response,
            // including an empty one.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... voidArr) {
            return performLogin(voidArr);
        }

        @Override
        protected void onPostExecute(String s) {
            handleLoginResponse(s);
        }
    }
}
