/*
 * Shows a secure, full-screen pager of images for either a deal or a product. onCreate reads the
 * user from the session and the dealid, pid and position extras, then starts DealDetailsTask when
 * pid is "robin" and ProductDetailsTask otherwise. Each task fetches details in the background and
 * turns the image entries into maps whose "image" value is a base-URL resource plus the file name.
 * In onPostExecute each task hands those maps to BannerPagerAdapter and opens the pager at the
 * given position. DepthPageTransformer is installed only on the product path.
 */
package com.tortenia.user;

import api.SessionManager;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import api.ApiClient;

import app.adapters.BannerPagerAdapter;

import androidx.appcompat.app.AppCompatActivity;

import com.tortenia.user.supportedservices.AnalyticsApplication;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DisplayImagesActivity extends AppCompatActivity {

    /**
     * Scales and fades pages as they slide; position is the page's offset from centre in page
     * widths: 0 is centred, -1 one page left, 1 one page right.
     */
    public class DepthPageTransformer implements ViewPager.PageTransformer {

        private static final float MIN_SCALE = 0.85f;
        private static final float MIN_ALPHA = 0.5f;

        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 1) { // [-1,1]
                // Modify the default slide transition to shrink the page as well
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                // For a 1080x1920 page at position 0.1: scaleFactor is max(0.85, 0.9) = 0.9,
                // vertMargin 1920*0.1/2 = 96, horzMargin 1080*0.1/2 = 54, so translationX is -54 +
                // 48 = -6 and alpha is 0.5 + (0.05/0.15)*0.5 ≈ 0.67. From an offset of 0.15
                // outward the scale stays 0.85 and alpha 0.5.
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                // The sign flips with the side, so pages left and right of centre get mirror-image
                // offsets.
                if (position < 0) {
                    view.setTranslationX(horzMargin - vertMargin / 2);
                } else {
                    view.setTranslationX(-horzMargin + vertMargin / 2);
                }

                // Scale the page down (between MIN_SCALE and 1)
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

                // Fade the page relative to its size.
                view.setAlpha(MIN_ALPHA +
                        (scaleFactor - MIN_SCALE) /
                                (1 - MIN_SCALE) * (1 - MIN_ALPHA));

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }

    String serverUrl,dealId,productId,userId,authToken,position,dealImageUrl,productImageUrl;
    SessionManager session;
    /**
     * Raw list of HashMap entries holding an "image" URL, plus "imageid" for deals; each task
     * replaces it in doInBackground before handing it to BannerPagerAdapter.
     */
    ArrayList images;
    AnalyticsApplication application;


    @Override
    public void onBackPressed(){
        super.onBackPressed();
        overridePendingTransition(R.anim.anim_two, R.anim.anim_one);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_displayimages);

        application = (AnalyticsApplication) getApplication();
        application.getDefaultTracker();

        session = new SessionManager(getApplicationContext());
        HashMap<String, String> profile = session.getUserDetails();
        userId = profile.get("userid");
        authToken = profile.get("token");

        serverUrl = getResources().getString(R.string.server_url);
        dealImageUrl = getResources().getString(R.string.seed_image_base_url);
        productImageUrl = getResources().getString(R.string.reebok_images);

        // FLAG_SECURE keeps the window content out of screenshots and away from non-secure
        // displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        try {
            Intent intent = getIntent();
            dealId = intent.getStringExtra("dealid");
            productId = intent.getStringExtra("pid");
            position = intent.getStringExtra("position");
            // A null pid makes this comparison throw; the catch only logs, so no task starts and
            // the pager never gets an adapter.
            if (productId.equals("robin")) {
                new DealDetailsTask().execute(dealId);
            } else {
                new ProductDetailsTask().execute(productId, dealId);
            }
        } catch (Exception e) {
            Log.e("Issue","DisplayImagesActivity-onCreate:"+e.toString());
        }
    }

    private class DealDetailsTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Created on the background thread before the request, so onPostExecute always has a
            // list, left empty when the response is empty or cannot be parsed.
            images = new ArrayList();
            String url = serverUrl + "getdealsdetails";
            ApiClient api = new ApiClient(getApplicationContext());
            return api.fetchByIdForUser(url,params[0].toString(),userId,authToken);
        }

        @Override
        protected void onPostExecute(Object object) {
            super.onPostExecute(object);
            try {
                String imagesResult = (String) object;
                if ((imagesResult == null) || imagesResult.isEmpty()) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.null_response), Toast.LENGTH_SHORT).show();
                } else {
                    JSONObject resultObject = new JSONObject(imagesResult);
                    // Each entry contributes its id as "imageid" and seed_image_base_url plus its
                    // img name as "image"; a missing key ends the loop in the catch, keeping the
                    // entries added so far.
                    JSONArray imagesArray = resultObject.getJSONArray("imgs");
                    for (int i = 0; i < imagesArray.length(); i++) {
                        HashMap<String, Object> hashMap = new HashMap<String, Object>();
                        JSONObject jsonObject = imagesArray.getJSONObject(i);
                        hashMap.put("imageid", jsonObject.getString("id") );
                        hashMap.put("image", dealImageUrl + jsonObject.getString("img"));
                        images.add(hashMap);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                AnalyticsApplication.getInstance().trackException(e);
            }

            // Runs even after an error, so the pager always gets an adapter, possibly with no
            // pages.
            ViewPager viewPager = (ViewPager) findViewById(R.id.translatedviewpager);
            viewPager.setAdapter(new BannerPagerAdapter(DisplayImagesActivity.this, images));
            // position must be an integer string; this parse sits outside the try block, so a
            // missing or non-numeric extra throws here.
            viewPager.setCurrentItem(Integer.parseInt(position));

            viewPager.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    return;
                }
            });
        }
    }


    private class ProductDetailsTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            images = new ArrayList();
            String url = serverUrl + "getProductDetails";
            ApiClient api = new ApiClient(getApplicationContext());
            // Sends params[0] as the product id and params[1] as the deal id; unlike the deal
            // request, no auth token is passed.
            return api.fetchDealForUser(url, userId, params[0].toString(), params[1].toString());
        }

        @Override
        protected void onPostExecute(Object object) {
            super.onPostExecute(object);
            String responseString = (String) object;
            try {
                if ((responseString == null) || responseString.isEmpty()) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.null_response), Toast.LENGTH_SHORT).show();
                } else {
                    JSONObject jsonObject = new JSONObject(responseString);
                    // Each pro_imgs entry becomes a map holding only "image", built from the
                    // product image base URL resource plus its img name.
                    JSONArray jsonArray = jsonObject.getJSONArray("pro_imgs");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject resultObject = jsonArray.getJSONObject(i);
                        String imageString = resultObject.getString("img");
                        HashMap<String, Object> hashMap = new HashMap<String, Object>();
                        hashMap.put("image", productImageUrl+imageString);
                        images.add(hashMap);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                AnalyticsApplication.getInstance().trackException(e);
            }

            ViewPager viewPager = (ViewPager) findViewById(R.id.translatedviewpager);
            viewPager.setAdapter(new BannerPagerAdapter(DisplayImagesActivity.this, images));
            viewPager.setCurrentItem(Integer.parseInt(position));
            // Passing true asks ViewPager to draw pages from last to first while the transformer
            // scales and fades them.
            viewPager.setPageTransformer(true, new DepthPageTransformer());
        }
    }
}
