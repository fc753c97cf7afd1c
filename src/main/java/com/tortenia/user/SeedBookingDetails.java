/*
 * Shows one seed booking to its buyer and lets them act on it. onCreate binds the views and starts
 * BookingDetailsTask with the "pid" extra. That task's JSON reply fills dozens of string fields
 * and three row lists, sets the visibility of each section, and decides from the status and server
 * flags which action controls appear. The cancel, confirm, reject, deliver and payment controls
 * each run an AsyncTask against baseUrl plus an endpoint, and most end by rerunning
 * BookingDetailsTask so the screen reflects the server. A reason dialog must be built before its
 * reasons task runs, because that task fills the radio group inside the shared dialogView field.
 */
package com.tortenia.user;

import androidx.core.view.MenuItemCompat;

import com.google.android.gms.analytics.HitBuilders;

import com.google.android.gms.analytics.Tracker;

import cn.pedant.SweetAlert.SweetAlertDialog;

import api.ApiClient;

import api.SessionManager;

import app.bookings.FlashAdHandler;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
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

import fonts.FontApplier;

import androidx.appcompat.app.ActionBar;

import androidx.appcompat.app.AppCompatActivity;

import com.tortenia.user.supportedservices.AnalyticsApplication;
import com.razorpay.Checkout;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inner AsyncTask classes and click listeners share the fields below. Fields filled by a details
 * load stay null until BookingDetailsTask has completed once, so every listener that reads them at
 * click time depends on that load.
 */
public class SeedBookingDetails extends AppCompatActivity {

	final Context activityContext = this;

	TextView headerTitleView, paymentDetailsHeader, itemsHeader;
	TextView bookingIdView, bookingDateView, totalDiscountView, finalPriceView, statusView,
            cartCountView, totalAmountView, aquaCashView, couponAmountView,
            shippingNameView, shippingAddressView, shippingCityView, zipCodeView,
            shippingMobileView, cancelledByView, cancelTimeView, cancelReasonView,
            driverLabelView, driverNameView, vehicleNoView, driverMobileView,
            alternateDriverView, giveRatingButton, viewRatingButton, cancelButton;
	TextView promoValueView, payRemainingButton, otherAmountButton, payOtherButton, sellerDiscountView;
    TextView confirmButton, paymentLogHeader;
    TextView shipmentChargeView, deliveryDateView, shipmentBlockedView;
    TextView totalLabelView, deliverButton;

	LinearLayout couponLayout, aquaCashLayout, sellerDiscountLayout,
            promoLayout, otherAmountLayout, actionsLayout, driverLayout, addressLayout,
            cancelReasonLayout, cancelDetailsLayout, deliveryLayout;
    LinearLayout shipmentChargeLayout;

	EditText otherAmountEditText;

	ImageView promoImageView;
	ListView itemsListView, paymentDetailsListView, paymentLogListView;

	private Tracker tracker;
	AnalyticsApplication analyticsApplication;
	NestedScrollView contentScrollView;

	ProgressBar progressBar;

	SessionManager sessionManager;
	/**
	 * Booking values, all kept as strings copied from the details reply and read later by the
	 * views and the action tasks. Go by the JSON key each one is read from, not by the field name:
	 * remainingAmountFlag receives "total_amount" and freeShipment receives "can_date".
	 */
	String userName, token, userId, sessionUserId, username,
			sellerDiscount, promoHatchValue,
			totalDiscount, sellerId, addressId, bookingId,
			vehicleNo, driverName, speciesId, freeShipmentFlag, baseUrl,
			driverMobile, alternateDriverNumber,
			shipmentCharge, dealId,
			quantity, plSize, salinity,
			transactionType, vehicleId,
			adminTransType, payAtHatchery, feedbackId, totalOnlinePayment, prebookAmount,
			bookingRef, discountPrice, price, status,
			deliveryDate, freeShipment, mode,
			shippingName, shippingAddress, shippingCity, shippingZip, shippingMobile,
			processingId, processingBy, remAmtFlag,
			bookDate, deliverDate, remainingAmountFlag, paidAmount, aquaCash, 
			amountPayHatchery, hatcheryFinalAmount, isCart, appliedCoupons, 
			couponCode, couponAmount, cancelledBy,
			itemTitle, itemBrand, itemQuantity, itemImage, itemMrp, itemTotalAmount,
			cancelReason, ownerName, customerName, mobile, sellerName, cartCount,
			transportMode, cancelTime, cancelBy, rateFlag, couponsAmount, progressBarUrl,
			payText, payNowButton, otherAmountButtonFlag, minAmount, maxAmount, confirmButtonShow,
			confirmPopupMessage, sellerRank, productId;

	/**
	 * Set from the "conf_screen" extra. The value "1" makes back, up and basket navigation open
	 * HomePageAfterLogin with CLEAR_TOP and finish, instead of just leaving this screen.
	 */
	String fromConfirmation = "0";

	/**
	 * Raw lists. The four row lists hold HashMap<String,String> rows keyed exactly as the adapters
	 * below read them. cancelReasonTexts and cancelReasonIds are appended to by both reasons
	 * tasks.
	 */
	ArrayList itemsList, paymentDetailsList, couponList, paymentLogList,
			pendingList, cancelReasonTexts, cancelReasonIds;
	/**
	 * Becomes "1" during a details load only when the shipment block allows online payment. The
	 * shipment charge click checks it before it starts ShipmentPaymentTask.
	 */
	String shipmentPaymentEnabled = "0";
	/**
	 * Points at the text box of whichever reason dialog was inflated last. CancelBookingTask and
	 * ConfirmOrderWithAmountTask both read it in onPreExecute.
	 */
	EditText cancelReasonEditText;
	/**
	 * The reason sent to the server: the typed text when there is any, otherwise the selected
	 * radio button id written as a string.
	 */
	String cancelReasonText;
	/**
	 * isPaused becomes 1 in onPause and 0 in onResume. While it is 1, it blocks flash ad dialogs
	 * from showing, unless they are app-update ads.
	 */
	int selectedReasonId, isPaused = 0;
	Typeface appFont;
	/**
	 * Root of the reason dialog inflated last. Both reasons tasks look up their radio group inside
	 * it when their reply arrives, so it must already hold the intended dialog at that point.
	 */
	View dialogView;
	//	for reason details
	String reasonText, reasonId;
	/**
	 * Radio group of the current reason dialog. It is assigned when a reasons task completes, and
	 * the dialog's Done button reads its checked id.
	 */
	RadioGroup reasonRadioGroup;
	RadioButton reasonRadioButton;
	String imageBaseUrl, itemImageBaseUrl;
	/**
	 * One debounce timestamp shared by the shipment charge, pay remaining and pay other controls.
	 * A tap on any one of them therefore blocks all three for 3000 ms, not just the control that
	 * was tapped.
	 */
	private long lastClickTime = 0;
	/**
	 * Taken from the first shipping address entry, plus the session email. These values go as
	 * extras to both payment gateway screens.
	 */
	private String billingName, billingTel, billingAddress, billingCity, billingState, billingPincode, billingEmail;
	/**
	 * Custom action bar title. onCreate sets it to a fixed string, and each successful details
	 * load replaces it with a title built around the booking reference.
	 */
	TextView titleView;

