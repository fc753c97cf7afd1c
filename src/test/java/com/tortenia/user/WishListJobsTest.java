/*
 * Drives the wishlist as a logged-in user reaches it from the home tile. Each test stores wishlist
 * or cart entries through the ShopJobs helpers, opens the home screen, and follows the tile's
 * started-for-result intent into WishListActivity. It then reads the grid rows. Actions on rows
 * are checked against the screen and against the stored cart, wishlist and session values, waiting
 * where those values change some time after the click. Removing and clearing restart the wishlist
 * activity, so those tests follow the restart intent rather than the current instance.
 */
package com.tortenia.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The wishlist, opened from the home screen's tile. */
@RunWith(RobolectricTestRunner.class)
public class WishListJobsTest extends ShopJobs {

    @Before
    public void user() throws Exception {
        // Runs before each test, so every wishlist and cart call below acts for a logged-in user.
        logIn();
    }

    /** The wishlist as the home tile opens it, for a result. */
    private WishListActivity fromHome() {
        HomePageAfterLogin home = open(HomePageAfterLogin.class, new Intent(app, HomePageAfterLogin.class));
        click(home, R.id.home_wishlist);
        // The tile must start the wishlist for a result with WISHLIST_REQUEST. Building the screen
        // from that exact intent keeps whatever extras the home screen sends.
        ShadowActivity.IntentForResult start = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(HomePageAfterLogin.WISHLIST_REQUEST, start.requestCode);
        WishListActivity wish = open(WishListActivity.class, start.intent);
        // Rows are read through findViewHolderForAdapterPosition, which finds only holders the
        // grid has laid out and bound, so layout runs before any row is touched.
        layout(wish);
        return wish;
    }

    /** Row i of the grid. */
    private static WishListActivity.WishListAdapter.ItemViewHolder item(WishListActivity wish, int i) {
        RecyclerView grid = wish.findViewById(R.id.main_content_rv);
        // Returns null for a row the grid has not bound. The cast assumes every bound row uses
        // ItemViewHolder.
        return (WishListActivity.WishListAdapter.ItemViewHolder) grid.findViewHolderForAdapterPosition(i);
    }

    /** The product deal 501 first, the seed deal 901 second. */
    private WishListActivity twoItems() {
        // The first argument marks the kind of deal: "1" for the product deal and "0" for the seed
        // deal, as the screens each row opens in anItemOpensItsDealScreen show.
        wish("1", "501");
        wish("0", "901");
        return fromHome();
    }

    @Test
    public void theWishlistShowsItsItems() {
        WishListActivity wish = twoItems();
        // The header counts the rows, so two stored items give the localised items label followed
        // by " : 2".
        assertEquals(app.getString(R.string.items) + " : 2", ((TextView) wish.findViewById(R.id.cart_num)).getText().toString());
        assertEquals("Grower shrimp feed 3 mm", item(wish, 0).nameText.getText().toString());
        assertEquals("₹1720", item(wish, 0).priceText.getText().toString());
        // Only the product row is checked for its price and off label. The seed row is checked for
        // its add-to-cart button instead.
        assertEquals(View.VISIBLE, item(wish, 0).offText.getVisibility());
        assertEquals("Vannamei shrimp seed", item(wish, 1).nameText.getText().toString());
        assertEquals(app.getString(R.string.add_to_cart), item(wish, 1).addToCartButton.getText().toString());
    }

