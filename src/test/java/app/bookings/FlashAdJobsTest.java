/*
 * Tests how a tapped flash ad is routed and how flash-ad dialogs behave on each screen. fields
 * turns "key=value;..." text into maps, which serve both as ad fields and as expected intent
 * extras. tap passes a map's values to FlashAdHandler.handleFlashAd in its fixed argument order.
 * The routing test runs every row through tap, then checks the return value, the started intent
 * and its extras, and waits for the server's "opened" count to reach the expected value. The other
 * tests check ads that open nothing, a paused-and-resumed screen, and the close and tap of the ad
 * dialog on every screen.
 */
package app.bookings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.tortenia.user.AppTest;
import com.tortenia.user.TermsOfServices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Where a tapped flash ad leads (FlashAdHandler), for each kind of ad the server has. */
@RunWith(RobolectricTestRunner.class)
public class FlashAdJobsTest extends AppTest {

    /** "key=value;..." as a map; a field the ad lacks is "", as getFlashAd sends it. */
    private static Map<String, String> fields(String text) {
        // Each non-empty pair is split at its first '=', so a value may itself hold '=':
        // "dis_opr=>=" gives key "dis_opr" and value ">=". "tid=" gives tid mapped to "", and an
        // empty string gives an empty map. Every non-empty pair needs an '=', or substring throws.
        Map<String, String> m = new HashMap<>();
        for (String pair : text.split(";")) {
            if (!pair.isEmpty()) {
                m.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
        }
        return m;
    }

    /** Taps the ad as the flash-ad screens do: the getFlashAd fields in handleFlashAd's order. */
    private static int tap(Activity screen, Map<String, String> ad) {
        // This order must match handleFlashAd's parameters position by position, since the call
        // below indexes v by place. A key the map lacks becomes "".
        String[] k = {"ad_id", "link", "type", "id", "title", "ownerid", "deal_id", "pid", "deal_offer_type", "tid", "dis_val",
                "dis_opr", "dis_type", "dtype", "deal_ids"};
        String[] v = new String[k.length];
        for (int i = 0; i < k.length; i++) {
            v[i] = ad.getOrDefault(k[i], "");
        }
        // The routing test reads 1 as "an activity was started" and the missing-field test reads 0
        // as "nothing started".
        return new FlashAdHandler().handleFlashAd(screen, v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10],
                v[11], v[12], v[13], v[14]);
    }

