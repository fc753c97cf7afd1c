package com.tortenia.user;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.squareup.picasso.PicassoProvider;

import java.util.HashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import api.ApiClient;
import api.SessionManager;
import standin.StandInServer;
import standin.razorpay.RazorpayOrders;

/**
 * The host's part for the app's tests and the start: the stand-in server, which is also Razorpay's order host for
 * the payment library, and the providers Robolectric does not create.
 */
public abstract class AppTest {

    private static final AtomicInteger MOBILES = new AtomicInteger((int) (System.nanoTime() % 1000) * 1000);
    protected static StandInServer server;
    protected Application app;
    protected String base;

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        base = app.getString(R.string.base_url);
        server = StandInServer.start(base);
        RazorpayOrders.pointAt(base);
        Robolectric.setupContentProvider(PicassoProvider.class);
        if (FirebaseApp.getApps(app).isEmpty()) {
            FirebaseApp.initializeApp(app, new FirebaseOptions.Builder().setApplicationId("1:1:android:1")
                    .setProjectId("standin").setApiKey("standin").build());
        }
    }

    /**
     * Lets the screens' server calls finish and deliver their replies within the test. A reply that a
     * background thread posts after the test would run in the next test's start, before its host is up.
     */
    @After
    public void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                && ShadowLooper.shadowMainLooper().isIdle());
    }

    /** Runs the main looper until the condition holds, while AsyncTasks work on their own threads. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The screen's title and the texts it shows. */
    public static String screenText(Activity activity) {
        StringBuilder out = new StringBuilder(String.valueOf(activity.getTitle()));
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (!view.isShown() || view.getAlpha() == 0f || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    public static String newMobile() {
        return "8" + String.format("%09d", MOBILES.incrementAndGet() % 1000000000);
    }

    /** English chosen, as ChooseLanguageActivity stores it. */
    protected void chooseEnglish() {
        app.getSharedPreferences("languages", Context.MODE_PRIVATE).edit().putBoolean("lang_flag", true)
                .putString("lang_type", "en").putString("lang_txt", "English").commit();
    }

    /** Signs a new user up and verifies the OTP through the server's own endpoints; returns the account's reply. */
    protected JSONObject registerUser(String mobile, String password) throws Exception {
        ApiClient client = new ApiClient(app);
        client.signup(base + "signup", "Test User", mobile, mobile + "@example.com", password, "", "", "", "4.3.8", "en");
        String reply = client.verifyOtp(base + "verifyOtp", server.lastOtp(mobile), mobile);
        return new JSONObject(reply).getJSONArray("result").getJSONObject(0);
    }

    /** A new user, registered and logged in as LoginActivity leaves the session; returns its mobile. */
    protected String loggedInUser() throws Exception {
        chooseEnglish();
        String mobile = newMobile();
        JSONObject user = registerUser(mobile, "secret1");
        new SessionManager(app).createLoginSession(user.getString("id"), user.getString("token"), user.getString("name"),
                user.getString("email"), mobile, "0", "");
        return mobile;
    }

    protected HashMap<String, String> session() {
        return new SessionManager(app).getUserDetails();
    }
}
