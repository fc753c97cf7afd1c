/*
 * Robolectric tests of the two deal lists: ProductListActivity, reached from a search trend or a
 * flash ad, and ProductDealListActivity, reached from the home tile or a flash ad. The opener
 * helpers build a screen and store its list view in the shared field rows, which names and the
 * tests read afterwards. So a list must be opened before its row names are read. The tests cover
 * sorting by price, loading further pages, quick buy, share, opening a deal, the nearby filter,
 * going offline, and the empty-list view.
 */
package com.tortenia.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.bookings.FlashAdHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The deals of a product or store (ProductListActivity) and discount deals (ProductDealListActivity). */
@RunWith(RobolectricTestRunner.class)
public class DealListJobsTest extends ShopScreens {

    /**
     * Set by each opener, and by the tests that build a screen themselves; names and the waits
     * read whichever list was stored last.
     */
    ListView rows;

    /**
     * Reads one TextView per row by id, because the two lists use different ids for the deal name.
     */
    List<String> names(int nameId) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < count(rows); i++) {
            names.add(((TextView) row(rows, i).findViewById(nameId)).getText().toString());
        }
        return names;
    }

    /** The deals of "Health care", as the search opens that trend. */
    ProductListActivity openHealthCareDeals() {
        // Builds the list from the search's own intent and waits until the three deals have
        // arrived.
        ProductListActivity deals = Robolectric.buildActivity(ProductListActivity.class, healthCareDeals()).setup().get();
        rows = deals.findViewById(R.id.listView);
        waitUntil(() -> count(rows) == 3);
        return deals;
    }

    /** The intent with which the search opens the "Health care" trend's deals. */
    Intent healthCareDeals() {
        // Goes from home to search, waits for the six trends, and taps the fourth one, which opens
        // the Health care deals.
        HomePageAfterLogin home = home();
        home.findViewById(R.id.home_search).performClick();
        DealSearchBrandProduct search = follow(home, DealSearchBrandProduct.class).get();
        ListView trends = search.findViewById(R.id.listView);
        waitUntil(() -> count(trends) == 6);
        trends.performItemClick(row(trends, 3), 3, 3);
        return started(search, ProductListActivity.class);
    }

    ProductDealListActivity openDiscountDeals(Intent intent) {
        ProductDealListActivity deals = Robolectric.buildActivity(ProductDealListActivity.class, intent).setup().get();
        rows = deals.findViewById(R.id.deal_list_view);
        // Waits only for an adapter and not for a row count, because a list may legitimately stay
        // empty.
        waitUntil(() -> rows.getAdapter() != null);
        return deals;
    }

    @Test
    public void theDealsOfAProductSortByPriceAndQuickBuyShareAndOpen() throws Exception {
        String mobile = loggedInUser();
        ProductListActivity deals = openHealthCareDeals();
        assertEquals(Arrays.asList("Pond probiotic 1 kg", "Gut health supplement 500 g", "Mineral mix 10 kg"), names(R.id.prod_name));
        assertTrue(screenText(deals).contains("Health care"));

        View sort = deals.findViewById(R.id.sort);
        TextView sortLabel = deals.findViewById(R.id.sortLabel);
        // The sort label changes at once, but the order changes only after the server replies,
        // hence the wait on the first name.
        sort.performClick();
        assertEquals(deals.getString(R.string.price_low_to_high), sortLabel.getText().toString());
        waitUntil(() -> names(R.id.prod_name).get(0).equals("Gut health supplement 500 g"));
        assertEquals(Arrays.asList("Gut health supplement 500 g", "Pond probiotic 1 kg", "Mineral mix 10 kg"), names(R.id.prod_name));
        // A second tap switches to high-to-low, which reverses the order of the three deals.
        sort.performClick();
        assertEquals(deals.getString(R.string.price_high_to_low), sortLabel.getText().toString());
        waitUntil(() -> names(R.id.prod_name).get(0).equals("Mineral mix 10 kg"));
        assertEquals(Arrays.asList("Mineral mix 10 kg", "Pond probiotic 1 kg", "Gut health supplement 500 g"), names(R.id.prod_name));

        // After that sort, row 1 is the Pond probiotic, whose deal 504 goes into the quick-buy
        // cart.
        row(rows, 1).findViewById(R.id.quickBuy).performClick();
        waitUntil(() -> shadowOf(deals).peekNextStartedActivity() != null);
        started(deals, QuickBuyCartActivity.class);
        JSONArray quick = server.account(mobile).getJSONArray("quick_cart");
        assertEquals("504", quick.getJSONObject(0).getString("deal_id"));

        // Row 2 is the Gut health supplement, so the shared link ends with its deal id 505.
        row(rows, 2).findViewById(R.id.share).performClick();
        waitUntil(() -> shadowOf(deals).peekNextStartedActivity() != null);
        assertTrue(sharedText(deals).endsWith("\n" + base + "d/505"));

        // Row 0 is the Mineral mix, which opens its details with product 108, deal 508 and an
        // empty distance.
        row(rows, 0).performClick();
        Intent details = started(deals, ProductDetailsActivity.class);
        assertEquals("108", details.getStringExtra("pid"));
        assertEquals("508", details.getStringExtra("deal_id"));
        assertEquals("", details.getStringExtra("distance"));
    }

    @Test
    public void theDealsOfAFlashAdsDealSetAndNearbyWithoutALocation() throws Exception {
        loggedInUser();
        HomePageAfterLogin home = home();
        // The multy_feed_deals ad of the catalogue: two shrimp feed deals.
        new FlashAdHandler().handleFlashAd(home, "812", "", "multy_feed_deals", "", "Shrimp feeds", "", "", "11", "", "",
                "", "", "", "", "501,502");
        ProductListActivity deals = follow(home, ProductListActivity.class).get();
        rows = deals.findViewById(R.id.listView);
        waitUntil(() -> count(rows) == 2);
        assertEquals(Arrays.asList("Grower shrimp feed 3 mm", "Starter shrimp feed 1 mm"), names(R.id.prod_name));

        // Without the location permission, the first tap only starts the permission request.
        deals.findViewById(R.id.nearby).performClick();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(deals).getNextStartedActivity().getAction());
        // Granted, but no fused location can be had here (no Play services): the list stays as it was.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // With the permission but no location available, the tap shows a toast and leaves the rows
        // unchanged.
        deals.findViewById(R.id.nearby).performClick();
        assertEquals(deals.getString(R.string.location_turn_on), ShadowToast.getTextOfLatestToast());
        assertEquals(2, count(rows));
    }

    @Test
    public void discountDealsFromHomePageOnAndQuickBuyShareAndOpen() throws Exception {
        String mobile = loggedInUser();
        HomePageAfterLogin home = home();
        home.findViewById(R.id.home_product_deals).performClick();
        ProductDealListActivity deals = openDiscountDeals(started(home, ProductDealListActivity.class));
        // Every deal with a discount: eight, six to a page.
        assertEquals(6, count(rows));
        assertTrue(screenText(deals).contains("BlueLagoon Feeds | Grower shrimp feed 3 mm | ₹1720 | ₹1900 | Save ₹180"));
        scrollToEnd(rows);
        waitUntil(() -> count(rows) == 8);
        assertEquals("Mineral mix 10 kg", names(R.id.pro_title_tv).get(7));

        // The quick-buy row on the eighth deal adds deal 508.
        row(rows, 7).findViewById(R.id.grnt_lnyt).performClick();
        waitUntil(() -> shadowOf(deals).peekNextStartedActivity() != null);
        started(deals, QuickBuyCartActivity.class);
        assertEquals("508", server.account(mobile).getJSONArray("quick_cart").getJSONObject(0).getString("deal_id"));

        row(rows, 3).findViewById(R.id.share).performClick();
        waitUntil(() -> shadowOf(deals).peekNextStartedActivity() != null);
        assertTrue(sharedText(deals).startsWith("Pond probiotic 1 kg from AquaVita Health at Rs 760."));

        row(rows, 3).performClick();
        Intent details = started(deals, ProductDetailsActivity.class);
        assertEquals("104", details.getStringExtra("pid"));
        assertEquals("504", details.getStringExtra("deal_id"));

        // Offline, tapping a row shows the internet toast and opens nothing.
        offline();
        row(rows, 0).performClick();
        assertEquals(deals.getString(R.string.internet_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(deals).getNextStartedActivity());
    }

    @Test
    public void aScrollThatStopsBeforeTheFirstReplyAsksForNoPage() throws Exception {
        loggedInUser();
        Intent product = healthCareDeals();
        // The lists still settle at their first-page sizes, 3 and 6, which shows that the early
        // scroll did not load a second page.
        rows = scrolledBeforeAnyReply(() -> Robolectric.buildActivity(ProductListActivity.class, product).setup().get(),
                R.id.listView).findViewById(R.id.listView);
        waitUntil(() -> count(rows) == 3);

        HomePageAfterLogin home = home();
        home.findViewById(R.id.home_product_deals).performClick();
        Intent discount = started(home, ProductDealListActivity.class);
        rows = scrolledBeforeAnyReply(() -> Robolectric.buildActivity(ProductDealListActivity.class, discount).setup()
                .get(), R.id.deal_list_view).findViewById(R.id.deal_list_view);
        waitUntil(() -> count(rows) == 6);
    }

    @Test
    public void noDealWithTheDiscountShowsCustomerCare() throws Exception {
        loggedInUser();
        HomePageAfterLogin home = home();
        // No deal meets this ad's discount filter, so the list stays empty.
        new FlashAdHandler().handleFlashAd(home, "810", "", "All Product Deals", "", "Half price", "", "", "", "", "",
                "50", ">=", "percent", "", "");
        ProductDealListActivity deals = openDiscountDeals(started(home, ProductDealListActivity.class));
        assertEquals(0, count(rows));
        // An empty list shows the empty view, whose link opens customer care.
        assertEquals(View.VISIBLE, deals.findViewById(R.id.empty_view_lnyt).getVisibility());
        deals.findViewById(R.id.cc_tv).performClick();
        started(deals, CustomerCare.class);
    }
}
