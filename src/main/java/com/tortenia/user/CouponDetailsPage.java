/*
 * Shows one coupon's details, loaded from the server for the "pid" intent extra, and lets the user
 * copy its code, open the listing the coupon points at, or contact customer care after a lead is
 * saved. onCreate binds the views, reads the user id and token from the session, and starts
 * CouponDetailsTask and FlashAdTask in the background. CouponDetailsTask fills the views and the
 * target fields that the target click handler later reads. The pause flag set in onPause and
 * onResume is read by showFlashAdDialog, which decides whether the flash ad dialog appears.
 * Closing that dialog reports the ad id through CloseFlashAdTask.
 */
package com.tortenia.user;

import api.ApiClient;
import api.DeviceUtils;
import api.SessionManager;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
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
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.bookings.FlashAdHandler;

import fonts.FontApplier;

import androidx.appcompat.app.AppCompatActivity;

import com.tortenia.user.supportedservices.AnalyticsApplication;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.squareup.picasso.Picasso;

import androidx.core.view.MenuItemCompat;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields are assigned either in onCreate or in CouponDetailsTask.onPostExecute, so any member
 * read before the details response arrives may still be null.
 */
public class CouponDetailsPage extends AppCompatActivity {
    Typeface robotoTypeface;
    /**
     * Raw strings from the "coupon_details" object of the response; for the date-time, value and
     * quantity messages and the description, the value "0" hides the matching view.
     */
    String baseUrl, imageBaseUrl, productId, couponTitle, couponCode, appliedOnName, dateTimeMessage, dateMessage, timeMessage, quantityMessage, countMessage, valueMessage, appliedOn, description, imageName, discountValue;
    TextView titleView, codeView, appliedOnView, valueView, quantityView, dateView, descriptionView;
    ImageView couponImageView;
    LinearLayout copyCodeLayout, valueLayout, quantityLayout, dateLayout, targetLayout, contactLayout, detailsLayout, infoLayout;
    ProgressBar progressBar;
    SessionManager sessionManager;
    /**
     * token and userId come from the session; the target fields come from the response's "target"
     * object and stay null until a success response has been parsed.
     */
    String token, userId, targetPage, targetDisplayType, targetCount, targetId, targetTitle;
    String deviceId;
    AnalyticsApplication analyticsApp;
    @Override
    public void onBackPressed() {
        // The transition is overridden after super, which finishes the activity, so the custom
        // exit animation replaces the default one.
        super.onBackPressed();
        overridePendingTransition(R.anim.animen, R.anim.animout);    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_details_page);
        // The same font asset is used both for the typeface given to individual labels and for
        // FontApplier, which walks the whole content view tree.
        robotoTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Regular.ttf");
        FontApplier fontApplier = new FontApplier(getAssets(), "fonts/Roboto_Regular.ttf");
        ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);
        fontApplier.applyFont(contentView);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.coupondetails_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(getResources().getDimension(R.dimen.elevation));

        getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_arrow_back_white));
        // The cast requires the application class to be AnalyticsApplication; any other
        // application class makes this line throw ClassCastException.
        analyticsApp = (AnalyticsApplication) getApplicationContext();
        analyticsApp.getDefaultTracker();
        new DeviceUtils();
        // The device id is later passed as the only parameter of CouponDetailsTask.
        deviceId = DeviceUtils.getDeviceId(this);
        baseUrl = getString(R.string.base_url);

        titleView = (TextView) findViewById(R.id.titleck);
        copyCodeLayout = (LinearLayout) findViewById(R.id.clayck);
        valueLayout = (LinearLayout) findViewById(R.id.pricellayory);
        quantityLayout = (LinearLayout) findViewById(R.id.coupontotallayory);
        dateLayout = (LinearLayout) findViewById(R.id.datelayory);
        targetLayout = (LinearLayout) findViewById(R.id.flayory);
        contactLayout = (LinearLayout) findViewById(R.id.clayory);

        detailsLayout = (LinearLayout) findViewById(R.id.detailsyl);
        infoLayout = (LinearLayout) findViewById(R.id.couponInfolayory);
        // INVISIBLE keeps the layout's space; it becomes visible once any non-empty details
        // response arrives.
        infoLayout.setVisibility(View.INVISIBLE);
        codeView = (TextView) findViewById(R.id.lblcouponcode);
        appliedOnView = (TextView) findViewById(R.id.lblpcat);
        valueView = (TextView) findViewById(R.id.lblprice);
        quantityView = (TextView) findViewById(R.id.lblcouponquantity);
        dateView = (TextView) findViewById(R.id.lblvaliddate);
        couponImageView = (ImageView) findViewById(R.id.couponimg);
        descriptionView = (TextView) findViewById(R.id.lbl_des);
        imageBaseUrl = getString(R.string.couponimg_base_url);
        progressBar = (ProgressBar) findViewById(R.id.pb);
        titleView.setTypeface(robotoTypeface);
        codeView.setTypeface(robotoTypeface);
        appliedOnView.setTypeface(robotoTypeface);
        valueView.setTypeface(robotoTypeface);
        dateView.setTypeface(robotoTypeface);
        quantityView.setTypeface(robotoTypeface);
        descriptionView.setTypeface(robotoTypeface);

        sessionManager = new SessionManager(getApplicationContext());
        // The session map is read with the keys "token" and "userid"; if the "pid" extra is
        // missing, productId is null and is sent that way in the requests.
        HashMap<String, String> userIdAndToken = sessionManager.getUserDetails();
        token = userIdAndToken.get("token");
        userId = userIdAndToken.get("userid");
        productId = getIntent().getStringExtra("pid");
        final CollapsingToolbarLayout mCollapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.claptoe);
        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.anim_toolBCoupon);
        // A single space keeps the expanded toolbar free of a title; the offset listener below
        // swaps in the real title only while the bar is fully collapsed.
        mCollapsingToolbar.setTitle(" ");

        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            // isShow records whether the collapsed title is showing, so each branch below runs
            // only once per collapse or expand; scrollRange uses -1 to mean not yet measured.
            boolean isShow = false;
            int scrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // The scroll range is read lazily on the first callback, when the layout has been
                // measured, and the action bar starts out transparent.
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
                }
                // The offset runs from 0 when fully expanded down to minus the scroll range when
                // fully collapsed; with a range of 300, an offset of -300 gives 0 and selects this
                // branch.
                if (scrollRange + verticalOffset == 0) {
                    mCollapsingToolbar.setTitle(CouponDetailsPage.this.getString(R.string.copondets).toUpperCase());
                    mCollapsingToolbar.setCollapsedTitleTextAppearance(R.style.CollapsingToolbarLayoutExtendedTitleTextAppearance);
                    mCollapsingToolbar.setCollapsedTitleTypeface(robotoTypeface);
                    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimaryDark)));

                    isShow = true;
                } else if (isShow) {
                    mCollapsingToolbar.setTitle(" ");
                    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

                    isShow = false;
                }
            }
        });

        copyCodeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Copying happens only when the code label has text, so a tap before the
                    // details load does nothing.
                    if (!codeView.getText().toString().isEmpty() && !codeView.getText().toString().equals("")) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("label", codeView.getText().toString());
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(CouponDetailsPage.this, CouponDetailsPage.this.getString(R.string.couponcopied), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        contactLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The lead is saved first; the customer care screen is opened from the task's
                // onPostExecute whatever the response is.
                new SaveLeadTask().execute();
            }
        });

        // The request starts before the target click listener is attached; that listener's null
        // check covers taps made before the response arrives.
        new CouponDetailsTask().execute(deviceId);

        targetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The target is only known once the coupon details have been loaded
                if (targetPage == null) {
                    return;
                }
                // Routes by page type. A "category" with display type "1" opens
                // SeedDealListActivity, other category types and "brand" open
                // ProductBrandListActivity with a type extra, and "product" opens
                // ProductListActivity. Any other page value does nothing, and each route finishes
                // this activity.
                if (targetPage.equals("category")) {
                    if (targetDisplayType.equals("1")) {
                        Intent i = new Intent(CouponDetailsPage.this, SeedDealListActivity.class);
                        i.putExtra("pid", targetId);
                        i.putExtra("title", targetTitle);
                        startActivity(i);
                        finish();
                    } else {
                        Intent i = new Intent(CouponDetailsPage.this, ProductBrandListActivity.class);
                        i.putExtra("tid", targetId);
                        i.putExtra("type", "Pcategory");
                        i.putExtra("dtype", targetDisplayType);
                        i.putExtra("title", targetTitle);
                        i.putExtra("count", targetCount);
                        startActivity(i);
                        finish();
                    }

                } else if (targetPage.equals("brand")) {
                    Intent i = new Intent(CouponDetailsPage.this, ProductBrandListActivity.class);
                    i.putExtra("tid", targetId);
                    i.putExtra("type", "brand");
                    i.putExtra("dtype", targetDisplayType);
                    i.putExtra("title", targetTitle);
                    i.putExtra("count", targetCount);
                    startActivity(i);
                    finish();
                } else if (targetPage.equals("product")) {
                    Intent i = new Intent(CouponDetailsPage.this, ProductListActivity.class);
                    i.putExtra("pid", targetId);
                    i.putExtra("title", targetTitle);
                    startActivity(i);
                    finish();
                }
            }
        });
        // The simple class name is passed and prefixed with "com.tortenia.user." in FlashAdTask.
        // For example, it becomes "com.tortenia.user.CouponDetailsPage".
        new FlashAdTask().execute(this.getClass().getSimpleName());
    }

    /**
     * Loads the coupon: onPreExecute shows the progress bar, doInBackground sends the request, and
     * onPostExecute hides the bar and fills the views on the UI thread.
     */
    class CouponDetailsTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            String requestUrl = baseUrl + "getCouponDetails";
            ApiClient s = new ApiClient(getApplicationContext());
            // params[0] is the device id passed from onCreate, sent along with productId and
            // userId.
            return s.fetchCidForResolution(requestUrl, productId, userId, params[0]);
        }

        @Override
        protected void onPostExecute(String jsonResponse) {
            super.onPostExecute(jsonResponse);
            progressBar.setVisibility(View.GONE);
            try {
                // A null or empty response opens JsonResponseAlertActivity instead; a response
                // whose status is not "success" shows the layouts but leaves them unfilled.
                if (jsonResponse != null && !jsonResponse.isEmpty()) {
                    JSONObject jsonObject = new JSONObject(jsonResponse);

                    detailsLayout.setVisibility(View.VISIBLE);
                    infoLayout.setVisibility(View.VISIBLE);

                    if (jsonObject.getString("status").equals("success")) {

                        // All coupon keys are read before any view is changed, so a missing key
                        // throws JSONException into the catch below, leaving every label
                        // unchanged.
                        JSONObject couponDetails = jsonObject.getJSONObject("coupon_details");
                        couponTitle = couponDetails.getString("coupon_title");
                        couponCode = couponDetails.getString("code");
                        appliedOnName = couponDetails.getString("applied_on_name");
                        dateMessage = couponDetails.getString("date_msg");
                        timeMessage = couponDetails.getString("time_msg");
                        dateTimeMessage = couponDetails.getString("date_time_msg");
                        quantityMessage = couponDetails.getString("quantity_msg");
                        countMessage = couponDetails.getString("count_msg");
                        valueMessage = couponDetails.getString("value_msg");
                        appliedOn = couponDetails.getString("applied_on");
                        description = couponDetails.getString("desc");
                        discountValue = couponDetails.getString("value");
                        imageName = couponDetails.getString("img");
                        String statusName = couponDetails.getString("status");
                        // The image URL is the configured base URL followed directly by the "img"
                        // value.
                        Picasso.get().load(imageBaseUrl + imageName).into(couponImageView);

                        titleView.setText(couponTitle);
                        codeView.setText(couponCode);
                        appliedOnView.setText(appliedOnName);
                        TextView couponStatus = (TextView) findViewById(R.id.statusname);
                        couponStatus.setTypeface(robotoTypeface);
                        // Only the exact status "1" counts as active (green); any other value is
                        // shown as expired in red.
                        if (statusName.equals("1")) {
                            couponStatus.setText(getResources().getString(R.string.activecoupon));
                            couponStatus.setTextColor(getResources().getColor(R.color.green));
                        } else {
                            couponStatus.setText(getResources().getString(R.string.expiredcoupon));
                            couponStatus.setTextColor(getResources().getColor(R.color.red));
                        }
                        // The server sends "0" for an absent message; for example, a value_msg of
                        // "0" removes the whole value row with GONE instead of showing "0".
                        if (!dateTimeMessage.equals("0")) {
                            dateLayout.setVisibility(View.VISIBLE);
                            dateView.setText(dateTimeMessage);
                        } else {
                            dateLayout.setVisibility(View.GONE);
                        }
                        if (!valueMessage.equals("0")) {
                            valueLayout.setVisibility(View.VISIBLE);
                            valueView.setText(valueMessage);
                        } else {
                            valueLayout.setVisibility(View.GONE);
                        }
                        if (!quantityMessage.equals("0")) {
                            quantityLayout.setVisibility(View.VISIBLE);
                            quantityView.setText(quantityMessage);
                        } else {
                            quantityLayout.setVisibility(View.GONE);
                        }
                        if (!description.equals("0")) {
                            descriptionView.setVisibility(View.VISIBLE);
                            descriptionView.setText(description);
                        } else {
                            descriptionView.setVisibility(View.GONE);
                        }
                        // The target is read from the top-level object, not from "coupon_details",
                        // and only on a success response.
                        JSONObject target = jsonObject.getJSONObject("target");
                        targetPage = target.getString("page");
                        targetId = target.getString("id");
                        targetDisplayType = target.getString("dType");
                        targetCount = target.getString("count");
                        targetTitle = target.getString("title");
                    }
                } else {
                    Intent intent = new Intent(CouponDetailsPage.this, JsonResponseAlertActivity.class);
                    startActivity(intent);
                }
            } catch (Exception e) {
                // Any exception here, including a missing JSON key, is only logged; the progress
                // bar has already been hidden above.
                Log.e("Issue", "coupondetails -->onPostExecute: " + e.toString());
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Saves a coupon lead with userId, token and productId, ignores the response, and then opens
     * CustomerCare.
     */
    class SaveLeadTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {

            String requestUrl = baseUrl + "saveCouponLead";
            ApiClient s = new ApiClient(getApplicationContext());
            return s.fetchByCid(requestUrl, userId, token, productId);
        }

        @Override
        protected void onPostExecute(String jsonResponse) {
            super.onPostExecute(jsonResponse);
            Intent intent = new Intent(CouponDetailsPage.this, CustomerCare.class);
            startActivity(intent);
            overridePendingTransition(R.anim.animoff, R.anim.animin);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The home menu is reused; its cart item gets a custom action view, so taps go to the
        // listener below instead of onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_home, menu);

        MenuItem item = menu.findItem(R.id.action_cart);

        MenuItemCompat.setActionView(item, R.layout.cart_layout);

        // The cast requires cart_layout's root view to be a LinearLayout.
        LinearLayout cartLayout = (LinearLayout) MenuItemCompat.getActionView(item);

        cartLayout.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), HomePageAfterLogin.class);
                // CLEAR_TOP brings an existing home screen instance to the front and clears the
                // activities above it, and this activity is also finished explicitly.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                CouponDetailsPage.this.finish();
                overridePendingTransition(R.anim.animen, R.anim.animout);
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                // The toolbar's up arrow finishes the activity with the same animation used by the
                // back button.
                finish();
                overridePendingTransition(R.anim.animen, R.anim.animout);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // While this is set, a flash ad that arrives is not shown, unless it is a forced update.
        isPaused = 1;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = 0;
    }

    // Set while the activity is paused, so the flash ad dialog is not shown unless it is forced
    public int isPaused = 0;

    /**
     * Fetches a flash ad for this screen and, when the response contains one, shows it with
     * showFlashAdDialog.
     */
    private class FlashAdTask extends AsyncTask<String, Void, String> {
        String title, message, flag;

        private FlashAdTask() {
            title = getResources().getString(R.string.errortitle);
            message = getResources().getString(R.string.errormessage);
            // flag "1" is sent along with the request in doInBackground.
            flag = "1";
        }

        @Override
        protected String doInBackground(String... params) {

            String requestUrl = baseUrl + "getFlashAd";
            ApiClient s = new ApiClient(getApplicationContext());
            String activityName = "com.tortenia.user." + params[0];
            // The request carries userId, token, the flag and the fully qualified activity name.
            return s.logActivity(requestUrl, userId, token, flag, activityName);

        }

        @Override
        protected void onPostExecute(String jsonResponse) {
            super.onPostExecute(jsonResponse);
            try {
                if (jsonResponse == null || jsonResponse.isEmpty()) {
                    // A null or empty response shows the network-disabled toast and no dialog.
                    Toast.makeText(getApplicationContext(), R.string.disablenetwork, Toast.LENGTH_SHORT).show();
                } else {
                    JSONObject jsonObject = new JSONObject(jsonResponse);

                    JSONArray imgs = jsonObject.getJSONArray("imgs");
                    // Only the first element of "imgs" is used; an empty array shows nothing.
                    if (imgs.length() != 0) {
                        JSONObject obj = imgs.getJSONObject(0);
                        String img, itemId, adId, disVal, disOpr, disType, type, tid, title, ownerId;
                        String dealId, appUpdateFlag, pid;
                        String link, delayTime, dealOfferType, dealIds, dtype;
                        img = obj.getString("img");
                        // Values read and discarded here still matter: a missing key throws
                        // JSONException and the dialog is not shown.
                        obj.getString("sno");
                        itemId = obj.getString("id");
                        adId = obj.getString("ad_id");
                        disVal = obj.getString("dis_val");
                        disOpr = obj.getString("dis_opr");
                        disType = obj.getString("dis_type");
                        type = obj.getString("type");
                        tid = obj.getString("tid");
                        dtype = obj.getString("dtype");
                        title = obj.getString("title");
                        ownerId = obj.getString("ownerid");
                        dealId = obj.getString("deal_id");
                        dealIds = obj.getString("deal_ids");
                        appUpdateFlag = obj.getString("app_updateflag");
                        pid = obj.getString("pid");
                        delayTime = obj.getString("delay_time");
                        // The parsed number is discarded, but a non-numeric delay_time such as
                        // "abc" throws NumberFormatException, which goes to the general catch and
                        // is reported to analytics.
                        Long.parseLong(delayTime);
                        dealOfferType = obj.getString("deal_offer_type");
                        link = obj.getString("link");

                        jsonObject.getString("count");
                        jsonObject.getString("show");

                        showFlashAdDialog(R.style.PauseDialog, img, adId, link, type, itemId, title, ownerId, dealId, pid, dealOfferType, tid,
                                disVal, disOpr, disType, dtype, dealIds, appUpdateFlag);
                    }


                }
            } catch (JSONException je) {
                // JSON errors are only printed; any other exception is logged and also passed to
                // the analytics tracker.
                je.printStackTrace();
            } catch (Exception e) {
                Log.e("Json Response Error", e.toString());
                AnalyticsApplication.getInstance().trackException(e);

            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }
    }

    /**
     * Builds the ad dialog. appUdf equal to "1", ignoring case, marks a forced update: the dialog
     * cannot be cancelled, the close button is disabled, a completed ad click does not close it,
     * and it is shown even while paused.
     */
    private void showFlashAdDialog(int themeId, String img, String adId, String link, final String type, final String itemId, final String title, final String ownerId, final String dealId,
                                   final String pid, final String dealOfferType, final String targetId, final String disVal,
                                   final String disOpr, final String disType, final String dType, final String dealIds, final String appUdf) {
        final Dialog dialog = new Dialog(CouponDetailsPage.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_pause_layout);
        // themeId is applied as the window animation style, so callers pass a style resource such
        // as R.style.PauseDialog.
        dialog.getWindow().getAttributes().windowAnimations = themeId;

        ImageView adImage = (ImageView) dialog.findViewById(R.id.popupImage);
        ImageView closeBtn = (ImageView) dialog.findViewById(R.id.cancelPopUp);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // An empty image name skips loading, leaving the image view with whatever the layout
        // defines.
        if (!img.equals("")) {
            Picasso.get().load(getResources().getString(R.string.popupimg_baseurl) + img).into(adImage);
        }

        if (appUdf.equalsIgnoreCase("1")) {
            dialog.setCancelable(false);
            closeBtn.setEnabled(false);
        }
        adImage.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FlashAdHandler flashAdhandler = new FlashAdHandler();
                        // handleFlashAd's return value decides closing: 1 cancels the dialog,
                        // unless it is a forced update.
                        int isComplete = flashAdhandler.handleFlashAd(CouponDetailsPage.this, adId, link, type, itemId, title, ownerId, dealId, pid, dealOfferType, targetId,
                                disVal, disOpr, disType, dType, dealIds);
                        if (isComplete == 1) {
                            if (!appUdf.equalsIgnoreCase("1")) {
                                dialog.cancel();
                            }
                        }
                    }
                }
        );

        closeBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog is dismissed first, then the ad id is reported to the server
                        // in the background.
                        dialog.dismiss();
                        new CloseFlashAdTask().execute(adId);
                    }
                }
        );

        // The dialog is only shown while the activity is not finishing and is either not paused or
        // a forced update. Showing a window for a finishing activity can fail with a bad window
        // token.
        if (!isFinishing()) {
            // For example, with isPaused 1 and appUdf "0" the dialog is dismissed without ever
            // being shown; with appUdf "1" it is shown anyway.
            if (isPaused == 0 || appUdf.equalsIgnoreCase("1")) {
                dialog.show();
            } else {
                if (!appUdf.equalsIgnoreCase("1")) {
                    dialog.dismiss();
                }
            }
        } else {
            // When the activity is finishing and the ad is a forced update, neither show nor
            // dismiss is called, so the dialog is never displayed.
            if (!appUdf.equalsIgnoreCase("1")) {
                dialog.dismiss();
            }
        }

        // The window is sized after show so it spans the full width and wraps its content height;
        // this also runs when the dialog was not shown.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Reports a closed flash ad: params[0] is the ad id, sent with userId, token and the fixed
     * value "1"; the response is ignored.
     */
    class CloseFlashAdTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            String requestUrl = baseUrl + "close_FAd";
            ApiClient s = new ApiClient(getApplicationContext());
            return s.fetchAd(requestUrl, userId, token,
                    params[0], "1");

        }

        @Override
        protected void onPostExecute(String jsonResponse) {
            super.onPostExecute(jsonResponse);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


        }
    }
}
