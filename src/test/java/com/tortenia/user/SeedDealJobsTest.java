/*
 * Robolectric tests of the seed deal list, opened from the home tile, from a flash ad naming deal
 * ids and from a push naming a species, and of the promoted deals grid with its live countdown.
 * Screens are opened through the open and fromHome helpers shared with OffersJobsTest, and results
 * are read from screenText and from the intents that taps start. Taps on rows and cards are
 * checked by the screen class and the ids they hand on.
 */
package com.tortenia.user;

import static com.tortenia.user.OffersJobsTest.fromHome;
import static com.tortenia.user.OffersJobsTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.bookings.FlashAdHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.LocalTime;
import java.util.concurrent.TimeUnit;

/** Seed deal lists and the promoted deals grid. */
@RunWith(RobolectricTestRunner.class)
public class SeedDealJobsTest extends AppTest {

    @Test
    public void theSpeciesListOpensASeedDeal() throws Exception {
        loggedInUser();
        SeedDealListActivity list = open(SeedDealListActivity.class, fromHome(R.id.home_seed_deals));
        ListView deals = list.findViewById(R.id.seed_deal_list);
        // Polled until the adapter has rows, since the deals arrive asynchronously.
        waitUntil(() -> deals.getAdapter().getCount() > 0);
        // The whole screen text is compared, so a change in any field, in the order or in the
        // title at the end breaks this check.
        assertEquals("Tortenia | Vannamei shrimp seed | Sagar Hatcheries | Kakinada | PL size: PL 8-12 | \u20B9 0.40 | "
                + "\u20B9 0.45 | Rating: 4.3 | Vannamei shrimp seed | Blue Bay Hatchery | Valsad | PL size: PL 9-12 | "
                + "\u20B9 0.44 | \u20B9 0.48 | Rating: 4.0 | Seed deals", screenText(list));
        // Tapping the first row must pass the deal id as "pid" and the owner id as "ownerid", the
        // pair the seed details tests open their screen with.
        shadowOf(deals).performItemClick(0);
        Intent details = shadowOf(list).getNextStartedActivity();
        assertEquals(SeedDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("901", details.getStringExtra("pid"));
        assertEquals("41", details.getStringExtra("ownerid"));
    }

    @Test
    public void aFlashAdsDealIdsListJustThoseDeals() throws Exception {
        loggedInUser();
        HomePageAfterLogin home = Robolectric.buildActivity(HomePageAfterLogin.class).setup().get();
        // The type "multy_seed_deals" with "901,903" as the last argument asks for a list of just
        // those two deals, and "Picked hatcheries" is expected as the title at the end of the
        // screen text.
        new FlashAdHandler().handleFlashAd(home, "811", "", "multy_seed_deals", "0", "Picked hatcheries", "", "", "", "",
                "", "", "", "", "", "901,903");
        SeedDealListActivity list = open(SeedDealListActivity.class, shadowOf(home).getNextStartedActivity());
        ListView deals = list.findViewById(R.id.seed_deal_list);
        waitUntil(() -> deals.getAdapter().getCount() > 0);
        String shown = screenText(list);
        assertTrue(shown, shown.contains("Vannamei shrimp seed | Sagar Hatcheries"));
        assertTrue(shown, shown.contains("Tiger shrimp seed | Tidewater Hatchery"));
        assertTrue(shown, shown.endsWith("Picked hatcheries"));
        // Exactly two rows, so no deal outside the given ids is mixed in.
        assertEquals(2, deals.getAdapter().getCount());
    }

    @Test
    public void aPushWithoutTitleTakesTheServersAndAnEmptySpeciesSaysSo() throws Exception {
        loggedInUser();
        SeedDealListActivity tiger = pushed("2");
        ListView deals = tiger.findViewById(R.id.seed_deal_list);
        waitUntil(() -> deals.getAdapter().getCount() > 0);
        // The push carries no title, so the title at the end of the screen comes from the server's
        // answer for species 2.
        assertTrue(screenText(tiger).endsWith("Tiger shrimp"));

        // Species 99 has no deals, so the empty layout and its message are shown instead of rows.
        SeedDealListActivity none = pushed("99");
        View empty = none.findViewById(R.id.seed_deal_empty_layout);
        waitUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertTrue(screenText(none).contains(none.getString(R.string.seed_deals_empty)));
    }

    /** The seed deal list as home opens it for a push naming a species and no title. */
    private SeedDealListActivity pushed(String species) {
        // The push names the target screen by class name under "activity", the species under "pid"
        // and "0" under "did", with no title.
        Intent push = new Intent().putExtra("activity", SeedDealListActivity.class.getName()).putExtra("pid", species)
                .putExtra("did", "0");
        HomePageAfterLogin home = Robolectric.buildActivity(HomePageAfterLogin.class, push).setup().get();
        // Home is expected to forward the push by starting the list; that started intent is what
        // gets opened.
        return open(SeedDealListActivity.class, shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void thePromotedGridCountsDownAndOpensSeedAndProductDeals() throws Exception {
        loggedInUser();
        PromotionalOffersList grid = open(PromotionalOffersList.class, fromHome(R.id.home_promotional_offers));
        LinearLayout holder = grid.findViewById(R.id.deals_list_holder);
        waitUntil(() -> holder.getChildCount() > 0);
        RecyclerView cards = holder.findViewById(R.id.cart_list);
        // Polled until all five cards are laid out as children of the recycler.
        waitUntil(() -> cards.getChildCount() == 5);
        String shown = screenText(grid);
        assertTrue(shown, shown.startsWith("Tortenia | BlueLagoon Feeds | Grower shrimp feed 3 mm | Price :  \u20B9 1900 | "
                + "Deal price :  \u20B9 1720 | 6 | Days | "));

        // The product deal ends in 7 days at midnight; a second later its clock shows one second less.
        View product = cards.getChildAt(0);
        String clock = time(product);
        // Each part of the clock must be two digits, for example "05:12:09", since LocalTime.parse
        // below needs that form with hours below 24.
        assertTrue(clock, clock.matches("\\d\\d:\\d\\d:\\d\\d"));
        // Advancing the main looper by one second lets the countdown tick once, so the new reading
        // is exactly one second earlier, e.g. 05:12:09 then 05:12:08.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(LocalTime.parse(clock).minusSeconds(1), LocalTime.parse(time(product)));

        // Tapping the product card's image opens ProductDetailsActivity with the product id and
        // its deal id.
        product.findViewById(R.id.image).performClick();
        Intent details = shadowOf(grid).getNextStartedActivity();
        assertEquals(ProductDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("101", details.getStringExtra("pid"));
        assertEquals("501", details.getStringExtra("deal_id"));

        // Card 3 is a seed deal: its discount field holds the owner name, and its card button
        // opens SeedDetailsActivity with the seed deal id.
        View seed = cards.getChildAt(3);
        assertEquals("Sagar Hatcheries", ((TextView) seed.findViewById(R.id.text_discount)).getText().toString());
        seed.findViewById(R.id.card_button).performClick();
        details = shadowOf(grid).getNextStartedActivity();
        assertEquals(SeedDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("901", details.getStringExtra("pid"));
    }

    private static String time(View card) {
        // The three fields are joined with colons in hour, minute, second order.
        return ((TextView) card.findViewById(R.id.hours)).getText() + ":" + ((TextView) card.findViewById(R.id.minutes)).getText()
                + ":" + ((TextView) card.findViewById(R.id.seconds)).getText();
    }
}
