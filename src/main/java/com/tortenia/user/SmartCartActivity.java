/*
 * Shows a strip of filters fetched from the server and, for the selected filter, a two-column grid
 * of products that can be added to the cart. onCreate starts LoadFiltersTask and FlashAdTask. Once
 * filters arrive, FilterAdapter marks position 0, and binding the selected row is what starts
 * LoadProductsTask, so each rebind of that row reloads the grid. Add-to-cart taps run
 * AddToCartTask, which on success stores the new cart count in the session and opens
 * CartListActivity, or offers showReplaceCartDialog and ReplaceCartTask when the server reports
 * another status. onResume rereads the session on every resume, redraws the cart badge through
 * invalidateOptionsMenu and, after the first resume, reselects the saved filter. A flash ad from
 * FlashAdTask is shown in a dialog gated by pausedFlag, and its close controls are disabled for an
 * app-update ad.
 */
package com.tortenia.user;

import api.ApiClient;
import api.NetworkUtils;
import api.SessionManager;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.view.MenuItemCompat;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import fonts.FontApplier;
import util.PriceFormatter;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import app.bookings.FlashAdHandler;

import com.tortenia.user.supportedservices.AnalyticsApplication;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The inner tasks and adapters read baseUrl, userId, token, typeface and priceFormatter straight
 * from these fields, so they must only run after onCreate has set them.
 */
public class SmartCartActivity extends AppCompatActivity {

    /**
     * These three views are looked up again each time onCreateOptionsMenu runs, so they always
     * point at the current menu's action view.
     */
    RelativeLayout cartLayout;
    ImageView cartIcon;
    TextView cartBadge;
    private Tracker tracker;
    AnalyticsApplication analyticsApplication;
    ProgressBar progressBar;
    RelativeLayout filtersLayout;
    /**
     * dealImageUrl and seedImageUrl are prefixes that a row's img value is appended to. Which one
     * is used depends on the row's type.
     */
    String baseUrl, userId, token, dealImageUrl, seedImageUrl, username, email, mobile, userImage;
    /**
     * Raw lists of HashMap rows keyed by the JSON field names. filters is replaced in
     * LoadFiltersTask.doInBackground, and products in LoadProductsTask.onPostExecute.
     */
    ArrayList products, filters;
    FilterAdapter filterAdapter;
    RecyclerView productList;
    LinearLayout emptyLayout;
    TextView homeLink;
    /**
     * Being static, this value is shared by every instance of the activity within the process. It
     * is read by onCreateOptionsMenu to draw the badge.
     */
    static String cartCount = "";
    SessionManager session;
    Typeface typeface;
    PriceFormatter priceFormatter;
    int pageIndex = 0;
    int requestDelay = 1000;
    /**
     * Position of the last selected filter. It is written whenever the selected row is bound, and
     * reapplied in onResume after the first resume.
     */
    int selectedFilter = 0;
    /**
     * Makes the first onResume skip the reselect, because onCreate's LoadFiltersTask makes the
     * initial selection itself and filterAdapter may not exist yet.
     */
    Boolean firstResume = true;
    /**
     * Holds 0 while the activity is resumed and 1 while it is paused. Only showFlashAdDialog reads
     * it.
     */
    int pausedFlag = 0;

