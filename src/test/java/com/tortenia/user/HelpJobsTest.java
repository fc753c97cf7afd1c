/*
 * Drives the customer care and refer-and-earn screens the way a user reaches them from the
 * logged-in home, and checks the contacts, share targets and exits they produce. Each test logs a
 * user in, can register a fake plain-text share target with Robolectric's package manager, then
 * opens home through the start screen, taps a tile and builds the activity from the intent home
 * queued. Assertions read started intents off the Robolectric shadows, so each
 * getNextStartedActivity call consumes one queued intent and must follow the click that produced
 * it.
 */
package com.tortenia.user;

import static com.tortenia.user.AccountJobsTest.open;
import static com.tortenia.user.AccountJobsTest.started;
import static com.tortenia.user.HomeJobsTest.flashAd;
import static com.tortenia.user.HomeJobsTest.homeFromStart;
import static com.tortenia.user.HomeJobsTest.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;

import com.tortenia.user.beforelogin.SocialLoginActivity;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import api.ApiClient;
import api.SessionManager;

/** Customer care and refer-and-earn, as home opens them. */
@RunWith(RobolectricTestRunner.class)
public class HelpJobsTest extends AppTest {

    /** Installs a messaging app whose activity takes plain-text shares. */
    private void install(String packageName) {
        // Registers the component with the shadow package manager so that queries for ACTION_SEND
        // with text/plain resolve to it; the component is the package name plus ".ShareActivity",
        // so a test can later assert the package of the intent a screen started.
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        ComponentName share = new ComponentName(packageName, packageName + ".ShareActivity");
        packages.addActivityIfNotPresent(share);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        // addDataType declares a checked exception for malformed types; text/plain is well-formed,
        // and the catch rethrows as AssertionError so the helper needs no throws clause.
        try {
            filter.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        packages.addIntentFilterForActivity(share, filter);
    }

    /**
     * Opens home as the start screen does, closes home's flash ad, taps the given tile and builds
     * the requested screen from the intent home queued. The opened screen raises its own flash ad,
     * which is closed before returning so later clicks reach the screen's widgets.
     */
    private static <T extends Activity> T fromHome(int tile, Class<T> screen) {
        HomePageAfterLogin home = homeFromStart(new Intent());
        flashAd().dismiss();
        home.findViewById(tile).performClick();
        T opened = open(screen, shadowOf(home).getNextStartedActivity());
        flashAd().dismiss();
        return opened;
    }

    /**
     * Reads a TextView's current text as a String; a view id of another type fails with
     * ClassCastException.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void customerCareShowsTheServersContactsAndReachesThem() throws Exception {
        loggedInUser();
        install("com.whatsapp");
        CustomerCare care = fromHome(R.id.home_customer_care, CustomerCare.class);
        // The email field stays empty until the contacts arrive, so waiting on it gates every
        // later read of the phone, timing and welcome fields.
        waitUntil(() -> text(care, R.id.email).length() > 0);
        assertEquals("+91 40 4000 1001", text(care, R.id.phone1));
        assertEquals("Mon-Sat, 9 AM - 6 PM", text(care, R.id.timings));
        assertTrue(text(care, R.id.welcometext).contains("Test User"));

        care.findViewById(R.id.email).performClick();
        // Tapping the email starts an intent whose data is a mailto URI of the shown address.
        assertEquals("mailto:care@standin.example", shadowOf(care).getNextStartedActivity().getDataString());
        care.findViewById(R.id.phone1).performClick();
        // The first phone opens the dialer with ACTION_DIAL rather than placing a call.
        assertEquals(Intent.ACTION_DIAL, shadowOf(care).getNextStartedActivity().getAction());
        care.findViewById(R.id.phone2).performClick();
        // The expected data is tel: plus the Uri-encoded number, so the spaces and plus sign
        // appear percent-escaped in the compared string.
        assertEquals("tel:" + Uri.encode("+91 40 4000 1002"),
                shadowOf(care).getNextStartedActivity().getDataString());
        // The support row is visible only because install registered the messaging package as a
        // share target; the next test skips install and expects GONE.
        assertEquals(View.VISIBLE, care.findViewById(R.id.supportlayout).getVisibility());
        care.findViewById(R.id.supportlayout).performClick();
        // The link path is the first phone number with spaces and the plus sign removed: "+91 40
        // 4000 1001" becomes 914040001001.
        assertEquals("https://wa.me/914040001001", shadowOf(care).getNextStartedActivity().getDataString());

        // The click listener sits on the menu item's action view, so the test clicks that view
        // rather than the item.
        MenuItemCompat.getActionView(menu(care).findItem(R.id.menu_popup)).performClick();
        Intent home = shadowOf(care).getNextStartedActivity();
        assertEquals(HomePageAfterLogin.class.getName(), home.getComponent().getClassName());
        // With FLAG_ACTIVITY_CLEAR_TOP, activities above an existing home are cleared when it
        // comes back, instead of another home being stacked.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void withoutWhatsAppCustomerCareHidesItsRow() throws Exception {
        loggedInUser();
        CustomerCare care = fromHome(R.id.home_customer_care, CustomerCare.class);
        waitUntil(() -> text(care, R.id.email).length() > 0);
        // Without a share target for the messaging package, the row is GONE once the contacts have
        // loaded.
        assertEquals(View.GONE, care.findViewById(R.id.supportlayout).getVisibility());
    }

    @Test
    public void referAndEarnShowsTheCodeAndEarningsAndShares() throws Exception {
        String mobile = loggedInUser();
        // The account's referral_code is what the friend signs up with; the screen text and both
        // shares are compared against it.
        String code = server.account(mobile).getString("referral_code");
        String friend = newMobile();
        // Signing up and verifying a second number with the code is the referral the earnings
        // check below relies on.
        new ApiClient(app).signup(base + "signup", "Friend", friend, "", "pass1", code, "", "", "4.3.8", "en");
        new ApiClient(app).verifyOtp(base + "verifyOtp", server.lastOtp(friend), friend);
        install("com.whatsapp");

        RefferEarnActivity refer = fromHome(R.id.home_refer_earn, RefferEarnActivity.class);
        // The code view fills asynchronously, so the wait compares it to the account's code rather
        // than testing for any text.
        waitUntil(() -> text(refer, R.id.referralCodeView).equals(code));
        assertTrue(text(refer, R.id.earningsText).endsWith("\u20B950"));

        // The first app slot becomes visible once the screen finds a share target, which install
        // provided.
        waitUntil(() -> refer.findViewById(R.id.firstAppLayout).getVisibility() == View.VISIBLE);
        refer.findViewById(R.id.firstAppIcon).performClick();
        Intent toApp = shadowOf(refer).getNextStartedActivity();
        assertEquals("com.whatsapp", toApp.getComponent().getPackageName());
        assertTrue(toApp.getStringExtra(Intent.EXTRA_TEXT).contains(code));

        refer.findViewById(R.id.shareButton).performClick();
        Intent chooser = started(refer);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual share intent as EXTRA_INTENT, and that inner intent carries
        // the text with the code.
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains(code));

        // Back finishes the screen and starts nothing, unlike customer care's home icon.
        refer.onBackPressed();
        assertTrue(refer.isFinishing());
        assertNull(shadowOf(refer).getNextStartedActivity());
    }

    @Test
    public void referAndEarnSendsAnExpiredSessionToLogin() throws Exception {
        loggedInUser();
        HashMap<String, String> u = session();
        // createLoginSession takes every field at once, so the current values are copied and only
        // the token ("expired") and the cart count ("0") change; the screen's request with that
        // token is expected to send the user to login.
        new SessionManager(app).createLoginSession(u.get("userid"), "expired", u.get("username"), u.get("email"),
                u.get("mobile"), "0", "");
        // Built directly with pid "home", the same extra home's tile passes, so neither home nor
        // its flash ad is involved.
        RefferEarnActivity refer = Robolectric.buildActivity(RefferEarnActivity.class,
                new Intent(app, RefferEarnActivity.class).putExtra("pid", "home")).setup().get();
        Intent login = started(refer);
        assertEquals(SocialLoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(refer.isFinishing());
    }
}