    @Test
    public void eachKindOfAdOpensItsScreenAndReportsTheLoad() throws Exception {
        loggedInUser();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // Column two is a simple class name under com.tortenia.user. Column three is parsed by
        // fields, and its "data" key is checked against the intent's data URI. The PromoOffer rows
        // show that id 0 opens the offers tab instead of an offer's details.
        String[][] routes = {
                // the ad's fields, the screen it opens, the extras that screen reads ("" = an implicit intent)
                {"ad_id=818;type=link;link=https://standin.example/tips", "", "data=https://standin.example/tips"},
                {"ad_id=801;type=SeedDeals;id=901;ownerid=41", "SeedDetailsActivity", "pid=901;ownerid=41"},
                {"ad_id=802;type=FeedDeals;deal_id=501;pid=101", "ProductDetailsActivity", "deal_id=501;pid=101"},
                {"ad_id=810;type=All Product Deals;dis_val=10;dis_opr=>=;dis_type=percent", "ProductDealListActivity",
                        "dis_val=10;dis_opr=>=;dis_type=percent;ad_id=810;from=1"},
                {"ad_id=803;type=brand;tid=1;dtype=1", "ProductBrandListActivity", "tid=1;type=brand;dtype=1;ad_id=803"},
                {"ad_id=804;type=brand_details;id=2", "BrandDetailsActivity", "pid=2"},
                {"ad_id=817;type=caa_approved", "ProductBrandListActivity", "tid=;type=caa_approved;ad_id=817"},
                {"ad_id=807;type=quick_buy", "QuickBuyCartActivity", ""},
                {"ad_id=808;type=smart_cart", "SmartCartActivity", ""},
                {"ad_id=809;type=wishlist", "WishListActivity", ""},
                {"ad_id=805;type=Product;pid=104;title=Pond probiotic", "ProductListActivity", "pid=104;title=Pond probiotic"},
                {"ad_id=812;type=multy_feed_deals;pid=11;deal_ids=501,502", "ProductListActivity",
                        "pid=11;deal_ids=501,502;flash_ad_flag=1"},
                {"ad_id=811;type=multy_seed_deals;id=1;deal_ids=901,902", "SeedDealListActivity", "pid=1;deal_ids=901,902"},
                {"ad_id=806;type=PromoOffer;id=605", "OfferDetailsActivity", "pid=605"},
                {"ad_id=806;type=PromoOffer;id=0", "OffersTabActivity", ""},
                {"ad_id=813;type=All Seed Deals;id=1", "SeedDealListActivity", "pid=1"},
                {"ad_id=814;type=Pcategory;id=10", "BrandCategoryActivity", "pid=10"},
                {"ad_id=815;type=p_sub_category;tid=21;deal_offer_type=", "ProductBrandListActivity", "tid=21;type=Pcategory"},
                {"ad_id=816;type=Deal Offer Types;deal_offer_type=ad_guarantee", "ProductBrandListActivity",
                        "deal_offer_type=ad_guarantee;type="},
        };
        for (String[] route : routes) {
            Map<String, String> ad = fields(route[0]);
            // The count is read before the tap, so the wait below checks the change and not an
            // absolute value.
            int loads = server.flashAd(ad.get("ad_id")).optInt("opened");
            // Each row's field text is the assertion message, so a failure names the ad that
            // broke.
            assertEquals(route[0], 1, tap(screen, ad));
            Intent opened = shadowOf(screen).getNextStartedActivity();
            if (route[1].isEmpty()) {
                assertEquals(Intent.ACTION_VIEW, opened.getAction());
            } else {
                assertEquals(route[0], "com.tortenia.user." + route[1], opened.getComponent().getClassName());
            }
            for (Map.Entry<String, String> extra : fields(route[2]).entrySet()) {
                // "data" is not an extra: an implicit link intent carries its URL as the intent's
                // data.
                String value = extra.getKey().equals("data") ? opened.getDataString() : opened.getStringExtra(extra.getKey());
                assertEquals(route[0] + " " + extra.getKey(), extra.getValue(), value);
            }
            // The load of a many-deals ad is told by the list it opens (ad_id), not here.
            int reported = ad.get("type").startsWith("multy") ? loads : loads + 1;
            // With 3 loads before the tap, a "Product" ad waits for 4, while a "multy_seed_deals"
            // ad waits for the count to stay at 3.
            waitUntil(() -> server.flashAd(ad.get("ad_id")).optInt("opened") == reported);
        }
    }

    @Test
    public void anAdWithoutTheFieldItsKindNeedsOpensNothing() throws Exception {
        loggedInUser();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // Compared with its row in the routing test, each ad lacks a field its kind used there,
        // and the last ad has a type no row uses.
        for (String ad : new String[] {"ad_id=801;type=SeedDeals", "ad_id=802;type=FeedDeals;pid=101", "ad_id=805;type=Product",
                "ad_id=811;type=multy_seed_deals;id=1", "ad_id=815;type=p_sub_category", "ad_id=816;type=Deal Offer Types",
                "ad_id=899;type=something new"}) {
            assertEquals(ad, 0, tap(screen, fields(ad)));
            // A null here means the tap queued no intent at all, not even a wrong one.
            assertNull(ad, shadowOf(screen).getNextStartedActivity());
        }
    }

    @Test
    public void aScreenPausedAndResumedBeforeItsAdArrivesStillShowsIt() throws Exception {
        loggedInUser();
        // Dialogs shown by earlier tests stay in ShadowDialog's list, so this snapshot lets only a
        // new dialog count.
        List<Dialog> earlier = new ArrayList<>(ShadowDialog.getShownDialogs());
        ActivityController<TermsOfServices> controller = Robolectric.buildActivity(TermsOfServices.class,
                new Intent(app, TermsOfServices.class)).setup();
        // Pausing and resuming right after setup happens before the ad's reply is waited for,
        // which is the order under test.
        controller.pause().resume();
        waitUntil(() -> ShadowDialog.getShownDialogs().stream()
                .anyMatch(d -> !earlier.contains(d) && d.getClass() == Dialog.class && d.isShowing()));
        controller.pause().stop().destroy();
    }

