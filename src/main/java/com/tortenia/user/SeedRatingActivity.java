/*
 * A screen where a signed-in user rates one booking on four rating bars and a switch, then posts
 * the result to the server. `onCreate` builds a custom action-bar title, reads the session user id
 * and token and the booking extras from the intent, and starts two background tasks: one loads a
 * banner image, the other asks for a flash ad. Listeners copy each bar's value and the switch
 * state into fields, and `SubmitRatingTask` reads those fields when the user taps submit. The
 * `paused` flag, set by `onPause` and `onResume`, decides whether a flash ad that arrives late is
 * shown.
 */
package com.tortenia.user;

import androidx.core.view.MenuItemCompat;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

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
import android.view.WindowManager;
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

public class SeedRatingActivity extends AppCompatActivity {
    /**
     * The field names do not follow the layout ids: `fourthRatingBar` is `rating_bar`,
     * `firstRatingBar` is `quality_rating_bar`, `secondRatingBar` is `ontime_ratingbar` and
     * `thirdRatingBar` is `cooperation_ratingbar`.
     */
    RatingBar fourthRatingBar, firstRatingBar, secondRatingBar, thirdRatingBar;
    SessionManager session;
    ProgressDialog progressDialog;
    String dealId, videoId, token;
    int screenHeight;
    int screenWidth;
    /**
     * Holds 1 between `onPause` and `onResume` and 0 otherwise; only `launchAdDialog` reads it.
     */
    int paused = 0;
    Typeface typeface;
    SwitchCompat toggleSwitch;
    ImageView bannerImage;
    TextView bookIdText, dateText, submitButton;
    String baseUrl, imageBaseUrl;
    /**
     * Starts from the switch's state in `onCreate`, is updated by its listener, and is sent with
     * the ratings.
     */
    boolean switchChecked;
    AnalyticsApplication application;
    private Tracker tracker;

