/*
 * Checks the screen the app opens on launch: the launcher intent from the package manager is built
 * into its activity, which must be the welcome pager on the first of its four slides, with the
 * first slide's title on screen.
 */
package com.tortenia.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: the launcher activity of the merged manifest, as the device's launcher opens it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    @Test
    public void theLauncherShowsTheFirstIntroSlide() throws Exception {
        // getLaunchIntentForPackage resolves the launcher entry of the merged manifest; with none
        // declared it returns null, and reading its component on the next line throws.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        String screen = screenText(activity);
        System.out.println("Screen reached: " + activity.getClass().getSimpleName() + " | " + screen);

        assertEquals(WelcomeActivity.class, activity.getClass());
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(4, pager.getAdapter().getCount());
        assertTrue(screen, screen.contains(app.getString(R.string.welcome_slide1_title)));
    }
}
