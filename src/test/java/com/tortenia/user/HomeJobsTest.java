/*
 * Exercises the logged-in home screen: where each tile leads and with which extras, the cart badge
 * and the counts returned by notifications and wishlist, the ask-expert dialog, routing of push
 * extras, and the rotating flash ad. The static helpers homeFromStart, flashAd and menu are
 * imported by the other screen tests, so their behaviour is shared across them: home is built from
 * the intent Splash produces, and its flash ad is dismissed before tiles are tapped. Server work
 * finishes asynchronously, so tests wait on visible state with waitUntil, and idle the main looper
 * before reading menus or spinner selections.
 */
package com.tortenia.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import com.tortenia.user.beforelogin.SocialLoginActivity;
import com.tortenia.user.beforelogin.Splash;

import java.util.HashMap;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import api.SessionManager;

/** The logged-in home, its ask-expert dialog, its push routing and its flash ad. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest extends AppTest {

    /** Home as the app's start opens it for a logged-in user: Splash passes the start's extras on. */
    static HomePageAfterLogin homeFromStart(Intent start) {
        // Splash decides where the user goes; the component assertion fails fast if it routes
        // elsewhere, and the intent Splash built, carrying the start's extras, is the one home is
        // built from.
        Splash splash = Robolectric.buildActivity(Splash.class, start).setup().get();
        Intent home = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomePageAfterLogin.class.getName(), home.getComponent().getClassName());
        return Robolectric.buildActivity(HomePageAfterLogin.class, home).setup().get();
    }

    /** Waits for the screen's flash ad in a dialog: the first catalogue ad the user has not closed. */
    public static Dialog flashAd() {
        // Polls until the most recent dialog exists and shows, then returns whichever dialog is
        // latest; a caller that wants a newer ad must have dismissed the earlier one first.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The cart count as the screens that change the cart keep it in the session. */
    void cartCount(String count) {
        // createLoginSession replaces every field, so each is copied from the current session and
        // only the cart count takes the new value.
        HashMap<String, String> u = session();
        new SessionManager(app).createLoginSession(u.get("userid"), u.get("token"), u.get("username"), u.get("email"),
                u.get("mobile"), count, u.get("image"));
    }

    /** The options menu of a screen with the theme's action bar (an AppCompat Toolbar), once it is built. */
    public static Menu menu(Activity activity) {
        // Idling the main looper lets the activity finish inflating its options menu onto the
        // AppCompat toolbar, found by the action_bar id, before the menu is read.
        ShadowLooper.idleMainLooper();
        return ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }

    /**
     * Consumes and returns the next intent the activity started, or null when none is queued.
     */
    static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void everyTileOpensItsScreenWithTheExtrasItReads() throws Exception {
        loggedInUser();
        HomePageAfterLogin home = homeFromStart(new Intent());
        flashAd().dismiss();
        // Each row holds the tile id, the screen class it must start, then name and value pairs of
        // string extras the intent must carry; rows without pairs check only the component.
        Object[][] tiles = {
                {R.id.home_refer_earn, RefferEarnActivity.class, "pid", "home"},
                {R.id.home_promotional_offers, PromotionalOffersList.class},
                {R.id.home_search, DealSearchBrandProduct.class},
                {R.id.home_smart_cart, SmartCartActivity.class},
                {R.id.home_customer_care, CustomerCare.class},
                {R.id.home_contact_seller, ContactSellerFormActivity.class},
                {R.id.home_language, ChooseLanguageActivity.class},
                {R.id.home_profile, ProfileActivity.class},
                {R.id.home_cart, CartListActivity.class},
                {R.id.home_product_deals, ProductDealListActivity.class, "dis_val", "0", "dis_opr", ">", "dis_type", "%"},
                {R.id.home_coupon, CouponDetailsPage.class, "pid", "701"},
                {R.id.home_categories, BrandCategoryActivity.class, "pid", "10", "title", app.getString(R.string.home_categories)},
                {R.id.home_seed_deals, SeedDealListActivity.class, "pid", "1", "title", app.getString(R.string.home_seed_deals)},
                {R.id.home_terms, TermsOfServices.class, "url", base + "terms"},
        };
        for (Object[] tile : tiles) {
            home.findViewById((Integer) tile[0]).performClick();
            Intent opened = next(home);
            assertEquals(((Class<?>) tile[1]).getName(), opened.getComponent().getClassName());
            // Pairs are read two at a time from index 2: for the product deals row, dis_val must
            // be "0", dis_opr ">" and dis_type "%".
            for (int i = 2; i < tile.length; i += 2) {
                // The message names the screen and the extra so that a failing row can be
                // identified.
                assertEquals(tile[1] + " " + tile[i], tile[i + 1], opened.getStringExtra((String) tile[i]));
            }
        }
        // Offers is checked apart from the table because TAB is an int extra; -1 is returned only
        // when the extra is missing, and the tile sends 0.
        home.findViewById(R.id.home_offers).performClick();
        assertEquals(0, next(home).getIntExtra("TAB", -1));
        home.findViewById(R.id.home_bookings).performClick();
        Intent bookings = next(home);
        assertEquals(SeedProductBookingTabActivity.class.getName(), bookings.getComponent().getClassName());
        // bookings_count is a string extra, compared as "0".
        assertEquals("0", bookings.getStringExtra("bookings_count"));

        home.findViewById(R.id.home_notifications).performClick();
        // Notifications and wishlist are started for a result, so they sit on the for-result queue
        // with home's request codes, which home uses to tell the returned results apart.
        assertEquals(HomePageAfterLogin.NOTIFICATION_REQUEST, shadowOf(home).getNextStartedActivityForResult().requestCode);
        home.findViewById(R.id.home_wishlist).performClick();
        assertEquals(HomePageAfterLogin.WISHLIST_REQUEST, shadowOf(home).getNextStartedActivityForResult().requestCode);

        home.findViewById(R.id.home_logout).performClick();
        // Logout both starts the login screen and ends the session.
        assertEquals(SocialLoginActivity.class.getName(), next(home).getComponent().getClassName());
        assertFalse(new SessionManager(app).isLoggedIn());
    }

    @Test
    public void theCartBadgeFollowsTheSessionAndTheResultsOfNotificationsAndWishlist() throws Exception {
        loggedInUser();
        // The count is written before home is built, so the badge shows "3" when the menu is first
        // created.
        cartCount("3");
        HomePageAfterLogin home = homeFromStart(new Intent());
        flashAd().dismiss();
        View cart = MenuItemCompat.getActionView(menu(home).findItem(R.id.cart_icon));
        assertEquals("3", ((TextView) cart.findViewById(R.id.badge_count)).getText().toString());
        cart.performClick();
        assertEquals(CartListActivity.class.getName(), next(home).getComponent().getClassName());

        home.findViewById(R.id.home_wishlist).performClick();
        Intent wishlist = shadowOf(home).getNextStartedActivityForResult().intent;
        // A wishlist result carrying cart "5" changes the badge from 3 to 5; the action view is
        // looked up again before reading it.
        shadowOf(home).receiveResult(wishlist, 5, new Intent().putExtra("cart", "5"));
        TextView badge = MenuItemCompat.getActionView(menu(home).findItem(R.id.cart_icon)).findViewById(R.id.badge_count);
        assertEquals("5", badge.getText().toString());

        // The notifications screen hands the server's unread count back when it is left.
        TextView unread = home.findViewById(R.id.home_notification_count);
        // The unread count starts hidden.
        assertEquals(View.GONE, unread.getVisibility());
        home.findViewById(R.id.home_notifications).performClick();
        Intent toList = shadowOf(home).getNextStartedActivityForResult().intent;
        // The list is built from the exact intent home queued, so its result comes from the real
        // screen rather than a hand-made intent.
        NotificationActivity list = Robolectric.buildActivity(NotificationActivity.class, toList).setup().get();
        flashAd().dismiss();
        list.onBackPressed();
        waitUntil(list::isFinishing);
        // Robolectric does not pass a finished activity's result back to its caller, so the list's
        // result code and intent are handed to home by hand.
        shadowOf(home).receiveResult(toList, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertEquals(View.VISIBLE, unread.getVisibility());
        // Home shows the unread count the list returned, here "3".
        assertEquals("3", unread.getText().toString());

        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    /** Opens the ask-expert dialog from its tile once the server's cities and choices have come. */
    static AlertDialog askExpert(HomePageAfterLogin home) {
        // The wait requires the latest dialog to be a showing AlertDialog, so a showing dialog of
        // any other class does not end it.
        home.findViewById(R.id.home_ask_expert).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void askExpertWantsACityThenAChoiceAndCancelCloses() throws Exception {
        loggedInUser();
        HomePageAfterLogin home = homeFromStart(new Intent());
        flashAd().dismiss();
        AlertDialog dialog = askExpert(home);
        TextView error = dialog.findViewById(R.id.ask_expert_error);

        // Submitting with no city leaves the spinner on its prompt entry showing city_required,
        // while the error line stays INVISIBLE.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Spinner cities = dialog.findViewById(R.id.ask_expert_city_spinner);
        assertEquals(app.getString(R.string.city_required), ((TextView) cities.getSelectedView()).getText().toString());
        assertEquals(View.INVISIBLE, error.getVisibility());

        // Position 2 is chosen and the looper idled so the selection callback runs; submitting
        // with a city but no choice shows the error and keeps the dialog open.
        cities.setSelection(2);
        ShadowLooper.idleMainLooper();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(View.VISIBLE, error.getVisibility());
        assertTrue(dialog.isShowing());

        // Cancel closes the dialog, and the account holds no questions afterwards.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(0, server.account(session().get("mobile")).getJSONArray("questions").length());
    }

    @Test
    public void askExpertSubmitsTheCityAndChoiceToTheServer() throws Exception {
        String mobile = loggedInUser();
        HomePageAfterLogin home = homeFromStart(new Intent());
        flashAd().dismiss();
        AlertDialog dialog = askExpert(home);
        ((Spinner) dialog.findViewById(R.id.ask_expert_city_spinner)).setSelection(2);
        ShadowLooper.idleMainLooper();
        ((RadioGroup) dialog.findViewById(R.id.ask_expert_choices)).getChildAt(1).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The dialog closes once the submit completes, so waiting for it to hide orders the server
        // read after the request.
        waitUntil(() -> !dialog.isShowing());
        JSONArray questions = server.account(mobile).getJSONArray("questions");
        // Exactly one question is stored, so a single submit reached the server once.
        assertEquals(1, questions.length());
        assertEquals("12", questions.getJSONObject(0).getString("time"));
        assertEquals("2", questions.getJSONObject(0).getString("selected_que"));
        assertEquals("0", questions.getJSONObject(0).getString("pid"));
    }

    @Test
    public void aPushOpensTheScreenItNamesWithItsExtras() throws Exception {
        loggedInUser();
        // The push extras pass through Splash to home, which starts the named screen and renames
        // some on the way: did arrives as tid, p_title as title, and type passes unchanged.
        Intent brands = next(homeFromStart(new Intent().putExtra("activity", "com.tortenia.user.ProductBrandListActivity")
                .putExtra("pid", "1").putExtra("did", "1").putExtra("type", "brand").putExtra("p_title", "BlueLagoon")));
        assertEquals(ProductBrandListActivity.class.getName(), brands.getComponent().getClassName());
        assertEquals("1", brands.getStringExtra("tid"));
        assertEquals("brand", brands.getStringExtra("type"));
        assertEquals("BlueLagoon", brands.getStringExtra("title"));

        Intent seeds = next(homeFromStart(new Intent().putExtra("activity", "com.tortenia.user.SeedDealListActivity")
                .putExtra("pid", "1").putExtra("did", "2")));
        // For seed deals, did is passed as dtype_id, and no deal_id is set.
        assertEquals("2", seeds.getStringExtra("dtype_id"));
        assertNull(seeds.getStringExtra("deal_id"));

        // "update" is not a class name; it opens the app's store page with ACTION_VIEW on a market
        // URI.
        Intent update = next(homeFromStart(new Intent().putExtra("activity", "update")));
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertEquals("market://details?id=com.tortenia.user", update.getDataString());

        // An unknown class name or an empty value starts nothing, and home opens without error.
        assertNull(next(homeFromStart(new Intent().putExtra("activity", "com.tortenia.user.NoSuchScreen"))));
        assertNull(next(homeFromStart(new Intent().putExtra("activity", ""))));
    }

    @Test
    public void closingTheFlashAdBringsEachAdInTurnTheBrandAdOpensItsBrandAndTheRoundStartsOver() throws Exception {
        String mobile = loggedInUser();
        // Walks ad ids from 801 upward until the server has no such ad, opening a fresh home each
        // time; every close is recorded in closed_ads, so each home shows the next ad not yet
        // closed.
        for (int id = 801; server.flashAd(String.valueOf(id)) != null; id++) {
            String adId = String.valueOf(id);
            HomePageAfterLogin home = homeFromStart(new Intent());
            Dialog ad = flashAd();
            int close = R.id.close_flash_ad;
            // Ad 804 is the brand ad: its image opens BrandDetailsActivity with pid "2", and the
            // brand page raises the same still-open ad, which is closed there with its cancel
            // button instead of close_flash_ad.
            if (adId.equals("804")) {
                ad.findViewById(R.id.flash_ad_img).performClick();
                Intent brand = next(home);
                assertEquals(BrandDetailsActivity.class.getName(), brand.getComponent().getClassName());
                assertEquals("2", brand.getStringExtra("pid"));
                BrandDetailsActivity page = Robolectric.buildActivity(BrandDetailsActivity.class, brand).setup().get();
                waitUntil(() -> ((TextView) page.findViewById(R.id.brand_name)).getText().toString().equals("AquaVita Health"));
                ad = flashAd(); // the brand page shows the same ad, not closed yet, and closes it
                close = R.id.cancel;
            }
            ad.findViewById(close).performClick();
            // Waits until closed_ads holds the id as a quoted JSON string, such as "801" in
            // quotes, so the next home skips it.
            waitUntil(() -> server.account(mobile).optJSONArray("closed_ads").toString().contains("\"" + adId + "\""));
        }

        // Every ad closed: the first comes again, and its tap opens its seed deal.
        int opened = server.flashAd("801").optInt("opened");
        HomePageAfterLogin home = homeFromStart(new Intent());
        Dialog ad = flashAd();
        ad.findViewById(R.id.flash_ad_img).performClick();
        // Tapping the image dismisses the ad as well as starting SeedDetailsActivity with pid
        // "901" and ownerid "41".
        assertFalse(ad.isShowing());
        Intent seed = next(home);
        assertEquals(SeedDetailsActivity.class.getName(), seed.getComponent().getClassName());
        assertEquals("901", seed.getStringExtra("pid"));
        assertEquals("41", seed.getStringExtra("ownerid"));
        // The server's opened count for ad 801 rises by exactly one after the tap.
        waitUntil(() -> server.flashAd("801").optInt("opened") == opened + 1);
    }

    @Test
    public void withoutANetworkAskExpertSaysSoAndOpensNothing() throws Exception {
        loggedInUser();
        HomePageAfterLogin home = homeFromStart(new Intent());
        flashAd().dismiss();
        // Clearing the active network info makes the connectivity check fail; the tap then only
        // toasts no_internet and shows no AlertDialog.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        home.findViewById(R.id.home_ask_expert).performClick();
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }
}
