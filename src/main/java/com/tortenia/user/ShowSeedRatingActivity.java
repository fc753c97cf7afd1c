/*
 * Shows the rating a user already gave for one booking, read-only, and may pop up a flash ad for
 * the screen. onCreate builds a custom action bar title, reads the user id and token from the
 * session, then starts two background tasks. RatingLoader sends the booking id from the "bid"
 * extra to the getrating endpoint and fills the four rating bars, the recommend switch and the
 * booking labels. FlashAdLoader asks getFlashAd for an ad keyed by this screen's class name and
 * passes the first result to showAdDialog. Both tasks read baseUrl, userid and token, so onCreate
 * sets these before executing them; closing an ad starts CloseAdTask to report it.
 */
package com.tortenia.user;

import androidx.core.view.MenuItemCompat;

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

import api.ApiClient;
import api.SessionManager;

import app.bookings.FlashAdHandler;

import fonts.FontApplier;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.tortenia.user.supportedservices.AnalyticsApplication;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShowSeedRatingActivity extends AppCompatActivity {
    RatingBar overRatingBar, servRatingBar, seedRatingBar, packRatingBar;
    SwitchCompat recommendSwitch;
    AnalyticsApplication app;
    ProgressBar progressBar;
    String baseUrl;
    /**
     * Raw strings copied from the getrating response; recommend is compared with "true" to set the
     * switch, and bookDate and bookingId go straight into the two labels.
     */
    String overRate, servRate, seedRate, packRate, recommend, seller, token, userid, bookDate, bookingId;
    SessionManager session;
    boolean recommendChecked;
    /**
     * Values parsed from the rate strings and used to set the bars in showRating.
     */
    float overRating, servRating, seedRating, packRating;
    Typeface font;
    TextView bookingIdView, bookDateView;
    /**
     * Starts at 0, is set to 1 by onPause and back to 0 by onResume, so a flash ad that arrives
     * while the screen is paused is not shown here, unless it is an update ad.
     */
    int paused = 0;

    /**
     * Runs the default back handling, then plays the same left-to-right slide that the up arrow
     * and the refresh item use.
     */
    @Override

    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.push_in_from_left, R.anim.push_out_to_right);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_show_seed_rating);
        font = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Regular.ttf");
        ActionBar actionBar = getSupportActionBar();
        TextView actionBarTitle = new TextView(ShowSeedRatingActivity.this);
        RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        actionBarTitle.setLayoutParams(lparams);
        actionBarTitle.setMaxLines(1);
        actionBarTitle.setTextColor(getResources().getColor(R.color.white));
        // headerTextSize is a string resource parsed as an integer, so it must hold digits only,
        // or NumberFormatException stops onCreate here.
        actionBarTitle.setTextSize(Integer.parseInt(getResources().getString(R.string.headerTextSize)));
        actionBarTitle.setTypeface(font);
        actionBarTitle.setAllCaps(true);
        actionBarTitle.setText(R.string.your_rating);
        // DISPLAY_SHOW_CUSTOM on its own replaces every other display flag, which hides the
        // default title and the up arrow; the next two calls turn custom view and the up arrow
        // back on.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        actionBar.setCustomView(actionBarTitle);
        actionBar.setElevation(getResources().getDimension(R.dimen.elevation_actionbar));
        actionBar.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_arrow_back_black_24dp));
        FontApplier fontChanger = new FontApplier(this.getAssets(), "fonts/Roboto_Regular.ttf");
        // Runs after setContentView so the views of the layout exist when the font is applied to
        // everything under the content root.
        fontChanger.applyFont((ViewGroup) findViewById(android.R.id.content));
        bookingIdView = (TextView) findViewById(R.id.booking_id);
        bookDateView = (TextView) findViewById(R.id.booking_date);
        recommendSwitch = (SwitchCompat) findViewById(R.id.switch_recommend);
        overRatingBar = (RatingBar) findViewById(R.id.rtlOverRating);
        servRatingBar = (RatingBar) findViewById(R.id.rtlServRating);
        seedRatingBar = (RatingBar) findViewById(R.id.rtlSeedRating);
        packRatingBar = (RatingBar) findViewById(R.id.rtlPackRating);
        progressBar = (ProgressBar) findViewById(R.id.progressBarRating);
        // Starts from the layout's switch state; showRating overwrites it once a response is
        // parsed.
        recommendChecked = recommendSwitch.isChecked();
        baseUrl = getResources().getString(R.string.baseurlNew);
        app = (AnalyticsApplication) getApplication();
        app.initTracker();
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        userid = user.get("userid");
        token = user.get("token");
        // Booking id for the request; without a "bid" extra this is null and is passed to the task
        // unchanged.
        String id = getIntent().getStringExtra("bid");
        // Both tasks start only after baseUrl, userid, token and the views above are set, because
        // their background and post-execute steps read those fields.
        new RatingLoader().execute(id);
        new FlashAdLoader().execute(this.getClass().getSimpleName());

    }


    /**
     * Loads the saved rating of a booking and shows it read-only
     */
    class RatingLoader extends AsyncTask<String, String, String> {

        /**
         * Fetches the rating in the background
         */
        protected String fetchRating(String... args) {
            String getRatingURL = baseUrl + "getrating";
            ApiClient apiClient = new ApiClient(getApplicationContext());
            String fbid = userid;
            String token = ShowSeedRatingActivity.this.token;
            String bookId = args[0];
            // A null response becomes the "" literal. showRating treats any empty string as no
            // data, so this case opens the JSON error screen.
            String response = apiClient.fetchBid(getRatingURL, fbid, token, bookId);
            if (response != null) {
                return response;
            } else
                return "";
        }

        /**
         * After completing fetchRating information showing on screen
         */
        protected void showRating(String fetchRatingInfo) {
            // The spinner is hidden before any parsing, so it goes away on every outcome: data
            // shown, error screen opened or exception caught.
            super.onPostExecute(fetchRatingInfo);
            progressBar.setVisibility(View.GONE);
            try {
                if (!(fetchRatingInfo == null || fetchRatingInfo.isEmpty())) {
                    // getString throws JSONException when a key is missing. The catch below then
                    // runs before any view is changed, so all nine keys must be present for
                    // anything to show.
                    JSONObject json = new JSONObject(fetchRatingInfo);
                    overRate = json.getString("over_rate");
                    servRate = json.getString("serv_rate");
                    seedRate = json.getString("seed_rate");
                    packRate = json.getString("pack_rate");
                    recommend = json.getString("recomend");
                    seller = json.getString("seller");
                    bookDate = json.getString("book_date");
                    bookDate = json.getString("book_date");
                    bookingId = json.getString("booking_id");
                    // only the overall rating value depends on this check
                    if (overRate.equals("") || servRate.equals("") || seedRate.equals("") || packRate.equals("") || overRate.equals("") || recommend.equals("")) {

                    } else
                        overRating = Float.parseFloat(overRate);
                    // For example serv_rate "4.5" gives 4.5. An empty or non-numeric value throws
                    // NumberFormatException, which is caught below before any bar is set.
                    servRating = Float.parseFloat(servRate);
                    seedRating = Float.parseFloat(seedRate);
                    packRating = Float.parseFloat(packRate);
                    recommendChecked = Boolean.parseBoolean(overRate);
                    overRatingBar.setRating(Float.parseFloat(overRate));
                    servRatingBar.setRating(servRating);
                    seedRatingBar.setRating(seedRating);
                    packRatingBar.setRating(packRating);
                    bookDateView.setText(bookDate);
                    bookingIdView.setText(bookingId);
                    // Only the exact lowercase string "true" checks the switch; values such as
                    // "True" or "1" leave it off.
                    if (recommend.equals("true")) {
                        recommendSwitch.setChecked(true);
                    } else {
                        recommendSwitch.setChecked(false);
                    }
                    // Disabling the bars and the switch keeps the saved rating display-only on
                    // this screen.
                    overRatingBar.setEnabled(false);
                    servRatingBar.setEnabled(false);
                    seedRatingBar.setEnabled(false);
                    packRatingBar.setEnabled(false);
                    recommendSwitch.setEnabled(false);

                } else {
                    // Opens the error screen on top; this activity is not finished and stays on
                    // the back stack beneath it.
                    Intent j = new Intent(ShowSeedRatingActivity.this, JsonResponseAlertActivity.class);
                    startActivity(j);
                }

            } catch (Exception e) {
                // Parse and view errors are only reported to analytics; the user keeps the layout
                // as loaded, with the spinner already hidden.
                AnalyticsApplication.getInstance().trackException(e);
            }

        }

        @Override
        protected String doInBackground(String... args) {
            // Runs on a worker thread; args[0] is the booking id given to execute in onCreate.
            return fetchRating(args);
        }

        @Override
        protected void onPostExecute(String s) {
            showRating(s);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the spinner on the UI thread before the request starts; showRating hides it
            // again.
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The refresh item gets a custom action view. Its click listener, not onOptionsItemSelected,
     * handles the tap and leads back to the home page.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.refresh_nav, menu);
        MenuItem item = menu.findItem(R.id.action_refresh_nav);

        MenuItemCompat.setActionView(item, R.layout.refresh_menu_img);

        // The cast needs refresh_menu_img to have a LinearLayout root; any other root type throws
        // ClassCastException here.
        LinearLayout refreshSection = (LinearLayout) MenuItemCompat.getActionView(item);
        refreshSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent j = new Intent(getApplicationContext(), HomePageAfterLogin.class);
                // CLEAR_TOP removes activities above an existing HomePageAfterLogin instance, and
                // finish() then also closes this screen.
                j.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(j);
                finish();
                overridePendingTransition(R.anim.push_in_from_left, R.anim.push_out_to_right);
            }
        });

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow closes the screen with the same slide as back; every other item goes to the
        // default handling.
        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.push_in_from_left, R.anim.push_out_to_right);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    private class FlashAdLoader extends AsyncTask<String, String, String> {
        String loadingMessage = getResources().getString(R.string.loading_ads);
        String errorMessage = getResources().getString(R.string.something_wrong);
        /**
         * Ad type sent with every flash ad request from this screen.
         */
        String adType = "1";

        /**
         * Fetches the flash ad for this screen
         */
        protected String fetchFlashAd(String... args) {
            String getFlashAdUrl = baseUrl + "getFlashAd";
            // The server receives the fully qualified class name, for example
            // "com.tortenia.user.ShowSeedRatingActivity".
            String className = "com.tortenia.user." + args[0];
            ApiClient apiClient = new ApiClient(getApplicationContext());
            String fbid = userid;
            String token = ShowSeedRatingActivity.this.token;
            // Sends the user id, token, ad type and qualified class name through logActivity. A
            // null result stays null, which handleFlashAd treats like an empty body and answers
            // with the server problem toast.
            String response = apiClient.logActivity(getFlashAdUrl, fbid, token, adType, className);
            if (response != null) {
                return response;
            } else
                return null;
        }

        /**
         * Shows the first returned ad in a dialog
         **/
        protected void handleFlashAd(String fetchFlashAdInfo) {
            super.onPostExecute(fetchFlashAdInfo);
            try {
                // A null or empty body gives the server problem toast, while a valid body with an
                // empty imgs array shows nothing at all.
                if (!(fetchFlashAdInfo == null || fetchFlashAdInfo.isEmpty())) {
                    JSONObject json = new JSONObject(fetchFlashAdInfo);
                    JSONArray imageURLDetails = json.getJSONArray("imgs");
                    if (imageURLDetails.length() != 0) {
                        // Only the first entry of imgs is used; any further entries are ignored.
                        JSONObject c = imageURLDetails.getJSONObject(0);
                        String img = c.getString("img");
                        // Values read without being kept (sno, delay_time, count, show) still
                        // throw if missing, and delay_time also throws if it is not a whole
                        // number, so the ad is then not shown.
                        c.getString("sno");
                        String id = c.getString("id");
                        String adId = c.getString("ad_id");
                        String discountVal = c.getString("dis_val");
                        String discountOpr = c.getString("dis_opr");
                        String discountType = c.getString("dis_type");
                        String type = c.getString("type");
                        String tid = c.getString("tid");
                        String dType = c.getString("dtype");
                        String adTitle = c.getString("title");
                        String ownerId = c.getString("ownerid");
                        String dealId = c.getString("deal_id");
                        String dealIds = c.getString("deal_ids");
                        String appUpdateFlag = c.getString("app_updateflag");
                        String pId = c.getString("pid");
                        Long.parseLong(c.getString("delay_time"));
                        String dealOfferType = c.getString("deal_offer_type");
                        String redirectionURL = c.getString("link");
                        json.getString("count");
                        json.getString("show");


                        // R.style.DialogAnimation becomes the window animation of the ad dialog.
                        showAdDialog(R.style.DialogAnimation, img, adId, redirectionURL, type, id, adTitle, ownerId, dealId, pId, dealOfferType,
                                tid, discountVal, discountOpr, discountType, dType, dealIds, appUpdateFlag);
                    }
                } else
                    Toast.makeText(getApplicationContext(), R.string.server_problem, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                // JSON and parse errors are logged and sent to analytics; no toast is shown for
                // them.
                Log.e("Json Response Error", e.toString());
                AnalyticsApplication.getInstance().trackException(e);
            }
        }

        @Override
        protected String doInBackground(String... args) {
            return fetchFlashAd(args);
        }

        @Override
        protected void onPostExecute(String s) {
            handleFlashAd(s);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Builds an untitled dialog on a transparent background holding the ad image and a close
     * button. Image taps go to FlashAdHandler and the close button starts CloseAdTask; the paused
     * flag and finishing state then decide whether the dialog is shown.
     */
    private void showAdDialog(int anim, String img, String adId, final String redirectionURL, final String type, final String id, final String org_title, final String org_id,
                              final String deal_id, final String pId, final String delOfType, final String tId, final String disVal,
                              final String disOpr, final String disType, final String dType, final String dealIds, final String appUpdateFlag) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.flashad_layout);
        dialog.getWindow().getAttributes().windowAnimations = anim;
        ImageView imageView = (ImageView) dialog.findViewById(R.id.image_view);
        ImageView close = (ImageView) dialog.findViewById(R.id.close_button);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // An empty img leaves the image view as laid out; otherwise the file name is appended to
        // the ad_image_url base, e.g. "a.png" is loaded from that base plus "a.png".
        if (!img.equals("")) {
            Picasso.get()
                    .load(getResources().getString(R.string.ad_image_url) + img)
                    .into(imageView);
        }
        // An appUpdateFlag of "1" (any case) makes the dialog stay up: back presses and outside
        // touches do not cancel it and the close button is disabled.
        if (appUpdateFlag.equalsIgnoreCase("1")) {
            dialog.setCancelable(false);
            close.setEnabled(false);
        }
        //Create Listener for the dialog image click
        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FlashAdHandler flashAddHandler = new FlashAdHandler();
                // FlashAdHandler acts on the ad fields; a return value of 1 lets the dialog close.
                int dialogStatus = flashAddHandler.handleFlashAd(ShowSeedRatingActivity.this, adId, redirectionURL, type, id, org_title, org_id, deal_id, pId, delOfType, tId,
                        disVal, disOpr, disType, dType, dealIds);
                /**
                 Close the dialog once the ad was handled,
                 unless it is an app update ad
                 **/
                if (dialogStatus == 1 && !appUpdateFlag.equalsIgnoreCase("1")) {
                    dialog.cancel();
                }
            }
        });
        /** Create listener for close button click on the dialog **/
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                /* Report the closed ad to close_FAd */
                CloseAdTask closeAdTask = new CloseAdTask();
                // Reports the close with the ad id; the dialog is already dismissed, so the
                // outcome of the report does not touch the UI.
                closeAdTask.execute(adId);
            }
        });
        // The dialog is shown only while the activity is not finishing and is not paused; an
        // update ad is also shown while paused. Otherwise a normal ad is dismissed, and an update
        // ad (on a finishing activity) is simply left unshown.
        if (!this.isFinishing()) {
            if (paused == 0 || appUpdateFlag.equalsIgnoreCase("1"))
                dialog.show();
            else {
                if (!appUpdateFlag.equalsIgnoreCase("1")) {
                    dialog.dismiss();
                }
            }
        } else {
            if (!appUpdateFlag.equalsIgnoreCase("1")) {
                dialog.dismiss();
            }
        }
        // Stretches the dialog window to full width, with its height wrapping the content; this
        // runs whether or not the dialog was shown.
        dialog.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = 1;
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = 0;
    }


    /* AsyncTask class to report a closed flash ad */
    class CloseAdTask extends AsyncTask<String, String, String> {

        /**
         * Sends the close request in background thread
         */
        protected String closeFlashAd(String... args) {
            String clickURL = baseUrl + "close_FAd";
            ApiClient apiClient = new ApiClient(getApplicationContext());
            String fbid = userid;
            String token = ShowSeedRatingActivity.this.token;

            // Ad id passed to execute by the close button listener.
            String adId = args[0];
            //http call to rest api
            String flag = "1";
            // The close event is sent through fetchAd with flag "1".
            String response = apiClient.fetchAd(clickURL, fbid, token, adId, flag);
            // A null response becomes "", and onCloseAd ignores the value either way.
            if (response != null) {
                return response;
            } else
                return "";
        }

        /**
         * The response is not used
         **/
        protected void onCloseAd(String closeAdInfo) {
            super.onPostExecute(closeAdInfo);
        }

        @Override
        protected String doInBackground(String... args) {
            return closeFlashAd(args);
        }

        @Override
        protected void onPostExecute(String s) {
            onCloseAd(s);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }


}
