/*
 * Shows a paged, sortable list of product deals for the product and store named in the launching
 * intent, fetched as JSON from the service and drawn by the inner ProductAdapter. onCreate reads
 * the session and intent extras, starts ProductSearchTask for page one and FlashAdTask, and wires
 * the scroll, sort and nearby listeners. Each sort or location change starts a fresh search, while
 * reaching the bottom of the list while loadMoreStatus is not "0" starts LoadMoreTask, which
 * appends to the shared products list. The fields sortMode, latitude, longitude and pageNumber
 * hold the current query and are read by every request. Flash ads are shown through
 * launchFlashAdDialog, gated by the paused flag that onPause and onResume toggle.
 */
package com.tortenia.user;

import androidx.core.view.MenuItemCompat;

import com.google.android.gms.analytics.HitBuilders;

import com.google.android.gms.analytics.Tracker;

import com.google.android.gms.common.api.GoogleApiClient;

import com.google.android.gms.common.api.Result;

import com.google.android.gms.common.api.ResultCallback;

import app.bookings.FlashAdHandler;

import api.ApiClient;

import api.NetworkUtils;

import api.SessionManager;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import fonts.FontApplier;

import androidx.appcompat.app.ActionBar;

import androidx.appcompat.app.AppCompatActivity;

import com.tortenia.user.supportedservices.AnalyticsApplication;
import com.google.android.gms.location.LocationRequest;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.google.android.gms.location.LocationServices;

import com.google.android.gms.location.LocationSettingsRequest;

import com.google.android.gms.location.LocationSettingsResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.app.ActivityCompat;

import androidx.core.content.ContextCompat;

public class ProductListActivity extends AppCompatActivity
{
    /**
     * Session store for the user id, token and cart count; onCreate, onResume and every
     * ProductAdapter.getView call assign a new SessionManager to it.
     */
    SessionManager session;
    /**
     * Rows of HashMap<String, String>, one per deal. ProductSearchTask replaces the list with a
     * new one, and LoadMoreTask appends to whatever list is current; the adapter holds the same
     * list object.
     */
    ArrayList products;
    ListView listView;
    ProductAdapter adapter;
    /**
     * scrollTopButton is visible only once the last visible row index reaches 10. couponPanel is
     * reassigned on every getView call, so it ends up holding the quick-buy view of the last row
     * built.
     */
    LinearLayout scrollTopButton, couponPanel, emptyLayout, sortLayout, nearbyLayout, loadMoreLayout;
    ProgressBar progressBar;

    TextView sortLabel, totalCount, titleTextView, pageIndicator, titleView;
    ImageView cartIcon, sortArrowUp, sortArrowDown, sortCheckA, sortCheckB, sortIconA, sortIconB, nearbyOnIcon, nearbyOffIcon;
    TextView cartBadge, customerCareButton;
    RelativeLayout cartContainer;
    /**
     * Roboto Regular loaded once in onCreate and applied to the title and to the text views of
     * each row.
     */
    Typeface typeface;
    /**
     * loadMoreStatus holds load_more from the last non-empty page; "0" stops further paging, also
     * before the first such page.
     */
    String userId, token, productId, title, imageBaseUrl, baseUrl, loadMoreStatus = "0", adGuaranteeIcon, productName;
    /**
     * cartCount comes from the session value "cart"; "0" or "" hides the badge. storeName, storeId
     * and deal_ids come from intent extras and go out unchanged with every product request.
     */
    String cartCount = "", storeName = "", storeId = "", deal_ids = "";
    /**
     * sortMode is sent as the sort parameter of every search. The sort click handler sets it to
     * "2" with the low-to-high price label and to "1" with the high-to-low label; "0" is the start
     * value. latitude and longitude stay "0" until refreshNearby turns the nearby filter on, and
     * return to "0" when it turns off.
     */
    String sortMode = "0", sortByRating = "0", sortByDistance = "0", sortByNew = "0", sortByPrice = "0", sortByDiscount = "0", sortByPopularity = "0", sortByName = "0", latitude = "0", longitude = "0";
    FloatingActionButton fab;
    AnalyticsApplication app;
    private Tracker tracker;
    /**
     * Page sent with the next request: ProductSearchTask resets it to 1 before its request, and
     * each LoadMoreTask increments it before its own.
     */
    private int pageNumber = 1;
    boolean sortByName_clk = false, sortByPrice_clk = false;
    /**
     * 1 while the activity is paused, 0 otherwise; it gates the flash ad dialog.
     */
    int paused = 0;

    /**
     * Built and connected in onCreate and disconnected in onDestroy; requestLocationSettings and
     * the last-location read in refreshNearby both go through it.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Request code passed to startResolutionForResult and matched in onActivityResult.
     * checkLocationPermissions passes the literal 1, which is the same value.
     */
    final static int REQUEST_LOCATION = 1;
    /**
     * gpsEnabled is true while the nearby filter is on; each successful pass through refreshNearby
     * flips it.
     */
    boolean gpsEnabled = false, gpsOn = false;
    /**
     * Both come from the intent extras "ad_id" and "flash_ad_flag" and are passed through to every
     * product request.
     */
    String adID = "", flashadFlag = "";

