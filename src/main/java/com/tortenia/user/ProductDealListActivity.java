/*
 * Shows a paged list of discounted product deals for the filter passed in the launching intent,
 * with a styled action-bar title, a cart badge and a home shortcut. onCreate reads the session and
 * intent extras, then starts two background tasks: one fetches page 1 into dealList and binds a
 * DealListAdapter, and the other fetches a flash ad and shows it in a dialog. Scrolling to the
 * last row while loadMore is not "0" and isLoadingMore is false starts MoreDealsLoadTask, which
 * advances pageNumber, appends to the same dealList and rebinds the list at its old scroll
 * position. Each row can open product details, add one unit to the quick-buy cart, or share a
 * short link. onPause and onResume toggle pausedFlag, which decides whether the flash-ad dialog is
 * shown, and onResume also reloads the session and redraws the cart badge.
 */
package com.tortenia.user;

import api.ApiClient;
import api.NetworkUtils;
import api.SessionManager;

import fonts.FontApplier;

import androidx.appcompat.app.ActionBar;

import androidx.core.view.MenuItemCompat;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import app.bookings.FlashAdHandler;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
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
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.tortenia.user.supportedservices.AnalyticsApplication;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are shared by onCreate, the adapter and the AsyncTask subclasses. onPreExecute and
 * onPostExecute run on the UI thread, while doInBackground only reads the URL, the session values,
 * the filter extras and pageNumber.
 */
public class ProductDealListActivity extends AppCompatActivity {
    /**
     * Prefix for every API endpoint; each task appends its own path, such as "getNewsearch" or
     * "addToQCart".
     */
    String apiBaseUrl;
    /**
     * Prefix joined to the relative image paths the server returns before Picasso loads them in
     * the rows.
     */
    String imageBaseUrl;
    /**
     * Overwritten with the response's "product_name" for every parsed row, so it holds the value
     * from the last page parsed; each row map also gets a copy.
     */
    String productName;
    TextView titleView;
    TextView subtitleView;
    TextView customerCareView;
    LinearLayout emptyStateLayout;
    LinearLayout filterLayout;
    LinearLayout sortLayout;
    LinearLayout categoryLayout;
    LinearLayout bannerLayout;
    LinearLayout flashAdLayout;
    ProgressBar progressBar;
    /**
     * Replaced by a new adapter after each page load, always wrapping the same dealList.
     */
    DealListAdapter dealAdapter;
    AnalyticsApplication app;
    TextView actionBarTitle;
    RelativeLayout cartMenuLayout;
    ImageView cartIcon;
    TextView cartCountText;
    ImageView searchIcon;
    ImageView filterIcon;
    ImageView wishlistIcon;
    ImageView starIcon;
    ImageView ribbonIcon;
    ImageView couponIcon;
    ImageView promoIcon;
    ImageView guaranteeIcon;
    Typeface typeface;
    ListView dealListView;
    /**
     * Server's "load_more" value; any value other than "0" lets the scroll listener request
     * another page. It starts at "0", so no further page can be requested before the first
     * response has been parsed.
     */
    String loadMore = "0";
    /**
     * Relative path of the guarantee badge image, shared by every row whose "ad_guarantee_flag" is
     * "1"; each page response overwrites it.
     */
    String adGuaranteeIcon;
    String userId;
    String token;
    String pageTitle;
    /**
     * Discount filter from the intent; together with the next two fields and dealOfferType it is
     * forwarded unchanged with every page request.
     */
    String discountValue;
    String discountOperator;
    String discountType;
    String adId;
    String fromScreen;
    String dealOfferType;
    String lastPageKey = "0";
    String lastPageOffset = "0";
    boolean isRefreshing = false;
    /**
     * Set true when a further page request starts and false once its result is bound, so another
     * idle scroll at the bottom cannot start an overlapping page request.
     */
    boolean isLoadingMore = false;
    private Tracker analyticsTracker;
    /**
     * 1-based page index sent to the server; set to 1 by the initial load and advanced by one
     * before each further request.
     */
    private int pageNumber = 1;
    /**
     * Raw list of HashMap<String, String> rows, one per deal. The initial load creates it and
     * later pages append to it, so the adapter always reads the combined list.
     */
    ArrayList dealList;
    SessionManager session;
    /**
     * Static, so the value is shared by every instance of this activity; "0" or "" hides the badge
     * text in onCreateOptionsMenu.
     */
    static String cartCount = "";
    String lastViewCount = "0";
    boolean hasPendingRefresh = false;
    boolean isDialogShown = false;
    /**
     * 1 between onPause and onResume, 0 otherwise; showFlashAdDialog reads it to decide whether to
     * show a dialog that arrives late.
     */
    int pausedFlag = 0;

    @Override
    public void onBackPressed() {
        // The default back handling finishes the activity, and the slide-back animation is applied
        // to that exit.
        super.onBackPressed();
        this.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_deal_list);

        // Loaded once and reused for the action-bar title and for several text views in every row.
        typeface = Typeface.createFromAsset(getAssets(), "fonts/" + "Roboto_Regular.ttf");

        // The theme must supply an action bar; getSupportActionBar returns null otherwise, and
        // every call on b below depends on it.
        ActionBar b = this.getSupportActionBar();

        // The title is a plain TextView placed as the action bar's custom view, so its colour,
        // size, font and caps can be set directly.
        actionBarTitle = new TextView(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT
        );

        actionBarTitle.setLayoutParams(params);
        actionBarTitle.setMaxLines(1);
        actionBarTitle.setTextColor(getResources().getColor(R.color.muni_pink_color));
        // The text size is kept as a string resource and parsed with Integer.parseInt, so that
        // resource must hold a plain whole number or onCreate throws NumberFormatException.
        actionBarTitle.setTextSize(Integer.parseInt(getResources().getString(R.string.action_bar_tv_size)));
        actionBarTitle.setTypeface(typeface);
        actionBarTitle.setAllCaps(true);
        b.setDisplayOptions(16);
        b.setDisplayShowCustomEnabled(true);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        b.setCustomView(actionBarTitle);
        b.setElevation(getResources().getDimension(R.dimen.margin_small));
        b.setHomeAsUpIndicator(this.getResources().getDrawable(R.drawable.custom_back_pressed));

