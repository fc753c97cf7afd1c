/*
 * Shows one product deal, picked by the "pid" and "deal_id" extras, and lets the user act on it.
 * onCreate reads the session and intent, wires the buttons, and starts ProductDetailsTask and
 * FlashAdTask. Each AsyncTask calls ApiClient in doInBackground and updates the views in
 * onPostExecute. The details reply fills shared fields (minQty, maxQty, cartFlag, wishlistFlag,
 * shopName) that the quantity, cart and wishlist buttons and the replace-cart question then read;
 * until it arrives those fields keep their defaults. A refused add to cart can lead through
 * showReplaceCartDialog to ReplaceCartTask, and the ask-expert flow builds its dialog from the
 * fetched queries and options.
 */
package com.tortenia.user;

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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import api.ApiClient;
import api.NetworkUtils;
import api.SessionManager;

import app.adapters.PromoBannerAdapter;
import app.bookings.FlashAdHandler;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;
import com.tortenia.user.supportedservices.AnalyticsApplication;

import fonts.FontApplier;

import java.util.ArrayList;
import java.util.HashMap;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.PriceFormatter;

/**
 * Details of one product deal ("pid", "deal_id"): images, prices and quantity, add to cart (or
 * replace the cart), quick buy, wishlist, share, customer care, the ask-expert dialog and the
 * screen's flash ad.
 */
public class ProductDetailsActivity extends AppCompatActivity {

