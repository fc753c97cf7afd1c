/*
 * Hosts three offer lists in a swipeable tab pager, with a styled action bar, a cart badge and a
 * flash ad. onCreate builds the pager and tabs, reads the user id, token and cart count from the
 * session, selects the tab named in the intent and starts FlashAdTask, whose JSON reply feeds
 * displayFlashAd. onResume reads the session again and rebuilds the options menu, so the badge
 * follows the current cart count. Tapping the cart opens the cart list when a network is
 * available. Closing an ad reports it to the server through CloseAdTask.
 */
package com.tortenia.user;

import androidx.core.view.MenuItemCompat;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import app.bookings.FlashAdHandler;
import app.bookings.GeneralOffersFragment;
import app.bookings.OffersFragment;
import app.bookings.SeedOffersFragment;

import api.SessionManager;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import fonts.FontApplier;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ActionBar;

import com.tortenia.user.supportedservices.AnalyticsApplication;
import com.google.android.material.tabs.TabLayout;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.ApiClient;
import api.NetworkUtils;

public class OffersTabActivity extends AppCompatActivity {
    /**
     * Session credentials are read in onCreate and again in onResume, and both background tasks
     * send userId and token with their requests.
     */
    String userId, token, apiUrl;
    // set to 1 while the activity is paused, so the flash ad is not shown unless updateFlag is "1"
    int paused = 0;
    SessionManager session;
    AnalyticsApplication application;
    /**
     * As a static field, this value is shared by every instance of the screen. An empty string or
     * "0" hides the badge in onCreateOptionsMenu.
     */
    static String cartCount = "";
    TextView cartBadge;
    Typeface typeface;
    ImageView cartIcon;
    RelativeLayout cartLayout;
    /**
     * Analytics tracker, fetched from the application in onCreate and read by the cart click
     * handler through getTracker.
     */
    private Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offerstab);
        typeface = Typeface.createFromAsset(getAssets(),  "fonts/Roboto_Regular.ttf");
        final ActionBar actionBar = getSupportActionBar();
        // A plain TextView takes the place of the default action bar title, so the title can use
        // the Roboto typeface on a single all-caps line.
        TextView textView = new TextView(this);
        textView.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        textView.setMaxLines(1);
        textView.setTextColor(getResources().getColor(R.color.abc_input_method_navigation_guard));
        // The font size comes from a string resource, so that resource must hold a plain integer,
        // or parseInt throws and the screen fails to start.
        textView.setTextSize(Integer.parseInt(this.getResources().getString(R.string.custom_title_font_size)));
        textView.setTypeface(typeface);
        textView.setText(R.string.tab_offers);
        textView.setAllCaps(true);
        // show the custom title view
        actionBar.setDisplayOptions(16);
        actionBar.setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        actionBar.setCustomView(textView);
        actionBar.setElevation(getResources().getDimension(R.dimen.actionbar_elevation));
        FontApplier fontApplier = new FontApplier(getAssets(), "fonts/Roboto_Regular.ttf");
        ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);
        fontApplier.applyFont(contentView);
        actionBar.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.whitecircle));



        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        // The adapter is attached here, before setCurrentItem below, so that the requested tab
        // index has pages to select from.
        setupPager(viewPager);

        apiUrl=getResources().getString(R.string.api_url);
        session = new SessionManager(getApplicationContext());
        // These fields must be set before FlashAdTask starts at the end of onCreate, because its
        // background thread reads userId and token.
        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        cartCount = user.get("cart");

        Intent intent = getIntent();
        // The tab index follows the order in setupPager: 0 is general offers, 1 is vegetables and
        // fruits, 2 is deal offers. A missing extra opens tab 0.
        int tabNUm = intent.getIntExtra("TAB",0);

        viewPager.setCurrentItem(tabNUm);

        //getting application instance for GA
        application = (AnalyticsApplication) getApplication();
        //getting the analytics tracker
        tracker = application.getDefaultTracker();

        TabLayout tabLayout = findViewById(R.id.tabs);
        // setupWithViewPager makes one tab per page and labels each tab with the adapter's
        // getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.aqua_header_normal));
        tabLayout.setTabTextColors(getResources().getColor(R.color.abc_tint_spinner), getResources().getColor(R.color.aqua_header_normal));

        // With three pages, a limit of 2 keeps every fragment alive whichever tab is selected:
        // from tab 0, pages 1 and 2 both lie within two steps.
        viewPager.setOffscreenPageLimit(2);

        // Passes the simple class name, which doInBackground prefixes to form
        // com.tortenia.user.OffersTabActivity for the request.
        new FlashAdTask().execute(getClass().getSimpleName());

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up button closes the screen with the same slide-down animation that onBackPressed
        // uses.
        if (id ==android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.hold, R.anim.push_bottom_out);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_general, menu);

        //set Top Menu items with Action Bar Counters
        MenuItem cart_menu = menu.findItem(R.id.cart);
        // Custom action views let the cart item carry a count badge and the back item use its own
        // layout and slide animation.
        MenuItemCompat.setActionView(cart_menu, R.layout.action_bar_cart_layout);
        cartLayout = (RelativeLayout) MenuItemCompat.getActionView(cart_menu);

        MenuItem back_menu = menu.findItem(R.id.back);
        MenuItemCompat.setActionView(back_menu, R.layout.custom_back_button);
        LinearLayout back_linearLayout=(LinearLayout) MenuItemCompat.getActionView(back_menu);
        back_linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });

        // This is the same cart layout that is held in cartLayout.
        View view = MenuItemCompat.getActionView(cart_menu);
        cartIcon = (ImageView) view.findViewById(R.id.cartImage);
        cartBadge = (TextView) view.findViewById(R.id.cartCount);
        // Badge rule: a count of "0" or "" shows only the icon. Any other value, say "3", shows
        // the icon with "3" in the badge. This runs again whenever setCartCount rebuilds the menu.
        if ((cartCount.equals("0")) || (cartCount.equals(""))) {
            cartIcon.setVisibility(View.VISIBLE);
            cartBadge.setVisibility(View.GONE);
        } else {
            cartIcon.setVisibility(View.VISIBLE);
            cartBadge.setVisibility(View.VISIBLE);
            cartBadge.setText(cartCount);
        }

        cartLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a network the user gets a toast and stays on this screen, and no
                // analytics event is sent.
                if (!NetworkUtils.isNetworkAvailable(OffersTabActivity.this)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.check_internet), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The Cart/Cartlist event is sent before the cart screen opens.
                getTracker(OffersTabActivity.this).send(new HitBuilders.EventBuilder().setCategory("Cart").setAction("Cartlist").build());
                Intent intent = new Intent(OffersTabActivity.this, CartListActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = 0;

        //get session
        session = new SessionManager(getApplicationContext());

        // The session is read again on each resume, so changes made on other screens, such as
        // items added to the cart, reach the badge.
        HashMap<String, String> user = session.getUserDetails();
        userId = user.get("userid");
        token = user.get("token");
        cartCount = user.get("cart");
        // setCartCount stores the value and invalidates the options menu, which makes
        // onCreateOptionsMenu run again and redraw the badge.
        setCartCount(cartCount);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume sets it back to 0.
        paused=1;
    }
    /**
     * Reports a closed flash ad to the close_FAd endpoint in the background. The class is
     * raw-typed, so its params and result are cast to String.
     */
    class CloseAdTask  extends AsyncTask{

        @Override
        protected Object doInBackground(Object... params) {
            // params[0] is the ad id passed in by the close icon's click handler.
            String adId = (String)params[0];
            String URL = apiUrl+"close_FAd";
            ApiClient api = new ApiClient(getApplicationContext());
            return api.fetchAd(URL, userId, token, adId, "1");
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }
        @Override
        protected void onPostExecute(Object result) {
                // The response is passed on through onCloseAdResult to AsyncTask's own
                // onPostExecute, and nothing on screen changes after an ad is closed.
                String response = (String) result;
                onCloseAdResult(response);

        }

        protected void onCloseAdResult(String data) {

            super.onPostExecute(data);
        }
    }
    /**
     * Requests the flash ad for this screen off the main thread, then parses the reply and shows
     * the ad dialog back on the main thread.
     */
    private class FlashAdTask  extends AsyncTask<String, Void, String>{

        String adTitle = OffersTabActivity.this.getResources().getString(R.string.category_offers_title);
        String adMessage = OffersTabActivity.this.getResources().getString(R.string.category_offers_message);
        /**
         * Ad type sent with the getFlashAd request.
         */
        String adType = "1";

        @Override
        protected String doInBackground(String... param) {
            String URL = apiUrl+"getFlashAd";
            ApiClient api = new ApiClient(getApplicationContext());
            // param[0] is the simple class name, so the screen is identified as com.tortenia.user
            // followed by that name.
            return api.logActivity(URL, userId, token, adType, "com.tortenia.user."+param[0]);
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }
        @Override
        protected void onPostExecute(String result) {
            String response = result;
            handleAdResponse(response);


        }

        protected void handleAdResponse(String data) {

            super.onPostExecute(data);

            try {
                // A null or empty response means no ad, and a toast says so. A non-empty body
                // whose imgs array is empty shows nothing at all.
                if ((data != null) && !data.isEmpty()) {
                    JSONObject json = new JSONObject(data);

                    JSONArray respArray = json.getJSONArray("imgs");
                    if (respArray.length() != 0) {


                        // Only the first entry of imgs is used, and any further entries are
                        // ignored.
                        JSONObject oneObject = respArray.getJSONObject(0);
// Pulling items from the array
                        String image = oneObject.getString("img");
                        // sno, count and show are read without keeping their values, but getString
                        // still throws JSONException when a key is missing, so each key must be
                        // present for the ad to appear.
                        oneObject.getString("sno");
                        String id = oneObject.getString("id");
                        String ad_id = oneObject.getString("ad_id");
                        String dis_val = oneObject.getString("dis_val");
                        String dis_opr = oneObject.getString("dis_opr");
                        String dis_type = oneObject.getString("dis_type");
                        String type = oneObject.getString("type");
                        String tid = oneObject.getString("tid");
                        String dType = oneObject.getString("dtype");
                        String title = oneObject.getString("title");
                        String ownerId = oneObject.getString("ownerid");
                        String deal_id = oneObject.getString("deal_id");
                        String deal_ids = oneObject.getString("deal_ids");
                        String app_updateFlag = oneObject.getString("app_updateflag");
                        String pid = oneObject.getString("pid");
                        // delay_time must parse as a long. A value like "abc" throws
                        // NumberFormatException, which the generic catch logs and reports to
                        // analytics, and no dialog is shown.
                        Long.parseLong(oneObject.getString("delay_time"));
                        String deal_offer_type = oneObject.getString("deal_offer_type");
                        String link = oneObject.getString("link");
                        json.getString("count");
                        json.getString("show");
                        // R.style.DialogAnimation becomes the dialog window's animation in
                        // displayFlashAd.
                        showFlashAdDialog(OffersTabActivity.this, R.style.DialogAnimation, image, ad_id, link, type, id, title, ownerId, deal_id, pid, deal_offer_type, tid, dis_val, dis_opr, dis_type, dType, deal_ids, app_updateFlag);

                    }
                }
                else {
                    Toast.makeText(getApplicationContext(),R.string.ads_unavailable, Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                // Malformed JSON or any missing key ends up here, and the ad is simply not shown.
                e.printStackTrace();

            } catch (Exception e) {
                // Any other failure lands here, including a bad delay_time or a runtime error
                // while building the dialog. It is logged and sent to analytics as an exception.
                Log.e("Json Response Error", e.toString());
                //tracking invalid json response on app
                AnalyticsApplication.getInstance().trackException(e);
            }
        }
    }

    private void setupPager(ViewPager viewPager) {
        // The order of these addFragment calls fixes the tab positions that the TAB extra selects.
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new GeneralOffersFragment(), getString(R.string.label_general_offers));
        adapter.addFragment(new SeedOffersFragment(), getString(R.string.label_vegetables_and_fruits_offers));
        adapter.addFragment(new OffersFragment(), getString(R.string.label_deal_offers));
        viewPager.setAdapter(adapter);
    }

    /**
     * Pager adapter backed by two parallel lists: index i holds both the fragment and the tab
     * title of page i, so addFragment always adds to both lists together.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {
        private final List fragments = new ArrayList();
        private final List titles = new ArrayList();
        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public Fragment getItem(int position) {
            // Fragments are created up front in setupPager, and this method only returns one by
            // position.
            return (Fragment) fragments.get(position);
        }
        @Override
        public int getCount() {
            // The count equals the number of addFragment calls made in setupPager, which is 3
            // here.
            return fragments.size();
        }
        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }
        @Override
        public CharSequence getPageTitle(int position) {
            return (CharSequence)titles.get(position);
        }
    }


    /**
     * Builds the full-width, title-less flash ad dialog. When updateFlag is "1" the ad is hard to
     * leave: the back key and outside taps do not cancel it, the close icon is disabled, tapping
     * the ad does not close it, and it is shown even while the activity is paused.
     */
    private void displayFlashAd(int animationStyle,final String image,final String aid,final String Link,final String type,final String dispid,final String title,final String ownerId,final String dealId,final String pid,final String offerType,final String tid,final String dis_val,final String dis_opr,final String dis_type,final String dType,final String deal_ids,final String updateFlag) {
        final Dialog dialog = new Dialog(OffersTabActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.ad_custom);
        // Changing the attributes object returned by getAttributes sets the window animation for
        // this dialog.
        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();

        wmlp.windowAnimations = animationStyle;  //style id
        ImageView ad = (ImageView) dialog.findViewById(R.id.ad);
        ImageView close = (ImageView) dialog.findViewById(R.id.cancel);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // An empty image name skips loading, leaving the ad view as the layout defines it.
        // Otherwise the name is appended to the category image base URL.
        if (!image.equals("")) {
            Picasso.get().load(getResources().getString(R.string.category_image_url)+image).into(ad);
        }
        if(updateFlag.equalsIgnoreCase("1"))
        {
            dialog.setCancelable(false);
            close.setEnabled(false);
        }

        ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // FlashAdHandler receives every detail of the ad and returns a status that decides
                // whether the dialog closes.
                int status = new FlashAdHandler().handleFlashAd(OffersTabActivity.this, aid, Link, type, dispid, title, ownerId, dealId, pid, offerType, tid, dis_val, dis_opr, dis_type, dType, deal_ids);
                // handleFlashAd returning 1 closes the ad, except when updateFlag is "1".
                if (status == 1) {
                    if (!updateFlag.equalsIgnoreCase("1"))
                        dialog.cancel();
                }
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close icon dismisses the dialog first, then tells the server the ad was
                // closed by passing its ad id to CloseAdTask.
                dialog.dismiss();
                new CloseAdTask().execute(aid);
            }
        });

        // The dialog is shown only if the activity is not finishing and is not paused, or if
        // updateFlag is "1". Otherwise it is dismissed without being shown, except when updateFlag
        // is "1".
        if(!isFinishing()) {
            if(paused==0 || updateFlag.equalsIgnoreCase("1")) {
                dialog.show();
            }else {
                switch(updateFlag) {
                    case "1":
                        break;
                    default:
                        dialog.dismiss();
                        break;
                }
            }
        }
        else
        {
            switch(updateFlag) {
                case "1":
                    break;
                default:
                    dialog.dismiss();
                    break;
            }
        }
        // The window is set to full width and content height on every path, whether or not the
        // dialog was shown.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Static accessor that lets the anonymous cart click handler reach the private tracker through
     * an activity reference.
     */
    static Tracker getTracker(OffersTabActivity activity) {
        return activity.tracker;
    }

    /**
     * Static entry point that FlashAdTask uses to show the ad on the given activity. It forwards
     * every argument unchanged to displayFlashAd.
     */
    static void showFlashAdDialog(OffersTabActivity activity, int animationStyle,final String image,final String aid,final String Link,final String type,final String dispid,final String title,final String ownerId,final String dealId,final String pid,final String offerType,final String tid,final String dis_val,final String dis_opr,final String dis_type,final String dType,final String deal_ids,final String updateFlag) {
        activity.displayFlashAd(animationStyle, image, aid, Link, type, dispid, title, ownerId, dealId, pid, offerType, tid, dis_val, dis_opr, dis_type, dType, deal_ids, updateFlag);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Uses the same slide-down exit animation as the up button.
        overridePendingTransition(R.anim.hold, R.anim.push_bottom_out);
    }

    private void setCartCount(String count) {
        // Because cartCount is static, any other instance of this screen also reads the new value
        // when its menu is rebuilt.
        cartCount = count;
        // Rebuilding the options menu is what refreshes the badge.
        invalidateOptionsMenu();
    }

}
