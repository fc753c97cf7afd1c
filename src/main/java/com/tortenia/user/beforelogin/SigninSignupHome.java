/*
 * Shows the entry screen that lets a user choose between signing in and signing up, and opens the
 * chosen screen with a shared-element transition. onCreate does all the setup in order: it applies
 * the font, asks for notification permission on newer Android versions, touches the analytics
 * tracker, turns two phrases of the terms sentence into tappable links, loads the logo, and wires
 * the two choice layouts. Each choice layout builds its own set of view/transition-name pairs, so
 * the target activity can animate matching views from this screen. Going back plays a slide-down
 * exit animation.
 */
package com.tortenia.user.beforelogin;

import androidx.core.util.Pair;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;

import fonts.FontApplier;

import androidx.appcompat.app.AppCompatActivity;

import androidx.core.content.ContextCompat;

import com.tortenia.user.R;
import com.tortenia.user.TermsOfServices;
import com.tortenia.user.supportedservices.AnalyticsApplication;
import com.squareup.picasso.Picasso;

public class SigninSignupHome extends AppCompatActivity {

    LinearLayout loginLayout,signupLayout;
    ImageView logoImage;
    TextView termsText;
    AnalyticsApplication analyticsApp;
    Typeface typeface;
    int OverlayPermissionState = 1;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The exit animation is set after the default back handling has started finishing the
        // activity; that order is what makes the custom pair replace the system default.
        overridePendingTransition(R.anim.stay_still_600, R.anim.deaccelerate_slide_down);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signin_signup_activity);

        // Fonts are applied only after setContentView, because the content view tree must exist
        // before its root is handed to the applier.
        typeface = Typeface.createFromAsset(getAssets(), "fonts/" +  "Roboto_Regular.ttf");
        FontApplier fa = new FontApplier(getAssets(), "fonts/" + "Roboto_Regular.ttf");
        fa.applyFont((ViewGroup)findViewById(android.R.id.content));

        // POST_NOTIFICATIONS is a runtime permission only from API 33 (Tiramisu), so older devices
        // skip the request entirely.
        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.TIRAMISU) {
            try {
                int hasManageOverlayPermission = ContextCompat.checkSelfPermission(SigninSignupHome.this, Manifest.permission.POST_NOTIFICATIONS);
                // -1 is PackageManager.PERMISSION_DENIED, so the system dialog is shown only when
                // the permission isn't already granted; 1 is the request code the result comes
                // back with.
                if (hasManageOverlayPermission == -1) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try{
            // The cast needs the manifest's application class to be AnalyticsApplication; any
            // failure here is logged with the line number of the top stack frame and does not stop
            // the rest of onCreate.
            analyticsApp = (AnalyticsApplication) this.getApplication();
            analyticsApp.getDefaultTracker();
        }catch (Exception e){
            Log.e("Issue", "onCreate tracker code: " + " Line no: " +
                    e.getStackTrace()[0].getLineNumber()+" ---->" + e.toString());
        }

        // Make the terms and privacy phrases inside the text clickable
        try{
            TextView textView = (TextView) findViewById(R.id.terms_text_tv);

            final String textToHyperlink = getString(R.string.tos_privacy);
            String phraseToLink = getResources().getString(R.string.terms_of_service);
            String phraseToLink1 = getResources().getString(R.string.privacy_policy_text);

            // indexOf gives -1 when a phrase is not inside the full sentence, for example when a
            // translation words them differently; setSpan then rejects the negative start, the
            // catch logs it, and the TextView keeps its layout text with no links.
            int startIndexOfLink = textToHyperlink.indexOf(phraseToLink);
            int startIndexOfLink1 = textToHyperlink.indexOf(phraseToLink1);

            int endIndexOfLink = startIndexOfLink + (phraseToLink.length());
            int endIndexOfLink1 = startIndexOfLink1 + (phraseToLink1.length());


            SpannableStringBuilder spannableString = new SpannableStringBuilder(textToHyperlink);
            // Both spans open the same TermsOfServices screen and differ only in the url and title
            // extras they pass, so that screen decides which document to show from those extras.
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(SigninSignupHome.this, TermsOfServices.class);
                    intent.putExtra("url", getResources().getString(R.string.terms_of_service_url));
                    intent.putExtra("title", getResources().getString(R.string.terms_of_service));
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_up, R.anim.stay_still_500);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // Replaces the default link colour with the app's hyperlink colour; drawing
                    // state is set each time the span is drawn, not once.
                    ds.setColor(getResources().getColor(R.color.hyperlink_color));
                    ds.setUnderlineText(false); // this remove the underline
                }
            };

            ClickableSpan clickableSpan1 = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(SigninSignupHome.this, TermsOfServices.class);
                    intent.putExtra("url", getResources().getString(R.string.privacy_policy_url));
                    intent.putExtra("title", getResources().getString(R.string.privacy_policy_text));
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_up, R.anim.stay_still_500);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(getResources().getColor(R.color.hyperlink_color));
                    ds.setUnderlineText(false); // this remove the underline
                }
            };

            // SPAN_EXCLUSIVE_EXCLUSIVE keeps any text inserted at either edge of a phrase out of
            // the link.
            spannableString.setSpan(
                    clickableSpan, startIndexOfLink, endIndexOfLink,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            spannableString.setSpan(
                    clickableSpan1, startIndexOfLink1, endIndexOfLink1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(spannableString);
            // Without LinkMovementMethod a ClickableSpan never receives taps; the transparent
            // highlight stops a coloured box from flashing over the phrase when it is pressed.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setHighlightColor(Color.TRANSPARENT);
        }catch (Exception e){
            Log.e("Issue", "onCreate terms links: " + e.toString());
        }

        loginLayout = (LinearLayout)findViewById(R.id.loginlayout);
        signupLayout = (LinearLayout)findViewById(R.id.signuplayout);
        logoImage = (ImageView)findViewById(R.id.logo_image);
        // termsText refers to the same view that the link setup above already filled in.
        termsText = (TextView)findViewById(R.id.terms_text_tv);

        // fit() waits until the ImageView has been measured and resizes the image to its bounds,
        // then centerCrop fills those bounds and cuts off the overflow; the placeholder shows
        // until then.
        Picasso.get().load(R.drawable.default_image).placeholder(R.drawable.logo_placeholder).fit().centerCrop()
                .into(logoImage);

        final View title_line = findViewById(R.id.login_line);
        final View title_message = findViewById(R.id.signin_message);
        final View hint_message = findViewById(R.id.signinMsg_2);
        final View login_button = findViewById(R.id.signup_backarrow);
        // This status-bar background view exists only when the window draws one, so it can be null
        // and is checked before use.
        final View statusBar = findViewById(android.R.id.statusBarBackground);

        loginLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(SigninSignupHome.this, SocialLoginActivity.class);

                String STR_loginLabel = getString(R.string.login_text);
                String STR_loginMsgLabel = getString(R.string.slogan);
                String STR_loginHint = getString(R.string.signin_hint);
                String STR_loginBtnLabel = getString(R.string.signin);

                // Each pair ties a view on this screen to a transition name taken from string
                // resources; the login activity's views must carry the same names for the
                // framework to animate them across.
                Pair<View, String> sp1 = Pair.create(title_line, STR_loginLabel);
                Pair<View, String> sp2 = Pair.create(title_message, STR_loginMsgLabel);
                Pair<View, String> sp3 = Pair.create(hint_message, STR_loginHint);
                Pair<View, String> sp4 = Pair.create(login_button, STR_loginBtnLabel);

                ActivityOptionsCompat transitionOptions;
                // When the status bar background view exists it joins the transition under the
                // system's own name, so it is carried across with the shared views rather than
                // animated separately.
                if (statusBar != null) {
                    transitionOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(SigninSignupHome.this, sp1, sp2, sp3,
                            sp4, Pair.create(statusBar, Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME));
                } else {
                    transitionOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(SigninSignupHome.this, sp1, sp2, sp3, sp4);
                }
                ContextCompat.startActivity(SigninSignupHome.this, intent, transitionOptions.toBundle());
            }
        });

        // The sign-up path looks up its own views by id, and its pairs use a separate set of
        // transition names.
        final View title_line_1 = findViewById(R.id.signup_line);
        final View title_message_1 = findViewById(R.id.signup_message);
        final View hint_message_1 = findViewById(R.id.signup_message);
        final View signup_button = findViewById(R.id.signup_backarrow);

        signupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(SigninSignupHome.this, SocialSignupActivity.class);

                String STR_signupTitle = getString(R.string.signup_text);
                String STR_signupMessage = getString(R.string.headerTitle);
                String STR_signupHint_1 = getString(R.string.signup_hint);
                String STR_signupHint_2 = getString(R.string.signup_hint_2);
                String STR_signupButton = getString(R.string.signin);

                Pair<View, String> sp1 = Pair.create(title_line_1, STR_signupTitle);
                Pair<View, String> sp2 = Pair.create(title_message_1, STR_signupMessage);
                Pair<View, String> sp3 = Pair.create(hint_message_1, STR_signupHint_1);
                Pair<View, String> sp4 = Pair.create(hint_message_1, STR_signupHint_2);
                Pair<View, String> sp5 = Pair.create(signup_button, STR_signupButton);

                ActivityOptionsCompat transitionOptions;

                // Unlike the login path, no status bar pair is added here, so five pairs are
                // passed whether or not that view exists.
                transitionOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(SigninSignupHome.this, sp1, sp2, sp3, sp4, sp5);
                ContextCompat.startActivity(SigninSignupHome.this, intent, transitionOptions.toBundle());
            }
        });
    }
}
