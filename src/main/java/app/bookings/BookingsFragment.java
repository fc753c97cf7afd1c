/*
 * Lists the bookings returned in the "cancel_bookings" array of the getBookings request and lets
 * the user re-sort, refresh and open each booking's details. onCreateView wires the views, reads
 * the session, and starts FetchBookingsTask. The sort popup starts that same task again with a
 * sort id, and a swipe runs RefreshBookingsTask. Both tasks parse the response into String-keyed
 * HashMaps held in the shared bookings list and then set a new BookingAdapter. That adapter draws
 * each booking with a nested ItemAdapter list, sized by setListViewHeightToContent. Taps on a
 * booking or on one of its items open ProductBookingDetails or SeedBookingDetails, depending on
 * the booking type.
 */
package app.bookings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tortenia.user.HomePageAfterLogin;
import com.tortenia.user.JsonResponseAlertActivity;
import com.tortenia.user.ProductBookingDetails;
import com.tortenia.user.R;
import com.tortenia.user.SeedBookingDetails;
import com.tortenia.user.supportedservices.AnalyticsApplication;
import com.squareup.picasso.Picasso;

import fonts.FontApplier;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import api.ApiClient;
import api.NetworkUtils;
import api.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own swipe-refresh listener, so pulling the swipeRefresh layout calls
 * onRefresh below.
 */
public class BookingsFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener {

    View rootView;

    ListView bookingsList;
    /**
     * Shared list of booking maps. Both fetch tasks clear and refill this same object, and each
     * BookingAdapter they build holds a reference to it.
     */
    ArrayList bookings;

    String baseUrl;
    /**
     * Set in BookingAdapter.getView and read by ItemAdapter.getView as the prefix for item image
     * names, so it must be set before any item row is drawn.
     */
    String imageBaseUrl;
    String userId, token, errorMessage,cartId;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Reassigned to a new list for each booking row in BookingAdapter.getView. Each ItemAdapter
     * keeps the reference it was given, so a later reassignment does not change rows already
     * bound.
     */
    ArrayList items;
    SessionManager sessionManager;
    ProgressBar progressBar;
    Typeface typeface;
    LinearLayout sortButton, emptyBookingsView;
    /**
     * Created once in onCreateView and reused each time the sort menu opens; its content view is
     * replaced on every opening.
     */
    PopupWindow sortPopup;
    /**
     * Parallel lists: the label at index n of stringlist sends idlist[n] as the sort value, so the
     * latest_first label sends "0" and oldest_first sends "1".
     */
    ArrayList stringlist, idlist;
    BookingAdapter bookingAdapter;
    LinearLayout noBookingsLayout, loadingView;
    TextView titleView, summaryView;
    AnalyticsApplication analyticsApp;
    private Tracker tracker;
    String cancelLabel;

