/*
 * Drives the cart screen from server replies. onCreate loads the session and wires the controls,
 * then CartListTask fills cartItems, addresses and summary and calls showItems, showAddresses and
 * showSummary to rebuild the views. Quantity and removal requests go through handleCartChange,
 * which stores the new count and reloads the whole list; coupon and aqua cash requests replace
 * only summary and redraw it. selectedAddId, appliedCoupon, aquaCashApplied and summary are the
 * shared state the tasks read to build their requests, and showSummary is where that state is
 * turned back into the coupon and check box controls. skipResume and isPaused tie the reloads and
 * the flash ad dialog to the activity lifecycle.
 */
package com.tortenia.user;

import android.app.Dialog;
import android.content.Intent;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import api.ApiClient;
import api.NetworkUtils;
import api.SessionManager;

import app.bookings.FlashAdHandler;

import fonts.FontApplier;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;
import com.tortenia.user.supportedservices.AnalyticsApplication;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The shopping cart: lists the items with their prices, changes quantities, removes items, picks
 * or edits the delivery address, applies a coupon or aqua cash, checks delivery to a pincode and
 * places the order, cash or online. QuickBuyCartActivity is the same screen for the quick-buy
 * cart: it only sets quickBuy, which picks the quick-buy endpoints and the quick_buy flag "1".
 */
public class CartListActivity extends AppCompatActivity {

    /**
     * Request codes for the address forms. onActivityResult accepts a result only for these two
     * codes, so any other form started for a result would need its own code added there.
     */
    static final int REQUEST_ADD_ADDRESS = 1;
    static final int REQUEST_EDIT_ADDRESS = 2;

    /** True for the quick-buy cart; set by QuickBuyCartActivity before onCreate. */
    protected boolean quickBuy = false;

    /**
     * baseUrl is the prefix of every endpoint name. showItems picks between the two image prefixes
     * for each item by its deal_type: products use productImageUrl and seed deals use
     * seedImageUrl.
     */
    String baseUrl, productImageUrl, seedImageUrl;
    /**
     * Copied from the session in onCreate. userId and token go with every request, and
     * updateCartCount writes all of these fields back along with the new count.
     */
    String userId, token, userName, email, mobile, cartCount, image;
    /** The "position" extra (pickup date index) from SeedDetailsActivity, passed back when a seed item is edited. */
    String position;
    /** The chosen delivery address id; null until the list has loaded. */
    String selectedAddId;
    /** The coupon code now applied ("" for none) and the aqua cash state. */
    String appliedCoupon = "";
    /**
     * Set after each list load from the summary's aqua_cash amount, or from the request after a
     * successful ApplyOffersTask; showSummary checks the box from this value.
     */
    boolean aquaCashApplied = false;
    /**
     * The aqua_cash_balance of the last list reply, shown in the check box label; it stays "0"
     * until a list reply arrives.
     */
    String aquaCashBalance = "0";

    /**
     * One map per cart item, with the keys read in CartListTask. While this list is empty, the
     * pincode check does nothing.
     */
    ArrayList<HashMap<String, String>> cartItems = new ArrayList<>();
    /**
     * One map per saved address, in reply order; getSelectedAddress matches selectedAddId against
     * the add_id of each map.
     */
    ArrayList<HashMap<String, String>> addresses = new ArrayList<>();
    /**
     * The price summary of the last reply, with the keys of parseSummary. Each reply replaces the
     * whole map rather than merging into it.
     */
    HashMap<String, String> summary = new HashMap<>();

    Typeface typeface;
    SessionManager session;
    Tracker analyticsTracker;
    ProgressBar progressBar;
    /**
     * Looked up once in onCreate; the tasks write to these views only from onPostExecute, which
     * runs on the UI thread.
     */
    LinearLayout emptyLayout, contentLayout, itemsContainer, addressContainer;
    TextView countView, addAddressView, pincodeCheckView, pincodeMsgView, couponApplyView, couponMsgView,
            subTotalView, discountView, couponAmountView, aquaCashAmountView, deliveryView, totalView,
            placeOrderView, shopNowView;
    EditText pincodeInput, couponInput;
    CheckBox aquaCashCheck;
    RadioButton payOnlineRadio;

    /** Set while the views are filled from a reply, so the aqua cash listener ignores those changes. */
    boolean updatingViews = false;
    /** The first onResume follows onCreate, which already loads the list. */
    boolean skipResume = true;
    /** The flash ad dialog is shown only while this is 0. */
    int isPaused = 0;

