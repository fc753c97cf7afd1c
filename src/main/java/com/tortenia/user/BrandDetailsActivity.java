/*
 * Shows one brand, picked by the "pid" intent extra, with its banner, logo, counts, likers,
 * categories and a paged two-column product grid. onCreate reads the session user id and token and
 * the resource base URLs, binds the views and listeners, then starts BrandDetailsTask and
 * FlashAdTask. BrandDetailsTask loads page 1 and fills everything. Scrolling to the end of the
 * grid runs LoadMoreTask, which advances the shared page field and appends to the shared
 * productList. A like or unlike runs LikeBrandTask, and on success RenewBrandTask rebuilds the
 * likers strip. FlashAdTask hands one ad to showFlashAdDialog, which checks the paused flag that
 * onPause and onResume keep.
 */
package com.tortenia.user;

import app.bookings.FlashAdHandler;

import api.ApiClient;
import api.DeviceUtils;
import api.NetworkUtils;
import api.SessionManager;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fonts.FontApplier;

import com.tortenia.user.supportedservices.AnalyticsApplication;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.like.LikeButton;
import com.like.OnLikeListener;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * BrandDetailsActivity displays detailed information about a specific brand,
 * including products, categories, like status, and like count.
 * It also supports pagination, flash ads, and sharing.
 */
public class BrandDetailsActivity extends AppCompatActivity {
    /**
     * likesText holds the count on the like row and is set by BrandDetailsTask and LikeBrandTask.
     * brandLikesText heads the strip of liker pictures and is set by BrandDetailsTask and
     * RenewBrandTask.
     */
    TextView shopButton, likesText, brandNameText, viewsText, descriptionText, productCountText, brandLikesText;

    /**
     * Loaded once in onCreate and reused for the collapsed toolbar title and for the text in the
     * rows the adapters bind. Those rows are inflated after the font applier has run, so they need
     * it set one by one.
     */
    Typeface typeface;
    ImageView logoImage, bannerImage, shareButton;
    /**
     * headerContainer starts INVISIBLE and likeUsersContainer and categoryContainer start in
     * whatever state the layout gives. BrandDetailsTask switches them on or off from the response.
     */
    LinearLayout likeContainer, descriptionContainer, headerContainer, categoryContainer, likeUsersContainer, viewsContainer;

    /**
     * brandName starts as "" because the app bar offset listener calls toUpperCase on it, and that
     * listener can run before BrandDetailsTask has filled it in.
     * shareMessage starts as "" too, so share does nothing until the details have arrived.
     */
    String baseUrl, userId, token, brandId, labelText, logoBaseUrl, brandBgBaseUrl, iconBaseUrl, productImageBaseUrl, logo, description, viewsCount, dealCount,
            likesCount, brandName = "", brandType, dealType, shareMessage = "", brandLocation, followCount, likeStatus, brandBg, loadMore;

    /**
     * A new adapter is built each time the likers list is loaded, by BrandDetailsTask and again by
     * RenewBrandTask after a like.
     */
    LikeUsersAdapter likeUsersAdapter;
    RecyclerView likeUsersRecycler, productRecycler, categoryRecycler;
    /**
     * Raw lists of HashMap<String, String> rows. productList and likeUsers are new lists from
     * BrandDetailsTask; LoadMoreTask appends to productList and RenewBrandTask clears and refills
     * likeUsers. categoryList is made once in onCreate and only appended to.
     */
    ArrayList likeUsers, productList, categoryList;
    CategoryAdapter categoryAdapter;
    /**
     * Kept as a field so the grid's scroll listener can ask it for the item count and the last
     * visible position.
     */
    GridLayoutManager gridLayoutManager;
    /**
     * likeRemainingCount keeps the server's count of likers not listed. LikeUsersAdapter shows it
     * as "+N" in the placeholder slot.
     */
    String productCount, deviceId, likeRemainingCount;

    /**
     * Page sent to get_brand_details. BrandDetailsTask sets it to 1 and LoadMoreTask adds 1 before
     * each fetch, so the first load-more asks for page 2.
     */
    private int page = 1;

    /**
     * Taken from the application in onCreate. The click and like listeners use it to send event
     * hits.
     */
    private Tracker analyticsTracker;
    MenuItem likeMenuItem;
    /**
     * Holds 0 or 1 and is read only by showFlashAdDialog. It starts at 0, so an ad that comes back
     * before any onPause can be shown.
     */
    int paused = 0;
    SessionManager sessionManager;
    ProgressBar progressBar;
    LikeButton likeButton;
    ProductAdapter productAdapter;
    AnalyticsApplication application;
    AppBarLayout appBarLayout;

