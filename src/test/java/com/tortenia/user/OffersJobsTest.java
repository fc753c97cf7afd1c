/*
 * Covers the offers tabs home opens, the promo dialog an offer row raises, and the offer details
 * screen a push leads to. The static helpers fromHome, open, shownDialog and texts are
 * package-visible; texts flattens a view tree into " | "-prefixed strings so one assertion can
 * match a dialog's whole visible content. Lists load asynchronously, so each test waits on adapter
 * or child counts before clicking rows.
 */
package com.tortenia.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The offers tabs, an offer's dialog with invite and rate now, one offer's details. */
@RunWith(RobolectricTestRunner.class)
public class OffersJobsTest extends AppTest {

    /** Taps a tile of the logged-in home and returns the intent it starts. */
    static Intent fromHome(int tile) {
        // Builds home directly, without Splash or a start intent, then returns the intent the
        // tapped tile started.
        HomePageAfterLogin home = Robolectric.buildActivity(HomePageAfterLogin.class).setup().get();
        home.findViewById(tile).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // Creates, starts and resumes the screen with the given intent through Robolectric's
        // activity controller.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The latest dialog, once it shows and holds a view with this id. */
    static Dialog shownDialog(int viewId) {
        // Requiring the view id too means a showing dialog without that view does not end the
        // wait.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** The texts a view and its visible children show, in order. */
    static String texts(View view) {
        // A view that is not VISIBLE contributes nothing, and its children are not visited.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // Empty TextViews add nothing; each non-empty one adds " | " and its text, so a title then
        // a subtitle give " | Invite a farmer | Tap to activate".
        String out = view instanceof TextView && ((TextView) view).length() > 0 ? " | " + ((TextView) view).getText() : "";
        // Children are visited depth-first in index order, so the string follows the layout's view
        // order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out += texts(((ViewGroup) view).getChildAt(i));
        }
        return out;
    }

    /** The offers screen as home opens it, once the list with this id shows its rows. */
    private ListView offersTab(int listId, int rows) throws Exception {
        loggedInUser();
        OffersTabActivity tabs = open(OffersTabActivity.class, fromHome(R.id.home_offers));
        ListView list = tabs.findViewById(listId);
        // Waits on laid-out child views rather than adapter count, so getChildAt has rows to
        // return.
        waitUntil(() -> list.getChildCount() == rows);
        return list;
    }

    @Test
    public void theThreeTabsListTheirOffersAndRefresh() throws Exception {
        loggedInUser();
        OffersTabActivity tabs = open(OffersTabActivity.class, fromHome(R.id.home_offers));
        ListView general = tabs.findViewById(R.id.deals_list);
        ListView seed = tabs.findViewById(R.id.offers_List_View);
        ListView product = tabs.findViewById(R.id.offerlist);
        // The three lists sit on separate tab pages; all three adapters must be set before counts
        // are compared.
        waitUntil(() -> general.getAdapter() != null && seed.getAdapter() != null && product.getAdapter() != null);

        ViewPager pager = tabs.findViewById(R.id.viewpager);
        assertEquals(0, pager.getCurrentItem());
        // The first page is selected on open and is the general offers tab.
        assertEquals("General offers", pager.getAdapter().getPageTitle(0));
        assertEquals(2, general.getAdapter().getCount());
        assertEquals(1, seed.getAdapter().getCount());
        assertEquals(2, product.getAdapter().getCount());

        // Pull to refresh on each tab loads the list again.
        for (Fragment tab : tabs.getSupportFragmentManager().getFragments()) {
            ListView list = tab.getView().findViewById(listOf(tab));
            ListAdapter before = list.getAdapter();
            ((SwipeRefreshLayout.OnRefreshListener) tab).onRefresh();
            waitUntil(() -> list.getAdapter() != before);
            assertEquals(before.getCount(), list.getAdapter().getCount());
        }
    }

    /**
     * Returns which list id the fragment's view holds, checking general then seed; the product id
     * is the fallback and is not itself checked.
     */
    private static int listOf(Fragment tab) {
        View root = tab.getView();
        return root.findViewById(R.id.deals_list) != null ? R.id.deals_list
                : root.findViewById(R.id.offers_List_View) != null ? R.id.offers_List_View : R.id.offerlist;
    }

    @Test
    public void anInviteOffersDialogSharesTheAppLink() throws Exception {
        ListView product = offersTab(R.id.offerlist, 2);
        // The second product row opens the invite dialog, whose visible text is matched as one
        // texts string.
        product.getChildAt(1).findViewById(R.id.offer_layout).performClick();
        Dialog dialog = shownDialog(R.id.tv_promo_title);
        String shown = texts(dialog.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Invite a farmer | Tap to activate | Discount: flat | No expiry"));
        assertTrue(shown, shown.contains("Paid when your friend verifies the mobile number."));

        dialog.findViewById(R.id.button_afterloginNW).performClick();
        // The list's context is the tabs activity, where the share start is recorded.
        Activity tabs = (Activity) product.getContext();
        // The chooser starts asynchronously after the button tap, so the test peeks until it is
        // queued before consuming it.
        waitUntil(() -> shadowOf(tabs).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared text, inside the chooser's EXTRA_INTENT, carries the app's store link.
        String text = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("https://play.google.com/store/apps/details?id=com.tortenia.user"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void anOffersEventDecidesItsButtonAndTheCrossCloses() throws Exception {
        ListView general = offersTab(R.id.deals_list, 2);
        general.getChildAt(0).findViewById(R.id.dl_promo).performClick();
        Dialog rate = shownDialog(R.id.tv_promo_title);
        TextView button = rate.findViewById(R.id.button_afterloginNW);
        // This general offer's dialog button reads Rate Now; tapping it opens the bookings tabs
        // and closes the dialog.
        assertEquals("Rate Now", button.getText().toString());
        button.performClick();
        Intent bookings = shadowOf((Activity) general.getContext()).getNextStartedActivity();
        assertEquals(SeedProductBookingTabActivity.class.getName(), bookings.getComponent().getClassName());
        assertFalse(rate.isShowing());

        ListView seed = ((Activity) general.getContext()).findViewById(R.id.offers_List_View);
        waitUntil(() -> seed.getChildCount() == 1);
        seed.getChildAt(0).findViewById(R.id.offer_layout).performClick();
        Dialog plain = shownDialog(R.id.tv_promo_title);
        // The seed offer raises a new dialog rather than reusing the rate dialog.
        assertNotSame(rate, plain);
        assertTrue(texts(plain.getWindow().getDecorView()).startsWith(" | Early-bird seed | Tap to activate"));
        // full_layout is hidden for this offer, and the iv_ref cross closes the dialog.
        assertEquals(View.GONE, plain.findViewById(R.id.full_layout).getVisibility());
        plain.findViewById(R.id.iv_ref).performClick();
        assertFalse(plain.isShowing());
    }

    /** One offer's details as home opens them for a push naming the offer screen. */
    private OfferDetailsActivity offerFromPush(String offerId, String title) throws Exception {
        loggedInUser();
        Intent push = new Intent().putExtra("activity", OfferDetailsActivity.class.getName()).putExtra("pid", offerId)
                .putExtra("p_title", title);
        // Home built with the push extras starts OfferDetailsActivity itself, with pid and p_title
        // from the push.
        HomePageAfterLogin home = Robolectric.buildActivity(HomePageAfterLogin.class, push).setup().get();
        OfferDetailsActivity offer = open(OfferDetailsActivity.class, shadowOf(home).getNextStartedActivity());
        // The progress bar turning GONE marks the load's end, whether or not the offer exists.
        waitUntil(() -> offer.findViewById(R.id.progressbar).getVisibility() == View.GONE);
        return offer;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aPushOpensOneOffersDetails() throws Exception {
        OfferDetailsActivity offer = offerFromPush("605", "Seed offer");
        assertEquals("Early-bird seed", text(offer, R.id.offer_title));
        assertEquals("flat", text(offer, R.id.discount));
        // The end date has two digits, three word characters and four digits, separated by dashes.
        assertTrue(text(offer, R.id.end_date).matches("\\d\\d-\\w{3}-\\d{4}"));
        assertEquals("500 off seed orders above 10000.", text(offer, R.id.offer_desc));
        // The terms text carries surrounding whitespace, trimmed before comparing.
        assertEquals("Seed bookings only.", text(offer, R.id.offer_terms).trim());
        assertTrue(screenText(offer).endsWith("Early-bird seed | Home | Cart"));
    }

    @Test
    public void anOfferWithoutEndSaysSoAndAnUnknownOneKeepsThePushTitle() throws Exception {
        // Offer 602 has no end, so the date field reads Valid until cancellation.
        assertEquals("Valid until cancellation", text(offerFromPush("602", "Invite"), R.id.end_date));

        // Offer 699 loads nothing: the title field stays empty, yet the push's p_title still
        // appears on screen.
        OfferDetailsActivity unknown = offerFromPush("699", "Old offer");
        assertEquals("", text(unknown, R.id.offer_title));
        assertTrue(screenText(unknown).contains("Old offer"));
    }
}
