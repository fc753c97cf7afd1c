/*
 * Fetches the promo offers for the "general" service from the server and shows them in a
 * swipe-to-refresh list, or shows an empty state with a customer-care link when there are none.
 * onCreateView reads the session and device id into fields and starts OffersLoadTask. A swipe
 * starts RefreshOffersTask instead. Both tasks make the same request off the UI thread and then,
 * on the UI thread, parse the JSON into string maps and install a new DealListAdapter. They differ
 * only in the indicator they toggle and in their log tags. Each result replaces the shared offers
 * and offersAdapter fields.
 */
package app.bookings;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapters.DealListAdapter;
import api.ApiClient;
import api.DeviceUtils;
import api.SessionManager;
import fonts.FontApplier;

import com.tortenia.user.CustomerCare;
import com.tortenia.user.JsonResponseAlertActivity;
import com.tortenia.user.R;
import com.tortenia.user.supportedservices.AnalyticsApplication;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class GeneralOffersFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Set once in onCreateView and read by both tasks' loadOffers; userid and token are passed to
     * the request as they are, even if the session map lacks those keys and they are null.
     */
    String baseUrl, userid, token;
    ProgressBar progressBar;
    SessionManager sessionManager;
    /**
     * A raw list of HashMap<String, String>, one map per offer, rebuilt from scratch on every
     * result that gets past the isAdded() check.
     */
    ArrayList offers;
    ListView offersList;
    /**
     * Recreated after every parse attempt, so the list always shows exactly what the latest
     * response yielded, even if that is nothing.
     */
    DealListAdapter offersAdapter;
    String errorMessage;
    TextView emptyText;
    /**
     * Shown together with emptyText when the server returns an empty offers array, and hidden when
     * there is at least one offer.
     */
    RelativeLayout customerCareLayout, emptyLayout;
    View rootView;
    Typeface typeface;
    String deviceKey;
    /**
     * Only RefreshOffersTask turns this spinner on and off; the first load uses progressBar
     * instead.
     */
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public GeneralOffersFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onRefresh() {
        // Each swipe starts a new task, and nothing here cancels an earlier one, so overlapping
        // swipes each replace the adapter when they finish.
        new GeneralOffersFragment.RefreshOffersTask().execute(new String[0]);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.activity_deals_tab, container, false);
        // The typeface is applied only to emptyText below; FontApplier is given the activity's
        // content view, because rootView is inflated with attachToRoot false and is not yet in
        // that hierarchy.
        typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto_Regular.ttf");
        FontApplier fontApplier = new FontApplier(getActivity().getAssets(), "fonts/Roboto_Regular.ttf");
        fontApplier.applyFont((ViewGroup) getActivity().findViewById(android.R.id.content));
        new DeviceUtils();
        deviceKey = DeviceUtils.getDeviceId(getActivity());
        baseUrl = getResources().getString(R.string.main_url);
        errorMessage = getResources().getString(R.string.error_st);
        offersList = rootView.findViewById(R.id.deals_list);
        progressBar = rootView.findViewById(R.id.deals_progress);
        // get userdetails from session
        sessionManager = new SessionManager(getActivity());
        // userid and token come from this map and are sent with every offers request.
        HashMap<String, String> user = sessionManager.getUserDetails();
        userid = user.get("userid");
        token = user.get("token");
        emptyText = rootView.findViewById(R.id.nooffers_text);
        emptyText.setTypeface(typeface);
        // The task starts before customerCareLayout, emptyLayout and swipeRefreshLayout are looked
        // up. This works because AsyncTask delivers onPostExecute through the main thread's
        // message queue, which cannot run until this method returns and those fields are set.
        new OffersLoadTask().execute(new String[0]);
        customerCareLayout = rootView.findViewById(R.id.customercare_layout);
        emptyLayout = rootView.findViewById(R.id.no_deal_layout);
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        // Opens CustomerCare with a slide animation; the layout is visible only in the empty
        // state.
        customerCareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent customer = new Intent(getContext(), CustomerCare.class);
                startActivity(customer);
                getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            }
        });
        return rootView;
    }

    /**
     * Handles pull-to-refresh: it shows the swipe spinner, repeats the initial request and
     * rebuilds the list from the response.
     */
    private class RefreshOffersTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            swipeRefreshLayout.setRefreshing(true);
        }

        /**
         * The URL is baseUrl with "getPromoOffers" appended directly, with no separator added, so
         * the main_url resource must already end in whatever the endpoint path needs.
         */
        protected String loadOffers(String... param) {
            String service = "general";
            // This runs on the background thread; showOffers swaps in a fresh list on the UI
            // thread and fills it.
            String url = baseUrl + "getPromoOffers";
            ApiClient api = new ApiClient(getActivity());
            // The raw response string goes to showOffers; a null or empty string there opens
            // JsonResponseAlertActivity instead of being parsed.
            return api.fetchTab(url, service, deviceKey, userid, token);
        }

        protected void showOffers(String r) {
            super.onPostExecute(r);
            // The spinner is stopped before the isAdded() check, so it stops even when that check
            // returns early. On that early return the old adapter stays in place.
            swipeRefreshLayout.setRefreshing(false);
            // getResources() and getActivity() below need the fragment to be attached, so a result
            // that arrives after detachment is dropped.
            if (!isAdded())
                return;
            offers = new ArrayList<>();
            try {
                if (r != null && !r.isEmpty()) {
                    JSONObject rslt = new JSONObject(r);
                    // The value is discarded, but a missing "status" key throws JSONException,
                    // which, like a missing "offers" array, leads to the alert activity.
                    rslt.getString("status");
                    JSONArray offerarr = rslt.getJSONArray("offers");
                    // An empty array shows the empty-state views and hides the list, yet still
                    // falls through to install an adapter over the empty list.
                    if (offerarr.length() == 0) {
                        emptyText.setVisibility(View.VISIBLE);
                        emptyText.setText(getResources().getString(R.string.nofavservice));
                        customerCareLayout.setVisibility(View.VISIBLE);
                        emptyLayout.setVisibility(View.VISIBLE);
                        offersList.setVisibility(View.GONE);
                    } else {
                        emptyText.setVisibility(View.GONE);
                        customerCareLayout.setVisibility(View.GONE);
                        emptyLayout.setVisibility(View.GONE);
                        offersList.setVisibility(View.VISIBLE);
                        for (int curr = 0; curr < offerarr.length(); curr++) {
                            JSONObject offerobj = offerarr.getJSONObject(curr);
                            // getString throws if any of these keys is missing. Offers parsed
                            // before the failing one stay in the list. For example, if the third
                            // offer lacks "image", the first two are shown after the alert opens.
                            String id = offerobj.getString("id");
                            String name = offerobj.getString("name");
                            String promoCode = offerobj.getString("promo_code");
                            String startDate = offerobj.getString("start");
                            String endDate = offerobj.getString("end");
                            String promoType = offerobj.getString("type");
                            String value1 = offerobj.getString("value");
                            String value2 = offerobj.getString("value2");
                            String eventId = offerobj.getString("event_id");
                            String description = offerobj.getString("description");
                            String status = offerobj.getString("status");
                            String minValue = offerobj.getString("min_value");
                            String maxValue = offerobj.getString("max_value");
                            String createdDate = offerobj.getString("created_on");
                            String terms = offerobj.getString("terms_conditions");
                            String offerImage= offerobj.getString("image");
                            String offerDuration= offerobj.getString("offer_duration");
                            // The map keys differ from the JSON names (name becomes "title",
                            // promo_code becomes "promocode", status becomes "stat"), and
                            // DealListAdapter receives the maps under these keys.
                            HashMap<String, String> offerhash = new HashMap<>();
                            offerhash.put("id", id);
                            offerhash.put("title", name);
                            offerhash.put("promocode", promoCode);
                            offerhash.put("startDate", startDate);
                            offerhash.put("endDate", endDate);
                            offerhash.put("promoType", promoType);
                            offerhash.put("value1", value1);
                            offerhash.put("value2", value2);
                            offerhash.put("eventId", eventId);
                            offerhash.put("description", description);
                            offerhash.put("stat", status);
                            offerhash.put("minValue", minValue);
                            offerhash.put("maxValue", maxValue);
                            offerhash.put("createdDate", createdDate);
                            offerhash.put("terms", terms);
                            offerhash.put("image", offerImage);
                            offerhash.put("offer_duration", offerDuration);
                            offers.add(offerhash);
                        }
                    }
                } else {
                    // On a null or empty response the visibility of the list and empty views is
                    // left as it was, and the adapter installed below is empty.
                    Intent jsnrspalert = new Intent(getActivity(), JsonResponseAlertActivity.class);
                    startActivity(jsnrspalert);
                }
            } catch (JSONException e) {
                // Malformed JSON, or a missing key, opens the same alert screen as an empty
                // response.
                Log.e("Issue", "generaloffersfrag-onswipe:--> " + e.toString());
                Intent jsnrspalert = new Intent(getActivity(), JsonResponseAlertActivity.class);
                startActivity(jsnrspalert);
            } catch (Exception e) {
                // Any other exception is only reported to analytics and logged; no alert is shown
                // and the partial list is still displayed.
                AnalyticsApplication.getInstance().trackException(e);
                Log.e("Issue", "generaloffersfrag-onswipe:--> " + e.toString());
            }
            // This runs after every outcome of the try block, so a failed refresh replaces the
            // previous list with whatever was parsed, possibly nothing.
            offersAdapter = new DealListAdapter(getActivity(), offers);
            offersList.setAdapter(offersAdapter);

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadOffers((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The cast holds because doInBackground returns loadOffers' String.
            showOffers((String) result);
        }
    }

    /**
     * Performs the first load when the view is created, shown with the centered progressBar rather
     * than the swipe spinner.
     */
    private class OffersLoadTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread before the background request starts, so the bar
            // is visible for the whole fetch.
            progressBar.setVisibility(View.VISIBLE);
        }

        protected String loadOffers(String... param) {
            String service = "general";
            String url = baseUrl + "getPromoOffers";
            ApiClient api = new ApiClient(getActivity());
            // The same endpoint, service name and credentials as the refresh task, so the two
            // tasks yield identical lists for identical responses.
            return api.fetchTab(url, service, deviceKey, userid, token);
        }

        protected void showOffers(String r) {
            super.onPostExecute(r);
            // progressBar is hidden before the isAdded() check, so it never stays visible after the task
            // finishes.
            progressBar.setVisibility(View.GONE);
            // A detached fragment keeps its old adapter and skips parsing, as in the refresh task.
            if (!isAdded())
                return;
            // A fresh list is created here rather than cleared, so the previous adapter keeps its
            // own list until it is replaced below.
            offers = new ArrayList<>();
            try {
                if (r != null && !r.isEmpty()) {
                    JSONObject rslt = new JSONObject(r);
                    rslt.getString("status");
                    JSONArray offerarr = rslt.getJSONArray("offers");
                    // With zero offers the customer-care entry is the only action left on screen.
                    if (offerarr.length() == 0) {
                        emptyText.setVisibility(View.VISIBLE);
                        emptyText.setText(getResources().getString(R.string.nofavservice));
                        customerCareLayout.setVisibility(View.VISIBLE);
                        emptyLayout.setVisibility(View.VISIBLE);
                        offersList.setVisibility(View.GONE);
                    } else {
                        emptyText.setVisibility(View.GONE);
                        customerCareLayout.setVisibility(View.GONE);
                        emptyLayout.setVisibility(View.GONE);
                        offersList.setVisibility(View.VISIBLE);
                        for (int curr = 0; curr < offerarr.length(); curr++) {
                            JSONObject offerobj = offerarr.getJSONObject(curr);
                            String id = offerobj.getString("id");
                            String name = offerobj.getString("name");
                            String promoCode = offerobj.getString("promo_code");
                            String startDate = offerobj.getString("start");
                            String endDate = offerobj.getString("end");
                            String promoType = offerobj.getString("type");
                            String value1 = offerobj.getString("value");
                            String value2 = offerobj.getString("value2");
                            String eventId = offerobj.getString("event_id");
                            String description = offerobj.getString("description");
                            String status = offerobj.getString("status");
                            String minValue = offerobj.getString("min_value");
                            String maxValue = offerobj.getString("max_value");
                            String createdDate = offerobj.getString("created_on");
                            String terms = offerobj.getString("terms_conditions");
                            String offerImage= offerobj.getString("image");
                            String offerDuration= offerobj.getString("offer_duration");
                            HashMap<String, String> offerhash = new HashMap<>();
                            offerhash.put("id", id);
                            offerhash.put("title", name);
                            offerhash.put("promocode", promoCode);
                            offerhash.put("startDate", startDate);
                            offerhash.put("endDate", endDate);
                            offerhash.put("promoType", promoType);
                            offerhash.put("value1", value1);
                            offerhash.put("value2", value2);
                            offerhash.put("eventId", eventId);
                            offerhash.put("description", description);
                            offerhash.put("stat", status);
                            offerhash.put("minValue", minValue);
                            offerhash.put("maxValue", maxValue);
                            offerhash.put("createdDate", createdDate);
                            offerhash.put("terms", terms);
                            offerhash.put("image", offerImage);
                            offerhash.put("offer_duration", offerDuration);
                            offers.add(offerhash);
                        }
                    }
                } else {
                    Intent jsnrspalert = new Intent(getActivity(), JsonResponseAlertActivity.class);
                    startActivity(jsnrspalert);
                }
            } catch (JSONException e) {
                // The log tag differs from the refresh task's, so logs show which path failed.
                Log.e("Issue", "OffersTask-General:--> " + e.toString());
                Intent jsnrspalert = new Intent(getActivity(), JsonResponseAlertActivity.class);
                startActivity(jsnrspalert);
            } catch (Exception e) {
                AnalyticsApplication.getInstance().trackException(e);
                Log.e("Issue", "OffersTask-General:--> " + e.toString());
            }
            // As in the refresh task, the adapter is replaced even after a parse failure.
            offersAdapter = new DealListAdapter(getActivity(), offers);
            offersList.setAdapter(offersAdapter);

        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Returns the response string from loadOffers, which onPostExecute casts back to
            // String.
            return loadOffers((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showOffers((String) result);
        }
    }
}