    /**
     * Setting the position and calling notifyDataSetChanged rebinds every row. bindFilter then
     * starts LoadProductsTask for the newly selected row. For example, tapping the third filter
     * calls selectFilter(2), and the grid is refetched with that filter's id.
     */
    public void selectFilter(int selectedFilterPosition) {
        filterAdapter.setSelectedPosition(selectedFilterPosition);
        filterAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // Runs after finish so that the closing screen slides out to the right.
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smartcart);
        // Loaded once here and reused for the title and for every filter and product row.
        typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Regular.ttf");
        ActionBar mActionBar = getSupportActionBar();
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        TextView mTitleTextView = new TextView(this);
        mTitleTextView.setLayoutParams(lp);
        mTitleTextView.setText(R.string.title_activity_smart_cart);
        mTitleTextView.setMaxLines(1);
        mTitleTextView.setTextColor(getResources().getColor(R.color.colorFontWhiteActionBar));
        // The text size is kept as a string resource and parsed here. A value that is not an
        // integer throws NumberFormatException inside onCreate.
        mTitleTextView.setTextSize(Integer.parseInt(getResources().getString(R.string.login_header_textsize)));
        mTitleTextView.setTypeface(typeface);
        mTitleTextView.setAllCaps(true);
        // setDisplayOptions replaces every display flag with DISPLAY_SHOW_CUSTOM alone. The up
        // arrow is added back on the next line, so calling setDisplayOptions after that line would
        // remove the arrow again.
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mActionBar.setCustomView(mTitleTextView);
        mActionBar.setElevation(getResources().getDimension(R.dimen.actionBar_Size));
        FontApplier fontApplier = new FontApplier(getAssets(), "fonts/Roboto_Regular.ttf");
        ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);
        // Only the views already in the content view at this point receive the font. Adapter rows
        // and dialogs created later set the typeface themselves.
        fontApplier.applyFont(contentView);
        mActionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background));
        baseUrl = getResources().getString(R.string.base_url);
        dealImageUrl = getResources().getString(R.string.deal_image_url);
        seedImageUrl = getResources().getString(R.string.seed_image_url);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        filtersLayout = (RelativeLayout) findViewById(R.id.filtersLayout);
        productList = (RecyclerView) findViewById(R.id.productList);
        emptyLayout = (LinearLayout) findViewById(R.id.emptyLayout);
        homeLink = (TextView) findViewById(R.id.homeLink);
        analyticsApplication = (AnalyticsApplication) getApplication();
        tracker = analyticsApplication.getDefaultTracker();
        session = new SessionManager(getApplicationContext());
        // The session is read here so that the tasks started below already have userId and token.
        // The cart count read here is what the first menu build shows.
        HashMap<String, String> userData = session.getUserDetails();
        userId = userData.get("userid");
        token = userData.get("token");
        cartCount = userData.get("cart");
        priceFormatter = new PriceFormatter(getApplicationContext());
        // With the default serial executor of execute, these requests run one after another. Any
        // later LoadProductsTask queues behind them.
        new LoadFiltersTask().execute();
        // Only the simple class name is passed. FlashAdTask adds the package prefix before sending
        // it.
        new FlashAdTask().execute(getClass().getSimpleName());
        homeLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // CLEAR_TOP removes the screens stacked above an existing home screen, and this
                // activity finishes, so back does not return here.
                Intent i = new Intent(getApplicationContext(), HomePageAfterLogin.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                overridePendingTransition(R.anim.anim_slide_in_up, R.anim.anim_slide_out_down);
                startActivity(i);
                SmartCartActivity.this.finish();
            }
        });
    }

    /**
     * invalidateOptionsMenu makes the system call onCreateOptionsMenu again, which redraws the
     * badge from the static cartCount set on the line before.
     */
    private void updateCartCount(final String createCartCount) {
        cartCount = createCartCount;
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.cartwithback, menu);

        final MenuItem menuItem = menu.findItem(R.id.menu_item_count);

        // The item is given a custom action view. Taps on such a view do not reach
        // onOptionsItemSelected, so click listeners are attached to the views directly below.
        MenuItemCompat.setActionView(menuItem, R.layout.cartbadge_icon);
        View actionView = MenuItemCompat
                .getActionView(menuItem);
        cartLayout = (RelativeLayout) actionView;

        final MenuItem menuItem1 = menu.findItem(R.id.menu_item_back);

        MenuItemCompat.setActionView(menuItem1, R.layout.back_icon);
        View actionView1 = MenuItemCompat
                .getActionView(menuItem1);

        LinearLayout cartback = (LinearLayout) actionView1;
        // The back action view closes the screen with the vertical slide animation, unlike the
        // horizontal slide used by the up button and the back key.
        cartback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
                overridePendingTransition(R.anim.anim_slide_in_up, R.anim.anim_slide_out_down);
            }
        });

        cartIcon = (ImageView) actionView
                .findViewById(R.id.cartIcon);
        cartBadge = (TextView) actionView
                .findViewById(R.id.cartBadge);

        // The badge is hidden for "0" or an empty count. Any other value is shown exactly as
        // stored, for example "3".
        if (cartCount.equals("0") || cartCount.equals("")) {
            cartIcon.setVisibility(View.VISIBLE);
            cartBadge.setVisibility(View.GONE);
        } else {
            cartIcon.setVisibility(View.VISIBLE);
            cartBadge.setVisibility(View.VISIBLE);
            cartBadge.setText(cartCount);
        }

        cartLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // The cart opens only when a network is available, and the analytics event is sent
                // only in that case. Offline, only a toast appears.
                if (NetworkUtils.isNetworkAvailable(SmartCartActivity.this)) {
                    //GA
                    tracker.send(
                            new HitBuilders.EventBuilder()
                                    .setCategory("SmartCart")
                                    .setAction("Smart Cartlist")
                            .build());
                    Intent intent = new Intent(SmartCartActivity.this, CartListActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.networkproblem), Toast.LENGTH_SHORT).show();
                }
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // The up button finishes the screen with the same slide-right animation as
                // onBackPressed.
                finish();
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Parameters are read by index: 0 deal id, 1 quantity, 2 pl, 3 salinity, 4 pickup date, 5 the
     * value the product adapter sets to "1" or "0" by row type, and 6 the name used in the replace
     * dialog. The fields keep these values so onPostExecute can pass them to
     * showReplaceCartDialog.
     */
    private class AddToCartTask extends AsyncTask<String, Void, String> {
        String productName = " ", dealId = " ", quantity = " ", brandName = " ", plSize = " ", salinity = " ", pickupDate = " ";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @SuppressLint("NewApi")
        @Override
        protected String doInBackground(String... arg0) {
            productName = arg0[6];
            dealId = arg0[0];
            quantity = arg0[1];
            plSize = arg0[2];
            salinity = arg0[3];
            pickupDate = arg0[4];
            brandName = arg0[5];
            // Indices 0 to 5 go to bookDeal in order. Index 6 is only used locally and is not
            // sent.
            String url_select = baseUrl + "addToCart";
            ApiClient service = new ApiClient
                    (getApplicationContext());
            return service.bookDeal(url_select, userId, token, arg0[0], arg0[1],
                    arg0[2], arg0[3], arg0[4], arg0[5]);
        }

        @SuppressLint("NewApi")
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A null or empty response means the request failed, and only the loginfailure toast
            // is shown.
            if (result != null && !result.equals("")) {
                try {
                    JSONObject jsonResponse = new JSONObject(result);
                    // All three keys must be present. If any is missing, getString throws, the
                    // catch below only prints the trace, and nothing visible happens, even for a
                    // success status.
                    String status = jsonResponse.getString("status");
                    String message = jsonResponse.getString("message");
                    String cartFlag = jsonResponse.getString("cart_flag");
                    if (status.equals("success")) {
                        // This local hides the static cartCount, so the badge is not changed here.
                        // It is updated from the session on the next onResume, for example on
                        // returning from CartListActivity.
                        String cartCount = jsonResponse.getString("count");
                        //Update cart count in session
                        session.createLoginSession(userId, token, username, email, mobile, cartCount, userImage);

                        Intent i = new Intent(SmartCartActivity.this, CartListActivity.class);
                        startActivity(i);
                    } else if (status.equalsIgnoreCase("invalid")) {
                        Toast.makeText(SmartCartActivity.this, message, Toast.LENGTH_LONG).show();
                        Intent i = new Intent(getApplicationContext(), HomePageAfterLogin.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        finish();
                        overridePendingTransition(R.anim.anim_slide_in_up, R.anim.anim_slide_out_down);

                    } else if (cartFlag.equals("1")) {
                        // A cart_flag of "1" with a non-success status only shows the server's
                        // message.
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    } else {
                        // Any other outcome offers to replace the cart, using the values captured
                        // in doInBackground.
                        showReplaceCartDialog(productName, dealId, quantity, brandName, plSize, salinity, pickupDate);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(getApplicationContext(), R.string.loginfailure, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Posts to replaceCart. Its parameters arrive in the order used by the dialog's execute call,
     * not in AddToCartTask's order.
     */
    private class ReplaceCartTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @SuppressLint("NewApi")
        @Override
        protected String doInBackground(String... arg0) {

            String url_select = baseUrl + "replaceCart";
            ApiClient service = new ApiClient
                    (getApplicationContext());
            // Same argument order as addToCart. Deal id and quantity are swapped back into place
            // from the dialog's execute call, and pl, salinity and pickup date follow the flag.
            return service.bookDeal(url_select, userId, token, arg0[1], arg0[0],
                    arg0[3], arg0[4], arg0[5], arg0[2]);
        }

        @SuppressLint("NewApi")
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null && !result.isEmpty()) {
                try {
                    JSONObject jsonResponse = new JSONObject(result);
                    String status = jsonResponse.getString("status");
                    String message = jsonResponse.getString("message");
                    String cartFlag = jsonResponse.getString("cart_flag");
                    // Unlike AddToCartTask, this task has no "invalid" branch and no dialog. Any
                    // other status with cart_flag other than "1" shows nothing.
                    if (status.equals("success")) {
                        String cartCount = jsonResponse.getString("count");

                        //Update cart count in session
                        session.createLoginSession(userId, token, username, email, mobile, cartCount, userImage);

                        Intent i = new Intent(SmartCartActivity.this, CartListActivity.class);
                        startActivity(i);

                    } else if (cartFlag.equals("1")) {
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(getApplicationContext(), R.string.loginfailure, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // While this is set, showFlashAdDialog will not show an ad, unless it is an update ad.
        pausedFlag = 1;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared so that a flash ad that arrives from now on can be shown.
        pausedFlag = 0;

        // The session is reread on every resume so the badge and user fields reflect changes made
        // in other screens. username, email, mobile and userImage are only set here, and
        // createLoginSession needs them.
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> userData = session.getUserDetails();
        userId = userData.get("userid");
        token = userData.get("token");
        cartCount = userData.get("cart");
        username = userData.get("username");
        mobile = userData.get("mobile");
        email = userData.get("email");
        userImage = userData.get("image");
        // Puts the freshly read count into the static field and rebuilds the menu, so changes made
        // in the cart screen appear on the badge.
        updateCartCount(cartCount);

        // On later resumes the saved filter is reapplied. The rebind reloads that filter's
        // products, so each row's cart_flag and button label come back from the server again.
        if (firstResume) {
            firstResume = false;
        } else if (filterAdapter != null) {
            filterAdapter.setSelectedPosition(selectedFilter);
            filterAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Fetches the filter list, builds the horizontal filter strip and makes the first selection,
     * which triggers the first product load.
     */
    private class LoadFiltersTask extends AsyncTask<String, String, String> {
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);

        }

        protected String doInBackground(String... args) {
            // The list is replaced before the request, so a repeated run never keeps the previous
            // filters.
            filters = new ArrayList();
            String url_select = baseUrl + "smart_list_filters";
            ApiClient service = new ApiClient(getApplicationContext());
            return service.fetchUserSummary(url_select, userId, token);
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            try {
                // An empty result shows a toast. A status other than success changes nothing
                // except hiding the progress bar.
                if (result == null || result.isEmpty()) {
                    Toast.makeText(getApplicationContext(), R.string.loginfailure, Toast.LENGTH_SHORT).show();
                } else {
                    JSONObject jsonResponse = new JSONObject(result);
                    String status = jsonResponse.getString("status");
                    if (status.equals("success")) {
                        JSONArray jsonMainNode = jsonResponse.getJSONArray("filters");
                        // With no filters, the empty layout is shown instead of the strip and no
                        // product request is made.
                        if(jsonMainNode.length() == 0) {
                            filtersLayout.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.VISIBLE);
                        } else {
                            filtersLayout.setVisibility(View.VISIBLE);
                            emptyLayout.setVisibility(View.GONE);
                            for (int i = 0; i < jsonMainNode.length(); i++) {
                                JSONObject jsonChildNode = jsonMainNode.getJSONObject(i);
                                String fId = jsonChildNode.getString("id");
                                String fName = jsonChildNode.getString("name");
                                HashMap map = new HashMap();
                                map.put("id", fId);
                                map.put("name", fName);
                                filters.add(map);
                            }

                            RecyclerView filterRecycler = (RecyclerView) findViewById(R.id.filterRecycler);

                            LinearLayoutManager layoutManager
                                    = new LinearLayoutManager(SmartCartActivity.this, LinearLayoutManager.HORIZONTAL, false);

                            // A new adapter is built on the activity's filters list itself, so the
                            // strip and the activity share one list.
                            filterAdapter = new FilterAdapter(getApplicationContext(), filters);
                            filterRecycler.setLayoutManager(layoutManager);
                            filterRecycler.setAdapter(filterAdapter);

                            //Select first filter as default
                            filterAdapter.setSelectedPosition(0);
                            // Binding row 0 after this notify is what starts the first
                            // LoadProductsTask. Nothing else in onCreate loads products.
                            filterAdapter.notifyDataSetChanged();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * args[0] is the id of the selected filter, read from its row by bindFilter.
     */
    private class LoadProductsTask extends AsyncTask<String, String, String> {

        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        protected String doInBackground(String... args) {
            // A fresh list is made for each response and a new ProductAdapter is built on it, so
            // rows never accumulate across filters.
            String url_select = baseUrl + "smart_list";
            ApiClient service = new ApiClient(getApplicationContext());
            // Sends the filter id along with the user's credentials. The response carries the
            // products under "data".
            return service.fetchByDealType(url_select, userId, token, args[0]);
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            try {
                if (result == null || result.isEmpty()) {
                    Toast.makeText(getApplicationContext(), R.string.loginfailure, Toast.LENGTH_SHORT).show();
                } else {
                    // The grid is cleared and the list replaced before the status is checked. A
                    // non-success status, an empty array or a parse error therefore leaves the
                    // grid empty.
                    productList.setAdapter(null);
                    products = new ArrayList();
                    JSONObject jsonResponse = new JSONObject(result);
                    String status = jsonResponse.getString("status");
                    if (status.equals("success")) {
                        JSONArray jsonMainNode = jsonResponse.getJSONArray("data");
                        if(jsonMainNode.length() == 0) {
                            // An empty product array shows the same loginfailure toast as a failed
                            // request, and the grid stays cleared.
                            Toast.makeText(getApplicationContext(), R.string.loginfailure, Toast.LENGTH_SHORT).show();
                        } else {
                            // Each row needs all 18 keys. A single missing key throws, the whole
                            // response is dropped and the grid stays empty.
                            for (int i = 0; i < jsonMainNode.length(); i++) {
                                JSONObject jsonChildNode = jsonMainNode.getJSONObject(i);
                                String did = jsonChildNode.getString("did");
                                String dType = jsonChildNode.getString("dtype");
                                String salinity = jsonChildNode.getString("salinity");
                                String pl = jsonChildNode.getString("pl");
                                String qty = jsonChildNode.getString("qty");
                                String date = jsonChildNode.getString("date");
                                String type = jsonChildNode.getString("type");
                                String uPcak = jsonChildNode.getString("unit_pack");
                                String mrp = jsonChildNode.getString("mrp");
                                String dPrice = jsonChildNode.getString("deal_price");
                                String brandName = jsonChildNode.getString("brand_name");
                                String product = jsonChildNode.getString("product_name");
                                String img = jsonChildNode.getString("img");
                                String start = jsonChildNode.getString("start_date");
                                String end = jsonChildNode.getString("end_date");
                                String pickup = jsonChildNode.getString("pickup_date");
                                String pId = jsonChildNode.getString("pid");
                                String cartFlag = jsonChildNode.getString("cart_flag");
                                HashMap map2 = new HashMap();
                                map2.put("did", did);
                                map2.put("dtype", dType);
                                map2.put("salinity", salinity);
                                map2.put("pl", pl);
                                map2.put("qty", qty);
                                map2.put("date", date);
                                map2.put("type", type);
                                map2.put("unit_pack", uPcak);
                                map2.put("mrp", mrp);
                                map2.put("deal_price", dPrice);
                                map2.put("brand_name", brandName);
                                map2.put("product_name", product);
                                map2.put("img", img);
                                map2.put("start_date", start);
                                map2.put("end_date", end);
                                map2.put("pickup_date", pickup);
                                map2.put("pid", pId);
                                map2.put("cart_flag", cartFlag);
                                products.add(map2);
                            }

                            GridLayoutManager productLayoutManager
                                    = new GridLayoutManager(SmartCartActivity.this, 2);

                            // A new two-column grid manager and adapter are set on every
                            // successful load.
                            productList.setLayoutManager(productLayoutManager);
                            ProductAdapter dealAdapter = new ProductAdapter(products);
                            productList.setAdapter(dealAdapter);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts with selectedPosition at -1, so no row is highlighted until setSelectedPosition is
     * called.
     */
    private class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.ViewHolder> {

        private int selectedPosition = -1;

        ArrayList filterList2;

        /**
         * The context argument is not kept. The list is stored by reference, not copied.
         */
        public FilterAdapter(Object ctx, ArrayList list) {
            this.filterList2 = list;
        }

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView filterName;
            ImageView filterIndicator;

            ViewHolder(View v) {
                super(v);
                filterName = (TextView) v.findViewById(R.id.filterName);
                filterIndicator = (ImageView) v.findViewById(R.id.filterIndicator);
            }
        }

        @Override
        public long getItemId(int position) {
            // The row's position doubles as its id.
            return position;
        }

        @Override
        public int getItemCount() {
            return filterList2.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            bindFilter(holder, position);
        }

        public void bindFilter(ViewHolder holder, int position) {

            holder.filterName.setTypeface(typeface);

            // The bound position is stored on the view so the click listener can read it back.
            // This tells selectFilter which row was tapped.
            holder.itemView.setTag(position);

            holder.filterName.setText((String) ((HashMap) filterList2.get(position)).get("name"));

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectFilter((int) view.getTag());
                }
            });

            // The selected row is highlighted and also starts a product load. Every
            // notifyDataSetChanged or rebind of this row therefore sends a new smart_list request,
            // and selectedFilter records the position.
            if (position == selectedPosition) {
                holder.filterIndicator.setVisibility(View.VISIBLE);
                holder.filterName.setTextColor(getResources().getColor(R.color.colorFontSmartListSelected));
                productList.setVisibility(View.VISIBLE);
                new LoadProductsTask().execute((String) ((HashMap) filterList2.get(position)).get("id"));
                selectedFilter = selectedPosition;
            } else {
                // Rows that are not selected have their indicator and colour reset, since holders
                // are reused between positions.
                holder.filterIndicator.setVisibility(View.GONE);
                holder.filterName.setTextColor(getResources().getColor(R.color.colorFontSmartList));
            }

        }


        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater inflater = (LayoutInflater) getApplicationContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The row is inflated against the parent with attachToRoot false, so it gets the
            // parent's layout params without being added twice.
            View view = inflater.inflate(R.layout.smartfilter_name,
                    parent, false);

            return new ViewHolder(view);
        }

        public void setSelectedPosition(int pos) {
            // This only stores the value. Callers must call notifyDataSetChanged afterwards so the
            // rows rebind and the product load starts.
            selectedPosition = pos;
        }
    }

    /**
     * Binds one product map per grid cell and turns taps into add-to-cart requests or detail
     * screens.
     */
    public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ViewHolder> {

        ArrayList productList2;

        public ProductAdapter(ArrayList list) {
            this.productList2 = list;
        }

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView addToCartButton, productNameView, dateView, brandView, mrpView, dealPriceView, discountView;
            ImageView productImage;
            LinearLayout detailsLayout;

            ViewHolder(View v) {
                super(v);
                productImage = (ImageView) v.findViewById(R.id.img);
                productNameView = (TextView) v.findViewById(R.id.prodname);
                brandView = (TextView) v.findViewById(R.id.brandNameTxt);
                mrpView = (TextView) v.findViewById(R.id.mrp);
                dealPriceView = (TextView) v.findViewById(R.id.saleprice);
                discountView = (TextView) v.findViewById(R.id.discount);
                addToCartButton = (TextView) v.findViewById(R.id.addtocart);
                dateView = (TextView) v.findViewById(R.id.date);
                detailsLayout = (LinearLayout) v.findViewById(R.id.productDetailsLayout);
            }
        }

        @Override
        public int getItemCount() {
            return productList2.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Giving every position its own view type means a holder is only ever reused for the
            // same position.
            return position;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            bindProduct(holder, position);
        }

        public void bindProduct(ViewHolder holder, int position) {

            holder.productNameView.setText((String) ((HashMap) productList2.get(position)).get("product_name"));
            holder.brandView.setText((String) ((HashMap) productList2.get(position)).get("brand_name"));
            // The purchase date label is built from a string resource followed by the row's date
            // value.
            holder.dateView.setText(getString(R.string.PurchaseDate) + " : " + (String) ((HashMap) productList2.get(position)).get("date"));

            try {
                // getDiscount is given mrp and deal_price as strings. If it throws, the empty
                // catch leaves the discount and mrp views in whatever state they already had.
                String discount = priceFormatter.getDiscount((String) ((HashMap) productList2.get(position)).get("mrp"), (String) ((HashMap) productList2.get(position)).get("deal_price"));
                // The saving and struck-out MRP are shown only when the discount is not empty, not
                // "0" and not one of the two zero-amount currency strings listed. Otherwise the
                // discount keeps its space and the MRP is removed.
                if (!discount.equals("") && !discount.equals(null) && !discount.isEmpty() && !discount.equals("0") && !discount.equals(0) && !discount.equals("\u20B90.00") && !discount.equals("\u20B9\u00A00.00")) {
                    holder.discountView.setVisibility(View.VISIBLE);
                    holder.mrpView.setVisibility(View.VISIBLE);
                    holder.discountView.setText(getString(R.string.saveas) + " " + discount);
                    holder.mrpView.setText(getString(R.string.Rs) + (String) ((HashMap) productList2.get(position)).get("mrp"));
                    // The strike-through flag is ORed into the existing paint flags, so the other
                    // text flags are kept.
                    holder.mrpView.setPaintFlags(holder.mrpView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    holder.discountView.setVisibility(View.INVISIBLE);
                    holder.mrpView.setVisibility(View.GONE);
                }
            } catch (Exception e) {
            }

            holder.dealPriceView.setText(getString(R.string.Rs) + (String) ((HashMap) productList2.get(position)).get("deal_price"));

            // A type of "1" loads the image from dealImageUrl. Any other type uses seedImageUrl,
            // each with img appended.
            if (((String) ((HashMap) productList2.get(position)).get("type")).equals("1")) {
                Picasso.get().load(dealImageUrl + (String) ((HashMap) productList2.get(position)).get("img"))
                        .into(holder.productImage);
            } else {
                Picasso.get().load(seedImageUrl + (String) ((HashMap) productList2.get(position)).get("img"))
                        .into(holder.productImage);
            }

            holder.productNameView.setTypeface(typeface);
            holder.brandView.setTypeface(typeface);
            holder.mrpView.setTypeface(typeface);
            holder.dealPriceView.setTypeface(typeface);
            holder.discountView.setTypeface(typeface);
            holder.addToCartButton.setTypeface(typeface);
            holder.dateView.setTypeface(typeface);

            // The label and the click branch below both read cart_flag. "0" means the item can be
            // added, and any other value leads to the cart.
            if (((String) ((HashMap) productList2.get(position)).get("cart_flag")).equals("0")) {
                holder.addToCartButton.setText(getString(R.string.addtocart));
            } else {
                holder.addToCartButton.setText(getString(R.string.ViewCart));
            }


            // A new listener is attached on each bind. It reads the row through the position
            // captured at bind time.
            holder.addToCartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //GA
                    tracker.send(
                            new HitBuilders.EventBuilder()
                                    .setCategory("SmartCart")
                                    .setAction("Click on addtocart:" + (String) ((HashMap) productList2.get(position)).get("product_name"))
                            .build());
                    if (((String) ((HashMap) productList2.get(position)).get("cart_flag")).equals("0")) {
                        if (((String) ((HashMap) productList2.get(position)).get("type")).equals("1")) {
                            // Type "1" rows send "0" for pl, salinity and pickup date, "1" at
                            // index 5, and product_name as the dialog name.
                            new AddToCartTask().execute((String) ((HashMap) productList2.get(position)).get("did"),
                                    (String) ((HashMap) productList2.get(position)).get("qty"), "0", "0", "0", "1",
                                    (String) ((HashMap) productList2.get(position)).get("product_name"));
                        } else {
                            // Other rows send their own pl, salinity and pickup_date, "0" at index
                            // 5, and brand_name at index 6, so the replace dialog shows the brand
                            // for them.
                            new AddToCartTask().execute((String) ((HashMap) productList2.get(position)).get("did"),
                                    (String) ((HashMap) productList2.get(position)).get("qty"), (String) ((HashMap) productList2.get(position)).get("pl"),
                                    (String) ((HashMap) productList2.get(position)).get("salinity"), (String) ((HashMap) productList2.get(position)).get("pickup_date"), "0",
                                    (String) ((HashMap) productList2.get(position)).get("brand_name"));
                        }
                    } else {
                        // An item already in the cart opens the cart list without any request.
                        Intent i = new Intent(SmartCartActivity.this, CartListActivity.class);
                        startActivity(i);
                    }
                }
            });

            holder.detailsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Type "1" opens ProductDetailsActivity with the row's pid and did.
                    if (((String) ((HashMap) productList2.get(position)).get("type")).equals("1")) {
                        Intent i2 = new Intent(getApplicationContext(), ProductDetailsActivity.class);
                        i2.putExtra("pid", (String) ((HashMap) productList2.get(position)).get("pid"));
                        i2.putExtra("deal_id", (String) ((HashMap) productList2.get(position)).get("did"));
                        startActivity(i2);
                        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                    } else {
                        // Other types open SeedDetailsActivity, where the "pid" extra carries the
                        // row's did and "ownerid" carries the row's pid.
                        Intent i2 = new Intent(getApplicationContext(), SeedDetailsActivity.class);
                        i2.putExtra("pid", (String) ((HashMap) productList2.get(position)).get("did"));
                        i2.putExtra("ownerid", (String) ((HashMap) productList2.get(position)).get("pid"));
                        startActivity(i2);
                        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                    }
                }
            });

        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Unlike FilterAdapter, this adapter inflates from the parent's context.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.buyproduct_list_view, parent, false);
            return new ViewHolder(view);
        }
    }


    /**
     * These field initialisers call getResources when the task is constructed, so it can only be
     * created once the activity has its resources, as in onCreate.
     */
    private class FlashAdTask extends AsyncTask<String, Void, String> {
        String flashAdTitle = getResources().getString(R.string.please_update_title);
        String flashAdButtonText = getResources().getString(R.string.update_now);
        String flashAdType = "1";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // The request goes through logActivity with flashAdType "1" and the prefixed screen
            // name.
            String url = baseUrl + "getFlashAd";
            ApiClient service = new ApiClient(getApplicationContext());
            // The screen name is prefixed with the package. For this class the value sent is
            // "com.tortenia.user.SmartCartActivity".
            return service.logActivity(url, userId, token, flashAdType, "com.tortenia.user." + params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                if (result == null || result.isEmpty()) {
                    //Toast message.
                    Toast.makeText(getApplicationContext(), R.string.loginfailure, Toast.LENGTH_SHORT).show();
                } else {
                    //Json extract starts.
                    JSONObject jsonResponse = new JSONObject(result);
                    JSONArray jsonMainNode = jsonResponse.getJSONArray("imgs");
                    // Only the first entry of "imgs" is used. An empty array shows no ad.
                    if (jsonMainNode.length() == 0) {
                    } else {
                        JSONObject jsonChildNode = jsonMainNode.getJSONObject(0);
                        String fimg = jsonChildNode.getString("img");
                        String fsno = jsonChildNode.getString("sno");
                        String fId = jsonChildNode.getString("id");
                        String fadid = jsonChildNode.getString("ad_id");
                        String disval = jsonChildNode.getString("dis_val");
                        String disopr = jsonChildNode.getString("dis_opr");
                        String distype = jsonChildNode.getString("dis_type");
                        String ftype = jsonChildNode.getString("type");
                        String ad_tid = jsonChildNode.getString("tid");
                        String ad_dimtye = jsonChildNode.getString("dtype");
                        String ad_title = jsonChildNode.getString("title");
                        String owner_id = jsonChildNode.getString("ownerid");
                        String did = jsonChildNode.getString("deal_id");
                        String dids = jsonChildNode.getString("deal_ids");
                        String updateFlag = jsonChildNode.getString("app_updateflag");
                        String ad_pid = jsonChildNode.getString("pid");
                        // delay_time must parse as a long. A non-numeric value throws
                        // NumberFormatException, which reaches the generic catch, and no ad is
                        // shown.
                        Long ads_dtime = Long.parseLong(jsonChildNode.getString("delay_time"));
                        String deal_offertype = jsonChildNode.getString("deal_offer_type");
                        String fAdLink = jsonChildNode.getString("link");
                        // count and show are read from the top-level object. If either is missing,
                        // getString throws JSONException and the ad is dropped.
                        String adcount = jsonResponse.getString("count");
                        String adshow = jsonResponse.getString("show");

                        // Arguments are matched by position. The parameter named ad_tid receives
                        // the entry's "id", and ad_aid receives its "tid".
                        showFlashAdDialog(R.style.FlashAdDialog, fimg, fadid, fAdLink, ftype, fId, ad_title, owner_id, did, ad_pid, deal_offertype, ad_tid, disval, disopr, distype, ad_dimtye, dids, updateFlag);
                    }
                }
            } catch (JSONException e) {
                // A malformed ad response is only printed. Other exceptions are logged and
                // reported through AnalyticsApplication.
                e.printStackTrace();
            } catch (Exception e) {
                Log.e("Json Response Error", e.toString());
                AnalyticsApplication.getInstance().trackException(e);
            }
        }
    }

    /**
     * Reports that the user closed an ad. The response is ignored.
     */
    class CloseAdTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String url_select = baseUrl + "close_FAd";
            ApiClient service = new ApiClient(getApplicationContext());
            // Sends the ad id together with the fixed value "1".
            return service.fetchAd(url_select, userId, token, params[0], "1");
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Asks whether to replace the current cart. Only "Yes" sends a request, so choosing "No"
     * leaves the cart unchanged.
     */
    private void showReplaceCartDialog(final String productName, final String dealId,
                                       final String quantity, final String brandName, final String plSize,
                                       final String salinity, final String pickupDate) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SmartCartActivity.this);
        dialogBuilder.setTitle(getString(R.string.replace_cart));
        SharedPreferences language = getSharedPreferences("languages", Context.MODE_PRIVATE);
        // A missing lang_type gives an empty string, which takes the branch without the name.
        String languageType = language.getString("lang_type", "");
        if (languageType.equals("en")) {
            // For English only, the name is appended. For example, a name "Feed" makes the message
            // end with "Feed?".
            dialogBuilder.setMessage(getString(R.string.changeproductfrom) + productName + "?");
        } else {
            dialogBuilder.setMessage(getString(R.string.changeproductfrom) + "?");
        }
        dialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The order quantity, deal id, flag, pl, salinity, pickup date is what
                // ReplaceCartTask reads by index.
                new ReplaceCartTask().execute(quantity, dealId, brandName, plSize, salinity, pickupDate);
            }
        });

        dialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * dialogAnimation is a style resource used as the window animation. The remaining arguments
     * are passed unchanged to FlashAdHandler when the image is tapped.
     */
    private void showFlashAdDialog(int dialogAnimation, String ad_img, final String ad_id, final String ad_link, final String ad_type, final String ad_tid,
                                   final String ad_title, final String ad_owner_id, final String ad_did, final String ad_pid, final String ad_offertype,
                                   final String ad_aid, final String ad_disval, final String ad_disopr, final String ad_distype, final String ad_dtype,
                                   final String ad_dids, final String ad_update_flag) {

        final Dialog dialog = new Dialog(SmartCartActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.flash_ad_dialog);

        dialog.getWindow().getAttributes().windowAnimations = dialogAnimation;
        ImageView ad_img_view = (ImageView) dialog.findViewById(R.id.img);
        ImageView ad_close = (ImageView) dialog.findViewById(R.id.ad_close);
        // The transparent background leaves only the flash_ad_dialog layout visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // An empty image name skips loading. Otherwise the name is appended to the location string
        // resource.
        if (!ad_img.equals("")) {
            Picasso
                    .get()
                    .load(getResources().getString(R.string.location) + ad_img)
                    .into(ad_img_view);
        }
        // For an update ad the dialog ignores back and outside taps, and the close button is
        // disabled.
        if (ad_update_flag.equalsIgnoreCase("1")) {
            dialog.setCancelable(false);
            ad_close.setEnabled(false);
        }

        ad_img_view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FlashAdHandler flash = new FlashAdHandler();
                Integer adFlag = flash
                        .handleFlashAd(SmartCartActivity.this,
                                ad_id, ad_link, ad_type, ad_tid, ad_title, ad_owner_id, ad_did,
                                ad_pid, ad_offertype, ad_aid, ad_disval, ad_disopr, ad_distype,
                                ad_dtype, ad_dids);
                // handleFlashAd returns 1 when the tap has been handled. Only a non-update ad is
                // then cancelled, so an update ad stays on screen.
                if (adFlag == 1) {
                    if (!ad_update_flag.equalsIgnoreCase("1")) {
                        dialog.cancel();
                    }
                }
            }
        });

        ad_close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog closes before the request is sent, so closing does not wait on the
                // network.
                dialog.dismiss();
                new CloseAdTask().execute(ad_id);
            }
        });

        // The dialog is shown only while the activity is not finishing and pausedFlag is 0, or for
        // an update ad. onPause sets it to 1, and onResume sets it back to 0.
        if (!isFinishing()) {
            // Whether the ad is shown is decided only when the response arrives. A normal ad that
            // arrives while the activity is paused is dropped and is not shown on resume.
            if (pausedFlag == 0 || ad_update_flag.equalsIgnoreCase("1")) {
                dialog.show();
            } else {
                if (!ad_update_flag.equalsIgnoreCase("1")) {
                    dialog.dismiss();
                }
            }
        } else {
            if (!ad_update_flag.equalsIgnoreCase("1")) {
                dialog.dismiss();
            }
        }

        // Widens the dialog window to the full screen width, with the height following its
        // content.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }


}
