/*
 * Runs a search screen for brands, products and categories. On creation it loads the user's trends
 * from the server into three sections: a vertical list under a recent-searches header, a
 * horizontal suggestion strip and a product grid. It also requests a flash ad for this screen at
 * the same time. Typing in the search box starts a server search on every change and replaces the
 * list with Brands, Products and Categories sections, while clearing the box reloads the trends.
 * Every network call runs in its own AsyncTask that reads the user id and token from
 * SessionManager and updates shared views and fields on the main thread. Taps route by the item's
 * type to brand, product-detail or product-list screens, and some taps also save or delete a
 * search entry on the server.
 */
package com.tortenia.user;

import api.ApiClient;
import api.NetworkUtils;
import api.SessionManager;

import app.bookings.FlashAdHandler;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fonts.FontApplier;
import common.SearchItem;
import common.SearchResultAdapter;
import common.SectionHeaderItem;

import androidx.appcompat.app.AppCompatActivity;

import com.tortenia.user.supportedservices.AnalyticsApplication;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all screen state in package-private fields that the inner tasks and adapters read and
 * write directly, so every task callback assumes onCreate has already bound the views and read the
 * session.
 */
public class DealSearchBrandProduct extends AppCompatActivity {
    /**
     * The five URL prefixes come from string resources in onCreate and are prepended to file names
     * or endpoint names from responses. userId, userToken and cartCount come from SessionManager
     * and are refreshed in onResume, and cartCount is forwarded as the count extra on some
     * brand-list intents.
     */
    String brandImageUrl, cartCount,
            userId, userToken , baseUrl, productImageUrl, placeholderUrl,categoryImageUrl;
    /**
     * Used as a 0/1 flag that showAdDialogFor reads when an ad response arrives.
     */
    int paused =0;
    TextView homeLink, titleText, headerText;
    ListView resultsList;
    LinearLayout noResultsLayout , suggestionLayout, productsLayout;
    /**
     * Replaced by a new adapter on each successful trends load instead of being updated in place.
     */
    TrendsAdapter trendsAdapter;
    EditText searchInput;
    ImageView clearButton , micButton;
    RecyclerView brandRecycler;
    /**
     * Taken from the application's default tracker in onCreate; the mic button and the taps that
     * open result screens send events through it.
     */
    private Tracker analyticsTracker;
    AnalyticsApplication app;
    GridView productGrid;
    /**
     * Raw list of HashMaps built from the data2 array. The grid adapter and the grid's click
     * listener both read it by position, so it must be the same list the current adapter holds.
     */
    ArrayList productList;
    Typeface typeface;
    ProgressBar progressBar;
    SessionManager session;

