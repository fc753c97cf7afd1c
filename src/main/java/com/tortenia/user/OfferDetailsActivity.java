/*
 * Shows the details of one promotional offer, chosen by the "pid" intent extra, plus an optional
 * flash ad dialog. onCreate builds a custom action-bar title and reads the session user id, token
 * and device id. It then starts two background tasks: OfferFetchTask fills the offer views from
 * the returned JSON, and FlashAdFetchTask passes the first ad entry it gets through showFlashAd
 * into showFlashAdDialog. The dialog's close button reports the close through CloseFlashAdTask.
 * The paused flag, set in onPause and onResume, decides whether an arriving ad is shown, and
 * onDestroy dismisses a dialog still held in flashAdDialog.
 */
package com.tortenia.user;

import androidx.core.view.MenuItemCompat;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import fonts.FontApplier;

import androidx.appcompat.app.ActionBar;

import androidx.appcompat.app.AppCompatActivity;

import com.tortenia.user.supportedservices.AnalyticsApplication;
import com.squareup.picasso.Picasso;

import api.ApiClient;
import api.DeviceUtils;
import api.SessionManager;

import app.bookings.FlashAdHandler;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The background tasks read apiBaseUrl, userId, token, pid and deviceId from their worker threads,
 * so onCreate must assign these before it starts the tasks.
 */
public class OfferDetailsActivity extends AppCompatActivity
{
    /**
     * Endpoint names are appended to this base, for example apiBaseUrl + "get_promo_ofr".
     */
    String apiBaseUrl;
    String token;
    String userId;
    /**
     * Comes from the "pid" intent extra and is sent with the offer request; it is null when the
     * extra is absent.
     */
    String pid;
    /**
     * Set first from the "title" intent extra and overwritten by a successful offer response; the
     * toolbar shows whichever value is current when showOffer ends.
     */
    String title;
    String deviceId;
    String imageBaseUrl;
    String description;
    String terms;
    String image;
    String endDate;
    String discountType;
    /**
     * The value "1" replaces the end date with the valid-until-cancellation text.
     */
    String offerDuration;
    /**
     * Starts at 0, is set to 1 in onPause and back to 0 in onResume; a flash ad that arrives while
     * it is 1 is not shown, unless it is a forced update.
     */
    int paused = 0;
    TextView endDateView,descriptionView,termsView,discountView,titleView,toolbarTitleView;
    ImageView offerImage;
    ProgressBar progressBar;
    SessionManager session;
    Typeface typeface;
    AnalyticsApplication analyticsApp;
    /**
     * Holds the most recently built ad dialog so onDestroy can dismiss it; each showFlashAdDialog
     * call replaces it.
     */
    Dialog flashAdDialog;

    /**
     * Forwards to the instance method; loadFlashAd calls it with R.style.DialogAnimation as
     * mNoArmsID.
     */
    static void showFlashAd(OfferDetailsActivity aty, int mNoArmsID, String mImgPath, String mAdId, String mLink,
                            String ad_type,String ad_id,String ad_title,String ad_owner_id,String deal_id,String ad_pid,
                            String deal_offer_type,String tid,String dis_val,String dis_opr,String dis_type,String dtype,
                            String deal_ids,String app_updateflag)
    {
        aty.showFlashAdDialog(mNoArmsID, mImgPath, mAdId, mLink,ad_type,ad_id,ad_title,ad_owner_id,deal_id,ad_pid,deal_offer_type,
                tid,dis_val,dis_opr,dis_type,dtype,deal_ids,app_updateflag);
    }

