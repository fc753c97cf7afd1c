/*
 * Shows the signed-in user's wishlist as a two-column grid loaded from the server, and lets the
 * user open an item, add it to the cart, remove it or clear the whole list, while also fetching
 * and showing a flash ad. onCreate copies the session's user id and token into fields, then starts
 * LoadWishlistTask, which parses the reply into a list of string maps that WishListAdapter binds
 * to rows. Row buttons start AddToCartTask or DeleteItemTask. A successful add reloads the grid
 * and saves the new cart count in the session, while an add ending with another status and a
 * cart_flag other than "1" leads through confirmReplaceCart to ReplaceCartTask. A successful
 * delete or clear restarts the activity, and onResume reloads the grid on every return except the
 * first, which skipResume absorbs. FlashAdTask feeds showFlashAdDialog, which reads isPaused to
 * decide whether the dialog may appear.
 */
package com.tortenia.user;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.ApiClient;
import api.SessionManager;

import app.bookings.FlashAdHandler;

import fonts.FontApplier;
import util.PriceFormatter;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.tortenia.user.supportedservices.AnalyticsApplication;
import com.squareup.picasso.Picasso;

import androidx.core.view.MenuItemCompat;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The inner tasks and the adapter read the activity's fields directly through
 * WishListActivity.this, so those fields must be set in onCreate before any task is started.
 */
public class WishListActivity extends AppCompatActivity {

    /**
     * Session copies and URL prefixes, all filled in onCreate. userId and token go with every
     * server request, and position is forwarded unchanged to SeedDetailsActivity when a seed item
     * is opened.
     */
    String apiBaseUrl, cartCount, email, mobile, productImageUrl, position = "", seedImageUrl, token, userId, userImage, userName;
    /**
     * Set only once the options menu is built. LoadWishlistTask changes its visibility from the
     * list size, so it depends on onCreateOptionsMenu having run first.
     */
    ImageView cartIconBadge;
    RelativeLayout cartIconLayout;
    /**
     * Shown as a pair against emptyLayout: a non-empty list shows contentLayout and the grid, an
     * empty one shows only emptyLayout.
     */
    LinearLayout contentLayout,emptyLayout;
    /**
     * countView carries the item count label written by LoadWishlistTask.
     */
    TextView homeButton,countView;
    RecyclerView itemsRecycler;
    /**
     * Used in bindItem to turn the MRP and discounted price of an item into the discount text.
     */
    PriceFormatter priceCalculator;
    ProgressBar progressBar;
    SessionManager sessionManager;
    TextView titleView;
    Typeface typeface;
    /**
     * Holds one HashMap<String, String> per item, keyed by the names written in LoadWishlistTask.
     * It is replaced by a new list on each successful, non-empty load.
     */
    ArrayList wishList;
    /**
     * onCreate already starts a load, so the first onResume after it only clears this flag instead
     * of loading a second time.
     */
    Boolean skipResume = true;
    /**
     * Set to 1 in onPause and 0 in onResume. showFlashAdDialog shows the ad only while this is 0,
     * or for an update ad.
     */
    int isPaused = 0;


    /**
     * Taken from the application in onCreate and read by the adapter's click listeners through
     * getTracker.
     */
    private Tracker analyticsTracker;
    AnalyticsApplication app;

