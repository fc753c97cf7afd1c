/*
 * Robolectric tests for the add-address and edit-address screens. Some tests open these screens
 * directly. Others open them from the cart and check the result the screen hands back. Each test
 * then reads the saved address back through server.account and checks the result intent. State and
 * city fields are filled through pickSuggestion, which waits for the server's suggestions before
 * choosing one. The cart tests must follow a set order: click in the cart, capture the intent it
 * started for a result, start the form with that same intent, let it finish, then replay the
 * form's result into the cart with receiveResult and wait for the address list to redraw.
 */
package com.tortenia.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.RadioButton;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class AddressJobsTest extends ShopperTest {

    /** Types into a suggestion field and taps the first suggestion the server sends, as the drop-down does. */
    private static void pickSuggestion(AutoCompleteTextView field, String typed, String expected) {
        // The adapter is captured before typing so the wait below needs a new adapter instance.
        // Without this, an adapter left over from an earlier query that already had entries would
        // satisfy the wait at once.
        ListAdapter before = field.getAdapter();
        field.setText(typed);
        // waitUntil idles the main looper on each pass, so the suggestions request can post its
        // reply and swap the adapter while the loop waits.
        waitUntil(() -> field.getAdapter() != null && field.getAdapter() != before && field.getAdapter().getCount() > 0);
        assertEquals(expected, field.getAdapter().getItem(0));
        // The full chosen text is set first. The listener is then called with position 0, so a
        // screen that records something on a pick (such as selectedStateId) sees the same state as
        // after a real tap. A field with no listener just keeps the text.
        field.setText(expected);
        if (field.getOnItemClickListener() != null) {
            field.getOnItemClickListener().onItemClick(null, null, 0, 0);
        }
    }

    /**
     * With one cart entry added, the cart shows its content layout, which holds the address views
     * the tests use. waitUntil on shown(...) covers the asynchronous load.
     */
    private CartListActivity cartWithOneItem() throws Exception {
        addToCart("501", "2");
        CartListActivity cart = start(CartListActivity.class, new Intent());
        waitUntil(() -> shown(cart.contentLayout));
        return cart;
    }

    @Test
    public void aNewAddressWithSuggestedStateAndCityReturnsToTheCartChosen() throws Exception {
        String mobile = shopper();
        CartListActivity cart = cartWithOneItem();
        cart.addAddressView.performClick();
        IntentForResult request = shadowOf(cart).getNextStartedActivityForResult();
        AddAddressActivity form = start(AddAddressActivity.class, request.intent);
        assertEquals("Test User", form.nameInput.getText().toString());
        assertEquals(mobile, form.mobileInput.getText().toString());

        pickSuggestion(form.stateInput, "andh", "Andhra Pradesh");
        // Picking the state suggestion sets the state id to "1". That id is what the server later
        // stores as "sid".
        assertEquals("1", form.selectedStateId);
        pickSuggestion(form.cityInput, "kaki", "Kakinada");
        form.addressInput.setText("12 Canal Road");
        form.pincodeInput.setText("533001");
        form.saveButton.performClick();
        // Checked straight after the click, before waiting: the button stays disabled while the
        // save request is in flight.
        assertFalse(form.saveButton.isEnabled());
        waitUntil(form::isFinishing);

        assertEquals(1, server.account(mobile).getJSONArray("addresses").length());
        JSONObject saved = server.account(mobile).getJSONArray("addresses").getJSONObject(0);
        assertEquals("Kakinada", saved.getString("city"));
        assertEquals("1", saved.getString("sid"));
        assertEquals(1, shadowOf(form).getResultCode());
        Intent result = shadowOf(form).getResultIntent();
        assertEquals(saved.getString("add_id"), result.getStringExtra("add_id"));

        shadowOf(cart).receiveResult(request.intent, 1, result);
        waitUntil(() -> cart.addressContainer.getChildCount() == 1);
        View row = cart.addressContainer.getChildAt(0);
        // The row for the address just returned is the checked one, so the cart selects the new
        // address.
        assertTrue(((RadioButton) row.findViewById(R.id.cart_address_radio)).isChecked());
        // Row text format: address, city, state, then " - " and the pincode, followed by a newline
        // and the mobile.
        assertEquals("12 Canal Road, Kakinada, Andhra Pradesh - 533001\n" + mobile, text(row, R.id.cart_address_text));
    }

    @Test
    public void theAddFormChecksEachFieldInTurnAndBackSavesNothing() throws Exception {
        String mobile = shopper();
        // Started with an empty intent, so there is no cart request, only the form's own checks.
        AddAddressActivity form = start(AddAddressActivity.class, new Intent());
        // The name is cleared because the form prefills it from the account, as the first test
        // shows.
        form.nameInput.setText("");
        form.saveButton.performClick();
        // Each press reports only the first failing field in form order. Fixing one field
        // therefore moves the toast on to the next field.
        assertEquals("Please enter the name", toast());
        form.nameInput.setText("Al");
        form.saveButton.performClick();
        // "Al" has two characters, one short of the minimum of three.
        assertEquals("The name needs at least 3 characters", toast());
        form.nameInput.setText("Ravi Kumar");
        form.mobileInput.setText("98765");
        form.saveButton.performClick();
        assertEquals("Enter a valid 10 digit mobile number", toast());
        form.mobileInput.setText("9876543210");
        form.saveButton.performClick();
        assertEquals("Please enter the state", toast());
        form.stateInput.setText("Odisha");
        // A single space counts as no city, so the city check trims its input.
        form.cityInput.setText(" ");
        form.saveButton.performClick();
        assertEquals("Please enter the city", toast());
        form.cityInput.setText("Paradip");
        form.saveButton.performClick();
        assertEquals("Please enter the address", toast());
        form.addressInput.setText("Port Road");
        form.saveButton.performClick();
        assertEquals("Please enter the pincode", toast());
        // "000000" has six digits yet is still refused as a pincode.
        form.pincodeInput.setText("000000");
        form.saveButton.performClick();
        assertEquals("Enter a valid 6 digit pincode", toast());
        // None of the refused presses stored anything.
        assertEquals(0, server.account(mobile).getJSONArray("addresses").length());

        // Back still finishes with result code 1 and a fixed add_id extra, so a caller always gets
        // a result even when nothing was saved.
        form.onBackPressed();
        assertTrue(form.isFinishing());
        assertEquals(1, shadowOf(form).getResultCode());
        assertEquals("sri", shadowOf(form).getResultIntent().getStringExtra("add_id"));
    }

    @Test
    public void editingAnAddressSavesItAndTheCartShowsTheChange() throws Exception {
        String mobile = shopper();
        String addId = saveAddress("Ravi Kumar", "Kakinada");
        CartListActivity cart = cartWithOneItem();
        // Each cart address row carries its own edit control. The first row is the address saved
        // just above.
        cart.addressContainer.getChildAt(0).findViewById(R.id.cart_address_edit).performClick();
        IntentForResult request = shadowOf(cart).getNextStartedActivityForResult();
        EditAddressActivity form = start(EditAddressActivity.class, request.intent);
        assertEquals("Ravi Kumar", form.nameInput.getText().toString());
        assertEquals("Kakinada", form.cityInput.getText().toString());
        // The edit form takes the state id from the saved address, so only the city is picked
        // again below.
        assertEquals("1", form.stateId);

        pickSuggestion(form.cityInput, "bhima", "Bhimavaram");
        form.addressInput.setText("7 Market Street");
        form.zipInput.setText("534201");
        form.saveButton.performClick();
        waitUntil(form::isFinishing);

        JSONObject saved = server.account(mobile).getJSONArray("addresses").getJSONObject(0);
        assertEquals("7 Market Street", saved.getString("address"));
        assertEquals("Bhimavaram", saved.getString("city"));
        // The add_id is the same and the first stored entry now holds the new values, so editing
        // updates the address in place rather than adding one.
        assertEquals(addId, shadowOf(form).getResultIntent().getStringExtra("add_id"));

        shadowOf(cart).receiveResult(request.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        waitUntil(() -> text(cart.addressContainer.getChildAt(0), R.id.cart_address_text).startsWith("7 Market Street, Bhimavaram"));
    }

    @Test
    public void theEditFormRefusesABadPincodeAndBackKeepsTheAddress() throws Exception {
        String mobile = shopper();
        String addId = saveAddress("Ravi Kumar", "Kakinada");
        JSONObject address = server.account(mobile).getJSONArray("addresses").getJSONObject(0);
        Intent intent = new Intent(app, EditAddressActivity.class);
        // These eight keys are copied from the stored address. JSONObject.getString throws if a
        // key is absent, so each key must exist on the server's address.
        for (String key : new String[] {"add_id", "name", "address", "state", "city", "mobile", "zip", "sid"}) {
            intent.putExtra(key, address.getString(key));
        }
        EditAddressActivity form = start(EditAddressActivity.class, intent);
        form.zipInput.setText("000000");
        form.saveButton.performClick();
        assertEquals("Enter a valid 6 digit pincode", toast());
        // A name with a leading space is refused with "Name is required", and the field is
        // emptied.
        form.nameInput.setText(" Ravi");
        form.saveButton.performClick();
        assertEquals("Name is required", toast());
        assertEquals("", form.nameInput.getText().toString());

        form.onBackPressed();
        assertEquals("sri", shadowOf(form).getResultIntent().getStringExtra("add_id"));
        // The stored zip is still the one saveAddress gave, so neither the refused saves nor the
        // back press changed the address.
        assertEquals("533001", server.account(mobile).getJSONArray("addresses").getJSONObject(0).getString("zip"));
        assertEquals(addId, address.getString("add_id"));
    }
}
