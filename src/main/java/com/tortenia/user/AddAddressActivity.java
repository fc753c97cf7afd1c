/*
 * Lets a signed-in user enter a delivery address, suggests states and cities from the server while
 * they type, and posts the address, closing with the new address id as the activity result.
 * onCreate prefills name and mobile from SessionManager, then wires text watchers and the Save
 * button. Three AsyncTask inner classes do the network calls off the main thread and update views
 * in onPostExecute. The state lookup fills parallel name and id lists and sets selectedStateId,
 * which the city lookup then sends with its query. Save validates fields in a fixed order, stops
 * at the first failure, and only then runs SaveAddressTask. Back, Up and a successful save all
 * finish with result code 1 and an add_id extra.
 */
package com.tortenia.user;

import api.ApiClient;
import api.SessionManager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import fonts.FontApplier;

import androidx.appcompat.app.ActionBar;

import androidx.appcompat.app.AppCompatActivity;

import com.tortenia.user.supportedservices.AnalyticsApplication;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The inner task classes are non-static, so they read baseUrl, userId, token, the views and the
 * lookup lists of this activity directly; those lists are only touched on the main thread, in
 * onPostExecute and listeners.
 */
public class AddAddressActivity extends AppCompatActivity
{

    /**
     * selectedStateId stays null until a state suggestion is clicked; userId and token come from
     * the session and are sent only with the save request.
     */
    String baseUrl, selectedStateId, token, userId, username;
    ProgressBar progressBar; TextView saveButton;
    EditText nameInput, mobileInput, addressInput;
    AutoCompleteTextView pincodeInput, stateInput, cityInput;
    SessionManager session; Typeface typeface;
    /**
     * stateNames/stateIds and cityNames/cityIds are parallel lists: the id at index i belongs to
     * the name at index i, and each pair is cleared and refilled together on every lookup reply.
     */
    ArrayList stateNames, stateIds, cityNames, cityIds, spareNames, spareIds;
    /**
     * nameCleared goes from 0 to 1 on the first touch of the name field and never back, so the
     * prefilled name is wiped only once.
     */
    int flag = 1, nameCleared = 0;

