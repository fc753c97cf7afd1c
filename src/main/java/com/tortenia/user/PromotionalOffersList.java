/*
 * Loads promoted deals from the server on a background task and shows them as a two-column grid of
 * cards, each card with a live countdown. It also fetches a single flash ad for this screen and
 * shows it in a dialog. onCreate reads the session credentials and base URLs before it starts
 * DealsLoadTask and FlashAdTask, because both tasks read those fields on their worker threads.
 * Every card timer is kept in dealTimers so that onDestroy can cancel it. The paused flag, set by
 * onPause and onResume, decides whether a late-arriving ad dialog is shown. Closing an ad with its
 * cross button reports the close through CloseAdTask.
 */
package com.tortenia.user;

import androidx.core.view.MenuItemCompat;

import com.google.android.gms.analytics.Tracker;

import com.google.android.gms.analytics.HitBuilders;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import common.Deal;

import fonts.FontApplier;

import androidx.appcompat.app.ActionBar;

import androidx.appcompat.app.AppCompatActivity;

import com.tortenia.user.supportedservices.AnalyticsApplication;
import com.squareup.picasso.Picasso;

import api.ApiClient;
import api.SessionManager;

import app.bookings.FlashAdHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionalOffersList extends AppCompatActivity
{
    /**
     * Obtained from the application in onCreate. Used by every analytics event sent from the click
     * listeners, and exposed through getTracker.
     */
    private Tracker tracker;
    /**
     * Set to 1 by onPause and back to 0 by onResume. showFlashAdDialog shows its dialog only while
     * it is 0, or for an app update ad.
     */
    int paused = 0;

    int screenWidth, screenHeight;

    Typeface robotoTypeface;

    /**
     * Replaced with an empty list each time loadDeals runs. The adapter reads the separate list
     * that showDeals builds.
     */
    ArrayList deals;
    /**
     * Holds every timer started by bindDeal. A timer leaves the list when its holder is rebound,
     * and all remaining timers are cancelled in onDestroy.
     */
    List<CountDownTimer> dealTimers = new ArrayList<>();
    LinearLayout noDealsLayout;
    TextView emptyView;
    ProgressBar progressBar;

    /**
     * Sent to fetchNearby as strings built by concatenation, so the starting values go out as
     * "0.0".
     */
    double latitude = 0, longitude = 0;
    boolean hasLocation = false;
    String userId, token;
    SessionManager session;

    TextView customerCareView;
    AnalyticsApplication analyticsApp;


    /**
     * Read from string resources in onCreate. Requests append an endpoint name to baseUrl, e.g.
     * baseUrl + "viewPromotedDeals". The two image bases are prefixed to a deal's image name.
     */
    String baseUrl, seedImageBaseUrl, productImageBaseUrl;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the reverse slide transition for the activity that super has just finished.
        overridePendingTransition(R.anim.back_in_animation, R.anim.back_out_animation);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotional_offers);

        robotoTypeface = Typeface.createFromAsset(this.getAssets(), "fonts/Roboto_Regular.ttf");

        ActionBar ab = getSupportActionBar();


        // Built in code and installed as the action bar's custom view further down, showing the
        // deals title in Roboto, upper case, on one line.
        TextView actionBarGroupTitle = new TextView(PromotionalOffersList.this);
        actionBarGroupTitle.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        actionBarGroupTitle.setText(R.string.aqua_deals);
        actionBarGroupTitle.setMaxLines(1);
        actionBarGroupTitle.setTextColor(getResources().getColor(R.color.action_bar_text));
        // The size comes from a string resource parsed as an integer. A value that is not a whole
        // number would throw NumberFormatException here and abort onCreate.
        actionBarGroupTitle.setTextSize(Integer.parseInt(getResources().getString(R.string.fragment_title_text_size)));
        actionBarGroupTitle.setTypeface(robotoTypeface);
        actionBarGroupTitle.setAllCaps(true);

        // 16: show the custom title view
        ab.setDisplayOptions(16);

        ab.setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        ab.setCustomView(actionBarGroupTitle);
        ab.setElevation(getResources().getDimension(R.dimen.activity_horizontal_margin));

        // Hands the activity's content root to FontApplier with the same Roboto asset used for the
        // title.
        FontApplier fontApplier = new FontApplier(this.getAssets(), "fonts/Roboto_Regular.ttf");
        ViewGroup vg = (ViewGroup) findViewById(android.R.id.content);
        fontApplier.applyFont(vg);

        ab.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.arrow_left));


        baseUrl = getResources().getString(R.string.base_url);
        seedImageBaseUrl = getResources().getString(R.string.s_base_url);
        productImageBaseUrl = getResources().getString(R.string.p_base_url);


        session = new SessionManager(getApplicationContext());

        // userId and token are taken from this map under the keys "userid" and "token". They are
        // sent with every request made by the three tasks.
        HashMap<String, String> user = session.getUserDetails();

        userId = user.get("userid");
        token = user.get("token");

        analyticsApp = (AnalyticsApplication) getApplication();


        tracker = analyticsApp.getDefaultTracker();

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        noDealsLayout = (LinearLayout) findViewById(R.id.no_deals_layout);
        customerCareView = (TextView) findViewById(R.id.customer_care_text);
        emptyView = (TextView) findViewById(R.id.text_empty_view);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        analyticsApp = (AnalyticsApplication) getApplication();
        tracker = analyticsApp.getDefaultTracker();

        // Sends a "Customer Care Page" analytics event first, then opens CustomerCare with the
        // forward slide transition.
        customerCareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Analytics
                HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
                eventBuilder.setCategory("Customer Care Page");
                eventBuilder.setAction("Customere Care");
                tracker.send(eventBuilder.build());
                //End Analytics
                Intent intent = new Intent(PromotionalOffersList.this, CustomerCare.class);
                startActivity(intent);
                overridePendingTransition(R.anim.left_in_animation, R.anim.left_out_aniamtion);
            }
        });

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;


        // Runs with an empty argument array, because loadDeals builds its request only from
        // fields.
        DealsLoadTask loadTask = new DealsLoadTask();
        loadTask.execute(new String[0]);

        FlashAdTask flashAdTask = new FlashAdTask();
        // Only the simple class name is sent. fetchFlashAd prefixes the package, giving
        // "com.tortenia.user.PromotionalOffersList".
        flashAdTask.execute(new String[]{this.getClass().getSimpleName()});

    }


    /**
     * Replaces the custom_view item's action view with the cart layout and makes a tap on it
     * finish the activity, the same as the home button. The cast needs the root of cart_layout to
     * be a LinearLayout, otherwise it throws ClassCastException.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        // Inflate menu resource file.
        inflater.inflate(R.menu.menu_home_activity, menu);
        // Get the menu item.
        MenuItem menuItem = menu.findItem(R.id.custom_view);
        // Set the layout for menu item.


        MenuItemCompat.setActionView(menuItem, R.layout.cart_layout);
        LinearLayout count = (LinearLayout) MenuItemCompat.getActionView(menuItem);


        count.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                finish();
                overridePendingTransition(R.anim.back_in_animation, R.anim.back_out_animation);
            }
        });


        return true;
    }
    /**
     * Only the home (up) button is handled here. It finishes with the back transition, and every
     * other item falls through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {


            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.back_in_animation, R.anim.back_out_animation);
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Raw AsyncTask: doInBackground passes its params to loadDeals on a worker thread, and
     * onPostExecute passes the response string to showDeals on the UI thread.
     */
    private class DealsLoadTask extends AsyncTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Requests the promoted deals for the current user. The latitude and longitude fields are
         * passed as the location.
         */
        protected String loadDeals(String... params) {
            deals = new ArrayList();
            String url = baseUrl + "viewPromotedDeals";
            ApiClient request = new ApiClient(getApplicationContext());
            return request.fetchNearby(url, userId, token, latitude + "", longitude + "");
        }
        /**
         * Handles three cases. A null or empty response shows a failure toast. An empty "deals"
         * array shows the no-deals layout and returns before any list is built. Otherwise it
         * attaches a grid RecyclerView and fills its list from the array. A missing key or
         * malformed JSON shows the same failure toast, while a NumberFormatException is only
         * printed.
         */
        protected void showDeals(String response)
        {
            super.onPostExecute(response);
            progressBar.setVisibility(View.GONE);
            try
            {
                if (response != null && !response.isEmpty())
                {
                    JSONObject jsonResp = new JSONObject(response);
                    JSONArray dealsJsonArray = jsonResp.getJSONArray("deals");

                    // The no-deals layout is hidden only when the array has at least one entry.
                    if (dealsJsonArray.length() !=0)
                    {
                        noDealsLayout.setVisibility(View.GONE);
                    }
                    else
                    {
                        noDealsLayout.setVisibility(View.VISIBLE);
                        return;
                    }


                    // The adapter keeps this same list object, so the deals added in the loop
                    // below are the ones it reports through getItemCount.
                    ArrayList dealsList = new ArrayList();

                    DealsAdapter dealsAdapter = new DealsAdapter(PromotionalOffersList.this, dealsList);
                    LinearLayout dealsListHolder = (LinearLayout) findViewById(R.id.deals_list_holder);
                    LayoutInflater inflater = (LayoutInflater) getBaseContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Inflated with a null parent, so the layout params in the XML root are not
                    // applied. addView below gives the view default LinearLayout params instead.
                    // Each call to showDeals appends another RecyclerView to the holder.
                    View view = inflater.inflate(R.layout.recycler_view, null);
                    RecyclerView dRV = (RecyclerView) view.findViewById(R.id.cart_list);
                    RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(PromotionalOffersList.this, 2);
                    dRV.setLayoutManager(mLayoutManager);
                    // Spacing of 10dp is converted to pixels, e.g. 30px at density 3.0.
                    // includeEdge is true, so the outer edges get spacing as well.
                    dRV.addItemDecoration(new GridSpacingDecoration(2, dpToPx(10), true));
                    dRV.setItemAnimator(new DefaultItemAnimator());
                    dRV.setAdapter(dealsAdapter);
                    dealsListHolder.addView(view);

                    for (int i= 0; i<dealsJsonArray.length(); i++)
                    {
                        // Every field is read with getString, so a missing key throws
                        // JSONException and ends the loop. Deals added before that entry stay in
                        // the list.
                        JSONObject dealObj = dealsJsonArray.getJSONObject(i);
                        String type = dealObj.getString("type");
                        String id = dealObj.getString("did");
                        String pid = dealObj.getString("pid");
                        String remainingTime = dealObj.getString("days");
                        String serverTime = dealObj.getString("time");
                        String title = dealObj.getString("title");
                        String brand = dealObj.getString("brand");
                        String price = dealObj.getString("price");

                        String dealPrice = dealObj.getString("deal_price");
                        String dealViews = dealObj.getString("deal_views");
                        String offerRate = dealObj.getString("over_rate");
                        String offerImage = dealObj.getString("img");
                        String discount = dealObj.getString("aqua_cash_title");
                        String distance = dealObj.getString("distance");
                        String microTime = dealObj.getString("micro_time");
                        dealsList.add(new Deal(type, title, brand, price,remainingTime,"" + microTime, offerImage, id, pid, dealPrice));
                    }

                }
                else
                {
                    Toast.makeText(getApplicationContext(), R.string.failed_loading_message, Toast.LENGTH_SHORT).show();
                }
            }
            catch (NumberFormatException nfe)
            {
                nfe.printStackTrace();
            }catch (Exception jse)
            {
                jse.printStackTrace();
                Toast.makeText(getApplicationContext(), R.string.failed_loading_message, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadDeals((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {

            showDeals((String) o);
        }
        /**
         * Splits a fixed spacing across the columns so that the gaps between columns equal the
         * outer margins. With spanCount 2, spacing 10 and includeEdge true: column 0 gets left 10
         * and right 5, and column 1 gets left 5 and right 10. The gap between the two columns is 5
         * + 5 = 10.
         */
        public class GridSpacingDecoration extends RecyclerView.ItemDecoration
        {

            private int spanCount;
            private int spacing;
            private boolean includeEdge;

            public GridSpacingDecoration(int spanCount, int spacing, boolean includeEdge) {
                this.spanCount = spanCount;
                this.spacing = spacing;
                this.includeEdge = includeEdge;
            }

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
            {
                // Column is the position modulo spanCount, e.g. position 5 with two columns gives
                // column 1.
                int position = parent.getChildAdapterPosition(view); // item position
                int column = position % spanCount; // item column

                if (includeEdge)
                {
                    // Integer division truncates, so spacings that do not divide evenly by
                    // spanCount can differ by a pixel between columns.
                    outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                    outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                    // Only the first row (positions below spanCount) gets top spacing. Every row
                    // gets bottom spacing, so each gap between rows is one spacing.
                    if (position < spanCount)
                    { // top edge
                        outRect.top = spacing;
                    }
                    outRect.bottom = spacing; // item bottom
                }
                else
                {
                    // Without edges, e.g. spanCount 2 and spacing 10: column 0 gets left 0 and
                    // right 5, and column 1 gets left 5 and right 0. Top spacing then separates
                    // every row after the first.
                    outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                    outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /  spanCount) * spacing)
                    if (position >= spanCount) {
                        outRect.top = spacing; // item top
                    }
                }
            }
        }
        /**
         * Converts density-independent pixels to pixels using the display metrics, rounding to the
         * nearest pixel, e.g. 10dp at density 2.0 gives 20.
         */
        private int dpToPx(int dp) {
            Resources r = getResources();
            return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
        }
    }


    /**
     * context is the activity itself. It is used for resources and for starting the details
     * screens, and it is cast to Activity for the transitions.
     */
    public class DealsAdapter extends RecyclerView.Adapter {
        private List deals;
        String seedImageUrl; String productImageUrl;
        private Context context;


        /**
         * countDownTimer stays attached to the holder so that bindDeal can cancel the previous
         * timer before it starts a new one.
         */
        public class DealViewHolder extends RecyclerView.ViewHolder {

            public TextView titleView, brandView, priceView, dealPriceView, discountView;
            public TextView hoursView, minutesView, secondsView,dayCountView;
            public TextView hoursUnit,minutesUnit,secondsUnit,dayUnit;
            public LinearLayout detailsButton, timerLayout,dayContainer;
            public ImageView imageView;
            public CardView cardView;
            CountDownTimer countDownTimer;



            public DealViewHolder(View view) {
                super(view);
                titleView = (TextView) view.findViewById(R.id.list_item_title);
                discountView = (TextView) view.findViewById(R.id.text_discount);
                priceView = (TextView) view.findViewById(R.id.list_item_price);
                dealPriceView = (TextView) view.findViewById(R.id.list_item_deal_price);
                dayCountView = (TextView) view.findViewById(R.id.day_count_view);
                brandView = (TextView) view.findViewById(R.id.list_item_sub_title);

                imageView = (ImageView) view.findViewById(R.id.image);
                cardView = (CardView) view.findViewById(R.id.card_view);
                detailsButton = (LinearLayout) view.findViewById(R.id.card_button);
                timerLayout = (LinearLayout) view.findViewById(R.id.timer_layout);

                dayContainer = (LinearLayout) view.findViewById(R.id.day_container);
                hoursView = (TextView) view.findViewById(R.id.hours);
                minutesView = (TextView) view.findViewById(R.id.minutes);
                secondsView = (TextView) view.findViewById(R.id.seconds);
                hoursUnit = (TextView) view.findViewById(R.id.hours_unit);
                minutesUnit = (TextView) view.findViewById(R.id.minutes_unit);
                secondsUnit = (TextView) view.findViewById(R.id.seconds_unit);

                dayUnit = (TextView) view.findViewById(R.id.day_unit);

            }

        }


        public DealsAdapter(PromotionalOffersList context, List deals) {


            this.context = context;
            this.deals = deals;
        }

        @Override
        public DealViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.promotional_deal_list_item, parent, false);


            return new DealViewHolder(itemView);
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindDeal((DealViewHolder) holder, position);
        }

        /**
         * Fills one card and starts its countdown. The two image base URLs and the digital
         * typeface are read again on every bind.
         */
        public void bindDeal(DealViewHolder holder, int position) {

            seedImageUrl = context.getResources().getString(R.string.s_base_url);
            productImageUrl = context.getResources().getString(R.string.p_base_url);
            Typeface digitTypeface = Typeface.createFromAsset(context.getAssets(),  "fonts/digital.ttf");

            final  Deal deal = (Deal) deals.get(position);

            holder.titleView.setText(deal.getTitle());
            holder.titleView.setTypeface(robotoTypeface);

            // An empty discount hides its view, and any other text shows it.
            if (deal.getDiscount().equals(""))
            {
                holder.discountView.setVisibility(View.GONE);
            }
            else
            {
                holder.discountView.setVisibility(View.VISIBLE);

                holder.discountView.setText(deal.getDiscount());
                holder.discountView.setTypeface(robotoTypeface);
            }
            // Renders as the localized price label, then " :  ", the rupee sign and the raw price
            // string.
            holder.priceView.setText(getString(R.string.price_title)+" :  \u20B9 "+deal.getPrice());
            holder.priceView.setTypeface(robotoTypeface);
            // A deal price of exactly "0" hides the view with INVISIBLE, so it still takes up its
            // space in the card.
            if (!deal.getDealPrice().equals("0"))
            {
                holder.dealPriceView.setText(getString(R.string.deal_price)+" :  \u20B9 "+deal.getDealPrice());
                holder.dealPriceView.setTypeface(robotoTypeface);
            }
            else
            {
                holder.dealPriceView.setVisibility(View.INVISIBLE);
            }



            holder.hoursView.setTypeface(digitTypeface);
            holder.minutesView.setTypeface(digitTypeface);
            holder.secondsView.setTypeface(digitTypeface);


            holder.hoursUnit.setTypeface(robotoTypeface);
            holder.minutesUnit.setTypeface(robotoTypeface);
            holder.secondsUnit.setTypeface(robotoTypeface);
            holder.dayUnit.setTypeface(robotoTypeface);

            holder.dayCountView.setTypeface(digitTypeface);

            // The time left is parsed as milliseconds. A value that is not a number throws
            // NumberFormatException during binding, which nothing here catches.
            long timer = Long.parseLong(deal.getTimeLeft());

            // a recycled holder may still run the previous item's timer
            if (holder.countDownTimer !=null)
            {
                holder.countDownTimer.cancel();
                dealTimers.remove(holder.countDownTimer);
            }
            // Ticks once a second and counts down from the parsed value. start() is called as soon
            // as the timer is built.
            holder.countDownTimer = new CountDownTimer(timer, 1000) {

                public void onTick(long millisUntilFinished) {

                    // Splits the remaining time into whole days and the hours, minutes and seconds
                    // left over. For 90061000 ms: 25 total hours gives 1 day and 1 hour, 1501
                    // total minutes minus 1500 gives 1 minute, and 90061 total seconds minus 90060
                    // gives 1 second.
                    long day = TimeUnit.HOURS.toDays(TimeUnit.MILLISECONDS.toHours(millisUntilFinished));
                    long hour = TimeUnit.MILLISECONDS.toHours(millisUntilFinished) - TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(millisUntilFinished));
                    long minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished));
                    long second = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished));

                    String hourText, minText, secText;
                    // Zero-pads each unit to two digits, e.g. 7 becomes "07" and 12 stays "12".
                    if(hour<10)
                        hourText = "0"+hour;
                    else
                        hourText = ""+hour;

                    if(minutes<10)
                        minText = "0"+minutes;
                    else
                        minText = ""+minutes;

                    if(second<10)
                        secText = "0"+second;
                    else
                        secText = ""+second;



                    holder.hoursView.setText(hourText);
                    holder.minutesView.setText(minText);
                    holder.secondsView.setText(secText);

                    // Exactly one day shows the literal "Day", under one day hides the container
                    // with INVISIBLE, and more than one day uses the text_days resource.
                    if (day == 1)
                    {
                        holder.dayContainer.setVisibility(View.VISIBLE);
                        holder.dayCountView.setText(""+day);
                        holder.dayUnit.setText("Day");
                    }
                    else if (day<1)
                    {
                        holder.dayContainer.setVisibility(View.INVISIBLE);
                    }
                    else
                    {
                        holder.dayContainer.setVisibility(View.VISIBLE);
                        holder.dayCountView.setText(""+day);
                        holder.dayUnit.setText(getResources().getString(R.string.text_days));
                    }
                }

                // When the countdown reaches zero, the whole timer layout is removed with GONE.
                public void onFinish() {
                    holder.timerLayout.setVisibility(View.GONE);


                }
            }.start();
            // Registered so that onDestroy can cancel the timer, and so that the next bind of this
            // holder can remove it.
            dealTimers.add(holder.countDownTimer);
			// An empty image name or the literal string "null" is logged and skipped. Otherwise
			// the base URL is chosen by an exact, case-sensitive match on type "seed", while the
			// click handlers below compare the type ignoring case.
			if(deal.getImage().equals("") || deal.getImage().equals("null"))
            {
                Log.e("Data", "onBindViewHolder: image not fount");
            }
            else
            {
                if (deal.getType().equals("seed"))
                {
                    Picasso.get().load(seedImageUrl + deal.getImage()).into(holder.imageView);
                }
                else
                {
                    Picasso.get().load(productImageUrl + deal.getImage()).into(holder.imageView);
                }
            }


            // Sends a "Promotional Deals" event, then opens the details screen. For "seed" it
            // opens SeedDetailsActivity with the deal id as "pid" and the product id as "ownerid".
            // For any other type it opens ProductDetailsActivity with the product id as "pid" and
            // the deal id as "deal_id".
            holder.detailsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //Analytics
                    HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
                    eventBuilder.setCategory("Promotional Deals");
                    eventBuilder.setAction("Click on :"+deal.getTitle() +"---->"+deal.getDiscount());
                    tracker.send(eventBuilder.build());
                    //End Analytics

                    if (deal.getType().equalsIgnoreCase("seed")) {
                        Intent intent = new Intent(DealsAdapter.this.context, SeedDetailsActivity.class);
                        intent.putExtra("pid", deal.getDealId());
                        intent.putExtra("ownerid", deal.getProductId());
                        DealsAdapter.this.context.startActivity(intent);
                        ((Activity) DealsAdapter.this.context).overridePendingTransition(R.anim.left_in_animation, R.anim.left_out_aniamtion);
                    } else {
                        Intent intent = new Intent(DealsAdapter.this.context, ProductDetailsActivity.class);
                        intent.putExtra("pid", deal.getProductId());
                        intent.putExtra("deal_id", deal.getDealId());

                        DealsAdapter.this.context.startActivity(intent);
                        ((Activity) DealsAdapter.this.context).overridePendingTransition(R.anim.left_in_animation, R.anim.left_out_aniamtion);
                    }
                }
            });
            // Same analytics event and navigation as the details button, so a tap on the image
            // behaves the same way.
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //Analytics
                    HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
                    eventBuilder.setCategory("Promotional Deals");
                    eventBuilder.setAction("Click on :"+deal.getTitle() +"---->"+deal.getDiscount());
                    tracker.send(eventBuilder.build());
                    //End Analytics

                    if (deal.getType().equalsIgnoreCase("seed")) {
                        Intent intent = new Intent(DealsAdapter.this.context, SeedDetailsActivity.class);
                        intent.putExtra("pid", deal.getDealId());
                        intent.putExtra("ownerid", deal.getProductId());
                        DealsAdapter.this.context.startActivity(intent);
                        ((Activity) DealsAdapter.this.context).overridePendingTransition(R.anim.left_in_animation, R.anim.left_out_aniamtion);
                    } else {
                        Intent intent = new Intent(DealsAdapter.this.context, ProductDetailsActivity.class);
                        intent.putExtra("pid", deal.getProductId());
                        intent.putExtra("deal_id", deal.getDealId());

                        DealsAdapter.this.context.startActivity(intent);
                        ((Activity) DealsAdapter.this.context).overridePendingTransition(R.anim.left_in_animation, R.anim.left_out_aniamtion);
                    }
                }
            });

        }
        /**
         * Returning the position makes every row its own view type, so a pooled holder is reused
         * only for the same position.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            return deals.size();
        }


    }



    @Override
    protected void onPause() {
        super.onPause();
        paused = 1;
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = 0;
    }

    /**
     * Cancels every running timer before super, so no onTick or onFinish runs against the views of
     * a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        for (CountDownTimer t : dealTimers) {
            t.cancel();
        }
        dealTimers.clear();
        super.onDestroy();
    }


    //Flash ad
    private void showFlashAdDialog(int animationID, final String imgUrl, final String adId, final String link, final String type, final String id, final String title, final String ownerId, final String dealId, final String pid, final String dealOfferType, final String screenTitle, final String disVal, final String disOpr, final String disType, final String dType, final String dealIds, final String appUpdateFlag)
    {

        // Builds a full-width, transparent-background dialog showing the ad image. callers pass
        // R.style.DialogAnimation as animationID.
        final Dialog dialog = new Dialog(this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.flash_ad_dialog);
        dialog.getWindow().getAttributes().windowAnimations = animationID;


        ImageView imageView = (ImageView) dialog.findViewById(R.id.image);
        ImageView crossImage = (ImageView) dialog.findViewById(R.id.cross_button);


        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));



        // An empty image name leaves the image view blank. Otherwise the name is appended to the
        // flash_ad_base_url resource.
        if (!imgUrl.equals(""))
        {

            String url = getResources().getString(R.string.flash_ad_base_url)+imgUrl;
            Picasso.get().load(url).into(imageView);
        }


        // an app update ad cannot be closed
        if (appUpdateFlag.equalsIgnoreCase("1"))
        {
            dialog.setCancelable(false);
            crossImage.setEnabled(false);
        }


        // Passes every ad field to FlashAdHandler. The dialog closes only when the handler returns
        // 1 and this is not an app update ad.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlashAdHandler flashAdHandler = new FlashAdHandler();
                int val = flashAdHandler.handleFlashAd(PromotionalOffersList.this,adId,link,type, id, title, ownerId, dealId, pid, dealOfferType,screenTitle,disVal, disOpr, disType, dType,dealIds);

                if ((val == 1 && !appUpdateFlag.equalsIgnoreCase("1")))
                {
                    dialog.cancel();
                }

            }
        });

        // Dismisses the dialog and reports the close to the server through CloseAdTask with this
        // ad's id.
        crossImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                CloseAdTask task = new CloseAdTask();
                task.execute(new String[]{adId});



            }
        });

        // The dialog appears only if the activity is not finishing and is not paused; an app update
        // ad also appears while paused. Otherwise a regular ad is dismissed, and an app update ad
        // (on a finishing activity) is simply never shown.
        if (!PromotionalOffersList.this.isFinishing())
        {
            if (paused == 0 || appUpdateFlag.equalsIgnoreCase("1"))
            {
                dialog.show();
            }
            else if (!appUpdateFlag.equalsIgnoreCase("1"))
            {
                dialog.dismiss();
            }


        }
        else if (!appUpdateFlag.equalsIgnoreCase("1"))
        {
            dialog.dismiss();
        }
        // Applied after the show or dismiss decision, so it runs whichever branch was taken.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);


    }
    /**
     * Sends the ad id and the flag "1" to the "close_FAd" endpoint in the background. The result
     * is passed to super.onPostExecute and nothing else.
     */
    class CloseAdTask extends AsyncTask
    {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }
        protected String closeFlashAd(String... strings) {

            String getStoreUrl = baseUrl+"close_FAd";
            ApiClient request = new ApiClient(getApplicationContext());
            String adId = strings[0];
            return request.fetchAd(getStoreUrl,userId, token, adId, "1");
        }
        protected void onCloseFlashAdResult(String result)
        {
            super.onPostExecute(result);
        }
        @Override
        protected Object doInBackground(Object[] params) {
            return closeFlashAd((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            onCloseFlashAdResult((String) o);
        }

    }

    //Loads Flash ad from server
    private class FlashAdTask extends AsyncTask
    {
        String title = getResources().getString(R.string.title_ad_load_failed_dialog);
        String message = getResources().getString(R.string.connection_failed_message);
        /**
         * Sent as the ad type with every getFlashAd request made by this task.
         */
        String adType = "1";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        /**
         * Posts to baseUrl + "getFlashAd" and passes the ad type and the fully qualified screen
         * name to logActivity.
         */
        protected String fetchFlashAd(String... strings) {

            String getStoreUrl = baseUrl+"getFlashAd";
            ApiClient request = new ApiClient(getApplicationContext());
            String className = "com.tortenia.user."+strings[0];
            return request.logActivity(getStoreUrl,userId, token, adType, className);
        }
        /**
         * Only the first entry of "imgs" is used, and an empty array shows nothing. A null or
         * empty result shows the failure toast. A JSONException, including one from a missing key,
         * is only printed. Any other exception, such as a NumberFormatException from "delay_time",
         * is logged and sent to trackException. No dialog appears in any of these cases.
         */
        protected void parseFlashAd(String result)
        {
            super.onPostExecute(result);

            try
            {
                if (result != null && !result.isEmpty())
                {
                    JSONObject responseJson = new JSONObject(result);
                    JSONArray jArray = responseJson.getJSONArray("imgs");


                    if (jArray.length() !=0)
                    {
                        JSONObject childObj = jArray.getJSONObject(0);

                        String imageName = childObj.getString("img");
                        String sno = childObj.getString("sno");
                        String id = childObj.getString("id");
                        String adId = childObj.getString("ad_id");
                        String disVal = childObj.getString("dis_val");
                        String disOpr = childObj.getString("dis_opr");
                        String disType = childObj.getString("dis_type");
                        String type = childObj.getString("type");
                        String dateTime = childObj.getString("tid");
                        String dType = childObj.getString("dtype");
                        String title = childObj.getString("title");
                        String ownerId = childObj.getString("ownerid");
                        String dealId = childObj.getString("deal_id");
                        String dealIds = childObj.getString("deal_ids");

                        String updateStatus = childObj.getString("app_updateflag");

                        String pid = childObj.getString("pid");

                        Long delayTime = Long.parseLong(childObj.getString("delay_time"));
                        String dealOfferType = childObj.getString("deal_offer_type");
                        String displayURL = childObj.getString("link");
                        String count = responseJson.getString("count");
                        String adName = responseJson.getString("show");


                        // The "tid" value takes the screenTitle slot of showFlashAdDialog, which
                        // forwards it to FlashAdHandler.
                        showFlashAd(PromotionalOffersList.this,R.style.DialogAnimation, imageName, adId,displayURL,type, id,title, ownerId, dealId, pid, dealOfferType, dateTime, disVal, disOpr, disType, dType,dealIds,updateStatus);
                    }
                }
                else
                {
                    Toast.makeText(getApplicationContext(), R.string.failed_loading_message, Toast.LENGTH_SHORT).show();
                }

            }

            catch (JSONException jse)
            {
                jse.printStackTrace();
            }
            catch (Exception e) {
                Log.e("Json Response Error", e.toString());
                AnalyticsApplication.getInstance().trackException(e);
            }
        }
        @Override
        protected Object doInBackground(Object[] params) {
            return fetchFlashAd((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            parseFlashAd((String) o);
        }

    }

    /**
     * Static entry point that forwards all of its arguments unchanged to the activity's instance
     * method showFlashAdDialog.
     */
    static void showFlashAd(PromotionalOffersList activity, int animationID, String imageUrl, String adId, String link, String type, String id, String title, String ownerId, String dealId, String pid, String dealOfferType, String tid, String disVal, String disOpr, String disType, String dType,String dealIds, String appUpdateFlag)
    {
        activity.showFlashAdDialog(animationID, imageUrl,adId,link,type, id, title, ownerId, dealId, pid, dealOfferType, tid, disVal, disOpr, disType, dType, dealIds, appUpdateFlag);

    }
    /**
     * Gives static callers the activity's analytics tracker. It is null until onCreate has
     * assigned it.
     */
    static Tracker getTracker(PromotionalOffersList activity)
    {
        return activity.tracker;
    }

}