    /**
     * Adds nothing to the base behaviour; all setup happens in onCreateView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Builds all views and state in one pass, then starts the first fetch. That fetch's result is
     * delivered on the main thread after this method returns, so the listeners set below are in
     * place by then.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_cancelled_bookings, container, false);
        // Loaded once and applied to every text view this class touches, including rows that the
        // adapters build later.
        typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto_Regular.ttf");
        FontApplier fontApplier = new FontApplier(getActivity().getAssets(), "fonts/Roboto_Regular.ttf");
        // The font is applied to the host activity's content tree; rootView was inflated without
        // attaching, so it is not part of that tree yet and gets the typeface view by view below.
        ViewGroup viewGroup = (ViewGroup) getActivity().findViewById(android.R.id.content);
        fontApplier.applyFont(viewGroup);
        baseUrl = getResources().getString(R.string.base_url);
        cancelLabel = getResources().getString(R.string.cancel);
        errorMessage = getResources().getString(R.string.error);
        bookings = new ArrayList();
        analyticsApp = (AnalyticsApplication) getActivity().getApplication();
        tracker = analyticsApp.getDefaultTracker();
        sessionManager = new SessionManager(getActivity());
        // The session map is read by the keys "userid", "token" and "cart" and each value is cast
        // to String; a missing key gives null, which is then passed into the requests as it is.
        HashMap user = sessionManager.getUserDetails();
        userId = (String) user.get("userid");
        token = (String) user.get("token");
        cartId = (String) user.get("cart");
        bookingsList = (ListView) rootView.findViewById(R.id.listview);
        loadingView = (LinearLayout) rootView.findViewById(R.id.lay_loading);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        summaryView = (TextView) rootView.findViewById(R.id.txt_sortvalue);
        summaryView.setTypeface(typeface);
        titleView = (TextView) rootView.findViewById(R.id.txt_title);
        titleView.setTypeface(typeface);
        emptyBookingsView = (LinearLayout) rootView.findViewById(R.id.lay_explore);
        noBookingsLayout = (LinearLayout) rootView.findViewById(R.id.lay_nobookings);
        // Starts hidden. When a response holds no bookings, the tasks show emptyBookingsView, not
        // this layout.
        noBookingsLayout.setVisibility(View.GONE);
        sortButton = (LinearLayout) rootView.findViewById(R.id.lay_sort);
        TextView labelSortBy = (TextView) rootView.findViewById(R.id.label_sort_by);
        TextView txtSortLabel = (TextView) rootView.findViewById(R.id.txt_sort_label);
        TextView labelItems = (TextView) rootView.findViewById(R.id.label_items);
        TextView txtListSize = (TextView) rootView.findViewById(R.id.txt_list_size);


        labelSortBy.setTypeface(typeface);
        txtSortLabel.setTypeface(typeface);
        labelItems.setTypeface(typeface);
        txtListSize.setTypeface(typeface);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
        swipeRefresh.setOnRefreshListener(this);
        items = new ArrayList();
        stringlist = new ArrayList<String>();
        stringlist.add(getString(R.string.latest_first));
        stringlist.add(getString(R.string.oldest_first));
        idlist = new ArrayList<String>();
        idlist.add("0");
        idlist.add("1");
        sortPopup = new PopupWindow(getActivity());
        // The first load sends an empty string for both arguments; choosing from the sort menu
        // later sends "0" or "1" as the second one.
        new FetchBookingsTask().execute("", "");
        // This layout is the one the tasks show when there are no bookings. Tapping it logs an
        // analytics event and opens HomePageAfterLogin with a slide-in animation.
        emptyBookingsView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                tracker.send(new HitBuilders.EventBuilder().setCategory("Seed bookings list Screen").setAction(" Explore bookings button").build());
                Intent i = new Intent(getActivity(), HomePageAfterLogin.class);
                startActivity(i);
                getActivity().overridePendingTransition(R.anim.enter_from_right,
                        R.anim.exit_to_left);
            }
        });
        sortButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Sorting needs a new request, so while offline only a toast is shown and the
                // popup does not open.
                if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                    Toast.makeText(getActivity(), R.string.no_network, Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        PopupMenu popup = new PopupMenu(getActivity(), v, Gravity.CENTER);
                        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View popupView = inflater.inflate(R.layout.popup_list, null);
                        TextView lblSort = (TextView) popupView.findViewById(R.id.txt_label);
                        lblSort.setTypeface(typeface);
                        lblSort.setText(R.string.sort_by);
                        ListView listView = (ListView) popupView.findViewById(R.id.lv_popup);
                        // The popup rows show the labels in stringlist, and the tapped row's index
                        // picks the matching id in idlist.
                        listView.setAdapter(new StringListAdapter(stringlist));
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // A tap starts a new fetch with the chosen id (position 1 sends
                                // "1") and closes the popup at once; the list changes only when
                                // the response arrives.
                                new FetchBookingsTask().execute("", "" + (String) idlist.get(position));
                                sortPopup.dismiss();
                            }
                        });
                        // 900 is the width kept if the display lookup below throws.
                        int width = 900, height;
                        try {
                            WindowManager wm = (WindowManager) popupView.getContext().getSystemService(Context.WINDOW_SERVICE);
                            Display display = wm.getDefaultDisplay();
                            width = display.getWidth();
                            height = display.getHeight();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The popup takes half the display width: 1080 px gives 540, and the 900
                        // fallback gives 450.
                        sortPopup.setWidth(width * 3 / 6);
                        sortPopup.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
                        sortPopup.setContentView(popupView);
                        // With a background drawable set and outside touches enabled, a tap
                        // outside the popup closes it.
                        sortPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        sortPopup.setOutsideTouchable(true);
                        sortPopup.showAtLocation(popupView, Gravity.CENTER, 0, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The sort popup is dismissed when the host is finishing or being recreated for a
        // configuration change. Otherwise it is left as it is.
        if(getActivity().isFinishing() || getActivity().isChangingConfigurations()){
            // A popup still showing when its activity goes away would leak its window, so it is
            // closed before that happens.
            if(sortPopup.isShowing()){
                sortPopup.dismiss();
            }
        }
    }

    @Override
    public void onRefresh() {
        // A refresh sends an empty sort value, so it does not reuse the order last chosen from the
        // sort menu.
        new RefreshBookingsTask().execute("", "");
    }

    /**
     * Sends the same request and parses it the same way as FetchBookingsTask. It differs in
     * showing the swipe spinner and loadingView instead of progressBar, and in reporting parse
     * errors only to analytics.
     */
    private class RefreshBookingsTask extends AsyncTask<String, String, String> {

