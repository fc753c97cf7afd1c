/*
 * Shows a rating form for one booked product: the booking date and id arrive as intent extras,
 * four RatingBars and a notification switch copy their values into fields through listeners, and
 * the rate button sends those fields to the server in SubmitRatingTask. onCreate also starts two
 * background tasks, one that loads a banner image behind a progress dialog and one that fetches
 * flash ad data and hands the first ad to launchAdDialog. The user id and token read from
 * SessionManager in onCreate are sent with every request these tasks make. The paused flag, set in
 * onPause and cleared in onResume, decides whether a flash ad that arrives late is shown.
 */
package com.tortenia.user;

import com.google.android.gms.analytics.Tracker;

import com.google.android.gms.analytics.HitBuilders;

import androidx.core.view.MenuItemCompat;

import app.bookings.FlashAdHandler;

import api.ApiClient;

import api.SessionManager;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

// Product Rating Screen
public class ProductRatingActivity extends AppCompatActivity {

    private AnalyticsApplication analyticsApplication;
    /**
     * Product and booking ids from the intent extras; SubmitRatingTask reads both fields directly
     * when it builds the rating request.
     */
    String pid;
    String bid;
    String manufacturer;
    String bookDate;
    String bookId;

    ImageView bannerImage;

    RatingBar qualityRatingBar;
    RatingBar priceRatingBar;
    RatingBar serviceRatingBar;
    RatingBar deliveryRatingBar;

    TextView bookDateView;
    TextView bookIdView;
    SwitchCompat notifySwitch;
    TextView rateButton;

    float rating;
    /**
     * Each of the four rating fields holds 0 until its bar's change listener fires, then holds the
     * bar's latest value; SubmitRatingTask reads these fields rather than the bars.
     */
    float qualityRating;
    float priceRating;
    float serviceRating;
    float deliveryRating;

    /**
     * Seeded from the switch in onCreate and then kept in step by its listener, so the value sent
     * matches what the switch shows.
     */
    boolean notifyEnabled;

    private Tracker tracker;

    String baseUrl;
    String imageBaseUrl;
    String userId;
    String token;

    /**
     * Opened and closed only by RatingBannerTask; the submit and flash ad tasks run without any
     * progress indicator.
     */
    ProgressDialog progressDialog;
    Typeface font;

    SessionManager sessionManager;

    /**
     * Filled in onCreate after the tasks are started. The banner task reads them only in
     * onPostExecute, which runs on the main thread and so cannot run before onCreate returns, so
     * the sizes are set by then.
     */
    int screenHeight;
    int screenWidth;

