/*
 * Lists deal products for the trade and type given in the launching Intent, and offers category,
 * brand, deal-type and sort popups, a nearby toggle, a cart badge and a flash ad dialog. onCreate
 * starts three AsyncTasks: ProductFetchTask loads page 1, FilterFetchTask fills the popup lists,
 * and FlashAdTask may show an ad. Each filter, sort or nearby choice starts a new ProductFetchTask
 * with eight positional arguments, which are then kept in lastFetchParams. LoadMoreTask reuses
 * those arguments to append later pages when the list is scrolled to its end while load_more is
 * not "0". ProductAdapter draws the shared products list and starts the cart and share tasks from
 * its rows.
 */
package com.tortenia.user;

import androidx.core.view.MenuItemCompat;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;

import api.ApiClient;
import api.NetworkUtils;
import api.SessionManager;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import fonts.FontApplier;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.tortenia.user.supportedservices.AnalyticsApplication;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.squareup.picasso.Picasso;

import app.bookings.FlashAdHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;

import androidx.core.app.ActivityCompat;

import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductBrandListActivity extends AppCompatActivity
{

    LinearLayout nearbyLayout;
    /**
     * FilterFetchTask hides each filter entry whose list comes back empty, and it also hides the
     * category and brand entries whenever deal types are returned.
     */
    LinearLayout categoryFilterLayout;
    LinearLayout brandFilterLayout;
    LinearLayout sortLayout;
    /**
     * Shown in place of productList when a product fetch returns an empty result array. Its care
     * button opens CustomerCare.
     */
    LinearLayout emptyLayout;
    /**
     * Visible only while the last visible row index is 10 or more. Tapping it scrolls smoothly
     * back to row 0.
     */
    LinearLayout scrollTopButton;
    LinearLayout dealTypeLayout;
    ListView productList;
    /**
     * Replaced by a new ProductAdapter after every ProductFetchTask and LoadMoreTask response.
     */
    ProductAdapter productAdapter;
    TextView careButton;
    /**
     * Shows the total field of the latest product response. pageIndicator beside it shows the last
     * visible row number followed by a slash.
     */
    TextView totalCount;
    TextView totalText;
    TextView pageIndicator;
    TextView cartCountText;
    TextView sortByText;
    /**
     * Roboto Regular is loaded once in onCreate and set on the title, the popup rows and the
     * product row texts.
     */
    Typeface font;
    ProgressBar progressBar;
    RelativeLayout headerView;
    SessionManager session;
    RelativeLayout cartLayout;
    ImageView bannerImage;
    ImageView closeImage;
    ImageView cartBadgeIcon;
    ImageView gpsOnIcon;
    ImageView gpsOffIcon;
    /**
     * Four popup windows are created once in onCreate and get a new content view each time they
     * open. onDestroy dismisses any that are still showing.
     */
    PopupWindow sortPopup;
    PopupWindow categoryPopup;
    PopupWindow brandPopup;
    PopupWindow dealTypePopup;
    AnalyticsApplication application;
    LinearLayout headerLayout;
    ArrayList filterBrands;
    ArrayList filterCategories;
    /**
     * These are parallel lists: sortNames[i] is shown in the sort popup, and sortIds[i] is sent as
     * the sort argument for that row. The brand, category and deal-type lists below pair up the
     * same way, and FilterFetchTask fills all of them.
     */
    ArrayList sortNames;
    ArrayList sortIds;
    ArrayList brandNames;
    ArrayList brandIds;
    ArrayList categoryNames;
    ArrayList categoryIds;
    /**
     * Rows of the current result, with one HashMap of string fields per product. ProductFetchTask
     * replaces it with a new list, LoadMoreTask appends to it, and each ProductAdapter holds this
     * same list object.
     */
    ArrayList products;
    /**
     * One list holds the type of every filter row: category rows first, then brand rows, then
     * deal-type rows, appended in that order by FilterFetchTask. The popup click handlers read it
     * with the row index of their own list, offset by the rows of the lists before it.
     */
    ArrayList typeValues;
    ArrayList dealTypeNames;
    ArrayList dealTypeIds;
    /**
     * 1-based page number of the product query. ProductFetchTask resets it to 1 before its
     * request, and LoadMoreTask raises it before each further request, so pages go 1, 2, 3 until a
     * fresh fetch.
     */
    private int page=1;
    /**
     * Coordinates sent as arguments 6 and 7 of product fetches, where "0" and "0" mean nearby mode
     * is off. turnGPSOn sets them from the last known location and resets them to "0" on the next
     * toggle.
     */
    String latitude="0";
    String longitude="0";
    /**
     * Values from the Intent extras type, dtype, deal_offer_type, tid and cat_id. They seed the
     * first product and filter requests and stay the defaults while no filter is picked.
     */
    String type;
    String dealType;
    String dealOfferType;
    /**
     * Every task builds its endpoint by appending a method name to baseUrl, for example baseUrl +
     * "filterBrandCat". imageBaseUrl is the prefix for product row images.
     */
    String baseUrl;
    String imageBaseUrl;
    String tradeId;
    String categoryId;
    String userId;
    String token;
    /**
     * The load_more value of the latest product response. "0" stops the scroll listener from
     * asking for more pages, also before the first response.
     */
    String loadMore = "0";
    /**
     * Icon file name from the latest product response. It is shared by every row whose
     * ad_guarantee_flag is "1".
     */
    String adGuaranteeIcon;
    String adId;
    /**
     * Compared with loadMore in the scroll listener to decide whether another page exists.
     */
    String zeroValue="0";
    String title;
    String from;
    /**
     * Current selections, which stay empty until the user picks a row. The sort popup sets
     * selectedSortId, the brand popup and the category popup both set brandId, and the deal-type
     * popup sets selectedDealType. Each of the three filter popups sets selectedTypeId from
     * typeValues.
     */
    String selectedSortId="";
    String selectedDealType="";
    String selectedTypeId="";
    String brandId="";
    /**
     * Row counts kept as text. brandCount appears in the brand popup title and holds one less than
     * the number of brands returned.
     */
    String categoryCount;
    String brandCount;
    /**
     * Static, so its value is shared by every instance of this activity. onCreate and onResume
     * read it from the session, and onCreateOptionsMenu draws it as the badge number.
     */
    static String cartCount="";
    /**
     * Connected in onCreate through initGoogleApi and disconnected in onDestroy. The location
     * settings check and the last-location lookup both use it.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Analytics tracker from AnalyticsApplication. Click handlers send events to it with a
     * category and an action.
     */
    private Tracker tracker;
    /**
     * Holds 1 between onPause and onResume and 0 otherwise. showFlashAdFromResponse reads it.
     */
    int pausedFlag=0;
    /**
     * Nearby mode state. turnGPSOn flips it each time a last known location is available.
     */
    boolean gpsOn=false;
    /**
     * The arguments of the latest ProductFetchTask that returned, reused for later pages.
     */
    String[] lastFetchParams;
    /**
     * Holds the latest flash ad dialog so onDestroy can dismiss it if it is still showing.
     */
    private Dialog flashAdDialog;

    /**
     * Builds the action bar title, binds the views, reads the session and the launch extras,
     * starts the three initial tasks and installs all listeners. AsyncTask.execute runs tasks one
     * after another on a single background thread by default. The product, filter and flash ad
     * requests are therefore sent in that order, and each onPostExecute runs back on the main
     * thread.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_brand_list);
        font= Typeface.createFromAsset(getAssets(), "fonts/Roboto_Regular.ttf");
        ActionBar ab = getSupportActionBar();
        // Custom action bar title: one line, white and all caps. Its text size is parsed as an
        // integer from the hometitle_size string resource, so that resource must hold digits only
        // or parseInt throws here.
        TextView textView = new TextView(this);
        textView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        textView.setMaxLines(1);
        textView.setTextColor(getResources().getColor(R.color.whitepure));
        textView.setTextSize(Integer.parseInt(getResources().getString(R.string.hometitle_size)));
        textView.setTypeface(font);
        textView.setAllCaps(true);
        // 16: show the custom title view
        ab.setDisplayOptions(16);
        ab.setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ab.setCustomView(textView);
        ab.setElevation(getResources().getDimension(R.dimen.elevation_null));
        ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar));
        // Applies the Roboto font to every view under the content root. The individual setTypeface
        // calls later apply to views built afterwards.
        ViewGroup vg = (ViewGroup) findViewById(android.R.id.content);
        FontApplier fontApplier = new FontApplier(getAssets(), "fonts/Roboto_Regular.ttf");
        fontApplier.applyFont(vg);
        // Starts connecting the location client early, because turnGPSOn later calls
        // getLastLocation on it.
        initGoogleApi();
        productList=(ListView)findViewById(R.id.list_products);
        scrollTopButton=(LinearLayout)findViewById(R.id.scrollTopButton);
        totalCount=(TextView)findViewById(R.id.textTotalCount);
        pageIndicator=(TextView)findViewById(R.id.textActualCount);
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = getWindowManager();

        Display display = windowManager.getDefaultDisplay();

        display.getMetrics(dm);
        totalText=(TextView)findViewById(R.id.textTotal);
        progressBar=(ProgressBar)findViewById(R.id.progressBar);

        // The user id and token read here go with every request. onResume reads them again, so a
        // changed session is used after returning to this screen.
        session=new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        userId=user.get("userid");
        token=user.get("token");
        cartCount = user.get("cart");
        baseUrl=getResources().getString(R.string.base_url);
        imageBaseUrl=getResources().getString(R.string.products_url);

        headerView=(RelativeLayout)findViewById(R.id.layoutHeader);
        bannerImage=(ImageView)findViewById(R.id.bannerImage);
        closeImage=(ImageView)findViewById(R.id.closeImage);
        emptyLayout=(LinearLayout)findViewById(R.id.layoutCustomerCare);
        careButton=(TextView)findViewById(R.id.textCustomerCare);
        brandFilterLayout=(LinearLayout)findViewById(R.id.brandLayout);
        categoryFilterLayout=(LinearLayout)findViewById(R.id.categoryLayout);
        sortLayout=(LinearLayout)findViewById(R.id.sortLayout);
        headerLayout=(LinearLayout)findViewById(R.id.layoutTopHeader);
        nearbyLayout=(LinearLayout)findViewById(R.id.nearbyLayout);
        gpsOffIcon=(ImageView)findViewById(R.id.gpsOffIcon);
        gpsOnIcon=(ImageView)findViewById(R.id.gpsOnIcon);
        dealTypeLayout=(LinearLayout)findViewById(R.id.dealtypeLayout);
        sortByText=(TextView)findViewById(R.id.textSortBy);

        sortPopup=new PopupWindow(this);
        categoryPopup=new PopupWindow(this);
        brandPopup=new PopupWindow(this);
        dealTypePopup=new PopupWindow(this);

        scrollTopButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                productList.smoothScrollToPosition(0);
            }
        });

        // Empty lists that FilterFetchTask fills. Until it returns, the filter popups open with no
        // rows.
        filterBrands=new ArrayList();
        filterCategories=new ArrayList();
        brandNames=new ArrayList();
        brandIds=new ArrayList();
        categoryNames=new ArrayList();
        categoryIds=new ArrayList();
        sortNames=new ArrayList();
        sortIds=new ArrayList();
        typeValues=new ArrayList();
        dealTypeNames=new ArrayList();
        dealTypeIds=new ArrayList();

        application = (AnalyticsApplication) getApplication();
        tracker = application.getDefaultTracker();
        Intent intent =getIntent();
        tradeId=intent.getStringExtra("tid");
        type=intent.getStringExtra("type");
        dealType=intent.getStringExtra("dtype");
        title=intent.getStringExtra("title");
        // The launch title becomes the action bar text.
        textView.setText(title);
        adId=intent.getStringExtra("ad_id");
        from=intent.getStringExtra("from");
        dealOfferType=intent.getStringExtra("deal_offer_type");
        categoryId=intent.getStringExtra("cat_id");

        // Requests the first page with no sort, no brand and coordinates "0". These arguments
        // become lastFetchParams when the response arrives.
        new ProductBrandListActivity.ProductFetchTask().execute(tradeId,type,dealType,categoryId,selectedSortId,brandId,latitude,longitude);
        // The filter request takes type, tid and dtype in that order, which differs from the
        // argument order of the product fetch.
        new ProductBrandListActivity.FilterFetchTask().execute(type,tradeId,dealType);
        // Passes the simple class name, which FlashAdTask prefixes with the package to identify
        // this screen to the server.
        new ProductBrandListActivity.FlashAdTask().execute(getClass().getSimpleName());

        productList.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScroll(AbsListView absListView, int i, int i2, int i3)
            {
                // The number shown is the last visible position plus one. For example, position 11
                // gives "12/" beside the total.
                int currentPage=productList.getLastVisiblePosition();
                currentPage=currentPage+1;
                String pageValue= String.valueOf(currentPage);
                pageIndicator.setText(pageValue+"/");
                if(productList.getLastVisiblePosition()<10)
                {
                    scrollTopButton.setVisibility(View.GONE);
                }
                else
                {
                    scrollTopButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState)
            {
                // j is the index of the last row. Another page is requested only when scrolling
                // has stopped with that row on screen and the latest response set load_more to
                // something other than "0". With 20 rows, the last visible position must reach 19.
                int j=productList.getCount()-1;
                if (scrollState == SCROLL_STATE_IDLE) {
                    if (productList.getLastVisiblePosition() >= j && !loadMore.equals(zeroValue)) {
                        new ProductBrandListActivity.LoadMoreTask().execute(lastFetchParams);
                    }
                }
            }
        });

        careButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Records the care tap, sends a lead for this trade in the background without
                // waiting for it, and then opens CustomerCare.
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Product Brand List Page")
                        .setAction("Contact Customer Care")
                        .build());
                new ProductBrandListActivity.TrackLeadTask().execute();
                Intent intent=new Intent(ProductBrandListActivity.this,
                        CustomerCare.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_from_right,R.anim.slide_to_left);
            }
        });

        brandFilterLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Product brand list")
                        .setAction("Click on brand filter")
                        .build());
                // !isNetworkAvailable(...) == true holds only when no network is available, so the
                // popup opens only when a network is available.
                if(!NetworkUtils.isNetworkAvailable(ProductBrandListActivity.this)==true)
                {
                    Toast.makeText(getApplicationContext(),R.string.nointernet,Toast.LENGTH_SHORT).show();
                }
                else
                {
                    try
                    {
                        new PopupMenu(ProductBrandListActivity.this,v, Gravity.CENTER);
                        LayoutInflater layoutInflater = (LayoutInflater) ProductBrandListActivity.this
                                .getSystemService(LAYOUT_INFLATER_SERVICE);
                        // Inflated with no parent, so every opening builds a fresh popup view.
                        View popupView = layoutInflater.inflate(R.layout.layout_popup, null, false);
                        TextView brandText = (TextView) popupView.findViewById(R.id.textPopupTitle);
                        brandText.setTypeface(font);
                        brandText.setText(getString(R.string.title_popupbrand)+ " : "+brandCount);
                        ListView brandList = (ListView) popupView.findViewById(R.id.list_PopupItems);
                        // Row i of this popup also indexes brandIds, and typeValues after the category rows.
                        FilterAdapter filterAdapter=new FilterAdapter(brandNames);
                        // The brand list is fixed at 600 pixels high, so long brand lists scroll
                        // inside the popup.
                        LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,600);
                        brandList.setLayoutParams(layoutParams);
                        brandList.setAdapter(filterAdapter);
                        brandList.setOnItemClickListener(new AdapterView.OnItemClickListener()
                        {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
                            {
                                // Stores the brand id and its type value so that a later sort pick
                                // sends them again.
                                brandId=(String)brandIds.get(i);
                                // With 3 categories, brand row 2 reads typeValues index 5.
                                selectedTypeId=(String)typeValues.get(categoryNames.size()+i);
                                if(!selectedSortId.equals(""))
                                {
                                    // The brand's type value replaces the launch type, while the
                                    // launch dealType, categoryId and current sort are kept.
                                    new ProductBrandListActivity.ProductFetchTask().execute(tradeId,(String)typeValues.get(categoryNames.size()+i),dealType,categoryId,selectedSortId,brandId,latitude,longitude);
                                }
                                else
                                {
                                    new ProductBrandListActivity.ProductFetchTask().execute(tradeId,(String)typeValues.get(categoryNames.size()+i),dealType,categoryId,selectedSortId,brandId,latitude,longitude);
                                }
                                brandPopup.dismiss();
                            }
                        });
                        int popupWidth = (900);
                        int popupHeight = LinearLayout.LayoutParams.WRAP_CONTENT;
                        try {

                            WindowManager wm = (WindowManager) popupView
                                    .getContext()
                                    .getSystemService(Context.WINDOW_SERVICE);
                            Display display = wm.getDefaultDisplay();
                            int width = display.getWidth();
                            display.getHeight();

                            popupWidth = width;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The popup is half the screen width, so a 1080-pixel display gives 540.
                        // If the display lookup throws, the default of 900 gives 450. The other
                        // three popups size themselves the same way.
                        brandPopup.setWidth(popupWidth * 3 / 6);
                        brandPopup.setHeight(popupHeight);

                        brandPopup.setContentView(popupView);
                        brandPopup.setBackgroundDrawable(new ColorDrawable(
                                android.graphics.Color.TRANSPARENT));
                        brandPopup.setOutsideTouchable(true);

                        // Shown centred on the screen rather than anchored to the tapped view.
                        // With a transparent background and outside touches enabled, a tap outside
                        // closes it.
                        brandPopup.showAtLocation(popupView, Gravity.CENTER, 0, 0);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        });

        categoryFilterLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Product brand list")
                        .setAction("Click on category filter")
                        .build());
                if(!NetworkUtils.isNetworkAvailable(ProductBrandListActivity.this)==true)
                {
                    Toast.makeText(getApplicationContext(),R.string.nointernet,Toast.LENGTH_SHORT).show();
                }
                else
                {
                    new PopupMenu(ProductBrandListActivity.this,v, Gravity.CENTER);
                    LayoutInflater layoutInflater = (LayoutInflater) ProductBrandListActivity.this
                            .getSystemService(LAYOUT_INFLATER_SERVICE);
                    View popupView = layoutInflater.inflate(R.layout.layout_popup, null, false);
                    TextView categoryText = (TextView) popupView.findViewById(R.id.textPopupTitle);
                    categoryText.setTypeface(font);
                    categoryText.setText(R.string.title_popupcategory);
                    ListView categoryList = (ListView) popupView.findViewById(R.id.list_PopupItems);
                    // Row i of this popup indexes categoryIds and typeValues directly, because
                    // category rows come first in typeValues.
                    FilterAdapter filterAdapter=new FilterAdapter(categoryNames);
                    categoryList.setAdapter(filterAdapter);
                    categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener()
                    {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
                        {
                            brandId=(String)categoryIds.get(i);
                            selectedTypeId=(String)typeValues.get(i);
                            if(!selectedSortId.equals(""))
                            {
                                new ProductBrandListActivity.ProductFetchTask().execute(tradeId,(String)typeValues.get(i),dealType,brandId,selectedSortId,brandId,latitude,longitude);
                            }
                            else
                            {
                                new ProductBrandListActivity.ProductFetchTask().execute(tradeId,(String)typeValues.get(i),dealType,brandId,selectedSortId,brandId,latitude,longitude);
                            }
                            categoryPopup.dismiss();
                        }
                    });
                    int popupWidth = (900);
                    int popupHeight = LinearLayout.LayoutParams.WRAP_CONTENT;
                    try {

                        WindowManager wm = (WindowManager) popupView
                                .getContext()
                                .getSystemService(Context.WINDOW_SERVICE);
                        Display display = wm.getDefaultDisplay();
                        int width = display.getWidth();
                        display.getHeight();

                        popupWidth = width;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    categoryPopup.setWidth(popupWidth * 3 / 6);
                    categoryPopup.setHeight(popupHeight);

                    categoryPopup.setContentView(popupView);
                    categoryPopup.setBackgroundDrawable(new ColorDrawable(
                            android.graphics.Color.TRANSPARENT));
                    categoryPopup.setOutsideTouchable(true);

                    categoryPopup.showAtLocation(popupView, Gravity.CENTER, 0, 0);
                }
            }
        });

        dealTypeLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(!NetworkUtils.isNetworkAvailable(ProductBrandListActivity.this)==true)
                {
                    Toast.makeText(getApplicationContext(),R.string.nointernet,Toast.LENGTH_SHORT).show();
                }
                else
                {
                    new PopupMenu(ProductBrandListActivity.this,v, Gravity.CENTER);
                    LayoutInflater layoutInflater = (LayoutInflater) ProductBrandListActivity.this
                            .getSystemService(LAYOUT_INFLATER_SERVICE);
                    View popupView = layoutInflater.inflate(R.layout.layout_popup, null, false);
                    TextView dealTypeText = (TextView) popupView.findViewById(R.id.textPopupTitle);
                    dealTypeText.setTypeface(font);
                    dealTypeText.setText(R.string.title_popupdealtype);
                    ListView categoryList = (ListView) popupView.findViewById(R.id.list_PopupItems);
                    // Row i of this popup indexes dealTypeIds, and it indexes typeValues after all
                    // category and brand rows.
                    FilterAdapter filterAdapter=new FilterAdapter(dealTypeNames);
                    categoryList.setAdapter(filterAdapter);
                    categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener()
                    {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
                        {
                            selectedDealType=(String)dealTypeIds.get(i);
                            // With 3 categories and 4 brands, deal-type row 1 reads typeValues
                            // index 8.
                            selectedTypeId=(String)typeValues.get(categoryNames.size()+brandNames.size()+i);
                            if(!selectedSortId.equals(""))
                            {
                                // Only the deal type changes here; type and brandId keep their
                                // current values.
                                new ProductBrandListActivity.ProductFetchTask().execute(tradeId,type,selectedDealType,categoryId,selectedSortId,brandId,latitude,longitude);
                            }
                            else
                            {
                                new ProductBrandListActivity.ProductFetchTask().execute(tradeId,type,selectedDealType,categoryId,selectedSortId,brandId,latitude,longitude);
                            }
                            dealTypePopup.dismiss();
                        }
                    });
                    int popupWidth = (900);
                    int popupHeight = LinearLayout.LayoutParams.WRAP_CONTENT;
                    try {

                        WindowManager wm = (WindowManager) popupView
                                .getContext()
                                .getSystemService(Context.WINDOW_SERVICE);
                        Display display = wm.getDefaultDisplay();
                        int width = display.getWidth();
                        display.getHeight();

                        popupWidth = width;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    dealTypePopup.setWidth(popupWidth * 3 / 6);
                    dealTypePopup.setHeight(popupHeight);

                    dealTypePopup.setContentView(popupView);
                    dealTypePopup.setBackgroundDrawable(new ColorDrawable(
                            Color.TRANSPARENT));
                    dealTypePopup.setOutsideTouchable(true);

                    dealTypePopup.showAtLocation(popupView, Gravity.CENTER, 0, 0);
                }
            }
        });

        sortLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Product brand list")
                        .setAction("Click on sortby filter")
                        .build());
                if (!NetworkUtils.isNetworkAvailable(ProductBrandListActivity.this) == true) {
                    Toast.makeText(getApplicationContext(), R.string.nointernet, Toast.LENGTH_SHORT).show();
                } else {
                    new PopupMenu(ProductBrandListActivity.this, v, Gravity.CENTER);
                    LayoutInflater layoutInflater = (LayoutInflater) ProductBrandListActivity.this
                            .getSystemService(LAYOUT_INFLATER_SERVICE);
                    View popupView = layoutInflater.inflate(R.layout.layout_popup, null, false);
                    TextView sortText = (TextView) popupView.findViewById(R.id.textPopupTitle);
                    sortText.setTypeface(font);
                    sortText.setText(getResources().getString(R.string.title_popupsort));
                    ListView sortList = (ListView) popupView.findViewById(R.id.list_PopupItems);
                    FilterAdapter filterAdapter = new FilterAdapter(sortNames);
                    sortList.setAdapter(filterAdapter);
                    sortList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            // The chosen sort name replaces the sort label in the filter bar.
                            sortByText.setText((CharSequence) sortNames.get(i));
                            selectedSortId = (String) sortIds.get(i);
                            // Chooses which arguments to send again with the new sort. A chosen
                            // brand or category goes with its type value; otherwise a chosen deal
                            // type goes with the launch type; otherwise the launch values are
                            // used.
                            if (!brandId.equals("") && !selectedTypeId.equals("")) {
                                new ProductBrandListActivity.ProductFetchTask().execute(tradeId, selectedTypeId, dealType, categoryId, selectedSortId, brandId, latitude, longitude);
                            } else if (!selectedDealType.equals("") && !selectedTypeId.equals("")) {
                                new ProductBrandListActivity.ProductFetchTask().execute(tradeId, type, selectedDealType, categoryId, selectedSortId, brandId, latitude, longitude);
                            } else {
                                new ProductBrandListActivity.ProductFetchTask().execute(tradeId, type, dealType, categoryId, selectedSortId, brandId, latitude, longitude);
                            }
                            sortPopup.dismiss();
                        }
                    });
                    int popupWidth = (900);
                    int popupHeight = LinearLayout.LayoutParams.WRAP_CONTENT;
                    try {

                        WindowManager wm = (WindowManager) popupView
                                .getContext()
                                .getSystemService(Context.WINDOW_SERVICE);
                        Display display = wm.getDefaultDisplay();
                        int width = display.getWidth();
                        display.getHeight();

                        popupWidth = width;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    sortPopup.setWidth(popupWidth * 3 / 6);
                    sortPopup.setHeight(popupHeight);

                    sortPopup.setContentView(popupView);
                    sortPopup.setBackgroundDrawable(new ColorDrawable(
                            Color.TRANSPARENT));
                    sortPopup.setOutsideTouchable(true);

                    sortPopup.showAtLocation(popupView, Gravity.CENTER, 0, 0);
                }
            }
        });


        nearbyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Product brand list")
                        .setAction("Click on nearby")
                        .build());
                // Each tap runs turnGPSOn, which may ask for location settings or permissions
                // instead of refetching.
                turnGPSOn();
            }
        });

    }


    /**
     * Runs once, from onCreate. It appends to the filter lists and to typeValues in the order
     * category, brand, deal type that the popup handlers rely on.
     */
    private class FilterFetchTask extends AsyncTask<String, String, String>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        protected String doInBackground(String... params)
        {
            String service_url=baseUrl+"filterBrandCat";
            ApiClient serviceHandler = new ApiClient(getApplicationContext());
            // Arguments arrive as type, tid and dtype, and are passed in that order after the user
            // id.
            return serviceHandler.fetchByTypeAndTid(service_url,userId,params[0],params[1],params[2]);
        }
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            try
            {
                // A null or empty body shows the generic error toast and leaves every filter list
                // empty.
                if (result == null || result.isEmpty())
                {
                    Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // getJSONArray throws JSONException when a key is missing or not an array.
                    // That skips every section after it, while sections already parsed keep their
                    // rows.
                    JSONObject resultObject = new JSONObject(result);
                    JSONArray cat_array = resultObject.getJSONArray("cat_lst");
                    if(cat_array.length()==0)
                    {
                        categoryFilterLayout.setVisibility(View.GONE);
                    }
                    else
                    {
                        categoryFilterLayout.setVisibility(View.VISIBLE);
                        categoryCount=String.valueOf(cat_array.length());

                        for (int i = 0; i < cat_array.length(); i++)
                        {
                            JSONObject catObject = cat_array.getJSONObject(i);
                            String id=catObject.optString("id");
                            String categoryName = catObject.optString("name");
                            // Unlike optString, getString throws when type is missing, which ends
                            // the parse at that row.
                            String typeValue=catObject.getString("type");

                            categoryNames.add(categoryName);
                            categoryIds.add(id);
                            typeValues.add(typeValue);
                        }
                    }

                    JSONArray brand_array = resultObject.getJSONArray("brands_lst");
                    if(brand_array.length()==0)
                    {
                        brandFilterLayout.setVisibility(View.GONE);
                    }
                    else
                    {
                        brandFilterLayout.setVisibility(View.VISIBLE);
                        // 5 brands store "4".
                        int brandCount1=brand_array.length();
                        brandCount1=brandCount1-1;
                        brandCount=String.valueOf(brandCount1);
                        for (int i = 0; i < brand_array.length(); i++)
                        {
                            JSONObject brandObject = brand_array.getJSONObject(i);
                            String id=brandObject.optString("id");
                            String brandName = brandObject.optString("name");
                            String typeValue=brandObject.getString("type");

                            brandNames.add(brandName);
                            brandIds.add(id);
                            typeValues.add(typeValue);
                        }
                    }

                    // Sort rows carry no type value, so they are not added to typeValues.
                    JSONArray sort_array = resultObject.getJSONArray("sort");
                    if(sort_array.length()==0)
                    {
                        sortLayout.setVisibility(View.GONE);
                    }
                    else
                    {
                        sortLayout.setVisibility(View.VISIBLE);
                        for (int i = 0; i < sort_array.length(); i++)
                        {
                            JSONObject sortObject = sort_array.getJSONObject(i);
                            String id=sortObject.optString("id");
                            String sortName = sortObject.optString("name");

                            sortNames.add(sortName);
                            sortIds.add(id);
                        }
                    }

                    // Returned deal types hide the category and brand entries even when those
                    // lists have rows. Those rows stay in typeValues, so the deal-type offsets
                    // still count them.
                    JSONArray devicetype_array = resultObject.getJSONArray("deal_types");
                    if(devicetype_array.length()==0)
                    {
                        dealTypeLayout.setVisibility(View.GONE);
                    }
                    else
                    {
                        dealTypeLayout.setVisibility(View.VISIBLE);
                        categoryFilterLayout.setVisibility(View.GONE);
                        brandFilterLayout.setVisibility(View.GONE);
                        for (int i = 0; i < devicetype_array.length(); i++)
                        {
                            JSONObject devicetypeObject = devicetype_array.getJSONObject(i);
                            String id=devicetypeObject.optString("id");
                            String typeName = devicetypeObject.optString("name");
                            String typeValue=devicetypeObject.getString("type");

                            dealTypeNames.add(typeName);
                            dealTypeIds.add(id);
                            typeValues.add(typeValue);

                        }
                    }

                }
            }
            catch (NumberFormatException e)
            {
                e.printStackTrace();
            }
            catch (JSONException e)
            {
                AnalyticsApplication.getInstance().trackException(e);
                e.printStackTrace();
                Log.e("Issue","Filters resp onPostExecute: "+e.toString());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches page 1 for a full set of eight arguments, replaces products and rebinds the list.
     * The arguments in order are tradeId, type, dealType, categoryId, sort id, brandId, latitude
     * and longitude.
     */
    private class ProductFetchTask extends AsyncTask<String, String, String>
    {
        String[] fetchParams;
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            // Reset on the main thread before doInBackground reads it, so each new query starts at
            // page 1 even after LoadMoreTask has advanced it.
            page=1;
        }

        protected String doInBackground(String... params)
        {
            // Kept so that onPostExecute can publish the arguments of this request as
            // lastFetchParams.
            fetchParams=params;
            String service_url=baseUrl+"getProductbycat_brand";
            ApiClient serviceHandler = new ApiClient(getApplicationContext());
            // dealOfferType from the launch Intent and the current page go before the eight
            // positional arguments.
            return serviceHandler.fetchDeals(service_url, userId, dealOfferType, page, params[0],params[1],params[2],params[3],params[4],params[5],params[6],params[7]);
        }
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            // Set before parsing, so even a failed or empty response makes these arguments the
            // base for later pages and nearby toggles.
            lastFetchParams=fetchParams;
            // A new list each time. The adapter built below receives this list even when parsing
            // fails, which leaves the list on screen empty.
            products=new ArrayList();
            try
            {
                if (result == null || result.isEmpty())
                {
                    Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    JSONObject resultObject = new JSONObject(result);
                    // load_more, ad_grnt_icon and total are read first, so a missing one throws
                    // before any row is parsed.
                    loadMore = resultObject.getString("load_more");
                    adGuaranteeIcon = resultObject.getString("ad_grnt_icon");
                    String total = resultObject.getString("total");
                    totalCount.setText(total);
                    JSONArray productJsonArray=resultObject.getJSONArray("result");
                    // An empty result array shows the customer care layout in place of the list.
                    if (productJsonArray.length() == 0)
                    {
                        emptyLayout.setVisibility(View.VISIBLE);
                        productList.setVisibility(View.GONE);
                    } else
                    {
                        emptyLayout.setVisibility(View.GONE);
                        productList.setVisibility(View.VISIBLE);
                        for (int i = 0; i < productJsonArray.length(); i++)
                        {
                            JSONObject productObject = productJsonArray.getJSONObject(i);
                            // Every field is read with getString, so a row missing any key throws.
                            // Rows added before that one stay in products.
                            String id = productObject.getString("pid");
                            String adGrntFlag=productObject.getString("ad_guarantee_flag");
                            String store = productObject.getString("store");
                            String store_id = productObject.getString("store_id");
                            String brand_name = productObject.getString("brand_name");
                            String seller_location=productObject.getString("seller_location");
                            String milesAway = productObject.getString("distance");
                            String title = productObject.getString("title");
                            String image = productObject.getString("image");
                            String deal_price=productObject.getString("deal_price");
                            String mrp = productObject.getString("mrp");
                            String priceDiff = productObject.getString("pricediff");
                            String dealCount = productObject.getString("dealcount");
                            String rating = productObject.getString("over_rate");
                            String dealId = productObject.getString("deal_id");
                            String viewCount = productObject.getString("count");
                            String units = productObject.getString("quantity");
                            String manufacturerDeal = productObject.getString("manf_deal");
                            String minQty=productObject.getString("min_qty");
                            String deal_flag = productObject.getString("promo_flag");
                            String promo_icon = productObject.getString("promo_ribbion");
                            String couponFlag=productObject.getString("coupon_avail_flag");
                            // Several keys are renamed for the adapter: pid becomes id, over_rate
                            // becomes rate, count becomes view_count and quantity becomes units.
                            HashMap<String, String> product = new HashMap();
                            product.put("id", id);
                            product.put("ad_guarantee_flag",adGrntFlag);
                            product.put("brand_name", brand_name);
                            product.put("distance", milesAway);
                            product.put("title", title);
                            product.put("image", image);
                            product.put("deal_price", deal_price);
                            product.put("dealcount", dealCount);
                            product.put("rate", rating);
                            product.put("mrp", mrp);
                            product.put("pricediff", priceDiff);
                            product.put("deal_id", dealId);
                            product.put("units", units);
                            product.put("view_count", viewCount);
                            product.put("manf_deal", manufacturerDeal);
                            product.put("min_qty", minQty);
                            product.put("promo_flag",deal_flag);
                            product.put("promo_ribbion",promo_icon);
                            product.put("coupon_avail_flag",couponFlag);
                            product.put("store",store);
                            product.put("store_id",store_id);
                            product.put("seller_location",seller_location);

                            products.add(product);
                        }
                    }

                }
            }
            catch (NumberFormatException e)
            {
                e.printStackTrace();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // Built after the try block, so the list is rebound on success and on failure alike.
            productAdapter = new ProductBrandListActivity.ProductAdapter(ProductBrandListActivity.this, products);
            productList.setAdapter(productAdapter);
        }
    }

    /**
     * Appends the next page for the same arguments as the last ProductFetchTask, then rebinds the
     * list at the row that was first visible.
     */
    private class LoadMoreTask extends AsyncTask<String, String, String>
    {
        int requestPage;
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // page is advanced on the main thread and copied, so this request keeps its own page
            // number even if page changes before doInBackground runs. The first load-more after a
            // fresh fetch asks for page 2.
            page = page + 1;
            requestPage = page;
        }

        protected String doInBackground(String... params)
        {
            String service_url = baseUrl + "getProductbycat_brand";
            ApiClient serviceHandler = new ApiClient(getApplicationContext());
            return serviceHandler.fetchDeals(service_url, userId, dealOfferType, requestPage, params[0],params[1],params[2],params[3],params[4],params[5],params[6],params[7]);
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                if (result == null || result.isEmpty()) {
                    // On an empty body the products list keeps its rows and is rebound unchanged.
                    Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_SHORT).show();
                } else {
                    JSONObject resultObject = new JSONObject(result);
                    loadMore = resultObject.getString("load_more");
                    adGuaranteeIcon = resultObject.getString("ad_grnt_icon");
                    String total = resultObject.getString("total");
                    totalCount.setText(total);
                    JSONArray productJsonArray=resultObject.getJSONArray("result");
                    // Rows are appended to the products list shared with the current adapter, with
                    // keys renamed as in ProductFetchTask.
                    for (int i = 0; i < productJsonArray.length(); i++)
                    {
                        JSONObject productObject = productJsonArray.getJSONObject(i);
                        String id = productObject.getString("pid");
                        String adGrntFlag=productObject.getString("ad_guarantee_flag");
                        String store = productObject.getString("store");
                        String store_id = productObject.getString("store_id");
                        String brand_name = productObject.getString("brand_name");
                        String seller_location=productObject.getString("seller_location");
                        String milesAway = productObject.getString("distance");
                        String title = productObject.getString("title");
                        String image = productObject.getString("image");
                        String deal_price=productObject.getString("deal_price");
                        String mrp = productObject.getString("mrp");
                        String priceDiff = productObject.getString("pricediff");
                        String dealCount = productObject.getString("dealcount");
                        String rating = productObject.getString("over_rate");
                        String dealId = productObject.getString("deal_id");
                        String viewCount = productObject.getString("count");
                        String units = productObject.getString("quantity");
                        String manufacturerDeal = productObject.getString("manf_deal");
                        String minQty=productObject.getString("min_qty");
                        String deal_flag = productObject.getString("promo_flag");
                        String promo_icon = productObject.getString("promo_ribbion");
                        String couponFlag=productObject.getString("coupon_avail_flag");
                        HashMap<String, String> product = new HashMap();
                        product.put("id", id);
                        product.put("ad_guarantee_flag",adGrntFlag);
                        product.put("brand_name", brand_name);
                        product.put("distance", milesAway);
                        product.put("title", title);
                        product.put("image", image);
                        product.put("deal_price", deal_price);
                        product.put("dealcount", dealCount);
                        product.put("rate", rating);
                        product.put("mrp", mrp);
                        product.put("pricediff", priceDiff);
                        product.put("deal_id", dealId);
                        product.put("units", units);
                        product.put("view_count", viewCount);
                        product.put("manf_deal", manufacturerDeal);
                        product.put("min_qty", minQty);
                        product.put("promo_flag",deal_flag);
                        product.put("promo_ribbion",promo_icon);
                        product.put("coupon_avail_flag",couponFlag);
                        product.put("store",store);
                        product.put("store_id",store_id);
                        product.put("seller_location",seller_location);

                        products.add(product);
                    }

                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Setting a new adapter moves the list back to the top. The first visible position is
            // saved here and restored with setSelection so the user stays at the same row.
            int lastCount = productList.getFirstVisiblePosition();
            productAdapter = new ProductBrandListActivity.ProductAdapter(ProductBrandListActivity.this, products);
            productList.setAdapter(productAdapter);
            productAdapter.notifyDataSetChanged();
            productList.setSelection(lastCount);
        }
    }

    /**
     * Shows each string of the given list in a row_sort row. getItem returns null and every id is
     * 0, so the click handlers look up their own parallel lists by position.
     */
    private class FilterAdapter extends BaseAdapter
    {
        ArrayList arrayList;
        public FilterAdapter(ArrayList arrayList)
        {
            this.arrayList=arrayList;
        }

        @Override
        public int getCount()
        {
            return arrayList.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            // A new row view is inflated on every call instead of reusing the view passed in.
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View sortView = layoutInflater.inflate(R.layout.row_sort, viewGroup, false);
            TextView filterName = (TextView)sortView.findViewById(R.id.textSortName);
            filterName.setTypeface(font);
            filterName.setText((CharSequence) arrayList.get(i));

            return sortView;
        }

    }

    /**
     * Adds one unit of a deal to the quick cart and opens QuickBuyCartActivity on success. The
     * params are deal id, minimum quantity and product title, and only the deal id goes into the
     * request.
     */
    private class AddToQuickCartTask extends AsyncTask<String, String, String>
    {
        String quantityFlag="1";
        String dealId;
        String minQty;
        String productTitle;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params)
        {
            dealId=params[0];
            minQty=params[1];
            productTitle=params[2];

            String service_url=baseUrl+"addToQCart";
            ApiClient serviceHandler = new ApiClient(getApplicationContext());
            return serviceHandler.updateCartQuantity(service_url, userId, token, dealId,quantityFlag);
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            if (result == null || result.isEmpty())
            {
                Toast.makeText(ProductBrandListActivity.this.getApplicationContext(),R.string.error,Toast.LENGTH_SHORT).show();
            }
            else
            {
                try
                {
                    JSONObject jsonObject=new JSONObject(result);
                    String status=jsonObject.getString("status");
                    String message=jsonObject.getString("message");
                    // status must equal "success" exactly. "invalid" in any letter case returns to
                    // HomePageAfterLogin and finishes this screen, and any other status only shows
                    // the server message.
                    if(status.equals("success"))
                    {
                        Intent intent=new Intent(ProductBrandListActivity.this, QuickBuyCartActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_h_stay,R.anim.slide_h_out);

                    }
                    else
                    {
                        if(status.equalsIgnoreCase("invalid"))
                        {
                            Toast.makeText(getApplicationContext(),message,Toast.LENGTH_LONG).show();
                            Intent i = new Intent(getApplicationContext(), HomePageAfterLogin.class);
                            // CLEAR_TOP removes the activities above an existing
                            // HomePageAfterLogin in the task, and finish closes this one.
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                            finish();
                            overridePendingTransition(R.anim.slide_from_left,R.anim.slide_to_right);
                        }
                        else
                        {
                            Toast.makeText(ProductBrandListActivity.this,message+"",Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Draws one row_product view for each entry of the list it was given and wires the quick buy,
     * share and row clicks. Every visibility decision reads string flags from the row's HashMap,
     * mostly compared with "1".
     */
    public class ProductAdapter extends BaseAdapter
    {
        Context context;
        ArrayList<HashMap<String, String>> products;
        LayoutInflater inflater;
        HashMap currentItem=new HashMap();
        ImageView shareIcon;
        ImageView adIcon;
        LinearLayout couponLayout;

        private int selectedPosition=-1;

        public ProductAdapter(Context context, ArrayList<HashMap<String, String>> products)
        {
            this.context=context;
            this.products=products;
        }

        @Override
        public int getCount()
        {
            return products.size();
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        /**
         * A fresh row is inflated on every call. shareIcon, adIcon and couponLayout are fields
         * reassigned here, so they point at the row drawn last, while the click listeners capture
         * position and read that row's data from products.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            inflater= (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
            View productView = inflater.inflate(R.layout.row_product, parent, false);
            currentItem= (HashMap) products.get(position);
            // Base URL for icons; the ad guarantee icon and the promo ribbon file names are
            // appended to it.
            String adGuaranteeImage=getResources().getString(R.string.store_icons);
            final TextView brandName = (TextView) productView.findViewById(R.id.textBrandName);
            final TextView productTitle = (TextView) productView.findViewById(R.id.textTitle);
            final LinearLayout viewCountLayout=(LinearLayout)productView.findViewById(R.id.layoutViewCount);
            final TextView viewText=(TextView)productView.findViewById(R.id.textViewCount);
            final TextView priceDiffText = (TextView) productView.findViewById(R.id.textPriceDiff);
            final LinearLayout  quickBuyButton=(LinearLayout)productView.findViewById(R.id.layoutQuickbuy);
            TextView milesAway = (TextView) productView.findViewById(R.id.textDistance);
            LinearLayout milesAwayLayout=(LinearLayout)productView.findViewById(R.id.layoutDistance);
            shareIcon=(ImageView)productView.findViewById(R.id.imageQuickBuy);
            ImageView promoRibbion=(ImageView)productView.findViewById(R.id.promo_ribbion);
            adIcon=(ImageView)productView.findViewById(R.id.imageAdIcon);
            couponLayout=(LinearLayout) productView.findViewById(R.id.couponLayout);
            final TextView dealPrice = (TextView) productView.findViewById(R.id.textTotalPrice);
            final TextView discount=(TextView)productView.findViewById(R.id.textMRP);

            // A coupon flag of "1" shows the coupon strip, but the multi-deal branch below hides
            // it again when dealcount is not "1".
            if(products.get(position).get("coupon_avail_flag").equals("1"))
            {
                couponLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                couponLayout.setVisibility(View.GONE);
            }
            // The same response-level icon is loaded for every flagged row. INVISIBLE keeps its
            // space in rows without the flag.
            if(products.get(position).get("ad_guarantee_flag").equals("1"))
            {
                adIcon.setVisibility(View.VISIBLE);
                Picasso.get()
                        .load(adGuaranteeImage+adGuaranteeIcon)
                        .into(adIcon);
            }
            else
            {
                adIcon.setVisibility(View.INVISIBLE);
            }

            // A ribbon needs both a promo_flag of "1" and a non-empty ribbon file name.
            if(products.get(position).get("promo_flag").equals("1"))
            {
                if (!products.get(position).get("promo_ribbion").equals("")) {
                    promoRibbion.setVisibility(View.VISIBLE);

                    Picasso.get()
                            .load(adGuaranteeImage+products.get(position).get("promo_ribbion"))
                            .into(promoRibbion);
                } else {
                    promoRibbion.setVisibility(View.GONE);
                }
            }
            else
            {
                promoRibbion.setVisibility(View.GONE);
            }
            // The distance text is the server value followed by the kms_text string. An empty
            // value hides the layout but keeps its space.
            if(!products.get(position).get("distance").equals(""))
            {
                milesAway.setText(products.get(position).get("distance") + getString(R.string.kms_text));
                milesAwayLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                milesAwayLayout.setVisibility(View.INVISIBLE);
            }

            // A dealcount of "1" means a single deal: quick buy and share are offered, and the row
            // opens product details. Any other count shows that count with the deal label, and the
            // row opens ProductListActivity.
            if(products.get(position).get("dealcount").equals("1"))
            {
                quickBuyButton.setVisibility(View.VISIBLE);
                shareIcon.setVisibility(View.VISIBLE);
            }
            else
            {
                quickBuyButton.setVisibility(View.INVISIBLE);
                shareIcon.setVisibility(View.INVISIBLE);
            }

            quickBuyButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Product brand list")
                            .setAction("Click on quickbuy")
                            .build());
                    // Reads the row by position at click time and passes deal id, minimum quantity
                    // and title to the cart task.
                    new ProductBrandListActivity.AddToQuickCartTask().execute(products.get(position).get("deal_id"),products.get(position).get("min_qty"),products.get(position).get("title"));
                }
            });

            if(products.get(position).get("dealcount").equals("1"))
            {
                viewCountLayout.setVisibility(View.VISIBLE);
                discount.setVisibility(View.VISIBLE);
                dealPrice.setVisibility(View.VISIBLE);
                // A saving shows only when pricediff is neither "" nor "0". The MRP is then drawn
                // struck through, and the saving text reads rupees_save, a space, the rupee sign
                // and the difference.
                if(!products.get(position).get("pricediff").equals("") && !products.get(position).get("pricediff").equals("0") && !products.get(position).get("pricediff").equals(null))
                {
                    priceDiffText.setVisibility(View.VISIBLE);
                    discount.setVisibility(View.VISIBLE);
                    priceDiffText.setText(getString(R.string.rupees_save) + " " + getString(R.string.rupee) + products.get(position).get("pricediff"));
                    discount.setText(getString(R.string.rupee) + products.get(position).get("mrp"));
                    discount.setPaintFlags(discount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                }
                else
                {
                    priceDiffText.setVisibility(View.GONE);
                    discount.setVisibility(View.GONE);
                }
                dealPrice.setText(getString(R.string.rupee)+products.get(position).get("deal_price"));
            }
            else
            {
                discount.setVisibility(View.GONE);
                couponLayout.setVisibility(View.GONE);
                priceDiffText.setVisibility(View.GONE);
                // For example, a dealcount of "3" shows "3 " followed by the menu_deal string.
                dealPrice.setText(products.get(position).get("dealcount") + " "+getString(R.string.menu_deal));
                viewCountLayout.setVisibility(View.INVISIBLE);
            }

            // A view count of "0" hides the layout. "1" uses the singular view_text suffix, and
            // any other count uses the plural views_text.
            if(products.get(position).get("view_count").equals("0"))
            {
                viewCountLayout.setVisibility(View.INVISIBLE);
            }
            else
            {
                if(products.get(position).get("view_count").equals("1"))
                {
                    viewText.setText(products.get(position).get("view_count") + getString(R.string.view_text));
                }
                else
                {
                    viewText.setText(products.get(position).get("view_count") + getString(R.string.views_text));
                }

            }

            final TextView rating = (TextView) productView.findViewById(R.id.textRating);
            ImageView ratingImage = (ImageView)productView.findViewById(R.id.imageRating);
            ImageView noRatingImage = (ImageView) productView.findViewById(R.id.imageNoRating);
            // JSONObject.getString turns a JSON null into the text "null", and that text is what
            // this test compares against to show the no-rating icon.
            if(!products.get(position).get("rate").equals("null"))
            {
                rating.setVisibility(View.VISIBLE);
                rating.setText(products.get(position).get("rate"));
                ratingImage.setVisibility(View.VISIBLE);
                noRatingImage.setVisibility(View.GONE);
            }
            else
            {
                rating.setVisibility(View.GONE);
                ratingImage.setVisibility(View.GONE);
                noRatingImage.setVisibility(View.VISIBLE);
            }
            shareIcon.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Product Brand List Page")
                            .setAction("Share Product")
                            .build());
                    // Requests a short link for this row's deal id and opens the system share
                    // sheet when it returns.
                    new ProductBrandListActivity.ShareLinkTask().execute(products.get(position).get("deal_id"));
                }
            });

            // Brand name and manf_deal are joined without a space, while title and units are
            // joined with one.
            brandName.setText(products.get(position).get("brand_name")+ products.get(position).get("manf_deal"));
            brandName.setTypeface(font);
            productTitle.setText(products.get(position).get("title") +" "+ products.get(position).get("units"));
            productTitle.setTypeface(font);
            rating.setTypeface(font);
            discount.setTypeface(font);
            priceDiffText.setTypeface(font);
            dealPrice.setTypeface(font);
            viewText.setTypeface(font);
            milesAway.setTypeface(font);

            ImageView productImage=(ImageView)productView.findViewById(R.id.img);
            productImage.setScaleType(ImageView.ScaleType.FIT_XY);

            // An empty image name shows the bundled product drawable. Otherwise Picasso loads
            // imageBaseUrl plus the name, resized to 400 by 400 pixels and stretched to the view
            // by FIT_XY.
            if (products.get(position).get("image").equals("")) {
                productImage.setImageDrawable(getResources().getDrawable(R.drawable.product));
            } else {
                Picasso.get()
                        .load(imageBaseUrl + products.get(position).get("image")).resize(400, 400)
                        .into(productImage);
            }

            productView.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    // !isNetworkAvailable(...) == false holds only when a network is available,
                    // and only then does the row open a new screen.
                    if(!NetworkUtils.isNetworkAvailable(ProductBrandListActivity.this)==false)
                    {
                        if(products.get(position).get("dealcount").equals("1"))
                        {
                            tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Product Brand List to Product Details")
                                    .setAction(products.get(position).get("brand_name") + "--> " + products.get(position).get("title"))
                                    .setLabel("Product Details")
                                    .build());

                            Intent intent = new Intent(context, ProductDetailsActivity.class);
                            intent.putExtra("pid", products.get(position).get("id"));
                            intent.putExtra("deal_id", products.get(position).get("deal_id"));
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                        }
                        else
                        {
                            tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Product deals list")
                                    .setAction(products.get(position).get("title"))
                                    .build());
                            Intent intent = new Intent(context, ProductListActivity.class);
                            intent.putExtra("pid", products.get(position).get("id"));
                            intent.putExtra("store", products.get(position).get("store"));
                            intent.putExtra("store_id", products.get(position).get("store_id"));
                            ProductBrandListActivity.this.startActivity(intent);
                            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);

                        }
                    }
                    else
                    {
                        Toast.makeText(context, R.string.nointernet, Toast.LENGTH_SHORT).show();
                    }
                }
            });

            return productView;
        }
    }

    /**
     * Reports a customer care lead for this trade with the user id and token. The response is not
     * read.
     */
    class TrackLeadTask extends AsyncTask<String, String, String> {

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... arg0) {
            String jsonstr = null;
            String service_url = baseUrl + "trackUserLead";
            ApiClient serviceHandler = new ApiClient(getApplicationContext());
            jsonstr = serviceHandler.fetchLeads(service_url, userId, token, tradeId);
            return jsonstr;
        }

        @Override
        protected void onPostExecute(String jsonStr) {
            super.onPostExecute(jsonStr);
        }
    }


    /**
     * Runs again after every invalidateOptionsMenu call from setCartCount, so each rebuild redraws
     * the badge from the current cartCount.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_cart_listing, menu);
        MenuItem itemCart=menu.findItem(R.id.cart);
        MenuItemCompat.setActionView(itemCart, R.layout.actionbar_cart);
        cartLayout=(RelativeLayout)MenuItemCompat.getActionView(itemCart);
        final MenuItem itemScan=menu.findItem(R.id.scan);
        MenuItemCompat.setActionView(itemScan, R.layout.actionbar_scan);
        final LinearLayout scanLayout=(LinearLayout)MenuItemCompat.getActionView(itemScan);
        // The scan action returns to HomePageAfterLogin, clears the activities above it and closes
        // this screen.
        scanLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getApplicationContext(), HomePageAfterLogin.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.slide_from_left,R.anim.slide_to_right);
            }
        });
        final View actionView = MenuItemCompat.getActionView(itemCart);
        cartBadgeIcon = (ImageView) actionView.findViewById(R.id.imageIcon);
        cartCountText = (TextView) actionView.findViewById(R.id.textNumber);
        // The cart icon always shows. The number appears only when cartCount is neither "0" nor
        // empty, so "3" shows 3 on the badge.
        if (cartCount.equals("0") || cartCount.equals("")) {
            cartBadgeIcon.setVisibility(View.VISIBLE);
            cartCountText.setVisibility(View.GONE);
        } else {
            cartBadgeIcon.setVisibility(View.VISIBLE);
            cartCountText.setVisibility(View.VISIBLE);
            cartCountText.setText(cartCount);
        }
        cartLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The cart screen opens only when a network is available; otherwise a toast is
                // shown.
                if (!NetworkUtils.isNetworkAvailable(ProductBrandListActivity.this) == true) {
                    Toast.makeText(getApplicationContext(), getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
                } else {
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Cart Page")
                            .setAction("Cart List")
                            .build());
                    Intent intent = new Intent(ProductBrandListActivity.this, CartListActivity.class);
                    ProductBrandListActivity.this.startActivity(intent);
                    overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                }
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Leaves without a transition animation; the home button in onOptionsItemSelected does the
     * same.
     */
    @Override
    public void onBackPressed() {

        ProductBrandListActivity.super.onBackPressed();
        overridePendingTransition(0,0);
    }

    /**
     * The up button finishes the screen with no animation, and any other item goes to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                overridePendingTransition(0,0);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Asks the server for a flash ad for this screen. If the imgs array has entries, the first one
     * is shown through showFlashAdFromResponse.
     */
    private class FlashAdTask extends AsyncTask<String, String, String> {
        String closeText=getResources().getString(R.string.to_close);
        String titleText=getResources().getString(R.string.flash_ad);
        String test_flag = "1";
        String service_url;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... params) {
            String jsonstr = null;
            service_url = baseUrl + "getFlashAd";
            ApiClient serviceHandler = new ApiClient(getApplicationContext());
            // For example, this becomes "com.tortenia.user.ProductBrandListActivity".
            String my_package = "com.tortenia.user." + params[0];
            jsonstr = serviceHandler.logActivity(service_url, userId, token, test_flag, my_package);
            return jsonstr;
        }

        @Override
        protected void onPostExecute(String jsonStr) {
            super.onPostExecute(jsonStr);
            try {
                if (jsonStr == null || jsonStr.isEmpty()) {

                    Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_SHORT).show();
                } else {
                    JSONObject jsonObject = new JSONObject(jsonStr);

                    JSONArray flashAdArray = jsonObject.getJSONArray("imgs");
                    // Only the first entry is used. Every key is read with getString, including
                    // keys whose values are discarded, so any missing key throws JSONException and
                    // no ad is shown.
                    if (flashAdArray.length() != 0) {
                        JSONObject adObject = flashAdArray.getJSONObject(0);
                        String image = adObject.getString("img");
                        adObject.getString("sno");
                        final String id = adObject.getString("id");
                        String ad_id = adObject.getString("ad_id");
                        String disVal = adObject.getString("dis_val");
                        String disOpr = adObject.getString("dis_opr");
                        String disType = adObject.getString("dis_type");
                        String newType = adObject.getString("type");
                        String tid = adObject.getString("tid");
                        String dtype = adObject.getString("dtype");
                        String newtitle = adObject.getString("title");
                        String ownerid = adObject.getString("ownerid");
                        String dealid = adObject.getString("deal_id");
                        String dealIds = adObject.getString("deal_ids");
                        String appUpdate = adObject.getString("app_updateflag");
                        String pid = adObject.getString("pid");
                        // delay_time must parse as a long. Otherwise NumberFormatException reaches
                        // the generic catch, which logs it and reports it to analytics, and no ad
                        // is shown.
                        Long.parseLong(adObject.getString("delay_time"));
                        String dealOffer = adObject.getString("deal_offer_type");
                        final String link = adObject.getString("link");
                        // count and show must be present at the top level for the ad to be shown.
                        jsonObject.getString("count");
                        jsonObject.getString("show");
                        showFlashAdFromResponse(R.style.DialogAnimation, image, ad_id, link, newType, id, newtitle, ownerid, dealid, pid, dealOffer, tid, disVal, disOpr, disType, dtype, dealIds, appUpdate);
                    }
                }
            }
            catch (JSONException e) {
                e.printStackTrace();

            }
            catch (Exception e) {
                Log.e("Json Response Error", e.toString());
                AnalyticsApplication.getInstance().trackException(e);
            }
        }
    }

    /**
     * Builds the ad dialog from the parsed fields and passes them to FlashAdHandler when the image
     * is tapped. An app_updateflag of "1" stops the back key and the close icon from closing the
     * dialog, and a tap on the image does not close it either.
     */
    private void showFlashAdFromResponse(int DialogAnimation, String img, final String ad_id, final String link_url, final String type, final String id, final String title, final String ownerid, final String deal_id, final String pid, final String deal_offer_type, final String tid, final String dis_val, final String dis_opr, final String dis_type, final String dtype, final String dealIds, final String app_updateflag) {
        final Dialog dialog = new Dialog(this);
        flashAdDialog = dialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.dialog_ad);
        // DialogAnimation is a style resource id that the dialog window uses for its enter and
        // exit animations.
        dialog.getWindow().getAttributes().windowAnimations = DialogAnimation;
        final ImageView imdisplay = (ImageView) dialog.findViewById(R.id.img);
        ImageView cancel = (ImageView) dialog.findViewById(R.id.imgCls);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // An empty image name leaves the image view blank; otherwise the name is appended to
        // product_imgurl.
        if (!img.equals("")) {
            Picasso.get().load(getResources().getString(R.string.product_imgurl) + img).into(imdisplay);
        }

        if (app_updateflag.equalsIgnoreCase("1")) {
            dialog.setCancelable(false);
            cancel.setEnabled(false);
        }
        imdisplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlashAdHandler flashAdHandler = new FlashAdHandler();
                int open_flag = flashAdHandler.handleFlashAd(ProductBrandListActivity.this, ad_id, link_url, type, id, title, ownerid, deal_id, pid, deal_offer_type, tid, dis_val, dis_opr, dis_type, dtype, dealIds);
                // The dialog closes after a tap only when handleFlashAd returns 1 and the ad is
                // not an update ad.
                if(open_flag==1) {
                    if (!app_updateflag.equalsIgnoreCase("1"))
                        dialog.cancel();
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Closing dismisses at once and reports the ad id to close_FAd in the background.
                dialog.dismiss();
                new CloseAdTask().execute(ad_id);
            }
        });

        // The dialog is shown only while the screen is not finishing and is not paused, or for an
        // update ad (app_updateflag "1").
        if (!isFinishing()) {
            if(pausedFlag==0 || app_updateflag.equalsIgnoreCase("1")){
                dialog.show();
            }
            else{
                if (!app_updateflag.equalsIgnoreCase("1"))
                    dialog.dismiss();
            }
        } else {
            if (!app_updateflag.equalsIgnoreCase("1"))
                dialog.dismiss();
        }
        // Stretches the dialog window to full width with a wrapped height.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    }
    /**
     * Tells the server that the ad with this id was closed, sending "1" as the last argument. The
     * reply is not read.
     */
    class CloseAdTask extends AsyncTask<String, String, String> {

        String str_ad_id;
        String service_url;
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String jsonstr = null;
            str_ad_id = params[0];
            service_url = baseUrl + "close_FAd";
            ApiClient serviceHandler = new ApiClient(getApplicationContext());
            jsonstr = serviceHandler.fetchAd(service_url, userId, token, str_ad_id, "1");
            return jsonstr;
        }

        @Override
        protected void onPostExecute(String jsonStr) {
            super.onPostExecute(jsonStr);
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // onResume sets pausedFlag back to 0. A flash ad response that arrives while the screen is
        // paused is therefore not shown, unless app_updateflag is "1".
        pausedFlag=1;
    }
    /**
     * Clears the pause flag and reads user id, token and cart count from the session again. It
     * then rebuilds the menu so the badge shows the current count, for example after returning
     * from the cart screen.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        pausedFlag = 0;
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        userId = user.get("userid");
        token = user.get("token");
        cartCount = user.get("cart");
        setCartCount(cartCount);
    }
    /**
     * Writes the static count and invalidates the options menu, which makes the framework call
     * onCreateOptionsMenu again.
     */
    private void setCartCount(String cartCount) {
        this.cartCount = cartCount;
        ProductBrandListActivity.this.invalidateOptionsMenu();
    }
    /**
     * Builds a client with only the location services API and starts its asynchronous connection;
     * onDestroy disconnects it.
     */
    private void initGoogleApi() {
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API).build();
        googleApiClient.connect();
    }


    /**
     * Asks Play services whether high-accuracy location, with a 30-second interval and a 5-second
     * fastest interval, works under the current device settings. If the settings can be fixed, it
     * starts the resolution dialog.
     */
    private void requestLocationSettings() {

        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(30 * 1000);
        locationRequest.setFastestInterval(5 * 1000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);
        LocationServices.SettingsApi
                .checkLocationSettings(googleApiClient, builder.build())
                .setResultCallback(new ResultCallback() {

            @Override
            public void onResult(Result result) {
                handleSettingsResult((LocationSettingsResult) result);
            }

            public void handleSettingsResult(LocationSettingsResult result) {
                // The progress bar that turnGPSOn showed is hidden here whatever the outcome.
                progressBar.setVisibility(View.GONE);
                final Status status = result.getStatus();
                result.getLocationSettingsStates();
                // 6: the user can fix the settings through a resolution dialog
                if (status.getStatusCode() != 6) {
                    return;
                }
                try {
                    // Request code 1 sends the user's answer back to onActivityResult.
                    status.startResolutionForResult(ProductBrandListActivity.this, 1);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Toggles nearby mode. With the GPS provider off it asks for location settings, and without
     * either location permission it requests them. Otherwise it needs a last known location, and
     * each success flips gpsOn, sets or clears the coordinates, swaps the icons and refetches page
     * 1 through nearbyFetchParams.
     */
    private void turnGPSOn() {

        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            progressBar.setVisibility(View.VISIBLE);
            requestLocationSettings();
        }
        else {
            // The permission request happens only when both fine and coarse location are missing.
            // Either grant alone lets the lookup go ahead.
            if (ContextCompat.checkSelfPermission(ProductBrandListActivity.this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(ProductBrandListActivity.this,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                checkLocationPermissions();
            }
            else {
                Location location = LocationServices.FusedLocationApi
                        .getLastLocation(googleApiClient);
                Log.e("Data ", "turnGPSOn: location : " + location);
                // A null last location leaves nearby mode unchanged and shows a toast.
                if (location != null) {
                    if (!gpsOn) {
                        gpsOn = true;
                        latitude="" + location.getLatitude();
                        longitude="" + location.getLongitude();
                        new ProductFetchTask().execute(nearbyFetchParams());
                        gpsOnIcon.setVisibility(View.VISIBLE);
                        gpsOffIcon.setVisibility(View.GONE);

                    } else {
                        gpsOn = false;
                        latitude="0";
                        longitude="0";
                        new ProductFetchTask().execute(nearbyFetchParams());
                        gpsOnIcon.setVisibility(View.GONE);
                        gpsOffIcon.setVisibility(View.VISIBLE);
                    }
                } else {
                    Toast.makeText(ProductBrandListActivity.this,R.string.no_location_msg , Toast.LENGTH_SHORT).show();
                }
            }
        }

    }


    /**
     * Copies the last fetch arguments so the current filters and sort stay, and replaces only
     * positions 6 and 7 with the coordinates. For example, {tid, type, dtype, cat, "2", "", "0",
     * "0"} becomes {tid, type, dtype, cat, "2", "", lat, lng}. Before any fetch has returned, it
     * builds the array from the current fields.
     */
    private String[] nearbyFetchParams() {
        String[] params = lastFetchParams == null
                ? new String[]{tradeId,type,dealType,categoryId,selectedSortId,brandId,null,null}
                : lastFetchParams.clone();
        params[6] = latitude;
        params[7] = longitude;
        return params;
    }

    /**
     * Request code 1 comes from the location settings resolution, and both outcomes are only
     * logged. The list is refetched only when nearby is tapped again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                switch (resultCode) {
                    case RESULT_CANCELED:
                        Log.e("Settings", "Result Cancel");
                        break;
                    case RESULT_OK:
                        Log.e("Settings", "Result OK");
                        break;
                }
                break;
        }
    }

    /**
     * Requests whichever of fine and coarse location is not granted, using request code 1. Returns
     * false when it made a request, and true when both were already granted.
     */
    public boolean checkLocationPermissions() {
        final int locationpermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
        final int locationpermissioncoarse = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (locationpermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (locationpermissioncoarse != PackageManager.PERMISSION_GRANTED)
        {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (!listPermissionsNeeded.isEmpty()) {

            ActivityCompat.requestPermissions(ProductBrandListActivity.this, listPermissionsNeeded
                    .toArray(new String[listPermissionsNeeded.size()]), 1);
            return false;
        }
        return true;
    }

    /**
     * Requests a short link for one deal id and shares the server message and the link as plain
     * text, separated by a newline, through the system chooser titled "Share with".
     */
    private class ShareLinkTask extends AsyncTask<String, String, String>
    {
        private ShareLinkTask()
        {
        }

        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String jsonstr = null;
            String service_url = baseUrl + "createTinyurl";
            ApiClient serviceHandler = new ApiClient(getApplicationContext());
            jsonstr = serviceHandler.fetchDealOfType(service_url, userId, token, params[0],"1");
            return jsonstr;
        }

        @Override
        protected void onPostExecute(String jsonStr) {
            super.onPostExecute(jsonStr);
            try {
                if (jsonStr == null || jsonStr.isEmpty()) {
                    Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_SHORT).show();
                } else {
                    JSONObject jsonObject = new JSONObject(jsonStr);

                    // A missing msg or tinyurl throws JSONException, and the generic catch reports
                    // it to analytics without a toast.
                    String message = jsonObject.getString("msg");
                    String tinyUrl = jsonObject.getString("tinyurl");
                    String share_url = message +"\n"+ tinyUrl;
                    if (!share_url.equals("")) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, share_url);
                        startActivity(Intent.createChooser(sendIntent, "Share with"));
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.value_not_found, Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (Exception e) {
                AnalyticsApplication.getInstance().trackException(e);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The popups and the flash ad dialog are dismissed whenever the activity is destroyed.
        if(sortPopup.isShowing())
        {
            sortPopup.dismiss();
        }
        if(categoryPopup.isShowing())
        {
            categoryPopup.dismiss();
        }
        if(brandPopup.isShowing())
        {
            brandPopup.dismiss();
        }
        if(dealTypePopup.isShowing())
        {
            dealTypePopup.dismiss();
        }
        if (flashAdDialog != null && flashAdDialog.isShowing())
        {
            flashAdDialog.dismiss();
        }
        // Matches the connect call in initGoogleApi.
        googleApiClient.disconnect();
    }

}
