/*
 * Covers the screens of the app's start: the intro pager with its dots, the language choice, and
 * the screen shown when a reply is empty or no network is up. Each test follows a chain of
 * screens. It takes the intent a screen started with next() and builds whatever activity that
 * intent names with open(). Checks read the "languages" preferences, the help-line numbers
 * SessionManager keeps, and the server's account. The help lines come back from the server some
 * time after the choice, so the tests wait for them rather than read them at once.
 */
package com.tortenia.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.tortenia.user.beforelogin.SigninSignupHome;
import com.tortenia.user.beforelogin.SocialLoginActivity;
import com.tortenia.user.beforelogin.Splash;

import java.time.Duration;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import api.SessionManager;

/** The start's jobs: the intro's dots and last slide, the language choice, the no-reply screen. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest extends AppTest {

    /**
     * The caller's T decides the cast, so a wrong screen fails only where the result is assigned;
     * a class that cannot be found fails the test as an AssertionError.
     */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return (T) Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static Intent next(Activity activity) {
        // The peek leaves the intent in place while waiting, and the get then takes it off, so
        // each started intent is returned once.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    static void assertScreen(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    /**
     * The language screen writes lang_flag, lang_type and lang_txt to this file.
     */
    private SharedPreferences languages() {
        return app.getSharedPreferences("languages", Context.MODE_PRIVATE);
    }

    private int dotColor(WelcomeActivity welcome, int dot) {
        LinearLayout dots = welcome.findViewById(R.id.layoutDots);
        // Each dot is a TextView; its text color marks whether its slide is the current one.
        return ((TextView) dots.getChildAt(dot)).getCurrentTextColor();
    }

    // ---- the intro ----

    @Test
    public void theIntroDotsFollowTheSlidesAndTheLastSlideGoesOn() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ViewPager pager = welcome.findViewById(R.id.pager);
        int current = welcome.getResources().getColor(R.color.app_theme_color);
        int other = welcome.getResources().getColor(R.color.gray);
        // There are four dots, one per slide, and only the dot of the current slide takes the
        // theme color.
        assertEquals(4, ((LinearLayout) welcome.findViewById(R.id.layoutDots)).getChildCount());
        assertEquals(current, dotColor(welcome, 0));

        pager.setCurrentItem(1);
        assertEquals(other, dotColor(welcome, 0));
        assertEquals(current, dotColor(welcome, 1));
        assertNull(shadowOf(welcome).getNextStartedActivity());

        // Reaching the last slide, index 3 of 4, starts Splash on its own and finishes the intro,
        // but it does not mark the intro as shown.
        pager.setCurrentItem(3);
        assertEquals(current, dotColor(welcome, 3));
        assertScreen(Splash.class, next(welcome));
        assertTrue(welcome.isFinishing());
        assertFalse(new SessionManager(app).isWelcomeShown());
    }

    // ---- choose a language ----

    /** The first start: the intro's Next → Splash → the language screen. */
    private ChooseLanguageActivity firstStartLanguageScreen() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // On a first start, Next leads to Splash, and Splash leads to the language screen.
        welcome.findViewById(R.id.llbtnnxt).performClick();
        Splash splash = open(next(welcome));
        Intent intent = next(splash);
        assertScreen(ChooseLanguageActivity.class, intent);
        return open(intent);
    }

    @Test
    public void aTappedLanguageIsStoredReportedAndLeadsToSignIn() {
        ChooseLanguageActivity choose = firstStartLanguageScreen();
        // On the first start there is no earlier screen to go back to, so the back button is gone.
        assertEquals(View.GONE, choose.findViewById(R.id.backButton).getVisibility());
        choose.findViewById(R.id.langOption2).performClick();

        Intent intent = next(choose);
        assertScreen(SigninSignupHome.class, intent);
        // On the path to sign-in, the language screen stays open behind the sign-in screen.
        assertFalse(choose.isFinishing());
        assertTrue(languages().getBoolean("lang_flag", false));
        assertEquals("te", languages().getString("lang_type", ""));
        assertTrue(languages().getString("lang_txt", "").endsWith("/ Choose Language"));
        // The help lines come from a server reply after the tap, so the test waits until phone1 is
        // set.
        waitUntil(() -> !new SessionManager(app).getPhoneNumbers().get("phone1").isEmpty());
        HashMap<String, String> phones = new SessionManager(app).getPhoneNumbers();
        assertEquals("+91 40 4000 3001", phones.get("phone1"));
        assertEquals("+91 40 4000 3002", phones.get("phone2"));
    }

    @Test
    public void continueWithoutATapStoresEnglish() {
        ChooseLanguageActivity choose = firstStartLanguageScreen();
        // Continue with nothing tapped stores "en", and the English help lines begin with +91 40
        // 4000 1001.
        choose.findViewById(R.id.button_login).performClick();
        assertScreen(SigninSignupHome.class, next(choose));
        assertEquals("en", languages().getString("lang_type", ""));
        assertTrue(languages().getBoolean("lang_flag", false));
        waitUntil(() -> "+91 40 4000 1001".equals(new SessionManager(app).getPhoneNumbers().get("phone1")));
    }

    @Test
    public void aLoggedInUserChangesTheLanguageFromHomeAndGoesBackHome() throws Exception {
        String mobile = loggedInUser();
        // Home opens the language screen with no extras.
        ChooseLanguageActivity choose = open(new Intent(app, ChooseLanguageActivity.class));
        assertEquals(View.VISIBLE, choose.findViewById(R.id.backButton).getVisibility());
        assertEquals(View.GONE, choose.findViewById(R.id.subtitleText).getVisibility());
        assertTrue(screenText(choose).contains("Continue / "));

        choose.findViewById(R.id.langOption1).performClick();
        assertScreen(HomePageAfterLogin.class, next(choose));
        // From home, a choice finishes the screen, goes back home and also stores "hi" on the
        // user's account.
        assertTrue(choose.isFinishing());
        assertEquals("hi", languages().getString("lang_type", ""));
        waitUntil(() -> "+91 40 4000 2001".equals(new SessionManager(app).getPhoneNumbers().get("phone1")));
        assertEquals("hi", server.account(mobile).getString("language"));

        ChooseLanguageActivity again = open(new Intent(app, ChooseLanguageActivity.class));
        // After the choice, the stored language's label comes before " / Continue", where it came
        // after "Continue / " before.
        assertTrue(screenText(again).contains("\u091c\u093e\u0930\u0940 \u0930\u0939\u0928\u093e / Continue"));
        again.findViewById(R.id.button_login).performClick();
        assertScreen(HomePageAfterLogin.class, next(again));
        assertEquals("hi", languages().getString("lang_type", ""));

        ChooseLanguageActivity back = open(new Intent(app, ChooseLanguageActivity.class));
        // Back finishes the screen without starting another one.
        back.findViewById(R.id.backButton).performClick();
        assertTrue(back.isFinishing());
        assertNull(shadowOf(back).getNextStartedActivity());
    }

    // ---- no reply or no network ----

    /** The help lines of the chosen language, as the language screen keeps them. */
    private void chooseEnglishOnTheLanguageScreen() {
        ChooseLanguageActivity choose = firstStartLanguageScreen();
        // Option 10 leads to the same help lines as the English default, and next() takes away the
        // sign-in intent.
        choose.findViewById(R.id.langOption10).performClick();
        next(choose);
        waitUntil(() -> !new SessionManager(app).getPhoneNumbers().get("phone1").isEmpty());
    }

    @Test
    public void theNoReplyScreenCallsAHelpLineAndRetriesToTheLoginScreen() {
        chooseEnglishOnTheLanguageScreen();
        // Screens open it with no extras when a reply is empty.
        JsonResponseAlertActivity alert = open(new Intent(app, JsonResponseAlertActivity.class));
        TextView line1 = alert.findViewById(R.id.helpline1);
        assertEquals("+91 40 4000 1001", line1.getText().toString());
        assertEquals("+91 40 4000 1002", ((TextView) alert.findViewById(R.id.helpline2)).getText().toString());
        line1.performClick();
        Intent dial = next(alert);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial URI carries the number after Uri.encode, so its plus sign and spaces are
        // escaped.
        assertEquals("tel:" + android.net.Uri.encode("+91 40 4000 1001"), dial.getDataString());

        alert.findViewById(R.id.no_connection_retry).performClick();
        // With no one logged in, retry leads to the social login screen.
        assertScreen(SocialLoginActivity.class, next(alert));
        assertTrue(alert.isFinishing());
    }

    @Test
    public void withoutANetworkTheNoReplyScreenWaitsAndLoggedInRetryGoesHome() throws Exception {
        loggedInUser();
        JsonResponseAlertActivity alert = open(new Intent(app, JsonResponseAlertActivity.class));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is kept so that it can be restored before the retry.
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // With no network, back keeps the screen open and shows the progress bar; after three
        // seconds the retry button appears again.
        alert.onBackPressed();
        View retry = alert.findViewById(R.id.no_connection_retry);
        assertEquals(View.VISIBLE, alert.findViewById(R.id.progressbar).getVisibility());
        assertEquals(View.INVISIBLE, retry.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals(View.GONE, alert.findViewById(R.id.progressbar).getVisibility());
        assertFalse(alert.isFinishing());
        assertNull(shadowOf(alert).getNextStartedActivity());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // With the network back and a user logged in, retry goes home and finishes the screen.
        retry.performClick();
        assertScreen(HomePageAfterLogin.class, next(alert));
        assertTrue(alert.isFinishing());
    }
}
