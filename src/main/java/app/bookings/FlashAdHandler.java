/*
 * Turns a tapped flash ad into navigation: handleFlashAd reads the signed-in user from the
 * session, picks one branch from the external link or the promo type, and opens a browser or an
 * app screen with that branch's extras and the flash-ad transition. Most branches also send an
 * analytics event and start FlashAdLoadTask, which reports the ad id to the server on a worker
 * thread. The task reads the activity, base URL, user id and token that handleFlashAd stores in
 * fields just before starting it. The int result tells the caller whether any branch handled the
 * ad.
 */
package app.bookings;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import api.ApiClient;
import api.SessionManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import com.tortenia.user.BrandCategoryActivity;
import com.tortenia.user.BrandDetailsActivity;
import com.tortenia.user.OfferDetailsActivity;
import com.tortenia.user.OffersTabActivity;
import com.tortenia.user.ProductBrandListActivity;
import com.tortenia.user.ProductDealListActivity;
import com.tortenia.user.ProductDetailsActivity;
import com.tortenia.user.ProductListActivity;
import com.tortenia.user.QuickBuyCartActivity;
import com.tortenia.user.R;
import com.tortenia.user.SeedDealListActivity;
import com.tortenia.user.SeedDetailsActivity;
import com.tortenia.user.SmartCartActivity;
import com.tortenia.user.WishListActivity;
import com.tortenia.user.supportedservices.AnalyticsApplication;

import java.util.HashMap;

/**
 * A handler instance keeps the activity and credentials of its latest handleFlashAd call in
 * fields, because the background task runs after that call has returned and has no other way to
 * reach them.
 */
public class FlashAdHandler {
  Activity activity;
  AnalyticsApplication application;

  SessionManager session;
  /**
   * Refreshed from the session on every handleFlashAd call; baseUrl, userId and authToken are read
   * later by FlashAdLoadTask on its worker thread.
   */
  String baseUrl,userId,authToken,mobile;
  private Tracker tracker;


