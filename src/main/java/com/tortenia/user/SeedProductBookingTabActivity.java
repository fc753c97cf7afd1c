/*
 * Shows a bookings screen with two tabs whose labels carry counts from the server, an action bar
 * with a cart badge and a contact shortcut, and a pop-up flash ad. onCreate builds the custom
 * title, reads the user id and token from SessionManager, and starts two background tasks.
 * BookingsLoaderTask fetches the counts and only then builds the pager adapter and tabs.
 * FlashAdLoaderTask fetches an ad and passes its fields to showAdDialog. onPause and onResume
 * toggle the paused flag that decides whether the ad appears, onResume refreshes the cart badge,
 * and closing the ad reports it through CloseAdTask.
 */
package com.tortenia.user;

import androidx.core.view.MenuItemCompat;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import api.ApiClient;
import api.NetworkUtils;
import api.SessionManager;

import app.bookings.BookingListFragment;
import app.bookings.BookingsFragment;
import app.bookings.FlashAdHandler;

import fonts.FontApplier;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.tortenia.user.supportedservices.AnalyticsApplication;
import com.google.android.material.tabs.TabLayout;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeedProductBookingTabActivity extends AppCompatActivity {

    Typeface typeface;
    private ViewPager viewPager;
    private Tracker tracker;
    AnalyticsApplication app;
    /**
     * Both counts are first read from the intent extras in onCreate, then replaced by the server's
     * values in showBookingTabs before they are put into the tab labels.
     */
    String bookingsCount, cancelCount;
    RelativeLayout cartLayout;
    /**
     * Static, so one value is shared by every instance of this activity. onCreateOptionsMenu hides
     * the badge when it is "" or "0". The initial "" keeps the badge hidden until onResume loads
     * the session value.
     */
    static String cartCount = "";
    ImageView cartIcon;
    TextView cartBadge;
    SessionManager session;
    /**
     * These are read in onCreate and again in onResume. The background tasks read them when
     * doInBackground runs, so they send whatever values are current at that moment.
     */
    String userId, token, baseUrl;
    /**
     * Set to 1 in onPause and 0 in onResume. showAdDialog shows the ad only while this is 0, so an
     * ad arriving while the screen is paused is not shown, unless it is forced.
     */
    int paused = 0;
    /**
     * Holds the most recent ad dialog so onDestroy can dismiss it if it is still showing. An
     * activity destroyed with a dialog still attached makes Android report a leaked window.
     */
    Dialog adDialog;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the slide-back animation after the back press; the home arrow in
        // onOptionsItemSelected uses the same pair.
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seed_product_booking_tab);

        typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Regular.ttf");
        ActionBar ab = getSupportActionBar();
        // create a TextView programmatically.
        TextView tv = new TextView(SeedProductBookingTabActivity.this);
        // create a LayoutParams for TextView
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tv.setLayoutParams(lp); // set the layout parameters on TextView
        tv.setMaxLines(1);
        tv.setTextColor(getResources().getColor(R.color.tv_userhome_prdct));
        // The size comes from a string resource parsed as an int, so that resource must hold a
        // plain integer or parseInt throws NumberFormatException; setTextSize takes the value in
        // sp.
        tv.setTextSize(Integer.parseInt(getResources().getString(R.string.font_size_main_head)));
        tv.setTypeface(typeface);
        tv.setText(this.getResources().getString(R.string.activity_title_bookings));
        tv.setAllCaps(true);
        // 16: show the custom title view
        ab.setDisplayOptions(16);
        ab.setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ab.setCustomView(tv);
        Float actionBarSize = this.getResources().getDimension(R.dimen.tv_actionbar_size);
        ab.setElevation(actionBarSize);

        FontApplier applier = new FontApplier(getAssets(),"fonts/Roboto_Regular.ttf");
        ViewGroup rootView = findViewById(android.R.id.content);
        // Changes the font only on views already under the content root. The tab labels built
        // later in showBookingTabs set typeface themselves.
        applier.applyFont(rootView);

        //setting back navigation arrow
        final Drawable backArrow = getResources().getDrawable(R.drawable.back_arrow);
        ab.setHomeAsUpIndicator(backArrow);

        viewPager = findViewById(R.id.viewpager);

        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        userId = user.get("userid");
        token = user.get("token");
        baseUrl = SeedProductBookingTabActivity.this.getResources().getString(R.string.base_url);

        // The two empty strings are passed as the two status arguments of fetchByStatus. The
        // tabs and pager adapter are built only when this response arrives.
        new BookingsLoaderTask().execute("","");
        new FlashAdLoaderTask().execute(this.getClass().getSimpleName());

        Intent h = getIntent();
        // With no TAB extra the first page (index 0) is chosen; 1 picks the second.
        // showBookingTabs applies the same extra again once the pager has pages.
        int tab = h.getIntExtra("TAB",0);
        bookingsCount = h.getStringExtra("bookings_count");
        cancelCount = h.getStringExtra("cancel_count");

        viewPager.setCurrentItem(tab);

        // The cast needs the manifest's application class to be AnalyticsApplication, or it throws
        // ClassCastException. The tracker is used later by the cart click handler.
        app = (AnalyticsApplication) this.getApplication();
        tracker = app.getDefaultTracker();

    }

    /**
     * The home arrow finishes the activity with the same slide-back animation as the back key;
     * other items go to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                //closing transition animations
                overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Raw AsyncTask: the two params are the status strings for fetchByStatus, and the result is
     * the response string. onPostExecute runs on the main thread, which is why the tabs are built
     * there.
     */
    private class BookingsLoaderTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] sUrl) {
            String url = baseUrl + "getBookings";

            ApiClient apiClient = new ApiClient(SeedProductBookingTabActivity.this.getApplicationContext());
            return apiClient.fetchByStatus(url, userId, token, (String) sUrl[0], (String) sUrl[1]);
        }

        @Override
        protected void onPostExecute(Object response) {

            showBookingTabs((String)response);

        }

        /**
         * Order matters here. setupAdapter must run before setupWithViewPager, because the tabs
         * are made from the adapter's pages, and getTabAt(0) and getTabAt(1) rely on the two
         * fragments added there. A missing "bookings_count" or "cancel_count" throws
         * JSONException, which the catch turns into a toast, and no tabs are built.
         */
        protected void showBookingTabs(String response){
            super.onPostExecute(response);

            try {

                if (response!= null && !response.equals("")) {

                    JSONObject mainObj = new JSONObject(response);
                    // getString throws if the key is absent, so both keys must be in every
                    // non-empty response.
                    bookingsCount = mainObj.getString("bookings_count");
                    cancelCount = mainObj.getString("cancel_count");

                    setupAdapter(viewPager);

                    TabLayout tabLayout = findViewById(R.id.tab_layout);
                    tabLayout.setupWithViewPager(viewPager);
                    // These colours style the default tab text. The custom label views below are
                    // recoloured by hand in the listener.
                    tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.green));
                    tabLayout.setTabTextColors(getResources().getColor(R.color.grey),getResources().getColor(R.color.green));

                    final TextView bookingsTab = (TextView) LayoutInflater.from(getApplicationContext()).inflate(R.layout.view_booking_tab,null);
                    bookingsTab.setText(getString(R.string.activity_title_bookings) + " : " + bookingsCount);
                    bookingsTab.setTypeface(typeface);
                    // Starts green because tab 0 is selected by default. The listener registered
                    // below swaps the colours if another tab is selected later.
                    bookingsTab.setTextColor(getResources().getColor(R.color.green));

                    tabLayout.getTabAt(0).setCustomView(bookingsTab);

                    final TextView cancelTab = (TextView) LayoutInflater.from(getApplicationContext()).inflate(R.layout.view_booking_tab,null);
                    cancelTab.setText(getString(R.string.cancelled_tab) + " : " + cancelCount);
                    cancelTab.setTypeface(typeface);
                    cancelTab.setTextColor(getResources().getColor(R.color.grey));

                    tabLayout.getTabAt(1).setCustomView(cancelTab);

                    // This is registered before the setCurrentItem call below, so choosing a page
                    // from the TAB extra also fires onTabSelected. For example, TAB=1 selects page
                    // 1, then tab 1, so the bookings label turns grey and the cancelled label
                    // green.
                    tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                        @Override
                        public void onTabReselected(TabLayout.Tab tabItem) {

                        }

                        @Override
                        public void onTabUnselected(TabLayout.Tab tabItem) {

                        }

                        @Override
                        public void onTabSelected(TabLayout.Tab tabItem) {

                            // When getPosition() is 0 the bookings label turns green and the cancelled label
                            // grey. Any other value reverses the colours.
                            if (tabItem.getPosition() == 0) {
                                bookingsTab.setTextColor(getResources().getColor(R.color.green));
                                cancelTab.setTextColor(getResources().getColor(R.color.grey));
                            }
                            else {
                                bookingsTab.setTextColor(getResources().getColor(R.color.grey));
                                cancelTab.setTextColor(getResources().getColor(R.color.green));
                            }

                        }
                    });
                    viewPager.setCurrentItem(getIntent().getIntExtra("TAB",0));
                }
                else {
                    // A null or empty response opens JsonResponseAlertActivity instead, and no
                    // tabs or pager adapter are set up.
                    Intent intent = new Intent(SeedProductBookingTabActivity.this.getApplicationContext(), JsonResponseAlertActivity.class);
                    startActivity(intent);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(SeedProductBookingTabActivity.this.getApplicationContext(), R.string.server_response_error, Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Page count equals the number of fragments added, and getItem(k) returns them in insertion order.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {

        /**
         * Raw list of the pages in insertion order; setupAdapter fills it before the adapter is
         * attached.
         */
        private final List fragments = new ArrayList<>();
        private final List titles = new ArrayList<>();

        public TabPagerAdapter(androidx.fragment.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int k) {
            // k runs from 0 to getCount() - 1; here that is 0 or 1 after setupAdapter.
            return (Fragment) fragments.get(k);
        }

        public void addFragment(Fragment fragment) {
            fragments.add(fragment);
        }

    }

    /**
     * The insertion order fixes the tab indexes: BookingListFragment is page 0 and
     * BookingsFragment is page 1. The tab labels and the TAB extra rely on this order. Each call
     * makes a new adapter with new fragments.
     */
    private void setupAdapter(ViewPager viewPager) {
        TabPagerAdapter adapter = new
                TabPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new BookingListFragment());
        adapter.addFragment(new BookingsFragment());
        viewPager.setAdapter(adapter);
    }

    /**
     * Runs again after every invalidateOptionsMenu call from setCartCount, so both action views,
     * their click listeners and the badge state are rebuilt each time. For example, cartCount "3"
     * shows the badge with 3, while "" or "0" hides it and leaves only the icon.
     */
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu to use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.cart_menu, menu);

        MenuItem item = menu.findItem(R.id.my_cart);
        MenuItemCompat.setActionView(item, R.layout.cart_view);

        cartLayout = (RelativeLayout)MenuItemCompat.getActionView(item);

        MenuItem item1 = menu.findItem(R.id.menu_call_action);
        MenuItemCompat.setActionView(item1, R.layout.view_contact_admin);

        // The contact action opens HomePageAfterLogin with FLAG_ACTIVITY_CLEAR_TOP and finishes
        // this screen, so an existing instance of that screen is brought forward with the
        // activities above it cleared.
        LinearLayout contactAdmin = (LinearLayout)MenuItemCompat.getActionView(item1);
        contactAdmin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), HomePageAfterLogin.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                SeedProductBookingTabActivity.this.startActivity(intent);
                SeedProductBookingTabActivity.this.finish();
                SeedProductBookingTabActivity.this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });

        // This is the same action view already held in cartLayout; the icon and badge are looked
        // up inside it.
        View actionView = MenuItemCompat.getActionView(item);
        cartIcon = actionView.findViewById(R.id.rel_cart);
        cartBadge = actionView.findViewById(R.id.txtcartcount);

        if (cartCount.equals("0") || cartCount.equals("")) {
            cartIcon.setVisibility(View.VISIBLE);
            cartBadge.setVisibility(View.GONE);
        }
        else {
            cartIcon.setVisibility(View.VISIBLE);
            cartBadge.setVisibility(View.VISIBLE);
            cartBadge.setText(cartCount);
        }

        cartLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // When offline, only a toast is shown: no analytics event is sent and the cart
                // screen is not opened.
                if(!NetworkUtils.isNetworkAvailable(SeedProductBookingTabActivity.this)){
                    Toast.makeText(getApplicationContext(),SeedProductBookingTabActivity.this.getString(R.string.no_internet),Toast.LENGTH_SHORT).show();
                    return;
                }

                // Records a "Cart"/"Cartlist" event with the tracker set in onCreate before
                // opening CartListActivity.
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Cart")
                        .setAction("Cartlist")
                        .build());
                Intent intent = new Intent(SeedProductBookingTabActivity.this, CartListActivity.class);
                startActivity(intent);
                SeedProductBookingTabActivity.this.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    private void setCartCount(String count){
        cartCount = count;
        // rebuilds the menu so the cart badge shows the new count
        invalidateOptionsMenu();
    }



    @Override
    protected void onPause() {
        super.onPause();
        // Marks the screen as paused so a non-forced ad that arrives now is not shown.
        paused = 1;
    }

    @Override
    protected void onDestroy() {
        if (adDialog != null && adDialog.isShowing()) {
            adDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Reloads the session on every resume so values changed on other screens are picked up, such
     * as the cart count after visiting the cart. Because onResume follows onCreate, the badge
     * reflects the session from the first display onward.
     */
    public void onResume() {
        super.onResume();
        paused = 0;

        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        userId = user.get("userid");
        token = user.get("token");
        cartCount = user.get("cart");
        // Stores the count and rebuilds the options menu, which redraws the badge.
        setCartCount(cartCount);
    }

    private class FlashAdLoaderTask extends AsyncTask {

        String adTitle = SeedProductBookingTabActivity.this.getResources().getString(R.string.title_Network_Problem);
        String adSubtitle = SeedProductBookingTabActivity.this.getResources().getString(R.string.close_dialog_button);
        /**
         * Passed to logActivity as the flag argument together with the fully qualified screen
         * name.
         */
        String adFlag = "1";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] sUrl) {

            String url = baseUrl + "getFlashAd";
            ApiClient apiClient = new ApiClient(SeedProductBookingTabActivity.this.getApplicationContext());
            // The simple class name gets the package prefix, e.g.
            // "com.tortenia.user.SeedProductBookingTabActivity".
            return apiClient.logActivity(url, userId, token, adFlag,"com.tortenia.user."+(String) sUrl[0]);

        }

        @Override
        protected void onPostExecute(Object response) {

            handleFlashAd((String)response);

        }


        /**
         * Uses only the first entry of "imgs"; an empty array shows nothing and no toast. Every
         * key read here must exist, including those whose values are discarded ("sno",
         * "delay_time", "count", "show"). A missing key throws JSONException, which is printed,
         * and no dialog appears. A null or empty response shows a server error toast instead.
         */
        protected void handleFlashAd(String response) {
            super.onPostExecute(response);
            String img;
            try {
                if (response != null && !response.equals("")) {
                    JSONObject mainObj = new JSONObject(response);
                    JSONArray jArray = mainObj.getJSONArray("imgs");
                    if (jArray.length() != 0) {
                        JSONObject jObj = jArray.getJSONObject(0);
                        img = jObj.getString("img");
                        jObj.getString("sno");
                        String id = jObj.getString("id");
                        String ad_id = jObj.getString("ad_id");
                        String dis_val = jObj.getString("dis_val");
                        String dis_opr = jObj.getString("dis_opr");
                        String dis_type = jObj.getString("dis_type");
                        String type = jObj.getString("type");
                        String tid = jObj.getString("tid");
                        String dtype = jObj.getString("dtype");
                        String title = jObj.getString("title");
                        String adOwnerId = jObj.getString("ownerid");
                        String deal_id = jObj.getString("deal_id");
                        String deal_ids = jObj.getString("deal_ids");
                        String forceupdate = jObj.getString("app_updateflag");
                        String pid = jObj.getString("pid");
                        // The value is only checked: a non-numeric "delay_time" throws
                        // NumberFormatException, which goes to the generic catch and is logged and
                        // sent to analytics, and the ad is not shown.
                        Long.parseLong(jObj.getString("delay_time"));
                        String offerType = jObj.getString("deal_offer_type");
                        String strUrl = jObj.getString("link");
                        mainObj.getString("count");
                        mainObj.getString("show");
                        showAdDialog(R.style.FlashAdDialogAnimation,img,ad_id,strUrl,type,id,title,adOwnerId,deal_id,pid,offerType,tid,dis_val,dis_opr,dis_type,dtype,deal_ids,forceupdate);
                    }
                } else {
                    Toast.makeText(SeedProductBookingTabActivity.this.getApplicationContext(), R.string.server_response_error, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException j) {
                j.printStackTrace();
            } catch (Exception e) {
                Log.e("Json Response Error", e.toString());
                AnalyticsApplication.getInstance().trackException(e);
            }
        }
    }

    /**
     * Builds the ad dialog and stores it in adDialog for onDestroy. Tapping the image hands all ad
     * fields to FlashAdHandler, and the close icon dismisses the dialog and reports the close.
     * Whether the dialog appears depends on paused, isFinishing and forceupdate.
     */
    private void showAdDialog(int showAnimation, final String img, final String adId, final String strUrl, final String adType, final String adEntityId, final String title, final String ownerId, final String dealId, final String productId, final String offerType,
                              final String tId, final String disVal, final String disOpr, final String disType, final String dType, final String deal_ids, final String forceupdate) {
        final Dialog dialog = new Dialog(this);
        adDialog = dialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dl_flashad_view);
        // The animation style is set on the window attributes before show so that it applies when
        // the dialog opens.
        dialog.getWindow().getAttributes().windowAnimations = showAnimation;
        final ImageView adImage = (ImageView) dialog.findViewById(R.id.dl_adimageview);
        ImageView close = (ImageView) dialog.findViewById(R.id.dl_flash_ad_cancel);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // An empty image name leaves the ImageView empty; otherwise the URL is the img_url
        // resource followed by the name.
        if (!img.equals("")) {
            Picasso.get().load(this.getResources().getString(R.string.img_url) + img).into(adImage);
        }

        // a forced ad cannot be closed
        if(forceupdate.equalsIgnoreCase("1"))
        {
            // Back-key and outside taps no longer cancel, and the close icon ignores taps, so no
            // CloseAdTask is ever sent for a forced ad.
            dialog.setCancelable(false);
            close.setEnabled(false);
        }

        adImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The status returned by FlashAdHandler decides whether the dialog closes after
                // the tap.
                int status = new FlashAdHandler().handleFlashAd(SeedProductBookingTabActivity.this, adId, strUrl, adType, adEntityId, title, ownerId, dealId, productId, offerType, tId, disVal, disOpr, disType, dType, deal_ids);
                //dismissing only if the ad was handled and is not forced.
                if (status == 1 && !forceupdate.equalsIgnoreCase("1")) {
                    dialog.cancel();
                }
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Reports the close to the server with this ad's id; the dialog is already gone,
                // so the result is not shown.
                new CloseAdTask().execute(adId);
            }
        });

        // Shows only if the activity is not finishing and either is not paused or the dialog is
        // forced. Otherwise a non-forced dialog is dismissed, while a forced one (on a finishing
        // activity) is neither shown nor dismissed.
        if(!this.isFinishing()) {
            if (paused == 0 || forceupdate.equalsIgnoreCase("1")) {
                dialog.show();
            } else {
                if(!forceupdate.equalsIgnoreCase("1")) {
                    dialog.dismiss();
                }
            }
        }
        else {
            if (!forceupdate.equalsIgnoreCase("1")) {
                dialog.dismiss();
            }
        }
        // Makes the window fill the screen width and wrap its height; this runs even when the
        // dialog was not shown.
        Window window = dialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    }

    /**
     * Sends the close request in the background. The response string reaches onCloseResult, which
     * only calls the superclass, so it is ignored.
     */
    class CloseAdTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] sUrl) {
            String url = baseUrl + "close_FAd";

            ApiClient apiClient = new ApiClient(SeedProductBookingTabActivity.this.getApplicationContext());
            // Calls fetchAd with the ad id from execute and the fixed flag "1".
            return apiClient.fetchAd(url, userId, token, (String) sUrl[0], "1");
        }

        @Override
        protected void onPostExecute(Object response) {

            onCloseResult((String) response);

        }

        protected void onCloseResult(String response) {
            super.onPostExecute(response);
        }
    }
}
