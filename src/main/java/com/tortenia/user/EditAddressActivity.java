/*
 * Lets the user edit a saved address. The form is filled from the session and then from the
 * launching intent, and the state and city fields fetch suggestions from the server as the user
 * types. The done button checks every field before posting the update. Picking a state suggestion
 * sets stateId, which each city lookup then sends, so the chosen state narrows the city list. The
 * network calls run in AsyncTasks that read and write the activity's shared fields. Leaving by
 * back or up, or after a successful update, sets result code 1 with an add_id extra.
 */
package com.tortenia.user;

import api.ApiClient;
import api.SessionManager;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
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

public class EditAddressActivity extends AppCompatActivity {
    /**
     * State and city get dropdown suggestions from server lookups; the pin code field is an
     * autocomplete view but is given no adapter here.
     */
    EditText nameInput, addressInput, mobileInput;
    AutoCompleteTextView stateInput, cityInput,  zipInput;

    /**
     * These values come from the session and the launching intent. addressId names the record
     * being edited. stateId starts as the intent's sid extra, is replaced when a state suggestion
     * is picked, and is sent with every city lookup.
     */
    String userId, token, userName, recipientName, addressLine, stateName, cityName, mobileNumber, zipCode, addressId, stateId, baseUrl;
    SessionManager session;
    TextView saveButton;
    ProgressBar progressBar;
    Typeface typeface;
    /**
     * These are parallel lists: index i of a names list and of its ids list describe the same
     * server entry. The state click handler relies on this to map a picked name back to its id.
     */
    ArrayList stateNames, stateIds, cityNames, cityIds, zipNames, zipIds;
    /**
     * Returns result code 1 with a fixed add_id value, unlike the real addressId sent after a
     * successful save, then plays the back transition once finish has been called.
     */
    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        data.putExtra("add_id", "sri");
        setResult(1, data);
        finish();
        super.overridePendingTransition(R.anim.move_back_in, R.anim.move_back_out);
    }


    /**
     * The views are bound before the watchers and the save listener are attached, because those
     * handlers read the fields directly.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_address);
        typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Regular.ttf");
        ActionBar actionBarHelper = getSupportActionBar();
        TextView titleView = new TextView(this);
        titleView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        titleView.setText(R.string.edit_add);
        titleView.setMaxLines(1);
        titleView.setTextColor(getResources().getColor(R.color.spinner_popup_highlight));
        // The title size is stored as a string resource and parsed here, so that resource must
        // hold a plain integer or parseInt throws and onCreate fails.
        titleView.setTextSize(Integer.parseInt(getResources().getString(R.string.textSize)));
        titleView.setTypeface(typeface);
        titleView.setMaxLines(1);
        titleView.setAllCaps(true);
        // show the custom title view in the action bar
        actionBarHelper.setDisplayOptions(16);
        actionBarHelper.setDisplayHomeAsUpEnabled(true);
        getSupportActionBar()
                .setDisplayShowCustomEnabled(true);
        actionBarHelper.setCustomView(titleView);
        actionBarHelper.setElevation(getResources().getDimension(R.dimen.elevation));
        // The font is applied to the whole content tree at once, before the individual views are
        // looked up.
        new FontApplier(this.getAssets(), "fonts/Roboto_Regular.ttf").applyFont((ViewGroup) findViewById(android.R.id.content));
        actionBarHelper.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_cancel));
        // Every endpoint below is this base plus a path, for example base + "updateAdd" for the
        // save call.
        baseUrl = getResources().getString(R.string.url_four);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        nameInput = (EditText) findViewById(R.id.name);
        mobileInput = (EditText) findViewById(R.id.mobile);
        stateInput = (AutoCompleteTextView) findViewById(R.id.state);
        cityInput = (AutoCompleteTextView) findViewById(R.id.city);
        addressInput = (EditText) findViewById(R.id.address);
        zipInput = (AutoCompleteTextView) findViewById(R.id.pinCode);
        saveButton = (TextView) findViewById(R.id.save_address);
        saveButton.setText(getResources().getString(R.string.done));
        stateNames = new ArrayList();
        stateIds = new ArrayList();
        cityNames = new ArrayList();
        cityIds = new ArrayList();
        zipNames = new ArrayList();
        zipIds = new ArrayList();
        // Getting data from session
        session = new SessionManager(getApplicationContext());
        // userId and token read here are sent later with every address update.
        HashMap addressDetails;
        addressDetails = session.getUserDetails();
        userId = (String) addressDetails.get("userid");
        token = (String) addressDetails.get("token");
        userName = (String) addressDetails.get("username");
        // The session's name and mobile are written first and then overwritten by the intent
        // extras below; a missing extra comes back null, which leaves the field empty.
        nameInput.setText(userName);
        mobileInput.setText((CharSequence) addressDetails.get("mobile"));
        Intent intent = getIntent();
        addressId = intent.getStringExtra("add_id");
        recipientName = intent.getStringExtra("name");
        addressLine = intent.getStringExtra("address");
        stateName= intent.getStringExtra("state");
        cityName = intent.getStringExtra("city");
        mobileNumber = intent.getStringExtra("mobile");
        zipCode = intent.getStringExtra("zip");
        stateId = intent.getStringExtra("sid");
        nameInput.setText(recipientName);
        mobileInput.setText(mobileNumber);
        addressInput.setText(addressLine);
        cityInput.setText(cityName);
        zipInput.setText(zipCode);
        stateInput.setText(stateName);
        // The keyboard is kept closed when the screen opens, both through the window's input mode
        // and by hiding it from the name field's window.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
        // The dropdown appears from two characters, matching the len > 1 check that starts a
        // lookup. The watcher is added after the intent prefill, so the prefill itself fires no
        // lookup.
        stateInput.setThreshold(2);
        stateInput.addTextChangedListener(
                new TextWatcher() {
                    public void afterTextChanged(Editable s) {
                    }

                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before,
                                              int count) {
                        // Every change that leaves two or more characters starts a new
                        // StateLoadTask with the full current text, so typing "Kar" fires lookups
                        // for "Ka" and then for "Kar".
                        int len = s.toString().length();
                        if (len > 1) {
                            new StateLoadTask().execute(new String[]{s.toString()});
                        }
                    }
                }
        );
        cityInput.setThreshold(2);
        cityInput.addTextChangedListener(
                new TextWatcher() {
                    public void afterTextChanged(Editable s) {
                    }

                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before,
                                              int count) {
                        int len = s.toString().length();
                        if (len > 1) {
                            // The city lookup sends the current stateId: the last picked state, or
                            // the intent's sid if no state suggestion has been picked yet.
                            new CityLoadTask().execute(new String[]{s.toString(), stateId});
                        }
                    }
                }
        );
        // The pin code field's dropdown would need three characters, but its watcher starts no
        // lookup.
        zipInput.setThreshold(3);
        zipInput.addTextChangedListener(
                new TextWatcher() {
                    public void afterTextChanged(Editable s) {
                    }

                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before,
                                              int count) {
                    }
                }
        );
        // Fields are checked from top to bottom, and the first failure wins: that field gets focus
        // and a toast with its message. Only when every check passes is AddressUpdateTask started.
        saveButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // A value that starts with a space is cleared and treated as empty, so " Abc"
                // fails here. A name needs at least three characters, so "Ab" fails on the next
                // check.
                if (nameInput.getText().toString().equals("") || nameInput.getText().toString().startsWith(" ")) {
                    nameInput.setText("");
                    nameInput.setHint(getString(R.string.name_required));
                    nameInput.requestFocus();
                    Toast.makeText(getApplicationContext(), getString(R.string.name_required), Toast.LENGTH_SHORT).show();
                } else if (nameInput.getText().toString().length() < 3) {
                    nameInput.requestFocus();
                    Toast.makeText(getApplicationContext(), getString(R.string.valid_name_required), Toast.LENGTH_SHORT).show();
                } else if (mobileInput.getText().toString().equals("") || mobileInput.getText().toString().length() < 10) {
                    mobileInput.setHint(getString(R.string.mob_req));
                    mobileInput.requestFocus();
                    mobileInput.setHint(getString(R.string.mob_req));
                    Toast.makeText(getApplicationContext(), getString(R.string.mob_req), Toast.LENGTH_SHORT).show();
                } else if (stateInput.getText().toString().equals("") || stateInput.getText().toString().startsWith(" ")) {
                    stateInput.setText("");
                    stateInput.setHint(getString(R.string.state_required));
                    stateInput.requestFocus();
                    Toast.makeText(getApplicationContext(), getString(R.string.state_required), Toast.LENGTH_SHORT).show();
                } else if (cityInput.getText().toString().equals("") || cityInput.getText().toString().startsWith(" ")) {
                    cityInput.setText("");
                    cityInput.setHint(getString(R.string.city_req));
                    cityInput.requestFocus();
                    Toast.makeText(getApplicationContext(), getString(R.string.city_req), Toast.LENGTH_SHORT).show();
                } else if(addressInput.getText().toString().equals("")||addressInput.getText().toString().startsWith(" ")){
                    addressInput.setText("");
                    addressInput.requestFocus();
                    addressInput.setHint(getString(R.string.address_req));
                    Toast.makeText(getApplicationContext(), getString(R.string.address_req), Toast.LENGTH_SHORT).show();
                }
                else if(zipInput.getText().toString().equals("")){
                    zipInput.setHint(getString(R.string.zipcode_required));
                    zipInput.requestFocus();
                    Toast.makeText(getApplicationContext(), getString(R.string.zipcode_required), Toast.LENGTH_SHORT).show();
                } else if(zipInput.getText().toString().length() < 6||zipInput.getText().toString().equals("000000")){
                    zipInput.setHint(getString(R.string.valid_zip));
                    zipInput.requestFocus();
                    Toast.makeText(getApplicationContext(), getString(R.string.valid_zip), Toast.LENGTH_SHORT).show();
                }
                else{
                    // Name, city, address and pin code are trimmed, while mobile and state are
                    // sent as typed. The order of this array must match the positions that
                    // AddressUpdateTask reads.
                    String receiverName, mobileNumber, stateName, cityName,address,zipcode;
                    receiverName = nameInput.getText().toString().trim();
                    mobileNumber = mobileInput.getText().toString();
                    stateName = stateInput.getText().toString();
                    cityName = cityInput.getText().toString().trim();
                    address = addressInput.getText().toString().trim();
                    zipcode = zipInput.getText().toString().trim();
                    new AddressUpdateTask().execute(new String[]{receiverName, mobileNumber, stateName, cityName,address,zipcode});
                }
            }
        });
    }

    /**
     * Posts the edited address. On a "success" status it returns addressId to the caller and
     * closes the screen. The progress bar is shown before the call and hidden when the result
     * arrives.
     */
    private class AddressUpdateTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object[] arg0) {
            String url = baseUrl + "updateAdd";
            ApiClient serviceHandler = new ApiClient(getApplicationContext());
            // Positions 0 to 5 are name, mobile, state, city, address and pin code, as packed by
            // the save handler. addressId picks the record to update.
            return serviceHandler.updateAddress(url, userId, token, addressId, ((String[]) arg0)[0], ((String[]) arg0)[1], ((String[]) arg0)[2],((String[]) arg0)[3],((String[]) arg0)[4],((String[]) arg0)[5]);
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // The progress bar is hidden before the response is parsed, so it disappears on every
            // outcome, including a parse error.
            progressBar.setVisibility(View.GONE);
            try {
                // A null or empty response opens JsonResponseAlertActivity without finishing this
                // screen. Any status other than "success" only leaves the form open for another
                // try.
                if (result != null && !"".equals(result)) {
                    {
                        JSONObject jsonObject = new JSONObject((String) result);
                        String status = jsonObject.getString("status");
                        if(status.equals("success")){
                            Intent data = new Intent();
                            data.putExtra("add_id",addressId);
                            setResult(1, data);
                            finish();
                            overridePendingTransition(R.anim.move_back_in, R.anim.move_back_out);
                        }
                    }
                } else {
                    Intent intent = new Intent(EditAddressActivity.this, JsonResponseAlertActivity.class);
                    startActivity(intent);
                }

            } catch(NullPointerException e){
                e.printStackTrace();
            }catch (Exception e) {
                // Malformed JSON or a missing status key ends up here and is reported to
                // analytics; the screen stays as it is.
                AnalyticsApplication.getInstance().trackException(e);
                e.printStackTrace();
            }
        }
    }
    /**
     * Fetches the states that match the typed text from the getState endpoint and installs them as
     * the state field's suggestions.
     */
    private class StateLoadTask extends AsyncTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] arg0) {

            String url=baseUrl + "getState";
            ApiClient serviceHandler = new ApiClient(getApplicationContext());
            // Only the typed text is sent. The reply is parsed as JSON holding a states array of
            // objects with id and value.
            return serviceHandler.fetchCities(url,((String[]) arg0)[0]);

        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            try {
                if (result != null && !"".equals(result)) {
                    JSONObject jsonObject = new JSONObject((String) result);
                    JSONArray stateJson = jsonObject.getJSONArray("states");

                    // Both lists are cleared together and refilled in step, which keeps each name
                    // at the same index as its id.
                    stateNames.clear();
                    stateIds.clear();

                    // optString turns a missing id or value into an empty string instead of
                    // throwing, so a partial entry still keeps both lists aligned.
                    for (int i = 0; i < stateJson.length(); i++) {
                        JSONObject jsonObj = stateJson.getJSONObject(i);
                        String id = jsonObj.optString("id");
                        String value = jsonObj.optString("value");
                        stateNames.add(value);
                        stateIds.add(id);
                    }
                    // The adapter is built over stateNames itself, and its filtering against the
                    // typed text decides which of these names the dropdown shows.
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(EditAddressActivity.this, android.R.layout.simple_spinner_dropdown_item, stateNames);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    stateInput.setAdapter(adapter);
                    stateInput.setOnItemClickListener( new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                            // The adapter position counts only the filtered items, so the picked
                            // name is looked up in the full stateNames list. With names [A, B, C]
                            // and only C shown, position 0 gives item C, indexOf gives 2, and
                            // stateIds[2] becomes stateId. Duplicate names resolve to the first
                            // match.
                            stateId=(String) stateIds.get(stateNames.indexOf(stateInput.getAdapter().getItem(position)));
                        }

                    });


                } else {
                    // An empty response only shows a generic error toast; the earlier suggestions
                    // and stateId stay as they were.
                    Toast.makeText(getApplicationContext(),R.string.unknown_error,Toast.LENGTH_SHORT).show();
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
     * Follows the same flow as StateLoadTask for cities: it sends the typed text and stateId to
     * getCity and reads a cities array of id/value objects.
     */
    private class CityLoadTask extends AsyncTask{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] arg0) {

            String url=baseUrl + "getCity";
            ApiClient serviceHandler = new ApiClient(getApplicationContext());
            return serviceHandler.fetchCityBySid(url,((String[]) arg0)[0],((String[]) arg0)[1]);

        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            try {
                if (result != null && !"".equals(result)) {
                    JSONObject jsonObject = new JSONObject((String) result);
                    JSONArray cityJson = jsonObject.getJSONArray("cities");

                    // Clearing both lists together keeps city names and ids aligned by index, the
                    // same way as for states.
                    cityNames.clear();
                    cityIds.clear();

                    for (int i = 0; i < cityJson.length(); i++) {
                        JSONObject jsonObj = cityJson.getJSONObject(i);
                        String id = jsonObj.optString("id");
                        String value = jsonObj.optString("value");
                        cityNames.add(value);
                        cityIds.add(id);
                    }
                    // The new adapter replaces the previous one on every response, so the
                    // suggestions always reflect the last reply that arrived.
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(EditAddressActivity.this, android.R.layout.simple_spinner_dropdown_item, cityNames);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    cityInput.setAdapter(adapter);
                    cityInput.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected( AdapterView<?> parentView, View selectedItemView, int position, long id) {

                            String ctId=(String) cityIds.get(position);
                        }

                        @Override public void onNothingSelected( AdapterView<?> parentView) {
                        }

                    });


                } else {
                    // As with states, an empty reply leaves the earlier city suggestions in place
                    // and shows only a toast.
                    Toast.makeText(getApplicationContext(),R.string.unknown_error,Toast.LENGTH_SHORT).show();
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
     * The up button leaves exactly as back does, with result code 1 and the fixed add_id. Other
     * menu items fall through to the default handling.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                Intent data = new Intent();
                data.putExtra("add_id", "sri");
                setResult(1, data);
                finish();
                super.overridePendingTransition(R.anim.move_back_in, R.anim.move_back_out);

                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The progress bar is hidden whenever the screen comes back, for example on returning from
     * JsonResponseAlertActivity.
     */
    @Override
    public void onResume() {
        super.onResume();
        progressBar.setVisibility(View.GONE);
    }
}