    /**
     * Set to 1 in onPause and 0 in onResume. launchAdDialog shows the flash ad only while this is
     * 0, or for a forced update.
     */
    int paused=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_rating);

        font = Typeface.createFromAsset(this.getAssets(), "fonts/Roboto_Regular.ttf");
        TextView textView = null;

        //custom title in action bar
        ActionBar ab = getSupportActionBar();
        textView = new TextView(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams
                (ActionBar.LayoutParams.FILL_PARENT,
                        ActionBar.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(layoutParams);
        textView.setMaxLines(1);
        textView.setTextColor(getResources().getColor(R.color.white));
        // The title size is stored as a string resource and parsed here, so the resource must hold
        // a plain integer or parseInt throws and onCreate fails.
        textView.setTextSize(Integer.parseInt(getResources().getString(R.string.actionbar_title_size)));
        textView.setTypeface(font);
        textView.setAllCaps(true);
        textView.setText(R.string.rate_product);

        //configure action bar
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        ab.setDisplayShowCustomEnabled(true);
        // The setDisplayOptions call above replaced every display flag with the custom-view flag
        // alone, so the up arrow has to be turned back on after it; its clicks then arrive in
        // onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ab.setCustomView(textView);
        ab.setElevation(getResources().getDimension(R.dimen.action_bar_height));
        ab.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.back_icon));

        FontApplier applier = new FontApplier(getAssets(), "fonts/Roboto_Regular.ttf");
        applier.applyFont((ViewGroup)findViewById(android.R.id.content));

        bookIdView = (TextView)findViewById(R.id.rt_bookid);
        bookDateView = (TextView)findViewById(R.id.rt_bookdate);
        notifySwitch = (SwitchCompat)findViewById(R.id.rt_recieve_notify);

        qualityRatingBar = (RatingBar)findViewById(R.id.rt_quality_rating);
        serviceRatingBar = (RatingBar)findViewById(R.id.rt_service_rating);
        priceRatingBar = (RatingBar)findViewById(R.id.rt_price_rating);
        deliveryRatingBar = (RatingBar)findViewById(R.id.rt_delivery_rating);

        bannerImage = (ImageView)findViewById(R.id.rt_top_banner);
        rateButton = (TextView)findViewById(R.id.rt_rate_button);

        // Read once here so a switch that starts checked in the layout is sent as enabled even if
        // the user never toggles it.
        notifyEnabled = notifySwitch.isChecked();

        progressDialog = new ProgressDialog(this);

        baseUrl = getResources().getString(R.string.base_url);
        imageBaseUrl = getResources().getString(R.string.cdn_image_url);

        //Google analytics
        analyticsApplication = (AnalyticsApplication) getApplication();
        tracker  = analyticsApplication.getDefaultTracker();

        sessionManager=new SessionManager(getApplicationContext());

        // HashMap.get returns null for a missing key, so an absent user id or token is passed on
        // as null to every request below.
        HashMap<String, String> user = sessionManager.getUserDetails();

        userId = user.get("userid");
        token = user.get("token");

        Intent intent = getIntent();
        pid = intent.getStringExtra("pid");
        bid = intent.getStringExtra("bid");
        manufacturer = intent.getStringExtra("manufacturer");

        bookDate = intent.getStringExtra("book_date");
        bookId = intent.getStringExtra("book_id");

        // Set booked date and book id
        bookDateView.setText(bookDate);
        bookIdView.setText(bookId);

        //Load advetise Rating Banner
        new RatingBannerTask().execute();

        //Flash Ad Handler
        new FlashAdTask().execute(this.getClass().getSimpleName());

        // Screen size in pixels, later used as the exact target size of the banner image, for
        // example 1080 by 1920.
        DisplayMetrics displaymetrics = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        screenHeight = displaymetrics.heightPixels;
        screenWidth = displaymetrics.widthPixels;

        notifySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                notifyEnabled = isChecked;
            }
        });

        // Each bar gets its own listener that only stores the new value; nothing is sent until the
        // rate button is tapped.
        qualityRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                qualityRating = v;
            }
        });

        serviceRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                serviceRating = v;
            }
        });

        priceRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                priceRating = v;
            }
        });

        deliveryRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                deliveryRating = v;
            }
        });

        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The analytics event is sent before the request starts, so it is counted whether
                // or not the submission succeeds.
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Product Rating")
                        .setAction("Give Product Rainting")
                        .build());

                // Each tap starts a new SubmitRatingTask that reads the rating fields as they
                // stand when it runs.
                new SubmitRatingTask().execute(bid);
            }
        });

    } //end Oncreate

    // Rating Ad Loader
    class RatingBannerTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog opened here is closed in onPostExecute, where dismiss comes before any
            // parsing.
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {

            // Only the request is made on the background thread; all parsing and view updates wait
            // for onPostExecute on the main thread.
            String requestUrl = baseUrl + "get_rating_banner";
            ApiClient apiClient = new ApiClient(getApplicationContext());
            return apiClient.fetchUserInfo(requestUrl, userId, token);
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);

            // Dismissed first so the dialog closes on every path: empty response, malformed JSON
            // or a loaded banner.
            progressDialog.dismiss();

            try {
                if (response != null && !response.isEmpty()) {

                    JSONObject responseJsonObject = new JSONObject(response);
                    String storyStatus = responseJsonObject.getString("status");

                    // Any non-empty status leads to loading the banner; an empty status leaves the
                    // banner image as the layout set it.
                    if(!storyStatus.equals("")) {

                        JSONObject resultJsonObject = responseJsonObject.getJSONObject("data");
                        String resultImage = resultJsonObject.getString("image");
                        // The URL is cdn_image_url plus the returned name. Picasso fetches in the
                        // background and then scales the image to exactly the screen width and
                        // height measured in onCreate.
                        Picasso
                                .get()
                                .load(imageBaseUrl + resultImage)
                                .resize(screenWidth,screenHeight)
                                .into(bannerImage);
                    }
                }
                else {

                    // A null or empty response opens the JSON alert screen on top of this one, and
                    // no banner is loaded.
                    Intent intent = new Intent(ProductRatingActivity.this, JsonResponseAlertActivity.class);
                    startActivity(intent);
                }
            }
            catch (NullPointerException e) {

                e.printStackTrace();
            }
            catch (JSONException e) {
                // A missing status, data or image key throws JSONException, which is only printed;
                // other exceptions go to analytics instead.
                e.printStackTrace();

            } catch (Exception e){

                AnalyticsApplication.getInstance().trackException(e);
            }
        }

    }

    /**
     * Fetches flash ad data for this screen and, when the response lists at least one ad, passes
     * the first ad's fields to launchAdDialog. The field initialisers run when the task is created
     * in onCreate, so getResources is called on the main thread.
     */
    private class FlashAdTask extends AsyncTask<String, String, String> {

        String adType = "1";
        String defaultTitle = getResources().getString(R.string.app_title);
        String defaultMessage = getResources().getString(R.string.home_flash_error_msg_text);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            // Getting flash ad data
            String flash_data_uri = baseUrl + "getFlashAd";
            ApiClient apiClient = new ApiClient(getApplicationContext());

            // The screen key is the package plus the simple class name, for example
            // "com.tortenia.user.ProductRatingActivity".
            String flash_data = apiClient.logActivity(flash_data_uri, userId, token, adType, "com.tortenia.user."+params[0]);

            return flash_data;
        }

        @Override
        protected void onPostExecute(String flash_data) {

            super.onPostExecute(flash_data);

            try {

                if (flash_data != null && !flash_data.isEmpty()) {

                    JSONObject jsonResponseObject = new JSONObject(flash_data);

                    // getting image array
                    JSONArray arr = jsonResponseObject.getJSONArray("imgs");

                    // Number of ads in json array
                    if(arr.length() != 0) {

                        // Only the first ad is shown
                        JSONObject c = arr.getJSONObject(0);

                        // Every getString here throws JSONException when its key is absent, so an
                        // ad missing any one of these fields is dropped and only a stack trace is
                        // printed.
                        final String imgName = c.getString("img");
                        final String sno = c.getString("sno");
                        final String Id = c.getString("id");
                        final String adId = c.getString("ad_id");
                        final String dis_val = c.getString("dis_val");
                        final String dis_opr = c.getString("dis_opr");
                        final String dis_type = c.getString("dis_type");
                        final String type = c.getString("type");
                        final String tid = c.getString("tid");
                        final String dtype = c.getString("dtype");
                        final String title = c.getString("title");

                        final String ownerid = c.getString("ownerid");
                        final String dealId = c.getString("deal_id");
                        final String dealids = c.getString("deal_ids");
                        final String app_updateflag = c.getString("app_updateflag");
                        final String pid = c.getString("pid");

                        // delay_time must parse as a decimal long; a value such as "2s" throws
                        // NumberFormatException, which falls to the general catch below, is logged
                        // and tracked, and no dialog is shown.
                        final Long delay_time = Long.parseLong(c.getString("delay_time"));

                        final String dealOfferType = c.getString("deal_offer_type");
                        final String link = c.getString("link");

                        //Response Ad parameters
                        String count = jsonResponseObject.getString("count");
                        // The count and show keys must also be present, since a missing one throws
                        // before the dialog is launched.
                        String total = jsonResponseObject.getString("show");

                        // Passed to launchAdDialog, which assigns it as the dialog window's
                        // animation style.
                        final int layoutId = R.style.FlashVideoDialogAnimation;

                        // Launching Flash Ad
                        launchAdDialog(layoutId, imgName, adId, link, type, Id, title, ownerid, dealId, pid, dealOfferType, tid, dis_val, dis_opr, dis_type, dtype,
                                dealids, app_updateflag);
                    }
                }
                else {

                    // Unlike the banner task, a null or empty flash ad response only shows a short
                    // toast and stays on this screen.
                    Toast.makeText(getApplicationContext(), R.string.json_response_null_value, Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {

                e.printStackTrace();

            } catch (Exception e) {

                Log.e("Json Response Error", e.toString());

                // Non-JSON failures, including the number parse above, are both logged and sent to
                // analytics.
                AnalyticsApplication.getInstance().trackException(e);
            }
        }
    }

    //Dialog for display flash ad
    private void launchAdDialog(final int layoutId, final String imgName, final String adId, final String link, final String type, final String Id,
                                final String title, final String ownerid, final String dealId, final String pid, final String dealOfferType, final String tid,
                                final String dis_val, final String dis_opr, final String dis_type, final String dtype, final String dealids,
                                final String appUpdateFlag) {

        // A new dialog is built for each call; nothing keeps a reference to it after this method
        // returns except its own listeners.
        final Dialog dialog = new Dialog(this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.activity_dialog_transparent);

        // The style id is written into the window attributes before the dialog is shown, so it
        // applies to the show and hide animations.
        dialog.getWindow().getAttributes().windowAnimations = layoutId;

        ImageView image = (ImageView)dialog.findViewById(R.id.ad_image);
        ImageView adCancelButton = (ImageView) dialog.findViewById(R.id.flashad_cancel_button);

        // Set Dialog background as transparent
        dialog.getWindow().setBackgroundDrawable(new   ColorDrawable(android.graphics.Color.TRANSPARENT));

        // With an empty image name the dialog is still built and may be shown, only without a
        // loaded image.
        if(!imgName.equals("")) {

            // Ad images use cdn_base_url, a different base from the cdn_image_url used by the
            // rating banner.
            Picasso
                    .get()
                    .load(getResources().getString(R.string.cdn_base_url)+imgName)
                    .into(image);
        }

        // Update Check : Cancelable or not cancelable
        if(appUpdateFlag.equalsIgnoreCase("1")){

            // With the update flag "1", back and outside touches cannot close the dialog and the
            // disabled close button does not react, so the ad stays up until the image handler
            // acts.
            dialog.setCancelable(false);
            adCancelButton.setEnabled(false);
        }

        // When clicking on flash ad image
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Handling Ads click function
                int result = new FlashAdHandler().handleFlashAd(ProductRatingActivity.this, adId, link, type, Id, title,
                        ownerid, dealId, pid, dealOfferType, tid, dis_val, dis_opr, dis_type, dtype, dealids);

                // Only a result of 1 from FlashAdHandler closes the dialog, and then only when the
                // update flag is not "1"; any other result leaves it open.
                if(result == 1){

                    // No dialog close by default on app ads clicking if updateflag is set

                    if(!appUpdateFlag.equalsIgnoreCase("1")) {

                        dialog.cancel();
                    }
                }
            }
        }) ;

        // When clicking on cancel button
        adCancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The dialog is dismissed first, then close_FAd is called with this ad's id so the
                // server can update its count; the response is not used.
                dialog.dismiss();

                // Calling close flash ad to update count
                new CloseFlashAdTask().execute(adId);
            }
        });

        // Show the dialog only while the activity is running and not paused, or for a forced update

        if(!isFinishing()) { // Checking current screen finished or not

            // Between onPause and onResume the ad is not shown, unless it is a forced update.
            if (paused == 0 || appUpdateFlag.equalsIgnoreCase("1")) {

                // Traced: paused 0 shows the dialog whatever the flag; paused 1 with flag "0" does
                // not show it; paused 1 with flag "1" shows it anyway.
                dialog.show();

            } else if (!appUpdateFlag.equalsIgnoreCase("1")) {
                dialog.dismiss();
            }
        }
        else {
            if(!appUpdateFlag.equalsIgnoreCase("1")) {

                // While the activity is finishing the dialog is not shown for any flag value; only
                // the non-update case calls dismiss.
                dialog.dismiss();
            }
        }

        // Makes the window full width with height wrapping the content; this runs on every path,
        // whether or not the dialog was shown.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

        // The same slide pair is used for the back key, the up arrow and the home button, so every
        // way out of this screen animates alike.
        overridePendingTransition(R.anim.left_to_right_slide_in, R.anim.left_to_right_slide_out);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.bookinghistory_menu, menu);

        //Creating the instance of MenuItem
        MenuItem item  = menu.findItem(R.id.menu_bookinghistory_homebutton);

        //inflate the view
        MenuItemCompat.setActionView(item,R.layout.home_button);
        // The cast requires the root of home_button to be a LinearLayout, or a ClassCastException
        // is thrown while the menu is being created.
        LinearLayout view= (LinearLayout) MenuItemCompat.getActionView(item);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i=new Intent(getApplicationContext(), HomePageAfterLogin.class);
                // CLEAR_TOP removes the activities above an existing home page in the back stack,
                // and finish closes this screen as well.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
                overridePendingTransition(R.anim.left_to_right_slide_in, R.anim.left_to_right_slide_out);
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id) {

            // The up arrow enabled in onCreate lands here; it closes this screen without starting
            // any other.
            case android.R.id.home:

                finish();
                overridePendingTransition(R.anim.left_to_right_slide_in, R.anim.left_to_right_slide_out);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        paused=1;
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = 0;
    }

    //Task for close flash ad on user cancel button
    class CloseFlashAdTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            final String requestUrl = baseUrl + "close_FAd";
            final ApiClient apiClient = new ApiClient(getApplicationContext());
            // The ad id comes from the close button's execute call; the returned string is passed
            // on to onPostExecute, which does nothing with it.
            return apiClient.fetchAd(requestUrl, userId, token, params[0], "1");
        }

        @Override
        protected void onPostExecute(String jsonResponse) {
            super.onPostExecute(jsonResponse);
        }
    }

    // Task for submit rating
    private class SubmitRatingTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            String requestUrl = baseUrl + "pro_ratings";

            ApiClient apiClient = new ApiClient(getApplicationContext());

            // All values are read from the fields on the background thread at the moment the task
            // runs, so they reflect the last bar and switch changes before the tap.
            String response = apiClient.rateProduct(requestUrl, userId, token, bid, pid, serviceRating, priceRating,
                    deliveryRating, qualityRating, notifyEnabled, rating, false);

            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);

            try {

                if (response != null && !response.isEmpty()) {

                    JSONObject responseJsonObject = new JSONObject(response);

                    String status = responseJsonObject.getString("status");
                    String message = responseJsonObject.getString("message");

                    // The status is matched ignoring case. Any other status shows nothing and
                    // leaves the form open, and the server message is not displayed.
                    if(status.equalsIgnoreCase("success")){

                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();

                        // CLEAR_TOP returns to an existing booking tab screen if one is in the
                        // back stack, and finish below closes this form so back does not return to
                        // it.
                        Intent i=new Intent(ProductRatingActivity.this, SeedProductBookingTabActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        overridePendingTransition(R.anim.left_to_right_slide_in, R.anim.left_to_right_slide_out);
                        startActivity(i);

                        finish();
                    }
                }
                else {

                    // A null or empty response opens the JSON alert screen, and the rating form
                    // stays underneath it in the back stack.
                    Intent intent = new Intent(ProductRatingActivity.this, JsonResponseAlertActivity.class);
                    startActivity(intent);
                }

            } catch (Exception e) {

                // Every failure here, malformed JSON and missing keys included, is only reported
                // to analytics, with no message to the user.
                AnalyticsApplication.getInstance().trackException(e);
            }
        }
    }
}
