/*
 * Collects a new mobile number for the signed-in user, checks it on the main thread and sends it
 * to the server's changeMobile endpoint off the main thread. onCreate reads the user id and token
 * from SessionManager once. The verify click stores the accepted number in mobileNumber and then
 * starts ChangeMobileTask. The task shows the progress bar, posts the number with those
 * credentials through ApiClient, and on a success status passes mobileNumber on to
 * OTPVerificationFromProfile.
 */
package com.tortenia.user.beforelogin;

import com.google.android.gms.analytics.HitBuilders;

import com.google.android.gms.analytics.Tracker;

import api.SessionManager;

import api.ApiClient;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import fonts.FontApplier;

import androidx.appcompat.app.AppCompatActivity;

import com.tortenia.user.R;
import com.tortenia.user.supportedservices.AnalyticsApplication;

import java.util.HashMap;

import org.json.JSONObject;

public class ChangeMobileFromProfile extends AppCompatActivity {
  AnalyticsApplication application;
  LinearLayout verifyButton;
  LinearLayout contentLayout;
  SessionManager session;
  Typeface typeface;
  ImageView backButton;
  String baseUrl;
  ProgressBar progressBar;
  /**
   * Set by the verify click just before the task starts; onPostExecute reads this field, not the
   * task parameter, when it forwards the number.
   */
  String mobileNumber;
  EditText mobileInput;
  /**
   * Both are read from the stored session in onCreate; HashMap.get gives null when a key is
   * absent.
   */
  String userId, token;
  private Tracker tracker;

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_change_mobile_from_profile);
    typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Regular.ttf");
    FontApplier applier = new FontApplier(getAssets(), "fonts/Roboto_Regular.ttf");

    ViewGroup target = (ViewGroup) findViewById(android.R.id.content);
    applier.applyFont(target);
    progressBar = (ProgressBar) findViewById(R.id.progress_bar);
    progressBar.setVisibility(View.GONE);
    application = (AnalyticsApplication) getApplication();
    tracker = application.getDefaultTracker();

    mobileInput = (EditText) findViewById(R.id.mobile_input);
    mobileInput.requestFocus();
    contentLayout = (LinearLayout) findViewById(R.id.content_layout);
    backButton = (ImageView) findViewById(R.id.backButton);
    session = new SessionManager(getApplicationContext());
    HashMap<String, String> user = session.getUserDetails();
    userId = user.get("userid");
    token = user.get("token");
    verifyButton = (LinearLayout) findViewById(R.id.verify);
    baseUrl = getResources().getString(R.string.api_url_main);
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onBackPressed();
      }
    });

    verifyButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Every verify tap is logged to analytics before validation, so rejected inputs are
        // counted too.
        tracker.send(
            new HitBuilders.EventBuilder()
                .setCategory("Change Mobile number")
                .setAction("Verify button")
                .build());
        // Empty input gets its own message, separate from the wrong-length message.
        if (mobileInput.getText().length() == 0) {
          mobileInput.setError(getString(R.string.enter_mobile_number));
          mobileInput.requestFocus();
        } else {
          // Both bounds are 10, so only exactly ten characters pass; 9 or 11 characters fall to
          // the else branch.
          if (mobileInput.getText().length() >= 10 && mobileInput.getText().length() <= 10) {
            mobileNumber = mobileInput.getText().toString();
            // A new task object is built on each tap, since an AsyncTask instance can run execute
            // only once.
            new ChangeMobileTask().execute(mobileNumber);
          } else {
            mobileInput.setError(getString(R.string.mobile_must_be_10_digits));
            mobileInput.requestFocus();
          }
        }
      }
    });
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      // The toolbar home button closes the screen with the same transition used after a successful
      // change.
      this.finish();
      overridePendingTransition(R.anim.lang_enter, R.anim.lang_exit);
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  private class ChangeMobileTask extends AsyncTask<String, Void, String> {
    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected String doInBackground(String... params) {
      // The endpoint name is joined directly onto the api_url_main resource string.
      String url = baseUrl + "changeMobile";
      ApiClient userFunction = new ApiClient(getApplicationContext());
      String mobileno = params[0];
      // userId and token come from the fields filled in onCreate; the reply string is handed to
      // onPostExecute unparsed.
      return userFunction.updateMobile(url, mobileno, userId, token);
    }

    @Override
    protected void onPostExecute(String changeMobileResponse) {
      super.onPostExecute(changeMobileResponse);
      progressBar.setVisibility(View.GONE);
      try {
        // A null or empty reply is treated as no response rather than parsed, since an empty
        // string is not valid JSON.
        if (changeMobileResponse == null || changeMobileResponse.equals("")) {
          Toast.makeText(application, R.string.no_response_try_again, Toast.LENGTH_SHORT).show();
        } else {
          JSONObject responseJsonObject = new JSONObject(changeMobileResponse);
          // getString throws if "status" is absent. The catch below reports that to analytics and
          // shows a toast.
          String result = responseJsonObject.getString("status");
          // Any status other than exactly "success", including a different letter case, takes the
          // failure branch.
          if (result.equals("success")) {
            Intent intent = new Intent(ChangeMobileFromProfile.this, OTPVerificationFromProfile.class);
            intent.putExtra("mobile", mobileNumber);
            startActivity(intent);
            // finish removes this screen, so going back from the OTP screen does not return here.
            finish();
            overridePendingTransition(R.anim.lang_enter, R.anim.lang_exit);
          } else {
            verifyButton.setEnabled(true);
            // The failure message goes on the input field rather than in a toast, and the entered
            // number stays in place for another try.
            mobileInput.setError(getString(R.string.mobile_change_failed));
          }
        }
      } catch (Exception e) {
        // Catches JSON parse errors and anything thrown while starting the next screen; both end
        // with the same toast as an empty reply.
        AnalyticsApplication.getInstance().trackException(e);
        Toast.makeText(application, R.string.no_response_try_again, Toast.LENGTH_SHORT).show();
      }
    }
  }
}