    /**
     * Reads the session and the intent extras, finds the views and wires the listeners, then
     * starts the list load and the flash ad fetch last, once every field those tasks and listeners
     * read has been set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart_list);

        typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Regular.ttf");
        ActionBar actionBar = getSupportActionBar();
        TextView titleView = new TextView(this);
        titleView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        // The title is picked once, from the quickBuy value at this moment.
        titleView.setText(quickBuy ? R.string.title_activity_quick_buy_cart : R.string.title_activity_cart_list);
        titleView.setMaxLines(1);
        titleView.setTextColor(getResources().getColor(R.color.white));
        // The title size is stored as a string resource and parsed here; a value that is not a
        // plain integer throws NumberFormatException and stops onCreate.
        titleView.setTextSize(Integer.parseInt(getResources().getString(R.string.standard_title_font_size)));
        titleView.setTypeface(typeface);
        titleView.setAllCaps(true);
        // show the custom title view
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(titleView);
        actionBar.setElevation(getResources().getDimension(R.dimen.elevation));
        actionBar.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.back_arrow));

        FontApplier fontApplier = new FontApplier(getAssets(), "fonts/Roboto_Regular.ttf");
        fontApplier.applyFont((ViewGroup) findViewById(android.R.id.content));

        analyticsTracker = ((AnalyticsApplication) getApplication()).getDefaultTracker();

        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        // The literal keys match SessionManager's KEY_ constants; a key that was never stored
        // comes back as "" from getUserDetails.
        userId = user.get("userid");
        token = user.get("token");
        userName = user.get("username");
        email = user.get("email");
        mobile = user.get("mobile");
        cartCount = user.get("cart");
        image = user.get("image");

        baseUrl = getResources().getString(R.string.base_url);
        productImageUrl = getResources().getString(R.string.deal_image_url);
        seedImageUrl = getResources().getString(R.string.seed_image_url);

        Intent intent = getIntent();
        position = intent.getStringExtra("position");
        // A missing or empty extra becomes "-1", which is passed on unchanged to
        // SeedDetailsActivity when a seed item is edited.
        if (position == null || position.equals("")) {
            position = "-1";
        }
        // A re-order from the bookings list passes the new cart count; the list reply replaces it.
        if (intent.getStringExtra("count") != null) {
            cartCount = intent.getStringExtra("count");
        }

        progressBar = (ProgressBar) findViewById(R.id.cart_progressBar);
        emptyLayout = (LinearLayout) findViewById(R.id.cart_empty_layout);
        contentLayout = (LinearLayout) findViewById(R.id.cart_content_layout);
        itemsContainer = (LinearLayout) findViewById(R.id.cart_items_container);
        addressContainer = (LinearLayout) findViewById(R.id.cart_address_container);
        countView = (TextView) findViewById(R.id.cart_count_text);
        addAddressView = (TextView) findViewById(R.id.cart_add_address);
        pincodeInput = (EditText) findViewById(R.id.cart_pincode_input);
        pincodeCheckView = (TextView) findViewById(R.id.cart_pincode_check);
        pincodeMsgView = (TextView) findViewById(R.id.cart_pincode_msg);
        couponInput = (EditText) findViewById(R.id.cart_coupon_input);
        couponApplyView = (TextView) findViewById(R.id.cart_coupon_apply);
        couponMsgView = (TextView) findViewById(R.id.cart_coupon_msg);
        aquaCashCheck = (CheckBox) findViewById(R.id.cart_aqua_cash);
        subTotalView = (TextView) findViewById(R.id.cart_sub_total);
        discountView = (TextView) findViewById(R.id.cart_discount);
        couponAmountView = (TextView) findViewById(R.id.cart_coupon_amount);
        aquaCashAmountView = (TextView) findViewById(R.id.cart_aqua_cash_amount);
        deliveryView = (TextView) findViewById(R.id.cart_delivery);
        totalView = (TextView) findViewById(R.id.cart_total);
        payOnlineRadio = (RadioButton) findViewById(R.id.cart_pay_online);
        placeOrderView = (TextView) findViewById(R.id.cart_place_order);
        shopNowView = (TextView) findViewById(R.id.cart_shop_now);

        shopNowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goHome();
            }
        });

        // Started for a result so that onActivityResult can make the new address the chosen one.
        addAddressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent addIntent = new Intent(CartListActivity.this, AddAddressActivity.class);
                startActivityForResult(addIntent, REQUEST_ADD_ADDRESS);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        pincodeCheckView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String zip = pincodeInput.getText().toString().trim();
                // The pincode must have at least six characters and must not be "000000"; for
                // example, "56001" is refused and "560001" passes. Longer input also passes this
                // check.
                if (zip.length() < 6 || zip.equals("000000")) {
                    pincodeInput.requestFocus();
                    Toast.makeText(getApplicationContext(), R.string.pincode_invalid_error_message, Toast.LENGTH_SHORT).show();
                } else if (!cartItems.isEmpty()) {
                    new CheckPincodeTask().execute(zip);
                }
            }
        });

        couponApplyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // showSummary sets appliedCoupon from the server reply and turns this button into
                // remove, so while a coupon is applied a tap removes it instead of reading the
                // input.
                if (!appliedCoupon.equals("")) {
                    // Removes the coupon, keeping the aqua cash as it is.
                    new ApplyOffersTask().execute(aquaCashApplied ? "1" : "0", "0", "");
                    return;
                }
                String code = couponInput.getText().toString().trim();
                if (code.equals("")) {
                    couponInput.requestFocus();
                    Toast.makeText(getApplicationContext(), R.string.cart_enter_coupon, Toast.LENGTH_SHORT).show();
                } else {
                    new ApplyCouponTask().execute(code);
                }
            }
        });

        // A change of the box posts both offers at once, so the server always receives the full
        // coupon and aqua cash state together.
        aquaCashCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // updatingViews is true only while showSummary runs. Without this check, the
                // setChecked call there would post a request for a change the user did not make.
                if (updatingViews) {
                    return;
                }
                // The coupon stays applied (or absent) while aqua cash is turned on or off.
                new ApplyOffersTask().execute(isChecked ? "1" : "0", appliedCoupon.equals("") ? "0" : "1", appliedCoupon);
            }
        });

        placeOrderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address is checked first, because PlaceOrderTask reads the address id and
                // the billing fields from the selected address.
                if (getSelectedAddress() == null) {
                    Toast.makeText(getApplicationContext(), R.string.cart_select_address, Toast.LENGTH_SHORT).show();
                } else if (!NetworkUtils.isNetworkAvailable(CartListActivity.this)) {
                    Toast.makeText(getApplicationContext(), R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
                } else {
                    analyticsTracker.send(new HitBuilders.EventBuilder()
                            .setCategory(quickBuy ? "Quick Buy Cart" : "Cart")
                            .setAction("Place order")
                            .build());
                    // mode "1" is online payment, "0" cash
                    new PlaceOrderTask().execute(payOnlineRadio.isChecked() ? "1" : "0");
                }
            }
        });

        // This is the first load; skipResume, which starts out true, stops the onResume that
        // follows from starting a second one.
        new CartListTask().execute();
        // The simple name of the runtime class is sent, so the quick-buy subclass is reported
        // under its own name.
        new FlashAdTask().execute(getClass().getSimpleName());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            // The same slide-back animation as onBackPressed, so the up arrow and back look alike.
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any flash ad reply that arrives while this is 1 is not shown (see showAdDialog).
        isPaused = 1;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = 0;
        // Coming back from an item's details or an address form: the cart may have changed.
        if (skipResume) {
            skipResume = false;
        } else {
            // Every later resume reloads the list, because items may have been changed on a
            // details screen in the meantime.
            new CartListTask().execute();
        }
    }

    /**
     * The address forms return result code 1 with "add_id": the saved address id, or "sri" when
     * the user went back. A saved address becomes the chosen one and the list reloads.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 1 is the forms' own success code, not RESULT_OK (-1). Any other code, or no
        // data, leaves the selection as it was.
        if ((requestCode == REQUEST_ADD_ADDRESS || requestCode == REQUEST_EDIT_ADDRESS) && resultCode == 1 && data != null) {
            String addId = data.getStringExtra("add_id");
            if (addId != null && !addId.equals("sri")) {
                selectedAddId = addId;
                // This reload replaces the one onResume would start next.
                skipResume = true;
                // CartListTask keeps selectedAddId when that id is in the reply, so the saved
                // address becomes the chosen one after the reload.
                new CartListTask().execute();
            }
        }
    }

    /** "0" for the cart, "1" for the quick-buy cart, as the order and offer endpoints take it. */
    String quickBuyFlag() {
        return quickBuy ? "1" : "0";
    }

