/*
 * The home screen a user reaches after signing in. onCreate reads the user from SessionManager,
 * sends every tile click to openTile, hands any push extras to openPushActivity once, and starts
 * FlashAdTask. openTile either starts a screen with the extras that screen reads, or starts the
 * ask-expert or logout path. The cart and notification badges come from cartCount and notifCount.
 * onRestart reloads the cart count from the session, and onActivityResult updates either badge
 * from a returned result. Ask-expert runs CheckAskExpertTask and then AskExpertSubmitTask; the
 * flash ad runs FlashAdTask, showAdDialog and CloseAdTask, and paused decides whether the ad may
 * show.
 */
package com.tortenia.user;

import api.ApiClient;
import api.NetworkUtils;
import api.SessionManager;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;

import app.bookings.FlashAdHandler;
import fonts.FontApplier;

import com.tortenia.user.beforelogin.SocialLoginActivity;
import com.tortenia.user.supportedservices.AnalyticsApplication;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in home. It shows the cart badge in the action bar and a tile for every screen that
 * nothing else opens, routes the extras of a push (from PushRedictActivity) to their screen, shows
 * the flash ad of this screen, runs the ask-expert dialog and logs out. Back leaves the app.
 */
public class HomePageAfterLogin extends AppCompatActivity {

    /**
     * Request code for NotificationActivity. onActivityResult reads "ncount" only when this code
     * arrives with result code 1.
     */
    static final int NOTIFICATION_REQUEST = 1;
    /**
     * Request code for WishListActivity. onActivityResult reads "cart" only when this code arrives
     * with result code 5.
     */
    static final int WISHLIST_REQUEST = 5;

    /** Read by DialogShowListener for the ask-expert buttons. */
    Typeface typeface;
    /** The city chosen in the ask-expert dialog; "1" is the first spinner entry, which means none. */
    String selectedCity = "1";
    /**
     * Spinner of the ask-expert dialog that was built last; each CheckAskExpertTask replaces it.
     */
    Spinner citySpinner;
    /** The ask-expert dialog (DialogShowListener, ConfirmButtonListener and CancelButtonListener use it). */
    androidx.appcompat.app.AlertDialog askExpertDialog;

    SessionManager session;
    /**
     * Only notifCount has a starting value. "0" hides the notification badge until
     * NotificationActivity returns a count.
     */
    String baseUrl, userId, token, userName, cartCount, notifCount = "0";
    TextView welcomeText, notifCountText;
    ProgressBar progressBar;
    /** Set to 1 in onPause and 0 in onResume; a flash ad arriving while it is 1 is not shown. */
    int paused = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before FontApplier and findViewById run, because both search the
        // content view.
        setContentView(R.layout.activity_home_page_after_login);

        typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Regular.ttf");

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.title_activity_home);
            actionBar.setElevation(getResources().getDimension(R.dimen.action_bar_elevation));
        }

        // Applies the Roboto font to the views under the content root, so views added later, such
        // as dialogs, set the typeface themselves.
        new FontApplier(getAssets(), "fonts/Roboto_Regular.ttf").applyFont((ViewGroup) findViewById(android.R.id.content));

        baseUrl = getResources().getString(R.string.base_url);
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        // The session map is looked up by key, and a key that is not there gives null. The welcome
        // text and the cart badge both handle a null value.
        userId = user.get("userid");
        token = user.get("token");
        userName = user.get("username");
        cartCount = user.get("cart");

        ((AnalyticsApplication) getApplication()).initTracker();

        welcomeText = (TextView) findViewById(R.id.home_welcome);
        notifCountText = (TextView) findViewById(R.id.home_notification_count);
        progressBar = (ProgressBar) findViewById(R.id.home_progressBar);
        // A null username becomes an empty string, so the format never shows the word "null".
        welcomeText.setText(getString(R.string.home_welcome, userName == null ? "" : userName));
        // notifCountText must already be found here, because showNotificationCount uses it
        // straight away.
        showNotificationCount();

        // findViewById is used on each id without a null check, so every id here must exist in the
        // layout. A new tile needs both an entry here and a branch in openTile.
        int[] tiles = {R.id.home_notifications, R.id.home_wishlist, R.id.home_refer_earn, R.id.home_promotional_offers,
                R.id.home_search, R.id.home_smart_cart, R.id.home_customer_care, R.id.home_contact_seller,
                R.id.home_language, R.id.home_profile, R.id.home_cart, R.id.home_product_deals, R.id.home_offers,
                R.id.home_bookings, R.id.home_coupon, R.id.home_categories, R.id.home_seed_deals, R.id.home_terms,
                R.id.home_ask_expert, R.id.home_logout};
        // All tiles share one listener, and openTile picks the branch from the clicked view's id.
        View.OnClickListener tileListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTile(v.getId());
            }
        };
        for (int tile : tiles) {
            findViewById(tile).setOnClickListener(tileListener);
        }

        // A push opens its screen once, on the first creation; home stays underneath.
        if (savedInstanceState == null) {
            // A normal launch has no "activity" extra, and openPushActivity then returns at once,
            // leaving home on screen.
            Intent intent = getIntent();
            openPushActivity(intent.getStringExtra("activity"), intent.getStringExtra("pid"),
                    intent.getStringExtra("did"), intent.getStringExtra("url"), intent.getStringExtra("type"),
                    intent.getStringExtra("p_title"));
        }

        // Only the simple class name is passed here; FlashAdTask adds the package prefix before
        // sending it.
        new FlashAdTask().execute(getClass().getSimpleName());
    }

    /** Opens the screen of a tile, with the extras that screen reads. */
    void openTile(int id) {
        // Every branch that falls through to startActivity below assigns intent. The branches that
        // start something themselves, or start nothing, return early.
        Intent intent;
        if (id == R.id.home_notifications) {
            // Started for a result so that onActivityResult can refresh the notification badge
            // when this screen closes.
            startActivityForResult(new Intent(this, NotificationActivity.class), NOTIFICATION_REQUEST);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            return;
        } else if (id == R.id.home_wishlist) {
            intent = new Intent(this, WishListActivity.class);
            // No pickup-date index is chosen from home.
            intent.putExtra("position", "-1");
            // Started for a result so that onActivityResult can update the cart badge from the
            // wishlist's "cart" extra.
            startActivityForResult(intent, WISHLIST_REQUEST);
            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
            return;
        } else if (id == R.id.home_refer_earn) {
            intent = new Intent(this, RefferEarnActivity.class);
            intent.putExtra("pid", "home");
        } else if (id == R.id.home_promotional_offers) {
            intent = new Intent(this, PromotionalOffersList.class);
        } else if (id == R.id.home_search) {
            intent = new Intent(this, DealSearchBrandProduct.class);
        } else if (id == R.id.home_smart_cart) {
            intent = new Intent(this, SmartCartActivity.class);
        } else if (id == R.id.home_customer_care) {
            intent = new Intent(this, CustomerCare.class);
        } else if (id == R.id.home_contact_seller) {
            intent = new Intent(this, ContactSellerFormActivity.class);
        } else if (id == R.id.home_language) {
            intent = new Intent(this, ChooseLanguageActivity.class);
        } else if (id == R.id.home_profile) {
            intent = new Intent(this, ProfileActivity.class);
        } else if (id == R.id.home_cart) {
            intent = new Intent(this, CartListActivity.class);
        } else if (id == R.id.home_product_deals) {
            // Every deal with a discount above 0 percent.
            intent = new Intent(this, ProductDealListActivity.class);
            intent.putExtra("dis_val", "0");
            intent.putExtra("dis_opr", ">");
            intent.putExtra("dis_type", "%");
            intent.putExtra("title", getString(R.string.home_product_deals));
            intent.putExtra("ad_id", "");
            intent.putExtra("from", "0");
            intent.putExtra("deal_offer_type", "");
        } else if (id == R.id.home_offers) {
            intent = new Intent(this, OffersTabActivity.class);
            // TAB 0 selects the first tab of the offers screen.
            intent.putExtra("TAB", 0);
        } else if (id == R.id.home_bookings) {
            // The counts are replaced by the server's once the bookings load.
            intent = new Intent(this, SeedProductBookingTabActivity.class);
            intent.putExtra("TAB", 0);
            intent.putExtra("bookings_count", "0");
            intent.putExtra("cancel_count", "0");
        } else if (id == R.id.home_coupon) {
            // The coupon id comes from the home_coupon_id setting; without one no "pid" is sent.
            intent = new Intent(this, CouponDetailsPage.class);
            String couponId = getString(R.string.home_coupon_id);
            if (!couponId.equals("")) {
                intent.putExtra("pid", couponId);
            }
        } else if (id == R.id.home_categories) {
            intent = new Intent(this, BrandCategoryActivity.class);
            intent.putExtra("pid", getString(R.string.home_category_id));
            intent.putExtra("title", getString(R.string.home_categories));
        } else if (id == R.id.home_seed_deals) {
            intent = new Intent(this, SeedDealListActivity.class);
            intent.putExtra("pid", getString(R.string.home_species_id));
            intent.putExtra("title", getString(R.string.home_seed_deals));
        } else if (id == R.id.home_terms) {
            intent = new Intent(this, TermsOfServices.class);
            intent.putExtra("url", getString(R.string.terms_of_service_url));
            intent.putExtra("title", getString(R.string.home_terms));
        } else if (id == R.id.home_ask_expert) {
            // The network is checked before the task starts. When offline, only a toast shows and
            // no request is made.
            if (NetworkUtils.isNetworkAvailable(this)) {
                new CheckAskExpertTask().execute();
            } else {
                Toast.makeText(getApplicationContext(), R.string.no_internet, Toast.LENGTH_SHORT).show();
            }
            return;
        } else if (id == R.id.home_logout) {
            logout();
            return;
        } else {
            // An id with no branch does nothing, because it returns before startActivity.
            return;
        }
        // Every tile that reaches this point shares the slide-in transition.
        startActivity(intent);
        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
    }

    /**
     * Opens the screen a push names, like NotificationActivity.openNotifActivity: "update" opens the
     * store listing; otherwise activity is a class name, started with pid, deal_id (dtype_id for
     * SeedDealListActivity), title and url. ProductBrandListActivity gets tid, dtype, type and title.
     * A null or empty activity keeps home.
     */
    void openPushActivity(String activity, String pid, String did, String url, String type, String title) {
        if (activity == null || activity.equals("")) {
            return;
        }
        if (activity.equalsIgnoreCase("update")) {
            // The market URI is tried first. If no app handles it, ActivityNotFoundException is
            // thrown and the web store page opens instead.
            final String appPackageName = getPackageName();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (android.content.ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        try {
            // The activity string must be a fully qualified class name. An unknown name throws
            // ClassNotFoundException, which is printed, and home stays on screen.
            Intent intent = new Intent(getApplicationContext(), Class.forName(activity));
            // Example: pid "7", did "4" for ProductBrandListActivity give the extras tid "7",
            // dtype "4", the given type and the title, with no pid or url.
            if (activity.equals("com.tortenia.user.ProductBrandListActivity")) {
                intent.putExtra("tid", pid);
                intent.putExtra("dtype", did);
                intent.putExtra("type", type);
            } else {
                intent.putExtra("pid", pid);
                // did goes out under a different key depending on the target: dtype_id for
                // SeedDealListActivity and deal_id for every other class.
                if (activity.equals("com.tortenia.user.SeedDealListActivity")) {
                    intent.putExtra("dtype_id", did);
                } else {
                    intent.putExtra("deal_id", did);
                }
                // url is added only when it is present and not empty, so screens that read it see
                // it missing rather than empty.
                if (url != null && !url.equals("")) {
                    intent.putExtra("url", url);
                }
            }
            // title is sent in both branches, and it can be null when the push carried none.
            intent.putExtra("title", title);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            // Any other failure while building or starting the intent is reported to analytics
            // instead of crashing the app.
            AnalyticsApplication.getInstance().trackException(e);
        }
    }

    /** Clears the session and opens the login screen in a new task. */
    void logout() {
        // The session is cleared before the login screen starts, so it opens with no stored user.
        session.logoutUser();
        Intent intent = new Intent(getApplicationContext(), SocialLoginActivity.class);
        // CLEAR_TASK together with NEW_TASK removes this task's back stack, so Back on the login
        // screen cannot return here. finish then ends this instance as well.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Runs when the menu is first built and again after each invalidateOptionsMenu, so the
        // badge is always rebuilt from the current cartCount.
        getMenuInflater().inflate(R.menu.menu_activity_home_page_after_login, menu);
        MenuItem cartItem = menu.findItem(R.id.cart_icon);
        // The item draws badge_layout as its action view, so taps reach the view's click listener
        // below and not onOptionsItemSelected.
        MenuItemCompat.setActionView(cartItem, R.layout.badge_layout);
        View cartView = MenuItemCompat.getActionView(cartItem);

        // The count of the session's cart; nothing is shown for an empty cart.
        TextView countText = (TextView) cartView.findViewById(R.id.badge_count);
        // Only the cart count is shown here, so the badge layout's notification mark stays hidden.
        cartView.findViewById(R.id.ntf_menu_badge).setVisibility(View.GONE);
        // Example: cartCount "3" shows "3". A null, empty or "0" value hides the count.
        if (cartCount == null || cartCount.equals("") || cartCount.equals("0")) {
            countText.setVisibility(View.GONE);
        } else {
            countText.setText(cartCount);
            countText.setVisibility(View.VISIBLE);
        }

        cartView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the same screen as the cart tile, with the same slide transition.
                startActivity(new Intent(getApplicationContext(), CartListActivity.class));
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
            }
        });
        // Returning true lets the menu appear.
        return true;
    }

    @Override
    protected void onRestart() {
        // onRestart runs when home becomes visible again after being stopped, for example when the
        // user comes back from a screen started from a tile.
        super.onRestart();
        // Other screens keep the cart count in the session; a result delivered after this wins.
        cartCount = session.getUserDetails().get("cart");
        // Rebuilds the menu, which runs onCreateOptionsMenu again with the new count.
        invalidateOptionsMenu();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without data there is no extra to read, so both badges keep their current values.
        if (data == null) {
            return;
        }
        // Example: NotificationActivity ends with result code 1 and ncount "2", so notifCount
        // becomes "2" and the badge shows 2.
        if (requestCode == NOTIFICATION_REQUEST && resultCode == 1) {
            notifCount = data.getStringExtra("ncount");
            showNotificationCount();
        } else if (requestCode == WISHLIST_REQUEST && resultCode == 5) {
            cartCount = data.getStringExtra("cart");
            invalidateOptionsMenu();
        }
    }

    /** The unread count beside the notifications tile; hidden for none. */
    void showNotificationCount() {
        // The same hiding rule as the cart badge: a null, empty or "0" count hides it.
        if (notifCount == null || notifCount.equals("") || notifCount.equals("0")) {
            notifCountText.setVisibility(View.GONE);
        } else {
            notifCountText.setText(notifCount);
            notifCountText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // Home is the bottom of the logged-in task: back leaves the app.
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Checked by showAdDialog so that an ad is not shown over another screen.
        paused = 1;
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = 0;
    }

    /*--------------------- Ask expert ------------------*/

    /**
     * Loads the cities and expert choices, then shows the ask-expert dialog: a city spinner whose
     * first entry means none ("1"), the choices as radio buttons and an error text for a missing
     * choice. DialogShowListener attaches the buttons once the dialog shows.
     */
    class CheckAskExpertTask extends AsyncTask<Void, Void, String> {
        HomePageAfterLogin homePage = HomePageAfterLogin.this;
        /** The chosen expert option id; null until a radio button is checked. */
        String expertChoice;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress bar shows while the options load, and onPostExecute hides it first,
            // whatever the result.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            ApiClient api = new ApiClient(getApplicationContext());
            // Requests the askExpertOptions endpoint with the session's user id and token. The raw
            // reply string goes to onPostExecute.
            return api.fetchUserStatus(baseUrl + "askExpertOptions", userId, token);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            try {
                // An empty reply shows a toast and builds no dialog.
                if (result == null || result.equals("")) {
                    Toast.makeText(getApplicationContext(), R.string.json_response_null_value, Toast.LENGTH_SHORT).show();
                    return;
                }
                JSONObject jsonObject = new JSONObject(result);
                // A reply with no status key throws JSONException, which the catch below turns
                // into the json_error toast.
                if (!jsonObject.getString("status").equalsIgnoreCase("success")) {
                    Toast.makeText(getApplicationContext(), R.string.something_wrong, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Both arrays are required. A missing array throws before any view is built, so no
                // partial dialog appears.
                JSONArray cities = jsonObject.getJSONArray("cities");
                JSONArray choices = jsonObject.getJSONArray("choices");
                // No dialog is built for an activity that is finishing, because its window is
                // going away.
                if (isFinishing()) {
                    return;
                }

                // The root is null because the AlertDialog hosts this view through setView.
                View dialogView = LayoutInflater.from(HomePageAfterLogin.this).inflate(R.layout.ask_expert_dialog, null);
                TextView errorText = (TextView) dialogView.findViewById(R.id.ask_expert_error);
                // INVISIBLE keeps the error line's space, so showing it later does not move the
                // other fields.
                errorText.setVisibility(View.INVISIBLE);
                ((TextView) dialogView.findViewById(R.id.ask_expert_city_label)).setTypeface(typeface);
                ((TextView) dialogView.findViewById(R.id.ask_expert_choice_label)).setTypeface(typeface);
                errorText.setTypeface(typeface);

                // cityIds and cityNames are parallel, with the placeholder at index 0. Example:
                // cities [{id "4"}] give cityIds ["1","4"], and picking spinner position 1 sets
                // selectedCity to "4".
                final ArrayList<String> cityIds = new ArrayList<>();
                ArrayList<String> cityNames = new ArrayList<>();
                cityIds.add("1");
                cityNames.add(getString(R.string.ask_expert_select_city));
                for (int i = 0; i < cities.length(); i++) {
                    JSONObject city = cities.getJSONObject(i);
                    cityIds.add(city.getString("id"));
                    cityNames.add(city.getString("name"));
                }
                // Reset so that a city chosen in an earlier dialog does not carry into this one.
                selectedCity = "1";
                citySpinner = (Spinner) dialogView.findViewById(R.id.ask_expert_city_spinner);
                ArrayAdapter<String> cityAdapter = new ArrayAdapter<>(HomePageAfterLogin.this,
                        android.R.layout.simple_spinner_item, cityNames);
                cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                citySpinner.setAdapter(cityAdapter);
                // The spinner reports its starting position 0 once it is laid out, which again
                // sets selectedCity to "1".
                citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        selectedCity = cityIds.get(position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        selectedCity = "1";
                    }
                });

                RadioGroup choiceGroup = (RadioGroup) dialogView.findViewById(R.id.ask_expert_choices);
                // Each choice becomes one radio button in the group, so only one of them can be
                // checked at a time.
                for (int i = 0; i < choices.length(); i++) {
                    JSONObject choice = choices.getJSONObject(i);
                    final String choiceId = choice.getString("id");
                    RadioButton radioButton = new RadioButton(HomePageAfterLogin.this);
                    // RadioGroup tracks the checked button by view id, so each button created in
                    // code needs its own generated id.
                    radioButton.setId(View.generateViewId());
                    radioButton.setText(choice.getString("name"));
                    radioButton.setTypeface(typeface);
                    // The choice is recorded from a click on the button, not from the group's
                    // checked-change listener. expertChoice holds the id of the last button
                    // clicked.
                    radioButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            expertChoice = choiceId;
                        }
                    });
                    choiceGroup.addView(radioButton);
                }

                // The buttons get no listener here: DialogShowListener sets them, so a failed check
                // keeps the dialog open.
                askExpertDialog = new androidx.appcompat.app.AlertDialog.Builder(HomePageAfterLogin.this)
                        .setTitle(R.string.ask_expert_title)
                        .setView(dialogView)
                        .setPositiveButton(R.string.ask_expert_submit, null)
                        .setNegativeButton(R.string.cancel, null)
                        .create();
                // The task is passed in so the show listener can read expertChoice, and errorText
                // is passed so the listener can show a missing choice.
                askExpertDialog.setOnShowListener(new DialogShowListener(this, errorText));
                askExpertDialog.show();
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), R.string.json_error, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                // Any other failure, such as in building or showing the dialog, is reported to
                // analytics.
                AnalyticsApplication.getInstance().trackException(e);
            }
        }
    }

    /**
     * Posts the question: params[0] is the expert choice, params[1] the city. The dialog closes with
     * the server's message.
     */
    class AskExpertSubmitTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Uses the same progress bar as the options load, and onPostExecute hides it before
            // anything else.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            // submitAnswers takes the city before the choice, so params[1] is passed ahead of
            // params[0].
            ApiClient api = new ApiClient(getApplicationContext());
            // pid "0": the question is asked from home, not about a deal.
            return api.submitAnswers(baseUrl + "askExpert", userId, token, "0", params[1], params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            try {
                if (result == null || result.equals("")) {
                    Toast.makeText(getApplicationContext(), R.string.json_response_null_value, Toast.LENGTH_SHORT).show();
                    return;
                }
                JSONObject jsonObject = new JSONObject(result);
                // A reply with no message throws JSONException. The dialog then stays open and the
                // json_error toast shows.
                String message = jsonObject.getString("message");
                // Closes the dialog that was built last. The null check covers the case where no
                // dialog was ever created.
                if (askExpertDialog != null) {
                    askExpertDialog.cancel();
                }
                // The server's own text is shown for longer than the fixed error toasts.
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), R.string.json_error, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                AnalyticsApplication.getInstance().trackException(e);
            }
        }
    }

    /*--------------------- Flash Ad Code Start------------------*/

    /**
     * Fetches the flash ad of this screen and shows the first one.
     */
    private class FlashAdTask extends AsyncTask<String, Void, String> {
        /**
         * Sent as the log type with every flash-ad request.
         */
        String logType = "1";

        @Override
        protected String doInBackground(String... screenName) {
            ApiClient api = new ApiClient(getApplicationContext());
            // Example: the screen name "HomePageAfterLogin" is sent as
            // "com.tortenia.user.HomePageAfterLogin".
            return api.logActivity(baseUrl + "getFlashAd", userId, token, logType, "com.tortenia.user." + screenName[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // An empty reply shows a toast; any other reply is parsed as JSON.
                if (result != null && !result.equals("")) {
                    JSONObject jsonResObj = new JSONObject(result);
                    JSONArray jArray = jsonResObj.getJSONArray("imgs");
                    // An empty "imgs" array means there is no ad for this screen, so nothing
                    // shows.
                    if (jArray.length() == 0) {
                        return;
                    }
                    // Only the first ad is used. Every key read below must be present, or
                    // getString throws JSONException, the error is printed and no ad shows.
                    JSONObject object = jArray.getJSONObject(0);
                    String adName = object.getString("img");
                    String id = object.getString("id");
                    String adId = object.getString("ad_id");
                    String disVal = object.getString("dis_val");
                    String disOpr = object.getString("dis_opr");
                    String disType = object.getString("dis_type");
                    String type = object.getString("type");
                    String tid = object.getString("tid");
                    String dtype = object.getString("dtype");
                    String title = object.getString("title");
                    String ownerId = object.getString("ownerid");
                    String dealId = object.getString("deal_id");
                    String dealIds = object.getString("deal_ids");
                    String updateFlag = object.getString("app_updateflag");
                    String pid = object.getString("pid");
                    String offerType = object.getString("deal_offer_type");
                    String adUrl = object.getString("link");

                    // The fields are passed in the order of showAdDialog's parameters, which is
                    // not the order they were read in.
                    showAdDialog(adName, adId, adUrl, type, id, title, ownerId, dealId, pid, offerType, tid, disVal,
                            disOpr, disType, dtype, dealIds, updateFlag);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.json_data_exception, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                Log.e("Json Response Error", e.toString());
                AnalyticsApplication.getInstance().trackException(e);
            }
        }
    }

    /** Shows the ad; a tap goes through FlashAdHandler, the close icon reports close_FAd. */
    private void showAdDialog(String adName, final String adId, final String adUrl, final String type, final String id,
            final String title, final String ownerId, final String dealId, final String pid, final String offerType,
            final String tid, final String disVal, final String disOpr, final String disType, final String dtype,
            final String dealIds, final String updateFlag) {
        // A new dialog is built on every call and tied to this activity's window.
        final Dialog dialog = new Dialog(HomePageAfterLogin.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.flash_ad_dialog);
        // The window animation is set through the attributes before the dialog shows, so it
        // applies when the dialog opens.
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ImageView adImg = (ImageView) dialog.findViewById(R.id.flash_ad_img);
        ImageView closeAd = (ImageView) dialog.findViewById(R.id.close_flash_ad);
        // An empty image name skips the load. Otherwise the image URL is the url_flash_ad base
        // followed by the name.
        if (!adName.equals("")) {
            Picasso.get().load(getResources().getString(R.string.url_flash_ad) + adName).into(adImg);
        }
        // A compulsory update cannot be closed.
        if (updateFlag.equalsIgnoreCase("1")) {
            dialog.setCancelable(false);
            // Disabling the close icon stops its click listener, so no close_FAd report is sent
            // for a compulsory update.
            closeAd.setEnabled(false);
        }

        adImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // FlashAdHandler acts on the tap and returns a flag. A flag of 1 closes the
                // dialog, except for a compulsory update, which stays open.
                int flag = new FlashAdHandler().handleFlashAd(HomePageAfterLogin.this, adId, adUrl, type, id, title,
                        ownerId, dealId, pid, offerType, tid, disVal, disOpr, disType, dtype, dealIds);
                if (flag == 1 && !updateFlag.equalsIgnoreCase("1")) {
                    dialog.cancel();
                }
            }
        });

        closeAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog closes first, and then the close is reported with this ad's id.
                dialog.dismiss();
                new CloseAdTask().execute(adId);
            }
        });

        // Showing is skipped when the activity is finishing. The size is set after show because
        // the window is sized when the dialog shows, and this makes it full width with
        // wrap-content height.
        if (!isFinishing() && paused == 0) {
            dialog.show();
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Reports that the flash ad was closed; the reply is ignored.
     */
    class CloseAdTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            ApiClient api = new ApiClient(getApplicationContext());
            // Sends the ad id to the close_FAd endpoint with a fixed "1". The task has no
            // onPostExecute, so nothing happens after the request.
            return api.fetchAd(baseUrl + "close_FAd", userId, token, params[0], "1");
        }
    }
    /*--------------------- Flash Ad Code End------------------*/
}
