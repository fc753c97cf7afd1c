/*
 * Lets a user whose mobile number comes from the previous screen set a new password, then signs
 * them in with the details the server returns. The number arrives as the "mobile" intent extra and
 * is shown read-only. The submit click checks the password and stores it in newPassword, which
 * ResetPasswordTask reads in the background together with mobile. On a success status the task
 * copies the returned user fields into this activity's fields, saves them as a login session and
 * opens HomePageAfterLogin; every other outcome leaves the user on this screen.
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

import com.tortenia.user.HomePageAfterLogin;
import com.tortenia.user.R;
import com.tortenia.user.supportedservices.AnalyticsApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordFromLogin extends AppCompatActivity {
  EditText passwordInput;
  LinearLayout submitButton, contentLayout;
  TextView mobileText;
  String mobile;
  SessionManager session;
  String userName, userId;
  String email, token;
  Typeface typeface;
  ImageView backButton;
  /**
   * Default used when the server reply has no cart value.
   */
  String cartCount = "0";
  String baseUrl;
  AnalyticsApplication application;
  ProgressBar progressBar;
  /**
   * Written on the main thread by the submit click and read later by doInBackground.
   */
  String newPassword;
  ImageView showPasswordButton, hidePasswordButton;
  private Tracker tracker;

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_change_password_from_login);
    typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Regular.ttf");
    FontApplier applier = new FontApplier(getAssets(), "fonts/Roboto_Regular.ttf");

    ViewGroup target = (ViewGroup) findViewById(android.R.id.content);
    applier.applyFont(target);
    progressBar = (ProgressBar) findViewById(R.id.progress_bar);
    progressBar.setVisibility(View.GONE);
    baseUrl = getResources().getString(R.string.api_url_main);
    passwordInput = (EditText) findViewById(R.id.password);
    submitButton = (LinearLayout) findViewById(R.id.submit);
    mobileText = (TextView) findViewById(R.id.mobile);
    contentLayout = (LinearLayout) findViewById(R.id.content_layout);
    session = new SessionManager(getApplicationContext());
    backButton = (ImageView) findViewById(R.id.backButton);
    showPasswordButton = (ImageView) findViewById(R.id.show_password_button);
    hidePasswordButton = (ImageView) findViewById(R.id.hide_password_button);
    showPasswordButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Tapping this button masks the text with the PASSWORD variation and swaps in the other
        // button.
        showPasswordButton.setVisibility(View.GONE);
        hidePasswordButton.setVisibility(View.VISIBLE);
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
      }
    });
    hidePasswordButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Tapping this one reveals the text with the VISIBLE_PASSWORD variation; the two handlers
        // swap which button is visible.
        hidePasswordButton.setVisibility(View.GONE);
        showPasswordButton.setVisibility(View.VISIBLE);
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
      }
    });
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onBackPressed();
      }
    });
    application = (AnalyticsApplication) getApplication();
    tracker = application.getDefaultTracker();
    // getStringExtra returns null if the previous screen sent no "mobile" extra.
    mobile = getIntent().getStringExtra("mobile");
    mobileText.setText(mobile);
    // Clearing the key listener stops the shown number from being edited.
    mobileText.setKeyListener(null);
    submitButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        tracker.send(
            new HitBuilders.EventBuilder()
                .setCategory("Reset Password Screen")
                .setAction("Submit button")
                .build());
        newPassword = passwordInput.getText().toString();
        // Empty and short passwords get separate messages; a 3-character password fails the length
        // check, while a 4-character one is sent.
        if (newPassword.equals("")) {
          passwordInput.setError(getString(R.string.enter_new_password));
          passwordInput.requestFocus();
        } else {
          if (newPassword.length() < 4) {
            passwordInput.setError(getString(R.string.password_too_short));
            passwordInput.requestFocus();
          } else {
            // No arguments are passed; the task reads mobile and newPassword from the activity
            // fields.
            new ResetPasswordTask().execute();
          }
        }
      }
    });
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      this.finish();
      overridePendingTransition(R.anim.lang_enter, R.anim.lang_exit);
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  class ResetPasswordTask extends AsyncTask<Void, Void, String> {
    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected String doInBackground(Void... params) {
      // The url is api_url_main with "resetpass" appended; ApiClient.login is given that url, the
      // mobile number and the new password.
      String url = baseUrl + "resetpass";
      ApiClient userFunction = new ApiClient(getApplicationContext());
      return userFunction.login(url, mobile, newPassword);
    }

    @Override
    protected void onPostExecute(String resetResponse) {
      super.onPostExecute(resetResponse);
      progressBar.setVisibility(View.GONE);
      try {
        // Returning here skips the session step, so the user stays on this screen.
        if (resetResponse == null || resetResponse.equals("")) {
          Toast.makeText(getApplicationContext(), R.string.server_not_responding, Toast.LENGTH_SHORT).show();
          return;
        } else {
          JSONObject responseJsonObject = new JSONObject(resetResponse);
          String result = responseJsonObject.getString("status");
          if (result.equals("success")) {
            JSONArray jsonArray = responseJsonObject.getJSONArray("result");
            // Each entry overwrites the same fields, so with several entries only the last one's
            // values are kept; a missing key in any entry throws JSONException.
            for (int i = 0; i < jsonArray.length(); i++) {
              JSONObject object = jsonArray.getJSONObject(i);
              userId = object.getString("id");
              userName = object.getString("name");
              mobile = object.getString("mobile");
              email = object.getString("email");
              token = object.getString("token");
            }
            // optString keeps the previous cartCount, which starts at "0", when the reply has no
            // cart key.
            cartCount = responseJsonObject.optString("cart", cartCount);
          } else {
            Toast.makeText(getApplicationContext(), R.string.password_reset_failed, Toast.LENGTH_SHORT).show();
            return;
          }
        }
        // Reached only on a success status; the last argument is always an empty string.
        session.createLoginSession(
            userId, token, userName, email, mobile, cartCount, "");
        // If the result array was empty, userId is still null here, so equals throws
        // NullPointerException, which the first catch below only prints. An empty id also keeps
        // the user on this screen.
        if (!userId.equals("")) {
          Intent i = new Intent(ChangePasswordFromLogin.this, HomePageAfterLogin.class);
          startActivity(i);
          finish();
          overridePendingTransition(R.anim.lang_enter, R.anim.lang_exit);
        }
      } catch (NullPointerException e) {
        e.printStackTrace();
      } catch (JSONException e) {
        // Only JSON errors are sent to analytics. None of the catches shows a message, so the
        // screen stays as it was with the progress bar hidden.
        AnalyticsApplication.getInstance().trackException(e);
        e.printStackTrace();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
