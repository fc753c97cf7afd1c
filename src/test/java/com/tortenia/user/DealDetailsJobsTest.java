/*
 * Robolectric tests of the product deal screen, opened with "pid", "deal_id" and an empty
 * "distance" as the product lists pass them. After loading, its buttons change the user's cart,
 * quick-buy cart, wishlist and expert questions held by the test server. A JUnit Before method
 * logs in first, so each test starts with a valid session. Each deal sets a quantity range, and
 * the tests check how it is kept. Further tests cover the image pager, the share text, a lost
 * network connection, an unknown deal and an expired session.
 */
package com.tortenia.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import api.SessionManager;

/** A product deal, its ask-expert dialog, and the full-screen images. */
@RunWith(RobolectricTestRunner.class)
public class DealDetailsJobsTest extends ShopJobs {

    /**
     * Runs before each test, so every deal screen opens for a logged-in user.
     */
    @Before
    public void user() throws Exception {
        logIn();
    }

    /** The deal as the product lists open it: "pid" and "deal_id" (ProductList adds "distance"). */
    private ProductDetailsActivity product(String pid, String dealId) {
        // The empty "distance" copies what ProductList passes; the other openers send only the two
        // ids.
        Intent intent = new Intent(app, ProductDetailsActivity.class).putExtra("pid", pid).putExtra("deal_id", dealId)
                .putExtra("distance", "");
        return open(ProductDetailsActivity.class, intent);
    }

    @Test
    public void theDealComesFromTheServer() {
        ProductDetailsActivity deal = product("101", "501");
        assertEquals("Grower shrimp feed 3 mm", text(deal, R.id.pd_title));
        assertEquals("Krishna Aqua Traders", text(deal, R.id.pd_store));
        assertEquals("₹1720", text(deal, R.id.pd_deal_price));
        assertEquals("MRP ₹1900", text(deal, R.id.pd_mrp));
        // The saving is the MRP minus the deal price, 1900 − 1720 = 180, shown with two decimals
        // while both prices have none.
        assertEquals("Save ₹180.00", text(deal, R.id.pd_discount));
        assertEquals("2", text(deal, R.id.pd_quantity));
        // The deal has two images, one per pager page.
        assertEquals(2, ((ViewPager) deal.findViewById(R.id.pd_image_pager)).getAdapter().getCount());
    }

    @Test
    public void aTapOnAnImageOpensTheFullScreenImagesAtThatPosition() {
        ProductDetailsActivity deal = product("101", "501");
        // Tapping the image on pager page 1 passes that index on as the string "1".
        page(deal, deal.findViewById(R.id.pd_image_pager), 1).performClick();
        Intent images = started(deal);
        assertEquals(DisplayImagesActivity.class.getName(), screenOf(images));
        assertEquals("501", images.getStringExtra("dealid"));
        assertEquals("101", images.getStringExtra("pid"));
        assertEquals("1", images.getStringExtra("position"));

        // The full-screen screen is built from the very intent the tap produced. It loads its
        // images itself, then starts on the tapped page.
        DisplayImagesActivity full = Robolectric.buildActivity(DisplayImagesActivity.class, images).setup().get();
        ViewPager fullPager = full.findViewById(R.id.translatedviewpager);
        waitUntil(() -> fullPager.getAdapter() != null);
        assertEquals(2, fullPager.getAdapter().getCount());
        assertEquals(1, fullPager.getCurrentItem());
    }

    @Test
    public void addToCartPutsTheMinimumQuantityInTheCartAndOpensIt() throws Exception {
        ProductDetailsActivity deal = product("101", "501");
        // The quantity starts at 2, and one plus makes it 3, which is the quantity the cart row
        // must hold.
        click(deal, R.id.pd_plus);
        click(deal, R.id.pd_add_to_cart);
        assertEquals(CartListActivity.class.getName(), screenOf(started(deal)));
        JSONObject row = cart().getJSONObject(0);
        assertEquals("501", row.getString("deal_id"));
        assertEquals(3, row.getInt("quantity"));
        // The session keeps the cart's item count, which is now one.
        assertEquals("1", session().get("cart"));
        assertEquals(app.getString(R.string.go_to_cart), text(deal, R.id.pd_add_to_cart));

        // In the cart already: the button only opens the cart.
        click(deal, R.id.pd_add_to_cart);
        // Once the deal is in the cart, the tap only opens the cart again, so no second row is
        // added.
        assertEquals(CartListActivity.class.getName(), screenOf(started(deal)));
        assertEquals(1, cart().length());
    }

