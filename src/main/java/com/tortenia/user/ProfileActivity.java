/*
 * Shows the signed-in user's details from SessionManager and links to related screens. onCreate
 * sets up the action bar, the font, the view references and four click handlers. onResume calls
 * showProfile each time the screen comes to the front, so the text and picture follow the session.
 * The mobile field is shared state: showProfile sets it and the password-change handler passes it
 * on as an extra. Logout clears the session and opens the login screen in a new task, while home
 * and the up button close this screen with their own transitions.
 */
package com.tortenia.user;

import api.SessionManager;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import fonts.FontApplier;

import com.tortenia.user.beforelogin.ChangeMobileFromProfile;
import com.tortenia.user.beforelogin.SocialLoginActivity;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

/**
 * The user's profile: name, email, mobile and picture from the session. It leads to the password
 * and mobile change screens, logs out and goes home.
 */
public class ProfileActivity extends AppCompatActivity {

    SessionManager session;
    Typeface typeface;
    TextView nameText, emailText, mobileText;
    ImageView profileImage;
    String mobile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Regular.ttf");
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.title_activity_profile);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setElevation(getResources().getDimension(R.dimen.action_bar_elevation));
        }
        // This must run after setContentView, so that the content root exists when it is cast and
        // passed to the font applier.
        new FontApplier(getAssets(), "fonts/Roboto_Regular.ttf").applyFont((ViewGroup) findViewById(android.R.id.content));

        // This is created here because onResume, which always follows onCreate, reads it through
        // showProfile.
        session = new SessionManager(getApplicationContext());

        nameText = (TextView) findViewById(R.id.profile_name);
        emailText = (TextView) findViewById(R.id.profile_email);
        mobileText = (TextView) findViewById(R.id.profile_mobile);
        profileImage = (ImageView) findViewById(R.id.profile_image);

        findViewById(R.id.profile_change_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfileActivity.this, ProfilePasswordChangeActivity.class);
                // This holds the value from the latest showProfile call, and is null if the
                // session has no mobile key.
                intent.putExtra("mobile", mobile);
                startActivity(intent);
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
            }
        });

        findViewById(R.id.profile_change_mobile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ProfileActivity.this, ChangeMobileFromProfile.class));
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
            }
        });

        findViewById(R.id.profile_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                session.logoutUser();
                Intent intent = new Intent(getApplicationContext(), SocialLoginActivity.class);
                // Clearing the task removes the logged-in screens from the back stack, so Back
                // from the login screen cannot return to them.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });

        findViewById(R.id.profile_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), HomePageAfterLogin.class);
                // If the home screen is already in the stack, the activities above it are removed
                // rather than a second copy being stacked, and this screen also finishes.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on every return: a changed mobile is saved to the session before coming back.
        showProfile();
    }

    /** Fills the views from the session; a picture is loaded only when the session has one. */
    void showProfile() {
        HashMap<String, String> user = session.getUserDetails();
        // This refreshes the field that the change-password handler sends.
        mobile = user.get("mobile");
        nameText.setText(user.get("username"));
        emailText.setText(user.get("email"));
        mobileText.setText(mobile);
        String image = user.get("image");
        // The literal text "null" is rejected as well as null and empty. When no picture passes
        // these checks, the view keeps its current image, which is either the layout default or an
        // earlier picture.
        if (image != null && !image.equals("") && !image.equals("null")) {
            // A social login stores a full URL; other images are names on the profile image base.
            String imageUrl = image.startsWith("http") ? image : getString(R.string.userspropic) + image;
            // The default drawable shows while Picasso loads the image and stays there if loading
            // fails.
            Picasso.get().load(imageUrl).placeholder(R.drawable.default_image).into(profileImage);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This is the up arrow enabled in onCreate. Its slide runs in the opposite direction to
        // the one used when opening the sub-screens.
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
            return true;
        }
        // Any other menu item goes to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
