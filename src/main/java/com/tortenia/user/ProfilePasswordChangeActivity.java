/*
 * Lets the user set a new password: the mobile number arrives as an intent extra and is shown
 * read-only, two icons toggle the entry field between masked and visible text, and the submit
 * panel validates the input before ChangePasswordTask sends it. The click handler stores the typed
 * password in a field, and the task reads that field and the user id from SessionManager on its
 * background thread. A progress bar is visible only while the request runs, and a success status
 * opens ProfileActivity.
 */
package com.tortenia.user;

import com.google.android.gms.analytics.Tracker;

import com.google.android.gms.analytics.HitBuilders;

import api.ApiClient;

import api.SessionManager;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import fonts.FontApplier;

import androidx.appcompat.app.AppCompatActivity;

import com.tortenia.user.supportedservices.AnalyticsApplication;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

// Profile Password Change

public class ProfilePasswordChangeActivity extends AppCompatActivity {

    SessionManager sessionManager;
    String userId;
    String token;
    String baseUrl;

    EditText passwordField;
    TextView mobileText;
    ImageView showPasswordIcon;
    ImageView hidePasswordIcon;
    ImageView backIcon;
    LinearLayout formContainer;

    LinearLayout submitButton;
    ProgressBar progressBar;
    Typeface font;

    AnalyticsApplication application;
    String mobile;
    /**
     * Stored by each valid submit click; ChangePasswordTask reads it in doInBackground, so the
     * value sent is whatever the latest click stored.
     */
    String password;

    /**
     * Obtained on each submit click, before validation, rather than once in onCreate.
     */
    private Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_password_change);

        font = Typeface.createFromAsset(this.getAssets(), "fonts/Roboto_Regular.ttf");

        FontApplier applier = new FontApplier(getAssets(), "fonts/Roboto_Regular.ttf");
        applier.applyFont((ViewGroup)findViewById(android.R.id.content));

        baseUrl = getResources().getString(R.string.base_url);

        passwordField = (EditText)findViewById(R.id.profile_password_edit);

        submitButton = (LinearLayout)findViewById(R.id.profile_password_button);
        formContainer = (LinearLayout)findViewById(R.id.profile_password_form_contanier);
        mobileText = (TextView)findViewById(R.id.password_change_mobile_textbox);

        mobile = getIntent().getStringExtra("mobile");

        mobileText.setText(mobile);
        // Removing the key listener stops typing into the number while it still displays.
        mobileText.setKeyListener(null);

        //Get User Details
        sessionManager=new SessionManager(getApplicationContext());
        HashMap<String, String> user = sessionManager.getUserDetails();
        userId=user.get("userid");
        token = user.get("token");

        baseUrl = getResources().getString(R.string.base_url);

        progressBar = (ProgressBar)findViewById(R.id.profile_password_progressBar);
        // Hidden here and shown only from ChangePasswordTask's onPreExecute until its
        // onPostExecute.
        progressBar.setVisibility(View.GONE);

        showPasswordIcon = (ImageView)findViewById(R.id.password_change_show_pasw);
        hidePasswordIcon = (ImageView)findViewById(R.id.password_change_hide_pasw);
        backIcon = (ImageView)findViewById(R.id.password_change_back_icon);

        //Mask the password text
        showPasswordIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Each icon listener hides its own icon, shows the other one and sets the matching
                // input type, so the visible icon always offers the opposite action.
                showPasswordIcon.setVisibility(View.GONE);
                hidePasswordIcon.setVisibility(View.VISIBLE);
                passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
        });

        //Unmask the password text
        hidePasswordIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                hidePasswordIcon.setVisibility(View.GONE);
                showPasswordIcon.setVisibility(View.VISIBLE);
                passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            }
        });

        backIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                onBackPressed();
            }
        });

        //Submit Button Panel
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                //Google analytics
                application = (AnalyticsApplication) getApplication();
                tracker  = application.getDefaultTracker();

                password = passwordField.getText().toString();

                //Check Password Not Empty
                if (password.equals("")) {

                    // Empty input is checked first, then length; for example "abc" (3 characters)
                    // gets the length error and "abcd" (4) is sent.
                    passwordField.setError(getString(R.string.reset_password));
                    passwordField.requestFocus();

                } else if (password.length() < 4) {

                    passwordField.setError(getString(R.string.contact_form_password_length));
                    passwordField.requestFocus();

                } else {

                    //send new password to server

                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Reset Password Screen")
                            .setAction("Submit Button")
                            .build());

                    // Each valid click starts a new task; the analytics event is sent only for
                    // input that passed both checks.
                    new ChangePasswordTask().execute();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id) {

            case android.R.id.home:

                finish();
                // Up navigation closes the screen with a left slide animation.
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //Password change task
    class ChangePasswordTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown before the background call and hidden again in onPostExecute before the
            // response is parsed.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {


            String requestUrl = baseUrl + "changePwd";
            ApiClient apiClient = new ApiClient(getApplicationContext());
            // Sends the user id and the password stored by the submit click.
            return apiClient.changePassword(requestUrl, userId, password);
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);

            progressBar.setVisibility(View.GONE);

            //  Check Response is empty or not
            try {

                if (response != null && !response.isEmpty()) {

                    JSONObject jsonObject = new JSONObject(response);
                    String status = jsonObject.getString("status");

                    // Case-sensitive, unlike the rating screen. Any other status says the change failed.
                    if (status.equals("success")) {

                        // This screen is not finished after success, so back from ProfileActivity
                        // returns to the password form.
                        Intent intent = new Intent(getApplicationContext(), ProfileActivity.class);

                        Toast.makeText(ProfilePasswordChangeActivity.this, R.string.password_change_success_msg, Toast.LENGTH_SHORT).show();
                        startActivity(intent);
                        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
                    } else {
                        // Any status other than exactly "success", such as "Success" or "failed",
                        // shows the failure toast and keeps the form open.
                        Toast.makeText(getApplicationContext(), R.string.password_reset_failed, Toast.LENGTH_SHORT).show();
                    }
                }
                else {

                    // A null or empty response only shows a toast, and the user can submit again.
                    Toast.makeText(getApplicationContext(), R.string.json_response_null_value, Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {

                // A missing status key or malformed JSON is both reported to analytics and
                // printed; other exceptions are only printed.
                AnalyticsApplication.getInstance().trackException(e);
                e.printStackTrace();

            } catch(Exception e) {

                e.printStackTrace();
            }
        }

    }

}
