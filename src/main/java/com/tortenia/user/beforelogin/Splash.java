package com.tortenia.user.beforelogin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import api.SessionManager;

import com.tortenia.user.ChooseLanguageActivity;
import com.tortenia.user.HomePageAfterLogin;
import com.tortenia.user.R;

/**
 * Start router, opened by WelcomeActivity. Without a stored language it opens
 * ChooseLanguageActivity; a logged-in user goes to HomePageAfterLogin with this screen's extras;
 * everyone else goes to SigninSignupHome. It always finishes, so back never returns here.
 */
public class Splash extends AppCompatActivity {
    SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new SessionManager(getApplicationContext());
        // ChooseLanguageActivity writes "lang_flag" once a language has been stored.
        SharedPreferences languagePrefs = getSharedPreferences("languages", Context.MODE_PRIVATE);
        Intent intent;
        if (!languagePrefs.getBoolean("lang_flag", false)) {
            intent = new Intent(Splash.this, ChooseLanguageActivity.class);
        } else if (session.isLoggedIn()) {
            intent = new Intent(Splash.this, HomePageAfterLogin.class);
            if (getIntent().getExtras() != null) {
                intent.putExtras(getIntent().getExtras());
            }
        } else {
            intent = new Intent(Splash.this, SigninSignupHome.class);
        }
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }
}
