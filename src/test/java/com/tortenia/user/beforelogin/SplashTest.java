/*
 * Checks where Splash sends each kind of user by building it with Robolectric and reading the next
 * started activity from its shadow. It also checks that WelcomeActivity's intro leads to Splash
 * and is skipped on a later launch. State comes from AppTest helpers called before each activity
 * is built.
 */
package com.tortenia.user.beforelogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.tortenia.user.AppTest;
import com.tortenia.user.ChooseLanguageActivity;
import com.tortenia.user.HomePageAfterLogin;
import com.tortenia.user.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashTest extends AppTest {

    /**
     * setup runs create, start and resume, so Splash must have finished and started its target by
     * then; the returned intent is the one it started.
     */
    private Intent routeFrom(Intent start) {
        ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class, start).setup();
        assertTrue(splash.get().isFinishing());
        return shadowOf(splash.get()).getNextStartedActivity();
    }

    @Test
    public void withoutALanguageTheLanguageScreenComesFirst() {
        assertEquals(ChooseLanguageActivity.class.getName(), routeFrom(new Intent()).getComponent().getClassName());
    }

    @Test
    public void aLoggedOutUserGoesToSignInOrSignUp() {
        chooseEnglish();
        assertEquals(SigninSignupHome.class.getName(), routeFrom(new Intent()).getComponent().getClassName());
    }

    @Test
    public void aLoggedInUserGoesHomeWithTheStartsExtras() throws Exception {
        loggedInUser();
        // The extra given to Splash must reach the home intent unchanged.
        Intent home = routeFrom(new Intent().putExtra("activity", "com.tortenia.user.CustomerCare"));
        assertEquals(HomePageAfterLogin.class.getName(), home.getComponent().getClassName());
        assertEquals("com.tortenia.user.CustomerCare", home.getStringExtra("activity"));
    }

    @Test
    public void theIntroLeadsToSplashAndALaterStartSkipsIt() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(com.tortenia.user.R.id.llbtnnxt).performClick();
        assertEquals(Splash.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());

        // This second WelcomeActivity finishes at once and goes straight to Splash, relying on
        // state left by the click above, so these two steps must stay in this order.
        WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(Splash.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
