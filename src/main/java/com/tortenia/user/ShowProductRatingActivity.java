/*
 * Shows, read-only, the ratings a user gave for a product booking and may pop up a flash ad.
 * onCreate binds views, reads user id and token from SessionManager, then starts
 * ProductRatingLoader, which fetches ratings for the Intent's bid extra and fills the rating bars,
 * and FlashAdLoader, which asks the server for an ad tied to this activity's name. An ad reply
 * goes through openAdDialog to showAdDialog, whose close button fires CloseAdTask to report the
 * closing. The paused flag, set by onPause and cleared by onResume, lets showAdDialog skip ads
 * arriving while the screen is not in front.
 */
package com.tortenia.user;

import androidx.core.view.MenuItemCompat;

import api.ApiClient;
import api.SessionManager;

import app.bookings.FlashAdHandler;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import fonts.FontApplier;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.tortenia.user.supportedservices.AnalyticsApplication;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowProductRatingActivity extends AppCompatActivity {
    TextView bookingIdView;
    TextView bookDateView;
    SwitchCompat recommendSwitch;
    boolean recommendChecked;
    Typeface typeface;
    SessionManager session;
    RatingBar overallBar, serviceBar, productBar, packagingBar;
    /**
     * Default to 0f, so a bar keeps showing zero when the reply leaves a rating empty.
     */
    float overallScore, serviceScore, productScore, packagingScore;
    /**
     * Raw strings copied from the rating reply; userId and token authenticate every request made
     * by the three tasks, and baseUrl is the prefix each endpoint name is appended to.
     */
    String userId, token, baseUrl, productRate, servRate, packRate, overRate, recommend, seller, bookDate;
    ProgressBar progressBar;
    AnalyticsApplication analyticsApplication;
    String bookingId;
    /**
     * 1 between onPause and onResume, 0 otherwise; showAdDialog reads it to decide whether an ad
     * may appear.
     */
    int paused = 0;


    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes first, then the slide-out animation replaces the default
        // transition.
        super.onBackPressed();
        overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_product_rating);
        typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Regular.ttf");
        ActionBar actionbar = this.getSupportActionBar();
        TextView textv = new TextView(this);
        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textv.setLayoutParams(textParams);
        textv.setMaxLines(1);
        textv.setTextColor(getResources().getColor(R.color.colorWhite));
        textv.setTextSize(Integer.parseInt(getResources().getString(R.string.ad_opt_checkbox_txt_size)));
        textv.setTypeface(typeface);
        textv.setText(R.string.feedback);
        textv.setAllCaps(true);
        actionbar.setDisplayOptions(16);
        actionbar.setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        actionbar.setCustomView(textv);
        actionbar.setElevation(getResources().getDimension(R.dimen.action_bar_element));
        actionbar.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.back_arrow));
        FontApplier fontApplier = new FontApplier(getAssets(), "fonts/Roboto_Regular.ttf");
        fontApplier.applyFont((ViewGroup) this.findViewById(android.R.id.content));
        bookingIdView = (TextView) findViewById(R.id.ad_id);
        bookDateView = (TextView) findViewById(R.id.book_date);
        recommendSwitch = (SwitchCompat) findViewById(R.id.rcmnd);
        // Disabled from the start so the switch cannot be toggled; applyRating only sets its
        // checked state.
        recommendSwitch.setEnabled(false);
        overallBar = (RatingBar) findViewById(R.id.overaall_rating_view);
        serviceBar = (RatingBar) findViewById(R.id.service_rating_view);
        productBar = (RatingBar) findViewById(R.id.product_rating_view);
        packagingBar = (RatingBar) findViewById(R.id.packaging_rating_view);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        recommendChecked = recommendSwitch.isChecked();
        baseUrl = getResources().getString(R.string.base_url);
        analyticsApplication = (AnalyticsApplication) getApplication();
        analyticsApplication.getDefaultTracker();
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        userId = user.get("userid");
        token = user.get("token");
        Intent mainIntent = getIntent();
        String productId = mainIntent.getStringExtra("bid");
        // Each execute gets a String[] as its single varargs argument, so the raw AsyncTask
        // receives that array itself and doInBackground's cast to String[] succeeds; passing
        // separate strings would build an Object[] and the cast would throw ClassCastException.
        new ProductRatingLoader().execute(new String[]{productId});
        // getSimpleName gives ShowProductRatingActivity, which fetchFlashAd prefixes with the
        // package to form the full class name sent to the server.
        new FlashAdLoader().execute(new String[]{getClass().getSimpleName()});
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu's action item is replaced by the badge layout; tapping it returns to
        // HomePageAfterLogin, clearing activities above it, and finishes this one.
        getMenuInflater().inflate(R.menu.home_menu, menu);
        MenuItem menuItem = menu.findItem(R.id.menu_actionbar_id);
        MenuItemCompat.setActionView(menuItem, R.layout.menu_icon_badge);
        LinearLayout linearLayout = (LinearLayout) MenuItemCompat.getActionView(menuItem);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), HomePageAfterLogin.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_right);

            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar up arrow closes the screen with the same slide used for Back.
        if (item.getItemId() == android.R.id.home) {

            finish();
            overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_right);

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches the booking's ratings off the main thread and applies them on the main thread
     * through onPostExecute.
     */
    class ProductRatingLoader extends AsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown while the request is in flight; applyRating hides it whatever the reply.
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Posts the user id, token and the booking id passed to execute to the getpro_book_rating
         * endpoint; ApiClient's reply is returned as a string for applyRating.
         */
        protected String fetchRating(String... productId1) {
            String fullUrl = baseUrl + "getpro_book_rating";
            ApiClient apiClient = new ApiClient(getApplicationContext());
            return apiClient.fetchBidStatus(fullUrl, userId, token, productId1[0]);
        }

        /**
         * A null or empty reply opens JsonResponseAlertActivity and leaves the screen unfilled.
         * Otherwise every listed key must be present, since getString throws on a missing key and
         * the catch then reports the exception and skips all UI updates.
         */
        protected void applyRating(String productBookingResponse) {
            super.onPostExecute(productBookingResponse);
            progressBar.setVisibility(View.GONE);
            try {
                if (productBookingResponse == null || productBookingResponse.equals("")) {
                    Intent intent = new Intent(ShowProductRatingActivity.this, JsonResponseAlertActivity.class);
                    startActivity(intent);
                } else {
                    JSONObject productBookingResult = new JSONObject(productBookingResponse);
                    productRate = productBookingResult.getString("product_rate");
                    servRate = productBookingResult.getString("serv_rate");
                    packRate = productBookingResult.getString("pack_rate");
                    overRate = productBookingResult.getString("over_rate");
                    recommend = productBookingResult.getString("recomend");
                    seller = productBookingResult.getString("seller");
                    bookDate = productBookingResult.getString("book_date");
                    bookingId = productBookingResult.getString("booking_id");

                    // Scores are parsed only when all the checked strings are non-empty; if any is
                    // empty, every bar keeps its earlier score, initially zero. A non-numeric
                    // value throws NumberFormatException into the catch, leaving the bars
                    // unchanged. Example: over_rate "4" and serv_rate "3.5" give the overall and
                    // service bars 4f and 3.5f.
                    if (!(overRate.equals("") || servRate.equals("") ||
                            productRate.equals("") || packRate.equals("") || overRate.equals("") || recommend.equals(""))) {
                        overallScore = Float.parseFloat(overRate);
                        serviceScore = Float.parseFloat(servRate);
                        productScore = Float.parseFloat(productRate);
                        packagingScore = Float.parseFloat(packRate);
                    }
                    recommendChecked = Boolean.parseBoolean(overRate);
                    overallBar.setRating(overallScore);
                    serviceBar.setRating(serviceScore);
                    productBar.setRating(productScore);
                    packagingBar.setRating(packagingScore);
                    bookDateView.setText(bookDate);
                    bookingIdView.setText(bookingId);
                    // The switch is checked only for the exact lowercase string true; values such
                    // as True or 1 leave it unchecked.
                    if (recommend.equals("true")) {
                        recommendSwitch.setChecked(true);
                    } else {
                        recommendSwitch.setChecked(false);
                    }
                    // All inputs are disabled so the screen shows the ratings without letting them
                    // be edited.
                    overallBar.setEnabled(false);
                    serviceBar.setEnabled(false);
                    productBar.setEnabled(false);
                    packagingBar.setEnabled(false);
                    recommendSwitch.setEnabled(false);
                }
            } catch (Exception e) {
                // Any parse or missing-key error is reported through the analytics tracker instead
                // of crashing the screen.
                AnalyticsApplication.getInstance().trackException(e);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {

            // The cast relies on execute having been given a String[], as in onCreate.
            return fetchRating((String[]) params);
        }

        @Override
        protected void onPostExecute(Object productBookingResponse) {
            // onPostExecute runs on the main thread, so applyRating may update views.
            applyRating((String) productBookingResponse);
        }
    }

    /**
     * Asks the server for a flash ad for this screen and, when one is returned, shows it in a
     * dialog.
     */
    private class FlashAdLoader extends AsyncTask {
        /**
         * adFlag is sent with every ad request; titleText and messageText are read from resources
         * when the task object is created in onCreate.
         */
        String adFlag = "1";
        String titleText = getResources().getString(R.string.ad_popup_title);
        String messageText = getResources().getString(R.string.ad_popup_message);
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        /**
         * Sends the user id, token, adFlag and the fully qualified activity name, for example
         * com.tortenia.user.ShowProductRatingActivity, to the getFlashAd endpoint.
         */
        protected String fetchFlashAd(String... adActivityName1) {
            String fullUrl = baseUrl + "getFlashAd";
            ApiClient apiClient = new ApiClient(getApplicationContext());
            return apiClient.logActivity(fullUrl, userId, token, adFlag, "com.tortenia.user." + adActivityName1[0]);
        }
        /**
         * A null or empty reply shows the json_error toast. Otherwise only the first entry of the
         * imgs array is used, and an empty array shows nothing.
         */
        protected void showFlashAd(String adRespose) {
            super.onPostExecute(adRespose);
            try {
                if ((adRespose == null || adRespose.equals(""))) {
                    Toast.makeText(getApplicationContext(), R.string.json_error, Toast.LENGTH_SHORT).show();
                } else {
                    JSONObject adJson = new JSONObject(adRespose);
                    JSONArray adsJsonArray = adJson.getJSONArray("imgs");
                    if (adsJsonArray.length() != 0) {
                        JSONObject adObject = adsJsonArray.getJSONObject(0);
                        String imageId = adObject.getString("img");
                        // Values read here without being kept still act as checks: a missing sno,
                        // count or show key, or a delay_time that is not a whole number, throws
                        // and no dialog appears.
                        adObject.getString("sno");
                        String idOfNotification = adObject.getString("id");
                        String adIdOfNotification = adObject.getString("ad_id");
                        String disVal = adObject.getString("dis_val");
                        String disOpr = adObject.getString("dis_opr");
                        String disType = adObject.getString("dis_type");
                        String type = adObject.getString("type");
                        String tId = adObject.getString("tid");
                        String dType = adObject.getString("dtype");
                        String title = adObject.getString("title");
                        String ownerId = adObject.getString("ownerid");
                        String dealId = adObject.getString("deal_id");
                        String dealIds = adObject.getString("deal_ids");
                        String appUpdatetFlag = adObject.getString("app_updateflag");
                        String pid = adObject.getString("pid");
                        Long.parseLong(adObject.getString("delay_time"));
                        String dealOfferType = adObject.getString("deal_offer_type");
                        String link = adObject.getString("link");
                        adJson.getString("count");
                        adJson.getString("show");
                        // R.style.AdDialog is applied as the dialog window's animation style.
                        openAdDialog(ShowProductRatingActivity.this, R.style.AdDialog, imageId, adIdOfNotification, link, type, idOfNotification, title, ownerId, dealId, pid, dealOfferType, tId, disVal, disOpr, disType, dType, dealIds, appUpdatetFlag);
                    }
                }
            }
            catch (JSONException e) {
                // JSON errors are only printed; other exceptions are logged and also reported to
                // analytics.
                e.printStackTrace();
            }
            catch (Exception e) {
                Log.e("Json Response Error", e.toString());
                AnalyticsApplication.getInstance().trackException(e);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchFlashAd((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            showFlashAd((String) o);
        }
    }

    /**
     * Static forwarder to the instance method showAdDialog on the given activity;
     * animationListType is a style resource used as the window animation.
     */
    static void openAdDialog(ShowProductRatingActivity activity, int animationListType, String imageUrl, String adId, String adLink, String adType, String idOfNotifation,
                             String titleOfNotification, String ownerId, String dealId, String agencyRegistrationId, String dealOfferType, String titleId, String typeValue,
                             String typeOpr, String typeType, String dealType, String dealIds, String appUpdateFlag) {
        activity.showAdDialog(animationListType, imageUrl, adId, adLink, adType, idOfNotifation, titleOfNotification, ownerId, dealId, agencyRegistrationId, dealOfferType, titleId,
                typeValue, typeOpr, typeType, dealType, dealIds, appUpdateFlag);
    }

    /**
     * Builds a title-less dialog from flash_ad_layout, loads the ad image, wires the image and
     * close taps, then shows it unless the activity is finishing or paused.
     */
    private void showAdDialog(int animationListType, String imageUrl, final String adId, final String adLink, final String adType, final String idOfNotifation, final String titleOfNotification,
                              final String ownerId, final String dealId, final String agencyRegistrationId, final String dealOfferType,
                              final String titleId, final String typeValue, final String typeOpr, final String typeType, final String dealType, final String dealIds, final String appUpdateFlag) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.flash_ad_layout);
        dialog.getWindow().getAttributes().windowAnimations = animationListType;
        ImageView mImageView = (ImageView) dialog.findViewById(R.id.image);
        ImageView close_dialog = (ImageView) dialog.findViewById(R.id.close_dialog);
        // ColorDrawable(0) gives a fully transparent window background, so only the layout's own
        // drawing is visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // The image is fetched with Picasso only when a file name is given, appended to
        // ad_image_base_url; an empty name leaves the image view empty.
        if (!imageUrl.equals("")) {
            Picasso.get()
                    .load(getResources().getString(R.string.ad_image_base_url) + imageUrl)
                    .into(mImageView);
        }
        // appUpdateFlag 1 makes the ad mandatory: Back and outside taps cannot cancel it and the
        // close icon is disabled, so only the image tap can act on it.
        if (appUpdateFlag.equalsIgnoreCase("1")) {
            dialog.setCancelable(false);
            close_dialog.setEnabled(false);
        }
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // FlashAdHandler carries out the ad's action; a return value of 1 cancels the
                // dialog unless it is mandatory, so a mandatory ad stays on screen after its
                // action.
                FlashAdHandler handelAd = new FlashAdHandler();
                int handelError = handelAd.handleFlashAd(ShowProductRatingActivity.this, adId, adLink, adType, idOfNotifation, titleOfNotification, ownerId, dealId,
                        agencyRegistrationId, dealOfferType, titleId, typeValue, typeOpr, typeType, dealType, dealIds);
                if (handelError == 1) {
                    if (!appUpdateFlag.equalsIgnoreCase("1")) {
                        dialog.cancel();
                    }
                }

            }
        });
        close_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses locally first, then reports the closed ad id to the server in the
                // background.
                dialog.dismiss();
                CloseAdTask closeAd = new CloseAdTask();
                closeAd.execute(new String[]{adId});
            }
        });
        // Cases: a finishing activity never shows the dialog; paused with a flag other than 1
        // dismisses it unshown; paused with flag 1, or not paused, shows it. So a mandatory ad
        // appears even when it arrives while the screen is paused.
        if (!isFinishing()) {
            if (paused != 0 && !appUpdateFlag.equalsIgnoreCase("1")) {
                if (!appUpdateFlag.equalsIgnoreCase("1")) {
                    dialog.dismiss();
                }
            } else {
                dialog.show();
            }
        } else {
            if (!appUpdateFlag.equalsIgnoreCase("1")) {
                dialog.dismiss();
            }
        }
        // Stretches the dialog window to the full screen width, with its height fitted to the
        // content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Tells the server an ad was closed; the reply is not used.
     */
    class CloseAdTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Posts the user id, token, the ad id given to execute and the fixed value 1 to the
         * close_FAd endpoint.
         */
        protected String closeFlashAd(String... adId1) {
            String fullUrl = baseUrl + "close_FAd";
            ApiClient apiClient = new ApiClient(getApplicationContext());
            return apiClient.fetchAd(fullUrl, userId, token, adId1[0], "1");
        }

        protected void onCloseResult(String closeResponse) {
            super.onPostExecute(closeResponse);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return closeFlashAd((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            onCloseResult((String) o);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Marks the screen as not in front, so ad replies arriving now are not shown unless
        // mandatory.
        paused = 1;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared on return, letting later ad replies show again.
        paused = 0;
    }
}
