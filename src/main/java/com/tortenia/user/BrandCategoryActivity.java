/*
 * Shows one product type's categories as a horizontal list and its brands as a grid, both from one
 * server call, and lets the user narrow the grid to one category's brands. onCreate reads the
 * session and the intent extras "pid" and "title", then starts CategoryLoadTask for the list and
 * grid and FlashAdTask for a promotional dialog. Each task hands its result back on the UI thread,
 * where it rewrites the same shared views: the grid, the count texts, the brands section and the
 * contact us layout. Tapping a category records the tap through selectCategory and expandState.
 * CategoryAdapter's bind step then starts BrandsByCategoryTask for a newly picked category, or
 * BrandLoadTask to restore the full grid when the same category is tapped again. Brand cells and
 * View all open ProductBrandListActivity, the cart action opens CartListActivity, and the cart
 * badge is reloaded from the session on every resume.
 */
package com.tortenia.user;

import api.ApiClient;
import api.NetworkUtils;
import api.SessionManager;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.bookings.FlashAdHandler;

import fonts.FontApplier;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import androidx.core.view.MenuItemCompat;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import com.tortenia.user.supportedservices.AnalyticsApplication;
import com.tortenia.user.utility.ExpandableHeightGridView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrandCategoryActivity extends AppCompatActivity {
    /**
     * selectedPosition is written by CategoryAdapter when it binds the tapped item.
     * expandedPosition holds the category whose brands now fill the grid; the value 1000 marks
     * that no category is picked, so the full brand list is shown.
     */
    int selectedPosition = 0, expandedPosition = 1000;
    String title;
    Typeface typeface;
    String baseUrl;
    String authToken;
    String userId;
    /**
     * Horizontal list of categories, filled by CategoryLoadTask and never rebuilt by the brand
     * tasks, so a selection survives brand reloads.
     */
    RecyclerView categoryList;
    ExpandableHeightGridView brandGrid;
    TextView brandCountText, dealCountText, viewAllButton;
    TextView headerText, footerText;
    /**
     * Read from the intent extra "pid". It is sent with every brand request and is passed on as
     * "dtype" when ProductBrandListActivity is opened.
     */
    String productId;
    TextView categoriesHeader;
    LinearLayout brandsSection;
    ProgressBar progressBar;
    String imageBaseUrl;
    String brandImageBaseUrl;
    String secondaryBaseUrl;
    String iconBaseUrl;
    CategoryAdapter categoryAdapter;
    View divider;
    LinearLayout contactUsLayout;
    AnalyticsApplication app;
    private Tracker tracker;
    RelativeLayout cartLayout;
    ImageView cartIcon;
    TextView cartCountView;
    /**
     * Static, so the value is shared by every instance of this screen. onCreateOptionsMenu reads
     * it to draw the cart badge, and setCartCount writes it before asking for a menu rebuild.
     */
    static String cartCount = "";
    /**
     * Set to 1 by a category click and reset to 1000 by bindItem once it has acted on that click.
     * A rebind that comes without a new click therefore starts no request.
     */
    int expandState = 1000;
    SessionManager session;
    /**
     * Set to 1 in onPause and back to 0 in onResume. showFlashAdDialog shows the ad only while
     * this is 0, or when the update flag is "1".
     */
    int paused = 0;

    @Override
    public void onBackPressed()
    {
        // The default back handling finishes the screen first, and the transition set after it
        // replaces the closing animation with a slide to the right.
        super.onBackPressed();
        overridePendingTransition(R.anim.anim_slide_in_left,
                R.anim.anim_slide_out_right);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brandcategories);

        // One Roboto typeface is loaded once here and applied by hand to the title, the count
        // texts and every adapter row.
        typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Regular.ttf");
        ActionBar actionBar = this.getSupportActionBar();
        // A plain TextView stands in for the action bar title. It gets white text, a single line
        // and marquee ellipsizing so that long titles do not wrap.
        TextView tv = new TextView(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        tv.setLayoutParams(params);
        tv.setMaxLines(1);
        tv.setTextColor(getResources().getColor(R.color.white));
        // The text size comes from a string resource parsed as an integer, so that resource must
        // hold a whole number or parseInt throws here.
        tv.setTextSize(Integer.parseInt(getResources().getString(R.string.textsize)));
        tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        tv.setTypeface(typeface);
        // Setting toolbar properties
        int type = ActionBar.DISPLAY_SHOW_CUSTOM;
        // setDisplayOptions with only DISPLAY_SHOW_CUSTOM replaces every display flag and clears
        // the default title. That is why home-as-up has to be switched back on in the next call.
        actionBar.setDisplayOptions(type);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Enabling Custom view
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        // Setting custom view
        actionBar.setCustomView(tv);
        // Setting toolbar elevation
        actionBar.setElevation(getResources().getDimension(R.dimen.toolbar_elevation));
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_background));

        ViewGroup vg = (ViewGroup) findViewById(android.R.id.content);
        FontApplier fontSetter = new FontApplier(getAssets(), "fonts/Roboto_Regular.ttf");
        // Sets the font across the whole inflated content tree, so views found later in onCreate
        // already carry the Roboto font from the layout pass.
        fontSetter.applyFont(vg);

        session = new SessionManager(getApplicationContext());
        // Session values are read once here and again in onResume. The user id and token go to
        // every request, and "cart" seeds the badge.
        HashMap<String, String> user = session.getUserDetails();
        userId = user.get("userid");
        authToken = user.get("token");
        cartCount=user.get("cart");
        // Base URLs from resources. baseUrl prefixes each endpoint, iconBaseUrl feeds category
        // logos, brandImageBaseUrl feeds brand logos, and imageBaseUrl supplies the noImage.png
        // fallback.
        baseUrl = getResources().getString(R.string.base_url);
        brandImageBaseUrl = getResources().getString(R.string.brandimageurl_productbrand);
        secondaryBaseUrl = getResources().getString(R.string.brandimageurl_productbrand1);
        imageBaseUrl = getResources().getString(R.string.productbrandimage_baseurl);
        iconBaseUrl = getResources().getString(R.string.icons_url);
        headerText = (TextView) findViewById(R.id.header);
        categoriesHeader = (TextView) findViewById(R.id.category_title);
        categoryList = (RecyclerView) findViewById(R.id.CategoriesList);
        brandGrid = (ExpandableHeightGridView) findViewById(R.id.gridview_brands);
        brandsSection = (LinearLayout) findViewById(R.id.brands_section);
        brandCountText = (TextView) findViewById(R.id.brandcount);
        dealCountText = (TextView) findViewById(R.id.total_dealcount);
        viewAllButton = (TextView) findViewById(R.id.view_all_button);
        progressBar = (ProgressBar) findViewById(R.id.loading_View);
        divider = findViewById(R.id.line);
        Intent intent = getIntent();
        // "pid" identifies the product type whose categories and brands are loaded. "title"
        // becomes the action bar text on the next lines.
        productId = intent.getStringExtra("pid");
        title = intent.getStringExtra("title");
        tv.setText(title);
        // The task is started before contactUsLayout, footerText and the tracker are assigned
        // further down. This works because onPostExecute runs on the UI thread only after onCreate
        // has returned, so those fields are set by the time results arrive.
        new BrandCategoryActivity.CategoryLoadTask().execute();
        // The simple class name is passed in, and FlashAdTask prefixes it with the package name to
        // tell the server which screen is asking for an ad.
        new BrandCategoryActivity.FlashAdTask().execute(this.getClass().getSimpleName());
        app = (AnalyticsApplication) getApplication();
        // The tracker is used only inside click handlers, so it is always assigned before any
        // event is sent.
        tracker = app.getDefaultTracker();
        footerText = (TextView) findViewById(R.id.follow_text);
        contactUsLayout = (LinearLayout) findViewById(R.id.customer_care_layout);
        brandCountText.setTypeface(typeface);
        dealCountText.setTypeface(typeface);
        viewAllButton.setTypeface(typeface);
        categoriesHeader.setTypeface(typeface);
        // The contact us layout is shown only when there are no brands to show (see the task
        // result handlers). Tapping it logs an analytics event and slides in CustomerCare.
        contactUsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Product list")
                        .setAction("Contact us button").build());
                Intent intent = new Intent(BrandCategoryActivity.this, CustomerCare.class);
                startActivity(intent);
                overridePendingTransition(R.anim.anim_slide_in_right,
                        R.anim.anim_slide_out_left);
            }
        });
    }

    /**
     * Stores the count in the shared static field and invalidates the menu. onCreateOptionsMenu
     * then redraws the badge from the new value.
     */
    private void setCartCount(String cCount) {
        BrandCategoryActivity.cartCount = cCount;
        invalidateOptionsMenu();
    }

    /**
     * Records the tapped position and rebinds every row. The actual work (check mark, colour,
     * which brand request to start) happens in CategoryAdapter.bindItem, which reads lastPosition,
     * expandedPosition and expandState.
     */
    public void selectCategory(int position){
        categoryAdapter.setSelectedPosition(position);
        categoryAdapter.notifyDataSetChanged();

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_brand_category, menu);
        MenuItem item = menu.findItem(R.id.cart);
        // The cart item uses a custom action view from R.layout.notification, holding an icon and
        // a count text. Its own listener is needed because clicks on an action view do not reach
        // onOptionsItemSelected.
        MenuItemCompat.setActionView(item, R.layout.notification);
        cartLayout = (RelativeLayout) MenuItemCompat.getActionView(item);
        View itemView = MenuItemCompat.getActionView(item);
        cartIcon = (ImageView) itemView.findViewById(R.id.cart_icon);
        cartCountView = (TextView) itemView.findViewById(R.id.cart_cnt);
        // For a count of "0" or "" only the icon is shown. Any other value, for example "3", shows
        // the icon with the text "3" beside it.
        if (cartCount.equals("0")|| cartCount.equals("")) {
            cartIcon.setVisibility(View.VISIBLE);
            cartCountView.setVisibility(View.GONE);
        } else {
            cartIcon.setVisibility(View.VISIBLE);
            cartCountView.setVisibility(View.VISIBLE);
            cartCountView.setText(cartCount);
        }
        cartLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Opening the cart needs a connection. Offline, only a toast is shown and no
                // analytics event is sent.
                if (!NetworkUtils.isNetworkAvailable(BrandCategoryActivity.this)) { //Returns true if internet available//
                    Toast.makeText(getApplicationContext(),getString(R.string.internet_connection), Toast.LENGTH_SHORT).show();
                } else {

                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Cart")
                            .setAction("Cartlist").build());
                    Intent intent = new Intent(BrandCategoryActivity.this, CartListActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.anim_slide_in_right,R.anim.anim_slide_out_left);

                }
            }
        });
        MenuItem backItem = menu.findItem(R.id.menu_back);
        // The back item also uses a custom action view, whose click finishes the screen with the
        // same slide-right transition as onBackPressed.
        MenuItemCompat.setActionView(backItem, R.layout.action_bar_back_btn);
        LinearLayout backarrow = (LinearLayout) MenuItemCompat.getActionView(backItem);
        backarrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_slide_in_left,
                        R.anim.anim_slide_out_right);
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The home-as-up arrow switched on in onCreate comes in as android.R.id.home. It
            // finishes the screen with the reverse slide, and every other item goes to the
            // superclass.
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.anim_slide_in_left,
                        R.anim.anim_slide_out_right);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {

        super.onPause();
        // Checked by showFlashAdDialog, so an ad response that arrives while the screen is in the
        // background does not pop up a dialog, unless its update flag is "1".
        paused = 1;
    }
    @Override
    public void onResume() {
        super.onResume();
        paused = 0;
        // The session is read again so that a cart changed on another screen shows here.
        // setCartCount then rebuilds the menu with the new badge.
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        userId = user.get("userid");
        authToken = user.get("token");
        cartCount=user.get("cart");
        setCartCount(cartCount);
    }
    /**
     * Loads this product type's categories and all of its brands in one response, then fills both
     * the category list and the brand grid. It shows the progress bar while the request runs.
     */
    private class CategoryLoadTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {

            String response = null;
            // The endpoint name is appended as written to baseUrl, and productId and userId are
            // the request inputs.
            String url = baseUrl + "getbrands_categoires";
            ApiClient apiClient = new ApiClient(getApplicationContext());
            response = apiClient.fetchByTypeForUser(url, productId,userId);
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            try {
                String status, categoryId = "", categoryName = "", categoryDealCount = "", categoryType = "", categoryLogo = "", dealType = "", subcategoryId = "",
                        subcategoryName = "", subcategoryDealcount = "", subcategoryType = "", subdealType = "", subcategoryLogo = "",
                        dealCount = "", clickTracking = "", deal_id = "";
                // A null or empty response starts JsonResponseAlertActivity. The views stay as
                // they were, apart from the progress bar being hidden.
                if (result != null && !result.isEmpty()) {
                    JSONObject jsonObject = new JSONObject(result);
                    // getString and getJSONArray throw JSONException when a key is missing. So
                    // "status", "deal_count", "categories" and "brands" must all be present, or
                    // the catch block below runs and nothing is drawn.
                    status = jsonObject.getString("status");
                    dealCount = jsonObject.getString("deal_count");
                    ArrayList<HashMap<String, String>> categoryArrayList = new ArrayList<HashMap<String, String>>();
                    ArrayList<HashMap<String, String>> categoryArrayListForTwoLevels = new ArrayList<HashMap<String, String>>();
                    ArrayList<HashMap<String, String>> brandArrayList = new ArrayList<HashMap<String, String>>();
                    JSONArray categoriesArray = jsonObject.getJSONArray("categories");
                    JSONArray brandsArray = jsonObject.getJSONArray("brands");
                    // With categories present, the list, its header and the divider are shown and
                    // contact us is hidden. The brand branch below still decides the final
                    // visibility of contact us.
                    if (categoriesArray.length() != 0) {
                        categoryList.setVisibility(View.VISIBLE);
                        contactUsLayout.setVisibility(View.GONE);
                        categoriesHeader.setVisibility(View.VISIBLE);
                        divider.setVisibility(View.VISIBLE);
                        for (int i = 0; i < categoriesArray.length(); i++) {
                            JSONObject categoriesObject = categoriesArray.getJSONObject(i);
                            // optString returns "" for a missing key, so a category with absent
                            // fields still gets an entry, with empty values.
                            categoryId = categoriesObject.optString("id");

                            categoryName = categoriesObject.optString("category_name");
                            categoryDealCount = categoriesObject.optString("dealcount");
                            categoryType = categoriesObject.optString("type");
                            dealType = categoriesObject.optString("dealtype");
                            clickTracking = categoriesObject.optString("click");
                            deal_id = categoriesObject.optString("deal_id");
                            // The "icons2/" path is always appended, so the stored logo URL is
                            // never an empty string, even when the server sends an empty logo.
                            categoryLogo = iconBaseUrl+"icons2/"+categoriesObject.optString("logo");
                            HashMap<String, String> values = new HashMap<String, String>();
                            values.put("cid", categoryId);
                            values.put("ccategory_name", categoryName);
                            values.put("cdealcount", categoryDealCount);
                            values.put("ctype", categoryType);
                            values.put("dealtype",dealType);
                            values.put("click",clickTracking);
                            values.put("deal_id",deal_id);
                            values.put("logo",categoryLogo);
                            // Every category must carry a "sub" array, possibly empty. Without it
                            // getJSONArray throws and the whole result is dropped through the
                            // catch block.
                            JSONArray subArray = categoriesObject.getJSONArray("sub");
                            if (subArray.length() != 0) {
                                // Every sub-category writes the same keys into the one category
                                // map. With two subs, A and then B, the map ends up holding only
                                // B's id, name, deal count, types and logo.
                                for (int j = 0; j < subArray.length(); j++) {
                                    JSONObject subObject = subArray.getJSONObject(j);
                                    subcategoryId = subObject.optString("id");
                                    subcategoryName = subObject.optString("category_name");
                                    subcategoryDealcount = subObject.optString("dealcount");
                                    subcategoryType = subObject.optString("type");
                                    subdealType = subObject.optString("dealtype");
                                    // An empty sub-category logo is replaced by imageBaseUrl plus
                                    // noImage.png. Otherwise the logo goes under the same
                                    // "icons2/" path as category logos.
                                    if (!subObject.optString("logo").equals("")) {
                                        subcategoryLogo = iconBaseUrl+"icons2/"+subObject.optString("logo");
                                        values.put("id", subcategoryId);
                                        values.put("subcategory_name", subcategoryName);
                                        values.put("subdealcount", subcategoryDealcount);
                                        values.put("subtype", subcategoryType);
                                        values.put("sdealtype", subdealType);
                                        values.put("slogo", subcategoryLogo);
                                    } else {
                                        subcategoryLogo = imageBaseUrl+"noImage.png";
                                        values.put("id", subcategoryId);
                                        values.put("subcategory_name", subcategoryName);
                                        values.put("subdealcount", subcategoryDealcount);
                                        values.put("subtype", subcategoryType);
                                        values.put("sdealtype", subdealType);
                                        values.put("slogo", subcategoryLogo);
                                    }
                                }
                            }
                            categoryArrayList.add(values);
                            // A new layout manager and adapter are made on each pass over the same
                            // growing list. The pair made on the last pass, which holds every
                            // category, is the one left attached, and its adapter is what
                            // selectCategory later updates.
                            LinearLayoutManager layoutManager = new LinearLayoutManager(BrandCategoryActivity.this, LinearLayoutManager.HORIZONTAL, false);
                            categoryAdapter = new CategoryAdapter(getApplicationContext(), categoryArrayList);
                            categoryList.setLayoutManager(layoutManager);
                            categoryList.setAdapter(categoryAdapter);
                        }
                    }else{
                        // With no categories the list and divider are hidden. categoryAdapter then
                        // stays null, which is harmless because there are no rows to tap.
                        categoryList.setVisibility(View.GONE);
                        divider.setVisibility(View.GONE);
                    }
                    if (brandsArray.length() != 0) {
                        brandsSection.setVisibility(View.VISIBLE);
                        contactUsLayout.setVisibility(View.GONE);
                        // Shows the brand count as the number of brand entries, for example "label
                        // : 12" for twelve entries. The deal count is the top-level "deal_count"
                        // string as the server sent it.
                        brandCountText.setText(getResources().getString(R.string.bran_txt) + " : " + brandsArray.length());
                        dealCountText.setText(getResources().getString(R.string.totaldealcount) + " : " + dealCount);
                        for (int i = 0; i < brandsArray.length(); i++) {
                            String bid = "", bcatName = "", bdealCount = "", btype = "", blogo = "";
                            JSONObject brandsObject = brandsArray.getJSONObject(i);
                            // Brand fields are read with getString, unlike the category fields, so
                            // one brand missing any of id, category_name, dealcount, type or logo
                            // aborts the whole result.
                            bid = brandsObject.getString("id");
                            bcatName = brandsObject.getString("category_name");
                            bdealCount = brandsObject.getString("dealcount");
                            btype = brandsObject.getString("type");
                            HashMap<String, String> values = new HashMap<String, String>();
                            values.put("bid", bid);
                            values.put("bcategory_name", bcatName);
                            values.put("bdealcount", bdealCount);
                            values.put("btype", btype);
                            // An empty brand logo falls back to imageBaseUrl plus noImage.png, so
                            // each grid cell always has a URL for Picasso to load.
                            if (!brandsObject.getString("logo").equals("")) {
                                blogo = brandImageBaseUrl + brandsObject.getString("logo");
                                values.put("blogo", blogo);
                            }else {
                                blogo = imageBaseUrl+"noImage.png";
                                values.put("blogo", blogo);
                            }
                            brandArrayList.add(values);
                        }
                        // A new BrandAdapter replaces whatever the grid showed before. These maps
                        // have no "cat_id", so brand taps from this list send a null cat_id extra.
                        BrandAdapter adapter = new BrandAdapter(BrandCategoryActivity.this, brandArrayList);
                        brandGrid.setAdapter(adapter);
                        brandGrid.setExpanded(true);
                    }else{
                        // No brands means the brands section is hidden and contact us is shown in
                        // its place.
                        brandsSection.setVisibility(View.GONE);
                        contactUsLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    Intent intent = new Intent(BrandCategoryActivity.this, JsonResponseAlertActivity.class);
                    startActivity(intent);
                }
            } catch (JSONException e) {
                AnalyticsApplication.getInstance().trackException(e);
                e.printStackTrace();
                Intent intent = new Intent(BrandCategoryActivity.this, JsonResponseAlertActivity.class);
                startActivity(intent);
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Category rows for the horizontal RecyclerView, reading the maps built by CategoryLoadTask by
     * key: "ccategory_name", "logo", "cid", "ctype" and "click".
     */
    private class CategoryAdapter extends RecyclerView.Adapter {
        ArrayList items;
        /**
         * Position of the last tapped category, set through setSelectedPosition. -1 means no
         * category has been tapped, so no row matches in bindItem.
         */
        private int lastPosition = -1;

        public CategoryAdapter(Object activity, ArrayList items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Giving each position its own view type keeps RecyclerView from moving a holder
            // between positions. A holder's check mark and colour therefore stay with its own row.
            return position;
        }

        public class CategoryViewHolder extends RecyclerView.ViewHolder {
            TextView nameText;
            ImageView icon, checkIcon;

            public CategoryViewHolder(View itemView) {
                super(itemView);
                icon = (ImageView) itemView.findViewById(R.id.category_icon);
                nameText = (TextView) itemView.findViewById(R.id.name);
                checkIcon = (ImageView) itemView.findViewById(R.id.check_icon);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final CategoryAdapter.CategoryViewHolder itemHolder = (CategoryAdapter.CategoryViewHolder) holder;
            bindItem(itemHolder, position);
        }
        /**
         * Styles one row and, only for the tapped row, turns the pending click (expandState 1)
         * into either a filtered brand request or a reset to the full grid. Every other row is set
         * back to the unchecked look.
         */
        public void bindItem(final CategoryViewHolder holder, final int position) {

            holder.nameText.setTypeface(typeface);
            // Store the position in the tag
            holder.itemView.setTag(position);
            holder.nameText.setText((String) ((HashMap) items.get(position)).get("ccategory_name"));
            // setting the Thumbnail image if not available show default image
            if (!((String)((HashMap) items.get(position)).get("logo")).equals("")&&((HashMap) items.get(position)).get("logo")!=null) {
                Picasso.get().load((String) ((HashMap) items.get(position)).get("logo")).into(holder.icon);
            }
            else{
                holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_tag));
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String catId = (String) ((HashMap) items.get(position)).get("cid");
                    String catType = (String) ((HashMap) items.get(position)).get("ctype");
                    String catName = (String) ((HashMap) items.get(position)).get("ccategory_name");
                    String clickTracking = (String) ((HashMap) items.get(position)).get("click");
                    // selectCategory only records the position and asks for a rebind, and
                    // expandState is set to 1 right after. The rebind runs on a later layout pass,
                    // so bindItem sees the pending click.
                    selectCategory((Integer) view.getTag());
                    expandState=1;
                }
            });
            // Example: tapping row 2 with no category picked gives lastPosition 2 and
            // expandedPosition 1000. The else branch then sets expandedPosition to 2, shows the
            // check and starts BrandsByCategoryTask for row 2's cid. Tapping row 2 again meets
            // expandedPosition 2 and resets to the full brand list.
            if(position==lastPosition){
                selectedPosition = position;
                // Second tap on the picked category: both markers go back to 1000, the row loses
                // its check and theme colour, View all is hidden, and BrandLoadTask reloads all
                // brands.
                if (position==expandedPosition){
                    if (expandState==1){
                        expandState=1000;
                        expandedPosition=1000;
                        holder.checkIcon.setVisibility(View.GONE);
                        holder.nameText.setTextColor(getResources().getColor(R.color.black));
                        new BrandCategoryActivity.BrandLoadTask().execute();
                        viewAllButton.setVisibility(View.GONE);
                    }
                }else {
                    if (expandState==1) {
                        // expandState is reset before the request starts, so a later rebind of
                        // this row without a new click does not send a second request.
                        expandState = 1000;
                        expandedPosition = position;
                        holder.checkIcon.setVisibility(View.VISIBLE);
                        holder.nameText.setTextColor(getResources().getColor(R.color.themecolor));
                        // BrandsByCategoryTask expects the category id first and the product type
                        // second, matching params[0] and params[1] in its doInBackground.
                        new BrandCategoryActivity.BrandsByCategoryTask().execute((String)((HashMap) items.get(position)).get("cid"),productId);
                    }
                }
            }
            else{
                // Rows other than the tapped one are always drawn unchecked with black text, which
                // clears the mark from a previously picked category.
                holder.checkIcon.setVisibility(View.GONE);
                holder.nameText.setTextColor(getResources().getColor(R.color.black));
            }
        }

        @Override
        public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) getApplicationContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.layout_category_list_item, parent, false);
            return new CategoryViewHolder(v);
        }
        /**
         * Only records the position. The caller must call notifyDataSetChanged for bindItem to act
         * on it, as selectCategory does.
         */
        public void setSelectedPosition(int position){
            lastPosition = position;
        }
    }

    /**
     * Grid cells for brands, shared by all three brand-filling tasks. Each item is a map holding
     * at least "bid", "bcategory_name", "btype" and "blogo", plus "cat_id" when filled by
     * BrandsByCategoryTask.
     */
    private class BrandAdapter extends BaseAdapter {
        ArrayList items;

        public BrandAdapter(BrandCategoryActivity brandCategoryActivity,
                            ArrayList items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem and getItemId carry no data here, so everything a cell needs is read
            // straight from items by position.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh row is inflated on every call, and the convertView passed in is not used.
            View row = inflater.inflate(R.layout.layout_fashion_items, null);

            ImageView img = (ImageView) row.findViewById(R.id.brand_img);
            TextView name = (TextView) row.findViewById(R.id.brand_name);

            // Each map always has a "blogo" URL, either the brand logo or the noImage.png fallback
            // set by the task that built it.
            Picasso.get().load((String) (((HashMap) items.get(position)).get("blogo"))).into(img);
            name.setText((String) ((HashMap) items.get(position)).get("bcategory_name"));
            name.setTypeface(typeface);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String tid = (String) ((HashMap) items.get(position)).get("bid");
                    String type = (String) ((HashMap) items.get(position)).get("btype");
                    String categoryName = (String) ((HashMap) items.get(position)).get("bcategory_name");
                    // "cat_id" is set only in lists built by BrandsByCategoryTask. For the full
                    // brand list, get returns null and the extra is sent as null.
                    String catId = (String) ((HashMap) items.get(position)).get("cat_id");
                    boolean connectionAvailable=NetworkUtils.isNetworkAvailable(BrandCategoryActivity.this);
                    if(!connectionAvailable){
                        Toast.makeText(getApplicationContext(),getResources().getString(R.string.ic_error_output),Toast.LENGTH_SHORT).show();
                    }else{
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("BrandCategories Screen")
                                .setAction("Clicked on : " + categoryName).build());
                        // The brand's id goes as "tid" and its type as "type". The screen's
                        // product type is passed as "dtype", and the brand name becomes the next
                        // screen's title.
                        Intent intent = new Intent(BrandCategoryActivity.this, ProductBrandListActivity.class);
                        intent.putExtra("cat_id", catId);
                        intent.putExtra("tid", tid);
                        intent.putExtra("type", type);
                        intent.putExtra("dtype", productId);
                        intent.putExtra("title", categoryName);
                        startActivity(intent);
                        overridePendingTransition(R.anim.anim_slide_in_right,R.anim.anim_slide_out_left);
                    }

                }
            });
            return row;
        }
    }
    /**
     * Fetches the brands of one category and replaces the grid with them. It also wires View all
     * to open that whole category. No progress bar is shown for this request.
     */
    private class BrandsByCategoryTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            String response = null;
            String url = baseUrl + "getbrandsBycat";
            ApiClient apiClient = new ApiClient(getApplicationContext());
            // params[0] is the category id and params[1] the product type, as passed from
            // CategoryAdapter.bindItem.
            response = apiClient.fetchCategory(url, params[0], params[1],userId);
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                ArrayList<HashMap<String, String>> brandArrayList = new ArrayList<HashMap<String, String>>();
                if (result != null && !result.isEmpty()) {
                    JSONObject jsonObject = new JSONObject(result);
                    // The values of "status", "dtype" and "brand_count" are not kept here, but
                    // getString still throws when a key is missing. So these keys must be present
                    // for the grid to be updated.
                    jsonObject.getString("status");
                    final String type = jsonObject.getString("type");
                    final String categoryId = jsonObject.getString("tid");
                    jsonObject.getString("dtype");
                    final String categoryName = jsonObject.getString("category_name");
                    String categoryDealCount = jsonObject.getString("deal_count");
                    jsonObject.getString("brand_count");
                    JSONArray brands = jsonObject.getJSONArray("brands");
                    // A category with at least one brand shows the section, hides contact us, and
                    // shows View all. The counts are this category's brand count and its
                    // "deal_count".
                    if (brands.length() != 0) {
                        brandsSection.setVisibility(View.VISIBLE);
                        contactUsLayout.setVisibility(View.GONE);
                        brandCountText.setText(getString(R.string.bran_txt) + " : " + brands.length());
                        dealCountText.setText(getString(R.string.totaldealcount) + " : " + categoryDealCount);
                        viewAllButton.setVisibility(View.VISIBLE);
                        // The top-level category fields are read once and copied into every brand
                        // map under "cat_" keys, so each cell can pass "cat_id" on when tapped.
                        String catType = jsonObject.getString("type");
                        String catId = jsonObject.getString("tid");
                        String catDtype = jsonObject.getString("dtype");
                        String catName = jsonObject.getString("category_name");
                        String catDealCount = jsonObject.getString("deal_count");
                        String catBrandCount = jsonObject.getString("brand_count");
                        for (int j = 0; j < brands.length(); j++) {
                            String bCatId = "", bcatName = "", bdealCount = "", btype = "", blogo = "";
                            JSONObject brandsObject = brands.getJSONObject(j);
                            bCatId = brandsObject.getString("id");
                            bcatName = brandsObject.getString("category_name");
                            bdealCount = brandsObject.getString("dealcount");
                            btype = brandsObject.getString("type");
                            HashMap<String, String> values = new HashMap<String, String>();
                            values.put("bid", bCatId);
                            values.put("bcategory_name", bcatName);
                            values.put("bdealcount", bdealCount);
                            values.put("btype", btype);
                            values.put("cat_type", catType);
                            values.put("cat_id", catId);
                            values.put("cat_dtype", catDtype);
                            values.put("cat_name", catName);
                            values.put("cat_deal_count", catDealCount);
                            values.put("cat_brand_count", catBrandCount);
                            if (!brandsObject.getString("logo").equals("")) {
                                blogo = brandImageBaseUrl + brandsObject.getString("logo");
                                values.put("blogo", blogo);
                            }else {
                                blogo = imageBaseUrl+"noImage.png";
                                values.put("blogo", blogo);
                            }
                            brandArrayList.add(values);
                        }
                        // The new adapter replaces the full list or the previous category's
                        // brands.
                        BrandAdapter adapter = new BrandAdapter(BrandCategoryActivity.this, brandArrayList);
                        brandGrid.setAdapter(adapter);
                        brandGrid.setExpanded(true);
                        // The listener is set again on every successful load, so View all always
                        // opens the category most recently loaded. The category id goes as "tid",
                        // and the screen's productId goes as "dtype".
                        viewAllButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                boolean connectionAvailable=NetworkUtils.isNetworkAvailable(BrandCategoryActivity.this);
                                if(!connectionAvailable){
                                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.ic_error_output),Toast.LENGTH_SHORT).show();
                                }else{
                                    Intent intent = new Intent(BrandCategoryActivity.this, ProductBrandListActivity.class);
                                    intent.putExtra("tid", categoryId);
                                    intent.putExtra("type", type);
                                    intent.putExtra("dtype", productId);
                                    intent.putExtra("title", categoryName);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.anim_slide_in_right,R.anim.anim_slide_out_left);
                                }

                            }
                        });
                    }else {
                        // When a category has no brands, View all and the brands section are
                        // hidden and the contact us layout is shown.
                        viewAllButton.setVisibility(View.GONE);
                        brandsSection.setVisibility(View.GONE);
                        contactUsLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Unlike CategoryLoadTask, an empty response here only shows a toast, and the
                    // grid keeps whatever it showed before.
                    Toast.makeText(getApplicationContext(), R.string.unable_to_connect, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), R.string.unable_to_connect, Toast.LENGTH_SHORT).show();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
    /**
     * Reloads the full brand list after a category is tapped a second time. It sends the same
     * request as CategoryLoadTask but rebuilds only the grid, so the category list, its scroll
     * position and the selection markers stay untouched.
     */
    private class BrandLoadTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {

            String response = null;
            String url = baseUrl + "getbrands_categoires";
            ApiClient apiClient = new ApiClient(getApplicationContext());
            response = apiClient.fetchByTypeForUser(url, productId,userId);
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            try {
                String status, dealCount = "";
                if (result != null && !result.isEmpty()) {
                    JSONObject jsonObject = new JSONObject(result);
                    status = jsonObject.getString("status");
                    dealCount = jsonObject.getString("deal_count");
                    ArrayList<HashMap<String, String>> categoryArrayList = new ArrayList<HashMap<String, String>>();
                    ArrayList<HashMap<String, String>> categoryArrayListForTwoLevels = new ArrayList<HashMap<String, String>>();
                    ArrayList<HashMap<String, String>> brandArrayList = new ArrayList<HashMap<String, String>>();
                    // "categories" is not used here, but it must still be present, or getJSONArray
                    // throws and the grid is not refreshed.
                    JSONArray categoriesArray = jsonObject.getJSONArray("categories");
                    JSONArray brandsArray = jsonObject.getJSONArray("brands");
                    // Same brand parsing and fallbacks as in CategoryLoadTask. With no brands,
                    // contact us takes the place of the section.
                    if (brandsArray.length() != 0) {
                        brandsSection.setVisibility(View.VISIBLE);
                        contactUsLayout.setVisibility(View.GONE);
                        brandCountText.setText(getResources().getString(R.string.bran_txt) + " : " + brandsArray.length());
                        dealCountText.setText(getResources().getString(R.string.totaldealcount) + " : " + dealCount);
                        for (int i = 0; i < brandsArray.length(); i++) {
                            String bid = "", bcatName = "", bdealCount = "", btype = "", blogo = "";
                            JSONObject brandsObject = brandsArray.getJSONObject(i);
                            bid = brandsObject.getString("id");
                            bcatName = brandsObject.getString("category_name");
                            bdealCount = brandsObject.getString("dealcount");
                            btype = brandsObject.getString("type");
                            HashMap<String, String> values = new HashMap<String, String>();
                            values.put("bid", bid);
                            values.put("bcategory_name", bcatName);
                            values.put("bdealcount", bdealCount);
                            values.put("btype", btype);
                            if (!brandsObject.getString("logo").equals("")) {
                                blogo = brandImageBaseUrl + brandsObject.getString("logo");
                                values.put("blogo", blogo);
                            }else {
                                blogo = imageBaseUrl+"noImage.png";
                                values.put("blogo", blogo);
                            }
                            brandArrayList.add(values);
                        }
                        BrandAdapter adapter = new BrandAdapter(BrandCategoryActivity.this, brandArrayList);
                        brandGrid.setAdapter(adapter);
                        brandGrid.setExpanded(true);
                    }else{
                        brandsSection.setVisibility(View.GONE);
                        contactUsLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    Intent intent = new Intent(BrandCategoryActivity.this, JsonResponseAlertActivity.class);
                    startActivity(intent);
                }
            } catch (JSONException e) {
                AnalyticsApplication.getInstance().trackException(e);
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
    // to fetch flash ad data based on type
    private class FlashAdTask extends AsyncTask<String, String, String> {
        /**
         * These initializers run when the task is constructed in onCreate, on the UI thread.
         */
        String adTitle = getResources().getString(R.string.check_out_now);
        String adButton = getResources().getString(R.string.close_button);
        /**
         * Sent as the icon type parameter of the ad request.
         */
        String iconType ="1";


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String response = null;
            // params[0] is the simple class name passed from onCreate.
            String intentName = params[0];
            String url = baseUrl + "getFlashAd";
            ApiClient apiClient;
            apiClient = new ApiClient(getApplicationContext());
            // The screen name is sent fully qualified. Here it is "com.tortenia.user." +
            // "BrandCategoryActivity".
            response = apiClient.logActivity(url, userId, authToken, iconType,"com.tortenia.user."+intentName);
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                if (result != null && !result.isEmpty()) {
                    JSONObject mainObject = new JSONObject(result);
                    // A response without an "imgs" array throws JSONException, which is printed
                    // and skipped, so no ad is shown.
                    JSONArray imagesList = mainObject.getJSONArray("imgs");

                    if (imagesList.length() != 0) {
                        // Only the first ad in the array is used, and any others are ignored.
                        JSONObject adObject = imagesList.getJSONObject(0);
                        // Every ad field is read with getString, so one missing key aborts the ad
                        // through the JSONException catch.
                        String img_url = adObject.getString("img");
                        String sno = adObject.getString("sno");
                        String id = adObject.getString("id");
                        String adbannerId=adObject.getString("ad_id");
                        String display = adObject.getString("dis_val");
                        String dis_opr = adObject.getString("dis_opr");
                        String dis_onoff = adObject.getString("dis_type");
                        String type = adObject.getString("type");
                        String tid = adObject.getString("tid");
                        String dtype = adObject.getString("dtype");
                        String title = adObject.getString("title");
                        String ownerId = adObject.getString("ownerid");
                        // This local shadows the activity's productId. The dialog receives the
                        // ad's "deal_id", not the intent's "pid".
                        String productId = adObject.getString("deal_id");
                        String dealIds = adObject.getString("deal_ids");
                        String updateFlag = adObject.getString("app_updateflag");
                        String pid=adObject.getString("pid");
                        // delay_time must parse as a long. A non-numeric value throws
                        // NumberFormatException, which the general catch logs and reports to
                        // analytics.
                        Long time=Long.parseLong(adObject.getString("delay_time"));
                        String offerType = adObject.getString("deal_offer_type");
                        String linkUrl = adObject.getString("link");
                        String imagecount = mainObject.getString("count");
                        String delay = mainObject.getString("show");
                        // The ad's "ad_id" travels on as the id used to report a close, and its
                        // "id" travels as the event label given to FlashAdHandler.
                        showFlashAdFromResponse(BrandCategoryActivity.this, R.style.DialogAnimation,
                                img_url, adbannerId, linkUrl, type, id, title, ownerId, productId,
                                pid,offerType,tid, display, dis_opr, dis_onoff, dtype,dealIds,updateFlag);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.unable_to_connect, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            catch (Exception e) {
                Log.e("Json Response Error",e.toString());
                AnalyticsApplication.getInstance().trackException(e);
            }
        }
    }
    /**
     * Static entry point that forwards every argument unchanged to the instance method on the
     * given activity. Its id parameter becomes adbanneId, and its eventLabel is the ad's own id.
     */
    static void showFlashAdFromResponse(BrandCategoryActivity activity, int animation,
                                                 String img, final String id,
                                                 final String url, final String type,
                                                 final String eventLabel, final String title,
                                                 final String ownerId, final String productId,
                                                 final String pid, final String offerType, final String tid,
                                                 final String dis_val,final String dis_opr,
                                                 final String dis_onoff, final String dtype,
                                                 final String dealIds, final String appUpdateFlag){
        activity.showFlashAdDialog(animation, img, id, url, type, eventLabel, title, ownerId, productId,
                pid,offerType,tid, dis_val, dis_opr, dis_onoff, dtype,dealIds,appUpdateFlag);
    }

    private void showFlashAdDialog(int animation,String img_url,
                                   final String adbanneId,final String linkUrl,
                                   final String type, final String eventLabel, final String title,
                                   final String ownerId, final String productId,
                                   final String pid, final String offerType, final String tid, final String dis_val,
                                   final String dis_opr, final String dis_onoff, final String dtype,
                                   final String dealIds, final String appUpdateFlag) {
        // A title-less dialog holding the ad image and a close button, animated with the style
        // passed in, for example R.style.DialogAnimation from FlashAdTask.
        final Dialog dialog = new Dialog(BrandCategoryActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_splash_screen);
        dialog.getWindow().getAttributes().windowAnimations = animation;
        ImageView splashImage = (ImageView) dialog.findViewById(R.id.splash_image);
        ImageView menuCancel = (ImageView) dialog.findViewById(R.id.splash_close);
        // Colour 0 is fully transparent, so only the dialog's layout draws on screen.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        if(!img_url.equals("")){
            // Relative image paths are joined to the images base URL. An empty path leaves the
            // image view as it is in the layout.
            Picasso.get().load(getResources().getString(R.string.images_base_url)+img_url).into(splashImage);
        }
        // Update flag "1" makes the dialog impossible to leave with back or the close button,
        // since that button is disabled. Its image click does not cancel it either.
        if (appUpdateFlag.equalsIgnoreCase("1")){
            dialog.setCancelable(false);
            menuCancel.setEnabled(false);
        }
        splashImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FlashAdHandler flashAdHandler = new FlashAdHandler();
                // FlashAdHandler decides what the ad tap does. Only a return of 1, with the update
                // flag not "1", closes the dialog.
                int check = flashAdHandler.handleFlashAd(BrandCategoryActivity.this,
                        adbanneId,linkUrl,type, eventLabel, title, ownerId, productId,
                        pid,offerType,tid, dis_val, dis_opr, dis_onoff, dtype,dealIds);
                if(check==1&&!appUpdateFlag.equalsIgnoreCase("1")){
                    dialog.cancel();
                }
            }
        });
        // Closing dismisses at once and then tells the server, through CloseFlashAdTask, which ad
        // was closed.
        menuCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                new BrandCategoryActivity.CloseFlashAdTask().execute(adbanneId);
            }
        });
        // The ad is shown only while the activity is not finishing and either not paused or the
        // update flag is "1". In the other cases dismiss runs on a dialog that was never shown,
        // and it is skipped when the update flag is "1".
        if(!isFinishing()){
            if(paused==0 || appUpdateFlag.equalsIgnoreCase("1")){
                dialog.show();
            }else{
                if(!appUpdateFlag.equalsIgnoreCase("1")){
                    dialog.dismiss();
                }
            }
        }else{
            if(!appUpdateFlag.equalsIgnoreCase("1")){
                dialog.dismiss();
            }
        }
        // Sets the dialog window to full screen width, with its height fitted to the ad.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }
    /**
     * Reports to the server that the user closed an ad. The response is not read.
     */
    class CloseFlashAdTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String response = null;
            // params[0] is the ad's "ad_id", passed from the close button in showFlashAdDialog.
            String adId = params[0];
            String url = baseUrl + "close_FAd";
            ApiClient apiClient;
            apiClient = new ApiClient(getApplicationContext());
            // The ad id is sent with the user id and token, along with the literal "1".
            response = apiClient.fetchAd(url, userId, authToken, adId,"1");

            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

        }
    }
}
