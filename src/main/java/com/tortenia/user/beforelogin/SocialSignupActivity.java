package com.tortenia.user.beforelogin;

import androidx.appcompat.app.AppCompatActivity;

/** Placeholder until this screen is written. */
public class SocialSignupActivity extends AppCompatActivity {
}