        /**
         * Runs off the main thread. params[0] is passed through and params[1] is the sort value,
         * so callers must pass at least two strings or params[1] throws.
         */
        protected String doInBackground(String... params) {
            String url = baseUrl + "getBookings";
            ApiClient client = new ApiClient(getActivity());
            String sort = params[1];
            return client.fetchByStatus(url, userId, token, params[0], sort);
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // Both indicators are turned on before the request and turned off first thing in
            // onPostExecute, whatever the result.
            swipeRefresh.setRefreshing(true);
            loadingView.setVisibility(View.VISIBLE);
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            swipeRefresh.setRefreshing(false);
            loadingView.setVisibility(View.GONE);
            try {
                // A null or empty response opens JsonResponseAlertActivity and leaves the parsed
                // list as it was.
                if (result != null && !result.isEmpty()) {
                    JSONObject resultJSONObject = new JSONObject(result);
                    // getJSONArray throws if "cancel_bookings" is missing or is not an array; the
                    // catch below then handles it like any other parse error.
                    JSONArray bookingArray = resultJSONObject.getJSONArray("cancel_bookings");
                    // With zero bookings the list is hidden and the explore view shown, but
                    // bookings is not cleared, so earlier entries remain behind the hidden list.
                    if (bookingArray.length() == 0) {
                        emptyBookingsView.setVisibility(View.VISIBLE);
                        bookingsList.setVisibility(View.GONE);
                    } else {
                        // Clearing before the loop makes the list hold only this response's
                        // bookings, since the same list object backs the adapter.
                        bookings.clear();
                        emptyBookingsView.setVisibility(View.GONE);
                        bookingsList.setVisibility(View.VISIBLE);
                        // getString and getJSONArray throw on any missing key. Entries added
                        // before a failing one stay, so a bad entry at index 3 leaves the first 3
                        // bookings shown.
                        for (int i = 0; i < bookingArray.length(); i++) {
                            JSONObject bookingJSONObject = bookingArray.getJSONObject(i);
                            String bid = bookingJSONObject.getString("bid");
                            String bookingId = bookingJSONObject.getString("booking_id");
                            String bookingDate = bookingJSONObject.getString("book_date");
                            String status = bookingJSONObject.getString("status");
                            String bookingType = bookingJSONObject.getString("booking_type");
                            String amount = bookingJSONObject.getString("order_amount");
                            String refundStatus = bookingJSONObject.getString("rem_amt_flag");
                            String productId = bookingJSONObject.getString("product_id");
                            String vendorId = bookingJSONObject.getString("vid");
                            String cancelFlag = bookingJSONObject.getString("cancel_flag");
                            String progressBar = bookingJSONObject.getString("progress_bar");
                            String dealType = bookingJSONObject.getString("deal_type");
                            String seller = bookingJSONObject.getString("seller");
                            String rate = bookingJSONObject.getString("rate");
                            String rating = bookingJSONObject.getString("rating");
                            String rateStatus = bookingJSONObject.getString("rate_status");
                            JSONArray items = bookingJSONObject.getJSONArray("items");
                            HashMap<String, String> bookingEntry = new HashMap<String, String>();
                            bookingEntry.put("bid", bid);
                            bookingEntry.put("booking_id", bookingId);
                            bookingEntry.put("book_date", bookingDate);
                            bookingEntry.put("status", status);
                            bookingEntry.put("booking_type", bookingType);
                            bookingEntry.put("order_amount", amount);
                            bookingEntry.put("rem_amt_flag", refundStatus);
                            bookingEntry.put("product_id", productId);
                            bookingEntry.put("vid", vendorId);
                            bookingEntry.put("cancel_flag", cancelFlag);
                            bookingEntry.put("progress_bar", progressBar);
                            bookingEntry.put("deal_type", dealType);
                            bookingEntry.put("seller", seller);
                            bookingEntry.put("rate", rate);
                            bookingEntry.put("rating", rating);
                            bookingEntry.put("rate_status", rateStatus);
                            // Concatenating with an empty string turns the array into its JSON
                            // text, which keeps every value in the map a String.
                            bookingEntry.put("items", items + "");
                            bookings.add(bookingEntry);
                        }
                    }
                } else {
                    Intent i = new Intent(getActivity(), JsonResponseAlertActivity.class);
                    startActivity(i);
                }
            } catch (Exception e) {
                // A parse error is only reported; the adapter step below still runs and shows
                // whatever was added before the failure.
                AnalyticsApplication.getInstance().trackException(e);
            }
            // A new adapter is set after every response, including an error or an empty result, so
            // the list always shows the current contents of bookings.
            bookingAdapter = new BookingAdapter(getActivity(), bookings);
            bookingsList.setAdapter(bookingAdapter);
        }
    }