    /**
     * Sets up the custom action bar title, reads the session and intent, binds views and starts
     * the first product search and the flash ad request. The listeners registered here drive all
     * later searches.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_list);
        typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Regular.ttf");
        ActionBar actionBar = getSupportActionBar();
        // The title is a TextView built in code and installed as the action bar's custom view;
        // product search results later replace its text with the product name.
        titleTextView = new TextView(this);
        RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleTextView.setLayoutParams(layoutParams1);
        titleTextView.setMaxLines(1);
        titleTextView.setTextColor(getResources().getColor(R.color.colorBlack));
        // The text size is stored as a string resource and parsed as an integer, so a value that
        // is not a whole number throws NumberFormatException here and stops the activity from
        // starting.
        titleTextView.setTextSize(Integer.parseInt(getResources().getString(R.string.text_size_mid)));
        titleTextView.setTypeface(typeface);
        titleTextView.setAllCaps(true);
        // Show the custom title view
        actionBar.setDisplayOptions(16);
        actionBar.setDisplayShowCustomEnabled(true);
        // setDisplayOptions with a single flag replaces every other display option, so the up
        // arrow has to be enabled again after it.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        actionBar.setCustomView(titleTextView);
        actionBar.setElevation(getResources().getDimension(R.dimen.elevation_zero));
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbarshadow));
        // FontApplier is given the content root and the same font asset that typeface was loaded
        // from.
        FontApplier fontApplier = new FontApplier(getAssets(), "fonts/Roboto_Regular.ttf");
        fontApplier.applyFont((ViewGroup)this.findViewById(android.R.id.content));
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        titleView = findViewById(R.id.title_textview);

        // The client is built before any location action. GoogleApiClient.connect returns at once
        // and connects in the background, so an early tap on nearby can find it not yet connected.
        buildGoogleApiClient();

        // userId and token are sent with every request below. onResume reads the same three values
        // again.
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        userId = user.get("userid");
        token = user.get("token");
        cartCount = user.get("cart");

        app = (AnalyticsApplication) getApplication();
        tracker = app.getDefaultTracker();

        listView = (ListView)findViewById(R.id.listView);
        scrollTopButton = (LinearLayout)findViewById(R.id.scrollTopButton);
        totalCount = (TextView)findViewById(R.id.totalCount);
        pageIndicator = (TextView)findViewById(R.id.ind);
        // getStringExtra returns null for any extra the caller did not set, and that null is then
        // sent as-is in the requests that use the field.
        Intent intent = getIntent();
        productId = intent.getStringExtra("pid");
        title = intent.getStringExtra("title");
        storeName = intent.getStringExtra("store");
        storeId = intent.getStringExtra("store_id");
        deal_ids = intent.getStringExtra("deal_ids");
        adID = intent.getStringExtra("ad_id");
        flashadFlag = intent.getStringExtra("flash_ad_flag");
        titleTextView.setText(title);
        baseUrl = getResources().getString(R.string.service_url);
        imageBaseUrl = getResources().getString(R.string.image_base_url);
        sortLayout = (LinearLayout)findViewById(R.id.sort);
        nearbyLayout = (LinearLayout)findViewById(R.id.nearby);
        loadMoreLayout = (LinearLayout)findViewById(R.id.loadmore);
        fab = (FloatingActionButton)findViewById(R.id.sharebtn);
        sortLabel = (TextView)findViewById(R.id.sortLabel);
        emptyLayout = (LinearLayout)findViewById(R.id.emptyList);
        customerCareButton = (TextView)findViewById(R.id.customercare_button);
        sortArrowUp = (ImageView)findViewById(R.id.sortArrowUp);
        sortArrowDown = (ImageView)findViewById(R.id.sortArrowDown);
        // Sorting Buttons
        sortCheckA = (ImageView)findViewById(R.id.sortCheckA);
        sortCheckB = (ImageView)findViewById(R.id.sortCheckB);
        sortIconA = (ImageView)findViewById(R.id.sortIconA);
        sortIconB = (ImageView)findViewById(R.id.sortIconB);
        // Location Service
        nearbyOnIcon = (ImageView)findViewById(R.id.locon);
        nearbyOffIcon = (ImageView)findViewById(R.id.loc_off);
        progressBar = (ProgressBar)findViewById(R.id.progressBar2);


        // Scrolls smoothly back to the first row; the button is only visible after scrolling past
        // the first ten rows.
        scrollTopButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                listView.smoothScrollToPosition(0);
            }
        });


        customerCareButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(ProductListActivity.this, CustomerCare.class);
                startActivity(intent);
                overridePendingTransition(R.anim.right_to_left_enter, R.anim.right_to_left_exit);
            }
        });


        // The first search uses sortMode "0" and coordinates "0", "0". FlashAdTask receives the
        // simple class name, which it prefixes with the package.
        new ProductSearchTask().execute(productId, sortMode, latitude, longitude);
        new FlashAdTask().execute(this.getClass().getSimpleName());

        // Tracks the scroll position for the page indicator and the scroll-to-top button, and
        // starts paging when scrolling stops at the end of the list.
        listView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // The indicator shows the 1-based index of the last visible row followed by "/",
                // for example "10/" when row index 9 is the last on screen.
                String pageIndicatorInfo = String.valueOf(listView.getLastVisiblePosition() + 1);
                pageIndicator.setText(pageIndicatorInfo + "/");

                // Index 10 is the eleventh row, so the button appears only once more than ten rows
                // have been scrolled into view.
                if (listView.getLastVisiblePosition() < 10)
                {
                    scrollTopButton.setVisibility(View.GONE);
                }
                else
                {
                    scrollTopButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                // itemCount is the index of the last row. With 20 rows it is 19, so the next page
                // is requested when scrolling stops with row 19 visible and the last response's
                // load_more was not "0".
                int itemCount = listView.getCount() - 1;
                if (scrollState == SCROLL_STATE_IDLE)
                {
                    // Each stop at the bottom that meets this test starts a new LoadMoreTask, and
                    // each one increments pageNumber once before it runs.
                    if (listView.getLastVisiblePosition() >= itemCount && !(loadMoreStatus.equals("0")))
                    {
                        LoadMoreTask loadMoreTask = new LoadMoreTask();
                        loadMoreTask.execute(productId, sortMode, latitude, longitude);
                    }
                }
            }
        });

        // Cycles the price sort. From "0" or "1" it goes to "2" (low to high), from "2" to "1"
        // (high to low), and from "3" or "4" to "2"; any other value goes back to "0". Taps after
        // the first therefore alternate between "2" and "1". Each branch starts a new search,
        // which resets paging to page one, and updates the arrows, label and check icons.
        sortLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                tracker.send(new HitBuilders.EventBuilder().setCategory("Product list").setAction("Click on sortby filter").build());

                if(sortMode.equals("0") || sortMode.equals("1")){
                    sortMode = "2";
                    ProductSearchTask productSearchTask = new ProductSearchTask();
                    productSearchTask.execute(productId, sortMode, latitude, longitude);

                    sortArrowDown.setVisibility(View.GONE);
                    sortArrowUp.setVisibility(View.VISIBLE);
                    sortLabel.setText(R.string.price_low_to_high);
                    // Setting image icon
                    sortIconA.setVisibility(View.VISIBLE);
                    sortIconB.setVisibility(View.GONE);
                    // Setting image Check Box
                    sortCheckA.setVisibility(View.VISIBLE);
                    sortCheckB.setVisibility(View.GONE);

                    sortByPrice_clk = false;
                    sortByName_clk = false;
                }else if(sortMode.equals("2")){
                    sortMode = "1";
                    ProductSearchTask productSearchTask = new ProductSearchTask();
                    productSearchTask.execute(productId, sortMode, latitude, longitude);
                    sortArrowUp.setVisibility(View.GONE);
                    sortArrowDown.setVisibility(View.VISIBLE);
                    sortLabel.setText(R.string.price_high_to_low);
                    // Setting image icon
                    sortIconA.setVisibility(View.VISIBLE);
                    sortIconB.setVisibility(View.GONE);
                    // Setting image Check Box
                    sortCheckA.setVisibility(View.VISIBLE);
                    sortCheckB.setVisibility(View.GONE);

                    sortByPrice_clk = false;
                    sortByName_clk = false;
                }else if(sortMode.equals("3")){
                    sortMode = "2";
                    ProductSearchTask productSearchTask = new ProductSearchTask();
                    productSearchTask.execute(productId, sortMode, latitude, longitude);
                    sortArrowDown.setVisibility(View.GONE);
                    sortArrowUp.setVisibility(View.VISIBLE);
                    sortLabel.setText(R.string.price_low_to_high);
                    // Setting image icon
                    sortIconA.setVisibility(View.VISIBLE);
                    sortIconB.setVisibility(View.GONE);
                    // Setting image Check Box
                    sortCheckA.setVisibility(View.VISIBLE);
                    sortCheckB.setVisibility(View.GONE);

                    sortByPrice_clk = false;
                    sortByName_clk = false;
                }else if(sortMode.equals("4")){
                    sortMode = "2";
                    ProductSearchTask productSearchTask = new ProductSearchTask();
                    productSearchTask.execute(productId, sortMode, latitude, longitude);
                    sortArrowDown.setVisibility(View.GONE);
                    sortArrowUp.setVisibility(View.VISIBLE);
                    sortLabel.setText(R.string.price_low_to_high);
                    // Setting image icon
                    sortIconA.setVisibility(View.VISIBLE);
                    sortIconB.setVisibility(View.GONE);
                    // Setting image Check Box
                    sortCheckA.setVisibility(View.VISIBLE);
                    sortCheckB.setVisibility(View.GONE);

                    sortByPrice_clk = false;
                    sortByName_clk = false;
                }else{
                    // Default sort: both arrows are shown and the label goes back to the plain
                    // sort text.
                    sortMode = "0";
                    ProductSearchTask productSearchTask = new ProductSearchTask();
                    productSearchTask.execute(productId, sortMode, latitude, longitude);
                    sortArrowUp.setVisibility(View.VISIBLE);
                    sortArrowDown.setVisibility(View.VISIBLE);
                    sortLabel.setText(R.string.action_sort);

                    sortByPrice_clk = false;
                    sortByName_clk = false;

                    sortArrowUp.setVisibility(View.VISIBLE);
                    sortArrowDown.setVisibility(View.VISIBLE);
                }

            }
        });

        // Sends an analytics event, then toggles the nearby filter through refreshNearby.
        nearbyLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
               tracker.send(new HitBuilders.EventBuilder().setCategory("Product list").setAction("Click on nearby").build());
                refreshNearby();
            }
        });

    }



   /**
    * Asks the service for a flash ad for this screen and, if one comes back, opens it in a dialog
    * through launchFlashAdDialog.
    */
   private class FlashAdTask extends AsyncTask<String, Void, String>
    {
        /**
         * flashType "1" is sent with the request; the resource strings are read when the task
         * object is created, which happens on the UI thread.
         */
        String flashTitle = getResources().getString(R.string.flash_title), flashSubtitle = getResources().getString(R.string.flash_subtitle), flashType = "1";

