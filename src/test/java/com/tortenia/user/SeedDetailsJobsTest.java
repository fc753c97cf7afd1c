/*
 * Robolectric tests of the seed deal screen opened for deal 901 of owner 41, covering its images,
 * quantity steps, the cart, the wishlist, the pincode and best-price forms, sharing, chat and the
 * login redirect. Every test logs in first, and seed() waits for the screen's data and lays it out
 * before any view is read. Effects are checked both on screen, through labels, hints, toasts and
 * started intents, and in the cart, wishlist, account, session and server leads that the helpers
 * read back. choose() sets the spinners and a date chip in the order the date list needs.
 */
package com.tortenia.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import api.SessionManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import com.tortenia.user.beforelogin.SocialLoginActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/** A seed deal, opened as the seed deal list opens it, and its full-screen images. */
@RunWith(RobolectricTestRunner.class)
public class SeedDetailsJobsTest extends ShopJobs {

    @org.junit.Before
    public void user() throws Exception {
        // Runs before each test, so each screen opens as a logged-in user; only the last test
        // replaces that session.
        logIn();
    }

    /** Seed deal 901 of owner 41: "pid" is the deal id and "ownerid" its owner, as SeedDealList sends them. */
    private SeedDetailsActivity seed() {
        Intent intent = new Intent(app, SeedDetailsActivity.class).putExtra("pid", "901").putExtra("ownerid", "41");
        SeedDetailsActivity deal = open(SeedDetailsActivity.class, intent);
        // The screen counts as loaded only when the wishlist label has text and both the image
        // pager and the date list have adapters.
        waitUntil(() -> !text(deal, R.id.wishlistButtonText).isEmpty()
                && ((ViewPager) deal.findViewById(R.id.vpPager)).getAdapter() != null
                && ((RecyclerView) deal.findViewById(R.id.dateRecycler)).getAdapter() != null);
        // Laying out creates the date chip view holders that choose() clicks.
        layout(deal);
        return deal;
    }

    /** The pickup date i days after the deal's first one, as the date chips show it. */
    private static String pickupDay(int i) {
        Calendar day = Calendar.getInstance();
        // The first chip is two days from today, so chip i is 2 + i days out; for i = 2 that is
        // four days after today.
        day.add(Calendar.DAY_OF_MONTH, 2 + i);
        return new SimpleDateFormat("dd-MMM-yyyy").format(day.getTime());
    }

    private static void choose(SeedDetailsActivity deal, int plSize, int salinity, int date) {
        ((Spinner) deal.findViewById(R.id.plSizeSpinner)).setSelection(plSize);
        ((Spinner) deal.findViewById(R.id.salinitySpinner)).setSelection(salinity);
        // Layout runs between the spinners and the chip click because
        // findViewHolderForAdapterPosition returns null for a position with no laid-out view, and
        // the click would then throw.
        layout(deal);
        RecyclerView dates = deal.findViewById(R.id.dateRecycler);
        dates.findViewHolderForAdapterPosition(date).itemView.performClick();
        layout(deal);
    }

    @Test
    public void theSeedDealShowsItsImagesSizesSalinitiesAndDates() {
        SeedDetailsActivity deal = seed();
        // The deal has two images, five PL sizes, six salinities and nine pickup dates.
        assertEquals(2, ((ViewPager) deal.findViewById(R.id.vpPager)).getAdapter().getCount());
        assertEquals(5, ((Spinner) deal.findViewById(R.id.plSizeSpinner)).getCount());
        assertEquals(6, ((Spinner) deal.findViewById(R.id.salinitySpinner)).getCount());
        assertEquals(9, ((RecyclerView) deal.findViewById(R.id.dateRecycler)).getAdapter().getItemCount());
        // The quantity starts at 100000, the same minimum the quantity test reports in its toast.
        assertEquals("100000", text(deal, R.id.quantityInput));
        assertEquals("0.1", text(deal, R.id.priceValueView));
        assertEquals("Best price: ₹0.40", text(deal, R.id.bestPriceView));
        assertEquals("You save ₹0.05", text(deal, R.id.offerPriceView));
        assertEquals(app.getString(R.string.add_to_cart_label), text(deal, R.id.cartActionText));
        assertEquals("Sagar Hatcheries", text(deal, R.id.shopNameView));
    }