    /**
     * Session values read in onCreate. userName, email, mobile and userImage are kept so that
     * createLoginSession can rewrite the session with a new cart count and the rest unchanged.
     */
    String baseUrl, imageBaseUrl, userId, token, userName, email, mobile, userImage, cartCount;
    /**
     * Intent extras. Any of them may be null; title, buttonText and distance are used only when
     * non-empty, and fromFlag is compared as "1".equals, so null is allowed.
     */
    String productId, dealId, distance, buttonText, fromFlag, title;
    /**
     * Numeric strings and flags from the details reply. maxQty "0" means no upper limit, and each
     * flag is "1" when the deal is already in the wishlist or the cart. A non-numeric min or max
     * makes the quantity methods log and change nothing.
     */
    String minQty = "1", maxQty = "0", wishlistFlag = "0", cartFlag = "0", shopName = "";
    /**
     * The query chosen in the ask-expert dialog; "1" means none is chosen yet.
     */
    String selectedQueryId = "1";
    /**
     * Kept for the radio buttons that AskExpertTask creates after FontApplier has already run on
     * the dialog view, so those buttons need the face set one by one.
     */
    Typeface typeface;
    /**
     * Reused after a cart change to store the cart count from the reply.
     */
    SessionManager session;
    Tracker tracker;
    /**
     * Gives the saving string from the mrp and the deal price; ProductDetailsTask hides the MRP
     * when that string is one of its zero values.
     */
    PriceFormatter priceFormatter;
    ProgressBar progressBar;
    LinearLayout detailsLayout, descriptionLayout;
    TextView titleView, brandView, storeView, locationView, distanceView, dealPriceView, unitView, mrpView;
    TextView discountView, ratingView, viewsView, quantityView, descriptionView, wishlistButton, addToCartButton;
    ImageView plusButton, minusButton;
    ViewPager imagePager;
    /**
     * Image maps for the pager. It is null until the first successful details reply, and
     * ProductDetailsTask uses that to tell a first load from a reload.
     */
    ArrayList images;
    /**
     * The query spinner of the ask-expert dialog; its first entry means no query.
     */
    Spinner quantitySpinner;
    /**
     * The latest ask-expert dialog; SubmitQueryTask dismisses it only on a success reply.
     */
    AlertDialog assistDialog;
    /**
     * Set to 1 in onPause; the flash ad shows only while it is 0.
     */
    int pausedFlag = 0;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Same slide animation as the up arrow in onOptionsItemSelected, so both ways back look
        // alike.
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_details);
        // This face object is kept for views added later; FontApplier is given the same asset and
        // the content root.
        typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Regular.ttf");
        new FontApplier(getAssets(), "fonts/Roboto_Regular.ttf").applyFont((ViewGroup) findViewById(android.R.id.content));
        tracker = ((AnalyticsApplication) getApplication()).getDefaultTracker();

        session = new SessionManager(getApplicationContext());
        // A key missing from the session map yields null for that field.
        HashMap<String, String> user = session.getUserDetails();
        userId = user.get("userid");
        token = user.get("token");
        userName = user.get("username");
        email = user.get("email");
        mobile = user.get("mobile");
        cartCount = user.get("cart");
        userImage = user.get("image");

        // Every endpoint below is baseUrl plus a path such as "getProductDetails", and image names
        // from the reply are appended to imageBaseUrl.
        baseUrl = getResources().getString(R.string.base_url);
        imageBaseUrl = getResources().getString(R.string.reebok_images);
        priceFormatter = new PriceFormatter(getApplicationContext());

        Intent intent = getIntent();
        productId = intent.getStringExtra("pid");
        dealId = intent.getStringExtra("deal_id");
        distance = intent.getStringExtra("distance");
        buttonText = intent.getStringExtra("btn_text");
        fromFlag = intent.getStringExtra("flag");
        title = intent.getStringExtra("title");

        // The "title" extra names the screen when given; otherwise ProductDetailsTask later sets
        // the deal title.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            if (title != null && !title.equals("")) {
                getSupportActionBar().setTitle(title);
            }
        }

        progressBar = (ProgressBar) findViewById(R.id.pd_progress);
        detailsLayout = (LinearLayout) findViewById(R.id.pd_details_layout);
        descriptionLayout = (LinearLayout) findViewById(R.id.pd_description_layout);
        imagePager = (ViewPager) findViewById(R.id.pd_image_pager);
        titleView = (TextView) findViewById(R.id.pd_title);
        brandView = (TextView) findViewById(R.id.pd_brand);
        storeView = (TextView) findViewById(R.id.pd_store);
        locationView = (TextView) findViewById(R.id.pd_location);
        distanceView = (TextView) findViewById(R.id.pd_distance);
        dealPriceView = (TextView) findViewById(R.id.pd_deal_price);
        unitView = (TextView) findViewById(R.id.pd_unit);
        mrpView = (TextView) findViewById(R.id.pd_mrp);
        discountView = (TextView) findViewById(R.id.pd_discount);
        ratingView = (TextView) findViewById(R.id.pd_rating);
        viewsView = (TextView) findViewById(R.id.pd_views);
        quantityView = (TextView) findViewById(R.id.pd_quantity);
        descriptionView = (TextView) findViewById(R.id.pd_description);
        plusButton = (ImageView) findViewById(R.id.pd_plus);
        minusButton = (ImageView) findViewById(R.id.pd_minus);
        wishlistButton = (TextView) findViewById(R.id.pd_wishlist);
        addToCartButton = (TextView) findViewById(R.id.pd_add_to_cart);

        // A start from the wishlist already knows the deal is in the wishlist; the details reply
        // confirms it.
        if ("1".equals(fromFlag)) {
            wishlistFlag = "1";
            wishlistButton.setText(getString(R.string.view_wishlist_label));
        }
        // The caller's label is shown at once; the details reply can still change it to the
        // go-to-cart text.
        if (buttonText != null && !buttonText.equals("")) {
            addToCartButton.setText(buttonText);
        }
        if (distance != null && !distance.equals("")) {
            // The distance extra is put into a string resource and shown only when given.
            distanceView.setText(getString(R.string.product_details_km_away, distance));
            distanceView.setVisibility(View.VISIBLE);
        }

        // Each tap moves the quantity by one; changeQuantity refuses moves past min_qty or
        // max_qty.
        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeQuantity(1);
            }
        });
        minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeQuantity(-1);
            }
        });

        addToCartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Product details")
                        .setAction("Click on add to cart")
                        .build());
                // A deal already in the cart opens the cart instead of adding it again.
                if (cartFlag.equals("1")) {
                    startActivity(new Intent(ProductDetailsActivity.this, CartListActivity.class));
                    return;
                }
                // The network is checked only on the request path; the go-to-cart shortcut above
                // works offline.
                if (!NetworkUtils.isNetworkAvailable(ProductDetailsActivity.this)) {
                    Toast.makeText(getApplicationContext(), R.string.networkproblem, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The quantity goes as the view's text. AddToCartTask keeps it so that a replace
                // after a refusal uses the same amount.
                new AddToCartTask().execute(quantityView.getText().toString());
            }
        });

        findViewById(R.id.pd_quick_buy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Product details")
                        .setAction("Click on quick buy")
                        .build());
                if (!NetworkUtils.isNetworkAvailable(ProductDetailsActivity.this)) {
                    Toast.makeText(getApplicationContext(), R.string.networkproblem, Toast.LENGTH_SHORT).show();
                    return;
                }
                // params are the deal id, then the quantity text.
                new QuickBuyTask().execute(dealId, quantityView.getText().toString());
            }
        });

        wishlistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Product details")
                        .setAction("Click on add to wishlist")
                        .build());
                // In the wishlist already: the button opens it.
                if (wishlistFlag.equals("1")) {
                    startActivity(new Intent(ProductDetailsActivity.this, WishListActivity.class));
                    return;
                }
                // On success the details reload, and the new wishlist flag switches this button to
                // open the wishlist.
                new AddToWishlistTask().execute(dealId);
            }
        });

        findViewById(R.id.pd_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The short link is fetched first; the chooser opens only after the reply arrives.
                new ShareTask().execute(dealId);
            }
        });

        findViewById(R.id.pd_customer_care).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ProductDetailsActivity.this, CustomerCare.class));
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
            }
        });

        findViewById(R.id.pd_ask_expert).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Product details")
                        .setAction("Click on ask expert")
                        .build());
                // Each tap fetches the queries again and builds a new dialog.
                new AskExpertTask().execute();
            }
        });

        // The details and the flash ad load side by side; the ad does not wait for the details.
        new ProductDetailsTask().execute(productId, dealId);
        // The simple class name, "ProductDetailsActivity", gets the package prefix in FlashAdTask
        // to form the screen name sent with the request.
        new FlashAdTask().execute(getClass().getSimpleName());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes the screen with the back animation.
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A flash ad reply that arrives while this is 1 is not shown.
        pausedFlag = 1;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lets flash ads show again. FlashAdTask runs only from onCreate, so an ad skipped while
        // paused is not fetched again here.
        pausedFlag = 0;
        // Another screen may have changed the cart count in the session.
        HashMap<String, String> user = new SessionManager(getApplicationContext()).getUserDetails();
        cartCount = user.get("cart");
    }

    /**
     * Moves the quantity one step within min_qty and max_qty; a max_qty of "0" means no upper
     * limit.
     */
    void changeQuantity(int step) {
        try {
            // A blank or non-numeric text, or a non-numeric limit, throws NumberFormatException,
            // which is caught below, and the quantity stays as it was.
            int quantity = Integer.parseInt(quantityView.getText().toString().trim()) + step;
            int min = Integer.parseInt(minQty);
            int max = Integer.parseInt(maxQty);
            // The limits are checked on the new value. Example: min "2", max "5", shown 5, step +1
            // gives 6 > 5, so the maximum toast shows and 5 stays; with max "0" the same tap shows
            // 6.
            if (quantity < min) {
                Toast.makeText(getApplicationContext(), getString(R.string.product_details_minimum, minQty), Toast.LENGTH_SHORT).show();
                return;
            }
            if (max > 0 && quantity > max) {
                Toast.makeText(getApplicationContext(), getString(R.string.product_details_maximum, maxQty), Toast.LENGTH_SHORT).show();
                return;
            }
            // The icons are refreshed after every accepted step so they match the new value.
            quantityView.setText("" + quantity);
            updateQuantityButtons();
        } catch (NumberFormatException e) {
            Log.e("Issue", "ProductDetails changeQuantity: " + e.toString());
        }
    }

    /**
     * Only swaps icons; both buttons stay clickable and changeQuantity enforces the limits.
     * Example: min 1, max 3, quantity 3 gives an enabled minus and a disabled plus; with max 0
     * plus stays enabled at any quantity.
     */
    void updateQuantityButtons() {
        try {
            int quantity = Integer.parseInt(quantityView.getText().toString().trim());
            int max = Integer.parseInt(maxQty);
            minusButton.setImageResource(quantity <= Integer.parseInt(minQty) ? R.drawable.minus_disabled : R.drawable.minus_enabled);
            plusButton.setImageResource(max > 0 && quantity >= max ? R.drawable.plus_disabled : R.drawable.plus_enabled);
        } catch (NumberFormatException e) {
            Log.e("Issue", "ProductDetails updateQuantityButtons: " + e.toString());
        }
    }

    /**
     * Asks whether to replace the cart with this deal; yes sends ReplaceCartTask with the same
     * quantity.
     */
    private void showReplaceCartDialog(final String quantity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ProductDetailsActivity.this);
        builder.setTitle(getString(R.string.replace_cart));
        // The language comes from the "languages" preferences under "lang_type"; a missing value
        // counts as not English.
        SharedPreferences language = getSharedPreferences("languages", Context.MODE_PRIVATE);
        // As on the other screens, only English names the shop in the question.
        if (language.getString("lang_type", "").equals("en")) {
            // shopName is filled by ProductDetailsTask; before that reply it is "".
            builder.setMessage(getString(R.string.changeproductfrom) + shopName + "?");
        } else {
            builder.setMessage(getString(R.string.changeproductfrom) + "?");
        }
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The quantity from AddToCartTask is reused, not read again from the view.
                new ReplaceCartTask().execute(quantity);
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    /**
     * Loads the deal: images for the pager and the details. It runs again after the deal is added
     * to the wishlist, keeping the chosen quantity.
     */
    private class ProductDetailsTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown for the first load and for each reload after a wishlist change.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            String url = baseUrl + "getProductDetails";
            ApiClient api = new ApiClient(getApplicationContext());
            // params are the product id, then the deal id.
            return api.fetchDealForUser(url, userId, params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            // A null or empty reply opens JsonResponseAlertActivity on top; this screen is not
            // finished.
            if (result == null || result.equals("")) {
                Intent intent = new Intent(ProductDetailsActivity.this, JsonResponseAlertActivity.class);
                startActivity(intent);
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(result);
                // Any other status shows a toast and leaves every view as it was.
                if (!jsonObject.getString("status").equals("success")) {
                    Toast.makeText(getApplicationContext(), R.string.loginfailure, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Read before images is replaced, so it is true only on the first successful
                // reply. A reload then keeps the quantity the user picked.
                boolean firstLoad = images == null;
                images = new ArrayList();
                // Each entry of "pro_imgs" gives one map, its "img" appended to imageBaseUrl.
                JSONArray imagesArray = jsonObject.getJSONArray("pro_imgs");
                for (int i = 0; i < imagesArray.length(); i++) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("image", imageBaseUrl + imagesArray.getJSONObject(i).getString("img"));
                    // No link: a tap opens the image gallery of this deal.
                    map.put("url", "");
                    map.put("dealid", dealId);
                    map.put("pid", productId);
                    images.add(map);
                }
                imagePager.setAdapter(new PromoBannerAdapter(ProductDetailsActivity.this, images, "", "", "", ""));
                // The indicator is bound after the new adapter is set on the pager.
                CircleIndicator indicator = (CircleIndicator) findViewById(R.id.pd_indicator);
                indicator.setViewPager(imagePager);

                // Every key below is read with getString, so a missing key throws JSONException
                // and the views below stay unchanged. The "pricediff" and "share_msg" values are
                // not kept, but their keys are still required.
                JSONObject details = jsonObject.getJSONObject("details");
                String dealTitle = details.getString("title");
                String brand = details.getString("brand_name");
                shopName = details.getString("store");
                String location = details.getString("seller_location");
                String mrp = details.getString("mrp");
                String dealPrice = details.getString("deal_price");
                details.getString("pricediff");
                // These replace the limits that changeQuantity and updateQuantityButtons read.
                minQty = details.getString("min_qty");
                maxQty = details.getString("max_qty");
                String unit = details.getString("unit_name");
                String description = details.getString("description");
                String views = details.getString("deal_views");
                String rating = details.getString("over_rate");
                // Both flags come from the server, so they overwrite the values set in onCreate
                // from the "flag" extra and by the cart tasks.
                wishlistFlag = details.getString("wishLst_flag");
                cartFlag = details.getString("cart_flag");
                details.getString("share_msg");

                detailsLayout.setVisibility(View.VISIBLE);
                titleView.setText(dealTitle);
                brandView.setText(brand);
                storeView.setText(shopName);
                locationView.setText(location);
                dealPriceView.setText(getString(R.string.product_details_price, dealPrice));
                unitView.setText(unit);
                // Used only when no "title" extra named the screen.
                if (title == null || title.equals("")) {
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setTitle(dealTitle);
                    }
                }

                // Same rule as the lists: no saving hides the MRP and the saving.
                String discount = priceFormatter.getDiscount(mrp, dealPrice);
                // Any of these four values hides the MRP and the saving; any other value shows the
                // struck-through MRP and the save text.
                if (discount.equals("") || discount.equals("0") || discount.equals("\u20b90.00")
                        || discount.equals("\u20b9\u00a00.00")) {
                    mrpView.setVisibility(View.GONE);
                    discountView.setVisibility(View.GONE);
                } else {
                    mrpView.setVisibility(View.VISIBLE);
                    discountView.setVisibility(View.VISIBLE);
                    mrpView.setText(getString(R.string.product_details_mrp, mrp));
                    mrpView.setPaintFlags(mrpView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    discountView.setText(getString(R.string.saveas) + " " + discount);
                }

                // Empty, "0" and the text "null" all hide the rating; the same test applies to the
                // views below, and the description hides on empty or "null".
                if (!rating.equals("") && !rating.equals("0") && !rating.equals("null")) {
                    ratingView.setText(rating);
                    ratingView.setVisibility(View.VISIBLE);
                } else {
                    ratingView.setVisibility(View.GONE);
                }
                if (!views.equals("") && !views.equals("0") && !views.equals("null")) {
                    viewsView.setText(getString(R.string.product_details_views, views));
                    viewsView.setVisibility(View.VISIBLE);
                } else {
                    viewsView.setVisibility(View.GONE);
                }
                if (!description.equals("") && !description.equals("null")) {
                    descriptionView.setText(description);
                    descriptionLayout.setVisibility(View.VISIBLE);
                } else {
                    descriptionLayout.setVisibility(View.GONE);
                }

                // Example: min_qty "2" shows 2 on the first load. A reload after the wishlist
                // keeps, say, 4, but the icons are still refreshed against the new limits.
                if (firstLoad) {
                    quantityView.setText(minQty);
                }
                updateQuantityButtons();

                if (wishlistFlag.equals("1")) {
                    wishlistButton.setText(getString(R.string.view_wishlist_label));
                } else {
                    wishlistButton.setText(getString(R.string.add_to_wishlist_label));
                }
                // Label order: the go-to-cart text when the deal is in the cart, then the caller's
                // label, then the default add-to-cart text.
                if (cartFlag.equals("1")) {
                    addToCartButton.setText(getString(R.string.go_to_cart));
                } else if (buttonText != null && !buttonText.equals("")) {
                    addToCartButton.setText(buttonText);
                } else {
                    addToCartButton.setText(getString(R.string.add_to_cart_label));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                AnalyticsApplication.getInstance().trackException(e);
            }
        }
    }

    /**
     * Adds the deal as a product (deal type "1", no size, salinity or date) with the chosen
     * quantity.
     */
    private class AddToCartTask extends AsyncTask<String, Void, String> {
        /**
         * Set in doInBackground so that onPostExecute can hand the same quantity to the replace
         * question.
         */
        String quantity;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            quantity = params[0];
            String url = baseUrl + "addToCart";
            ApiClient api = new ApiClient(getApplicationContext());
            // The deal comes from the activity field, and only the quantity comes from params.
            return api.addDealToCart(url, userId, token, dealId, quantity, "0", "0", "0", "1");
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            if (result == null || result.equals("")) {
                Toast.makeText(getApplicationContext(), R.string.loginfailure, Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(result);
                String status = jsonObject.getString("status");
                String message = jsonObject.getString("message");
                // cart_flag is read before the branches, so a reply without it fails every case,
                // success included, and only a stack trace is printed.
                String flag = jsonObject.getString("cart_flag");
                if (status.equals("success")) {
                    String count = jsonObject.getString("count");
                    // The count from the reply goes into the session with the other user fields
                    // unchanged. cartFlag "1" then makes the next tap open the cart.
                    session.createLoginSession(userId, token, userName, email, mobile, count, userImage);
                    cartFlag = "1";
                    addToCartButton.setText(getString(R.string.go_to_cart));
                    startActivity(new Intent(ProductDetailsActivity.this, CartListActivity.class));
                    overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                } else if (status.equalsIgnoreCase("invalid")) {
                    Toast.makeText(ProductDetailsActivity.this, message, Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(getApplicationContext(), HomePageAfterLogin.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else if (flag.equals("1")) {
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                } else {
                    showReplaceCartDialog(quantity);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces the cart with this deal after the user confirms.
     */
    private class ReplaceCartTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String url = baseUrl + "replaceCart";
            ApiClient api = new ApiClient(getApplicationContext());
            // Same trailing arguments as AddToCartTask, with the confirmed quantity from params.
            return api.bookDeal(url, userId, token, dealId, params[0], "0", "0", "0", "1");
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result == null || result.equals("")) {
                Toast.makeText(getApplicationContext(), R.string.loginfailure, Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(result);
                String status = jsonObject.getString("status");
                String message = jsonObject.getString("message");
                String flag = jsonObject.getString("cart_flag");
                // Success updates the session count, the flag and the label exactly as in
                // AddToCartTask.
                if (status.equals("success")) {
                    String count = jsonObject.getString("count");
                    session.createLoginSession(userId, token, userName, email, mobile, count, userImage);
                    cartFlag = "1";
                    addToCartButton.setText(getString(R.string.go_to_cart));
                    startActivity(new Intent(ProductDetailsActivity.this, CartListActivity.class));
                    overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                } else if (flag.equals("1")) {
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Puts the chosen quantity of the deal in the quick-buy cart and opens it.
     */
    private class QuickBuyTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            String url = baseUrl + "addToQCart";
            ApiClient api = new ApiClient(getApplicationContext());
            // params are the deal id, then the quantity text.
            return api.updateCartQuantity(url, userId, token, params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            if (result == null || result.equals("")) {
                Toast.makeText(getApplicationContext(), R.string.loginfailure, Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(result);
                String status = jsonObject.getString("status");
                String message = jsonObject.getString("message");
                // Unlike the cart tasks, success here leaves the session cart count and cartFlag
                // unchanged.
                if (status.equals("success")) {
                    startActivity(new Intent(ProductDetailsActivity.this, QuickBuyCartActivity.class));
                    overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                } else if (status.equalsIgnoreCase("invalid")) {
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(getApplicationContext(), HomePageAfterLogin.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    // The "" + prefix keeps the toast text a String.
                    Toast.makeText(ProductDetailsActivity.this, "" + message, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds the deal to the wishlist as a product (type "1"); success reloads the details.
     */
    private class AddToWishlistTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String url = baseUrl + "addToWishlist";
            ApiClient api = new ApiClient(getApplicationContext());
            // The type "1" goes before the deal id taken from params.
            return api.fetchItemOfType(url, userId, token, "1", params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result == null || result.equals("")) {
                Toast.makeText(getApplicationContext(), R.string.loginfailure, Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(result);
                String status = jsonObject.getString("status");
                String message = jsonObject.getString("message");
                if (status.equals("success")) {
                    // The reload reads "wishLst_flag" from the new reply, and that flag switches
                    // the button label.
                    new ProductDetailsTask().execute(productId, dealId);
                } else {
                    Toast.makeText(ProductDetailsActivity.this, "" + message, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gets a short link for the deal and opens the share chooser with the message and the link.
     */
    private class ShareTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String url = baseUrl + "createTinyurl";
            ApiClient api = new ApiClient(getApplicationContext());
            // params carry the deal id, followed by the type "1".
            return api.fetchDealOfType(url, userId, token, params[0], "1");
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The empty check sits inside the try. A reply without "msg" or "tinyurl" is reported
            // to analytics and nothing opens.
            try {
                if (result == null || result.equals("")) {
                    Toast.makeText(getApplicationContext(), R.string.loginfailure, Toast.LENGTH_SHORT).show();
                    return;
                }
                JSONObject jsonObject = new JSONObject(result);
                // The message and the link go on two lines of one plain-text share.
                String shareText = jsonObject.getString("msg") + "\n" + jsonObject.getString("tinyurl");
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(Intent.createChooser(sharingIntent, getString(R.string.product_details_share_with)));
            } catch (Exception e) {
                AnalyticsApplication.getInstance().trackException(e);
            }
        }
    }

    /**
     * Loads the expert queries and options of this deal and shows the ask-expert dialog. The
     * dialog's buttons are wired by ButtonsShowListener once it is shown.
     */
    class AskExpertTask extends AsyncTask<String, Void, String> {
        /**
         * Context for the inflater, the spinner adapter and the radio buttons.
         */
        ProductDetailsActivity activity = ProductDetailsActivity.this;
        /**
         * The chosen option id; null until a radio button is checked.
         */
        String selectedOption;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            String url = baseUrl + "productQueries";
            ApiClient api = new ApiClient(getApplicationContext());
            return api.fetchProduct(url, userId, token, dealId);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            if (result == null || result.equals("")) {
                Toast.makeText(getApplicationContext(), R.string.loginfailure, Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (!jsonObject.getString("status").equals("success")) {
                    Toast.makeText(getApplicationContext(), R.string.product_details_no_queries, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The ids and names lists share positions. Example: queries
                // [{"id":"7","name":"Size"}] give ids ["1","7"], so choosing position 1 sets
                // selectedQueryId to "7".
                final ArrayList<String> queryIds = new ArrayList<>();
                ArrayList<String> queryNames = new ArrayList<>();
                // The first entry stands for "no query chosen".
                queryIds.add("1");
                queryNames.add(getString(R.string.product_details_query_none));
                JSONArray queries = jsonObject.getJSONArray("queries");
                for (int i = 0; i < queries.length(); i++) {
                    queryIds.add(queries.getJSONObject(i).getString("id"));
                    queryNames.add(queries.getJSONObject(i).getString("name"));
                }

                View view = LayoutInflater.from(activity).inflate(R.layout.product_ask_expert_dialog, null);
                new FontApplier(getAssets(), "fonts/Roboto_Regular.ttf").applyFont((ViewGroup) view);
                TextView errorTextView = (TextView) view.findViewById(R.id.ask_expert_error);
                // Reset for each new dialog so that a choice from an earlier dialog does not carry
                // over.
                selectedQueryId = "1";
                selectedOption = null;
                quantitySpinner = (Spinner) view.findViewById(R.id.ask_expert_query_spinner);
                ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, queryNames);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                quantitySpinner.setAdapter(adapter);
                quantitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                        selectedQueryId = queryIds.get(position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        selectedQueryId = "1";
                    }
                });

                // Each option becomes one radio button. A click stores its id in selectedOption
                // instead of reading the group's checked id.
                RadioGroup optionsGroup = (RadioGroup) view.findViewById(R.id.ask_expert_options);
                JSONArray options = jsonObject.getJSONArray("options");
                for (int i = 0; i < options.length(); i++) {
                    final String optionId = options.getJSONObject(i).getString("id");
                    RadioButton radioButton = new RadioButton(activity);
                    radioButton.setText(options.getJSONObject(i).getString("name"));
                    // Set here because these buttons are added after FontApplier ran on the view.
                    radioButton.setTypeface(typeface);
                    radioButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectedOption = optionId;
                        }
                    });
                    optionsGroup.addView(radioButton);
                }

                assistDialog = new AlertDialog.Builder(activity)
                        .setTitle(getString(R.string.product_details_ask_expert_title))
                        .setView(view)
                        .setPositiveButton(getString(R.string.product_details_submit), null)
                        .setNegativeButton(getString(R.string.product_details_cancel), null)
                        .create();
                // Not cancelable until ButtonsShowListener has wired the buttons.
                assistDialog.setCancelable(false);
                // The listener receives this task and the dialog's error text view.
                assistDialog.setOnShowListener(new ButtonsShowListener(this, errorTextView));
                // The reply can arrive after the user has left, so a finishing activity gets no
                // dialog.
                if (!isFinishing()) {
                    assistDialog.show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                AnalyticsApplication.getInstance().trackException(e);
            }
        }
    }

    /**
     * Sends the ask-expert question: params are the option id, then the query id.
     */
    class SubmitQueryTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            String url = baseUrl + "askExpert";
            ApiClient api = new ApiClient(getApplicationContext());
            // The order swaps: params[1], the query id, is passed before params[0], the option id.
            return api.submitAnswers(url, userId, token, dealId, params[1], params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            if (result == null || result.equals("")) {
                Toast.makeText(getApplicationContext(), R.string.loginfailure, Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(result);
                String message = jsonObject.getString("message");
                // The message shows whatever the status. Only success dismisses the dialog, so
                // after an error the dialog stays open for another try.
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                // assistDialog stays null until an ask-expert reply has built a dialog.
                if (jsonObject.getString("status").equals("success") && assistDialog != null) {
                    assistDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches this screen's flash ad and shows the first one.
     */
    private class FlashAdTask extends AsyncTask<String, Void, String> {
        /**
         * Sent with every flash ad request from this screen.
         */
        String adType = "1";

        @Override
        protected String doInBackground(String... params) {
            String url = baseUrl + "getFlashAd";
            ApiClient api = new ApiClient(getApplicationContext());
            // Example: the screen name sent is "com.tortenia.user.ProductDetailsActivity".
            return api.logActivity(url, userId, token, adType, "com.tortenia.user." + params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // No reply means no ad and no message.
            if (result == null || result.equals("")) {
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(result);
                JSONArray imgs = jsonObject.getJSONArray("imgs");
                // An empty "imgs" array shows nothing.
                if (imgs.length() != 0) {
                    JSONObject ad = imgs.getJSONObject(0);
                    String img = ad.getString("img");
                    // The values not kept still require their keys. "delay_time" must also parse
                    // as a long, or the NumberFormatException goes to the generic catch and no ad
                    // shows.
                    ad.getString("sno");
                    String id = ad.getString("id");
                    String adId = ad.getString("ad_id");
                    String disVal = ad.getString("dis_val");
                    String disOpr = ad.getString("dis_opr");
                    String disType = ad.getString("dis_type");
                    String type = ad.getString("type");
                    String tid = ad.getString("tid");
                    String dtype = ad.getString("dtype");
                    String adTitle = ad.getString("title");
                    String ownerId = ad.getString("ownerid");
                    String adDealId = ad.getString("deal_id");
                    String dealIds = ad.getString("deal_ids");
                    String appUpdateFlag = ad.getString("app_updateflag");
                    String pid = ad.getString("pid");
                    Long.parseLong(ad.getString("delay_time"));
                    String dealOfferType = ad.getString("deal_offer_type");
                    String link = ad.getString("link");
                    // "count" and "show" must be present on the outer reply, even though the ad
                    // dialog does not use them.
                    jsonObject.getString("count");
                    jsonObject.getString("show");
                    // The style id goes to showFlashAdDialog as its window animation.
                    showFlashAdDialog(R.style.FlashAdDialog, img, adId, link, type, id, adTitle, ownerId, adDealId, pid,
                            dealOfferType, tid, disVal, disOpr, disType, dtype, dealIds, appUpdateFlag);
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
     * Reports a closed flash ad; the reply is ignored.
     */
    class CloseAdTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String url = baseUrl + "close_FAd";
            ApiClient api = new ApiClient(getApplicationContext());
            // params carry the ad id, followed by "1".
            return api.fetchAd(url, userId, token, params[0], "1");
        }
    }

    /**
     * The flash ad dialog: a tap goes to FlashAdHandler, the close icon reports the ad. With the
     * update flag "1" the dialog cannot be closed.
     */
    private void showFlashAdDialog(int animation, String img, final String adId, final String link, final String type,
            final String id, final String adTitle, final String ownerId, final String adDealId, final String pid,
            final String dealOfferType, final String tid, final String disVal, final String disOpr,
            final String disType, final String dtype, final String dealIds, final String appUpdateFlag) {
        final Dialog dialog = new Dialog(ProductDetailsActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.flash_ad_dialog);
        // The style id passed in is used as the window animation.
        dialog.getWindow().getAttributes().windowAnimations = animation;
        ImageView adImage = (ImageView) dialog.findViewById(R.id.img);
        ImageView adClose = (ImageView) dialog.findViewById(R.id.ad_close);
        // A transparent window background leaves only the dialog layout visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // An empty image name leaves the ImageView as the layout defines it. Other names load from
        // the ad URL resource plus the name.
        if (!img.equals("")) {
            Picasso.get().load(getResources().getString(R.string.product_details_flash_ad_url) + img).into(adImage);
        }
        // Any case of "1" turns off both back/outside cancel and the close icon.
        if (appUpdateFlag.equalsIgnoreCase("1")) {
            dialog.setCancelable(false);
            adClose.setEnabled(false);
        }

        adImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // FlashAdHandler decides what a tap does. The dialog closes only when it returns 1
                // and the update flag is not "1".
                int action = new FlashAdHandler().handleFlashAd(ProductDetailsActivity.this, adId, link, type, id,
                        adTitle, ownerId, adDealId, pid, dealOfferType, tid, disVal, disOpr, disType, dtype, dealIds);
                if (action == 1 && !appUpdateFlag.equalsIgnoreCase("1")) {
                    dialog.cancel();
                }
            }
        });

        adClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes first, then reports the ad id; the reply to that report is ignored.
                dialog.dismiss();
                new CloseAdTask().execute(adId);
            }
        });

        // Shown only while the activity is neither finishing nor paused.
        if (!isFinishing() && pausedFlag == 0) {
            dialog.show();
            // The window is given full width and content height after show().
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