        @Override
        protected String doInBackground(String... strings)
        {
            String apiName = baseUrl + "getFlashAd";
            ApiClient apiClient = new ApiClient(getApplicationContext());
            // The screen name sent is the package plus the simple class name, e.g.
            // "com.tortenia.user.ProductListActivity".
            return apiClient.logActivity(apiName, userId, token, flashType,"com.tortenia.user."+strings[0]);
        }

        /**
         * Only the first entry of "imgs" is used, and an empty array shows nothing. Every listed
         * key must be present, because getString throws JSONException for a missing key. The same
         * holds for the values read and then discarded, such as "sno", "count" and "show", and a
         * "delay_time" that is not a whole number makes parseLong throw. Any of these ends in the
         * catch block, which logs and reports the exception without showing a dialog.
         */
        @Override
        protected void onPostExecute(String response)
        {
            super.onPostExecute(response);
            // title here is a local variable and hides the activity's title field, which this
            // method leaves unchanged.
            String type = "", id = "", dealId = "",title ="",dealOfferType = "",tid="",ownerId= "";
            String disVal = "", disOpr ="", disType ="",dtype="",dealIds="",app_upgradeflag="";
            String img = "";
            String pid = "";
            String adId = "";
            try
            {
                if(response == null || response.isEmpty())
                {
                    Toast.makeText(getApplicationContext(), R.string.connection_error, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    JSONObject obj = new JSONObject(response);
                    JSONArray array = obj.getJSONArray("imgs");
                    if (array.length() != 0) {
                        JSONObject arrayObj = array.getJSONObject(0);
                        img = arrayObj.getString("img");
                        arrayObj.getString("sno");
                         id = arrayObj.getString("id");
                         adId = arrayObj.getString("ad_id");
                         disVal = arrayObj.getString("dis_val");
                         disOpr = arrayObj.getString("dis_opr");
                         disType = arrayObj.getString("dis_type");
                         type = arrayObj.getString("type");
                         tid = arrayObj.getString("tid");
                         dtype = arrayObj.getString("dtype");
                         title = arrayObj.getString("title");
                         ownerId = arrayObj.getString("ownerid");
                         dealId = arrayObj.getString("deal_id");
                         dealIds = arrayObj.getString("deal_ids");
                         app_upgradeflag = arrayObj.getString("app_updateflag");
                         pid = arrayObj.getString("pid");
                        String delaytime = arrayObj.getString("delay_time");
                        Long.parseLong(delaytime);
                         dealOfferType = arrayObj.getString("deal_offer_type");
                        String link = arrayObj.getString("link");
                        obj.getString("count");
                        obj.getString("show");
                        launchFlashAdDialog(R.style.DialogAnimation, img,adId,
                              link,type,id,title,ownerId,dealId,pid,dealOfferType,tid,disVal,disOpr,disType,dtype,dealIds,app_upgradeflag);
                    }
                }
            }
            catch (Exception e)
            {
                Log.e("Json Response Error", e.toString());
                AnalyticsApplication.getInstance().trackException(e);
            }

        }


    }