    /**
     * Each value stays at 0.0 until its bar's listener fires, because setting a listener does not
     * report the bar's current rating.
     */
    float firstRating, secondRating, thirdRating, fourthRating;
    String bookingId, ownerId, date, userId, bookId;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the same slide-out animation used by the up button and the menu action.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seed_rating);
        typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Regular.ttf");
        ActionBar actionBarHelper = getSupportActionBar();
        TextView  titleTV = new TextView(this);
        RelativeLayout.LayoutParams lparams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleTV.setLayoutParams(lparams1);
        titleTV.setMaxLines(1);
        titleTV.setTextColor(getResources().getColor(R.color.ultramarine_blue));
        // The `screen_title` string resource must hold an integer. Any other text throws
        // `NumberFormatException` while the screen is being created.
        titleTV.setTextSize( Integer.parseInt( getResources().getString( R.string.screen_title ) ));
        titleTV.setTypeface(typeface);
        titleTV.setText(R.string.my_ratings);
        titleTV.setAllCaps(true);
        // `setDisplayOptions` replaces all display flags with custom-view only, so it must run
        // before `setDisplayHomeAsUpEnabled`. Swapping the two lines would clear the up arrow.
        actionBarHelper.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBarHelper.setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        actionBarHelper.setCustomView(titleTV);
        actionBarHelper.setElevation(getResources().getDimension(R.dimen.elevation));
        actionBarHelper.setHomeAsUpIndicator(this.getResources().getDrawable(R.drawable.ic_arrow_back));

        FontApplier applier = new FontApplier(getAssets(), "fonts/Roboto_Regular.ttf");
        // Runs after `setContentView` so the font reaches every view under the content root.
        applier.applyFont((ViewGroup) findViewById(android.R.id.content));
        bookIdText = (TextView) findViewById(R.id.book_id);
        dateText = (TextView) findViewById(R.id.date);
        toggleSwitch = (SwitchCompat) findViewById(R.id.switchBtn);
        fourthRatingBar = (RatingBar) findViewById(R.id.rating_bar);
        firstRatingBar = (RatingBar) findViewById(R.id.quality_rating_bar);
        secondRatingBar = (RatingBar) findViewById(R.id.ontime_ratingbar);
        thirdRatingBar = (RatingBar) findViewById(R.id.cooperation_ratingbar);
        bannerImage = (ImageView) findViewById(R.id.banner_img);
        submitButton = (TextView) findViewById(R.id.submit_button);
        // The switch listener fires only on a change, so the starting state is captured here.
        switchChecked = toggleSwitch.isChecked();

        baseUrl = getResources().getString(R.string.dns_name);
        imageBaseUrl = getResources().getString(R.string.image_url);

        application = (AnalyticsApplication) getApplication();
        tracker = application.getDefaultTracker();

        // Shared dialog: `BannerTask` shows and dismisses it, and `onDestroy` dismisses it if it
        // is still showing.
        progressDialog = new ProgressDialog(SeedRatingActivity.this);

        session = new SessionManager(getApplicationContext());
        // The "userid" and "token" values from the session are sent by every background task in
        // this class.
        HashMap<String, String> user = session.getUserDetails();
        userId = user.get("userid");
        token = user.get("token");


        Intent intent = getIntent();
        bookingId = intent.getStringExtra("bid");
        dealId = intent.getStringExtra("did");
        videoId = intent.getStringExtra("vid");
        ownerId = intent.getStringExtra("owner");
        date = intent.getStringExtra("date");
        bookId = intent.getStringExtra("book_id");
        dateText.setText(date);
        bookIdText.setText(bookId);

        // `screenWidth` and `screenHeight` are set only after this call, but `BannerTask` reads
        // them in `onPostExecute`. That runs on the main thread and so cannot run before
        // `onCreate` returns.
        new BannerTask().execute();
        new FlashAdTask().execute(getClass().getSimpleName());


        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // The full display size in pixels; the banner is resized to it.
        screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;

        toggleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Keeps `switchChecked` current for the next submit.
                switchChecked = isChecked;
            }
        });

        fourthRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Stores the bar's value whether or not the user made the change.
                fourthRating = rating;
            }
        });

        firstRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                firstRating = rating;
            }
        });

        secondRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                secondRating = rating;
            }
        });

        thirdRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                thirdRating = rating;
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The analytics event is sent before the request starts, so it is recorded even if
                // the submit fails.
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Seed  Ratings Screen")
                        .setAction("Submit Rating Button")
                        .build());
                // An `AsyncTask` can be executed only once, so each tap creates a new task.
                new SubmitRatingTask().execute();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_product_detail, menu);
        MenuItem item = menu.findItem(R.id.menu_item_cart);
        // Replaces the cart item's icon with a custom layout whose click goes to the home screen.
        MenuItemCompat.setActionView(item, R.layout.custom_menu_layout);
        // The cast needs the root of `custom_menu_layout` to be a `LinearLayout`; any other root
        // throws `ClassCastException`.
        LinearLayout v = (LinearLayout) MenuItemCompat.getActionView(item);


        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), HomePageAfterLogin.class);
                // `FLAG_ACTIVITY_CLEAR_TOP` reuses an existing `HomePageAfterLogin` in the task
                // and removes the activities above it, including this one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The up arrow finishes the screen with the same animation as back.
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Fetches the rating banner while the progress dialog is shown, then loads the image into
     * `bannerImage`.
     */
    class BannerTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... arg0) {
            String url = baseUrl + "get_rating_banner";
            ApiClient api = new ApiClient(getApplicationContext());
            // Returns the raw response body. A null or empty string is handled in `onPostExecute`
            // as a failed request.
            String response = api.fetchUserInfo(url, userId, token);

            return response;
        }

        @Override
        protected void onPostExecute(String json) {
            super.onPostExecute(json);
            progressDialog.dismiss();
            try {
                // A null or empty reply opens `JsonResponseAlertActivity` in place of the banner.
                if (json == null || json.isEmpty()) {
                    Intent intent = new Intent(SeedRatingActivity.this, JsonResponseAlertActivity.class);
                    startActivity(intent);
                } else {
                    JSONObject jw = new JSONObject(json);
                    String status = jw.getString("status");
                    // Any non-empty status loads the banner. For example, an `image` value of
                    // "banner.jpg" is appended to `imageBaseUrl` to form the address Picasso
                    // loads.
                    if (!status.equals("")) {


                        JSONObject dataJson = jw.getJSONObject("data");
                        String banner_image = dataJson.getString("image");
                        // Scaled to the full screen width and height measured in `onCreate`.
                        Picasso.get().load(imageBaseUrl+banner_image).resize(screenWidth,screenHeight).into(bannerImage);


                    }
                }

            } catch (
                    NullPointerException npe)

            {
                // A missing `data` or `image` key throws `JSONException`, which is only printed
                // here. Other exceptions are reported to analytics.
                npe.printStackTrace();
            } catch (JSONException e)

            {
                e.printStackTrace();
            } catch (Exception e) {
                AnalyticsApplication.getInstance().trackException(e);
            }
        }
    }

    /**
     * Posts the four ratings and the switch state. No progress dialog is shown, so the form stays
     * usable while the request runs.
     */
    private class SubmitRatingTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            String response;
            String url = baseUrl + "ratings";
            ApiClient api = new ApiClient(getApplicationContext());
            // The ratings are passed in first-to-fourth order, which is quality, on-time,
            // cooperation and then the `rating_bar` value.
            response = api.rateVendor(url, userId, token, bookingId,
                    videoId, firstRating, secondRating, thirdRating, fourthRating, switchChecked);
            return response;
        }

        protected void onPostExecute(String json) {
            String status, message;
            super.onPostExecute(json);

            try {
                if (json == null || json.isEmpty()) {
                    Intent intent = new Intent(SeedRatingActivity.this, JsonResponseAlertActivity.class);
                    startActivity(intent);
                } else {
                    // Both "status" and "message" must be present. If either is missing, or the
                    // body is not JSON, the catch below reports the error and opens the alert
                    // screen.
                    JSONObject jw = new JSONObject(json);
                    status = jw.getString("status");
                    message = jw.getString("message");
                    // Only a "success" status (case ignored) leaves the screen. Any other status
                    // shows the message and leaves the form as it is, so the user can submit
                    // again.
                    if (status.equalsIgnoreCase("success")) {
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        // On success this returns to the bookings tab screen;
                        // `FLAG_ACTIVITY_CLEAR_TOP` removes this screen and any above that screen.
                        Intent intent = new Intent(SeedRatingActivity.this, SeedProductBookingTabActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                    } else {
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
                AnalyticsApplication.getInstance().trackException(e);
                Intent intent = new Intent(SeedRatingActivity.this, JsonResponseAlertActivity.class);
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // From here until `onResume`, a flash ad that arrives is dismissed instead of shown,
        // unless it forces an app update.
        paused = 1;

    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = 0;
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // dismissed before `super.onDestroy()`.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }
    /**
     * Asks the server for a flash ad for this screen and, if one is returned, builds and shows it
     * with `launchAdDialog`.
     */
    private class FlashAdTask extends AsyncTask<String, String, String> {
        /**
         * These string resources are read when the task is built on the main thread.
         */
        String titleText = getResources().getString(R.string.flash_ad);
        String messageText = getResources().getString(R.string.error_offers);
        /**
         * Ad type "1"; `CloseFlashAdTask` sends the same value when the ad is closed.
         */
        String adType = "1";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {


            String response;
            String url = baseUrl + "getFlashAd";
            ApiClient api = new ApiClient(getApplicationContext());
            // The server receives the full screen name, for example
            // "com.tortenia.user.SeedRatingActivity" when `onCreate` passes "SeedRatingActivity".
            response = api.logActivity(url, userId, token, adType, "com.tortenia.user." + params[0]);
            return response;
        }

        @Override
        protected void onPostExecute(String json) {
            super.onPostExecute(json);
            try {
                if (json == null || json.isEmpty()) {
                    // An empty reply shows only a toast and no ad.
                    Toast.makeText(getApplicationContext(), R.string.no_internet, Toast.LENGTH_SHORT).show();
                } else {

                    JSONObject jw = new JSONObject(json);
                    JSONArray jsonArray = jw.getJSONArray("imgs");
                    // An empty "imgs" array means there is no ad; otherwise only the first element
                    // is used.
                    if (jsonArray.length() == 0)
                        return;
                    JSONObject jsonObj = jsonArray.getJSONObject(0);
                    String img = jsonObj.getString("img");
                    String sno=jsonObj.getString("sno");
                    String deal_id = jsonObj.getString("id");
                    String ad_id=jsonObj.getString("ad_id");
                    String dis_val=jsonObj.getString("dis_val");
                    String dis_opr=jsonObj.getString("dis_opr");
                    String dis_type=jsonObj.getString("dis_type");
                    String type=jsonObj.getString("type");
                    // The JSON key "tid" is stored as `cid` and passed on as the `tid` argument.
                    String cid=jsonObj.getString("tid");
                    String dtype=jsonObj.getString("dtype");
                    String title=jsonObj.getString("title");
                    String ownerid=jsonObj.getString("ownerid");
                    String dealIdValue=jsonObj.getString("deal_id");
                    String ids=jsonObj.getString("deal_ids");
                    String appUpdateFlag=jsonObj.getString("app_updateflag");
                    String pid=jsonObj.getString("pid");
                    String delay=jsonObj.getString("delay_time");
                    // A non-numeric "delay_time" throws `NumberFormatException`. The general catch
                    // reports it, so no ad is shown.
                    long delayTime=Long.parseLong(delay);
                    String deal_offer_type = jsonObj.getString("deal_offer_type");
                    String link = jsonObj.getString("link");
                    // Any key missing from this point back to "imgs" throws `JSONException`, and
                    // no dialog is built.
                    String displayCount = jw.getString("count");
                    String show = jw.getString("show");
                    // The arguments do not line up with the parameter names: the JSON "deal_id" is
                    // passed as parameter `ids`, and the JSON "deal_ids" is passed as parameter
                    // `deal_ids`.
                    launchAdDialog(R.style.Dialog_No_Border,img,ad_id,link,type,deal_id,title,ownerid,dealIdValue,pid,deal_offer_type,cid,dis_val,dis_opr,dis_type,dtype,ids,appUpdateFlag);

                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                Log.e("Json Response Error", e.toString());
                AnalyticsApplication.getInstance().trackException(e);
            }


        }



    }
    // Shows the flash ad; when an app update is required it cannot be closed.
    void launchAdDialog(int anim, final String adImage,
                                final String ad_id,final String link,final String type,
                                final String deal_id,final String title,final String ownerid,
                                final String ids,final String pid,final String deal_offerType,
                                final String tid,final String disVal,final String disOpr,
                                final String disType,final String dtype,
                                final String deal_ids,final String appUpdate){
        // A new dialog is built on each call. It shows the ad image with a close button and passes
        // image taps to `FlashAdHandler`.
        final Dialog adDialog = new Dialog(SeedRatingActivity.this);
        adDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        adDialog.setContentView(R.layout.custom_dialog);
        // `anim` is a style resource used as the dialog window's enter and exit animation.
        adDialog.getWindow().getAttributes().windowAnimations = anim;
        ImageView adImg = (ImageView) adDialog.findViewById(R.id.deal_imag);
        ImageView closeImg = (ImageView) adDialog.findViewById(R.id.imageClose);
        // The transparent window background leaves only the `custom_dialog` layout visible.
        adDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // With an empty image name, nothing is loaded and the image view stays blank.
        if (!adImage.equals("")) {
            Picasso.get().load(getResources().getString(R.string.ad_image_url)+ adImage).into(adImg);
        }
        // A forced-update ad ("1") cannot be closed by back or an outside tap, and its close
        // button is disabled.
        if (appUpdate.equalsIgnoreCase("1")) {
            adDialog.setCancelable(false);
            closeImg.setEnabled(false);
        }
        adImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlashAdHandler flashAdHandler = new FlashAdHandler();
                // `handleFlashAd` returns 1 when the dialog should close. A forced-update ad stays
                // open even then.
                int dialog = flashAdHandler.handleFlashAd(SeedRatingActivity.this,ad_id,link,type,deal_id,title,ownerid,ids,pid,deal_offerType,tid,disVal,disOpr,disType,dtype,deal_ids);
                if (dialog == 1 && !appUpdate.equalsIgnoreCase("1")) {
                    adDialog.cancel();
                }
            }
        });
        closeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing is also reported to the server, using the ad's id.
                adDialog.dismiss();
                CloseFlashAdTask closeFlashAdTask = new CloseFlashAdTask();
                closeFlashAdTask.execute(ad_id);
            }
        });
        // The ad is shown only while the activity is not finishing and `paused` is 0, or for a
        // forced-update ad. `onResume` sets `paused` back to 0, so only an ad that arrives between
        // `onPause` and `onResume` is affected: a dismissable ad is dismissed instead of shown,
        // and a forced-update ad is shown anyway.
        if(!isFinishing()) {
            if(paused == 0 || appUpdate.equalsIgnoreCase("1")) {
                adDialog.show();
            } else if(!appUpdate.equalsIgnoreCase("1")){
                adDialog.dismiss();
            }
        } else if(!appUpdate.equalsIgnoreCase("1")){
            adDialog.dismiss();
        }

        // The width fills the screen and the height wraps the content. This runs whether the
        // dialog was shown or dismissed above.
        adDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }
    /**
     * Tells the server that the user closed the flash ad whose id is passed as the first
     * parameter, using ad type "1".
     */
    class CloseFlashAdTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String response;
            String url = baseUrl + "close_FAd";
            ApiClient api = new ApiClient(getApplicationContext());
            String adtype="1";
            // `params[0]` is the `ad_id` passed from the close button's click.
            response = api.fetchAd(url, userId, token,params[0],adtype);

            return response;
        }

        @Override
        protected void onPostExecute(String json) {
            // The reply is not read, so a failed close report has no effect on the screen.
            super.onPostExecute(json);
        }
    }
}
