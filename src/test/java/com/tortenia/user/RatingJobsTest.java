/*
 * Robolectric tests that rate a booking the test itself orders and delivers, on the product and
 * the seed rating screens, then read the stored rating back through booking() to check which star
 * bar lands in which field. Each test starts from newCustomer(), so bookings and ratings never
 * carry over between tests. A successful submit is expected to finish the screen and start the
 * bookings tabs with FLAG_ACTIVITY_CLEAR_TOP, which backToMyBookings checks for both screens. The
 * last two tests store a rating straight through the client and then open the read-only views from
 * the booking details screens.
 */
package com.tortenia.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.RatingBar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Rate a product booking or a seed vendor, and see a saved rating. */
@RunWith(RobolectricTestRunner.class)
public class RatingJobsTest extends BookingsHost {

    /** The product rating screen as a delivered booking's card opens it. */
    private ProductRatingActivity rateProduct(JSONObject b) throws Exception {
        // The intent carries both ids of the booking: "bid" from the order's bid and "book_id"
        // from its booking_id, which the screen is expected to echo in bookIdView.
        ProductRatingActivity page = start(ProductRatingActivity.class, new Intent(app, ProductRatingActivity.class)
                .putExtra("bid", b.getString("bid")).putExtra("book_id", b.getString("booking_id"))
                .putExtra("manufacturer", "Krishna Aqua Traders").putExtra("book_date", "16-Dec-2026"));
        // Waiting for the progress dialog to close keeps the tests from touching the bars before
        // the screen's first load has finished.
        waitUntil(() -> !page.progressDialog.isShowing());
        return page;
    }

    /** The seed rating screen as a delivered seed booking's card opens it. */
    private SeedRatingActivity rateSeed(JSONObject b) throws Exception {
        // Unlike the product screen, this one also takes a vendor id "vid" of 41 and uses the keys
        // "owner" and "date" instead of "manufacturer" and "book_date".
        SeedRatingActivity page = start(SeedRatingActivity.class, new Intent(app, SeedRatingActivity.class)
                .putExtra("bid", b.getString("bid")).putExtra("book_id", b.getString("booking_id")).putExtra("vid", "41")
                .putExtra("owner", "Sagar Hatcheries").putExtra("date", "16-Dec-2026"));
        waitUntil(() -> !page.progressDialog.isShowing());
        return page;
    }

    private static void rate(RatingBar bar, float stars) {
        // setRating sets the bar directly, with no touch events; a bar left at zero counts as
        // missing on submit, as the refusal tests show.
        bar.setRating(stars);
    }

