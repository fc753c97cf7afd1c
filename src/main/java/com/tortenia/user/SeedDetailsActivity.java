/*
 * Shows one seed deal to a signed-in user and lets them choose quantity, PL size, salinity and a
 * pickup date before adding the deal to the cart. Around that flow it offers wishlist, coupon,
 * best-price lead, share, pincode shipping check and chat entry points. onCreate binds views,
 * reads the session and queues ProductsTask, SalinityLoader and FlashAdLoader. ProductsTask's
 * onPostExecute fills most String fields and views from the deal response and builds the image
 * pager, coupon list and pickup date strip. Cart actions read quantityInput, selectedPlSize,
 * selectedSalinity and pickupDateText, and compare them with cartQty, cartPlSize, cartSalinity and
 * cartDay/Month/Year to switch cartActionText between the add, update and view labels. Successful
 * wishlist or cart calls rerun ProductsTask to refresh the screen, and onResume rechecks the
 * wishlist state.
 */
package com.tortenia.user;

import app.adapters.DealPagerAdapter;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import api.ApiClient;
import api.NetworkUtils;
import api.SessionManager;
import androidx.appcompat.app.AppCompatActivity;
import app.bookings.FlashAdHandler;
import androidx.core.view.MenuItemCompat;
import com.ryanharter.android.tooltips.ToolTip;
import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;
import ui.AnimationHelper;
import fonts.FontApplier;
import util.PriceFormatter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.tortenia.user.beforelogin.SocialLoginActivity;
import com.tortenia.user.supportedservices.AnalyticsApplication;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.ryanharter.android.tooltips.ToolTipLayout;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The inner AsyncTask and adapter classes below are non-static, so they read and write these
 * activity fields directly. A value stored by one task's onPostExecute is what later click
 * handlers and tasks see, which makes the order in which tasks complete part of the screen's
 * behaviour.
 */
public class SeedDetailsActivity extends AppCompatActivity {
    /**
     * Most of these Strings stay null until ProductsTask.onPostExecute assigns them from the deal
     * response. Handlers that parse minAllowedQty, availableQty, cartQty or bestPriceMinQty
     * therefore depend on that task having completed at least once before they run.
     */
    String cartCount, userMobile, cartQty, hatchDescription, imageUrl, userEmail, cartDay, minAllowedQty, cartMonth;
    String bestPriceMinQty, cartYear, wbUrl, cartPlSize, bestPriceText, dealId, cartSalinity, disclaimerFlag, optionsId;
    String disclaimerText, remDays, aquaCashTitle, description, sellerUserName, promoDiscountTitle, address, promoDiscountDisc;
    String offer, location, promoOwnerTitle, vendorId, coastValue, promoOwnerDisc, vendorEmail, rate, fullAquaCashTitle;
    String vendorPhone, viewStatus, fullAquaCashDisc, endDate, imageCountText, sellerRank, baseUrl, ownerId, selectedStateId;
    String imageBaseUrl, creditFacility, availableQty, creditTitle, preDays, emiStatus, userImage, emiOptionDesc;
    String price, discountPrice, shopName, viewsCount, recommends, shippingMsg, coastName, cartListQty, brodId, couponsList;
    String brodName, wishlistFlag, nauplii, cultureDaysId, cultureDays, previousOrder, daignId, daignName, pkgId, latitude;
    String pkgSize, longitude, waterId, termsConditions, selectedPlSize, waterType, shipment, selectedSalinity, feedId;
    String shipmentEligible, dealsResponse, feedParentId, shipmentKms, caa, feedIsOptions, caaDate, feedSub, startDate;
    String pcrTests, earnOfferTitle, earnOfferDesc, token, freeShipMsg, dealIdParam, username, userZipcode;
    /**
     * Starts as an empty string rather than null, so the terms check in ProductsTask can call
     * equals on it; the response's terms value replaces it on each successful parse.
     */
    String terms = "";
    String ownerName = "";
    /**
     * Defaults to "0" until ProductsTask stores free_shipment. Only the exact value "1" shows
     * freeShipLayoutFirst, while any value other than "0" shows freeShipLayout and prefills the
     * pincode field.
     */
    String freeShipment = "0";
    String userId = "";
    /**
     * Index of the selected pickup date chip, kept as a String. onCreate sets it from the position
     * extra or to "-1", DateAdapter parses it as its starting selection, and both cart-list
     * intents send it back as the position extra.
     */
    String cartPosition = "";
    String selectedCityId = "";
    /**
     * Filled from is_cart. The value "1" means this deal is already in the cart; then spinner,
     * date and quantity changes switch the button to the update label, and returning to the stored
     * values keeps or restores the view label.
     */
    String isInCart = "";
    /**
     * Chat routing value. "1" opens wbUrl, "0" opens CustomerCare, and any other value, including
     * this starting "2", makes the chat click do nothing. ProductsTask replaces it with
     * zendesk_flag, and generateSocialList sets it to "0" when the checked package is not
     * installed.
     */
    String zendeskFlag = "2";
    int prebookDays;
    int page = 1;
    /**
     * 1 means the deal is not yet wishlisted, so a wishlist tap adds it; 0 means it is already
     * wishlisted, so the tap opens WishListActivity. ProductsTask and WishlistCheckTask both
     * derive it from wishLst_flag.
     */
    int wishlistState = 0;
    /**
     * Set to 1 by onPause and to 0 by onResume. showFlashAdPopup shows the ad only while it is
     * 0, or when it is a forced update.
     */
    int paused = 0;
    /**
     * One timestamp shared by the pincode, wishlist, best-price and add-to-cart handlers, so a tap
     * on any of them also blocks the other three for the next three seconds. Example: tapping
     * wishlist and then add-to-cart two seconds later ignores the second tap.
     */
    private long lastClickTime = 0L;

    AppBarLayout appBarLayout;
    View divider0, divider1, divider2, divider3, divider4, divider5, divider6, divider7;
    ProgressBar loadingProgress, dealsProgress;
    TextView aquaCashView, promoDiscountView, ownerPromoView, fullAquaCashView, shippingMsgView;
    ImageView plusButton, minusButton;
    SessionManager session;
    /**
     * Raw-typed lists whose elements are cast where they are read. couponMapList and
     * extraCouponList hold HashMaps with title, message, price and price_type keys; stateNames and
     * stateIds are parallel lists that StateLoader fills index by index.
     */
    ArrayList extraCouponList, stateNames, stateIds, offerCodeList, itemList;
    LinearLayout couponsLayout, locationLayout, shippingInfoLayout, notesLayout, fullAquaCashLayout, shippingLayout;
    LinearLayout creditLayout, extrasLayout, aquaCashLayout, promoDiscountLayout, freeShipLayoutFirst, promoOwnerLayout;
    LinearLayout emiLayout, descriptionLayout, pincodeLayout, wishlistStatusLayout, mediaLayout, earnOfferLayout;
    LinearLayout dataPreview, ratingsLayout, wishlistLayout, bestPriceLayout, disclaimerContainer, disclaimerLayout;
    LinearLayout cartLayout, freeShipLayout, chatLayout;
    AutoCompleteTextView stateField, cityField;
    TextView dialogTitleView, dialogDescView;
    RelativeLayout bestPriceLayoutRelative;
    /**
     * These dialog fields are bound anew each time CheckBestPriceLeadTask builds the best-price
     * form, replacing the references from any earlier form; StateLoader writes suggestions into
     * whichever stateField is current.
     */
    EditText leadQuantityInput;
    TableRow caaRow, brodRow, naupliiRow, feedSubRow, waterTypeRow, cultureDaysRow, pkgSizeRow, diseaseRow, qualityRow;
    TextView rateLabel, feedLabel, emiDescView, quantityInput, pickupDateText, cartActionText, cartCountView, termsView;
    TextView titleView, ownerNameView, earnOfferView, caaView, oldPriceView, descriptionView, wishlistButtonText;
    TextView shopNameView, rateValueView, whatsappStatusText, viewsCountView, ownerLabelView, recommendsView, coastView;
    TextView offerPriceView, bestPriceView, brodView, naupliiView, feedSubView, waterTypeView, lastOrderView;
    TextView cultureDaysView, pkgSizeView, daignView, pcrTestsView, moreCouponsView, disclaimerView, disclaimerToggle;
    TextView priceValueView, shippingMsgTextView, creditFacilityView, extraInfoView, checkPincodeButton, pincodeLabel;
    TextView label1, label2, label3, label4, label5, label6, label7, label8, label9, label10;
    TextView label11, label12, label13, label14, label15, label16;
    DealPagerAdapter imagePagerAdapter;
    private Tracker eventTracker;
    private ToolTipLayout tooltipLayout;
    ImageView wishlistIcon, whatsappIcon, viewsIcon, recommendsIcon;
    Typeface typeface;
    Vibrator vibrator;
    Spinner plSizeSpinner, salinitySpinner;
    RecyclerView dateRecycler;
    AnalyticsApplication app;
    PriceFormatter priceCalculator;
    ViewAnimator animator;
    AutoCompleteTextView pincodeInput;
    /**
     * imageList holds pager entries, dateList holds day/month/year maps for DateAdapter, and
     * plSizeList and salinityList each start with a header label at index 0 followed by the
     * numbers from SalinityLoader.
     */
    ArrayList imageList, dateList, recentList, couponMapList, plSizeList, salinityList;
    /**
     * Recreated each time ProductsTask completes; selectDate and the cart-date preselection go
     * through whichever instance is current.
     */
    DateAdapter dateAdapter;
    ListView couponListView;

