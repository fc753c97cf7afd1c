/*
 * Drives the smart cart screen the way a user reaches it, from the home screen's tile, and checks
 * both what the screen shows and what the server stores. Each test opens home and taps the tile.
 * It opens the intent that home started, then waits until the first product row exists. The tests
 * read rows through the product list's view holders, and read the server's cart through cart().
 * Taps can open the cart, a deal screen or home, and started(smart) picks up each such intent. The
 * login in user() must come first, because every server call and every cart lookup uses its
 * mobile, userId and token.
 */
package com.tortenia.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;

import androidx.recyclerview.widget.RecyclerView;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import api.ApiClient;
import api.SessionManager;

/** The smart cart, opened from the home screen's tile. */
@RunWith(RobolectricTestRunner.class)
public class SmartCartJobsTest extends ShopJobs {

    @Before
    public void user() throws Exception {
        // Runs before each test, so each test starts with a new user and an empty cart.
        logIn();
    }

    /** The smart cart as the home tile opens it, with the first filter's products loaded. */
    private SmartCartActivity fromHome() {
        HomePageAfterLogin home = open(HomePageAfterLogin.class, new Intent(app, HomePageAfterLogin.class));
        click(home, R.id.home_smart_cart);
        // The smart cart is built with the exact intent home sent, so any extras home adds reach
        // it; open() also closes its flash ad.
        SmartCartActivity smart = open(SmartCartActivity.class, started(home));
        waitForProducts(smart);
        return smart;
    }

    /**
     * Products arrive from the server after the screen opens, so this polls until they are there.
     */
    private static void waitForProducts(SmartCartActivity smart) {
        waitUntil(() -> {
            // RecyclerView creates view holders only during layout, so without this pass
            // product(smart, 0) stays null even after the adapter is set.
            layout(smart);
            return smart.productList.getAdapter() != null && product(smart, 0) != null;
        });
    }

    /**
     * Returns null for a row that has not been laid out.
     */
    private static SmartCartActivity.ProductAdapter.ViewHolder product(SmartCartActivity smart, int i) {
        return (SmartCartActivity.ProductAdapter.ViewHolder) smart.productList.findViewHolderForAdapterPosition(i);
    }

    /** Taps filter i and waits for its products. */
    private static void filter(SmartCartActivity smart, int i) {
        // The tap makes the screen set a new adapter, so waiting for a different instance keeps
        // the wait from passing at once on the old filter's rows.
        RecyclerView.Adapter before = smart.productList.getAdapter();
        ((RecyclerView) smart.findViewById(R.id.filterRecycler)).findViewHolderForAdapterPosition(i).itemView.performClick();
        waitUntil(() -> {
            layout(smart);
            return smart.productList.getAdapter() != before && product(smart, 0) != null;
        });
    }

    @Test
    public void theFiltersShowAndEachShowsItsSuggestedProducts() {
        SmartCartActivity smart = fromHome();
        // Four filters; the first filter suggests four products, and the second suggests three.
        assertEquals(4, ((RecyclerView) smart.findViewById(R.id.filterRecycler)).getAdapter().getItemCount());
        assertEquals(4, smart.productList.getAdapter().getItemCount());
        assertEquals("Sagar Hatcheries", product(smart, 0).brandView.getText().toString());
        assertEquals("₹0.40", product(smart, 0).dealPriceView.getText().toString());

        filter(smart, 1);
        assertEquals(3, smart.productList.getAdapter().getItemCount());
        assertEquals("Grower shrimp feed 3 mm", product(smart, 0).productNameView.getText().toString());
        assertEquals(app.getString(R.string.addtocart), product(smart, 0).addToCartButton.getText().toString());
    }

    @Test
    public void addToCartPutsTheSuggestionInTheCartAndOpensIt() throws Exception {
        SmartCartActivity smart = fromHome();
        // One tap both stores the line on the server (deal 901, quantity 100000, PL 8, salinity 5)
        // and opens the cart; the session's cart count becomes "1".
        product(smart, 0).addToCartButton.performClick();
        assertEquals(CartListActivity.class.getName(), screenOf(started(smart)));
        JSONObject row = cart().getJSONObject(0);
        assertEquals("901", row.getString("deal_id"));
        assertEquals(100000, row.getInt("quantity"));
        assertEquals("8", row.getString("pl_size"));
        assertEquals("5", row.getString("salinity"));
        assertEquals("1", session().get("cart"));

        // Back from the cart, the badge counts the line and the suggestion opens the cart.
        controller.pause();
        controller.resume();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        waitUntil(() -> {
            layout(smart);
            return product(smart, 0) != null
                    && app.getString(R.string.ViewCart).equals(product(smart, 0).addToCartButton.getText().toString());
        });
        assertEquals("1", smart.cartBadge.getText().toString());
        // The second tap only opens the cart, so the server's cart still holds one line.
        product(smart, 0).addToCartButton.performClick();
        assertEquals(CartListActivity.class.getName(), screenOf(started(smart)));
        assertEquals(1, cart().length());
    }