    /**
     * Ends with result code 1, the same code a successful save uses, so a caller can tell the two
     * apart only by the add_id extra, which here is a fixed marker string rather than a server id.
     */
    @Override
    public void onBackPressed()
    {
        Intent intent = new Intent();
        intent.putExtra("add_id", "sri");
        setResult(1, intent);
        finish();
        // Called after finish() so the slide animation replaces the default exit transition.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById and before FontApplier walks the content
        // view, or those lookups find nothing.
        setContentView(R.layout.activity_add_address);

        typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Regular.ttf");
        ActionBar actionBar = getSupportActionBar();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView titleTextView = new TextView(this);
        titleTextView.setLayoutParams(params);
        titleTextView.setText(R.string.title_activity_add_address);
        titleTextView.setMaxLines(1);
        titleTextView.setTextColor(getResources().getColor(R.color.uni_white));
        // The size is a string resource parsed as an integer, so that string must hold a plain
        // whole number or parseInt throws and onCreate fails; setTextSize reads the value as sp.
        titleTextView.setTextSize(Integer.parseInt(getResources().getString(R.string.standard_title_font_size)));
        titleTextView.setTypeface(typeface);
        titleTextView.setAllCaps(true);
        titleTextView.setMaxLines(1);
        // show the custom title view
        actionBar.setDisplayOptions(16);
        actionBar.setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        actionBar.setCustomView(titleTextView);
        actionBar.setElevation(getResources().getDimension(R.dimen.elevation));
        FontApplier fontApplier = new FontApplier(getAssets(), "fonts/Roboto_Regular.ttf");
        // Applies the Roboto asset font through FontApplier starting at the content root, so it
        // has to run after setContentView.
        fontApplier.applyFont((ViewGroup) findViewById(android.R.id.content));
        actionBar.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.back_arrow));

        baseUrl = getResources().getString(R.string.base_url_ecommerce);
        progressBar = (ProgressBar) findViewById(R.id.pb_add_address);
        nameInput = (EditText) findViewById(R.id.name);
        mobileInput = (EditText) findViewById(R.id.mobile);
        stateInput = (AutoCompleteTextView) findViewById(R.id.state);
        cityInput = (AutoCompleteTextView) findViewById(R.id.city);
        addressInput = (EditText) findViewById(R.id.address);
        pincodeInput = (AutoCompleteTextView) findViewById(R.id.pincode);
        saveButton = (TextView) findViewById(R.id.submit);

        stateNames = new ArrayList();
        stateIds = new ArrayList();
        cityNames = new ArrayList();
        cityIds = new ArrayList();
        spareNames = new ArrayList();
        spareIds = new ArrayList();

        // Session class instance
        session = new SessionManager(getApplicationContext());

        // get user data from session
        HashMap<String, String> user = session.getUserDetails();
        // get user id
        userId = user.get("userid");
        // These may be null if the session map lacks the keys; username becomes the default name,
        // token is sent on save.
        token = user.get("token");
        username = user.get("username");

        nameInput.setText(username);
        mobileInput.setText(user.get("mobile"));

        // clear the prefilled name on first touch
        nameInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(nameCleared == 0)
                {
                    nameInput.setText("");
                    nameCleared = 1;
                }
                // Returning false lets the EditText still handle the touch, so it gains focus and
                // a cursor right after being cleared.
                return false;
            }
        });

        // Keeps the soft keyboard hidden when the screen opens, so it appears only once the user
        // taps a field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromInputMethod(nameInput.getWindowToken(), 0);

        // Threshold 2 matches the length check in onTextChanged, so suggestions are both fetched
        // and shown from the second character on.
        stateInput.setThreshold(2);
        stateInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every change that leaves two or more characters starts a new lookup; typing abc
                // starts one at ab and one at abc. AsyncTask.execute runs tasks one at a time on
                // the default serial executor, so the reply for the latest text is applied last.
                if(s.toString().length() > 1)
                {
                    StateFetchTask stateFetchTask = new StateFetchTask();
                    stateFetchTask.execute(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        cityInput.setThreshold(2);
        cityInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.toString().length() > 1)
                {
                    CityFetchTask cityFetchTask = new CityFetchTask();
                    // selectedStateId goes as the second argument; if no state suggestion has been
                    // clicked yet it is still null.
                    cityFetchTask.execute(s.toString(), selectedStateId);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        pincodeInput.setThreshold(3);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Checks run top to bottom and stop at the first failing field, which gets focus,
                // an error hint and a toast; nothing is sent until all pass. A name starting with
                // a space fails even if more text follows, and the field is cleared so the hint
                // shows.
                if(nameInput.getText().toString().equals("") || nameInput.getText().toString().startsWith(" "))
                {
                    nameInput.setText("");
                    nameInput.setHint(getString(R.string.name_empty_error_message));
                    nameInput.requestFocus();
                    Toast.makeText(getApplicationContext(), getString(R.string.name_empty_error_message), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // Example: Al has length 2 and is rejected, Ali passes. Length is counted
                    // before trimming, so trailing spaces count toward the 3.
                    if(nameInput.getText().toString().length() < 3)
                    {
                        nameInput.requestFocus();
                        Toast.makeText(getApplicationContext(), getString(R.string.name_invalid_error_message), Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        // Only emptiness and length are checked here; any entry of 10 or more
                        // characters passes.
                        if(mobileInput.getText().toString().equals("")  || (mobileInput.getText().toString().length() < 10))
                        {
                            mobileInput.setHint(getString(R.string.mobile_empty_error_message));
                            mobileInput.requestFocus();
                            mobileInput.setHint(getString(R.string.mobile_empty_error_message));

                            Toast.makeText(getApplicationContext(), getString(R.string.mobile_empty_error_message), Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            // The state text itself is checked, not selectedStateId, so a state
                            // typed in full but never picked from the list still passes.
                            if(stateInput.getText().toString().equals("") || stateInput.getText().toString().startsWith(" "))
                            {
                                stateInput.setText("");
                                stateInput.setHint(getString(R.string.state_empty_error_message));
                                stateInput.requestFocus();
                                Toast.makeText(getApplicationContext(), getString(R.string.state_empty_error_message), Toast.LENGTH_SHORT).show();
                            }
                            else
                            {
                                if(cityInput.getText().toString().equals("") || cityInput.getText().toString().startsWith(" "))
                                {
                                    cityInput.setText("");
                                    cityInput.setHint(getString(R.string.city_empty_error_message));
                                    cityInput.requestFocus();
                                    Toast.makeText(getApplicationContext(), getString(R.string.city_empty_error_message), Toast.LENGTH_SHORT).show();
                                }
                                else
                                {
                                    if(addressInput.getText().toString().equals("") || addressInput.getText().toString().startsWith(" "))
                                    {
                                        addressInput.setText("");
                                        addressInput.requestFocus();
                                        addressInput.setHint(getString(R.string.address_empty_error_message));
                                        Toast.makeText(getApplicationContext(), getString(R.string.address_empty_error_message), Toast.LENGTH_SHORT).show();
                                    }
                                    else
                                    {
                                        if(pincodeInput.getText().toString().equals(""))
                                        {
                                            pincodeInput.setHint(getString(R.string.pincode_empty_error_massage));
                                            pincodeInput.requestFocus();
                                            Toast.makeText(getApplicationContext(), getString(R.string.pincode_empty_error_massage), Toast.LENGTH_SHORT).show();
                                        }
                                        else
                                        {
                                            // Example: 56001 has 5 characters and is rejected, as
                                            // is 000000; nothing caps the length, so 5600011
                                            // passes.
                                            if(pincodeInput.getText().toString().length() < 6 || pincodeInput.getText().toString().equals("000000"))
                                            {
                                                pincodeInput.setHint(getString(R.string.pincode_invalid_error_message));
                                                pincodeInput.requestFocus();
                                                Toast.makeText(getApplicationContext(), getString(R.string.pincode_invalid_error_message), Toast.LENGTH_SHORT).show();
                                            }
                                            else
                                            {
                                                // This order must match the argument order of
                                                // saveAddress after userId and token: name,
                                                // mobile, state, city, address, pincode. Mobile and
                                                // state are sent as typed, without trimming, and
                                                // only the state text is sent, not selectedStateId.
                                                String[] params = new String[]{nameInput.getText().toString().trim(), mobileInput.getText().toString(),
                                                        stateInput.getText().toString(), cityInput.getText().toString().trim(),
                                                        addressInput.getText().toString().trim(), pincodeInput.getText().toString().trim()};
                                                SaveAddressTask saveAddressTask = new SaveAddressTask();
                                                saveAddressTask.execute(params);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                }

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up in the action bar ends the screen exactly like back: result code 1 with the fixed
        // add_id marker.
        if(item.getItemId() == android.R.id.home)
        {
            Intent intent = new Intent();
            intent.putExtra("add_id", "sri");
            setResult(1, intent);
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Hides the spinner each time the screen comes to the front; SaveAddressTask is the only
        // code here that shows it.
        progressBar.setVisibility(View.GONE);
    }

    /**
     * State lookup: the typed text goes to the getState endpoint and the JSON reply refills
     * stateNames/stateIds and the state suggestion adapter on the main thread.
     */
    private class StateFetchTask extends AsyncTask<String, Void, String>
    {
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params)
        {
            String serverAddress = baseUrl + "getState";
            ApiClient apiClient = new ApiClient(getApplicationContext());
            // Calls ApiClient.fetchCities with the getState URL and the typed text as its only
            // value; populateStates treats a null or empty return as a failure.
            return apiClient.fetchCities(serverAddress, params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            populateStates(result);
        }

        protected void populateStates(String result)
        {
            super.onPostExecute(result);
            try
            {
                // A null or empty reply shows the same failure toast the city lookup uses and
                // leaves the previous suggestions in place.
                if (result == null || result.isEmpty())
                {
                    Toast.makeText(getApplicationContext(), R.string.cities_fetch_failed_message, Toast.LENGTH_SHORT).show();

                }
                else
                {
                    JSONObject jsonObject = new JSONObject(result);
                    // A reply without a states array throws JSONException, which goes to
                    // analytics; optString below yields empty text for an entry missing id or
                    // value, so both lists always grow by one per entry and stay the same length.
                    JSONArray jsonArray = jsonObject.getJSONArray("states");

                    stateNames.clear();
                    stateIds.clear();
                    for (int i = 0; i < jsonArray.length(); i++)
                    {
                        JSONObject jsonObj = jsonArray.getJSONObject(i);
                        String id = jsonObj.optString("id");
                        String state_name = jsonObj.optString("value");
                        stateNames.add(state_name);
                        stateIds.add(id);
                    }
                    // A fresh adapter over stateNames is built for each reply; the view filters
                    // its items by the typed text.
                    ArrayAdapter<String> stringArrayAdapter = new ArrayAdapter<String>(AddAddressActivity.this, android.R.layout.simple_spinner_dropdown_item, stateNames);

                    stringArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    stateInput.setAdapter(stringArrayAdapter);

                    stateInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // position indexes the adapter's filtered items, not stateNames, so
                            // the clicked text is looked up in stateNames to reach the matching
                            // id. Example: names A, B, C filtered to just C; position 0 gives C,
                            // indexOf gives 2, so stateIds index 2 is chosen. With duplicate names
                            // indexOf returns the first, so the first id wins.
                            selectedStateId = (String) stateIds.get(stateNames.indexOf(stateInput.getAdapter().getItem(position)));
                        }
                    });

                    return;
                }
            }
            catch (JSONException e)
            {
                // JSON errors are tracked through AnalyticsApplication and printed; any other
                // exception is only printed.
                AnalyticsApplication.getInstance().trackException(e);
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same flow as StateFetchTask for cities, except the request also carries the selected state
     * id.
     */
    private class CityFetchTask extends AsyncTask<String, Void, String>
    {
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String serverAddress = baseUrl + "getCity";
            ApiClient apiClient = new ApiClient(getApplicationContext());
            // params[0] is the typed city text and params[1] the state id, in the order the city
            // watcher passes them.
            return apiClient.fetchCityBySid(serverAddress, params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            populateCities(result);
        }

        protected void populateCities(String result)
        {
            super.onPostExecute(result);
            try
            {
                if (result == null || result.isEmpty())
                {
                    Toast.makeText(getApplicationContext(), R.string.cities_fetch_failed_message, Toast.LENGTH_SHORT).show();

                }
                else
                {
                    JSONObject jsonObject = new JSONObject(result);
                    // Expects a cities array whose entries carry id and value keys, like the state
                    // reply; a missing array throws JSONException.
                    JSONArray jsonArray = jsonObject.getJSONArray("cities");

                    cityNames.clear();
                    cityIds.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObj = jsonArray.getJSONObject(i);
                        String id = jsonObj.optString("id");
                        String city_name = jsonObj.optString("value");
                        cityNames.add(city_name);
                        cityIds.add(id);
                    }
                    ArrayAdapter<String> stringArrayAdapter = new ArrayAdapter<String>(AddAddressActivity.this, android.R.layout.simple_spinner_dropdown_item, cityNames);

                    stringArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    cityInput.setAdapter(stringArrayAdapter);

                    cityInput.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            String cityId = (String) cityIds.get(position);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                    return;
                }
            }
            catch (JSONException e)
            {
                AnalyticsApplication.getInstance().trackException(e);
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts the validated form; its six parameters arrive in the order the Save button builds
     * them, and the spinner and Save button are toggled around the request.
     */
    private class SaveAddressTask extends AsyncTask<String, Void, String>
    {
        protected void onPreExecute() {
            super.onPreExecute();
            // Stays visible until handleSaveResponse runs. Save is disabled meanwhile.
            progressBar.setVisibility(View.VISIBLE);
            saveButton.setEnabled(false);
        }

        @Override
        protected String doInBackground(String... params)
        {
            String serverAddress = baseUrl + "saveAdd";
            ApiClient apiClient = new ApiClient(getApplicationContext());
            // userId and token come from the session fields read in onCreate and are sent ahead of
            // the six form values.
            return apiClient.saveAddress(serverAddress, userId, token,
                    params[0], params[1], params[2], params[3], params[4], params[5]);
        }

        @Override
        protected void onPostExecute(String result)
        {
            handleSaveResponse(result);
        }

        protected void handleSaveResponse(String result)
        {
            super.onPostExecute(result);
            // The spinner is hidden and Save re-enabled before parsing, so the form is usable
            // again even when the reply fails to parse or is not a success.
            progressBar.setVisibility(View.GONE);
            saveButton.setEnabled(true);
            try
            {
                if (result == null || result.isEmpty())
                {
                    // A missing or empty reply opens JsonResponseAlertActivity on top of this
                    // screen and leaves the form as it was.
                    Intent createIntent = new Intent(AddAddressActivity.this, JsonResponseAlertActivity.class);
                    startActivity(createIntent);
                }
                else
                {
                    JSONObject jsonObject = new JSONObject(result);
                    // getString throws when status is missing; the Exception catch below sends
                    // that to analytics.
                    String serverResponse = jsonObject.getString("status");
                    // Any status other than success does nothing more: no message, and the user
                    // stays on the filled form.
                    if(serverResponse.equals("success"))
                    {
                        // A success reply must also carry add_id and address_change, or getString
                        // throws and the screen stays open.
                        String addId = jsonObject.getString("add_id");
                        String address_change = jsonObject.getString("address_change");
                        Intent intent = new Intent();
                        intent.putExtra("add_id", addId);
                        // Returns the server's add_id with result code 1, the same code back and
                        // Up use.
                        setResult(1, intent);
                        finish();
                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                        return;
                    }
                }
            }
            catch (NullPointerException e)
            {
                // A NullPointerException is only printed; every other exception, JSON errors
                // included, goes to analytics without being printed.
                e.printStackTrace();
            }
            catch (Exception e)
            {
                AnalyticsApplication.getInstance().trackException(e);
            }
        }
    }
}
