/*
 * Runs a form where a signed-in user asks a seller to call back, and shows a flash ad over it.
 * onCreate fills the name and mobile fields from the stored session, wires tap listeners that
 * record the chosen option and tab, and starts FlashAdLoadTask. That task's result goes to
 * showFlashAd; closing the ad starts FlashAdCloseTask. The call-back button checks the fields in a
 * fixed order and, once all pass, starts SellerLeadTrackTask, whose reply shows a confirmation
 * that resets the form and closes the screen. The tasks read shared fields: userId, token and
 * baseUrl are set in onCreate before any task starts, and showFlashAd reads isPaused, which the
 * lifecycle callbacks keep up to date.
 */
package com.tortenia.user;

import androidx.core.view.MenuItemCompat;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import api.ApiClient;
import api.SessionManager;

import app.bookings.FlashAdHandler;

import fonts.FontApplier;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.tortenia.user.supportedservices.AnalyticsApplication;
import com.squareup.picasso.Picasso;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactSellerFormActivity extends AppCompatActivity {
    /**
     * Name and mobile are filled from the session in onCreate and made read-only there; the other
     * three fields start empty and are cleared again after a successful submit.
     */
    EditText nameEditText, companyEditText, mobileEditText, emailEditText, messageEditText;
    TextView tabOneLabel, tabTwoLabel, tabThreeLabel, callBackButton, tabError, optionError, messageError, footerLabel, headerLabel, titleLabel, subtitleLabel;
    TextView optionOneLabel, optionTwoLabel, optionThreeLabel;
    Typeface typeface;
    /**
     * selectedOption starts as "0", which the submit check reads as no option chosen, and
     * selectedTab starts as null. A successful submit resets them to "0" and "". baseUrl is joined
     * directly with endpoint names such as "trackSellerLead" in every task, so it must hold the
     * full prefix.
     */
    String selectedOption = "0", selectedTab, userId, token, baseUrl;
    /**
     * Raw map from the session; each read casts its value to String or CharSequence, and a key
     * that is absent yields null.
     */
    HashMap userData;
    InputMethodManager inputMethodManager;
    SessionManager session;
    ProgressBar progressBar;
    /**
     * 1 between onPause and onResume, 0 otherwise; showFlashAd reads it when an ad arrives to
     * decide whether to show the dialog.
     */
    int isPaused = 0;

    private Tracker tracker;
    AnalyticsApplication application;

    /**
     * matches() needs the whole text to be ASCII letters and spaces: "Ann Lee" passes, while
     * "Ann2" or "Anne-Marie" fail because of the digit or hyphen.
     */
    public static final Pattern NAME_PATTERN = Pattern.compile("[a-zA-Z ]+");
    // Filter that blocks spaces
    private InputFilter spaceFilter = new InputFilter() {
        // Returning "" drops the inserted text and null keeps it. The contains test is true only
        // when the inserted text is "" or a single " ", so a typed space is dropped, but a longer
        // paste such as "a b" passes. The submit handler strips any spaces that remain.
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            if (source != null && " ".contains("" + source)) return "";
            return null;
        }
    };

    //Called when the activity is paused.
    @Override
    protected void onPause() {
        super.onPause();
        //Remember the pause so the flash ad is not shown until onResume, unless it is force update
        isPaused = 1;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reset on return, so an ad that arrives while the screen is visible can be shown.
        isPaused = 0;
    }

    //To load the flash ad for this screen
    private class FlashAdLoadTask extends AsyncTask<String, Void, String> {
        String title = getResources().getString(R.string.alert);
        String message = getResources().getString(R.string.some_thing_went_wrong);
        /**
         * Sent unchanged as the flag argument of logActivity on every ad request.
         */
        String flag = "1";

        @Override
        protected String doInBackground(String... params) {
            // Runs off the main thread; baseUrl, userId and token are read here, so onCreate must
            // set them before execute.
            final String url = baseUrl + "getFlashAd";
            ApiClient client = new ApiClient(getApplicationContext());
            // The server gets the full screen name. For this screen that is
            // "com.tortenia.user.ContactSellerFormActivity".
            return client.logActivity(url, userId, token, flag, "com.tortenia.user." + params[0]);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(String s) {
            // Runs on the main thread, so it can build the ad dialog. Only the first entry of
            // "imgs" is used. A missing key throws JSONException, which is printed, and no ad is
            // shown.
            String response = s;
            super.onPostExecute(response);
            try {
                if (response != null && !response.isEmpty()) {
                    JSONObject object = new JSONObject(response);
                    JSONArray jsonArray = object.getJSONArray("imgs");
                    // An empty "imgs" array means there is no ad for this screen, and nothing is
                    // shown.
                    if (jsonArray.length() != 0) {
                        JSONObject imgObj = jsonArray.getJSONObject(0);

                        String imgPath = imgObj.getString("img");
                        String serial_number = imgObj.getString("sno");
                        String image_id_value = imgObj.getString("id");

                        String adId = imgObj.getString("ad_id");
                        String discountValue = imgObj.getString("dis_val");
                        String discountOperator = imgObj.getString("dis_opr");
                        String discountType = imgObj.getString("dis_type");
                        String type = imgObj.getString("type");
                        String tid = imgObj.getString("tid");
                        String dealType = imgObj.getString("dtype");
                        String title = imgObj.getString("title");
                        String ownerId = imgObj.getString("ownerid");
                        String delayTime = imgObj.getString("delay_time");
                        String dealId = imgObj.getString("deal_id");
                        String dealIds = imgObj.getString("deal_ids");
                        String appUpdateFlag = imgObj.getString("app_updateflag");
                        String productId = imgObj.getString("pid");
                        // A delay_time that is not a whole number throws NumberFormatException
                        // here. The general catch below logs it and sends it to analytics, and the
                        // ad is not shown.
                        Long delayTimeInt = Long.parseLong(delayTime);
                        String dealOfferType = imgObj.getString("deal_offer_type");
                        String link = imgObj.getString("link");

                        String count = object.getString("count");
                        String show = object.getString("show");
                        // The style resource id is passed as the dialog's window animation.
                        showFlashAd(R.style.DialogTheme, imgPath, adId, link, type, image_id_value, title, ownerId, dealId, productId, dealOfferType, tid, discountValue, discountOperator, discountType, dealType, dealIds, appUpdateFlag);
                    }
                } else {
                    // A null or empty reply only shows a short toast; the form stays usable.
                    Toast.makeText(getApplicationContext(), R.string.empty_response, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                // Any failure other than JSON parsing is logged and also reported through the
                // application's exception tracker.
                Log.e("Json Response Error", e.toString());
                AnalyticsApplication.getInstance().trackException(e);
            }

        }
    }

    /**
     * Builds a dialog from flash_ad_layout, loads the image into it and wires its two taps. An
     * appUpdateFlag of "1" (any case) marks a forced-update ad. Such an ad cannot be closed by
     * back or an outside tap, its cancel icon is disabled, a tap on the image does not close it,
     * and it is shown even while the screen is paused.
     */
    private void showFlashAd(int flashAdAnimationType, String imagePath, String adId, String link, String type, String image_id, String title, String ownerId, String dealId, String productId, String dealOfferType, String tid, String discountValue, String discountOperator, String discountType, String dealType, String dealIds, String appUpdateFlag) {
        final Dialog dialog = new Dialog(ContactSellerFormActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.flash_ad_layout);
        dialog.getWindow().getAttributes().windowAnimations = flashAdAnimationType;
        ImageView ivImageAd = (ImageView) dialog.findViewById(R.id.imageAd);
        ImageView ivCancel = (ImageView) dialog.findViewById(R.id.ivCancel);
        // Transparent window background, so only the layout's own drawing is visible around the
        // ad.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The URL is the flash-ad base string resource followed directly by the path, with no
        // separator added. An empty path skips the load and leaves the image view as the layout
        // defines it.
        if (!imagePath.equals("")) {
            Picasso.get().load(getResources().getString(R.string.flash_ad_image_url) + imagePath).into(ivImageAd);
        }
        if (appUpdateFlag.equalsIgnoreCase("1")) {
            dialog.setCancelable(false);
            ivCancel.setEnabled(false);
        }
        ivImageAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlashAdHandler flashAdHandler = new FlashAdHandler();
                // handleFlashAd gets every ad field and acts on the tap; its return code decides
                // whether the dialog may close.
                int status = flashAdHandler.handleFlashAd(ContactSellerFormActivity.this, adId, link, type, image_id, title, ownerId, dealId, productId, dealOfferType, tid, discountValue, discountOperator, discountType, dealType, dealIds);
                // The dialog closes only when handleFlashAd returns 1 and the ad is not the
                // non-dismissible kind.
                if (status == 1 && !appUpdateFlag.equalsIgnoreCase("1")) {
                    dialog.cancel();
                }
            }
        });
        ivCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses the dialog first, then reports the close with the ad id; the server's
                // reply is not used.
                dialog.dismiss();
                new FlashAdCloseTask().execute(adId);
            }
        });
        // The dialog is shown only while the activity is not finishing and is not paused, or for
        // a forced-update ad. This keeps it off a window that is going away.
        if (!isFinishing()) {
            if (isPaused == 0 || appUpdateFlag.equalsIgnoreCase("1")) {
                dialog.show();
            } else {
                if (!appUpdateFlag.equalsIgnoreCase("1")) {
                    dialog.dismiss();
                }
            }
        } else {
            if (!appUpdateFlag.equalsIgnoreCase("1")) {
                dialog.dismiss();
            }
        }
        // The window spans the full screen width and takes the height of the ad content.
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setLayout(width, height);
    }

    //To Hide keyboard
    public void hideKeyboard() {
        // Without a focused view there is no window token to pass, so nothing is hidden.
        if (getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow((null == getCurrentFocus()) ? null : getCurrentFocus().getWindowToken(), 0);
        }
    }

    //to go back with the slide animation
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed has finished the activity, so this slide animation
        // replaces the default exit transition.
        overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
    }

    //To display the contact seller form
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById or font call below, since those search
        // this content view.
        setContentView(R.layout.activity_contact_seller_form);

        // Loaded once and reused for the title and several labels below.
        typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Regular.ttf");

        ActionBar actionBar = getSupportActionBar();
        TextView toolBarTitle = new TextView(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        toolBarTitle.setLayoutParams(params);
        toolBarTitle.setText(R.string.label_contact_seller_form);
        toolBarTitle.setMaxLines(1);
        toolBarTitle.setTextColor(getResources().getColor(R.color.white));
        // The text size is stored as a string resource and parsed here. A value that is not a
        // whole number throws NumberFormatException and stops onCreate.
        toolBarTitle.setTextSize(Integer.parseInt(getResources().getString(R.string.header)));
        toolBarTitle.setTypeface(typeface);
        toolBarTitle.setAllCaps(true);
        // show the custom title view
        actionBar.setDisplayOptions(16);
        actionBar.setDisplayShowCustomEnabled(true);
        // getSupportActionBar returns null when the theme has no action bar, and these calls would
        // then throw, so the screen's theme must supply one.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        actionBar.setCustomView(toolBarTitle);
        actionBar.setElevation(getResources().getDimension(R.dimen.toolbar_elevation));
        // Set the Roboto font on the screen's views

        FontApplier fontApplier = new FontApplier(getAssets(), "fonts/Roboto_Regular.ttf");
        // get root view from current activity
        ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
        // Runs after setContentView; before the layout is set the content root holds no views.
        fontApplier.applyFont(root);
        actionBar.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.btn_back));

        //To Get Edit Text
        nameEditText = findViewById(R.id.etName);
        companyEditText = findViewById(R.id.etCompany);
        mobileEditText = findViewById(R.id.etMobile);
        emailEditText = findViewById(R.id.etEmail);
        // setFilters replaces the whole filter array, so any filters set in the layout for this
        // field no longer apply.
        emailEditText.setFilters(new InputFilter[]{spaceFilter});
        messageEditText = findViewById(R.id.etMessage);

        //To Get Text View
        tabOneLabel = findViewById(R.id.tv_tab_one);
        tabTwoLabel = findViewById(R.id.tv_tab_two);
        tabThreeLabel = findViewById(R.id.tv_tab_three);
        callBackButton = findViewById(R.id.tv_call_back);
        tabError = findViewById(R.id.tv_tab_error);
        optionError = findViewById(R.id.tv_option_error);
        headerLabel = findViewById(R.id.tv_header_label);
        messageError = findViewById(R.id.tv_message_error);
        footerLabel = findViewById(R.id.tv_footer_label);
        titleLabel = findViewById(R.id.tv_title_label);
        subtitleLabel = findViewById(R.id.tv_sub_title_label);
        optionOneLabel = findViewById(R.id.tvOption_one);
        optionTwoLabel = findViewById(R.id.tvOption_two);
        optionThreeLabel = findViewById(R.id.tvOption_three);

        //To Get Base Url
        baseUrl = getResources().getString(R.string.base_url);

        //To Get Progress Bar
        progressBar = findViewById(R.id.progress);
        // Hidden until a submit starts SellerLeadTrackTask.
        progressBar.setVisibility(View.GONE);

        //To get the analytics tracker
        application = (AnalyticsApplication) getApplication();

        // Used on each call-back tap to log an analytics event.
        tracker = application.getDefaultTracker();

        //To get the user credentials by calling the method in sessionmanager
        session = new SessionManager(getApplicationContext());
        // The session is read before the fields are filled and before the ad task starts, because
        // both use these values.
        userData = session.getUserDetails();
        token = (String) userData.get("token");
        userId = (String) userData.get("userid");

        mobileEditText.setText((CharSequence) userData.get("mobile"));
        nameEditText.setText((CharSequence) userData.get("username"));

        // With the key listener removed these fields cannot be typed in. Their values come from
        // the session, and the name and mobile checks at submit apply to those values. A name
        // that fails the letters check is cleared and can then be typed in again.
        mobileEditText.setKeyListener(null);
        nameEditText.setKeyListener(null);

        //To Load Ad
        FlashAdLoadTask fAdLoadTask = new FlashAdLoadTask();
        // The ad loads asynchronously. It is shown from onPostExecute only if the screen is not
        // paused at that point, or if it is a forced-update ad.
        fAdLoadTask.execute(getClass().getSimpleName());

        callBackButton.setTypeface(typeface);
        footerLabel.setTypeface(typeface);
        headerLabel.setTypeface(typeface);
        titleLabel.setTypeface(typeface);
        subtitleLabel.setTypeface(typeface);
        // INVISIBLE rather than GONE keeps the space of the error labels, so the form does not
        // shift when one appears.
        tabError.setVisibility(View.INVISIBLE);
        optionError.setVisibility(View.INVISIBLE);

        messageEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The hint is cleared while the message field has focus and restored when focus
                // leaves.
                if (hasFocus) {
                    messageEditText.setHint("");
                } else {
                    messageEditText.setHint(R.string.form_message);
                }
            }
        });

        //When click on option_one, setting the color to orange and return option_one value
        optionOneLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each of the three option listeners highlights its own label and resets the other
                // two, so at most one option looks selected. The listener's number, "1" to "3", is
                // stored for submit.
                optionOneLabel.setTextColor(getResources().getColor(R.color.deals_orange));
                optionTwoLabel.setTextColor(getResources().getColor(R.color.light_black));
                optionThreeLabel.setTextColor(getResources().getColor(R.color.light_black));
                optionOneLabel.setBackground(getDrawable(R.drawable.tab_bg_selected_shape));
                optionTwoLabel.setBackground(getDrawable(R.drawable.tab_bg_shape));
                optionThreeLabel.setBackground(getDrawable(R.drawable.tab_bg_shape));
                selectedOption = "1";
            }
        });

        //When click on option_two, setting the color to orange and return option two value
        optionTwoLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                optionOneLabel.setTextColor(getResources().getColor(R.color.light_black));
                optionTwoLabel.setTextColor(getResources().getColor(R.color.deals_orange));
                optionThreeLabel.setTextColor(getResources().getColor(R.color.light_black));
                optionOneLabel.setBackground(getDrawable(R.drawable.tab_bg_shape));
                optionTwoLabel.setBackground(getDrawable(R.drawable.tab_bg_selected_shape));
                optionThreeLabel.setBackground(getDrawable(R.drawable.tab_bg_shape));
                selectedOption = "2";
            }
        });

        //When click on option_three, setting the color to orange and return option three value
        optionThreeLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                optionOneLabel.setTextColor(getResources().getColor(R.color.light_black));
                optionTwoLabel.setTextColor(getResources().getColor(R.color.light_black));
                optionThreeLabel.setTextColor(getResources().getColor(R.color.deals_orange));
                optionOneLabel.setBackground(getDrawable(R.drawable.tab_bg_shape));
                optionTwoLabel.setBackground(getDrawable(R.drawable.tab_bg_shape));
                optionThreeLabel.setBackground(getDrawable(R.drawable.tab_bg_selected_shape));
                selectedOption = "3";
            }
        });

        //When click on tab_one, setting the color to orange and return tab one value
        tabOneLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same pattern as the options: one tab highlighted, and its number "1" to "3"
                // stored in selectedTab.
                tabOneLabel.setTextColor(getResources().getColor(R.color.deals_orange));
                tabTwoLabel.setTextColor(getResources().getColor(R.color.light_black));
                tabThreeLabel.setTextColor(getResources().getColor(R.color.light_black));
                tabOneLabel.setBackground(getDrawable(R.drawable.tab_bg_selected_shape));
                tabTwoLabel.setBackground(getDrawable(R.drawable.tab_bg_shape));
                tabThreeLabel.setBackground(getDrawable(R.drawable.tab_bg_shape));
                selectedTab = "1";
            }
        });

        //When click on tab_two, setting the color to orange and return tab two value
        tabTwoLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tabOneLabel.setTextColor(getResources().getColor(R.color.light_black));
                tabTwoLabel.setTextColor(getResources().getColor(R.color.deals_orange));
                tabThreeLabel.setTextColor(getResources().getColor(R.color.light_black));
                tabOneLabel.setBackground(getDrawable(R.drawable.tab_bg_shape));
                tabTwoLabel.setBackground(getDrawable(R.drawable.tab_bg_selected_shape));
                tabThreeLabel.setBackground(getDrawable(R.drawable.tab_bg_shape));
                selectedTab = "2";
            }
        });

        //When click on tab_three, setting the color to orange and return tab three value
        tabThreeLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tabOneLabel.setTextColor(getResources().getColor(R.color.light_black));
                tabTwoLabel.setTextColor(getResources().getColor(R.color.light_black));
                tabThreeLabel.setTextColor(getResources().getColor(R.color.deals_orange));
                tabOneLabel.setBackground(getDrawable(R.drawable.tab_bg_shape));
                tabTwoLabel.setBackground(getDrawable(R.drawable.tab_bg_shape));
                tabThreeLabel.setBackground(getDrawable(R.drawable.tab_bg_selected_shape));
                selectedTab = "3";
            }
        });
        //when click on call_back button
        callBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Sent on every tap before validation, so taps that fail a check are counted too.
                tracker.send(new HitBuilders.EventBuilder().setCategory("Register as partner").setAction("On click on request call back!").build());

                //to get InputMethodManager service
                inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                //to get the focus which is needed for hiding the keyboard
                View focusedView = ContactSellerFormActivity.this.getCurrentFocus();
                if (focusedView != null) {
                    IBinder ib = getCurrentFocus().getWindowToken();
                    inputMethodManager.hideSoftInputFromWindow(ib, 0);
                }
                // to check for the mobile number validations while submitting the details
                if (mobileEditText.getText().length() == 0) {
                    mobileEditText.setError(getString(R.string.mobile_error));
                    mobileEditText.requestFocus();
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                } else if (mobileEditText.getText().length() < 10 || mobileEditText.getText().length() > 10) {
                    mobileEditText.setError(getString(R.string.invalid_mobile));
                    mobileEditText.requestFocus();
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                } else if (nameEditText.getText().length() == 0) {
                    nameEditText.setError(getString(R.string.fullname_error));
                    nameEditText.requestFocus();
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                } else if (nameEditText.getText().length() < 3) {
                    nameEditText.setError(getString(R.string.invalid_name));
                    nameEditText.requestFocus();
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                } else if (!nameEditText.getText().toString().equals("") && !NAME_PATTERN.matcher(nameEditText.getText().toString()).matches()) {
                    nameEditText.setError(getString(R.string.fullname_error));
                    nameEditText.requestFocus();
                    nameEditText.setText("");
                    nameEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                } else if (companyEditText.getText().length() == 0) {
                    companyEditText.setError(getString(R.string.company_name_error));
                    companyEditText.requestFocus();
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    // The company and email branches also hide the option, tab and message errors,
                    // so a label left from an earlier tap is not shown next to a field error.
                    optionError.setVisibility(View.INVISIBLE);
                    tabError.setVisibility(View.INVISIBLE);
                    messageError.setVisibility(View.INVISIBLE);

                } else if (companyEditText.getText().length() < 3) {
                    companyEditText.setError(getString(R.string.invalid_name));
                    companyEditText.requestFocus();
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    optionError.setVisibility(View.INVISIBLE);
                    tabError.setVisibility(View.INVISIBLE);
                    messageError.setVisibility(View.INVISIBLE);
                } else if (emailEditText.getText().toString().equals("")) {
                    emailEditText.setError(getString(R.string.err_email));
                    emailEditText.requestFocus();
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    optionError.setVisibility(View.INVISIBLE);
                    tabError.setVisibility(View.INVISIBLE);
                    messageError.setVisibility(View.INVISIBLE);
                } else if (!emailEditText.getText().toString().equals("") && emailEditText.getText().toString().contains(" ")) {
                    String email = emailEditText.getText().toString().trim();
                    emailEditText.setText(email.replaceAll("\\s+", ""));
                    optionError.setVisibility(View.INVISIBLE);
                    tabError.setVisibility(View.INVISIBLE);
                    messageError.setVisibility(View.INVISIBLE);
                } else if (!Patterns.EMAIL_ADDRESS.matcher(emailEditText.getText().toString()).matches()) {
                    emailEditText.setError(getString(R.string.invalid_email));
                    emailEditText.requestFocus();
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    optionError.setVisibility(View.INVISIBLE);
                    tabError.setVisibility(View.INVISIBLE);
                    messageError.setVisibility(View.INVISIBLE);
                } else if (selectedOption == null || selectedOption == " " || selectedOption == "0") {
                    optionError.setVisibility(View.VISIBLE);
                    tabError.setVisibility(View.INVISIBLE);
                    messageError.setVisibility(View.INVISIBLE);
                } else if (selectedTab == null || selectedTab == "") {
                    tabError.setVisibility(View.VISIBLE);
                    optionError.setVisibility(View.INVISIBLE);
                    messageError.setVisibility(View.INVISIBLE);
                } else if (messageEditText.getText().length() == 0) {
                    tabError.setVisibility(View.INVISIBLE);
                    // Message errors are shown in the separate messageError label instead of with
                    // setError on the field.
                    messageError.setText(getString(R.string.message_validation));
                    messageError.setVisibility(View.VISIBLE);
                    messageEditText.requestFocus();
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    optionError.setVisibility(View.INVISIBLE);
                    tabError.setVisibility(View.INVISIBLE);
                } else if (messageEditText.getText().length() < 3) {
                    tabError.setVisibility(View.INVISIBLE);
                    // The text is an asterisk followed by the short-name message, the same string
                    // used for short names and companies.
                    messageError.setText("" + "*" + getString(R.string.invalid_name));
                    messageError.setVisibility(View.VISIBLE);
                    messageEditText.requestFocus();
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    optionError.setVisibility(View.INVISIBLE);
                    tabError.setVisibility(View.INVISIBLE);
                } else {
                    optionError.setVisibility(View.INVISIBLE);
                    tabError.setVisibility(View.INVISIBLE);
                    messageError.setVisibility(View.INVISIBLE);

                    String message = messageEditText.getText().toString();
                    String company = companyEditText.getText().toString();
                    // The order here fixes the meaning of params[0] to params[6] in
                    // SellerLeadTrackTask: name, mobile, email, company, message, tab, option.
                    // Both must change together.
                    String[] credentials = new String[]{nameEditText.getText().toString(), mobileEditText.getText().toString(), emailEditText.getText().toString(), company, message, selectedTab, selectedOption};
                    new SellerLeadTrackTask().execute(credentials);
                }
            }
        });
    }

    // Create menu item
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // findItem returns null if R.menu.main has no menu_thememode item, and the calls below
        // would then throw.
        MenuItem store = menu.findItem(R.id.menu_thememode);
        MenuItemCompat.setActionView(store, R.layout.theme_switch);

        // The cast needs the root of theme_switch to be a LinearLayout, or it throws
        // ClassCastException.
        LinearLayout modeLayout = (LinearLayout) MenuItemCompat.getActionView(store);
        modeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                // Tapping this action view hides the keyboard and closes the form with its own
                // enter and exit animations.
                finish();
                overridePendingTransition(R.anim.initial_screen, R.anim.final_screen);
            }
        });
        return true;

    }

    //To close the form when the home button is clicked
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow closes the form with the same slide used for back; every other item goes
        // to the default handling.
        int id = item.getItemId();

        // When home is clicked
        if (id == android.R.id.home) {
            hideKeyboard();
            finish();
            overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //To send the user details to server when click on call_back button
    class SellerLeadTrackTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            final String url = baseUrl + "trackSellerLead";
            ApiClient client = new ApiClient(getApplicationContext());
            // Sends the seven form values in the order the submit handler built them, together
            // with the session's userId and token.
            return client.sendEnquiry(url, userId, token, params[0], params[1], params[2], params[3], params[4], params[5], params[6]);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown before the request starts; onPostExecute hides it whatever the outcome.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String s) {
            String response = s;
            super.onPostExecute(response);
            //to hide the progress bar
            progressBar.setVisibility(View.GONE);

            try {
                if (response != null && !response.isEmpty()) {
                    JSONObject mainJson = new JSONObject(response);
                    // Only a "success" status shows a dialog; any other status leaves the form as
                    // it is. A missing key throws, and the exception is printed.
                    if (mainJson.getString("status").equals("success")) {
                        String msg = mainJson.getString("message");
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ContactSellerFormActivity.this);
                        // An empty server message falls back to the app's own success text.
                        if (msg.equalsIgnoreCase("")) {
                            alertDialog.setMessage(getString(R.string.details_submitted_successfully));
                        } else {
                            alertDialog.setMessage(msg);
                        }
                        alertDialog.setNegativeButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // The OK button puts the form back to its starting state:
                                        // session name and mobile, empty text fields, no option or
                                        // tab, and default styles. It then closes the screen.
                                        mobileEditText.setText((CharSequence) userData.get("mobile"));
                                        nameEditText.setText((CharSequence) userData.get("username"));
                                        companyEditText.setText("");
                                        emailEditText.setText("");
                                        messageEditText.setText("");
                                        selectedTab = "";
                                        selectedOption = "0";
                                        tabOneLabel.setTextColor(getResources().getColor(R.color.light_black));
                                        tabTwoLabel.setTextColor(getResources().getColor(R.color.light_black));
                                        tabThreeLabel.setTextColor(getResources().getColor(R.color.light_black));
                                        tabOneLabel.setBackground(getDrawable(R.drawable.tab_bg_shape));
                                        tabTwoLabel.setBackground(getDrawable(R.drawable.tab_bg_shape));
                                        tabThreeLabel.setBackground(getDrawable(R.drawable.tab_bg_shape));

                                        optionOneLabel.setTextColor(getResources().getColor(R.color.light_black));
                                        optionTwoLabel.setTextColor(getResources().getColor(R.color.light_black));
                                        optionThreeLabel.setTextColor(getResources().getColor(R.color.light_black));
                                        optionOneLabel.setBackground(getDrawable(R.drawable.tab_bg_shape));
                                        optionTwoLabel.setBackground(getDrawable(R.drawable.tab_bg_shape));
                                        optionThreeLabel.setBackground(getDrawable(R.drawable.tab_bg_shape));

                                        mobileEditText.requestFocus();

                                        dialog.cancel();
                                        finish();
                                    }
                                });
                        AlertDialog alert = alertDialog.create();
                        alert.show();
                        // Set after show, but it still applies to later back presses and outside
                        // taps, so only OK closes this dialog.
                        alert.setCancelable(false);
                    }
                } else {
                    // A null or empty reply opens a separate alert screen on top of the form.
                    Intent noConnection = new Intent(ContactSellerFormActivity.this, JsonResponseAlertActivity.class);
                    startActivity(noConnection);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //To tell the server that the flash ad was closed
    class FlashAdCloseTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            final String url = baseUrl + "close_FAd";
            ApiClient client = new ApiClient(getApplicationContext());
            // Reports the closed ad by id with a fixed "1" argument. onPostExecute does nothing
            // with the reply, so a failed report is not noticed here.
            return client.fetchAd(url, userId, token, params[0], "1");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String s) {
            String response = s;
            super.onPostExecute(response);
        }
    }
}
