/*
 * Routes a tap on a push notification by reading the notification's string extras once in
 * onCreate. If SessionManager.isLoggedIn() is true, it forwards all eight extras under the same
 * keys to HomePageAfterLogin; otherwise it opens SocialLoginActivity with none of them. Either way
 * the activity finishes itself right after handing off.
 */
package com.tortenia.user;

import api.SessionManager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.tortenia.user.beforelogin.SocialLoginActivity;

public class PushRedictActivity extends AppCompatActivity {
    SessionManager session;
    ProgressBar progressBar;
    String activity, productId, dealId, url, sourceScreen,pushId,notificationType,pushTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_redict);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        session = new SessionManager(PushRedictActivity.this);

        Intent intent = getIntent();
        activity = intent.getStringExtra("activity");
        productId = intent.getStringExtra("pid");
        dealId = intent.getStringExtra("did");
        url = intent.getStringExtra("url");
        sourceScreen = intent.getStringExtra("from");
        pushId = intent.getStringExtra("push_id");
        notificationType = intent.getStringExtra("type");
        pushTitle = intent.getStringExtra("p_title");

        // Extras missing from the launching intent come back as null from getStringExtra and are
        // forwarded as null values under the same keys.
        if (session.isLoggedIn()) {
            Intent intent1 = new Intent(PushRedictActivity.this, HomePageAfterLogin.class);
            intent1.putExtra("activity", activity);
            intent1.putExtra("pid", productId);
            intent1.putExtra("did", dealId);
            intent1.putExtra("url", url);
            intent1.putExtra("from", sourceScreen);
            intent1.putExtra("push_id",pushId);
            intent1.putExtra("type",notificationType);
            intent1.putExtra("p_title",pushTitle);

            startActivity(intent1);
            finish();
            progressBar.setVisibility(View.GONE);

        } else {
            // The login screen receives none of the notification extras, so the notification's
            // target is not carried through login.
            startActivity(new Intent(PushRedictActivity.this, SocialLoginActivity.class));
            finish();
            progressBar.setVisibility(View.GONE);

        }

    }


}