        // Applies the font to the whole view tree under the content root in one pass instead of
        // view by view.
        FontApplier fApplier = new FontApplier(getAssets(), "fonts/Roboto_Regular.ttf");
        ViewGroup v = findViewById(android.R.id.content);
        fApplier.applyFont(v);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The cast needs the manifest's application class to be AnalyticsApplication; the tracker
        // is used later by the click handlers to send events.
        app = (AnalyticsApplication) getApplication();
        analyticsTracker = app.getDefaultTracker();

        apiBaseUrl = getResources().getString(R.string.api_base_url);
        imageBaseUrl = getResources().getString(R.string.image_base_url);

        filterLayout = findViewById(R.id.filter_lnyt);
        sortLayout = findViewById(R.id.sort_lnyt);
        categoryLayout = findViewById(R.id.category_lnyt);
        bannerLayout = findViewById(R.id.banner_lnyt);
        flashAdLayout = findViewById(R.id.flash_ad_lnyt);
        flashAdLayout.setVisibility(View.GONE);
        subtitleView = findViewById(R.id.subtitle_tv);
        emptyStateLayout = findViewById(R.id.empty_view_lnyt);
        customerCareView = findViewById(R.id.cc_tv);
        titleView = findViewById(R.id.title_tv);
        searchIcon = findViewById(R.id.search_ic);
        filterIcon = findViewById(R.id.filter_ic);
        wishlistIcon = findViewById(R.id.wishlist_ic);
        starIcon = findViewById(R.id.ribbon_ic);
        ribbonIcon = findViewById(R.id.coupon_ic);
        couponIcon = findViewById(R.id.promo_ic);
        promoIcon = findViewById(R.id.grnt_ic);
        guaranteeIcon = findViewById(R.id.share_ic);
        progressBar = findViewById(R.id.pb);

        // userId and token read here go with every request; onResume reads the session again, so
        // values changed on other screens reach later requests.
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        userId = user.get("userid");
        token = user.get("token");
        // Badge count as stored in the session; onCreateOptionsMenu chooses from it whether the
        // badge text is shown.
        cartCount = user.get("cart");
        token = user.get("token");

        dealListView = findViewById(R.id.deal_list_view);

        // A missing extra gives null, and that null is passed into the request as it is.
        Intent intent = getIntent();
        discountValue = intent.getStringExtra("dis_val");
        discountOperator = intent.getStringExtra("dis_opr");
        discountType = intent.getStringExtra("dis_type");
        pageTitle = intent.getStringExtra("title");
        adId = intent.getStringExtra("ad_id");
        fromScreen = intent.getStringExtra("from");

