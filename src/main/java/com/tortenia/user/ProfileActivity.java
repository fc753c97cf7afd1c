package com.tortenia.user;

import androidx.appcompat.app.AppCompatActivity;

/** Placeholder until this screen is written. */
public class ProfileActivity extends AppCompatActivity {
}