    /**
     * Builds the flash ad dialog from the parsed fields. A tap on the banner hands the fields to
     * FlashAdHandler, and the close button dismisses the dialog and reports the close. With
     * appUpdateFlag "1" (any case) the dialog cannot be cancelled, the close button is disabled,
     * and the dialog is shown even while paused.
     */
    private void launchFlashAdDialog(int style, final String img,
                                     final String ad_id, final String link, final String type, final String id,
                                     final String title, final String ownerId, final String deal_id, final String pid,
                                     final String deal_offer_type, final String tid, final String disVal,
                                     final String disOpr, final String disType, final String dtype,
                                     final String dealIds,
                                     final String appUpdateFlag) {
        final Dialog dialog= new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_advertisement);
        // The style passed in (DialogAnimation from FlashAdTask) controls the window's enter and
        // exit animation.
        dialog.getWindow().getAttributes().windowAnimations = style;
        ImageView bannerView = (ImageView) dialog.findViewById(R.id.myImage);
        ImageView closeBtn = (ImageView)dialog.findViewById(R.id.close_button);
        // The transparent window background means only the dialog_advertisement layout itself is
        // visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        // The image path is relative and is joined to image_base_url; an empty path leaves the
        // banner view without an image.
        if (!img.equals(""))
            Picasso.get().load(getResources().getString(R.string.image_base_url) + img).into(bannerView);
        // Forced-update case: neither back nor an outside tap cancels the dialog, and the close
        // button does nothing.
        if (appUpdateFlag.equalsIgnoreCase("1")) {
            dialog.setCancelable(false);
            closeBtn.setEnabled(false);
        }
        bannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FlashAdHandler handler = new FlashAdHandler();
                int acted = handler.handleFlashAd(ProductListActivity.this , ad_id,
                        link,  type, id,
                        title,  ownerId,  deal_id,  pid,
                        deal_offer_type, tid,  disVal,
                        disOpr,  disType, dtype, dealIds);
                // A return of 1 from handleFlashAd closes the dialog, except in the forced-update
                // case, where it stays open.
                if (acted == 1) {
                    if (!appUpdateFlag.equalsIgnoreCase("1")) {
                        dialog.cancel();
                    }
                }
            }
        });
        // A second local reference to the same dialog, used by the close listener.
        Dialog dialog1 = dialog;
        closeBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Dismisses first, then tells the service that this ad id was closed;
                // CloseFlashAdTask ignores the response.
                dialog1.dismiss();
                CloseFlashAdTask closeFlashAdTask = new CloseFlashAdTask();
                closeFlashAdTask.execute(ad_id);
            }
        });


        // The dialog is only shown while paused is 0, that is, while this activity is not
        // paused, or for a forced update. onPause sets paused to 1 and onResume back to 0,
        // so any other ad response that arrives while the screen is paused is dropped.
        if(!isFinishing())
        {
            if(paused==0 || appUpdateFlag.equalsIgnoreCase("1")) {
                dialog.show();
            } else {
                if (!appUpdateFlag.equalsIgnoreCase("1")) {
                    dialog.dismiss();
                }
            }
        }
        else {
            if (!appUpdateFlag.equalsIgnoreCase("1")) {
                 dialog.dismiss();
            }
        }
        // Makes the window full width and as tall as its content. It runs whether or not the
        // dialog was shown.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }


    /**
     * Creates the Play services client with only the location API and starts connecting;
     * refreshNearby and requestLocationSettings use it afterwards.
     */
    private void buildGoogleApiClient() {
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API).build();
        googleApiClient.connect();
    }

    /**
     * Checks whether the device settings meet a high-accuracy location request and, if Play
     * services can fix them, shows the system dialog that asks the user to enable location.
     * refreshNearby calls this when the GPS provider is off and has already shown the progress
     * bar, which the callback hides.
     */
    private void requestLocationSettings(){
        LocationRequest mLocationRequest = LocationRequest.create();

        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // The intervals are in milliseconds, 30000 and 5000. The check only compares settings and
        // starts no location updates.
        mLocationRequest.setInterval(30 * 1000);
        mLocationRequest.setFastestInterval(5 * 1000);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
        // setAlwaysShow(true) asks for the settings dialog without a "never" option.
        builder.setAlwaysShow(true);
        LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build()).setResultCallback(new ResultCallback() {
            @Override
            public void onResult(Result r) {
                final LocationSettingsResult result = (LocationSettingsResult) r;

                // The progress bar shown by refreshNearby is hidden for every status, before the
                // status is examined.
                progressBar.setVisibility(View.GONE);

                final com.google.android.gms.common.api.Status status = result.getStatus();
                // The returned settings states are not used.
                result.getLocationSettingsStates();
                // Only a resolvable settings problem (status code 6) is handled
                if (status.getStatusCode() != 6)
                {
                    return;
                }
                try {
                    // Show the dialog by calling startResolutionForResult(),
                    // and check the result in onActivityResult().
                    status.startResolutionForResult(ProductListActivity.this, REQUEST_LOCATION);
                } catch (IntentSender.SendIntentException e)
                {
                    e.printStackTrace();
                }
            }


        });
    }


    /**
     * Stores the count and invalidates the options menu, which makes onCreateOptionsMenu run again
     * and rebuild the badge from cartCount.
     */
    private void setCartCount(String cnt)
    {
        cartCount = cnt;
        invalidateOptionsMenu();
    }

    /**
     * Inflates the menu and replaces the cart and home items with custom action views, so their
     * clicks go to the listeners set here rather than to onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_product_list, menu);
        MenuItem item = menu.findItem(R.id.cart);
        MenuItemCompat.setActionView(item, R.layout.layout_cart_badge);
        cartContainer = (RelativeLayout) MenuItemCompat.getActionView(item);

        // Home
        MenuItem hometem = menu.findItem(R.id.home);
        // Clearing the top returns to an existing home screen in the task, dropping the activities
        // above it, and finishing this one removes it as well.
        MenuItemCompat.setActionView(hometem, R.layout.layout_home_action);
        LinearLayout homebutton = (LinearLayout) MenuItemCompat.getActionView(hometem);
        homebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent homeIntent = new Intent(getApplicationContext(), HomePageAfterLogin.class);
                homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(homeIntent);
                ProductListActivity.this.finish();
                overridePendingTransition(R.anim.left_to_right_enter, R.anim.left_to_right_exit);
            }
        });

        // The same view as cartContainer; the icon and badge are looked up inside it.
        View incl = MenuItemCompat.getActionView(item);

        cartIcon = (ImageView) incl.findViewById(R.id.cart_icon);
        cartBadge = (TextView) incl.findViewById(R.id.cart_badge);
        // The badge shows the raw count text; "0" or an empty string hides it and leaves only the
        // icon.
        if (cartCount.equals("0") || cartCount.equals(""))
        {
            cartIcon.setVisibility(View.VISIBLE);
            cartBadge.setVisibility(View.GONE);
        }
        else
        {
            cartIcon.setVisibility(View.VISIBLE);
            cartBadge.setVisibility(View.VISIBLE);
            cartBadge.setText(cartCount);
        }

        cartContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Without a network connection the cart page is not opened, and a toast explains
                // why.
                if(!NetworkUtils.isNetworkAvailable(ProductListActivity.this)){
                    Toast.makeText(getApplicationContext(), getString(R.string.error_connect_net), Toast.LENGTH_SHORT).show();
                }else {
                    tracker.send(new HitBuilders.EventBuilder().setCategory("Cart Page").setAction("Cart List").build());
                    Intent intent = new Intent(ProductListActivity.this, CartListActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.right_to_left_enter, R.anim.right_to_left_exit);
                }
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * android.R.id.home is the action bar up arrow and only finishes this screen; R.id.home is the
     * app's own home menu item and clears back to the home page.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch(id) {
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.left_to_right_enter, R.anim.left_to_right_exit);
                return true;
            case R.id.home:
                Intent intent = new Intent(getApplicationContext(), HomePageAfterLogin.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                ProductListActivity.this.finish();
                overridePendingTransition(R.anim.left_to_right_enter, R.anim.left_to_right_exit);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Only the location settings result is handled, and that only writes a log line for OK or
     * cancel.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case REQUEST_LOCATION:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Log.e("Settings", "Result OK");
                        break;
                    case Activity.RESULT_CANCELED:
                        Log.e("Settings", "Result Cancel");
                        break;
                }
                break;
        }
    }

    /**
     * Plays the left-to-right transition after the default back action finishes the activity.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right_enter, R.anim.left_to_right_exit);
    }


                    /**
                     * Runs a fresh search for page one with the parameters productId, sortMode,
                     * latitude and longitude, and replaces the whole list with the result. The
                     * search, sort and nearby handlers all start it.
                     */
                    private class ProductSearchTask extends AsyncTask<String, Void, String>
                    {
                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            progressBar.setVisibility(View.VISIBLE);
                            // Resetting here, on the UI thread before the request, means any later
                            // LoadMoreTask counts on from page one of this search.
                            pageNumber = 1;
                        }

                        @Override
                        protected String doInBackground(String... strings)
                        {
                            String apiName = baseUrl + "getNewsearch";
                            ApiClient apiClient = new ApiClient(getApplicationContext());
                            // The four parameters are, in order, productId, sortMode, latitude and
                            // longitude. pageNumber and the other fields are read on the
                            // background thread when the request is built.
                            return apiClient.fetchStoreProducts(apiName, userId, token, storeName, storeId, pageNumber, strings[0], strings[1], strings[2], strings[3],deal_ids,adID,flashadFlag);
                        }

                        @Override
                        protected void onPostExecute(String response) {
                            super.onPostExecute(response);
                            progressBar.setVisibility(View.GONE);
                            // A fresh list is built for every search and handed to a new adapter
                            // here, so rows from an earlier sort, location or page never mix into
                            // the new result.
                            products = new ArrayList();
                            try
                            {
                                // A null or empty response opens JsonResponseAlertActivity, and
                                // the list below is still replaced with the new empty one.
                                if (response == null || response.isEmpty())
                                {
                                    Intent intent = new Intent(ProductListActivity.this, JsonResponseAlertActivity.class);
                                    startActivity(intent);
                                }
                                else
                                {
                                    HashMap<String, String> map;
                                    JSONObject obj = new JSONObject(response);
                                    // total is shown as the overall count; the same top-level
                                    // value is also copied into each row under "total".
                                    String total = obj.getString("total");
                                    totalCount.setText(total);

                                    JSONArray array = obj.getJSONArray("products");
                                    // An empty page shows the empty layout and disables sorting.
                                    // load_more and the ad icon are not read in this case, so they
                                    // keep their earlier values.
                                    if (array.length() == 0)
                                    {
                                        emptyLayout.setVisibility(View.VISIBLE);
                                        listView.setVisibility(View.GONE);
                                        setTitle(R.string.empty_title);
                                        sortLayout.setEnabled(false);
                                    } else {
                                        emptyLayout.setVisibility(View.GONE);
                                        listView.setVisibility(View.VISIBLE);
                                        sortLayout.setEnabled(true);
                                        loadMoreLayout.setEnabled(true);

                                        loadMoreStatus = obj.getString("load_more");
                                        adGuaranteeIcon = obj.getString("ad_grnt_icon");

                                        // Each row map renames some keys: pro_title becomes
                                        // "product_name" and over_rate becomes "rate", while
                                        // "distance" feeds both "distance" and "seller_location".
                                        // A missing key throws partway through the loop; the rows
                                        // added before that are kept and still displayed below.
                                        for (int i = 0; i < array.length(); i++) {
                                            JSONObject arrayObj = array.getJSONObject(i);
                                            String id = arrayObj.getString("id");
                                            String ad_guarantee_flag = arrayObj.getString("ad_guarantee_flag");
                                            String pid = arrayObj.getString("pro_id");
                                            String proTitle = arrayObj.getString("pro_title");
                                            String brandName = arrayObj.getString("brand_name");
                                            String manfDistance = arrayObj.getString("distance");
                                            String image = arrayObj.getString("image");
                                            String manfCity = arrayObj.getString("manf_city");
                                            String manfName = arrayObj.getString("manf_name");
                                            String actPrice = arrayObj.getString("act_price");
                                            String mrpPrice = arrayObj.getString("mrp");
                                            String deal_type = arrayObj.getString("deal_type");
                                            String discount_amount = arrayObj.getString("discount_amount");
                                            String priceDiff = arrayObj.getString("pricediff");
                                            String full_aquacash_back_title = arrayObj.getString("full_aquacash_back_title");
                                            String full_aquacash_back_disc = arrayObj.getString("full_aquacash_back_disc");
                                            // unit_name is not stored, but getString still
                                            // requires the key to be present.
                                            String unit_name = arrayObj.getString("unit_name");
                                            String rate = arrayObj.getString("over_rate");
                                            String shipment = arrayObj.getString("shipment");
                                            String shipment_eligible = arrayObj.getString("shipment_eligible");
                                            String shipment_kms = arrayObj.getString("shipment_kms");
                                            String credit_facility = arrayObj.getString("credit_facility");
                                            String seller_rank = arrayObj.getString("seller_rank");
                                            String deal_views = arrayObj.getString("deal_views");
                                            String manf_deal = arrayObj.getString("manf_deal");
                                            String min_qty = arrayObj.getString("min_qty");
                                            String prmo_flag = arrayObj.getString("promo_flag");
                                            String promo_ribbion = arrayObj.getString("promo_ribbion");
                                            String coupon_avail_flag = arrayObj.getString("coupon_avail_flag");
                                            String seller_location = arrayObj.getString("distance");
                                            String page = obj.getString("page");
                                            String total_pages = obj.getString("total");
                                            // The product name is a top-level value, read again on
                                            // each row; the activity title is set from it after
                                            // the loop.
                                            productName = obj.getString("product_name");
                                            map = new HashMap<String, String>();
                                            map.put("id", id);
                                            map.put("ad_guarantee_flag", ad_guarantee_flag);
                                            map.put("product_name", proTitle);
                                            map.put("brand_name", brandName);
                                            map.put("image", image);
                                            map.put("manf_city", manfCity);
                                            map.put("manf_name", manfName);
                                            map.put("act_price", actPrice);
                                            map.put("discount_amount", discount_amount);
                                            map.put("pricediff", priceDiff);
                                            map.put("mrp", mrpPrice);
                                            map.put("page", page);
                                            map.put("total", total_pages);
                                            map.put("pid", pid);
                                            map.put("deal_type", deal_type);
                                            map.put("full_aquacash_back_title", full_aquacash_back_title);
                                            map.put("full_aquacash_back_disc", full_aquacash_back_disc);
                                            map.put("rate", rate);
                                            map.put("shipment", shipment);
                                            map.put("shipment_eligible", shipment_eligible);
                                            map.put("shipment_kms", shipment_kms);
                                            map.put("credit_facility", credit_facility);
                                            map.put("seller_rank", seller_rank);
                                            map.put("deal_views", deal_views);
                                            map.put("manf_deal", manf_deal);
                                            map.put("min_qty", min_qty);
                                            map.put("promo_flag", prmo_flag);
                                            map.put("promo_ribbion", promo_ribbion);
                                            map.put("coupon_avail_flag", coupon_avail_flag);
                                            map.put("distance", manfDistance);
                                            map.put("seller_location", seller_location);

                                            products.add(map);
                                        }
                                    }
                                }
                            }
                            catch (NullPointerException e)
                            {
                                e.printStackTrace();
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                            catch (Exception e)
                            {
                                AnalyticsApplication.getInstance().trackException(e);
                            }
                            // productName is set only inside the row loop, so a response without
                            // rows keeps the previous name. Before any row has been parsed it is
                            // null, which the TextView shows as empty text.
                            titleTextView.setText(productName);
                            adapter = new ProductAdapter(ProductListActivity.this, products);
                            listView.setAdapter(adapter);
                        }
                    }


                    /**
                     * Fetches the next page with the same query parameters and appends its rows to
                     * the current list, keeping the scroll position.
                     */
                    private class LoadMoreTask extends AsyncTask<String, Void, String>
                    {
                        private int page;
                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            // The page is fixed here on the UI thread with a pre-increment: after
                            // a fresh search pageNumber is 1, so the first load requests 2 and the
                            // next 3. Because the value is copied into page, a search that resets
                            // pageNumber while this request runs does not change it.
                            page = ++pageNumber;
                        }

                        @Override
                        protected String doInBackground(String... strings)
                        {
                            String apiName = baseUrl + "getNewsearch";
                            ApiClient apiClient = new ApiClient(getApplicationContext());
                            return apiClient.fetchStoreProducts(apiName, userId, token, storeName, storeId, page, strings[0], strings[1], strings[2], strings[3],deal_ids,adID,flashadFlag);
                        }

                        @Override
                        protected void onPostExecute(String response)
                        {
                            super.onPostExecute(response);
                            try
                            {
                                if (response == null || response.isEmpty())
                                {
                                    Intent intent = new Intent(ProductListActivity.this, JsonResponseAlertActivity.class);
                                    startActivity(intent);
                                }
                                else
                                {
                                    HashMap<String, String> map;
                                    JSONObject obj = new JSONObject(response);
                                    String total = obj.getString("total");
                                    totalCount.setText(total);

                                    JSONArray array = obj.getJSONArray("products");

                                    // load_more is taken even from an empty page, so a "0" there
                                    // stops further paging from the scroll listener.
                                    loadMoreStatus = obj.getString("load_more");
                                    adGuaranteeIcon = obj.getString("ad_grnt_icon");

                                    for (int i = 0; i < array.length(); i++)
                                    {
                                        JSONObject arrayObj = array.getJSONObject(i);
                                        String id = arrayObj.getString("id");
                                        String ad_guarantee_flag = arrayObj.getString("ad_guarantee_flag");
                                        String pid = arrayObj.getString("pro_id");
                                        String proTitle = arrayObj.getString("pro_title");
                                        String brandName = arrayObj.getString("brand_name");
                                        String manfDistance = arrayObj.getString("distance");
                                        String image = arrayObj.getString("image");
                                        String manfCity = arrayObj.getString("manf_city");
                                        String manfName = arrayObj.getString("manf_name");
                                        String actPrice = arrayObj.getString("act_price");
                                        String mrpPrice = arrayObj.getString("mrp");
                                        String deal_type = arrayObj.getString("deal_type");
                                        String discount_amount = arrayObj.getString("discount_amount");
                                        String priceDiff = arrayObj.getString("pricediff");
                                        String full_aquacash_back_title = arrayObj.getString("full_aquacash_back_title");
                                        String full_aquacash_back_disc = arrayObj.getString("full_aquacash_back_disc");
                                        String unit_name = arrayObj.getString("unit_name");
                                        String rate = arrayObj.getString("over_rate");
                                        String shipment = arrayObj.getString("shipment");
                                        String shipment_eligible = arrayObj.getString("shipment_eligible");
                                        String shipment_kms = arrayObj.getString("shipment_kms");
                                        String credit_facility = arrayObj.getString("credit_facility");
                                        String seller_rank = arrayObj.getString("seller_rank");
                                        String deal_views = arrayObj.getString("deal_views");
                                        String manf_deal = arrayObj.getString("manf_deal");
                                        String min_qty = arrayObj.getString("min_qty");
                                        String prmo_flag = arrayObj.getString("promo_flag");
                                        String promo_ribbion = arrayObj.getString("promo_ribbion");
                                        String coupon_avail_flag = arrayObj.getString("coupon_avail_flag");
                                        String seller_location = arrayObj.getString("distance");
                                        String page = obj.getString("page");
                                        String total_pages = obj.getString("total");
                                        productName = obj.getString("product_name");
                                        map = new HashMap<String, String>();
                                        map.put("id", id);
                                        map.put("ad_guarantee_flag", ad_guarantee_flag);
                                        map.put("product_name", proTitle);
                                        map.put("brand_name", brandName);
                                        map.put("image", image);
                                        map.put("manf_city", manfCity);
                                        map.put("manf_name", manfName);
                                        map.put("act_price", actPrice);
                                        map.put("discount_amount", discount_amount);
                                        map.put("pricediff", priceDiff);
                                        map.put("mrp", mrpPrice);
                                        map.put("page", page);
                                        map.put("total", total_pages);
                                        map.put("pid", pid);
                                        map.put("deal_type", deal_type);
                                        map.put("full_aquacash_back_title", full_aquacash_back_title);
                                        map.put("full_aquacash_back_disc", full_aquacash_back_disc);
                                        map.put("rate", rate);
                                        map.put("shipment", shipment);
                                        map.put("shipment_eligible", shipment_eligible);
                                        map.put("shipment_kms", shipment_kms);
                                        map.put("credit_facility", credit_facility);
                                        map.put("seller_rank", seller_rank);
                                        map.put("deal_views", deal_views);
                                        map.put("manf_deal", manf_deal);
                                        map.put("min_qty", min_qty);
                                        map.put("promo_flag", prmo_flag);
                                        map.put("promo_ribbion", promo_ribbion);
                                        map.put("coupon_avail_flag", coupon_avail_flag);
                                        map.put("distance", manfDistance);
                                        map.put("seller_location", seller_location);

                                        // Rows go into the list that the last search created, so
                                        // paged rows follow the rows already shown.
                                        products.add(map);
                                    }
                                }
                            }
                            catch (NullPointerException e)
                            {
                                e.printStackTrace();
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                            catch (Exception e)
                            {
                                AnalyticsApplication.getInstance().trackException(e);
                            }
                            titleTextView.setText(productName);
                            // A new adapter puts the list back at the top. The first visible index
                            // is saved first and restored with setSelection, so if row 15 was at
                            // the top before the append, row 15 is at the top after it.
                            int currentPosition = listView.getFirstVisiblePosition();
                            adapter = new ProductAdapter(ProductListActivity.this, products);
                            listView.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                            listView.setSelection(currentPosition);
                        }
                    }

                    /**
                     * Turns each row map into a list_product_layout view with badges, prices,
                     * rating, a share button and a quick-buy panel. Clicks are handled by per-row
                     * listeners, because getItem returns null and getItemId returns 0 for every
                     * position.
                     */
                    public class ProductAdapter extends BaseAdapter
                    {
                        Context cntx;
                        LayoutInflater inflater;
                        ArrayList items;
                        /**
                         * Neither this field nor currentItem is read by the adapter; the row
                         * values are taken from items on each use.
                         */
                        private int selectedPosition = -1;
                        HashMap currentItem = new HashMap();

                        /**
                         * Reassigned for every row built, so after a pass they refer to the last
                         * row's views.
                         */
                        ImageView adBadge;
                        LinearLayout couponBadge;

                        public ProductAdapter(Context context, ArrayList name)
                        {
                            this.cntx = context;
                            this.items = name;
                        }

                        @Override
                        public int getCount() {
                            return items.size();
                        }

                        @Override
                        public Object getItem(int i) {
                            return null;
                        }

                        @Override
                        public long getItemId(int i) {
                            return 0;
                        }

                        /**
                         * Each call inflates a new row view, so visibility and text are set from
                         * this row's map alone. Map values are never null because they all came
                         * from getString, which returns the text "null" for a JSON null.
                         */
                        @Override
                        public View getView(final int position, View view, ViewGroup viewGroup)
                        {
                            inflater = (LayoutInflater) cntx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            final View itemView = inflater.inflate(R.layout.list_product_layout, viewGroup, false);

                            currentItem = (HashMap)items.get(position);
                            ImageView prodImage = (ImageView)itemView.findViewById(R.id.myImage);
                            prodImage.setScaleType(ImageView.ScaleType.FIT_XY);

                            ImageView ratingImage = (ImageView)itemView.findViewById(R.id.rateImgFill);
                            ImageView ratingImageFill = (ImageView)itemView.findViewById(R.id.rateImgUnfill);
                            LinearLayout closeBadgeLayout = (LinearLayout)itemView.findViewById(R.id.closeBadgeLayout);
                            TextView closeBadge = (TextView)itemView.findViewById(R.id.closeBadge);
                            TextView distance = (TextView)itemView.findViewById(R.id.distance_days);
                            LinearLayout distanceLayout = (LinearLayout)itemView.findViewById(R.id.ll_dist);
                            ImageView promoRibbon = (ImageView)itemView.findViewById(R.id.myRibbon);
                            adBadge = (ImageView)itemView.findViewById(R.id.adBadge);
                            couponBadge = (LinearLayout) itemView.findViewById(R.id.couponBadge);

                            // The coupon badge appears only for a flag of exactly "1".
                            if(((String)((HashMap)items.get(position)).get("coupon_avail_flag")).equals("1")){
                                couponBadge.setVisibility(View.VISIBLE);
                            }else{
                                couponBadge.setVisibility(View.GONE);
                            }

                            // The icon is the ad_grnt_icon path from the most recent response,
                            // shared by all rows. INVISIBLE rather than GONE keeps the space the
                            // badge would take.
                            if(((String)((HashMap)items.get(position)).get("ad_guarantee_flag")).equals("1")){
                                adBadge.setVisibility(View.VISIBLE);
                                Picasso.get().load(imageBaseUrl + adGuaranteeIcon).into(adBadge);
                            }else{
                                adBadge.setVisibility(View.INVISIBLE);
                            }

                            // The ribbon needs both promo_flag "1" and a non-empty ribbon path;
                            // otherwise it is removed from the layout.
                            if(((String)((HashMap)items.get(position)).get("promo_flag")).equals("1"))
                            {
                                if(!((String)((HashMap)items.get(position)).get("promo_ribbion")).equals("")){
                                    promoRibbon.setVisibility(View.VISIBLE);
                                    Picasso.get().load(imageBaseUrl +((String)((HashMap)items.get(position)).get("promo_ribbion"))).into(promoRibbon);
                                }else{
                                    promoRibbon.setVisibility(View.GONE);
                                }
                            } else{
                                promoRibbon.setVisibility(View.GONE);
                            }

                            // A distance such as "3.5" is shown followed by km_label. An empty
                            // distance hides the block but keeps its space.
                            if(!((String)((HashMap)items.get(position)).get("distance")).equals("")) {
                                distance.setText(((String) ((HashMap) items.get(position)).get("distance")) + getString(R.string.km_label));
                                distanceLayout.setVisibility(View.VISIBLE);
                            }else{
                                distanceLayout.setVisibility(View.INVISIBLE);
                            }

                            couponPanel = (LinearLayout)itemView.findViewById(R.id.quickBuy);

                            // Quick buy sends this row's deal id and min_qty. QuickBuyTask keeps
                            // min_qty but sends quantity "1" in the request.
                            couponPanel.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    tracker.send(new HitBuilders.EventBuilder().setCategory("Product list").setAction("Click on Quickbuy").build());
                                    new QuickBuyTask().execute((String) ((HashMap)items.get(position)).get("id"),
                                            ((String)((HashMap)items.get(position)).get("min_qty")));
                                }
                            });

                            // The sold badge is hidden for "0", an empty value or "null". "1"
                            // takes the singular suffix and any other count the plural one, for
                            // example "5" followed by bought_deal_more.
                            if(!((String)((HashMap)items.get(position)).get("deal_views")).equals("0") &&  !((String)((HashMap)items.get(position)).get("deal_views")).equals("") &&  !((String)((HashMap)items.get(position)).get("deal_views")).equals("null") )
                            {
                                if(((String)((HashMap)items.get(position)).get("deal_views")).equals("1")){
                                    closeBadgeLayout.setVisibility(View.VISIBLE);
                                    closeBadge.setText(((String)((HashMap)items.get(position)).get("deal_views")) + getString(R.string.bought_deal_one));
                                }else{
                                    closeBadgeLayout.setVisibility(View.VISIBLE);
                                    closeBadge.setText(((String)((HashMap)items.get(position)).get("deal_views")) + getString(R.string.bought_deal_more));
                                }
                            }else{
                                closeBadgeLayout.setVisibility(View.INVISIBLE);
                            }

                            TextView brandName = (TextView) itemView.findViewById(R.id.brand_name);
                            TextView rate = (TextView) itemView.findViewById(R.id.prod_rate);
                            // Offer prices
                            TextView actPrice = (TextView) itemView.findViewById(R.id.act_price);
                            TextView mrpPrice = (TextView) itemView.findViewById(R.id.mrp_price);
                            TextView priceDiff = (TextView) itemView.findViewById(R.id.price_diff);
                            TextView prodName = (TextView) itemView.findViewById(R.id.prod_name);

                            // With a non-empty, non-zero pricediff the discount line and the
                            // struck-through MRP are shown. Otherwise both are hidden, even though
                            // the MRP text is still set below.
                            if(!((String)((HashMap)items.get(position)).get("pricediff")).equals("") &&  !((String)((HashMap)items.get(position)).get("pricediff")).equals("0") &&  !((String)((HashMap)items.get(position)).get("pricediff")).equals(null)){
                                priceDiff.setVisibility(View.VISIBLE);
                                mrpPrice.setVisibility(View.VISIBLE);
                                priceDiff.setText(getString(R.string.discount_label)+" "+getString(R.string.price_label) + (String) ((HashMap)items.get(position)).get("pricediff"));
                                mrpPrice.setText(getString(R.string.price_label) + (String) ((HashMap)items.get(position)).get("mrp"));
                                mrpPrice.setPaintFlags(mrpPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                            }else{
                                priceDiff.setVisibility(View.GONE);
                                mrpPrice.setVisibility(View.GONE);
                            }

                            actPrice.setText(getString(R.string.price_label) +(String)((HashMap)items.get(position)).get("act_price"));
                            mrpPrice.setText(getString(R.string.price_label) + (String)((HashMap)items.get(position)).get("mrp"));
                            mrpPrice.setPaintFlags(mrpPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                            // The brand name and manf_deal are joined with no separator.
                            brandName.setText((String) ((HashMap)items.get(position)).get("brand_name") + (String) ((HashMap)items.get(position)).get("manf_deal"));
                            prodName.setText((CharSequence) ((HashMap)items.get(position)).get("product_name"));

                            brandName.setTypeface(typeface);
                            prodName.setTypeface(typeface);
                            actPrice.setTypeface(typeface);
                            mrpPrice.setTypeface(typeface);
                            priceDiff.setTypeface(typeface);
                            rate.setTypeface(typeface);
                            closeBadge.setTypeface(typeface);
                            distance.setTypeface(typeface);

                            session = new SessionManager(cntx);

                            // Share asks the service for a short link to this row's deal and opens
                            // the system share sheet with it.
                            ImageView share = (ImageView)itemView.findViewById(R.id.share);
                            share.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v) {
                                    tracker.send(new HitBuilders.EventBuilder().setCategory("Product deal list ").setAction("Share").build());
                                    new ShareTask().execute((String) ((HashMap) items.get(position)).get("id"));
                                }
                            });

                            // A row without an image shows the loading drawable. Otherwise Picasso
                            // loads the image from imageBaseUrl and resizes it to 400 by 400
                            // pixels before it is placed in the view.
                            String image = (String)((HashMap)items.get(position)).get("image");
                            if(image.equals("")){
                                prodImage.setImageDrawable(getResources().getDrawable(R.drawable.loading));
                            }else {
                                Picasso.get().load(imageBaseUrl + (String) ((HashMap) items.get(position)).get("image")).resize(400,400).into(prodImage);
                            }

                            // A non-zero rate shows the number and the rateImgFill view and hides
                            // rateImgUnfill; "0" hides the number and shows rateImgUnfill instead.
                            if(!((String)((HashMap)items.get(position)).get("rate")).equals("0")){
                                rate.setVisibility(View.VISIBLE);
                                rate.setText((CharSequence)((HashMap)items.get(position)).get("rate"));
                                ratingImage.setVisibility(View.VISIBLE);
                                ratingImageFill.setVisibility(View.GONE);
                            }else{
                                rate.setVisibility(View.INVISIBLE);
                                ratingImage.setVisibility(View.GONE);
                                ratingImageFill.setVisibility(View.VISIBLE);
                            }

                            // Without a network connection only a toast appears. Otherwise the
                            // detail screen is opened with this row's pid, deal id and distance,
                            // after an analytics event whose action is the brand and product name.
                            itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v)
                                {
                                    if(!NetworkUtils.isNetworkAvailable(ProductListActivity.this)){
                                        Toast.makeText(cntx, R.string.error_connect_net, Toast.LENGTH_SHORT).show();
                                    }else{
                                        tracker.send(new HitBuilders.EventBuilder().setCategory("Banners to Product details").setAction((String)((HashMap)items.get(position)).get("brand_name") + "--> " +(String) ((HashMap)items.get(position)).get("product_name")).setLabel("Product Details").build());
                                        Intent intent = new Intent(cntx, ProductDetailsActivity.class);
                                        intent.putExtra("pid", (String)((HashMap)items.get(position)).get("pid"));
                                        intent.putExtra("deal_id", (String)((HashMap)items.get(position)).get("id"));
                                        intent.putExtra("distance", (String)((HashMap)items.get(position)).get("distance"));
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.right_to_left_enter, R.anim.right_to_left_exit);
                                    }
                                }
                            });
                            return itemView;
                        }
                    }


                    /**
                     * Requests a share message and short URL for one deal id, with type "1", and
                     * hands "msg", a newline and "tinyurl" to an ACTION_SEND chooser. A null or
                     * empty response shows a connection toast; any parse error is only reported to
                     * analytics.
                     */
                    private class ShareTask extends AsyncTask<String, Void, String>
                    {
                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                        }

                        @Override
                        protected String doInBackground(String... strings)
                        {
                            String apiName = baseUrl + "createTinyurl";
                            ApiClient apiClient = new ApiClient(getApplicationContext());
                            return apiClient.fetchDealOfType(apiName, userId, token, strings[0], "1");
                        }

                        @Override
                        protected void onPostExecute(String response)
                        {
                            super.onPostExecute(response);
                            try
                            {
                                if(response == null || response.isEmpty())
                                {
                                    Toast.makeText(getApplicationContext(), R.string.connection_error, Toast.LENGTH_SHORT).show();
                                }
                                else
                                {
                                    JSONObject jsonObject = new JSONObject(response);
                                    final String msg = jsonObject.getString("msg");
                                    final String tinyurl = jsonObject.getString("tinyurl");

                                    String shareBody = msg + "\n" + tinyurl;
                                    if(!shareBody.equals(""))
                                    {
                                        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                                        intent.setType("text/plain");
                                        intent.putExtra(Intent.EXTRA_TEXT, shareBody);
                                        startActivity(Intent.createChooser(intent, "Share with"));
                                    }
                                }
                            }
                            catch (Exception e)
                            {
                                AnalyticsApplication.getInstance().trackException(e);
                            }
                        }
                    }


                     /**
                      * Reports to the service that the user closed the flash ad with the given id;
                      * the response is not used.
                      */
                     class CloseFlashAdTask extends AsyncTask<String, Void, String>
                    {
                        @Override
                        protected void onPreExecute()
                        {
                            super.onPreExecute();
                        }
                        @Override
                        protected String doInBackground(String... strings)
                        {
                            String apiName = baseUrl + "close_FAd";
                            ApiClient apiClient = new ApiClient(getApplicationContext());
                            return apiClient.fetchAd(apiName, userId, token, strings[0], "1");
                        }
                        @Override
                        protected void onPostExecute(String response)
                        {
                            super.onPostExecute(response);
                        }
                    }


    /**
     * Adds one unit of a deal to the quick-buy cart and, on success, opens QuickBuyCartActivity.
     * The progress bar is visible from onPreExecute until onPostExecute.
     */
    private class QuickBuyTask extends AsyncTask<String, Void, String>
    {
        String id, quantity = "1",min_qty;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings)
        {
            // The two parameters are the deal id and min_qty from the tapped row.
            id = strings[0];
            min_qty = strings[1];
            String apiName = baseUrl + "addToQCart";
            ApiClient apiClient = new ApiClient(getApplicationContext());
            return apiClient.updateCartQuantity(apiName, userId, token, id, quantity);
        }

        @Override
        protected void onPostExecute(String response)
        {
            super.onPostExecute(response);
            progressBar.setVisibility(View.GONE);
            // A null or empty response shows a toast; a parse error is printed and shows the same
            // toast.
            if(response == null || response.isEmpty()){
                Toast.makeText(getApplicationContext(), R.string.connection_error, Toast.LENGTH_SHORT).show();
            }else {
                try {
                    JSONObject obj = new JSONObject(response);
                    String status = obj.getString("status");
                    String msg = obj.getString("message");
                    // "success" must match exactly. "invalid" is matched in any case and sends the
                    // user home with the server's message, finishing this screen; any other status
                    // only shows the message.
                    if (status.equals("success")) {
                        Intent intent = new Intent(ProductListActivity.this, QuickBuyCartActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.bottom_to_top_enter, R.anim.bottom_to_top_exit);
                    } else {
                        if(status.equalsIgnoreCase("invalid")){
                            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(getApplicationContext(), HomePageAfterLogin.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            ProductListActivity.this.finish();
                            overridePendingTransition(R.anim.left_to_right_enter, R.anim.left_to_right_exit);

                        }else {
                            Toast.makeText(ProductListActivity.this, "" + msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), R.string.connection_error, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Marks that the activity is paused; until it resumes, launchFlashAdDialog shows only a forced
     * ad.
     */
    @Override
    protected void onPause() {
        super.onPause();
        paused = 1;
    }

    /**
     * Disconnects the location client that onCreate connected.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        googleApiClient.disconnect();
    }

    /**
     * Clears the pause flag so flash ads may be shown again, and reloads the user id, token and
     * cart count from the session. setCartCount then redraws the badge. This also runs right after
     * onCreate on the first start.
     */
    @Override
    public void onResume() {
        super.onResume();
        paused = 0;
         session = new SessionManager(getApplicationContext());
            HashMap<String, String> user = session.getUserDetails();
            userId = user.get("userid");
            token = user.get("token");
            cartCount = user.get("cart");
            setCartCount(cartCount);

    }


    /**
     * Toggles the nearby filter. If the GPS provider is off, it shows the progress bar and runs
     * the settings check without searching. If both fine and coarse permission are denied, it
     * requests them. Otherwise it reads the last known fused location: the first successful tap
     * searches with those coordinates, and the next one searches again with "0", "0". A null last
     * location only shows a toast and leaves the toggle as it was.
     */
    private void refreshNearby(){

        LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );

        if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) )
        {
            progressBar.setVisibility(View.VISIBLE);
            requestLocationSettings();
        }else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
           checkLocationPermissions();
        }else {
            Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

            if (mLastLocation != null) {
                if (!gpsEnabled) {
                    gpsEnabled = true;
                    // The coordinates become strings through Java's default double-to-text
                    // conversion and are sent that way with the search.
                    latitude = "" + mLastLocation.getLatitude();
                    longitude = "" + mLastLocation.getLongitude();

                    ProductSearchTask productSearchTask = new ProductSearchTask();
                    productSearchTask.execute(productId, sortMode, latitude, longitude);

                    // The icons are swapped so that nearbyOffIcon is visible while the filter is
                    // on, and nearbyOnIcon while it is off.
                    nearbyOffIcon.setVisibility(View.VISIBLE);
                    nearbyOnIcon.setVisibility(View.GONE);
                } else {
                    gpsEnabled = false;

                    latitude = "0";
                    longitude = "0";

                    ProductSearchTask productSearchTask = new ProductSearchTask();
                    productSearchTask.execute(productId, sortMode, latitude, longitude);
                    nearbyOffIcon.setVisibility(View.GONE);
                    nearbyOnIcon.setVisibility(View.VISIBLE);
                }
            } else {
                Toast.makeText(this, R.string.location_turn_on, Toast.LENGTH_SHORT).show();
            }
        }

    }


    /**
     * Requests whichever of fine and coarse location permission is not yet granted, in one call
     * with request code 1. It returns false when a request was made and true when both were
     * already granted.
     */
    public boolean checkLocationPermissions() {
        int permissionLocationAccessFine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int permissionLocationAccessCoarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);

        List<String> listPermissionsNeeded = new ArrayList<>();

        if(permissionLocationAccessFine != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);

        if(permissionLocationAccessCoarse != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);


        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 1);
            return false;
        }
        return true;
    }

}