    @Test
    public void anItemOpensItsDealScreen() {
        WishListActivity wish = twoItems();
        // The product row's intent carries the product id and the deal id separately, plus flag
        // "1", and asks for CLEAR_TOP. Once opened, the deal screen labels its wishlist button as
        // a view link, since the deal is already wished.
        item(wish, 0).itemView.performClick();
        Intent product = started(wish);
        assertEquals(ProductDetailsActivity.class.getName(), screenOf(product));
        assertEquals("101", product.getStringExtra("pid"));
        assertEquals("501", product.getStringExtra("deal_id"));
        assertEquals("1", product.getStringExtra("flag"));
        assertTrue((product.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        ProductDetailsActivity deal = open(ProductDetailsActivity.class, product);
        assertEquals(app.getString(R.string.view_wishlist_label),
                ((TextView) deal.findViewById(R.id.pd_wishlist)).getText().toString());

        // The seed row opens the seed screen instead, with the deal id as pid and "-1" as
        // position.
        item(wish, 1).itemView.performClick();
        Intent seed = started(wish);
        assertEquals(SeedDetailsActivity.class.getName(), screenOf(seed));
        assertEquals("901", seed.getStringExtra("pid"));
        assertEquals("-1", seed.getStringExtra("position"));
    }

    @Test
    public void addToCartMovesTheItemToTheCartAndAnItemInTheCartOpensTheCart() throws Exception {
        WishListActivity wish = twoItems();
        // The stored values change some time after the click, so each is waited for in turn. The
        // cart gains deal 901, the session's cart value becomes "1", and the deal leaves both the
        // wishlist and the grid.
        item(wish, 1).addToCartButton.performClick();
        waitUntil(() -> cart().length() == 1);
        assertEquals("901", cart().getJSONObject(0).getString("deal_id"));
        assertEquals(100000, cart().getJSONObject(0).getInt("quantity"));
        waitUntil(() -> "1".equals(session().get("cart")));
        assertEquals(1, wishlist().length());
        assertEquals("501", wishlist().getJSONObject(0).getString("deal_id"));
        RecyclerView grid = wish.findViewById(R.id.main_content_rv);
        waitUntil(() -> grid.getAdapter().getItemCount() == 1);
        // android.R.id.home is the action bar's up item; pressing it hands the home screen the
        // cart value as the "cart" extra of the result.
        shadowOf(wish).clickMenuItem(android.R.id.home);
        assertEquals("1", shadowOf(wish).getResultIntent().getStringExtra("cart"));

        // A deal already in the cart, wished again, offers the cart.
        wish("0", "901");
        WishListActivity again = fromHome();
        assertEquals(app.getString(R.string.go_to_cart), item(again, 1).addToCartButton.getText().toString());
        item(again, 1).addToCartButton.performClick();
        assertEquals(CartListActivity.class.getName(), screenOf(started(again)));
        assertEquals(1, cart().length());
    }

    @Test
    public void aCartOfOtherDealsIsReplacedOnlyAfterTheUserConfirms() throws Exception {
        // The cart already holds deal 501, so adding seed deal 901 raises a replace prompt.
        // Declining keeps 501; accepting leaves a cart of 901 alone once the replacement has been
        // stored.
        addToCart("501", "2", "0", "0", "0", "1");
        WishListActivity wish = twoItems();
        item(wish, 1).addToCartButton.performClick();
        button(alert(), DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("501", cart().getJSONObject(0).getString("deal_id"));

        item(wish, 1).addToCartButton.performClick();
        button(alert(), DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "901".equals(cart().optJSONObject(0).optString("deal_id")));
        assertEquals(1, cart().length());
    }

    @Test
    public void removeTakesOneItemOut() throws Exception {
        WishListActivity wish = twoItems();
        // Removing a row restarts the wishlist: it starts a new WishListActivity and finishes
        // itself, and only deal 901 stays stored.
        item(wish, 0).removeButton.performClick();
        assertEquals(WishListActivity.class.getName(), screenOf(started(wish)));
        assertTrue(wish.isFinishing());
        assertEquals(1, wishlist().length());
        assertEquals("901", wishlist().getJSONObject(0).getString("deal_id"));
    }

    @Test
    public void clearAllEmptiesTheWishlistOnlyAfterTheUserConfirms() {
        WishListActivity wish = twoItems();
        // cartIconLayout opens the clear-all prompt. Declining keeps both entries; accepting
        // empties the wishlist and restarts the screen, and the restarted screen shows its empty
        // body with the badge hidden.
        wish.cartIconLayout.performClick();
        button(alert(), DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(2, wishlist().length());

        wish.cartIconLayout.performClick();
        button(alert(), DialogInterface.BUTTON_POSITIVE).performClick();
        Intent again = started(wish);
        assertEquals(0, wishlist().length());
        WishListActivity empty = open(WishListActivity.class, again);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.empty_body).getVisibility());
        assertEquals(View.GONE, empty.cartIconBadge.getVisibility());
    }

    @Test
    public void upReturnsTheCartCountAndTheEmptyListLeadsHome() {
        addToCart("501", "2", "0", "0", "0", "1");
        // The login session is written again directly for this test's user and token before the
        // wishlist opens. With nothing wished, the screen shows its empty body.
        new api.SessionManager(app).createLoginSession(userId, token, "Test User", "", mobile, "1", "");
        WishListActivity wish = fromHome();
        assertEquals(View.VISIBLE, wish.findViewById(R.id.empty_body).getVisibility());
        // Up on an empty list still finishes and returns a result whose "cart" extra is "1".
        shadowOf(wish).clickMenuItem(android.R.id.home);
        assertTrue(wish.isFinishing());
        assertEquals(5, shadowOf(wish).getResultCode());
        assertEquals("1", shadowOf(wish).getResultIntent().getStringExtra("cart"));

        WishListActivity again = fromHome();
        // R.id.home here is the app's own view, not android.R.id.home. On the empty list it leads
        // to the home screen with CLEAR_TOP and finishes the wishlist.
        click(again, R.id.home);
        Intent home = started(again);
        assertEquals(HomePageAfterLogin.class.getName(), screenOf(home));
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(again.isFinishing());
    }
}
