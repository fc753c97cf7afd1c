/*
 * Drives profile, password and mobile changes the way a user reaches them from home. profile()
 * opens home, closes its flash ad and taps the profile tile. open checks that an intent targets
 * the expected screen before building it, and started waits for the screen a reply leads to. The
 * tests check the profile fields, a password change confirmed by logging in, an OTP-verified
 * mobile change stored in both the session and the server, and the errors each form shows for bad
 * input.
 */
package com.tortenia.user;

import static com.tortenia.user.HomeJobsTest.flashAd;
import static com.tortenia.user.HomeJobsTest.homeFromStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.tortenia.user.beforelogin.ChangeMobileFromProfile;
import com.tortenia.user.beforelogin.OTPVerificationFromProfile;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import api.ApiClient;
import api.SessionManager;

/** Profile, password and mobile changes, as home opens the profile. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AppTest {

    /** The next screen the activity starts, once its reply has come. */
    static Intent started(Activity activity) {
        // A one-slot array lets the lambda store the intent. Reading it also removes it from the
        // started queue.
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // A wrong target fails here with both class names, instead of building the wrong activity.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The profile, opened from home's tile. */
    private ProfileActivity profile() {
        HomePageAfterLogin home = homeFromStart(new Intent());
        // Home's flash ad is closed first so that the tile tap reaches the page.
        flashAd().dismiss();
        home.findViewById(R.id.home_profile).performClick();
        return open(ProfileActivity.class, shadowOf(home).getNextStartedActivity());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String login(String mobile, String password) throws Exception {
        // Logs in directly through ApiClient with fixed client details and returns only the
        // reply's "status" field.
        String reply = new ApiClient(app).loginWithPassword(base + "login", mobile, password, "", "4.3.8", "Android", "en");
        return new JSONObject(reply).getString("status");
    }

    @Test
    public void theProfileShowsTheUserAndANewPasswordWorks() throws Exception {
        String mobile = loggedInUser();
        ProfileActivity profile = profile();
        assertEquals("Test User", text(profile, R.id.profile_name));
        assertEquals(mobile + "@example.com", text(profile, R.id.profile_email));
        assertEquals(mobile, text(profile, R.id.profile_mobile));

        profile.findViewById(R.id.profile_change_password).performClick();
        ProfilePasswordChangeActivity change = open(ProfilePasswordChangeActivity.class, shadowOf(profile).getNextStartedActivity());
        assertEquals(mobile, text(change, R.id.password_change_mobile_textbox));
        ((EditText) change.findViewById(R.id.profile_password_edit)).setText("newpass1");
        change.findViewById(R.id.profile_password_button).performClick();

        assertEquals(ProfileActivity.class.getName(), started(change).getComponent().getClassName());
        // The new password must log in and the earlier one must fail, so the change reached the
        // server and not just the screen.
        assertEquals("success", login(mobile, "newpass1"));
        assertEquals("Invalid password", login(mobile, "secret1"));
    }

    @Test
    public void aNewMobileIsVerifiedByOtpAndStoredInTheSessionAndOnTheServer() throws Exception {
        String mobile = loggedInUser();
        String newMobile = newMobile();
        ProfileActivity profile = profile();
        profile.findViewById(R.id.profile_change_mobile).performClick();
        ChangeMobileFromProfile change = open(ChangeMobileFromProfile.class, shadowOf(profile).getNextStartedActivity());
        ((EditText) change.findViewById(R.id.mobile_input)).setText(newMobile);
        change.findViewById(R.id.verify).performClick();

        Intent toOtp = started(change);
        assertEquals(newMobile, toOtp.getStringExtra("mobile"));
        OTPVerificationFromProfile otp = open(OTPVerificationFromProfile.class, toOtp);
        // The first OTP is kept, so the wait can tell when the resend has produced a different
        // one. The latest code is then typed in.
        String first = server.lastOtp(newMobile);
        otp.findViewById(R.id.resend_text).performClick();
        waitUntil(() -> !first.equals(server.lastOtp(newMobile)));
        ((EditText) otp.findViewById(R.id.otp_input)).setText(server.lastOtp(newMobile));
        otp.findViewById(R.id.verify_button).performClick();

        Intent back = started(otp);
        assertEquals(ProfileActivity.class.getName(), back.getComponent().getClassName());
        // The session, the server's new account and the missing old account must all agree that
        // the mobile moved.
        assertEquals(newMobile, session().get("mobile"));
        assertNotNull(server.account(newMobile));
        assertNull(server.account(mobile));
        assertEquals(newMobile, text(open(ProfileActivity.class, back), R.id.profile_mobile));
    }

    @Test
    public void theFormsRefuseABadPasswordMobileOrOtp() throws Exception {
        String mobile = loggedInUser();
        ProfilePasswordChangeActivity password = Robolectric.buildActivity(ProfilePasswordChangeActivity.class,
                new Intent(app, ProfilePasswordChangeActivity.class).putExtra("mobile", mobile)).setup().get();
        EditText newPassword = password.findViewById(R.id.profile_password_edit);
        // An empty password and then a short one each get their own error.
        password.findViewById(R.id.profile_password_button).performClick();
        assertEquals(app.getString(R.string.reset_password), newPassword.getError().toString());
        newPassword.setText("abc");
        password.findViewById(R.id.profile_password_button).performClick();
        assertEquals(app.getString(R.string.contact_form_password_length), newPassword.getError().toString());

        ChangeMobileFromProfile change = Robolectric.buildActivity(ChangeMobileFromProfile.class).setup().get();
        EditText input = change.findViewById(R.id.mobile_input);
        // An empty input, a five-digit number and the user's own current mobile each give a
        // different error string.
        change.findViewById(R.id.verify).performClick();
        assertEquals(app.getString(2131755283), input.getError().toString());
        input.setText("98765");
        change.findViewById(R.id.verify).performClick();
        assertEquals(app.getString(2131755362), input.getError().toString());
        input.setText(mobile);
        // The old error is cleared so the wait below can only see the error set by the server's
        // reply.
        input.setError(null);
        change.findViewById(R.id.verify).performClick();
        waitUntil(() -> input.getError() != null);
        assertEquals(app.getString(2131755061), input.getError().toString());

        String other = newMobile();
        OTPVerificationFromProfile otp = Robolectric.buildActivity(OTPVerificationFromProfile.class,
                new Intent(app, OTPVerificationFromProfile.class).putExtra("mobile", other)).setup().get();
        EditText code = otp.findViewById(R.id.otp_input);
        code.setText("123");
        otp.findViewById(R.id.verify_button).performClick();
        assertEquals(app.getString(R.string.enter_valid_otp), code.getError().toString());
        // A six-digit code passes the length check, so the refusal comes from the server as a
        // toast. The session mobile is unchanged and no screen is started.
        code.setText("000000");
        otp.findViewById(R.id.verify_button).performClick();
        waitUntil(() -> "Invalid OTP".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(mobile, session().get("mobile"));
        assertNull(shadowOf(otp).getNextStartedActivity());

        // A password change the server refuses, for a user it no longer knows, says so.
        new SessionManager(app).createLoginSession("999999999", "stale", "Test User", "", mobile, "0", "");
        ProfilePasswordChangeActivity refused = Robolectric.buildActivity(ProfilePasswordChangeActivity.class,
                new Intent(app, ProfilePasswordChangeActivity.class).putExtra("mobile", mobile)).setup().get();
        ((EditText) refused.findViewById(R.id.profile_password_edit)).setText("newpass1");
        refused.findViewById(R.id.profile_password_button).performClick();
        // The refusal shows as a toast and the screen stays put.
        waitUntil(() -> app.getString(R.string.password_reset_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(refused).getNextStartedActivity());
    }
}