    /**
     * The base call already finishes the activity. The explicit finish is followed by
     * overridePendingTransition, which has to come right after the finish so the right-slide
     * animation is used for this exit.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    /**
     * The order matters: setContentView must come before any findViewById or font pass, the
     * session values must be read before the tasks start because the tasks send them, and the
     * tasks start last because their onPostExecute touches the views bound here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brand_details);

        typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Regular.ttf");

        // Walks the current content view tree only. Rows the adapters inflate later miss this
        // pass, which is why each bindItem sets the typeface itself.
        FontApplier fontApplier = new FontApplier(getAssets(), "fonts/Roboto_Regular.ttf");
        fontApplier.applyFont((ViewGroup) findViewById(android.R.id.content));

        // The device id is read here and kept in a field.
        deviceId = DeviceUtils.getDeviceId(BrandDetailsActivity.this);
        baseUrl = getResources().getString(R.string.base_url_OWN);
        // labelText and productImageBaseUrl come from the same string resource. ProductAdapter
        // puts productImageBaseUrl in front of each product image name.
        labelText = getResources().getString(R.string.supported_products);
        logoBaseUrl = getResources().getString(R.string.brand_logo);
        productImageBaseUrl = getResources().getString(R.string.supported_products);
        iconBaseUrl = getResources().getString(R.string.icon);
        // brandBgBaseUrl goes in front of brand_bg for the banner and logoBaseUrl in front of
        // logo. Both joins happen in BrandDetailsTask.
        brandBgBaseUrl = getResources().getString(R.string.brandstore_logo);

        application = (AnalyticsApplication) getApplication();
        analyticsTracker = application.getDefaultTracker();

        sessionManager = new SessionManager(getApplicationContext());
        // Plain map lookups: a missing "token" or "userid" key gives null. That null is then
        // passed to every ApiClient call made by this screen.
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");

        // Initializing Toolbar and setting it as the actionbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        //Setting Toolbar as Actionbar
        setSupportActionBar(toolbar);

        // getSupportActionBar is non-null here only because setSupportActionBar has just installed
        // the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(getResources().getDimension(R.dimen.actionbar_elevation));
        // setting drawable as the up indicator
        final Drawable upArrow = getResources().getDrawable(R.drawable.baseline_arrow_back_24);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        // The toolbar title is driven by the offset listener below and not set straight from the
        // brand name.
        final CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsingToolbar);

        appBarLayout = (AppBarLayout) findViewById(R.id.AppBarLayout);

        // A single space keeps the expanded header free of a visible title. The offset listener
        // puts in the upper-cased brand name only while the bar is fully collapsed.
        collapsingToolbarLayout.setTitle(" ");

        // The listener keeps its own state. scrollRange is read on the first callback, and isShow
        // records whether the collapsed title is up, so each change of state is applied once and
        // not on every scroll pixel.
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            boolean isShow = false;
            int scrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout1, int verticalOffset) {
                // The total scroll range is only known once the bar has been laid out, so it is
                // read on the first offset callback. That first call also makes the action bar
                // transparent over the banner.
                if (scrollRange == -1) {
                    scrollRange = appBarLayout1.getTotalScrollRange();
                    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
                }
                // verticalOffset runs from 0 when expanded down to minus the scroll range when
                // collapsed. For example, with a range of 400 an offset of -400 sums to 0, so the
                // title and the accent background are applied. At -399 nothing changes yet.
                if (scrollRange + verticalOffset == 0) {
                    // brandName is "" until BrandDetailsTask fills it, so collapsing early shows
                    // an empty title.
                    collapsingToolbarLayout.setTitle(brandName.toUpperCase());

                    collapsingToolbarLayout.setCollapsedTitleTextAppearance(R.style.collapsingToolbarStyle);
                    collapsingToolbarLayout.setCollapsedTitleTypeface(typeface);
                    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.coloraccent)));
                    isShow = true;
                } else if (isShow) {
                    collapsingToolbarLayout.setTitle(" ");
                    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
                    isShow = false;
                }
            }
        });

        // The brand's id comes in the "pid" extra and is null if the caller did not set it. Every
        // request on this screen sends it.
        brandId = getIntent().getStringExtra("pid");

        shopButton = (TextView) findViewById(R.id.shop);
        likeButton = (LikeButton) findViewById(R.id.c_like);
        likeContainer = findViewById(R.id.like_container);
        descriptionContainer = findViewById(R.id.description_container);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        likesText = (TextView) findViewById(R.id.likes);
        brandNameText = (TextView) findViewById(R.id.brand_name);
        viewsText = (TextView) findViewById(R.id.views);
        descriptionText = (TextView) findViewById(R.id.description);
        productCountText = (TextView) findViewById(R.id.product_count);
        logoImage = (ImageView) findViewById(R.id.logo);
        bannerImage = (ImageView) findViewById(R.id.image_view);
        shareButton = (ImageView) findViewById(R.id.share);
        categoryRecycler = (RecyclerView) findViewById(R.id.category_recycler);

        categoryContainer = (LinearLayout) findViewById(R.id.category_container);
        headerContainer = (LinearLayout) findViewById(R.id.header);
        // Kept INVISIBLE, which holds its space, until BrandDetailsTask's onPostExecute makes it
        // visible.
        headerContainer.setVisibility(View.INVISIBLE);
        likeUsersContainer = (LinearLayout) findViewById(R.id.like_users_container);
        viewsContainer = (LinearLayout) findViewById(R.id.views_container);
        likeUsersRecycler = (RecyclerView) findViewById(R.id.like_user_recycler);
        brandLikesText = (TextView) findViewById(R.id.brand_likes_header);

        // This list is made once here, not in the tasks, so each category load appends to it.
        categoryList = new ArrayList();

        // Tapping anywhere on the like row forwards the click to the LikeButton, so the row and
        // the button share one path into liked and unLiked below.
        likeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                likeButton.performClick();
            }
        });

        // Opens the shop list with the brand id, type, deal type and name. brandType and dealType
        // stay null until BrandDetailsTask has parsed the details, so a tap before that sends
        // nulls.
        shopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                analyticsTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Brand details")
                        .setAction("Click on shop brand")
                        .build());

                Intent shopIntent = new Intent(BrandDetailsActivity.this, ProductBrandListActivity.class);
                shopIntent.putExtra("tid", brandId);
                shopIntent.putExtra("type", brandType);
                shopIntent.putExtra("dtype", dealType);
                shopIntent.putExtra("title", brandName);
                startActivity(shopIntent);
                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
            }
        });

        // liked sends "1" and unLiked sends "0" as the status to like_brand. The server's new
        // count comes back in LikeBrandTask.
        likeButton.setOnLikeListener(new OnLikeListener() {
            @Override
            public void liked(LikeButton likeButton) {
                analyticsTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Brand details like & unlike")
                        .setAction("Click on like")
                        .build());

                LikeBrandTask likeBrandTask = new LikeBrandTask();
                likeBrandTask.execute("1");

            }

            @Override
            public void unLiked(LikeButton likeButton) {
                analyticsTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Brand details like & unlike")
                        .setAction("Click on unlike")
                        .build());

                LikeBrandTask likeBrandTask = new LikeBrandTask();
                likeBrandTask.execute("0");

            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                analyticsTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Brand details")
                        .setAction("Click on share brand")
                        .build());

                // shareMessage is set from share_msg in BrandDetailsTask. Until then the tap only
                // logs the analytics event.
                if (!shareMessage.equals("")) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                    startActivity(Intent.createChooser(sendIntent, "Share with"));
                }
            }
        });

        // Both tasks use AsyncTask.execute, which runs tasks one after another on a single
        // background thread. So the flash ad request waits until the brand details request has
        // returned.
        BrandDetailsTask mytask = new BrandDetailsTask();
        mytask.execute();

        FlashAdTask flashAdTask = new FlashAdTask();
        // Passes the simple class name; FlashAdTask builds the full name from it.
        flashAdTask.execute(getClass().getSimpleName());
    }

    /**
     * Inflates the menu and gives like_menu_item a custom action view. A tap on that view goes to
     * the home screen, not to any like action.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        likeMenuItem = menu.findItem(R.id.like_menu_item);
        MenuItemCompat.setActionView(likeMenuItem, R.layout.action_view_order);

        LinearLayout likeLinearLayout = (LinearLayout) MenuItemCompat.getActionView(likeMenuItem);

        likeLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), HomePageAfterLogin.class);
                // With CLEAR_TOP, if HomePageAfterLogin is already in the back stack, the
                // activities above it, this one included, are removed and it comes to the front.
                // The finish call covers the case where it was not there.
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

        // android.R.id.home is the toolbar's up arrow. It closes the screen with the same
        // right-slide animation as the back key.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While set, this keeps a flash ad that arrives from being shown, unless it is an app
        // update notice. onResume sets it back to 0.
        paused = 1;
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = 0;
    }

    /**
     * AsyncTask to report to the server that the flash ad was closed.
     */
    class CloseAdTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            // Tells close_FAd that the ad with the given id was closed, with a fixed "1" as the
            // last argument. onPostExecute ignores the response, so nothing on screen depends on
            // it.
            String url = baseUrl + "close_FAd";
            ApiClient apiClient = new ApiClient(getApplicationContext());
            return apiClient.fetchAd(url, userId, token, strings[0], "1");
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
        }
    }

    /**
     * AsyncTask to fetch details of a specific brand, including products and social info.
     */
    private class BrandDetailsTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            // Resets the shared page so this request is always page 1, whatever LoadMoreTask has
            // done to the field.
            page = 1;
        }

        @Override
        protected String doInBackground(String... params) {
            String result = "";
            String url = baseUrl + "get_brand_details";
            ApiClient apiClient = new ApiClient(getApplicationContext());
            // Uses the same endpoint as LoadMoreTask and differs only in the page. A null or empty
            // result is handled in onPostExecute with a toast.
            result = apiClient.fetchBrandProducts(url, userId, token, brandId, page);
            return result;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);

            // The header, logo, shop button and like row become visible before any parsing. They
            // stay visible even when the response is empty or fails to parse.
            progressBar.setVisibility(View.GONE);
            logoImage.setVisibility(View.VISIBLE);
            headerContainer.setVisibility(View.VISIBLE);
            shopButton.setVisibility(View.VISIBLE);
            likeContainer.setVisibility(View.VISIBLE);
            // productList and likeUsers are replaced here. LoadMoreTask and RenewBrandTask later
            // work on these same list objects, so they rely on this having run first.
            productList = new ArrayList();

            likeUsers = new ArrayList();

            try {
                if (response != null && !response.isEmpty()) {
                    JSONObject jsonObject = new JSONObject(response);

                    // load_more and product_count are read before the status check, so even a
                    // non-success response must carry them. A missing key throws JSONException,
                    // which is only printed, and the rest of the screen stays unfilled.
                    String status = jsonObject.getString("status");
                    loadMore = jsonObject.getString("load_more");
                    productCount = jsonObject.getString("product_count");

                    productCountText.setText(getString(R.string.total_products) + " : " + productCount);

                    if (status.equals("success")) {
                        JSONArray likeUsersArray = jsonObject.getJSONArray("brand_like_users");
                        String brandLikeCount = jsonObject.getString("brand_like_count");
                        likeRemainingCount = jsonObject.getString("brand_like_rem_count");
                        // An empty likers array hides the whole strip. Otherwise one row map is
                        // built per liker, holding only id and pro_pic.
                        if (likeUsersArray.length() != 0) {
                            likeUsersContainer.setVisibility(View.VISIBLE);

                            for (int i = 0; i < likeUsersArray.length(); i++) {
                                JSONObject likeUsersObject = likeUsersArray.getJSONObject(i);
                                String id = likeUsersObject.getString("id");
                                String pro_pic = likeUsersObject.getString("pro_pic");

                                HashMap<String, String> map = new HashMap<>();

                                map.put("id", id);
                                map.put("pro_pic", pro_pic);

                                likeUsers.add(map);
                            }

                            // A remaining count of "0" means every liker is listed. Otherwise a
                            // placeholder row with empty id and pro_pic is added. LikeUsersAdapter
                            // draws "+N" at index 7 when the list holds exactly 8 rows. For
                            // example, 7 likers plus the placeholder gives 8 rows, and slot 7
                            // shows "+" and the remaining count.
                            if (likeRemainingCount.equals("0")) {
                                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(BrandDetailsActivity.this, LinearLayoutManager.HORIZONTAL, false);
                                likeUsersAdapter = new LikeUsersAdapter(likeUsers);
                                likeUsersRecycler.setLayoutManager(linearLayoutManager);
                                likeUsersRecycler.setAdapter(likeUsersAdapter);
                            } else {
                                HashMap<String, String> morePlaceholderMap = new HashMap<>();

                                morePlaceholderMap.put("id", "");
                                morePlaceholderMap.put("pro_pic", "");

                                likeUsers.add(morePlaceholderMap);
                                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(BrandDetailsActivity.this, LinearLayoutManager.HORIZONTAL, false);
                                likeUsersAdapter = new LikeUsersAdapter(likeUsers);

                                likeUsersRecycler.setLayoutManager(linearLayoutManager);
                                likeUsersRecycler.setAdapter(likeUsersAdapter);
                            }
                        } else {
                            likeUsersContainer.setVisibility(View.GONE);
                        }

                        // Picks the singular or plural string by the exact text "1". "0" and every
                        // other value take the plural form.
                        if (brandLikeCount.equals("1")) {
                            brandLikesText.setText(getString(R.string.say) + " " + brandLikeCount + " " + getString(R.string.likes_this_brand));
                        } else {
                            brandLikesText.setText(getString(R.string.say) + " " + brandLikeCount + " " + getString(R.string.like_this_brand));
                        }

                        // Categories are appended to categoryList, which onCreate made once. An
                        // empty array hides the category strip and leaves the list as it was.
                        JSONArray catArray = jsonObject.getJSONArray("cat");
                        if (catArray.length() != 0) {
                            categoryContainer.setVisibility(View.VISIBLE);

                            for (int i = 0; i < catArray.length(); i++) {
                                JSONObject catObject = catArray.getJSONObject(i);

                                String id = catObject.getString("id");
                                String name = catObject.getString("name");
                                String count = catObject.getString("count");
                                String logo = catObject.getString("logo");

                                HashMap<String, String> map = new HashMap<>();

                                map.put("id", id);
                                map.put("name", name);
                                map.put("count", count);
                                map.put("logo", logo);

                                categoryList.add(map);
                            }

                            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(BrandDetailsActivity.this, LinearLayoutManager.HORIZONTAL, false);
                            categoryAdapter = new CategoryAdapter(getApplicationContext(), categoryList);
                            categoryRecycler.setLayoutManager(linearLayoutManager);
                            categoryRecycler.setAdapter(categoryAdapter);
                        } else {
                            categoryContainer.setVisibility(View.GONE);
                        }

                        // Each element overwrites the same fields, so with several elements the
                        // last one wins. With an empty array the fields keep their earlier values,
                        // which are null on the first load.
                        JSONArray detailsArray = jsonObject.getJSONArray("brand_details");

                        for (int i = 0; i < detailsArray.length(); i++) {
                            JSONObject detailsObject = detailsArray.getJSONObject(i);

                            brandName = detailsObject.getString("brand_name");
                            brandType = detailsObject.getString("type");
                            dealType = detailsObject.getString("dtype");
                            shareMessage = detailsObject.getString("share_msg");
                            brandLocation = detailsObject.getString("brand_location");
                            logo = detailsObject.getString("logo");
                            description = detailsObject.getString("description");
                            viewsCount = detailsObject.getString("views_count");
                            followCount = detailsObject.getString("follow_count");
                            likesCount = detailsObject.getString("likes_count");
                            dealCount = detailsObject.getString("deal_count");
                            likeStatus = detailsObject.getString("like_status");
                            brandBg = detailsObject.getString("brand_bg");

                        }

                        // fit() makes Picasso wait until the banner view has a measured size, then
                        // scales the image to that size. centerCrop fills it without distortion.
                        Picasso.get()
                                .load(brandBgBaseUrl + brandBg)
                                .fit()
                                .centerCrop()
                                .into(bannerImage);

                        // JSONObject.getString turns a JSON null into the text "null", so both ""
                        // and "null" count as no description and the block is hidden.
                        if (description.equals("") || description.equals("null")) {
                            descriptionContainer.setVisibility(View.GONE);
                        } else {
                            descriptionContainer.setVisibility(View.VISIBLE);
                            descriptionText.setText(description);
                            descriptionText.setTypeface(typeface);
                        }

                        brandNameText.setText(brandName);

                        // A view count of "0" hides the views row with INVISIBLE, so it keeps its
                        // place in the header layout.
                        if (!viewsCount.equals("0")) {
                            viewsText.setText(viewsCount);
                            viewsContainer.setVisibility(View.VISIBLE);
                        } else {
                            viewsContainer.setVisibility(View.INVISIBLE);
                        }

                        // Only "0" counts as not liked; any other value, including "", marks the
                        // button liked.
                        if (likeStatus.equals("0"))
                            likeButton.setLiked(false);
                        else
                            likeButton.setLiked(true);

                        // Only the exact text "1" takes the singular word. "0" and larger counts
                        // use the plural, for example "0 likes" and "5 likes".
                        if (!likesCount.equals("") && likesCount.equals("1"))
                            likesText.setText(likesCount + " " + getString(R.string.like));
                        else
                            likesText.setText(likesCount + " " + getString(R.string.likes));

                        // The logo loads only when a real name came back. Otherwise logoImage
                        // keeps whatever the layout gave it.
                        if (!logo.equals("") && !logo.equals("null")) {
                            Picasso.get()
                                    .load(logoBaseUrl + logo)
                                    .into(logoImage);
                        }

                        // Each product becomes a flat map of strings under the same keys that
                        // LoadMoreTask writes and ProductAdapter reads. Any missing key throws and
                        // stops the load.
                        JSONArray jsonArray = jsonObject.getJSONArray("products");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jo = jsonArray.getJSONObject(i);

                            String pid = jo.getString("pid");
                            String distance = jo.getString("distance");
                            String promo_flag = jo.getString("promo_flag");
                            String promo_ribbion = jo.getString("promo_ribbion");
                            String coupon_avail_flag = jo.getString("coupon_avail_flag");
                            String store = jo.getString("store");
                            String storeId = jo.getString("store_id");
                            // These locals hide the brandName and brandLocation fields, so product
                            // values never replace the header name used by the toolbar and the
                            // shop intent.
                            String brandName = jo.getString("brand_name");
                            String brandLocation = jo.getString("brand_location");
                            String sellerLocation = jo.getString("seller_location");
                            String title = jo.getString("title");
                            String mrp = jo.getString("mrp");
                            String pricediff = jo.getString("pricediff");
                            String quantity = jo.getString("quantity");
                            String image = jo.getString("image");
                            String deal_price = jo.getString("deal_price");
                            String deal_id = jo.getString("deal_id");
                            String dealcount = jo.getString("dealcount");
                            String count = jo.getString("count");
                            String min_qty = jo.getString("min_qty");

                            HashMap<String, String> map = new HashMap<>();

                            map.put("pid", pid);
                            map.put("distance", distance);
                            map.put("promo_flag", promo_flag);
                            map.put("promo_ribbion", promo_ribbion);
                            map.put("coupon_avail_flag", coupon_avail_flag);
                            map.put("store_id", storeId);
                            map.put("store", store);
                            map.put("brand_name", brandName);
                            map.put("brand_location", brandLocation);
                            map.put("seller_location", sellerLocation);
                            map.put("title", title);
                            map.put("mrp", mrp);
                            map.put("pricediff", pricediff);
                            map.put("quantity", quantity);
                            map.put("image", image);
                            map.put("deal_price", deal_price);
                            map.put("deal_id", deal_id);
                            map.put("dealcount", dealcount);
                            map.put("count", count);
                            map.put("min_qty", min_qty);

                            productList.add(map);
                        }

                        productRecycler = (RecyclerView) findViewById(R.id.product_list_recycler);

                        // Two columns, with 10 dp gaps on the outer edges as well, turned into
                        // pixels by dpToPx.
                        gridLayoutManager = new GridLayoutManager(BrandDetailsActivity.this, 2);
                        productRecycler.addItemDecoration(new GridSpacingDecoration(2, dpToPx(10), true));
                        productRecycler.setItemAnimator(new DefaultItemAnimator());
                        productRecycler.setLayoutManager(gridLayoutManager);
                        productAdapter = new ProductAdapter(productList);
                        productRecycler.setAdapter(productAdapter);

                        // When scrolling stops with the last item in view, a LoadMoreTask starts
                        // unless loadMore is "0". For example, with 20 items a last visible
                        // position of 19 meets 19 >= 19. loadMore is read at that moment, and each
                        // LoadMoreTask updates it.
                        productRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                            @Override
                            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                                super.onScrollStateChanged(recyclerView, newState);

                                int totalItemCount = gridLayoutManager.getItemCount();

                                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                    if (gridLayoutManager.findLastVisibleItemPosition() >= totalItemCount - 1) {
                                        if (!loadMore.equals("0")) {
                                            LoadMoreTask loadMoreTask = new LoadMoreTask();
                                            loadMoreTask.execute();
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                                super.onScrolled(recyclerView, dx, dy);
                            }
                        });

                        Log.e("arraylist length>>>>", "" + productList.size());
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.internet_error, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {

                Log.e("Issue", "Brands product list" + e.toString());
                AnalyticsApplication.getInstance().trackException(e);
            }
        }
    }

    /**
     * AdapterView for the ProductRecyclerView.
     */
    public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ProductViewHolder> {

        /**
         * Holds the same list object it was built with, so rows appended to productList are seen
         * once the adapter is told to rebind.
         */
        ArrayList<HashMap<String, String>> items;

        public ProductAdapter(ArrayList items) {

            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Each position gets its own view type, so RecyclerView only reuses a holder for the
         * position it was first made for.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }

        public void onBindViewHolder(ProductViewHolder viewHolder, final int position) {
            bindItem(viewHolder, position);
        }

        /**
         * Every view type inflates the same products_item layout; viewType only keeps the holders
         * apart.
         */
        public ProductViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.products_item, viewGroup, false);
            return new ProductViewHolder(view);
        }

        public void bindItem(ProductViewHolder viewHolder, final int position) {
            // The ribbon base URL is read on every bind and joined to promo_ribbion.
            String ribbonBaseUrl = getResources().getString(R.string.ribbons);

            // Only "1" shows the coupon badge; any other value hides it.
            if (items.get(position).get("coupon_avail_flag").equals("1")) {
                viewHolder.couponContainer.setVisibility(View.VISIBLE);
            } else {
                viewHolder.couponContainer.setVisibility(View.GONE);
            }


            // A ribbon shows only when promo_flag is "1" and a ribbon name is present. Both other
            // cases hide it.
            if (items.get(position).get("promo_flag").equals("1")) {

                if (!items.get(position).get("promo_ribbion").equals("")) {
                    viewHolder.ribbonImage.setVisibility(View.VISIBLE);
                    Picasso.get()
                            .load(ribbonBaseUrl + items.get(position).get("promo_ribbion"))
                            .into(viewHolder.ribbonImage);
                } else {
                    viewHolder.ribbonImage.setVisibility(View.GONE);
                }
            } else {
                viewHolder.ribbonImage.setVisibility(View.GONE);
            }

            // An empty or "null" image name skips the load, so the image view keeps what the
            // layout gives it.
            if (!items.get(position).get("image").equals("") && !items.get(position).get("image").equals("null")) {
                Picasso.get()
                        .load(productImageBaseUrl + items.get(position).get("image"))
                        .into(viewHolder.productImage);
            }
            viewHolder.titleView.setText(items.get(position).get("title"));
            viewHolder.titleView.setTypeface(typeface);
            viewHolder.mrpView.setTypeface(typeface);
            viewHolder.priceDiffView.setTypeface(typeface);
            viewHolder.dealPriceView.setTypeface(typeface);
            viewHolder.countView.setTypeface(typeface);

            // The saving and the struck-through MRP appear only when pricediff is neither "" nor
            // "0". For example, mrp "500" and pricediff "100" show the rupee sign with 500 struck
            // through and the you_got_this text with 100. Otherwise the saving keeps its space and
            // the MRP collapses.
            if (!items.get(position).get("pricediff").equals("") && !items.get(position).get("pricediff").equals("0") && !items.get(position).get("pricediff").equals(null)) {
                viewHolder.priceDiffView.setVisibility(View.VISIBLE);
                viewHolder.mrpView.setVisibility(View.VISIBLE);

                viewHolder.priceDiffView.setText(getString(R.string.you_got_this) + " " + getString(R.string.rupee) + items.get(position).get("pricediff"));
                viewHolder.mrpView.setText(getString(R.string.rupee) + items.get(position).get("mrp"));
                // The strike-through flag is ORed into the current paint flags, which keeps the
                // flags already set.
                viewHolder.mrpView.setPaintFlags(viewHolder.mrpView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                viewHolder.priceDiffView.setVisibility(View.INVISIBLE);
                viewHolder.mrpView.setVisibility(View.GONE);
            }


            viewHolder.dealPriceView.setText(getString(R.string.rupee) + items.get(position).get("deal_price"));

            // Count "0" hides the buys row but keeps its space, "1" uses the singular word, and
            // any other value uses the plural.
            if (items.get(position).get("count").equals("0"))
                viewHolder.countContainer.setVisibility(View.INVISIBLE);
            else if (items.get(position).get("count").equals("1")) {
                viewHolder.countContainer.setVisibility(View.VISIBLE);
                viewHolder.countView.setText(items.get(position).get("count") + " " + getString(R.string.buy));
            } else {
                viewHolder.countContainer.setVisibility(View.VISIBLE);
                viewHolder.countView.setText(items.get(position).get("count") + " " + getString(R.string.buys));
            }

            // When online, a product with dealcount "1" opens ProductDetailsActivity with pid and
            // deal_id. Any other value opens ProductListActivity with pid, store and store_id.
            // When offline only a toast is shown.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (NetworkUtils.isNetworkAvailable(BrandDetailsActivity.this)) {
                        if (items.get(position).get("dealcount").equals("1")) {

                            Intent intent = new Intent(getApplicationContext(), ProductDetailsActivity.class);
                            intent.putExtra("pid", items.get(position).get("pid"));
                            intent.putExtra("deal_id", items.get(position).get("deal_id"));
                            startActivity(intent);
                            overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                        } else {
                            Intent intent = new Intent(getApplicationContext(), ProductListActivity.class);
                            intent.putExtra("pid", items.get(position).get("pid"));
                            intent.putExtra("store", items.get(position).get("store"));
                            intent.putExtra("store_id", items.get(position).get("store_id"));
                            startActivity(intent);
                            overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.make_sure_online, Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Same routing as the row click, set on the image as well so a tap on the picture
            // takes the same path.
            viewHolder.productImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (NetworkUtils.isNetworkAvailable(BrandDetailsActivity.this)) {
                        if (items.get(position).get("dealcount").equals("1")) {
                            Intent intent = new Intent(getApplicationContext(), ProductDetailsActivity.class);
                            intent.putExtra("pid", items.get(position).get("pid"));
                            intent.putExtra("deal_id", items.get(position).get("deal_id"));
                            startActivity(intent);
                            overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                        } else {
                            Intent intent = new Intent(getApplicationContext(), ProductListActivity.class);
                            intent.putExtra("pid", items.get(position).get("pid"));
                            intent.putExtra("store", items.get(position).get("store"));
                            intent.putExtra("store_id", items.get(position).get("store_id"));
                            startActivity(intent);
                            overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.make_sure_online, Toast.LENGTH_SHORT).show();
                    }
                }
            });

        }

        public class ProductViewHolder extends RecyclerView.ViewHolder {
            ImageView productImage, ribbonImage;
            TextView mrpView, countView, priceDiffView, dealPriceView, titleView;
            LinearLayout countContainer, couponContainer;

            public ProductViewHolder(View view) {
                super(view);

                productImage = (ImageView) view.findViewById(R.id.product_image);
                ribbonImage = (ImageView) view.findViewById(R.id.ribbon);
                mrpView = (TextView) view.findViewById(R.id.mrp);
                countView = (TextView) view.findViewById(R.id.count);
                priceDiffView = (TextView) view.findViewById(R.id.price_diff);
                dealPriceView = (TextView) view.findViewById(R.id.deal_price);
                titleView = (TextView) view.findViewById(R.id.title);
                countContainer = (LinearLayout) view.findViewById(R.id.count_container);
                // itemView is the view passed to super, so this looks up the same tree as the
                // lines above.
                couponContainer = (LinearLayout) itemView.findViewById(R.id.coupon_container);
            }
        }
    }

    /**
     * Converts dp to pixels
     *
     * @param dp The density-independent pixels value.
     * @return The equivalent pixels value.
     */
    private int dpToPx(int dp) {
        // Converts with the screen density and rounds to the nearest pixel. For example, 10 dp at
        // density 2.0 gives 20 px, and at 1.5 gives 15 px.
        Resources r = getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    /**
     * RecyclerView item decoration - provides uniform grid spacing.
     */
    public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

        /**
         * Number of grid columns; it has to match the GridLayoutManager's span count for the
         * column maths to line up.
         */
        private int spanCount;
        /**
         * Gap in pixels, already converted from dp by the caller.
         */
        private int spacing;
        /**
         * When true the outer left, right and top edges get the full gap too; when false only the
         * gaps between items do.
         */
        private boolean includeEdge;

        /**
         * Constructor for GridSpacingDecoration.
         *
         * @param spanCount   Number of columns in the grid.
         * @param spacing     Spacing in pixels.
         * @param includeEdge Whether to include edge spacing.
         */
        public GridSpacingDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        /**
         * Works out each item's column from its adapter position, then splits the gap so
         * neighbouring items together make one full gap.
         */
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view); // item position
            int column = position % spanCount; // item column

            if (includeEdge) {
                // With 2 columns and a 20 px gap: column 0 gets left 20 and right 10, column 1
                // gets left 10 and right 20. Every inner gap is 10 + 10 = 20, the same as each
                // outer edge. Integer division can leave one side a pixel short, but the two
                // halves still sum to the full gap.
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                // Only the first row gets a top gap; every row gets a bottom gap, so rows sit one
                // gap apart.
                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                // Without edges, for 2 columns and 20 px: column 0 gets left 0 and right 10,
                // column 1 gets left 10 and right 0. Rows after the first get a top gap instead of
                // a bottom one.
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)

                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }

    /**
     * AsyncTask to load more products (pagination)
     */
    private class LoadMoreTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The page is advanced before the request, for example from 1 to 2. A failed or empty
            // response leaves it advanced, so the next attempt asks for the page after it.
            page = page + 1;
        }

        @Override
        protected String doInBackground(String... params) {
            String result = "";

            String url = baseUrl + "get_brand_details";
            ApiClient apiClient = new ApiClient(getApplicationContext());
            result = apiClient.fetchBrandProducts(url, userId, token, brandId, page);
            return result;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            try {

                if (response != null && !response.isEmpty()) {

                    JSONObject jsonObject = new JSONObject(response);

                    String status = jsonObject.getString("status");
                    // The new load_more value is what the grid's scroll listener checks next time,
                    // so "0" stops further loads.
                    loadMore = jsonObject.getString("load_more");

                    productCount = jsonObject.getString("product_count");

                    productCountText.setText(getString(R.string.total_products) + " : " + productCount);

                    if (status.equals("success")) {
                        // New rows are appended to the productList built by BrandDetailsTask, so
                        // the grid shows every page fetched so far in order.
                        JSONArray jsonArray = jsonObject.getJSONArray("products");

                        for (int i = 0; i < jsonArray.length(); i++) {

                            JSONObject jo = jsonArray.getJSONObject(i);

                            String pid = jo.getString("pid");
                            String distance = jo.getString("distance");
                            String promo_flag = jo.getString("promo_flag");
                            String promo_ribbion = jo.getString("promo_ribbion");
                            String coupon_avail_flag = jo.getString("coupon_avail_flag");
                            String store = jo.getString("store");
                            String storeId = jo.getString("store_id");
                            String brandName = jo.getString("brand_name");
                            String brandLocation = jo.getString("brand_location");
                            String sellerLocation = jo.getString("seller_location");
                            String title = jo.getString("title");
                            String mrp = jo.getString("mrp");
                            String pricediff = jo.getString("pricediff");
                            String quantity = jo.getString("quantity");
                            String image = jo.getString("image");
                            String deal_price = jo.getString("deal_price");
                            String deal_id = jo.getString("deal_id");
                            String dealcount = jo.getString("dealcount");
                            String count = jo.getString("count");
                            String min_qty = jo.getString("min_qty");

                            HashMap<String, String> map = new HashMap<>();

                            map.put("pid", pid);
                            map.put("distance", distance);
                            map.put("promo_flag", promo_flag);
                            map.put("promo_ribbion", promo_ribbion);
                            map.put("coupon_avail_flag", coupon_avail_flag);
                            map.put("store_id", storeId);
                            map.put("store", store);
                            map.put("brand_name", brandName);
                            map.put("brand_location", brandLocation);
                            map.put("seller_location", sellerLocation);
                            map.put("title", title);
                            map.put("mrp", mrp);
                            map.put("pricediff", pricediff);
                            map.put("quantity", quantity);
                            map.put("image", image);
                            map.put("deal_price", deal_price);
                            map.put("deal_id", deal_id);
                            map.put("dealcount", dealcount);
                            map.put("count", count);
                            map.put("min_qty", min_qty);

                            productList.add(map);
                        }

                        // A new adapter over the same productList is installed, which rebinds
                        // every row, the appended ones included.
                        productAdapter = new ProductAdapter(productList);
                        productRecycler.setAdapter(productAdapter);
                        productAdapter.notifyDataSetChanged();

                        Log.e("arraylist length>>>>", "" + productList.size());
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.internet_error, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                Log.e("Issue", "getFlashAd Response Error" + e.toString());
                AnalyticsApplication.getInstance().trackException(e);
            }
        }
    }

    /**
     * AsyncTask to like or unlike the brand.
     */
    private class LikeBrandTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            String result = "";

            String url = baseUrl + "like_brand";
            ApiClient apiClient = new ApiClient(getApplicationContext());
            // params[0] is the "1" or "0" chosen by the like listener; brandId and the session
            // values are taken from the activity.
            result = apiClient.setBrandStatus(url, userId, token, brandId, params[0]);
            return result;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            try {
                if (response != null && !response.isEmpty()) {
                    JSONObject jsonObject = new JSONObject(response);

                    String status = jsonObject.getString("status");
                    // like_status and brand_follow_count are read and thrown away, but getString
                    // still needs the keys. If either is missing the whole response is dropped
                    // before the status is checked.
                    jsonObject.getString("like_status");
                    jsonObject.getString("brand_follow_count");
                    String Brand_likes_count = jsonObject.getString("brand_likes_count");

                    if (status.equals("success")) {

                        // On success the likers strip is refreshed through a second request. It is
                        // queued behind any running task on the shared AsyncTask thread.
                        RenewBrandTask renewBrandTask = new RenewBrandTask();
                        renewBrandTask.execute(brandId);

                        // The count text changes only for a real value, with the singular word for
                        // exactly "1".
                        if (!Brand_likes_count.equals("") && !Brand_likes_count.equals("null")) {
                            if (Brand_likes_count.equals("1")) {
                                likesText.setText(Brand_likes_count + " " + getString(R.string.like));
                            } else {
                                likesText.setText(Brand_likes_count + " " + getString(R.string.likes));
                            }
                        }
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.internet_error, Toast.LENGTH_SHORT).show();
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                AnalyticsApplication.getInstance().trackException(e);
                Log.e("Issue", "like brand onPostExecute:" + "@productDetails" + e.toString());
            }
        }
    }

    /**
     * AsyncTask to renew or update brand info after like.
     */
    private class RenewBrandTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String result = "";
            String url = baseUrl + "renew_brandInfo";
            ApiClient apiClient = new ApiClient(getApplicationContext());
            // params[0] is the brand id passed by LikeBrandTask.
            result = apiClient.fetchEntryDetailsForUser(url, userId, token, params[0]);
            return result;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            try {
                if (response != null && !response.isEmpty()) {
                    JSONObject jsonObject = new JSONObject(response);

                    String status = jsonObject.getString("status");
                    if (status.equals("success")) {

                        // Clears the list the current adapter holds and refills it in place, with
                        // the same placeholder rule as the first load.
                        likeUsers.clear();

                        JSONArray likeUsersArray = jsonObject.getJSONArray("brand_like_users");
                        String likeCount = jsonObject.getString("brand_like_count");
                        likeRemainingCount = jsonObject.getString("brand_like_rem_count");
                        if (likeUsersArray.length() != 0) {
                            likeUsersContainer.setVisibility(View.VISIBLE);

                            for (int i = 0; i < likeUsersArray.length(); i++) {
                                JSONObject likeUsersObject = likeUsersArray.getJSONObject(i);
                                String id = likeUsersObject.getString("id");
                                String pro_pic = likeUsersObject.getString("pro_pic");

                                HashMap<String, String> map = new HashMap<>();

                                map.put("id", id);
                                map.put("pro_pic", pro_pic);

                                likeUsers.add(map);
                            }

                            // Same rule as in BrandDetailsTask: a non-zero remaining count adds
                            // the empty placeholder row that LikeUsersAdapter draws as "+N".
                            if (likeRemainingCount.equals("0")) {
                                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(BrandDetailsActivity.this, LinearLayoutManager.HORIZONTAL, false);
                                likeUsersAdapter = new LikeUsersAdapter(likeUsers);
                                likeUsersRecycler.setLayoutManager(linearLayoutManager);
                                likeUsersRecycler.setAdapter(likeUsersAdapter);
                            } else {
                                HashMap<String, String> morePlaceholderMap = new HashMap<>();

                                morePlaceholderMap.put("id", "");
                                morePlaceholderMap.put("pro_pic", "");

                                likeUsers.add(morePlaceholderMap);
                                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(BrandDetailsActivity.this, LinearLayoutManager.HORIZONTAL, false);
                                likeUsersAdapter = new LikeUsersAdapter(likeUsers);

                                likeUsersRecycler.setLayoutManager(linearLayoutManager);
                                likeUsersRecycler.setAdapter(likeUsersAdapter);
                            }
                        } else {
                            likeUsersContainer.setVisibility(View.GONE);
                        }

                        // Picks the singular or plural wording with the same exact "1" test as the
                        // first load.
                        if (likeCount.equals("1")) {
                            brandLikesText.setText(getString(R.string.say) + " " + likeCount + " " + getString(R.string.likes_this_brand));
                        } else {
                            brandLikesText.setText(getString(R.string.say) + " " + likeCount + " " + getString(R.string.like_this_brand));
                        }
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.internet_error, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {

                Log.e("Issue", "onPostExecute: renew_brandInfo" + e.toString());
            }
        }
    }

    /**
     * AdapterView for showing users who liked the brand.
     */
    private class LikeUsersAdapter extends RecyclerView.Adapter<LikeUsersAdapter.LikeUserViewHolder> {
        /**
         * The same list object as the activity's likeUsers, so clearing and refilling it changes
         * what this adapter sees.
         */
        ArrayList<HashMap<String, String>> items;

        public LikeUsersAdapter(ArrayList items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * The position stands in as the id; ids only matter when stable ids are on, and this
         * adapter never turns them on.
         */
        @Override
        public long getItemId(int i) {
            return i;
        }

        public void onBindViewHolder(LikeUserViewHolder viewHolder, final int position) {
            bindItem(viewHolder, position);
        }

        public LikeUserViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

            // Inflates like_users_item through the application context's layout inflater, with the
            // parent passed only for its layout params.
            LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.like_users_item, viewGroup, false);
            return new LikeUserViewHolder(view);
        }

        public void bindItem(LikeUserViewHolder viewHolder, final int position) {

            // Only a list of exactly 8 rows turns slot 7 into the "+N" tile that hides the
            // picture. For example, 7 likers plus the placeholder with a remaining count of "12"
            // shows "+12" in the last slot. Every other size just loads each row's picture.
            if (items.size() == 8) {

                if (position == 7) {
                    viewHolder.container.setVisibility(View.VISIBLE);
                    viewHolder.image.setVisibility(View.GONE);
                    viewHolder.label.setText("+" + likeRemainingCount);
                } else {
                    viewHolder.container.setVisibility(View.GONE);
                    viewHolder.image.setVisibility(View.VISIBLE);
                    // Profile pictures come from the userspropic base URL plus pro_pic and are
                    // scaled to 100 by 100 pixels.
                    Picasso.get()
                            .load(getResources().getString(R.string.userspropic) + items.get(position).get("pro_pic"))
                            .resize(100, 100)
                            .into(viewHolder.image);
                }

            } else {
                Picasso.get()
                        .load(getResources().getString(R.string.userspropic) + items.get(position).get("pro_pic"))
                        .resize(100, 100)
                        .into(viewHolder.image);
            }
            viewHolder.label.setTypeface(typeface);
        }

        public class LikeUserViewHolder extends RecyclerView.ViewHolder {
            LinearLayout container;
            ImageView image;
            TextView label;

            public LikeUserViewHolder(View view) {
                super(view);
                container = (LinearLayout) view.findViewById(R.id.like_user_container);
                image = (ImageView) view.findViewById(R.id.like_user_image);
                label = (TextView) view.findViewById(R.id.like_user_label);
            }
        }
    }

    /**
     * AdapterView for showing product categories.
     */
    private class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {
        ArrayList<HashMap<String, String>> items;

        /**
         * The first argument is accepted and ignored; only the list is kept, by reference, so the
         * later appends to categoryList show up here.
         */
        public CategoryAdapter(Object obj, ArrayList items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        public void onBindViewHolder(CategoryViewHolder viewHolder, final int position) {
            bindItem(viewHolder, position);
        }

        public CategoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

            LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.category_item, viewGroup, false);
            return new CategoryViewHolder(view);
        }

        public void bindItem(CategoryViewHolder viewHolder, final int position) {

            viewHolder.nameView.setTypeface(typeface);
            viewHolder.countView.setTypeface(typeface);

            viewHolder.nameView.setText(items.get(position).get("name"));
            // The count is shown after a " : " prefix next to the name, for example "Shoes" then "
            // : 12".
            viewHolder.countView.setText(" : " + items.get(position).get("count"));

            // An empty logo hides the icon. Otherwise the URL is iconBaseUrl, then "icons2/", then
            // the logo name, for example iconBaseUrl + "icons2/a.png".
            if (!items.get(position).get("logo").equals("") && items.get(position).get("logo") != null) {
                viewHolder.iconView.setVisibility(View.VISIBLE);

                Picasso.get()
                        .load(iconBaseUrl + "icons2/" + items.get(position).get("logo"))
                        .into(viewHolder.iconView);
            } else {
                viewHolder.iconView.setVisibility(View.GONE);
            }
        }

        public class CategoryViewHolder extends RecyclerView.ViewHolder {
            ImageView iconView;
            TextView nameView, countView;

            public CategoryViewHolder(View view) {
                super(view);

                iconView = (ImageView) view.findViewById(R.id.brand_category_logo);
                nameView = (TextView) view.findViewById(R.id.brand_category_name);
                countView = (TextView) view.findViewById(R.id.brand_category_count);
            }
        }
    }

    // AsyncTask to fetch and show flash ads
    private class FlashAdTask extends AsyncTask<String, Void, String> {
        /**
         * Field initialisers run when the task is built in onCreate on the main thread. The local
         * title in onPostExecute hides this field.
         */
        String title = getResources().getString(R.string.flash_sale);
        String message = getResources().getString(R.string.flash_sale_message);
        /**
         * Sent as the flag argument of the ad request.
         */
        String flag = "1";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            String result = "";
            // The ad request goes to getFlashAd through logActivity, with the user id, token, flag
            // and full screen name.
            String url = baseUrl + "getFlashAd";
            ApiClient apiClient = new ApiClient(getApplicationContext());
            // The screen is identified by its full class name. For example, getSimpleName()
            // "BrandDetailsActivity" becomes "com.tortenia.user.BrandDetailsActivity".
            result = apiClient.logActivity(url, userId, token, flag, "com.tortenia.user." + strings[0]);
            return result;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            JSONObject jsonObject;
            try {
                if (response != null && !response.isEmpty()) {
                    jsonObject = new JSONObject(response);
                    // Only the first entry of "imgs" is used; an empty array shows nothing and
                    // raises no error.
                    JSONArray jsonArray = jsonObject.getJSONArray("imgs");
                    if (jsonArray.length() != 0) {

                        JSONObject object = jsonArray.getJSONObject(0);

                        String img = object.getString("img");
                        // sno, delay_time, count and show are read and thrown away, but they must
                        // still be present, and delay_time must parse as a long. Otherwise an
                        // exception skips the dialog.
                        object.getString("sno");
                        String id = object.getString("id");
                        String adID = object.getString("ad_id");
                        String disValue = object.getString("dis_val");
                        String disOperator = object.getString("dis_opr");
                        String disType = object.getString("dis_type");
                        String type = object.getString("type");
                        String tid = object.getString("tid");
                        String dtype = object.getString("dtype");
                        String title = object.getString("title");
                        String ownerId = object.getString("ownerid");
                        String dealId = object.getString("deal_id");
                        String dealIds = object.getString("deal_ids");
                        String appUpdate = object.getString("app_updateflag");
                        String pid = object.getString("pid");
                        Long.parseLong(object.getString("delay_time"));
                        String dealOfferType = object.getString("deal_offer_type");
                        String link = object.getString("link");

                        jsonObject.getString("count");
                        jsonObject.getString("show");

                        // Hands every ad field to the dialog with the DialogAnimation style, which
                        // controls how the window enters and leaves.
                        showFlashAdDialog(R.style.DialogAnimation, img, adID, link, type, id, title,
                                ownerId, dealId, pid, dealOfferType, tid, disValue, disOperator, disType,
                                dtype, dealIds, appUpdate);

                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.internet_error, Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                Log.e("Issue", "getFlashAd Response Error" + e.toString());
                // Only non-JSON failures, such as a bad delay_time number, reach this branch and
                // are sent to analytics.
                AnalyticsApplication.getInstance().trackException(e);
            }
        }
    }

    /**
     * Dialog to show flash ad based on downloaded data.
     */
    private void showFlashAdDialog(int animation, String image, final String adId, final String link,
                                   final String type, final String id, final String title, final String ownerId,
                                   final String deal_id, final String pid, final String deal_offer_type, final String tid, final String dis_val, final String dis_opr, final String dis_type,
                                   final String dtype, final String deal_ids, final String appUpdate) {

        // The dialog is tied to this activity's window, which is why showing is checked against
        // isFinishing below.
        final Dialog dialog = new Dialog(this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.open_ad_layout_final);
        // The style passed in sets the window's enter and exit animations.
        dialog.getWindow().getAttributes().windowAnimations = animation;

        final ImageView imageView = (ImageView) dialog.findViewById(R.id.product_image);
        final ImageView cancelView = (ImageView) dialog.findViewById(R.id.cancel);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // An empty image name skips the load, and the dialog shows its layout's blank image.
        if (!image.equals("")) {

            Picasso.get()
                    .load(getResources().getString(R.string.ads) + image)
                    .into(imageView);
        }

        // An app update notice cannot be closed with the back key or an outside tap, and its close
        // icon is turned off. The image tap is then its only action.
        if (appUpdate.equalsIgnoreCase("1")) {
            dialog.setCancelable(false);
            cancelView.setEnabled(false);
        }

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FlashAdHandler flashAdHandler = new FlashAdHandler();
                // FlashAdHandler acts on the ad using its type and ids and returns a code. Only a
                // result of 1 closes the dialog, and never for an app update notice.
                int result = flashAdHandler.handleFlashAd(BrandDetailsActivity.this, adId, link, type, id, title,
                        ownerId, deal_id, pid, deal_offer_type, tid, dis_val, dis_opr, dis_type,
                        dtype, deal_ids);

                if (result == 1) {
                    if (!appUpdate.equalsIgnoreCase("1")) {
                        dialog.cancel(); //Dismiss the dialog
                    }
                }
            }
        });


        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed first, then the close is reported to the server with
                // this ad's id.
                dialog.dismiss();

                CloseAdTask closeAdTask = new CloseAdTask();
                closeAdTask.execute(adId);
            }
        });

        // Show the dialog only while the activity is active and not paused, or for an app update
        if (!isFinishing()) {
            // The dialog appears only if the activity is not finishing and is not paused, or if it
            // is an app update notice. Otherwise it is dismissed, unless it is an app update
            // notice.
            if (paused == 0 || appUpdate.equalsIgnoreCase("1"))
                dialog.show();
            else {
                if (!appUpdate.equalsIgnoreCase("1")) {
                    dialog.dismiss();
                }
            }
        } else {
            if (!appUpdate.equalsIgnoreCase("1")) {
                dialog.dismiss();
            }
        }
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Makes the dialog window full width and as tall as its content. This runs in every
        // branch, even when the dialog was not shown.
        dialog.getWindow().setLayout(width, height);

    }
}