    /**
     * Asks whether to replace the cart; it is opened when AddToCartAndCountTask or ReplaceCartTask
     * gets a status that is neither success nor invalid and a cart_flag other than "1". Yes sends
     * the current selections to replaceCart through ReplaceCartTask, whose own fallback branch can
     * open this dialog again.
     */
    private void showReplaceCartDialog() {
        AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(this);
        alertDialog2.setTitle(getString(R.string.replace_cart_title));
        // The shop name is appended to the prompt only when the stored lang_type preference is
        // "en"; every other language, including an unset preference, gets the prompt without it.
        if (getSharedPreferences("languages", Context.MODE_PRIVATE).getString("lang_type", "").equals("en")) {
            alertDialog2.setMessage(getString(R.string.replace_cart_with) + shopName + "?");
        } else {
            alertDialog2.setMessage(getString(R.string.replace_cart_with) + "?");
        }
        alertDialog2.setPositiveButton(R.string.yes_label,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The quantity, PL size, salinity and pickup date are read when yes is
                        // tapped, not when the dialog was built. A fixed "0" is sent as the fifth
                        // argument, as in the other cart calls.
                        new ReplaceCartTask().execute(quantityInput.getText().toString(), selectedPlSize,
                                selectedSalinity, pickupDateText.getText().toString(), "0");
                    }
                });
        alertDialog2.setNegativeButton(R.string.no_label,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        alertDialog2.create().show();
    }

    /**
     * Builds a full-width ad dialog from the fields of FlashAdLoader's first ad and hands image
     * taps to FlashAdHandler. With appUpdateFlag "1" the dialog cannot be cancelled by back press
     * or an outside touch, the close icon is disabled, and a handled tap does not close it either.
     */
    private void showFlashAdPopup(int animationSource, String image, final String adId, final String adLink,
            final String adType, final String type, final String adTitle, final String ownerId, final String dealId,
            final String pId, final String dealOfferType, final String tid, final String dis_val, final String dis_opr,
            final String dis_type, final String dtype, final String deal_ids, final String appUpdateFlag) {
        final Dialog openDialog = new Dialog(this);
        openDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        openDialog.setContentView(R.layout.seed_open_ad_dialog);
        // The caller supplies the window animation style; FlashAdLoader passes SeedFlashAdDialog.
        openDialog.getWindow().getAttributes().windowAnimations = animationSource;
        ImageView adImgView = (ImageView) openDialog.findViewById(R.id.adImgView);
        ImageView adClose = (ImageView) openDialog.findViewById(R.id.adClose);
        openDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // An empty image name skips loading, leaving the ImageView as the layout defines it;
        // otherwise Picasso loads seed_flash_ad_url followed by the name.
        if (!image.equals("")) {
            Picasso.get().load(getResources().getString(R.string.seed_flash_ad_url) + image).into(adImgView);
        }
        // setCancelable(false) blocks back press and outside taps, and a disabled view receives no
        // clicks, so with this flag the user has no way to close the ad from this dialog.
        if (appUpdateFlag.equalsIgnoreCase("1")) {
            openDialog.setCancelable(false);
            adClose.setEnabled(false);
        }

        adImgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // FlashAdHandler decides what the tap does for this ad; a return value of 1
                // cancels the dialog unless the ad is a forced update. Any other return leaves the
                // dialog open.
                FlashAdHandler flashAd = new FlashAdHandler();
                int action = flashAd.handleFlashAd(SeedDetailsActivity.this, adId, adLink, adType, type, adTitle,
                        ownerId, dealId, pId, dealOfferType, tid, dis_val, dis_opr, dis_type, dtype, deal_ids);
                if (action == 1 && !appUpdateFlag.equalsIgnoreCase("1")) {
                    openDialog.cancel();
                }
            }
        });

        adClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDialog.dismiss();
                // CloseAdTask sends the ad id to close_FAd in the background; its response is not
                // used and does not affect the dismissed dialog.
                new CloseAdTask().execute(adId);
            }
        });

        // paused becomes 1 in onPause and 0 again in onResume. An ad whose response arrives
        // while this screen is paused is therefore not shown, unless it is a forced update, and
        // the dismiss calls act on a dialog that was not shown.
        if (!isFinishing()) {
            if (paused == 0 || appUpdateFlag.equalsIgnoreCase("1")) {
                openDialog.show();
            } else if (!appUpdateFlag.equalsIgnoreCase("1")) {
                openDialog.dismiss();
            }
        } else if (!appUpdateFlag.equalsIgnoreCase("1")) {
            openDialog.dismiss();
        }
        // Makes the window as wide as the screen and as tall as its content; it runs on every
        // path, whether the dialog was shown or dismissed.
        openDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Scans installed non-system packages for one whose name contains the chat package string, and
     * styles the chat row to match. ProductsTask calls it only when zendesk_flag is "1". If no
     * package matches, the generic chat icon and text are shown and zendeskFlag becomes "0", so
     * the chat tap opens CustomerCare instead of wbUrl.
     */
    private void generateSocialList() {
        // On current Android versions getInstalledPackages returns only packages visible to this
        // app under the platform's package visibility rules, so the match depends on the
        // manifest's declared queries or permissions.
        List<PackageInfo> packinfos = getPackageManager().getInstalledPackages(0);
        boolean flagValirifyer = false;
        for (int i = 0; i < packinfos.size(); i++) {
            PackageInfo p = packinfos.get(i);
            if (!isSystemPackage(p)) {
                String a = p.applicationInfo.packageName;
                if (a.contains("com.whatsapp")) {
                    p.applicationInfo.loadLabel(getPackageManager()).toString();
                    p.applicationInfo.loadIcon(getPackageManager());
                    whatsappStatusText.setText(getResources().getString(R.string.chat_on_whatsapp));
                    whatsappStatusText.setTextColor(getResources().getColor(R.color.whatsapp_status_text));
                    // The business variant's package name also contains the base string, so this
                    // inner test picks the business logo for it. Every matching package overwrites
                    // the icon, so when both are installed the one reached last in the list
                    // decides it.
                    if (a.contains("com.whatsapp.w4b")) {
                        whatsappIcon.setImageDrawable(getResources().getDrawable(R.drawable.whatsapp_business_logo));
                    } else {
                        whatsappIcon.setImageDrawable(getResources().getDrawable(R.drawable.whatsapp_icon));
                    }
                    flagValirifyer = true;
                }
            }
        }

        // Only reached with no match, so a single matching package is enough to keep the chat text
        // and zendeskFlag at the values set above.
        if (!flagValirifyer) {
            whatsappIcon.setImageDrawable(getResources().getDrawable(R.drawable.chat_icon));
            whatsappStatusText.setText(getResources().getString(R.string.chat_with_us));
            zendeskFlag = "0";
        }
    }

    /**
     * Opened by tapping the owner name. Shows hatch_desc in a dialog with one OK button and does
     * nothing when the value is empty or "null", the text org.json's getString returns for a JSON
     * null.
     */
    private void showHatcheryDescription() {
        if (!hatchDescription.equals("") && !hatchDescription.equals("null")) {
            AlertDialog.Builder alertDialog3 = new AlertDialog.Builder(this);
            alertDialog3.setMessage(hatchDescription);
            alertDialog3.setNegativeButton(R.string.ok_label,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = alertDialog3.create();
            // Text size, typeface and button colour are set after show(), because AlertDialog
            // creates its message view and buttons only when it is shown; before that findViewById
            // and getButton return null.
            alert.show();
            alert.getWindow().getAttributes();
            TextView tv = (TextView) alert.findViewById(android.R.id.message);
            tv.setTextSize(12.0F);
            tv.setTypeface(typeface);
            Button nbutton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
            nbutton.setTextSize(10.0F);
            nbutton.setTextColor(getResources().getColor(R.color.lang_label_selected));
        }
    }

    /**
     * True when FLAG_SYSTEM is set, meaning the package is installed as part of the system image;
     * generateSocialList skips such packages.
     */
    private boolean isSystemPackage(PackageInfo packageInfo) {
        return (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * Gives a ListView a fixed height equal to the sum of its measured rows plus dividers, so all
     * rows are laid out at full height. Example: rows measuring 40, 40 and 60 px with a 2 px
     * divider give 140 + 2 × 2 = 144 px. A list without an adapter is left unchanged.
     */
    public static void setListViewHeightBasedOnItems(ListView listView) {
        Adapter mAdapter = listView.getAdapter();
        if (mAdapter == null) {
            return;
        }
        // The list's current width is wrapped in an UNSPECIFIED spec, so rows are measured without
        // a width limit; before the list is laid out getWidth() is 0.
        int mWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        View mView = null;
        int totalHeight = 0;
        for (int i = 0; i < mAdapter.getCount(); i++) {
            // The previous row view is offered back as convertView; the adapters in this class
            // inflate a new view on every call, so it does not change their output.
            mView = mAdapter.getView(i, mView, listView);
            if (i == 0) {
                mView.setLayoutParams(new ViewGroup.LayoutParams(mWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            mView.measure(mWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += mView.getMeasuredHeight();
        }
        ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
        // n rows have n - 1 dividers; Math.max keeps an empty adapter at a height of 0 instead of
        // subtracting one divider.
        layoutParams.height = totalHeight + listView.getDividerHeight() * Math.max(0, mAdapter.getCount() - 1);
        listView.setLayoutParams(layoutParams);
    }

    /**
     * Builds the content for the more-coupons tooltip. The layout's single text view is hidden and
     * its list shows extraItems, the coupons after the first, as title and message rows through
     * InfoListAdapter.
     */
    public View createCouponsPopupView(ArrayList extraItems) {
        float scale = getResources().getDisplayMetrics().density;
        View popupView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.tooltip_text_layout, null);
        ((TextView) popupView.findViewById(R.id.id_0147)).setVisibility(View.GONE);
        ((ListView) popupView.findViewById(R.id.id_0070)).setAdapter(new InfoListAdapter(extraItems));
        return popupView;
    }

    /**
     * Called from a date chip's click with the chip's tag. Rebinding every row moves the
     * highlight, and the bind of the newly selected row writes pickupDateText and cartPosition.
     */
    public void selectDate(int i) {
        dateAdapter.selectPosition(i);
        dateAdapter.notifyDataSetChanged();
    }

    /**
     * super.onBackPressed finishes the activity; overridePendingTransition then applies the seed
     * enter and exit animations to that transition.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.seed_enter, R.anim.seed_exit);
    }

    /**
     * Binds views and listeners, reads the session and starts the loading tasks. A missing user id
     * opens SocialLoginActivity without finishing this screen, so setup and the tasks still run.
     * Everything that depends on the deal data is filled in later by ProductsTask.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seed_details);
        // One Roboto typeface is loaded here and reused by every setTypeface call in the activity,
        // its adapters and its dialogs; FontApplier also applies the same asset across the whole
        // content view tree.
        typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Regular.ttf");
        new FontApplier(getAssets(), "fonts/Roboto_Regular.ttf").applyFont((ViewGroup) findViewById(android.R.id.content));
        app = (AnalyticsApplication) getApplication();
        eventTracker = app.getDefaultTracker();
        setSupportActionBar((Toolbar) findViewById(R.id.id_0490));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(getResources().getDimension(R.dimen.seed_actionbar_elevation));
        getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.seed_back_arrow));
        final CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsingToolbar);
        appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
        // Shows ownerName as the toolbar title only when the app bar is fully collapsed.
        // verticalOffset runs from 0 when expanded to minus the scroll range, so with a range of
        // 300 the title appears at offset -300 and is replaced by a space on the next callback
        // with any other offset.
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            boolean isShow = false;
            int scrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // The scroll range is cached on the first callback and never re-read, so a later
                // change to the app bar's height keeps the first value.
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }
                if (scrollRange + verticalOffset == 0) {
                    collapsingToolbar.setTitle(ownerName.toUpperCase());
                    collapsingToolbar.setCollapsedTitleTextAppearance(R.style.CollapsedTitleText);
                    collapsingToolbar.setCollapsedTitleTypeface(typeface);
                    isShow = true;
                } else if (isShow) {
                    collapsingToolbar.setTitle(" ");
                    isShow = false;
                }
            }
        });

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Base address for the API; every task appends its endpoint name to it, such as
        // getdealsdetails or addToCart.
        baseUrl = getResources().getString(R.string.api_url_main);
        imageBaseUrl = getResources().getString(R.string.seed_image_base_url);
        imageList = new ArrayList<>();
        dateList = new ArrayList<>();
        couponMapList = new ArrayList<>();
        extraCouponList = new ArrayList<>();
        stateNames = new ArrayList<>();
        stateIds = new ArrayList<>();
        offerCodeList = new ArrayList<>();
        itemList = new ArrayList<>();

        label1 = (TextView) findViewById(R.id.label1);
        label2 = (TextView) findViewById(R.id.label2);
        label3 = (TextView) findViewById(R.id.label3);
        label4 = (TextView) findViewById(R.id.label4);
        label5 = (TextView) findViewById(R.id.label5);
        label6 = (TextView) findViewById(R.id.label6);
        label7 = (TextView) findViewById(R.id.label7);
        label8 = (TextView) findViewById(R.id.label8);

        caaRow = (TableRow) findViewById(R.id.caaRow);
        brodRow = (TableRow) findViewById(R.id.brodRow);
        naupliiRow = (TableRow) findViewById(R.id.naupliiRow);
        feedSubRow = (TableRow) findViewById(R.id.feedSubRow);
        waterTypeRow = (TableRow) findViewById(R.id.waterTypeRow);
        cultureDaysRow = (TableRow) findViewById(R.id.cultureDaysRow);
        pkgSizeRow = (TableRow) findViewById(R.id.pkgSizeRow);
        diseaseRow = (TableRow) findViewById(R.id.diseaseRow);
        qualityRow = (TableRow) findViewById(R.id.qualityRow);

        divider0 = findViewById(R.id.divider0);
        divider1 = findViewById(R.id.divider1);
        divider2 = findViewById(R.id.divider2);
        divider3 = findViewById(R.id.divider3);
        divider4 = findViewById(R.id.divider4);
        divider5 = findViewById(R.id.divider5);
        divider6 = findViewById(R.id.divider6);
        divider7 = findViewById(R.id.divider7);

        extrasLayout = (LinearLayout) findViewById(R.id.extrasLayout);

        caaView = (TextView) findViewById(R.id.caaView);
        brodView = (TextView) findViewById(R.id.brodView);
        naupliiView = (TextView) findViewById(R.id.naupliiView);
        feedSubView = (TextView) findViewById(R.id.feedSubView);
        waterTypeView = (TextView) findViewById(R.id.waterTypeView);
        cultureDaysView = (TextView) findViewById(R.id.cultureDaysView);
        pkgSizeView = (TextView) findViewById(R.id.pkgSizeView);
        daignView = (TextView) findViewById(R.id.daignView);
        pcrTestsView = (TextView) findViewById(R.id.pcrTestsView);
        recommendsView = (TextView) findViewById(R.id.recommendsView);
        titleView = (TextView) findViewById(R.id.titleView_024b);
        titleView.setTypeface(typeface);
        couponsLayout = (LinearLayout) findViewById(R.id.couponsLayout);
        rateLabel = (TextView) findViewById(R.id.rateLabel);
        feedLabel = (TextView) findViewById(R.id.feedLabel);

        loadingProgress = (ProgressBar) findViewById(R.id.progressBar);
        dealsProgress = (ProgressBar) findViewById(R.id.dealsProgress);

        couponListView = (ListView) findViewById(R.id.couponListView);

        aquaCashView = (TextView) findViewById(R.id.aquaCashView);
        promoDiscountView = (TextView) findViewById(R.id.promoDiscountView);
        fullAquaCashView = (TextView) findViewById(R.id.fullAquaCashView);

        ownerNameView = (TextView) findViewById(R.id.ownerNameView);
        shopNameView = (TextView) findViewById(R.id.shopNameView);
        oldPriceView = (TextView) findViewById(R.id.oldPriceView);
        offerPriceView = (TextView) findViewById(R.id.offerPriceView);
        bestPriceView = (TextView) findViewById(R.id.bestPriceView);

        aquaCashView = (TextView) findViewById(R.id.aquaCashView);
        promoDiscountView = (TextView) findViewById(R.id.promoDiscountView);
        ownerPromoView = (TextView) findViewById(R.id.ownerPromoView);
        fullAquaCashView = (TextView) findViewById(R.id.fullAquaCashView);

        shippingMsgTextView = (TextView) findViewById(R.id.shippingMsgTextView);
        creditFacilityView = (TextView) findViewById(R.id.creditFacilityView);
        viewsCountView = (TextView) findViewById(R.id.viewsCountView);
        label9 = (TextView) findViewById(R.id.label9);
        label10 = (TextView) findViewById(R.id.label10);
        descriptionView = (TextView) findViewById(R.id.descriptionView);
        rateValueView = (TextView) findViewById(R.id.rateValueView);
        ownerLabelView = (TextView) findViewById(R.id.ownerLabelView);
        coastView = (TextView) findViewById(R.id.coastView);
        label11 = (TextView) findViewById(R.id.label11);
        label12 = (TextView) findViewById(R.id.label12);
        quantityInput = (TextView) findViewById(R.id.quantityInput);
        pickupDateText = (TextView) findViewById(R.id.pickupDateText);
        plSizeSpinner = (Spinner) findViewById(R.id.plSizeSpinner);
        salinitySpinner = (Spinner) findViewById(R.id.salinitySpinner);
        plusButton = (ImageView) findViewById(R.id.plusButton);
        minusButton = (ImageView) findViewById(R.id.minusButton);

        label13 = (TextView) findViewById(R.id.label13);
        label15 = (TextView) findViewById(R.id.label15);
        label16 = (TextView) findViewById(R.id.label16);
        label14 = (TextView) findViewById(R.id.label14);
        lastOrderView = (TextView) findViewById(R.id.lastOrderView);
        label13.setTypeface(typeface);
        label14.setTypeface(typeface);
        label15.setTypeface(typeface);
        label16.setTypeface(typeface);

        termsView = (TextView) findViewById(R.id.termsView);
        shippingMsgView = (TextView) findViewById(R.id.shippingMsgView);
        earnOfferView = (TextView) findViewById(R.id.earnOfferView);
        earnOfferLayout = (LinearLayout) findViewById(R.id.earnOfferLayout);
        bestPriceLayoutRelative = (RelativeLayout) findViewById(R.id.bestPriceLayoutRelative);
        // The add-to-cart area stays disabled until ProductsTask's onPostExecute enables it, which
        // it does first in its main try block, before checking whether the response is empty.
        bestPriceLayoutRelative.setEnabled(false);
        cartLayout = (LinearLayout) findViewById(R.id.cartLayout);
        cartLayout.setVisibility(View.GONE);
        cartCountView = (TextView) findViewById(R.id.cartCountView);
        cartActionText = (TextView) findViewById(R.id.cartActionText);

        fullAquaCashLayout = (LinearLayout) findViewById(R.id.fullAquaCashLayout);
        promoDiscountLayout = (LinearLayout) findViewById(R.id.promoDiscountLayout);
        promoOwnerLayout = (LinearLayout) findViewById(R.id.promoOwnerLayout);
        aquaCashLayout = (LinearLayout) findViewById(R.id.aquaCashLayout);
        shippingLayout = (LinearLayout) findViewById(R.id.shippingLayout);
        creditLayout = (LinearLayout) findViewById(R.id.creditLayout);
        descriptionLayout = (LinearLayout) findViewById(R.id.descriptionLayout);
        notesLayout = (LinearLayout) findViewById(R.id.notesLayout);
        shippingInfoLayout = (LinearLayout) findViewById(R.id.shippingInfoLayout);
        locationLayout = (LinearLayout) findViewById(R.id.locationLayout);
        bestPriceLayout = (LinearLayout) findViewById(R.id.bestPriceLayout);
        viewsIcon = (ImageView) findViewById(R.id.viewsIcon);
        recommendsIcon = (ImageView) findViewById(R.id.recommendsIcon);
        dataPreview = (LinearLayout) findViewById(R.id.dataPreview);
        dataPreview.setVisibility(View.GONE);
        priceValueView = (TextView) findViewById(R.id.priceValueView);
        wishlistStatusLayout = (LinearLayout) findViewById(R.id.wishlistStatusLayout);
        animator = (ViewAnimator) findViewById(R.id.animator);
        moreCouponsView = (TextView) findViewById(R.id.moreCouponsView);
        tooltipLayout = (ToolTipLayout) findViewById(R.id.tooltipLayout);
        mediaLayout = (LinearLayout) findViewById(R.id.mediaLayout);
        ratingsLayout = (LinearLayout) findViewById(R.id.ratingsLayout);

        // The session map supplies token, user id, name, phone, email, cart count and image.
        // ReplaceCartTask and AddToCartAndCountTask later write these user fields back together
        // with a new cart count.
        session = new SessionManager(getApplicationContext());
        HashMap user = session.getUserDetails();
        token = (String) user.get("token");
        userId = (String) user.get("userid");
        username = (String) user.get("username");
        userMobile = (String) user.get("mobile");
        userEmail = (String) user.get("email");
        cartCount = (String) user.get("cart");
        userImage = (String) user.get("image");

        pincodeInput = (AutoCompleteTextView) findViewById(R.id.pincodeInput);
        pincodeInput.setHint(getString(R.string.enter_delivery_pincode));
        checkPincodeButton = (TextView) findViewById(R.id.checkPincodeButton);
        pincodeLabel = (TextView) findViewById(R.id.pincodeLabel);
        freeShipLayout = (LinearLayout) findViewById(R.id.freeShipLayout);
        pincodeLayout = (LinearLayout) findViewById(R.id.pincodeLayout);
        pincodeLayout.setVisibility(View.GONE);
        freeShipLayoutFirst = (LinearLayout) findViewById(R.id.freeShipLayoutFirst);
        chatLayout = (LinearLayout) findViewById(R.id.chatLayout);
        emiLayout = (LinearLayout) findViewById(R.id.emiLayout);
        emiDescView = (TextView) findViewById(R.id.emiDescView);
        wishlistLayout = (LinearLayout) findViewById(R.id.wishlistLayout);
        wishlistButtonText = (TextView) findViewById(R.id.wishlistButtonText);
        whatsappStatusText = (TextView) findViewById(R.id.whatsappStatusText);
        wishlistIcon = (ImageView) findViewById(R.id.wishlistIcon);
        whatsappIcon = (ImageView) findViewById(R.id.whatsappIcon);

        disclaimerView = (TextView) findViewById(R.id.disclaimerView);
        disclaimerToggle = (TextView) findViewById(R.id.disclaimerToggle);
        disclaimerContainer = (LinearLayout) findViewById(R.id.disclaimerContainer);
        disclaimerLayout = (LinearLayout) findViewById(R.id.disclaimerLayout);
        extraInfoView = (TextView) findViewById(R.id.extraInfoView);
        recentList = new ArrayList<>();
        priceCalculator = new PriceFormatter(getApplicationContext());
        // The analytics event is sent before the three-second check, so every tap is counted even
        // when the request itself is skipped.
        checkPincodeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                eventTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Seed details")
                        .setAction("Click on check pincode")
                        .build());
                // ignore repeated taps within three seconds
                if (SystemClock.elapsedRealtime() - lastClickTime < 3000L) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();

                // Checks run in order: empty input only resets the hint and focuses the field;
                // fewer than six characters or exactly "000000" clears the text and shows the
                // invalid hint; anything else, such as "123456", goes to FreeShipmentTask.
                if (pincodeInput.getText().toString().equals("")) {
                    pincodeInput.setText("");
                    pincodeInput.setHint(getString(R.string.enter_delivery_pincode));
                    pincodeInput.requestFocus();
                } else if (pincodeInput.getText().toString().length() < 6) {
                    pincodeInput.setText("");
                    pincodeInput.setHint(getString(R.string.invalid_pincode));
                } else if (pincodeInput.getText().toString().equals("000000")) {
                    pincodeInput.setText("");
                    pincodeInput.setHint(getString(R.string.invalid_pincode));
                } else {
                    new FreeShipmentTask().execute(pincodeInput.getText().toString());
                }
            }
        });

        pincodeInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pincodeInput.setCursorVisible(true);
            }
        });

        // A null or empty user id opens the login screen, but this method continues, so the tasks
        // below are started with that empty id.
        if (userId == null || userId.equals("")) {
            Intent mainIntent = new Intent(this, SocialLoginActivity.class);
            startActivity(mainIntent);
        }

        label1.setTypeface(typeface);
        label2.setTypeface(typeface);
        label3.setTypeface(typeface);
        label4.setTypeface(typeface);
        label5.setTypeface(typeface);
        label6.setTypeface(typeface);
        label7.setTypeface(typeface);
        label8.setTypeface(typeface);
        label11.setTypeface(typeface);
        shippingMsgView.setTypeface(typeface);
        creditFacilityView.setTypeface(typeface);

        Intent intent = getIntent();
        // The extras are read inside try because getExtras() returns null when the intent carries
        // no extras; the exception is logged, cartPosition keeps its "" default, and the check
        // below turns it into "-1".
        try {
            dealIdParam = intent.getStringExtra("pid");
            cartListQty = intent.getStringExtra("cart_list_qnty");
            cartPosition = intent.getExtras().getString("position");
        } catch (Exception e) {
            Log.e("Issue", "onCreate:@seeddetails " + e.toString());
        }

        // position is read again only when it is present and non-empty; "-1" means DateAdapter
        // starts with no chip highlighted.
        if (cartPosition != null && !cartPosition.equals("")) {
            cartPosition = intent.getExtras().getString("position");
        } else {
            cartPosition = "-1";
        }

        // execute() places these tasks on AsyncTask's default serial executor, so their network
        // calls run one after another in the order queued here. ProductsTask's results, such as
        // isInCart, cartPlSize and cartSalinity, are therefore posted before SalinityLoader reads
        // them to preselect its spinners.
        new ProductsTask().execute(dealIdParam);

        pickupDateText.setTypeface(typeface);
        // The add-to-cart handler compares this placeholder text, ignoring case, with the literal
        // "Pick up date" to tell that no date chip has been selected.
        pickupDateText.setText(getString(R.string.pick_up_date));
        new SalinityLoader().execute(dealIdParam);
        new FlashAdLoader().execute(getClass().getSimpleName());

        wishlistLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                eventTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Seed details")
                        .setAction("Click on add to wishlist")
                        .build());
                if (SystemClock.elapsedRealtime() - lastClickTime < 3000L) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();

                // See wishlistState: 1 sends the add request, while 0 opens the wishlist screen.
                if (wishlistState == 1) {
                    new AddToWishlistTask().execute();
                } else {
                    Intent intent1 = new Intent(SeedDetailsActivity.this, WishListActivity.class);
                    startActivity(intent1);
                }
            }
        });

        bestPriceLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                eventTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Seed details")
                        .setAction("Click on get best price")
                        .build());
                if (SystemClock.elapsedRealtime() - lastClickTime < 3000L) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                // CheckBestPriceLeadTask's response decides whether a message dialog or the lead
                // form appears.
                new CheckBestPriceLeadTask().execute();
            }
        });

        moreCouponsView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                findViewById(R.id.moreCouponsView);
                // The trailing comma and space are trimmed from the cpns_list string on each tap;
                // the tooltip content itself comes from extraCouponList, not from this string.
                couponsList = couponsList.replaceAll(", $", "");
                View contentView = createCouponsPopupView(extraCouponList);
                contentView.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                // A new tooltip is built and added to tooltipLayout on every tap, anchored below
                // the tapped view with an offset of 30.
                ToolTip popupTip = new ToolTip.Builder(SeedDetailsActivity.this)
                        .anchor(v)
                        .backgroundColor(getResources().getColor(R.color.tooltip_background))
                        .gravity(Gravity.BOTTOM)
                        .offset(30)
                        .contentView(contentView)
                        .build();
                tooltipLayout.addTooltip(popupTip);
            }
        });

        quantityInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Restores the view-cart label when the quantity matches the amount already in the
                // cart. quantityInput.setText calls made in code also trigger this, including the
                // one in ProductsTask that shows cartQty.
                if (isInCart.equals("1") && quantityInput.getText().toString().equals(cartQty)) {
                    cartActionText.setText(getResources().getString(R.string.view_cart_label));
                }
            }
        });

        // quantities change in steps of 100000; the price view shows the quantity in millions
        plusButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Wrapped in try because parsing minAllowedQty or availableQty throws until
                // ProductsTask has stored them; an exception is only logged and the displayed
                // quantity stays as it was.
                try {
                    if (isInCart.equals("1")) {
                        cartActionText.setText(getResources().getString(R.string.update_cart_label));
                    }
                    // An empty field is reset to the minimum instead of being stepped, and the
                    // price view shows that minimum in millions.
                    if (quantityInput.getText().toString().equals("")) {
                        quantityInput.setText("" + minAllowedQty);
                        double prc = Double.parseDouble(minAllowedQty) / 1E06;
                        priceValueView.setText("" + prc);
                    } else {
                        // Example: minimum 200000, available 500000, field 400000. The step gives
                        // 500000, which is not above 500000, so it is accepted and the price view
                        // reads 0.5; another tap would give 600000, so only the maximum toast
                        // appears and the field keeps 500000.
                        int newqty = Integer.parseInt(quantityInput.getText().toString().trim()) + 100000;

                        if (newqty > Long.parseLong(availableQty)) {
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.maximum_quantity_is) + availableQty,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            quantityInput.setText("" + newqty);
                            // The round trip through double, int and String leaves the whole
                            // quantity, which is then divided by one million; 300000 becomes 0.3
                            // in the price view.
                            double prc = Double.parseDouble(String.valueOf(
                                    (int) Double.parseDouble(quantityInput.getText().toString().trim()))) / 1E06;
                            priceValueView.setText("" + prc);
                        }
                    }
                    String aquaQty1 = quantityInput.getText().toString();

                    // The button states are recomputed from the new text. At or below the minimum
                    // greys out and disables minus; at or above the available amount greys out and
                    // disables plus; otherwise both are active. With limits 200000 and 500000, a
                    // value of 200000 disables minus and 500000 disables plus.
                    if (!aquaQty1.equalsIgnoreCase("")
                            && !aquaQty1.equalsIgnoreCase(" ")
                            && !aquaQty1.equals(null)) {

                        if ((Double.parseDouble(aquaQty1) == Double.parseDouble(minAllowedQty))
                                || (Double.parseDouble(aquaQty1) <= Double.parseDouble(minAllowedQty))) {
                            minusButton.setImageDrawable(getResources().getDrawable(R.drawable.minus_disabled));
                            minusButton.setClickable(false);
                            plusButton.setImageDrawable(getResources().getDrawable(R.drawable.plus_enabled));
                            plusButton.setClickable(true);
                        } else if ((Double.parseDouble(aquaQty1) == Double.parseDouble(availableQty))
                                || (Double.parseDouble(aquaQty1) >= Double.parseDouble(availableQty))) {
                            plusButton.setImageDrawable(getResources().getDrawable(R.drawable.plus_disabled));
                            plusButton.setClickable(false);
                            minusButton.setImageDrawable(getResources().getDrawable(R.drawable.minus_enabled));
                            minusButton.setClickable(true);
                        } else {
                            minusButton.setImageDrawable(getResources().getDrawable(R.drawable.minus_enabled));
                            plusButton.setImageDrawable(getResources().getDrawable(R.drawable.plus_enabled));
                            minusButton.setClickable(true);
                            plusButton.setClickable(true);
                        }
                    } else {
                        minusButton.setImageDrawable(getResources().getDrawable(R.drawable.minus_disabled));
                        minusButton.setClickable(false);
                    }
                } catch (Exception e) {
                    Log.e("Issue", "SeedDetails onClick:@plus btn" + e.toString());
                }
            }
        });

        // Mirror of the plus handler without a surrounding try. Empty input shows a centred
        // minimum toast and resets the field to the minimum; otherwise the quantity steps down by
        // 100000 but not below minAllowedQty.
        minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isInCart.equals("1")) {
                    cartActionText.setText(getResources().getString(R.string.update_cart_label));
                }
                if (quantityInput.getText().toString().equals("")) {
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.minimum_quantity_is)
                                    + minAllowedQty,
                            Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    quantityInput.setText("" + minAllowedQty);
                    double prc = Double.parseDouble(minAllowedQty) / 1E06;
                    priceValueView.setText("" + prc);
                } else {
                    // Example: minimum 200000, field 300000. The step gives 200000, which is not
                    // below the minimum, so it is accepted and the price view shows 0.2; from
                    // 200000 the step would give 100000, so only the toast appears.
                    int newqty = Integer.parseInt(quantityInput.getText().toString().trim()) - 100000;

                    if (newqty < Long.parseLong(minAllowedQty)) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.minimum_quantity_required) + minAllowedQty,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        quantityInput.setText("" + newqty);
                        double prc = Double.parseDouble(String.valueOf(
                                (int) Double.parseDouble(quantityInput.getText().toString().trim()))) / 1E06;
                        priceValueView.setText("" + prc);
                    }
                }
                String aquaQty1 = quantityInput.getText().toString();

                if (!aquaQty1.equalsIgnoreCase("")
                        && !aquaQty1.equalsIgnoreCase(" ")
                        && !aquaQty1.equals(null)) {

                    if ((Double.parseDouble(aquaQty1) == Double.parseDouble(minAllowedQty))
                            || (Double.parseDouble(aquaQty1) <= Double.parseDouble(minAllowedQty))) {
                        minusButton.setImageDrawable(getResources().getDrawable(R.drawable.minus_disabled));
                        minusButton.setClickable(false);
                        plusButton.setImageDrawable(getResources().getDrawable(R.drawable.plus_enabled));
                        plusButton.setClickable(true);
                    } else if ((Double.parseDouble(aquaQty1) == Double.parseDouble(availableQty))
                            || (Double.parseDouble(aquaQty1) >= Double.parseDouble(availableQty))) {
                        plusButton.setImageDrawable(getResources().getDrawable(R.drawable.plus_disabled));
                        plusButton.setClickable(false);
                        minusButton.setImageDrawable(getResources().getDrawable(R.drawable.minus_enabled));
                        minusButton.setClickable(true);
                    } else {
                        minusButton.setImageDrawable(getResources().getDrawable(R.drawable.minus_enabled));
                        plusButton.setImageDrawable(getResources().getDrawable(R.drawable.plus_enabled));
                        minusButton.setClickable(true);
                        plusButton.setClickable(true);
                    }
                } else {
                    minusButton.setImageDrawable(getResources().getDrawable(R.drawable.minus_disabled));
                    minusButton.setClickable(false);
                }
            }
        });

        ((LinearLayout) findViewById(R.id.id_03e5)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CreateTinyUrlTask requests share text for the deal id from the intent and opens
                // the system share chooser with it.
                new CreateTinyUrlTask().execute(dealIdParam);
            }
        });

        // The area's handler acts on cartActionText's current label, so every path that changes
        // the label also changes what a tap here does.
        bestPriceLayoutRelative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Seed  Details")
                        .setAction("Click on add to cart")
                        .build());
                if (SystemClock.elapsedRealtime() - lastClickTime < 3000L) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                // Without a chosen date only the view-cart path may continue; pickupDateText keeps
                // the placeholder until a date chip is bound as selected.
                if (pickupDateText.getText().toString().equalsIgnoreCase("Pick up date")
                        && !cartActionText.getText().toString().equals(getString(R.string.view_cart_label))) {
                    Toast.makeText(getApplicationContext(), getString(R.string.select_pickup_date), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The label decides the request. The update label sends the selections through
                // AddToCartTask, the view label opens the cart list with the selected date
                // position, and any other label uses AddToCartAndCountTask, which also stores the
                // new cart count and can offer to replace the cart.
                if (cartActionText.getText().toString().equalsIgnoreCase(getString(R.string.update_cart_label))) {
                    vibrator.vibrate(50L);
                    new AddToCartTask().execute(quantityInput.getText().toString(), selectedPlSize,
                            selectedSalinity, pickupDateText.getText().toString(), "0");
                    return;
                }
                if (cartActionText.getText().toString().equalsIgnoreCase(getString(R.string.view_cart_label))) {
                    Intent cartIntent = new Intent(SeedDetailsActivity.this, CartListActivity.class);
                    cartIntent.putExtra("position", cartPosition);
                    startActivity(cartIntent);
                    return;
                }
                // Reached for the add label. A 50 ms vibration confirms the tap before the request
                // is queued.
                vibrator.vibrate(50L);
                new AddToCartAndCountTask().execute(quantityInput.getText().toString(), selectedPlSize,
                        selectedSalinity, pickupDateText.getText().toString(), "0");
            }
        });

        cartLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the cart list needs a connection; without one, only a toast is shown and
                // no analytics event is sent.
                if (!NetworkUtils.isNetworkAvailable(SeedDetailsActivity.this)) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet_connection),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                eventTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Cart")
                        .setAction("Cartlist")
                        .build());
                Intent cartIntent = new Intent(SeedDetailsActivity.this, CartListActivity.class);
                cartIntent.putExtra("position", cartPosition);
                startActivity(cartIntent);
                overridePendingTransition(R.anim.flash_ad_enter, R.anim.flash_ad_exit);
            }
        });

        chatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Seed details")
                        .setAction("Click on Chat now")
                        .build());
                // wbUrl comes from wb_url in the deal response and is opened with ACTION_VIEW,
                // leaving the choice of app to the system.
                if (zendeskFlag.equals("1")) {
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                    viewIntent.setData(Uri.parse(wbUrl));
                    startActivity(viewIntent);
                    return;
                }
                if (zendeskFlag.equals("0")) {
                    Intent careIntent = new Intent(SeedDetailsActivity.this, CustomerCare.class);
                    startActivity(careIntent);
                    overridePendingTransition(R.anim.flash_ad_enter, R.anim.flash_ad_exit);
                }
            }
        });

        disclaimerToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isShown() is read again after the visibility change, so the label set below
                // matches what the user now sees: hide when the text is visible, show otherwise.
                disclaimerView.setVisibility(disclaimerView.isShown() ? View.GONE : View.VISIBLE);
                disclaimerContainer.clearFocus();
                disclaimerContainer.requestFocus();
                if (disclaimerView.isShown()) {
                    disclaimerToggle.setText(R.string.hide_disclaimer);
                    return;
                }
                disclaimerToggle.setText(R.string.show_disclaimer);
            }
        });
    }

    /**
     * Replaces the menu item with a custom action view. Tapping it opens HomePageAfterLogin with
     * FLAG_ACTIVITY_CLEAR_TOP, which removes activities above an existing home instance, and
     * finishes this screen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_cart_home, menu);
        MenuItem item = menu.findItem(R.id.item);
        MenuItemCompat.setActionView(item, R.layout.home_cart_action);
        LinearLayout homeLay = (LinearLayout) MenuItemCompat.getActionView(item);
        homeLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent a = new Intent(getApplicationContext(), HomePageAfterLogin.class);
                a.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(a);
                finish();
                overridePendingTransition(R.anim.seed_enter, R.anim.seed_exit);
            }
        });
        return true;
    }

    /**
     * Only the toolbar's up arrow is handled here, finishing with the seed animations; every other
     * item goes to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        finish();
        overridePendingTransition(R.anim.seed_enter, R.anim.seed_exit);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = 1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Runs after onCreate and on every return to this screen. It clears the paused flag, re-reads
     * user id, token and cart count from the session so values written by createLoginSession are
     * picked up, and queues WishlistCheckTask after the tasks from onCreate.
     */
    @Override
    public void onResume() {
        super.onResume();
        paused = 0;
        session = new SessionManager(getApplicationContext());
        HashMap user = session.getUserDetails();
        userId = (String) user.get("userid");
        token = (String) user.get("token");
        cartCount = (String) user.get("cart");
        // When the stored count is "0", the button text returns to the add label; the TextWatcher
        // or a later ProductsTask run can change it again.
        if (!cartCount.equals("0")) {
            cartLayout.setVisibility(View.GONE);
            cartCountView.setText(cartCount);
        } else {
            cartLayout.setVisibility(View.GONE);
            cartActionText.setText(getString(R.string.add_to_cart_label));
        }
        // Deal type "0" and the intent's deal id are sent, matching the fixed "0" passed with the
        // other deal requests.
        new WishlistCheckTask().execute("0", dealIdParam);
    }

    /**
     * Fetches getdealsdetails for the deal id and, on the main thread, turns the response into the
     * whole screen: deal fields, coupons, offer rows, option rows, cart state, image pager, coupon
     * list and pickup date strip. It is also rerun after a successful wishlist add or cart change
     * to refresh those values.
     */
    private class ProductsTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... args) {
            String url = baseUrl + "getdealsdetails";
            ApiClient serviceHandler = new ApiClient(getApplicationContext());
            // The raw response is also kept in dealsResponse before being returned to
            // onPostExecute.
            dealsResponse = serviceHandler.fetchByIdForUser(url, args[0], userId, token);
            return dealsResponse;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The progress bar gives way to the preview before parsing, so the preview appears
            // even when the response is empty and the alert screen is opened.
            dealsProgress.setVisibility(View.GONE);
            dataPreview.setVisibility(View.VISIBLE);
            AnimationHelper.animate(animator, AnimationHelper.Direction.BOTTOM_TOP);
            try {
                bestPriceLayoutRelative.setEnabled(true);
                // An empty body or an empty data array opens JsonResponseAlertActivity. A JSON
                // error anywhere in this try block goes to trackException and skips the rest of
                // the block, while the image, coupon list and date steps below still run.
                if (result == null || result.equals("")) {
                    Intent intent = new Intent(SeedDetailsActivity.this, JsonResponseAlertActivity.class);
                    startActivity(intent);
                } else {
                    JSONObject jsonObj = new JSONObject(result);
                    JSONArray jsonMainNode = jsonObj.getJSONArray("data");
                    if (jsonMainNode.length() == 0) {
                        Intent intent = new Intent(SeedDetailsActivity.this, JsonResponseAlertActivity.class);
                        startActivity(intent);
                    } else {
                        // Every field in this loop is read from data[0]: most from its deals_data
                        // object, plus offer and view_status from data[0] itself.
                        for (int i = 0; i < jsonMainNode.length(); i++) {
                            JSONObject jsonObject2 = jsonMainNode.getJSONObject(0);
                            JSONObject jsonObject3 = jsonObject2.getJSONObject("deals_data");
                            dealId = jsonObject3.getString("id");
                            price = jsonObject3.getString("price");
                            optionsId = jsonObject3.getString("options_id");
                            minAllowedQty = jsonObject3.getString("min_allowed_qty");
                            availableQty = jsonObject3.getString("available_qty");
                            bestPriceMinQty = jsonObject3.getString("best_price_min_qty");
                            discountPrice = jsonObject3.getString("discount_price");
                            endDate = jsonObject3.getString("end_date");
                            startDate = jsonObject3.getString("start_date");
                            ownerId = jsonObject3.getString("owner_id");
                            jsonObject3.getString("cname");
                            preDays = jsonObject3.getString("pre_days");
                            remDays = jsonObject3.getString("rem_days");
                            coastName = jsonObject3.getString("coast_name");
                            shopName = jsonObject3.getString("sname");
                            // The main image URL is imageBaseUrl followed by the image name from
                            // the response.
                            imageUrl = imageBaseUrl + jsonObject3.getString("image");
                            rate = jsonObject3.getString("rate");
                            ownerName = jsonObject3.getString("oname");
                            sellerUserName = jsonObject3.getString("uname");
                            caa = jsonObject3.getString("caa");
                            caaDate = jsonObject3.getString("caa_date");
                            vendorEmail = jsonObject3.getString("email");
                            vendorPhone = jsonObject3.getString("phone");
                            vendorId = jsonObject3.getString("vid");
                            address = jsonObject3.getString("address");
                            location = jsonObject3.getString("location");
                            hatchDescription = jsonObject3.getString("hatch_desc");
                            latitude = jsonObject3.getString("vlat");
                            longitude = jsonObject3.getString("vlongi");
                            termsConditions = jsonObject3.getString("terms_conditions");
                            shipment = jsonObject3.getString("shipment");
                            shipmentEligible = jsonObject3.getString("shipment_eligible");
                            shipmentKms = jsonObject3.getString("shipment_kms");
                            creditFacility = jsonObject3.getString("credit_facility");
                            sellerRank = jsonObject3.getString("seller_rank");
                            coastValue = jsonObject3.getString("coast");
                            offer = jsonObject2.getString("offer");
                            viewStatus = jsonObject2.getString("view_status");
                        }
                    }

                    // The rating is shown unless it is "null", empty or "0".
                    if (!rate.equals("null") && !rate.equals("") && !rate.equals("0")) {
                        rateValueView.setVisibility(View.VISIBLE);
                        rateValueView.setText(rate);
                    } else {
                        rateValueView.setVisibility(View.GONE);
                    }

                    // The first coupon goes to couponMapList for the inline list; the rest go to
                    // extraCouponList for the more-coupons tooltip, whose link shows only with two
                    // or more coupons. Example: three coupons put one inline and two in the
                    // tooltip.
                    JSONArray couponsArray = jsonObj.getJSONArray("coupons");
                    if (couponsArray.length() == 0) {
                        couponsLayout.setVisibility(View.GONE);
                    } else {
                        // Clearing first keeps a rerun of ProductsTask from adding the same coupon
                        // a second time.
                        couponMapList.clear();
                        couponsLayout.setVisibility(View.VISIBLE);
                        JSONObject couponObject = couponsArray.getJSONObject(0);
                        String couponCode = couponObject.getString("coupon_code");
                        String couponDescription = couponObject.getString("description");
                        String value = couponObject.getString("value");
                        String value_type = couponObject.getString("value_type");
                        HashMap couponMap = new HashMap<>();
                        couponMap.put("title", couponCode);
                        couponMap.put("message", couponDescription);
                        couponMap.put("price", value);
                        couponMap.put("price_type", value_type);
                        couponMapList.add(couponMap);
                    }

                    if (couponsArray.length() > 1) {
                        moreCouponsView.setVisibility(View.VISIBLE);
                    } else {
                        moreCouponsView.setVisibility(View.GONE);
                    }
                    // Cleared on every run for the same reason, and also when there are no
                    // coupons, so stale extras do not survive a refresh.
                    extraCouponList.clear();
                    for (int z = 1; z < couponsArray.length(); z++) {
                        JSONObject couponObject = couponsArray.getJSONObject(z);
                        String couponCode = couponObject.getString("coupon_code");
                        String couponDescription = couponObject.getString("description");
                        String value = couponObject.getString("value");
                        String value_type = couponObject.getString("value_type");
                        HashMap couponMap = new HashMap<>();
                        couponMap.put("title", couponCode);
                        couponMap.put("message", couponDescription);
                        couponMap.put("price", value);
                        couponMap.put("price_type", value_type);
                        extraCouponList.add(couponMap);
                    }

                    JSONObject offersDetailsObject = jsonObj.getJSONObject("offers_details");
                    aquaCashTitle = offersDetailsObject.getString("aqua_cash_title");
                    promoDiscountTitle = offersDetailsObject.getString("promo_discount_title");
                    promoDiscountDisc = offersDetailsObject.getString("promo_discount_disc");
                    promoOwnerTitle = offersDetailsObject.getString("promo_discount_ownr_title");
                    promoOwnerDisc = offersDetailsObject.getString("promo_discount_ownr_disc");
                    fullAquaCashTitle = offersDetailsObject.getString("full_aquacash_back_title");
                    fullAquaCashDisc = offersDetailsObject.getString("full_aquacash_back_disc");
                    earnOfferTitle = offersDetailsObject.getString("pur_ern_ofr_title");
                    earnOfferDesc = offersDetailsObject.getString("pur_ern_ofr_desc");

                    JSONObject dealOptionsObject = jsonObj.getJSONObject("deal_options");
                    nauplii = dealOptionsObject.getString("nauplii");
                    brodId = dealOptionsObject.getString("brod_id");
                    brodName = dealOptionsObject.getString("brod_name");
                    cultureDaysId = dealOptionsObject.getString("cultrDays_id");
                    cultureDays = dealOptionsObject.getString("cultrDays_days");
                    daignId = dealOptionsObject.getString("daign_id");
                    daignName = dealOptionsObject.getString("daign_name");
                    pkgId = dealOptionsObject.getString("pkg_id");
                    pkgSize = dealOptionsObject.getString("pkg_size");
                    waterId = dealOptionsObject.getString("water_id");
                    waterType = dealOptionsObject.getString("water_type");
                    feedId = dealOptionsObject.getString("feed_id");
                    feedParentId = dealOptionsObject.getString("feed_parent_id");
                    feedIsOptions = dealOptionsObject.getString("feed_isOptions");
                    feedSub = dealOptionsObject.getString("feed_sub");
                    pcrTests = dealOptionsObject.getString("pcr_tests");
                    emiStatus = jsonObj.getString("emi_opt_sts");
                    emiOptionDesc = jsonObj.getString("emi_opt_desc");
                    // Integer.parseInt throws on a non-numeric prebook_days, ending this try block
                    // before any of the fields below it are set.
                    prebookDays = Integer.parseInt(jsonObj.getString("prebook_days"));
                    imageCountText = jsonObj.getString("imgsCount");
                    creditTitle = jsonObj.getString("credit_title");
                    sellerRank = jsonObj.getString("seller_rank");
                    freeShipment = jsonObj.getString("free_shipment");
                    creditFacility = jsonObj.getString("credit_facility");
                    viewsCount = jsonObj.getString("views_count");
                    recommends = jsonObj.getString("recomends");
                    shippingMsg = jsonObj.getString("shipping_msg");
                    description = jsonObj.getString("description");
                    terms = jsonObj.getString("terms");

                    // Zipcodes equal to "0" or shorter than six characters are blanked, so only a
                    // value of six or more characters is prefilled into pincodeInput when free
                    // shipment applies.
                    userZipcode = jsonObj.getString("user_zipcode");
                    if (userZipcode.equals("0") || userZipcode.length() < 6) {
                        userZipcode = "";
                    }

                    cartQty = jsonObj.getString("cart_qty");
                    cartDay = jsonObj.getString("cart_day");
                    cartMonth = jsonObj.getString("cart_month");
                    cartYear = jsonObj.getString("cart_year");
                    cartPlSize = jsonObj.getString("cart_pl_size");
                    cartSalinity = jsonObj.getString("cart_salinity");
                    isInCart = jsonObj.getString("is_cart");
                    freeShipMsg = jsonObj.getString("free_ship_msg");
                    couponsList = jsonObj.getString("cpns_list");
                    wishlistFlag = jsonObj.getString("wishLst_flag");
                    // The server value replaces the local flag; with "1", generateSocialList below
                    // may still lower it to "0".
                    zendeskFlag = jsonObj.getString("zendesk_flag");
                    previousOrder = jsonObj.getString("previous_order");
                    wbUrl = jsonObj.getString("wb_url");
                    bestPriceText = jsonObj.getString("best_price_txt");
                    disclaimerFlag = jsonObj.getString("disclaimer_flag");
                    disclaimerText = jsonObj.getString("disclaimer_txt");

                    // Only "1" shows the disclaimer; its text is HTML rendered in compact mode.
                    if (disclaimerFlag.equals("1")) {
                        disclaimerLayout.setVisibility(View.VISIBLE);
                        disclaimerView.setText(Html.fromHtml(disclaimerText, Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        disclaimerLayout.setVisibility(View.GONE);
                    }

                    // The previous-order line is shown unless previous_order is empty or "null".
                    if (!previousOrder.equals("") && !previousOrder.equals("null")) {
                        lastOrderView.setText(previousOrder);
                        lastOrderView.setVisibility(View.VISIBLE);
                    } else {
                        lastOrderView.setVisibility(View.GONE);
                    }

                    // With any flag other than "1" the generic chat icon and text are shown
                    // without scanning packages.
                    if (zendeskFlag.equals("1")) {
                        generateSocialList();
                    } else {
                        whatsappIcon.setImageDrawable(getResources().getDrawable(R.drawable.chat_icon));
                        whatsappStatusText.setText(getResources().getString(R.string.chat_with_us));
                    }

                    // The price view starts at the minimum quantity in millions; min_allowed_qty
                    // 200000 shows 0.2 until the plus or minus handlers change it.
                    double priceD = Double.parseDouble(minAllowedQty) / 1E06;
                    priceValueView.setText("" + priceD);

                    // Setting the listener again on a rerun replaces the previous one; the
                    // description is read when the name is tapped.
                    ownerNameView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showHatcheryDescription();
                        }
                    });
                    shopNameView.setText(shopName);
                    shopNameView.setTypeface(typeface);
                    ownerNameView.setText(ownerName);
                    ownerNameView.setTypeface(typeface);
                    ownerLabelView.setText(ownerName);
                    coastView.setText(coastValue);
                    coastView.setTypeface(typeface);
                    ownerLabelView.setTypeface(typeface);
                    oldPriceView.setTypeface(typeface);
                    offerPriceView.setTypeface(typeface);
                    bestPriceView.setTypeface(typeface);
                    rateLabel.setTypeface(typeface);
                    feedLabel.setTypeface(typeface);
                    label12.setTypeface(typeface);
                    // The best price text is the label followed by discount_price exactly as
                    // received.
                    bestPriceView.setText(getString(R.string.best_price_label) + discountPrice);

                    try {
                        // PriceFormatter.getDiscount computes the saving from price and
                        // discount_price. An empty result, "0" or one of the listed zero-amount
                        // formats hides both price views; otherwise the saving is shown next to
                        // the MRP.
                        String discountedPrice = priceCalculator.getDiscount(price, discountPrice);
                        if (discountedPrice.equals("") || discountedPrice.equals(null) || discountedPrice.isEmpty()
                                || discountedPrice.equals("0") || discountedPrice.equals(0)
                                || discountedPrice.equals("\u20b90.00") || discountedPrice.equals("\u20b9\u00a00.00")) {
                            offerPriceView.setVisibility(View.GONE);
                            oldPriceView.setVisibility(View.GONE);
                        } else {
                            offerPriceView.setVisibility(View.VISIBLE);
                            oldPriceView.setVisibility(View.VISIBLE);
                            offerPriceView.setText(getString(R.string.you_save_label) + " " + discountedPrice);
                            oldPriceView.setText(getResources().getString(R.string.mrp_label) + ": \u20b9" + price);
                            // OR-ing in STRIKE_THRU_TEXT_FLAG keeps the view's other paint flags
                            // while striking through the MRP.
                            oldPriceView.setPaintFlags(oldPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Same mapping as WishlistCheckTask: "1" shows the view-wishlist state and
                    // stores 0, any other value shows the add state and stores 1.
                    if (wishlistFlag.equals("1")) {
                        wishlistButtonText.setText(getString(R.string.view_wishlist_label));
                        wishlistIcon.setImageResource(R.drawable.wishlist_added);
                        wishlistState = 0;
                    } else {
                        wishlistButtonText.setText(getString(R.string.add_to_wishlist_label));
                        wishlistIcon.setImageResource(R.drawable.wishlist_add);
                        wishlistState = 1;
                    }

                    // In the cart, the quantity shows cart_qty and the button shows the view
                    // label; otherwise the quantity starts at the minimum with the add label. The
                    // icons compare the quantity as text with the limits: equal to the minimum
                    // greys out minus, equal to the available amount greys out plus.
                    if (isInCart.equals("1")) {
                        cartActionText.setText(getString(R.string.view_cart_label));
                        // This setText also triggers the quantity TextWatcher, which with isInCart
                        // "1" and a matching quantity sets the view label once more.
                        quantityInput.setText(cartQty);

                        if (cartQty.equalsIgnoreCase(minAllowedQty)) {
                            minusButton.setImageDrawable(getResources().getDrawable(R.drawable.minus_disabled));
                        } else if (cartQty.equalsIgnoreCase(availableQty)) {
                            plusButton.setImageDrawable(getResources().getDrawable(R.drawable.plus_disabled));
                        } else {
                            minusButton.setImageDrawable(getResources().getDrawable(R.drawable.minus_enabled));
                            plusButton.setImageDrawable(getResources().getDrawable(R.drawable.plus_enabled));
                        }
                    } else {
                        cartActionText.setText(getString(R.string.add_to_cart_label));
                        quantityInput.setText(minAllowedQty);

                        if (quantityInput.getText().toString().equalsIgnoreCase(minAllowedQty)) {
                            minusButton.setImageDrawable(getResources().getDrawable(R.drawable.minus_disabled));
                        } else if (quantityInput.getText().toString().equalsIgnoreCase(availableQty)) {
                            plusButton.setImageDrawable(getResources().getDrawable(R.drawable.plus_disabled));
                        } else {
                            minusButton.setImageDrawable(getResources().getDrawable(R.drawable.minus_enabled));
                            plusButton.setImageDrawable(getResources().getDrawable(R.drawable.plus_enabled));
                        }
                    }

                    if (cartCount.equals("0")) {
                        cartLayout.setVisibility(View.GONE);
                    } else {
                        cartLayout.setVisibility(View.GONE);
                        cartCountView.setText(cartCount);
                    }

                    // terms is HTML and its row is descriptionLayout; an empty value hides that
                    // row.
                    if (!terms.equals("")) {
                        descriptionLayout.setVisibility(View.VISIBLE);
                        termsView.setTypeface(typeface);
                        termsView.setText(Html.fromHtml(terms));
                    } else {
                        descriptionLayout.setVisibility(View.GONE);
                    }

                    // Four cases on views_count and recomends: both "0" hide the whole ratings
                    // row; otherwise each count and its icon appear only when that count is not
                    // "0".
                    if (recommends.equals("0") && viewsCount.equals("0")) {
                        ratingsLayout.setVisibility(View.GONE);
                        viewsIcon.setVisibility(View.GONE);
                        recommendsIcon.setVisibility(View.GONE);
                    } else if (recommends.equals("0") && (!viewsCount.equals("0"))) {
                        ratingsLayout.setVisibility(View.VISIBLE);
                        recommendsIcon.setVisibility(View.GONE);
                        viewsIcon.setVisibility(View.VISIBLE);
                        if (viewsCount.equals("1")) {
                            viewsCountView.setVisibility(View.VISIBLE);
                            viewsCountView.setText(viewsCount);
                            recommendsView.setVisibility(View.GONE);
                        } else {
                            viewsCountView.setVisibility(View.VISIBLE);
                            viewsCountView.setText(viewsCount);
                            recommendsView.setVisibility(View.GONE);
                        }
                    } else if (!recommends.equals("0") && viewsCount.equals("0")) {
                        ratingsLayout.setVisibility(View.VISIBLE);
                        viewsIcon.setVisibility(View.GONE);
                        recommendsIcon.setVisibility(View.VISIBLE);
                        if (recommends.equals("1")) {
                            recommendsView.setText(recommends);
                            recommendsView.setVisibility(View.VISIBLE);
                            viewsCountView.setVisibility(View.GONE);
                        } else {
                            recommendsView.setText(recommends);
                            recommendsView.setVisibility(View.VISIBLE);
                            viewsCountView.setVisibility(View.GONE);
                        }
                    } else if (!recommends.equals("0") && (!viewsCount.equals("0"))) {
                        ratingsLayout.setVisibility(View.VISIBLE);
                        viewsIcon.setVisibility(View.VISIBLE);
                        recommendsIcon.setVisibility(View.VISIBLE);
                        if (viewsCount.equals("1")) {
                            viewsCountView.setVisibility(View.VISIBLE);
                            viewsCountView.setText(viewsCount);
                        } else {
                            viewsCountView.setVisibility(View.VISIBLE);
                            viewsCountView.setText(viewsCount);
                        }

                        if (recommends.equals("1")) {
                            recommendsView.setText(recommends);
                            recommendsView.setVisibility(View.VISIBLE);
                        } else {
                            recommendsView.setText(recommends);
                            recommendsView.setVisibility(View.VISIBLE);
                        }
                    }

                    // EMI options show only for emi_opt_sts "1", with emi_opt_desc as their text.
                    if (emiStatus.equals("1")) {
                        emiLayout.setVisibility(View.VISIBLE);
                        emiDescView.setText(emiOptionDesc);
                    } else {
                        emiLayout.setVisibility(View.GONE);
                    }

                    // The shipping row is shown in both cases with free_ship_msg; free shipment
                    // additionally shows freeShipLayout and prefills pincodeInput with
                    // userZipcode, which may be empty.
                    if (!freeShipment.equals("0")) {
                        shippingMsgTextView.setText(freeShipMsg);
                        shippingLayout.setVisibility(View.VISIBLE);
                        freeShipLayout.setVisibility(View.VISIBLE);
                        pincodeInput.setText(userZipcode);
                    } else {
                        shippingLayout.setVisibility(View.VISIBLE);
                        shippingMsgTextView.setText(freeShipMsg);
                        freeShipLayout.setVisibility(View.GONE);
                    }

                    // The credit row is hidden for credit_facility "0"; any other value shows
                    // credit_title.
                    if (creditFacility.equals("0")) {
                        creditLayout.setVisibility(View.GONE);
                    } else {
                        creditFacilityView.setText(creditTitle);
                        creditLayout.setVisibility(View.VISIBLE);
                    }

                    // shipping_msg gets its own row, hidden when the message is empty.
                    if (!shippingMsg.equals("")) {
                        shippingInfoLayout.setVisibility(View.VISIBLE);
                        shippingMsgView.setText(shippingMsg);
                    } else {
                        shippingInfoLayout.setVisibility(View.GONE);
                    }

                    // description fills notesLayout, which is hidden when the value is empty.
                    if (description.equals("")) {
                        notesLayout.setVisibility(View.GONE);
                    } else {
                        descriptionView.setText(description);
                        notesLayout.setVisibility(View.VISIBLE);
                    }
                    // The earn-offer row shows pur_ern_ofr_desc and is hidden when it is empty.
                    if (!earnOfferDesc.equals("")) {
                        earnOfferView.setText(earnOfferDesc);
                        earnOfferLayout.setVisibility(View.VISIBLE);
                    } else {
                        earnOfferLayout.setVisibility(View.GONE);
                    }
                    if (!creditFacility.equals("0")) {
                        creditFacilityView.setText(creditTitle);
                        creditLayout.setVisibility(View.VISIBLE);
                    } else {
                        creditLayout.setVisibility(View.GONE);
                    }

                    // The promo and full cash-back rows need both title and description to be
                    // non-empty; the owner promo row below shows when either is non-empty. Only
                    // the title text is displayed in each row.
                    if (!promoDiscountTitle.equals("") && !promoDiscountDisc.equals("")) {
                        promoDiscountView.setText(promoDiscountTitle);
                        promoDiscountView.setTypeface(typeface);
                        promoDiscountLayout.setVisibility(View.VISIBLE);
                    } else {
                        promoDiscountLayout.setVisibility(View.GONE);
                    }
                    if (promoOwnerTitle.equals("") && promoOwnerDisc.equals("")) {
                        promoOwnerLayout.setVisibility(View.GONE);
                    } else {
                        promoOwnerLayout.setVisibility(View.VISIBLE);
                        ownerPromoView.setText(promoOwnerTitle);
                        ownerPromoView.setTypeface(typeface);
                    }

                    if (!fullAquaCashTitle.equals("") && !fullAquaCashDisc.equals("")) {
                        fullAquaCashView.setText(fullAquaCashTitle);
                        fullAquaCashView.setTypeface(typeface);
                        fullAquaCashLayout.setVisibility(View.VISIBLE);
                    } else {
                        fullAquaCashLayout.setVisibility(View.GONE);
                    }
                    // The options section is hidden only when every option value is "0" and caa
                    // equals "no" in any letter case; the rows below still hide themselves
                    // individually.
                    if (brodName.equals("0") && nauplii.equals("0") && feedSub.equals("0") && waterType.equals("0")
                            && cultureDays.equals("0") && pkgSize.equals("0") && daignName.equals("0")
                            && pcrTests.equals("0") && caa.equalsIgnoreCase("no")) {
                        extrasLayout.setVisibility(View.GONE);
                    } else {
                        extrasLayout.setVisibility(View.VISIBLE);
                    }

                    // Any caa value other than exactly "No" is shown with the caa_approved_on text
                    // and caa_date.
                    if (!caa.equals("No")) {
                        caaView.setText(caa + getString(R.string.caa_approved_on) + caaDate);
                        caaView.setTypeface(typeface);
                    } else {
                        caaRow.setVisibility(View.GONE);
                    }
                    // A "0" option value hides its row together with the divider paired with it; a
                    // non-zero value sets the text and typeface.
                    if (!brodName.equals("0")) {
                        brodView.setText(brodName);
                        brodView.setTypeface(typeface);
                    } else {
                        brodRow.setVisibility(View.GONE);
                        divider0.setVisibility(View.GONE);
                    }
                    if (nauplii.equals("0")) {
                        naupliiRow.setVisibility(View.GONE);
                        divider1.setVisibility(View.GONE);
                    } else {
                        naupliiRow.setVisibility(View.VISIBLE);
                        divider1.setVisibility(View.VISIBLE);
                    }
                    if (!nauplii.equals("0")) {
                        naupliiView.setText(nauplii);
                        naupliiView.setTypeface(typeface);
                        naupliiRow.setVisibility(View.VISIBLE);
                        divider1.setVisibility(View.VISIBLE);
                    } else {
                        naupliiRow.setVisibility(View.GONE);
                        divider1.setVisibility(View.GONE);
                    }
                    if (!feedSub.equals("0")) {
                        feedSubView.setText(feedSub);
                        feedSubView.setTypeface(typeface);
                        feedSubRow.setVisibility(View.VISIBLE);
                        divider2.setVisibility(View.VISIBLE);
                    } else {
                        feedSubRow.setVisibility(View.GONE);
                        divider2.setVisibility(View.GONE);
                    }

                    if (!waterType.equals("0")) {
                        waterTypeView.setText(waterType);
                        waterTypeView.setTypeface(typeface);
                        waterTypeRow.setVisibility(View.VISIBLE);
                        divider3.setVisibility(View.VISIBLE);
                    } else {
                        waterTypeRow.setVisibility(View.GONE);
                        divider3.setVisibility(View.GONE);
                    }

                    if (!cultureDays.equals("0")) {
                        // The culture days value is shown with the culture_days_suffix string
                        // appended.
                        cultureDaysView.setText(cultureDays + getString(R.string.culture_days_suffix));
                        cultureDaysView.setTypeface(typeface);
                        cultureDaysRow.setVisibility(View.VISIBLE);
                        divider4.setVisibility(View.VISIBLE);
                    } else {
                        cultureDaysRow.setVisibility(View.GONE);
                        divider4.setVisibility(View.GONE);
                    }

                    if (!pkgSize.equals("0")) {
                        pkgSizeView.setText(pkgSize);
                        pkgSizeView.setTypeface(typeface);
                        pkgSizeRow.setVisibility(View.VISIBLE);
                        divider5.setVisibility(View.VISIBLE);
                    } else {
                        pkgSizeRow.setVisibility(View.GONE);
                        divider5.setVisibility(View.GONE);
                    }

                    if (!daignName.equals("0")) {
                        daignView.setText(daignName);
                        daignView.setTypeface(typeface);
                        diseaseRow.setVisibility(View.VISIBLE);
                        divider6.setVisibility(View.VISIBLE);
                    } else {
                        diseaseRow.setVisibility(View.GONE);
                        divider6.setVisibility(View.GONE);
                    }

                    if (!pcrTests.equals("0")) {
                        pcrTestsView.setText(pcrTests);
                        pcrTestsView.setTypeface(typeface);
                        qualityRow.setVisibility(View.VISIBLE);
                        divider7.setVisibility(View.VISIBLE);
                    } else {
                        qualityRow.setVisibility(View.GONE);
                        divider7.setVisibility(View.GONE);
                    }

                    // extraInfoView is hidden only when EMI is off and every offer title and
                    // description is empty.
                    if (!emiStatus.equals("1") && earnOfferDesc.equals("") && fullAquaCashTitle.equals("")
                            && fullAquaCashDisc.equals("") && promoOwnerTitle.equals("") && promoOwnerDisc.equals("")
                            && promoDiscountTitle.equals("") && promoDiscountDisc.equals("")) {
                        extraInfoView.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                AnalyticsApplication.getInstance().trackException(e);
            }

            // Images are parsed in a separate try, so an error in the block above still leaves the
            // pager filled. Each entry carries the image id, the full URL, the intent's deal id
            // and a fixed pid value for DealPagerAdapter.
            try {
                imageList.clear();
                if (result == null) {
                    Toast.makeText(getApplicationContext(), R.string.server_not_responding, Toast.LENGTH_SHORT).show();
                } else {
                    JSONArray jsonMainNode1 = new JSONObject(result).getJSONArray("imgs");
                    for (int j1 = 0; j1 < jsonMainNode1.length(); j1++) {
                        HashMap itemMap = new HashMap<>();
                        JSONObject jsonObject3 = jsonMainNode1.getJSONObject(j1);
                        itemMap.put("imageid", jsonObject3.getString("id"));
                        itemMap.put("image", imageBaseUrl + jsonObject3.getString("img"));
                        itemMap.put("dealid", dealIdParam);
                        itemMap.put("pid", "robin");
                        imageList.add(itemMap);
                    }
                }
            } catch (Exception e) {
                AnalyticsApplication.getInstance().trackException(e);
            }

            // The pager's adapter and the indicator binding are recreated on every run of this
            // task.
            ViewPager vpPager = (ViewPager) findViewById(R.id.vpPager);
            imagePagerAdapter = new DealPagerAdapter(SeedDetailsActivity.this, imageList);
            vpPager.setAdapter(imagePagerAdapter);
            CircleIndicator indicator = (CircleIndicator) findViewById(R.id.indicator);
            vpPager.setAdapter(imagePagerAdapter);
            indicator.setViewPager(vpPager);
            indicator.setVisibility(View.VISIBLE);

            CouponAdapter couponAdapter1 = new CouponAdapter(SeedDetailsActivity.this, couponMapList);
            couponListView.setAdapter(couponAdapter1);
            // Called after setAdapter, because the height is computed from the adapter's rows.
            setListViewHeightBasedOnItems(couponListView);
            try {
                // Only the exact value "1" shows this first free-shipping banner.
                if (freeShipment.equals("1")) {
                    freeShipLayoutFirst.setVisibility(View.VISIBLE);
                } else {
                    freeShipLayoutFirst.setVisibility(View.GONE);
                }

                // Builds one chip entry per calendar day from start_date to end_date, both in
                // dd-MMM-yyyy. Stepping by 86400000 ms from the start gives four entries for dates
                // three days apart. A null or unparsable date throws out of this try block before
                // dateList.clear(), so the strip keeps its earlier dates.
                List dates = new ArrayList<>();
                String start_date = startDate;
                String end_date = endDate;
                DateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy");
                Date startDay;
                try {
                    startDay = formatter.parse(start_date);
                } catch (ParseException e) {
                    e.printStackTrace();
                    startDay = null;
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    startDay = null;
                }
                Date endDay;
                try {
                    endDay = formatter.parse(end_date);
                } catch (ParseException e) {
                    e.printStackTrace();
                    endDay = null;
                }

                // one entry per day from the start date to the end date
                long endTime = endDay.getTime();
                for (long curTime = startDay.getTime(); curTime <= endTime; curTime += 86400000L) {
                    dates.add(new Date(curTime));
                }

                dateList.clear();
                for (int i = 0; i < dates.size(); i++) {
                    // Formatting and splitting on '-' yields the day, the month abbreviation and
                    // the year, the same strings compared with cart_day, cart_month and cart_year
                    // below and in DateAdapter.
                    String[] newDate = formatter.format((Date) dates.get(i)).split("-");
                    HashMap itemMap = new HashMap<>();
                    itemMap.put("day", newDate[0]);
                    itemMap.put("month", newDate[1]);
                    itemMap.put("year", newDate[2]);
                    dateList.add(itemMap);
                    Log.e("Date--->", newDate[0] + " " + newDate[1] + " " + newDate[2]);
                }
            } catch (Exception e) {
                Log.e("Issue", "SeedDetailsonPostExecute: " + e.toString());
            }

            dateRecycler = (RecyclerView) findViewById(R.id.dateRecycler);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(SeedDetailsActivity.this,
                    LinearLayoutManager.HORIZONTAL, false);
            // The new adapter parses cartPosition when constructed, so after a rerun it starts on
            // the chip that was last bound as selected.
            dateAdapter = new DateAdapter(dateList);
            dateRecycler.setLayoutManager(mLayoutManager);
            dateRecycler.setAdapter(dateAdapter);

            // When the deal is in the cart, the chip matching cart_day, cart_month and cart_year
            // is selected; its bind then writes that date into pickupDateText and its index into
            // cartPosition.
            if (isInCart.equals("1")) {
                for (int z1 = 0; z1 < dateList.size(); z1++) {
                    HashMap dateMap = (HashMap) dateList.get(z1);
                    if (((String) dateMap.get("day")).equals(cartDay)
                            && ((String) dateMap.get("month")).equals(cartMonth)
                            && ((String) dateMap.get("year")).equals(cartYear)) {
                        dateAdapter.selectPosition(z1);
                        dateAdapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dealsProgress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads PL size and salinity choices from DealPlSalinity and fills both spinners. Each list
     * begins with a header label at index 0, so the first real value is at index 1. An error
     * status opens the login screen and finishes this activity.
     */
    private class SalinityLoader extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            String url = baseUrl + "DealPlSalinity";
            ApiClient serviceHandler = new ApiClient(SeedDetailsActivity.this);
            return serviceHandler.fetchDeal(url, userId, token, params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                if (result != null && !result.equals("")) {
                    JSONObject jsonObject = new JSONObject(result);
                    try {
                        plSizeList = new ArrayList<>();
                        plSizeList.add("PL Size");
                        salinityList = new ArrayList<>();
                        if (jsonObject.getString("status").equalsIgnoreCase("error")) {
                            Intent i = new Intent(SeedDetailsActivity.this, SocialLoginActivity.class);
                            startActivity(i);
                            finish();
                            overridePendingTransition(R.anim.flash_ad_enter, R.anim.flash_ad_exit);
                        }
                        JSONArray plSizeArray = jsonObject.getJSONArray("plsizes");
                        for (int j = 0; j < plSizeArray.length(); j++) {
                            // Entries are cast to Integer, so a value that org.json parses as
                            // another number type or as a string throws ClassCastException and
                            // ends this block before the spinner gets its adapter.
                            int pl = (Integer) plSizeArray.get(j);
                            plSizeList.add("" + pl);
                        }
                        PlSizeAdapter adapter = new PlSizeAdapter(SeedDetailsActivity.this, plSizeList);
                        plSizeSpinner.setAdapter(adapter);

                        // Preselects the cart's PL size by matching text. With no match, or when
                        // the deal is not in the cart, the spinner stays at the header entry.
                        if (isInCart.equals("1")) {
                            for (int j = 0; j < plSizeList.size(); j++) {
                                if (((String) plSizeList.get(j)).equals(cartPlSize)) {
                                    plSizeSpinner.setSelection(j);
                                    selectedPlSize = (String) plSizeList.get(j);
                                }
                            }
                        }
                        // A spinner reports its initial selection to this listener after layout,
                        // so without a user pick selectedPlSize becomes the header entry at index
                        // 0.
                        plSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                // Picking the cart's own PL size leaves the label as it is; any
                                // other value switches it to update when the deal is in the cart.
                                selectedPlSize = (String) plSizeList.get(position);
                                if (isInCart.equals("1")) {
                                    if (((String) plSizeList.get(position)).equals(cartPlSize)) {
                                        Log.e("Data", "onItemSelected: PL Sizze not changed");
                                        return;
                                    }
                                    cartActionText.setText(getString(R.string.update_cart_label));
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });
                    } catch (Exception e) {
                        AnalyticsApplication.getInstance().trackException(e);
                        e.printStackTrace();
                        Log.e("Issue", "SeedDetails onPostExecute:@pl salinity" + e.toString());
                    }

                    // Salinity is parsed in its own try, so a PL size error does not stop the
                    // salinity spinner from being filled.
                    try {
                        salinityList = new ArrayList<>();
                        salinityList.add("Salinity");
                        JSONArray salinityArray = jsonObject.getJSONArray("salinities");
                        for (int j = 0; j < salinityArray.length(); j++) {
                            int sal = (Integer) salinityArray.get(j);
                            salinityList.add("" + sal);
                        }
                        PlSizeAdapter adapter = new PlSizeAdapter(SeedDetailsActivity.this, salinityList);
                        salinitySpinner.setAdapter(adapter);

                        if (isInCart.equals("1")) {
                            for (int j = 0; j < salinityList.size(); j++) {
                                if (((String) salinityList.get(j)).equals(cartSalinity)) {
                                    salinitySpinner.setSelection(j);
                                    selectedSalinity = (String) salinityList.get(j);
                                }
                            }
                        }
                        salinitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                selectedSalinity = (String) salinityList.get(position);
                                if (isInCart.equals("1")) {
                                    if (((String) salinityList.get(position)).equals(cartSalinity)) {
                                        Log.e("Data", "onItemSelected: salinity not changed");
                                        return;
                                    }
                                    cartActionText.setText(getString(R.string.update_cart_label));
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });
                    } catch (Exception e) {
                        AnalyticsApplication.getInstance().trackException(e);
                        e.printStackTrace();
                        Log.e("Issue", "SeedDetails onPostExecute:@pl salinity" + e.toString());
                    }
                } else {
                    // Reached for a null or empty response; neither spinner gets an adapter then.
                    Toast.makeText(getApplicationContext(), R.string.server_not_responding, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                AnalyticsApplication.getInstance().trackException(e);
                e.printStackTrace();
                Log.e("Issue", "SeedDetails onPostExecute:@pl salinity" + e.toString());
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Requests the flash ad for this screen with adType "1". When the imgs array has entries, only
     * the first is shown through showFlashAdPopup. An empty response shows the
     * server-not-responding toast.
     */
    private class FlashAdLoader extends AsyncTask<String, String, String> {

        String adTitle = getResources().getString(R.string.flash_ad_title);
        String adSubtitle = getResources().getString(R.string.flash_ad_subtitle);
        String adType = "1";

        @Override
        protected String doInBackground(String... params) {
            String url = baseUrl + "getFlashAd";
            ApiClient serviceHandler = new ApiClient(getApplicationContext());
            // The screen is identified by its full class name, for example
            // "com.tortenia.user.SeedDetailsActivity", built from the simple name passed in
            // onCreate.
            return serviceHandler.logActivity(url, userId, token, adType, "com.tortenia.user." + params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A response without the imgs array throws JSONException, which is only printed; no ad
            // is shown then.
            if (result != null && !result.equals("")) {
                try {
                    JSONObject jObj = new JSONObject(result);
                    JSONArray jsonArray = jObj.getJSONArray("imgs");
                    if (jsonArray.length() != 0) {
                        JSONObject object = jsonArray.getJSONObject(0);
                        String adImage = object.getString("img");
                        object.getString("sno");
                        String id = object.getString("id");
                        String adId = object.getString("ad_id");
                        String dis_val = object.getString("dis_val");
                        String dis_opr = object.getString("dis_opr");
                        String dis_type = object.getString("dis_type");
                        String type = object.getString("type");
                        String tid = object.getString("tid");
                        String dtype = object.getString("dtype");
                        String title = object.getString("title");
                        String ownerId = object.getString("ownerid");
                        String deal_id = object.getString("deal_id");
                        String deal_ids = object.getString("deal_ids");
                        String appUpdateFlag = object.getString("app_updateflag");
                        String prodId = object.getString("pid");
                        // The parsed value is discarded, but a non-numeric delay_time throws here,
                        // so the ad is not shown.
                        Long.parseLong(object.getString("delay_time"));
                        String dealOfferType = object.getString("deal_offer_type");
                        String link = object.getString("link");
                        jObj.getString("count");
                        jObj.getString("show");

                        // Arguments map by position: the JSON type fills the adType parameter, the
                        // JSON id fills the parameter named type, and title fills adTitle before
                        // being passed on to FlashAdHandler.
                        showFlashAdPopup(R.style.SeedFlashAdDialog, adImage, adId, link, type, id, title, ownerId, deal_id, prodId,
                                dealOfferType, tid, dis_val, dis_opr, dis_type, dtype, deal_ids, appUpdateFlag);
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                } catch (Exception e) {
                    Log.e("Json Response Error", e.toString());
                    AnalyticsApplication.getInstance().trackException(e);
                }
            } else {
                Toast.makeText(getApplicationContext(), R.string.server_not_responding, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Rows for the more-coupons tooltip, showing title and message from each map. A new row view
     * is inflated on every call, and getItem and getItemId return fixed placeholders.
     */
    private class InfoListAdapter extends BaseAdapter {

        ArrayList items;

        public InfoListAdapter(ArrayList plsizes) {
            items = plsizes;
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
            return 0L;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View listItem = inflater.inflate(R.layout.seed_offer_row, parent, false);
            TextView titleView = (TextView) listItem.findViewById(R.id.titleView);
            TextView messageView = (TextView) listItem.findViewById(R.id.messageView);
            View view = listItem.findViewById(R.id.id_04c7);

            titleView.setTypeface(typeface);
            messageView.setTypeface(typeface);

            titleView.setText((CharSequence) ((HashMap) items.get(position)).get("title"));
            messageView.setText((CharSequence) ((HashMap) items.get(position)).get("message"));

            // The separator view is hidden on the last row only, so n rows show n - 1 separators.
            if (position == items.size() - 1) {
                view.setVisibility(View.GONE);
            }
            return listItem;
        }
    }

    /**
     * Asks check_wlst whether the deal is wishlisted. Only status success updates the button text,
     * icon and wishlistState; any other status leaves them as they are, and a parse error is only
     * logged.
     */
    private class WishlistCheckTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            String url = baseUrl + "check_wlst";
            ApiClient serviceHandler = new ApiClient(getApplicationContext());
            return serviceHandler.sendDealType(url, userId, token, params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null && !result.equals("")) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getString("status").equals("success")) {
                        if (jsonObject.getString("wishLst_flag").equals("1")) {
                            wishlistButtonText.setText(getString(R.string.view_wishlist_label));
                            wishlistIcon.setImageResource(R.drawable.wishlist_added);
                            wishlistState = 0;
                        } else {
                            wishlistButtonText.setText(getString(R.string.add_to_wishlist_label));
                            wishlistIcon.setImageResource(R.drawable.wishlist_add);
                            wishlistState = 1;
                        }
                    }
                } catch (Exception e) {
                    Log.e("Issue", "onPostExecute: check_wlst_Info" + e.toString());
                }
            } else {
                Toast.makeText(getApplicationContext(), R.string.server_not_responding, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Horizontal strip of pickup date chips backed by day/month/year maps. The selection starts
     * from cartPosition and changes through selectPosition; binding the selected row writes its
     * date to pickupDateText and its index to cartPosition, so both fields follow the highlighted
     * chip.
     */
    private class DateAdapter extends RecyclerView.Adapter<DateAdapter.DateViewHolder> {
        /**
         * Parsed once when the adapter is built; "-1" matches no position, so no chip is
         * highlighted and pickupDateText keeps its placeholder.
         */
        private int selectedPosition = Integer.parseInt(cartPosition);
        private ArrayList dates;

        public DateAdapter(ArrayList dates) {
            this.dates = dates;
        }

        @Override
        public int getItemCount() {
            return dates.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public void onBindViewHolder(DateViewHolder holder, int position) {
            bindDate(holder, position);
        }

        public void bindDate(DateViewHolder holder, final int position) {
            // The position is stored as the view's tag, and the click handler reads it back to
            // pass to selectDate.
            holder.itemView.setTag(Integer.valueOf(position));
            holder.dayView.setText((CharSequence) ((HashMap) dates.get(position)).get("day"));
            holder.monthView.setText((CharSequence) ((HashMap) dates.get(position)).get("month"));
            holder.yearView.setText((CharSequence) ((HashMap) dates.get(position)).get("year"));
            holder.dayView.setTypeface(typeface);
            holder.monthView.setTypeface(typeface);
            holder.yearView.setTypeface(typeface);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    eventTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Seed details")
                            .setAction("Click on select date")
                            .build());
                    selectDate((Integer) v.getTag());
                    // When the deal is in the cart, picking the cart's own date returns early and
                    // leaves the label as it is; any other date switches it to update.
                    if (isInCart.equals("1")) {
                        HashMap dateMap = (HashMap) dates.get(position);
                        if (((String) dateMap.get("day")).equals(cartDay)
                                && ((String) dateMap.get("month")).equals(cartMonth)
                                && ((String) dateMap.get("year")).equals(cartYear)) {
                            Log.e("Data", "onClick: Date,month,year not changed");
                            return;
                        }
                        cartActionText.setText(getString(R.string.update_cart_label));
                    }
                }
            });

            // The selected row gets white text and the selected background, and its date joined
            // with hyphens, in the same dd-MMM-yyyy shape the strip was built from, becomes the
            // pickup date sent with cart requests.
            if (position == selectedPosition) {
                String date = (String) ((HashMap) dates.get(position)).get("day") + "-"
                        + (String) ((HashMap) dates.get(position)).get("month") + "-"
                        + (String) ((HashMap) dates.get(position)).get("year");
                holder.dayView.setTextColor(Color.parseColor("#FFFFFF"));
                holder.monthView.setTextColor(Color.parseColor("#FFFFFF"));
                holder.yearView.setTextColor(Color.parseColor("#FFFFFF"));
                holder.itemLayout.setBackgroundResource(R.drawable.date_chip_selected);
                pickupDateText.setText(date);
                cartPosition = "" + selectedPosition;
                // Returning skips the normal styling below; rows that lose the selection get it
                // back when notifyDataSetChanged rebinds them.
                return;
            }
            holder.dayView.setTextColor(getResources().getColor(R.color.lang_label_selected));
            holder.monthView.setTextColor(getResources().getColor(R.color.lang_label_selected));
            holder.yearView.setTextColor(getResources().getColor(R.color.lang_label_selected));
            holder.itemLayout.setBackgroundResource(R.drawable.date_chip_normal);
        }

        @Override
        public DateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = ((LayoutInflater) getApplicationContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pickup_date_item, parent, false);
            return new DateViewHolder(itemView);
        }

        /**
         * Only stores the index; callers must call notifyDataSetChanged for the highlight and
         * pickupDateText to follow.
         */
        public void selectPosition(int position) {
            selectedPosition = position;
        }

        public class DateViewHolder extends RecyclerView.ViewHolder {
            private TextView dayView;
            private TextView monthView;
            private TextView yearView;
            private LinearLayout itemLayout;

            public DateViewHolder(View view) {
                super(view);
                dayView = (TextView) view.findViewById(R.id.dayView);
                monthView = (TextView) view.findViewById(R.id.monthView);
                yearView = (TextView) view.findViewById(R.id.yearView);
                itemLayout = (LinearLayout) view.findViewById(R.id.itemLayout);
            }
        }
    }

    /**
     * Sends the deal id taken from the response, not the intent, to addToWishlist with type "0".
     * Success reruns ProductsTask, which refreshes the wishlist button; any other status toasts
     * the server message.
     */
    private class AddToWishlistTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            String url = baseUrl + "addToWishlist";
            ApiClient serviceHandler = new ApiClient(getApplicationContext());
            return serviceHandler.fetchItemOfType(url, userId, token, "0", dealId);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null && !result.equals("")) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String status = jsonObject.getString("status");
                    String msg = jsonObject.getString("message");

                    if (status.equals("success")) {
                        new ProductsTask().execute(dealIdParam);
                    } else {
                        Toast.makeText(SeedDetailsActivity.this, "" + msg, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(getApplicationContext(), R.string.server_not_responding, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Checks shipment for the entered pincode and this deal. On success a non-empty msg is shown
     * in the shipping row and an empty msg hides the row; any other status changes nothing.
     */
    private class FreeShipmentTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            String url = baseUrl + "checkFreeshipment";
            ApiClient serviseHandler = new ApiClient(getApplicationContext());
            // The intent's deal id, the pincode and a fixed "0" are sent with the user
            // credentials.
            return serviseHandler.checkDeliveryZip(url, userId, token, dealIdParam, params[0], "0");
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                if (result == null || result.equals("")) {
                    Toast.makeText(getApplicationContext(), R.string.server_not_responding, Toast.LENGTH_SHORT).show();
                    return;
                }
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.getString("status").equals("success")) {
                    String msg = jsonObject.getString("msg");
                    if (!msg.equals("")) {
                        shippingMsgTextView.setText(msg);
                        shippingLayout.setVisibility(View.VISIBLE);
                    } else {
                        shippingMsgTextView.setText(msg);
                        shippingLayout.setVisibility(View.GONE);
                    }
                }
            } catch (JSONException e) {
                AnalyticsApplication.getInstance().trackException(e);
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Fetches states matching the typed text and rebinds stateField's suggestions. stateNames and
     * stateIds are cleared and refilled together, so the same index links a name to its id.
     */
    private class StateLoader extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            String url = baseUrl + "getState";
            return new ApiClient(getApplicationContext()).fetchCities(url, params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                if (result != null && !result.equals("")) {
                    JSONArray jsonMainNode = new JSONObject(result).getJSONArray("states");
                    stateNames.clear();
                    stateIds.clear();
                    for (int i = 0; i < jsonMainNode.length(); i++) {
                        JSONObject jsonObject2 = jsonMainNode.getJSONObject(i);
                        String id = jsonObject2.optString("id");
                        String value = jsonObject2.optString("value");
                        stateNames.add(value);
                        stateIds.add(id);
                    }

                    ArrayAdapter adapter1 = new ArrayAdapter<>(SeedDetailsActivity.this,
                            android.R.layout.simple_spinner_dropdown_item, stateNames);
                    adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    // A new adapter is set on every response, replacing the suggestions from the
                    // previous lookup.
                    stateField.setAdapter(adapter1);
                    stateField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Maps the chosen row back to its id through its name, as the
                            // drop-down lists only the names that match the typed text.
                            selectedStateId = (String) stateIds.get(stateNames.indexOf(stateField.getAdapter().getItem(position)));
                        }
                    });
                    return;
                }
                Toast.makeText(getApplicationContext(), R.string.server_not_responding, Toast.LENGTH_SHORT).show();
            } catch (JSONException e) {
                AnalyticsApplication.getInstance().trackException(e);
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Sends the closed ad's id and a fixed "1" to close_FAd; the response is ignored.
     */
    class CloseAdTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            String url = baseUrl + "close_FAd";
            ApiClient serviceHandler = new ApiClient(getApplicationContext());
            return serviceHandler.fetchAd(url, userId, token, params[0], "1");
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Spinner adapter shared by the PL size and salinity lists; each row shows the String at its
     * position. BaseAdapter's getDropDownView falls back to getView, so the drop-down rows use the
     * same layout.
     */
    private class PlSizeAdapter extends BaseAdapter {

        ArrayList items;

        /**
         * The activity argument is not stored; inflation and the typeface come from the enclosing
         * activity.
         */
        public PlSizeAdapter(SeedDetailsActivity activity2, ArrayList plsizes) {
            items = plsizes;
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
            return 0L;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View listItem = inflater.inflate(R.layout.pl_size_item, parent, false);
            TextView plSize = (TextView) listItem.findViewById(R.id.plSize);
            plSize.setText((CharSequence) items.get(position));
            plSize.setTypeface(typeface);
            return listItem;
        }
    }

    /**
     * Posts a best-price lead. Success toasts the server's message; any other status shows
     * nothing, and exceptions are printed or sent to trackException.
     */
    private class SaveBestPriceLeadTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            String url = baseUrl + "saveBestpriceLead";
            ApiClient serviseHandler = new ApiClient(getApplicationContext());
            // After the deal id and a fixed "0" come the quantity, the state text, two empty
            // strings and the trimmed pincode, in that order.
            return serviseHandler.requestQuantity(url, userId, token, dealIdParam, "0", params[0], params[1],
                    params[2], params[3], params[4]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                if (result == null || result.equals("")) {
                    Toast.makeText(getApplicationContext(), R.string.server_not_responding, Toast.LENGTH_SHORT).show();
                    return;
                }
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.getString("status").equals("success")) {
                    String msg = jsonObject.getString("message");
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                AnalyticsApplication.getInstance().trackException(e);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Asks checkBestPriceLead whether a lead may be raised. Success with proceed "0" shows the
     * server's msg; success with any other proceed opens the lead form; any other status opens
     * SocialLoginActivity and finishes this screen; an empty response shows a toast.
     */
    private class CheckBestPriceLeadTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            String url = baseUrl + "checkBestPriceLead";
            ApiClient serviceHandler = new ApiClient(getApplicationContext());
            return serviceHandler.fetchDealDetails(url, userId, token, dealIdParam, "0");
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                if (result != null && !result.equals("")) {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getString("status").equals("success")) {
                        if (jsonObject.getString("proceed").equals("0")) {
                            String msg = jsonObject.getString("msg");
                            AlertDialog.Builder alert = new AlertDialog.Builder(SeedDetailsActivity.this);
                            alert.setMessage(msg);
                            alert.setNegativeButton(R.string.ok_label, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                            AlertDialog dialog = alert.create();
                            dialog.show();
                            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                                    .setTextColor(getResources().getColor(R.color.lang_label_selected));
                            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(typeface);
                            // The dialog is made non-cancelable after show(), so only its OK
                            // button closes it.
                            dialog.setCancelable(false);
                            return;
                        }
                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View layout = inflater.inflate(R.layout.best_price_dialog, (ViewGroup) findViewById(R.id.id_025c));
                        // The form's views are stored in activity fields so StateLoader and the
                        // submit handlers can reach them.
                        leadQuantityInput = (EditText) layout.findViewById(R.id.leadQuantityInput);
                        stateField = (AutoCompleteTextView) layout.findViewById(R.id.stateField);
                        cityField = (AutoCompleteTextView) layout.findViewById(R.id.cityField);
                        dialogTitleView = (TextView) layout.findViewById(R.id.dialogTitleView);
                        dialogDescView = (TextView) layout.findViewById(R.id.dialogDescView);

                        leadQuantityInput.setTypeface(typeface);
                        stateField.setTypeface(typeface);
                        cityField.setTypeface(typeface);
                        dialogTitleView.setTypeface(typeface);
                        dialogDescView.setTypeface(typeface);
                        dialogDescView.setText(Html.fromHtml(bestPriceText, Html.FROM_HTML_MODE_COMPACT));

                        // Suggestions appear from two characters, and every text change of two or
                        // more characters starts a new StateLoader request, so typing "abc" sends
                        // two requests.
                        stateField.setThreshold(2);
                        stateField.addTextChangedListener(new TextWatcher() {

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                if (s.toString().length() > 1) {
                                    new StateLoader().execute(s.toString());
                                }
                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                            }
                        });

                        cityField.setThreshold(3);
                        cityField.addTextChangedListener(new TextWatcher() {

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                            }
                        });
                        // The positive button gets a null listener here and a real one in the
                        // OnShowListener, because a listener passed to the builder always
                        // dismisses the dialog, while one set on the shown button can keep it open
                        // when validation fails.
                        final AlertDialog deliveryDialog = new AlertDialog.Builder(SeedDetailsActivity.this)
                                .setView(layout)
                                .setPositiveButton(getResources().getString(R.string.submit_label), null)
                                .create();

                        // Not cancelable while showing; onShow makes it cancelable again once the
                        // buttons are wired.
                        deliveryDialog.setCancelable(false);

                        ImageView closeIcon = (ImageView) layout.findViewById(R.id.closeIcon);
                        LinearLayout submitBtn = (LinearLayout) layout.findViewById(R.id.submitBtn);
                        closeIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                deliveryDialog.cancel();
                            }
                        });

                        // The layout's own submit button runs the same checks as the dialog's
                        // positive button.
                        submitBtn.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Checks in order: quantity present, quantity at least
                                // best_price_min_qty, state present, pincode present, at least six
                                // characters, and not "000000". The first failing check sets a
                                // hint and focuses that field; with a minimum of 500000, entering
                                // 300000 clears the quantity and hints the minimum.
                                if (leadQuantityInput.getText().toString().equals("")) {
                                    leadQuantityInput.setHint(getString(R.string.enter_quantity));
                                    leadQuantityInput.requestFocus();
                                } else if (Integer.parseInt(leadQuantityInput.getText().toString())
                                        < Integer.parseInt(bestPriceMinQty)) {
                                    leadQuantityInput.setText("");
                                    leadQuantityInput.setHint(getString(R.string.minimum_quantity_required) + bestPriceMinQty);
                                    leadQuantityInput.requestFocus();
                                } else if (stateField.getText().toString().equals("")) {
                                    stateField.setHint(R.string.enter_state);
                                    stateField.requestFocus();
                                } else if (cityField.getText().toString().equals("")) {
                                    cityField.setText("");
                                    cityField.setHint(getString(R.string.enter_pincode));
                                    cityField.requestFocus();
                                } else if (cityField.getText().length() < 6) {
                                    cityField.setText("");
                                    cityField.setHint(getString(R.string.invalid_delivery_pincode));
                                    cityField.requestFocus();
                                } else if (cityField.getText().toString().equals("000000")) {
                                    cityField.setText("");
                                    cityField.setHint(getString(R.string.invalid_delivery_pincode));
                                    cityField.requestFocus();
                                } else {
                                    deliveryDialog.cancel();
                                    // The dialog is cancelled before the request is queued, so a
                                    // failed save only shows the server toast and the form is not
                                    // reopened.
                                    new SaveBestPriceLeadTask().execute(leadQuantityInput.getText().toString(),
                                            stateField.getText().toString(), "", "",
                                            cityField.getText().toString().trim());
                                }
                            }
                        });
                        deliveryDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                            @Override
                            public void onShow(final DialogInterface dialog) {
                                // The positive button is only created once the dialog is shown, so
                                // its listener is attached in onShow.
                                Button b = deliveryDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                b.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {
                                        if (leadQuantityInput.getText().toString().equals("")) {
                                            leadQuantityInput.setHint(getString(R.string.enter_quantity));
                                            leadQuantityInput.requestFocus();
                                        } else if (Integer.parseInt(leadQuantityInput.getText().toString())
                                                < Integer.parseInt(bestPriceMinQty)) {
                                            leadQuantityInput.setText("");
                                            leadQuantityInput.setHint(getString(R.string.minimum_quantity_required) + bestPriceMinQty);
                                            leadQuantityInput.requestFocus();
                                        } else if (stateField.getText().toString().equals("")) {
                                            stateField.setHint(R.string.enter_state);
                                            stateField.requestFocus();
                                        } else if (cityField.getText().toString().equals("")) {
                                            cityField.setText("");
                                            cityField.setHint(getString(R.string.enter_pincode));
                                            cityField.requestFocus();
                                        } else if (cityField.getText().length() < 6) {
                                            cityField.setText("");
                                            cityField.setHint(getString(R.string.invalid_delivery_pincode));
                                            cityField.requestFocus();
                                        } else if (cityField.getText().toString().equals("000000")) {
                                            cityField.setText("");
                                            cityField.setHint(getString(R.string.invalid_delivery_pincode));
                                            cityField.requestFocus();
                                        } else {
                                            dialog.cancel();
                                            new SaveBestPriceLeadTask().execute(leadQuantityInput.getText().toString(),
                                                    stateField.getText().toString(), "", "",
                                                    cityField.getText().toString().trim());
                                        }
                                    }
                                });

                                Button button = deliveryDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                                button.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {
                                        deliveryDialog.cancel();
                                    }
                                });
                                b.setTypeface(typeface);
                                button.setTypeface(typeface);
                                b.setTextColor(getResources().getColor(R.color.lang_label_selected));
                                button.setTextColor(getResources().getColor(R.color.lang_label_selected));
                                deliveryDialog.setCancelable(true);
                            }
                        });

                        // Showing a dialog from a finishing activity can fail with a window token
                        // error, so it is skipped then.
                        if (!isFinishing()) {
                            deliveryDialog.show();
                        }
                        return;
                    }
                    // Any status other than success, including an expired session, sends the user
                    // to the login screen.
                    Intent i = new Intent(SeedDetailsActivity.this, SocialLoginActivity.class);
                    startActivity(i);
                    finish();
                    return;
                }
                Toast.makeText(getApplicationContext(), R.string.server_not_responding, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                AnalyticsApplication.getInstance().trackException(e);
                Log.e("Issue", "seedDetails onPostExecute:@reqBestprice" + e.toString());
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Inline coupon rows: the coupon code as the title and an info icon that opens a tooltip with
     * that coupon's message. inflater, infoIcon and currentItem are overwritten on every getView
     * call, so they hold only the last row bound.
     */
    public class CouponAdapter extends BaseAdapter {

        LayoutInflater inflater;
        ImageView infoIcon;
        HashMap currentItem = new HashMap<>();
        private int lastPosition = -1;
        Context context;
        ArrayList items;

        public CouponAdapter(Context context, ArrayList coupons) {
            this.context = context;
            items = coupons;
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
            return 0L;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View listItem = inflater.inflate(R.layout.seed_info_row, parent, false);
            currentItem = (HashMap) items.get(position);
            TextView titleView = (TextView) listItem.findViewById(R.id.titleView_0489);
            infoIcon = (ImageView) listItem.findViewById(R.id.infoIcon);
            // The click reads the message from items by the captured position, not from
            // currentItem, so each icon shows its own coupon.
            infoIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    findViewById(R.id.infoIcon);
                    // The tooltip reuses tooltip_text_layout and places the message in its id_0147
                    // text view, the same view createCouponsPopupView hides.
                    new SimpleTooltip.Builder(SeedDetailsActivity.this)
                            .anchor(v)
                            .gravity(Gravity.TOP)
                            .backgroundColor(getResources().getColor(R.color.tooltip_background))
                            .textColor(getResources().getColor(R.color.tooltip_text))
                            .borderColor(getResources().getColor(R.color.tooltip_border))
                            .contentLayout(R.layout.tooltip_text_layout, R.id.id_0147)
                            .text((CharSequence) ((HashMap) items.get(position)).get("message"))
                            .arrow(true)
                            .outsideTouch(false)
                            .roundCorners(true)
                            .create()
                            .show();
                }
            });

            titleView.setTypeface(typeface);
            titleView.setText((CharSequence) ((HashMap) items.get(position)).get("title"));
            return listItem;
        }
    }

    /**
     * Requests share text for the deal and opens the system chooser with msg, a newline and
     * tinyurl as plain text.
     */
    private class CreateTinyUrlTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            String url = baseUrl + "createTinyurl";
            ApiClient serviceHandler = new ApiClient(getApplicationContext());
            return serviceHandler.fetchDealOfType(url, userId, token, params[0], "0");
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                if (result != null && !result.equals("")) {
                    JSONObject jsonObject = new JSONObject(result);
                    // A response without msg or tinyurl throws here; the exception goes to
                    // trackException and nothing is shared.
                    String Share_text = jsonObject.getString("msg") + "\n" + jsonObject.getString("tinyurl");

                    if (!Share_text.equals("")) {
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, Share_text);
                        startActivity(Intent.createChooser(sharingIntent, "Share with"));
                    }
                    return;
                }
                Toast.makeText(getApplicationContext(), R.string.server_not_responding, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                AnalyticsApplication.getInstance().trackException(e);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Used for the update label. It sends quantity, PL size, salinity, pickup date and "0" to
     * addToCart. Unlike AddToCartAndCountTask, it neither stores a new cart count in the session
     * nor offers cart replacement.
     */
    private class AddToCartTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            String url = baseUrl + "addToCart";
            ApiClient serviceHandler = new ApiClient(getApplicationContext());
            return serviceHandler.addDealToCart(url, userId, token, dealIdParam, params[0], params[1], params[2],
                    params[3], params[4]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null && !result.equals("")) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String status = jsonObject.getString("status");
                    String msg = jsonObject.getString("message");

                    // Success reruns ProductsTask, so cartQty and the other cart values, and with
                    // them the button label, are refreshed from the server.
                    if (status.equals("success")) {
                        new ProductsTask().execute(dealIdParam);
                    } else if (status.equalsIgnoreCase("invalid")) {
                        Toast.makeText(SeedDetailsActivity.this, msg, Toast.LENGTH_LONG).show();
                        Intent a = new Intent(getApplicationContext(), HomePageAfterLogin.class);
                        a.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(a);
                        finish();
                        overridePendingTransition(R.anim.seed_enter, R.anim.seed_exit);
                    } else {
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(getApplicationContext(), R.string.server_not_responding, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Runs after the user agrees to replace the cart. Success reruns ProductsTask and stores the
     * returned count; cart_flag "1" only toasts; any other result opens the replace dialog again.
     */
    private class ReplaceCartTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            String url = baseUrl + "replaceCart";
            ApiClient serviceHandler = new ApiClient(getApplicationContext());
            return serviceHandler.bookDeal(url, userId, token, dealIdParam, params[0], params[1],
                    params[2], params[3], params[4]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null && !result.equals("")) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String status = jsonObject.getString("status");
                    String msg = jsonObject.getString("message");
                    // The response must carry cart_flag as well as status and message; getString
                    // throws JSONException otherwise, and that exception is only printed.
                    String cartFlag = jsonObject.getString("cart_flag");

                    if (status.equals("success")) {
                        String count = jsonObject.getString("count");
                        new ProductsTask().execute(dealIdParam);
                        // Rewrites the stored session with the new cart count and the user fields
                        // read in onCreate; onResume reads that count back.
                        session.createLoginSession(userId, token, username, userEmail, userMobile, count, userImage);
                    } else if (cartFlag.equals("1")) {
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                    } else {
                        showReplaceCartDialog();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(getApplicationContext(), R.string.server_not_responding, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Used for the add label: sends the selections to addToCart through bookDeal. Success stores
     * the new count; invalid returns home; cart_flag "1" toasts; anything else offers to replace
     * the cart.
     */
    private class AddToCartAndCountTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            String url = baseUrl + "addToCart";
            ApiClient serviceHandler = new ApiClient(getApplicationContext());
            return serviceHandler.bookDeal(url, userId, token, dealIdParam, params[0], params[1],
                    params[2], params[3], params[4]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null && !result.equals("")) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String status = jsonObject.getString("status");
                    String msg = jsonObject.getString("message");
                    // cart_flag is read before status is checked, so every response must carry it,
                    // including success and invalid ones.
                    String cartFlag = jsonObject.getString("cart_flag");

                    if (status.equals("success")) {
                        String count = jsonObject.getString("count");
                        new ProductsTask().execute(dealIdParam);
                        session.createLoginSession(userId, token, username, userEmail, userMobile, count, userImage);
                    } else if (status.equalsIgnoreCase("invalid")) {
                        Toast.makeText(SeedDetailsActivity.this, msg, Toast.LENGTH_LONG).show();
                        Intent a = new Intent(getApplicationContext(), HomePageAfterLogin.class);
                        a.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(a);
                        finish();
                        overridePendingTransition(R.anim.seed_enter, R.anim.seed_exit);
                    } else if (cartFlag.equals("1")) {
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                    } else {
                        // Neither success nor invalid, and cart_flag is not "1": the user is asked
                        // whether to replace the cart with this deal.
                        showReplaceCartDialog();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(getApplicationContext(), R.string.server_not_responding, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}