    @Test
    public void aTapOnAnImageOpensTheDealsImagesAtThatPosition() {
        SeedDetailsActivity deal = seed();
        page(deal, deal.findViewById(R.id.vpPager), 1).performClick();
        Intent images = started(deal);
        assertEquals("901", images.getStringExtra("dealid"));
        assertEquals("1", images.getStringExtra("position"));

        DisplayImagesActivity full = Robolectric.buildActivity(DisplayImagesActivity.class, images).setup().get();
        ViewPager pager = full.findViewById(R.id.translatedviewpager);
        waitUntil(() -> pager.getAdapter() != null);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void theQuantityMovesInStepsWithinTheMinimumAndTheAvailableSeed() {
        SeedDetailsActivity deal = seed();
        // One plus step adds 100000, and the price follows it, from 0.1 to 0.2.
        click(deal, R.id.plusButton);
        assertEquals("200000", text(deal, R.id.quantityInput));
        assertEquals("0.2", text(deal, R.id.priceValueView));
        click(deal, R.id.minusButton);
        // The first minus goes back to 100000; the second would go below the minimum, so the value
        // stays and a toast says why.
        click(deal, R.id.minusButton);
        assertEquals("100000", text(deal, R.id.quantityInput));
        assertEquals("Minimum quantity is 100000", toast());
        // This sits 50000 below the available quantity, less than one step, so a plus would pass
        // it and is refused with the value kept.
        String nearTheEnd = String.valueOf(Long.parseLong(deal.availableQty) - 50000);
        ((TextView) deal.findViewById(R.id.quantityInput)).setText(nearTheEnd);
        click(deal, R.id.plusButton);
        assertEquals(nearTheEnd, text(deal, R.id.quantityInput));
        assertEquals("Available quantity is " + deal.availableQty, toast());
    }

    @Test
    public void addToCartSendsTheChosenSizeSalinityDateAndQuantity() throws Exception {
        SeedDetailsActivity deal = seed();
        // With no pickup date chosen yet, the cart tap is refused with a toast.
        tap(deal, R.id.bestPriceLayoutRelative);
        assertEquals(app.getString(R.string.select_pickup_date), toast());

        // Index 3 in both spinners and chip 2 are read back in the cart line as pl_size "10",
        // salinity "15" and pickupDay(2).
        choose(deal, 3, 3, 2);
        assertEquals(pickupDay(2), text(deal, R.id.pickupDateText));
        // One plus step makes the quantity 200000, the amount the cart line must hold.
        click(deal, R.id.plusButton);
        tap(deal, R.id.bestPriceLayoutRelative);
        waitUntil(() -> text(deal, R.id.cartActionText).equals(app.getString(R.string.view_cart_label)));
        JSONObject row = cart().getJSONObject(0);
        assertEquals("901", row.getString("deal_id"));
        assertEquals(200000, row.getInt("quantity"));
        assertEquals("10", row.getString("pl_size"));
        assertEquals("15", row.getString("salinity"));
        assertEquals(pickupDay(2), row.getString("pickup_date"));
        assertEquals("1", session().get("cart"));

        // With the deal already in the cart, the same tap opens CartListActivity instead, with
        // position "2".
        tap(deal, R.id.bestPriceLayoutRelative);
        Intent cart = started(deal);
        assertEquals(CartListActivity.class.getName(), screenOf(cart));
        assertEquals("2", cart.getStringExtra("position"));
    }

    @Test
    public void aChangedQuantityUpdatesTheCartLine() throws Exception {
        // A cart line for deal 901 with 300000, PL size "9", salinity "10" and the second chip's
        // date is stored before the screen opens, so it starts showing those values and the
        // view-cart label.
        addToCart("901", "300000", "9", "10", pickupDay(1), "0");
        SeedDetailsActivity deal = seed();
        assertEquals(app.getString(R.string.view_cart_label), text(deal, R.id.cartActionText));
        assertEquals("300000", text(deal, R.id.quantityInput));
        assertEquals(pickupDay(1), text(deal, R.id.pickupDateText));
        // Changing the quantity switches the label to update; the tap then changes the existing
        // line from 300000 to 400000 rather than adding one.
        click(deal, R.id.plusButton);
        assertEquals(app.getString(R.string.update_cart_label), text(deal, R.id.cartActionText));
        tap(deal, R.id.bestPriceLayoutRelative);
        waitUntil(() -> cart().optJSONObject(0).optInt("quantity") == 400000);
        assertEquals("9", cart().getJSONObject(0).getString("pl_size"));
        assertEquals(1, cart().length());
    }

    @Test
    public void aCartOfProductsIsReplacedOnlyAfterTheUserConfirms() throws Exception {
        addToCart("501", "2", "0", "0", "0", "1");
        SeedDetailsActivity deal = seed();
        choose(deal, 1, 1, 0);
        tap(deal, R.id.bestPriceLayoutRelative);
        TextView question = alert().findViewById(android.R.id.message);
        // The question is the string resource with the shop name and a question mark added.
        assertEquals(app.getString(R.string.replace_cart_with) + "Sagar Hatcheries?", question.getText().toString());
        // Declining keeps the product line for deal 501 in the cart.
        button(alert(), DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("501", cart().getJSONObject(0).getString("deal_id"));

        tap(deal, R.id.bestPriceLayoutRelative);
        // Confirming replaces the cart with a single line for deal 901, whose pl_size "8" is the
        // value at spinner index 1.
        button(alert(), DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "901".equals(cart().optJSONObject(0).optString("deal_id")));
        assertEquals(1, cart().length());
        assertEquals("8", cart().getJSONObject(0).getString("pl_size"));
        waitUntil(() -> "1".equals(session().get("cart")));
    }

    @Test
    public void theWishlistButtonAddsTheDealThenOpensTheWishlist() throws Exception {
        SeedDetailsActivity deal = seed();
        assertEquals(app.getString(R.string.add_to_wishlist_label), text(deal, R.id.wishlistButtonText));
        tap(deal, R.id.wishlistLayout);
        waitUntil(() -> text(deal, R.id.wishlistButtonText).equals(app.getString(R.string.view_wishlist_label)));
        assertEquals("901", wishlist().getJSONObject(0).getString("deal_id"));

        // The second tap opens the wishlist and does not add the deal again, so the wishlist still
        // has one row.
        tap(deal, R.id.wishlistLayout);
        assertEquals(WishListActivity.class.getName(), screenOf(started(deal)));
        assertEquals(1, wishlist().length());
    }

    @Test
    public void thePincodeCheckTakesOnlySixDigitsAndShowsTheServersAnswer() {
        SeedDetailsActivity deal = seed();
        EditText pincode = deal.findViewById(R.id.pincodeInput);
        // An empty field, five digits and a six-digit all-zero code are each refused: the field is
        // cleared and the hint shows the empty or the invalid message.
        for (String wrong : new String[] {"", "53300", "000000"}) {
            pincode.setText(wrong);
            tap(deal, R.id.checkPincodeButton);
            assertEquals("", pincode.getText().toString());
            assertEquals(app.getString(wrong.isEmpty() ? R.string.enter_delivery_pincode : R.string.invalid_pincode),
                    pincode.getHint().toString());
        }
        // The account's zip is still "0", so none of the refused codes was saved.
        assertEquals("0", account().optString("zip"));

        pincode.setText("533001");
        tap(deal, R.id.checkPincodeButton);
        // Polled because the message comes from the server; the accepted code is then stored as
        // the account's zip.
        waitUntil(() -> text(deal, R.id.shippingMsgTextView).equals("Free shipment to 533001"));
        assertEquals("533001", account().optString("zip"));
    }

    @Test
    public void theBestPriceFormChecksItsFieldsThenSendsTheLeadOnce() throws Exception {
        SeedDetailsActivity deal = seed();
        tap(deal, R.id.bestPriceLayout);
        Dialog form = alert();
        EditText quantity = form.findViewById(R.id.leadQuantityInput);
        TextView state = form.findViewById(R.id.stateField);
        TextView pincode = form.findViewById(R.id.cityField);
        quantity.setText("500000");
        form.findViewById(R.id.submitBtn).performClick();
        // 500000 is under the form's minimum of 1000000, which is higher than the 100000 cart
        // minimum; the field is cleared and the hint names the minimum.
        assertEquals("", quantity.getText().toString());
        assertEquals("Minimum quantity is 1000000", quantity.getHint().toString());
        quantity.setText("1000000");
        form.findViewById(R.id.submitBtn).performClick();
        // With the quantity valid, the state is checked next; the fields are checked one per
        // submit in this order.
        assertEquals(app.getString(R.string.enter_state), state.getHint().toString());
        state.setText("Andhra Pradesh");
        pincode.setText("5330");
        form.findViewById(R.id.submitBtn).performClick();
        assertEquals(app.getString(R.string.invalid_delivery_pincode), pincode.getHint().toString());
        // None of the three refused submits reached the server as a lead.
        assertEquals(null, bestPriceLead());

        pincode.setText("533001");
        form.findViewById(R.id.submitBtn).performClick();
        waitUntil(() -> bestPriceLead() != null);
        JSONObject lead = bestPriceLead();
        assertEquals("901", lead.getString("did"));
        assertEquals("1000000", lead.getString("req_qty"));
        assertEquals("Andhra Pradesh", lead.getString("state"));
        assertEquals("533001", lead.getString("pincode"));
        waitForToast("Sagar Hatcheries will call you with its best price.");

        // A second tap finds the sent lead and shows an alert starting "You already asked" instead
        // of the form.
        tap(deal, R.id.bestPriceLayout);
        Dialog already = alert();
        assertTrue(((TextView) already.findViewById(android.R.id.message)).getText().toString().startsWith("You already asked"));
    }

    /** This user's best-price lead on the server, or null. */
    private JSONObject bestPriceLead() {
        // Scans all leads and returns the first with kind "best_price" for this test's userId;
        // null when none is found, which the form test reads as nothing sent.
        for (int i = 0; i < server.leads().length(); i++) {
            JSONObject lead = server.leads().optJSONObject(i);
            if (lead.optString("kind").equals("best_price") && lead.optString("user").equals(userId)) {
                return lead;
            }
        }
        return null;
    }

    @Test
    public void shareSendsTheServersMessageAndShortLink() {
        SeedDetailsActivity deal = seed();
        click(deal, R.id.id_03e5);
        // The chooser intent wraps the share intent in EXTRA_INTENT, which holds the text.
        Intent chooser = started(deal);
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The text must end with a newline and the short link built from base and the deal id.
        assertTrue(text, text.endsWith("\n" + base + "d/901"));
    }

    @Test
    public void chatUsesWhatsAppWhenItIsInstalledElseCustomerCare() {
        SeedDetailsActivity deal = seed();
        assertEquals(app.getString(R.string.chat_with_us), text(deal, R.id.whatsappStatusText));
        // With the chat app absent, the label reads chat with us and the tap opens CustomerCare.
        click(deal, R.id.chatLayout);
        assertEquals(CustomerCare.class.getName(), screenOf(started(deal)));

        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        whatsApp.applicationInfo = new android.content.pm.ApplicationInfo();
        whatsApp.applicationInfo.packageName = "com.whatsapp";
        // After the package is installed in the shadow package manager, a new screen is opened and
        // is expected to show the other label and start an ACTION_VIEW intent instead.
        shadowOf(app.getPackageManager()).installPackage(whatsApp);
        SeedDetailsActivity again = seed();
        assertEquals(app.getString(R.string.chat_on_whatsapp), text(again, R.id.whatsappStatusText));
        click(again, R.id.chatLayout);
        Intent chat = started(again);
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        assertEquals("https://wa.me/914040001001", chat.getDataString());
    }

    @Test
    public void withoutAUserOrWithAnExpiredSessionTheLoginScreenOpens() {
        Intent intent = new Intent(app, SeedDetailsActivity.class).putExtra("pid", "901").putExtra("ownerid", "41");
        // A session whose token is "expired" sends the screen to the login screen and finishes it.
        new SessionManager(app).createLoginSession(userId, "expired", "Test User", "", mobile, "0", "");
        SeedDetailsActivity expired = Robolectric.buildActivity(SeedDetailsActivity.class, intent).setup().get();
        assertEquals(SocialLoginActivity.class.getName(), screenOf(started(expired)));
        waitUntil(expired::isFinishing);

        // After logout there is no session at all, and a guest is sent to the login screen as
        // well.
        new SessionManager(app).logoutUser();
        SeedDetailsActivity guest = Robolectric.buildActivity(SeedDetailsActivity.class, intent).setup().get();
        assertEquals(SocialLoginActivity.class.getName(), screenOf(started(guest)));
    }
}
