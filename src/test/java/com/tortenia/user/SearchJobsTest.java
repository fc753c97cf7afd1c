/*
 * Robolectric tests for the search screen reached from the home screen's search tile. openSearch
 * logs in, taps the tile, follows to DealSearchBrandProduct and waits for rows, so every test
 * starts with the empty-query list loaded. rows() flattens the list adapter into strings, with
 * headers in brackets, which lets tests compare whole lists and find a row to tap by its text.
 * tap() clicks a row and takes the intent it started, while typing, the clear button, the mic
 * result and offline() drive the query.
 */
package com.tortenia.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import common.SearchItem;
import common.SectionHeaderItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** Search, from the home screen's search tile. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest extends ShopScreens {

    /**
     * Both fields are set anew in openSearch before each test; results is the one list that shows
     * both the empty-query rows and typed results.
     */
    DealSearchBrandProduct search;
    ListView results;

    @Before
    public void openSearch() throws Exception {
        loggedInUser();
        HomePageAfterLogin home = home();
        home.findViewById(R.id.home_search).performClick();
        search = follow(home, DealSearchBrandProduct.class).get();
        results = search.findViewById(R.id.listView);
        // Polled because the first rows load asynchronously and the count stays zero until they
        // arrive.
        waitUntil(() -> count(results) > 0);
    }

    /** The rows of the results list: a header's title in brackets, else the item's name. */
    List<String> rows() {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = results.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object row = adapter.getItem(i);
            // Each row must be a SectionHeaderItem or a SearchItem; any other type fails the cast
            // and the test with it.
            rows.add(row instanceof SectionHeaderItem ? "[" + ((SectionHeaderItem) row).title + "]" : ((SearchItem) row).categoryName);
        }
        return rows;
    }

    void type(String text) {
        ((EditText) search.findViewById(R.id.searchInput)).setText(text);
    }

    void waitForRows(String first) {
        // Waiting on the first row, not just a non-zero count, keeps a test from reading the
        // previous query's rows while the new ones load.
        waitUntil(() -> count(results) > 0 && rows().get(0).equals(first));
    }

    Intent tap(String name) {
        // indexOf gives -1 for text not in the list, so callers must pass a row's text exactly as
        // rows() prints it.
        int position = rows().indexOf(name);
        // The position is passed as the row id too.
        results.performItemClick(row(results, position), position, position);
        // getNextStartedActivity removes the intent it returns, so a later call sees only
        // activities started after this tap.
        return shadowOf(search).getNextStartedActivity();
    }

    @Test
    public void anEmptyQueryShowsTrendsAndTypingShowsBrandsProductsAndCategoriesUnderHeadersThatCannotBeTapped() {
        // With an empty query the list holds one header followed by five rows, and the grid beside
        // it holds three items.
        assertEquals(Arrays.asList("[Recent searches]", "BlueLagoon Feeds", "Grower shrimp feed 3 mm", "Health care",
                "Pond probiotic 1 kg", "Coastline Equipment"), rows());
        GridView grid = search.findViewById(R.id.rowItemgrid);
        assertEquals(3, grid.getAdapter().getCount());
        // A trend that is neither a brand nor a product with a deal opens the deals of that id.
        Intent deals = tap("Health care");
        assertEquals(ProductListActivity.class.getName(), deals.getComponent().getClassName());
        assertEquals("20", deals.getStringExtra("pid"));
        // Only brands in the grid react to a tap; these are products.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        // Null means nothing was started after the deals intent that tap() already took.
        assertNull(shadowOf(search).getNextStartedActivity());

        type("feed");
        waitForRows("[Brands]");
        assertEquals(Arrays.asList("[Brands]", "BlueLagoon Feeds", "[Products]", "Grower shrimp feed 3 mm",
                "Starter shrimp feed 1 mm", "Floating fish feed 4 mm", "[Categories]", "Feed", "Shrimp feed", "Fish feed"), rows());
        ListAdapter adapter = results.getAdapter();
        assertFalse(adapter.areAllItemsEnabled());
        for (int i = 0; i < adapter.getCount(); i++) {
            // For every row, isEnabled must be false for a header and true for any other; the row
            // text is the assertion message, so a failure names the row.
            assertEquals(rows().get(i), !(adapter.getItem(i) instanceof SectionHeaderItem), adapter.isEnabled(i));
        }
        // Once a query is typed, the grid and product layouts are hidden and only the list of
        // results stays.
        assertEquals(View.GONE, search.findViewById(R.id.grid_layout).getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.product_layout).getVisibility());
        assertTrue(screenText(search).contains("Brands | BlueLagoon Feeds"));
    }

    @Test
    public void aResultOpensWhereItsTypeLeadsAndIsKeptAsARecentSearchUntilDeleted() {
        type("feed");
        waitForRows("[Brands]");
        Intent brand = tap("BlueLagoon Feeds");
        // A brand row opens ProductBrandListActivity with type "brand" and its id in tid; a
        // category row below opens the same screen with type "Pcategory", so the type extra tells
        // them apart.
        assertEquals(ProductBrandListActivity.class.getName(), brand.getComponent().getClassName());
        assertEquals("1", brand.getStringExtra("tid"));
        assertEquals("brand", brand.getStringExtra("type"));
        assertEquals("1", brand.getStringExtra("dtype"));
        assertEquals("BlueLagoon Feeds", brand.getStringExtra("title"));
        Intent product = tap("Grower shrimp feed 3 mm");
        // A product row opens ProductDetailsActivity with both the product id and its deal id.
        assertEquals(ProductDetailsActivity.class.getName(), product.getComponent().getClassName());
        assertEquals("101", product.getStringExtra("pid"));
        assertEquals("501", product.getStringExtra("deal_id"));
        Intent category = tap("Shrimp feed");
        assertEquals(ProductBrandListActivity.class.getName(), category.getComponent().getClassName());
        assertEquals("11", category.getStringExtra("tid"));
        assertEquals("Pcategory", category.getStringExtra("type"));

        // Clearing the query brings the trends back, with the saved searches in the strip, newest first.
        search.findViewById(R.id.clearButton).performClick();
        RecyclerView strip = search.findViewById(R.id.recycler_view);
        // Three items, because the brand, the product and the category were each tapped once above
        // and each tap is kept.
        waitUntil(() -> strip.getAdapter() != null && strip.getAdapter().getItemCount() == 3);
        assertEquals(View.VISIBLE, search.findViewById(R.id.grid_layout).getVisibility());
        View newest = item(strip, 0);
        assertEquals("Shrimp feed", ((TextView) newest.findViewById(R.id.category)).getText().toString());
        // Index 2 is the oldest entry, the brand tapped first, so its intent carries the brand's
        // tid "1" and a count of "0".
        item(strip, 2).performClick();
        Intent saved = started(search, ProductBrandListActivity.class);
        assertEquals("1", saved.getStringExtra("tid"));
        assertEquals("0", saved.getStringExtra("count"));

        // Tapping the newest entry's item layout deletes it, which leaves the product from the
        // second tap at the top.
        newest.findViewById(R.id.itemLayout).performClick();
        waitUntil(() -> strip.getAdapter().getItemCount() == 2);
        assertEquals("Grower shrimp feed 3 mm", ((TextView) item(strip, 0).findViewById(R.id.category)).getText().toString());
    }

    @Test
    public void voiceSearchHandsTheSpokenTextToTheSearch() {
        search.findViewById(R.id.micInput).performClick();
        IntentForResult recognizer = shadowOf(search).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.intent.getAction());
        // 100 is the request code the screen uses; the results below are fed back on the same
        // intent.
        assertEquals(100, recognizer.requestCode);

        // A cancelled recognizer leaves the query alone.
        shadowOf(search).receiveResult(recognizer.intent, Activity.RESULT_CANCELED, null);
        assertEquals("", ((EditText) search.findViewById(R.id.searchInput)).getText().toString());

        Intent spoken = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("aerator", "a rater")));
        // Only the first of the spoken alternatives becomes the query; "a rater" is ignored.
        shadowOf(search).receiveResult(recognizer.intent, Activity.RESULT_OK, spoken);
        assertEquals("aerator", ((EditText) search.findViewById(R.id.searchInput)).getText().toString());
        // Setting the spoken text runs the search as typing does, so the product and category rows
        // appear.
        waitForRows("[Products]");
        assertEquals(Arrays.asList("[Products]", "Paddle wheel aerator 1 HP", "[Categories]", "Aerators"), rows());
    }

    @Test
    public void aQueryWithoutMatchesShowsTheEmptyLayoutAndOfflineTypingSendsNothing() {
        type("zzz");
        // A query that matches nothing leaves zero rows; the list is then hidden and the empty
        // layout shown in its place.
        waitUntil(() -> count(results) == 0);
        assertEquals(View.GONE, results.getVisibility());
        assertEquals(View.VISIBLE, search.findViewById(R.id.emptyLayout).getVisibility());

        offline();
        // After offline(), typing is expected to raise the no-network toast and leave the list
        // empty with the empty layout still showing.
        type("feed");
        assertEquals(search.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        assertEquals(0, count(results));
        assertEquals(View.VISIBLE, search.findViewById(R.id.emptyLayout).getVisibility());
    }
}
