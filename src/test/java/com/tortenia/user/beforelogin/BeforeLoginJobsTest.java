/*
 * Walks the pre-login paths from the app's start through to the logged-in home screen. These cover
 * language choice, the sign-in / sign-up entry, mobile and password login, forgotten password,
 * sign-up with OTP and referral code, OTP login by message, call or SMS retriever, and partner
 * login. The static helpers build each next screen from the intent the previous one started, so a
 * test moves from screen to screen as a user would. Accounts, OTPs and stored languages are read
 * back from server, and the stored session is checked after each login.
 */
package com.tortenia.user.beforelogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.InputType;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.tortenia.user.AppTest;
import com.tortenia.user.HomePageAfterLogin;
import com.tortenia.user.R;
import com.tortenia.user.TermsOfServices;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The jobs before login, each reached from the start: Splash, sign in / sign up, and on. */
@RunWith(RobolectricTestRunner.class)
public class BeforeLoginJobsTest extends AppTest {

    // ---- moving through the screens as the app does ----

    /** Builds the activity an intent names, with that intent. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) {
        // Builds the class named by the intent's component, so the intent must be explicit.
        // setup() takes the activity through creation to a visible, resumed state with that
        // intent.
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return (T) Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            // A missing class fails the test as an assertion, instead of making every caller
            // declare the checked exception.
            throw new AssertionError(e);
        }
    }

    /** The next screen started, once one is (tasks finish on their threads); Robolectric keeps one queue for the app. */
    static Intent next(Activity activity) {
        // Peeks first and only then removes, so the wait never consumes an intent. The wait also
        // covers screens that start only after a request answers.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    static void assertScreen(Class<?> screen, Intent intent) {
        // Compares class names because the intent names its target only as a component.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    static void type(Activity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        // The field is focused before its text is set, so any listener that checks focus or the
        // activity's current focus sees this field.
        field.requestFocus();
        // Robolectric keeps the activity's focused view apart from the window's.
        shadowOf(activity).setCurrentFocus(field);
        field.setText(text);
    }

    static void click(Activity activity, int id) {
        // performClick returns true only when a click listener ran, so this also fails when the
        // view has no handler.
        assertTrue(activity.findViewById(id).performClick());
    }

