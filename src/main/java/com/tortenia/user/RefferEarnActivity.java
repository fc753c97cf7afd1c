/*
 * Runs the refer-and-earn screen. onCreate reads the user id and token from SessionManager, wires
 * the buttons and starts three AsyncTasks whose onPostExecute callbacks fill the UI on the main
 * thread. ReferralDataTask loads the earned amount, referral code and banner. ShareAppsTask
 * fetches share text and hands it to shareToApps, which builds up to three direct-share shortcuts.
 * FlashAdTask fetches an ad and passes its fields to showFlashAdDialog. The share button and
 * invite text run ShareLinkTask, which refetches the share text and opens the system chooser; the
 * paused flag from onPause and onResume decides whether the ad dialog appears, and the "pid" extra
 * decides where back and up navigation lead.
 */
package com.tortenia.user;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import api.ApiClient;
import api.DeviceUtils;
import api.SessionManager;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import fonts.FontApplier;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.bookings.FlashAdHandler;

import androidx.core.view.MenuItemCompat;

import com.tortenia.user.beforelogin.SocialLoginActivity;
import com.tortenia.user.supportedservices.AnalyticsApplication;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RefferEarnActivity extends AppCompatActivity {

    /**
     * Screen width in pixels, filled in onCreate and used with screenHeight as the resize target
     * for the banner image.
     */
    int screenWidth;
    LinearLayout firstAppLayout;
    LinearLayout secondAppLayout;
    LinearLayout thirdAppLayout;
    Typeface typeface;
    TextView earningsText;
    TextView headerText;
    TextView inviteText;
    ProgressBar progressBar;
    TextView referralCodeView;
    ImageView bannerImage;
    ImageView shareButton;
    LinearLayout contentLayout;
    GridView shareGrid;
    String baseUrl;
    String userId;
    String token;
    int screenHeight;
    String imageBaseUrl;
    AnalyticsApplication app;
    /**
     * Replaced in onCreate by the "pid" intent extra. The value "home", in any case, makes back
     * and up simply close this screen instead of restarting the home page.
     */
    String sourceScreen = "";
    /**
     * Built by shareToApps. Its entries keep the order of the shortcut list, so the three icon
     * listeners read positions 0, 1 and 2 from it.
     */
    ShareAppsAdapter shareAppsAdapter;
    SessionManager session;
    private Tracker tracker;
    String deviceId;
    /**
     * 0 while the activity is resumed and 1 after onPause; showFlashAdDialog reads it to decide
     * whether to show the dialog.
     */
    int paused = 0;

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this activity first, so for the "home" source only the
        // transition animation is replaced.
        super.onBackPressed();
        if(sourceScreen.equalsIgnoreCase("home")) {
            overridePendingTransition(R.anim.enter, R.anim.exit);
        }
        else {
            // Any other source opens the home page with CLEAR_TOP, so an existing home instance in
            // the task is brought forward and the activities above it are removed, rather than a
            // new one being stacked.
            Intent i = new Intent(getApplicationContext(), HomePageAfterLogin.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            overridePendingTransition(R.anim.enter, R.anim.exit);
            startActivity(i);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refer_earn);
        // Loaded before the title view is built because the title uses this font.
        typeface = Typeface.createFromAsset(getAssets(),"fonts/Roboto_Regular.ttf");
        final ActionBar actionBar = getSupportActionBar();

        // The action bar title is a custom TextView so it can carry the app font, colour, size and
        // all-caps style.
        TextView textView = new TextView(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(layoutParams);
        textView.setMaxLines(1);
        textView.setTextColor(getResources().getColor(R.color.actionbarTitle));
        // titleSize is stored as a string resource and parsed here, so it must hold a plain
        // integer or parseInt throws during onCreate.
        textView.setTextSize(Integer.parseInt(getResources().getString(R.string.titleSize)));
        textView.setTypeface(typeface);
        textView.setAllCaps(true);

        textView.setText(R.string.refer_earn);

        // 16: show the custom title view
        actionBar.setDisplayOptions(16);
        actionBar.setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(textView);
        actionBar.setElevation(getResources().getDimension(R.dimen.actionbarElevation));

        // Runs after setContentView so the font reaches every view already inflated under the
        // content root.
        new FontApplier(getAssets(), "fonts/Roboto_Regular.ttf").applyFont((ViewGroup) findViewById(android.R.id.content));
        actionBar.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.back_arrow));


        new DeviceUtils();
        // The device id is sent only by ReferralDataTask.
        deviceId = DeviceUtils.getDeviceId(this);
        baseUrl = getResources().getString(R.string.serviceUrl);
        imageBaseUrl=getApplicationContext().getResources().getString(R.string.imageBaseUrl);


        // The token and userId from the stored session are sent with every server request made by
        // the tasks below.
        session = new SessionManager(getApplicationContext());
        HashMap user = session.getUserDetails();
        token = (String) user.get("token");
        userId= (String) user.get("userid");
        referralCodeView = (TextView) findViewById(R.id.referralCodeView);
        earningsText = (TextView) findViewById(R.id.earningsText);
        headerText = (TextView) findViewById(R.id.headerText);
        shareGrid = (GridView) findViewById(R.id.shareGrid);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        shareButton = (ImageView) findViewById(R.id.shareButton);
        bannerImage =  (ImageView) findViewById(R.id.bannerImage);
        contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
        firstAppLayout = (LinearLayout) findViewById(R.id.firstAppLayout);
        secondAppLayout = (LinearLayout) findViewById(R.id.secondAppLayout);
        thirdAppLayout = (LinearLayout) findViewById(R.id.thirdAppLayout);
        inviteText = (TextView) findViewById(R.id.inviteText);

        app = (AnalyticsApplication) getApplication();

        tracker=  app.getDefaultTracker();
        sourceScreen = getIntent().getStringExtra("pid");
        referralCodeView.setTypeface(Typeface.DEFAULT_BOLD);
        headerText.setText(R.string.earnReferral);
        // The width and height read here become the banner's resize target in ReferralDataTask.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenHeight = displaymetrics.heightPixels;
        screenWidth = displaymetrics.widthPixels;
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only this button sends the analytics event; the invite text below starts the
                // same task without it.
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Refer and Earn Screen")
                        .setAction("Invite people")
                        .build());
                ShareLinkTask shareLinkTask = new ShareLinkTask();
                shareLinkTask.execute();
            }
        });

        referralCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies whatever the code view shows at the moment of the tap, so before
                // ReferralDataTask fills it the copied text is the view's initial text.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("label", referralCodeView.getText().toString());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(app,getString(R.string.code_copied),Toast.LENGTH_SHORT).show();
            }
        });

        inviteText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ShareLinkTask shareLinkTask = new ShareLinkTask();
                shareLinkTask.execute();
            }
        });

        // execute() queues AsyncTasks on a single shared serial executor by default, so the three
        // requests run in this order and each result is applied on the main thread.
        ReferralDataTask referralDataTask = new ReferralDataTask();
        referralDataTask.execute();
        ShareAppsTask shareAppsTask = new ShareAppsTask();
        shareAppsTask.execute();
        FlashAdTask flashAdTask = new FlashAdTask();
        // The simple class name is passed so FlashAdTask can build the screen's fully qualified
        // name for the ad request.
        flashAdTask.execute(this.getClass().getSimpleName());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The cart item gets a custom action view, so its clicks come through the listener below
        // rather than through onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        MenuItem item = menu.findItem(R.id.action_cart);
        MenuItemCompat.setActionView(item,R.layout.cart_action_item);
        LinearLayout cartLayout = (LinearLayout) MenuItemCompat.getActionView(item);
        cartLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes to the home page with CLEAR_TOP and finishes this screen, using a different
                // slide animation from back navigation.
                Intent i = new Intent(getApplicationContext(), HomePageAfterLogin.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
                overridePendingTransition(R.anim.activity_animation_up_right,R.anim.activity_animation_down_right);
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        // Up navigation mirrors onBackPressed, but finish() is called explicitly here because
        // super.onBackPressed is not involved.
        if (id == android.R.id.home) {
            if(sourceScreen.equalsIgnoreCase("home")) {
                finish();
                overridePendingTransition(R.anim.enter, R.anim.exit);
            }
            else {
                Intent i = new Intent(getApplicationContext(), HomePageAfterLogin.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
                overridePendingTransition(R.anim.enter, R.anim.exit);
            }
            return true;
        }

        // Any other menu item falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }

// Collects the supported messaging apps and shows the first three as share shortcuts
public void shareToApps(String shareText){

    getResources();

    // This intent carries the share text, and the three shortcut listeners later point it at the
    // chosen app. sendIntent has the same action and type but no text and is only used to query
    // which activities can receive plain text.
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.putExtra(Intent.EXTRA_TEXT, shareText);
    intent.setType("text/plain");
    PackageManager pm = getPackageManager();
    Intent sendIntent = new Intent(Intent.ACTION_SEND);
    sendIntent.setType("text/plain");

    Intent.createChooser(intent, shareText);

    // Lists the installed activities that accept ACTION_SEND with type text/plain.
    List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
    List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
    // First pass, collecting matches for the first group of package-name fragments. The second
    // group is collected in a separate loop afterwards, so every first-group match comes before
    // every second-group match whatever order the resolver returned. For example, results [B from
    // the second group, A from the first] give the list [A, B], and A takes the first shortcut
    // slot.
    for (int i = 0; i < resInfo.size(); i++) {
        Intent intent1 = new Intent();
        ResolveInfo ri = resInfo.get(i);
        String packageName = ri.activityInfo.packageName;
        // Matching uses contains, so any package whose name includes the fragment also matches,
        // and an app exposing several share activities adds one entry per activity. Each entry is
        // a LabeledIntent aimed at that exact activity, with its label and icon taken from the
        // resolver data.
        if (packageName.contains("com.whatsapp")) {
            intent1.setComponent(new ComponentName(packageName, ri.activityInfo.name));
            intent1.setAction(Intent.ACTION_SEND);
            intent1.setType("text/plain");
            intent1.setPackage(packageName);
            intentList.add(new LabeledIntent(intent1, packageName, ri.loadLabel(pm), ri.getIconResource()));
        }
        else if (packageName.contains("com.bsb.hike")) {
            intent1.setComponent(new ComponentName(packageName, ri.activityInfo.name));
            intent1.setAction(Intent.ACTION_SEND);
            intent1.setType("text/plain");
            intent1.setPackage(packageName);
            intentList.add(new LabeledIntent(intent1, packageName, ri.loadLabel(pm), ri.getIconResource()));
        }
        else if (packageName.contains("com.google.android.talk")) {
            intent1.setComponent(new ComponentName(packageName, ri.activityInfo.name));
            intent1.setAction(Intent.ACTION_SEND);
            intent1.setType("text/plain");
            intent1.setPackage(packageName);
            intentList.add(new LabeledIntent(intent1, packageName, ri.loadLabel(pm), ri.getIconResource()));
        }
        else if (packageName.contains("com.facebook.orca")) {
            intent1.setComponent(new ComponentName(packageName, ri.activityInfo.name));
            intent1.setAction(Intent.ACTION_SEND);
            intent1.setType("text/plain");
            intent1.setPackage(packageName);
            intentList.add(new LabeledIntent(intent1, packageName, ri.loadLabel(pm), ri.getIconResource()));
        }
        else if (packageName.contains("com.google.android.apps.fireball")) {
            intent1.setComponent(new ComponentName(packageName, ri.activityInfo.name));
            intent1.setAction(Intent.ACTION_SEND);
            intent1.setType("text/plain");
            intent1.setPackage(packageName);
            intentList.add(new LabeledIntent(intent1, packageName,ri.loadLabel(pm), ri.getIconResource()));
        }




    }

    // Second pass over the same resolver results for the remaining package-name fragments. An
    // activity that matches neither group gets no entry.
    for (int i = 0; i < resInfo.size(); i++) {
        Intent intent1 = new Intent();
        ResolveInfo ri = resInfo.get(i);
        String packageName = ri.activityInfo.packageName;
        if (packageName.contains("com.android.mms")) {
            intent1.setComponent(new ComponentName(packageName, ri.activityInfo.name));
            intent1.setAction(Intent.ACTION_SEND);
            intent1.setType("text/plain");
            intent1.setPackage(packageName);
            intentList.add(new LabeledIntent(intent1, packageName, ri.loadLabel(pm), ri.getIconResource()));
        }
        else if (packageName.contains("com.skype.m2")) {
            intent1.setComponent(new ComponentName(packageName, ri.activityInfo.name));
            intent1.setAction(Intent.ACTION_SEND);
            intent1.setType("text/plain");
            intent1.setPackage(packageName);
            intentList.add(new LabeledIntent(intent1, packageName, ri.loadLabel(pm), ri.getIconResource()));
        }
        else if (packageName.contains("com.viber.voip")) {
            intent1.setComponent(new ComponentName(packageName, ri.activityInfo.name));
            intent1.setAction(Intent.ACTION_SEND);
            intent1.setType("text/plain");
            intent1.setPackage(packageName);
            intentList.add(new LabeledIntent(intent1, packageName, ri.loadLabel(pm), ri.getIconResource()));
        }
        else if (packageName.contains("jp.naver.line.android")) {
            intent1.setComponent(new ComponentName(packageName, ri.activityInfo.name));
            intent1.setAction(Intent.ACTION_SEND);
            intent1.setType("text/plain");
            intent1.setPackage(packageName);
            intentList.add(new LabeledIntent(intent1, packageName, ri.loadLabel(pm), ri.getIconResource()));
        }
        else if (packageName.contains("com.imo.android.imoim")) {
            intent1.setComponent(new ComponentName(packageName, ri.activityInfo.name));
            intent1.setAction(Intent.ACTION_SEND);
            intent1.setType("text/plain");
            intent1.setPackage(packageName);
            intentList.add(new LabeledIntent(intent1, packageName,ri.loadLabel(pm), ri.getIconResource()));
        }
        else if (packageName.contains("org.telegram.messenger")) {
            intent1.setComponent(new ComponentName(packageName, ri.activityInfo.name));
            intent1.setAction(Intent.ACTION_SEND);
            intent1.setType("text/plain");
            intent1.setPackage(packageName);
            intentList.add(new LabeledIntent(intent1, packageName, ri.loadLabel(pm), ri.getIconResource()));
        }
        else if (packageName.contains("com.tencent.mm")) {
            intent1.setComponent(new ComponentName(packageName, ri.activityInfo.name));
            intent1.setAction(Intent.ACTION_SEND);
            intent1.setType("text/plain");
            intent1.setPackage(packageName);
            intentList.add(new LabeledIntent(intent1, packageName, ri.loadLabel(pm), ri.getIconResource()));
        }
        else if (packageName.contains("com.snapchat.android")) {
            intent1.setComponent(new ComponentName(packageName, ri.activityInfo.name));
            intent1.setAction(Intent.ACTION_SEND);
            intent1.setType("text/plain");
            intent1.setPackage(packageName);
            intentList.add(new LabeledIntent(intent1, packageName,ri.loadLabel(pm), ri.getIconResource()));
        }




    }

    // The adapter receives the entries in list order, so getItem(0), getItem(1) and getItem(2) in
    // the listeners line up with the icons filled below.
    LabeledIntent[] extraIntents = intentList.toArray(new LabeledIntent[intentList.size()]);


    shareAppsAdapter = new ShareAppsAdapter(pm, extraIntents);

    ImageView firstAppIcon = (ImageView) findViewById(R.id.firstAppIcon);
    ImageView secondAppIcon = (ImageView) findViewById(R.id.secondAppIcon);
    ImageView thirdAppIcon = (ImageView) findViewById(R.id.thirdAppIcon);
    TextView firstAppName = (TextView) findViewById(R.id.firstAppName);
    TextView secondAppName = (TextView) findViewById(R.id.secondAppName);
    TextView thirdAppName = (TextView) findViewById(R.id.thirdAppname);

    // At most three entries fill the fixed shortcut slots and further entries get no slot. With
    // two entries the third slot is hidden, with one the second and third are hidden, and with
    // none the invite text is hidden while the slot layouts keep the visibility they were inflated
    // with.
    if(intentList.size()>=3){
        firstAppLayout.setVisibility(View.VISIBLE);
        secondAppLayout.setVisibility(View.VISIBLE);
        thirdAppLayout.setVisibility(View.VISIBLE);
        firstAppIcon.setImageDrawable(intentList.get(0).loadIcon(pm));
        secondAppIcon.setImageDrawable(intentList.get(1).loadIcon(pm));
        thirdAppIcon.setImageDrawable(intentList.get(2).loadIcon(pm));
        firstAppName.setText(intentList.get(0).loadLabel(pm));
        secondAppName.setText(intentList.get(1).loadLabel(pm));
        thirdAppName.setText(intentList.get(2).loadLabel(pm));
    }else if(intentList.size()==2){
        firstAppLayout.setVisibility(View.VISIBLE);
        secondAppLayout.setVisibility(View.VISIBLE);
        thirdAppLayout.setVisibility(View.GONE);
        firstAppIcon.setImageDrawable(intentList.get(0).loadIcon(pm));
        secondAppIcon.setImageDrawable(intentList.get(1).loadIcon(pm));
        firstAppName.setText(intentList.get(0).loadLabel(pm));
        secondAppName.setText(intentList.get(1).loadLabel(pm));
    }else if(intentList.size()==1){
        firstAppLayout.setVisibility(View.VISIBLE);
        secondAppLayout.setVisibility(View.GONE);
        thirdAppLayout.setVisibility(View.GONE);
        firstAppIcon.setImageDrawable(intentList.get(0).loadIcon(pm));
        firstAppName.setText(intentList.get(0).loadLabel(pm));
    }else{
        inviteText.setVisibility(View.GONE);
    }

    firstAppIcon.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Resolves the first entry back to its activity, then aims the shared intent, which
            // still holds the share text, at that component and launches it in a new task.
            ActivityInfo ai = shareAppsAdapter.getItem(0).resolveActivityInfo(getPackageManager(), 0);
            ComponentName name=new ComponentName(ai.applicationInfo.packageName, ai.name);
            // Intent categories are kept as a set, so adding the same category on repeated taps
            // does not duplicate it.
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.setComponent(name);
            startActivity(intent);

        }
    });

    secondAppIcon.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Same steps for the second entry. All three listeners modify the same intent object,
            // so each tap overwrites the component set by the previous one.
            ActivityInfo ai = shareAppsAdapter.getItem(1).resolveActivityInfo(getPackageManager(), 0);
            ComponentName name=new ComponentName(ai.applicationInfo.packageName, ai.name);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.setComponent(name);
            startActivity(intent);
        }
    });

    thirdAppIcon.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Same steps for the third entry and the third slot.
            ActivityInfo ai = shareAppsAdapter.getItem(2).resolveActivityInfo(getPackageManager(), 0);
            ComponentName name=new ComponentName(ai.applicationInfo.packageName, ai.name);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.setComponent(name);
            startActivity(intent);
        }
    });

}

    @Override
    protected void onPause() {
        super.onPause();
        // Checked by showFlashAdDialog to keep the ad from appearing while the activity is not in
        // front, unless it is an update ad. onResume clears it.
        paused=1;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // From here on, an ad that arrives is shown again.
        paused = 0;
    }

    private class ShareAppsTask extends AsyncTask<String,Integer,String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs off the main thread and requests the share text from the "shareAppurl" endpoint
         * with the session user id and token through ApiClient.fetchAccountSummary.
         */
        protected String doInBackground(String... params) {
            String finalResult;
            ApiClient apiClient = new ApiClient(getApplicationContext());
            String subUrl = "shareAppurl";
            String Url = baseUrl+subUrl;
            finalResult = apiClient.fetchAccountSummary(Url,userId,token);
            return finalResult;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            JSONObject Jobject = null;


            try {

                // A null or empty response shows the no-data toast and leaves the shortcut slots
                // as they were inflated.
                if (result != null && !result.equals("")){

                    Jobject = new JSONObject(result);
                    // The "status" key must be present, otherwise getString throws and the catch
                    // below only prints the trace. Its value does not change what happens next.
                    Jobject.getString("status");
                    String sharetext = Jobject.getString("share_data");
                    // An empty share text builds no shortcuts.
                    if(!sharetext.equals("")){
                        shareToApps(sharetext);
                    }


                }
                else {
                    Toast.makeText(getApplicationContext(),R.string.nodatafound,Toast.LENGTH_SHORT).show();
                }

            }catch (Exception e){
                e.printStackTrace();
            }


        }
    }



    /**
     * Loads the user's referral details and fills the screen. The content stays hidden behind the
     * progress bar until the response arrives.
     */
    class ReferralDataTask extends AsyncTask<Void,Integer,String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
           progressBar.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.GONE);
        }

        protected String doInBackground(Void... params) {
            String finalResult;
            ApiClient apiClient = new ApiClient(getApplicationContext());
            String subUrl = "referAndEarn";
            String Url = baseUrl + subUrl;
           // Sends the user id, token and device id to the "referAndEarn" endpoint through
           // fetchForResolution.
           finalResult = apiClient.fetchForResolution(Url, userId, token, deviceId);
            return finalResult;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The progress bar is hidden and the content shown before parsing, so the content
            // becomes visible on every outcome, including errors.
            progressBar.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
            String tot_amt = "";
            String referralcode = "",imageUrl="";
            JSONObject Jobject = null;

            try {
                if (result != null && !result.equals("")) {
                    Jobject = new JSONObject(result);
                    String jsonStatus = Jobject.getString("status");
                    // Only "ok" or "success", in any case, counts as success. Any other status
                    // opens SocialLoginActivity, clearing the activities above it, and closes this
                    // screen.
                    if (jsonStatus.equalsIgnoreCase("ok") || jsonStatus.equalsIgnoreCase("success")) {
                        tot_amt = Jobject.getString("tot_amt");
                        imageUrl = Jobject.getString("image");

                        // Only the exact string "0" hides the earnings line, so "0.00" would still
                        // be shown. A value of "150" is displayed as the amount_earned text
                        // followed by " ₹150".
                        if(tot_amt.equals("0")){
                            earningsText.setVisibility(View.GONE);
                        }else{
                            earningsText.setVisibility(View.VISIBLE);
                            earningsText.setText(getString(R.string.amount_earned)+" \u20B9"+tot_amt);
                        }

                        // "code" is read after the earnings line is already updated, so if it is
                        // missing the earnings stay on screen while the catch below opens the
                        // alert.
                        referralcode = Jobject.getString("code");
                        referralCodeView.setText(referralcode);
                        // The banner URL is imageBaseUrl plus the returned path, resized to the
                        // full screen pixel size measured in onCreate.
                        Picasso.get().load(imageBaseUrl+imageUrl).resize(screenWidth,screenHeight).into(bannerImage);
                    }else{

                        Intent intent = new Intent(RefferEarnActivity.this,SocialLoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    // A null or empty response opens JsonResponseAlertActivity on top but keeps
                    // this screen underneath.
                    Intent i = new Intent(RefferEarnActivity.this, JsonResponseAlertActivity.class);
                    startActivity(i);
                }
            } catch (Exception e) {
                // Malformed JSON or any missing key ends up here and opens the same alert screen.
                e.printStackTrace();
                Intent i = new Intent(RefferEarnActivity.this, JsonResponseAlertActivity.class);
                startActivity(i);
            }


        }
    }

/**
 * Fetches at most one flash ad for this screen and shows it through showFlashAdDialog.
 */
private class FlashAdTask extends AsyncTask<String,Void,String> {
    /**
     * These field initialisers run when the task is constructed in onCreate, where the activity's
     * resources are available.
     */
    String adTitle = getResources().getString(R.string.static_title);
    String adMessage  =getResources().getString(R.string.static_msg);
    /**
     * Sent as the ad type with the request.
     */
    String adType = "1";

    @Override
    protected void onPreExecute() {
        super.onPreExecute();


    }

    @Override
    protected String doInBackground(String... params) {

        String finalResult;
        ApiClient apiClient = new ApiClient(getApplicationContext());
        String subUrl = "getFlashAd";
        String Url = baseUrl + subUrl;
        String fullClassName = params[0];
        // The simple class name gets the package prefix. For example, "RefferEarnActivity" becomes
        // "com.tortenia.user.RefferEarnActivity".
        String serviceClassName = "com.tortenia.user."+fullClassName;
        // logActivity sends the user id, token, ad type and qualified screen name to the
        // "getFlashAd" endpoint.
        finalResult = apiClient.logActivity(Url, userId, token,adType,serviceClassName);
        return finalResult;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        JSONObject Jobject = null;
        JSONArray jsonArray =null;
        try {
            if (result != null && !result.equals("")) {
                Jobject = new JSONObject(result);
                jsonArray = Jobject.getJSONArray("imgs");
                // Only the first element of "imgs" is used, and an empty array shows nothing.
                if(jsonArray.length() != 0){
                    JSONObject dataObject = jsonArray.getJSONObject(0);
                    String imageUrl = dataObject.getString("img");
                    // Every key read here must be present, including values that are read and then
                    // discarded, or getString throws JSONException and no dialog appears.
                    dataObject.getString("sno");
                    String imageID = dataObject.getString("id");
                    String adId = dataObject.getString("ad_id");
                    String ndeal_value = dataObject.getString("dis_val");
                    String ndeal_opr = dataObject.getString("dis_opr");
                    String ndeal_type = dataObject.getString("dis_type");
                    String type = dataObject.getString("type");
                    String deal_id = dataObject.getString("tid");
                    String dealtType = dataObject.getString("dtype");
                    String dealTitle = dataObject.getString("title");
                    String deliveryOrPick = dataObject.getString("ownerid");
                    String deal_type = dataObject.getString("deal_id");
                    String deal_ids = dataObject.getString("deal_ids");
                    String appUpdateFlag = dataObject.getString("app_updateflag");
                    String pid = dataObject.getString("pid");
                    // delay_time must parse as a long. A non-numeric value throws
                    // NumberFormatException, which the second catch logs and reports to analytics.
                    Long.parseLong(dataObject.getString("delay_time"));
                    String deal_offer_type = dataObject.getString("deal_offer_type");
                    String link = dataObject.getString("link");

                    // The top-level "count" and "show" keys must also exist for the dialog to be
                    // shown.
                    Jobject.getString("count");
                    Jobject.getString("show");
                    // Arguments are matched by position, so the value from "id" arrives as the
                    // deal_id parameter, "tid" as dealtType and "dtype" as dealtTypeMain.
                    showFlashAdDialog(R.style.DialogAnimation,imageUrl, adId,link, type, imageID,
                            dealTitle, deliveryOrPick, deal_type, pid, deal_offer_type, deal_id, ndeal_value,
                            ndeal_opr, ndeal_type, dealtType, deal_ids, appUpdateFlag);
                }

            } else {
                Toast.makeText(getApplicationContext(),R.string.nodatafound,Toast.LENGTH_SHORT).show();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            Log.e("Json Response Error", e.toString());
            // Failures other than JSON errors are also reported through AnalyticsApplication's
            // exception tracking.
            AnalyticsApplication.getInstance().trackException(e);
        }
    }
}

    /**
     * Builds the ad dialog, wires its image and close button, and shows it only under the
     * conditions checked at the end. appUpdateFlag "1" marks an ad the user cannot dismiss.
     */
    private void showFlashAdDialog(int flashAdAnimationFile, String imageUrl, final String adId,final String link,final String type, final String deal_id,final
    String dealTitle, final String deliveryOrPick, final String deal_type, final String pidAd, final String
                                           deal_offer_type, final String dealtType, final String ndeal_value,final
     String ndeal_opr, final String ndeal_type, final String dealtTypeMain, final String deal_ids, final String
                                           appUpdateFlag) {


        final Dialog dialog = new Dialog(RefferEarnActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.flash_ad_dialog);
        // The animation style is written into the window attributes before show, so it applies
        // when the dialog enters and leaves.
        dialog.getWindow().getAttributes().windowAnimations = flashAdAnimationFile;

        ImageView dialogImg = (ImageView) dialog.findViewById(R.id.view_flash_ad_img);
        ImageView closeBtn =(ImageView) dialog.findViewById(R.id.cancel_flash_ad);

        // A transparent window background leaves only the ad layout visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // The image prefix is the imagePath resource, not the imageBaseUrl used for the banner. An
        // empty image URL leaves the image view as inflated.
        if(!imageUrl.equals("")){
            Picasso.get().load(getResources().getString(R.string.imagePath)+imageUrl).into(dialogImg);
        }

        // A forced app update ad cannot be dismissed
        if(appUpdateFlag.equalsIgnoreCase("1")){
            dialog.setCancelable(false);
            closeBtn.setEnabled(false);
        }

        dialogImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                FlashAdHandler fHandler = new FlashAdHandler();
                // FlashAdHandler acts on the ad's target. The dialog is cancelled only when it
                // returns 1 and the ad is not an update ad, so an update ad stays up after a tap.
                int canClose = fHandler.handleFlashAd(RefferEarnActivity.this, adId, link,type, deal_id, dealTitle, deliveryOrPick, deal_type, pidAd, deal_offer_type, dealtType, ndeal_value, ndeal_opr, ndeal_type, dealtTypeMain, deal_ids);
                if(canClose == 1 && !appUpdateFlag.equalsIgnoreCase("1")) {
                    dialog.cancel();
                }
            }

        });


        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing also reports the ad id to the server through CloseAdTask.
                dialog.dismiss();
                new CloseAdTask().execute(adId);
            }
        });

        // Only show while the activity is in the foreground, or for an update ad
        if(!isFinishing()) {
            // paused is set in onPause and cleared in onResume. While it is set, only a
            // non-dismissable update ad is shown from here. A non-dismissable update ad is left
            // alone instead of being dismissed.
            if (paused == 0 || appUpdateFlag.equalsIgnoreCase("1")) {
                dialog.show();
            } else if (!appUpdateFlag.equalsIgnoreCase("1")) {
                dialog.dismiss();
            }
        }else if(!appUpdateFlag.equalsIgnoreCase("1")){
            dialog.dismiss();
        }

        // Set after show so the attached window stretches to full width with a height that fits
        // its content.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

    }

    /**
     * Tells the "close_FAd" endpoint that the ad was closed, sending the ad id and type "1". The
     * response is ignored.
     */
    class CloseAdTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();


        }

        protected String doInBackground(String... params) {
            String finalResult;
            ApiClient apiClient = new ApiClient(getApplicationContext());
            String subUrl = "close_FAd";
            String Url = baseUrl + subUrl;
            String adId = params[0];
            String adType = "1";
            finalResult = apiClient.fetchAd(Url, userId, token, adId, adType);
            return finalResult;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

        }
    }

    /**
     * Holds the shortcut LabeledIntents in list order. In the shown code it is read through
     * getItem by the shortcut listeners.
     */
    class ShareAppsAdapter extends ArrayAdapter<LabeledIntent> {
        private PackageManager packageManager;
        ShareAppsAdapter(PackageManager pm, LabeledIntent[] intents) {
            super(getApplicationContext(), R.layout.rating_item, intents);
            packageManager = pm;

        }

        /**
         * A row is created only when no recycled view is passed in, and then it is bound to the
         * given position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = createView(parent);
            }
            bindRow(position, convertView);
            return(convertView);
        }

        private View createView(ViewGroup parent) {
            View row = getLayoutInflater().inflate(null, parent, false);
            return(row);
        }

        private void bindRow(int position, View row) {

        }



    }

    /**
     * Runs on each tap of the share button or invite text and fetches the share text again from
     * the same "shareAppurl" endpoint as ShareAppsTask.
     */
    private class ShareLinkTask extends AsyncTask<String,Integer,String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        protected String doInBackground(String... params) {
            String finalResult;
            ApiClient apiClient = new ApiClient(getApplicationContext());
            String subUrl = "shareAppurl";
            String Url = baseUrl+subUrl;
            finalResult = apiClient.fetchAccountSummary(Url,userId,token);
            return finalResult;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            JSONObject Jobject = null;


            try {

                if (result != null && !result.equals("")){

                    Jobject = new JSONObject(result);
                    // As in ShareAppsTask, "status" must exist, otherwise the catch below swallows
                    // the failure and nothing opens.
                    Jobject.getString("status");
                    String shareLink = Jobject.getString("share_data");
                    // A non-empty text opens the system chooser titled "Share with", so the user
                    // can pick any app that accepts plain text, not only the listed shortcuts.
                    if(!shareLink.equals("")){
                        Intent i = new Intent(android.content.Intent.ACTION_SEND);
                        i.setType("text/plain");
                        i.putExtra(Intent.EXTRA_TEXT, shareLink);
                        startActivity(Intent.createChooser(i, "Share with"));
                    }

                }
                else {
                    Toast.makeText(getApplicationContext(),R.string.nodatafound,Toast.LENGTH_SHORT).show();
                }

            }catch (Exception e){
                e.printStackTrace();
            }


        }
    }

}