	/**
	 * Coming from the confirmation screen, back opens a fresh home screen through CLEAR_TOP and
	 * finishes this one. Otherwise the default back handling runs. Both paths play the same
	 * zoom-back animation.
	 */
	@Override
	public void onBackPressed() {
		if (fromConfirmation.equals("1")) {
			Intent i = new Intent(getApplicationContext(), HomePageAfterLogin.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
			overridePendingTransition(R.anim.zoom_back_in, R.anim.zoom_back_out);
		} else {
			super.onBackPressed();
			overridePendingTransition(R.anim.zoom_back_in, R.anim.zoom_back_out);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.seed_booking_details);

		// Loaded once and reused for the title, the dialogs, the radio buttons and each adapter
		// row.
		appFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Regular.ttf");
		ActionBar actionBar = getSupportActionBar();

		titleView = new TextView(this);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		titleView.setLayoutParams(layoutParams);
		titleView.setMaxLines(1);
		titleView.setTextColor(getResources().
				getColor(R.color.white));
		// The size resource is a string parsed as an int, so it must hold a plain whole number or
		// parseInt throws while the activity is being created.
		titleView.setTextSize(Integer.parseInt(getResources().getString(R.string.text_size_16)));
		titleView.setTypeface(appFont);
		titleView.setText(R.string.title_product_order_details);
		titleView.setAllCaps(true);
		// Only the custom view is displayed, so the TextView replaces the default title. Up is
		// enabled just after, and its clicks reach onOptionsItemSelected as android.R.id.home.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		actionBar.setCustomView(titleView);
		actionBar.setElevation(getResources().getDimension(R.dimen.app_elevation));
		actionBar.setBackgroundDrawable(
				getResources().getDrawable(R.drawable.actionbar_background_gradient));

		// Applies the font only to the content tree as it is inflated now. Views created later,
		// such as list rows, dialogs and radio buttons, set the typeface themselves.
		new FontApplier(getAssets(), "fonts/Roboto_Regular.ttf")
				.applyFont((ViewGroup) findViewById(android.R.id.content));

		baseUrl = getResources().getString(R.string.url);
		sessionManager = new SessionManager(getApplicationContext());
		// The token and sessionUserId read here are sent with each request this activity makes.
		// billingEmail is the only billing value that comes from the session rather than from the
		// booking.
		HashMap<String, String> user = sessionManager.getUserDetails();

		token = user.get("token");
		sessionUserId = user.get("userid");
		username = user.get("username");
		billingEmail = user.get("email");

		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		// The tracker sends the screen's analytics events. The cast assumes the application class
		// is AnalyticsApplication.
		analyticsApplication = (AnalyticsApplication) getApplication();
		tracker = analyticsApplication.getDefaultTracker();

		driverLayout = (LinearLayout) findViewById(R.id.driver_details);
		addressLayout = (LinearLayout) findViewById(R.id.shipping_address_layout);
		actionsLayout = (LinearLayout) findViewById(R.id.actions_layout);
		couponLayout = (LinearLayout) findViewById(R.id.coupon_layout);
		cancelDetailsLayout = (LinearLayout) findViewById(R.id.cancel_details_layout);
		aquaCashLayout = (LinearLayout) findViewById(R.id.aquacash_layout);
		cancelReasonLayout = (LinearLayout) findViewById(R.id.cancel_reason_layout);
		sellerDiscountLayout = (LinearLayout) findViewById(R.id.farmer_discount_layout);
		sellerDiscountView = (TextView) findViewById(R.id.farmer_discount);
		promoLayout = (LinearLayout) findViewById(R.id.promo_layout);
		otherAmountLayout = (LinearLayout) findViewById(R.id.other_amount_layout);
		itemsListView = (ListView) findViewById(R.id.items_listview);
		paymentDetailsListView = (ListView) findViewById(R.id.payment_details_listview);
		paymentLogListView = (ListView) findViewById(R.id.payment_log_listview);
		contentScrollView = (NestedScrollView) findViewById(R.id.content_scroll_view);

		promoImageView = (ImageView) findViewById(R.id.imageview_promo);
		headerTitleView = (TextView) findViewById(R.id.header_title);
		paymentDetailsHeader = (TextView) findViewById(R.id.payment_details_header);
		itemsHeader = (TextView) findViewById(R.id.items_header);
		driverLabelView = (TextView) findViewById(R.id.driver_title);
		totalLabelView = (TextView) findViewById(R.id.total_label);
		bookingIdView = (TextView) findViewById(R.id.booking_detail_id);
		totalDiscountView = (TextView) findViewById(R.id.booking_detail_total_discount);
		finalPriceView = (TextView) findViewById(R.id.item_total);
		bookingDateView = (TextView) findViewById(R.id.booking_detail_date);
		statusView = (TextView) findViewById(R.id.booking_detail_status);
		cartCountView = (TextView) findViewById(R.id.booking_detail_cartcount);
		totalAmountView = (TextView) findViewById(R.id.booking_detail_total);
		aquaCashView = (TextView) findViewById(R.id.aqua_cash);
		couponAmountView = (TextView) findViewById(R.id.coupon_amount);
		shippingNameView = (TextView) findViewById(R.id.shipping_name);
		shippingAddressView = (TextView) findViewById(R.id.shipping_address);
		shippingCityView = (TextView) findViewById(R.id.shipping_city);
		zipCodeView = (TextView) findViewById(R.id.zip_code);
		shippingMobileView = (TextView) findViewById(R.id.shipping_mobile);
		cancelledByView = (TextView) findViewById(R.id.cancelled_by);
		cancelTimeView = (TextView) findViewById(R.id.cancel_time);
		cancelReasonView = (TextView) findViewById(R.id.cancel_reason);
		driverNameView = (TextView) findViewById(R.id.driver_name);
		vehicleNoView = (TextView) findViewById(R.id.vehicle_no);
		driverMobileView = (TextView) findViewById(R.id.driver_mobile);
		alternateDriverView = (TextView) findViewById(R.id.driver_mobile_alternate);
		giveRatingButton = (TextView) findViewById(R.id.give_rating_btn);
		viewRatingButton = (TextView) findViewById(R.id.view_rating_btn);
		cancelButton = (TextView) findViewById(R.id.cancel_button);
		deliverButton = (TextView) findViewById(R.id.deliver_button);
		promoValueView = (TextView) findViewById(R.id.promo_value);
		payRemainingButton = (TextView) findViewById(R.id.pay_remaining_btn);
		otherAmountButton = (TextView) findViewById(R.id.other_amount_btn);
		otherAmountEditText = (EditText) findViewById(R.id.other_amount_et);
		payOtherButton = (TextView) findViewById(R.id.pay_other_btn);
		confirmButton = (TextView) findViewById(R.id.confirm_btn);
		paymentLogHeader = (TextView) findViewById(R.id.payment_log_header);
		payRemainingIcon = (ImageView) findViewById(R.id.pay_remaining_icon);
		otherAmountIcon = (ImageView) findViewById(R.id.other_amount_icon);
		confirmButton = (TextView) findViewById(R.id.confirm_btn);
		paymentLogHeader = (TextView) findViewById(R.id.payment_log_header);
		payRemainingIcon = (ImageView) findViewById(R.id.pay_remaining_icon);
		otherAmountIcon = (ImageView) findViewById(R.id.other_amount_icon);

		shipmentChargeLayout = (LinearLayout) findViewById(R.id.shipment_charge_layout);
		deliveryLayout = (LinearLayout) findViewById(R.id.delivery_layout);
		deliveryFeeView = (TextView) findViewById(R.id.delivery_fee);
		shipmentChargeView = (TextView) findViewById(R.id.shipment_charges);
		deliveryDateView = (TextView) findViewById(R.id.delivery_date);
		shipmentBlockedView = (TextView) findViewById(R.id.shipment_blocked);

		// Created empty so that the adapters built after a failed or empty details load still
		// receive a list.
		itemsList = new ArrayList();
		couponList = new ArrayList();
		paymentDetailsList = new ArrayList();
		paymentLogList = new ArrayList();
		pendingList = new ArrayList();
		cancelReasonTexts = new ArrayList();
		cancelReasonIds = new ArrayList();

		// Relative image paths from the replies are appended to these bases: main_url for the
		// progress image and seed_item_image for item images.
		imageBaseUrl = getResources().getString(R.string.main_url);
		itemImageBaseUrl = getResources().getString(R.string.seed_item_image);

		// Preloads the Checkout SDK. This class itself reaches payment only by starting the
		// gateway screens through intents.
		Checkout.preload(getApplicationContext());

		// Opens the dialer with the shipping mobile from the last details load. ACTION_DIAL only
		// prefills the number, so no call permission is needed.
		shippingMobileView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse("tel:" + Uri.encode(shippingMobile)));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});

		// Same dialer path for the driver's number. The view is shown only when that number is
		// non-empty.
		driverMobileView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse("tel:" + Uri.encode(driverMobile)));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});

		// Same dialer path for the alternate number. The details load keeps this view hidden
		// whenever the transport mode is not "0".
		alternateDriverView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse("tel:" + Uri.encode(alternateDriverNumber)));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});


		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is built first so that dialogView exists before CancelReasonsTask
				// fills its radio group. The "0" becomes the order id handed on to cancelBooking.
				showCancelBookingDialog("0");
				new CancelReasonsTask().execute();
			}
		});

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// confirmPopupMessage comes from the last details load. In this dialog, Yes
            	// confirms with option "1" and the negative button opens the reject dialog.
            	showConfirmDialog(confirmPopupMessage);
                // RejectReasonsTask also starts here, so it fills whichever reason dialog
                // dialogView points at when its reply comes back.
                new RejectReasonsTask().execute();
            }
        });

		Intent intent = getIntent();
		productId = intent.getStringExtra("pid");
		// pid is the key sent on every details reload and on delivery. When the conf_screen extra
		// is absent, fromConfirmation stays "0".
		fromConfirmation = intent.hasExtra("conf_screen") ? intent.getStringExtra("conf_screen"): "0";

		// The first load shows the progress bar and hides the content until the reply returns.
		new BookingDetailsTask().execute(productId);

		// Requests a flash ad keyed by this class's simple name. FlashAdTask prefixes that name
		// with the package name.
		new FlashAdTask().execute(getClass().getSimpleName());

		deliverButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the product id, not bookingId, to deliver_booking. A success reply
				// triggers a reload.
				new DeliverBookingTask().execute(productId);
			}
		});

		shipmentChargeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Preventing multiple clicks, using threshold of 3 seconds
				if (SystemClock.elapsedRealtime() - lastClickTime < 3000){
					return;
				}
				lastClickTime = SystemClock.elapsedRealtime();
				// Taps are ignored unless the last details load enabled shipment payment. Even an
				// ignored tap has already reset the shared debounce timer above.
				if (shipmentPaymentEnabled.equals("1")) {
					// The "0" is passed as the type argument of fetchBidOfType.
					new ShipmentPaymentTask().execute("0");
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.product_order_details, menu);
		MenuItem menuItem_basket = menu.findItem(R.id.action_basket);
		MenuItemCompat.setActionView(menuItem_basket, R.layout.shared_cart_count);
		LinearLayout cartCountLayout = (LinearLayout) MenuItemCompat.getActionView(menuItem_basket);

		cartCountLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Tapping the cart-count layout always returns home. The action_basket case below
				// goes home only when the screen was opened from confirmation.
				Intent i = new Intent(getApplicationContext(), HomePageAfterLogin.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
				overridePendingTransition(R.anim.zoom_back_in, R.anim.zoom_back_out);
			}
		});
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {


		switch (item.getItemId()) {
			case android.R.id.home:
				if (fromConfirmation.equals("1")) {
					Intent i = new Intent(getApplicationContext(), HomePageAfterLogin.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					finish();
					overridePendingTransition(R.anim.zoom_back_in, R.anim.zoom_back_out);
				} else {
					finish();
					overridePendingTransition(R.anim.zoom_back_in, R.anim.zoom_back_out);
				}
				return true;
			case R.id.action_basket:
				if (fromConfirmation.equals("1")) {
					Intent i = new Intent(getApplicationContext(), HomePageAfterLogin.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					finish();
					overridePendingTransition(R.anim.zoom_back_in, R.anim.zoom_back_out);
				} else {
					finish();
					overridePendingTransition(R.anim.zoom_back_in, R.anim.zoom_back_out);
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Fetches Booking_details for a product id and rebuilds the whole screen from the reply. It
	 * reruns after cancel, confirm, reject and deliver, so each run has to reset everything it
	 * shows rather than rely on the state left by the last run.
	 */
	class BookingDetailsTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The content stays hidden while loading. onPostExecute shows it again even when the
			// reply is empty or cannot be parsed.
			progressBar.setVisibility(View.VISIBLE);
			contentScrollView.setVisibility(View.GONE);
		}

		@Override
		protected String doInBackground(String... params) {

			String url = baseUrl + "Booking_details";
			ApiClient httpClient = new ApiClient(getApplicationContext());
			// params[0] is the product id passed to execute.
			return httpClient.fetchBid(url, sessionUserId, token,
					params[0]);
		}

		@Override
		protected void onPostExecute(final String response) {
			super.onPostExecute(response);
			progressBar.setVisibility(View.GONE);
            contentScrollView.setVisibility(View.VISIBLE);
			try {
				// An empty reply keeps the field values from any earlier load and shows an error
				// toast. The adapters after the try block are still rebuilt from the lists.
				if (response != null && !response.equals("")) {
					JSONObject jsonobj = new JSONObject(response);
					// A reload replaces the rows of the last load.
					itemsList.clear();
					couponList.clear();
					paymentDetailsList.clear();
					paymentLogList.clear();

					// Most booking values sit under "bookings", while the cancel, rating,
					// payment-control and progress values sit at the top level. getString throws
					// on a missing key, which jumps to the catch and skips the remaining view
					// updates.
					JSONObject result = jsonobj.getJSONObject("bookings");

					userName = result.getString("uname");
					userId = result.getString("user_id");
					processingId = result.getString("processing_id");
					sellerDiscount = result.getString("seller_discount");
					promoHatchValue = result.getString("promo_hatch_value");
					totalDiscount = result.getString("total_discount");
					sellerId = result.getString("seller_id");
					addressId = result.getString("address_id");
					bookingId = result.getString("id");
					vehicleNo = result.getString("vehicle_no");
					driverName = result.getString("driver_name");
					speciesId = result.getString("species_id");
					freeShipmentFlag = result.getString("free_shipment");
					remAmtFlag = result.getString("rem_amt_flag");
					driverMobile = result.getString("driver_mobile");
					alternateDriverNumber = result.getString("alternate_number_driver");
					shipmentCharge = result.getString("shipment_charge");
					dealId = result.getString("deal_id");
					quantity = result.getString("quantity");
					cancelReason = result.getString("cancel_reason");
					plSize = result.getString("pl_size");
					salinity = result.getString("salinity");
					transactionType = result.getString("trasaction_type");
					vehicleId = result.getString("vid");
					adminTransType = result.getString("admin_trans_type");
					payAtHatchery = result.getString("payat_hatchery");
					feedbackId = result.getString("feedback_id");
					totalOnlinePayment = result.getString("total_online_payment");
					prebookAmount = result.getString("prebook_amt");
					bookingRef = result.getString("booking_id");
					discountPrice = result.getString("discount_price");
					price = result.getString("price");
					status = result.getString("status");
					cancelledBy = result.getString("cancelled_by");
					processingBy = result.getString("processing_by");
					bookDate = result.getString("book_date");
					deliverDate = result.getString("deliver_date");
					deliveryDate = result.getString("delivery_date");
					// Here "can_date" goes into freeShipment and "total_amount" into
					// remainingAmountFlag. The latter is the value the total view shows further
					// down.
					freeShipment = result.getString("can_date");
					remainingAmountFlag = result.getString("total_amount");
					paidAmount = result.getString("paid_amount");
					aquaCash = result.getString("aqua_cash");
					amountPayHatchery = result.getString("amount_pay_hatchery");
					hatcheryFinalAmount = result.getString("famount_pay_hatchery");
					mode = result.getString("mode");
					isCart = result.getString("is_cart");
					appliedCoupons = result.getString("applied_coupons");
					couponCode = result.getString("coupon_code");
					couponAmount = result.getString("coupon_amount");
					ownerName = result.getString("oname");
					customerName = result.getString("cname");
					mobile = result.getString("mobile");
					sellerName = result.getString("sname");
					sellerRank = result.getString("seller_rank");
					cartCount = result.getString("cart_count");
					transportMode = result.getString("transport_mode");

					// The top-level cancel_reason replaces the value read from "bookings" above,
					// so the top-level value is the one the layout checks use.
					cancelTime = jsonobj.getString("cancel_time");
					cancelReason = jsonobj.getString("cancel_reason");
					cancelBy = jsonobj.getString("cancel_by");
					rateFlag = jsonobj.getString("rate_flag");
					couponsAmount = jsonobj.getString("coupons_amt");
					// progress_bar holds a relative image path. An empty value hides the promo
					// image further down.
					progressBarUrl = jsonobj.getString("progress_bar");
					payText = jsonobj.getString("pay_text");
					payNowButton = jsonobj.getString("pay_now_btn");
					// pay_now_btn and other_amount_btn are compared with "yes", confirm_btn_show
					// with "0", and rate_flag with "1" or "2".
					otherAmountButtonFlag = jsonobj.getString("other_amount_btn");
					// min_val and max_val bound the custom payment amount. They are parsed as
					// doubles only when pay other is tapped, not during this load.
					minAmount = jsonobj.getString("min_val");
					maxAmount = jsonobj.getString("max_val");
					confirmButtonShow = jsonobj.getString("confirm_btn_show");
					confirmPopupMessage = jsonobj.getString("confirm_popup_msg");

					JSONArray shipAddressArray = jsonobj.getJSONArray("shipping_address");

					// Each pass reads index 0, so the shipping and billing fields always hold the
					// first address entry. The state exists only in billingState and is appended
					// to the city line.
					for (int i = 0; i < shipAddressArray.length(); i++) {
						JSONObject shipAddressObj = shipAddressArray.getJSONObject(0);
						shippingName = shipAddressObj.getString("name");
						shippingMobile = shipAddressObj.getString("mobile");
						shippingAddress = shipAddressObj.getString("address");
						shippingCity = shipAddressObj.getString("city");
						shippingZip = shipAddressObj.getString("zip");
						billingName = shipAddressObj.getString("name");
						billingTel = shipAddressObj.getString("mobile");
						billingAddress = shipAddressObj.getString("address");
						billingCity = shipAddressObj.getString("city");
						billingPincode = shipAddressObj.getString("zip");
						billingState = shipAddressObj.getString("state");
					}

					JSONArray paymentDetailsArray = jsonobj.getJSONArray("payment_details");

					// Rows are keyed "title" and "value", and PaymentDetailsAdapter puts the rupee
					// sign in front of the value. An empty array hides both the list and its
					// header.
					if (paymentDetailsArray.length() != 0) {
						for (int i = 0; i < paymentDetailsArray.length(); i++) {
							JSONObject paymentDetailsObj = paymentDetailsArray.getJSONObject(i);
							String paymentDetailsTitle = paymentDetailsObj.getString("title");
							String paymentDetailsValue = paymentDetailsObj.getString("value");

							HashMap<String, String> tmp = new HashMap<String, String>();
							tmp.put("title", paymentDetailsTitle);
							tmp.put("value", paymentDetailsValue);

							paymentDetailsList.add(tmp);
						}
						paymentDetailsListView.setVisibility(View.VISIBLE);
						paymentDetailsHeader.setVisibility(View.VISIBLE);
					} else {
						paymentDetailsListView.setVisibility(View.GONE);
						paymentDetailsHeader.setVisibility(View.GONE);
					}

					JSONArray paymentLogArray = jsonobj.getJSONArray("payment_log");

					// Only the header's visibility follows the array. When the log is empty, the
					// ListView simply gets no rows.
					if (paymentLogArray.length() != 0) {
						for (int i = 0; i < paymentLogArray.length(); i++) {
							JSONObject paymentLogsObj = paymentLogArray.getJSONObject(i);
							String paymentLogMessage = paymentLogsObj.getString("msg");

							HashMap<String, String> tmp = new HashMap<String, String>();
							tmp.put("message", paymentLogMessage);

							paymentLogList.add(tmp);
						}
						paymentLogHeader.setVisibility(View.VISIBLE);
					} else {
						paymentLogHeader.setVisibility(View.GONE);
					}

					// Only the first ship_dlvr_blck entry is used. When ship_deliver_blck is not
					// "0", the charge and delivery date show; when it is "0", they hide and the
					// block message shows instead. An empty array touches none of these views, so
					// they keep their previous state.
					JSONArray shipmentChargeArray = jsonobj.getJSONArray("ship_dlvr_blck");
					if (shipmentChargeArray.length() != 0) {
						JSONObject shipChargeObj = shipmentChargeArray.getJSONObject(0);
						String shipDeliverBlock = shipChargeObj.getString("ship_deliver_blck");
						String shipChargeValue = shipChargeObj.getString("shipment_charge");
						String shipDeliverDate = shipChargeObj.getString("deliver_date");
						String shipDeliverBlockMsg = shipChargeObj.getString("ship_deliver_blck_msg");
						String shipCcPay = shipChargeObj.getString("ship_cc_pay");

						if (!shipDeliverBlock.equals("0")) {
							// ship_cc_pay "1" turns the charge green and enables the tap-to-pay
							// path. Any other value only disables payment.
							if (shipCcPay.equals("1")) {
								shipmentChargeView.setTextColor(getResources().getColor(R.color.green_btn_color));
								shipmentPaymentEnabled = "1";
							} else {
								shipmentPaymentEnabled = "0";
							}
							shipmentChargeView.setText(shipChargeValue);
							deliveryDateView.setText(shipDeliverDate);

							shipmentChargeLayout.setVisibility(View.VISIBLE);
							shipmentBlockedView.setVisibility(View.GONE);
						} else {
							shipmentChargeLayout.setVisibility(View.GONE);
							shipmentBlockedView.setVisibility(View.VISIBLE);
							shipmentBlockedView.setText(shipDeliverBlockMsg);
						}

					}

                    // Entries whose code matches either of the two fixed codes, ignoring case, are
                    // removed from the array in place. Each removal shifts the later entries down
                    // by one index.
                    JSONArray couponsDetailsArray = jsonobj.getJSONArray("applied_coupons");
                    for (int i = 0; i < couponsDetailsArray.length(); i++) {
                        JSONObject couponsDetailsArrayObj = couponsDetailsArray.getJSONObject(i);
                        String couponDetailsCode = couponsDetailsArrayObj.getString("code");
                        if (couponDetailsCode.equalsIgnoreCase("AQCASHFD") ||
                                couponDetailsCode.equalsIgnoreCase("AQCASHSD")) {
                            couponsDetailsArray.remove(i);
                        }
                    }

                    // The visibility set here is not final: the coupons_amt check further down
                    // sets couponLayout again.
                    if (couponsDetailsArray.length() == 0) {
                        couponLayout.setVisibility(View.GONE);
                    } else {
                        couponLayout.setVisibility(View.VISIBLE);
                        for (int i = 0; i < couponsDetailsArray.length(); i++) {
                            JSONObject couponsDetailsArrayObj = couponsDetailsArray.getJSONObject(i);
                            String couponDetailsCode = couponsDetailsArrayObj.getString("code");
                            String couponDetailsValue = couponsDetailsArrayObj.getString("value");

                            HashMap<String, String> tmp = new HashMap<String, String>();
                            tmp.put("code", couponDetailsCode);
                            tmp.put("value", couponDetailsValue);

                            couponList.add(tmp);
                        }
                    }

					JSONArray itemsArray = jsonobj.getJSONArray("items");

					int allItemsLength = itemsArray.length();
					for (int z = 0; z < allItemsLength; z++) {
						JSONObject itemsObj = itemsArray.getJSONObject(z);
						itemTitle = itemsObj.getString("specie");
						// Size and salinity are joined with their label resources. For example,
						// plsize 10 and salinity 5 give "<size> 10   <sal> 5", with three spaces
						// between the two parts.
						itemBrand = getResources().getString(R.string.size) + " " + itemsObj.getString("plsize")
								+ "   " + getResources().getString(R.string.sal) + " " + itemsObj.getString("salinity");
						itemQuantity = itemsObj.getString("quantity");
						itemImage = itemsObj.getString("image");
						itemMrp = itemsObj.getString("mrp");
						itemTotalAmount = itemsObj.getString("total_amount");

						HashMap<String, String> tmp = new HashMap<String, String>();
						tmp.put("item_title", itemTitle);
						tmp.put("item_brand", itemBrand);
						tmp.put("item_quantity", itemQuantity);
						tmp.put("item_image", itemImage);
						tmp.put("item_mrp", itemMrp);
						tmp.put("item_total_amount", itemTotalAmount);

						itemsList.add(tmp);
					}

					// When pay_now_btn is "yes", the button is labelled with hatcheryFinalAmount.
					// Its click handler below sends amountPayHatchery as the amount.
					if (payNowButton.equals("yes")) {
						payRemainingButton.setVisibility(View.VISIBLE);
						payRemainingButton.setText(getString(R.string.btn_remaining_amount) + " \u20b9 "
								+ hatcheryFinalAmount + " " + getResources().getString(R.string.button_only));
						payRemainingIcon.setVisibility(View.VISIBLE);
					} else {
						payRemainingButton.setVisibility(View.GONE);
						payRemainingIcon.setVisibility(View.GONE);
					}

					if (otherAmountButtonFlag.equals("yes")) {
						otherAmountButton.setVisibility(View.VISIBLE);
						otherAmountIcon.setVisibility(View.VISIBLE);
						// INVISIBLE rather than GONE keeps the entry row's space reserved, so the
						// row appears in place when the other-amount button is tapped.
						otherAmountLayout.setVisibility(View.INVISIBLE);
					} else {
						otherAmountButton.setVisibility(View.GONE);
						otherAmountIcon.setVisibility(View.GONE);
						otherAmountLayout.setVisibility(View.GONE);
					}

					// Any confirm_btn_show value other than "0" shows the confirm button.
					if (!confirmButtonShow.equals("0")) {
						confirmButton.setVisibility(View.VISIBLE);
					} else {
						confirmButton.setVisibility(View.GONE);
					}

					// The cancel details block shows as soon as any one of the time, reason or by
					// values is non-empty.
					if (cancelTime.equals("") && cancelReason.equals("") && cancelBy.equals("")) {
						cancelDetailsLayout.setVisibility(View.GONE);
					} else {
						cancelDetailsLayout.setVisibility(View.VISIBLE);
						cancelTimeView.setText(cancelTime);
						cancelReasonView.setText(cancelReason);
						cancelledByView.setText(cancelBy);
					}

					// The reason row also hides on the literal string "null", which org.json's
					// getString returns for a JSON null value.
					if (cancelReason.equals("") || cancelReason.equals("null")) {
						cancelReasonLayout.setVisibility(View.GONE);
					} else {
						cancelReasonLayout.setVisibility(View.VISIBLE);
					}

					if (!progressBarUrl.equals("")) {
						  /* Getting the image from url for Progress bar length: Start */

						Picasso.get().load(
								imageBaseUrl + progressBarUrl)
								.into(promoImageView);
						promoImageView.setVisibility(View.VISIBLE);

						  /* Getting the image from url for Progress bar length: End */
					} else {
						promoImageView.setVisibility(View.GONE);
					}

					// For example, booking_id "B12" gives "<title_seed_booking_details> B12
					// <title_details>".
					titleView.setText(getString(R.string.title_seed_booking_details) + " " +
							bookingRef + " " + getString(R.string.title_details));
					bookingIdView.setText(bookingRef);
					bookingDateView.setText(bookDate);
					totalDiscountView.setText("\u20b9 " + totalDiscount);
					// The total shows the total_amount value held in remainingAmountFlag.
					totalAmountView.setText("\u20b9 " + remainingAmountFlag);
					cartCountView.setText(cartCount);
					// finalPriceView shows total_discount, the same value as totalDiscountView,
					// with two leading spaces.
					finalPriceView.setText("  \u20b9 " + totalDiscount);

					// Each discount row compares with the exact string "0". A reply of "0.00"
					// would still show the row, as "(-)₹ 0.00".
					if (sellerDiscount.equals("0")) {
						sellerDiscountLayout.setVisibility(View.GONE);
					} else {
						sellerDiscountLayout.setVisibility(View.VISIBLE);
						sellerDiscountView.setText("(-)\u20b9 " + sellerDiscount);
					}
					if (promoHatchValue.equals("0")) {
						promoLayout.setVisibility(View.GONE);
					} else {
						promoLayout.setVisibility(View.VISIBLE);
						promoValueView.setText("(-)\u20b9 " + promoHatchValue);
					}
					if (!aquaCash.equals("0")) {
						aquaCashLayout.setVisibility(View.VISIBLE);
						aquaCashView.setText("(-)\u20b9 " + aquaCash);
					} else {
						aquaCashLayout.setVisibility(View.GONE);
					}
					// This check is the one that decides couponLayout's final visibility, based on
					// the total coupon amount rather than on the coupon rows.
					if (!couponsAmount.equals("0")) {
						couponLayout.setVisibility(View.VISIBLE);
						couponAmountView.setText("(-)\u20b9 " + couponsAmount);
					} else {
						couponLayout.setVisibility(View.GONE);
					}
					// Only the label's text and visibility from this block survive.
					// vehicleNoView's text is written again by the next block and once more after
					// the driver check.
					if (transportMode.equals("0")) {
						if (!vehicleNo.equals("")) {
							driverLabelView.setVisibility(View.VISIBLE);
							driverLabelView.setText(getResources().getString(R.string.text_vehicle_details));
							vehicleNoView.setText(vehicleNo);
						} else {
							driverLabelView.setVisibility(View.GONE);
						}
					} else {
						if (!vehicleNo.equals("")) {
							driverLabelView.setVisibility(View.VISIBLE);
							driverLabelView.setText(getResources().getString(R.string.text_courier_details));
							vehicleNoView.setText(vehicleNo);
						} else {
							driverLabelView.setVisibility(View.GONE);
						}
					}
					if (transportMode.equals("0")) {
						if (!vehicleNo.equals("")) {
							vehicleNoView.setText(getString(R.string.text_no_colon) + vehicleNo);
							vehicleNoView.setVisibility(View.VISIBLE);
						} else {
							vehicleNoView.setVisibility(View.GONE);
						}
					} else {
						if (!vehicleNo.equals("")) {
							vehicleNoView.setText(getString(R.string.text_track_id) + " : " + vehicleNo);
							vehicleNoView.setVisibility(View.VISIBLE);
						} else {
							vehicleNoView.setVisibility(View.GONE);
						}
					}
					// The address shows only when both the address and the city are non-empty. The
					// city line appends billingState, for example "CityA, StateB".
					if (shippingAddress.equals("") || shippingCity.equals("")) {
						addressLayout.setVisibility(View.GONE);
					} else {
						addressLayout.setVisibility(View.VISIBLE);
						shippingNameView.setText(shippingName);
						shippingAddressView.setText(shippingAddress);
						shippingMobileView.setText(shippingMobile);
						shippingCityView.setText(shippingCity + ", " + billingState);
					}
					// A zip of "0" or empty hides the zip view.
					if (shippingZip.equals("0") || shippingZip.equals("")) {
						zipCodeView.setVisibility(View.GONE);
					} else {
						zipCodeView.setText(shippingZip);
						zipCodeView.setVisibility(View.VISIBLE);
					}
					// Statuses are checked with independent ifs, and each known status sets the
					// text, the colour and the cancel and actions visibility. A status outside "0"
					// to "7" leaves all of these as the previous load left them.
					if (status.equals("0") || status.equals("4") || status.equals("7")) {
						statusView.setText(R.string.order_paid);
						statusView.setTextColor(getResources().getColor(R.color.text_color_teal));
						// Only statuses "0", "4" and "7" expose the cancel button and the actions
						// row.
						cancelButton.setVisibility(View.VISIBLE);
						actionsLayout.setVisibility(View.VISIBLE);
					}
					if (status.equals("1")) {
						statusView.setText(R.string.order_cancelled);
						statusView.setTextColor(getResources().getColor(R.color.text_color_teal));
						actionsLayout.setVisibility(View.GONE);
						cancelButton.setVisibility(View.GONE);
					}
					if (status.equals("2")) {
						statusView.setText(R.string.order_delivered);
						statusView.setTextColor(getResources().getColor(R.color.text_color_teal));
						cancelButton.setVisibility(View.GONE);
						actionsLayout.setVisibility(View.GONE);
					}

					if (status.equals("3")) {
						statusView.setText(R.string.order_failed);
						statusView.setTextColor(Color.parseColor("#FF0000"));
						cancelButton.setVisibility(View.GONE);
						actionsLayout.setVisibility(View.GONE);
					}
					if (status.equals("5")) {
						statusView.setText(R.string.order_shipped);
						statusView.setTextColor(getResources().getColor(R.color.text_color_teal));
						// Status "5" shows the deliver button. None of the other status branches
						// set its visibility.
						deliverButton.setVisibility(View.VISIBLE);
						cancelButton.setVisibility(View.GONE);
						actionsLayout.setVisibility(View.GONE);
					}

					if (status.equals("6")) {
						statusView.setText(R.string.order_item_shortage);
						statusView.setTextColor(getResources().getColor(R.color.text_color_teal));
						cancelButton.setVisibility(View.GONE);
						actionsLayout.setVisibility(View.GONE);
					}
					// This runs after the "2" and "6" branches have hidden the actions row, and
					// reopens it for rating. rate_flag "1" offers giving a rating and "2" offers
					// viewing one. Any other flag leaves both buttons as they were.
					if ((status.equals("2") || status.equals("6")) && rateFlag.equals("1")) {
						actionsLayout.setVisibility(View.VISIBLE);
						giveRatingButton.setVisibility(View.VISIBLE);
						viewRatingButton.setVisibility(View.GONE);
					} else if ((status.equals("2") || status.equals("6")) 
							&& rateFlag.equals("2")) {
						actionsLayout.setVisibility(View.VISIBLE);
						giveRatingButton.setVisibility(View.GONE);
						viewRatingButton.setVisibility(View.VISIBLE);
					}
					// The driver block needs both a name and a mobile number. The single rows
					// inside it are still toggled one by one below.
					if (driverName.equals("") || driverMobile.equals("")) {
						driverLayout.setVisibility(View.GONE);
					} else {
						driverLayout.setVisibility(View.VISIBLE);
					}

					// This runs after the transport-mode branches above, so vehicleNoView ends
					// with the prefix for the transport mode whenever a vehicle number is present.
					if (!vehicleNo.equals("")) {
						vehicleNoView.setText(transportMode.equals("0") ? getString(R.string.text_no_colon) + vehicleNo
								: getString(R.string.text_track_id) + " : " + vehicleNo);
						vehicleNoView.setVisibility(View.VISIBLE);
					} else {
						vehicleNoView.setVisibility(View.GONE);
					}

					// The name prefix depends on the transport mode: the driver label for "0", the
					// courier label for any other value.
					if (transportMode.equals("0")) {
						if (!driverName.equals("")) {
							driverNameView.setText(getString(R.string.text_driver) + " : " + driverName);
							driverNameView.setVisibility(View.VISIBLE);
						} else {
							driverNameView.setVisibility(View.GONE);
						}
					} else {
						if (!driverName.equals("")) {
							driverNameView.setText(getString(R.string.text_courier_name) + " : " + driverName);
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
					// When the transport mode is not "0", the alternate number is written into the
					// view, but the view stays hidden in both branches.
					if (transportMode.equals("0")) {
						if (!alternateDriverNumber.equals("")) {
							alternateDriverView.setText(alternateDriverNumber);
							alternateDriverView.setVisibility(View.VISIBLE);
						} else {
							alternateDriverView.setVisibility(View.GONE);
						}
					} else {
						if (!alternateDriverNumber.equals("")) {
							alternateDriverView.setText(alternateDriverNumber);
							alternateDriverView.setVisibility(View.GONE);
						} else {
							alternateDriverView.setVisibility(View.GONE);
						}
					}
				} else {

					Toast.makeText(getApplicationContext(), R.string.error_msg_invalid_json, Toast.LENGTH_SHORT)
							.show();
				}
			} catch (NullPointerException ne) {
				ne.printStackTrace();
			} catch (Exception e) {
				AnalyticsApplication.getInstance().trackException(e);
				Log.e("Issue", "onPostExecute:@seedbooking details" + e.toString());

			}
			// The adapters are recreated on each load and wrap the same list objects, so a reload
			// that clears and refills the lists shows the new rows. The height helper then sizes
			// each ListView to all its rows, because they sit inside a NestedScrollView.
			BookedItemsAdapter bookedItemsAdapter = new BookedItemsAdapter(SeedBookingDetails.this,
					itemsList);
			itemsListView.setAdapter(bookedItemsAdapter);
			setListViewHeightBasedOnChildren(itemsListView);

			PaymentDetailsAdapter paymentDetailsAdapter = new PaymentDetailsAdapter(SeedBookingDetails.this,
					paymentDetailsList);
			paymentDetailsListView.setAdapter(paymentDetailsAdapter);
			setListViewHeightBasedOnChildren(paymentDetailsListView);

			// Listeners are reattached on each load. They read the fields at click time, so they
			// act on the booking loaded last.
			payRemainingButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Preventing multiple clicks, using threshold of 3 seconds
					if (SystemClock.elapsedRealtime() - lastClickTime < 3000){
						return;
					}
					lastClickTime = SystemClock.elapsedRealtime();

					// Records an analytics event before the payment request starts.
					tracker.send(new HitBuilders.EventBuilder().setCategory("Product Booking Details --> CCAvenue")
							.setAction("Pay Remaining Amount (Online)").build());

					otherAmountLayout.setVisibility(View.INVISIBLE);
					// Pays amountPayHatchery with type "1" and flag "0". A custom amount equal to
					// the maximum uses the same type "1".
					new RemainingAmountPaymentTask().execute(amountPayHatchery, "1", "0");
				}
			});

			PaymentLogAdapter paymentLogAdapter = new PaymentLogAdapter(SeedBookingDetails.this,
					paymentLogList);
			paymentLogListView.setAdapter(paymentLogAdapter);
			setListViewHeightBasedOnChildren(paymentLogListView);

			otherAmountButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Reveals the entry row that was reserved as INVISIBLE and puts focus in the
					// amount box.
					otherAmountLayout.setVisibility(View.VISIBLE);
					otherAmountEditText.requestFocus();
				}
			});

			giveRatingButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tracker.send(new HitBuilders.EventBuilder().setCategory("Product Booking Details Page")
							.setAction(" Give Rating button")
							.build());
					// Passes the booking id, reference, deal, vehicle, owner and date to the
					// rating screen as extras.
					Intent i = new Intent(SeedBookingDetails.this,
							SeedRatingActivity.class);
					i.putExtra("bid", bookingId);
					i.putExtra("book_id", bookingRef);
					i.putExtra("did", dealId);
					i.putExtra("vid", vehicleId);
					i.putExtra("owner", ownerName);
					i.putExtra("date", bookDate);
					startActivity(i);
				}
			});

			viewRatingButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tracker
                            .send(new HitBuilders.EventBuilder()
                                    .setCategory("Product booking details Screen")
                                    .setAction(" View Rating button")
                                    .build());

					Intent i = new Intent(SeedBookingDetails.this,
							ShowSeedRatingActivity.class);
					// The view-rating screen needs only the booking id.
					i.putExtra("bid", bookingId);
					startActivity(i);
				}
			});


			payOtherButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Preventing multiple clicks, using threshold of 3 seconds
					if (SystemClock.elapsedRealtime() - lastClickTime < 3000){
						return;
					}
					lastClickTime = SystemClock.elapsedRealtime();

					// Empty input only shows a toast. Text that is not a number makes parseDouble
					// throw here, and an unparseable min_val or max_val throws the same way.
					if (otherAmountEditText.getText().toString().equals("")) {
						Toast.makeText(getApplicationContext(), getString(R.string.enter_amount),
								Toast.LENGTH_SHORT).show();
					} else {
						double enteredAmount = Double.parseDouble(otherAmountEditText.getText().toString());
						double minAmountValue = Double.parseDouble(minAmount);
						double maxAmountValue = Double.parseDouble(maxAmount);

						// With min 500 and max 2000, an entry of 499 toasts the minimum, 2001
						// toasts the maximum, and 1500 pays as type "2". Exactly 2000 asks for
						// confirmation and then pays as type "1".
						if (enteredAmount < minAmountValue) {
							Toast.makeText(getApplicationContext(), getString(R.string.text_enter_a_min_of) +
									minAmountValue, Toast.LENGTH_SHORT).show();
						} else if (enteredAmount > maxAmountValue) {
							Toast.makeText(getApplicationContext(), getString(R.string.text_enter_a_max_of) +
									maxAmountValue, Toast.LENGTH_SHORT).show();
						} else if (enteredAmount >= minAmountValue && enteredAmount < maxAmountValue) {
							new RemainingAmountPaymentTask().execute(otherAmountEditText.getText().toString(),
									"2", "0");
						} else if (enteredAmount == maxAmountValue) {
							final SweetAlertDialog cdd = new SweetAlertDialog(SeedBookingDetails.this, 3);
							cdd.setTitleText("Are you sure?")
									.setContentText("You are paying full amount !")
									.setConfirmText("Yes, I will pay")
									.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
										@Override
										public void onClick(SweetAlertDialog dialog) {
											// The dialog is dismissed before the payment request
											// starts, and the amount is read from the text box
											// again at this point.
											dialog.dismiss();
											new RemainingAmountPaymentTask().execute(otherAmountEditText.getText().toString(),
													"1", "0");
										}
									})
									.show();
						}
					}
				}
			});
		}
	}

	/**
	 * Posts a cancellation for the loaded bookingId with the reason chosen in the cancel dialog.
	 * On "success" it shows a toast and reloads the details; on "error" it shows the server's
	 * message.
	 */
	class CancelBookingTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);

			// Typed text takes priority over the radio choice. With nothing typed, the selected
			// radio id is sent as text, and that id is 0 if no button was ever checked.
			if (!(cancelReasonEditText.getText().toString().trim().equals(null)) &&
                    !(cancelReasonEditText.getText().toString().trim().equals(""))) {
				cancelReasonText = cancelReasonEditText.getText().toString();
			} else {
				cancelReasonText = String.valueOf(selectedReasonId);
			}
		}

		@Override
		protected String doInBackground(String... params) {

			String url = baseUrl + "booking_cancel";
			ApiClient httpClient = new ApiClient(
					getApplicationContext());
			// params[0] is the order id string handed on by showCancelBookingDialog.
			return httpClient.cancelBooking(url, sessionUserId,
					token, bookingId, params[0], cancelReasonText);
		}

		@Override
		protected void onPostExecute(final String response) {
			super.onPostExecute(response);
			progressBar.setVisibility(View.GONE);
			try {

				if (response != null && !response.isEmpty()) {
					JSONObject jsonobj = new JSONObject(response);
					String statusJson = jsonobj.getString("status");
					// A status other than success or error is ignored without any feedback to the
					// user.
					if (statusJson.equalsIgnoreCase("success")) {

						Toast.makeText(getApplicationContext(), R.string.order_cancelled, Toast.LENGTH_LONG)
								.show();
						new BookingDetailsTask().execute(productId);
					} else if (statusJson.equalsIgnoreCase("error")) {
						String message = jsonobj.getString("message");
						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
					}

				} else {

					Toast.makeText(getApplicationContext(), R.string.error_msg_invalid_json, Toast.LENGTH_SHORT)
							.show();
				}
			} catch (Exception e) {
				// Parse failures are only reported to analytics, and the progress bar has already
				// been hidden.
				AnalyticsApplication.getInstance().trackException(e);
			}

		}
	}

	/**
	 * Confirms the booking with the option given in params[0] and an empty reason, then reloads
	 * the details whatever the reply was.
	 */
	private class ConfirmOrderTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {

			String url = baseUrl + "confirmOrder";
			ApiClient httpClient = new ApiClient(getApplicationContext());
			return httpClient.submitBookingOption(url, sessionUserId, token, bookingId, "0", params[0], "");
		}

		@Override
		protected void onPostExecute(final String response) {
			super.onPostExecute(response);
			progressBar.setVisibility(View.GONE);
			// The reply is never inspected. The reload is the only way the outcome reaches the
			// screen.
			new BookingDetailsTask().execute(productId);
		}
	}

	/**
	 * Marks the booking delivered through deliver_booking. No progress bar shows, and only a
	 * success status triggers a reload; any other status is silent.
	 */
	class DeliverBookingTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			String url = baseUrl + "deliver_booking";
			ApiClient httpClient = new ApiClient(getApplicationContext());
			// Sends type "0" and the product id. bookingId is not part of this request.
			return httpClient.fetchBookingByType(url, sessionUserId, token, "0", params[0]);
		}

		@Override
		protected void onPostExecute(final String response) {
			super.onPostExecute(response);
			if (response != null && !response.isEmpty()) {
				try {
					JSONObject jsonobj = new JSONObject(response);
					String status = jsonobj.getString("status");
					if (status.equalsIgnoreCase("success")) {
						new BookingDetailsTask().execute(productId);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else {
				Toast.makeText(getApplicationContext(), R.string.error_msg_invalid_json, Toast.LENGTH_SHORT).show();
			}

		}
	}

	/**
	 * Registers a pending payment through rem_amt_temp_process, then hands off to the gateway
	 * screen the reply selects. The parameters are the amount, the payment type and a flag, sent
	 * together with bookingRef.
	 */
	private class RemainingAmountPaymentTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			String url = baseUrl + "rem_amt_temp_process";
			ApiClient httpClient = new ApiClient(SeedBookingDetails.this);
			// This request sends bookingRef, read from the "booking_id" key, while most other
			// tasks send bookingId, read from the "id" key.
			return httpClient.recordPayment(url, sessionUserId,
					token, bookingRef, params[0], params[1], params[2]);
		}

		@Override
		protected void onPostExecute(final String response) {
			super.onPostExecute(response);
			try {
				if (response != null && !response.isEmpty()) {
					JSONObject jsonobj = new JSONObject(response);
					String status = jsonobj.getString("status");

					// A reply with any status other than success is dropped silently.
					if (status.equalsIgnoreCase("success")) {

						String gatewayMode = jsonobj.getString("gateway_mode");
						String merchantParam1 = jsonobj.getString("pre_payment_id");
						String orderId = jsonobj.getString("order_id");
						String bookType = jsonobj.getString("book_type");

						// gateway_mode "1" opens ShippingRemainingPaymentGateway with a slide
						// animation, and "2" opens RazorPayGateway with no animation. Any other
						// mode only shows a toast. Both screens receive paid_amt from the reply,
						// not the amount that was sent.
						if (!gatewayMode.isEmpty() && gatewayMode.equals("1")) {
							Intent intent = new Intent(SeedBookingDetails.this, ShippingRemainingPaymentGateway.class);
							intent.putExtra("prebookamount", jsonobj.getString("paid_amt"));
							intent.putExtra("order_id", orderId);
							intent.putExtra("merchant_param1", merchantParam1);
							intent.putExtra("merchant_param2", bookType);
							// merchant_param3 marks this flow as "rem_amt". ShipmentPaymentTask
							// puts "shipping_amt" in the same extra.
							intent.putExtra("merchant_param3", "rem_amt");
							intent.putExtra("billing_name", billingName);
							intent.putExtra("billing_address", billingAddress);
							intent.putExtra("billing_city", billingCity);
							intent.putExtra("billing_state", billingState);
							intent.putExtra("billing_pincode", billingPincode);
							intent.putExtra("billing_tel", billingTel);
							intent.putExtra("billing_email", billingEmail);
							startActivity(intent);
							overridePendingTransition(R.anim.translate_to_center, R.anim.translate_to_left);
						} else if (!gatewayMode.isEmpty() && gatewayMode.equals("2")) {
							Intent intent = new Intent(SeedBookingDetails.this, RazorPayGateway.class);
							intent.putExtra("prebookamount", jsonobj.getString("paid_amt"));
							intent.putExtra("order_id", orderId);
							intent.putExtra("merchant_param1", merchantParam1);
							intent.putExtra("merchant_param2", bookType);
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
							Toast.makeText(SeedBookingDetails.this, getResources()
                                            .getString(R.string.error_msg_invalid_json),
									Toast.LENGTH_SHORT).show();
						}
					}
				} else {
					Toast.makeText(getApplicationContext(), R.string.error_msg_invalid_json, Toast.LENGTH_SHORT)
							.show();
				}
			} catch (Exception e) {
				// Parse failures are only printed, so the user gets no feedback.
				e.printStackTrace();
			}

		}
	}

	/**
	 * Follows the same handoff as RemainingAmountPaymentTask, but registers the shipment charge
	 * through ship_payment_temp_process using bookingId, and tags the gateway extras
	 * "shipping_amt".
	 */
	private class ShipmentPaymentTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			String url = baseUrl + "ship_payment_temp_process";
			ApiClient httpClient = new ApiClient(SeedBookingDetails.this);
			return httpClient.fetchBidOfType(url, sessionUserId,
					token, bookingId, params[0]);
		}

		@Override
		protected void onPostExecute(final String response) {
			super.onPostExecute(response);
			try {
				if (response != null && !response.isEmpty()) {
					JSONObject jsonobj = new JSONObject(response);
					String status = jsonobj.getString("status");
					if (status.equalsIgnoreCase("success")) {

						String gatewayMode = jsonobj.getString("gateway_mode");
						String merchantParam1 = jsonobj.getString("pre_payment_id");
						String orderId = jsonobj.getString("order_id");
						String bookType = jsonobj.getString("book_type");

						if (!gatewayMode.isEmpty() && gatewayMode.equals("1")) {
							Intent intent = new Intent(SeedBookingDetails.this, ShippingRemainingPaymentGateway.class);
							intent.putExtra("prebookamount", jsonobj.getString("paid_amt"));
							intent.putExtra("order_id", orderId);
							intent.putExtra("merchant_param1", merchantParam1);
							intent.putExtra("merchant_param2", bookType);
							intent.putExtra("merchant_param3", "shipping_amt");
							intent.putExtra("billing_name", billingName);
							intent.putExtra("billing_address", billingAddress);
							intent.putExtra("billing_city", billingCity);
							intent.putExtra("billing_state", billingState);
							intent.putExtra("billing_pincode", billingPincode);
							intent.putExtra("billing_tel", billingTel);
							intent.putExtra("billing_email", billingEmail);
							startActivity(intent);
							overridePendingTransition(R.anim.translate_to_center, R.anim.translate_to_left);
						} else if (!gatewayMode.isEmpty() && gatewayMode.equals("2")) {
							Intent intent = new Intent(SeedBookingDetails.this, RazorPayGateway.class);
							intent.putExtra("prebookamount", jsonobj.getString("paid_amt"));
							intent.putExtra("order_id", orderId);
							intent.putExtra("merchant_param1", merchantParam1);
							intent.putExtra("merchant_param2", bookType);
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
							Toast.makeText(SeedBookingDetails.this, getResources()
                                            .getString(R.string.error_msg_invalid_json),
									Toast.LENGTH_SHORT).show();
						}
					}
				} else {
					Toast.makeText(getApplicationContext(), R.string.error_msg_invalid_json, Toast.LENGTH_SHORT)
							.show();
				}
			} catch (Exception e) {
				// Failures are only logged.
				Log.e("Issue", "onPostExecute: " + e.toString());
			}

		}
	}

	/**
	 * Sends the option from params[0] to confirmOrder, like ConfirmOrderTask, but with the reason
	 * picked in the reject dialog, then reloads whatever the reply was.
	 */
	private class ConfirmOrderWithAmountTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);

			// Uses the same reason rule as CancelBookingTask: the typed text, or else the selected
			// radio id.
			if (!(cancelReasonEditText.getText().toString().trim().equals(null)) &&
                    !(cancelReasonEditText.getText().toString().trim().equals(""))) {
				cancelReasonText = cancelReasonEditText.getText().toString();
			} else {
				cancelReasonText = String.valueOf(selectedReasonId);
			}
		}

		@Override
		protected String doInBackground(String... params) {

			String url = baseUrl + "confirmOrder";
			ApiClient httpClient = new ApiClient(getApplicationContext());
			return httpClient.submitBookingOption(url, sessionUserId, token, bookingId, "0", params[0],
                    cancelReasonText);
		}

		@Override
		protected void onPostExecute(final String response) {
			super.onPostExecute(response);
			progressBar.setVisibility(View.GONE);
			new BookingDetailsTask().execute(productId);
		}
	}

	/**
	 * Inflates a fresh cancel dialog and points dialogView and cancelReasonEditText at it; the
	 * reason buttons are added later by CancelReasonsTask. Done with no reason checked builds a
	 * new dialog and fetches the reasons again, so cancellation starts only after a choice.
	 */
	public void showCancelBookingDialog(String orderId) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		dialogView = inflater.inflate(R.layout.cancel_dialog, null);
		cancelReasonEditText = (EditText) dialogView.findViewById(R.id.cancel_reason_et);
		dialogBuilder.setView(dialogView);

		final String orderId1 = orderId;

		TextView titleText = (TextView) dialogView.findViewById(R.id.cancel_reason_title);
		TextView hintText = (TextView) dialogView.findViewById(R.id.cancel_reason_hint);
		titleText.setTypeface(appFont);
		hintText.setTypeface(appFont);
		cancelReasonEditText.setTypeface(appFont);

		dialogBuilder.setPositiveButton(getString(R.string.button_done),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Builder buttons close the dialog on any press, so opening a replacement
						// dialog is how a missing choice is handled.
						if (reasonRadioGroup.getCheckedRadioButtonId() == -1) {
							showCancelBookingDialog("0");
							new CancelReasonsTask().execute();
						} else {
							new CancelBookingTask().execute(orderId1);
						}
					}
				});

		dialogBuilder.setNegativeButton(getString(R.string.exit_no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});

		AlertDialog alertDialog = dialogBuilder.create();
		// The dialog is not cancelable, so only Done or the negative button closes it.
		alertDialog.setCancelable(false);
		alertDialog.show();
		// Button colours and fonts are set after show, because getButton returns the buttons only
		// once the dialog has been shown.
		alertDialog.getButton(
				DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.positive_btn_color));
		alertDialog.getButton(
				DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.positive_btn_color));
		alertDialog.getButton(
				DialogInterface.BUTTON_NEGATIVE).setTypeface(appFont);
		alertDialog.getButton(
				DialogInterface.BUTTON_POSITIVE).setTypeface(appFont);

		alertDialog.getWindow().getAttributes().windowAnimations = R.style.my_dialogAnimation;
	}

	/**
	 * Uses the same layout and rules as the cancel dialog. Done with a reason sends option "2"
	 * through ConfirmOrderWithAmountTask, and Done without one reopens the dialog and runs
	 * RejectReasonsTask again.
	 */
	public void showRejectBookingDialog() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		dialogView = inflater.inflate(R.layout.cancel_dialog, null);
		cancelReasonEditText = (EditText) dialogView.findViewById(R.id.cancel_reason_et);
		dialogBuilder.setView(dialogView);

		TextView titleText = (TextView) dialogView.findViewById(R.id.cancel_reason_title);
		TextView hintText = (TextView) dialogView.findViewById(R.id.cancel_reason_hint);
		titleText.setTypeface(appFont);
		hintText.setTypeface(appFont);
		cancelReasonEditText.setTypeface(appFont);

		dialogBuilder.setPositiveButton(getString(R.string.button_done),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (reasonRadioGroup.getCheckedRadioButtonId() == -1) {
							showRejectBookingDialog();
							new RejectReasonsTask().execute();
						} else {
							new ConfirmOrderWithAmountTask().execute("2");
						}
					}
				});

		dialogBuilder.setNegativeButton(getString(R.string.exit_no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});

		AlertDialog alertDialog = dialogBuilder.create();
		alertDialog.setCancelable(false);
		alertDialog.show();
		alertDialog.getButton(
				DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.positive_btn_color));
		alertDialog.getButton(
				DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.positive_btn_color));
		alertDialog.getButton(
				DialogInterface.BUTTON_NEGATIVE).setTypeface(appFont);
		alertDialog.getButton(
				DialogInterface.BUTTON_POSITIVE).setTypeface(appFont);

		alertDialog.getWindow().getAttributes().windowAnimations = R.style.my_dialogAnimation;
	}

	@Override
	protected void onPause() {
		super.onPause();
		isPaused = 1;
	}

	@Override
	protected void onResume() {
		super.onResume();
		isPaused = 0;
	}

	/**
	 * Sizes a ListView to show every row at once, which it needs because it sits in a scroll view.
	 * Each row is measured at the list's current width, the heights are summed, and one divider is
	 * added between each pair of rows. For example, 3 rows of 60px with 2px dividers give 180 +
	 * 2×2 = 184px. A list without an adapter is left alone, and an empty list gets a height of 0.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		Adapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}

		// The list's current width is passed with UNSPECIFIED mode, and getWidth returns 0 before
		// the first layout pass.
		int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
                View.MeasureSpec.UNSPECIFIED);
		int totalHeight = 0;
		View view = null;

		for (int i = 0; i < listAdapter.getCount(); i++) {
			// The previous row view goes back in as convertView. The adapters in this class ignore
			// it and inflate a new row each time.
			view = listAdapter.getView(i, view, listView);
			if (i == 0) {
				view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
			}

			view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
			totalHeight += view.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Math.max keeps an empty list from subtracting one divider's height.
		params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
		listView.setLayoutParams(params);
	}

	/**
	 * Yes confirms with option "1". The negative button opens the reject dialog and fetches its
	 * reasons. The dialog keeps default cancel behaviour, so back closes it without either action.
	 */
	private void showConfirmDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.confirm_title));
		builder.setMessage(message);
		builder.setPositiveButton(getString(R.string.text_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				new ConfirmOrderTask().execute("1");
			}
		});

		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				showRejectBookingDialog();
				new RejectReasonsTask().execute();
			}
		});

		final AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Each row is a fresh inflate of cart_price_details_list_item showing the title and the
	 * rupee-prefixed value. getItem returns null and each id is 0, so callers must read rows from
	 * the list itself.
	 */
	public class PaymentDetailsAdapter extends BaseAdapter {

		// Declare Variables
		Context context;
		ArrayList items;
		LayoutInflater inflater;
		HashMap currentItem = new HashMap();

		public PaymentDetailsAdapter(Context context, ArrayList arraylist) {
			this.context = context;
			items = arraylist;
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			View itemView = null;

			// Declare Variables
			TextView itemTitle, itemAmount;


			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			itemView = inflater.inflate(R.layout.cart_price_details_list_item, parent, false);
			currentItem = (HashMap) items.get(position);

			itemTitle = (TextView) itemView.findViewById(R.id.item_title);
			itemAmount = (TextView) itemView.findViewById(R.id.item_amount);

			itemTitle.setTypeface(appFont);
			itemAmount.setTypeface(appFont);

			itemTitle.setText((String) ((HashMap) items.get(position)).get("title"));
			itemAmount.setText("\u20b9 " + (String) ((HashMap) items.get(position)).get("value"));

			return itemView;
		}
	}

	/**
	 * Reuses the price-details row layout with its amount view hidden, so each log message fills
	 * the title slot alone.
	 */
	public class PaymentLogAdapter extends BaseAdapter {

		// Declare Variables
		Context context;
		ArrayList items;
		LayoutInflater inflater;
		HashMap currentItem = new HashMap();

		public PaymentLogAdapter(Context context, ArrayList arraylist) {
			this.context = context;
			items = arraylist;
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			View itemView = null;

			// Declare Variables
			TextView log;


			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			itemView = inflater.inflate(R.layout.cart_price_details_list_item, parent, false);
			currentItem = (HashMap) items.get(position);

			log = (TextView) itemView.findViewById(R.id.item_title);
			((TextView) itemView.findViewById(R.id.item_amount)).setVisibility(View.GONE);

			log.setTypeface(appFont);

			log.setText((String) ((HashMap) items.get(position)).get("message"));

			return itemView;
		}
	}

	/**
	 * Builds one item row from the HashMap keys written by BookingDetailsTask. The quantity and
	 * MRP are prefixed with label resources.
	 */
	public class BookedItemsAdapter extends BaseAdapter {

		// Declare Variables
		Context context;
		ArrayList items;
		LayoutInflater inflater;
		HashMap currentItem = new HashMap();

		public BookedItemsAdapter(Context context, ArrayList arraylist) {
			this.context = context;
			items = arraylist;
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			View itemView = null;

			// Declare Variables
			ImageView itemImage;
			TextView itemTitle, itemQuantity, itemBrand, itemMrp, itemTotalAmount;


			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			itemView = inflater.inflate(R.layout.booking_details_items_list_item, parent, false);
			currentItem = (HashMap) items.get(position);

			itemImage = (ImageView) itemView.findViewById(R.id.image);
			itemTitle = (TextView) itemView.findViewById(R.id.item_name);
			itemQuantity = (TextView) itemView.findViewById(R.id.item_quantity);
			itemBrand = (TextView) itemView.findViewById(R.id.item_brand);
			itemMrp = (TextView) itemView.findViewById(R.id.item_mrp);
			itemTotalAmount = (TextView) itemView.findViewById(R.id.item_total);

			itemTitle.setTypeface(appFont);
			itemQuantity.setTypeface(appFont);
			itemMrp.setTypeface(appFont);
			itemBrand.setTypeface(appFont);
			itemTotalAmount.setTypeface(appFont);

			itemTitle.setText((String) ((HashMap) items.get(position)).get("item_title"));
			itemBrand.setText((String) ((HashMap) items.get(position)).get("item_brand"));
			itemQuantity.setText(getResources().getString(R.string.quantity) + " " +
                    (String) ((HashMap) items.get(position)).get("item_quantity"));
			// The total uses the rupee sign with no space, while the MRP puts a space on each side
			// of it.
			itemTotalAmount.setText("\u20B9" + (String) ((HashMap) items.get(position)).get("item_total_amount"));
			itemMrp.setText(getResources().getString(R.string.price) + " \u20b9 " +
                    (String) ((HashMap) items.get(position)).get("item_mrp"));

			// An empty image path loads nothing, so the row keeps whatever image the layout sets.
			// Otherwise Picasso loads itemImageBaseUrl plus the path.
			if (!(((String) ((HashMap) items.get(position)).get("item_image")).equals(""))) {
				  /* Getting the item image from url */
				Picasso.get().load(
						itemImageBaseUrl + (String) ((HashMap) items.get(position)).get("item_image"))
						.into(itemImage);
			}
			return itemView;
		}
	}

	/**
	 * Fetches the cancel reasons and adds one radio button per reason to the group in the current
	 * dialogView. Each button's view id is the reason id, and that id is what selectedReasonId and
	 * a reason-only cancel request carry.
	 */
	class CancelReasonsTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected String doInBackground(Void... params) {

			String url = baseUrl + "cancel_reasons";
			ApiClient httpClient = new ApiClient(getApplicationContext());
			return httpClient.fetchUserList(url, sessionUserId, token);
		}

		@Override
		protected void onPostExecute(final String response) {
			super.onPostExecute(response);
			try {
				if (response != null && !response.isEmpty()) {
					JSONObject jsonobj = new JSONObject(response);

					JSONArray reasonsArray = jsonobj.getJSONArray("reasons");
					// In each caller shown, showCancelBookingDialog runs before this task starts,
					// so dialogView already holds the new cancel dialog.
					reasonRadioGroup = (RadioGroup)dialogView.findViewById(R.id.reason_radio_group);

					for (int i = 0; i < reasonsArray.length(); i++) {
						JSONObject reasonsArrayObj = reasonsArray.getJSONObject(i);
						reasonId = reasonsArrayObj.optString("id");
						reasonText = reasonsArrayObj.optString("reason");

						cancelReasonTexts.add(reasonText);
						cancelReasonIds.add(reasonId);

						reasonRadioButton = (RadioButton) getLayoutInflater().inflate(R.layout.
                                reason_radio_button, null);

						reasonRadioButton.setText(reasonText);
						reasonRadioButton.setTypeface(appFont);
						// parseInt means a reason id that is not a number throws and stops the
						// loop. The buttons added so far remain, and the outer generic catch
						// prints the error.
						reasonRadioButton.setId(Integer.parseInt(reasonId));
						// Each button is 75 raw pixels high, because RadioGroup.LayoutParams takes
						// pixels, not dp.
						RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
								RadioGroup.LayoutParams.MATCH_PARENT, 75);

						reasonRadioGroup.addView(reasonRadioButton, params);

					}

					// On each change, selectedReasonId takes the checked id, and the text box
					// shows only when the checked button's label is exactly "Other".
					reasonRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
							selectedReasonId = reasonRadioGroup.getCheckedRadioButtonId();
							for(int i = 0; i < reasonRadioGroup.getChildCount(); i++){
								RadioButton btn = (RadioButton) reasonRadioGroup.getChildAt(i);
								if(btn.getId() == checkedId){
									if (String.valueOf(btn.getText()).equals("Other")) {
										cancelReasonEditText.setVisibility(View.VISIBLE);
									} else {
										cancelReasonEditText.setVisibility(View.GONE);
									}

									return;
								}
							}
						}
					});
				} else {
					// An empty reply opens JsonResponseAlertActivity instead of showing a toast.
					Intent i = new Intent(SeedBookingDetails.this, JsonResponseAlertActivity.class);
					startActivity(i);
				}
			} catch (JSONException je) {
				AnalyticsApplication.getInstance().trackException(je);
				je.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Asks getFlashAd for an ad for this screen and shows the first one returned. The request
	 * sends adType "1". When an ad is parsed, local variables with the same names shadow the
	 * resource-initialised fields.
	 */
	private class FlashAdTask extends AsyncTask<String, String, String> {
		String flashAdTitle = getResources().getString(R.string.flash_msg),
				flashAdMessage = getResources().getString(R.string.flash_msg_desc), adType = "1";


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			String url = baseUrl + "getFlashAd";
			ApiClient httpClient = new ApiClient(getApplicationContext());
			// params[0] is the simple class name, so the screen key sent is
			// "com.tortenia.user.SeedBookingDetails".
			return httpClient.logActivity(url, sessionUserId, token,
					adType, "com.tortenia.user." + params[0]);
		}

		@Override
		protected void onPostExecute(final String response) {
			super.onPostExecute(response);

			try {
				if (response != null && !response.isEmpty()) {
					JSONObject jsonobj = new JSONObject(response);


					JSONArray flashAdArray = jsonobj.getJSONArray("imgs");

					// An empty "imgs" array shows nothing. Only the first entry is ever used.
					if (flashAdArray.length() != 0) {

						JSONObject flashAdImages = flashAdArray.getJSONObject(0);
						String adImg = flashAdImages.getString("img");
						String adSno = flashAdImages.getString("sno");
						String flashAdId = flashAdImages.getString("id");
						String adId = flashAdImages.getString("ad_id");
						String adDisVal = flashAdImages.getString("dis_val");
						String adDisOpr = flashAdImages.getString("dis_opr");
						String adDisType = flashAdImages.getString("dis_type");
						String adType = flashAdImages.getString("type");
						String adTid = flashAdImages.getString("tid");
						String adDealType = flashAdImages.getString("dtype");
						String flashAdTitle = flashAdImages.getString("title");
						String ownerId = flashAdImages.getString("ownerid");
						String dealId = flashAdImages.getString("deal_id");
						String dealIds = flashAdImages.getString("deal_ids");
						String appUpdateFlag = flashAdImages.getString("app_updateflag");
						String productId = flashAdImages.getString("pid");
						// delay_time must parse as a long. A failure lands in the generic catch,
						// and then no ad is shown.
						long adDelayTime =
                                Long.parseLong(flashAdImages.getString("delay_time"));
						String adDealOfferType = flashAdImages.getString("deal_offer_type");

						String adLink = flashAdImages.getString("link");
						String flashAdCount = jsonobj.getString("count");
						String flashAdShow = jsonobj.getString("show");


						  /*Once flag is retrived; now need to parse the variables
						  and then display the dialog*/
						showFlashAdDialog(R.style.my_dialogAnimation, adImg,
                                adId, adLink, adType, flashAdId, flashAdTitle, ownerId, dealId,
								productId, adDealOfferType, adTid, adDisVal, adDisOpr,
                                adDisType, adDealType, dealIds, appUpdateFlag);
					}
				} else {
					Toast.makeText(getApplicationContext(), R.string.error_msg_invalid_json, Toast.LENGTH_SHORT)
							.show();
				}
			} catch (JSONException je) {
				je.printStackTrace();
			} catch (Exception e) {
				Log.e("Json Response Error", e.toString());
				AnalyticsApplication.getInstance().trackException(e);
			}
		}
	}

	/**
	 * Builds a borderless flash ad dialog with a transparent background, whose image loads from
	 * site_url plus the ad path. Tapping the image hands all the ad fields to FlashAdHandler. The
	 * close icon dismisses the dialog and reports the closure through CloseFlashAdTask with adId.
	 */
	private void showFlashAdDialog(int animationResource, String ad_url, final String adId,
                                   final String link, final String adType, final String flashAdId,
                                   final String title, final String ownerId, final String dealId,
                                   final String productId, final String adDealOfferType,
                                   final String transId, final String discount_value,
                                   final String discount_operator, final String discount_type,
                                   final String deal_type, final String dealIds,
								   final String appUpdateFlag) {
		final Dialog dialog = new Dialog(SeedBookingDetails.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_flash_ad_view);
		dialog.getWindow().getAttributes().windowAnimations = animationResource;
		final ImageView image = (ImageView) dialog.findViewById(R.id.image);
		ImageView cancel = (ImageView) dialog.findViewById(R.id.flash_ad_cancel);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		// An empty ad path skips the load, leaving the layout's image view as it is.
		if (!ad_url.equals("")) {
			  /* Getting the image from url: Start */
			Picasso.get().load(getResources().getString(R.string.site_url) +
                    ad_url).into(image);
			  /* Getting the image from url: End */
		}

		// An app-update ad cannot be closed with back or by touching outside, and its close icon
		// is disabled.
		if (appUpdateFlag.equalsIgnoreCase("1")) {
			dialog.setCancelable(false);
			cancel.setEnabled(false);
		}

		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FlashAdHandler flashAdHandler = new FlashAdHandler();
				int isFlashAdClicked = flashAdHandler.handleFlashAd(SeedBookingDetails.this, adId,
						link, adType, flashAdId, title, ownerId, dealId, productId,
                        adDealOfferType, transId, discount_value, discount_operator,
						discount_type, deal_type, dealIds);

				// handleFlashAd returning 1 closes the dialog, except for an app-update ad, which
				// stays open.
				if (isFlashAdClicked == 1) {
					if (!appUpdateFlag.equalsIgnoreCase("1")) {
						dialog.cancel();
					}
				}
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				new CloseFlashAdTask().execute(adId);
			}
		});

		if (!isFinishing()) {
			// The flash ad is shown only if the activity is not finishing and is not paused, or if
			// it is an app-update ad. onPause sets isPaused to 1 and onResume back to 0.
			if (isPaused == 0 || appUpdateFlag.equalsIgnoreCase("1")) {
				dialog.show();
			} else {
				if (!appUpdateFlag.equalsIgnoreCase("1")) {
					dialog.dismiss();
				}
			}
		} else {
			if (!appUpdateFlag.equalsIgnoreCase("1")) {
				dialog.dismiss();
			}
		}
		// The width is widened to MATCH_PARENT after show, on every path, including when the
		// dialog was not shown.
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Reports that the ad with the given id was closed. The reply is ignored.
	 */
	class CloseFlashAdTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			String url = baseUrl + "close_FAd";
			ApiClient httpClient = new ApiClient(getApplicationContext());
			return httpClient.fetchAd(url, sessionUserId, token, params[0], "1");
		}

		@Override
		protected void onPostExecute(final String response) {
			super.onPostExecute(response);
		}
	}

	/**
	 * Mirrors CancelReasonsTask but loads getRejectReasons, and shows the progress bar while
	 * loading. Its radio buttons feed ConfirmOrderWithAmountTask through selectedReasonId.
	 */
	private class RejectReasonsTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {

			String url = baseUrl + "getRejectReasons";
			ApiClient httpClient = new ApiClient(getApplicationContext());
			return httpClient.fetchUserRecords(url, sessionUserId, token);
		}

		@Override
		protected void onPostExecute(final String response) {
			super.onPostExecute(response);
			progressBar.setVisibility(View.GONE);
			try {
				if (response != null && !response.isEmpty()) {
					JSONObject jsonobj = new JSONObject(response);

					JSONArray reasonsArray = jsonobj.getJSONArray("reasons");
					// The radio group is looked up in whichever dialog dialogView points to when
					// the reply arrives.
					reasonRadioGroup = (RadioGroup)dialogView.findViewById(R.id.reason_radio_group);

					for (int i = 0; i < reasonsArray.length(); i++) {
						JSONObject reasonsArrayObj = reasonsArray.getJSONObject(i);
						reasonId = reasonsArrayObj.optString("id");
						reasonText = reasonsArrayObj.optString("reason");

						cancelReasonTexts.add(reasonText);
						cancelReasonIds.add(reasonId);

						reasonRadioButton = (RadioButton) getLayoutInflater().inflate(R.layout.
                                reason_radio_button, null);

						reasonRadioButton.setText(reasonText);
						reasonRadioButton.setTypeface(appFont);
						// As in CancelReasonsTask, a reason id that is not a number throws and
						// ends the loop early.
						reasonRadioButton.setId(Integer.parseInt(reasonId));
						RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
								RadioGroup.LayoutParams.MATCH_PARENT, 75);

						reasonRadioGroup.addView(reasonRadioButton, params);

					}

					reasonRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
							selectedReasonId = reasonRadioGroup.getCheckedRadioButtonId();
							for(int i = 0; i < reasonRadioGroup.getChildCount(); i++){
								RadioButton btn = (RadioButton) reasonRadioGroup.getChildAt(i);
								if(btn.getId() == checkedId){
									if (String.valueOf(btn.getText()).equals("Other")) {
										cancelReasonEditText.setVisibility(View.VISIBLE);
									} else {
										cancelReasonEditText.setVisibility(View.GONE);
									}

									return;
								}
							}
						}
					});
				} else {
					Intent i = new Intent(SeedBookingDetails.this, JsonResponseAlertActivity.class);
					startActivity(i);
				}
			} catch (JSONException je) {
				AnalyticsApplication.getInstance().trackException(je);
				je.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

    /**
     * Bound in onCreate from delivery_fee.
     */
    TextView deliveryFeeView;
    /**
     * Each icon is shown and hidden together with its button during a details load.
     */
    ImageView payRemainingIcon, otherAmountIcon;
}