    /**
     * Leaves without calling setResult, unlike the up button in onOptionsItemSelected, which
     * returns result code 5 with the cart count.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.nothing, R.anim.my_anim);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, otherwise those lookups
        // return null.
        setContentView(R.layout.activity_wish_list);
        this.typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Regular.ttf");
        ActionBar supportActionBar = getSupportActionBar();
        this.titleView = new TextView(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, -2);
        this.titleView.setLayoutParams(layoutParams);
        this.titleView.setTextColor(getResources().getColor(R.color.white));
        // The size comes from a string resource, so it must hold plain integer text; anything else
        // makes parseInt throw a NumberFormatException and onCreate fails.
        this.titleView.setTextSize((float) Integer.parseInt(getResources().getString(R.string.title_activity_size)));
        this.titleView.setTypeface(this.typeface);
        this.titleView.setAllCaps(true);
        this.titleView.setText(R.string.title_activity_wishlist);
        this.titleView.setMaxLines(1);
        supportActionBar.setDisplayOptions(16);
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        // The custom TextView takes the place of the standard title, which lets it use the Roboto
        // typeface, all caps and a single line.
        supportActionBar.setCustomView(this.titleView);
        supportActionBar.setElevation(getResources().getDimension(R.dimen.elevation_value));

        ViewGroup viewGroup = findViewById(android.R.id.content);
        FontApplier applier = new FontApplier(getAssets(), "fonts/Roboto_Regular.ttf");
        // Applied to the content views that exist at this point. Grid rows are inflated later by
        // the adapter, and bindItem sets their typeface itself.
        applier.applyFont(viewGroup);

        supportActionBar.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.custom_cross_new));

        // The cast requires the application class to be AnalyticsApplication; any other class
        // throws ClassCastException here.
        app = (AnalyticsApplication) getApplication();
        analyticsTracker = app.getDefaultTracker();

        // Session values are read once here. Later cart updates write the new count back through
        // createLoginSession, but they do not refresh these fields.
        this.sessionManager = new SessionManager(getApplicationContext());
        HashMap userDetails = this.sessionManager.getUserDetails();
        this.token = (String) userDetails.get("token");
        this.userId = (String) userDetails.get("userid");
        this.cartCount = (String) userDetails.get("cart");
        this.userName = (String) userDetails.get("username");
        this.mobile = (String) userDetails.get("mobile");
        this.email = (String) userDetails.get("email");
        this.userImage = (String) userDetails.get("image");
        this.progressBar = findViewById(R.id.progress);
        this.emptyLayout = findViewById(R.id.empty_body);
        this.contentLayout = findViewById(R.id.main_content);
        this.homeButton = findViewById(R.id.home);
        this.countView = findViewById(R.id.cart_num);
        this.apiBaseUrl = getResources().getString(R.string.api_base_url);
        this.productImageUrl = getResources().getString(R.string.product_detail_prefix);
        this.seedImageUrl = getResources().getString(R.string.seed_image_url_prefix);
        this.itemsRecycler = findViewById(R.id.main_content_rv);
        this.priceCalculator = new PriceFormatter(getApplicationContext());

        Intent intent = getIntent();
        this.position = intent.getStringExtra("position");
        // A missing or empty "position" extra becomes "-1", so SeedDetailsActivity always receives
        // a non-null position from this screen.
        if (this.position != null && !this.position.equals("")) {
            this.position = intent.getStringExtra("position");
        } else {
            this.position = "-1";
        }

        // Goes back to the home page and finishes this screen, so the wishlist is not left in the
        // back stack behind it.
        this.homeButton.setOnClickListener(v -> {
            Intent intent1 = new Intent(getApplicationContext(), HomePageAfterLogin.class);
            intent1.addFlags(67108864);
            overridePendingTransition(R.anim.animation_from_left_slow, R.anim.animation_to_right_slow);
            startActivity(intent1);
            finish();
        });

        // Both tasks use execute(), which runs AsyncTasks one after another on a single background
        // thread, so the flash ad request is sent after the wishlist request returns.
        new LoadWishlistTask().execute();
        new FlashAdTask().execute(getClass().getSimpleName());
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_wishlist, menu);
        MenuItem findItem = menu.findItem(R.id.action_clear_trash);

        MenuItemCompat.setActionView(findItem, R.layout.trash_icon_layout);
        View actionView = MenuItemCompat.getActionView(findItem);
        // The root of trash_icon_layout must be a RelativeLayout, and below, the root of
        // home_icon_layout must be a LinearLayout, or the casts throw ClassCastException.
        this.cartIconLayout = (RelativeLayout) actionView;
        this.cartIconBadge = this.cartIconLayout.findViewById(R.id.cart_icon);
        this.cartIconBadge.setVisibility(0);
        // Clearing needs confirmation: the list is cleared on the server only when the user
        // presses OK, and Cancel just closes the dialog.
        this.cartIconLayout.setOnClickListener(view -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(WishListActivity.this);
            builder.setMessage(getResources().getString(R.string.clear_wish_items_msg));
            builder.setNegativeButton(R.string.cancel, (dialog, id) -> dialog.cancel());
            builder.setPositiveButton(R.string.ok, (dialog, id) -> new ClearWishlistTask().execute());
            builder.create().show();
        });
        MenuItem findItem2 = menu.findItem(R.id.action_home);
        MenuItemCompat.setActionView(findItem2, R.layout.home_icon_layout);
        ((LinearLayout) MenuItemCompat.getActionView(findItem2)).setOnClickListener(view -> {
            Intent intent = new Intent(getApplicationContext(), HomePageAfterLogin.class);
            intent.addFlags(67108864);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.animation_from_left_slow, R.anim.animation_to_right_slow);
        });
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only android.R.id.home, the up/cross button, is handled here. Every other item goes to
        // the default handling.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        Intent intent = new Intent();
        // Returns result code 5 with the cart count currently saved in the session.
        intent.putExtra("cart", this.sessionManager.getUserDetails().get("cart"));
        // The cart count is read from the session again rather than from cartCount, so counts
        // written by AddToCartTask or ReplaceCartTask are the ones returned to the caller.
        setResult(5, intent);
        finish();
        overridePendingTransition(R.anim.nothing, R.anim.my_anim);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Read by showFlashAdDialog when the ad reply arrives, so an ad that lands while the
        // screen is in the background is not shown unless it is an update ad.
        isPaused = 1;
    }


    public void onResume() {
        super.onResume();
        isPaused = 0;
        // Every return to this screen after the first, for example back from a details screen or
        // the cart, reloads the list so the add-to-cart labels follow any cart change made
        // elsewhere.
        if (skipResume) {
            skipResume = false;
        } else {
            new LoadWishlistTask().execute();
        }
    }


    /**
     * Fetches the wishlist from the "Wishlist" endpoint and rebuilds the grid. It is started from
     * onCreate, onResume and after each successful add or replace.
     */
    class LoadWishlistTask extends AsyncTask<String, String, String> {

        protected String doInBackground(String... strArr) {

            String str = WishListActivity.this.apiBaseUrl + "Wishlist";

            ApiClient jsonResponse = new ApiClient(WishListActivity.this.getApplicationContext());
            return jsonResponse.fetchUserItems(str, WishListActivity.this.userId, WishListActivity.this.token);
        }