    @Test
    public void aCartOfSeedIsReplacedOnlyAfterTheUserConfirms() throws Exception {
        // A seed line (type "0") already in the cart makes a product suggestion ask before it
        // replaces the cart.
        addToCart("901", "100000", "8", "5", "0", "0");
        SmartCartActivity smart = fromHome();
        filter(smart, 1);
        product(smart, 1).addToCartButton.performClick();
        // Cancel leaves the seed line; a later confirm replaces it with deal 502 at quantity 1.
        button(alert(), DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("901", cart().getJSONObject(0).getString("deal_id"));

        product(smart, 1).addToCartButton.performClick();
        button(alert(), DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(CartListActivity.class.getName(), screenOf(started(smart)));
        assertEquals(1, cart().length());
        assertEquals("502", cart().getJSONObject(0).getString("deal_id"));
        assertEquals(1, cart().getJSONObject(0).getInt("quantity"));
    }

    @Test
    public void aCartReplacedByASeedSuggestionKeepsItsSuggestedSizes() throws Exception {
        // The last seed order sets the suggestion: PL 10, salinity 15.
        ApiClient client = new ApiClient(app);
        // Placing an order of seed 901 with PL 10 and salinity 15 makes those the sizes the seed
        // suggestion carries.
        String address = new JSONObject(client.saveAddress(base + "saveAdd", userId, token, "Test User", "9876543210",
                "Andhra Pradesh", "Kakinada", "Plot 7, Canal Road", "533001")).getString("add_id");
        addToCart("901", "100000", "10", "15", "0", "0");
        assertEquals("success", new JSONObject(client.placeCartOrder(base + "placeOrder", userId, token, "0", address,
                "", "0", "0", "0", "0", "0", "0", "", "0", "1")).getString("status"));
        // A product line (type "1") is in the cart now, so the seed suggestion must ask before it
        // replaces it.
        addToCart("501", "2", "0", "0", "0", "1");
        SmartCartActivity smart = fromHome();
        product(smart, 0).addToCartButton.performClick();
        button(alert(), DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(CartListActivity.class.getName(), screenOf(started(smart)));
        JSONObject row = cart().getJSONObject(0);
        assertEquals("901", row.getString("deal_id"));
        // The line keeps the sizes of the last order (10 and 15), not the 8 and 5 shown in the
        // plain add test.
        assertEquals("10", row.getString("pl_size"));
        assertEquals("15", row.getString("salinity"));
    }

    @Test
    public void aSuggestionOpensItsSeedOrProductDeal() {
        SmartCartActivity smart = fromHome();
        // A seed suggestion sends only its pid; a product suggestion sends its pid and its
        // deal_id.
        product(smart, 1).detailsLayout.performClick();
        Intent seed = started(smart);
        assertEquals(SeedDetailsActivity.class.getName(), screenOf(seed));
        assertEquals("902", seed.getStringExtra("pid"));

        filter(smart, 1);
        product(smart, 0).detailsLayout.performClick();
        Intent product = started(smart);
        assertEquals(ProductDetailsActivity.class.getName(), screenOf(product));
        assertEquals("101", product.getStringExtra("pid"));
        assertEquals("501", product.getStringExtra("deal_id"));
    }

    @Test
    public void theCartIconNeedsANetworkAndAnExpiredSessionGoesHome() {
        SmartCartActivity smart = fromHome();
        // With no active network, the cart icon shows the networkproblem toast, and
        // getNextStartedActivity returns null because nothing started.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        smart.cartLayout.performClick();
        assertEquals(app.getString(R.string.networkproblem), toast());
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        // The session expires while the user is on another screen.
        controller.pause();
        // The session's token is replaced by "expired" while the screen is paused, and resume
        // brings the screen back with that session.
        new SessionManager(app).createLoginSession(userId, "expired", "Test User", "", mobile, "0", "");
        controller.resume();
        // The add attempt sends the user home and finishes the screen, and the server's cart stays
        // empty.
        product(smart, 0).addToCartButton.performClick();
        Intent home = started(smart);
        assertEquals(HomePageAfterLogin.class.getName(), screenOf(home));
        assertTrue(smart.isFinishing());
        assertEquals(0, cart().length());
    }
}
