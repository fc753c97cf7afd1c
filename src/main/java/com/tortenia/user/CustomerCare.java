/*
 * Shows a support-contact screen for the signed-in user, whose id and token come from
 * SessionManager in onCreate. onCreate also styles a custom action bar title and starts two
 * independent background requests. SupportDetailsTask fetches the support email, two phone
 * numbers, timings and a flag, and fills the text views. When that flag is "1", checkWhatsapp
 * scans installed packages to decide whether the chat-link row is shown. FlashAdTask asks the
 * server for an ad for this screen and passes the first one to showFlashAdDialog, and
 * CloseFlashAdTask reports when it is closed. The contact click handlers build mail, dialer and
 * browser intents from fields the details task filled, and the paused field, kept by onPause and
 * onResume, gates the ad dialog.
 */
package com.tortenia.user;

import api.SessionManager;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiClient;

import app.bookings.FlashAdHandler;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import androidx.core.view.MenuItemCompat;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import fonts.FontApplier;

import com.tortenia.user.supportedservices.AnalyticsApplication;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerCare extends AppCompatActivity{

    Typeface typeface;
    /**
     * userEmail and profileName start empty and are overwritten from the support-details response;
     * userName and mobile are read from the session and only stored.
     */
    String userName,mobile,userId,authToken,serverUrl,userEmail="",profileName="";
    TextView emailText,phone1Text,phone2Text,timingsText,titleText,welcomeText,bottomText;
    ImageView bannerImage,whatsappIcon;
    SessionManager session;
    LinearLayout supportLayout,whatsappLayout;
    ProgressBar progressBar;
    /**
     * Filled only in SupportDetailsTask.onPostExecute; the email, phone and link click handlers
     * read them, so until a response is parsed they hold null.
     */
    String supportEmail,primaryPhone,secondaryPhone,supportTimings,whatsappUrl;
    /**
     * Set to 1 in onPause and back to 0 in onResume, so a flash ad that arrives while the screen is
     * paused is not shown, unless appUpdateFlag is "1".
     */
    int paused = 0;
    /**
     * Starts as "2", is replaced by the server's zendesk_flag value, and is forced to "0" by
     * checkWhatsapp when no matching package is installed; only "1" leads to the package scan.
     */
    String  zendeskFlag = "2";
    /**
     * Obtained from AnalyticsApplication in onCreate and used by the email and phone click
     * handlers to send events in the "Customer care" category.
     */
    private Tracker tracker;
    AnalyticsApplication application;

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        // Uses the same exit animation pair as the up button and the home shortcut, so every way
        // out of the screen looks alike.
        overridePendingTransition(R.anim.anim_two, R.anim.anim_one);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        getMenuInflater().inflate(R.menu.menu_customercare, menu);
        MenuItem menuItem = menu.findItem(R.id.menu_popup);
        // Replaces the menu item with a custom layout; taps then reach the listener set on that
        // layout, not onOptionsItemSelected.
        MenuItemCompat.setActionView(menuItem, R.layout.popup_toolbar_menu);

        LinearLayout popView = (LinearLayout) MenuItemCompat.getActionView(menuItem);

        popView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent homeIntent = new Intent(getApplicationContext(), HomePageAfterLogin.class);
                // FLAG_ACTIVITY_CLEAR_TOP brings an existing HomePageAfterLogin forward and drops
                // the activities above it; finish() also closes this screen.
                homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(homeIntent);
                finish();
                overridePendingTransition(R.anim.anim_two, R.anim.anim_one);
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate arrives as android.R.id.home; it closes this screen
        // instead of starting a parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.anim_two, R.anim.anim_one);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a title-less, transparent dialog holding the ad image. The string arguments are the
     * ad's server fields, passed unchanged to FlashAdHandler when the image is tapped; adId also
     * goes to CloseFlashAdTask when the close icon is tapped. animation is a style resource id,
     * R.style.DialogAnimation when called from FlashAdTask.
     */
    private void showFlashAdDialog(int animation,String image,final String adId, final String link, final String type ,final String id, final String title,final String ownerId,final String dealId,final String pId,final String offerType,final String tid, final String disVal,final String disOpr,final String disType,final String dType,final String deals,final String appUpdateFlag) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_flashads);
        dialog.getWindow().getAttributes().windowAnimations = animation;
        ImageView flashAdImage = (ImageView) dialog.findViewById(R.id.flashadimage);
        ImageView cancelImage = (ImageView) dialog.findViewById(R.id.cancelimage);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // An empty image name skips loading; otherwise the name is appended to the banner_location
        // base string to form the URL Picasso loads.
        if (!image.equals("")) {
            Picasso.get().load(getResources().getString(R.string.banner_location)+image).into(flashAdImage);
        }
        // Forced mode: back presses and outside taps no longer cancel the dialog and the close
        // icon stops responding, so tapping the ad is the only action left.
        if(appUpdateFlag.equalsIgnoreCase("1")){
            dialog.setCancelable(false);
            cancelImage.setEnabled(false);
        }
        flashAdImage.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                FlashAdHandler flashAdHandler = new FlashAdHandler();
                // handleFlashAd decides what the ad opens; a return of 1 closes the dialog, except
                // in forced mode where it stays up.
                int  result = flashAdHandler.handleFlashAd(CustomerCare.this,adId,link,type,id,title,ownerId,dealId,pId,offerType,tid,disVal,disOpr,disType,dType,deals);
                if (result == 1) {
                    if(!appUpdateFlag.equalsIgnoreCase("1")) {
                        dialog.cancel();
                    }
                }
            }
        });

        cancelImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Reports the close to the server in the background using the ad id; the server's
                // reply is not used.
                new CloseFlashAdTask().execute(adId);
            }
        });

        // The dialog is shown only if the activity is not finishing and is not paused, or if
        // appUpdateFlag is "1". Otherwise it is dismissed, unless appUpdateFlag is "1".
        if(!CustomerCare.this.isFinishing()) {
            if(paused == 0 || appUpdateFlag.equalsIgnoreCase("1")) {
                dialog.show();
            }else{
                if(!appUpdateFlag.equalsIgnoreCase("1")) {
                    dialog.dismiss();
                }
            }
        }else {
            if(!appUpdateFlag.equalsIgnoreCase("1")) {
                dialog.dismiss();
            }
        }
        // Sets the window to full width and content height; this runs whether or not the dialog
        // was shown above.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customercare);

        // Loaded from assets on each creation and applied to the title view and the text views
        // below.
        typeface = Typeface.createFromAsset(getAssets(),"fonts/Roboto_Regular.ttf");

        ActionBar ab = getSupportActionBar();
        // A plain TextView replaces the standard action bar title so it can carry the custom
        // typeface, colour, size, single line and all-caps style.
        TextView tv = new TextView(this);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.WRAP_CONTENT);
        tv.setLayoutParams(lp);
        tv.setText(R.string.title_activity_customercare);
        tv.setMaxLines(1);
        tv.setTextColor(getResources().getColor(R.color.whitetwo));
        // action_bar_font_size is a string resource; it must hold an integer, or parseInt throws
        // and onCreate fails.
        tv.setTextSize(Integer.parseInt(getResources().getString(R.string.action_bar_font_size)));
        tv.setTypeface(typeface);
        tv.setAllCaps(true);
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        ab.setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ab.setCustomView(tv);
        ab.setElevation(getResources().getDimension(R.dimen.dimen_four));
        ab.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.back_arrow_icon));
        new FontApplier(getAssets(), "fonts/Roboto_Regular.ttf").applyFont((ViewGroup) findViewById(android.R.id.content));

        application = (AnalyticsApplication) getApplication();
        tracker = application.getDefaultTracker();

        session = new SessionManager(getApplicationContext());
        // HashMap.get returns null for any key the session lacks; those values go unchanged into
        // the API calls made by the tasks.
        HashMap<String, String> profile = session.getUserDetails();
        userId = profile.get("userid");
        authToken = profile.get("token");
        mobile = profile.get("mobile");
        userName = profile.get("username");

        // Looks up R.id.flashadimage in this screen's layout; the dialog looks up the same id
        // separately inside popup_flashads.
        bannerImage = (ImageView) findViewById(R.id.flashadimage);
        bannerImage.setScaleType(ImageView.ScaleType.FIT_XY);

        emailText = (TextView)findViewById(R.id.email);
        timingsText = (TextView)findViewById(R.id.timings);
        phone1Text = (TextView)findViewById(R.id.phone1);
        phone2Text = (TextView)findViewById(R.id.phone2);
        titleText = (TextView)findViewById(R.id.supporttext);
        welcomeText = (TextView)findViewById(R.id.welcometext);
        bottomText = (TextView)findViewById(R.id.bottomlayouttext);
        whatsappIcon = (ImageView)findViewById(R.id.whatsappicon);
        // whatsappLayout is the chat-link row that checkWhatsapp and the details task show or
        // hide; supportLayout is the contact block made visible once details arrive.
        whatsappLayout = (LinearLayout) findViewById(R.id.supportlayout);
        supportLayout = (LinearLayout) findViewById(R.id.supportlayoutone);

        serverUrl = getResources().getString(R.string.server_url);

        progressBar = (ProgressBar)findViewById(R.id.cart_progressBar);

        emailText.setTypeface(typeface);
        phone1Text.setTypeface(typeface);
        phone2Text.setTypeface(typeface);
        timingsText.setTypeface(typeface);
        titleText.setTypeface(typeface);
        welcomeText.setTypeface(typeface);
        bottomText.setTypeface(typeface);
        // This replaces the Roboto typeface set on the line above, so the bottom text ends up in
        // the default bold face.
        bottomText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        // Passes the simple class name; FlashAdTask prefixes it with the package name to identify
        // this screen to the server.
        new CustomerCare.FlashAdTask().execute(getClass().getSimpleName());

        emailText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tracker.send(new HitBuilders.EventBuilder().setCategory("Customer care").setAction("Click on Email").build());

                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                // ACTION_SENDTO with a mailto URI targets email apps; supportEmail exists only
                // after SupportDetailsTask has parsed a response.
                emailIntent.setData(Uri.parse("mailto:" + supportEmail));
                emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(emailIntent);
            }
        });

        phone1Text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tracker.send(new HitBuilders.EventBuilder().setCategory("Customer care").setAction("Click on Phone1").build());

                Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
                // Uri.encode escapes characters such as spaces or "+" in the number; ACTION_DIAL
                // fills the dialer without placing the call, so no call permission is needed.
                phoneIntent.setData(Uri.parse("tel:" + Uri.encode(primaryPhone)));
                phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(phoneIntent);
            }
        });

        phone2Text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tracker.send(new HitBuilders.EventBuilder().setCategory("Customer care").setAction("Click on phone2").build());
                Intent phone2Intent = new Intent(Intent.ACTION_DIAL);
                phone2Intent.setData(Uri.parse("tel:" + Uri.encode(secondaryPhone)));

                phone2Intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(phone2Intent);
            }
        });

        whatsappLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // whatsappUrl is the server's wb_url; this row is visible only when zendesk_flag
                // was "1" and a matching package was found.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(whatsappUrl));
                startActivity(browserIntent);
            }
        });

        // Runs independently of FlashAdTask, so the ad may appear before or after the contact
        // details fill in.
        new CustomerCare.SupportDetailsTask().execute();
    }

    /**
     * Scans installed non-system packages for names containing "com.whatsapp". Each match shows
     * the link row and sets its icon, so when both the plain and the "com.whatsapp.w4b" package
     * are present, whichever comes later in the list decides the icon. No match hides the row and
     * sets zendeskFlag to "0".
     */
    private void checkWhatsapp(){
        List<PackageInfo> packagesIns = getPackageManager().getInstalledPackages(0);
        boolean appInstalledOrNot = false;
        for(int i=0; i < packagesIns.size();i++){
            PackageInfo packageInfo = packagesIns.get(i);
            if(isSystemPackage(packageInfo) == false){
                String packageInfoName = packageInfo.applicationInfo.packageName;
                if(packageInfoName.contains("com.whatsapp")){
                    String  appName = packageInfo.applicationInfo.loadLabel(getPackageManager()).toString();
                    Drawable icon = packageInfo.applicationInfo.loadIcon(getPackageManager());
                    whatsappLayout.setVisibility (View.VISIBLE);
                    appInstalledOrNot = true;
                    if(packageInfoName.contains("com.whatsapp.w4b")) {
                        whatsappIcon.setImageDrawable(getResources().getDrawable(R.drawable.whatsapp_business_icon));
                    } else {
                        whatsappIcon.setImageDrawable(getResources().getDrawable(R.drawable.whatsapp_small_icon));
                    }
                }
            }
        }

        if(!appInstalledOrNot) {
            whatsappLayout.setVisibility (View.GONE);
            zendeskFlag = "0";
        }
    }

    private boolean isSystemPackage(PackageInfo pi){
        // True when the FLAG_SYSTEM bit is set in the application flags, e.g. flags 0x1 gives 0x1
        // & 0x1 = 1, which is non-zero; such packages are skipped by checkWhatsapp.
        return(pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * Loads the contact details for the signed-in user, showing the progress bar before the
     * request and hiding it only when a non-empty response arrives.
     */
    class SupportDetailsTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object[] params) {

            // The endpoint name is appended directly to server_url, so that string must already
            // end with its path separator.
            String supportDetailsUrl = serverUrl+"getCustomerSupportDetails";
            ApiClient api = new ApiClient(getApplicationContext());
            return api.fetchUserDetails(supportDetailsUrl,userId,authToken);
        }


        @Override
        protected void onPostExecute(Object object) {
            super.onPostExecute(object);
            String result = (String) object;
            try {
                // A missing or empty response opens JsonResponseAlertActivity and leaves the
                // progress bar visible and the contact block hidden.
                if((result == null) || result.isEmpty()) {
                    Intent jsonResponse = new Intent(CustomerCare.this, JsonResponseAlertActivity.class);
                    startActivity(jsonResponse);
                } else {
                    JSONObject responseObject = new JSONObject(result);
                    // Visibility changes come before the fields are read; if a later getString
                    // throws for a missing key, the catch leaves the block visible with only the
                    // fields assigned so far.
                    progressBar.setVisibility(View.GONE);
                    supportLayout.setVisibility(View.VISIBLE);

                    supportEmail = responseObject.getString("email");
                    primaryPhone = responseObject.getString("phone1");
                    secondaryPhone = responseObject.getString("phone2");
                    supportTimings = responseObject.getString("timings");

                    userEmail = responseObject.getString("user_email");
                    profileName = responseObject.getString("user_name");

                    // Overwrites the initial "2"; any value other than "1" hides the link row
                    // without scanning packages.
                    zendeskFlag = responseObject.getString("zendesk_flag");
                    whatsappUrl = responseObject.getString("wb_url");

                    if(zendeskFlag.equals("1")) {
                        checkWhatsapp();
                    } else {
                        whatsappLayout.setVisibility (View.GONE);
                    }

                    emailText.setText(supportEmail);
                    phone1Text.setText(primaryPhone);
                    phone2Text.setText(secondaryPhone);
                    timingsText.setText(supportTimings);

                    // The woname string is formatted with profileName and parsed as HTML; this
                    // Html.fromHtml overload requires API level 24 or higher.
                    welcomeText.setText(Html.fromHtml(getResources().getString(R.string.woname,profileName), Html.FROM_HTML_MODE_COMPACT));
                }
            } catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the server for a flash ad for the page named in params[0] and shows only the first ad
     * returned.
     */
    private class FlashAdTask extends AsyncTask {
        String titleString = getResources().getString(R.string.alert_lable);
        String messageString = getResources().getString(R.string.no_record_found);
        /**
         * Sent to logActivity as its flag argument along with the fully qualified page name.
         */
        String flag = "1";

        @Override
        protected Object doInBackground(Object[] params) {
            String pageName = params[0].toString();
            String url = serverUrl + "getFlashAd";
            ApiClient api = new ApiClient(getApplicationContext());
            return api.logActivity(url, userId, authToken, flag,"com.tortenia.user."+pageName);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Object object) {
            super.onPostExecute(object);
            String flashAd = (String) object;
            try {
                if((flashAd == null) || flashAd.isEmpty()) {
                    // An empty response only shows a toast; no dialog is built.
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.null_response), Toast.LENGTH_SHORT).show();
                } else {
                    JSONObject jsonObject = new JSONObject(flashAd);
                    JSONArray jsonArray = jsonObject.getJSONArray("imgs");
                    // An empty "imgs" array shows nothing; with one or more entries only index 0
                    // is used.
                    if (jsonArray.length() != 0) {
                        JSONObject flashObject = jsonArray.getJSONObject(0);

                        // Each getString throws JSONException when its key is absent, including
                        // keys such as sno, count and show that are read but not passed on, so any
                        // missing field means no dialog.
                        String image = flashObject.getString("img");
                        String sno = flashObject.getString("sno");
                        String imageId = flashObject.getString("id");
                        String displayId = flashObject.getString("ad_id");
                        String disPercent = flashObject.getString("dis_val");
                        String disOperator = flashObject.getString("dis_opr");
                        String disType = flashObject.getString("dis_type");
                        String type = flashObject.getString("type");
                        String tid = flashObject.getString("tid");
                        String dtype = flashObject.getString("dtype");
                        String title = flashObject.getString("title");
                        String ownerId = flashObject.getString("ownerid");
                        String deal_id_with_ownerId = flashObject.getString("deal_id");
                        String dealIdsForOpenType = flashObject.getString("deal_ids");
                        String appUpdateFlag = flashObject.getString("app_updateflag");
                        String p_id = flashObject.getString("pid");
                        String imageDelayTime = flashObject.getString("delay_time");
                        // delay_time must be a whole number; otherwise parseLong throws
                        // NumberFormatException, which the generic catch logs and reports to
                        // analytics, and no dialog is shown.
                        Long imageNetworkInterval = Long.parseLong(imageDelayTime);
                        String offerType = flashObject.getString("deal_offer_type");
                        String link = flashObject.getString("link");
                        String imageCountForSuperDay = jsonObject.getString("count");
                        String image_show = jsonObject.getString("show");

                        showFlashAdDialog(R.style.DialogAnimation, image,displayId, link, type, imageId, title, ownerId, deal_id_with_ownerId, p_id, offerType, tid, disPercent, disOperator, disType, dtype, dealIdsForOpenType,appUpdateFlag);

                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                Log.e("Json Response Error", String.valueOf(e));
                AnalyticsApplication.getInstance().trackException(e);
            }
        }
    }

    /**
     * Tells the server an ad was closed, sending the ad id and "1"; onPostExecute does nothing
     * with the result.
     */
    class CloseFlashAdTask extends AsyncTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            String result;
            String id = params[0].toString();
            String closeUrl = serverUrl + "close_FAd";
            ApiClient api = new ApiClient(getApplicationContext());
            result = api.fetchAd(closeUrl, userId, authToken, id, "1");
            return result;
        }

        @Override
        protected void onPostExecute(Object object) {
            super.onPostExecute(object);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume resets this, so showFlashAdDialog treats the activity as paused until then.
        paused = 1;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the flag lets a flash ad that arrives from now on be shown again.
        paused = 0;
    }
}
