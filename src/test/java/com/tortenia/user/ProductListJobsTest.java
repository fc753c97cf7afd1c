/*
 * Robolectric tests of ProductBrandListActivity. The screen is reached from the category grid,
 * from a category search intent, from a push through the home screen, or from a brand flash ad.
 * open() builds the screen and waits for its first load; titles() reads the row titles in order;
 * choose() drives one of the screen's filter popups. The tests cover listing and row actions, the
 * brand, category, deal-type and sort popups, paging on scroll, the nearby button's permission and
 * location handling, a brand with no deals, and a quick buy after the session token has gone
 * stale. list and rows are set by open(), or directly by the tests that build the screen
 * themselves.
 */
package com.tortenia.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import api.SessionManager;

import app.bookings.FlashAdHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Product lists by brand, category or deal type (ProductBrandListActivity). */
@RunWith(RobolectricTestRunner.class)
public class ProductListJobsTest extends ShopScreens {

    ProductBrandListActivity list;
    ListView rows;

    void open(Intent intent) {
        list = Robolectric.buildActivity(ProductBrandListActivity.class, intent).setup().get();
        rows = list.findViewById(R.id.list_products);
        // Passes only when the adapter is set and the progress bar is hidden, so later checks see
        // the first page.
        waitUntil(() -> rows.getAdapter() != null && list.findViewById(R.id.progressBar).getVisibility() == View.GONE);
    }