    /** Stores a new cart count in the session, the other fields unchanged. The quick-buy cart has no badge count. */
    void updateCartCount(String count) {
        if (quickBuy) {
            return;
        }
        cartCount = count;
        // createLoginSession rewrites every user field and sets the login flag again, so the
        // values cached in onCreate are stored along with the new count.
        session.createLoginSession(userId, token, userName, email, mobile, count, image);
    }

    /** Status "invalid": the session is not accepted, so show the message and go home. */
    void sessionInvalid(String message) {
        // An absent or empty server message falls back to the local session-expired text.
        if (message == null || message.equals("")) {
            message = getString(R.string.cart_session_expired);
        }
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        goHome();
    }

    void goHome() {
        Intent intent = new Intent(getApplicationContext(), HomePageAfterLogin.class);
        // CLEAR_TOP drops the screens above an existing home screen in the back stack; finish
        // closes this screen either way.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.fadeoutanim, R.anim.fadeinanim);
    }

    /**
     * Used when a reply is null or empty; this screen stays open underneath the alert.
     */
    void openAlertScreen() {
        Intent intent = new Intent(CartListActivity.this, JsonResponseAlertActivity.class);
        startActivity(intent);
    }

    /**
     * A linear search by add_id. It returns null when selectedAddId is null or is no longer in the
     * list, and callers treat that as no address chosen.
     */
    HashMap<String, String> getSelectedAddress() {
        for (HashMap<String, String> address : addresses) {
            if (address.get("add_id").equals(selectedAddId)) {
                return address;
            }
        }
        return null;
    }

    /**
     * Copies the named keys as strings. A missing key makes getString throw JSONException, so one
     * absent field fails the caller's whole parse and ends in its catch.
     */
    static HashMap<String, String> toMap(JSONObject object, String... keys) throws JSONException {
        HashMap<String, String> map = new HashMap<>();
        for (String key : keys) {
            map.put(key, object.getString(key));
        }
        return map;
    }

    /**
     * Reads the seven totals from the nested "summary" object; the list, coupon and offer replies
     * are all parsed through this method.
     */
    static HashMap<String, String> parseSummary(JSONObject object) throws JSONException {
        return toMap(object.getJSONObject("summary"), "sub_total", "discount", "coupon_code", "coupon_amount",
                "aqua_cash", "delivery", "total");
    }