    /**
     * Used for the first load and for each sort change; it shows progressBar while the request
     * runs.
     */
    private class FetchBookingsTask extends AsyncTask<String, String, String> {

        protected String doInBackground(String... params) {
            String url = baseUrl + "getBookings";
            ApiClient client = new ApiClient(getActivity());
            String sort = params[1];
            return client.fetchByStatus(url, userId, token, params[0], sort);
        }

        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            try {
                if (result != null && !result.isEmpty()) {
                    JSONObject resultJSONObject = new JSONObject(result);
                    JSONArray bookingArray = resultJSONObject.getJSONArray("cancel_bookings");
                    if (bookingArray.length() == 0) {
                        emptyBookingsView.setVisibility(View.VISIBLE);
                        bookingsList.setVisibility(View.GONE);
                    } else {
                        bookings.clear();
                        emptyBookingsView.setVisibility(View.GONE);
                        bookingsList.setVisibility(View.VISIBLE);
                        for (int i = 0; i < bookingArray.length(); i++) {
                            JSONObject bookingJSONObject = bookingArray.getJSONObject(i);
                            String bid = bookingJSONObject.getString("bid");
                            String bookingId = bookingJSONObject.getString("booking_id");
                            String bookingDate = bookingJSONObject.getString("book_date");
                            String status = bookingJSONObject.getString("status");
                            String bookingType = bookingJSONObject.getString("booking_type");
                            String amount = bookingJSONObject.getString("order_amount");
                            String refundStatus = bookingJSONObject.getString("rem_amt_flag");
                            String productId = bookingJSONObject.getString("product_id");
                            String vendorId = bookingJSONObject.getString("vid");
                            String cancelFlag = bookingJSONObject.getString("cancel_flag");
                            // Inside the loop this local String hides the progressBar view field;
                            // the view was already hidden at the start of onPostExecute.
                            String progressBar = bookingJSONObject.getString("progress_bar");
                            String dealType = bookingJSONObject.getString("deal_type");
                            String seller = bookingJSONObject.getString("seller");
                            String rate = bookingJSONObject.getString("rate");
                            String rating = bookingJSONObject.getString("rating");
                            String rateStatus = bookingJSONObject.getString("rate_status");
                            JSONArray items = bookingJSONObject.getJSONArray("items");
                            HashMap<String, String> bookingEntry = new HashMap<String, String>();
                            bookingEntry.put("bid", bid);
                            bookingEntry.put("booking_id", bookingId);
                            bookingEntry.put("book_date", bookingDate);
                            bookingEntry.put("status", status);
                            bookingEntry.put("booking_type", bookingType);
                            bookingEntry.put("order_amount", amount);
                            bookingEntry.put("rem_amt_flag", refundStatus);
                            bookingEntry.put("product_id", productId);
                            bookingEntry.put("vid", vendorId);
                            bookingEntry.put("cancel_flag", cancelFlag);
                            bookingEntry.put("progress_bar", progressBar);
                            bookingEntry.put("deal_type", dealType);
                            bookingEntry.put("seller", seller);
                            bookingEntry.put("rate", rate);
                            bookingEntry.put("rating", rating);
                            bookingEntry.put("rate_status", rateStatus);
                            bookingEntry.put("items", items + "");
                            bookings.add(bookingEntry);
                        }
                    }
                } else {
                    Intent i = new Intent(getActivity(), JsonResponseAlertActivity.class);
                    startActivity(i);
                }
            } catch (Exception e) {
                AnalyticsApplication.getInstance().trackException(e);
                // Unlike the refresh task, this task also writes the parse error to the log.
                Log.e("Issue", "CancelledBookingfragonPostExecute: " + e.toString());
            }
            bookingAdapter = new BookingAdapter(getActivity(), bookings);
            bookingsList.setAdapter(bookingAdapter);
        }
    }

    /**
     * Shows each string of the given list in its own row. It keeps a reference to the caller's
     * list, here stringlist. The popup's click listener works from the row position, not from
     * getItem or getItemId.
     */
    private class StringListAdapter extends BaseAdapter {
        ArrayList items;

        public StringListAdapter(ArrayList stringlist) {
            items = stringlist;
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * A new row is inflated on every call and convertView is not reused.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.item_string_list, parent, false);
            TextView value = (TextView) view.findViewById(R.id.txt_value);
            value.setTypeface(typeface);
            value.setText((CharSequence) items.get(position));
            return view;
        }
    }

    // Sets the list's height to the sum of its rows so it shows every row without scrolling.
    public static void setListViewHeightToContent(ListView listView) {
        // Called for each booking row's nested item list. That list sits inside the outer list,
        // and this method gives it a fixed height that fits all its rows.
        Adapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        // UNSPECIFIED mode puts no width limit on the rows while they are measured; the size
        // passed in is not used as a bound.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View view = null;
        // The previous view is passed back as convertView for each position, and each row's
        // measured height is added to the total.
        for (int i = 0; i < listAdapter.getCount(); i++) {
            view = listAdapter.getView(i, view, listView);
            if (i == 0) {
                view.setLayoutParams(new ViewGroup.LayoutParams(
                        desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows: three 100 px rows with a 2 px divider give 300 + 2 × 2 =
        // 304. With no rows, Math.max keeps the divider count at 0, so the height becomes 0.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    /**
     * Draws one row per booking map, each with its own nested item list. Click listeners capture
     * the row position and look the booking up again in the list when tapped.
     */
    public class BookingAdapter extends BaseAdapter {
        Context context;
        ArrayList bookings;
        LayoutInflater inflater;
        ItemAdapter itemAdapter;

        public BookingAdapter(Context context, ArrayList bookings) {
            this.context = context;
            this.bookings = bookings;
        }

        public int getCount() {
            return bookings.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call and convertView is ignored, so each call
            // rebuilds the views, listeners and nested adapter.
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.item_cancelled_booking, parent, false);
            // This must happen before the nested ItemAdapter draws rows, which first occurs inside
            // setListViewHeightToContent further down.
            imageBaseUrl = getResources().getString(R.string.image_url);
            TextView bookingNo = (TextView) view.findViewById(R.id.txt_booking_no);
            final TextView rateTextView = (TextView) view.findViewById(R.id.txt_booking_amount);
            TextView date = (TextView) view.findViewById(R.id.txt_booking_date);
            TextView status = (TextView) view.findViewById(R.id.txt_status);
            RatingBar ratingBar = (RatingBar) view.findViewById(R.id.ratingbar1);
            // Both rating bars are disabled, so they only display a value.
            ratingBar.setEnabled(false);
            RatingBar ratingBar1 = (RatingBar) view.findViewById(R.id.ratingbar2);
            ratingBar1.setEnabled(false);
            ImageView imageView = (ImageView) view.findViewById(R.id.img_progressbar);
            LinearLayout layoutBookingStatus = (LinearLayout) view.findViewById(R.id.layout_booking_status);
            View layLinear = view.findViewById(R.id.lay_linear);
            TextView cancelButton = (TextView) view.findViewById(R.id.btn_cancel);
            final LinearLayout rateLayout = (LinearLayout) view.findViewById(R.id.btn_rate);
            LinearLayout showMore = (LinearLayout) view.findViewById(R.id.layout_show_more);
            LinearLayout reviewLayout = (LinearLayout) view.findViewById(R.id.btn_review);
            LinearLayout trackLayout = (LinearLayout) view.findViewById(R.id.layout_track);
            LinearLayout refundLayout = (LinearLayout) view.findViewById(R.id.btn_refund);
            final TextView refundTextView = (TextView) view.findViewById(R.id.txt_refund);
            LinearLayout actionsLayout = (LinearLayout) view.findViewById(R.id.layout_actions);
            TextView labelSeller = (TextView) view.findViewById(R.id.label_seller);
            TextView valueBrand = (TextView) view.findViewById(R.id.value_brand);
            TextView ratingTextView = (TextView) view.findViewById(R.id.txt_rating);
            TextView gradeTextView = (TextView) view.findViewById(R.id.txt_grade);
            status.setTypeface(typeface);
            labelSeller.setTypeface(typeface);
            valueBrand.setTypeface(typeface);
            ratingTextView.setTypeface(typeface);
            gradeTextView.setTypeface(typeface);
            refundTextView.setTypeface(typeface);
            cancelButton.setTypeface(typeface);
            // A refund flag of "1" or "2", or a status of "0", hides the refund, rate, review,
            // track and cancel views and lay_linear for this row. Each map must hold these keys,
            // and both tasks always put them.
            if (((String) ((HashMap) bookings.get(position)).get("rem_amt_flag")).equals("1") ||
                    ((String) ((HashMap) bookings.get(position)).get("rem_amt_flag")).equals("2") ||
                    ((String) ((HashMap) bookings.get(position)).get("status")).equals("0")) {
                refundLayout.setVisibility(View.GONE);
                rateLayout.setVisibility(View.GONE);
                reviewLayout.setVisibility(View.GONE);
                trackLayout.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                layLinear.setVisibility(View.GONE);
            }
            // The same view as rateTextView, since both are found by txt_booking_amount.
            TextView amount = (TextView) view.findViewById(R.id.txt_booking_amount);
            final ListView listview = (ListView) view.findViewById(R.id.listview);
            try {
                // The items were stored as JSON text when the response was parsed, so they are
                // parsed again for each row. Bad JSON is caught below.
                String itemString = (String) ((HashMap) bookings.get(position)).get("items");
                JSONArray itemsArray = new JSONArray(itemString);
                // Each row gets its own items list, which is handed to the ItemAdapter below.
                items = new ArrayList();
                // At most two items are listed. With 5 items only indexes 0 and 1 are added and
                // show-more appears; with 2 or fewer, all are added and show-more stays hidden.
                if (itemsArray.length() > 2) {
                    for (int i = 0; i < 2; i++) {
                        JSONObject itemJSONObject = itemsArray.getJSONObject(i);
                        // Every key read here must be present, including ones not copied into the
                        // map, or getString throws and the row keeps the items added so far.
                        String title = itemJSONObject.getString("title");
                        String brand = itemJSONObject.getString("brand");
                        String itemQty = itemJSONObject.getString("quantity");
                        String label = getResources().getString(R.string.qty);
                        String pond = itemJSONObject.getString("plsize");
                        String units = getResources().getString(R.string.feet);
                        String salinity = itemJSONObject.getString("salinity");
                        String mrp = itemJSONObject.getString("mrp");
                        String totalAmount = itemJSONObject.getString("total_amount");
                        String image = itemJSONObject.getString("image");
                        HashMap<String, String> item = new HashMap<String, String>();
                        item.put("item_title", title);
                        item.put("item_brand", brand);
                        item.put("item_quantity", itemQty);
                        item.put("item_mrp", mrp);
                        item.put("item_total_amount", totalAmount);
                        item.put("item_image", image);
                        items.add(item);
                    }
                    showMore.setVisibility(View.VISIBLE);
                } else {
                    for (int j = 0; j < itemsArray.length(); j++) {
                        JSONObject itemJSONObject1 = itemsArray.getJSONObject(j);
                        String title = itemJSONObject1.getString("title");
                        String brand = itemJSONObject1.getString("brand");
                        String itemQty = itemJSONObject1.getString("quantity");
                        String label = getResources().getString(R.string.qty);
                        String pond = itemJSONObject1.getString("plsize");
                        String units = getResources().getString(R.string.feet);
                        String salinity = itemJSONObject1.getString("salinity");
                        String mrp = itemJSONObject1.getString("mrp");
                        String totalAmount = itemJSONObject1.getString("total_amount");
                        String image = itemJSONObject1.getString("image");
                        HashMap<String, String> itemEntry = new HashMap<String, String>();
                        itemEntry.put("item_title", title);
                        itemEntry.put("item_brand", brand);
                        itemEntry.put("item_quantity", itemQty);
                        itemEntry.put("item_mrp", mrp);
                        itemEntry.put("item_total_amount", totalAmount);
                        itemEntry.put("item_image", image);
                        items.add(itemEntry);
                    }
                    showMore.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The item adapter gets this booking's type, booking_id and bid, so item taps open the
            // same details screen as a tap on the booking itself.
            itemAdapter = new ItemAdapter(context, items, (String) ((HashMap) bookings.get(position)).get("booking_type"),
                    (String) ((HashMap) bookings.get(position)).get("booking_id"),
                    (String) ((HashMap) bookings.get(position)).get("bid"));
            listview.setAdapter(itemAdapter);
            setListViewHeightToContent(listview);
            // The progress image loads from base_progress_url plus the "progress_bar" value, and
            // only when that value is non-empty.
            if (!((String) ((HashMap) bookings.get(position)).get("progress_bar")).equals("")) {
                Picasso.get().load(getResources().getString(R.string.base_progress_url) + (String) ((HashMap) bookings.get(position)).get("progress_bar")).into(imageView);
            }
            date.setText((CharSequence) ((HashMap) bookings.get(position)).get("book_date"));
            bookingNo.setText(getResources().getString(R.string.booking_no) + "  " + (String) ((HashMap) bookings.get(position)).get("booking_id"));
            bookingNo.setTypeface(typeface);
            // The raw amount string from the server gets a rupee sign in front, so "1500" shows as
            // ₹1500.
            amount.setText("₹" + ((String) ((HashMap) bookings.get(position)).get("order_amount")));
            amount.setTypeface(typeface);
            date.setTypeface(typeface);
            // Status "3" shows the R.string.prder_cancel text in red and hides the action areas,
            // in addition to anything hidden above.
            if (((String) ((HashMap) bookings.get(position)).get("status")).equals("3")) {
                status.setText(R.string.prder_cancel);
                status.setTextColor(Color.RED);
                actionsLayout.setVisibility(View.GONE);
                layLinear.setVisibility(View.GONE);
                trackLayout.setVisibility(View.GONE);
                rateLayout.setVisibility(View.GONE);
                reviewLayout.setVisibility(View.GONE);
                trackLayout.setVisibility(View.GONE);
            }

            LinearLayout layBooking = (LinearLayout) view.findViewById(R.id.lay_booking);
            // While online, booking_type "1" opens ProductBookingDetails with bid as "pid"; any
            // other type opens SeedBookingDetails with booking_id as "pid".
            layBooking.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                        Toast.makeText(context, R.string.no_network, Toast.LENGTH_SHORT).show();
                    } else {
                        if (((String) ((HashMap) bookings.get(position)).get("booking_type")).equals("1")) {
                            Intent i = new Intent(context, ProductBookingDetails.class);
                            i.putExtra("pid", (String) ((HashMap) bookings.get(position)).get("bid"));
                            startActivity(i);
                            getActivity().overridePendingTransition(R.anim.enter_from_right,
                                    R.anim.exit_to_left);
                        } else {
                            Intent i = new Intent(context, SeedBookingDetails.class);
                            i.putExtra("pid", (String) ((HashMap) bookings.get(position)).get("booking_id"));
                            startActivity(i);
                            getActivity().overridePendingTransition(R.anim.enter_from_right,
                                    R.anim.exit_to_left);
                        }
                    }
                }
            });
            return view;
        }
    }


    /**
     * Lists the items of one booking. Every item row opens the same details screen, chosen from
     * the booking type and ids given to the constructor.
     */
    public class ItemAdapter extends BaseAdapter {
        Context context;
        ArrayList items;
        LayoutInflater inflater;
        HashMap currentItem = new HashMap();
        String bookingType, bookingId, bid;

        public ItemAdapter(Context context, ArrayList items, String type, String bookingId, String bid) {
            this.context = context;
            this.items = items;
            this.bookingId = bookingId;
            this.bid = bid;
            bookingType = type;
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }


        public View getView(final int position, View convertView, ViewGroup parent) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh row is inflated on every call, including each call made while
            // setListViewHeightToContent measures the list.
            View view = inflater.inflate(R.layout.row_item, parent, false);
            currentItem = (HashMap) items.get(position);
            ImageView img = (ImageView) view.findViewById(R.id.imageview);
            TextView txtName = (TextView) view.findViewById(R.id.txt_name);
            TextView txtQty = (TextView) view.findViewById(R.id.txt_qty);
            TextView txtBrand = (TextView) view.findViewById(R.id.txt_brand);
            txtName.setTypeface(typeface);
            txtQty.setTypeface(typeface);
            txtBrand.setTypeface(typeface);
            txtName.setText((CharSequence) ((HashMap) items.get(position)).get("item_title"));
            txtBrand.setText((CharSequence) ((HashMap) items.get(position)).get("item_brand"));
            // The brand text is set but then hidden, so only the name, quantity and image show.
            txtBrand.setVisibility(View.GONE);
            txtQty.setText(getResources().getString(R.string.qtys) + " " + (String) ((HashMap) items.get(position)).get("item_quantity"));
            // Loads from imageBaseUrl plus the item's image value and is skipped when that value
            // is empty. imageBaseUrl is set by BookingAdapter before this runs.
            if (!((String) ((HashMap) items.get(position)).get("item_image")).equals("")) {
                Picasso.get().load(imageBaseUrl + (String) ((HashMap) items.get(position)).get("item_image")).into(img);
            }
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                        Toast.makeText(context, R.string.no_network, Toast.LENGTH_SHORT).show();
                    } else {

                            // Uses the same rule as the booking row tap: type "1" sends bid to
                            // ProductBookingDetails, and any other value sends bookingId to
                            // SeedBookingDetails, both under "pid".
                            if (bookingType.equals("1")) {
                                Intent i = new Intent(context, ProductBookingDetails.class);
                                i.putExtra("pid", bid);
                                startActivity(i);
                                getActivity().overridePendingTransition(R.anim.enter_from_right,
                                        R.anim.exit_to_left);
                            } else {
                                Intent i = new Intent(context, SeedBookingDetails.class);
                                i.putExtra("pid", bookingId);
                                startActivity(i);
                                getActivity().overridePendingTransition(R.anim.enter_from_right,
                                        R.anim.exit_to_left);
                            }
                        }
                    }
            });
            return view;
        }
    }
}