  /**
   * Returns 1 when a branch started a browser or screen and 0 when nothing matched. Branches are
   * tested top to bottom and the first match wins; promo types compare case-insensitively.
   * externalLink, promoType and every argument tested with equals in a branch reached before a
   * match must be non-null, because methods are called on them directly.
   */
  public int handleFlashAd(Activity mActivity, String id, String externalLink, String promoType, String productId, String
      name, String ownerId, String dealId, String typeId, String dealOfferType,String t_id,String disVal,String disOpr,String disType,String type,String dealIds) {


    activity = mActivity;
    // A failed cast or lookup is only logged so navigation still proceeds; in that case the
    // tracker field keeps whatever value it already held.
    try {
      application = (AnalyticsApplication) activity.getApplication();
      tracker = application.getDefaultTracker();
    }catch (ClassCastException cce){
      // Logs the line number from the top frame of the exception's stack trace.
      Log.e("Issue", "onCreate tracker code:  Line no: "+cce.getStackTrace()[0].getLineNumber()+" ---->" + cce.toString());
    } catch (Exception e ){
      Log.e("Issue", "onCreate tracker code: " + e.toString());
    }

    baseUrl = activity.getString(R.string.api_url_main);

    // Get user details from the session
    session = new SessionManager(activity);
    HashMap<String, String> user = session.getUserDetails();
    userId = user.get("userid");
    authToken = user.get("token");
    mobile = user.get("mobile");

    // Any non-empty link wins over every promo type: with externalLink set and promoType
    // "wishlist", the browser opens and the wishlist branch is never reached.
    if(!externalLink.equalsIgnoreCase("")){
      tracker.send(new HitBuilders.EventBuilder().setCategory("Flash Ads").setAction("Flash Ads---> External link--> "+externalLink).build());
      // The ad load is reported before leaving the app, so the report does not depend on returning
      // from the browser.
      new FlashAdHandler.FlashAdLoadTask().execute(id);
      Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(externalLink));
      activity.startActivity(browse);
      return 1;
    }
    // An empty productId makes this test fail; no later branch matches "SeedDeals", so such an ad
    // ends with a result of 0.
    if (promoType.equalsIgnoreCase("SeedDeals") && !productId.equals("")) {

      tracker.send(new HitBuilders.EventBuilder().setCategory("Flash Ads").setAction("Flash Ads -> "+ name+",  Ad Id "+id).build());

      new FlashAdHandler.FlashAdLoadTask().execute(id);

      Intent intent = new Intent(activity, SeedDetailsActivity.class);
      intent.putExtra("pid", productId);

      intent.putExtra("ownerid", ownerId);

      activity.startActivity(intent);
      activity.overridePendingTransition(R.anim.flash_ad_enter, R.anim.flash_ad_exit);
      return 1;
    } else if (promoType.equalsIgnoreCase("FeedDeals") && !dealId.equals("") && !typeId.equals("")) {
      tracker.send(new HitBuilders.EventBuilder().setCategory("Flash Ads").setAction("Flash Ads -> " + name + ",  Ad Id " + id).build());
      new FlashAdHandler.FlashAdLoadTask().execute(id);
      Intent intent = new Intent(activity, ProductDetailsActivity.class);
      intent.putExtra("deal_id", dealId);
      intent.putExtra("pid",typeId );
      activity.startActivity(intent);
      activity.overridePendingTransition(R.anim.flash_ad_enter, R.anim.flash_ad_exit);
      return 1;
    }  else if(promoType.equalsIgnoreCase("All Product Deals")){
      tracker.send(new HitBuilders.EventBuilder().setCategory("Flash Ads").setAction("" + name + ", Ad id " + id).build());

      new FlashAdHandler.FlashAdLoadTask().execute(id);

      Intent intent = new Intent(activity, ProductDealListActivity.class);
      intent.putExtra("dis_val", disVal);
        intent.putExtra("dis_opr", disOpr);
        intent.putExtra("dis_type", disType);
        intent.putExtra("title", name);
        intent.putExtra("ad_id", id);
        intent.putExtra("deal_offer_type",dealOfferType);
        intent.putExtra("from", "1");
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.flash_ad_enter, R.anim.flash_ad_exit);
        return 1;
    }  else if (promoType.equalsIgnoreCase("brand") || promoType.equalsIgnoreCase("partner")) {

      tracker.send(new HitBuilders.EventBuilder().setCategory("Flash Ads").setAction("Flash Ads" + name + " Ad Id " + id).build());

      new FlashAdHandler.FlashAdLoadTask().execute(id);

      Intent intent = new Intent(activity, ProductBrandListActivity.class);
      intent.putExtra("tid", t_id);
      intent.putExtra("type", promoType);
      intent.putExtra("dtype",type);
      intent.putExtra("title", name);
      intent.putExtra("ad_id", id);
      intent.putExtra("from", "1");
      activity.startActivity(intent);
      activity.overridePendingTransition(R.anim.flash_ad_enter, R.anim.flash_ad_exit);
      return 1;

    } else if (promoType.equalsIgnoreCase("brand_details")) {

      tracker.send(new HitBuilders.EventBuilder().setCategory("Flash Ads").setAction("Flash Ads" + name + " Ad Id " + id).build());

      new FlashAdHandler.FlashAdLoadTask().execute(id);

      Intent intent = new Intent(activity, BrandDetailsActivity.class);
      intent.putExtra("pid", productId);
      activity.startActivity(intent);
      activity.overridePendingTransition(R.anim.flash_ad_enter, R.anim.flash_ad_exit);
      return 1;
    } else if (promoType.equalsIgnoreCase("ad_guarantee")|| promoType.equalsIgnoreCase("caa_approved")
            || promoType.equalsIgnoreCase("ad_assist")) {

      tracker.send(new HitBuilders.EventBuilder().setCategory("Flash Ads").setAction("Flash Ads" + name + " Ad Id " + id).build());

      new FlashAdHandler.FlashAdLoadTask().execute(id);

      Intent intent = new Intent(activity, ProductBrandListActivity.class);
      intent.putExtra("tid", "");
      intent.putExtra("type", promoType);
      intent.putExtra("title", name);
      intent.putExtra("deal_offer_type","");
      intent.putExtra("ad_id", id);
      intent.putExtra("from", "1");
      activity.startActivity(intent);
      activity.overridePendingTransition(R.anim.flash_ad_enter, R.anim.flash_ad_exit);
      return 1;
    }else if(promoType.equalsIgnoreCase("quick_buy")) {

      tracker.send(new HitBuilders.EventBuilder().setCategory("Flash Ads").setAction("Flash Ads" + name + " Ad Id " + id).build());

      new FlashAdHandler.FlashAdLoadTask().execute(id);

      Intent intent = new Intent(activity, QuickBuyCartActivity.class);
      activity.startActivity(intent);
      activity.overridePendingTransition(R.anim.flash_ad_enter, R.anim.flash_ad_exit);
      return 1;
    }else if(promoType.equalsIgnoreCase("smart_cart")) {

      tracker.send(new HitBuilders.EventBuilder().setCategory("Flash Ads").setAction("Flash Ads" + name + " Ad Id " + id).build());

      new FlashAdHandler.FlashAdLoadTask().execute(id);

      Intent intent = new Intent(activity, SmartCartActivity.class);
      activity.startActivity(intent);
      activity.overridePendingTransition(R.anim.flash_ad_enter, R.anim.flash_ad_exit);
      return 1;
    }else if(promoType.equalsIgnoreCase("wishlist")) {

      tracker.send(new HitBuilders.EventBuilder().setCategory("Flash Ads").setAction("Flash Ads" + name + " Ad Id " + id).build());

      new FlashAdHandler.FlashAdLoadTask().execute(id);

      Intent intent = new Intent(activity, WishListActivity.class);
      activity.startActivity(intent);
      activity.overridePendingTransition(R.anim.flash_ad_enter, R.anim.flash_ad_exit);
      return 1;
    }else if (promoType.equalsIgnoreCase("Product") && !typeId.equals("")) {
      tracker.send(new HitBuilders.EventBuilder().setCategory("Flash Ads").setAction("Flash Ads -> "+ name+",  Ad Id "+id).build());

      new FlashAdHandler.FlashAdLoadTask().execute(id);

      Intent intent = new Intent(activity, ProductListActivity.class);
      intent.putExtra("pid", typeId);
      intent.putExtra("title",name);
      intent.putExtra("ad_id", id);
      activity.startActivity(intent);
      activity.overridePendingTransition(R.anim.flash_ad_enter, R.anim.flash_ad_exit);
      return 1;
    }else if (promoType.equalsIgnoreCase("multy_feed_deals") && !dealIds.equals("")) {

      // The ad load is not reported for multiple deals
      tracker.send(new HitBuilders.EventBuilder().setCategory("Flash Ads").setAction("Flash Ads -> "+ name+",  Ad Id "+id).build());

      Intent intent = new Intent(activity, ProductListActivity.class);
      intent.putExtra("pid", typeId);
      intent.putExtra("title",name);
      intent.putExtra("deal_ids", dealIds);
      intent.putExtra("ad_id", id);
      intent.putExtra("flash_ad_flag", "1");
      activity.startActivity(intent);
      activity.overridePendingTransition(R.anim.flash_ad_enter, R.anim.flash_ad_exit);
      return 1;
    }else if (promoType.equalsIgnoreCase("multy_seed_deals") && !dealIds.equals("")) {

      tracker.send(new HitBuilders.EventBuilder().setCategory("Flash Ads").setAction("Flash Ads -> "+ name+",  Ad Id "+id).build());

      Intent intent = new Intent(activity, SeedDealListActivity.class);
      intent.putExtra("pid", productId);
      intent.putExtra("title",name);
      intent.putExtra("deal_ids", dealIds);
      intent.putExtra("ad_id", id);
      activity.startActivity(intent);
      activity.overridePendingTransition(R.anim.flash_ad_enter, R.anim.flash_ad_exit);
      return 1;
    } else if (promoType.equalsIgnoreCase("PromoOffer") && !productId.equals("")) {

      tracker.send(new HitBuilders.EventBuilder().setCategory("Flash Ads").setAction("Flash Ads -> "+ name+",  Ad Id "+id).build());

      // A productId of "0" opens the offers tab with no extras; any other value opens that offer's
      // details. The load report is started before the screen in the first case and after it in
      // the second.
      if(productId.equals("0")){
        new FlashAdHandler.FlashAdLoadTask().execute(id);

        Intent tabIntent = new Intent(activity, OffersTabActivity.class);
        activity.startActivity(tabIntent);
        activity.overridePendingTransition(R.anim.flash_ad_enter, R.anim.flash_ad_exit);
      }else{
        Intent intent = new Intent(activity, OfferDetailsActivity.class);
      intent.putExtra("pid", productId);
      intent.putExtra("title",name);
      activity.startActivity(intent);
      activity.overridePendingTransition(R.anim.flash_ad_enter, R.anim.flash_ad_exit);
      new FlashAdHandler.FlashAdLoadTask().execute(id);}
      return 1;
    }else if(promoType.equalsIgnoreCase("All Seed Deals")){

      tracker.send(new HitBuilders.EventBuilder().setCategory("Flash Ads").setAction("Flash Ads -> "+ name+",  Ad Id "+id).build());

      new FlashAdHandler.FlashAdLoadTask().execute(id);

      Intent intent = new Intent(activity, SeedDealListActivity.class);
      intent.putExtra("pid", productId);
      intent.putExtra("title",name);
      activity.startActivity(intent);
      activity.overridePendingTransition(R.anim.flash_ad_enter, R.anim.flash_ad_exit);
      return 1;
    } else if (promoType.equalsIgnoreCase("Pcategory") && !productId.equals("")) {
      tracker.send(new HitBuilders.EventBuilder().setCategory("Flash Ads").setAction("Flash Ads -> "+ name+",  Ad Id "+id).build());

      new FlashAdHandler.FlashAdLoadTask().execute(id);

      Intent intent = new Intent(activity,BrandCategoryActivity.class );
      intent.putExtra("pid", productId);
      intent.putExtra("title",name);
      activity.startActivity(intent);
      activity.overridePendingTransition(R.anim.flash_ad_enter, R.anim.flash_ad_exit);
      return 1;
    } else if (promoType.equalsIgnoreCase("p_sub_category") && !t_id.equals("")) {

      tracker.send(new HitBuilders.EventBuilder().setCategory("Flash Ads").setAction("Flash Ads" + name + " Ad Id " + id).build());

      new FlashAdHandler.FlashAdLoadTask().execute(id);

      Intent intent = new Intent(activity, ProductBrandListActivity.class);
      intent.putExtra("tid", t_id);
      intent.putExtra("type", "Pcategory");
      intent.putExtra("dtype",dealOfferType);
      intent.putExtra("title", name);
      intent.putExtra("ad_id", id);
      intent.putExtra("from", "1");
      activity.startActivity(intent);
      activity.overridePendingTransition(R.anim.flash_ad_enter, R.anim.flash_ad_exit);
      return 1;

    }else if (promoType.equalsIgnoreCase("Deal Offer Types") && !dealOfferType.equals("") ) {

      tracker.send(new HitBuilders.EventBuilder().setCategory("Flash Ads").setAction("Flash Ads" + name + " Ad Id " + id).build());

      new FlashAdHandler.FlashAdLoadTask().execute(id);

      Intent intent = new Intent(activity, ProductBrandListActivity.class);

      intent.putExtra("tid", "");
      intent.putExtra("type", "");

      intent.putExtra("title", name);
      intent.putExtra("deal_offer_type", dealOfferType);
      intent.putExtra("ad_id", id);
      intent.putExtra("from", "1");
      activity.startActivity(intent);

      activity.overridePendingTransition(R.anim.flash_ad_enter, R.anim.flash_ad_exit);
      return 1;
    } else {
      // Reached for unknown promo types and for known ones whose required field was empty; nothing
      // is sent or started.
      return 0;
    }

  }



  /**
   * Reports a viewed ad to the server; the reply is returned from doInBackground but nothing is
   * done with it afterwards.
   */
  private class FlashAdLoadTask extends AsyncTask<String, Void, String> {

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... arg0) {
      // The endpoint is the stored base URL plus a fixed path, so baseUrl must have been set by
      // handleFlashAd before execute.
      String url = baseUrl+"load_flash_ad"; ;
      String type="1";
      ApiClient apiClient = new ApiClient(activity);
      // arg0[0] is the ad id given to execute, sent together with the stored user id, token and a
      // fixed type of "1".
      return apiClient.fetchAdDetails(url, userId, authToken, arg0[0],type);
    }

    @Override
    protected void onPostExecute(String response) {
      super.onPostExecute(response);
    }

  }



}
