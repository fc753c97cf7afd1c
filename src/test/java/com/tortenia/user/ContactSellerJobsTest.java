/*
 * Robolectric tests of the contact-seller form opened from the home tile: a logged-in user fills
 * the form, taps call back, and the tests check the thank-you dialog and the lead the test server
 * stored. The submit helper taps call back and reports the first error it finds, reading the text
 * fields first and then the error labels. Because the form checks its fields in a fixed order,
 * theFormChecksEachFieldInTurn fixes one field per submit and expects the next error. The session
 * is written before the form opens, because the form fills in the name and mobile from it, and a
 * name with digits or a stale token changes what submit reports.
 */
package com.tortenia.user;

import static com.tortenia.user.OffersJobsTest.fromHome;
import static com.tortenia.user.OffersJobsTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import api.SessionManager;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Contact a seller. */
@RunWith(RobolectricTestRunner.class)
public class ContactSellerJobsTest extends AppTest {

    /**
     * Sets the text of the EditText with this id directly; setText still runs any attached text
     * watchers, as typing would.
     */
    private static void type(ContactSellerFormActivity form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    @Test
    public void thePrefilledFormStoresTheEnquiry() throws Exception {
        // Must run before the form opens, since the name and mobile fields are filled in from the
        // logged-in session.
        String mobile = loggedInUser();
        ContactSellerFormActivity form = open(ContactSellerFormActivity.class, fromHome(R.id.home_contact_seller));
        assertEquals("Test User", form.nameEditText.getText().toString());
        assertEquals(mobile, form.mobileEditText.getText().toString());

        type(form, R.id.etCompany, "Sea Farms");
        type(form, R.id.etEmail, "farm@example.com");
        // The second contact option and the third tab become "role" 2 and "stype" 3 in the stored
        // lead, as asserted below.
        form.findViewById(R.id.tvOption_two).performClick();
        form.findViewById(R.id.tv_tab_three).performClick();
        type(form, R.id.etMessage, "Please call about feed prices");
        form.findViewById(R.id.tv_call_back).performClick();
        // The enquiry is sent asynchronously, so the dialog only appears once the server reply has
        // been handled.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Thank you, Test User. The seller will call you soon.", shadowOf(done).getMessage().toString());
        // The newest lead is the last entry of the server's list.
        JSONObject lead = server.leads().getJSONObject(server.leads().length() - 1);
        assertEquals("seller", lead.getString("kind"));
        assertEquals(session().get("userid"), lead.getString("user"));
        assertEquals(mobile, lead.getString("mobile"));
        assertEquals("Sea Farms", lead.getString("cname"));
        assertEquals("farm@example.com", lead.getString("email"));
        assertEquals("Please call about feed prices", lead.getString("message"));
        assertEquals("3", lead.getString("stype"));
        assertEquals("2", lead.getString("role"));

        // The negative button dismisses the dialog; idling the main looper runs the work it posts,
        // after which the form is finishing.
        done.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(form.isFinishing());
    }

    /** Taps "call back" and returns the error the first failing check shows, or "sent" once a request went out. */
    private static String submit(ContactSellerFormActivity form) {
        // The count is taken before the tap, so "sent" means a new lead arrived and not merely
        // that one already existed.
        int leads = server.leads().length();
        form.findViewById(R.id.tv_call_back).performClick();
        // Waits until the progress bar is hidden, which holds both when a check fails straight
        // away and when a request has finished.
        waitUntil(() -> form.progressBar.getVisibility() == View.GONE);
        for (EditText field : new EditText[] {form.nameEditText, form.mobileEditText, form.companyEditText,
                form.emailEditText}) {
            // Only the first field with an error counts, in form order: name, mobile, company,
            // email.
            if (field.getError() != null) {
                String error = field.getError().toString();
                // The error is cleared after reading, so the next submit does not report a stale
                // error from this field.
                field.setError(null);
                return error;
            }
        }
        // These labels are not reset here, so the form itself must hide a label once its choice or
        // message is valid, or every later submit would return it again.
        for (TextView label : new TextView[] {form.optionError, form.tabError, form.messageError}) {
            if (label.getVisibility() == View.VISIBLE) {
                return label.getText().toString();
            }
        }
        // "nothing" means that no check failed and no lead reached the server either.
        return server.leads().length() > leads ? "sent" : "nothing";
    }

    @Test
    public void theFormChecksEachFieldInTurn() throws Exception {
        loggedInUser();
        ContactSellerFormActivity form = open(ContactSellerFormActivity.class, fromHome(R.id.home_contact_seller));
        // With company and email empty, the company check fails first; "Se" with two letters is
        // then too short.
        assertEquals(form.getString(R.string.company_name_error), submit(form));
        type(form, R.id.etCompany, "Se");
        assertEquals(form.getString(R.string.invalid_name), submit(form));
        type(form, R.id.etCompany, "Sea Farms");
        assertEquals(form.getString(R.string.err_email), submit(form));
        type(form, R.id.etEmail, "farm@example");
        assertEquals(form.getString(R.string.invalid_email), submit(form));
        type(form, R.id.etEmail, "farm@example.com");
        assertEquals(form.getString(R.string.contact_option_error), submit(form));
        form.findViewById(R.id.tvOption_one).performClick();
        assertEquals(form.getString(R.string.contact_tab_error), submit(form));
        form.findViewById(R.id.tv_tab_one).performClick();
        assertEquals(form.getString(R.string.message_validation), submit(form));
        type(form, R.id.etMessage, "Hi");
        // The message label's text starts with an asterisk, unlike the other errors: "Hi" is too
        // short and "Hi there" passes.
        assertEquals("*" + form.getString(R.string.invalid_name), submit(form));
        type(form, R.id.etMessage, "Hi there");
        assertEquals("sent", submit(form));
    }

    @Test
    public void aSessionNameWithDigitsIsRefusedClearedAndCanBeTypedAgain() throws Exception {
        loggedInUser();
        HashMap<String, String> user = session();
        // Rewrites the session so that the stored name contains a digit and every other value is
        // kept.
        new SessionManager(app).createLoginSession(user.get("userid"), user.get("token"), "Farmer 2", user.get("email"),
                user.get("mobile"), "0", "");
        ContactSellerFormActivity form = open(ContactSellerFormActivity.class, fromHome(R.id.home_contact_seller));
        // The first submit rejects the name and empties the field. The second submit fails on the
        // now empty name, and the field stays editable.
        assertEquals(form.getString(R.string.fullname_error), submit(form));
        assertEquals("", form.nameEditText.getText().toString());
        assertEquals(form.getString(R.string.fullname_error), submit(form));
        assertTrue(form.nameEditText.onCheckIsTextEditor());
        type(form, R.id.etName, "Farmer Two");
        assertEquals(form.getString(R.string.company_name_error), submit(form));
    }

    @Test
    public void aStaleSessionStoresNothingAndKeepsTheForm() throws Exception {
        loggedInUser();
        HashMap<String, String> user = session();
        // Keeps the user but swaps in a token the server will not accept.
        new SessionManager(app).createLoginSession(user.get("userid"), "stale", user.get("username"), user.get("email"),
                user.get("mobile"), "0", "");
        ContactSellerFormActivity form = open(ContactSellerFormActivity.class, fromHome(R.id.home_contact_seller));
        type(form, R.id.etCompany, "Sea Farms");
        type(form, R.id.etEmail, "farm@example.com");
        form.findViewById(R.id.tvOption_one).performClick();
        form.findViewById(R.id.tv_tab_one).performClick();
        type(form, R.id.etMessage, "Hi there");
        // Every field passes its check, but the rejected token means no lead is stored, no dialog
        // appears and the typed values stay.
        assertEquals("nothing", submit(form));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Sea Farms", form.companyEditText.getText().toString());
        assertFalse(form.isFinishing());
    }
}