    /**
     * A depth-first walk that adds the root itself when it has a click listener, then every
     * descendant that has one, in child order.
     */
    private static void clickables(View view, List<View> out) {
        if (view.hasOnClickListeners()) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                clickables(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void everyFlashAdScreenShowsANewUserTheFirstAdAndReportsItsCloseAndItsTap() throws Exception {
        // The extras here are what each screen's caller would send. Column two uses the fields
        // format, so "ad_id=" and "deal_offer_type=" arrive as empty strings.
        String[][] screens = {
                // the screen and the extras its caller sends (home is in HomeJobsTest)
                {"BrandCategoryActivity", "pid=10;title=Feed"}, {"BrandDetailsActivity", "pid=2"}, {"CartListActivity", ""},
                {"ConfirmationActivity", "bid=1;type=1"}, {"ContactSellerFormActivity", ""}, {"CouponDetailsPage", "pid=701"},
                {"CustomerCare", ""}, {"DealSearchBrandProduct", ""}, {"NotificationActivity", ""},
                {"OfferDetailsActivity", "pid=605;title=Early-bird seed"}, {"OffersTabActivity", ""},
                {"ProductBookingDetails", "pid=1"}, {"ProductBrandListActivity", "tid=1;type=brand;dtype=1;title=BlueLagoon"},
                {"ProductDealListActivity", "dis_val=0;dis_opr=>;dis_type=%;title=Deals;ad_id=;from=0;deal_offer_type="},
                {"ProductDetailsActivity", "pid=101;deal_id=501"}, {"ProductListActivity", "pid=104;title=Pond probiotic"},
                {"ProductRatingActivity", "pid=1;bid=1"},
                {"PromotionalOffersList", ""}, {"RefferEarnActivity", "pid=home"}, {"SeedBookingDetails", "pid=1"},
                {"SeedDealListActivity", "pid=1;title=Seed"}, {"SeedDetailsActivity", "pid=901;ownerid=41"},
                {"SeedProductBookingTabActivity", "bookings_count=0;cancel_count=0"}, {"SeedRatingActivity", "bid=1"},
                {"ShowProductRatingActivity", "bid=1"}, {"ShowSeedRatingActivity", "bid=1"}, {"SmartCartActivity", ""},
                {"TermsOfServices", "url=" + base + "terms;title=Terms"}, {"WishListActivity", "position=-1"},
        };
        for (String[] screen : screens) {
            // Each screen gets a fresh user, because the first ad is shown only to someone who has
            // not closed it yet.
            loggedInUser(); // a user who has closed no ad yet
            Intent intent = new Intent(app, Class.forName("com.tortenia.user." + screen[0]));
            for (Map.Entry<String, String> extra : fields(screen[1]).entrySet()) {
                intent.putExtra(extra.getKey(), extra.getValue());
            }
            // Ad 801's counts are captured per screen, so the wait below expects exactly one more
            // close and one more open from this screen.
            JSONObject before = server.flashAd("801");
            List<Dialog> earlier = new ArrayList<>(ShadowDialog.getShownDialogs());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName("com.tortenia.user." + screen[0]).asSubclass(Activity.class), intent).setup();
            // A one-slot array, because the lambda cannot assign a local variable. If several new
            // plain dialogs match, the last one found is kept.
            Dialog[] ad = new Dialog[1];
            waitUntil(() -> {
                for (Dialog d : ShadowDialog.getShownDialogs()) {
                    if (!earlier.contains(d) && d.getClass() == Dialog.class && d.isShowing()) {
                        ad[0] = d;
                    }
                }
                return ad[0] != null;
            });

            // The ad and its close are the dialog's two clickable views.
            List<View> views = new ArrayList<>();
            clickables(ad[0].getWindow().getDecorView(), views);
            // Exactly two clickable views are expected: the ad and its close.
            assertEquals(screen[0], 2, views.size());
            Activity activity = controller.get();
            // This drains whatever the screen started during setup, so the intent read after the
            // clicks can only come from the ad.
            while (shadowOf(activity).getNextStartedActivity() != null) {
                // Only what the ad opens counts.
            }
            // Both views are clicked in walk order. The assertions then expect the ad's SeedDeals
            // route, with pid 901 and owner 41 as in the routing table's 801 row, plus both counts
            // reported.
            for (View view : views) {
                view.performClick();
            }
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(screen[0], "com.tortenia.user.SeedDetailsActivity", opened.getComponent().getClassName());
            assertEquals(screen[0], "901", opened.getStringExtra("pid"));
            assertEquals(screen[0], "41", opened.getStringExtra("ownerid"));
            waitUntil(() -> server.flashAd("801").optInt("closed") == before.optInt("closed") + 1
                    && server.flashAd("801").optInt("opened") == before.optInt("opened") + 1);
            // The screen is torn down before the next one, so its dialog and intents do not leak
            // into the next iteration.
            controller.pause().stop().destroy();
        }
    }
}
