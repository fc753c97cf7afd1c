/*
 * Shows the user's promo offers in a list fetched from the server's getPromoOffers endpoint.
 * onCreateView reads the base URL, the session's user id and token, and the device id used as the
 * product code, then starts PromoOffersTask, which shows the progress bar while it loads. When the
 * response arrives, the "offers" JSON array is turned into a list of string maps and handed to a
 * new DealListAdapter. An empty array shows the empty-state views with a customer-care link, and a
 * null or empty response opens JsonResponseAlertActivity. A swipe runs RefreshOffersTask, which
 * sends the same request and parses it the same way but drives the swipe indicator instead of the
 * progress bar.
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
import fonts.FontApplier;
import api.ApiClient;
import api.DeviceUtils;
import api.SessionManager;

import com.tortenia.user.CustomerCare;
import com.tortenia.user.JsonResponseAlertActivity;
import com.tortenia.user.R;
import com.tortenia.user.supportedservices.AnalyticsApplication;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A {@link Fragment} that lists the promo offers and reloads them on swipe.
 */
public class OffersFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener {


    /**
     * The request values are set in onCreateView before any task starts. userId and token come
     * from the session map keys "userid" and "token", and productCode is the device id that is
     * sent as the "product" parameter.
     */
    String baseUrl, titleText, userId, productCode, token;
    /**
     * Holds HashMap<String, String> entries, one per offer. Each task's onPostExecute replaces it
     * with a new list rather than adding to the old one.
     */
    ArrayList offers;
    ListView   offersList;
    DealListAdapter offersAdapter;
    ProgressBar progressBar;
    SessionManager session;
    /**
     * customerCareLayout and emptyLayout are shown together only when the server returns an empty
     * offers array, and hidden together when it returns offers.
     */
    RelativeLayout emptyLayout,customerCareLayout;
    TextView emptyText;
    Typeface typeface;
    private SwipeRefreshLayout swipeRefresh;

    public OffersFragment() {
        // Required empty public constructor
    }

