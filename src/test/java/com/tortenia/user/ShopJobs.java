package com.tortenia.user;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import api.ApiClient;

/** Helpers of the deal, wishlist and smart-cart job tests. */
abstract class ShopJobs extends AppTest {

    /** The logged-in user's mobile and session, made through the server's signup and OTP. */
    protected String mobile;
    protected String userId;
    protected String token;
    /** The lifecycle of the screen opened last. */
    protected ActivityController<? extends Activity> controller;

    protected void logIn() throws Exception {
        mobile = loggedInUser();
        userId = session().get("userid");
        token = session().get("token");
    }

    /**
     * Starts a screen with its caller's intent and closes the flash ad it shows at start. As on a
     * device, the screen's first frame (its action bar menu) comes before the server's replies.
     */
    protected <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity;
        while (shadowOf(app).getNextStartedActivity() != null) {
            // Screens started before this one are left behind.
        }
        synchronized (server) {
            controller = Robolectric.buildActivity(screen, intent).setup();
            activity = screen.cast(controller.get());
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        waitUntil(() -> flashAd() != null);
        flashAd().dismiss();
        return activity;
    }

    /** The flash ad on screen: the one shown dialog that is not an alert. */
    static Dialog flashAd() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && !(d instanceof AlertDialog) && !(d instanceof android.app.AlertDialog)) {
                return d;
            }
        }
        return null;
    }

    /** The alert on screen (androidx or framework), once it shows. */
    static Dialog alert() {
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog() != flashAd());
        return ShadowDialog.getLatestDialog();
    }

    static Button button(Dialog alert, int which) {
        return alert instanceof AlertDialog ? ((AlertDialog) alert).getButton(which)
                : ((android.app.AlertDialog) alert).getButton(which);
    }

    /** Lets the three seconds pass that some buttons wait between two taps, then taps. */
    static void tap(Activity activity, int id) {
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        click(activity, id);
    }

    /** The next screen the activity starts, once it starts one. */
    static Intent started(Activity activity) {
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    static String screenOf(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /** Lays the screen out, as a frame would. */
    static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
    }

    static void layoutDialog(Dialog dialog) {
        View root = dialog.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(680, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, 680, root.getMeasuredHeight());
        ShadowLooper.idleMainLooper();
    }

    /** The page of an image pager that shows item i (the adapters tag each page with its position). */
    static View page(Activity activity, ViewPager pager, int i) {
        pager.setCurrentItem(i);
        layout(activity);
        return pager.findViewWithTag(i);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static void waitForToast(String text) {
        waitUntil(() -> text.equals(toast()));
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    protected JSONObject account() {
        return server.account(mobile);
    }

    protected JSONArray cart() {
        return account().optJSONArray("cart");
    }

    protected JSONArray wishlist() {
        return account().optJSONArray("wishlist");
    }

    /** Puts a deal in the wishlist as the deal screens do (type "1" product, "0" seed). */
    protected void wish(String type, String dealId) {
        new ApiClient(app).fetchItemOfType(base + "addToWishlist", userId, token, type, dealId);
    }

    /** Puts a deal in the cart as the deal screens do. */
    protected void addToCart(String dealId, String quantity, String plSize, String salinity, String date, String type) {
        new ApiClient(app).addDealToCart(base + "addToCart", userId, token, dealId, quantity, plSize, salinity, date, type);
    }
}