    /** After a submit, the screen goes back to my bookings, dropping the screens above it. */
    private static void backToMyBookings(android.app.Activity page) {
        // Finishing is awaited first, since the submit answer arrives asynchronously and the tabs
        // intent is checked only after it.
        waitUntil(page::isFinishing);
        Intent tabs = started(page, SeedProductBookingTabActivity.class);
        // The flag is tested with a bit mask, so other flags on the intent do not affect the
        // check.
        assertTrue((tabs.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals("Thank you for your rating", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDeliveredProductBookingIsRatedAndMyBookingsComeBack() throws Exception {
        newCustomer();
        JSONObject b = order(PRODUCT_DEAL, "0");
        deliver(b);
        ProductRatingActivity page = rateProduct(b);
        assertEquals(b.getString("booking_id"), page.bookIdView.getText().toString());
        assertEquals("16-Dec-2026", page.bookDateView.getText().toString());
        waitUntil(() -> page.bannerImage.getDrawable() != null);

        rate(page.qualityRatingBar, 5);
        rate(page.serviceRatingBar, 4);
        rate(page.priceRatingBar, 3);
        rate(page.deliveryRatingBar, 2);
        page.notifySwitch.setChecked(true);
        page.rateButton.performClick();
        backToMyBookings(page);

        // The four bars map to server fields as follows: quality 5 goes to over_rate, service 4 to
        // serv_rate, price 3 to product_rate and delivery 2 to pack_rate, and the checked switch
        // is stored as recomend true.
        JSONObject rating = booking(b.getString("bid")).getJSONObject("rating");
        assertEquals(4, rating.getDouble("serv_rate"), 0);
        assertEquals(3, rating.getDouble("product_rate"), 0);
        assertEquals(2, rating.getDouble("pack_rate"), 0);
        assertEquals(5, rating.getDouble("over_rate"), 0);
        assertTrue(rating.getBoolean("recomend"));
    }

    @Test
    public void aProductRatingIsRefusedWithMissingStarsOrBeforeDelivery() throws Exception {
        newCustomer();
        JSONObject b = order(PRODUCT_DEAL, "0");
        ProductRatingActivity early = rateProduct(b);
        rate(early.qualityRatingBar, 5);
        rate(early.serviceRatingBar, 4);
        rate(early.priceRatingBar, 3);
        rate(early.deliveryRatingBar, 2);
        early.rateButton.performClick(); // not delivered yet: refused
        // settled() lets pending work run, so a late finish would show up in the next assertion.
        settled();
        assertFalse(early.isFinishing());

        // Once delivered, the same booking accepts a rating, so the refusal below comes only from
        // the two bars left at zero.
        deliver(b);
        ProductRatingActivity page = rateProduct(b);
        rate(page.qualityRatingBar, 5);
        rate(page.serviceRatingBar, 4);
        page.rateButton.performClick(); // two aspects without stars: refused

        settled();
        assertFalse(page.isFinishing());
        // No next started activity means the refused submit did not open my bookings either.
        assertNull(shadowOf(page).getNextStartedActivity());
        // The booking's rating field is still a plain string rather than the JSON object a stored
        // rating gives, so neither refused submit stored anything.
        assertEquals("", booking(b.getString("bid")).getString("rating"));
    }

    @Test
    public void aSeedVendorIsRatedAndMyBookingsComeBack() throws Exception {
        newCustomer();
        JSONObject b = order(SEED_DEAL, "0");
        deliver(b);
        SeedRatingActivity page = rateSeed(b);
        assertEquals(b.getString("booking_id"), page.bookIdText.getText().toString());
        waitUntil(() -> page.bannerImage.getDrawable() != null);

        page.submitButton.performClick(); // no stars yet: refused, the form stays
        settled();
        assertFalse(page.isFinishing());

        // The seed form maps its bars in another order: first 4 goes to serv_rate, second 3 to
        // seed_rate, third 5 to pack_rate and fourth 4 to over_rate; with no switch touched,
        // recomend is stored as false.
        rate(page.firstRatingBar, 4);
        rate(page.secondRatingBar, 3);
        rate(page.thirdRatingBar, 5);
        rate(page.fourthRatingBar, 4);
        page.submitButton.performClick();
        backToMyBookings(page);

        JSONObject rating = booking(b.getString("bid")).getJSONObject("rating");
        assertEquals(4, rating.getDouble("serv_rate"), 0);
        assertEquals(3, rating.getDouble("seed_rate"), 0);
        assertEquals(5, rating.getDouble("pack_rate"), 0);
        assertEquals(4, rating.getDouble("over_rate"), 0);
        assertFalse(rating.getBoolean("recomend"));
    }

    @Test
    public void aSavedProductRatingIsShownReadOnly() throws Exception {
        newCustomer();
        JSONObject b = order(PRODUCT_DEAL, "0");
        deliver(b);
        // The stars are passed as service 4, product 3, packaging 2 and overall 5, which the
        // assertions below read back as serviceBar 4, productBar 3, packagingBar 2 and overallBar
        // 5.
        client.rateProduct(base + "pro_ratings", userId, token, b.getString("bid"), null, 4, 3, 2, 5, true, 0, false);

        ProductBookingDetails details = start(ProductBookingDetails.class,
                new Intent(app, ProductBookingDetails.class).putExtra("pid", b.getString("bid")));
        // The button is polled until visible, so the click happens only after the details screen
        // has shown it.
        waitUntil(() -> details.viewRatingButton.getVisibility() == View.VISIBLE);
        details.viewRatingButton.performClick();
        // The started intent itself is opened, so the rating screen gets exactly the extras the
        // details screen put on it.
        ShowProductRatingActivity page = start(ShowProductRatingActivity.class, started(details, ShowProductRatingActivity.class));
        waitUntil(() -> page.bookingId != null);
        assertEquals(b.getString("booking_id"), page.bookingIdView.getText().toString());
        assertEquals(5f, page.overallBar.getRating(), 0);
        assertEquals(4f, page.serviceBar.getRating(), 0);
        assertEquals(3f, page.productBar.getRating(), 0);
        assertEquals(2f, page.packagingBar.getRating(), 0);
        assertTrue(page.recommendSwitch.isChecked());
        // The OR makes the check fail if either the bar or the switch still accepts input.
        assertFalse(page.overallBar.isEnabled() || page.recommendSwitch.isEnabled());

        // The action bar item's action view is clicked directly; it must start home with
        // FLAG_ACTIVITY_CLEAR_TOP and finish this screen.
        menu(page).findItem(R.id.menu_actionbar_id).getActionView().performClick();
        Intent home = started(page, HomePageAfterLogin.class);
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(page.isFinishing());
    }

    @Test
    public void aSavedSeedRatingIsShownReadOnly() throws Exception {
        newCustomer();
        JSONObject b = order(SEED_DEAL, "0");
        deliver(b);
        // The arguments go in as service 3, seed 4, packaging 5 and overall 2, read back below as
        // servRatingBar 3, seedRatingBar 4, packRatingBar 5 and overRatingBar 2.
        client.rateVendor(base + "ratings", userId, token, b.getString("bid"), "41", 3, 4, 5, 2, false);

        SeedBookingDetails details = start(SeedBookingDetails.class,
                new Intent(app, SeedBookingDetails.class).putExtra("pid", b.getString("booking_id")));
        waitUntil(() -> details.viewRatingButton.getVisibility() == View.VISIBLE);
        details.viewRatingButton.performClick();
        ShowSeedRatingActivity page = start(ShowSeedRatingActivity.class, started(details, ShowSeedRatingActivity.class));
        waitUntil(() -> page.bookingId != null);
        assertEquals(b.getString("booking_id"), page.bookingIdView.getText().toString());
        assertEquals(2f, page.overRatingBar.getRating(), 0);
        assertEquals(3f, page.servRatingBar.getRating(), 0);
        assertEquals(4f, page.seedRatingBar.getRating(), 0);
        assertEquals(5f, page.packRatingBar.getRating(), 0);
        assertFalse(page.recommendSwitch.isChecked());
        assertFalse(page.seedRatingBar.isEnabled());

        // The seed view uses a different menu item id for the way home, and only the start of home
        // is checked here, not flags or finishing.
        menu(page).findItem(R.id.action_refresh_nav).getActionView().performClick();
        started(page, HomePageAfterLogin.class);
    }
}