    /**
     * null, "" and any text that is not a number count as not positive; for example, "12.50" gives
     * true, while "0" and "" give false.
     */
    static boolean isPositive(String amount) {
        try {
            return Double.parseDouble(amount) > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /** Shows the price summary and the coupon and aqua cash state that go with it. */
    void showSummary() {
        // Raised for the whole method so that setChecked below does not reach the request in the
        // check box listener.
        updatingViews = true;
        subTotalView.setText(getString(R.string.cart_amount, summary.get("sub_total")));
        discountView.setText(getString(R.string.cart_amount, summary.get("discount")));
        couponAmountView.setText(getString(R.string.cart_amount, summary.get("coupon_amount")));
        aquaCashAmountView.setText(getString(R.string.cart_amount, summary.get("aqua_cash")));
        deliveryView.setText(getString(R.string.cart_amount, summary.get("delivery")));
        totalView.setText(getString(R.string.cart_amount, summary.get("total")));

        // The coupon controls follow the server's coupon_code, not what the user typed. An empty
        // code unlocks the input and shows apply; any other code fills the input, locks it and
        // shows remove.
        appliedCoupon = summary.get("coupon_code");
        if (appliedCoupon.equals("")) {
            couponInput.setEnabled(true);
            couponApplyView.setText(R.string.cart_apply);
        } else {
            couponInput.setText(appliedCoupon);
            couponInput.setEnabled(false);
            couponApplyView.setText(R.string.cart_remove_coupon);
        }
        aquaCashCheck.setText(getString(R.string.cart_use_aqua_cash_balance, aquaCashBalance));
        // The guard is still raised here, so the listener returns at once whether or not the
        // checked state changes.
        aquaCashCheck.setChecked(aquaCashApplied);
        updatingViews = false;
    }

    /** Builds one row for every cart item. */
    void showItems() {
        // The rows are rebuilt from scratch. Each row's listeners keep that row's item map, which
        // the next load replaces rather than updates.
        itemsContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (final HashMap<String, String> item : cartItems) {
            View row = inflater.inflate(R.layout.cart_list_item, itemsContainer, false);
            ImageView itemImage = (ImageView) row.findViewById(R.id.cart_item_image);
            TextView titleText = (TextView) row.findViewById(R.id.cart_item_title);
            TextView brandText = (TextView) row.findViewById(R.id.cart_item_brand);
            TextView detailsText = (TextView) row.findViewById(R.id.cart_item_details);
            TextView priceText = (TextView) row.findViewById(R.id.cart_item_price);
            TextView mrpText = (TextView) row.findViewById(R.id.cart_item_mrp);
            TextView quantityText = (TextView) row.findViewById(R.id.cart_item_quantity);
            TextView totalText = (TextView) row.findViewById(R.id.cart_item_total);
            ImageView minusView = (ImageView) row.findViewById(R.id.cart_item_minus);
            ImageView plusView = (ImageView) row.findViewById(R.id.cart_item_plus);
            TextView editView = (TextView) row.findViewById(R.id.cart_item_edit);
            TextView removeView = (TextView) row.findViewById(R.id.cart_item_remove);

            // deal_type "1" is a product, "0" a seed deal
            final boolean isProduct = item.get("deal_type").equals("1");
            titleText.setText(item.get("title"));
            brandText.setText(item.get("brand"));
            if (isProduct) {
                detailsText.setVisibility(View.GONE);
            } else {
                // For seed deals, pl_size, salinity and pickup_date fill the details line;
                // products hide that line.
                detailsText.setText(getString(R.string.cart_seed_details, item.get("pl_size"), item.get("salinity"), item.get("pickup_date")));
            }
            priceText.setText(getString(R.string.cart_amount, item.get("price")));
            // The struck-out MRP shows only when it differs from the price and is neither "" nor
            // "0". For example, mrp "500" with price "450" shows both, and "450" with "450" hides
            // the MRP. The comparison is between strings, so "450" and "450.00" count as
            // different.
            if (item.get("mrp").equals(item.get("price")) || item.get("mrp").equals("") || item.get("mrp").equals("0")) {
                mrpText.setVisibility(View.GONE);
            } else {
                mrpText.setText(getString(R.string.cart_amount, item.get("mrp")));
                mrpText.setPaintFlags(mrpText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
            quantityText.setText(item.get("quantity"));
            totalText.setText(getString(R.string.cart_amount, item.get("total")));
            // An empty image name leaves the layout's own image in place; otherwise the prefix
            // follows the item type.
            if (!item.get("image").equals("")) {
                Picasso.get().load((isProduct ? productImageUrl : seedImageUrl) + item.get("image")).into(itemImage);
            }

            minusView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap posts one step. Quick repeated taps each start from the quantity of
                    // the last loaded list, because the shown value changes only after a reload.
                    changeQuantity(item, -1);
                }
            });
            plusView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeQuantity(item, 1);
                }
            });

