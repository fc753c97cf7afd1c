package com.tortenia.user;

import androidx.core.view.MenuItemCompat;

import com.google.android.gms.analytics.HitBuilders;

import com.google.android.gms.analytics.Tracker;

import cn.pedant.SweetAlert.SweetAlertDialog;

import api.SessionManager;

import fonts.FontApplier;

import androidx.appcompat.app.AppCompatActivity;

import androidx.appcompat.app.ActionBar;

import app.bookings.FlashAdHandler;

import api.ApiClient;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.NestedScrollView;

import com.tortenia.user.supportedservices.AnalyticsApplication;
import com.razorpay.Checkout;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The booking is kept as plain string fields filled by handleBookingDetails. Most click handlers
 * read these fields, so before the first details response arrives they hold null, and handlers
 * that run earlier work with those nulls.
 */
public class ProductBookingDetails extends AppCompatActivity {
    /**
     * Views bound by id in onCreate. Go by how the code uses them rather than by their names:
     * titleView shows and dials the alternate driver number, cartCountView is shown or hidden by
     * the payment log, and productImage shows the progress image.
     */
    TextView statusTextView, titleView, viewRatingButton, giveRatingButton, cancelButton, nameView, addressView, callShippingButton, cityView, zipView, otherAmountButton, payAmountButton,
            bookingIdView, bookDateView, totalDiscountView, totalDiscountAmountView, totalAmountView, paymentStatusView, sellerDiscountView, promoDiscountView, aquaCashView, cartCountView2, cartCountView,
            cancelByView, cancelTimeView, cancelReasonView, driverVehicleView, vehicleView, deliverButton, driverMobileView, driverNameView, payRemainingButton, paymentDetailsLabel, couponView, confirmButton,
            discountAmountView, shipChargeView, headerView;
    /**
     * Raw values copied from the details response. Every value stays a string, and the code
     * decides cases by exact string comparison with values such as "0", "1", "yes" or the empty
     * string, not by parsing numbers. A value such as "0.00" therefore does not count as "0".
     */
    String bookingId, bookDate, status, detailId, sellerDiscount, promoValue, transportMode, totalOnlinePayment, mode, contactMobile, contactEmail, contactPerson, dealPrice, mrp, quantity, totalAmount, totalDiscount,
            aquaCash, preBookingAmount, manufacturerAmount, cartCount, transactionType, adminTransType, title, dealType, location, brandName, productImageUrl, productIdValue, vehicleNo, driverName,
            driverMobile, alternateDriverNumber, remAmtFlag, baseUrl, token, userId, userName, shipName, shipMobile, shipAddress, shipCity, shipZip, payText, shipment, shipEligible, shipKms, credit, couponsAmt, manufacturerFullAmount,
            cancelFee, rateFlag, sellerName, itemTitle, itemBrand,
            itemQuantity, itemMrp, itemImage, itemTotal, cancelTime, cancelReason, cancelBy, progressImageUrl,
            otherAmountFlag, minValue, maxValue, confirmButtonShow, confirmPopupMsg, payNowButtonFlag, invalidItemText;
    /**
     * Billing values for the payment gateways. They are copied from the shipping_address entry of
     * each details response, and billingEmail comes from the session. Both payment tasks pass all
     * seven as intent extras.
     */
    private String billingName, billingAddress, billingCity, billingState, billingTel, billingPincode, billingEmail;
    SessionManager session;
    String imageBaseUrl;
    /**
     * shipPayEnabled becomes "1" only when the shipping block reports ship_cc_pay "1", and only
     * then does a tap on the shipping charge start a payment. confirmScreen comes from the
     * "conf_screen" extra. When it is "1", back and up navigation go to the home screen instead of
     * the previous one.
     */
    String productId, shipPayEnabled = "0", confirmScreen = "0";
    LinearLayout addressLayout, cancelLayout, driverLayout, couponLayout, sellerDiscountLayout, extraLayout, cancelInfoLayout, aquaCashLayout, promoLayout, payLayout, cancelReasonLayout, shipmentLayout;
    ListView itemsList;
    ListView paymentDetailsList, paymentLogList;
    /**
     * Untyped lists of HashMap<String, String> rows. The adapters read fixed keys from them:
     * item_* keys for items, title and value for payment details, and message for the payment log.
     */
    ArrayList itemList, couponList, paymentDetailsData, paymentLogData;
    ProgressBar loader;
    NestedScrollView scrollView;
    /**
     * reasonRemarks is the free text typed in the other-reason box. When that box is blank, it is
     * the checked radio button's id written as a string. CancelBookingTask and
     * ConfirmOrderFromInputTask compute it before they send. ConfirmOrderTask sends whatever value
     * it last held, which is null if no reason was ever chosen.
     */
    String reasonId, reasonText, reasonRemarks;
    /**
     * Parallel lists of reason texts and reason ids, in response order. RejectReasonsTask clears
     * both before it refills them, while CancelReasonsTask appends to whatever they already hold.
     */
    ArrayList<String> reasonTexts;
    ArrayList<String> reasonIds;
    /**
     * Set from the newest dialogView each time a reasons response is handled. A reason dialog's
     * confirm button reads its checked id to decide whether a reason has been picked.
     */
    RadioGroup reasonGroup;
    RadioButton reasonButton;
    EditText amountInput, otherReasonInput;
    /**
     * The activity itself, held for the give-rating listener, which starts the rating screen
     * through it.
     */
    final Context context = this;
    TextView deliverDateView, shipBlockMsgView, shipDeliView;
    /**
     * Replaced each time a reason dialog is built. A reasons response fills the radio group of
     * whichever dialog was built most recently.
     */
    View dialogView;
    /**
     * paused becomes 1 in onPause and 0 in onResume; while it is 1, a flash ad that arrives is
     * not shown unless it is a forced update. selectedReasonId holds the checked reason's id.
     */
    int selectedReasonId, paused = 0;
    /**
     * The icons beside the pay-remaining and other-amount buttons. Each is shown or hidden
     * together with its button.
     */
    ImageView payRemainingIcon, otherAmountIcon, productImage;
    TextView titleText;
    Typeface typeface;
    private Tracker tracker;
    AnalyticsApplication app;
    /**
     * A single timestamp shared by the shipping charge, pay remaining and pay amount clicks. A
     * click on any of the three within 3000 ms of the last accepted click on any of them is
     * dropped, so a double tap cannot start two payment requests.
     */
    private long lastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are bound before any task is started, because the tasks' callbacks write to them.
        // The session is read before the tasks as well, because every request sends userId and
        // token.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_booking_details);
        // Loaded once and reused for the action bar title, the adapter rows and the dialogs.
        // FontApplier only reaches views that exist when it runs.
        typeface = Typeface.createFromAsset(this.getAssets(), "fonts/Roboto_Regular.ttf");