    View rootView ;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    /**
     * Called by swipeRefresh once the listener is registered at the end of onCreateView. Each
     * swipe starts a new RefreshOffersTask.
     */
    @Override
    public void onRefresh() {
        new RefreshOffersTask().execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.offers_content_layout, container, false);
        typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto_Regular.ttf");
        FontApplier applier = new FontApplier(getActivity().getAssets(), "fonts/Roboto_Regular.ttf");
        // Walks the activity's content view. rootView is inflated with attachToRoot false, so it
        // is not part of that hierarchy at this point.
        applier.applyFont((ViewGroup)getActivity().findViewById(android.R.id.content));
        baseUrl = getResources().getString(R.string.base_url);
        titleText = getResources().getString(R.string.title_offers);
        offersList    = (ListView) rootView.findViewById(R.id.offerlist);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressingbar);
        session       = new SessionManager(getActivity());
        // HashMap.get returns null for a key the session map lacks, so userId or token can reach
        // the request as null.
        HashMap<String, String> map = session.getUserDetails();
        userId = map.get("userid");
        token = map.get("token");
        emptyText = (TextView) rootView.findViewById(R.id.text_emptyoffers);
        customerCareLayout = (RelativeLayout)rootView.findViewById(R.id.customer_care_outline);
        emptyLayout = (RelativeLayout) rootView.findViewById(R.id.empty_outline);
        // The customer-care area is only made visible in the empty-offers case, so this click
        // mostly fires from the empty state.
        customerCareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent(getContext(), CustomerCare.class);
                OffersFragment.this.startActivity(myIntent);
                // Called right after startActivity, so the enter and leave animations apply to
                // this transition.
                getActivity().overridePendingTransition(R.anim.animation_enter,R.anim.animation_leave);
            }
        });
        DeviceUtils deviceUtils = new DeviceUtils();
        productCode = deviceUtils.getDeviceId(getActivity());
        // Every field that doInBackground reads (baseUrl, productCode, userId, token) is assigned
        // above this line.
        new PromoOffersTask().execute();
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipesOffer);
        swipeRefresh.setOnRefreshListener(this);
        return rootView;
    }

    /**
     * Runs the first load. It takes no params and ignores the String... argument, and onPreExecute
     * shows progressBar until the result arrives.
     */
    private class PromoOffersTask extends AsyncTask<String,Void,String> {

        @Override
        protected String doInBackground(String... params) {
            // Plain concatenation adds no separator, so base_url has to end where the endpoint
            // name can follow it directly.
            String requestUrl = baseUrl+"getPromoOffers";
            ApiClient apiClient = new ApiClient(getActivity());
            return apiClient.fetchTab(requestUrl,"product",productCode,userId,token);
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            // The progress bar is hidden before the isAdded() check, so it is also gone when this method
            // returns early.
            progressBar.setVisibility(View.GONE);
            String responseJSON = response;
            // isAdded() is false when the fragment was detached while the request ran. In that
            // case none of the views or resources below are touched and no adapter is set.
            if (!isAdded())
            {
                return;
            }
            // A fresh list on the main thread, which onPostExecute adds to and hands to the adapter.
            offers = new ArrayList<>();
            try {
                // A null or empty body skips parsing and goes to the alert branch. offers then
                // stays empty, and the adapter set after the try still clears the list.
                if (responseJSON != null && !responseJSON.isEmpty() ) {

                    JSONObject jb = new JSONObject(responseJSON);
                    // value unused; throws when the response has no status
                    jb.getString("status");
                    // getJSONArray throws when "offers" is missing or is not an array. The
                    // exception is caught below, and the list is then shown empty.
                    JSONArray jsonArray = jb.getJSONArray("offers");
                    if(jsonArray.length() == 0){
                        customerCareLayout.setVisibility(View.VISIBLE);
                        emptyLayout.setVisibility(View.VISIBLE);
                        offersList.setVisibility(View.GONE);
                        emptyText.setVisibility(View.VISIBLE);
                        emptyText.setText(getResources().getString(R.string.no_offers_view));

                    }
                    else
                    {
                        emptyText.setVisibility(View.GONE);
                        customerCareLayout.setVisibility(View.GONE);
                        emptyLayout.setVisibility(View.GONE);
                        offersList.setVisibility(View.VISIBLE);
                        // Offers are added to the list as they are read. If element 2 of 5 fails a
                        // getString, elements 0 and 1 are already in offers, the catch logs the
                        // error, and the list shows those two.
                        for(int i =0;i<jsonArray.length();i++){
                            JSONObject j = jsonArray.getJSONObject(i);

                            // getString throws for any absent key, so every one of these 17 fields
                            // must be present in each element. The local named title holds the
                            // "id" value, and the map key "title" gets "name".
                            String title = j.getString("id"),name = j.getString("name"),promocode = j.getString("promo_code")
                                    ,startDate = j.getString("start"),endDate = j.getString("end"),promoType = j.getString("type")
                                    ,value1 = j.getString("value"),value2 = j.getString("value2"),eventId = j.getString("event_id")
                                    ,description = j.getString("description"),stat = j.getString("status"),min = j.getString("min_value")
                                    ,max = j.getString("max_value"),date = j.getString("created_on"),terms = j.getString("terms_conditions")
                                    ,image = j.getString("image"),duration = j.getString("offer_duration");
                            // Map keys differ from the JSON names in several places, for example
                            // "promo_code"→"promocode", "value"→"value1", "status"→"stat",
                            // "min_value"→"minValue" and "created_on"→"createdDate". Only
                            // "offer_duration" and a few others keep their JSON names.
                            HashMap<String, String> offerList = new HashMap<>();
                            offerList.put("id",title);
                            offerList.put("title", name);
                            offerList.put("promocode", promocode);
                            offerList.put("startDate", startDate);
                            offerList.put("endDate", endDate);
                            offerList.put("promoType", promoType);
                            offerList.put("value1", value1);
                            offerList.put("value2", value2);
                            offerList.put("eventId", eventId);
                            offerList.put("description", description);
                            offerList.put("stat", stat);
                            offerList.put("minValue", min);
                            offerList.put("maxValue", max);
                            offerList.put("createdDate", date);
                            offerList.put("terms", terms);
                            offerList.put("image", image);
                            offerList.put("offer_duration", duration);
                            offers.add(offerList);
                        }
                    }
                } else {
                    // Opens the alert screen for a missing response. The empty offers list is
                    // still bound to the ListView afterwards.
                    Intent intent = new Intent(getActivity(),JsonResponseAlertActivity.class);
                    OffersFragment.this.startActivity(intent);
                }
            } catch (IllegalStateException e) {
                // IllegalStateException is only logged. All other exceptions are also reported
                // through AnalyticsApplication.
                Log.e("Issue","prooffersfrag:--> "+e.toString());
            } catch (Exception e) {
                AnalyticsApplication.getInstance().trackException(e);
                Log.e("Issue","prooffersfrag:--> "+e.toString());
            }
            // Runs after every path through the try, including caught exceptions, so the ListView
            // always gets a fresh adapter over whatever was parsed. The early return for a
            // detached fragment is the only path that skips it.
            offersAdapter = new DealListAdapter(getActivity(), offers);
            offersList.setAdapter(offersAdapter);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles swipe-to-refresh with the same request, parsing and empty-state handling as
     * PromoOffersTask. It differs in using swipeRefresh instead of progressBar, using one catch
     * for every exception and logging under its own message.
     */
    private class RefreshOffersTask extends AsyncTask<String,Void,String> {

        @Override
        protected String doInBackground(String... params) {
            String requestUrl = baseUrl+"getPromoOffers";
            ApiClient apiClient = new ApiClient(getActivity());
            return apiClient.fetchTab(requestUrl,"product",productCode,userId,token);
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            // The swipe indicator is stopped before the isAdded() check, so it does not keep spinning
            // when this method returns early.
            swipeRefresh.setRefreshing(false);
            String responseJSON = response;
            if (!isAdded())
            {
                return;
            }
            // Replacing the list, instead of adding to it, keeps the previous load's offers out of
            // the refreshed adapter.
            offers = new ArrayList<>();
            try {
                if (responseJSON != null && !responseJSON.isEmpty() ) {

                    JSONObject jb = new JSONObject(responseJSON);
                    // value unused; throws when the response has no status
                    jb.getString("status");
                    JSONArray jsonArray = jb.getJSONArray("offers");
                    // The empty case sets the same four views as PromoOffersTask, only in a
                    // different order.
                    if(jsonArray.length() == 0){
                        emptyText.setVisibility(View.VISIBLE);
                        emptyText.setText(getResources().getString(R.string.no_offers_view));
                        customerCareLayout.setVisibility(View.VISIBLE);
                        emptyLayout.setVisibility(View.VISIBLE);
                        offersList.setVisibility(View.GONE);

                    }
                    else
                    {
                        emptyText.setVisibility(View.GONE);
                        customerCareLayout.setVisibility(View.GONE);
                        emptyLayout.setVisibility(View.GONE);
                        offersList.setVisibility(View.VISIBLE);
                        // Offers that parse before a failing element stay in offers and are shown,
                        // as in the first load.
                        for(int i =0;i<jsonArray.length();i++){
                            JSONObject j = jsonArray.getJSONObject(i);

                            String title = j.getString("id"),name = j.getString("name"),promocode = j.getString("promo_code")
                                    ,startDate = j.getString("start"),endDate = j.getString("end"),promoType = j.getString("type")
                                    ,value1 = j.getString("value"),value2 = j.getString("value2");
                            String eventId = j.getString("event_id"), description = j.getString("description"), stat = j.getString("status"), min = j.getString("min_value")
                                    , max = j.getString("max_value"), date = j.getString("created_on"), terms = j.getString("terms_conditions")
                                    , image = j.getString("image"), duration = j.getString("offer_duration");
                            HashMap<String, String> offerList = new HashMap<>();
                            offerList.put("id", title);
                            offerList.put("title", name);
                            offerList.put("promocode", promocode);
                            offerList.put("startDate", startDate);
                            offerList.put("endDate", endDate);
                            offerList.put("promoType", promoType);
                            offerList.put("value1", value1);
                            offerList.put("value2", value2);
                            offerList.put("eventId", eventId);
                            offerList.put("description", description);
                            offerList.put("stat", stat);
                            offerList.put("minValue", min);
                            offerList.put("maxValue", max);
                            offerList.put("createdDate", date);
                            offerList.put("terms", terms);
                            offerList.put("image", image);
                            offerList.put("offer_duration", duration);
                            offers.add(offerList);
                        }
                    }
                } else {
                    Intent intent = new Intent(getActivity(),JsonResponseAlertActivity.class);
                    OffersFragment.this.startActivity(intent);
                }
            }
            catch (Exception e) {
                AnalyticsApplication.getInstance().trackException(e);
                Log.e("Issue","productofferfrag onswipe "+e.toString());
            }
            offersAdapter = new DealListAdapter(getActivity(), offers);
            offersList.setAdapter(offersAdapter);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Keeps the indicator on even when refresh was started some way other than a swipe.
            // onPostExecute turns it off before its isAdded() check.
            swipeRefresh.setRefreshing(true);
        }
    }

}