    static CharSequence error(Activity activity, int id) {
        // Null when the field shows no error; callers that wait on an error check for null first.
        return ((TextView) activity.findViewById(id)).getError();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Clicks and returns the toast the click showed. */
    static String clickForToast(Activity activity, int id) {
        // Counting before and after makes sure the click itself showed exactly one toast, so an
        // older toast cannot pass as its result.
        int shown = ShadowToast.shownToastCount();
        click(activity, id);
        assertEquals(shown + 1, ShadowToast.shownToastCount());
        return toast();
    }

    /** A language stored as the language screen stores it. */
    private void chooseLanguage(String code) {
        chooseEnglish();
        // commit, unlike apply, writes before returning, so screens built next read this code over
        // what chooseEnglish stored.
        app.getSharedPreferences("languages", 0).edit().putString("lang_type", code).commit();
    }

    /** The start for a user who chose a language before (English unless a test chose another): Splash → SigninSignupHome. */
    private SigninSignupHome entry() {
        // chooseEnglish runs only when lang_flag is unset, so a language a test stored earlier is
        // kept once that flag is set.
        if (!app.getSharedPreferences("languages", 0).getBoolean("lang_flag", false)) {
            chooseEnglish();
        }
        // Splash needs no extras; next waits until it has started the sign-in / sign-up home.
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        SigninSignupHome home = open(next(splash));
        // It asks for the notification permission (API 33+) as it opens.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", next(home).getAction());
        return home;
    }

    /** Sign in / sign up → the login option → the login screen's mobile step. */
    private SocialLoginActivity loginStep() {
        SigninSignupHome home = entry();
        click(home, R.id.loginlayout);
        Intent login = next(home);
        assertScreen(SocialLoginActivity.class, login);
        return open(login);
    }

    /** The mobile step with a mobile entered: the screen it leads to. */
    private static Intent submitMobile(Activity step, String mobile) {
        // Returns whichever screen the continue button starts; callers assert which one, since
        // known and unknown mobiles lead to different screens.
        type(step, R.id.mobile_input, mobile);
        click(step, R.id.continue_button);
        return next(step);
    }

    private LoginActivity passwordStep(String mobile) {
        Intent intent = submitMobile(loginStep(), mobile);
        assertScreen(LoginActivity.class, intent);
        // The password step receives the mobile as the "mobile" extra.
        assertEquals(mobile, intent.getStringExtra("mobile"));
        return open(intent);
    }

    private static Intent logIn(LoginActivity login, String password) {
        // Returns the next started screen unchecked; callers assert what it is.
        type(login, R.id.temppassword, password);
        click(login, R.id.sigin);
        return next(login);
    }

    private static void assertHomeOnANewTask(Intent home) {
        assertScreen(HomePageAfterLogin.class, home);
        // assertEquals on the whole flag set means home must start as a fresh task that clears the
        // back stack, with no other flags.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
    }

    private static ClickableSpan link(TextView view, String phrase) {
        // The view must hold styled text, so a plain string fails the cast. Exactly one clickable
        // span may cover the phrase, and the phrase is the failure message.
        Spanned text = (Spanned) view.getText();
        int at = text.toString().indexOf(phrase);
        ClickableSpan[] spans = text.getSpans(at, at + phrase.length(), ClickableSpan.class);
        assertEquals(phrase, 1, spans.length);
        return spans[0];
    }

    // ---- the sign in / sign up entry ----

    @Test
    public void theEntryOpensLoginSignupAndTheTermsAndPrivacyPages() {
        SigninSignupHome home = entry();
        click(home, R.id.loginlayout);
        assertScreen(SocialLoginActivity.class, next(home));
        click(home, R.id.signuplayout);
        assertScreen(SocialSignupActivity.class, next(home));

        TextView terms = home.findViewById(R.id.terms_text_tv);
        // Each link's span is clicked directly, as a tap on that phrase would do. The terms page
        // gets its url and title as extras.
        link(terms, app.getString(R.string.terms_of_service)).onClick(terms);
        Intent page = next(home);
        assertScreen(TermsOfServices.class, page);
        assertEquals(app.getString(R.string.terms_of_service_url), page.getStringExtra("url"));
        assertEquals(app.getString(R.string.terms_of_service), page.getStringExtra("title"));

        link(terms, app.getString(R.string.privacy_policy_text)).onClick(terms);
        page = next(home);
        assertEquals(app.getString(R.string.privacy_policy_url), page.getStringExtra("url"));
        TermsOfServices privacy = open(page);
        // ShadowWebView records the last url loaded, which shows the privacy page loaded the url
        // it was given.
        assertEquals(app.getString(R.string.privacy_policy_url), shadowOf((android.webkit.WebView) privacy.findViewById(R.id.termsWv)).getLastLoadedUrl());
        assertTrue(screenText(privacy).contains(app.getString(R.string.privacy_policy_text)));
    }

    // ---- log in ----

    @Test
    public void aKnownMobileLogsInWithItsPasswordAndGoesHome() throws Exception {
        String mobile = newMobile();
        String id = registerUser(mobile, "secret1").getString("id");
        // The language is stored before login. After login the server's account holds "ta", so the
        // login carries the chosen language.
        chooseLanguage("ta");
        LoginActivity login = passwordStep(mobile);
        assertEquals(mobile, ((TextView) login.findViewById(R.id.mobile)).getText().toString());

        assertHomeOnANewTask(logIn(login, "secret1"));
        assertTrue(login.isFinishing());
        assertEquals(id, session().get("userid"));
        assertEquals(mobile, session().get("mobile"));
        assertEquals(server.account(mobile).getString("token"), session().get("token"));
        // The cart value reaches the session later than the other values, so it is waited for.
        waitUntil(() -> "0".equals(session().get("cart")));
        assertEquals("ta", server.account(mobile).getString("language"));
    }

    @Test
    public void aWrongPasswordIsRefusedAndThePasswordIsChecked() throws Exception {
        String mobile = newMobile();
        registerUser(mobile, "secret1");
        LoginActivity login = passwordStep(mobile);

        // Two local checks come first: an empty password and a three-letter one each show an error
        // without a screen starting.
        type(login, R.id.temppassword, "");
        click(login, R.id.sigin);
        assertEquals(app.getString(R.string.password_err), error(login, R.id.temppassword).toString());
        type(login, R.id.temppassword, "abc");
        click(login, R.id.sigin);
        assertEquals(app.getString(R.string.password_lenght_err), error(login, R.id.temppassword).toString());

        type(login, R.id.temppassword, "wrong1");
        click(login, R.id.sigin);
        // The spinner going away marks the end of the server's refusal. The screen then shows
        // invalid_password, empties the field, starts nothing and stores no session.
        waitUntil(() -> login.findViewById(R.id.spinner).getVisibility() == View.GONE);
        EditText password = login.findViewById(R.id.temppassword);
        assertEquals(app.getString(R.string.invalid_password), password.getError().toString());
        assertEquals("", password.getText().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(new api.SessionManager(app).isLoggedIn());
    }

    @Test
    public void theMobileStepChecksTheNumberSendsNewOnesToSignUpAndPasswordsShowAndHide() throws Exception {
        SocialLoginActivity step = loginStep();
        // An empty number and a five-digit one are both refused on the screen, and neither starts
        // a screen.
        type(step, R.id.mobile_input, "");
        click(step, R.id.continue_button);
        assertEquals(app.getString(R.string.error_field_required), error(step, R.id.mobile_input).toString());
        type(step, R.id.mobile_input, "98765");
        click(step, R.id.continue_button);
        assertEquals(app.getString(R.string.error_invalid_mobile), error(step, R.id.mobile_input).toString());
        assertNull(shadowOf(step).getNextStartedActivity());

        String unknown = newMobile();
        // A mobile with no account goes to the sign-up form, carrying the mobile.
        Intent signup = submitMobile(step, unknown);
        assertScreen(SignupActivity.class, signup);
        assertEquals(unknown, signup.getStringExtra("mobile"));

        // The sign-up entry sends a known mobile to the password step instead.
        String mobile = newMobile();
        registerUser(mobile, "secret1");
        // The sign-up entry is opened directly here, so its own mobile check is tested apart from
        // the login path.
        SocialSignupActivity signupStep = open(new Intent(app, SocialSignupActivity.class));
        Intent known = submitMobile(signupStep, mobile);
        assertScreen(LoginActivity.class, known);
        assertEquals(mobile, known.getStringExtra("mobile"));

        LoginActivity login = passwordStep(mobile);
        EditText password = login.findViewById(R.id.temppassword);
        // eye_open_icon hides the password: it swaps to eye_closed_icon and sets the masked
        // password type. eye_closed_icon swaps back and shows the text.
        click(login, R.id.eye_open_icon);
        assertEquals(View.VISIBLE, login.findViewById(R.id.eye_closed_icon).getVisibility());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
        click(login, R.id.eye_closed_icon);
        assertEquals(View.VISIBLE, login.findViewById(R.id.eye_open_icon).getVisibility());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());

        // Back returns to the mobile step and closes the password screen.
        click(login, R.id.back);
        assertScreen(SocialLoginActivity.class, next(login));
        assertTrue(login.isFinishing());
    }

    @Test
    public void withoutANetworkTheFormsSayItAndSendNothing() throws Exception {
        String mobile = newMobile();
        registerUser(mobile, "secret1");
        SocialLoginActivity step = loginStep();
        // All four screens are opened before connectivity goes away, so only their submit paths
        // see the missing network.
        LoginActivity login = open(new Intent(app, LoginActivity.class).putExtra("mobile", mobile));
        AbLoginActivity partner = open(new Intent(app, AbLoginActivity.class));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how ConnectivityManager reports no connection. Each form
        // answers with its own message string.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        type(step, R.id.mobile_input, mobile);
        assertEquals(app.getString(R.string.error_network), clickForToast(step, R.id.continue_button));
        type(login, R.id.temppassword, "secret1");
        assertEquals(app.getString(R.string.network_issue), clickForToast(login, R.id.sigin));
        type(partner, R.id.password, "secret1");
        type(partner, R.id.mobile, mobile);
        assertEquals(app.getString(R.string.error_network), clickForToast(partner, R.id.login));
        // The sign-up form checks the network as it opens, toasting no_internet before anything is
        // typed, and checks it again on submit.
        SignupActivity form = open(new Intent(app, SignupActivity.class).putExtra("mobile", newMobile()));
        assertEquals(app.getString(R.string.no_internet), toast());
        fill(form, "Ravi", "", "secret1", true);
        assertEquals(app.getString(R.string.no_internet), clickForToast(form, R.id.create_btn_layout));

        // Per the queue note on next, this single check covers starts from every screen in the
        // test.
        assertNull(shadowOf(step).getNextStartedActivity());
        assertFalse(new api.SessionManager(app).isLoggedIn());
    }

    // ---- forgot password ----

    @Test
    public void aForgottenPasswordIsResetThroughAnOtpAndTheNewOneWorks() throws Exception {
        String mobile = newMobile();
        registerUser(mobile, "secret1");
        LoginActivity login = passwordStep(mobile);
        // Forgot opens the OTP step with the mobile and leaves the password screen open beneath
        // it.
        click(login, R.id.forgot);
        Intent intent = next(login);
        assertScreen(LoginForgotPassword.class, intent);
        assertEquals(mobile, intent.getStringExtra("mobile"));
        assertFalse(login.isFinishing());

        LoginForgotPassword otpStep = open(intent);
        // Five digits fail the length check on the screen. The wrong code sent next is six digits
        // other than the real one: "111111" when the real code is "000000", and "000000"
        // otherwise.
        type(otpStep, R.id.otp_input, "12345");
        click(otpStep, R.id.verify_button);
        assertEquals(app.getString(R.string.enter_valid_otp), error(otpStep, R.id.otp_input).toString());
        String first = server.lastOtp(mobile);
        type(otpStep, R.id.otp_input, first.equals("000000") ? "111111" : "000000");
        click(otpStep, R.id.verify_button);
        waitUntil(() -> "Invalid OTP".equals(toast()));
        // Resending replaces the code, so the correct code is read again from the server after the
        // resend toast.
        click(otpStep, R.id.resend_text);
        waitUntil(() -> app.getString(R.string.resend_status).equals(toast()));

        type(otpStep, R.id.otp_input, server.lastOtp(mobile));
        click(otpStep, R.id.verify_button);
        intent = next(otpStep);
        assertScreen(ChangePasswordFromLogin.class, intent);
        assertEquals(mobile, intent.getStringExtra("mobile"));

        ChangePasswordFromLogin reset = open(intent);
        // A three-letter password is refused locally. A valid one saves the new password and logs
        // straight in to home.
        type(reset, R.id.password, "new");
        click(reset, R.id.submit);
        assertEquals(app.getString(R.string.password_too_short), error(reset, R.id.password).toString());
        type(reset, R.id.password, "newpass2");
        click(reset, R.id.submit);
        assertScreen(HomePageAfterLogin.class, next(reset));
        assertEquals(server.account(mobile).getString("id"), session().get("userid"));

        // Logging out and in again proves the change: the old password now gets a field error, and
        // the new one opens home on a new task.
        new api.SessionManager(app).logoutUser();
        LoginActivity again = passwordStep(mobile);
        type(again, R.id.temppassword, "secret1");
        click(again, R.id.sigin);
        waitUntil(() -> ((EditText) again.findViewById(R.id.temppassword)).getError() != null);
        assertHomeOnANewTask(logIn(again, "newpass2"));
    }

    @Test
    public void anUnknownMobileGetsNoOtpAndNoNewPassword() throws Exception {
        String mobile = newMobile();
        // The login screen is opened directly with a mobile that has no account. Forgot then sends
        // the user back to the mobile step with the number filled in, and the server records no
        // OTP for it.
        LoginActivity login = open(new Intent(app, LoginActivity.class).putExtra("mobile", mobile));
        click(login, R.id.forgot);
        Intent back = next(login);
        assertScreen(SocialLoginActivity.class, back);
        assertEquals(mobile, back.getStringExtra("mobile"));
        assertEquals(mobile, ((TextView) open(back).findViewById(R.id.mobile_input)).getText().toString());
        assertNull(server.lastOtp(mobile));

        // The reset screen is opened without passing through an OTP step. The server refuses the
        // new password, shown as password_reset_failed, and no login happens.
        ChangePasswordFromLogin reset = open(new Intent(app, ChangePasswordFromLogin.class).putExtra("mobile", mobile));
        type(reset, R.id.password, "newpass2");
        click(reset, R.id.submit);
        waitUntil(() -> app.getString(R.string.password_reset_failed).equals(toast()));
        assertNull(shadowOf(reset).getNextStartedActivity());
        assertFalse(new api.SessionManager(app).isLoggedIn());
    }

    // ---- sign up ----

    private SignupActivity signupForm(String mobile) {
        // Follows the user's path through the entry and the sign-up mobile step, so the form is
        // built from the intent that step starts.
        SigninSignupHome home = entry();
        click(home, R.id.signuplayout);
        SocialSignupActivity step = open(next(home));
        Intent intent = submitMobile(step, mobile);
        assertScreen(SignupActivity.class, intent);
        assertEquals(mobile, intent.getStringExtra("mobile"));
        return open(intent);
    }

    private static void fill(SignupActivity form, String name, String email, String password, boolean terms) {
        // Sets all four inputs on each call, so a test can change one field while keeping the
        // others valid.
        type(form, R.id.email_edittext, email);
        type(form, R.id.signup_password_edittext, password);
        ((android.widget.CheckBox) form.findViewById(R.id.terms_checkbox)).setChecked(terms);
        type(form, R.id.name_edittext, name);
    }

    @Test
    public void aNewMobileSignsUpVerifiesItsOtpAndGoesHome() throws Exception {
        String mobile = newMobile();
        chooseLanguage("te");
        SignupActivity form = signupForm(mobile);
        assertEquals(mobile, ((TextView) form.findViewById(R.id.mobile_tv)).getText().toString());
        fill(form, "Ravi Kumar", "ravi" + mobile + "@example.com", "secret1", true);
        click(form, R.id.create_btn_layout);
        // Submitting starts the OTP screen with the mobile and a non-empty pwd extra. Meanwhile
        // the server keeps the account inactive until the code is verified.
        Intent intent = next(form);
        assertScreen(OTPVerificationAfterSignUp.class, intent);
        assertEquals(mobile, intent.getStringExtra("mobile"));
        assertFalse(intent.getStringExtra("pwd").isEmpty());
        assertFalse(server.account(mobile).getBoolean("active"));

        OTPVerificationAfterSignUp otp = open(intent);
        // The code is read from the server. Verifying activates the account, logs in with the
        // typed name, and keeps the "te" chosen before sign-up.
        type(otp, R.id.otp_input, server.lastOtp(mobile));
        click(otp, R.id.verify_button);
        assertHomeOnANewTask(next(otp));
        JSONObject account = server.account(mobile);
        assertTrue(account.getBoolean("active"));
        assertEquals(account.getString("id"), session().get("userid"));
        assertEquals("Ravi Kumar", session().get("username"));
        assertEquals("te", account.getString("language"));
    }

    @Test
    public void theSignupFormChecksItsFieldsAndShowsTheServersRefusals() throws Exception {
        String mobile = newMobile();
        SignupActivity form = signupForm(mobile);
        // Each submission breaks one rule while the other fields stay valid. The breaks are a
        // two-letter name, a name with a digit, an empty or three-letter password, an email
        // without a domain, and the terms left unchecked; no OTP is sent for any of them.
        fill(form, "Ra", "", "secret1", true);
        click(form, R.id.create_btn_layout);
        assertEquals(app.getString(R.string.signuperror), error(form, R.id.name_edittext).toString());
        fill(form, "Ravi 2", "", "secret1", true);
        click(form, R.id.create_btn_layout);
        assertEquals(app.getString(R.string.signuperror), error(form, R.id.name_edittext).toString());
        fill(form, "Ravi", "", "", true);
        click(form, R.id.create_btn_layout);
        assertEquals(app.getString(R.string.enterpassword), error(form, R.id.signup_password_edittext).toString());
        fill(form, "Ravi", "", "abc", true);
        click(form, R.id.create_btn_layout);
        assertEquals(app.getString(R.string.passlength), error(form, R.id.signup_password_edittext).toString());
        fill(form, "Ravi", "ravi@", "secret1", true);
        click(form, R.id.create_btn_layout);
        assertEquals(app.getString(R.string.valid_email), error(form, R.id.email_edittext).toString());
        fill(form, "Ravi", "", "secret1", false);
        click(form, R.id.create_btn_layout);
        assertEquals(app.getString(R.string.terms_err), toast());
        assertNull(server.lastOtp(mobile));

        String taken = newMobile();
        registerUser(taken, "secret1");
        // With every field valid, the server refuses an email it already holds, and the refusal
        // lands on the email field.
        fill(form, "Ravi", taken + "@example.com", "secret1", true);
        click(form, R.id.create_btn_layout);
        waitUntil(() -> error(form, R.id.email_edittext) != null
                && error(form, R.id.email_edittext).toString().equals("This email is already registered"));

        // The form's terms text opens the terms page with no url extra, and the page then loads
        // its default terms_url.
        click(form, R.id.terms_text_tv);
        Intent terms = next(form);
        assertScreen(TermsOfServices.class, terms);
        assertNull(terms.getStringExtra("url"));
        assertEquals(app.getString(R.string.terms_url), shadowOf((android.webkit.WebView) ((TermsOfServices) open(terms)).findViewById(R.id.termsWv)).getLastLoadedUrl());
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void theReferralCodeIsOfferedWhenTheServerAllowsItAndChecked() throws Exception {
        String referrer = newMobile();
        registerUser(referrer, "secret1");
        String code = server.account(referrer).getString("referral_code");
        SignupActivity form = signupForm(newMobile());
        // The promo link turns visible only after the server answers, so it is waited for before
        // the referral field is opened.
        waitUntil(() -> form.findViewById(R.id.promocode_link_tv).getVisibility() == View.VISIBLE);
        click(form, R.id.promocode_link_tv);
        assertEquals(View.VISIBLE, form.findViewById(R.id.referralCode_edittext).getVisibility());

        // An unknown code comes back as an error on the referral field; the referrer's real code
        // lets sign-up go on to the OTP screen.
        type(form, R.id.referralCode_edittext, "NOSUCHCODE");
        fill(form, "Ravi", "", "secret1", true);
        click(form, R.id.create_btn_layout);
        waitUntil(() -> error(form, R.id.referralCode_edittext) != null);
        assertEquals(app.getString(R.string.refering_user_not_found), error(form, R.id.referralCode_edittext).toString());

        type(form, R.id.referralCode_edittext, code);
        fill(form, "Ravi", "", "secret1", true);
        click(form, R.id.create_btn_layout);
        assertScreen(OTPVerificationAfterSignUp.class, next(form));
    }

    @Test
    public void theSignupOtpIsCheckedAndCanBeSentAgain() throws Exception {
        String mobile = newMobile();
        // Signs up through the API client directly, leaving a pending account with a code sent,
        // then opens the OTP screen for that mobile.
        new api.ApiClient(app).signup(base + "signup", "Ravi", mobile, "", "secret1", "", "", "", "4.3.8", "en");
        OTPVerificationAfterSignUp otp = open(new Intent(app, OTPVerificationAfterSignUp.class)
                .putExtra("mobile", mobile).putExtra("pwd", "x"));
        assertTrue(screenText(otp).contains(mobile));
        // Three digits fail the length check. A wrong six-digit code, then a resend and the new
        // code, lead home.
        type(otp, R.id.otp_input, "123");
        click(otp, R.id.verify_button);
        assertEquals(app.getString(R.string.enter_valid_otp), error(otp, R.id.otp_input).toString());
        String first = server.lastOtp(mobile);
        type(otp, R.id.otp_input, first.equals("000000") ? "111111" : "000000");
        click(otp, R.id.verify_button);
        waitUntil(() -> "Invalid OTP".equals(toast()));
        click(otp, R.id.resend_text);
        waitUntil(() -> app.getString(R.string.resend_status).equals(toast()));
        type(otp, R.id.otp_input, server.lastOtp(mobile));
        click(otp, R.id.verify_button);
        assertHomeOnANewTask(next(otp));
    }

    // ---- social OTP verification ----

    /** A registered user's OTP login, as the login step opens SocialOTPVerification; returns its intent. */
    private Intent otpLogin(String mobile) throws Exception {
        // Registers the mobile first, so the OTP login finds an account and the server has sent a
        // code by the time the screen opens.
        registerUser(mobile, "secret1");
        SocialLoginActivity step = loginStep();
        type(step, R.id.mobile_input, mobile);
        click(step, R.id.otp_login);
        Intent opened = next(step);
        assertScreen(SocialOTPVerification.class, opened);
        return opened;
    }

    @Test
    public void theSocialOtpIsResentByMessageVerifiedFromSixBoxesThenOfferedByCall() throws Exception {
        String mobile = newMobile();
        Intent opened = otpLogin(mobile);
        assertEquals(mobile, opened.getStringExtra("mobile"));
        String sent = server.lastOtp(mobile);
        assertNotNull(sent);
        // The profile_pic added here is stored as the session's image after login.
        SocialOTPVerification otp = open(opened.putExtra("profile_pic", "pic.png"));
        assertTrue(screenText(otp).contains(mobile));
        TextView resend = otp.findViewById(R.id.resendButton);
        // The resend button starts hidden, and verifying with empty boxes only toasts.
        assertEquals(View.GONE, resend.getVisibility());
        click(otp, R.id.reset_password_btn);
        assertEquals("Please enter OTP!", toast());

        // Moves the main looper's clock 31 seconds on, past the resend wait. The first resend
        // sends a new code by message, seen as a change in the server's last OTP.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(View.VISIBLE, resend.getVisibility());
        resend.performClick();
        waitUntil(() -> !sent.equals(server.lastOtp(mobile)));

        int[] ids = {R.id.otpDigit1, R.id.otpDigit2, R.id.otpDigit3, R.id.otpDigit4, R.id.otpDigit5, R.id.otpDigit6};
        String code = server.lastOtp(mobile);
        String wrong = code.equals("000000") ? "111111" : "000000";
        for (int i = 0; i < 6; i++) {
            // One digit goes in each box; the wrong code, built as in the other OTP tests, must be
            // refused.
            type(otp, ids[i], wrong.substring(i, i + 1));
        }
        click(otp, R.id.reset_password_btn);
        waitUntil(() -> "Invalid OTP".equals(toast()));

        // After another 31 seconds the same button offers a call instead, and pressing it toasts
        // that a call is coming to the mobile.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(app.getString(R.string.get_otp_call), resend.getText().toString());
        resend.performClick();
        waitUntil(() -> ("You will receive a call at " + mobile).equals(toast()));

        // Focus starts on the first box, and as each box gets its digit focus moves on, ending on
        // the sixth.
        EditText first = otp.findViewById(ids[0]);
        first.requestFocus();
        for (int i = 0; i < 6; i++) {
            ((EditText) otp.findViewById(ids[i])).setText(code.substring(i, i + 1));
        }
        assertTrue(otp.findViewById(ids[5]).hasFocus());
        click(otp, R.id.reset_password_btn);
        assertHomeOnANewTask(next(otp));
        assertEquals(server.account(mobile).getString("id"), session().get("userid"));
        assertEquals("pic.png", session().get("image"));
    }

    @Test
    public void theRetrieversSmsFillsTheSixBoxesAndLogsIn() throws Exception {
        String mobile = newMobile();
        SocialOTPVerification otp = open(otpLogin(mobile));
        String code = server.lastOtp(mobile);

        // Play services sends it, holding the permission the screen asks of the sender.
        shadowOf(app).grantPermissions(SmsRetriever.SEND_PERMISSION);
        // The broadcast carries a success status and a message text holding the code; the screen
        // must read the six digits out of that text.
        app.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> Your OTP is " + code + "\nFA+9qCX9VSu"));
        // Broadcasts reach receivers through the main looper, so it is run until idle before the
        // boxes are read.
        shadowOf(Looper.getMainLooper()).idle();

        int[] ids = {R.id.otpDigit1, R.id.otpDigit2, R.id.otpDigit3, R.id.otpDigit4, R.id.otpDigit5, R.id.otpDigit6};
        for (int i = 0; i < 6; i++) {
            assertEquals(code.substring(i, i + 1), ((EditText) otp.findViewById(ids[i])).getText().toString());
        }
        // No verify click follows, because a full set of boxes from the message logs in by itself.
        assertHomeOnANewTask(next(otp));
        assertEquals(server.account(mobile).getString("id"), session().get("userid"));
    }

    // ---- partner login ----

    private AbLoginActivity partnerLogin() {
        SocialLoginActivity step = loginStep();
        // Partner login is reached from the mobile step's own button.
        click(step, R.id.partner_login);
        Intent intent = next(step);
        assertScreen(AbLoginActivity.class, intent);
        return open(intent);
    }

    private static void leaveMobile(AbLoginActivity login, String mobile) {
        EditText field = login.findViewById(R.id.mobile);
        // Clearing first makes setting the mobile always a change. Moving focus to the password
        // then makes the mobile field lose focus, which triggers its check.
        field.setText("");
        field.requestFocus();
        field.setText(mobile);
        login.findViewById(R.id.password).requestFocus();
    }

    @Test
    public void aPartnerLogsInWithMobileAndPassword() throws Exception {
        String mobile = newMobile();
        registerUser(mobile, "secret1");
        AbLoginActivity login = partnerLogin();
        type(login, R.id.mobile, mobile);
        // A registered mobile with a wrong password gets the error on the password field once the
        // server answers.
        type(login, R.id.password, "wrong1");
        click(login, R.id.login);
        waitUntil(() -> error(login, R.id.password) != null);
        assertEquals(app.getString(R.string.error_incorrect_password), error(login, R.id.password).toString());

        // The server refuses an unregistered mobile on the mobile field. A five-digit one is
        // refused on the screen, with no wait.
        type(login, R.id.mobile, newMobile());
        type(login, R.id.password, "secret1");
        click(login, R.id.login);
        waitUntil(() -> error(login, R.id.mobile) != null);
        assertEquals(app.getString(R.string.error_mobile_register), error(login, R.id.mobile).toString());

        type(login, R.id.mobile, "12345");
        click(login, R.id.login);
        assertEquals(app.getString(R.string.error_invalid_mobile), error(login, R.id.mobile).toString());

        type(login, R.id.mobile, mobile);
        type(login, R.id.password, "secret1");
        click(login, R.id.login);
        assertHomeOnANewTask(next(login));
        assertEquals(server.account(mobile).getString("id"), session().get("userid"));
    }

    @Test
    public void aPartnerMobileThatLosesFocusIsCheckedAndAPendingOneGetsAnOtp() throws Exception {
        String registered = newMobile();
        registerUser(registered, "secret1");
        AbLoginActivity login = partnerLogin();
        leaveMobile(login, registered);
        // Leaving a registered mobile prompts a dialog, and accepting it returns to the login
        // mobile step with the number.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent back = next(login);
        assertScreen(SocialLoginActivity.class, back);
        assertEquals(registered, back.getStringExtra("mobile"));

        String pending = newMobile();
        // A pending sign-up, made through the API client, gets a different dialog. Waiting for a
        // dialog other than the first avoids clicking the old one.
        new api.ApiClient(app).signup(base + "signup", "Ravi", pending, "", "secret1", "", "", "", "4.3.8", "en");
        leaveMobile(login, pending);
        waitUntil(() -> ShadowDialog.getLatestDialog() != dialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting sends the pending account to the sign-up OTP screen with a pwd, and verifying
        // its code activates it and logs in.
        Intent intent = next(login);
        assertScreen(OTPVerificationAfterSignUp.class, intent);
        assertEquals(pending, intent.getStringExtra("mobile"));
        assertFalse(intent.getStringExtra("pwd").isEmpty());

        OTPVerificationAfterSignUp otp = open(intent);
        type(otp, R.id.otp_input, server.lastOtp(pending));
        click(otp, R.id.verify_button);
        assertHomeOnANewTask(next(otp));
        assertTrue(server.account(pending).getBoolean("active"));
    }
}