            editView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Products open with both pid and deal_id; seed deals send the deal id under
                    // "pid" together with the current quantity and the position index.
                    if (isProduct) {
                        Intent intent = new Intent(CartListActivity.this, ProductDetailsActivity.class);
                        intent.putExtra("pid", item.get("pid"));
                        intent.putExtra("deal_id", item.get("deal_id"));
                        startActivity(intent);
                    } else {
                        // Seed details take the deal id under "pid".
                        Intent intent = new Intent(CartListActivity.this, SeedDetailsActivity.class);
                        intent.putExtra("pid", item.get("deal_id"));
                        intent.putExtra("cart_list_qnty", item.get("quantity"));
                        intent.putExtra("position", position);
                        startActivity(intent);
                    }
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            });

            removeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The negative button has no listener, so "No" only closes the dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(CartListActivity.this);
                    builder.setMessage(R.string.cart_remove_confirm);
                    builder.setNegativeButton(R.string.cart_no, null);
                    // Only the positive button posts the removal, using the cart_id of this row's
                    // item.
                    builder.setPositiveButton(R.string.cart_yes, (dialog, which) -> new RemoveItemTask().execute(item.get("cart_id")));
                    builder.create().show();
                }
            });

            itemsContainer.addView(row);
        }
    }

    /** Steps the quantity by one within min_qty..max_qty and posts it. */
    void changeQuantity(HashMap<String, String> item, int step) {
        try {
            // For example, with quantity "3", min_qty "1" and max_qty "5", a minus tap posts 2. At
            // quantity "1", a minus tap gives 0, which is below 1, so the toast shows and nothing
            // is posted.
            int quantity = Integer.parseInt(item.get("quantity")) + step;
            if (quantity < Integer.parseInt(item.get("min_qty"))) {
                Toast.makeText(getApplicationContext(), getString(R.string.cart_min_quantity, item.get("min_qty")), Toast.LENGTH_SHORT).show();
            } else if (quantity > Integer.parseInt(item.get("max_qty"))) {
                Toast.makeText(getApplicationContext(), getString(R.string.cart_max_quantity, item.get("max_qty")), Toast.LENGTH_SHORT).show();
            } else {
                // Nothing local changes here; the new quantity appears only after the server
                // accepts it and handleCartChange reloads the list.
                new UpdateCartTask().execute(item.get("cart_id"), String.valueOf(quantity));
            }
        } catch (NumberFormatException e) {
            // A non-numeric quantity or limit is reported to analytics, and the tap has no other
            // effect.
            AnalyticsApplication.getInstance().trackException(e);
        }
    }

    /** One row per address of the reply; a tap chooses it, "Edit" opens EditAddressActivity. */
    void showAddresses() {
        // Rebuilt in full on every selection, so the checked radio always reflects the current
        // selectedAddId.
        addressContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (final HashMap<String, String> address : addresses) {
            View row = inflater.inflate(R.layout.cart_address_item, addressContainer, false);
            RadioButton radio = (RadioButton) row.findViewById(R.id.cart_address_radio);
            TextView nameText = (TextView) row.findViewById(R.id.cart_address_name);
            TextView addressText = (TextView) row.findViewById(R.id.cart_address_text);
            TextView editView = (TextView) row.findViewById(R.id.cart_address_edit);

            nameText.setText(address.get("name"));
            addressText.setText(address.get("address") + ", " + address.get("city") + ", " + address.get("state")
                    + " - " + address.get("zip") + "\n" + address.get("mobile"));
            // The rows whose add_id equals selectedAddId are checked and all others are cleared.
            radio.setChecked(address.get("add_id").equals(selectedAddId));

            // Choosing an address only changes selectedAddId and redraws the rows; nothing reaches
            // the server until an order is placed with that address.
            View.OnClickListener chooseListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedAddId = address.get("add_id");
                    showAddresses();
                }
            };
            radio.setOnClickListener(chooseListener);
            row.setOnClickListener(chooseListener);

            // Every field of the address is passed, including sid, and the form is started for a
            // result so a saved edit can become the chosen address.
            editView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(CartListActivity.this, EditAddressActivity.class);
                    intent.putExtra("add_id", address.get("add_id"));
                    intent.putExtra("name", address.get("name"));
                    intent.putExtra("address", address.get("address"));
                    intent.putExtra("state", address.get("state"));
                    intent.putExtra("city", address.get("city"));
                    intent.putExtra("mobile", address.get("mobile"));
                    intent.putExtra("zip", address.get("zip"));
                    intent.putExtra("sid", address.get("sid"));
                    startActivityForResult(intent, REQUEST_EDIT_ADDRESS);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            });

            addressContainer.addView(row);
        }
    }

    /** Loads the cart (cartList) or the quick-buy cart (quickCartList). */
    class CartListTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            ApiClient apiClient = new ApiClient(getApplicationContext());
            // The quick-buy cart and the normal cart come from different endpoints through
            // different client calls, but both replies are parsed the same way below.
            if (quickBuy) {
                return apiClient.fetchAccountStatus(baseUrl + "quickCartList", userId, token);
            }
            return apiClient.fetchAccountList(baseUrl + "cartList", userId, token);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            try {
                // A null or empty reply opens the alert screen, and all lists and views keep their
                // previous contents.
                if (result == null || result.isEmpty()) {
                    openAlertScreen();
                    return;
                }
                JSONObject jObj = new JSONObject(result);
                String status = jObj.getString("status");
                // "invalid" is matched ignoring case, but "success" must match exactly, so a reply
                // of "Success" falls through to the toast branch.
                if (status.equalsIgnoreCase("invalid")) {
                    sessionInvalid(jObj.optString("message"));
                    return;
                }
                if (!status.equals("success")) {
                    Toast.makeText(getApplicationContext(), jObj.optString("message", getString(R.string.serverNotResponding)), Toast.LENGTH_SHORT).show();
                    return;
                }
                // These fields are read before any state is touched, so a reply missing one of
                // them throws here and leaves the shown cart, addresses and summary as they were.
                String count = jObj.getString("count");
                JSONArray itemsArray = jObj.getJSONArray("items");
                JSONArray addressArray = jObj.getJSONArray("addresses");
                HashMap<String, String> newSummary = parseSummary(jObj);
                aquaCashBalance = jObj.getString("aqua_cash_balance");

                cartItems.clear();
                for (int i = 0; i < itemsArray.length(); i++) {
                    cartItems.add(toMap(itemsArray.getJSONObject(i), "cart_id", "deal_id", "pid", "deal_type", "title",
                            "brand", "image", "quantity", "min_qty", "max_qty", "mrp", "price", "total", "pl_size",
                            "salinity", "pickup_date"));
                }
                addresses.clear();
                for (int i = 0; i < addressArray.length(); i++) {
                    addresses.add(toMap(addressArray.getJSONObject(i), "add_id", "name", "address", "state", "city",
                            "mobile", "zip", "sid"));
                }
                // Keep the chosen address while it still exists, else take the first one.
                if (getSelectedAddress() == null) {
                    // With no addresses, selectedAddId becomes null, and placing an order then
                    // asks for an address.
                    selectedAddId = addresses.isEmpty() ? null : addresses.get(0).get("add_id");
                }
                summary = newSummary;
                // For example, an aqua_cash of "25" gives true and "0" gives false; the check box
                // then follows this value in showSummary.
                aquaCashApplied = isPositive(summary.get("aqua_cash"));

                // The server's count replaces any count that came in the intent.
                updateCartCount(count);
                countView.setText(getString(R.string.cart_items_count, count));

                if (cartItems.isEmpty()) {
                    // Empty cart: only the empty state and its way back to shopping.
                    contentLayout.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                    return;
                }
                // The rows and the summary are redrawn only for a non-empty cart; an empty reply
                // leaves the old rows inside the hidden content layout.
                emptyLayout.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);
                showItems();
                showAddresses();
                showSummary();
            } catch (Exception e) {
                Log.e("Json Response Error", e.toString());
                AnalyticsApplication.getInstance().trackException(e);
            }
        }
    }

    /** Handles the {status, message, count} replies of updateCart and removeCartItem. */
    void handleCartChange(String result) {
        try {
            if (result == null || result.isEmpty()) {
                openAlertScreen();
                return;
            }
            JSONObject jObj = new JSONObject(result);
            String status = jObj.getString("status");
            // message is read with getString even on success, so a reply without it throws, and
            // the change is neither shown nor reloaded.
            String message = jObj.getString("message");
            if (status.equalsIgnoreCase("invalid")) {
                sessionInvalid(message);
            } else if (status.equals("success")) {
                updateCartCount(jObj.getString("count"));
                new CartListTask().execute();
            } else {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            AnalyticsApplication.getInstance().trackException(e);
        }
    }

    /** params: cart row id, new quantity. */
    class UpdateCartTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            ApiClient apiClient = new ApiClient(getApplicationContext());
            // params[0] is the cart row id and params[1] the already-checked new quantity, both as
            // strings.
            return apiClient.updateCartQuantity(baseUrl + "updateCart", userId, token, params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            handleCartChange(result);
        }
    }

    /** params: cart row id. */
    class RemoveItemTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            ApiClient apiClient = new ApiClient(getApplicationContext());
            // Removes the cart row whose id is params[0]; the reply goes through the same handling
            // as a quantity change.
            return apiClient.fetchEntryStatusForUser(baseUrl + "removeCartItem", userId, token, params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            handleCartChange(result);
        }
    }

    /** params: coupon code. On "success" the totals follow the reply; "error" shows the server's message. */
    class ApplyCouponTask extends AsyncTask<String, Void, String> {
        /**
         * Kept for the success toast, since onPostExecute receives only the reply.
         */
        String code;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            code = params[0];
            ApiClient apiClient = new ApiClient(getApplicationContext());
            // The request carries the total now shown and the current aqua cash state alongside
            // the code and the quick-buy flag.
            return apiClient.applyCoupon(baseUrl + "applyCoupon", userId, token, code, summary.get("total"),
                    aquaCashApplied ? "1" : "0", quickBuyFlag());
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            try {
                if (result == null || result.isEmpty()) {
                    openAlertScreen();
                    return;
                }
                JSONObject jObj = new JSONObject(result);
                String status = jObj.getString("status");
                String message = jObj.getString("message");
                if (status.equalsIgnoreCase("invalid")) {
                    sessionInvalid(message);
                } else if (status.equals("success")) {
                    // Only the totals and coupon state change here; aquaCashApplied keeps its
                    // value from before the request.
                    summary = parseSummary(jObj);
                    couponMsgView.setVisibility(View.GONE);
                    showSummary();
                    // An empty server message falls back to the local text with the code filled
                    // in.
                    Toast.makeText(getApplicationContext(), message.equals("") ? getString(R.string.cart_coupon_applied, code) : message, Toast.LENGTH_SHORT).show();
                } else {
                    // The server's reason stays under the input until a later successful coupon or
                    // offer reply hides it.
                    couponMsgView.setText(message);
                    couponMsgView.setVisibility(View.VISIBLE);
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                AnalyticsApplication.getInstance().trackException(e);
            }
        }
    }

    /** params: apply_ac ("1"/"0"), apply_coupon ("1" keep / "0" remove), the coupon code. */
    class ApplyOffersTask extends AsyncTask<String, Void, String> {
        /**
         * The requested aqua cash state, kept for onPostExecute, which copies it into
         * aquaCashApplied only when the server accepts.
         */
        String applyAc;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            applyAc = params[0];
            ApiClient apiClient = new ApiClient(getApplicationContext());
            return apiClient.applyCheckoutOffers(baseUrl + "applyCheckoutOffers", userId, token, params[0], params[1],
                    params[2], quickBuyFlag());
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            try {
                if (result == null || result.isEmpty()) {
                    // With no reply, showSummary redraws from the unchanged fields, which puts the
                    // box the user just toggled back to its earlier state.
                    showSummary();
                    openAlertScreen();
                    return;
                }
                JSONObject jObj = new JSONObject(result);
                String status = jObj.getString("status");
                String message = jObj.getString("message");
                if (status.equalsIgnoreCase("invalid")) {
                    sessionInvalid(message);
                } else if (status.equals("success")) {
                    summary = parseSummary(jObj);
                    // Here the applied state follows the request, not the aqua_cash amount used
                    // after a list load.
                    aquaCashApplied = applyAc.equals("1");
                    couponMsgView.setVisibility(View.GONE);
                    showSummary();
                } else {
                    // Puts the check box and coupon back as they were.
                    showSummary();
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                // A parse failure also redraws, so the controls match the state that is still
                // stored.
                showSummary();
                AnalyticsApplication.getInstance().trackException(e);
            }
        }
    }

    /** params: pincode. Checks delivery of the first cart item's deal to it (checkFreeshipment). */
    class CheckPincodeTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            // Read on the background thread; the click handler starts this task only while the
            // list is non-empty.
            HashMap<String, String> item = cartItems.get(0);
            ApiClient apiClient = new ApiClient(getApplicationContext());
            return apiClient.checkDeliveryZip(baseUrl + "checkFreeshipment", userId, token, item.get("deal_id"), params[0],
                    item.get("deal_type"));
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            try {
                if (result == null || result.isEmpty()) {
                    Toast.makeText(getApplicationContext(), R.string.serverNotResponding, Toast.LENGTH_SHORT).show();
                    return;
                }
                JSONObject jObj = new JSONObject(result);
                String status = jObj.getString("status");
                // This endpoint puts its text under "msg", not "message", and a reply without it
                // throws into the catch.
                String msg = jObj.getString("msg");
                if (status.equalsIgnoreCase("invalid")) {
                    sessionInvalid(msg);
                } else if (status.equals("success") && !msg.equals("")) {
                    pincodeMsgView.setText(msg);
                    pincodeMsgView.setVisibility(View.VISIBLE);
                } else if (status.equals("success")) {
                    pincodeMsgView.setVisibility(View.GONE);
                } else {
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                AnalyticsApplication.getInstance().trackException(e);
            }
        }
    }

    /**
     * params: mode ("1" online, "0" cash). Places the order of this cart, then by gateway_mode:
     * "0" confirmation (offline), "1" the web-form gateway, "2" Razorpay.
     */
    class PlaceOrderTask extends AsyncTask<String, Void, String> {
        /**
         * Captured on the UI thread before the request, so the billing extras after the reply come
         * from the same address that was sent, even if the selection changes meanwhile.
         */
        HashMap<String, String> address;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            // Disabled for the length of the request so a second tap cannot post the order twice;
            // onPostExecute enables it again for every outcome.
            placeOrderView.setEnabled(false);
            address = getSelectedAddress();
        }

        @Override
        protected String doInBackground(String... params) {
            ApiClient apiClient = new ApiClient(getApplicationContext());
            String acFlag = aquaCashApplied ? "1" : "0";
            // Both paths post to placeOrder. The quick-buy path sends the flag "1" through
            // placeOrder, and the cart path sends "0" plus cartCount through placeCartOrder.
            if (quickBuy) {
                return apiClient.placeOrder(baseUrl + "placeOrder", userId, token, params[0], address.get("add_id"),
                        appliedCoupon, summary.get("coupon_amount"), summary.get("delivery"), acFlag,
                        summary.get("coupon_amount"), summary.get("aqua_cash"), summary.get("discount"), appliedCoupon, "1");
            }
            return apiClient.placeCartOrder(baseUrl + "placeOrder", userId, token, params[0], address.get("add_id"),
                    appliedCoupon, summary.get("coupon_amount"), summary.get("delivery"), acFlag,
                    summary.get("coupon_amount"), summary.get("aqua_cash"), summary.get("discount"), appliedCoupon, "0",
                    cartCount);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            placeOrderView.setEnabled(true);
            try {
                if (result == null || result.isEmpty()) {
                    openAlertScreen();
                    return;
                }
                JSONObject jObj = new JSONObject(result);
                String status = jObj.getString("status");
                if (status.equalsIgnoreCase("invalid")) {
                    sessionInvalid(jObj.optString("message"));
                    return;
                }
                if (!status.equals("success")) {
                    Toast.makeText(getApplicationContext(), jObj.getString("message"), Toast.LENGTH_SHORT).show();
                    return;
                }
                // All five fields are read before anything changes, so a success reply missing one
                // of them throws and leaves the stored cart count as it was.
                String gateway = jObj.getString("gateway_mode");
                String orderId = jObj.getString("order_id");
                String bookType = jObj.getString("book_type");
                String prePaymentId = jObj.getString("pre_payment_id");
                String paidAmount = jObj.getString("paid_amt");

                // The order took every item of this cart.
                updateCartCount("0");

                Intent intent;
                // gateway_mode "1" and "2" both lead to an online gateway screen with the same
                // billing extras; any other value, including "0", takes the offline branch.
                if (gateway.equals("1") || gateway.equals("2")) {
                    intent = new Intent(CartListActivity.this, gateway.equals("1") ? ShippingRemainingPaymentGateway.class : RazorPayGateway.class);
                    intent.putExtra("prebookamount", paidAmount);
                    intent.putExtra("order_id", orderId);
                    intent.putExtra("merchant_param1", prePaymentId);
                    intent.putExtra("merchant_param2", bookType);
                    // merchant_param3 is always the fixed text "order_amt"; the other two merchant
                    // params come from the reply.
                    intent.putExtra("merchant_param3", "order_amt");
                    intent.putExtra("billing_name", address.get("name"));
                    intent.putExtra("billing_address", address.get("address"));
                    intent.putExtra("billing_city", address.get("city"));
                    intent.putExtra("billing_state", address.get("state"));
                    intent.putExtra("billing_pincode", address.get("zip"));
                    intent.putExtra("billing_tel", address.get("mobile"));
                    // The billing email comes from the session, not from the address map.
                    intent.putExtra("billing_email", email);
                } else {
                    // Offline (cash): the confirmation screen parses this reply itself.
                    intent = new Intent(CartListActivity.this, ConfirmationActivity.class);
                    intent.putExtra("offline_response", result);
                    intent.putExtra("applied_coupons", appliedCoupon);
                }
                startActivity(intent);
                // finish removes this screen, so going back from the next screen does not return
                // to this cart.
                finish();
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            } catch (Exception e) {
                Log.e("Json Response Error", e.toString());
                AnalyticsApplication.getInstance().trackException(e);
            }
        }
    }

    /** Fetches at most one flash ad for this screen and shows it in a dialog. */
    class FlashAdTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            ApiClient apiClient = new ApiClient(getApplicationContext());
            // The screen name is prefixed with the package to form the full class name that the ad
            // endpoint receives.
            return apiClient.logActivity(baseUrl + "getFlashAd", userId, token, "1", "com.tortenia.user." + params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                if (result == null || result.isEmpty()) {
                    return;
                }
                JSONObject jObj = new JSONObject(result);
                JSONArray imgs = jObj.getJSONArray("imgs");
                // Only the first entry is used. An empty array shows no ad.
                if (imgs.length() != 0) {
                    JSONObject o = imgs.getJSONObject(0);
                    // Every listed field must be present in the first entry; one missing key
                    // throws, and no ad is shown.
                    showAdDialog(o.getString("img"), o.getString("ad_id"), o.getString("link"), o.getString("type"),
                            o.getString("id"), o.getString("title"), o.getString("ownerid"), o.getString("deal_id"),
                            o.getString("pid"), o.getString("deal_offer_type"), o.getString("tid"), o.getString("dis_val"),
                            o.getString("dis_opr"), o.getString("dis_type"), o.getString("dtype"), o.getString("deal_ids"),
                            o.getString("app_updateflag"));
                }
            } catch (Exception e) {
                Log.e("Json Response Error", e.toString());
                AnalyticsApplication.getInstance().trackException(e);
            }
        }
    }

    /** Shows the flash ad; a tap opens its target through FlashAdHandler, the close button reports close_FAd. */
    void showAdDialog(String img, final String adId, final String link, final String type, final String id,
            final String title, final String ownerId, final String dealId, final String pid, final String dealOfferType,
            final String tid, final String disVal, final String disOpr, final String disType, final String dtype,
            final String dealIds, final String appUpdateFlag) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.flash_ad);
        dialog.getWindow().getAttributes().windowAnimations = R.style.Theme_D1NoTitleDim;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        ImageView adImage = (ImageView) dialog.findViewById(R.id.flash_img);
        ImageView close = (ImageView) dialog.findViewById(R.id.dialog_close);
        // An empty image name leaves the layout's own image in place.
        if (!img.equals("")) {
            Picasso.get().load(getResources().getString(R.string.img_url) + img).into(adImage);
        }
        // app_updateflag "1" is a forced ad that cannot be closed.
        if (appUpdateFlag.equalsIgnoreCase("1")) {
            // With cancel and close both off, this dialog's own controls do not dismiss a forced
            // ad, because an ad tap also skips cancel for it.
            dialog.setCancelable(false);
            close.setEnabled(false);
        }
        adImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On a result of 1 for a closable ad, the dialog is cancelled; any other result
                // leaves it open.
                int opened = new FlashAdHandler().handleFlashAd(CartListActivity.this, adId, link, type, id, title, ownerId,
                        dealId, pid, dealOfferType, tid, disVal, disOpr, disType, dtype, dealIds);
                if (opened == 1 && !appUpdateFlag.equalsIgnoreCase("1")) {
                    dialog.cancel();
                }
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an explicit close reports the ad as closed; cancelling after an ad tap does
                // not.
                dialog.dismiss();
                new CloseAdTask().execute(adId);
            }
        });
        // An ad that arrives after the screen has started finishing, or while it is paused, is
        // dropped rather than kept for later.
        if (!isFinishing() && isPaused == 0) {
            dialog.show();
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /** Tells the server the flash ad was closed (close_FAd); the reply is ignored. */
    class CloseAdTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            ApiClient apiClient = new ApiClient(getApplicationContext());
            // params[0] is the ad id, sent along with a fixed "1".
            return apiClient.fetchAd(baseUrl + "close_FAd", userId, token, params[0], "1");
        }
    }
}