    // Sizes the list to the summed height of its rows so it can sit inside a scrolling parent
    public static void fitListViewHeight(ListView listView) {
        // Without an adapter there are no rows to measure, so the list keeps its current height.
        Adapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        // Mode 0 is MeasureSpec.UNSPECIFIED, so this spec carries the list's current width as a
        // size without constraining the rows to it.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), 0);
        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // Passing the previous row's view back as convertView lets an adapter that recycles
            // views reuse one view for every measurement instead of inflating one per row.
            view = listAdapter.getView(i, view, listView);
            // Only the first row gets explicit layout params, which a recycled view then carries
            // into later measurements.
            if (i == 0)
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

            // Height is unconstrained so each row reports its full natural height, and these
            // heights are summed rather than taken as a maximum.
            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows: 3 rows of 40 px with a 2 px divider give 120 + 2 × 2 =
        // 124 px. Math.max keeps an empty adapter from adding a negative divider count.
        params.height = totalHeight
                + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    /**
     * Stores the count and asks the framework to rebuild the options menu, which is where a
     * changed count can be redrawn.
     */
    private void setCartCount(String result) {
        cartCount = result;
        invalidateOptionsMenu();
    }
    /**
     * Launches the system speech recognizer in free-form mode using the device locale; request
     * code 100 ties the result back to onActivityResult.
     */
    private void startVoiceRecognition() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT,"Try saying Brand or Product name!");
        startActivityForResult(intent,100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the voice request is handled here; a cancelled recognition or missing data leaves
        // the search box unchanged.
        if (requestCode == 100) {
            if(resultCode == RESULT_OK && data != null) {
                // The recognizer orders results by descending confidence, so index 0 is its best
                // guess. Writing it into the box fires the TextWatcher, which starts a SearchTask
                // just as typing would.
                ArrayList<String> results = data.getStringArrayListExtra(
                        RecognizerIntent.EXTRA_RESULTS);
                //setting the returned value to the edittext
                searchInput.setText(results.get(0));
            }
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Passing 0 for both animations makes the return to the previous screen appear without a
        // transition, matching the Up button handling.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deal_search_product_layout);
        // Loaded once and reused for the title and for the text in both adapters' rows.
        typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Regular.ttf");

        Toolbar toolbar = (Toolbar) findViewById(R.id.productsToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The toolbar elevation reuses the toolbar_icon_size dimension as its value.
        getSupportActionBar().setElevation(getResources().getDimension(R.dimen.toolbar_icon_size));
        Drawable upArrow = getResources().getDrawable(R.drawable.toolbar_back_arrow);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        // Walks the whole content view so that the text views inflated from the layout get the
        // Roboto font before individual views are looked up below.
        FontApplier fontApplier = new FontApplier(getAssets(), "fonts/Roboto_Regular.ttf");
        ViewGroup contentView =  findViewById(android.R.id.content);
        fontApplier.applyFont(contentView);

        app = (AnalyticsApplication) getApplication();
        analyticsTracker = app.getDefaultTracker();

        // The user id and token are sent with most server calls made by the inner tasks, so they
        // must be read before the first task is started at the end of this method.
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        userId = user.get("userid") ;
        userToken = user.get("token") ;
        cartCount = user.get("cart");

        // Each prefix is concatenated directly with a file name from a response, such as
        // productImageUrl + logo, with no separator inserted between them.
        baseUrl = getResources().getString(R.string.base_url);
        productImageUrl = getResources().getString(R.string.productImageUrl);
        brandImageUrl = getResources().getString(R.string.brandImageUrl);
        placeholderUrl = getResources().getString(R.string.placeholderUrl);
        categoryImageUrl = getResources().getString(R.string.categoryImageUrl);

        headerText = (TextView)findViewById(R.id.context_textView);
        resultsList = (ListView)findViewById(R.id.listView);
        homeLink = (TextView)findViewById(R.id.homeLink);
        noResultsLayout = (LinearLayout)findViewById(R.id.emptyLayout);
        searchInput = (EditText)findViewById(R.id.searchInput);
        clearButton = (ImageView)findViewById(R.id.clearButton);
        // The clear button starts hidden, and the TextWatcher shows it only while the box holds
        // text.
        clearButton.setVisibility(View.GONE);
        titleText = (TextView)findViewById(R.id.textView6);
        productGrid = (GridView)findViewById(R.id.rowItemgrid);
        suggestionLayout = (LinearLayout)findViewById(R.id.grid_layout);
        productsLayout = (LinearLayout)findViewById(R.id.product_layout);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        micButton = (ImageView)findViewById(R.id.micInput);
        brandRecycler =  (RecyclerView) findViewById(R.id.recycler_view);

        titleText.setTypeface(this.typeface);

        // Clearing the text fires the TextWatcher with an empty string, which reloads the trends.
        // Focus is restored so the user can type again.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchInput.setText("");
                searchInput.requestFocus();
            }
        });
        micButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("Search screen").setAction("Click on Mic input").build());
                startVoiceRecognition();
            }
        });

        // Every change to the text goes through here and starts a network task, including the
        // programmatic ones from the clear button and voice input. Earlier tasks are not
        // cancelled, so results are applied in the order their responses finish.
        searchInput.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                // Prefixing an empty string just converts the CharSequence to a String.
                String query = "" + s.toString();
                // An empty box brings back the trend sections: the suggestion strip is made
                // visible again and a new FetchTrendsTask repopulates all three sections.
                if (query.equals("")) {
                    clearButton.setVisibility(View.GONE);
                    suggestionLayout.setVisibility(View.VISIBLE);
                    // Each branch checks connectivity first and only shows a short toast when
                    // offline, leaving whatever the screen showed before.
                    final Boolean isConnected = NetworkUtils.isNetworkAvailable(DealSearchBrandProduct.this);
                    if (isConnected) {
                        new FetchTrendsTask().execute();
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                    }
                }else{
                    clearButton.setVisibility(View.VISIBLE);
                    final Boolean isConnected = NetworkUtils.isNetworkAvailable(DealSearchBrandProduct.this);
                    if (isConnected) {
                        // The full current text is sent each time, so typing 'ab' sends one search
                        // for 'a' and another for 'ab'.
                        new SearchTask().execute(query);
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });

        // Opens the home screen on top of this one; this activity is not finished here.
        homeLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DealSearchBrandProduct.this, HomePageAfterLogin.class);
                startActivity(intent);
                overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
            }
        });

        // Both requests start as soon as the views are bound. The flash ad task receives only the
        // simple class name and adds the package itself.
        new FetchTrendsTask().execute();
        new FlashAdTask().execute(getClass().getSimpleName());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes this screen without animation instead of navigating to a parent activity.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                overridePendingTransition(0, 0);
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }
    }

    /**
     * Clears the paused flag and rereads the session, so a cart count or token changed while this
     * screen was in the background is used by later requests and shown in the menu.
     */
    @Override
    public void onResume() {
        super.onResume();
        paused = 0;
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        userId = user.get("userid");
        userToken = user.get("token");
        cartCount = user.get("cart");
        setCartCount(cartCount);
    }

    /**
     * Loads the three trend sections from the getTrends endpoint. The progress bar is shown in
     * onPreExecute and hidden first thing in showTrends, whatever the response.
     */
    private class FetchTrendsTask extends AsyncTask<String, Void, String> {
        protected String fetchTrends(String... arg) {
            String urlToRead = "" + baseUrl + "getTrends";
            ApiClient apiClient = new ApiClient(getApplicationContext());
            // Runs on the background thread through doInBackground and returns the raw response
            // string, which showTrends checks for null or empty.
            return apiClient.fetchAccountData(urlToRead, userId, userToken);
        }

        /**
         * Runs on the main thread through onPostExecute and rebuilds the list, suggestion strip
         * and product grid from one response; every view access assumes onCreate has bound them.
         */
        protected void showTrends(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            try {
                // A null or empty response opens JsonResponseAlertActivity instead, while a
                // non-success status leaves every section as it was.
                if (result != null && !result.isEmpty()){
                    JSONObject responseObject = new JSONObject(result);
                    String statusInfo = responseObject.getString("status");
                    ArrayList trendsList = new ArrayList();
                    ArrayList dataList = new ArrayList<>();
                    ArrayList productsList = new ArrayList<>();
                    if(statusInfo.equals("success")){

                        // data feeds the recent list, data1 the suggestion strip and data2 the
                        // product grid. getJSONArray throws if any of the three keys is missing,
                        // which skips all rendering and reaches the JSONException handler.
                        JSONArray trendsArray = responseObject.getJSONArray("data");
                        JSONArray dataArray = responseObject.getJSONArray("data1");
                        JSONArray productsArray = responseObject.getJSONArray("data2");

                        // The empty-state layout appears only when all three arrays are empty; any
                        // non-empty section hides it.
                        if(trendsArray.length() == 0 && dataArray.length() == 0 && productsArray.length() == 0){
                            noResultsLayout.setVisibility(View.VISIBLE);
                        }else{
                            noResultsLayout.setVisibility(View.GONE);
                        }

                        if(trendsArray.length() != 0) {
                            resultsList.setVisibility(View.VISIBLE);
                            // The section header occupies position 0, so the first trend sits at
                            // position 1 and adapter positions include the header.
                            trendsList.add(new SectionHeaderItem(getString(R.string.search_recent)));
                            for (int j = 0; j < trendsArray.length(); j++) {
                                JSONObject trend = trendsArray.getJSONObject(j);
                                String categoryId = trend.optString("id");
                                String categoryName = trend.optString("category_name");
                                String dealCount = trend.optString("dealcount");
                                String type = trend.optString("type");
                                String dtype = trend.optString("dtype");
                                String dealId = trend.optString("deal_id");
                                String categoryLogoImage;
                                // The logo prefix depends on type, compared case-insensitively.
                                // 'product' uses productImageUrl and 'brand' uses brandImageUrl,
                                // while an empty logo or any other type falls back to
                                // placeholderUrl + 'noImage.png'. For example, type 'Brand' with
                                // logo 'a.png' becomes brandImageUrl + 'a.png'.
                                if (!trend.optString("logo").equals("") && type.equalsIgnoreCase("product")) {
                                    categoryLogoImage = productImageUrl + trend.optString("logo");
                                    trendsList.add(new SearchItem(categoryName, dealCount, categoryId, type, dtype, "", dealId, categoryLogoImage));
                                } else if (!trend.optString("logo").equals("") && type.equalsIgnoreCase("brand")) {
                                    categoryLogoImage = brandImageUrl + trend.optString("logo");
                                    trendsList.add(new SearchItem(categoryName, dealCount, categoryId, type, dtype, "", dealId, categoryLogoImage));
                                } else {
                                    categoryLogoImage = placeholderUrl + "noImage.png";
                                    trendsList.add(new SearchItem(categoryName, dealCount, categoryId, type, dtype, "", dealId, categoryLogoImage));
                                }
                            }
                        }else{
                            resultsList.setVisibility(View.GONE);
                        }

                        // The adapter is replaced even when trendsList is empty, which clears
                        // earlier rows. fitListViewHeight runs after setAdapter because it
                        // measures the rows through the adapter.
                        SearchResultAdapter listAdapter = new SearchResultAdapter(DealSearchBrandProduct.this, trendsList);
                        resultsList.setAdapter(listAdapter);
                        DealSearchBrandProduct.fitListViewHeight(resultsList);
                        resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // The listener closes over this load's trendsList, so positions
                                // map to the same list the adapter was built from.
                                SearchItem item = (SearchItem)trendsList.get(position);
                                String tid_pid = item.id;
                                String type = item.type;
                                String dtype = item.dtype;
                                String dealId = item.dealId;
                                String title = item.categoryName;

                                Log.e("Trends Images------->",item.logo);


                                // Routing compares type case-sensitively, unlike the logo choice
                                // above. Exactly 'brand' opens the brand list with the cart count,
                                // and 'product' with a deal id other than '0' opens product
                                // details. Anything else, such as 'Brand' or a product with deal
                                // id '0', opens the product list.
                                if (type.equals("brand")) {
                                    analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("ProductBrandList ").setAction("ProductBrandList --> " + title+" ("+tid_pid+" )").build());
                                    Intent intent = new Intent(DealSearchBrandProduct.this, ProductBrandListActivity.class);
                                    intent.putExtra("tid", tid_pid);
                                    intent.putExtra("type", type);
                                    intent.putExtra("dtype", dtype);
                                    intent.putExtra("title", title);
                                    intent.putExtra("count",cartCount);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
                                } else if (type.equals("product") && !dealId.equals("0")) {
                                    analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("Search to Product details ").setAction("Product details --> " + title).build());
                                    Intent intent = new Intent(DealSearchBrandProduct.this, ProductDetailsActivity.class);
                                    intent.putExtra("pid", tid_pid);
                                    intent.putExtra("deal_id", dealId);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
                                } else {
                                    analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("Product List ").setAction("Search Product List" + title + ", Id" + tid_pid).build());
                                    Intent intent = new Intent(DealSearchBrandProduct.this, ProductListActivity.class);
                                    intent.putExtra("pid", tid_pid);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
                                }
                            }

                        });

                        // Suggestion entries are stored as maps whose keys TrendsAdapter reads
                        // back: cid, ccategory_name, cdealcount, ctype, dealtype, deal_id and
                        // logo.
                        if(dataArray.length() != 0) {
                            suggestionLayout.setVisibility(View.VISIBLE);
                            for (int k = 0; k < dataArray.length(); k++) {
                                JSONObject data = dataArray.getJSONObject(k);
                                String categoryId = data.optString("id");
                                String categoryName = data.optString("category_name");
                                String dealCount = data.optString("dealcount");
                                String type = data.optString("type");
                                String dtype = data.optString("dtype");
                                String dealId = data.optString("deal_id");
                                final HashMap dataMap = new HashMap<>();
                                dataMap.put("cid", categoryId);
                                dataMap.put("ccategory_name", categoryName);
                                dataMap.put("cdealcount", dealCount);
                                dataMap.put("ctype", type);
                                dataMap.put("dealtype", dtype);
                                dataMap.put("deal_id", dealId);

                                if (!data.optString("logo").equals("") && type.equalsIgnoreCase("product")) {
                                    dataMap.put("logo", productImageUrl + data.optString("logo"));
                                } else if (!data.optString("logo").equals("") && type.equalsIgnoreCase("brand")) {
                                    dataMap.put("logo", brandImageUrl + data.optString("logo"));
                                } else if (!data.optString("logo").equals("") && type.equalsIgnoreCase("Pcategory")) {
                                    dataMap.put("logo", categoryImageUrl+data.optString("logo"));
                                } else {
                                    dataMap.put("logo", placeholderUrl + "noImage.png");
                                }
                                dataList.add(dataMap);
                            }
                        }else{
                            suggestionLayout.setVisibility(View.GONE);
                        }

                        // A new horizontal layout manager and adapter are attached on each load,
                        // so the strip restarts from the first item.
                        LinearLayoutManager layoutManager = new LinearLayoutManager(DealSearchBrandProduct.this, LinearLayoutManager.HORIZONTAL, false);
                        trendsAdapter = new TrendsAdapter(dataList);

                        brandRecycler.setLayoutManager(layoutManager);

                        brandRecycler.setAdapter(trendsAdapter);


                        // A fresh list is assigned before filling. The grid click listener reads
                        // this field rather than a local, so it sees this load's entries.
                        productList = new ArrayList<>();

                        if(productsArray.length() != 0) {
                            productsLayout.setVisibility(View.VISIBLE);
                            for(int i=0; i< productsArray.length(); i++){
                                JSONObject keyWord = productsArray.getJSONObject(i);
                                String categoryId = keyWord.optString("id");
                                String categoryName = keyWord.optString("category_name");
                                String dealCount = keyWord.optString("dealcount");
                                String type = keyWord.optString("type");
                                String dtype = keyWord.optString("dtype");
                                String dealId = keyWord.optString("deal_id");
                                // Grid entries use the key id rather than cid and plogo rather
                                // than logo; ProductGridAdapter and the click listener below
                                // depend on these names.
                                final HashMap productsMap = new HashMap<>();
                                productsMap.put("id", categoryId);
                                productsMap.put("ccategory_name", categoryName);
                                productsMap.put("cdealcount", dealCount);
                                productsMap.put("ctype", type);
                                productsMap.put("dealtype", dtype);
                                productsMap.put("deal_id", dealId);

                                if (!keyWord.optString("logo").equals("") && type.equalsIgnoreCase("product")) {
                                    productsMap.put("plogo", productImageUrl + keyWord.optString("logo"));
                                } else if (!keyWord.optString("logo").equals("") && type.equalsIgnoreCase("brand")) {
                                    productsMap.put("plogo", brandImageUrl + keyWord.optString("logo"));
                                } else {
                                    productsMap.put("plogo", placeholderUrl + "noImage.png");
                                }
                                productList.add(productsMap);
                            }
                        }else{
                            productsLayout.setVisibility(View.GONE);
                        }
                        ProductGridAdapter productAdapter = new ProductGridAdapter(DealSearchBrandProduct.this,productList);
                        productGrid.setAdapter(productAdapter);

                        productGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                                // Each value is looked up again by position in productList because
                                // ProductGridAdapter.getItem returns null.
                                String tid_pid = (String) ((HashMap) (productList.get(position))).get("id") ;
                                String cntgry_name = (String) ((HashMap) (productList.get(position))).get("ccategory_name") ;
                                String dealCount = (String) ((HashMap) (productList.get(position))).get("cdealcount") ;
                                String type = (String) ((HashMap) (productList.get(position))).get("type") ;
                                String dtype = (String) ((HashMap) (productList.get(position))).get("dealtype") ;
                                String dealId = (String) ((HashMap) (productList.get(position))).get("deal_id") ;
                                String categoryimg = (String) ((HashMap) (productList.get(position))).get("plogo") ;
                                String catrgory_type = (String) ((HashMap) (productList.get(position))).get("ctype") ;

                                // Only brand entries react to a tap, and this branch sends no cart
                                // count; taps on other types do nothing.
                                if(catrgory_type.equals("brand")) {
                                    analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("Search to ProductBrandsList ").setAction("Product Brands List --> "+ cntgry_name).build());
                                    Intent intent = new Intent(DealSearchBrandProduct.this, ProductBrandListActivity.class);
                                    intent.putExtra("tid", tid_pid);
                                    intent.putExtra("type", catrgory_type);
                                    intent.putExtra("dtype", dtype);
                                    intent.putExtra("title", cntgry_name);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
                                }
                            }
                        });

                    }

                } else{
                    // An empty or missing body sends the user to JsonResponseAlertActivity rather
                    // than showing a toast as SearchTask does.
                    Intent intent = new Intent(DealSearchBrandProduct.this, JsonResponseAlertActivity.class);
                    startActivity(intent);
                }
            } catch (JSONException w){
                // Parse errors are reported to analytics, while null pointer and other exceptions
                // are only printed. In each case the sections already updated before the failure
                // stay on screen.
                AnalyticsApplication.getInstance().trackException(w);
                w.printStackTrace();
            }catch (NullPointerException e1) {
                e1.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(String... urls) {
            // The varargs are passed through unchanged, though fetchTrends does not read them, and
            // every call site executes this task without arguments.
            return fetchTrends(urls);

        }

        @Override
        protected void onPostExecute(String result) {
            showTrends(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown before the request starts. Several tasks share this one bar, so whichever
            // finishes first hides it even if others are still running.
            progressBar.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Binds the suggestion maps to a horizontal strip of image-and-name rows. Tapping the row's
     * itemLayout deletes that search entry, while tapping the item view opens the matching list or
     * detail screen.
     */
    private class TrendsAdapter extends RecyclerView.Adapter<TrendsAdapter.TrendViewHolder> {

        String resourceBase = getResources().getString(R.string.base_url);
        /**
         * Raw list of HashMaps from showTrends, read by position using the keys written there.
         */
        ArrayList  items ;

        public class TrendViewHolder extends RecyclerView.ViewHolder {

            ImageView thumbnail;
            AppCompatTextView categoryName;
            LinearLayout itemLayout;

            public TrendViewHolder(View view) {
                super(view);
                thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
                categoryName = (AppCompatTextView)view.findViewById(R.id.category);
                itemLayout = (LinearLayout) view.findViewById(R.id.itemLayout);
            }
        }

        public TrendsAdapter( ArrayList data) {
            this.items = data;
        }

        @Override
        public TrendsAdapter.TrendViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Inflated with the parent so that layout params apply, but not attached to it, as
            // RecyclerView requires.
            LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.dims_row_item, parent, false);

            return new TrendsAdapter.TrendViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }


        @Override
        public void onBindViewHolder(TrendsAdapter.TrendViewHolder holder, final int position) {
            // fit() makes Picasso wait until the thumbnail is measured and then scale the image to
            // its bounds. Entries with no logo or an unmatched type carry the placeholder URL
            // here.
            Picasso.get().load((String) ((HashMap)items.get(position)).get("logo")).fit().into(holder.thumbnail);

            holder.categoryName.setText((String) ((HashMap) items.get(position)).get("ccategory_name"));
            holder.categoryName.setTypeface(typeface);
            // The position is captured at bind time and stays valid because the list is not
            // changed after the adapter is built; a successful delete builds a new adapter through
            // FetchTrendsTask.
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Sends the entry's cid and deal count to DeleteSearchTask, which reloads the
                    // trends when the server reports success.
                    String[] params = new String[]{(String) ((HashMap) items.get(position)).get("cid"),
                            (String) ((HashMap) items.get(position)).get("cdealcount")
                    };
                    new DeleteSearchTask().execute(params);
                }
            });

            // Reads the entry's fields again by position, routes by ctype, and sends an analytics
            // event before each navigation.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String tid_pid = (String) ((HashMap) items.get(position)).get("cid");
                    String type = (String) ((HashMap) items.get(position)).get("ctype");
                    String dtype = (String) ((HashMap) items.get(position)).get("dealtype");
                    String dealId = (String) ((HashMap) items.get(position)).get("deal_id");
                    String dealCount = (String) ((HashMap) items.get(position)).get("cdealcount");
                    String title = (String) ((HashMap) items.get(position)).get("ccategory_name");

                    // Exactly 'brand' opens the brand list with the cart count; 'product' with a
                    // deal id other than '0' opens product details.
                    if(type.equals("brand")){
                        analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("Product List ").setAction("Search Product List"+title+" "+tid_pid).build());
                        Intent intent = new Intent(DealSearchBrandProduct.this, ProductBrandListActivity.class);
                        intent.putExtra("tid", tid_pid);
                        intent.putExtra("type", type);
                        intent.putExtra("dtype", dtype);
                        intent.putExtra("title", title);
                        intent.putExtra("count",cartCount);
                        startActivity(intent);
                        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);

                    }
                    else if(type.equals("product") && !dealId.equals("0")){
                        analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("Search --> Product details ").setAction("Search --> " + title).build());
                        Intent intent = new Intent(DealSearchBrandProduct.this, ProductDetailsActivity.class);
                        intent.putExtra("pid",tid_pid);
                        intent.putExtra("deal_id",dealId);
                        startActivity(intent);
                        overridePendingTransition(R.anim.enter_from_right,R.anim.exit_to_left);
                    }
                    else {
                        // The fallback differs from the recent list: it opens
                        // ProductBrandListActivity without a cart count rather than
                        // ProductListActivity.
                        analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("Product List ").setAction("Search Product List"+title+", Id"+tid_pid).build());
                        Intent intent = new Intent(DealSearchBrandProduct.this, ProductBrandListActivity.class);
                        intent.putExtra("tid", tid_pid);
                        intent.putExtra("type", type);
                        intent.putExtra("dtype", dtype);
                        intent.putExtra("title", title);
                        startActivity(intent);
                        overridePendingTransition(R.anim.enter_from_right,R.anim.exit_to_left);
                    }
                }
            });

        }

    }
    /**
     * Runs the typed query against searchbybrand_product and replaces the list with up to three
     * sections, Brands, Products and Categories in that order, each with its own header.
     */
    private class SearchTask extends AsyncTask<String, Void, String>
    {
        protected String searchByBrand(String... arg)
        {
            String urlToRead = baseUrl + "searchbybrand_product";
            ApiClient apiClient = new ApiClient(getApplicationContext());
            // Only the first argument is used; it is the full text of the search box at the time
            // of the change.
            return apiClient.search(urlToRead, userId, userToken, arg[0]);
        }
        protected void handleSearchResponse(String result)
        {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            try {
                // A null or empty body only shows a toast; unlike the trends path, no screen is
                // opened.
                if (result != null && !result.isEmpty()) {
                    JSONObject responseObject = new JSONObject(result);
                    String statusInfo = responseObject.getString("status");
                    ArrayList searchResultList = new ArrayList();

                    // A successful search hides the suggestion strip and product grid, so only the
                    // results list and the empty state remain.
                    if (statusInfo.equals("success")){
                        suggestionLayout.setVisibility(View.GONE);
                        productsLayout.setVisibility(View.GONE);

                        JSONArray productsArray = responseObject.getJSONArray("products");
                        JSONArray brandsArray = responseObject.getJSONArray("brands");
                        JSONArray categoriesArray = responseObject.getJSONArray("categories");
                        // String flag set to '1' as soon as any section has rows; it decides
                        // between the results list and the empty-state layout below.
                        String loadListView ="0";
                        if(brandsArray.length() != 0) {
                            searchResultList.add(new SectionHeaderItem("Brands"));
                            for (int k = 0; k < brandsArray.length(); k++) {
                                JSONObject brand = brandsArray.getJSONObject(k);
                                String categoryId = brand.optString("id");
                                String categoryName = brand.optString("category_name");
                                String dealCount = brand.optString("dealcount");
                                String type = brand.optString("type");
                                String dtype = brand.optString("dtype");
                                String categoryLogoImage;
                                // Brand rows get brandImageUrl regardless of their type field, and
                                // brands and categories carry empty strings for click and deal id.
                                if (!brand.optString("logo").equals("")) {
                                    categoryLogoImage = brandImageUrl + brand.optString("logo");
                                    searchResultList.add(new SearchItem(categoryName, dealCount, categoryId, type, dtype, "","", categoryLogoImage));
                                } else {
                                    categoryLogoImage = placeholderUrl + "noImage.png";
                                    searchResultList.add(new SearchItem(categoryName, dealCount, categoryId, type, dtype, "", "", categoryLogoImage));
                                }
                            }
                            loadListView="1";
                        }
                        if(productsArray.length() != 0) {
                            searchResultList.add(new SectionHeaderItem("Products"));
                            for (int i = 0; i < productsArray.length(); i++) {
                                JSONObject product = productsArray.getJSONObject(i);
                                String categoryId = product.optString("id");
                                String categoryName = product.optString("category_name");
                                String dealCount = product.optString("dealcount");
                                String type = product.optString("type");
                                String dtype = product.optString("dtype");
                                // Only product rows carry the click value and a deal id, which the
                                // tap handler below uses to choose product details.
                                String click = product.optString("click");
                                String dealId = product.optString("deal_id");
                                String categoryLogoImage;
                                if (!product.optString("logo").equals("")) {
                                    categoryLogoImage = productImageUrl + product.optString("logo");
                                    searchResultList.add(new SearchItem(categoryName, dealCount, categoryId, type, dtype, click, dealId, categoryLogoImage));
                                } else {
                                    categoryLogoImage = placeholderUrl + "noImage.png";
                                    searchResultList.add(new SearchItem(categoryName, dealCount, categoryId, type, dtype, click, dealId, categoryLogoImage));
                                }
                            }
                            loadListView="1";

                        }
                        if(categoriesArray.length() != 0) {
                            searchResultList.add(new SectionHeaderItem("Categories"));
                            for (int j = 0; j < categoriesArray.length(); j++) {
                                JSONObject category = categoriesArray.getJSONObject(j);
                                String categoryId = category.optString("id");
                                String categoryName = category.optString("category_name");
                                String dealCount = category.optString("dealcount");
                                String type = category.optString("type");
                                String dtype = category.optString("dtype");
                                String categoryLogoImage;
                                if (!category.optString("logo").equals("")) {
                                    // Category rows get categoryImageUrl, so each section uses one
                                    // fixed prefix for all of its rows.
                                    categoryLogoImage = categoryImageUrl + category.optString("logo");
                                    searchResultList.add(new SearchItem(categoryName, dealCount, categoryId, type, dtype, "","", categoryLogoImage));
                                } else {
                                    categoryLogoImage = placeholderUrl + "noImage.png";
                                    searchResultList.add(new SearchItem(categoryName, dealCount, categoryId, type, dtype, "", "", categoryLogoImage));
                                }
                            }
                            loadListView="1";

                        }
                        // For example, no brands, two products and no categories give a list of
                        // one header plus two rows and set the flag, so the list is shown and the
                        // empty layout hidden.
                        if(loadListView.equals("1")) {
                            resultsList.setVisibility(View.VISIBLE);
                            noResultsLayout.setVisibility(View.GONE);
                        } else{
                            resultsList.setVisibility(View.GONE);
                            noResultsLayout.setVisibility(View.VISIBLE);
                        }
                    }

                    // This runs for any parsed response, so a non-success status installs an empty
                    // adapter and clears the previous results without changing visibility.
                    SearchResultAdapter listAdapter = new SearchResultAdapter(DealSearchBrandProduct.this, searchResultList );
                    resultsList.setAdapter(listAdapter);
                    DealSearchBrandProduct.fitListViewHeight(resultsList);

                    resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Positions include section headers, because each section starts with
                            // a SectionHeaderItem.
                            SearchItem item = (SearchItem)searchResultList.get(position);
                            String tid_pid = item.id;
                            String type = item.type;
                            String dtype = item.dtype;
                            String dealId = item.dealId;
                            String dealCount = item.dealCount;
                            String title = item.categoryName;
                            // Brands and 'Pcategory' categories both open the brand list. Before
                            // that, the choice is recorded with SaveSearchTask using code '3' for
                            // brands and '2' for categories.
                            if(type.equals("brand") || type.equals("Pcategory")) {
                                analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("Search to Product Brands List ").setAction("Product Brands List-->" + title).build());
                                if(type.equals("brand")) {
                                    new SaveSearchTask().execute(tid_pid, "3");
                                }
                                else{
                                    new SaveSearchTask().execute(tid_pid, "2");
                                }
                                Intent intent = new Intent(DealSearchBrandProduct.this, ProductBrandListActivity.class);
                                intent.putExtra("tid", tid_pid);
                                intent.putExtra("type", type);
                                intent.putExtra("dtype", dtype);
                                intent.putExtra("title", title);
                                intent.putExtra("id", tid_pid);
                                intent.putExtra("count", cartCount);
                                startActivity(intent);
                                overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
                            } else {
                                // Products are split by deal count: exactly '1' goes straight to
                                // product details. Any other value, for example '4' or an empty
                                // string, opens the product list for the id.
                                if(dealCount.equals("1")){
                                    // Both a null deal id and the text 'null' count as missing. A
                                    // missing deal id, or a product id of 'null', shows a toast
                                    // with both values instead of navigating.
                                    if (dealId != null && !dealId.equals("null") && !dealId.equals(null)) {
                                        if (tid_pid.equals("null")) {
                                            Toast.makeText(getApplicationContext(), "Deal Id " + dealId + "\nPid " + tid_pid, Toast.LENGTH_SHORT).show();
                                        } else {
                                            analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("Seach to Product details ").setAction("Product Details --> " + title).build());
                                            // The save request runs alongside the new activity,
                                            // and its response is not inspected.
                                            new SaveSearchTask().execute(tid_pid, "1");
                                            Intent intent = new Intent(DealSearchBrandProduct.this, ProductDetailsActivity.class);
                                            intent.putExtra("pid", tid_pid);
                                            intent.putExtra("deal_id", dealId);
                                            startActivity(intent);
                                            overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
                                        }
                                    } else {
                                        Toast.makeText(getApplicationContext(), "Deal Id " + dealId + "\nPid " + tid_pid, Toast.LENGTH_SHORT).show();
                                    }
                                } else{
                                    analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("Search to Product Deals List ").setAction("Product Deals --> " + title).build());
                                    new SaveSearchTask().execute(tid_pid, "1");
                                    Intent intent = new Intent(DealSearchBrandProduct.this, ProductListActivity.class);
                                    intent.putExtra("pid", tid_pid);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
                                }
                            }
                        }
                    });
                } else{
                    Toast.makeText(getApplicationContext(), R.string.json_alert, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                // Exceptions are handled as in showTrends: parse errors go to analytics, and
                // others are only printed.
                AnalyticsApplication.getInstance().trackException(e);
                e.printStackTrace();
            }catch (NullPointerException e1) {
                e1.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        @Override
        protected String doInBackground(String... value)
        {
            return searchByBrand(value);
        }
        @Override
        protected void onPostExecute(String result)
        {
            handleSearchResponse(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Records a chosen result on the server through saveSearch, sending the id and the code chosen
     * by the tap handler; the response only hides the progress bar.
     */
    private class SaveSearchTask extends AsyncTask<String, Void, String>
    {
        protected String saveSearch(String... arg)
        {
            String urlToRead = baseUrl + "saveSearch";

            ApiClient apiClient = new ApiClient(getApplicationContext());
            // arg[0] is the item id and arg[1] is the code '1', '2' or '3' passed by the search
            // result listener.
            return apiClient.fetchSearch(urlToRead, userId, userToken, arg[0], arg[1]);
        }
        protected void handleSaveResponse(String result)
        {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
        }
        @Override
        protected String doInBackground(String... value)
        {
            return saveSearch(value);
        }
        @Override
        protected void onPostExecute(String result)
        {
            handleSaveResponse(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Removes a suggestion entry on the server and, on success, reloads all three trend sections.
     */
    private class DeleteSearchTask extends AsyncTask<String, Void, String>
    {
        protected String deleteSearch(String... arg)
        {
            String urlToRead = baseUrl + "deleteSearch";

            ApiClient apiClient = new ApiClient(getApplicationContext());
            // Unlike the other calls, this request sends only the entry's cid and deal count,
            // without the user id or token.
            return apiClient.fetchBySid(urlToRead,  arg[0], arg[1]);
        }
        protected void handleDeleteResponse(String result)
        {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            try {
                if (result != null && !result.isEmpty()){
                    JSONObject responseObject = new JSONObject(result);
                    String statusInfo = responseObject.getString("status");
                    // A non-success status leaves the strip unchanged, including the entry that
                    // was tapped.
                    if(statusInfo.equals("success")){
                        new FetchTrendsTask().execute();
                    }
                } else {
                    // An empty response opens the alert screen, matching FetchTrendsTask.
                    Intent intent = new Intent(DealSearchBrandProduct.this, JsonResponseAlertActivity.class);
                    startActivity(intent);
                }

            }catch (JSONException w){
                AnalyticsApplication.getInstance().trackException(w);
                w.printStackTrace();
            }catch (NullPointerException e1) {
                e1.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        @Override
        protected String doInBackground(String... value)
        {
            return deleteSearch(value);
        }
        @Override
        protected void onPostExecute(String result)
        {
            handleDeleteResponse(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Asks getFlashAd for an ad to show on this screen and, if the response holds one, builds and
     * shows the ad dialog.
     */
    private class FlashAdTask extends AsyncTask<String, Void, String> {
        String title = getResources().getString(R.string.flash_ad_title);
        String message = getResources().getString(R.string.flash_ad_message);
        /**
         * Sent as a constant flag value with every flash ad request.
         */
        String flag = "1";

        protected String fetchFlashAd(String... arg) {
            String urlToRead = "" + baseUrl + "getFlashAd";

            ApiClient apiClient = new ApiClient(getApplicationContext());
            // The server expects a fully qualified screen name. The caller passes only
            // getSimpleName(), so the package is prefixed here. For example,
            // "DealSearchBrandProduct" is sent as "com.tortenia.user.DealSearchBrandProduct".
            return apiClient.logActivity(urlToRead, userId, userToken, flag, "com.tortenia.user."+arg[0]);
        }

        /**
         * Runs on the main thread; this task does not touch the progress bar.
         */
        protected void handleFlashAdResponse(String response) {
            super.onPostExecute(response);
            try {
                if (response != null && !response.isEmpty()){
                    JSONObject responseObject = new JSONObject(response);

                    // getJSONArray throws when imgs is missing, which reaches the JSONException
                    // handler, so nothing is shown.
                    JSONArray adImages = responseObject.getJSONArray("imgs");
                    if (adImages.length() != 0) {
                        // Only the first ad is used. Every key read below must be present, since
                        // getString throws on a missing key and the ad is then dropped.
                        JSONObject image = adImages.getJSONObject(0);
                        String img = image.getString("img");
                        String sno = image.getString("sno");
                        String id = image.getString("id");
                        String ad_id = image.getString("ad_id");
                        String dis_val = image.getString("dis_val");
                        String dis_opr = image.getString("dis_opr");
                        String dis_type = image.getString("dis_type");
                        String type = image.getString("type");
                        String tid = image.getString("tid");
                        String dtype = image.getString("dtype");
                        String title = image.getString("title");
                        String ownerid = image.getString("ownerid");
                        String deal_id = image.getString("deal_id");
                        String deal_ids = image.getString("deal_ids");
                        String app_updateflag = image.getString("app_updateflag");
                        String pid = image.getString("pid");
                        // A delay_time that is not a whole number throws NumberFormatException,
                        // which the generic catch logs and reports to analytics, so no dialog
                        // appears.
                        long delay_time = Long.parseLong(image.getString("delay_time"));
                        String deal_offer_type = image.getString("deal_offer_type");
                        String link = image.getString("link");
                        String count = responseObject.getString("count");
                        String show = responseObject.getString("show");

                        // Arguments are passed in the order documented on showAdDialogFor, with
                        // the full-screen dialog animation style first.
                        showAdDialogFor(R.style.DialogAnimationFullScreen, img, ad_id, link, type, id, title, ownerid, deal_id, pid,deal_offer_type,tid,dis_val,dis_opr,dis_type,dtype,deal_ids,app_updateflag);

                    }
                }
                else {
                    Toast.makeText(getApplicationContext(), R.string.json_alert, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException w){
                w.printStackTrace();
            } catch (Exception e) {
                Log.e("Json Response Error", e.toString());
                AnalyticsApplication.getInstance().trackException(e);
            }
        }

        @Override
        protected String doInBackground(String... urls) {
            return fetchFlashAd(urls);

        }

        @Override
        protected void onPostExecute(String result) {
            handleFlashAdResponse(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Arguments are matched by position, not by name. The caller passes id, title, pid,
     * deal_offer_type, tid, dis_val, dis_opr, dis_type and dtype into the slots named pd_id,
     * brd_id, ptype, dtype, deals_id_ids, dis_val, dis_opr, dis_type and deal_id_type. They reach
     * FlashAdHandler.handleFlashAd in that same order, so reordering either signature changes what
     * the handler receives.
     */
    private void showAdDialogFor(int p, String image,final String ad_id,
                                 final String link, final String type, final String pd_id, final String brd_id,
                                 final String ownerId, final String deal_id, final String ptype, final String dtype
            , final String deals_id_ids, final String dis_val,final String dis_opr,final String dis_type,final String deal_id_type
            ,final String deal_ids, final String app_updateflag){
        // Builds a title-less dialog from custom_popup_layout with a transparent window
        // background, so only the ad image and the close button show.
        final Dialog dialog = new Dialog(this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_popup_layout);

        Window window = dialog.getWindow();
        final WindowManager.LayoutParams wlp = window.getAttributes();

        // p is the animation style resource supplied by the caller.
        wlp.windowAnimations = p;

        final ImageView addImage = (ImageView) dialog.findViewById(R.id.ad_image);
        final ImageView close = (ImageView) dialog.findViewById(R.id.img_close);

        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // An empty image name skips loading and leaves the ad image view as the layout defines it;
        // otherwise the name is appended to the ad_url resource.
        if(!image.equals("")) Picasso.get().load(getResources().getString(R.string.ad_url) + image).into(addImage);

        // A forced update ad cannot be dismissed
        if(app_updateflag.equalsIgnoreCase("1")){
            dialog.setCancelable(false);
            close.setEnabled(false);
        }
        final Dialog dialog1 = dialog;

        addImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A new handler decides what the ad tap does. It returns 1 when it triggered an
                // action, which closes the dialog unless this is a forced update ad.
                FlashAdHandler flashAdHandler = new FlashAdHandler();
                int actionTriggered = flashAdHandler.handleFlashAd(DealSearchBrandProduct.this, ad_id, link, type, pd_id, brd_id, ownerId, deal_id, ptype,dtype,deals_id_ids,dis_val,dis_opr,dis_type,deal_id_type,deal_ids);
                if( actionTriggered == 1 && !app_updateflag.equalsIgnoreCase("1")){
                    dialog1.cancel();
                }
            }

        });

        // Dismissing also reports the close to the server through CloseFlashAdTask with this ad's
        // id.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog1.dismiss();
                new CloseFlashAdTask().execute(ad_id);
            }

        });

        if (!isFinishing())
        {    //show dialog
            // paused is set to 1 in onPause and cleared in onResume. While the screen is paused,
            // any ad response that arrives is dismissed instead of shown, unless it is a forced
            // update ad, which is shown.
            if(paused == 0 || app_updateflag.equalsIgnoreCase("1")) {
                dialog.show();
            } else{
                if(!app_updateflag.equalsIgnoreCase("1")) dialog1.dismiss();
            }
        }else{
            if(!app_updateflag.equalsIgnoreCase("1")) dialog1.dismiss();
        }
        // The layout is set after show so the dialog spans the screen width; this also runs when
        // the dialog was not shown.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    @Override
    protected void onPause() {
        super.onPause();
        paused = 1;
    }

    /**
     * Reports a closed ad to close_FAd; the response is not used.
     */
    class CloseFlashAdTask extends AsyncTask<String, Void, String> {

        protected String closeFlashAd(String... arg) {
            String urlToRead = "" + baseUrl + "close_FAd";

            ApiClient apiClient = new ApiClient(getApplicationContext());
            // The ad id and a constant '1' are sent along with the user's id and token.
            return apiClient.fetchAd(urlToRead, userId, userToken, arg[0], "1");
        }
        protected void handleCloseResponse(String result) {
            super.onPostExecute(result);

        }

        @Override
        protected String doInBackground(String... urls) { return closeFlashAd(urls); }

        @Override
        protected void onPostExecute(String result) {
            handleCloseResponse(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
    /**
     * Fills the product grid from productList maps, showing each entry's plogo image and
     * ccategory_name text.
     */
    private class ProductGridAdapter extends BaseAdapter {

        Context context;
        ArrayList items = new ArrayList();

        /**
         * Stores the activity as the context for inflation and keeps the list passed in, which is
         * the productList field at build time.
         */
        public ProductGridAdapter(DealSearchBrandProduct productListActivity, ArrayList productslist) {
            context = productListActivity;
            items = productslist;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * Returns null, and getItemId returns 0, so click handling must look entries up in
         * productList by position.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position,  View convertView,  ViewGroup parent) {

                // A new row is inflated on every call and convertView is ignored, so rows are not
                // recycled while scrolling.
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View item = inflater.inflate(R.layout.customgridrowitem, null);

                ImageView productImage = (ImageView)item.findViewById(R.id.gridItemImgView);
                TextView categoryName = (TextView)item.findViewById(R.id.categoryNameGrid);

                // The image loads asynchronously into the new view, and the name text gets the
                // shared typeface.
                Picasso.get().load((String) ((HashMap)items.get(position)).get("plogo")).into(productImage);
                categoryName.setTypeface(typeface);
                categoryName.setText((String) ((HashMap)items.get(position)).get("ccategory_name"));

                return item;

        }
    }

}