    /** The titles the list shows, in order. */
    List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Reads every row through the adapter in order, so the result reflects the sort that is
        // applied.
        for (int i = 0; i < count(rows); i++) {
            titles.add(((TextView) row(rows, i).findViewById(R.id.textTitle)).getText().toString());
        }
        return titles;
    }

    void waitForTitles(String... expected) {
        // Compares the whole ordered list, so an extra, missing or misordered row keeps it
        // waiting.
        waitUntil(() -> titles().equals(Arrays.asList(expected)));
    }

    /** Taps a row of a filter popup, after the tap on its button showed it. */
    void choose(int button, PopupWindow popup, String name) {
        list.findViewById(button).performClick();
        // The tap on the filter's button must show the popup before its rows can be read.
        assertTrue(popup.isShowing());
        ListView items = popup.getContentView().findViewById(R.id.list_PopupItems);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Builds each row's view from the popup's adapter and matches the exact textSortName
            // text; picking a row must close the popup.
            View item = items.getAdapter().getView(i, null, items);
            if (((TextView) item.findViewById(R.id.textSortName)).getText().toString().equals(name)) {
                items.performItemClick(item, i, 0);
                assertFalse(popup.isShowing());
                return;
            }
        }
        throw new AssertionError(name + " is not in the popup");
    }

    /** The brand list as the search opens a category result ("Health care": brands 2 and 4). */
    Intent healthCare() {
        // Category 20 as tid and id, with type Pcategory, dtype 1 and count 0.
        return new Intent().putExtra("tid", "20").putExtra("type", "Pcategory").putExtra("dtype", "1")
                .putExtra("title", "Health care").putExtra("id", "20").putExtra("count", "0");
    }

    @Test
    public void aBrandFromTheCategoryScreenListsItsDealsToQuickBuyShareAndOpen() throws Exception {
        String mobile = loggedInUser();
        HomePageAfterLogin home = home();
        home.findViewById(R.id.home_categories).performClick();
        BrandCategoryActivity categories = follow(home, BrandCategoryActivity.class).get();
        GridView brands = categories.findViewById(R.id.gridview_brands);
        waitUntil(() -> brands.getAdapter() != null);
        // Taps the first brand in the grid, which starts the list screen with that brand's intent.
        brands.getAdapter().getView(0, null, brands).performClick();
        open(started(categories, ProductBrandListActivity.class));

        assertEquals(Arrays.asList("Grower shrimp feed 3 mm 25 kg bag", "Starter shrimp feed 1 mm 25 kg bag"), titles());
        assertEquals("2", ((TextView) list.findViewById(R.id.textTotalCount)).getText().toString());
        assertTrue(screenText(list).contains("BlueLagoon Feeds | Grower shrimp feed 3 mm 25 kg bag | ₹1720 | ₹1900 | Save ₹180"));

        // Quick buy on row 0 puts one entry in the account's quick cart, deal 501 at quantity 2,
        // and opens QuickBuyCartActivity.
        row(rows, 0).findViewById(R.id.layoutQuickbuy).performClick();
        waitUntil(() -> shadowOf(list).peekNextStartedActivity() != null);
        started(list, QuickBuyCartActivity.class);
        JSONArray quick = server.account(mobile).getJSONArray("quick_cart");
        assertEquals(1, quick.length());
        assertEquals("501", quick.getJSONObject(0).getString("deal_id"));
        assertEquals("2", quick.getJSONObject(0).getString("quantity"));

        // On row 1, imageQuickBuy starts a share whose text ends with the deal's link, base +
        // "d/502".
        row(rows, 1).findViewById(R.id.imageQuickBuy).performClick();
        waitUntil(() -> shadowOf(list).peekNextStartedActivity() != null);
        assertEquals("Starter shrimp feed 1 mm from BlueLagoon Feeds at Rs 1980. See it in the app:\n" + base + "d/502",
                sharedText(list));

        row(rows, 1).performClick();
        Intent details = started(list, ProductDetailsActivity.class);
        // Tapping the row opens the product's details with pid 102 and deal 502.
        assertEquals("102", details.getStringExtra("pid"));
        assertEquals("502", details.getStringExtra("deal_id"));
    }

    @Test
    public void theBrandCategoryAndSortPopupsNarrowAndOrderTheList() throws Exception {
        loggedInUser();
        open(healthCare());
        waitUntil(() -> list.findViewById(R.id.brandLayout).getVisibility() == View.VISIBLE);
        // A category list shows the brand and category filters but not the deal-type filter.
        assertEquals(View.VISIBLE, list.findViewById(R.id.categoryLayout).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.dealtypeLayout).getVisibility());
        assertEquals(Arrays.asList("Pond probiotic 1 kg 1 kg pack", "Gut health supplement 500 g 500 g tin",
                "Mineral mix 10 kg 10 kg bag"), titles());

        choose(R.id.sortLayout, list.sortPopup, "Price: high to low");
        // Price high to low puts the mineral mix first.
        waitForTitles("Mineral mix 10 kg 10 kg bag", "Pond probiotic 1 kg 1 kg pack", "Gut health supplement 500 g 500 g tin");
        assertEquals("Price: high to low", ((TextView) list.findViewById(R.id.textSortBy)).getText().toString());

        // The brand popup's title counts one brand less than it lists.
        list.findViewById(R.id.brandLayout).performClick();
        assertEquals(list.getString(R.string.title_popupbrand) + " : 1",
                ((TextView) list.brandPopup.getContentView().findViewById(R.id.textPopupTitle)).getText().toString());
        // Dismissed so that choose() can show the popup again with its own tap.
        list.brandPopup.dismiss();
        choose(R.id.brandLayout, list.brandPopup, "PondPro Minerals");
        waitForTitles("Mineral mix 10 kg 10 kg bag");

        // After the category filter, two rows show; a new sort then reorders them.
        choose(R.id.categoryLayout, list.categoryPopup, "Supplements");
        waitForTitles("Mineral mix 10 kg 10 kg bag", "Gut health supplement 500 g 500 g tin");
        choose(R.id.sortLayout, list.sortPopup, "Price: low to high");
        waitForTitles("Gut health supplement 500 g 500 g tin", "Mineral mix 10 kg 10 kg bag");
    }

    @Test
    public void aScrollThatStopsBeforeTheFirstReplyAsksForNoPage() throws Exception {
        loggedInUser();
        // The scroll happens before the first reply arrives; the list still ends with exactly the
        // three rows of the first load.
        list = scrolledBeforeAnyReply(() -> Robolectric.buildActivity(ProductBrandListActivity.class, healthCare())
                .setup().get(), R.id.list_products);
        rows = list.findViewById(R.id.list_products);
        waitForTitles("Pond probiotic 1 kg 1 kg pack", "Gut health supplement 500 g 500 g tin", "Mineral mix 10 kg 10 kg bag");
    }

    @Test
    public void aListOfEveryDealPagesOnAndFiltersByDealType() throws Exception {
        loggedInUser();
        // A push that names the brand list with no brand or type, through the home screen.
        HomePageAfterLogin home = Robolectric.buildActivity(HomePageAfterLogin.class, new Intent()
                .putExtra("activity", "com.tortenia.user.ProductBrandListActivity").putExtra("pid", "")
                .putExtra("did", "").putExtra("type", "").putExtra("p_title", "All deals")).setup().get();
        open(started(home, ProductBrandListActivity.class));
        // The first page shows 6 rows, while the total count reads 9; scrolling to the end loads
        // the other 3.
        assertEquals(6, count(rows));
        assertEquals("9", ((TextView) list.findViewById(R.id.textTotalCount)).getText().toString());
        // A list of every deal shows only the deal-type filter.
        waitUntil(() -> list.findViewById(R.id.dealtypeLayout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.findViewById(R.id.categoryLayout).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.brandLayout).getVisibility());

        scrollToEnd(rows);
        waitUntil(() -> count(rows) == 9);
        assertEquals("pH test kit 1 kit", titles().get(8));

        choose(R.id.dealtypeLayout, list.dealTypePopup, "CAA approved");
        waitForTitles("Pond probiotic 1 kg 1 kg pack");
    }

    @Test
    public void nearbyAsksForTheLocationPermissionAndWithoutALocationKeepsTheList() throws Exception {
        loggedInUser();
        open(healthCare());
        list.findViewById(R.id.nearbyLayout).performClick();
        // Without the permission, the first tap starts Android's permission request.
        Intent ask = shadowOf(list).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", ask.getAction());

        // Granted, but no fused location can be had here (no Play services): the list stays as it was.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        list.findViewById(R.id.nearbyLayout).performClick();
        assertEquals(list.getString(R.string.no_location_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, list.findViewById(R.id.gpsOnIcon).getVisibility());
        // After the no-location toast, the three rows are still there.
        assertEquals(3, count(rows));

        // With GPS off it asks Play services to check the location settings, showing its progress.
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With GPS switched off, the same tap shows the progress bar instead.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        list.findViewById(R.id.nearbyLayout).performClick();
        assertEquals(View.VISIBLE, list.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void aBrandWithNoDealsOffersCustomerCareAndRecordsALead() throws Exception {
        loggedInUser();
        HomePageAfterLogin home = home();
        // A brand flash ad for a brand that has no deals.
        new FlashAdHandler().handleFlashAd(home, "803", "", "brand", "", "Closed brand", "", "", "", "", "9", "", "", "",
                "1", "");
        open(started(home, ProductBrandListActivity.class));
        // With no deals, the list is hidden and the customer care block shows instead.
        assertEquals(View.GONE, rows.getVisibility());
        assertEquals(View.VISIBLE, list.findViewById(R.id.layoutCustomerCare).getVisibility());

        list.findViewById(R.id.textCustomerCare).performClick();
        started(list, CustomerCare.class);
        String userId = session().get("userid");
        // The lead is recorded asynchronously, so the test waits for it.
        waitUntil(() -> leads("user", userId).length() == 1);
        assertEquals("9", leads("user", userId).optJSONObject(0).optString("lead_type"));
    }

    @Test
    public void aQuickBuyWithASessionTheServerNoLongerKnowsGoesHome() throws Exception {
        loggedInUser();
        ActivityController<ProductBrandListActivity> screen =
                Robolectric.buildActivity(ProductBrandListActivity.class, healthCare()).setup();
        list = screen.get();
        rows = list.findViewById(R.id.list_products);
        waitUntil(() -> count(rows) == 3);
        // The session now holds a token the server does not know; the screen reads it on resume.
        HashMap<String, String> user = session();
        // Keeps the user's details but replaces the token with "expired".
        new SessionManager(app).createLoginSession(user.get("userid"), "expired", user.get("username"),
                user.get("email"), user.get("mobile"), "0", "");
        // Pausing and resuming makes the screen read the changed session.
        screen.pause().resume();

        row(rows, 0).findViewById(R.id.layoutQuickbuy).performClick();
        waitUntil(list::isFinishing);
        Intent homeAgain = started(list, HomePageAfterLogin.class);
        // Home is started with FLAG_ACTIVITY_CLEAR_TOP set, and no other screen is started after
        // it.
        assertTrue((homeAgain.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals("Your session has expired. Please log in again.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(list).getNextStartedActivity());
    }
}