        /**
         * The progress bar is hidden first, so it goes away even when the reply is empty or fails
         * to parse.
         */
        protected void onPostExecute(String str) {
            super.onPostExecute(str);
            WishListActivity.this.progressBar.setVisibility(View.GONE);

            try {
                if (str == null || str.isEmpty()) {
                    // An empty or null reply opens JsonResponseAlertActivity on top of this
                    // screen; the screen itself is left unchanged.
                    Intent intent = new Intent(WishListActivity.this, JsonResponseAlertActivity.class);
                    WishListActivity.this.startActivity(intent);
                } else {
                    JSONObject jsonObject = new JSONObject(str);

                    // getString throws JSONException when a key is absent, so "status", "total"
                    // and "count" must all be present even though the value of "total" is dropped.
                    // A status other than "success" leaves the screen unchanged.
                    String status = jsonObject.getString("status");
                    jsonObject.getString("total");
                    String count = jsonObject.getString("count");

                    if (status.equals("success")) {

                        JSONArray lstItems = jsonObject.getJSONArray("lst_items");
                        if (lstItems.length() == 0) {

                            // For an empty list the old adapter, if any, stays attached but
                            // hidden, and the trash icon is hidden as well.
                            WishListActivity.this.emptyLayout.setVisibility(View.VISIBLE);
                            WishListActivity.this.itemsRecycler.setVisibility(View.GONE);
                            WishListActivity.this.contentLayout.setVisibility(View.GONE);
                            WishListActivity.this.cartIconBadge.setVisibility(View.GONE);

                        } else {

                            WishListActivity.this.contentLayout.setVisibility(View.VISIBLE);
                            WishListActivity.this.emptyLayout.setVisibility(View.GONE);
                            WishListActivity.this.itemsRecycler.setVisibility(View.VISIBLE);
                            WishListActivity.this.cartIconBadge.setVisibility(View.VISIBLE);

                            // A new list is built on every run. The adapter created below holds
                            // this instance.
                            WishListActivity.this.wishList = new ArrayList<>();

                            // Every item must carry all eighteen keys read below; one missing key
                            // throws and stops the whole update, after the visibility switch above
                            // has already been made.
                            for (int i = 0; i < lstItems.length(); i++) {

                                JSONObject jsonObject2 = lstItems.getJSONObject(i);

                                String pid = jsonObject2.getString("pid");
                                String cartFlag = jsonObject2.getString("cart_flag");
                                String type = jsonObject2.getString("type");
                                String minQty = jsonObject2.getString("min_qty");
                                String maxQty = jsonObject2.getString("max_qty");
                                String mrp = jsonObject2.getString("mrp");
                                String discPrice = jsonObject2.getString("disc_price");
                                String dealType = jsonObject2.getString("deal_type");
                                String itemId = jsonObject2.getString("id");
                                String itemName = jsonObject2.getString("pro_name");
                                String brand = jsonObject2.getString("brand");
                                String qty = jsonObject2.getString("qty");
                                String amount = jsonObject2.getString("amount");
                                String img = jsonObject2.getString("img");
                                String dealId = jsonObject2.getString("deal_id");
                                String salinity = jsonObject2.getString("salinity");
                                String plSize = jsonObject2.getString("pl_size");
                                String pickupdate = jsonObject2.getString("pickup_date");

                                // Each value is kept under its server key, except the image name,
                                // which is stored as "image" instead of "img". bindItem and the
                                // click listeners read these keys back.
                                HashMap<String, String> hashMap = new HashMap<>();
                                hashMap.put("id", itemId);
                                hashMap.put("pro_name", itemName);
                                hashMap.put("brand", brand);
                                hashMap.put("qty", qty);
                                hashMap.put("mrp", mrp);
                                hashMap.put("amount", amount);
                                hashMap.put("image", img);
                                hashMap.put("type", type);
                                hashMap.put("min_qty", minQty);
                                hashMap.put("max_qty", maxQty);
                                hashMap.put("deal_id", dealId);
                                hashMap.put("pid", pid);
                                hashMap.put("cart_flag", cartFlag);
                                hashMap.put("disc_price", discPrice);
                                hashMap.put("deal_type", dealType);
                                hashMap.put("salinity", salinity);
                                hashMap.put("pl_size", plSize);
                                hashMap.put("pickup_date", pickupdate);

                                WishListActivity.this.wishList.add(hashMap);
                            }

                            // The label resource is chosen by the array length, while the number
                            // shown is the server's "count" value; one entry gives the item label
                            // followed by " : " and that count.
                            if (lstItems.length() == 1) {
                                WishListActivity.this.countView.setText(WishListActivity.this.getString(R.string.item) + " : " + count);
                            } else {
                                WishListActivity.this.countView.setText(WishListActivity.this.getString(R.string.items) + " : " + count);

                            }

                            // A new layout manager and a new adapter are set on each load, so the
                            // grid is built from scratch rather than updated in place.
                            GridLayoutManager gridLayoutManager = new GridLayoutManager(WishListActivity.this, 2);
                            WishListActivity.this.itemsRecycler.setLayoutManager(gridLayoutManager);

                            WishListAdapter wishListAdapter = new WishListAdapter(WishListActivity.this.wishList);
                            WishListActivity.this.itemsRecycler.setAdapter(wishListAdapter);

                            wishListAdapter.notifyDataSetChanged();
                        }
                    }
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                AnalyticsApplication.getInstance().trackException(e);
            }
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // The bar stays visible until onPostExecute hides it.
            WishListActivity.this.progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds the maps in the list it is given. LoadWishlistTask creates a new adapter for each
     * list, so one adapter never sees a replaced list.
     */
    public class WishListAdapter extends RecyclerView.Adapter {

        public class ItemViewHolder extends RecyclerView.ViewHolder {
            TextView priceText;
            TextView offText;
            LinearLayout imageLayout;
            ImageView productImage;
            ImageView removeButton;
            TextView nameText;
            TextView brandText;
            TextView mrpText;
            TextView addToCartButton;
            TextView disabledText;

            public ItemViewHolder(View view) {
                super(view);
                this.productImage = view.findViewById(R.id.image);
                this.removeButton = view.findViewById(R.id.remove);
                this.nameText = view.findViewById(R.id.battle_item_name);
                this.brandText = view.findViewById(R.id.winner_item_margin);
                this.mrpText = view.findViewById(R.id.battle_item_mrp);
                this.priceText = view.findViewById(R.id.off_price);
                this.offText = view.findViewById(R.id.battle_item_price);
                this.addToCartButton = view.findViewById(R.id.add_to_cart);
                this.disabledText = view.findViewById(R.id.disable_msg);
                this.imageLayout = view.findViewById(R.id.image_layout);
            }
        }

        /**
         * Holds the same list instance as WishListActivity.wishList when created by
         * LoadWishlistTask; click listeners read it when the click happens.
         */
        ArrayList items;

        public WishListAdapter(ArrayList arrayList) {
            this.items = arrayList;
        }


        @Override
        public int getItemCount() {
            return this.items.size();
        }

        @Override
        public int getItemViewType(int i) {
            // Returning the position makes each row its own view type, so a holder is only reused
            // for the same position. onCreateViewHolder ignores the type and inflates the same
            // layout each time.
            return i;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
            bindItem((ItemViewHolder) holder, i);
        }


        /**
         * The listeners set below capture the position i and look up the item when clicked, so
         * they act on whatever entry sits at that index at click time.
         */
        public void bindItem(ItemViewHolder itemViewHolder, final int i) {
            // These views are reset on every bind: the disabled message is hidden and the remove
            // button is shown.
            itemViewHolder.disabledText.setVisibility(View.GONE);
            itemViewHolder.removeButton.setVisibility(View.VISIBLE);
            itemViewHolder.nameText.setText((CharSequence) ((HashMap) this.items.get(i)).get("pro_name"));
            itemViewHolder.brandText.setText((CharSequence) ((HashMap) this.items.get(i)).get("brand"));
            try {
                // The discount text comes from the item's "mrp" and "disc_price" strings. Any
                // exception during this step is only reported to analytics, and the price below is
                // still set.
                String discount = WishListActivity.this.priceCalculator.getDiscount((String) ((HashMap) this.items.get(i)).get("mrp"), (String) ((HashMap) this.items.get(i)).get("disc_price"));
                // An empty result, a zero, or any of the listed formatted zero amounts counts as
                // no discount. INVISIBLE hides the MRP and discount views but keeps the space they
                // take.
                if (discount.equals("") || discount.equals(null) || discount.isEmpty() || discount.equals("0") || discount.equals(0) || discount.equals("\u20b90.00") || discount.equals("\u20b9\u00a00.00")) {
                    itemViewHolder.offText.setVisibility(View.INVISIBLE);
                    itemViewHolder.mrpText.setVisibility(View.INVISIBLE);
                } else {

                    itemViewHolder.offText.setVisibility(View.VISIBLE);
                    itemViewHolder.mrpText.setVisibility(View.VISIBLE);
                    itemViewHolder.offText.setText(WishListActivity.this.getString(R.string.off) + " " + discount);
                    itemViewHolder.mrpText.setText(WishListActivity.this.getString(R.string.inr) + ((String) ((HashMap) this.items.get(i)).get("mrp")));
                    // The flag is OR-ed into the existing paint flags, so flags already set on the
                    // view are kept.
                    itemViewHolder.mrpText.setPaintFlags(itemViewHolder.mrpText.getPaintFlags() | 16);
                }
            } catch (Exception e) {
                AnalyticsApplication.getInstance().trackException(e);
            }
            // The shown price is always the "disc_price" value with the currency string before it,
            // whether or not a discount is displayed.
            itemViewHolder.priceText.setText(WishListActivity.this.getString(R.string.inr) + ((String) ((HashMap) this.items.get(i)).get("disc_price")));
            itemViewHolder.nameText.setTypeface(WishListActivity.this.typeface);
            itemViewHolder.brandText.setTypeface(WishListActivity.this.typeface);
            itemViewHolder.mrpText.setTypeface(WishListActivity.this.typeface);
            itemViewHolder.priceText.setTypeface(WishListActivity.this.typeface);
            itemViewHolder.offText.setTypeface(WishListActivity.this.typeface);
            itemViewHolder.disabledText.setTypeface(WishListActivity.this.typeface);
            itemViewHolder.addToCartButton.setTypeface(WishListActivity.this.typeface);

            // A cart_flag of "0" means the item is not yet in the cart. The add-to-cart listener
            // below uses the same test to choose between adding and opening the cart.
            if (((String) ((HashMap) this.items.get(i)).get("cart_flag")).equals("0")) {
                itemViewHolder.addToCartButton.setText(WishListActivity.this.getString(R.string.add_to_cart));
            } else {
                itemViewHolder.addToCartButton.setText(WishListActivity.this.getString(R.string.go_to_cart));
            }
            // A type of "1" takes its image from the product prefix, and any other type from the
            // seed prefix. The row click listener makes the same split between the two detail
            // screens.
            if (((String) ((HashMap) this.items.get(i)).get("type")).equals("1")) {
                Picasso.get().load(WishListActivity.this.productImageUrl + ((String) ((HashMap) this.items.get(i)).get("image"))).into(itemViewHolder.productImage);
            } else {
                Picasso.get().load(WishListActivity.this.seedImageUrl + ((String) ((HashMap) this.items.get(i)).get("image"))).into(itemViewHolder.productImage);
            }

            itemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Products open ProductDetailsActivity with both pid and deal_id. Any other
                    // type opens SeedDetailsActivity, which gets the deal_id under the "pid" key
                    // together with this screen's position.
                    if (((String) ((HashMap) WishListAdapter.this.items.get(i)).get("type")).equals("1")) {
                        Intent intent = new Intent(WishListActivity.this.getApplicationContext(), ProductDetailsActivity.class);
                        intent.addFlags(67108864);
                        intent.putExtra("pid", (String) ((HashMap) WishListAdapter.this.items.get(i)).get("pid"));
                        intent.putExtra("deal_id", (String) ((HashMap) WishListAdapter.this.items.get(i)).get("deal_id"));
                        intent.putExtra("btn_text", WishListActivity.this.getString(R.string.add_to_cart_uppercase));
                        intent.putExtra("flag", "1");
                        WishListActivity.this.startActivity(intent);
                        WishListActivity.this.overridePendingTransition(R.anim.activity_slide_from_right, R.anim.activity_slide_to_left);
                        return;
                    }
                    Intent intent2 = new Intent(WishListActivity.this.getApplicationContext(), SeedDetailsActivity.class);
                    intent2.addFlags(67108864);
                    intent2.putExtra("pid", (String) ((HashMap) WishListAdapter.this.items.get(i)).get("deal_id"));
                    intent2.putExtra("btn_text", WishListActivity.this.getString(R.string.go_to_cart));
                    intent2.putExtra("position", WishListActivity.this.position);
                    WishListActivity.this.startActivity(intent2);
                    WishListActivity.this.overridePendingTransition(R.anim.activity_slide_from_right, R.anim.activity_slide_to_left);
                }
            });


            itemViewHolder.addToCartButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {

                    // An analytics event with the product name is sent before the cart action, for
                    // both the add and the go-to-cart cases.
                    WishListActivity.getTracker(WishListActivity.this).send(new HitBuilders.EventBuilder()

                            .setCategory("Wishlist")
                            .setAction("Click on addtocart:" + (String) ((HashMap) WishListAdapter.this.items.get(i)).get("pro_name"))
                            .build());

                    if (((String) ((HashMap) WishListAdapter.this.items.get(i)).get("cart_flag")).equals("0")) {

                        // The array follows AddToCartTask's layout: deal id, min qty, size,
                        // salinity, pickup date, flag, name, item id. deal_type "1" sends "0" for
                        // size, salinity and pickup date, flag "1" and the product name.
                        if (((String) ((HashMap) WishListAdapter.this.items.get(i)).get("deal_type")).equals("1")) {

                            new AddToCartTask().execute(new String[]{(String) ((HashMap) WishListAdapter.this.items.get(i)).get("deal_id"), (String) ((HashMap) WishListAdapter.this.items.get(i)).get("min_qty"), "0", "0", "0", "1", (String) ((HashMap) WishListAdapter.this.items.get(i)).get("pro_name"), (String) ((HashMap) WishListAdapter.this.items.get(i)).get("id")});
                        } else {
                            // Other deal types send the item's real size, salinity and pickup date
                            // with flag "0". The name slot gets the brand, so the replace dialog
                            // built from it would show the brand.
                            new AddToCartTask().execute(new String[]{(String) ((HashMap) WishListAdapter.this.items.get(i)).get("deal_id"), (String) ((HashMap) WishListAdapter.this.items.get(i)).get("min_qty"), (String) ((HashMap) WishListAdapter.this.items.get(i)).get("pl_size"), (String) ((HashMap) WishListAdapter.this.items.get(i)).get("salinity"), (String) ((HashMap) WishListAdapter.this.items.get(i)).get("pickup_date"), "0", (String) ((HashMap) WishListAdapter.this.items.get(i)).get("brand"), (String) ((HashMap) WishListAdapter.this.items.get(i)).get("id")});
                        }

                    } else {
                        // Opens the cart without finishing this screen; the reload in onResume
                        // then refreshes the labels on return.
                        Intent intent = new Intent(WishListActivity.this, CartListActivity.class);
                        WishListActivity.this.startActivity(intent);
                    }
                }
            });
            itemViewHolder.removeButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    WishListActivity wishListActivity = WishListActivity.this;
                    WishListActivity.getTracker(wishListActivity).send(

                            new HitBuilders.EventBuilder().setCategory("Wishlist").
                                    setAction("Click on single item delete:" + (String) ((HashMap) WishListAdapter.this.items.get(i)).get("pro_name"))
                                    .build());
                    // The item's "id" value, not its pid or deal_id, identifies the entry to
                    // remove.
                    new DeleteItemTask().execute((String) ((HashMap) WishListAdapter.this.items.get(i)).get("id"));
                }
            });
        }


        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new ItemViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.wishlist_item, viewGroup, false));
        }

    }

    /**
     * Sends one wishlist item to the "addToCart" endpoint. The fields keep the request arguments
     * so that onPostExecute can pass them on to the replace-cart dialog.
     */
    private class AddToCartTask extends AsyncTask<String, String, String> {
        String dealId = " ";

        String flag = " ";
        String itemId = " ";
        String itemName = " ";
        String minQty = " ";
        String plSize = " ";
        String salinity = " ";
        String pickupDate = " ";

        private AddToCartTask() {
        }

        /**
         * strArr must hold at least eight entries. Index 6, the display name, is kept for the
         * dialog but is not part of the request.
         */
        protected String doInBackground(String... strArr) {
            this.itemName = strArr[6];
            this.dealId = strArr[0];
            this.minQty = strArr[1];
            this.plSize = strArr[2];
            this.salinity = strArr[3];
            this.pickupDate = strArr[4];
            this.flag = strArr[5];
            this.itemId = strArr[7];

            String str = WishListActivity.this.apiBaseUrl + "addToCart";
            ApiClient jsonResponse = new ApiClient(WishListActivity.this.getApplicationContext());
            // The trailing "1" is a fixed value sent with every add from this screen;
            // ReplaceCartTask sends the same value.
            return jsonResponse.bookDealFromWishList(str, WishListActivity.this.userId, WishListActivity.this.token, strArr[0], strArr[1], strArr[2], strArr[3], strArr[4], strArr[5], strArr[7], "1");
        }

        protected void onPostExecute(String str) {
            super.onPostExecute(str);
            if (str == null || str.isEmpty()) {
                Toast.makeText(WishListActivity.this.getApplicationContext(), R.string.error, Toast.LENGTH_SHORT).show();
            } else {
                try {

                    JSONObject jsonObject = new JSONObject(str);
                    String status = jsonObject.getString("status");
                    String message = jsonObject.getString("message");
                    // cart_flag is read before status is checked, so a reply without it throws and
                    // is only printed, even when the status is "success".
                    String cartFlag = jsonObject.getString("cart_flag");
                    if (status.equals("success")) {

                        // "count" is needed only on success. It is saved through
                        // createLoginSession together with the user values copied in onCreate, and
                        // the grid is reloaded so the item's label turns to the go-to-cart text.
                        String count = jsonObject.getString("count");
                        new LoadWishlistTask().execute();
                        WishListActivity.this.sessionManager.createLoginSession(WishListActivity.this.userId, WishListActivity.this.token, WishListActivity.this.userName, WishListActivity.this.email, WishListActivity.this.mobile, count, WishListActivity.this.userImage);

                    } else if (status.equalsIgnoreCase("invalid")) {

                        Toast.makeText(WishListActivity.this, message, Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(WishListActivity.this.getApplicationContext(), HomePageAfterLogin.class);
                        intent.addFlags(67108864);
                        WishListActivity.this.startActivity(intent);
                        WishListActivity.this.finish();
                        WishListActivity.this.overridePendingTransition(R.anim.animation_from_left_slow, R.anim.animation_to_right_slow);
                    } else if (cartFlag.equals("1")) {
                        Toast.makeText(WishListActivity.this.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    } else {

                        String str2 = this.itemName;
                        String str3 = this.dealId;
                        String str4 = this.minQty;
                        String str5 = this.flag;
                        String str6 = this.itemId;

                        // The stored fields are passed in confirmReplaceCart's parameter order:
                        // name, deal id, min qty, flag, item id, size, salinity, pickup date.
                        WishListActivity.showReplaceDialog(WishListActivity.this, str2, str3, str4, str5, str6, this.plSize, this.salinity, this.pickupDate);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Sends the item to the "replaceCart" endpoint after the user agrees in the replace-cart
     * dialog.
     */
    private class ReplaceCartTask extends AsyncTask<String, String, String> {
        private ReplaceCartTask() {
        }

        protected String doInBackground(String... strArr) {
            String str = WishListActivity.this.apiBaseUrl + "replaceCart";
            ApiClient jsonResponse = new ApiClient(WishListActivity.this.getApplicationContext());
            // Arguments arrive as (minQty, dealId, flag, itemId, plSize, salinity, pickupDate).
            // They go in the same server slots that AddToCartTask uses.
            return jsonResponse.bookDealFromWishList(str, WishListActivity.this.userId, WishListActivity.this.token, strArr[1], strArr[0], strArr[4], strArr[5], strArr[6], strArr[2], strArr[3], "1");
        }

        protected void onPostExecute(String str) {
            super.onPostExecute(str);
            if (str == null || str.isEmpty()) {
                Toast.makeText(WishListActivity.this.getApplicationContext(), R.string.error, Toast.LENGTH_SHORT).show();
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(str);
                    String status = jsonObject.getString("status");
                    String message = jsonObject.getString("message");
                    String cartFlag = jsonObject.getString("cart_flag");
                    // Success is handled as in AddToCartTask: reload the grid and save the new
                    // count. There is no "invalid" branch, and any other status with a cart_flag
                    // other than "1" changes nothing on screen.
                    if (status.equals("success")) {

                        String count = jsonObject.getString("count");
                        new LoadWishlistTask().execute();
                        WishListActivity.this.sessionManager.createLoginSession(WishListActivity.this.userId, WishListActivity.this.token, WishListActivity.this.userName, WishListActivity.this.email, WishListActivity.this.mobile, count, WishListActivity.this.userImage);

                    } else if (cartFlag.equals("1")) {
                        Toast.makeText(WishListActivity.this.getApplicationContext(), message, Toast.LENGTH_SHORT).show();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Empties the whole wishlist on the server; it is started only from the OK button of the trash
     * dialog.
     */
    private class ClearWishlistTask extends AsyncTask<Void, Void, String> {
        private ClearWishlistTask() {
        }

        protected String doInBackground(Void... voidArr) {
            String str = WishListActivity.this.apiBaseUrl + "clearWishlist";
            ApiClient jsonResponse = new ApiClient(WishListActivity.this.getApplicationContext());
            return jsonResponse.fetchUserEntries(str, WishListActivity.this.userId, WishListActivity.this.token);
        }

        protected void onPostExecute(String str) {
            super.onPostExecute(str);
            try {
                if (str == null || str.isEmpty()) {
                    Toast.makeText(WishListActivity.this.getApplicationContext(), R.string.error, Toast.LENGTH_SHORT).show();
                } else {
                    JSONObject jsonObject = new JSONObject(str);
                    String status = jsonObject.getString("status");
                    // The value of "message" is dropped, but the key must be present or getString
                    // throws and the failure is logged and tracked.
                    jsonObject.getString("message");
                    if (status.equals("success")) {
                        // On success the screen restarts itself: a new instance runs onCreate
                        // again, so the list is reloaded and another flash ad request is sent. The
                        // zero animations make the switch invisible.
                        Intent intent = new Intent(WishListActivity.this, WishListActivity.class);
                        WishListActivity.this.startActivity(intent);
                        WishListActivity.this.finish();
                        WishListActivity.this.overridePendingTransition(0, 0);
                    }
                }
            } catch (Exception e) {
                Log.e("Response Error :", e.toString());
                AnalyticsApplication.getInstance().trackException(e);
            }
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Removes one entry, identified by its "id" value, through the "rmvFrmWshlst" endpoint.
     */
    class DeleteItemTask extends AsyncTask<String, String, String> {

        protected String doInBackground(String... strArr) {
            String str = WishListActivity.this.apiBaseUrl + "rmvFrmWshlst";

            ApiClient jsonResponse = new ApiClient(WishListActivity.this.getApplicationContext());
            return jsonResponse.fetchEntryForUser(str, WishListActivity.this.userId, WishListActivity.this.token, strArr[0]);
        }

        protected void onPostExecute(String str) {
            super.onPostExecute(str);

            try {

                if (str == null || str.isEmpty()) {
                    Toast.makeText(WishListActivity.this.getApplicationContext(), R.string.error, Toast.LENGTH_SHORT).show();
                } else {
                    // Unlike the other tasks, the status is compared without regard to case.
                    // Success restarts the screen in the same way as ClearWishlistTask.
                    if (new JSONObject(str).getString("status").equalsIgnoreCase("success")) {

                        Intent intent = new Intent(WishListActivity.this, WishListActivity.class);
                        WishListActivity.this.startActivity(intent);
                        WishListActivity.this.finish();
                        WishListActivity.this.overridePendingTransition(0, 0);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e2) {
                e2.printStackTrace();
            } catch (Exception e3) {
                Log.e("Issue", "singleCart_delete:--> " + e3.toString());
            }
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Static bridge that lets AddToCartTask reach the private confirmReplaceCart; the arguments
     * are passed through in the same order.
     */
    static void showReplaceDialog(WishListActivity wishListActivity, String str, String str2, String str3, String str4, String str5, String str6, String str7, String str8) {
        wishListActivity.confirmReplaceCart(str, str2, str3, str4, str5, str6, str7, str8);
    }

    /**
     * Asks whether to replace the cart. On OK, ReplaceCartTask gets its arguments in the order
     * (minQty, dealId, flag, itemId, plSize, salinity, pickupDate).
     */
    private void confirmReplaceCart(String itemName, String dealId, String minQty, String flag, String itemId, String plSize, String salinity, String pickupDate) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.replace_cart));

        // The item name is added to the message only when the stored language type is "en". A
        // missing preference reads as "", so the shorter message is used.
        SharedPreferences sharedPreferences = getSharedPreferences("languages", 0);
        String str = sharedPreferences.getString("lang_type", "");

        if (str.equals("en")) {
            builder.setMessage(getString(R.string.want_to_replace) + itemName + "?");
        } else {
            builder.setMessage(getString(R.string.want_to_replace) + "?");
        }

        // The lambda captures the method's parameters and rebuilds them in ReplaceCartTask's
        // order. Pressing OK is the only way a replace request is sent.
        builder.setPositiveButton(R.string.ok, (dialog, id) -> new ReplaceCartTask().execute(minQty, dealId, flag, itemId, plSize, salinity, pickupDate));
        builder.setNegativeButton(R.string.cancel, (dialog, id) -> dialog.cancel());
        builder.create().show();
    }


    /**
     * Static accessor used by the adapter's listeners to reach the private tracker.
     */
    static Tracker getTracker(WishListActivity wishListActivity) {
        return wishListActivity.analyticsTracker;
    }

    private class FlashAdTask extends AsyncTask<String, String, String> {
        /**
         * showFlag is sent as "1" with every flash ad request made from this task.
         */
        String showFlag = "1";
        String subtitleText = getResources().getString(R.string.ups_msg_default);
        String titleText = getResources().getString(R.string.error_title);

        private FlashAdTask() {
        }

        protected String doInBackground(String... strArr) {
            String str = WishListActivity.this.apiBaseUrl + "getFlashAd";

            ApiClient jsonResponse = new ApiClient(WishListActivity.this.getApplicationContext());
            // The screen name is the package prefix plus the given simple class name; from
            // onCreate that gives "com.tortenia.user.WishListActivity".
            return jsonResponse.logActivity(str, WishListActivity.this.userId, WishListActivity.this.token, this.showFlag, "com.tortenia.user." + strArr[0]);
        }

        protected void onPostExecute(String str) {
            super.onPostExecute(str);
            try {
                // An empty or null reply shows an error toast, while a reply whose "imgs" array is
                // empty shows nothing at all.
                if (str == null || str.isEmpty()) {
                    Toast.makeText(WishListActivity.this.getApplicationContext(), R.string.error, Toast.LENGTH_SHORT).show();
                } else {
                    JSONObject jsonObject = new JSONObject(str);
                    JSONArray imgs = jsonObject.getJSONArray("imgs");

                    if (imgs.length() != 0) {
                        // Only the first entry of "imgs" is used. Every key read below must be
                        // present or the whole ad is skipped.
                        JSONObject jsonObject2 = imgs.getJSONObject(0);
                        String img = jsonObject2.getString("img");
                        jsonObject2.getString("sno");
                        String _id = jsonObject2.getString("id");
                        String adId = jsonObject2.getString("ad_id");
                        String disVal = jsonObject2.getString("dis_val");
                        String disOpr = jsonObject2.getString("dis_opr");
                        String disType = jsonObject2.getString("dis_type");
                        String type = jsonObject2.getString("type");
                        String tid = jsonObject2.getString("tid");
                        String dtype = jsonObject2.getString("dtype");
                        String title = jsonObject2.getString("title");
                        String ownerId = jsonObject2.getString("ownerid");
                        String dealId = jsonObject2.getString("deal_id");
                        String dealIds = jsonObject2.getString("deal_ids");
                        String appUpdateFlag = jsonObject2.getString("app_updateflag");
                        String pid = jsonObject2.getString("pid");
                        String delayTimeStr = jsonObject2.getString("delay_time");
                        // The parsed number is discarded, but "delay_time" must still hold
                        // long-integer text: for example "1.5" throws NumberFormatException, which
                        // the general catch logs and tracks, and no ad is shown.
                        Long.parseLong(delayTimeStr);

                        String dealOfferType = jsonObject2.getString("deal_offer_type");
                        String link = jsonObject2.getString("link");
                        jsonObject.getString("count");
                        jsonObject.getString("show");
                        // Values are handed over by position, not by name: "title" goes in as
                        // name, "ownerid" as aType and "dis_val" as dtime in showFlashAdDialog.
                        WishListActivity.showFlashAdDialogFor(WishListActivity.this, R.style.DialogFlashAnimation, img, adId, link, type, _id, title, ownerId, dealId, pid, dealOfferType, tid, disVal, disOpr, disType, dtype, dealIds, appUpdateFlag);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e2) {
                Log.e("Json Response Error", e2.toString());
                AnalyticsApplication.getInstance().trackException(e2);
            }
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    static void showFlashAdDialogFor(WishListActivity activity, int style, String img,
                                     String adId, String link, String type, String id,
                                     String name, String aType, String dealId, String pid,
                                     String dealOfferType, String tid, String dtime, String dOpr,
                                     String disType, String dType, String dids, String appupflag) {
        activity.showFlashAdDialog(style, img, adId, link, type, id, name, aType, dealId, pid, dealOfferType, tid, dtime, dOpr, disType, dType, dids, appupflag);
    }


    private void showFlashAdDialog(int style, final String img, final String adId, final String link, final String type, final String id, final String name, final String aType, final String dealId, final String pid, final String dealOfferType, final String tid, final String dtime, final String dOpr, final String disType, final String dType, final String dids, final String appupflag) {

        // The dialog is built completely before the checks below decide whether it is shown.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(1);//no header
        dialog.setContentView(R.layout.flash_ads_dialog);

        dialog.getWindow().getAttributes().windowAnimations = style;
        final ImageView imageView = dialog.findViewById(R.id.image);
        final ImageView close = dialog.findViewById(R.id.close);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // An empty image name skips the load and leaves the image view empty.
        if (!img.equals("")) {
            Picasso.get().load(getResources().getString(R.string.flash_ad_img_prefix) + img).into(imageView);
        }

        // An update ad ("1", compared without regard to case) cannot be closed by back or by
        // touching outside, and its close button is disabled.
        if (appupflag.equalsIgnoreCase("1")) {
            dialog.setCancelable(false);
            close.setEnabled(false);
        }

        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // FlashAdHandler acts on the ad's data; a return of 1 closes the dialog, except
                // for an update ad, which stays open.
                if (new FlashAdHandler().handleFlashAd(WishListActivity.this, adId, link, type, id, name, aType, dealId, pid, dealOfferType, tid, dtime, dOpr, disType, dType, dids) == 1) {
                    if (!appupflag.equalsIgnoreCase("1")) {
                        dialog.cancel();
                    }
                }
            }
        });

        close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog closes at once and the server is told about the closed ad in the
                // background.
                dialog.dismiss();
                new CloseAdTask().execute(adId);
            }
        });

        // Only show the ad while the activity is in the foreground, or for an update ad
        if (!isFinishing()) {

            // If the screen is paused (and it is not an update ad) or is finishing, the ad is not
            // shown.
            if (isPaused == 0 || appupflag.equalsIgnoreCase("1")) {
                // Tracing the checks: a running screen with isPaused 0 shows any ad; with isPaused
                // 1 it shows only an update ad. Once the screen is finishing, no ad is shown,
                // including an update ad.
                dialog.show();
            } else if (!appupflag.equalsIgnoreCase("1")) {
                dialog.dismiss();
            }
        } else if (!appupflag.equalsIgnoreCase("1")) {
            dialog.dismiss();
        }

        // The window size is set after show, giving the dialog the full screen width and the
        // height of its content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Reports a closed flash ad to the "close_FAd" endpoint with its ad id and a fixed "1". The
     * reply is not examined.
     */
    class CloseAdTask extends AsyncTask<String, String, String> {

        protected String doInBackground(String... strArr) {
            String str = WishListActivity.this.apiBaseUrl + "close_FAd";
            ApiClient jsonResponse = new ApiClient(WishListActivity.this.getApplicationContext());
            return jsonResponse.fetchAd(str, WishListActivity.this.userId, WishListActivity.this.token, strArr[0], "1");
        }

        protected void onPostExecute(String str) {
            super.onPostExecute(str);

        }

        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

}
