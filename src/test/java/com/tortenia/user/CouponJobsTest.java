/*
 * Robolectric tests of the coupon details page, opened either from the home coupon tile or by a
 * push intent that the home screen turns into a start of this page. The loaded helper waits until
 * the page's progress bar is gone, so its texts come from the server reply. Tapping the page's
 * rows copies the code to the clipboard, stores a "coupon" lead and opens customer care, or opens
 * the list the coupon applies to and finishes the page. For an unknown coupon, neither tap does
 * anything.
 */
package com.tortenia.user;

import static com.tortenia.user.OffersJobsTest.fromHome;
import static com.tortenia.user.OffersJobsTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The coupon, copy its code, save a lead, open what it applies to. */
@RunWith(RobolectricTestRunner.class)
public class CouponJobsTest extends AppTest {

    /** The coupon page once its details have loaded. */
    private static CouponDetailsPage loaded(Intent intent) {
        // The progress bar is hidden once the coupon request has been handled, so the text checks
        // that follow see loaded data.
        CouponDetailsPage page = open(CouponDetailsPage.class, intent);
        waitUntil(() -> page.findViewById(R.id.pb).getVisibility() == View.GONE);
        return page;
    }

    private static String text(CouponDetailsPage page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void theHomeCouponCopiesSavesALeadAndOpensItsCategory() throws Exception {
        loggedInUser();
        CouponDetailsPage page = loaded(fromHome(R.id.home_coupon));
        // Checks only the start of the page's visible text, in layout order, up to the label of
        // the target row.
        assertTrue(screenText(page).startsWith("Tortenia | Feed festival | Active | FEED5 | Copy code | Applied on | Product deals"));
        assertEquals("5% off, up to Rs 500, on orders above Rs 2000", text(page, R.id.lblprice));
        assertEquals("Use 1 time(s) per user", text(page, R.id.lblcouponquantity));
        // Only the shape of the expiry is checked: two-digit day, three-letter month, four-digit
        // year, and a fixed 11:59 PM.
        assertTrue(text(page, R.id.lblvaliddate).matches("Valid till \\d\\d-\\w{3}-\\d{4}, 11:59 PM"));

        // Copies the coupon code to the clipboard and confirms it with a toast.
        page.findViewById(R.id.clayck).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("FEED5", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(page.getString(R.string.couponcopied), ShadowToast.getTextOfLatestToast());

        // Opens customer care and also stores a lead; the wait covers the start, which happens
        // only after the request.
        page.findViewById(R.id.clayory).performClick();
        waitUntil(() -> shadowOf(page).peekNextStartedActivity() != null);
        assertEquals(CustomerCare.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        JSONObject lead = server.leads().getJSONObject(server.leads().length() - 1);
        assertEquals("coupon", lead.getString("kind"));
        assertEquals(session().get("userid"), lead.getString("user"));
        assertEquals("701", lead.getString("cid"));

        // This coupon applies to a product category, so the list opens with tid "10" and type
        // "Pcategory", and the coupon page closes.
        page.findViewById(R.id.flayory).performClick();
        Intent target = shadowOf(page).getNextStartedActivity();
        assertEquals(ProductBrandListActivity.class.getName(), target.getComponent().getClassName());
        assertEquals("10", target.getStringExtra("tid"));
        assertEquals("Pcategory", target.getStringExtra("type"));
        assertTrue(page.isFinishing());
    }

    /** The coupon page as home opens it for a push naming the coupon screen and this coupon. */
    private CouponDetailsPage pushed(String couponId) {
        // The home screen reads "activity" to choose the screen and "pid" as the coupon id to pass
        // on.
        Intent push = new Intent().putExtra("activity", CouponDetailsPage.class.getName()).putExtra("pid", couponId);
        HomePageAfterLogin home = Robolectric.buildActivity(HomePageAfterLogin.class, push).setup().get();
        // The coupon page is built from the intent that home started, so it gets exactly the
        // extras a push would give it.
        return loaded(shadowOf(home).getNextStartedActivity());
    }

    /** Taps the coupon's target row and returns the screen it opens. */
    private static Intent target(CouponDetailsPage page) {
        // Every coupon with a target finishes the page when its target opens, so this is asserted
        // for each one.
        page.findViewById(R.id.flayory).performClick();
        assertTrue(page.isFinishing());
        return shadowOf(page).getNextStartedActivity();
    }

    @Test
    public void eachTargetOpensItsListAndAnEndedCouponShowsExpired() throws Exception {
        loggedInUser();
        // Coupon 702 applies to a seed deal, 703 to a brand with a count of 2, and 704 to product
        // 104.
        Intent seeds = target(pushed("702"));
        assertEquals(SeedDealListActivity.class.getName(), seeds.getComponent().getClassName());
        assertEquals("1", seeds.getStringExtra("pid"));
        assertEquals("Vannamei shrimp", seeds.getStringExtra("title"));

        Intent brand = target(pushed("703"));
        assertEquals(ProductBrandListActivity.class.getName(), brand.getComponent().getClassName());
        assertEquals("brand", brand.getStringExtra("type"));
        assertEquals("1", brand.getStringExtra("tid"));
        assertEquals("2", brand.getStringExtra("count"));

        // An ended coupon shows the expired status but still opens its target.
        CouponDetailsPage ended = pushed("704");
        assertEquals(ended.getString(R.string.expiredcoupon), text(ended, R.id.statusname));
        Intent product = target(ended);
        assertEquals(ProductListActivity.class.getName(), product.getComponent().getClassName());
        assertEquals("104", product.getStringExtra("pid"));
    }

    @Test
    public void anUnknownCouponShowsNoCodeToCopyAndNoTarget() throws Exception {
        loggedInUser();
        // The server knows no coupon 799, so the code stays empty.
        CouponDetailsPage page = pushed("799");
        assertEquals("", text(page, R.id.lblcouponcode));
        // With no code, the copy tap shows no toast and the target tap starts nothing and keeps
        // the page open.
        page.findViewById(R.id.clayck).performClick();
        assertEquals(null, ShadowToast.getLatestToast());
        page.findViewById(R.id.flayory).performClick();
        assertEquals(null, shadowOf(page).getNextStartedActivity());
        assertFalse(page.isFinishing());
    }
}
