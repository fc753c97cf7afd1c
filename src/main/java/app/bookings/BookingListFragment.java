/*
 * Lists the signed-in user's bookings as cards in a pull-to-refresh ListView and runs the
 * follow-up actions started from those cards. onCreateView reads the session, sets up the status
 * and type filter popups and starts BookingsLoadTask. That task and BookingsRefreshTask both call
 * getBookings, flatten each booking into a HashMap of strings in the shared bookings list, and
 * rebuild BookingCardAdapter over it. Each card nests a BookingItemAdapter for at most two items
 * and wires buttons for cancel, rate, remaining payment, review and details. Cancelling is a
 * chain: showCancelDialog inflates dialogView, CancelReasonsTask fills its radio group, and the
 * chosen reason feeds ProductCancelTask or BookingCancelTask, which reload the list on success.
 */
package app.bookings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import api.ApiClient;
import api.NetworkUtils;
import api.SessionManager;
import fonts.FontApplier;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import com.tortenia.user.CartListActivity;
import com.tortenia.user.HomePageAfterLogin;
import com.tortenia.user.JsonResponseAlertActivity;
import com.tortenia.user.ProductBookingDetails;
import com.tortenia.user.ProductRatingActivity;
import com.tortenia.user.R;
import com.tortenia.user.RazorPayGateway;
import com.tortenia.user.SeedBookingDetails;
import com.tortenia.user.SeedRatingActivity;
import com.tortenia.user.ShippingRemainingPaymentGateway;
import com.tortenia.user.ShowProductRatingActivity;
import com.tortenia.user.ShowSeedRatingActivity;
import com.tortenia.user.supportedservices.AnalyticsApplication;
import com.razorpay.Checkout;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own SwipeRefreshLayout listener, so a pull gesture lands in onRefresh. Its
 * fields are shared state for the inner tasks, adapters and dialogs. The UI callbacks
 * (onPostExecute, getView, click listeners) run on the main thread, while doInBackground reads
 * baseUrl, userId and token from a worker thread.
 */
