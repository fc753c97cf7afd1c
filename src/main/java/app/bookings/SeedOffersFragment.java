/*
 * Shows the seed promo offers for the signed-in user in a list with pull-to-refresh. onCreateView
 * reads the session and device id and starts the first load; a swipe starts a refresh task that
 * fetches the same endpoint. Both tasks parse the JSON reply into a fresh list of string maps,
 * switch between the list and an empty-state layout, and hand the list to a new DealListAdapter.
 * The two tasks differ only in which spinner they show and how exceptions are caught.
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

import api.ApiClient;
import api.DeviceUtils;
import api.SessionManager;
import app.adapters.DealListAdapter;
import fonts.FontApplier;

import com.tortenia.user.CustomerCare;
import com.tortenia.user.JsonResponseAlertActivity;
import com.tortenia.user.R;
import com.tortenia.user.supportedservices.AnalyticsApplication;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SeedOffersFragment extends Fragment  implements SwipeRefreshLayout.OnRefreshListener {

    ListView offersList;
    ProgressBar progressBar;
    RelativeLayout emptyLayout,errorLayout;
    TextView emptyText;
    String baseUrl,title;
    DealListAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Raw list of HashMap rows; each reply replaces it with a new list, and the adapter is rebuilt
     * around the new one.
     */
    ArrayList offers;
    Typeface typeface;
    String userId,authToken;
    SessionManager session;
    /**
     * Sent with every offers request; set in onCreateView before the first task starts.
     */
    String deviceId;
    View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Uses the refresh task rather than the load task so the swipe spinner, not the centre
     * progress bar, tracks the request.
     */
    @Override
    public void onRefresh() {
        new SeedOffersFragment.OffersRefreshTask().execute();
    }


    /**
     * Resolves views and credentials first, then starts the initial load, whose background work
     * reads baseUrl, deviceId, userId and authToken.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_seed_offers, container, false);
        typeface = Typeface.createFromAsset(getActivity().getAssets(),"fonts/Roboto_Regular.ttf");
        // rootView is inflated without attaching, so the fonts are applied to it directly.
        // The fonts apply to the fragment's own views.
        new FontApplier(getActivity().getAssets(), "fonts/Roboto_Regular.ttf").applyFont((ViewGroup) rootView);
        baseUrl = getResources().getString(R.string.api_url_main);
        // Despite its name, this field holds the seed image base URL string resource.
        title = getResources().getString(R.string.seed_image_base_url);
        offersList= rootView.findViewById(R.id.offers_List_View);
        emptyLayout = rootView.findViewById(R.id.emptyOfferLayout);
        errorLayout = rootView.findViewById(R.id.errorLayout);
        progressBar = rootView.findViewById(R.id.progressBar2);
        session = new SessionManager(getActivity());
        HashMap<String,String> user=session.getUserDetails();
        userId =user.get("userid");
        authToken =user.get("token");
        emptyText = rootView.findViewById(R.id.empty_text);

        DeviceUtils deviceUtils = new DeviceUtils();
        // Must come before the load task starts, because doInBackground sends deviceId.
        deviceId =deviceUtils.getDeviceId(getActivity());

        new SeedOffersFragment.OffersLoadTask().execute();

        // The refresh listener is attached only after the initial load has been started; the load
        // task itself never touches swipeRefresh.
        swipeRefresh = rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);

        // ===========================Empty offer layout opens customer care========================//
        emptyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent goToCustomerCare = new Intent(getContext(), CustomerCare.class);
                startActivity(goToCustomerCare);
                getActivity().overridePendingTransition(R.anim.seed_enter, R.anim.seed_exit);
            }
        });
        return rootView;
    }







    /**
     * First load, driven by the centre progress bar.
     */
    private class OffersLoadTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... arg0) {
            String url = baseUrl+"getPromoOffers";
            ApiClient apiClient = new ApiClient(getActivity());
            // Requests the "seed" tab of the promo offers endpoint with the device id and the
            // user's credentials.
            return apiClient.fetchTab(url,"seed",deviceId,userId,authToken);
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            // Hidden before the isAdded check so the bar stops even when the fragment has been
            // detached.
            progressBar.setVisibility(View.GONE);
            // When isAdded() is false, no view, adapter or empty-state change is made. The progress bar
            // has already been hidden above.
            if (isAdded()) {
                // A fresh list is made for every reply, so a reload never appends to rows from an
                // earlier load. The adapter built below wraps this same field.
                offers = new ArrayList<>();
                try {
                    // A null or empty reply opens the response alert screen; the list stays empty
                    // and an empty adapter is still set below.
                    if (response == null || response.isEmpty()) {
                        Intent goJsonResponse = new Intent(getActivity(), JsonResponseAlertActivity.class);
                        startActivity(goJsonResponse);

                    } else {
                        JSONObject obj = new JSONObject(response);
                        String status = obj.getString("status");
                        // A reply without an "offers" array throws here and goes to the catch
                        // blocks, leaving the list empty.
                        JSONArray dealsArray = obj.getJSONArray("offers");

                        // With no offers, both the empty and the error layouts are shown together
                        // with the message, and the list is hidden.
                        if (dealsArray.length() == 0) {
                            emptyLayout.setVisibility(View.VISIBLE);
                            errorLayout.setVisibility(View.VISIBLE);
                            offersList.setVisibility(View.GONE);
                            emptyText.setVisibility(View.VISIBLE);
                            emptyText.setText(getResources().getString(R.string.no_seed_offers));
                        } else {

                            emptyText.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.GONE);
                            errorLayout.setVisibility(View.GONE);
                            offersList.setVisibility(View.VISIBLE);

                            // Each getString throws if its key is missing, so a fault in row k
                            // ends parsing: with three offers and "image" missing from the second,
                            // only the first row reaches the adapter.
                            for (int j = 0; j < dealsArray.length(); j++) {
                                JSONObject dealsObject = dealsArray.getJSONObject(j);
                                String id = dealsObject.getString("id");
                                String name = dealsObject.getString("name");
                                String promocode = dealsObject.getString("promo_code");
                                String startDate = dealsObject.getString("start");
                                String endDate = dealsObject.getString("end");
                                String promoType = dealsObject.getString("type");
                                String value1 = dealsObject.getString("value");
                                String value2 = dealsObject.getString("value2");
                                String eventId = dealsObject.getString("event_id");
                                String description = dealsObject.getString("description");
                                String stat = dealsObject.getString("status");
                                String minValue = dealsObject.getString("min_value");
                                String maxValue = dealsObject.getString("max_value");
                                String createdDate = dealsObject.getString("created_on");
                                String terms = dealsObject.getString("terms_conditions");
                                String image = dealsObject.getString("image");
                                String offerDuration = dealsObject.getString("offer_duration");


                                // Several JSON keys are renamed for the adapter: "name" becomes
                                // "title", "value" becomes "value1", "status" becomes "stat", and
                                // date fields become camelCase.
                                HashMap<String, String> dealsmap = new HashMap<>();
                                dealsmap.put("id", id);
                                dealsmap.put("title", name);
                                dealsmap.put("promocode", promocode);
                                dealsmap.put("startDate", startDate);
                                dealsmap.put("endDate", endDate);
                                dealsmap.put("promoType", promoType);
                                dealsmap.put("value1", value1);
                                dealsmap.put("value2", value2);
                                dealsmap.put("eventId", eventId);
                                dealsmap.put("description", description);
                                dealsmap.put("stat", stat);
                                dealsmap.put("minValue", minValue);
                                dealsmap.put("maxValue", maxValue);
                                dealsmap.put("createdDate", createdDate);
                                dealsmap.put("terms", terms);
                                dealsmap.put("image", image);
                                dealsmap.put("offer_duration",offerDuration);
                                offers.add(dealsmap);


                            }
                        }
                    }


                } catch (IllegalStateException ise) {
                    // An IllegalStateException is only logged, while any other exception is also
                    // reported to analytics.
                    Log.e("Issue", "seedofferfrag: " + ise.toString());
                }  catch (Exception e ) {
                    AnalyticsApplication.getInstance().trackException(e);
                    Log.e("Issue", "seedofferfrag: " + e.toString());
                }

                // Runs for every attached reply, including after an exception, so the list shows
                // whatever rows were parsed before the failure.
                adapter = new DealListAdapter(getActivity(), offers);
                offersList.setAdapter(adapter);
            }
        }

    }

    /**
     * Refresh run by a swipe; its parsing matches the load task and only the spinner differs.
     */
    private class OffersRefreshTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            swipeRefresh.setRefreshing(true);
        }

        @Override
        protected String doInBackground(String... arg0) {
            String url = baseUrl + "getPromoOffers";
            ApiClient apiClient = new ApiClient(getActivity());
            return apiClient.fetchTab(url,"seed",deviceId,userId,authToken);
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            // Cleared before the isAdded check so the swipe spinner never stays on after a detach.
            swipeRefresh.setRefreshing(false);
            if (isAdded()) {
                // Replaced on each refresh so rows from the earlier load are dropped, not
                // duplicated.
                offers = new ArrayList<>();
                try {


                    if (response == null || response.isEmpty()) {
                        Intent goJsonResponse = new Intent(getActivity(), JsonResponseAlertActivity.class);
                        startActivity(goJsonResponse);

                    } else {
                        JSONObject obj = new JSONObject(response);
                        String status = obj.getString("status");
                        JSONArray dealsArray = obj.getJSONArray("offers");

                        // Same empty state as the first load: message, empty and error layouts
                        // shown, list hidden.
                        if (dealsArray.length() == 0) {
                            emptyText.setVisibility(View.VISIBLE);
                            emptyText.setText(getResources().getString(R.string.no_seed_offers));
                            emptyLayout.setVisibility(View.VISIBLE);
                            errorLayout.setVisibility(View.VISIBLE);
                            offersList.setVisibility(View.GONE);

                        } else {
                            emptyText.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.GONE);
                            errorLayout.setVisibility(View.GONE);
                            offersList.setVisibility(View.VISIBLE);
                            for (int j = 0; j < dealsArray.length(); j++) {
                                JSONObject dealsObject = dealsArray.getJSONObject(j);
                                String id = dealsObject.getString("id");
                                String name = dealsObject.getString("name");
                                String promocode = dealsObject.getString("promo_code");
                                String startDate = dealsObject.getString("start");
                                String endDate = dealsObject.getString("end");
                                String promoType = dealsObject.getString("type");
                                String value1 = dealsObject.getString("value");
                                String value2 = dealsObject.getString("value2");
                                String eventId = dealsObject.getString("event_id");
                                String description = dealsObject.getString("description");
                                String stat = dealsObject.getString("status");
                                String minValue = dealsObject.getString("min_value");
                                String maxValue = dealsObject.getString("max_value");
                                String createdDate = dealsObject.getString("created_on");
                                String terms = dealsObject.getString("terms_conditions");
                                String image = dealsObject.getString("image");
                                String offerDuration = dealsObject.getString("offer_duration");


                                HashMap<String, String> dealsmap = new HashMap<>();
                                dealsmap.put("id", id);
                                dealsmap.put("title", name);
                                dealsmap.put("promocode", promocode);
                                dealsmap.put("startDate", startDate);
                                dealsmap.put("endDate", endDate);
                                dealsmap.put("promoType", promoType);
                                dealsmap.put("value1", value1);
                                dealsmap.put("value2", value2);
                                dealsmap.put("eventId", eventId);
                                dealsmap.put("description", description);
                                dealsmap.put("stat", stat);
                                dealsmap.put("minValue", minValue);
                                dealsmap.put("maxValue", maxValue);
                                dealsmap.put("createdDate", createdDate);
                                dealsmap.put("terms", terms);
                                dealsmap.put("image", image);
                                dealsmap.put("offer_duration",offerDuration);
                                offers.add(dealsmap);


                            }
                        }
                    }
                } catch (Exception e) {
                    // A single catch here, so an IllegalStateException is also reported to
                    // analytics, unlike in the load task.
                    AnalyticsApplication.getInstance().trackException(e);
                    Log.e("Issue", ":-->seedofferfrag-SwipeTask " + e.toString());
                }

                // A new adapter is set even when parsing failed partway, showing the rows
                // collected so far.
                adapter = new DealListAdapter(getActivity(), offers);
                offersList.setAdapter(adapter);
            }
        }

    }
}