    /**
     * Builds the ad dialog, loads its image, wires the image click to FlashAdHandler and the close
     * button to a close report, then shows the dialog only when the activity state allows it.
     */
    private void showFlashAdDialog(final int mNoArmsID, String mImgPath,
                                   final String mAdId, final String mLink, final String ad_type, final String ad_id,
                                   final String ad_title, final String ad_owner_id,final String deal_id,
                                   final String ad_pid,final String deal_offer_type,final String tid,
                                   final String dis_val,final String dis_opr,final String dis_type,final String dtype,
                                   final String deal_ids,final String app_updateflag)
    {


        final Dialog dialog=new Dialog(this);
        flashAdDialog = dialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.activity_flash_ad_dialog);
        // mNoArmsID is used as the window animation style resource for the dialog.
        dialog.getWindow().getAttributes().windowAnimations = mNoArmsID;
        final ImageView mflashAdImage=dialog.findViewById(R.id.flash_banner_img);
        final ImageView mCloseAdBtn=dialog.findViewById(R.id.flash_ad_close);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // An empty path skips the load and leaves the banner empty; otherwise the URL is the
        // R.string.image_url resource followed by the path.
        if (!mImgPath.equals(""))
            Picasso.get().load(getResources().getString(R.string.image_url)+mImgPath).into(mflashAdImage);

        // A forced update ("1", any case) cannot be cancelled by back or an outside touch, and the
        // close button is disabled, so the image click is the only active control.
        if (app_updateflag.equalsIgnoreCase("1"))
        {
            dialog.setCancelable(false);
            mCloseAdBtn.setEnabled(false);
        }

        View.OnClickListener listener=new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                FlashAdHandler fad = new FlashAdHandler();
                int status = fad.handleFlashAd(OfferDetailsActivity.this, mAdId, mLink,
                        ad_type,ad_id,ad_title,ad_owner_id,deal_id,ad_pid,deal_offer_type,
                        tid,dis_val,dis_opr,dis_type,dtype,deal_ids);

