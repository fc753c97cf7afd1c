/*
 * Shows a paged list of seed deals fetched from getSeedDeals, filtered by the species, deal type,
 * deal ids and ad id taken from the starting intent. onCreate starts a first-page load and then a
 * flash-ad fetch. Scrolling to the end loads further pages while the last reply's load_more is not
 * "0" and no load is running. Every page is parsed into the deals list, which the adapter reads
 * directly, so notifying the adapter redraws the rows. The cart badge comes from the session's
 * cart value and is re-read in onResume, and paused keeps the flash ad dialog off a screen that is
 * not in front.
 */
package com.tortenia.user;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;

import api.ApiClient;
import api.NetworkUtils;
import api.SessionManager;

import app.bookings.FlashAdHandler;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;
import com.tortenia.user.supportedservices.AnalyticsApplication;

import fonts.FontApplier;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the seed deals of one species, category or flash ad ("pid"), a page at a time from
 * getSeedDeals. A row opens SeedDetailsActivity; the action bar carries the cart with its count.
 * Starters send "pid" and "title", and optionally "deal_ids" and "ad_id" (a multi-deal flash ad)
 * or "dtype_id" (a notification).
 */
public class SeedDealListActivity extends AppCompatActivity {
    /**
     * All four are set in onCreate before any task runs; userId and token are read from the
     * session again in onResume.
     */
    String baseUrl, imageBaseUrl, userId, token;
    /**
     * Filters sent on every getSeedDeals request. All but title become "" when the starter left
     * them out, never null; title may stay null and is then filled from the first reply that names
     * one.
     */
    String speciesId, title, dealType, dealIds, adId;
    /**
     * load_more of the last page read; "0" stops paging.
     */
    String loadMore = "0";
    /**
     * Last page read successfully. A more-load asks for pageNumber + 1 and only advances this once
     * that reply parses.
     */
    int pageNumber = 1;
    /**
     * True from a task's onPreExecute until its onPostExecute, both on the main thread, so the
     * scroll listener cannot start a second load while one is running.
     */
    boolean isLoading = false;
    // set to 1 while the activity is paused, so the flash ad is not shown
    int paused = 0;
    /**
     * Static like the other list screens, so the last count read is shared by every instance.
     */
    static String cartCount = "";
    /**
     * Each row is a string map with the keys id, owner_id, title, oname, location, price,
     * discount_price, image, rate and pl_size, filled by readDeals.
     */
    ArrayList<HashMap<String, String>> deals = new ArrayList<>();
    SeedDealAdapter dealAdapter;
    ListView dealListView;
    ProgressBar progressBar, loadMoreProgress;
    LinearLayout emptyLayout;
    TextView titleView, emptyText;
    Typeface typeface;
    SessionManager session;
    AnalyticsApplication application;
    private Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seed_deal_list);
        // Kept for the title view built in code, which sits in the action bar rather than under
        // the content view that FontApplier walks, and for the empty text.
        typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Regular.ttf");

        ActionBar actionBar = getSupportActionBar();
        titleView = new TextView(this);
        titleView.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        titleView.setMaxLines(1);
        titleView.setTextColor(getResources().getColor(R.color.white));
        // The title size is stored as a string resource, so it must parse as a whole number or
        // onCreate throws NumberFormatException.
        titleView.setTextSize(Integer.parseInt(getResources().getString(R.string.custom_title_font_size)));
        titleView.setTypeface(typeface);
        titleView.setAllCaps(true);
        // show the custom title view
        actionBar.setDisplayOptions(16);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setCustomView(titleView);
        actionBar.setElevation(getResources().getDimension(R.dimen.actionbar_elevation));
        actionBar.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.seed_back_arrow));

        FontApplier fontApplier = new FontApplier(getAssets(), "fonts/Roboto_Regular.ttf");
        ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);
        // Applies the Roboto face from the content root; list rows inflated later get their own
        // FontApplier pass in getView.
        fontApplier.applyFont(contentView);

        baseUrl = getResources().getString(R.string.base_url);
        imageBaseUrl = getResources().getString(R.string.seed_image_base_url);

        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        userId = user.get("userid");
        token = user.get("token");
        // May be null when the session holds no cart value; onCreateOptionsMenu treats null like
        // "0".
        cartCount = user.get("cart");

        application = (AnalyticsApplication) getApplication();
        tracker = application.getDefaultTracker();

        Intent intent = getIntent();
        speciesId = valueOrEmpty(intent.getStringExtra("pid"));
        // title alone keeps null when absent; null and "" both show the default title and let the
        // first reply's title replace it.
        title = intent.getStringExtra("title");
        // A notification names the deal type; a multi-deal flash ad names its deals and itself.
        dealType = valueOrEmpty(intent.getStringExtra("dtype_id"));
        dealIds = valueOrEmpty(intent.getStringExtra("deal_ids"));
        adId = valueOrEmpty(intent.getStringExtra("ad_id"));
        if (title == null || title.equals("")) {
            titleView.setText(R.string.seed_deals_title);
        } else {
            titleView.setText(title);
        }

        dealListView = (ListView) findViewById(R.id.seed_deal_list);
        progressBar = (ProgressBar) findViewById(R.id.seed_deal_progress);
        loadMoreProgress = (ProgressBar) findViewById(R.id.seed_deal_load_more);
        emptyLayout = (LinearLayout) findViewById(R.id.seed_deal_empty_layout);
        emptyText = (TextView) findViewById(R.id.seed_deal_empty_text);
        emptyText.setTypeface(typeface);

        // The adapter gets the deals list itself, not a copy, so rows added by readDeals appear
        // once notifyDataSetChanged is called.
        dealAdapter = new SeedDealAdapter(this, deals);
        dealListView.setAdapter(dealAdapter);

        dealListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap<String, String> deal = deals.get(position);
                tracker.send(new HitBuilders.EventBuilder().setCategory("Seed Deals")
                        .setAction("Click on :" + deal.get("title")).build());
                // Seed details take the deal id as "pid" and its owner as "ownerid".
                Intent details = new Intent(SeedDealListActivity.this, SeedDetailsActivity.class);
                details.putExtra("pid", deal.get("id"));
                details.putExtra("ownerid", deal.get("owner_id"));
                startActivity(details);
                // Slide-in transition for the details screen; leaving this screen uses the back
                // animations instead.
                overridePendingTransition(R.anim.left_in_animation, R.anim.left_out_aniamtion);
            }
        });

        dealListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The next page is asked for once the last row is visible and the server said
                // there are more.
                if (scrollState == SCROLL_STATE_IDLE
                        && dealListView.getLastVisiblePosition() >= dealListView.getCount() - 1
                        && !loadMore.equals("0") && !isLoading) {
                    // Example: with 20 rows, this fires once row index 19 is visible and scrolling
                    // has stopped, provided loadMore is not "0" and isLoading is false.
                    new LoadMoreDealsTask().execute();
                }
            }

            // Left empty: the check runs only when scrolling settles, so a fling past the end asks
            // for at most one page per stop.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // AsyncTask runs these one after the other, so the flash ad asks after the first page.
        new SeedDealsLoadTask().execute();
        // The simple name, "SeedDealListActivity" here, is turned into the full class name inside
        // FlashAdTask.
        new FlashAdTask().execute(getClass().getSimpleName());
    }

    /**
     * Turns a missing extra into "", so requestDeals always sends a string for each filter.
     */
    private static String valueOrEmpty(String value) {
        return value == null ? "" : value;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_seed_deal_list, menu);

        MenuItem cartItem = menu.findItem(R.id.action_cart);
        // The cart item uses a custom action view, which takes the click itself, so the cart is
        // opened from the listener below rather than from onOptionsItemSelected.
        MenuItemCompat.setActionView(cartItem, R.layout.action_bar_cart_layout);
        RelativeLayout cartLayout = (RelativeLayout) MenuItemCompat.getActionView(cartItem);
        ImageView cartIcon = (ImageView) cartLayout.findViewById(R.id.cartImage);
        TextView cartBadge = (TextView) cartLayout.findViewById(R.id.cartCount);
        // An empty count or "0" hides the badge. Any other string is shown unchanged.
        cartIcon.setVisibility(View.VISIBLE);
        if (cartCount == null || cartCount.equals("0") || cartCount.equals("")) {
            cartBadge.setVisibility(View.GONE);
        } else {
            cartBadge.setVisibility(View.VISIBLE);
            cartBadge.setText(cartCount);
        }

        cartLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a connection only a toast appears and the cart screen is not opened.
                if (!NetworkUtils.isNetworkAvailable(SeedDealListActivity.this)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.check_internet), Toast.LENGTH_SHORT).show();
                    return;
                }
                tracker.send(new HitBuilders.EventBuilder().setCategory("Cart").setAction("Cartlist").build());
                // Opens the plain CartListActivity, not its quick-buy subclass.
                Intent intent = new Intent(SeedDealListActivity.this, CartListActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes this screen the same way back does, with the same reverse animation, instead
        // of navigating to a parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.back_in_animation, R.anim.back_out_animation);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity; the transition override must follow that call to replace
        // the default exit animation.
        super.onBackPressed();
        overridePendingTransition(R.anim.back_in_animation, R.anim.back_out_animation);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared on every resume, so a flash ad reply that arrives from now on may show its
        // dialog.
        paused = 0;
        // The cart may have changed on the details or cart screen: redraw the badge.
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        userId = user.get("userid");
        token = user.get("token");
        // The count is static, so this also changes what other instances show;
        // invalidateOptionsMenu makes onCreateOptionsMenu rebuild the badge from it. onResume also
        // runs right after onCreate, so the session is read twice on first start.
        cartCount = user.get("cart");
        invalidateOptionsMenu();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Read by showFlashAd: an ad reply that lands while another screen is in front shows no
        // dialog, and that ad is not shown later.
        paused = 1;
    }

    /**
     * Runs on the load tasks' background thread and returns the raw reply text; callers treat null
     * or empty as a failed request.
     */
    private String requestDeals(int page) {
        String url = baseUrl + "getSeedDeals";
        ApiClient api = new ApiClient(getApplicationContext());
        // No sort, coast or location filter is chosen on this screen.
        return api.fetchSpeciesDeals(url, userId, speciesId, "", "", "", "", dealType, page, dealIds, adId);
    }

    /**
     * Adds the deals of one reply to the list and keeps its load_more. Returns the number added.
     */
    private int readDeals(JSONObject reply) throws JSONException {
        // Read first, so a reply without load_more throws before any deal is added; a "0" here
        // stops the scroll listener from asking for more.
        loadMore = reply.getString("load_more");
        String replyTitle = reply.optString("title", "");
        // The reply's title names the list when the starter sent none.
        if ((title == null || title.equals("")) && !replyTitle.equals("")) {
            title = replyTitle;
            titleView.setText(title);
        }
        // Every listed key must be present in each deal; getString throws JSONException for a
        // missing one, which the calling task catches.
        JSONArray dealsArray = reply.getJSONArray("deals");
        for (int i = 0; i < dealsArray.length(); i++) {
            JSONObject dealObject = dealsArray.getJSONObject(i);
            HashMap<String, String> deal = new HashMap<>();
            deal.put("id", dealObject.getString("id"));
            deal.put("owner_id", dealObject.getString("owner_id"));
            deal.put("title", dealObject.getString("title"));
            deal.put("oname", dealObject.getString("oname"));
            deal.put("location", dealObject.getString("location"));
            deal.put("price", dealObject.getString("price"));
            deal.put("discount_price", dealObject.getString("discount_price"));
            // A JSON null image comes back from getString as the string "null", which getView
            // treats like an empty image.
            deal.put("image", dealObject.getString("image"));
            deal.put("rate", dealObject.getString("rate"));
            deal.put("pl_size", dealObject.getString("pl_size"));
            deals.add(deal);
        }
        dealAdapter.notifyDataSetChanged();
        // The count of this page alone, not the list size; SeedDealsLoadTask uses 0 to show the
        // empty layout.
        return dealsArray.length();
    }

    /**
     * Loads the first page and shows the empty text when it has no deals.
     */
    private class SeedDealsLoadTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set on the main thread before the background work starts, so a scroll event during
            // the first page cannot start a more-load.
            isLoading = true;
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            // Reset so this load always restarts paging from page 1.
            pageNumber = 1;
            return requestDeals(pageNumber);
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            isLoading = false;
            progressBar.setVisibility(View.GONE);
            try {
                // No reply at all opens the shared JSON error screen instead of showing an empty
                // list.
                if (response == null || response.isEmpty()) {
                    Intent intent = new Intent(SeedDealListActivity.this, JsonResponseAlertActivity.class);
                    startActivity(intent);
                    return;
                }
                JSONObject reply = new JSONObject(response);
                // The value is not used; the call only requires the key, so a reply without status
                // goes to the JSONException branch.
                reply.getString("status");
                // Cleared before parsing, so the first page replaces whatever the list holds
                // instead of adding to it.
                deals.clear();
                int count = readDeals(reply);
                if (count == 0) {
                    emptyLayout.setVisibility(View.VISIBLE);
                    dealListView.setVisibility(View.GONE);
                } else {
                    emptyLayout.setVisibility(View.GONE);
                    dealListView.setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {
                Log.e("Issue", "seeddeallist: " + e.toString());
                // A reply that cannot be read shows the empty text; the list's own visibility is
                // left as it was.
                emptyLayout.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                Log.e("Json Response Error", e.toString());
                AnalyticsApplication.getInstance().trackException(e);
            }
        }
    }

    /**
     * Loads the next page and appends it. A failed page leaves the page number where it was.
     */
    private class LoadMoreDealsTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isLoading = true;
            loadMoreProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            // Example: after the first page pageNumber is 1, so this asks for page 2; pageNumber
            // becomes 2 only in onPostExecute.
            return requestDeals(pageNumber + 1);
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            isLoading = false;
            loadMoreProgress.setVisibility(View.GONE);
            try {
                if (response == null || response.isEmpty()) {
                    // loadMore is unchanged here, so the next idle scroll at the end of the list
                    // asks for the same page again.
                    Toast.makeText(getApplicationContext(), R.string.failed_loading_message, Toast.LENGTH_SHORT).show();
                    return;
                }
                JSONObject reply = new JSONObject(response);
                reply.getString("status");
                // Advanced once the reply parses and has a status but before readDeals, so a deal
                // that fails to parse still counts the page as read.
                pageNumber++;
                readDeals(reply);
            } catch (JSONException e) {
                Log.e("Issue", "seeddeallist-more: " + e.toString());
            } catch (Exception e) {
                Log.e("Json Response Error", e.toString());
                AnalyticsApplication.getInstance().trackException(e);
            }
        }
    }

    /**
     * Seed deal rows: image, title, seller, location, PL size, prices and rating.
     */
    class SeedDealAdapter extends BaseAdapter {
        Context context;
        ArrayList<HashMap<String, String>> items;
        LayoutInflater inflater;

        SeedDealAdapter(Context context, ArrayList<HashMap<String, String>> items) {
            this.context = context;
            this.items = items;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Holds the row's views in the convertView tag, so recycled rows skip the findViewById
         * lookups.
         */
        class RowHolder {
            ImageView image;
            TextView title, owner, location, plSize, discountPrice, price, rate;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RowHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.seed_deal_list_item, parent, false);
                holder = new RowHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.seed_deal_image);
                holder.title = (TextView) convertView.findViewById(R.id.seed_deal_title);
                holder.owner = (TextView) convertView.findViewById(R.id.seed_deal_owner);
                holder.location = (TextView) convertView.findViewById(R.id.seed_deal_location);
                holder.plSize = (TextView) convertView.findViewById(R.id.seed_deal_pl_size);
                holder.discountPrice = (TextView) convertView.findViewById(R.id.seed_deal_discount_price);
                holder.price = (TextView) convertView.findViewById(R.id.seed_deal_price);
                holder.rate = (TextView) convertView.findViewById(R.id.seed_deal_rate);
                // The font pass runs only when a row is inflated; recycled rows keep the faces
                // already set.
                new FontApplier(context.getAssets(), "fonts/Roboto_Regular.ttf").applyFont((ViewGroup) convertView);
                convertView.setTag(holder);
            } else {
                holder = (RowHolder) convertView.getTag();
            }
            HashMap<String, String> deal = items.get(position);
            holder.title.setText(deal.get("title"));
            holder.owner.setText(deal.get("oname"));
            holder.location.setText(deal.get("location"));
            // The PL size and the rating are each formatted through a string resource that takes
            // the raw value as its one argument.
            holder.plSize.setText(context.getString(R.string.seed_deal_pl_size, deal.get("pl_size")));
            holder.rate.setText(context.getString(R.string.seed_deal_rating, deal.get("rate")));
            // With no discount price the plain price is the deal price.
            String discountPrice = deal.get("discount_price");
            if (discountPrice.equals("") || discountPrice.equals("0")) {
                holder.discountPrice.setText("\u20B9 " + deal.get("price"));
                // Hidden rather than cleared, since a recycled row may still hold the struck price
                // of another deal.
                holder.price.setVisibility(View.GONE);
            } else {
                // Example: price "500" and discount_price "450" show "₹ 450" and a struck-through
                // "₹ 500".
                holder.discountPrice.setText("\u20B9 " + discountPrice);
                holder.price.setText("\u20B9 " + deal.get("price"));
                // The strike flag is only ever added; rows without a discount hide this view
                // instead of removing it.
                holder.price.setPaintFlags(holder.price.getPaintFlags() | android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);
                holder.price.setVisibility(View.VISIBLE);
            }
            String image = deal.get("image");
            if (image.equals("") || image.equals("null")) {
                holder.image.setImageResource(R.drawable.placeholder_image_rectangle);
            } else {
                // The image path is appended to the seed image base URL. Picasso shows the
                // placeholder while loading and drops the earlier request when a recycled
                // ImageView is reused.
                Picasso.get().load(imageBaseUrl + image).placeholder(R.drawable.placeholder_image_rectangle).into(holder.image);
            }
            return convertView;
        }
    }

    /**
     * Reports a closed flash ad to close_FAd with the ad id and flag "1".
     */
    class CloseAdTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String url = baseUrl + "close_FAd";
            ApiClient api = new ApiClient(getApplicationContext());
            // params[0] is the flash ad's ad_id, passed by the dialog's close button; the reply is
            // not read.
            return api.fetchAd(url, userId, token, params[0], "1");
        }
    }

    /**
     * Fetches the flash ads of this screen and shows the first one. params[0] is the simple name.
     */
    private class FlashAdTask extends AsyncTask<String, Void, String> {
        /**
         * Sent as the ad type on every getFlashAd request from this screen.
         */
        String adType = "1";

        @Override
        protected String doInBackground(String... params) {
            String url = baseUrl + "getFlashAd";
            ApiClient api = new ApiClient(getApplicationContext());
            // The screen is sent by its full class name, "com.tortenia.user.SeedDealListActivity"
            // for this activity.
            return api.logActivity(url, userId, token, adType, "com.tortenia.user." + params[0]);
        }

        @Override
        protected void onPostExecute(String data) {
            super.onPostExecute(data);
            try {
                if (data == null || data.isEmpty()) {
                    // An empty reply only shows a toast, and no dialog appears.
                    Toast.makeText(getApplicationContext(), R.string.ads_unavailable, Toast.LENGTH_SHORT).show();
                    return;
                }
                JSONObject json = new JSONObject(data);
                JSONArray images = json.getJSONArray("imgs");
                // Only the first ad is shown. Every key is required, as on the screens beside this.
                if (images.length() != 0) {
                    JSONObject ad = images.getJSONObject(0);
                    String image = ad.getString("img");
                    ad.getString("sno");
                    String id = ad.getString("id");
                    String flashAdId = ad.getString("ad_id");
                    String disVal = ad.getString("dis_val");
                    String disOpr = ad.getString("dis_opr");
                    String disType = ad.getString("dis_type");
                    String type = ad.getString("type");
                    String tid = ad.getString("tid");
                    String dType = ad.getString("dtype");
                    String adTitle = ad.getString("title");
                    String ownerId = ad.getString("ownerid");
                    String dealId = ad.getString("deal_id");
                    String adDealIds = ad.getString("deal_ids");
                    String appUpdateFlag = ad.getString("app_updateflag");
                    String pid = ad.getString("pid");
                    // Parsed only to require a whole number: a non-numeric delay_time throws
                    // NumberFormatException, which the generic branch catches and tracks.
                    Long.parseLong(ad.getString("delay_time"));
                    String dealOfferType = ad.getString("deal_offer_type");
                    String link = ad.getString("link");
                    json.getString("count");
                    json.getString("show");
                    // The values are passed by position, and most are plain Strings the compiler
                    // cannot tell apart, so this call must follow showFlashAd's parameter order
                    // whenever a field is added.
                    showFlashAd(R.style.DialogAnimation, image, flashAdId, link, type, id, adTitle, ownerId, dealId, pid,
                            dealOfferType, tid, disVal, disOpr, disType, dType, adDealIds, appUpdateFlag);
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
     * The flash ad dialog. With updateFlag "1" the ad cannot be dismissed.
     */
    private void showFlashAd(int animationStyle, String image, final String flashAdId, final String link, final String type,
                             final String id, final String adTitle, final String ownerId, final String dealId, final String pid,
                             final String dealOfferType, final String tid, final String disVal, final String disOpr,
                             final String disType, final String dType, final String adDealIds, final String updateFlag) {
        // The dialog is built on this activity's window; the check before show keeps it off a
        // finishing or paused screen.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.flash_ad_dialog);
        dialog.getWindow().getAttributes().windowAnimations = animationStyle;
        ImageView adImage = (ImageView) dialog.findViewById(R.id.image);
        ImageView closeImage = (ImageView) dialog.findViewById(R.id.cross_button);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // With an empty img the image view keeps what the layout gives it; otherwise the name is
        // appended to the flash ad base URL.
        if (!image.equals("")) {
            Picasso.get().load(getResources().getString(R.string.seed_flash_ad_url) + image).into(adImage);
        }
        // For the update ad, back and outside taps cannot cancel the dialog and the close button
        // stops responding.
        if (updateFlag.equalsIgnoreCase("1")) {
            dialog.setCancelable(false);
            closeImage.setEnabled(false);
        }
        adImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The handler acts on the ad's target. A status of 1 closes the dialog, except for
                // the update ad, which stays open.
                int status = new FlashAdHandler().handleFlashAd(SeedDealListActivity.this, flashAdId, link, type, id, adTitle,
                        ownerId, dealId, pid, dealOfferType, tid, disVal, disOpr, disType, dType, adDealIds);
                if (status == 1 && !updateFlag.equalsIgnoreCase("1")) {
                    dialog.cancel();
                }
            }
        });
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the close button reports the ad to close_FAd; tapping the image does not.
                dialog.dismiss();
                new CloseAdTask().execute(flashAdId);
            }
        });
        // Shown only on a live screen that is not paused.
        if (!isFinishing() && paused == 0) {
            dialog.show();
            // The size is set after show, so the dialog spans the screen width at its content
            // height.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }
}