public class BookingListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    ProgressBar progressBar;
    LinearLayout loadingMessage;
    View rootView;
    ListView bookingsList;
    BookingCardAdapter bookingAdapter;
    /**
     * bookings holds one HashMap<String, String> per booking and is the list BookingCardAdapter
     * renders; both load tasks clear and refill this same instance. bookingItems gets a new list
     * in BookingCardAdapter.getView once a card's items JSON has parsed.
     */
    ArrayList bookings, bookingItems;
    /**
     * Each API URL here is baseUrl plus a path, e.g. baseUrl + "getBookings". userId, token,
     * cartCount and userEmail are read from the session in onCreateView and not reread afterwards.
     * imageBaseUrl is assigned in BookingCardAdapter.getView and read by BookingItemAdapter.
     * cancelReason is written by a cancel task's onPreExecute and sent by its doInBackground.
     */
    String baseUrl, imageBaseUrl, noBookingsMessage, emailLabel, userId, token, cancelReason, userEmail, cartCount, reasonId, reasonText;
    /**
     * Both popups are built once in onCreateView; the filter click handlers replace their content
     * on each tap and dismiss them after a choice.
     */
    PopupWindow statusPopup, typePopup;
    SessionManager session;
    Typeface typeface;
    TextView summaryText, headerText;
    private Tracker tracker;
    AnalyticsApplication app;
    /**
     * Time from SystemClock.elapsedRealtime used to debounce the remaining-payment header. Because
     * it is a fragment field, one accepted tap on any card blocks taps on every card's header for
     * the next 3000 ms.
     */
    private long lastClickTime = 0;
    LinearLayout emptyLayout, statusFilter, typeFilter;
    /**
     * Parallel lists: the label at index i is shown in the popup and the value at the same index
     * is sent to the server, so each pair must keep the same order and length.
     */
    ArrayList statusLabels, statusValues, typeLabels, typeValues;

    /**
     * Dialog state shared by showCancelDialog, CancelReasonsTask and the two cancel tasks.
     * dialogView is the most recently inflated cancel dialog, reasonGroup the radio group found in
     * it, reasonInput its free-text field. selectedReasonId is the id of the last checked reason
     * button, 0 until one is checked.
     */
    View dialogView;
    RadioGroup reasonGroup;
    RadioButton reasonButton;
    EditText reasonInput;
    ArrayList reasonLabels, reasonIds;
    int selectedReasonId;

    private SwipeRefreshLayout refreshLayout;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Sets a ListView's height to the summed height of its rows, so a nested list shows every row
     * without scrolling of its own. Each row is built through the adapter and measured at the
     * list's current width with unspecified height. The row heights plus the dividers between them
     * become the list's layout height. A list with no adapter is left untouched.
     */
    public static void setListViewHeight(ListView listView) {
        Adapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        // The width hint is listView.getWidth(), which is 0 while the list has not been laid out
        // yet; the spec uses UNSPECIFIED mode.
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View view = null;
        // The previous row is passed back to getView as the recycled view; the adapters in this
        // class ignore it and inflate a fresh row for each index.
        for (int i = 0; i < listAdapter.getCount(); i++) {
            view = listAdapter.getView(i, view, listView);
            if (i == 0) {
                view.setLayoutParams(new ViewGroup.LayoutParams(widthMeasureSpec, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            view.measure(widthMeasureSpec, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams layoutParamss = listView.getLayoutParams();
        // Dividers sit only between rows, hence count minus one. Example: rows of 120 px and 140
        // px with a 2 px divider give 120 + 140 + 2 = 262 px. An empty adapter gives 0, because
        // Math.max keeps the divider count from going negative.
        layoutParamss.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
        listView.setLayoutParams(layoutParamss);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                          Bundle savedInstanceState) {
        // Inflated without attaching; rootView is added to the container only after this method
        // returns it.
        rootView = inflater.inflate(R.layout.fragment_bookings, container, false);

        // The typeface is loaded once and stored, then set by hand on views created later in rows,
        // dialogs and popups. FontApplier is run over the hosting activity's whole content view,
        // which does not yet include rootView at this point.
        typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto_Regular.ttf");
        FontApplier applier = new FontApplier(getActivity().getAssets(), "fonts/Roboto_Regular.ttf");
        ViewGroup contentView = getActivity().findViewById(android.R.id.content);
        applier.applyFont(contentView);

        baseUrl = getResources().getString(R.string.base_url);
        emailLabel = getResources().getString(R.string.preference_email);
        noBookingsMessage = getResources().getString(R.string.no_orders);

        bookings = new ArrayList();

        // The tracker comes from the application object, so the hosting app's Application must be
        // an AnalyticsApplication or this cast throws ClassCastException.
        app = (AnalyticsApplication) getActivity().getApplication();
        tracker = app.getDefaultTracker();


        session = new SessionManager(getActivity());
        // A snapshot of the stored session. The values go into fields here and are not reread, so
        // a cart count changed elsewhere shows up only after the view is created again.
        HashMap<String, String> user = session.getUserDetails();
        userId = user.get("userid");
        token = user.get("token");
        cartCount = user.get("cart");
        userEmail = user.get("email");

        bookingsList = (ListView)rootView.findViewById(R.id.bookingsList);
        loadingMessage = (LinearLayout)rootView.findViewById(R.id.loadingMessage);
        progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);
        summaryText = (TextView)rootView.findViewById(R.id.summaryText);
        summaryText.setTypeface(typeface);
        headerText = (TextView)rootView.findViewById(R.id.headerText);
        headerText.setTypeface(typeface);
        emptyLayout = (LinearLayout)rootView.findViewById(R.id.emptyLayout);
        statusFilter = rootView.findViewById(R.id.statusFilter);
        typeFilter = rootView.findViewById(R.id.typeFilter);
        TextView title = rootView.findViewById(R.id.title);
        TextView statusTittle = rootView.findViewById(R.id.statusTittle);
        TextView typeTittle = rootView.findViewById(R.id.typeTittle);
        TextView statusText = rootView.findViewById(R.id.statusText);

        title.setTypeface(typeface);
        statusTittle.setTypeface(typeface);
        typeTittle.setTypeface(typeface);
        statusText.setTypeface(typeface);

        refreshLayout = rootView.findViewById(R.id.swipeMyBooking);
        // Registering the fragment makes a swipe call onRefresh, which runs BookingsRefreshTask
        // without any filter.
        refreshLayout.setOnRefreshListener(this);

        bookingItems = new ArrayList();

        // Status filter choices. Picking index 2 shows the shipping label and sends "5" as the
        // status parameter. Index 0 sends an empty string, the same value the unfiltered load
        // uses.
        statusLabels = new ArrayList();
        statusLabels.add(getString(R.string.all));
        statusLabels.add(getString(R.string.pending));
        statusLabels.add(getString(R.string.shipping));
        statusLabels.add(getString(R.string.cancelled));
        statusValues = new ArrayList();
        statusValues.add("");
        statusValues.add("0");
        statusValues.add("5");
        statusValues.add("6");

        // Type filter choices, paired the same way: index 1 sends "0", index 2 sends "1", and
        // index 0 sends the empty value used by the unfiltered load.
        typeLabels = new ArrayList();
        typeLabels.add(getString(R.string.all));
        typeLabels.add(getString(R.string.product));
        typeLabels.add(getString(R.string.seed));
        typeValues = new ArrayList();
        typeValues.add("");
        typeValues.add("0");
        typeValues.add("1");

        // Each popup window is created once and reused. A click only swaps in freshly inflated
        // content, and onDestroy may dismiss them.
        statusPopup = new PopupWindow(getActivity());
        typePopup = new PopupWindow(getActivity());

        // Preloads the payment Checkout SDK before any card can start the remaining-payment flow.
        Checkout.preload(getContext());

        // The empty-state layout works as a button: it sends an analytics event, then opens
        // HomePageAfterLogin with the animation1/animation2 transition.
        emptyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tracker.send(new HitBuilders.EventBuilder().setCategory("Seed bookings list Screen").setLabel(" Explore bookings button").build());
                Intent intent = new Intent(getActivity(), HomePageAfterLogin.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.animation1, R.anim.animation2);
            }
        });
        // Offline, a tap only shows a toast and no popup opens. Online, a new list view is
        // inflated into the reused statusPopup and shown centered on screen.
        statusFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View parentView) {
                if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                    Toast.makeText(getActivity(), R.string.msg_internet_connection_error,
                            Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        new PopupMenu(getActivity(), parentView, Gravity.CENTER);
                        LayoutInflater layoutInflater
                                = (LayoutInflater) getContext()
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        // Inflated with a null parent because the view becomes the popup's content
                        // rather than a child of a layout.
                        View popupView = layoutInflater.inflate(R.layout.listpopup_window, null);
                        TextView labelText = (TextView) popupView.findViewById(R.id.labelText);
                        labelText.setTypeface(typeface);
                        labelText.setText(R.string.popup_order_status);
                        ListView popupList = (ListView) popupView.findViewById(R.id.popupList);
                        popupList.setAdapter(new CartItemAdapter(statusLabels));
                        popupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // The tapped position indexes statusValues, and the type argument
                                // here is empty, so choosing a status drops any type filter chosen
                                // earlier. Example: the R.string.cancelled entry at position 3
                                // requests status "6" with type "".
                                BookingsLoadTask load = new BookingsLoadTask();
                                load.execute("" + statusValues.get(position), "");
                                statusPopup.dismiss();
                            }
                        });
                        // 900 px is the width used if querying the display throws.
                        int widthPixels = 900, heightPixels;
                        try {
                            WindowManager windowManager = (WindowManager) popupView.getContext().getSystemService(Context.WINDOW_SERVICE);
                            widthPixels = windowManager.getDefaultDisplay().getWidth();
                            heightPixels = windowManager.getDefaultDisplay().getHeight();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // The popup is half the display width: a 1080 px wide display gives 1080 *
                        // 3 / 6 = 540 px, and the fallback gives 450 px.
                        statusPopup.setWidth(widthPixels * 3 / 6);
                        statusPopup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
                        statusPopup.setContentView(popupView);
                        // A background drawable, here fully transparent, together with
                        // setOutsideTouchable lets a touch outside the popup close it.
                        statusPopup.setBackgroundDrawable(new ColorDrawable(0));
                        statusPopup.setOutsideTouchable(true);
                        statusPopup.showAtLocation(popupView, Gravity.CENTER, 0, 0);
                    } catch (Exception exception) {
                        // Any failure while building or showing the popup ends here; it is only
                        // printed, and no load starts.
                        exception.printStackTrace();
                    }
                }
            }
        });

        // Same flow as the status filter, but with typeLabels, the order-type title and typePopup.
        typeFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View parentView) {
                if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                    Toast.makeText(getActivity(), R.string.msg_internet_connection_error,
                            Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        new PopupMenu(getActivity(), parentView, Gravity.CENTER);
                        LayoutInflater layoutInflater
                                = (LayoutInflater) getContext()
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View popupView = layoutInflater.inflate(R.layout.listpopup_window, null);
                        TextView labelText = (TextView) popupView.findViewById(R.id.labelText);
                        labelText.setTypeface(typeface);
                        labelText.setText(R.string.popup_order_type);
                        ListView popupList = (ListView) popupView.findViewById(R.id.popupList);
                        popupList.setAdapter(new CartItemAdapter(typeLabels));
                        popupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                BookingsLoadTask load = new BookingsLoadTask();
                                // Mirror of the status choice: the status argument is empty, so
                                // choosing a type clears any status filter. Example: position 2
                                // requests type "1" with status "".
                                load.execute("", (String) typeValues.get(position));
                                typePopup.dismiss();
                            }
                        });
                        int widthPixels = 900, heightPixels;
                        try {
                            WindowManager windowManager = (WindowManager) popupView.getContext().getSystemService(Context.WINDOW_SERVICE);
                            widthPixels = windowManager.getDefaultDisplay().getWidth();
                            heightPixels = windowManager.getDefaultDisplay().getHeight();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // Same half-width rule as the status popup, with the same 900 px fallback.
                        typePopup.setWidth(widthPixels * 3 / 6);
                        typePopup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
                        typePopup.setContentView(popupView);
                        typePopup.setBackgroundDrawable(new ColorDrawable(0));
                        typePopup.setOutsideTouchable(true);
                        typePopup.showAtLocation(popupView, Gravity.CENTER, 0, 0);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }
        });

        // First load with no filters; its result decides whether emptyLayout or the list is shown.
        BookingsLoadTask load = new BookingsLoadTask();
        load.execute("", "");

        return rootView;
    }

    @Override
    public void onRefresh() {

        BookingsRefreshTask load = new BookingsRefreshTask();
                load.execute("", "");
    }

    /**
     * Shared loading path for the first load, both filters and a successful cancel. It takes two
     * string params, status then type, either of which may be empty. It shows progressBar while
     * running and replaces bookings with the parsed response.
     */
    private class BookingsLoadTask extends AsyncTask<String, Void, String> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            String url = baseUrl + "getBookings";
            ApiClient apiClient = new ApiClient(getActivity());
            // params[0] is the status value and params[1] the type value, in the order the filter
            // handlers pass them.
            return apiClient.fetchByStatus(url, userId, token, params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Hidden before parsing, so the progress bar goes away even when parsing throws.
            progressBar.setVisibility(View.GONE);

            /*****************  Extract Json Response  ***********************/
            try {
                // A null or empty body opens JsonResponseAlertActivity; bookings keeps its
                // previous entries, and the adapter is still rebuilt over them below.
                if(result!=null && !result.isEmpty()) {
                    JSONObject json = new JSONObject(result);
                    JSONArray jsonOrders = json.getJSONArray("bookings");
                    // An empty "bookings" array only flips visibility; earlier entries stay in
                    // bookings behind the hidden list.
                    if(jsonOrders.length()==0){
                        emptyLayout.setVisibility(View.VISIBLE);
                        bookingsList.setVisibility(View.GONE);
                    } else{
                        // Clearing happens before the loop, so if a later field lookup throws, the
                        // list ends up holding only the bookings parsed before the failing one.
                        bookings.clear();
                        emptyLayout.setVisibility(View.GONE);
                        bookingsList.setVisibility(View.VISIBLE);
                        for (int i = 0; i < jsonOrders.length(); i++) {
                            // getString, getJSONObject and getJSONArray throw JSONException when a
                            // key is missing, so one incomplete booking stops the loop and the
                            // catch below takes over.
                            JSONObject object = jsonOrders.getJSONObject(i);
                            HashMap<String, String> booking = new HashMap<String, String>();
                            booking.put("bid", object.getString("bid"));
                            booking.put("booking_id", object.getString("booking_id"));
                            booking.put("book_date", object.getString("book_date"));
                            booking.put("status", object.getString("status"));
                            booking.put("booking_type", object.getString("booking_type"));
                            booking.put("order_amount", object.getString("order_amount"));
                            booking.put("order_amount_online", object.getString("order_amount_online"));
                            booking.put("rem_amt_flag", object.getString("rem_amt_flag"));
                            booking.put("product_id", object.getString("product_id"));
                            booking.put("vid", object.getString("vid"));
                            booking.put("cancel_flag", object.getString("cancel_flag"));
                            booking.put("progress_bar", object.getString("progress_bar"));
                            booking.put("deal_type", object.getString("deal_type"));
                            booking.put("seller", object.getString("seller"));
                            booking.put("rate", object.getString("rate"));
                            booking.put("rating", object.getString("rating"));
                            booking.put("rate_status", object.getString("rate_status"));
                            // The nested shipping_details object is flattened into billing_* keys;
                            // the remaining-payment click later forwards these six values to the
                            // gateway screen.
                            JSONObject shipping = object.getJSONObject("shipping_details");
                            booking.put("billing_name", shipping.getString("name"));
                            booking.put("billing_address", shipping.getString("address"));
                            booking.put("billing_city", shipping.getString("city"));
                            booking.put("billing_state", shipping.getString("state"));
                            booking.put("billing_tel", shipping.getString("phone"));
                            booking.put("billing_pincode", shipping.getString("zip"));
                            // The items array is stored as JSON text; BookingCardAdapter parses it
                            // again each time a card is drawn.
                            booking.put("items", String.valueOf(object.getJSONArray("items")));
                            bookings.add(booking);
                        }
                    }
                } else {
                    Intent intent = new Intent(getActivity(), JsonResponseAlertActivity.class);
                    startActivity(intent);
                }
            } catch (Exception e) {
                // Parse failures are reported to analytics and logged, then execution continues to
                // the adapter rebuild.
                AnalyticsApplication.getInstance().trackException(e);
                Log.e("Issue","MyBookingfragonPostExecute: "+e.toString());

            }

            // A new adapter is attached on every completion instead of notifying the old one; it
            // wraps the same bookings list instance.
            bookingAdapter = new BookingCardAdapter(getActivity(), bookings);
            bookingsList.setAdapter(bookingAdapter);

            // statusLabels got four entries in onCreateView, so this branch enables the status
            // filter.
            if (statusLabels.size() == 0) {
                statusFilter.setEnabled(false);
            } else {
                statusFilter.setEnabled(true);
            }

        }

    }

    /**
     * Same request and parsing as BookingsLoadTask, driven by the swipe gesture. It shows the
     * SwipeRefreshLayout spinner and loadingMessage instead of progressBar.
     */
    private class BookingsRefreshTask extends AsyncTask<String, Void, String> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            refreshLayout.setRefreshing(true);
            loadingMessage.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            String url = baseUrl + "getBookings";
            ApiClient apiClient = new ApiClient(getActivity());
            return apiClient.fetchByStatus(url, userId, token, params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Both indicators are cleared before parsing, so the spinner stops even when the
            // response fails to parse.
            refreshLayout.setRefreshing(false);
            loadingMessage.setVisibility(View.GONE);
            /*****************  Extract Json Response  ***********************/
            try {
                // Same handling as BookingsLoadTask: null or empty opens
                // JsonResponseAlertActivity, an empty array only shows emptyLayout, and anything
                // else replaces bookings.
                if(result!=null && !result.isEmpty()) {
                    JSONObject json = new JSONObject(result);
                    JSONArray jsonOrders = json.getJSONArray("bookings");
                    if(jsonOrders.length()==0){
                        emptyLayout.setVisibility(View.VISIBLE);
                        bookingsList.setVisibility(View.GONE);
                    } else{
                        bookings.clear();
                        emptyLayout.setVisibility(View.GONE);
                        bookingsList.setVisibility(View.VISIBLE);
                        for (int i = 0; i < jsonOrders.length(); i++) {
                            JSONObject object = jsonOrders.getJSONObject(i);
                            HashMap<String, String> booking = new HashMap<String, String>();
                            booking.put("bid", object.getString("bid"));
                            booking.put("booking_id", object.getString("booking_id"));
                            booking.put("book_date", object.getString("book_date"));
                            booking.put("status", object.getString("status"));
                            booking.put("booking_type", object.getString("booking_type"));
                            booking.put("order_amount", object.getString("order_amount"));
                            booking.put("order_amount_online", object.getString("order_amount_online"));
                            booking.put("rem_amt_flag", object.getString("rem_amt_flag"));
                            booking.put("product_id", object.getString("product_id"));
                            booking.put("vid", object.getString("vid"));
                            booking.put("cancel_flag", object.getString("cancel_flag"));
                            booking.put("progress_bar", object.getString("progress_bar"));
                            booking.put("deal_type", object.getString("deal_type"));
                            booking.put("seller", object.getString("seller"));
                            booking.put("rate", object.getString("rate"));
                            booking.put("rating", object.getString("rating"));
                            booking.put("rate_status", object.getString("rate_status"));
                            JSONObject shipping = object.getJSONObject("shipping_details");
                            booking.put("billing_name", shipping.getString("name"));
                            booking.put("billing_address", shipping.getString("address"));
                            booking.put("billing_city", shipping.getString("city"));
                            booking.put("billing_state", shipping.getString("state"));
                            booking.put("billing_tel", shipping.getString("phone"));
                            booking.put("billing_pincode", shipping.getString("zip"));
                            booking.put("items", String.valueOf(object.getJSONArray("items")));
                            bookings.add(booking);
                        }
                    }
                } else {
                    Intent intent = new Intent(getActivity(), JsonResponseAlertActivity.class);
                    startActivity(intent);
                }
            } catch (Exception e) {
                // Here a failure is only sent to analytics, with no log line.
                AnalyticsApplication.getInstance().trackException(e);

            }

            // Rebuilt here too, over the same bookings list.
            bookingAdapter = new BookingCardAdapter(getActivity(), bookings);
            bookingsList.setAdapter(bookingAdapter);

            if (statusLabels.size() == 0) {
                statusFilter.setEnabled(false);
            } else {
                statusFilter.setEnabled(true);
            }

        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Popups are dismissed whenever the fragment is destroyed.
        if(statusPopup.isShowing()) statusPopup.dismiss();
        if(typePopup.isShowing()) typePopup.dismiss();
    }

    /**
     * Minimal adapter for the filter popups; each row is a simple_text_row showing one label
     * string. getItem and getItemId return placeholders, so the popup click listeners use the
     * position alone to pick the matching value.
     */
    private class CartItemAdapter extends BaseAdapter {

        ArrayList items;

        /**
         * Keeps a reference to the caller's list (statusLabels or typeLabels).
         */
        public CartItemAdapter(ArrayList mylist) {
            this.items = mylist;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {

            // A fresh row is inflated on each call; the recycled view argument is ignored.
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View listView = inflater.inflate(R.layout.simple_text_row, viewGroup, false);

            TextView label = (TextView) listView.findViewById(R.id.cartFilter);
            label.setTypeface(typeface);
            // Cast to CharSequence, so the list must hold strings or other CharSequence values.
            label.setText((CharSequence) items.get(position));

            return listView;
        }

    }

    /**
     * Builds one order_card per booking. getView parses the booking's items and sets the status,
     * rate, review and payment controls from the booking's string fields. Its click listeners
     * capture the row position and read the booking from bookings again when tapped.
     */
    public class BookingCardAdapter extends BaseAdapter {

        Context context;
        ArrayList<HashMap<String, String>> bookings;
        LayoutInflater inflater;

        BookingItemAdapter itemAdapter;

        /**
         * categories arrives as a raw ArrayList and is stored as a list of HashMap<String,
         * String>; the tasks pass the fragment's bookings list here.
         */
        public BookingCardAdapter(Context c, ArrayList categories) {
            this.context = c;
            this.bookings = categories;
        }

        @Override
        public int getCount() {
            return bookings.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {

            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View listView = inflater.inflate(R.layout.order_card, viewGroup, false);

            // Sets the fragment-wide imageBaseUrl that BookingItemAdapter uses for item images;
            // the nested adapter is measured further down, so its rows already see it.
            imageBaseUrl = getResources().getString(R.string.images_base_url);

            TextView bookingId = (TextView) listView.findViewById(R.id.bookingId);
            TextView totalAmount = (TextView) listView.findViewById(R.id.totalAmount);
            TextView orderDate = (TextView) listView.findViewById(R.id.orderDate);
            TextView orderStatus = (TextView) listView.findViewById(R.id.orderStatus);
            RatingBar itemsrating = (RatingBar) listView.findViewById(R.id.itemsrating);
            // Both rating bars only display values; disabling them keeps the user from changing
            // the stars.
            itemsrating.setEnabled(false);
            RatingBar rating = (RatingBar) listView.findViewById(R.id.rating);
            rating.setEnabled(false);

            ImageView progressView = (ImageView) listView.findViewById(R.id.imageview);
            LinearLayout total_amount_Layout = listView.findViewById(R.id.total_amount_layout);

            View trackButton = listView.findViewById(R.id.trackButton);
            LinearLayout buttonLayout = (LinearLayout)listView.findViewById(R.id.buttonLayout);
            LinearLayout cancelButton = (LinearLayout)listView.findViewById(R.id.cancelButton);
            LinearLayout rateButton = (LinearLayout)listView.findViewById(R.id.rateButton);
            LinearLayout footerLayout = (LinearLayout)listView.findViewById(R.id.footerLayout);

            LinearLayout ratingfooterLayout = (LinearLayout)listView.findViewById(R.id.ratingfooterLayout);

            LinearLayout viewReviewLayout = listView.findViewById(R.id.viewReviewLayout);
            LinearLayout remaining_amount_header = listView.findViewById(R.id.remaining_amount_header);
            TextView remaining_amount_text = listView.findViewById(R.id.remaining_amount_text);
            TextView remaining_amount_txt = listView.findViewById(R.id.remaining_amount_txt);


            // Looks up the same R.id.totalAmount as totalAmount above, so both names refer to one
            // TextView.
            TextView amountTxtBtn = listView.findViewById(R.id.totalAmount);
            LinearLayout detailsButton = (LinearLayout)listView.findViewById(R.id.detailsButton);

            // The card's nested item list, found by id inside this order_card.
            ListView itemList = (ListView)listView.findViewById(R.id.bookingsList);

            TextView item1Title = (TextView)listView.findViewById(R.id.item1Title);
            TextView item1Quantity = (TextView)listView.findViewById(R.id.item1Quantity);
            TextView item2Title = (TextView)listView.findViewById(R.id.item2Title);
            TextView item2Quantity = (TextView)listView.findViewById(R.id.item2Quantity);

            orderStatus.setTypeface(typeface);
            item1Title.setTypeface(typeface);
            item1Quantity.setTypeface(typeface);
            item2Title.setTypeface(typeface);
            item2Quantity.setTypeface(typeface);
            remaining_amount_text.setTypeface(typeface);
            remaining_amount_txt.setTypeface(typeface);

            try {
                // The items JSON text stored by the load tasks is parsed back into an array.
                String mgj = bookings.get(position).get("items");
                JSONArray jsonItems = new JSONArray(mgj);
                // Each card gets its own item list, which the BookingItemAdapter built below keeps.
                bookingItems = new ArrayList();
                // Up to two items become inline rows, with footerLayout hidden. Example: one item
                // yields one row; an empty array yields no rows and a hidden footer.
                if(jsonItems.length() <= 2) {
                    for (int i = 0; i < jsonItems.length(); i++) {
                        JSONObject object = jsonItems.getJSONObject(i);
                        String title = object.getString("title");
                        String brand = object.getString("brand");
                        String quantity = object.getString("quantity");
                        String plsizeLabel = getResources().getString(R.string.plsize_label);
                        String plsize = object.getString("plsize");
                        String salinityLabel = getResources().getString(R.string.salinity_label);
                        String salinity = object.getString("salinity");
                        String mrp = object.getString("mrp");
                        String totalAmt = object.getString("total_amount");
                        String image = object.getString("image");
                        // Each row map keeps the item's title, brand, quantity, mrp, total_amount
                        // and image name, plus the parent booking's booking_type.
                        HashMap<String, String> itemMap = new HashMap<String, String>();
                        itemMap.put("item_title", title);
                        itemMap.put("item_brand", brand);
                        itemMap.put("item_quantity", quantity);
                        itemMap.put("item_mrp", mrp);
                        itemMap.put("item_total_amount", totalAmt);
                        itemMap.put("item_image", image);
                        itemMap.put("booking_type", bookings.get(position).get("booking_type"));
                        bookingItems.add(itemMap);
                    }
                    footerLayout.setVisibility(View.GONE);
                } else {
                    // More than two items: only the first two become rows, and footerLayout is
                    // shown. Example: five items give two rows plus the footer.
                    for (int i = 0; i < 2; i++) {
                        JSONObject object = jsonItems.getJSONObject(i);
                        String title = object.getString("title");
                        String brand = object.getString("brand");
                        String quantity = object.getString("quantity");
                        String plsizeLabel = getResources().getString(R.string.plsize_label);
                        String plsize = object.getString("plsize");
                        String salinityLabel = getResources().getString(R.string.salinity_label);
                        String salinity = object.getString("salinity");
                        String mrp = object.getString("mrp");
                        String totalAmt = object.getString("total_amount");
                        String image = object.getString("image");
                        HashMap<String, String> itemMap = new HashMap<String, String>();
                        itemMap.put("item_title", title);
                        itemMap.put("item_brand", brand);
                        itemMap.put("item_quantity", quantity);
                        itemMap.put("item_mrp", mrp);
                        itemMap.put("item_total_amount", totalAmt);
                        itemMap.put("item_image", image);
                        itemMap.put("booking_type", bookings.get(position).get("booking_type"));
                        bookingItems.add(itemMap);
                    }
                    footerLayout.setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {
                // A parse failure is only printed; the nested list below then uses whatever
                // bookingItems holds at that point.
                e.printStackTrace();
            }
            // Tapping the review link sends this booking's booking_id to RecapCartTask, asking for
            // confirmation first when the cart count is not "0".
            viewReviewLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // cartCount is the session value read in onCreateView: any value other than
                    // "0" brings up the confirmation dialog, while "0" goes straight to the
                    // request.
                    if (!cartCount.equals("0")) {
                        AlertDialog.Builder builder;
                        builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(getString(R.string.popup_alert));

                        // The confirmation text is the popup_review string followed by the
                        // booking's seller and a question mark.
                        builder.setMessage(getString(R.string.popup_review) + bookings.get(position).get("seller") + "?");
                        builder.setPositiveButton(R.string.popup_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        // Confirming sends the booking_id; on a "success" reply
                                        // RecapCartTask opens the cart list and finishes the
                                        // activity.
                                        RecapCartTask recapcart = new RecapCartTask();
                                        recapcart.execute(bookings.get(position).get("booking_id"));

                                    }
                                })
                                .setNegativeButton(R.string.popup_cancel,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                // Cancelling only closes the dialog; no request is
                                                // made.
                                                dialog.cancel();
                                            }
                                        });

                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        RecapCartTask recapcart = new RecapCartTask();
                        recapcart.execute(bookings.get(position).get("booking_id"));
                    }
                }
            });

            // The nested adapter gets the booking's booking_id, bid and booking_type, so item taps
            // open the right details screen without the card.
            itemAdapter = new BookingItemAdapter(context, bookingItems,bookings.get(position).get("booking_id"),bookings.get(position).get("bid"), bookings.get(position).get("booking_type"));
            itemList.setAdapter(itemAdapter);
            // Fixes the nested list's height to its rows, two at most, so every item row is
            // visible inside the card.
            setListViewHeight(itemList);

            // Logs the booking identity at error level each time a card is drawn.
            Log.e("CardAdapter---->",bookings.get(position).get("booking_id")+" "+bookings.get(position).get("bid")+" "+bookings.get(position).get("booking_type"));

            // The progress image name is appended to product_image_url; an empty progress_bar
            // skips the load and leaves the ImageView as inflated.
            if(!bookings.get(position).get("progress_bar").equals("")) {
                Picasso.get()
                        .load(getResources().getString(R.string.product_image_url) + bookings.get(position).get("progress_bar"))
                        .into(progressView);
            }
            orderDate.setText(bookings.get(position).get("book_date"));
            bookingId.setText(getResources().getString(R.string.label_order_id)+"  "+bookings.get(position).get("booking_id"));
            bookingId.setTypeface(typeface);

            // Shows order_amount_online with a rupee sign; the remaining-payment request sends the
            // separate order_amount field instead.
            amountTxtBtn.setText("\u20B9"+bookings.get(position).get("order_amount_online"));
            amountTxtBtn.setTypeface(typeface);
            orderDate.setTypeface(typeface);


            // Status codes drive the label and buttons. "0", "4" and "7" show as pending with
            // track and cancel buttons, and this is the only branch that makes cancel visible.
            // Codes not listed, such as "2", keep the layout's own visibility until the rate check
            // below.
            if( bookings.get(position).get("status").equals("0")
                    || bookings.get(position).get("status").equals("4")
                    || bookings.get(position).get("status").equals("7")){
                orderStatus.setText(R.string.pending);
                orderStatus.setTextColor(getResources().getColor(R.color.colorGreen));
                trackButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                rateButton.setVisibility(View.GONE);
                ratingfooterLayout.setVisibility(View.GONE);
                viewReviewLayout.setVisibility(View.GONE);

            } else if( bookings.get(position).get("status").equals("1")){
                // Status "1" shows the initiated label with track, cancel, rate and review all
                // hidden.
                orderStatus.setText(R.string.label_initiated);
                orderStatus.setTextColor(getResources().getColor(R.color.colorGreen));
                trackButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                rateButton.setVisibility(View.GONE);
                ratingfooterLayout.setVisibility(View.GONE);
                viewReviewLayout.setVisibility(View.GONE);
            } else if( bookings.get(position).get("status").equals("3")){
                // Status "3" shows label_cancelled in red, with every action hidden.
                orderStatus.setText(R.string.label_cancelled);
                orderStatus.setTextColor(Color.RED);
                trackButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                viewReviewLayout.setVisibility(View.GONE);
                rateButton.setVisibility(View.GONE);
                ratingfooterLayout.setVisibility(View.GONE);
                viewReviewLayout.setVisibility(View.GONE);
            }else if( bookings.get(position).get("status").equals("5")){
                // Status "5" shows the shipping label with track only; the review link is set
                // visible and then hidden in the same branch, so it ends hidden.
                orderStatus.setText(R.string.shipping);
                orderStatus.setTextColor(getResources().getColor(R.color.colorGreen));
                trackButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.GONE);
                viewReviewLayout.setVisibility(View.VISIBLE);
                rateButton.setVisibility(View.GONE);
                ratingfooterLayout.setVisibility(View.GONE);
                viewReviewLayout.setVisibility(View.GONE);
            }else if( bookings.get(position).get("status").equals("6")){
                // Status "6" shows R.string.cancelled in yellow with track; the review link ends
                // hidden here too, and the rate check below may show it again.
                orderStatus.setText(R.string.cancelled);
                orderStatus.setTextColor(getResources().getColor(R.color.colorYellow));
                trackButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.GONE);
                viewReviewLayout.setVisibility(View.VISIBLE);
                rateButton.setVisibility(View.GONE);
                ratingfooterLayout.setVisibility(View.GONE);
                viewReviewLayout.setVisibility(View.GONE);
            }

            // Runs after the status block and only makes more controls visible. With rate "1" the
            // rate button appears for status "2" or "6"; rate "2" shows the stored rating with the
            // review link. Example: status "6", rate "2", rating "4" shows the footer with four
            // stars plus the review link.
            if(bookings.get(position).get("status").equals("2") && bookings.get(position).get("rate").equals("1")){
                rateButton.setVisibility(View.VISIBLE);
            } else if( bookings.get(position).get("status").equals("6") && bookings.get(position).get("rate").equals("1")){
                rateButton.setVisibility(View.VISIBLE);
                viewReviewLayout.setVisibility(View.VISIBLE);
            } else if(bookings.get(position).get("status").equals("2") && bookings.get(position).get("rate").equals("2")){
                viewReviewLayout.setVisibility(View.VISIBLE);
                ratingfooterLayout.setVisibility(View.VISIBLE);
                // rating must be a whole-number string: Integer.parseInt throws
                // NumberFormatException on values such as "4.5" or "", and nothing in getView
                // catches it.
                rating.setRating(Integer.parseInt(bookings.get(position).get("rating")));
            }else if( bookings.get(position).get("status").equals("6") && bookings.get(position).get("rate").equals("2")){
                ratingfooterLayout.setVisibility(View.VISIBLE);
                rating.setRating(Integer.parseInt(bookings.get(position).get("rating")));
                viewReviewLayout.setVisibility(View.VISIBLE);

            }

            // The pay-remaining header is hidden when rem_amt_flag is "1" or "2" and shown for any
            // other value, including "0" or an unexpected string.
            if((bookings.get(position).get("rem_amt_flag").equals("1")|| bookings.get(position).get("rem_amt_flag").equals("2")))
            {
                remaining_amount_header.setVisibility(View.GONE);

            }
            else
            {
                remaining_amount_header.setVisibility(View.VISIBLE);
            }


            remaining_amount_header.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Example: accepted taps at 10000 ms and 11500 ms give a gap of 1500, below
                    // 3000, so the second is dropped; a tap at 13100 ms is accepted.
                    if (SystemClock.elapsedRealtime() - lastClickTime < 3000) {
                        return;
                    }
                    // mis-clicking prevention, using threshold of 3000 ms
                    lastClickTime = SystemClock.elapsedRealtime();

                    // Arguments map to RemainingPaymentTask params as follows: 0 booking_id, 1
                    // order_amount, 2 the constant "1", 3 "1" for booking_type "1" and "0"
                    // otherwise, 4 booking_type, 5 to 8 billing name, address, city and state, 9
                    // phone, 10 pincode. Keep this order in step with the indexes read in
                    // doInBackground.
                    if(bookings.get(position).get("booking_type").equals("1")){


                        RemainingPaymentTask remaining_amount = new RemainingPaymentTask();
                        remaining_amount.execute(bookings.get(position).get("booking_id"),
                                bookings.get(position).get("order_amount"),
                                "1",
                                "1",
                                bookings.get(position).get("booking_type"),bookings.get(position).get("billing_name"),bookings.get(position).get("billing_address"),bookings.get(position).get("billing_city"),bookings.get(position).get("billing_state"),
                                bookings.get(position).get("billing_tel"),
                                bookings.get(position).get("billing_pincode"));

                    }
                    else{

                        // Same call with "0" as the fourth argument, used for any booking_type
                        // other than "1".
                        RemainingPaymentTask remaining_amount = new RemainingPaymentTask();
                        remaining_amount.execute(bookings.get(position).get("booking_id"),
                                bookings.get(position).get("order_amount"),
                                "1",
                                "0",
                                bookings.get(position).get("booking_type"),    bookings.get(position).get("billing_name"),bookings.get(position).get("billing_address"),bookings.get(position).get("billing_city"),bookings.get(position).get("billing_state"),
                                bookings.get(position).get("billing_tel"),
                                bookings.get(position).get("billing_pincode"));
                    }

                }
            });


            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The first argument is "1" only when booking_type is exactly "1".
                    if(bookings.get(position).get("booking_type").equals("1"))
                    {
                        showCancelDialog("1",bookings.get(position).get("bid"),bookings.get(position).get("booking_type"));
                    }
                    else{
                        showCancelDialog("0",bookings.get(position).get("bid"),bookings.get(position).get("booking_type"));
                    }
                    // CancelReasonsTask adds its radio buttons to the dialogView set by
                    // showCancelDialog, which has already run on this thread by the time the
                    // task's onPostExecute can fire.
                    CancelReasonsTask cancelReasons = new CancelReasonsTask();
                    cancelReasons.execute();
                }
            });
            // Offline, the tap only shows a toast. booking_type "1" opens ProductRatingActivity
            // with bid, book_id, manufacturer (the seller) and book_date; any other type opens
            // SeedRatingActivity with bid, book_id, vid, owner (the seller) and date.
            rateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!NetworkUtils.isNetworkAvailable(getActivity()))
                    {
                        Toast.makeText(context, R.string.msg_internet_connection_error, Toast.LENGTH_SHORT).show();
                    }
                    else{
                        if(bookings.get(position).get("booking_type").equals("1")) {
                            Intent intent = new Intent(context, ProductRatingActivity.class);
                            intent.putExtra("bid", bookings.get(position).get("bid"));
                            intent.putExtra("book_id", bookings.get(position).get("booking_id"));
                            intent.putExtra("manufacturer", bookings.get(position).get("seller"));
                            intent.putExtra("book_date", bookings.get(position).get("book_date"));
                            context.startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.animation1, R.anim.animation2);

                        }
                        else{

                            Intent intent = new Intent(context, SeedRatingActivity.class);
                            intent.putExtra("bid", bookings.get(position).get("bid"));
                            intent.putExtra("book_id", bookings.get(position).get("booking_id"));
                            intent.putExtra("vid", bookings.get(position).get("vid"));
                            intent.putExtra("owner", bookings.get(position).get("seller"));
                            intent.putExtra("date", bookings.get(position).get("book_date"));
                            context.startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.animation1, R.anim.animation2);
                        }
                    }



                }
            });

            // Opens ShowProductRatingActivity or ShowSeedRatingActivity by booking_type, passing
            // only bid, and without the transition the other screens use.
            ratingfooterLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                        Toast.makeText(context, R.string.msg_internet_connection_error, Toast.LENGTH_SHORT).show();
                    } else {
                        if (bookings.get(position).get("booking_type").equals("1")) {
                            Intent intent = new Intent(context, ShowProductRatingActivity.class);
                            intent.putExtra("bid", bookings.get(position).get("bid"));
                            context.startActivity(intent);
                        } else {
                            Intent intent = new Intent(context, ShowSeedRatingActivity.class);
                            intent.putExtra("bid", bookings.get(position).get("bid"));
                            context.startActivity(intent);                        }
                    }
                }
            });

            // The two details screens take different ids under the same "pid" key: product
            // bookings ("1") pass bid, others pass booking_id. BookingItemAdapter follows the same
            // rule for item taps.
            detailsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                        Toast.makeText(context, R.string.msg_internet_connection_error, Toast.LENGTH_SHORT).show();
                    } else {

                        if (bookings.get(position).get("booking_type").equals("1")) {
                            Log.e("arraylist----------->", "" + BookingListFragment.this.bookings);
                            Intent intent = new Intent(context, ProductBookingDetails.class);
                            intent.putExtra("pid", bookings.get(position).get("bid"));
                            startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.animation1, R.anim.animation2);
                        }
                        else
                        {
                            Log.e("arraylist----------->", "" + BookingListFragment.this.bookings);

                            Intent intent = new Intent(context, SeedBookingDetails.class);
                            intent.putExtra("pid", bookings.get(position).get("booking_id"));
                            startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.animation1, R.anim.animation2);

                        }
                    }
                }
            });

            return listView;
        }

    }

    /**
     * Renders one order_item_row per item map of a card. The booking identity fields are fixed per
     * adapter, so every row in one card opens the same details screen.
     */
    public class BookingItemAdapter extends BaseAdapter {

        Context context;
        ArrayList itemList;
        HashMap itemData = new HashMap();
        LayoutInflater inflater;
        String bookingId,bid,bookingType;

        public BookingItemAdapter(Context context,ArrayList itemlist,String booking_id,String id,String type){
            this.context = context;
            this.itemList = itemlist;
            this.bookingId = booking_id;
            this.bid = id;
            this.bookingType = type;
        }
        @Override
        public int getCount() {
            return itemList.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View convertView = inflater.inflate(R.layout.order_item_row, viewGroup, false);
            // itemData is overwritten with the current row's map on each call; the setters below
            // read the map from itemList directly.
            itemData = (HashMap) itemList.get(position);

            ImageView itemImage = (ImageView) convertView.findViewById(R.id.itemImage);
            TextView itemTitle = (TextView) convertView.findViewById(R.id.itemTitle);
            TextView itemQuantity = (TextView) convertView.findViewById(R.id.itemQuantity);
            TextView itemBrand = (TextView) convertView.findViewById(R.id.itemBrand);

            itemTitle.setTypeface(typeface);
            itemQuantity.setTypeface(typeface);
            itemBrand.setTypeface(typeface);

            itemTitle.setText((String) ((HashMap) itemList.get(position)).get("item_title"));
            itemBrand.setText((String) ((HashMap) itemList.get(position)).get("item_brand"));
            // The brand text is filled in, but its view is then hidden.
            itemBrand.setVisibility(View.GONE);
            // Example: quantity "3" is shown as the quantity_label text, a space, then "3".
            itemQuantity.setText(getResources().getString(R.string.quantity_label) + " " + (String) ((HashMap) itemList.get(position)).get("item_quantity"));
            // The item image name is appended to the imageBaseUrl set by BookingCardAdapter; an
            // empty name leaves the ImageView as inflated.
            if (!((String) ((HashMap) itemList.get(position)).get("item_image")).equals("")) {
                Picasso.get()
                        .load(imageBaseUrl + (String) ((HashMap) itemList.get(position)).get("item_image"))
                        .into(itemImage);
            }

            // Same routing as the card's details button: type "1" passes bid as "pid" to
            // ProductBookingDetails, any other type passes bookingId to SeedBookingDetails, and
            // offline only a toast appears.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(!NetworkUtils.isNetworkAvailable(getActivity()))
                    {
                        Toast.makeText(context, R.string.msg_internet_connection_error, Toast.LENGTH_SHORT).show();
                    } else{

                        if (bookingType.equals("1")) {
                            Intent intent = new Intent(context, ProductBookingDetails.class);
                            intent.putExtra("pid", bid);
                            startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.animation1, R.anim.animation2);
                        }
                        else
                        {
                            Intent intent = new Intent(context, SeedBookingDetails.class);
                            intent.putExtra("pid", bookingId);
                            startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.animation1, R.anim.animation2);

                        }
                    }

                }
            });
            return convertView;
        }
    }

    /**
     * Shows a non-cancelable dialog asking for a cancellation reason. flag is forwarded as the
     * cancel task's second parameter and bid identifies the booking. type picks the endpoint: "1"
     * goes to ProductCancelTask, anything else to BookingCancelTask. The reason buttons arrive
     * later from CancelReasonsTask, so callers start that task right after this method.
     */
    public void showCancelDialog(final String flag,final String bid,final String type) {
        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Replacing dialogView and reasonInput here points the next CancelReasonsTask and the
        // cancel tasks at this new dialog.
        dialogView = inflater.inflate(R.layout.reason_dialog, null);
        reasonInput = (EditText) dialogView.findViewById(R.id.reasonInput);
        builder.setView(dialogView);
        TextView title = (TextView) dialogView.findViewById(R.id.title);
        TextView message = (TextView) dialogView.findViewById(R.id.dialog_text);
        title.setTypeface(typeface);
        message.setTypeface(typeface);
        reasonInput.setTypeface(typeface);

        builder.setPositiveButton(getString(R.string.popup_ok) , new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // With no group loaded or no reason checked, nothing is submitted: pressing OK
                // closes this dialog, so a fresh one is opened and its reasons fetched again.
                // reasonGroup still refers to the previous dialog's group until the new task
                // replaces it.
                if(reasonGroup == null || reasonGroup.getCheckedRadioButtonId() == -1)
                {
                    if(type.equals("1"))
                    {
                        // flag is recomputed from type, the same "1"/"0" mapping the card's cancel
                        // button uses.
                        showCancelDialog("1",bid,type);
                    }
                    else{
                        showCancelDialog("0",bid,type);
                    }

                    CancelReasonsTask cancelReasons = new CancelReasonsTask();
                    cancelReasons.execute();
                }
                else{
                    // A reason is checked; the chosen task's onPreExecute then builds cancelReason
                    // from reasonInput and selectedReasonId.
                    if(type.equals("1"))
                    {
                        ProductCancelTask pcancelTask = new ProductCancelTask();
                        pcancelTask.execute(bid,flag);

                    }
                    else{
                        BookingCancelTask cancelTask = new BookingCancelTask();
                        cancelTask.execute(bid,flag);

                    }
                }
            }
        })
                .setNegativeButton(getString(R.string.popup_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        // Back presses and outside taps do not close the dialog; the two buttons do.
        alert.setCancelable(false);
        alert.show();
        // An AlertDialog's buttons exist only after show(), so colors and typeface are applied
        // here.
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorButton));
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorButton));

        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(typeface);
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(typeface);
    }

    /**
     * Records a remaining-amount payment on the server, then opens the payment screen named in the
     * reply. The amount and billing details arrive as params and are kept in fields so
     * onPostExecute can forward them to the gateway activity.
     */
    private class RemainingPaymentTask extends AsyncTask<String, Void, String> {
        String prebookAmount,bookingType,billingName,billingAddress,billingCity,billingState,billingPincode,billingTel;




        protected String doInBackground(String... params) {

            // Written on the worker thread; AsyncTask makes fields set in doInBackground visible
            // to onPostExecute on the main thread.
            prebookAmount = params[1];
            bookingType = params[4];
            billingName = params[5];
            billingAddress = params[6];
            billingCity = params[7];
            billingState = params[8];

            billingTel = params[9];
            billingPincode = params[10];

            String url = baseUrl + "rem_amt_temp_process";
            ApiClient apiClient = new ApiClient(getActivity());
            // Only params 0 to 3 go to rem_amt_temp_process: booking_id, amount and the two flag
            // strings set by the card's click handler.
            return apiClient.recordPayment(url, userId, token,
                    params[0], //order id
                    params[1], // amount
                    params[2],
                    params[3]
            );
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                if (result != null && !result.isEmpty()) {

                    JSONObject json = new JSONObject(result);
                    String status = json.getString("status");

                    // Only a "success" status, compared case-insensitively, continues; any other
                    // status shows nothing, while a null or empty body toasts
                    // msg_json_response_error.
                    if (status.equalsIgnoreCase("success")) {

                        // All four keys are required; a missing one throws, and the catch below
                        // only prints it.
                        String gateway = json.getString("gateway_mode");
                        String prePaymentId = json.getString("pre_payment_id");
                        String orderId = json.getString("order_id");
                        String bookType = json.getString("book_type");
                        // gateway_mode "1" opens ShippingRemainingPaymentGateway with the usual
                        // transition, "2" opens RazorPayGateway with none, and any other value
                        // shows a toast. Both screens get the same extras, tagged "rem_amt" in
                        // merchant_param3 and carrying userEmail from the session.
                        if (!gateway.isEmpty() && gateway.equals("1")) {
                            Intent intent = new Intent(getActivity(), ShippingRemainingPaymentGateway.class);
                            intent.putExtra("prebookamount", prebookAmount);
                            intent.putExtra("order_id", orderId);
                            intent.putExtra("merchant_param1", prePaymentId);
                            intent.putExtra("merchant_param2", bookType);
                            intent.putExtra("merchant_param3", "rem_amt");
                            intent.putExtra("billing_name", billingName);
                            intent.putExtra("billing_address", billingAddress);
                            intent.putExtra("billing_city", billingCity);
                            intent.putExtra("billing_state", billingState);
                            intent.putExtra("billing_pincode", billingPincode);
                            intent.putExtra("billing_tel", billingTel);
                            intent.putExtra("billing_email", userEmail);
                            startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.animation1, R.anim.animation2);
                        } else if (!gateway.isEmpty() && gateway.equals("2")) {
                            Intent intent = new Intent(getActivity(), RazorPayGateway.class);
                            intent.putExtra("prebookamount", prebookAmount);
                            intent.putExtra("order_id", orderId);
                            intent.putExtra("merchant_param1", prePaymentId);
                            intent.putExtra("merchant_param2", bookType);
                            intent.putExtra("merchant_param3", "rem_amt");
                            intent.putExtra("billing_name", billingName);
                            intent.putExtra("billing_address", billingAddress);
                            intent.putExtra("billing_city", billingCity);
                            intent.putExtra("billing_state", billingState);
                            intent.putExtra("billing_pincode", billingPincode);
                            intent.putExtra("billing_tel", billingTel);
                            intent.putExtra("billing_email", userEmail);
                            startActivity(intent);
                            getActivity().overridePendingTransition(0, 0);
                        } else{
                            Toast.makeText(getActivity(), getResources().getString(R.string.msg_json_response_error), Toast.LENGTH_SHORT).show();
                        }

                    }

                } else {
                    Toast.makeText(getActivity(), R.string.msg_json_response_error, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Fetches cancellation reasons and adds one radio button per reason to the current cancel
     * dialog. It relies on showCancelDialog having set dialogView and reasonInput before
     * onPostExecute runs.
     */
    class CancelReasonsTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            String url = baseUrl + "cancel_reasons";
            ApiClient apiClient = new ApiClient(getActivity());
            String jsonStringResponse = apiClient.fetchUserList(url, userId, token);
            // The reason lists are recreated on each fetch, so they hold only the latest reply's
            // reasons.
            reasonLabels = new ArrayList();
            reasonIds = new ArrayList();
            return jsonStringResponse;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                if(result!=null && !result.isEmpty()) {
                    JSONObject json = new JSONObject(result);
                    JSONArray jsonOptions = json.getJSONArray("reasons");
                    // Looked up in the current dialogView, so the buttons go into the most
                    // recently shown cancel dialog.
                    reasonGroup = (RadioGroup) dialogView.findViewById(R.id.reasonGroup);
                    for (int i = 0; i < jsonOptions.length(); i++) {
                        JSONObject object = jsonOptions.getJSONObject(i);
                        // optString returns "" for a missing key instead of throwing.
                        reasonId = object.optString("id");
                        reasonText = object.optString("reason");


                        reasonLabels.add(reasonText);
                        reasonIds.add(reasonId);
                        reasonButton = (RadioButton) getActivity().getLayoutInflater().inflate(R.layout.r_reason,null);
                        reasonButton.setText(reasonText);
                        reasonButton.setTypeface(typeface);
                        // The reason id becomes the button's view id and later the value a cancel
                        // task sends. Example: id "3" gives button id 3, then selectedReasonId 3,
                        // then cancelReason "3". A non-numeric or empty id makes parseInt throw;
                        // the general catch below logs it, and the remaining reasons are not
                        // added.
                        reasonButton.setId(Integer.parseInt(reasonId));
                        // The 75 is in pixels, so the row height does not scale with screen
                        // density.
                        RadioGroup.LayoutParams lprams=new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT,75);
                        reasonGroup.addView(reasonButton,lprams);

                    }


                    reasonGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
                    {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId)
                        {
                            // Stores the checked id, which matches checkedId here, for the cancel
                            // tasks to send when no text is typed.
                            selectedReasonId = reasonGroup.getCheckedRadioButtonId();
                            for(int i=0;i<reasonGroup.getChildCount();i++)
                            {
                                RadioButton btn = (RadioButton) reasonGroup.getChildAt(i);
                                if(btn.getId()==checkedId)
                                {

                                    // Only a button whose text is exactly "Other" reveals the
                                    // free-text field; picking any other reason hides it again.
                                    if (String.valueOf(btn.getText()).equals("Other"))
                                    {
                                        reasonInput.setVisibility(View.VISIBLE);


                                    }
                                    else
                                    {
                                        reasonInput.setVisibility(View.GONE);
                                    }
                                    // Stops at the first child whose id matches.
                                    return;
                                }
                            }
                        }
                    });

                } else {
                    // A null or empty reply opens JsonResponseAlertActivity, and the dialog stays
                    // without reasons to choose.
                    Intent intent = new Intent(getActivity(), JsonResponseAlertActivity.class);
                    startActivity(intent);
                }
            } catch (JSONException e) {
                // A malformed reply is tracked, printed and logged; buttons added before the error
                // stay in the group.
                AnalyticsApplication.getInstance().trackException(e);
                e.printStackTrace();
                Log.e("Issue","SwipeMyBookingfragonPostExecute: "+e.toString());

            } catch (Exception e){
                Log.e("Issue","SwipeMyBookingfragonPostExecute: "+e.toString());

            }

        }
    }

    /**
     * Cancels a product booking through product_booking_cancel, with params[0] as bid and
     * params[1] as flag. On success the list reloads without filters. On "error", the server
     * message is toasted and getActivity().finish() is called.
     */
    class ProductCancelTask extends AsyncTask<String, Void, String> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Typed text wins over the radio choice. Example: input "  " trims to empty, so the
            // selected id, say 3, is sent as "3"; input "wrong size " is sent as typed, trailing
            // space kept.
            if(reasonInput.getText().toString().trim().equals(null) || reasonInput.getText().toString().trim().equals(""))
            {
                cancelReason = String.valueOf(selectedReasonId);
            }else{
                cancelReason = reasonInput.getText().toString();
            }
        }

        @Override
        protected String doInBackground(String... params) {

            String url = baseUrl + "product_booking_cancel";
            ApiClient apiClient = new ApiClient(getActivity());
            // The request carries bid, flag, a constant "0" and the reason.
            return apiClient.requestRefund(url, userId, token, params[0],
                    params[1],
                    "0",
                    cancelReason);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                if (result != null && !result.isEmpty()) {
                    JSONObject json = new JSONObject(result);
                    String status = json.getString("status");
                    String message;

                    // "success" and "ok" count in any letter case; a status other than these and
                    // "error" is ignored.
                    if (status.equalsIgnoreCase("success") || status.equalsIgnoreCase("ok")) {
                        BookingsLoadTask load = new BookingsLoadTask();
                        load.execute("", "");
                    } else if (status.equalsIgnoreCase("error")) {
                        message = json.getString("message");
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                        getActivity().finish();
                    }

                } else {
                    // A null or empty body gives a generic toast, and nothing reloads.
                    Toast.makeText(getActivity(), R.string.msg_json_response_error, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                // Parse failures go to analytics only.
                AnalyticsApplication.getInstance().trackException(e);
            }

        }
    }
    /**
     * Cancels a non-product booking through booking_cancel, with params[0] as bid and params[1] as
     * flag. The flow matches ProductCancelTask, except the request has no constant "0" argument,
     * and an "error" reply only toasts the server message without finishing the activity.
     */
    class BookingCancelTask extends AsyncTask<String, Void, String> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Same reason rule as ProductCancelTask: non-blank typed text, otherwise the selected
            // reason id.
            if(reasonInput.getText().toString().trim().equals(null) || reasonInput.getText().toString().trim().equals(""))
            {
                cancelReason = String.valueOf(selectedReasonId);
            }else{
                cancelReason = reasonInput.getText().toString();
            }
        }

        @Override
        protected String doInBackground(String... params) {

            String url = baseUrl + "booking_cancel";
            ApiClient apiClient = new ApiClient(getActivity());
            return apiClient.cancelBooking(url, userId, token, params[0],
                    params[1],
                    cancelReason);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                if (result != null && !result.isEmpty()) {
                    JSONObject json = new JSONObject(result);
                    String status = json.getString("status");
                    String message;

                    // On success the list reloads with no filters, so any chosen status or type
                    // filter is dropped.
                    if (status.equalsIgnoreCase("success") || status.equalsIgnoreCase("ok")) {
                        BookingsLoadTask load = new BookingsLoadTask();
                        load.execute("", "");
                    } else if (status.equalsIgnoreCase("error")) {
                        message = json.getString("message");
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(getActivity(), R.string.msg_json_response_error, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                AnalyticsApplication.getInstance().trackException(e);
            }

        }
    }

    /**
     * Sends the booking id to recap_cart. Only an exact, case-sensitive "success" opens
     * CartListActivity with the returned count and finishes getActivity(). Other statuses are ignored, and a
     * parse failure is only printed.
     */
    class RecapCartTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String url = baseUrl + "recap_cart";
            ApiClient apiClient = new ApiClient(getActivity());
            // The only argument is the booking_id passed from the card's review link.
            return apiClient.fetchBooking(url, userId, token, params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (result != null && !result.isEmpty()) {
                try {
                    JSONObject json = new JSONObject(result);
                    String status = json.getString("status");
                    if (status.equals("success")) {
                        Intent intent = new Intent(getActivity(), CartListActivity.class);
                        intent.putExtra("count", json.getString("count"));
                        startActivity(intent);
                        getActivity().finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // A null or empty reply shows msg_json_response_error, and the activity stays
                // open.
                Toast.makeText(getActivity(), R.string.msg_json_response_error, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
