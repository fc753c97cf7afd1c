/*
 * Robolectric tests that drive the categories-and-brands screen and a brand's page through real
 * taps, waiting on each asynchronous load before checking adapters, visibilities, toasts and the
 * extras of the intents that were started. openCategories logs a user in and reaches the
 * categories screen from the home page's tile, returning only once the brand grid has an adapter.
 * openBrand reaches a brand's page the way a brand_details flash ad does, and returns once the
 * page header is visible. openBrand does not log anyone in, so each test that uses it calls
 * loggedInUser first.
 */
package com.tortenia.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.bookings.FlashAdHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The categories-and-brands screen and a brand's page. */
@RunWith(RobolectricTestRunner.class)
public class BrandJobsTest extends ShopScreens {

    BrandCategoryActivity openCategories() throws Exception {
        loggedInUser();
        HomePageAfterLogin home = home();
        home.findViewById(R.id.home_categories).performClick();
        BrandCategoryActivity screen = follow(home, BrandCategoryActivity.class).get();
        GridView brands = screen.findViewById(R.id.gridview_brands);
        // The brands load asynchronously, so tests that tap a grid cell right after this would
        // otherwise find no adapter.
        waitUntil(() -> brands.getAdapter() != null);
        return screen;
    }

    /** A brand's page as the flash ad of type brand_details opens it (FlashAdHandler, "id" = the brand). */
    BrandDetailsActivity openBrand(String brandId) {
        HomePageAfterLogin home = home();
        new FlashAdHandler().handleFlashAd(home, "804", "", "brand_details", brandId, "AquaVita Health", "", "", "", "",
                "", "", "", "", "", "");
        BrandDetailsActivity brand = follow(home, BrandDetailsActivity.class).get();
        // The header turns visible only when the brand's details have arrived, so every text read
        // after this sees loaded data.
        waitUntil(() -> brand.findViewById(R.id.header).getVisibility() == View.VISIBLE);
        return brand;
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void aCategoryScreenListsItsCategoriesOnceFiltersBrandsByATappedCategoryAndOpensABrandList() throws Exception {
        BrandCategoryActivity screen = openCategories();
        RecyclerView categories = screen.findViewById(R.id.CategoriesList);
        GridView brands = screen.findViewById(R.id.gridview_brands);
        View viewAll = screen.findViewById(R.id.view_all_button);
        // The seeded catalogue has two categories and two brands; the screen text joins every text
        // view with " | ", so the header, both category names and the brand counters must appear
        // in this order.
        assertEquals(2, categories.getAdapter().getItemCount());
        String shown = screenText(screen);
        assertTrue(shown, shown.contains("Categories | Shrimp feed | Fish feed | Brands : 2 | Total deals : 3 | BlueLagoon Feeds"));
        assertEquals(2, brands.getAdapter().getCount());

        // A tap on a category loads its fewer brands and offers "view all"; a brand then opens with the category.
        waitUntil(() -> categories.getChildCount() == 2);
        categories.getChildAt(0).performClick();
        waitUntil(() -> viewAll.getVisibility() == View.VISIBLE);
        // Filtering by the first category ("Shrimp feed") leaves one of the two brands in the
        // grid.
        assertEquals(1, brands.getAdapter().getCount());
        brands.getAdapter().getView(0, null, brands).performClick();
        Intent brand = started(screen, ProductBrandListActivity.class);
        // A brand opened under a category carries that category's id "11" as cat_id and the
        // brand's own id "1" as tid, with dtype "10".
        assertEquals("11", brand.getStringExtra("cat_id"));
        assertEquals("1", brand.getStringExtra("tid"));
        assertEquals("brand", brand.getStringExtra("type"));
        assertEquals("10", brand.getStringExtra("dtype"));
        assertEquals("BlueLagoon Feeds", brand.getStringExtra("title"));
        viewAll.performClick();
        Intent all = started(screen, ProductBrandListActivity.class);
        // "View all" opens the category itself: its id "11" moves into tid and the type becomes
        // p_sub_category.
        assertEquals("11", all.getStringExtra("tid"));
        assertEquals("p_sub_category", all.getStringExtra("type"));
        assertEquals("Shrimp feed", all.getStringExtra("title"));

        // The same category tapped again resets the filter: every brand, without a category.
        categories.getChildAt(0).performClick();
        // The reload is asynchronous, so the test waits for all three signs: "view all" hidden,
        // the loading view gone and both brands back.
        waitUntil(() -> viewAll.getVisibility() == View.GONE);
        waitUntil(() -> screen.findViewById(R.id.loading_View).getVisibility() == View.GONE);
        waitUntil(() -> brands.getAdapter().getCount() == 2);
        brands.getAdapter().getView(0, null, brands).performClick();
        Intent reset = started(screen, ProductBrandListActivity.class);
        assertEquals("1", reset.getStringExtra("tid"));
        // After the reset the brand intent has no cat_id extra at all, not an empty one.
        assertNull(reset.getStringExtra("cat_id"));
    }

    @Test
    public void offlineABrandTapOnlyTellsSo() throws Exception {
        BrandCategoryActivity screen = openCategories();
        GridView brands = screen.findViewById(R.id.gridview_brands);
        // The grid is already loaded, so only the tap's own network check fails; it shows the
        // error toast and starts nothing.
        offline();
        brands.getAdapter().getView(0, null, brands).performClick();
        assertEquals(screen.getString(R.string.ic_error_output), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void aBrandPageShowsItsDetailsAndProductsAndALikeMovesTheCountAndTheLikedByList() throws Exception {
        loggedInUser();
        BrandDetailsActivity brand = openBrand("2");
        assertEquals("AquaVita Health", text(brand.findViewById(R.id.brand_name)));
        // Zero likes uses the plural label R.string.likes, while one like (checked below) uses the
        // singular R.string.like.
        assertEquals("0 " + brand.getString(R.string.likes), text(brand.findViewById(R.id.likes)));
        assertEquals(View.GONE, brand.findViewById(R.id.like_users_container).getVisibility());
        String shown = screenText(brand);
        assertTrue(shown, shown.contains("Probiotics |  : 1 | Supplements |  : 1 | Total products : 2"));
        RecyclerView products = brand.findViewById(R.id.product_list_recycler);
        assertEquals(2, products.getAdapter().getItemCount());

        brand.findViewById(R.id.like_container).performClick();
        RecyclerView likers = brand.findViewById(R.id.like_user_recycler);
        // The likers list gets its adapter only after the like is sent, and holds one row: the
        // current user.
        waitUntil(() -> likers.getAdapter() != null && likers.getAdapter().getItemCount() == 1);
        assertEquals("1 " + brand.getString(R.string.like), text(brand.findViewById(R.id.likes)));
        assertEquals(View.VISIBLE, brand.findViewById(R.id.like_users_container).getVisibility());
        assertEquals(brand.getString(R.string.say) + " 1 " + brand.getString(R.string.likes_this_brand),
                text(brand.findViewById(R.id.brand_likes_header)));

        // The like is the user's: the page opened again shows it, and a tap takes it back.
        BrandDetailsActivity again = openBrand("2");
        assertEquals("1 " + again.getString(R.string.like), text(again.findViewById(R.id.likes)));
        again.findViewById(R.id.like_container).performClick();
        // Taking the like back hides the likers panel and returns the count to "0" with the plural
        // label.
        waitUntil(() -> again.findViewById(R.id.like_users_container).getVisibility() == View.GONE);
        assertEquals("0 " + again.getString(R.string.likes), text(again.findViewById(R.id.likes)));
    }

    @Test
    public void aBrandPageSharesTheBrandAndOpensItsProductsAndItsList() throws Exception {
        loggedInUser();
        BrandDetailsActivity brand = openBrand("2");
        brand.findViewById(R.id.share).performClick();
        assertTrue(sharedText(brand).startsWith("See the deals of AquaVita Health: "));

        RecyclerView products = brand.findViewById(R.id.product_list_recycler);
        item(products, 0).performClick();
        Intent product = started(brand, ProductDetailsActivity.class);
        assertEquals("104", product.getStringExtra("pid"));
        // The first product row opens product 104 with its deal 504.
        assertEquals("504", product.getStringExtra("deal_id"));

        brand.findViewById(R.id.shop).performClick();
        Intent list = started(brand, ProductBrandListActivity.class);
        assertEquals("2", list.getStringExtra("tid"));
        assertEquals("brand", list.getStringExtra("type"));
        // Opened from the brand page, the brand list gets dtype "1", unlike the "10" sent from the
        // categories screen.
        assertEquals("1", list.getStringExtra("dtype"));
        assertEquals("AquaVita Health", list.getStringExtra("title"));

        offline();
        item(products, 1).performClick();
        // Product taps use a different offline message (make_sure_online) than brand taps on the
        // categories screen.
        assertEquals(brand.getString(R.string.make_sure_online), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(brand).getNextStartedActivity());
    }

    @Test
    public void anUnknownBrandShowsOnlyItsProductCountAndHasNothingToShare() throws Exception {
        loggedInUser();
        BrandDetailsActivity brand = openBrand("99");
        // For brand 99 the count reads zero, the name stays empty and the share tap starts no
        // activity.
        assertEquals(brand.getString(R.string.total_products) + " : 0", text(brand.findViewById(R.id.product_count)));
        assertEquals("", text(brand.findViewById(R.id.brand_name)));
        brand.findViewById(R.id.share).performClick();
        assertNull(shadowOf(brand).getNextStartedActivity());
    }
}