        //FOR ACTION BAR
        ActionBar actionBar = getSupportActionBar();
        // A custom TextView serves as the action bar title. handleBookingDetails later replaces
        // its text with the booking id.
        titleText = new TextView(this);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        titleText.setLayoutParams(lp);
        titleText.setMaxLines(1);
        titleText.setTextColor(getResources().getColor(R.color.white));
        // The text size is stored as a string resource and parsed as an int. If that resource held
        // a non-integer, this would throw NumberFormatException in onCreate.
        titleText.setTextSize(Integer.parseInt(getResources().getString(R.string.home_page_heading)));
        titleText.setTypeface(typeface);
        titleText.setAllCaps(true);
        titleText.setText(R.string.header_my_product_booking_details);
        actionBar.setDisplayOptions(16);
        // Custom display must be enabled for setCustomView to appear in place of the default
        // title. The up arrow is enabled alongside it so that onOptionsItemSelected receives
        // android.R.id.home.
        actionBar.setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        actionBar.setCustomView(titleText);
        actionBar.setElevation(getResources().getDimension(R.dimen.home_page_image_height));
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.toolbar_bg));

        // Applies the font to every view under the content root at this moment. List rows and
        // dialogs created later set the typeface themselves.
        FontApplier fontApplier = new FontApplier(getAssets(), "fonts/Roboto_Regular.ttf");
        ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
        fontApplier.applyFont(root);

        // The API domain prefix. Every task builds its URL as this value followed by an endpoint
        // name, for example baseUrl + "pro_booking_details".
        baseUrl = getResources().getString(R.string.api_domain);
        //Session Manager
        session = new SessionManager(getApplicationContext());
        // The stored session map. token and userid are sent with every request, and email becomes
        // billingEmail for the payment gateways.
        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        userName = user.get("username");
        billingEmail = user.get("email");

        // Casts the application object to AnalyticsApplication to obtain the default tracker used
        // for the click events.
        app = (AnalyticsApplication) getApplication();
        tracker = app.getDefaultTracker();

        driverLayout = (LinearLayout) findViewById(R.id.driverLayout);
        addressLayout = (LinearLayout) findViewById(R.id.addressLayout);
        cancelLayout = (LinearLayout) findViewById(R.id.cancelLayout);
        couponLayout = (LinearLayout) findViewById(R.id.couponLayout);
        cancelInfoLayout = (LinearLayout) findViewById(R.id.cancelInfoLayout);
        aquaCashLayout = (LinearLayout) findViewById(R.id.acLayout);
        cancelReasonLayout = (LinearLayout) findViewById(R.id.cancelReasonLayout);
        sellerDiscountLayout = (LinearLayout) findViewById(R.id.sellerDiscountLayout);
        sellerDiscountView = (TextView) findViewById(R.id.sellerDiscount);
        promoLayout = (LinearLayout) findViewById(R.id.promoLayout);
        payLayout = (LinearLayout) findViewById(R.id.payLayout);
        itemsList = (ListView) findViewById(R.id.ItemList);
        paymentDetailsList = (ListView) findViewById(R.id.paymentDetailsList);
        paymentLogList = (ListView) findViewById(R.id.paymentLogList);
        scrollView = (NestedScrollView) findViewById(R.id.scrollView);
        productImage = (ImageView) findViewById(R.id.productImage);
        headerView = (TextView) findViewById(R.id.headerView);
        paymentDetailsLabel = (TextView) findViewById(R.id.payDetailLabel);
        paymentStatusView = (TextView) findViewById(R.id.paymentStatusView);
        driverVehicleView = (TextView) findViewById(R.id.vehicleHeaderView);
        discountAmountView = (TextView) findViewById(R.id.discont);
        bookingIdView = (TextView) findViewById(R.id.booking_id);
        totalDiscountView = (TextView) findViewById(R.id.totalDiscountView);
        totalDiscountAmountView = (TextView) findViewById(R.id.total_amount_view);
        bookDateView = (TextView) findViewById(R.id.bookDate);
        statusTextView = (TextView) findViewById(R.id.statusTextView);
        cartCountView2 = (TextView) findViewById(R.id.cartCountView2);
        totalAmountView = (TextView) findViewById(R.id.totalAmountView);
        aquaCashView = (TextView) findViewById(R.id.acView);
        couponView = (TextView) findViewById(R.id.couponView);
        nameView = (TextView) findViewById(R.id.nameView);
        addressView = (TextView) findViewById(R.id.addressDetails);
        cityView = (TextView) findViewById(R.id.cityView);
        zipView = (TextView) findViewById(R.id.zip_view);
        callShippingButton = (TextView) findViewById(R.id.callShippingButton);
        cancelByView = (TextView) findViewById(R.id.cancelByView);
        cancelTimeView = (TextView) findViewById(R.id.cancelTimeView);
        cancelReasonView = (TextView) findViewById(R.id.cancelReasonView);
        driverNameView = (TextView) findViewById(R.id.driverNameView);
        vehicleView = (TextView) findViewById(R.id.vehicleView);
        driverMobileView = (TextView) findViewById(R.id.driverMobileView);
        titleView = (TextView) findViewById(R.id.title);
        giveRatingButton = (TextView) findViewById(R.id.giveRatingButton);
        viewRatingButton = (TextView) findViewById(R.id.viewRatingButton);
        cancelButton = (TextView) findViewById(R.id.cancelButton);
        confirmButton = (TextView) findViewById(R.id.confirmButton);
        deliverButton = (TextView) findViewById(R.id.deliverButton);
        promoDiscountView = (TextView) findViewById(R.id.promoDiscount);
        payRemainingButton = (TextView) findViewById(R.id.payRemainingButton);
        otherAmountButton = (TextView) findViewById(R.id.otherAmountButton);
        amountInput = (EditText) findViewById(R.id.amountInput);
        payAmountButton = (TextView) findViewById(R.id.payAmountButton);
        cartCountView = (TextView) findViewById(R.id.cartCountView);
        payRemainingIcon = (ImageView) findViewById(R.id.payRemainingIcon);
        otherAmountIcon = (ImageView) findViewById(R.id.otherAmountIcon);
        shipmentLayout = (LinearLayout) findViewById(R.id.shipmentLayout);
        extraLayout = (LinearLayout) findViewById(R.id.extraLayout);
        shipDeliView = (TextView) findViewById(R.id.shipDeliView);
        shipChargeView = (TextView) findViewById(R.id.shipChargeView);
        deliverDateView = (TextView) findViewById(R.id.deliverDateView);
        shipBlockMsgView = (TextView) findViewById(R.id.shipBlockMsgView);

        // The row lists are created once. handleBookingDetails clears and refills them in place on
        // each load and then gives them to new adapters.
        itemList = new ArrayList();
        couponList = new ArrayList();
        paymentDetailsData = new ArrayList();
        paymentLogData = new ArrayList();
        reasonTexts = new ArrayList();
        reasonIds = new ArrayList();
        // The prefix for the relative image paths in the response, used for the progress image and
        // the item images.
        imageBaseUrl = getResources().getString(R.string.image_domain);
        invalidItemText = getResources().getString(R.string.invalid_item);
        loader = (ProgressBar) findViewById(R.id.progressBar);

        // Sends only the simple class name. fetchFlashAd puts the package in front of it to name
        // this screen to the server.
        new FlashAdTask().execute(new String[]{getClass().getSimpleName()});

        // Preloads the Razorpay Checkout library's resources before any payment screen is opened.
        Checkout.preload(getApplicationContext());

        callShippingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call. Uri.encode escapes characters such as '+' and '#' so they survive inside
                // the tel: URI.
                Intent i = new Intent(Intent.ACTION_DIAL);
                i.setData(Uri.parse("tel:" + Uri.encode(shipMobile)));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        });

        driverMobileView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_DIAL);
                i.setData(Uri.parse("tel:" + Uri.encode(driverMobile)));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        });

        // titleView holds the alternate driver number, set in handleBookingDetails, so tapping it
        // dials that number.
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_DIAL);
                i.setData(Uri.parse("tel:" + Uri.encode(alternateDriverNumber)));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is built first so that dialogView exists when CancelReasonsTask's
                // response arrives and adds its radio buttons there. The "0" becomes the reason
                // argument that CancelBookingTask sends.
                showCancelReasonDialog("0");
                new CancelReasonsTask().execute(new Void[0]);
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the server-supplied confirm message, whose negative button leads to
                // rejection, and starts loading reject reasons straight away.
                showConfirmDialog(confirmPopupMsg);
                new RejectReasonsTask().execute(new String[0]);
            }
        });

        // Catching Product Id
        Intent intent = getIntent();
        // The booking's id. Every reload of the details passes it as the first task parameter.
        productId = intent.getStringExtra("pid");
        // Defaults to "0" when the extra is absent. Only the value "1" changes back and up
        // navigation.
        String confirm_screen = intent.hasExtra("conf_screen") ? intent.getStringExtra("conf_screen") : "0";
        confirmScreen = confirm_screen;
        // The first details load. The loader shows and the scroll view hides until
        // handleBookingDetails runs.
        new BookingDetailsTask().execute(new String[]{productId});

        deliverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Marks the booking delivered. The button is shown only for status "5", and a
                // "success" reply reloads the details.
                new DeliverBookingTask().execute(new String[]{productId});
            }
        });

        shipChargeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Throttle example: if the last accepted click was at 10000 ms of elapsed
                // realtime, a click at 12500 is dropped (2500 < 3000) and a click at 13100 is
                // accepted. elapsedRealtime is used because it is not changed when the wall clock
                // is set.
                if (SystemClock.elapsedRealtime() - lastClickTime < 3000) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                if (shipPayEnabled.equals("1")) {
                    // The "1" is passed on as the type value of the shipping payment request.
                    new ShippingPaymentTask().execute(new String[]{"1"});
                }
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_home_page_after_login, menu);

        // The cart item's action view is replaced with a badge layout. A menu item with a custom
        // action view does not reach onOptionsItemSelected, so the click listener is attached to
        // that view directly.
        MenuItem menuItem = menu.findItem(R.id.cart_icon);
        MenuItemCompat.setActionView(menuItem, R.layout.badge_layout);
        View actionView = MenuItemCompat.getActionView(menuItem);
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), HomePageAfterLogin.class);
                // CLEAR_TOP finishes the activities above the home screen when it is already in
                // the back stack, instead of stacking a new copy on top. This screen also finishes
                // itself.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            }
        });

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // With confirmScreen "1", up goes to the home screen with the stack above it cleared.
            // Otherwise this screen only finishes and the previous screen shows again.
            if (confirmScreen.equals("1")) {
                Intent intent = new Intent(getApplicationContext(), HomePageAfterLogin.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            } else {
                finish();
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Mirrors the up button so both ways out of the screen behave the same for confirmScreen
        // "1".
        if (confirmScreen.equals("1")) {
            Intent intent = new Intent(getApplicationContext(), HomePageAfterLogin.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        }
    }

    // Sizes a list view to the full height of its rows
    public static void fitListViewHeight(ListView listView) {
        // Gives the list a fixed height equal to all its rows plus the dividers, so it shows every
        // row inside the scroll view without scrolling by itself. Example: 3 rows of 60 px with a
        // 2 px divider give 180 + 2 × 2 = 184 px.
        ListView mListView = listView;
        Adapter adapter = mListView.getAdapter();

        // A list with no adapter keeps its current height.
        if (adapter == null)
            return;

        ViewGroup vg = mListView;
        // Uses the list's current width with UNSPECIFIED mode, so rows are not limited in width.
        // Before the first layout pass that width is 0.
        int width_spec = View.MeasureSpec.makeMeasureSpec(vg.getWidth(), View.MeasureSpec.UNSPECIFIED);
        View view = null;
        int totalHeight = 0;

        for (int i = 0; i < adapter.getCount(); i++) {
            // The previous row is passed in as convertView. The adapters here inflate a new row
            // anyway, so each row is measured fresh.
            view = adapter.getView(i, view, vg);
            if (i == 0)
                view.setLayoutParams(new ViewGroup.LayoutParams(width_spec, ViewGroup.LayoutParams.WRAP_CONTENT));

            // A height spec of 0 is UNSPECIFIED with size 0, so each row reports the full height
            // of its content.
            view.measure(width_spec, 0);
            totalHeight += view.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = mListView.getLayoutParams();
        // There is one divider between each pair of rows. Math.max keeps the divider count at 0
        // for an empty adapter, so 0 rows give a height of 0.
        params.height = totalHeight + (mListView.getDividerHeight() * Math.max(0, adapter.getCount() - 1));

        mListView.setLayoutParams(params);
    }


    // Booking Details Task
    class BookingDetailsTask extends AsyncTask {

        /**
         * Runs on a raw AsyncTask whose first parameter is the product id. The loader replaces the
         * content until the response is handled.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loader.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(Object[] params) {
            return fetchBookingDetails((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleBookingDetails((String) result);
        }

        protected String fetchBookingDetails(String... params) {
            String url = baseUrl + "pro_booking_details";
            ApiClient myApiClient = new ApiClient(getApplicationContext());
            // Sends the user id, token and product id. The reply is the raw response text, and its
            // handler treats null or empty text as a failed load.
            return myApiClient.fetchBidDetails(url, userId, token, params[0]);
        }

        protected void handleBookingDetails(String results) {
            super.onPostExecute(results);

            // The content is shown again before parsing starts, so the screen does not stay behind
            // the loader when parsing fails.
            loader.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);

            try {
                // With null or empty text only the error toast appears. The adapters below are
                // still rebuilt from the lists, which then keep the rows of the previous load.
                if (results != null && !results.isEmpty()) {

                    // RootJsonObject
                    JSONObject jsonObject = new JSONObject(results);
                    // A reload replaces the rows of the last load.
                    itemList.clear();
                    // The lists are cleared only after the root JSON has parsed. If a later
                    // getString throws, they stay empty or partly filled, and the adapters built
                    // after the catch show that.
                    couponList.clear();
                    paymentDetailsData.clear();
                    paymentLogData.clear();

                    // Details Object
                    JSONObject detailsObject = jsonObject.getJSONObject("details");
                    // getString throws JSONException for a missing key. A response without any one
                    // of these keys stops all view updates that come after it, while the fields
                    // and views already set stay changed.
                    detailId = detailsObject.getString("id");
                    sellerDiscount = detailsObject.getString("seller_discount");
                    transportMode = detailsObject.getString("transport_mode");
                    promoValue = detailsObject.getString("promo_manf_value");
                    bookingId = detailsObject.getString("booking_id");
                    status = detailsObject.getString("status");
                    bookDate = detailsObject.getString("book_date");
                    sellerName = detailsObject.getString("seller_name");
                    totalOnlinePayment = detailsObject.getString("total_online_payment");
                    mode = detailsObject.getString("mode");
                    contactMobile = detailsObject.getString("mobile");
                    contactEmail = detailsObject.getString("email");
                    contactPerson = detailsObject.getString("contact_person");
                    dealPrice = detailsObject.getString("deal_price");
                    mrp = detailsObject.getString("mrp");
                    quantity = detailsObject.getString("quantity");
                    totalAmount = detailsObject.getString("total_amount");
                    totalDiscount = detailsObject.getString("total_discount");
                    aquaCash = detailsObject.getString("aqua_cash");
                    preBookingAmount = detailsObject.getString("pre_booking_amount");
                    manufacturerAmount = detailsObject.getString("amount_pay_manufacturer");
                    manufacturerFullAmount = detailsObject.getString("famount_pay_manufacturer");
                    cartCount = detailsObject.getString("cart_count");
                    transactionType = detailsObject.getString("transaction_type");
                    adminTransType = detailsObject.getString("admin_trans_type");
                    title = detailsObject.getString("title");
                    dealType = detailsObject.getString("deal_type");
                    location = detailsObject.getString("location");
                    brandName = detailsObject.getString("brand_name");
                    productImageUrl = detailsObject.getString("pro_img");
                    productIdValue = detailsObject.getString("pro_id");
                    vehicleNo = detailsObject.getString("vehicle_no");
                    driverName = detailsObject.getString("driver_name");
                    driverMobile = detailsObject.getString("driver_mobile");
                    alternateDriverNumber = detailsObject.getString("alternate_number_driver");

                    // Remaining Amount Field
                    remAmtFlag = detailsObject.getString("rem_amt_flag");

                    // Cancel Fee Field
                    cancelFee = jsonObject.getString("cancel_fee");

                    rateFlag = jsonObject.getString("rate_flag");
                    payText = jsonObject.getString("pay_text");

                    shipment = jsonObject.getString("shipment");
                    shipEligible = jsonObject.getString("ship_eligible");
                    shipKms = jsonObject.getString("ship_kms");

                    credit = jsonObject.getString("credit");
                    couponsAmt = jsonObject.getString("coupons_amt");

                    rateFlag = jsonObject.getString("rate_flag");
                    couponsAmt = jsonObject.getString("coupons_amt");
                    cancelTime = jsonObject.getString("cancel_time");
                    cancelReason = jsonObject.getString("cancel_reason");
                    cancelBy = jsonObject.getString("cancel_by");
                    progressImageUrl = jsonObject.getString("progress_bar");
                    payNowButtonFlag = jsonObject.getString("pay_now_btn");
                    otherAmountFlag = jsonObject.getString("other_amount_btn");
                    minValue = jsonObject.getString("min_val");
                    maxValue = jsonObject.getString("max_val");

                    // Confirm Option Fields
                    confirmButtonShow = jsonObject.getString("confirm_btn_show");
                    confirmPopupMsg = jsonObject.getString("confirm_popup_msg");

                    // Shipping Address Array
                    JSONArray shipAddressArray = jsonObject.getJSONArray("shipping_address");
                    // The shipping entry fills the ship fields, which are shown in the address
                    // block, and the billing fields, which go to the payment gateways. With an
                    // empty array they keep their previous values, which are null on the first
                    // load, and the address comparisons below then fail and end the update early.
                    for (int i = 0; i < shipAddressArray.length(); i++) {
                        JSONObject shipAddressObject = shipAddressArray.getJSONObject(0);
                        shipName = shipAddressObject.getString("name");
                        shipMobile = shipAddressObject.getString("mobile");
                        shipAddress = shipAddressObject.getString("address");
                        shipCity = shipAddressObject.getString("city");
                        shipZip = shipAddressObject.getString("zip");

                        billingName = shipAddressObject.getString("name");
                        billingTel = shipAddressObject.getString("mobile");
                        billingAddress = shipAddressObject.getString("address");
                        billingCity = shipAddressObject.getString("city");
                        billingPincode = shipAddressObject.getString("zip");
                        billingState = shipAddressObject.getString("state");

                    }

                    // Payment Details Array
                    JSONArray paymentDetails = jsonObject.getJSONArray("payment_details");
                    // Each entry becomes a title/value row. An empty array hides both the list and
                    // its label.
                    if (paymentDetails.length() != 0) {
                        for (int i = 0; i < paymentDetails.length(); i++) {
                            JSONObject paymentDetailsObject = paymentDetails.getJSONObject(i);

                            String title = paymentDetailsObject.getString("title");
                            String value = paymentDetailsObject.getString("value");

                            HashMap<String, String> map = new HashMap<String, String>();
                            // adding each child node to HashMap key => value
                            map.put("title", title);
                            map.put("value", value);
                            // adding HashList to ArrayList
                            paymentDetailsData.add(map);

                        }
                        paymentDetailsList.setVisibility(View.VISIBLE);
                        paymentDetailsLabel.setVisibility(View.VISIBLE);
                    } else {
                        paymentDetailsList.setVisibility(View.GONE);
                        paymentDetailsLabel.setVisibility(View.GONE);
                    }

                    // Payment Log Array
                    JSONArray paymentLog = jsonObject.getJSONArray("payment_log");
                    // Each log entry becomes a message row. A non-empty log shows cartCountView
                    // and an empty one hides it.
                    if (paymentLog.length() != 0) {
                        for (int i = 0; i < paymentLog.length(); i++) {
                            JSONObject paymentDetailsObject = paymentLog.getJSONObject(i);

                            String message = paymentDetailsObject.getString("msg");

                            HashMap<String, String> map = new HashMap<String, String>();
                            // adding each child node to HashMap key => value
                            map.put("message", message);
                            // adding HashList to ArrayList
                            paymentLogData.add(map);

                        }
                        cartCountView.setVisibility(View.VISIBLE);
                    } else {
                        cartCountView.setVisibility(View.GONE);
                    }

                    // Shipping Fields Array
                    JSONArray shipmentDetails = jsonObject.getJSONArray("ship_dlvr_blck");
                    // Only the first entry is read. An empty array leaves the shipment views and
                    // shipPayEnabled as they were.
                    if (shipmentDetails.length() != 0) {
                        JSONObject shipmentObject = shipmentDetails.getJSONObject(0);

                        String shipDlvrBlck = shipmentObject.getString("ship_deliver_blck");
                        String shipmentCharge = shipmentObject.getString("shipment_charge");
                        String deliverDate = shipmentObject.getString("deliver_date");
                        String shipBlckMsg = shipmentObject.getString("ship_deliver_blck_msg");
                        String shipCCPay = shipmentObject.getString("ship_cc_pay");
                        // A ship_deliver_blck value other than "0" shows the shipment block with
                        // its charge and delivery date; "0" hides it and shows the server's
                        // message instead. Within the block, ship_cc_pay "1" turns the charge
                        // green and makes a tap on it start a shipping payment.
                        if (!shipDlvrBlck.equals("0")) {
                            if (shipCCPay.equals("1")) {
                                shipChargeView.setTextColor(getResources().getColor(R.color.green));
                                shipPayEnabled = "1";
                            } else {
                                shipPayEnabled = "0";
                            }
                            shipChargeView.setText(shipmentCharge);
                            deliverDateView.setText(deliverDate);
                            shipmentLayout.setVisibility(View.VISIBLE);
                            shipBlockMsgView.setVisibility(View.GONE);
                        } else {
                            shipmentLayout.setVisibility(View.GONE);
                            shipBlockMsgView.setVisibility(View.VISIBLE);
                            shipBlockMsgView.setText(shipBlckMsg);
                        }

                    }

                    // Coupons Array
                    JSONArray coupons = jsonObject.getJSONArray("applied_coupons");

                    // Drops the coupons whose code is AQCASHFD or AQCASHSD, in any letter case.
                    // The i-- re-checks the element that slides into index i. Example: [A,
                    // AQCASHFD, AQCASHSD, B] loses index 1, then index 1 again, and ends as [A,
                    // B].
                    for (int i = 0; i < coupons.length(); i++) {
                        JSONObject singleCValues = coupons.getJSONObject(i);
                        String ccode = singleCValues.getString("code");
                        if (ccode.equalsIgnoreCase("AQCASHFD") || ccode.equalsIgnoreCase("AQCASHSD")) {
                            coupons.remove(i);
                            i--;
                        }
                    }

                    // The visibility chosen here is set again further down from coupons_amt, and
                    // that later check decides what is finally shown.
                    if (coupons.length() == 0) {
                        couponLayout.setVisibility(View.GONE);
                    } else {
                        couponLayout.setVisibility(View.VISIBLE);
                        for (int i = 0; i < coupons.length(); i++) {
                            JSONObject couponValues = coupons.getJSONObject(i);

                            String couponCode = couponValues.getString("code");
                            String couponValue = couponValues.getString("value");

                            HashMap<String, String> map = new HashMap<String, String>();
                            // adding each child node to HashMap key => value
                            map.put("code", couponCode);
                            map.put("value", couponValue);

                            // adding HashList to ArrayList
                            couponList.add(map);
                        }
                    }

                    // Item Details Array
                    JSONArray items = jsonObject.getJSONArray("items");
                    // Each item becomes one row map under the item_* keys read by ItemsAdapter.
                    // The itemTitle and similar fields end up holding the last item's values.
                    for (int index = 0, j = items.length(); index < j; index++) {
                        JSONObject singleItemDetails = items.getJSONObject(index);
                        itemTitle = singleItemDetails.getString("title");
                        itemBrand = singleItemDetails.getString("brand");
                        itemQuantity = singleItemDetails.getString("quantity");
                        itemMrp = singleItemDetails.getString("mrp");
                        itemImage = singleItemDetails.getString("image");
                        itemTotal = singleItemDetails.getString("total_amount");

                        HashMap<String, String> map = new HashMap<String, String>();
                        // adding each child node to HashMap key => value
                        map.put("item_title", itemTitle);
                        map.put("item_brand", itemBrand);
                        map.put("item_quantity", itemQuantity);
                        map.put("item_mrp", itemMrp);
                        map.put("item_image", itemImage);
                        map.put("item_total_amount", itemTotal);

                        // adding HashList to ArrayList
                        itemList.add(map);
                    }

                    // The label shows famount_pay_manufacturer, for example "<pay remaining> ₹
                    // 1500 <pay text 2>", while a tap sends amount_pay_manufacturer as the amount.
                    if (payNowButtonFlag.equals("yes")) {
                        payRemainingButton.setVisibility(View.VISIBLE);
                        payRemainingButton.setText(getString(R.string.pay_remaining) + " \u20B9 " + manufacturerFullAmount + " " + getResources().getString(R.string.pay_text_2));
                        payRemainingIcon.setVisibility(View.VISIBLE);
                    } else {
                        payRemainingButton.setVisibility(View.GONE);
                        payRemainingIcon.setVisibility(View.GONE);
                    }

                    // With other_amount_btn "yes", payLayout is INVISIBLE, so it keeps its space
                    // until the button makes it VISIBLE. Any other value removes all three views
                    // with GONE.
                    if (otherAmountFlag.equals("yes")) {
                        otherAmountButton.setVisibility(View.VISIBLE);
                        otherAmountIcon.setVisibility(View.VISIBLE);
                        payLayout.setVisibility(View.INVISIBLE);
                    } else {
                        otherAmountButton.setVisibility(View.GONE);
                        otherAmountIcon.setVisibility(View.GONE);
                        payLayout.setVisibility(View.GONE);
                    }

                    // Any value other than "0" shows the confirm button, including the empty
                    // string.
                    if (!confirmButtonShow.equals("0")) {
                        confirmButton.setVisibility(View.VISIBLE);
                    } else {
                        confirmButton.setVisibility(View.GONE);
                    }


                    // The cancel info block appears when any of time, reason or canceller is
                    // non-empty. The reason row inside it is hidden on its own when the reason is
                    // empty.
                    if (!cancelTime.equals("") || !cancelReason.equals("") || !cancelBy.equals("")) {
                        cancelInfoLayout.setVisibility(View.VISIBLE);
                        cancelTimeView.setText(cancelTime);
                        cancelReasonView.setText(cancelReason);
                        cancelByView.setText(cancelBy);
                    } else {
                        cancelInfoLayout.setVisibility(View.GONE);
                    }

                    if (cancelReason.equals("")) {
                        cancelReasonLayout.setVisibility(View.GONE);
                    } else {
                        cancelReasonLayout.setVisibility(View.VISIBLE);
                    }

                    // An empty progress_bar path hides the image. Otherwise Picasso loads
                    // imageBaseUrl + path into productImage and shows it.
                    if (progressImageUrl.equals("") || progressImageUrl.equals(null)) {
                        productImage.setVisibility(View.GONE);
                    } else {
                        Picasso.get().load(imageBaseUrl + progressImageUrl).into(productImage);
                        productImage.setVisibility(View.VISIBLE);
                    }

                    // The action bar title becomes, for example, "<booking id text> 123 <details
                    // text>".
                    titleText.setText(getString(R.string.booking_id) + " " + bookingId + " " + getString(R.string.details));
                    bookingIdView.setText(bookingId);
                    bookDateView.setText(bookDate);
                    totalDiscountView.setText("\u20B9 " + totalDiscount);
                    totalAmountView.setText("\u20B9 " + totalAmount);
                    cartCountView2.setText(cartCount);
                    totalDiscountAmountView.setText("  \u20B9 " + totalDiscount);

                    // Each discount row is hidden only when its value is exactly "0". Example:
                    // "0.00" would show as "(-) ₹ 0.00".
                    if (sellerDiscount.equals("0")) {
                        sellerDiscountLayout.setVisibility(View.GONE);
                    } else {
                        sellerDiscountLayout.setVisibility(View.VISIBLE);
                        sellerDiscountView.setText("(-) \u20B9 " + sellerDiscount);
                    }
                    if (promoValue.equals("0")) {
                        promoLayout.setVisibility(View.GONE);
                    } else {
                        promoLayout.setVisibility(View.VISIBLE);
                        promoDiscountView.setText("(-) \u20B9 " + promoValue);
                    }

                    if (!aquaCash.equals("0")) {
                        aquaCashLayout.setVisibility(View.VISIBLE);
                        aquaCashView.setText("(-) \u20B9 " + aquaCash);
                    } else {
                        aquaCashLayout.setVisibility(View.GONE);
                    }

                    if (!couponsAmt.equals("0")) {
                        couponLayout.setVisibility(View.VISIBLE);
                        couponView.setText("(-) \u20B9 " + couponsAmt);
                    } else {
                        couponLayout.setVisibility(View.GONE);
                    }

                    // Transport mode "0" heads the vehicle block with the home transport text, and
                    // any other mode uses the pickup text. An empty vehicle number hides the
                    // header in both cases. vehicleView's text set here is replaced further down
                    // with a prefixed form.
                    if (transportMode.equals("0")) {
                        if (!vehicleNo.equals("")) {
                            driverVehicleView.setVisibility(View.VISIBLE);
                            driverVehicleView.setText(getResources().getString(R.string.home_transport));
                            vehicleView.setText(vehicleNo);
                        } else {
                            driverVehicleView.setVisibility(View.GONE);
                        }
                    } else {
                        if (!vehicleNo.equals("")) {
                            driverVehicleView.setVisibility(View.VISIBLE);
                            driverVehicleView.setText(getResources().getString(R.string.vehicle_pickup));
                            vehicleView.setText(vehicleNo);
                        } else {
                            driverVehicleView.setVisibility(View.GONE);
                        }
                    }

                    // The address block needs both an address and a city. The city line also shows
                    // billingState, which comes from the same shipping entry.
                    if (shipAddress.equals("") || shipCity.equals("")) {
                        addressLayout.setVisibility(View.GONE);
                    } else {
                        addressLayout.setVisibility(View.VISIBLE);
                        nameView.setText(shipName);
                        addressView.setText(shipAddress);
                        callShippingButton.setText(shipMobile);
                        cityView.setText(shipCity + ", " + billingState);
                    }

                    // A zip of "0" or an empty zip hides the zip view.
                    if (shipZip.equals("0") || shipZip.equals("")) {
                        zipView.setVisibility(View.GONE);
                    } else {
                        zipView.setText(shipZip);
                        zipView.setVisibility(View.VISIBLE);
                    }

                    // Status codes as handled here: "0", "4" and "7" are pending and cancellable;
                    // "1" is failed; "2" completed; "3" refunded; "5" accepted, which shows the
                    // deliver button; "6" rejected. Any status other than "5" hides the deliver
                    // button. Any other value leaves the status text and the remaining buttons as
                    // the layout set them.
                    if (status.equals("0") || status.equals("4") || status.equals("7")) {
                        // Each status block sets its own state, and nothing resets the views
                        // between loads. A status that matches no block keeps whatever the
                        // previous load or the layout left.
                        statusTextView.setText(R.string.status_pending);
                        statusTextView.setTextColor(getResources().getColor(R.color.red));
                        cancelButton.setVisibility(View.VISIBLE);
                        cancelLayout.setVisibility(View.VISIBLE);
                    }
                    if (status.equals("1")) {
                        statusTextView.setText(R.string.status_failed);
                        statusTextView.setTextColor(getResources().getColor(R.color.red));
                        cancelLayout.setVisibility(View.GONE);
                        cancelButton.setVisibility(View.GONE);
                    }
                    if (status.equals("2")) {
                        statusTextView.setText(R.string.status_completed);
                        statusTextView.setTextColor(getResources().getColor(R.color.red));
                        cancelButton.setVisibility(View.GONE);
                        cancelLayout.setVisibility(View.GONE);
                    }
                    if (status.equals("3")) {
                        statusTextView.setText(R.string.status_refunded);
                        statusTextView.setTextColor(getResources().getColor(R.color.orange));
                        cancelButton.setVisibility(View.GONE);
                        cancelLayout.setVisibility(View.GONE);
                    }
                    if (status.equals("5")) {
                        statusTextView.setText(R.string.status_accepted);
                        statusTextView.setTextColor(getResources().getColor(R.color.red));
                        deliverButton.setVisibility(View.VISIBLE);
                        cancelButton.setVisibility(View.GONE);
                        cancelLayout.setVisibility(View.GONE);
                    } else {
                        deliverButton.setVisibility(View.GONE);
                    }
                    if (status.equals("6")) {
                        statusTextView.setText(R.string.status_rejected);
                        statusTextView.setTextColor(getResources().getColor(R.color.red));
                        cancelButton.setVisibility(View.GONE);
                        cancelLayout.setVisibility(View.GONE);
                    }
                    // For status "2" or "6", rate_flag "1" offers a new rating and "2" offers
                    // viewing the existing one. cancelLayout is shown again because it also holds
                    // the rating buttons. Other combinations leave the rating buttons as they
                    // were.
                    if ((status.equals("2") || status.equals("6")) && rateFlag.equals("1")) {
                        cancelLayout.setVisibility(View.VISIBLE);
                        giveRatingButton.setVisibility(View.VISIBLE);
                        viewRatingButton.setVisibility(View.GONE);
                    } else if ((status.equals("2") || status.equals("6")) && rateFlag.equals("2")) {
                        cancelLayout.setVisibility(View.VISIBLE);
                        giveRatingButton.setVisibility(View.GONE);
                        viewRatingButton.setVisibility(View.VISIBLE);
                    }

                    // CHECKING DRIVER DETAILS EMPTY IF IS EMPTY THEN HIDE THE VIEW
                    if (driverName.equals("") || driverMobile.equals("")) {
                        // The driver block needs both a name and a mobile number. Each field
                        // inside it is then hidden on its own when empty.
                        driverLayout.setVisibility(View.GONE);
                    } else {
                        driverLayout.setVisibility(View.VISIBLE);
                    }

                    // CHECKING VEHICLE DETAILS EMPTY IF IS EMPTY THEN HIDE THE VIEW

                    if (transportMode.equals("0")) {
                        // Replaces the vehicle text set above with a prefixed form that depends on
                        // the transport mode.
                        if (!vehicleNo.equals("")) {
                            vehicleView.setText(getString(R.string.vehicle_text) + vehicleNo);
                            vehicleView.setVisibility(View.VISIBLE);
                        } else {
                            vehicleView.setVisibility(View.GONE);
                        }
                    } else {
                        if (!vehicleNo.equals("")) {
                            vehicleView.setText(getString(R.string.vehicle_pickup_title_text) + " : " + vehicleNo);
                            vehicleView.setVisibility(View.VISIBLE);
                        } else {
                            vehicleView.setVisibility(View.GONE);
                        }
                    }

                    if (transportMode.equals("0")) {
                        if (!driverName.equals("")) {
                            driverNameView.setText(getString(R.string.driver_text) + " : " + driverName);
                            driverNameView.setVisibility(View.VISIBLE);
                        } else {
                            driverNameView.setVisibility(View.GONE);
                        }
                    } else {
                        if (!driverName.equals("")) {
                            driverNameView.setText(getString(R.string.driver_pickup_title_text) + " : " + driverName);
                            driverNameView.setVisibility(View.VISIBLE);
                        } else {
                            driverNameView.setVisibility(View.GONE);
                        }
                    }

                    if (!driverMobile.equals("")) {
                        driverMobileView.setText(driverMobile);
                        driverMobileView.setVisibility(View.VISIBLE);
                    } else {
                        driverMobileView.setVisibility(View.GONE);
                    }

                    // The alternate number is shown only for transport mode "0". In other modes
                    // its text is set but the view stays hidden, so it cannot be tapped to dial.
                    if (transportMode.equals("0")) {
                        if (!alternateDriverNumber.equals("")) {
                            titleView.setText(alternateDriverNumber);
                            titleView.setVisibility(View.VISIBLE);
                        } else {
                            titleView.setVisibility(View.GONE);
                        }
                    } else {
                        if (!alternateDriverNumber.equals("")) {
                            titleView.setText(alternateDriverNumber);
                            titleView.setVisibility(View.GONE);
                        } else {
                            titleView.setVisibility(View.GONE);

                        }
                    }

                } else {
                    // Reached for a null or empty response. A JSON that fails to parse goes to the
                    // catch blocks instead.
                    Toast.makeText(getApplicationContext(), R.string.json_error, Toast.LENGTH_SHORT).show();
                }
            } catch (NullPointerException ne) {
                // Stack traces for NullPointerException are only printed. Other exceptions are
                // sent to analytics, and neither case shows anything to the user.
                ne.printStackTrace();
            } catch (Exception e) {
                AnalyticsApplication.getInstance().trackException(e);
            }

            // The adapters and list heights are rebuilt after every load, whether or not parsing
            // succeeded, so the lists always match their current data.
            ItemsAdapter itemsAdapter = new ItemsAdapter(ProductBookingDetails.this, itemList);
            itemsList.setAdapter(itemsAdapter);
            fitListViewHeight(itemsList);

            PaymentDetailsAdapter paymentDetailsAdapter = new PaymentDetailsAdapter(ProductBookingDetails.this, paymentDetailsData);
            paymentDetailsList.setAdapter(paymentDetailsAdapter);
            fitListViewHeight(paymentDetailsList);


            // The listeners are set again on every load, each replacing the last, and they read
            // the fields as they are when tapped.
            payRemainingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (SystemClock.elapsedRealtime() - lastClickTime < 3000) {
                        return;
                    }
                    lastClickTime = SystemClock.elapsedRealtime();

                    // Sends an analytics event before starting the payment request.
                    tracker.send(new HitBuilders.EventBuilder().setCategory("Product Booking Details --> CCAvenue").setAction("Pay Remaining Amount (Online)").build());
                    payLayout.setVisibility(View.INVISIBLE);
                    // Parameters are amount, type and a fixed "1". Type "1" is the one this code
                    // uses for paying in full or paying the remaining amount, and "2" for a
                    // partial amount.
                    new RemainingPaymentTask().execute(new String[]{manufacturerAmount, "1", "1"});
                }
            });

            PaymentLogAdapter paymentLogAdapter = new PaymentLogAdapter(ProductBookingDetails.this, paymentLogData);
            paymentLogList.setAdapter(paymentLogAdapter);
            fitListViewHeight(paymentLogList);

            otherAmountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shows the amount input, which was INVISIBLE or GONE, and focuses it for
                    // typing.
                    payLayout.setVisibility(View.VISIBLE);
                    amountInput.requestFocus();
                }
            });

            giveRatingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the product id, booking detail id, booking id, seller name and
                    // booking date to the rating screen.
                    tracker.send(new HitBuilders.EventBuilder().setCategory("Product booking details Screen").setAction(" Give Rating button").build());
                    Intent intent = new Intent(ProductBookingDetails.this, ProductRatingActivity.class);
                    intent.putExtra("pid", productIdValue);
                    intent.putExtra("bid", detailId);
                    intent.putExtra("book_id", bookingId);
                    intent.putExtra("manufacturer", sellerName);
                    intent.putExtra("book_date", bookDate);
                    context.startActivity(intent);
                }
            });

            viewRatingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tracker.send(new HitBuilders.EventBuilder().setCategory("Product booking details Screen").setAction(" View Rating button").build());
                    // The existing rating is looked up by the booking detail id alone.
                    Intent intent = new Intent(ProductBookingDetails.this, ShowProductRatingActivity.class);
                    intent.putExtra("bid", detailId);
                    startActivity(intent);
                }
            });

            payAmountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (SystemClock.elapsedRealtime() - lastClickTime < 3000) {
                        return;
                    }
                    lastClickTime = SystemClock.elapsedRealtime();

                    // An empty input only shows a toast. Anything else is parsed as a double and
                    // checked against min_val and max_val from the details.
                    if (amountInput.getText().toString().equals("")) {
                        Toast.makeText(getApplicationContext(), getString(R.string.pleaseaddamount), Toast.LENGTH_SHORT).show();
                    } else {
                        double amount = Double.parseDouble(amountInput.getText().toString());
                        double minAmount = Double.parseDouble(minValue);
                        double maxAmount = Double.parseDouble(maxValue);
                        // Example with min 100 and max 500: 50 shows the minimum error, 600 shows
                        // the maximum error, 300 is sent at once as type "2", and exactly 500 asks
                        // for confirmation first and is then sent as type "1".
                        if (amount < minAmount) {
                            Toast.makeText(getApplicationContext(), getString(R.string.payment_min_amount_error_text) + minAmount, Toast.LENGTH_SHORT).show();
                        } else if (amount > maxAmount) {
                            Toast.makeText(getApplicationContext(), getString(R.string.payment_max_amount_error_text) + maxAmount, Toast.LENGTH_SHORT).show();
                        } else if (amount >= minAmount && amount < maxAmount) {
                            new RemainingPaymentTask().execute(new String[]{amountInput.getText().toString(), "2", "1"});
                        } else if (amount == maxAmount) {
                            // A confirmation dialog from the SweetAlert library. The amount is
                            // read from the input again when confirmed.
                            new SweetAlertDialog(ProductBookingDetails.this, 3)
                                    .setTitleText("Are you sure?")
                                    .setContentText("You are paying full amount !")
                                    .setConfirmText("Yes, I will pay")
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog dialog) {
                                            dialog.dismissWithAnimation();
                                            new RemainingPaymentTask().execute(new String[]{amountInput.getText().toString(), "1", "1"});
                                        }
                                    })
                                    .show();
                        }
                    }
                }
            });

        }
    }

    //Deliver Booking Task
    class DeliverBookingTask extends AsyncTask {
        /**
         * Has no loader. Only a "success" status reloads the details, and any other status is
         * silent.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Object[] params) {
            return deliverBooking((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleDeliverBooking((String) result);
        }

        protected String deliverBooking(String... params) {
            String url = baseUrl + "deliver_booking";
            ApiClient myApiClient = new ApiClient(getApplicationContext());
            // Sends a type of "1" with the product id to the deliver endpoint.
            return myApiClient.fetchBookingByType(url, userId, token, "1", params[0]);
        }

        protected void handleDeliverBooking(String results) {
            super.onPostExecute(results);
            // Only an empty or null reply shows a toast. JSON that fails to parse just prints its
            // stack trace.
            if (results != null && !results.isEmpty()) {
                try {
                    JSONObject jsonObject = new JSONObject(results);
                    String status = jsonObject.getString("status");
                    if (status.equalsIgnoreCase("success")) {
                        new BookingDetailsTask().execute(new String[]{productId});
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // STRING NULL
                Toast.makeText(getApplicationContext(), R.string.json_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    //Cancel Booking Task
    class CancelBookingTask extends AsyncTask {
        /**
         * onPreExecute runs on the main thread, so it reads the dialog's input there and stores
         * reasonRemarks before the request runs in the background.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loader.setVisibility(View.VISIBLE);
            // Example: typed text "late" is sent as "late". A blank box with reason id 3 checked
            // sends "3". selectedReasonId is 0 until a radio button has been checked.
            if(otherReasonInput.getText().toString().trim().equals(null) || otherReasonInput.getText().toString().trim().equals("")) {
                reasonRemarks  = String.valueOf(selectedReasonId);
            } else {
                reasonRemarks = otherReasonInput.getText().toString();
            }
        }

        @Override
        protected String doInBackground(Object[] params) {
            return cancelBooking((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleCancelBooking((String) result);
        }

        protected String cancelBooking(String... params) {
            String url = baseUrl + "product_booking_cancel";
            ApiClient myApiClient = new ApiClient(getApplicationContext());
            // Sends the booking detail id, the reason argument ("0" from the cancel button), a
            // fixed "0" and the remarks.
            return myApiClient.requestRefund(url, userId, token, detailId, params[0], "0", reasonRemarks);
        }

        protected void handleCancelBooking(String results) {
            super.onPostExecute(results);
            loader.setVisibility(View.GONE);
            if (results != null && !results.isEmpty()) {
                try {
                    JSONObject jsonObject = new JSONObject(results);
                    String status = jsonObject.getString("status");
                    // This endpoint reports success as "ok", unlike the "success" used by the
                    // others. "ok" shows the refunded toast and reloads, "error" shows the
                    // server's message, and any other status does nothing.
                    if (status.equalsIgnoreCase("ok")) {
                        Toast.makeText(getApplicationContext(), R.string.status_refunded, Toast.LENGTH_LONG).show();
                        new BookingDetailsTask().execute(new String[]{productId});
                    } else if (status.equalsIgnoreCase("error")) {
                        String message = jsonObject.getString("message");
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    AnalyticsApplication.getInstance().trackException(e);
                }
            } else {
                // STRING NULL
                Toast.makeText(getApplicationContext(), R.string.json_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Booked items adapter
    public class ItemsAdapter extends BaseAdapter {

        /**
         * Lists booked items. Each getView inflates a new row and ignores convertView, and getItem
         * and getItemId return fixed values because nothing here calls them.
         */
        Context context;
        ArrayList items;
        /**
         * Reassigned at every getView call, so it only holds the row being bound at that moment.
         */
        HashMap<String, String> currentItem = new HashMap<String, String>();

        LayoutInflater inflater;

        public ItemsAdapter(Context applicationContext, ArrayList al) {
            this.context = applicationContext;
            this.items = al;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View gridView = inflater.inflate(R.layout.product_items_single_row, parent, false);
            // Unchecked cast. Every element of the list is a HashMap<String, String> built in
            // handleBookingDetails.
            currentItem = (HashMap<String, String>) items.get(position);

            ImageView product_item_image = (ImageView) gridView.findViewById(R.id.product_item_image);
            TextView title = (TextView) gridView.findViewById(R.id.pro_item_title);
            TextView quantity = (TextView) gridView.findViewById(R.id.pro_item_quantity);
            TextView brand = (TextView) gridView.findViewById(R.id.pro_item_brand);
            TextView mrpView = (TextView) gridView.findViewById(R.id.pro_item_mrp);
            TextView total = (TextView) gridView.findViewById(R.id.total_amount_view);

            title.setTypeface(typeface);
            quantity.setTypeface(typeface);
            mrpView.setTypeface(typeface);
            brand.setTypeface(typeface);
            total.setTypeface(typeface);
            title.setText(currentItem.get("item_title"));
            brand.setText(currentItem.get("item_brand"));
            // Labels are placed before the values. Example: "<quantity text> 2" and "<mrp text> ₹
            // 499".
            quantity.setText(getResources().getString(R.string.quantity_text) + " " + currentItem.get("item_quantity"));
            total.setText("\u20B9" + currentItem.get("item_total_amount"));

            mrpView.setText(getResources().getString(R.string.mrp) + " \u20B9 " + currentItem.get("item_mrp"));
            // An item with an empty image path keeps the image view's layout default. Otherwise
            // Picasso loads imageBaseUrl + path.
            if (!currentItem.get("item_image").equals("")) {
                Picasso.get().load(imageBaseUrl + currentItem.get("item_image")).into(product_item_image);
            }
            return gridView;
        }

    }

    // Payment details adapter
    public class PaymentDetailsAdapter extends BaseAdapter {

        /**
         * Shows each payment detail as a title and a rupee-prefixed value, inflating a new row for
         * each position.
         */
        Context context;
        ArrayList items;
        HashMap<String, String> currentItem = new HashMap<String, String>();

        LayoutInflater inflater;

        public PaymentDetailsAdapter(Context applicationContext, ArrayList al) {
            this.context = applicationContext;
            this.items = al;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View gridView = inflater.inflate(R.layout.payment_details_single_row, parent, false);
            currentItem = (HashMap<String, String>) items.get(position);

            TextView titleView = (TextView) gridView.findViewById(R.id.title_view);
            TextView valueView = (TextView) gridView.findViewById(R.id.value_view);

            titleView.setTypeface(typeface);
            valueView.setTypeface(typeface);
            titleView.setText(currentItem.get("title"));
            valueView.setText("\u20B9 " + currentItem.get("value"));
            return gridView;
        }

    }

    // Payment log adapter
    public class PaymentLogAdapter extends BaseAdapter {

        /**
         * Uses the same row layout as the payment details but hides the value view, so each row
         * shows only the log message.
         */
        Context context;
        ArrayList items;
        HashMap<String, String> currentItem = new HashMap<String, String>();

        LayoutInflater inflater;

        public PaymentLogAdapter(Context applicationContext, ArrayList al) {
            this.context = applicationContext;
            this.items = al;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View gridView = inflater.inflate(R.layout.payment_details_single_row, parent, false);
            currentItem = (HashMap<String, String>) items.get(position);

            TextView messageView = (TextView) gridView.findViewById(R.id.title_view);
            TextView valueView = (TextView) gridView.findViewById(R.id.value_view);

            valueView.setVisibility(View.GONE);

            messageView.setTypeface(typeface);
            messageView.setText(currentItem.get("message"));
            return gridView;
        }

    }

    // Remaining Amount Task
    private class RemainingPaymentTask extends AsyncTask {

        /**
         * Its parameters are amount, type and a fixed "1", and the request is keyed by bookingId.
         * On a "success" status, gateway_mode chooses which payment activity opens; any other
         * status is ignored.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Object[] params) {
            return fetchRemainingPayment((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleRemainingPayment((String) result);
        }

        protected String fetchRemainingPayment(String... params) {
            String url = baseUrl + "rem_amt_temp_process";
            ApiClient myApiClient = new ApiClient(ProductBookingDetails.this);
            // Records the payment on the server, which replies with the gateway mode, a
            // pre-payment id, an order id and a book type that are passed on to the gateway
            // screen.
            return myApiClient.recordPayment(url, userId, token, bookingId, params[0], params[1], params[2]);
        }

        protected void handleRemainingPayment(String results) {
            super.onPostExecute(results);
            try {
                if (results != null && !results.isEmpty()) {

                    // Json Object
                    JSONObject jsonObject = new JSONObject(results);
                    String status = jsonObject.getString("status");
                    if (status.equalsIgnoreCase("success")) {
                        String gateway_mode = jsonObject.getString("gateway_mode");
                        String pre_payment_id = jsonObject.getString("pre_payment_id");
                        String order_id = jsonObject.getString("order_id");
                        String book_type = jsonObject.getString("book_type");

                        // Mode "1" opens ShippingRemainingPaymentGateway with a slide animation,
                        // mode "2" opens RazorPayGateway with no animation, and any other value
                        // shows the error toast.
                        if (!gateway_mode.isEmpty() && gateway_mode.equals("1")) {
                            Intent intent = new Intent(ProductBookingDetails.this, ShippingRemainingPaymentGateway.class);
                            // The amount sent to the gateway is the server's paid_amt, not the
                            // number typed in the input. merchant_param3 "rem_amt" marks the
                            // payment as a remaining-amount payment.
                            intent.putExtra("prebookamount", jsonObject.getString("paid_amt"));
                            intent.putExtra("order_id", order_id);
                            intent.putExtra("merchant_param1", pre_payment_id);
                            intent.putExtra("merchant_param2", book_type);
                            intent.putExtra("merchant_param3", "rem_amt");
                            intent.putExtra("billing_name", billingName);
                            intent.putExtra("billing_address", billingAddress);
                            intent.putExtra("billing_city", billingCity);
                            intent.putExtra("billing_state", billingState);
                            intent.putExtra("billing_pincode", billingPincode);
                            intent.putExtra("billing_tel", billingTel);
                            intent.putExtra("billing_email", billingEmail);
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit);
                        } else if (!gateway_mode.isEmpty() && gateway_mode.equals("2")) {

                            Intent intent = new Intent(ProductBookingDetails.this, RazorPayGateway.class);
                            intent.putExtra("prebookamount", jsonObject.getString("paid_amt"));
                            intent.putExtra("order_id", order_id);
                            intent.putExtra("merchant_param1", pre_payment_id);
                            intent.putExtra("merchant_param2", book_type);
                            intent.putExtra("merchant_param3", "rem_amt");
                            intent.putExtra("billing_name", billingName);
                            intent.putExtra("billing_address", billingAddress);
                            intent.putExtra("billing_city", billingCity);
                            intent.putExtra("billing_state", billingState);
                            intent.putExtra("billing_pincode", billingPincode);
                            intent.putExtra("billing_tel", billingTel);
                            intent.putExtra("billing_email", billingEmail);
                            startActivity(intent);
                            overridePendingTransition(0, 0);

                        } else {
                            Toast.makeText(ProductBookingDetails.this, getResources().getString(R.string.json_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    // STRING NULL
                    Toast.makeText(getApplicationContext(), R.string.json_error, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Builds the flash ad dialog from the ad's fields. A tap on the image hands every field to
     * FlashAdHandler, and the close button reports the close. update_flag "1" makes a
     * forced-update ad that cannot be closed.
     */
    private void showAdDialog(final int slideAnimationId, String pimg, final String adId, final String link, final String adType, final String id, final String title,
                              final String ownerid, final String dealid, final String pidd, final String offerType, final String ctidd, final String disval,
                              final String disopr, final String distype, final String dealType, final String deal_ids, final String update_flag) {

        final Dialog adialog = new Dialog(this);
        adialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        adialog.setContentView(R.layout.flash_ad_dialog);
        // The slide animation is placed in the window attributes before the dialog is shown.
        WindowManager.LayoutParams WMLP = adialog.getWindow().getAttributes();
        WMLP.windowAnimations = slideAnimationId;

        final ImageView adImage = (ImageView) adialog.findViewById(R.id.product_item_image);
        ImageView adCloseButton = (ImageView) adialog.findViewById(R.id.close_ad);
        // A colour value of 0 is fully transparent, so only the ad layout itself is visible.
        adialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        if (!pimg.equals("")) {
            // Ad images use their own domain resource, not imageBaseUrl. An empty path leaves the
            // image view empty.
            Picasso.get().load(getResources().getString(R.string.flash_ad_image_domain) + pimg).into(adImage);
        }
        if (update_flag.equalsIgnoreCase("1")) {
            // Back and outside taps do nothing, and the close button is disabled, so a
            // forced-update ad stays on screen.
            adialog.setCancelable(false);
            adCloseButton.setEnabled(false);
        }
        adImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlashAdHandler flashAdHandler = new FlashAdHandler();
                int status = flashAdHandler.handleFlashAd(ProductBookingDetails.this, adId, link, adType, id, title, ownerid, dealid, pidd, offerType, ctidd, disval, disopr, distype, dealType, deal_ids);
                // A handler result of 1 closes an ordinary ad after its tap. A forced-update ad
                // stays open whatever the result.
                if (status == 1 && !update_flag.equalsIgnoreCase("1")) {
                    adialog.cancel();
                }
            }

        });

        adCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog closes at once. The close is then reported with the ad id, and its
                // reply is ignored.
                adialog.dismiss();
                new CloseAdTask().execute(new String[]{adId});
            }
        });


        // A dialog is not shown on a finishing activity, whose window can no longer host it. While
        // paused is set (from onPause until onResume), only a forced-update ad (update_flag "1") is
        // shown. A forced-update ad is not dismissed by this method.
        if (!isFinishing()) {

            if (paused == 0 || update_flag.equalsIgnoreCase("1")) {
                adialog.show();
            } else if (!update_flag.equalsIgnoreCase("1")) {
                adialog.dismiss();
            }
        } else {
            if (!update_flag.equalsIgnoreCase("1")) {
                adialog.dismiss();
            }
        }


        // Stretches the dialog window to the full screen width. This runs whether or not the
        // dialog was shown.
        adialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);


    }

    @Override
    protected void onPause() {
        super.onPause();
        // showAdDialog checks this flag: an ad whose response arrives while the screen is paused
        // is not shown, unless it is a forced-update ad.
        paused = 1;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the flag, so ads whose responses arrive from now on are shown normally.
        paused = 0;
    }

    /**
     * Fetches a flash ad for this screen and shows the first one, unless the screen is paused when
     * it arrives and it is not a forced-update ad.
     */
    private class FlashAdTask extends AsyncTask {
        // declaring variables
        String adErrorTitle = getResources().getString(R.string.sorry);
        /**
         * Set when the task is created on the main thread. adType "1" is sent as the ad type in
         * the request.
         */
        String adErrorMessage = getResources().getString(R.string.flash_ad_error);
        String adType = "1";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchFlashAd((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleFlashAd((String) result);
        }

        protected String fetchFlashAd(String... params) {
            // The request names this screen so the server can choose an ad for it.
            String url = baseUrl + "getFlashAd";
            ApiClient myApiClient = new ApiClient(getApplicationContext());
            // The screen is identified by the package plus the simple class name passed in, here
            // "com.tortenia.user.ProductBookingDetails".
            return myApiClient.logActivity(url, userId, token, adType, "com.tortenia.user." + params[0]);
        }

        protected void handleFlashAd(String result) {
            super.onPostExecute(result);

            try {
                if (result != null && !result.isEmpty()) {
                    JSONObject root = new JSONObject(result);

                    // Only the first entry of "imgs" is used. An empty array shows no ad.
                    JSONArray adInfo = root.getJSONArray("imgs");
                    if (adInfo.length() != 0) {
                        JSONObject ad = adInfo.getJSONObject(0);
                        // PICK FIELDS
                        String pimg = ad.getString("img");
                        // Values read and thrown away still have to be present: a missing "sno",
                        // "count" or "show" throws JSONException, and a non-numeric delay_time
                        // throws NumberFormatException, and either one means no ad is shown.
                        ad.getString("sno");
                        String id = ad.getString("id");
                        String adId = ad.getString("ad_id");
                        String disval = ad.getString("dis_val");
                        String disopr = ad.getString("dis_opr");
                        String distype = ad.getString("dis_type");
                        String adtype = ad.getString("type");
                        String ctid = ad.getString("tid");
                        String dtype = ad.getString("dtype");
                        String title = ad.getString("title");
                        String ownerid = ad.getString("ownerid");
                        String dealid = ad.getString("deal_id");
                        String dealIds = ad.getString("deal_ids");
                        String updateFlag = ad.getString("app_updateflag");
                        String pidd = ad.getString("pid");
                        Long.parseLong(ad.getString("delay_time"));
                        String offerType = ad.getString("deal_offer_type");
                        // dtype is passed on as the dealType argument and tid as ctidd, while
                        // "type" becomes adType.
                        String link = ad.getString("link");
                        root.getString("count");
                        root.getString("show");

                        // CALL AD METHOD
                        showAdDialog(R.style.SlideUpDialogAnimationTheme, pimg, adId, link, adtype, id, title, ownerid, dealid, pidd, offerType, ctid, disval, disopr, distype, dtype, dealIds, updateFlag);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.json_error, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                Log.e("Json Response Error", e.toString());
                AnalyticsApplication.getInstance().trackException(e);
            }
        }
    }

    // Close Ad Task
    class CloseAdTask extends AsyncTask {
        /**
         * Reports that the user closed an ad, sending the ad id and a fixed "1". The reply is not
         * read.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchCloseAd((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleCloseAd((String) result);
        }

        protected String fetchCloseAd(String... params) {
            String url = baseUrl + "close_FAd";
            ApiClient myApiClient = new ApiClient(getApplicationContext());
            return myApiClient.fetchAd(url, userId, token, params[0], "1");
        }

        protected void handleCloseAd(String results) {
            super.onPostExecute(results);
        }
    }

    // Confirm booking flow
    private class ConfirmOrderTask extends AsyncTask {
        // Show Progress Bar Before Async Task Starts
        @Override
        protected void onPreExecute() {
            // The loader is hidden and the details are reloaded whatever the reply, so the screen
            // always shows the server's current state afterwards.
            super.onPreExecute();
            loader.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return requestConfirmOrder((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleConfirmOrder((String) result);
        }

        protected String requestConfirmOrder(String... params) {
            // Clear previous Array
            itemList = new ArrayList();
            // Sends option "1" from the confirm dialog with the booking detail id and whatever
            // reasonRemarks last held.
            String url = baseUrl + "confirmOrder";
            ApiClient myApiClient = new ApiClient(getApplicationContext());
            return myApiClient.submitBookingOption(url, userId, token, detailId, "1", params[0], reasonRemarks);
        }

        protected void handleConfirmOrder(String results) {
            super.onPostExecute(results);
            loader.setVisibility(View.GONE);
            new BookingDetailsTask().execute(new String[]{productId});
        }

    }

    /**
     * Like ConfirmOrderTask, but first computes reasonRemarks from the reject dialog, either the
     * typed text or the checked reason id, and sends the option passed in, which is "2" from
     * showRejectReasonDialog.
     */
    private class ConfirmOrderFromInputTask extends AsyncTask {
        // Show Progress Bar Before Async Task Starts
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loader.setVisibility(View.VISIBLE);
            if(otherReasonInput.getText().toString().trim().equals(null) || otherReasonInput.getText().toString().trim().equals("")) {
                reasonRemarks  = String.valueOf(selectedReasonId);
            } else {
                reasonRemarks = otherReasonInput.getText().toString();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return requestConfirmOrderFromInput((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleConfirmOrderFromInput((String) result);
        }

        protected String requestConfirmOrderFromInput(String... params) {
            // Clear previous Array
            itemList = new ArrayList();
            // The same endpoint as ConfirmOrderTask. Only the option and the remarks differ.
            String url = baseUrl + "confirmOrder";

            ApiClient myApiClient = new ApiClient(getApplicationContext());
            return myApiClient.submitBookingOption(url, userId, token, detailId, "1", params[0], reasonRemarks);
        }

        protected void handleConfirmOrderFromInput(String results) {
            super.onPostExecute(results);
            // Reloads the details whatever the reply.
            loader.setVisibility(View.GONE);
            new BookingDetailsTask().execute(new String[]{productId});
        }

    }

    /**
     * The positive button confirms the order with option "1". The negative button opens the reject
     * reason dialog and loads its reasons. Unlike the reason dialogs, this one can be closed with
     * back.
     */
    private void showConfirmDialog(String msg) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // set title
        alertDialogBuilder.setTitle(getString(R.string.title_reject_the_order));
        alertDialogBuilder.setMessage(msg);
        // set dialog message
        alertDialogBuilder.setPositiveButton(getString(R.string.button_confirm_the_order), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                new ConfirmOrderTask().execute(new String[]{"1"});
            }
        });

        alertDialogBuilder.setNegativeButton(getString(R.string.button_cancel_order), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                showRejectReasonDialog();
                new RejectReasonsTask().execute(new String[0]);
            }
        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Each call inflates a new dialog_reasons view and stores it in dialogView and
     * otherReasonInput, which CancelReasonsTask and CancelBookingTask read. The reason argument is
     * what CancelBookingTask sends.
     */
    public void showCancelReasonDialog(String reason) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        int layout = R.layout.dialog_reasons;
        // Inflated with no parent because the AlertDialog supplies the container.
        dialogView = inflater.inflate(layout, null);
        otherReasonInput = (EditText) dialogView.findViewById(R.id.other_reason_input);
        builder.setView(dialogView);

        TextView dialogHeader = (TextView) dialogView.findViewById(R.id.dialog_message);
        TextView dialogMessage = (TextView) dialogView.findViewById(R.id.dialog_message_text);

        dialogHeader.setTypeface(typeface);
        dialogMessage.setTypeface(typeface);
        otherReasonInput.setTypeface(typeface);

        builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Reopen the dialog until a reason is picked
                if (reasonGroup.getCheckedRadioButtonId() == -1) {
                    showCancelReasonDialog("0");
                    new CancelReasonsTask().execute(new Void[0]);
                } else {
                    // A reason is checked, so cancellation proceeds. The reason id or typed text
                    // is read in CancelBookingTask.onPreExecute.
                    new CancelBookingTask().execute(new String[]{reason});
                }
            }
        });

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = builder.create();
        // Back and outside taps are ignored, so the dialog closes only through its buttons.
        alertDialog.setCancelable(false);
        alertDialog.show();
        // AlertDialog creates its buttons only when shown, so the colours and typefaces are
        // applied after show().
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorAccent));
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorAccent));

        // SET TYPEFACE TO NEGATIVE BUTTON
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTypeface(typeface);
        // SET TYPEFACE TO POSITIVE BUTTON
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(typeface);

        alertDialog.getWindow().getAttributes().windowAnimations = R.style.SlideUpDialogAnimationTheme;
    }

    /**
     * Built the same way as the cancel reason dialog, but a picked reason sends a rejection
     * through ConfirmOrderFromInputTask with option "2".
     */
    public void showRejectReasonDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        int layout = R.layout.dialog_reasons;
        dialogView = inflater.inflate(layout, null);
        otherReasonInput = (EditText) dialogView.findViewById(R.id.other_reason_input);
        builder.setView(dialogView);

        TextView dialogHeader = (TextView) dialogView.findViewById(R.id.dialog_message);
        TextView dialogMessage = (TextView) dialogView.findViewById(R.id.dialog_message_text);

        dialogHeader.setTypeface(typeface);
        dialogMessage.setTypeface(typeface);
        otherReasonInput.setTypeface(typeface);

        builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Reopen the dialog until a reason is picked
                if (reasonGroup.getCheckedRadioButtonId() == -1) {
                    showRejectReasonDialog();
                    new RejectReasonsTask().execute(new String[0]);
                } else {
                    // Option "2" marks a rejection. The remarks come from the checked reason or
                    // the typed text.
                    new ConfirmOrderFromInputTask().execute(new String[]{"2"});
                }
            }
        });

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(false);
        alertDialog.show();
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorAccent));
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorAccent));

        // SET TYPEFACE TO NEGATIVE BUTTON
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTypeface(typeface);
        // SET TYPEFACE TO POSITIVE BUTTON
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(typeface);

        alertDialog.getWindow().getAttributes().windowAnimations = R.style.SlideUpDialogAnimationTheme;
    }

    // Cancel Reason Tasks
    class CancelReasonsTask extends AsyncTask {
        /**
         * Loads the cancel reasons into the newest dialog's radio group. Each reason becomes a
         * radio button whose view id is the reason's numeric id, and that id later becomes
         * selectedReasonId.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loader.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchCancelReasons((Void[]) objects);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleCancelReasons((String) result);
        }

        protected String fetchCancelReasons(Void... params) {
            String url = baseUrl + "cancel_reasons";

            ApiClient myApiClient = new ApiClient(getApplicationContext());
            return myApiClient.fetchUserList(url, userId, token);
        }

        protected void handleCancelReasons(String results) {
            super.onPostExecute(results);
            loader.setVisibility(View.GONE);
            try {
                if (results != null && !results.isEmpty()) {

                    // Json Object
                    JSONObject jsonObject = new JSONObject(results);
                    JSONArray reasons = jsonObject.getJSONArray("reasons");
                    // Looks the group up in the current dialogView, so the buttons go into the
                    // dialog built most recently.
                    reasonGroup = (RadioGroup) dialogView.findViewById(R.id.reason_group_item);

                    for (int i = 0; i < reasons.length(); i++) {
                        JSONObject singleItem = reasons.getJSONObject(i);
                        reasonId = singleItem.optString("id");
                        // optString gives an empty string for a missing key. An empty id then
                        // fails Integer.parseInt at setId, which ends the loop and leaves only the
                        // buttons already added.
                        reasonText = singleItem.optString("reason");

                        reasonTexts.add(reasonText);
                        reasonIds.add(reasonId);
                        // RADIOBUTTONS
                        reasonButton = (RadioButton) getLayoutInflater().inflate(R.layout.single_reason_item, null);
                        reasonButton.setText(reasonText);
                        reasonButton.setTypeface(typeface);
                        // Example: {"id":"4","reason":"Late"} makes a button with id 4. Checking
                        // it sets selectedReasonId to 4, and a blank other-reason box then sends
                        // "4".
                        reasonButton.setId(Integer.parseInt(reasonId));
                        RadioGroup.LayoutParams rprms;
                        // Each button is full width with a fixed height of 75 pixels.
                        rprms = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 75);
                        reasonGroup.addView(reasonButton, rprms);
                    }

                    reasonGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            // Records the checked id for the cancel and confirm tasks, then finds
                            // the matching button to decide whether the free-text box is shown.
                            selectedReasonId = reasonGroup.getCheckedRadioButtonId();
                            int count = reasonGroup.getChildCount();
                            for (int i = 0; i < count; i++) {
                                final RadioButton rb = (RadioButton) reasonGroup.getChildAt(i);
                                if (rb.getId() == checkedId) {
                                    // Only a reason whose text is exactly "Other", case included,
                                    // shows the free-text box. Any other checked reason hides it.
                                    if (String.valueOf(rb.getText()).equals("Other")) {
                                        otherReasonInput.setVisibility(View.VISIBLE);
                                        break;
                                    } else {
                                        otherReasonInput.setVisibility(View.GONE);
                                    }
                                    break;
                                }
                            }
                        }
                    });
                } else {
                    // STRING NULL
                    Intent intent = new Intent(ProductBookingDetails.this, JsonResponseAlertActivity.class);
                    // An empty or null reasons reply opens the JSON alert screen instead of
                    // leaving the dialog empty without notice.
                    startActivity(intent);
                }
            } catch (JSONException e) {
                AnalyticsApplication.getInstance().trackException(e);
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    // Reject Reason Tasks
    private class RejectReasonsTask extends AsyncTask {
        /**
         * Works like CancelReasonsTask against the reject-reasons endpoint. It clears the reason
         * lists before refilling them and fills the newest dialog's radio group.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loader.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchRejectReasons((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleRejectReasons((String) result);
        }

        protected String fetchRejectReasons(String... params) {
            // Clear previous Array
            itemList = new ArrayList();
            // Replaces itemList with a new empty list before the request. The next details load
            // fills that new list and gives it to a new adapter.
            String url = baseUrl + "getRejectReasons";
            ApiClient myApiClient = new ApiClient(getApplicationContext());
            return myApiClient.fetchUserRecords(url, userId, token);
        }

        protected void handleRejectReasons(String result) {
            super.onPostExecute(result);
            loader.setVisibility(View.GONE);
            try {
                if (result != null && !result.isEmpty()) {

                    // Root Object
                    JSONObject jsonObject = new JSONObject(result);

                    // Reasons Array
                    JSONArray reasons = jsonObject.getJSONArray("reasons");
                    reasonGroup = (RadioGroup) dialogView.findViewById(R.id.reason_group_item);

                    // Only the parallel lists are cleared. The radio group is new because each
                    // dialog inflates its own view.
                    reasonTexts.clear();
                    reasonIds.clear();
                    for (int i = 0; i < reasons.length(); i++) {
                        JSONObject singleItem = reasons.getJSONObject(i);
                        reasonId = singleItem.optString("id");
                        reasonText = singleItem.optString("reason");

                        reasonTexts.add(reasonText);
                        reasonIds.add(reasonId);
                        // RADIOBUTTONS
                        reasonButton = (RadioButton) getLayoutInflater().inflate(R.layout.single_reason_item, null);
                        reasonButton.setText(reasonText);
                        reasonButton.setTypeface(typeface);
                        reasonButton.setId(Integer.parseInt(reasonId));
                        RadioGroup.LayoutParams rprms;
                        rprms = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 75);
                        reasonGroup.addView(reasonButton, rprms);
                    }

                    reasonGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            selectedReasonId = reasonGroup.getCheckedRadioButtonId();
                            int count = reasonGroup.getChildCount();
                            for (int i = 0; i < count; i++) {
                                final RadioButton rb = (RadioButton) reasonGroup.getChildAt(i);
                                if (rb.getId() == checkedId) {
                                    // Shows the free-text box only for the reason "Other" and
                                    // hides it for any other checked reason.
                                    if (String.valueOf(rb.getText()).equals("Other")) {
                                        otherReasonInput.setVisibility(View.VISIBLE);
                                    } else {
                                        otherReasonInput.setVisibility(View.GONE);
                                    }
                                    break;
                                }
                            }
                        }
                    });
                } else {
                    // STRING NULL
                    Intent intent = new Intent(ProductBookingDetails.this, JsonResponseAlertActivity.class);
                    // As in CancelReasonsTask, an empty reply opens the JSON alert screen.
                    startActivity(intent);
                }
            } catch (JSONException e) {
                AnalyticsApplication.getInstance().trackException(e);
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Started only when shipPayEnabled is "1". It posts the booking detail id and the type passed
     * in, and on "success" opens the gateway that gateway_mode selects, with merchant_param3
     * "shipping_amt" marking a shipping payment.
     */
    private class ShippingPaymentTask extends AsyncTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchShippingPayment((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleShippingPayment((String) result);
        }

        protected String fetchShippingPayment(String... params) {
            String url = baseUrl + "ship_payment_temp_process";
            ApiClient myApiClient = new ApiClient(ProductBookingDetails.this);
            // Keyed by detailId, while the remaining-amount payment is keyed by bookingId.
            return myApiClient.fetchBidOfType(url, userId, token, detailId, params[0]);
        }

        protected void handleShippingPayment(String results) {
            super.onPostExecute(results);
            try {
                if (results != null && !results.isEmpty()) {
                    // Json Object
                    JSONObject jsonObject = new JSONObject(results);
                    String status = jsonObject.getString("status");
                    if (status.equalsIgnoreCase("success")) {
                        String gateway_mode = jsonObject.getString("gateway_mode");
                        String pre_payment_id = jsonObject.getString("pre_payment_id");
                        String order_id = jsonObject.getString("order_id");
                        String book_type = jsonObject.getString("book_type");

                        // Mode "1" opens ShippingRemainingPaymentGateway with a slide animation,
                        // mode "2" opens RazorPayGateway with no animation, and any other mode
                        // shows the error toast.
                        if (!gateway_mode.isEmpty() && gateway_mode.equals("1")) {

                            Intent intent = new Intent(ProductBookingDetails.this, ShippingRemainingPaymentGateway.class);
                            // paid_amt from the reply is the amount sent to the gateway. The
                            // billing extras are the values stored from the last details load.
                            intent.putExtra("prebookamount", jsonObject.getString("paid_amt"));
                            intent.putExtra("order_id", order_id);
                            intent.putExtra("merchant_param1", pre_payment_id);
                            intent.putExtra("merchant_param2", book_type);
                            intent.putExtra("merchant_param3", "shipping_amt");
                            intent.putExtra("billing_name", billingName);
                            intent.putExtra("billing_address", billingAddress);
                            intent.putExtra("billing_city", billingCity);
                            intent.putExtra("billing_state", billingState);
                            intent.putExtra("billing_pincode", billingPincode);
                            intent.putExtra("billing_tel", billingTel);
                            intent.putExtra("billing_email", billingEmail);
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit);
                        } else if (!gateway_mode.isEmpty() && gateway_mode.equals("2")) {

                            Intent intent = new Intent(ProductBookingDetails.this, RazorPayGateway.class);
                            intent.putExtra("prebookamount", jsonObject.getString("paid_amt"));
                            intent.putExtra("order_id", order_id);
                            intent.putExtra("merchant_param1", pre_payment_id);
                            intent.putExtra("merchant_param2", book_type);
                            intent.putExtra("merchant_param3", "shipping_amt");
                            intent.putExtra("billing_name", billingName);
                            intent.putExtra("billing_address", billingAddress);
                            intent.putExtra("billing_city", billingCity);
                            intent.putExtra("billing_state", billingState);
                            intent.putExtra("billing_pincode", billingPincode);
                            intent.putExtra("billing_tel", billingTel);
                            intent.putExtra("billing_email", billingEmail);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                        } else {
                            Toast.makeText(ProductBookingDetails.this, getResources().getString(R.string.json_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    // STRING NULL
                    Toast.makeText(getApplicationContext(), R.string.json_error, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                // Parse errors are only printed, so a malformed reply leaves the screen as it is
                // with no message.
                e.printStackTrace();
            }
        }
    }
}