        actionBarTitle.setText(pageTitle);
        dealOfferType = intent.getStringExtra("deal_offer_type");
        // Opens the CustomerCare screen with the forward slide animation.
        customerCareView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent intent = new Intent(ProductDealListActivity.this, CustomerCare.class);
                startActivity(intent);
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
            }
        });

        // AsyncTask.execute uses the shared serial executor on current Android versions, so the
        // flash-ad request below starts only after the deal request has returned.
        new InitialDealsLoadTask().execute();

        // The simple class name becomes the screen identifier; FlashAdFetchTask prefixes it with
        // the package name before sending it.
        new FlashAdFetchTask().execute(this.getClass().getSimpleName());

        dealListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Index of the last row: with 20 rows it is 19, so a last visible position of 19
                // or more counts as the end of the list.
                int visibleItem = dealListView.getCount() - 1;

                // Load the next page once the last item is visible and the server reports more deals
                if (scrollState == SCROLL_STATE_IDLE) {
                    if (dealListView.getLastVisiblePosition() >= visibleItem) {
                        // Only checked when scrolling comes to rest, so each stop at the bottom
                        // can start at most one request, and none while one is still running.
                        if (!loadMore.equals("0") && !isLoadingMore) {
                            new MoreDealsLoadTask().execute(lastPageKey, lastPageOffset);
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    /**
     * The cart and home items use custom action views, so their taps go to the listeners set here.
     * invalidateOptionsMenu calls this method again, which rebuilds the badge from cartCount.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        MenuItem aItem = menu.findItem(R.id.action_cart);
        // The cart item's action view is inflated from a layout whose root the next lines cast to
        // RelativeLayout.
        MenuItemCompat.setActionView(aItem, R.layout.shopping_cart_layout);
        View root = MenuItemCompat.getActionView(aItem);
        cartMenuLayout = (RelativeLayout) root;

        MenuItem bItem = menu.findItem(R.id.home_page);
        MenuItemCompat.setActionView(bItem, R.layout.menu_home_icon);
        // The home item's action view root must be a LinearLayout for this cast.
        LinearLayout homeRoot = (LinearLayout) MenuItemCompat.getActionView(bItem);
        homeRoot.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // CLEAR_TOP together with finish() removes this screen and any screens above an
                // existing home instance from the back stack.
                Intent loadImagesAndSettings = new Intent(getApplicationContext(), HomePageAfterLogin.class);
                loadImagesAndSettings.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(loadImagesAndSettings);
                finish();
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
            }
        });

        // The same action view as root above; the icon and badge are looked up inside it.
        View actionView = MenuItemCompat.getActionView(aItem);
        cartIcon = actionView.findViewById(R.id.cart_button);
        cartCountText = actionView.findViewById(R.id.cart_badge);

        // "0" or "" shows only the icon; any other string, for example "3", is shown in the badge
        // as it is.
        if ((cartCount.equals("0") || cartCount.equals(""))) {
            cartIcon.setVisibility(View.VISIBLE);
            cartCountText.setVisibility(View.GONE);

        } else {

            cartIcon.setVisibility(View.VISIBLE);
            cartCountText.setVisibility(View.VISIBLE);
            cartCountText.setText(cartCount);
        }

        cartMenuLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Network is checked before going to the cart; when offline a toast is shown and
                // the screen stays.
                if (!NetworkUtils.isNetworkAvailable(ProductDealListActivity.this)) {

                    Toast.makeText(getApplicationContext(), getString(R.string.internet_info), Toast.LENGTH_SHORT).show();
                } else {
                    analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("Cart Page")
                            .setAction("Cart List").build());
                    Intent intent = new Intent(ProductDealListActivity.this, CartListActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                }
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The up arrow finishes with the back animation; the home entry clears the stack back to the
     * home screen the same way the action-view listener does.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                this.finish();
                this.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
                return true;
            case R.id.home_page:
                Intent home = new Intent(getApplicationContext(), HomePageAfterLogin.class);
                home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(home);
                finish();
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches page 1, flattens every product into a row map in a new dealList and binds a new
     * adapter. Its onPostExecute is the only place loadMore can first move away from "0".
     */
    private class InitialDealsLoadTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            // Reset on the UI thread before doInBackground reads it, so this task always asks for
            // page 1.
            pageNumber = 1;
        }

        @Override
        protected String doInBackground(String... params) {
            String data = "";
            // Both page tasks use the same endpoint; only pageNumber tells a first load from a
            // further page.
            String urlDealsLoad = apiBaseUrl + "getNewsearch";

            ApiClient dealsInteraction = new ApiClient(
                    getApplicationContext());

            // The raw response string is returned as it is; all parsing happens in onPostExecute
            // on the UI thread.
            data = dealsInteraction.fetchDiscountDeals(urlDealsLoad, userId, token, discountValue, discountOperator, discountType, dealOfferType, pageNumber);

            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            // Created before parsing, so even when the response is empty or fails to parse the
            // adapter below gets an empty list.
            dealList = new ArrayList<>();

            try {

                // A null or empty response opens a separate alert screen rather than showing a
                // toast; an empty list is still bound below.
                if (result == null || result.isEmpty()) {
                    Intent intent = new Intent(ProductDealListActivity.this, JsonResponseAlertActivity.class);
                    startActivity(intent);

                } else {

                    JSONObject dataJsonObject = new JSONObject(result);

                    // getString and getJSONArray throw JSONException when a key is absent. The
                    // exception is caught below, and rows added before the failing one stay in
                    // dealList, so a bad product halfway through a page gives a partial list.
                    loadMore = dataJsonObject.getString("load_more");
                    adGuaranteeIcon = dataJsonObject.getString("ad_grnt_icon");
                    JSONArray dataJsonArray = dataJsonObject.getJSONArray("products");
                    // An empty products array shows the empty-state layout and hides the list
                    // instead of binding rows.
                    if (dataJsonArray.length() == 0) {
                        emptyStateLayout.setVisibility(View.VISIBLE);
                        dealListView.setVisibility(View.GONE);
                        setTitle(getString(R.string.title_activity_deal_view));
                    } else {
                        emptyStateLayout.setVisibility(View.GONE);
                        dealListView.setVisibility(View.VISIBLE);
                        // Each product becomes one HashMap<String, String>; the adapter and the
                        // details intent read the keys stored here.
                        for (int i = 0; i < dataJsonArray.length(); i++) {
                            JSONObject jObj;
                            jObj = dataJsonArray.getJSONObject(i);
                            String id = jObj.getString("id");
                            String adGuaranteeFlag = jObj.getString("ad_guarantee_flag");
                            String proId = jObj.getString("pro_id");
                            String proTitle = jObj.getString("pro_title");
                            String brandName = jObj.getString("brand_name");
                            // "distance" is read twice and stored under both "seller_location" and
                            // "distance"; the adapter reads "distance".
                            String sellerLocation = jObj.getString("distance");
                            String dealImage = jObj.getString("image");
                            String manufactureCity = jObj.getString("manf_city");
                            String manufactureName = jObj.getString("manf_name");
                            String actPrice = jObj.getString("act_price");
                            String mrp = jObj.getString("mrp");
                            String dealType = jObj.getString("deal_type");
                            String discount = jObj.getString("discount_amount");
                            String fulAquaCashBackTitle = jObj.getString("full_aquacash_back_title");
                            String discountAmount = jObj.getString("full_aquacash_back_disc");
                            String unitname = jObj.getString("unit_name");
                            String rate = jObj.getString("over_rate");
                            String shipment = jObj.getString("shipment");
                            String shipmentEligible = jObj.getString("shipment_eligible");
                            String shipmentKm = jObj.getString("shipment_kms");
                            String creditFacility = jObj.getString("credit_facility");
                            String sellerRank = jObj.getString("seller_rank");
                            String interactCount = jObj.getString("deal_views");
                            String brandDeal = jObj.getString("manf_deal");
                            String distance = jObj.getString("distance");
                            String priceDiff = jObj.getString("pricediff");
                            String minQty = jObj.getString("min_qty");
                            String promoFlag = jObj.getString("promo_flag");
                            String promoRibbon = jObj.getString("promo_ribbion");
                            String couponFlag = jObj.getString("coupon_avail_flag");

                            // Page-level values are read inside the loop and copied into every
                            // row, so all rows of one page carry the same "page", "total" and
                            // "product_name".
                            String leveled = dataJsonObject.getString("page");
                            String size = dataJsonObject.getString("total");
                            productName = dataJsonObject.getString("product_name");

                            // Some keys differ from the JSON names: "pro_id" is stored as "pid"
                            // and "over_rate" as "rate"; the adapter and ProductDetailsActivity's
                            // extras use the stored names.
                            HashMap<String, String> map = new HashMap<>();
                            map.put("id", id);
                            map.put("ad_guarantee_flag", adGuaranteeFlag);
                            map.put("product_name", productName);
                            map.put("pro_title", proTitle);
                            map.put("brand_name", brandName);
                            map.put("image", dealImage);
                            map.put("manf_city", manufactureCity);
                            map.put("manf_name", manufactureName);
                            map.put("act_price", actPrice);
                            map.put("discount_amount", discount);
                            map.put("mrp", mrp);
                            map.put("page", leveled);
                            map.put("total", size);
                            map.put("pid", proId);
                            map.put("deal_type", dealType);
                            map.put("full_aquacash_back_title", fulAquaCashBackTitle);
                            map.put("full_aquacash_back_disc", discountAmount);
                            map.put("rate", rate);
                            map.put("shipment", shipment);
                            map.put("min_qty", minQty);
                            map.put("distance", distance);
                            map.put("shipment_eligible", shipmentEligible);
                            map.put("shipment_kms", shipmentKm);
                            map.put("credit_facility", creditFacility);
                            map.put("seller_rank", sellerRank);
                            map.put("deal_views", interactCount);
                            map.put("manf_deal", brandDeal);
                            map.put("pricediff", priceDiff);
                            map.put("promo_flag", promoFlag);
                            map.put("promo_ribbion", promoRibbon);
                            map.put("coupon_avail_flag", couponFlag);
                            map.put("seller_location", sellerLocation);

                            dealList.add(map);
                        }
                    }
                }

            } catch (NullPointerException e) {
                Log.e("Issue", "ProductSliderDeals productdeallist onPostExecute: " + e.toString());

            } catch (Exception e) {
                Log.e("Issue", "ProductSliderDeals productdeallist onPostExecute: " + e.toString());
                AnalyticsApplication.getInstance().trackException(e);
            }

            // Runs after both success and failure, so the list has an adapter once the first load
            // finishes, even if it has no rows.
            dealAdapter = new DealListAdapter(ProductDealListActivity.this, dealList);

            dealListView.setAdapter(dealAdapter);
        }
    }

    /**
     * Fetches the next page and appends its rows to dealList. It only starts from the scroll
     * listener once loadMore is not "0", which happens after InitialDealsLoadTask has created
     * dealList.
     */
    private class MoreDealsLoadTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Advanced before the request: after page 1 is shown the first bottom scroll asks for
            // page 2, the next for page 3.
            int nextPage = pageNumber + 1;
            pageNumber = nextPage;
            isLoadingMore = true;
        }

        @Override
        protected String doInBackground(String... params) {
            String data = "";
            String urlDealsLoad = apiBaseUrl + "getNewsearch";
            ApiClient dealsInteraction = new ApiClient(
                    getApplicationContext());

            // The page sent is the field value advanced in onPreExecute.
            data = dealsInteraction.fetchDiscountDeals(urlDealsLoad, userId, token, discountValue, discountOperator, discountType, dealOfferType, pageNumber);

            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {

                // A null or empty response opens the alert screen; the rows already loaded stay,
                // and isLoadingMore is still cleared at the end.
                if (result == null || result.isEmpty()) {
                    Intent intent = new Intent(ProductDealListActivity.this, JsonResponseAlertActivity.class);
                    startActivity(intent);

                } else {
                    JSONObject dataJsonObject = new JSONObject(result);

                    // A "load_more" of "0" stops any further scroll-triggered requests. If parsing
                    // throws before this line, loadMore keeps its previous value.
                    loadMore = dataJsonObject.getString("load_more");
                    adGuaranteeIcon = dataJsonObject.getString("ad_grnt_icon");
                    JSONArray dataJsonArray = dataJsonObject.getJSONArray("products");

                    // Unlike the first page, an empty products array here just adds nothing and
                    // leaves the empty-state layout alone.
                    for (int i = 0; i < dataJsonArray.length(); i++) {
                        JSONObject jObj;
                        jObj = dataJsonArray.getJSONObject(i);
                        String id = jObj.getString("id");
                        String adGuaranteeFlag = jObj.getString("ad_guarantee_flag");
                        String proId = jObj.getString("pro_id");
                        String proTitle = jObj.getString("pro_title");
                        String brandName = jObj.getString("brand_name");
                        String sellerLocation = jObj.getString("distance");
                        String dealImage = jObj.getString("image");
                        String manufactureCity = jObj.getString("manf_city");
                        String manufactureName = jObj.getString("manf_name");
                        String actPrice = jObj.getString("act_price");
                        String mrp = jObj.getString("mrp");
                        String dealType = jObj.getString("deal_type");
                        String discount = jObj.getString("discount_amount");
                        String fulAquaCashBackTitle = jObj.getString("full_aquacash_back_title");
                        String discountAmount = jObj.getString("full_aquacash_back_disc");
                        String unitname = jObj.getString("unit_name");
                        String rate = jObj.getString("over_rate");
                        String shipment = jObj.getString("shipment");
                        String shipmentEligible = jObj.getString("shipment_eligible");
                        String shipmentKm = jObj.getString("shipment_kms");
                        String creditFacility = jObj.getString("credit_facility");
                        String sellerRank = jObj.getString("seller_rank");
                        String interactCount = jObj.getString("deal_views");
                        String brandDeal = jObj.getString("manf_deal");
                        String distance = jObj.getString("distance");
                        String priceDiff = jObj.getString("pricediff");
                        String minQty = jObj.getString("min_qty");
                        String promoFlag = jObj.getString("promo_flag");
                        String promoRibbon = jObj.getString("promo_ribbion");
                        String couponFlag = jObj.getString("coupon_avail_flag");

                        String leveled = dataJsonObject.getString("page");
                        String size = dataJsonObject.getString("total");
                        productName = dataJsonObject.getString("product_name");

                        HashMap<String, String> map = new HashMap<>();
                        map.put("id", id);
                        map.put("ad_guarantee_flag", adGuaranteeFlag);
                        map.put("product_name", productName);
                        map.put("pro_title", proTitle);
                        map.put("brand_name", brandName);
                        map.put("image", dealImage);
                        map.put("manf_city", manufactureCity);
                        map.put("manf_name", manufactureName);
                        map.put("act_price", actPrice);
                        map.put("discount_amount", discount);
                        map.put("mrp", mrp);
                        map.put("page", leveled);
                        map.put("total", size);
                        map.put("pid", proId);
                        map.put("deal_type", dealType);
                        map.put("full_aquacash_back_title", fulAquaCashBackTitle);
                        map.put("full_aquacash_back_disc", discountAmount);
                        map.put("rate", rate);
                        map.put("shipment", shipment);
                        map.put("min_qty", minQty);
                        map.put("distance", distance);
                        map.put("shipment_eligible", shipmentEligible);
                        map.put("shipment_kms", shipmentKm);
                        map.put("credit_facility", creditFacility);
                        map.put("seller_rank", sellerRank);
                        map.put("deal_views", interactCount);
                        map.put("manf_deal", brandDeal);
                        map.put("pricediff", priceDiff);
                        map.put("promo_flag", promoFlag);
                        map.put("promo_ribbion", promoRibbon);
                        map.put("coupon_avail_flag", couponFlag);
                        map.put("seller_location", sellerLocation);
                        // Appended to the list the initial load created, so the new rows follow
                        // the earlier pages in order.
                        dealList.add(map);
                    }
                }


            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                AnalyticsApplication.getInstance().trackException(e);
            }

            // setAdapter scrolls the list back to the top, so the first visible row is saved here
            // and restored by setSelection below; if row 15 was at the top, it is at the top again
            // after the new rows are added.
            int currentPosition = dealListView.getFirstVisiblePosition();
            dealAdapter = new DealListAdapter(ProductDealListActivity.this,
                    dealList);

            dealListView.setAdapter(dealAdapter);
            dealAdapter.notifyDataSetChanged();

            dealListView.setSelection(currentPosition);
            // Cleared last and also after a caught failure, so one failed page does not block
            // later requests.
            isLoadingMore = false;
        }
    }

    /**
     * Builds each row view from a row map; every field of the row is read by position from the
     * list handed to the constructor, which is the activity's dealList.
     */
    public class DealListAdapter extends BaseAdapter {
        Context context;
        LayoutInflater inflater;
        ArrayList items;
        /**
         * Holds the map of the row most recently bound by getView; each call overwrites it.
         */
        HashMap currentItem = new HashMap();
        private int selectedPosition = -1;
        /**
         * These two views are reassigned on every getView call, so they always point into the row
         * built last.
         */
        ImageView guaranteeImageView;
        LinearLayout couponLayout;

        public DealListAdapter(Context context, ArrayList items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            // The row count comes straight from the shared list, so rows appended to dealList show
            // once the list is rebound or notified.
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row view is inflated on every call; convertView is not reused.
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemView = inflater.inflate(R.layout.customized_deal_list, parent, false);
            currentItem = (HashMap) items.get(position);
            ImageView dealImageView = itemView.findViewById(R.id.delas_image);
            dealImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            ImageView starRatingImageView = itemView.findViewById(R.id.sa_rating_star_for_product_deal_list);
            ImageView starGreyImageView = itemView.findViewById(R.id.blank_star);
            final LinearLayout viewLayout = itemView.findViewById(R.id.eye_lnyt);
            TextView interactCount = itemView.findViewById(R.id.text_eye);
            TextView productTitleTextView = itemView.findViewById(R.id.pro_title_tv);
            TextView sellerLocationTextView = itemView.findViewById(R.id.a_deal_title);
            LinearLayout locationLayout = itemView.findViewById(R.id.a_ic_lnyt);
            final LinearLayout quickBuyButton = itemView.findViewById(R.id.grnt_lnyt);
            ImageView promoRibbonImageView = itemView.findViewById(R.id.promo_ribbon);
            guaranteeImageView = itemView.findViewById(R.id.guarantee_image);
            couponLayout = itemView.findViewById(R.id.coupon_lnyt);

            // Flags are compared with "1"; any other value, including "0" or "", hides the coupon
            // layout.
            String couponFlag = (String) ((HashMap) items.get(position)).get("coupon_avail_flag");
            if (couponFlag.equals("1")) {
                couponLayout.setVisibility(View.VISIBLE);
            } else {
                couponLayout.setVisibility(View.GONE);
            }

            String guaranteeFlag = (String) ((HashMap) items.get(position)).get("ad_guarantee_flag");
            if (guaranteeFlag.equals("1")) {
                guaranteeImageView.setVisibility(View.VISIBLE);
                // Every guaranteed row loads the same page-level badge path from adGuaranteeIcon.
                Picasso.get().load(imageBaseUrl + adGuaranteeIcon).into(guaranteeImageView);
            } else {
                // INVISIBLE keeps the badge's space in the row, unlike the GONE used for the
                // ribbon below.
                guaranteeImageView.setVisibility(View.INVISIBLE);
            }

            String promoflag = (String) ((HashMap) items.get(position)).get("promo_flag");
            // The ribbon shows only when promo_flag is "1" and its image path is not empty.
            if (promoflag.equals("1")) {
                String promoribbon = (String) ((HashMap) items.get(position)).get("promo_ribbion");
                if (!promoribbon.equals("")) {
                    promoRibbonImageView.setVisibility(View.VISIBLE);
                    Picasso.get().load(imageBaseUrl + (String) ((HashMap) items.get(position)).get("promo_ribbion")).into(promoRibbonImageView);
                } else {
                    promoRibbonImageView.setVisibility(View.GONE);
                }
            } else {
                promoRibbonImageView.setVisibility(View.GONE);
            }

            String distance = (String) ((HashMap) items.get(position)).get("distance");
            // A distance such as "2.5" is shown followed by the kilometres text; an empty value
            // hides the location block but keeps its space.
            if (!distance.equals("")) {
                sellerLocationTextView.setText((String) ((HashMap) items.get(position)).get("distance") + getString(R.string.distance_kms_text));
                locationLayout.setVisibility(View.VISIBLE);
            } else {
                locationLayout.setVisibility(View.INVISIBLE);
            }

            // The listener captures this row's position; a tap adds one unit of the row's deal
            // through QuickBuyTask, passing its "id" and "min_qty".
            quickBuyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("Product deal list")
                            .setAction("Click on quickbuy").build());
                    new QuickBuyTask().execute((String) ((HashMap) items.get(position)).get("id"), (String) ((HashMap) items.get(position)).get("min_qty"));
                }
            });

            String deal_view = (String) ((HashMap) items.get(position)).get("deal_views");
            // "0", "" or the literal text "null" hide the view counter; "1" uses the singular
            // string resource, and any other value, for example "12", uses the plural one.
            if (deal_view.equals("0") || deal_view.equals("") || deal_view.equals("null")) {

                viewLayout.setVisibility(View.INVISIBLE);
            } else if (((HashMap) items.get(position)).get("deal_views").equals("1")) {
                viewLayout.setVisibility(View.VISIBLE);
                interactCount.setText((String) ((HashMap) items.get(position)).get("deal_views") + getString(R.string.dealView));
            } else {
                viewLayout.setVisibility(View.VISIBLE);
                interactCount.setText((String) ((HashMap) items.get(position)).get("deal_views") + getString(R.string.dealViews));
            }

            final TextView manufactureNameTextView = itemView.findViewById(R.id.b_deal_text);
            TextView ratingTextview = itemView.findViewById(R.id.rating_star_text);
            TextView discountTextView = itemView.findViewById(R.id.actprice_deals_for_product_deal_list);
            TextView mrpTextView = itemView.findViewById(R.id.mrp);
            TextView priceDiffTextView = itemView.findViewById(R.id.pricediff);
            interactCount.setTypeface(typeface);
            ratingTextview.setTypeface(typeface);
            discountTextView.setTypeface(typeface);
            mrpTextView.setTypeface(typeface);
            priceDiffTextView.setTypeface(typeface);
            productTitleTextView.setTypeface(typeface);
            sellerLocationTextView.setTypeface(typeface);
            // Brand name and "manf_deal" are joined with no separator between them.
            manufactureNameTextView.setText(((HashMap) items.get(position)).get("brand_name") + (String) ((HashMap) items.get(position)).get("manf_deal"));
            manufactureNameTextView.setTypeface(typeface);
            productTitleTextView.setText((CharSequence) ((HashMap) items.get(position)).get("pro_title"));
            session = new SessionManager(context);

            ImageView shareImageView = itemView.findViewById(R.id.share);
            // Share asks the server for a short link for this row's deal id; ShareLinkTask then
            // opens the share sheet.
            shareImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("Share App")
                            .setAction("Share").build());
                    String dealId = (String) ((HashMap) items.get(position)).get("id");

                    new ShareLinkTask().execute(dealId);
                }
            });


            final String productImageUrl = (String) ((HashMap) items.get(position)).get("image");
            // An empty path shows the placeholder; otherwise the image is fetched, resized to 400
            // by 400 pixels and stretched to the view by FIT_XY.
            if (productImageUrl.equals("")) {
                dealImageView.setImageDrawable(getResources().getDrawable(R.drawable.placeholder_image_rectangle));

            } else {
                Picasso.get().load(imageBaseUrl + (String) ((HashMap) items.get(position)).get("image")).resize(400, 400).into(dealImageView);
            }

            final String avg_rating = (String) ((HashMap) items.get(position)).get("rate");
            // Only the exact string "0" shows the grey star; any other value, such as "4.2" or
            // "0.0", is shown as text beside the coloured star.
            if (!avg_rating.equals("0")) {

                ratingTextview.setVisibility(View.VISIBLE);

                ratingTextview.setText((CharSequence) ((HashMap) items.get(position)).get("rate"));
                starRatingImageView.setVisibility(View.VISIBLE);
                starGreyImageView.setVisibility(View.GONE);
            } else {
                ratingTextview.setVisibility(View.GONE);
                starRatingImageView.setVisibility(View.GONE);
                starGreyImageView.setVisibility(View.VISIBLE);
            }

            // The price difference and the struck-through MRP appear together or not at all; "" or
            // "0" hides both.
            if (((HashMap) items.get(position)).get("pricediff").equals("") || ((HashMap) items.get(position)).get("pricediff").equals("0") || ((HashMap) items.get(position)).get("pricediff").equals(null)) {
                priceDiffTextView.setVisibility(View.GONE);
                mrpTextView.setVisibility(View.GONE);
            } else {
                priceDiffTextView.setVisibility(View.VISIBLE);
                mrpTextView.setVisibility(View.VISIBLE);
                priceDiffTextView.setText(getString(R.string.pricediff) + " " + getString(R.string.rs) + (String) ((HashMap) items.get(position)).get("pricediff"));
                mrpTextView.setText(getString(R.string.rs) + (String) ((HashMap) items.get(position)).get("mrp"));
                // OR-ing the strike-through bit keeps the paint flags already set on the view.
                mrpTextView.setPaintFlags(mrpTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            }

            // The actual price is always shown, with the currency string in front.
            discountTextView.setText(getString(R.string.rs) + (String) ((HashMap) items.get(position)).get("act_price"));
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row tap opens product details with the row's "pid" and its "id" as
                    // "deal_id", but only when the network is available.
                    if (!NetworkUtils.isNetworkAvailable(ProductDealListActivity.this)) {
                        Toast.makeText(context, R.string.internet_info, Toast.LENGTH_SHORT).show();
                    } else {
                        analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("Banners to Product details")
                                .setAction((String) ((HashMap) items.get(position)).get("brand_name") + "--> " + (String) ((HashMap) items.get(position)).get("product_name"))
                                .setLabel("Product Details").build());
                        Intent intent_next = new Intent(context, ProductDetailsActivity.class);
                        intent_next.putExtra("pid", (String) ((HashMap) items.get(position)).get("pid"));
                        intent_next.putExtra("deal_id", (String) ((HashMap) items.get(position)).get("id"));

                        startActivity(intent_next);
                        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                    }
                }
            });

            return itemView;
        }

    }

    /**
     * Asks the server for a short link to a deal and opens the system share sheet with the
     * returned message and link.
     */
    private class ShareLinkTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String data = "";
            String urlCartLoad = apiBaseUrl + "createTinyurl";
            // The fixed "1" is passed as the last argument of fetchDealOfType.
            String didPurchase = "1";
            ApiClient dealInteraction = new ApiClient(getApplicationContext());

            data = dealInteraction.fetchDealOfType(urlCartLoad, userId, token, params[0], didPurchase);

            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);


            try {
                if (result == null || result.isEmpty()) {
                    Toast.makeText(getApplicationContext(), R.string.error_message,
                            Toast.LENGTH_SHORT).show();
                } else {

                    // The message and the link are joined on two lines, for example "Great deal"
                    // and a link become "Great deal" followed by a newline and the link.
                    JSONObject jsonResponse = new JSONObject(result);
                    String msg = jsonResponse.getString("msg");
                    String tinyUrl = jsonResponse.getString("tinyurl");

                    String productInfo = msg + "\n" + tinyUrl;

                    if (!productInfo.equals("")) {
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, productInfo);
                        // createChooser makes the app picker appear on every share rather than
                        // going straight to a default app.
                        startActivity(Intent.createChooser(sharingIntent, "Share with"));
                    }
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                AnalyticsApplication.getInstance().trackException(e);
            }

        }
    }

    /**
     * Adds a deal to the quick-buy cart and, depending on the returned status, opens that cart,
     * sends the user home or shows the server's message.
     */
    private class QuickBuyTask extends AsyncTask<String, Void, String> {
        String dealId;
        String minQty;

        /**
         * Quantity sent with every quick-buy request; it is fixed at one unit.
         */
        String quantity = "1";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Uses the same progress bar as the page load; it stays visible until the response is
            // handled.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            String data = "";
            dealId = params[0];
            minQty = params[1];
            String urlQuickBuyAdd = apiBaseUrl + "addToQCart";
            ApiClient quickInteraction = new ApiClient(
                    getApplicationContext());
            data = quickInteraction.updateCartQuantity(urlQuickBuyAdd, userId, token, dealId, quantity);
            return data;

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            try {

                if (result == null || result.isEmpty()) {
                    Toast.makeText(getApplicationContext(), R.string.error_message,
                            Toast.LENGTH_SHORT).show();
                } else {
                    JSONObject jsonResponse = new JSONObject(result);
                    String status = jsonResponse.getString("status");
                    String message = jsonResponse.getString("message");
                    // "success" is compared case-sensitively and opens the quick-buy cart;
                    // "invalid" in any case shows the message, clears the stack back to home and
                    // finishes this screen; any other status only shows the message.
                    if (status.equals("success")) {
                        Intent intent = new Intent(ProductDealListActivity.this, QuickBuyCartActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.activity_animation_right_from_bellow, R.anim.entry);
                    } else if (status.equalsIgnoreCase("invalid")) {
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(getApplicationContext(), HomePageAfterLogin.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
                    } else {
                        Toast.makeText(ProductDealListActivity.this, "" + message, Toast.LENGTH_SHORT).show();

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches at most one flash ad for this screen and passes its fields to showFlashAdDialog. The
     * string fields are read from resources when the task object is created, on the thread that
     * creates it.
     */
    private class FlashAdFetchTask extends AsyncTask<String, Void, String> {
        String flashAdTitle = getResources().getString(R.string.flash_ad_title);
        String flashAdErrorMessage = getResources().getString(R.string.error_no_flash_ad);
        /**
         * Ad type "1" is sent with every flash-ad request.
         */
        String adType = "1";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            String data = "";
            String url = apiBaseUrl + "getFlashAd";
            ApiClient logDetails = new ApiClient(
                    getApplicationContext());

            // The screen identifier is "com.tortenia.user." joined with the simple class name
            // passed to execute.
            data = logDetails.logActivity(url, userId, token, adType,
                    "com.tortenia.user." + params[0]);
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                // A null or empty response shows the generic error toast and no dialog.
                if (result == null || result.isEmpty()) {

                    Toast.makeText(getApplicationContext(),
                            R.string.error_message, Toast.LENGTH_SHORT)
                            .show();

                } else {

                    JSONObject dataJsonObject = new JSONObject(result);
                    JSONArray dataJsonArray = dataJsonObject
                            .getJSONArray("imgs");
                    // Only the first entry of "imgs" is used; an empty array shows nothing.
                    if (dataJsonArray.length() != 0) {

                        JSONObject dataJObj = dataJsonArray.getJSONObject(0);

                        String flashAdImage = dataJObj.getString("img");
                        String value = dataJObj.getString("sno");
                        String id = dataJObj.getString("id");
                        String ad_id = dataJObj.getString("ad_id");
                        String discountAmount = dataJObj.getString("dis_val");
                        String discountOperator = dataJObj.getString("dis_opr");
                        String discountType = dataJObj.getString("dis_type");
                        String type = dataJObj.getString("type");
                        String typeIds = dataJObj.getString("tid");
                        String decideWhatToShow = dataJObj.getString("dtype");
                        String brandName = dataJObj.getString("title");
                        String brandId = dataJObj.getString("ownerid");
                        String dealId = dataJObj.getString("deal_id");
                        String flashAdTypeId = dataJObj.getString("deal_ids");
                        String appUpdate = dataJObj.getString("app_updateflag");
                        String productPid = dataJObj.getString("pid");
                        String pause = dataJObj.getString("delay_time");
                        // delay_time must parse as a long; a NumberFormatException here is caught
                        // by the general handler below, reported, and no dialog appears.
                        long delayTime = Long.parseLong(pause);
                        String dealOfferType = dataJObj.getString("deal_offer_type");
                        String adLink = dataJObj.getString("link");

                        String adCount = dataJsonObject.getString("count");
                        String available = dataJsonObject.getString("show");
                        // Arguments are matched by position: "id" fills the dealId parameter,
                        // "deal_id" fills productId and "pid" fills pid, so this order must stay
                        // in step with the signature.
                        showFlashAdDialog(R.style.CustomDialogAnimation, flashAdImage, ad_id, adLink, type, id, brandName, brandId, dealId, productPid
                                , dealOfferType, typeIds, discountAmount, discountOperator, discountType, decideWhatToShow, flashAdTypeId, appUpdate);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                Log.e("Json Response Error", e.toString());
                AnalyticsApplication.getInstance().trackException(e);
            }
        }
    }

    /**
     * Builds a title-less dialog with the ad image and a close button, wires the tap and close
     * actions, and shows it only when the activity's state allows. appUpdate "1" marks a
     * forced-update ad that cannot be dismissed.
     */
    private void showFlashAdDialog(int dialogName, String flashAdImage, final String adID, final String adLink, final String type, final String dealId, final String brandName, final String brandId, final String productId
            , final String pid, final String offerType, final String typeID, final String discountAmount, final String discountOperator, final String discountType, final String dToShow, final String flashAdTypeId, final String appUpdate) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.activity_homepage_cover_ad);
        WindowManager.LayoutParams windowAttributes = dialog.getWindow().getAttributes();
        // dialogName is a style resource used as the window's enter and exit animation.
        windowAttributes.windowAnimations = dialogName;
        final ImageView dialogImageView = dialog.findViewById(R.id.delas_image);
        final ImageView closeAd = dialog.findViewById(R.id.closeAd);
        // A transparent window background leaves only the ad layout visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        if (!flashAdImage.equals("")) {
            // Uses a different base-URL resource from the one used for list images; an empty image
            // path leaves the image view unset.
            Picasso.get().load(getResources().getString(R.string.image_base_url_) + flashAdImage).into(dialogImageView);
        }

        // A forced app update keeps the ad from being dismissed
        if (appUpdate.equalsIgnoreCase("1")) {
            // For a forced update, back presses and outside taps cannot cancel the dialog and the
            // close button is disabled.
            dialog.setCancelable(false);
            closeAd.setEnabled(false);
        }

        dialogImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlashAdHandler dialogAction = new FlashAdHandler();
                // FlashAdHandler decides where the tap leads; a result of 1 closes a normal ad,
                // while a forced-update ad stays open.
                int success = dialogAction.handleFlashAd(ProductDealListActivity.this, adID, adLink, type, dealId, brandName, brandId, productId, pid, offerType, typeID, discountAmount, discountOperator, discountType, dToShow, flashAdTypeId);
                if (success == 1) {
                    if (!appUpdate.equalsIgnoreCase("1")) {
                        dialog.cancel();
                    }
                }
            }
        });

        closeAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed first, then the close is reported to the server with the
                // ad id; the reply is not used.
                dialog.dismiss();

                new CloseFlashAdTask().execute(adID);
            }
        });
        // The dialog is shown only while the activity is not finishing and pausedFlag is 0; a
        // forced-update ad is shown even while it is 1. Otherwise a normal ad is dismissed without
        // showing, and a forced-update ad is left as is.
        if (!isFinishing()) {
            if (pausedFlag == 0 || appUpdate.equalsIgnoreCase("1")) {
                dialog.show();
            } else {
                if (!appUpdate.equalsIgnoreCase("1")) {
                    dialog.dismiss();
                }
            }
        } else {
            if (!appUpdate.equalsIgnoreCase("1")) {
                dialog.dismiss();
            }
        }
        // Makes the dialog window full width with its height fitted to the content; this runs
        // whether or not the dialog was shown.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    }

    /**
     * Reports to the server that the user closed the flash ad given by its id; onPostExecute does
     * nothing with the reply.
     */
    class CloseFlashAdTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String data = "";
            String url = apiBaseUrl + "close_FAd";
            String didPurchase = "1";
            ApiClient interact = new ApiClient(
                    getApplicationContext());
            // The fixed "1" is passed as the last argument of fetchAd.
            data = interact.fetchAd(url, userId, token, params[0], didPurchase);
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Read by showFlashAdDialog, so a flash ad whose response arrives after this point and
        // before onResume is not shown, unless it is a forced-update ad.
        pausedFlag = 1;
    }

    @Override
    public void onResume() {
        // Clearing the flag lets flash ads that arrive from now on be shown again.
        super.onResume();
        pausedFlag = 0;
        // The session is read again so that a cart count or token changed on another screen, such
        // as the cart, is used when this screen returns.
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        userId = user.get("userid");
        token = user.get("token");
        cartCount = user.get("cart");
        updateCartBadge(cartCount);
    }

    /**
     * Stores the count in the shared static field, then asks for the menu to be rebuilt;
     * onCreateOptionsMenu reads cartCount to show or hide the badge.
     */
    private void updateCartBadge(String count) {
        cartCount = count;
        // Refresh the options menu to update the badge
        invalidateOptionsMenu();
    }

}