    @Test
    public void aCartOfSeedIsReplacedOnlyAfterTheUserConfirms() throws Exception {
        // Puts deal 901 in the cart first, so adding deal 502 needs the user's confirmation.
        addToCart("901", "100000", "8", "5", "0", "0");
        ProductDetailsActivity deal = product("102", "502");
        click(deal, R.id.pd_add_to_cart);
        // Declining leaves the earlier cart as it was.
        button(alert(), DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("901", cart().getJSONObject(0).getString("deal_id"));

        click(deal, R.id.pd_add_to_cart);
        // Accepting replaces the whole cart with the new deal, so it still holds exactly one row.
        button(alert(), DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(CartListActivity.class.getName(), screenOf(started(deal)));
        assertEquals(1, cart().length());
        assertEquals("502", cart().getJSONObject(0).getString("deal_id"));
    }

    @Test
    public void quickBuyPutsTheChosenQuantityInTheQuickBuyCartAndOpensIt() throws Exception {
        ProductDetailsActivity deal = product("101", "501");
        click(deal, R.id.pd_plus);
        click(deal, R.id.pd_plus);
        // Starting from 2, three taps on plus give 5.
        click(deal, R.id.pd_plus);
        assertEquals("5", text(deal, R.id.pd_quantity));
        click(deal, R.id.pd_quick_buy);
        assertEquals(QuickBuyCartActivity.class.getName(), screenOf(started(deal)));
        JSONObject row = account().getJSONArray("quick_cart").getJSONObject(0);
        assertEquals("501", row.getString("deal_id"));
        assertEquals(5, row.getInt("quantity"));
        // Quick buy fills a separate list on the account and leaves the normal cart empty.
        assertEquals(0, cart().length());
    }

    @Test
    public void theWishlistButtonAddsTheDealThenOpensTheWishlist() throws Exception {
        ProductDetailsActivity deal = product("101", "501");
        assertEquals(app.getString(R.string.add_to_wishlist_label), text(deal, R.id.pd_wishlist));
        click(deal, R.id.pd_wishlist);
        // The wishlist add is asynchronous, and the button label changes only after the server has
        // answered.
        waitUntil(() -> text(deal, R.id.pd_wishlist).equals(app.getString(R.string.view_wishlist_label)));
        assertEquals("501", wishlist().getJSONObject(0).getString("deal_id"));

        // Once the deal is on the wishlist, the same button opens it and adds no duplicate.
        click(deal, R.id.pd_wishlist);
        assertEquals(WishListActivity.class.getName(), screenOf(started(deal)));
        assertEquals(1, wishlist().length());
    }

    @Test
    public void anAddToCartAfterAWishlistAddSendsTheChosenQuantity() throws Exception {
        ProductDetailsActivity deal = product("101", "501");
        click(deal, R.id.pd_plus);
        click(deal, R.id.pd_plus);
        click(deal, R.id.pd_wishlist);
        waitUntil(() -> text(deal, R.id.pd_wishlist).equals(app.getString(R.string.view_wishlist_label)));
        // Starting from 2, two taps on plus give 4, and the wishlist add leaves the chosen
        // quantity unchanged.
        assertEquals("4", text(deal, R.id.pd_quantity));
        click(deal, R.id.pd_add_to_cart);
        assertEquals(CartListActivity.class.getName(), screenOf(started(deal)));
        assertEquals(4, cart().getJSONObject(0).getInt("quantity"));
    }

    @Test
    public void shareSendsTheServersMessageAndShortLink() {
        ProductDetailsActivity deal = product("101", "501");
        click(deal, R.id.pd_share);
        Intent chooser = started(deal);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent, and its text starts with the deal title and the
        // brand.
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Grower shrimp feed 3 mm from BlueLagoon Feeds"));
        // The text ends with a short link made of the server base and the deal id, not the product
        // id.
        assertTrue(text, text.endsWith("\n" + base + "d/501"));
    }

    @Test
    public void theQuantityStaysWithinTheDealsLimits() {
        ProductDetailsActivity deal = product("102", "502");
        // Deal 502 starts at its minimum of 1, so minus keeps 1 and shows the minimum toast.
        click(deal, R.id.pd_minus);
        assertEquals("1", text(deal, R.id.pd_quantity));
        assertEquals(app.getString(R.string.product_details_minimum, "1"), toast());
        ((TextView) deal.findViewById(R.id.pd_quantity)).setText("49");
        // Typing 49 and tapping plus reaches the maximum of 50. A further plus stays at 50 and
        // shows the maximum toast.
        click(deal, R.id.pd_plus);
        assertEquals("50", text(deal, R.id.pd_quantity));
        click(deal, R.id.pd_plus);
        assertEquals("50", text(deal, R.id.pd_quantity));
        assertEquals(app.getString(R.string.product_details_maximum, "50"), toast());
    }

    @Test
    public void withoutANetworkNothingIsSent() {
        ProductDetailsActivity deal = product("101", "501");
        // With no active network, neither add to cart nor quick buy sends anything or opens a
        // screen.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(deal, R.id.pd_add_to_cart);
        assertEquals(app.getString(R.string.networkproblem), toast());
        click(deal, R.id.pd_quick_buy);
        assertEquals(0, cart().length());
        assertEquals(0, account().optJSONArray("quick_cart").length());
        assertEquals(null, shadowOf(deal).getNextStartedActivity());
    }

    @Test
    public void anExpiredSessionGoesHomeAndAnUnknownDealSaysSo() throws Exception {
        // Deal 999 is unknown to the server, which answers with the login-failure message. The
        // details layout then stays hidden.
        ProductDetailsActivity gone = product("999", "999");
        assertEquals(app.getString(R.string.loginfailure), toast());
        assertEquals(View.GONE, gone.findViewById(R.id.pd_details_layout).getVisibility());

        ProductDetailsActivity deal = product("101", "501");
        HashMap<String, String> user = session();
        // Rewrites the session with a token the server refuses, then rebuilds the screen from the
        // same intent.
        new SessionManager(app).createLoginSession(userId, "expired", user.get("username"), user.get("email"), mobile, "0", "");
        deal = Robolectric.buildActivity(ProductDetailsActivity.class, deal.getIntent()).setup().get();
        // The refused add sends the user to the home screen and closes this screen, and the cart
        // stays empty.
        click(deal, R.id.pd_add_to_cart);
        Intent home = started(deal);
        assertEquals(HomePageAfterLogin.class.getName(), screenOf(home));
        assertTrue(deal.isFinishing());
        assertEquals(0, cart().length());
    }

    /** The ask-expert dialog of a deal, loaded from the server and laid out. */
    private AlertDialog askExpert(ProductDetailsActivity deal) {
        click(deal, R.id.pd_ask_expert);
        AlertDialog dialog = (AlertDialog) alert();
        // Lays out the dialog, so that its views, including the spinner's selected view, reflect
        // the current state.
        layoutDialog(dialog);
        return dialog;
    }

    @Test
    public void askAnExpertChecksTheQueryAndTheOptionThenSubmits() throws Exception {
        ProductDetailsActivity deal = product("101", "501");
        AlertDialog dialog = askExpert(deal);
        Spinner queries = dialog.findViewById(R.id.ask_expert_query_spinner);
        TextView error = dialog.findViewById(R.id.ask_expert_error);
        // The spinner holds four entries.
        assertEquals(4, queries.getCount());

        // Submitting with no query chosen writes the error into the spinner's own view. The option
        // error label stays invisible.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(app.getString(R.string.spinner_error_message), ((TextView) queries.getSelectedView()).getText().toString());
        assertEquals(View.INVISIBLE, error.getVisibility());

        // Selecting a query and laying out again clears the spinner's error, so the next submit
        // fails on the missing option and the dialog stays open.
        queries.setSelection(2);
        layoutDialog(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(View.VISIBLE, error.getVisibility());
        assertTrue(dialog.isShowing());

        ((RadioGroup) dialog.findViewById(R.id.ask_expert_options)).getChildAt(1).performClick();
        // With a query and the second option chosen, the submit closes the dialog. The question is
        // stored under the deal id 501, not the product id 101.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !dialog.isShowing());
        JSONObject question = account().getJSONArray("questions").getJSONObject(0);
        assertEquals("501", question.getString("pid"));
        assertEquals("12", question.getString("time"));
        assertEquals("2", question.getString("selected_que"));
        assertTrue(toast(), toast().startsWith("Thank you."));
    }

    @Test
    public void cancelClosesTheAskExpertDialogWithoutAQuestion() {
        ProductDetailsActivity deal = product("101", "501");
        AlertDialog dialog = askExpert(deal);
        // Cancel only closes the dialog, and the account's question list stays empty.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(0, account().optJSONArray("questions").length());
    }
}
