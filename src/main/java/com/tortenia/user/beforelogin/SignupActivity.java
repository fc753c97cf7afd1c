/*
 * Collects name, email, password and an optional referral code for a new account, checks them on
 * the device, and posts them to the server's signup endpoint. The mobile number arrives from the
 * previous screen and cannot be edited. Two background tasks share the activity's fields:
 * PromoCheckTask sets promoStatus, which decides whether the promo link is shown and whether
 * tapping it reveals the referral field, and RegisterTask reads the form values, sends them with
 * the FCM token, language and app version, then reports the server's answer. On success it moves
 * on to OTP verification; an existing session skips this screen and goes straight to the home
 * page.
 */
package com.tortenia.user.beforelogin;

import api.ApiClient;
import api.NetworkUtils;
import api.SessionManager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import androidx.appcompat.app.AppCompatActivity;

import fonts.FontApplier;

import com.tortenia.user.HomePageAfterLogin;
import com.tortenia.user.R;
import com.tortenia.user.TermsOfServices;
import com.tortenia.user.supportedservices.AnalyticsApplication;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import com.google.android.gms.tasks.OnCompleteListener;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SignupActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Allows only ASCII letters and spaces, at least one character; "Ann Lee" matches, while
     * "Ann3" or "José" does not.
     */
    public static final Pattern NAME_PATTERN = Pattern.compile("[a-zA-Z ]+");
    EditText nameInput,emailInput,passwordInput,referralInput;
    TextView mobileText,termsLink,promoLink;
    LinearLayout createButton,contentLayout;
    ProgressBar progressBar;
    String mobileNumber;
    String apiBaseUrl;
    SessionManager sessionManager;
    int clientVersionCode;
    String appVersion,promoStatus="";
    String languageType;
    ImageView backButton,showPasswordIcon,hidePasswordIcon;
    CheckBox termsCheckBox;
    AnalyticsApplication analyticsApp;
    private Tracker tracker;
    Typeface typeface;
    InputMethodManager inputMethodManager;
    String fcmToken;
    /**
     * The filter drops only an input that is exactly one space (or empty); a pasted chunk such as
     * "a b" passes through, which is why the Create handler checks the email for spaces again.
     */
    private InputFilter spaceFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {

            // Returning "" discards the typed text, while null tells the framework to accept it
            // unchanged.
            if (source != null && " ".contains("" + source)) {
                return "";
            }
            return null;
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * promoStatus starts as "" and becomes "1" only after the promo check succeeds, so a tap
     * before that answer arrives keeps the referral field hidden.
     */
    @Override
    public void onClick(View view) {
        try{
            if(promoStatus.equals("1"))
                referralInput.setVisibility(View.VISIBLE);
            else
                referralInput.setVisibility(View.GONE);
        }catch(Exception e){
            Log.e("Issue", "Check promo respo onClick: " + e.toString());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup);

        typeface = Typeface.createFromAsset(getAssets(), "fonts/" +  "Roboto_Regular.ttf");
        FontApplier fa = new FontApplier(getAssets(), "fonts/" + "Roboto_Regular.ttf");
        fa.applyFont((ViewGroup)findViewById(android.R.id.content));

        // The progress bar stays hidden until RegisterTask starts and is hidden again when its
        // result arrives.
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.GONE);
        nameInput = (EditText) findViewById(R.id.name_edittext);
        nameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        mobileText = (TextView) findViewById(R.id.mobile_tv);
        emailInput = (EditText) findViewById(R.id.email_edittext);
        emailInput.setFilters(new InputFilter[] { spaceFilter });
        termsCheckBox = (CheckBox) findViewById(R.id.terms_checkbox);
        termsLink = (TextView) findViewById(R.id.terms_text_tv);
        passwordInput = (EditText) findViewById(R.id.signup_password_edittext);
        referralInput = (EditText) findViewById(R.id.referralCode_edittext);
        // The referral field starts hidden and is shown only through the promo link handler.
        referralInput.setVisibility(View.GONE);
        createButton = (LinearLayout) findViewById(R.id.create_btn_layout);
        promoLink = (TextView)findViewById(R.id.promocode_link_tv);
        promoLink.setOnClickListener(this);
        contentLayout = (LinearLayout) findViewById(R.id.signup_relative);


        // apiBaseUrl is a prefix; each task appends its endpoint name to it, for example "signup"
        // or "checkRegRefAcPromo".
        apiBaseUrl = SignupActivity.this.getResources().getString(R.string.api_name);
        sessionManager = new SessionManager(getApplicationContext());
        clientVersionCode = 55;
        // appVersion is sent with every signup request.
        appVersion = "4.3.8";
        backButton = (ImageView) findViewById(R.id.signup_backarrow);
        showPasswordIcon  =(ImageView)findViewById(R.id.show_password_iv);
        hidePasswordIcon = (ImageView)findViewById(R.id.hide_password_iv);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        showPasswordIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPasswordIcon.setVisibility(View.GONE);
                hidePasswordIcon.setVisibility(View.VISIBLE);
                passwordInput.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_NORMAL|InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
        });

        hidePasswordIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hidePasswordIcon.setVisibility(View.GONE);
                showPasswordIcon.setVisibility(View.VISIBLE);
                passwordInput.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        analyticsApp = (AnalyticsApplication) this.getApplication();
        tracker = analyticsApp.getDefaultTracker();

        termsLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Each tap on the terms link is recorded as an analytics event before the terms
                // screen opens.
                com.tortenia.user.beforelogin.SignupActivity.this.tracker.send(new HitBuilders.EventBuilder().setCategory("SignUp Screen")
                        .setAction("Terms of Services link").build());

                Intent intent = new Intent(SignupActivity.this, TermsOfServices.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_up, R.anim.stay_still_500);
            }
        });

        // Reads the saved language from the "languages" preferences, giving "" when none has been
        // saved; the value is sent with the signup request.
        languageType = getSharedPreferences("languages", 0).getString("lang_type", "");

        Intent intent = getIntent();
        // The number comes from the "mobile" extra; if it is missing the view shows nothing and
        // the length check on Create then blocks registration.
        mobileNumber = intent.getStringExtra("mobile");
        mobileText.setText(mobileNumber);
        // Removing the key listener makes the number read-only, so it can only come from the
        // previous screen.
        mobileText.setKeyListener(null);

        // A missing connection only shows a warning here; the screen still loads and the promo
        // check still starts.
        if(!NetworkUtils.isNetworkAvailable(SignupActivity.this))
            Toast.makeText(getApplicationContext(),R.string.no_internet,Toast.LENGTH_SHORT).show();

        // The token arrives asynchronously, so fcmToken stays null until this listener succeeds; a
        // registration sent before then carries a null token, and a failed fetch leaves it null.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                        if (!task.isSuccessful()) {
                            Log.w("FCM", "Fetching FCM registration token failed", task.getException());
                            return;
                        }
                        // Get new FCM registration token
                        fcmToken = (String) task.getResult();
                    }
                });

        // Started on every creation, before the session check, so the promo link state is decided
        // in the background.
        new PromoCheckTask().execute();

        // if the session shows logged in, moves to the Home Page
        if (sessionManager.isLoggedIn()) {
            Intent intent_1 = new Intent(SignupActivity.this, HomePageAfterLogin.class);
            intent_1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent_1);
            finish();
            overridePendingTransition(R.anim.slide_up, R.anim.stay_still_500);
        }

        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                com.tortenia.user.beforelogin.SignupActivity.this.tracker.send(new HitBuilders.EventBuilder().setCategory("SignUp Screen")
                        .setAction("Create button").build());

                try{
                    // The clicked view shares the window token, so the keyboard is hidden even
                    // when nothing has focus.
                    inputMethodManager.hideSoftInputFromWindow(
                            view.getWindowToken(),
                            0);
                    // Checks run in a fixed order and only the first one that fails reports an
                    // error; for example a two-letter name such as "Al" shows the error here, and
                    // the else-if chain then ends without registering.
                    if(nameInput.getText().length()<3){
                        nameInput.setError(getResources().getString(R.string.signuperror));
                        nameInput.requestFocus();
                        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    }
                    else if(nameInput.getText().length()<3){
                        nameInput.setError(getResources().getString(R.string.errorname));
                        nameInput.requestFocus();
                        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                        return;
                    }
                    else if(!(nameInput.getText().toString().equals("")) &&
                            !NAME_PATTERN.matcher(nameInput.getText().toString()).matches()){
                        nameInput.setError(getResources().getString(R.string.signuperror));
                        nameInput.requestFocus();
                        nameInput.setText("");
                        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                        return;
                    }
                    else if(mobileText.getText().length()==0){
                        mobileText.setError(getResources().getString(R.string.validmobile));
                        mobileText.requestFocus();
                        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                        return;
                    }
                    else if(!(mobileText.getText().length()>=10) || !(mobileText.getText().length()<=10))
                    {
                        mobileText.setError(getResources().getString(R.string.valid_phonenumber));
                        mobileText.requestFocus();
                        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                        return;
                    }
                    else if(passwordInput.getText().length()==0){
                        passwordInput.setError(getResources().getString(R.string.enterpassword));
                        passwordInput.requestFocus();
                        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                        return;
                    }
                    else if(passwordInput.length()<4){
                        passwordInput.setError(getResources().getString(R.string.passlength));
                        passwordInput.requestFocus();
                        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                        return;
                    }
                    else if(!(emailInput.getText().toString().equals("")) &&
                            (emailInput.getText().toString().contains(" "))) {

                        String checkedStr = emailInput.getText().toString().trim();
                        checkedStr = checkedStr.replaceAll("\\s+$","");
                        emailInput.setText(checkedStr);
                        return;
                    }
                    else if(!(emailInput.getText().toString().equals("")) &&
                            !(emailInput.getText().toString().contains(" "))){
                        if(!Patterns.EMAIL_ADDRESS.matcher(emailInput.getText().toString()).matches()) {
                            emailInput.setError(getResources().getString(R.string.valid_email));
                            emailInput.requestFocus();
                            return;
                        }
                        else if(!(termsCheckBox.isChecked())) {
                            Toast.makeText(getApplicationContext(), R.string.terms_err,Toast.LENGTH_SHORT).show();
                            return;
                        }
                        else{
                            // Registration starts only when the terms box is ticked and a network
                            // is present; without a network a toast is the only result.
                            if(!NetworkUtils.isNetworkAvailable(SignupActivity.this))
                                Toast.makeText(getApplicationContext(),R.string.no_internet,Toast.LENGTH_SHORT).show();
                            else
                                new com.tortenia.user.beforelogin.SignupActivity.RegisterTask().execute();
                        }
                    }
                    else if(!(termsCheckBox.isChecked())) {
                        Toast.makeText(getApplicationContext(), R.string.terms_err, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    else{
                        if(!NetworkUtils.isNetworkAvailable(SignupActivity.this))
                            Toast.makeText(getApplicationContext(),R.string.no_internet,Toast.LENGTH_SHORT).show();
                        else
                            new com.tortenia.user.beforelogin.SignupActivity.RegisterTask().execute();
                    }
                }catch(Exception e){
                    Log.e("Issue", "signup btn onClick: " + e.toString());
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        // The toolbar's up arrow finishes the screen with the same slide animation used elsewhere
        // in this flow.
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.slide_up, R.anim.stay_still_500);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the form to the server off the main thread and handles the reply back on it.
     */
    class RegisterTask extends AsyncTask<Void, Void, String> {
        String name, mobile, email, password, referralCode, deviceModel;

        /**
         * The constructor runs on the UI thread where the task is created, so form values are
         * captured there; doInBackground must not read views itself.
         */
        RegisterTask() {
            name = nameInput.getText().toString();
            mobile = mobileText.getText().toString();
            // Only the email is trimmed; name, password and referral code are sent exactly as
            // typed.
            email = emailInput.getText().toString().trim();
            password = passwordInput.getText().toString();
            referralCode = referralInput.getText().toString();
            deviceModel = Build.MODEL;
        }

        protected String registerUser(Void... s) {

            // registerUser runs on the background thread; fcmToken is read at this moment, not
            // when the task was built.
            String url = apiBaseUrl + "signup";
            return (new ApiClient(getApplicationContext()))
                    .signup(url, name, mobile, email, password, referralCode, deviceModel, fcmToken,
                            appVersion, languageType);
        }

        protected void onRegisterResult(String requestResult) {
            super.onPostExecute(requestResult);
            progressBar.setVisibility(View.GONE);
            try {
                // A null or empty reply, such as a failed request, shows a general message instead
                // of being parsed.
                if(requestResult!=null && !requestResult.isEmpty()) {
                    JSONObject jsonObject = new JSONObject(requestResult);
                    String status = jsonObject.getString("status");
                    // "error" puts the server's message on the email field and "referror" marks
                    // the referral code; both keep the button enabled so the user can correct the
                    // field and retry.
                    if(status.equals("error")){
                        String errMsg = jsonObject.getString("message");
                        emailInput.setError(errMsg);
                        emailInput.requestFocus();
                        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                        createButton.setEnabled(true);
                    }
                    else if(status.equals("referror")){
                        referralInput.setError(getString(R.string.refering_user_not_found));
                        referralInput.requestFocus();
                        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                        createButton.setEnabled(true);
                    }
                    else  if(status.equals("success")) {
                        // On success the reply must also contain "pwd", which is passed on with
                        // the mobile number to the OTP screen; a missing key raises a
                        // JSONException in the catch below.
                        String status_pwd = jsonObject.getString("pwd");

                        Intent intent = new Intent(SignupActivity.this, OTPVerificationAfterSignUp.class);
                        intent.putExtra("mobile",mobile);
                        intent.putExtra("pwd",status_pwd);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_up, R.anim.stay_still_500);
                    }
                    else{
                        // Any other status string is shown to the user as it is.
                        Toast.makeText(getApplicationContext(), status, Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    Toast.makeText(getApplicationContext(), R.string.message, Toast.LENGTH_SHORT).show();
                }
            }catch(JSONException e){
                // Replies that are not valid JSON or lack the expected keys are reported to
                // analytics and logged; the user sees no message.
                AnalyticsApplication.getInstance().trackException(e);

                e.printStackTrace();
                Log.e("Issue", "Signup onPostExecute: " + e.toString());
            }
            catch(Exception e){
                Log.e("Issue", "Signup onPostExecute: " + e.toString());
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress bar is shown here, on the UI thread, before the request starts.
            progressBar.setVisibility(View.VISIBLE);

        }
        @Override
        protected String doInBackground(Void... s) {

            return registerUser(s);
        }
        @Override
        protected void onPostExecute(String requestResult) {
            onRegisterResult(requestResult);
        }
    }

    /**
     * Asks the server whether a referral or promo code can be used at signup and records the
     * answer in promoStatus.
     */
    class PromoCheckTask extends AsyncTask<Void, Void, String> {

        PromoCheckTask() {

        }

        protected String checkPromoCode(Void... s) {
            String url = apiBaseUrl + "checkRegRefAcPromo";
            return (new ApiClient(getApplicationContext())).fetchAll(url);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected void onPromoResult(String requestResult) {
            super.onPostExecute(requestResult);
            try {
                // On an empty or null reply promoStatus keeps its previous value, so the referral
                // field stays hidden and a general message is shown.
                if (requestResult == null || requestResult.isEmpty()) {
                    Toast.makeText(getApplicationContext(),R.string.message,Toast.LENGTH_SHORT).show();
                } else{
                    // Only the exact reply "not_available" hides the promo link; any other
                    // non-empty reply sets promoStatus to "1" and shows it.
                    if(requestResult.equals("not_available")){
                        promoStatus = "0";
                        promoLink.setVisibility(View.GONE);
                    }
                    else{
                        promoStatus = "1";
                        promoLink.setVisibility(View.VISIBLE);
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(Void... s) {
            return checkPromoCode(s);
        }
        @Override
        protected void onPostExecute(String result) {
            onPromoResult(result);
        }
    }
}