                // Only status 1 from handleFlashAd closes the dialog, and not for a forced update;
                // any other status leaves it open.
                if (status == 1)
                {
                    if (!app_updateflag.equalsIgnoreCase("1"))
                        dialog.cancel();

                }
            }
        };

        mflashAdImage.setOnClickListener(listener);
        mCloseAdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close report uses mAdId, which loadFlashAd takes from the entry's "ad_id"
                // key, not its "id" key.
                dialog.dismiss();

                CloseFlashAdTask sendAdClickTask = new CloseFlashAdTask();
                sendAdClickTask.execute(mAdId);
            }
        });

        // A dialog is shown only on a live activity that is unpaused, or paused with a forced
        // update ad. Showing a dialog on a finishing activity fails because its window is already
        // going away. Dismissing a dialog that was never shown does nothing.
        if (!isFinishing())
        {
            if (paused == 0 || app_updateflag.equalsIgnoreCase("1"))
            {
                dialog.show();
            }
            else
            {
                if (!app_updateflag.equalsIgnoreCase("1"))
                    dialog.dismiss();

            }
        }

        else
        {
            if (!app_updateflag.equalsIgnoreCase("1"))
                dialog.dismiss();
        }

        // Runs whether or not the dialog was shown, making the window full width with a height
        // that wraps its content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the same slide animation as the up button and the status menu item.
        overridePendingTransition(R.anim.right_in,R.anim.left_out);
    }

    /**
     * Loads the details of a promotional offer.
     */
    class OfferFetchTask extends AsyncTask<Void, Void, String>
    {

        @Override
        protected String doInBackground(Void... params)
        {
            String endPoint=apiBaseUrl+"get_promo_ofr";
            ApiClient client=new ApiClient(getApplicationContext());
            // The response string, or whatever fetchOffer returns, is handed to onPostExecute on
            // the main thread.
            return client.fetchOffer(endPoint,userId,token,pid,deviceId);

        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Stays visible until showOffer hides it, whatever the outcome.
            progressBar.setVisibility(View.VISIBLE);

        }

        @Override
        protected void onPostExecute(String offer)
        {
            showOffer(offer);
        }

        /**
         * Shows the details of the promotional offer.
         * @param offer The JSON value returned by the AsyncTask
         */
        protected void showOffer(String offer)
        {
            // Calls AsyncTask's default onPostExecute, which does nothing.
            super.onPostExecute(offer);
            progressBar.setVisibility(View.GONE);

            try
            {
                // A null or empty response opens JsonResponseAlertActivity and leaves the views at
                // their layout defaults; the toolbar still gets the intent title below.
                if (offer==null||offer.isEmpty())
                {
                    Intent intent = new Intent(OfferDetailsActivity.this, JsonResponseAlertActivity.class);
                    startActivity(intent);
                } else {
                    JSONObject jObject = new JSONObject(offer);
                    String status = jObject.getString("status");
                    // Any status other than "success" leaves the views unchanged and shows no
                    // message.
                    if (status.equals("success"))
                    {
                        // Each getString throws JSONException when its key is missing, jumping to
                        // the catch. Fields read earlier keep their new values, but no view is
                        // updated. For example, a missing "title" leaves endDate, description,
                        // terms and discountType assigned and the toolbar showing the intent
                        // title.
                        JSONObject objData = jObject.getJSONObject("data");
                        endDate = objData.getString("endDate");
                        description = objData.getString("description");
                        terms = objData.getString("terms");
                        discountType = objData.getString("discount_type");
                        title = objData.getString("title");
                        image = objData.getString("image");
                        offerDuration = objData.getString("offer_duration");

                        if (offerDuration.equals("1"))
                        {
                            endDateView.setText(R.string.valid_until_cancelation);
                        } else {
                            endDateView.setText(endDate);
                        }

                        discountView.setText(discountType);
                        descriptionView.setText(description);
                        // fromHtml parses the markup and toString drops its styling, so "<b>No
                        // refunds</b>" appears as plain "No refunds".
                        Spanned tncContent = Html.fromHtml(terms);
                        termsView.setText(tncContent.toString());
                        titleView.setText(title);

                        if (offerDuration.equals("1"))
                        {
                            endDateView.setText(R.string.valid_until_cancelation);
                        } else {
                            endDateView.setText(endDate);
                        }

                        descriptionView.setText(description);
                        Spanned tncContent1 = Html.fromHtml(terms);
                        termsView.setText(tncContent1.toString());
                        titleView.setText(title);

                        // Picasso loads the image asynchronously from R.string.img_base_url plus
                        // the image path, which is a different resource from the one the flash ad
                        // uses.
                        Picasso.get().load(imageBaseUrl + image).into(offerImage);

                    }

                }

            }
            catch (Exception ex)
            {
                // The error is only printed. The progress bar is already hidden and the toolbar
                // update below still runs.
                ex.printStackTrace();
            }

            // Runs after every branch, including failed parsing, so the toolbar always shows the
            // current title, which may be null.
            toolbarTitleView.setText(title);
        }
    }

    /**
     * Loads the flash ad shown on this screen.
     */
    private class FlashAdFetchTask extends AsyncTask<String, Void, String>
    {
        /**
         * Resolved through the activity's resources when the task object is constructed on the
         * main thread.
         */
        String ad_title = getResources().getString(R.string.offer);
        String adsNotAvailable = getResources().getString(R.string.ads_not_available);
        /**
         * Sent as the ad type argument of the getFlashAd request.
         */
        String adType = "1";

        @Override
        protected String doInBackground(String... clsts)
        {
            String endPoint=apiBaseUrl+"getFlashAd";
            ApiClient client=new ApiClient(getApplicationContext());
            // The screen is sent as the package plus the simple class name, e.g.
            // "com.tortenia.user.OfferDetailsActivity". clsts[0] is required.
            return client.logActivity(endPoint,userId,token,adType,"com.tortenia.user."+clsts[0]);

        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();


        }

        @Override
        protected void onPostExecute(String offer)
        {
            loadFlashAd(offer);
        }


        private void loadFlashAd(String json)
        {
            // Calls AsyncTask's default onPostExecute, which does nothing.
            super.onPostExecute(json);

            try
            {
                // A null or empty response only shows a short toast.
                if ((json == null) || json.isEmpty()) {
                    Toast.makeText(getApplicationContext(), R.string.ad_y_not_available, Toast.LENGTH_SHORT).show();

                }
                else {
                    JSONObject jsonObject = new JSONObject(json);
                    // A missing "imgs" key throws JSONException, handled below. An empty array
                    // means no ad and shows no message.
                    JSONArray jsonArray = jsonObject.getJSONArray("imgs");
                    if (jsonArray.length() != 0)
                    {
                        // Only the first entry is used; any further entries are ignored.
                        JSONObject jObjects=jsonArray.getJSONObject(0);
                        String imgPath=jObjects.getString("img");
                        String sno=jObjects.getString("sno");
                        // The "id" value goes to FlashAdHandler as ad_id, while "ad_id" (add_id)
                        // becomes mAdId for both the handler and the close report.
                        String ad_id=jObjects.getString("id");
                        String add_id=jObjects.getString("ad_id");

                        String dis_val=jObjects.getString("dis_val");//discount value
                        String dis_opr=jObjects.getString("dis_opr");//discount operator
                        String dis_type=jObjects.getString("dis_type");//discount type
                        String ad_type=jObjects.getString("type");
                        String tid=jObjects.getString("tid");//template_id
                        String dtype=jObjects.getString("dtype");//Deal type
                        String ad_title=jObjects.getString("title");
                        String ad_owner_id=jObjects.getString("ownerid");
                        String deal_id=jObjects.getString("deal_id");
                        String deal_ids=jObjects.getString("deal_ids");
                        String app_updateflag=jObjects.getString("app_updateflag");
                        String ad_pid=jObjects.getString("pid");
                        // A non-numeric delay_time throws NumberFormatException. The generic catch
                        // logs it, and no ad is shown.
                        long delay_time = Long.parseLong(jObjects.getString("delay_time"));
                        String deal_offer_type=jObjects.getString("deal_offer_type");
                        String link = jObjects.getString("link");
                        String count=jsonObject.getString("count");
                        String show=jsonObject.getString("show");
                        // R.style.DialogAnimation becomes the dialog's window animation.
                        OfferDetailsActivity.showFlashAd(OfferDetailsActivity.this, R.style.DialogAnimation,imgPath,add_id,
                                link,ad_type,ad_id,ad_title,ad_owner_id,deal_id,ad_pid,deal_offer_type,tid,
                                dis_val,dis_opr,dis_type,dtype,deal_ids,app_updateflag);

                    }
                }

            }

            catch (JSONException jex)
            {
                jex.printStackTrace();
            }

            catch (Exception th)
            {
                // Errors other than JSON errors are logged and reported to the analytics tracker.
                Log.e("Json Response Error", th.toString());
                AnalyticsApplication.getInstance().trackException(th);

            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offer_details);

        // Loaded from assets and used for the custom toolbar title.
        typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Regular.ttf");//load default font type

        apiBaseUrl=getResources().getString(R.string.api_base_url);//Load api base url

        ActionBar abar=this.getSupportActionBar();

        // A plain TextView serves as the action-bar title. Its text is set only when showOffer
        // finishes.
        toolbarTitleView = new TextView(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        toolbarTitleView.setLayoutParams(params);
        toolbarTitleView.setTextColor(getResources().getColor(R.color.colorBlack));
        // The size comes from the R.string.small resource parsed as an integer. A non-numeric
        // value throws NumberFormatException and stops onCreate.
        toolbarTitleView.setTextSize(Integer.parseInt(getResources().getString(R.string.small)));
        toolbarTitleView.setMaxLines(1);
        toolbarTitleView.setTypeface(typeface);
        toolbarTitleView.setAllCaps(true);

        // setDisplayOptions replaces every display flag with DISPLAY_SHOW_CUSTOM, so the calls
        // that follow turn home-as-up and the title back on one by one.
        abar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        abar.setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowTitleEnabled(true);
        abar.setCustomView(toolbarTitleView);
        abar.setElevation(getResources().getDimension(R.dimen.toolbar_elevation));
        abar.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_back_icon));

        ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content);
        // Applies the regular font across the view tree under the content root.
        new FontApplier(getAssets(), "fonts/Roboto_Regular.ttf").applyFont(rootView);


        DeviceUtils utils=new DeviceUtils();
        // Sent with the offer request in OfferFetchTask.
        deviceId=utils.getDeviceId(this);

        imageBaseUrl=getResources().getString(R.string.img_base_url);
        offerImage=(ImageView)findViewById(R.id.offer_image);

        endDateView=(TextView)findViewById(R.id.end_date);
        descriptionView=(TextView)findViewById(R.id.offer_desc);
        termsView=(TextView)findViewById(R.id.offer_terms);
        titleView=(TextView)findViewById(R.id.offer_title);
        discountView=(TextView)findViewById(R.id.discount);
        analyticsApp=(AnalyticsApplication)getApplication();
        analyticsApp.initTracker();

        session=new SessionManager(getApplicationContext());//initialize session object

        //Obtain session details
        HashMap<String,String>loginDetails=session.getUserDetails();
        // HashMap.get returns null for a key the session does not hold, and that null is then sent
        // with the requests.
        userId=loginDetails.get("userid");
        token=loginDetails.get("token");
        progressBar=(ProgressBar)findViewById(R.id.progressbar);
        // FIT_XY stretches the offer image to the view bounds and ignores its aspect ratio.
        offerImage.setScaleType(ImageView.ScaleType.FIT_XY);

        Intent intent = getIntent();
        pid = intent.getStringExtra("pid");
        title= intent.getStringExtra("title");

        // Both tasks start after every field they read has been set. Their results are handled
        // independently, so the ad dialog may appear before or after the offer is filled in.
        OfferFetchTask fetchoffer = new OfferFetchTask();
        fetchoffer.execute();

        FlashAdFetchTask fetchFlashAd = new FlashAdFetchTask();
        // Passes the simple name "OfferDetailsActivity", which FlashAdFetchTask turns into the
        // full screen name.
        fetchFlashAd.execute(this.getClass().getSimpleName());

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // inflate menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_main, menu);

        // set action layout
        MenuItem menuItem = menu.findItem(R.id.menu_status);
        // Replaces the status item with a custom layout, so clicks reach the layout's listener
        // rather than onOptionsItemSelected.
        MenuItemCompat.setActionView(menuItem, R.layout.menu_status_layout);
        LinearLayout statusLayout = (LinearLayout) MenuItemCompat.getActionView(menuItem);

        // handle click event
        statusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Intent homeIntent=new Intent(getApplicationContext(),HomePageAfterLogin.class);
                // CLEAR_TOP removes activities above an existing home page instance, and this
                // screen is finished explicitly as well.
                homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(homeIntent);
                OfferDetailsActivity.this.finish();
                overridePendingTransition(R.anim.right_in,R.anim.left_out);
            }
        });

        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        // The up arrow finishes this screen with the same slide animation as back, instead of
        // going to a parent activity.
        if (itemId == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.right_in,R.anim.left_out);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = 1;
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = 0;
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before super.onDestroy because a dialog still showing when its
        // activity is destroyed leaks its window.
        if (flashAdDialog != null && flashAdDialog.isShowing())
            flashAdDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Reports that the user closed an ad, using the ad id passed as the first argument. The
     * response is not used.
     */
    class CloseFlashAdTask extends AsyncTask<String, Void, String>
    {

        @Override
        protected String doInBackground(String... ad_ides)
        {
            String ad_idw= ad_ides[0];
            String end_pointw = apiBaseUrl + "close_FAd";
            ApiClient client = new ApiClient(getApplicationContext());

            // ad_ides[0] is required. The request carries the session user id and token along with
            // the ad id.
            return client.fetchAd(end_pointw, userId, token, ad_idw, "1");

        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String json)
        {
            loadCloseResonse(json);
        }

        /**
         * Handles the response of the close request.
         *
         * @param json JSON value returned by the AsyncTask
         */
        private void loadCloseResonse(String json)
        {
            // Calls AsyncTask's default onPostExecute, which does nothing, so the close response
            // is discarded.
            super.onPostExecute(json);

        }

    }

}
