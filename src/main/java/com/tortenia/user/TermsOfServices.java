/*
 * Shows a web page inside the app: the terms of service page by default, or any page passed in the
 * "url" extra, with an optional "title" extra for the header. Links tapped in the page open in the
 * same WebView. onCreate also reads the user id and token from the session and starts
 * TermsFlashAdLoader, which requests a flash ad for this screen and hands the first one to
 * showAdDialog; closing that ad reports it through TermsCloseAdTask. The paused flag, kept by
 * onPause and onResume, decides whether an ad that arrives late is still shown.
 */
package com.tortenia.user;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiClient;
import api.SessionManager;

import app.bookings.FlashAdHandler;

import fonts.FontApplier;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.tortenia.user.supportedservices.AnalyticsApplication;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TermsOfServices extends AppCompatActivity {
    WebView webView;
    Typeface font;
    SessionManager session;
    String baseUrl;
    AnalyticsApplication app;
    String token, userId;
    /**
     * showAdDialog reads this when an ad response arrives; 1 means the screen is paused.
     */
    int paused = 0;

    /**
     * Closes the screen and plays the left-to-right slide that the up arrow also uses.
     */
    @Override

    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.push_in_from_left, R.anim.push_out_to_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_terms_of_services);

        font = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Regular.ttf");
        ActionBar actionBar = getSupportActionBar();
        TextView actionBarTitle = new TextView(TermsOfServices.this);
        RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        actionBarTitle.setLayoutParams(lparams);
        actionBarTitle.setMaxLines(1);
        actionBarTitle.setTextColor(getResources().getColor(R.color.white));
        // headerTextSize must hold digits only, or Integer.parseInt throws and onCreate stops.
        actionBarTitle.setTextSize(Integer.parseInt(getResources().getString(R.string.headerTextSize)));
        actionBarTitle.setTypeface(font);
        actionBarTitle.setText(R.string.terms_of_services);
        actionBarTitle.setAllCaps(true);
        // DISPLAY_SHOW_CUSTOM on its own clears the other display flags; custom view and the up
        // arrow are switched back on next.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        actionBar.setCustomView(actionBarTitle);
        actionBar.setElevation(getResources().getDimension(R.dimen.elevation_actionbar));
        actionBar.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_arrow_back_black_24dp));
        FontApplier fontChanger = new FontApplier(this.getAssets(), "fonts/Roboto_Regular.ttf");
        // Runs after setContentView so the font reaches every view of the loaded layout.
        fontChanger.applyFont((ViewGroup) findViewById(android.R.id.content));

        baseUrl = getResources().getString(R.string.baseurlNew);
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        userId = user.get("userid");
        // userId and token are read before the ad task starts, because its background requests use
        // them.
        token = user.get("token");
        app = (AnalyticsApplication) getApplication();
        app.initTracker();
        webView = (WebView) findViewById(R.id.termsWv);
        // Every link is loaded in this WebView; returning true marks the URL as handled, so no
        // outside browser opens.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        String title = intent.getStringExtra("title");
        // Without a "url" extra the terms_url resource is loaded and the header keeps
        // terms_of_services; a "title" extra alone is then ignored.
        if (url == null)
            webView.loadUrl(getResources().getString(R.string.terms_url));
        else {
            // When a "url" extra is given, the header text is replaced by the "title" extra, if any.
            if (title != null)
                actionBarTitle.setText(title);

            // Loads the caller's page, e.g. a "url" extra plus a "title" extra shows that page
            // under that title.
            webView.loadUrl(url);
        }
        // Requests the flash ad keyed by this screen's class name. The dialog is skipped if the
        // screen is paused when the response arrives, unless it is an update ad.
        new TermsFlashAdLoader().execute(this.getClass().getSimpleName());


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.push_in_from_left, R.anim.push_out_to_right);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    private class TermsFlashAdLoader extends AsyncTask<String, String, String> {
        String loadingMessage = getResources().getString(R.string.loading_ads);
        String errorMessage = getResources().getString(R.string.something_wrong);
        /**
         * Ad type sent with every flash ad request from this screen.
         */
        String adType = "1";

        /**
         * Fetches the flash ad for this screen
         */
        protected String fetchFlashAd(String... args) {
            String flashAdUrl = baseUrl + "getFlashAd";
            // The server receives the fully qualified class name, for example
            // "com.tortenia.user.TermsOfServices".
            String className = "com.tortenia.user." + args[0];
            ApiClient apiClient = new ApiClient(getApplicationContext());

            // Sends the session user id and token set in onCreate. A null response is passed on as
            // null, which handleFlashAd answers with the server problem toast.
            String response = apiClient.logActivity(flashAdUrl, userId, token, adType, className);
            if (response != null) {
                return response;
            } else
                return null;
        }

        /**
         * Shows the first returned ad in a dialog
         **/
        protected void handleFlashAd(String fetchFlashAdInfo) {
            super.onPostExecute(fetchFlashAdInfo);
            try {
                // Null or empty body gives the server problem toast; an empty imgs array shows
                // nothing and no toast.
                if (!(fetchFlashAdInfo == null || fetchFlashAdInfo.isEmpty())) {
                    JSONObject json = new JSONObject(fetchFlashAdInfo);
                    JSONArray imageURLDetails = json.getJSONArray("imgs");
                    if (imageURLDetails.length() != 0) {
                        // Only the first ad in imgs is used; later entries are ignored.
                        JSONObject c = imageURLDetails.getJSONObject(0);
                        String img = c.getString("img");
                        // Values read without being kept still throw when missing, and delay_time
                        // also throws if it is not a whole number, so such an ad is not shown.
                        c.getString("sno");
                        String id = c.getString("id");
                        String adId = c.getString("ad_id");
                        String discountVal = c.getString("dis_val");
                        String discountOpr = c.getString("dis_opr");
                        String discountType = c.getString("dis_type");
                        String type = c.getString("type");
                        String tid = c.getString("tid");
                        String dType = c.getString("dtype");
                        String adTitle = c.getString("title");
                        String ownerId = c.getString("ownerid");
                        String dealId = c.getString("deal_id");
                        String dealIds = c.getString("deal_ids");
                        String appUpdateFlag = c.getString("app_updateflag");
                        String pId = c.getString("pid");
                        Long.parseLong(c.getString("delay_time"));
                        String dealOfferType = c.getString("deal_offer_type");
                        String redirectionURL = c.getString("link");
                        json.getString("count");
                        json.getString("show");
                        showAdDialog(R.style.DialogAnimation, img, adId, redirectionURL, type, id, adTitle, ownerId, dealId, pId, dealOfferType,
                                tid, discountVal, discountOpr, discountType, dType, dealIds, appUpdateFlag);
                    }
                } else
                    Toast.makeText(getApplicationContext(), R.string.server_problem, Toast.LENGTH_SHORT).show();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                Log.e("Json Response Error", e.toString());
                AnalyticsApplication.getInstance().trackException(e);
            }
        }

        @Override
        protected String doInBackground(String... args) {
            return fetchFlashAd(args);
        }

        @Override
        protected void onPostExecute(String s) {
            handleFlashAd(s);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Builds an untitled dialog on a transparent background with the ad image and a close button.
     * Image taps go to FlashAdHandler and closing reports the ad; the paused flag and finishing
     * state then decide whether it is shown.
     */
    private void showAdDialog(int anim, String img, String adId, final String redirectionURL, final String type, final String id, final String org_title, final String org_id,
                              final String deal_id, final String pId, final String dealOfferType, final String tId, final String disVal,
                              final String disOpr, final String disType, final String dType, final String dealIds, final String appUpdateFlag) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.flashad_layout);
        dialog.getWindow().getAttributes().windowAnimations = anim;
        ImageView imageView = (ImageView) dialog.findViewById(R.id.image_view);
        ImageView close = (ImageView) dialog.findViewById(R.id.close_button);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // An empty img leaves the image view as laid out; otherwise the name is appended to the
        // ad_image_url base and loaded by Picasso.
        if (!img.equals("")) {
            Picasso picasso = Picasso.get();
            picasso.
                    load(getResources().getString(R.string.ad_image_url) + img)
                    .into(imageView);
        }
        // An appUpdateFlag of "1" (any case) stops back presses and outside touches from
        // cancelling the dialog and disables the close button.
        if (appUpdateFlag.equalsIgnoreCase("1")) {
            dialog.setCancelable(false);
            close.setEnabled(false);
        }
        /**
         *  Create Listener for the dialog image click
         */
        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FlashAdHandler flashAddHandler = new FlashAdHandler();
                // FlashAdHandler acts on the ad fields; a return value of 1 lets a normal ad
                // dialog close.
                int dialogStatus = flashAddHandler.handleFlashAd(TermsOfServices.this, adId, redirectionURL, type, id,
                        org_title, org_id, deal_id, pId, dealOfferType, tId, disVal, disOpr, disType, dType, dealIds);
                /**
                 Close the dialog once the ad was handled,
                 unless it is an app update ad
                 **/
                if (dialogStatus == 1 && !appUpdateFlag.equalsIgnoreCase("1")) {
                    dialog.cancel();
                }
            }
        });
        /** Create listener for close button click on the dialog **/
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                // Reports the closed ad by id; the dialog is already gone, so the result does not
                // affect the screen.
                new TermsCloseAdTask().execute(adId);
            }
        });
        // The dialog is shown only while not finishing and not paused; an update ad is also shown
        // while paused. Otherwise a normal ad is dismissed, and an update ad (on a finishing
        // screen) is left unshown.
        if (!this.isFinishing()) {
            if (paused == 0 || appUpdateFlag.equalsIgnoreCase("1"))
                dialog.show();
            else {
                if (!appUpdateFlag.equalsIgnoreCase("1")) {
                    dialog.dismiss();
                }
            }
        } else {
            if (!appUpdateFlag.equalsIgnoreCase("1")) {
                dialog.dismiss();
            }
        }
        // Full-width window with wrapped height; set whether or not the dialog was shown.
        dialog.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume sets the flag back to 0, so flash ads other than update ads stay suppressed
        // only while the screen is paused.
        paused = 1;
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = 0;
    }


    /**
     * Reports a closed flash ad to the close_FAd endpoint on a worker thread, using the session
     * user id and token.
     */
    class TermsCloseAdTask extends AsyncTask<String, String, String> {

        /**
         * Sends the close request in background thread
         */
        protected String closeFlashAd(String... args) {
            String clickURL = baseUrl + "close_FAd";
            ApiClient apiClient = new ApiClient(getApplicationContext());
            String adId = args[0];
            //http call to rest api
            String flag = "1";
            // The ad id and flag "1" go to close_FAd through fetchAd, together with the user id
            // and token.
            String response = apiClient.fetchAd(clickURL, userId, token, adId, flag);
            // A null response becomes "", and onCloseAd does nothing with either value.
            if (response != null) {
                return response;
            } else
                return "";
        }

        /**
         * The response is not used
         **/
        protected void onCloseAd(String closeAdInfo) {
            super.onPostExecute(closeAdInfo);
        }

        @Override
        protected String doInBackground(String... args) {
            return closeFlashAd(args);
        }

        @Override
        protected void onPostExecute(String s) {
            onCloseAd(s);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }


}
