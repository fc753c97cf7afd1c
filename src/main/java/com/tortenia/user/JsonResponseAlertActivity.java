/*
 * Shows a fallback screen, opened for example when an address update returns nothing. It offers
 * helpline numbers to dial and a retry area that sends the user on once a network is available.
 * The retry area and the back button both call checkConnectionAndProceed. With no network, that
 * method shows the progress bar for three seconds and then brings the retry area back. Otherwise
 * it opens the logged-in home page or the social login screen, depending on the session.
 */
package com.tortenia.user;

import api.SessionManager;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import api.NetworkUtils;

import fonts.FontApplier;

import androidx.appcompat.app.AppCompatActivity;

import com.tortenia.user.beforelogin.SocialLoginActivity;
import com.tortenia.user.supportedservices.AnalyticsApplication;

import java.util.HashMap;

public class JsonResponseAlertActivity extends AppCompatActivity {
    TextView titleView, messageView, phone1View,phone2View;
    LinearLayout retryLayout;
    SessionManager session;
    ProgressBar progressBar;
    Typeface typeface;
    AnalyticsApplication app;
    String token, userId;
    String phone1, phone2;
    /**
     * Back and retry both end here, so back never simply closes this screen. With a network, it
     * always finishes after starting the next activity.
     */
    public  void checkConnectionAndProceed(){
        if (!NetworkUtils.isNetworkAvailable(this)) {
            progressBar.setVisibility(View.VISIBLE);
            retryLayout.setVisibility(View.INVISIBLE);

            // The tick interval equals the total time, so onTick does nothing and onFinish brings
            // the retry area back after 3000 ms.
            new CountDownTimer(3000, 3000) {
                public void onTick(long millisUntilFinished) {


                }

                public void onFinish() {
                    progressBar.setVisibility(View.GONE);
                    retryLayout.setVisibility(View.VISIBLE);

                }
            }.start();


        } else {

            // Login state picks the destination: a logged-in session goes to HomePageAfterLogin,
            // and anything else goes to SocialLoginActivity.
            if (NetworkUtils.isNetworkAvailable(this) && session.isLoggedIn()) {
                Intent intent = new Intent(JsonResponseAlertActivity.this, HomePageAfterLogin.class);
                startActivity(intent);
                finish();
            } else {
                Intent intent = new Intent(JsonResponseAlertActivity.this, SocialLoginActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }
    @Override
    public void onBackPressed() {
        checkConnectionAndProceed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_json_response_alert);
        typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Regular.ttf");

        ViewGroup view = (ViewGroup) findViewById(android.R.id.content);
        new FontApplier(this.getAssets(), "fonts/Roboto_Regular.ttf").applyFont(view);
        //phone numbers
        phone1View = (TextView) findViewById(R.id.helpline1);
        phone2View = (TextView) findViewById(R.id.helpline2);
        phone1View.setTypeface(typeface);
        phone2View.setTypeface(typeface);
        // Getting data from session
        session = new SessionManager(getApplicationContext());
        HashMap userDetails;
        userDetails = session.getUserDetails();
        token = (String) userDetails.get("token");
        userId = (String) userDetails.get("userid");
        // Any exception while the numbers are read is swallowed, and the helpline views then keep
        // the text from the layout.
        try {
            HashMap phoneNumbers;
            phoneNumbers = session.getPhoneNumbers();
            phone1 = (String) phoneNumbers.get("phone1");
            phone2 = (String) phoneNumbers.get("phone2");
            // A number is shown only if it is non-empty and is not the literal text "null".
            if (phone1 != null && !phone1.equals("")){
                if (!phone1.equals(null)){
                    if(!phone1.equals("null")) {
                    phone1View.setText(phone1);
                    }
                }
            }
            if (!phone2.equals("")){
                if (!phone2.equals(null)){
                    if (!phone2.equals("null")){
                        phone2View.setText(phone2);
                    }
                }
            }

        }catch (Exception e){
        }

        phone1View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the dialer prefilled with phone1, encoded for the tel: URI; the user still
                // has to place the call.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + Uri.encode(phone1)));
                // Set the flag
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

            }
        });


        phone2View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + Uri.encode(phone2)));
                // Set the flag
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        //tracker
        app = (AnalyticsApplication) getApplication();
        app.initTracker();
        // checkConnectionAndProceed uses progressBar and retryLayout, so both must be bound before
        // the first back press or retry click. Binding them here in onCreate covers that.
        retryLayout = (LinearLayout) findViewById(R.id.no_connection_retry);
        titleView = (TextView) findViewById(R.id.title);
        messageView = (TextView) findViewById(R.id.message);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        retryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkConnectionAndProceed();
            }
        });
    }
}
