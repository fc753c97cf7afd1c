package com.tortenia.user;

import app.bookings.FlashAdHandler;

import androidx.core.view.MenuItemCompat;

import com.google.android.gms.analytics.Tracker;

import api.SessionManager;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import fonts.FontApplier;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import api.ApiClient;
import api.NetworkUtils;

import com.tortenia.user.supportedservices.AnalyticsApplication;
import com.like.LikeButton;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the result of a booking, either parsed from an offline response or fetched with
 * BookCartTask. It also offers rating, sharing, booking details and a flash ad.
 */
public class ConfirmationActivity extends AppCompatActivity {

	//Stub for session values
	String userId, token, username, mobile, email, cart, image;
	ProgressBar progressBar;
	String orderId, type, bookId, bookingDate, offlineResponse, successMsg, thankMsg, confirmedOrderId;
	Typeface typeface;

	String baseUrl, appTitle, commonError, extraData;
	AnalyticsApplication analyticsApp;
	TextView successMsgView,titleView,subtitleView,bookIdView,bookingDateView,headingView,disclaimerView,
			disclaimerToggle, thankMsgView;

	//Layouts
	LinearLayout headerLayout,footerLayout,bookingDetailsLayout,homeLayout,successLayout, disclaimerLayout;

	RelativeLayout rateLayout,shareLayout;

	private Tracker analyticsTracker;
    //Disclaimer
    String disclaimerFlag, disclaimerText;

    //Like button
    LikeButton likeButton;

    //Dialog closed after the app rating is submitted
    Dialog dialog;

    //Applied offer coupon codes
    String appliedCoupons;

    //Informs the server that the flash ad was closed
	class CloseAdTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Reports the close of one ad. params[0] is the ad id, and the fixed "1" is sent with it.
		 */
		@Override
		protected String doInBackground(String... params) {
			// Calling toString() on a literal yields the same text, so the path is just
			// "close_FAd".
			String serviceUrl = baseUrl + "close_FAd".toString();

            // Now, call the server with valid credentials
            ApiClient apiClient = new ApiClient(getApplicationContext());
            String result = apiClient.fetchAd(serviceUrl, userId, token, params[0], "1");
            // Now, return the result
            return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}

	//***********************************************************************OPEN FLASH AD METHOD****************************************************************************************************************************************
	  static void openAdDialog(ConfirmationActivity ex, int animationSource, final String img,
			  	   final String ad_id,final String link,final String type,final String id,final String title,final String ownerid,final String deal_id,final String pid,final String deal_offer_type,final String tid,final String dis_val,final String dis_opr,final String dis_type,final String dtype,final String deal_ids, final String app_updateflag) {

	        // Static entry point used by FlashAdTask. It forwards every argument unchanged to the
	        // instance method.
	        ex.showAdDialog(animationSource, img, ad_id,link,type,id,title,ownerid,deal_id,pid,deal_offer_type,tid,dis_val,dis_opr,dis_type,dtype,deal_ids,app_updateflag);
	       }

	//This method is used to support above static method ' openAdDialog() ' with onClick listeners included
	    int isPaused = 0;
		/**
		 * Builds the flash ad dialog, wires the image tap and the close button, then shows it only
		 * when the screen is still active.
		 */
		private void showAdDialog(int animationSource, String img, final String ad_id, final String link, final String type, final String id, final String title, final String ownerid, final String deal_id, final String uid, final String deal_offer_type, final String tid, final String dis_val, String dis_opr, String dis_type, String dtype, String deal_ids, final String app_updateflag) {
	    	// custom dialog
			 final Dialog dialog = new Dialog(this);
	    	 dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    	 dialog.setContentView(R.layout.flash_ad);
	    	 // The window animation must be set before show() to apply to the dialog's entrance.
	    	 dialog.getWindow().getAttributes().windowAnimations = animationSource;
	 	    
	    	 final ImageView ad_image =(ImageView)dialog.findViewById(R.id.flash_img);
	    	 ImageView close = (ImageView) dialog.findViewById(R.id.dialog_close);

             //Transparent background for flash ad
             dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

	    	 
	    	 //Image URL
	    	 if(!img.equals("")){
	    	    String Url=getResources().getString(R.string.img_url)+img;
	           //Load image from URL via Picasso
	           com.squareup.picasso.Picasso.get().load(Url).into(ad_image);
	    	   }

             /*
             If close ad value is 1 then disable dialog close button
              */
             if(app_updateflag.equalsIgnoreCase("1")){
                 // For a forced ad ("1"), back press, outside touch and the close button cannot
                 // close the dialog. The image tap below also skips cancel, so nothing in this
                 // class dismisses it.
                 dialog.setCancelable(false);
                 close.setEnabled(false);
             }

	    	 //Calling on click method of this ad Image via flash ad handler
	    	 ad_image.setOnClickListener(new View.OnClickListener() {			 
			@Override
			public void onClick(View v) {
                // A result of 1 cancels the dialog, except for a forced ad, which stays open.
                int deal=new FlashAdHandler().handleFlashAd(ConfirmationActivity.this,ad_id,link,type,id,title,ownerid,deal_id,uid,deal_offer_type,tid,dis_val,dis_opr,dis_type,dtype,deal_ids);
				if(1==deal){
                    if(!app_updateflag.equalsIgnoreCase("1")) {
                        dialog.cancel();
                    }
                }

			  }
			});

	    	 
	    	 //Close the flash Ad dialog through close button
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					//Tell the server the flash ad was closed
					new CloseAdTask().execute(ad_id);
				  }
			});

            // The dialog is shown only while the activity is not finishing and is not paused,
            // except a forced ad, which is shown even while paused. onResume sets isPaused back
            // to 0.
            if(!this.isFinishing()) {
                if(isPaused==0 || app_updateflag.equalsIgnoreCase("1")){
				    dialog.show();
				}else{
                    //If close ad dialog is force update then dialog should be visible
                    if(!app_updateflag.equalsIgnoreCase("1")) {
                        dialog.dismiss();
                    }
                }
            }else{
                //If close ad dialog is force update then dialog should be visible
                if(!app_updateflag.equalsIgnoreCase("1")) {
                    dialog.dismiss();
                }
            }
			/* Handling the dialog box max screen size independently */
	    	dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	   }

    //Sets the list height so that all rows are shown
	public static void setListViewHeight(ListView listView) {
        // Fixes the list's height to the total of its rows, so all rows are laid out without the
        // list scrolling on its own.
        Adapter adapter = listView.getAdapter();
        // Without an adapter the list keeps its current height.
        if (adapter == null) {
            return;
        }
        // The UNSPECIFIED mode means each row is measured without a bound, so it reports its
        // natural height.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < adapter.getCount(); i++) {
            // The previous row is passed back as convertView. PaymentDetailsAdapter ignores it and
            // inflates a fresh row on each call.
            view = adapter.getView(i, view, listView);
            if (i == 0) {
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Height is the sum of the row heights plus one divider between each pair of rows. For
        // example, 3 rows of 40 px with a 2 px divider give 120 + 2 × 2 = 124. With no rows the
        // height is 0.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

	//***************************Method for Assigning rating (1 to 10) via the dialogbox **************************************************************************
		public void clickTv(View v){
		// Each number view sends its own rating, "1" to "10". A view with any other id sends
		// nothing.
		switch (v.getId()){
			case R.id.tv_one:
			{
				new AppRecomTask().execute("1");
				break;
			}
			case R.id.tv_two:
			{

				new AppRecomTask().execute("2");
				break;
			}
			case R.id.tv_three:
			{
				new AppRecomTask().execute("3");
				break;
			}
			case R.id.tv_four:
			{
				new AppRecomTask().execute("4");
				break;
			}
			case R.id.tv_five:
			{
				new AppRecomTask().execute("5");
				break;
			}
			case R.id.tv_six:
			{
				new AppRecomTask().execute("6");
				break;
			}
			case R.id.tv_seven:
			{

                new AppRecomTask().execute("7");
				break;
			}
			case R.id.tv_eight:
			{
                new AppRecomTask().execute("8");
				break;
			}
			case R.id.tv_nine:
			{
                new AppRecomTask().execute("9");
				break;
			}
			case R.id.tv_ten:
			{
                new AppRecomTask().execute("10");
				break;
			}
		}
	}

	//Back press call fn
	@Override
	public void onBackPressed() {
		// super.onBackPressed() already finishes this screen. Home is then started with CLEAR_TOP,
		// so any activities above an existing home instance are removed.
		super.onBackPressed();
		//Jumping directly to HomePage screen
        Intent intent = new Intent(getApplicationContext(), HomePageAfterLogin.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		overridePendingTransition(R.anim.fadeoutanim, R.anim.fadeinanim);
		startActivity(intent);
		finish();
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirmation);

		typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Regular.ttf");

		//Back button
		ActionBar mActionBarHelper = getSupportActionBar();
		TextView toolbarTitle = new TextView(this);
		RelativeLayout.LayoutParams p =new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		toolbarTitle.setLayoutParams(p);
		toolbarTitle.setMaxLines(1);
		toolbarTitle.setTextColor(getResources().getColor(R.color.hotpink));
		// R.string.regular must hold an integer, otherwise parseInt throws in onCreate. The value
		// is taken as a text size in sp.
		toolbarTitle.setTextSize(Integer.parseInt(getResources().getString(R.string.regular)));
		toolbarTitle.setTypeface(typeface);
		toolbarTitle.setAllCaps(true);
		toolbarTitle.setText(R.string.title_activity_confirmation);

		mActionBarHelper.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBarHelper.setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		mActionBarHelper.setCustomView(toolbarTitle);
        //For setting elevation between title bar & content
        mActionBarHelper.setElevation(getResources().getDimension(R.dimen.action_elevation));
		mActionBarHelper.setBackgroundDrawable(getResources().getDrawable(R.drawable.titlebar_gradient));

		//Handling typeface globally
		FontApplier fontapplier=new FontApplier(getAssets(),"fonts/Roboto_Regular.ttf");
		ViewGroup vg =(ViewGroup)findViewById(android.R.id.content);
		//Passing outer view group object if layout manager
		fontapplier.applyFont(vg);

		//Like Button
		likeButton = (LikeButton) findViewById(R.id.star_button);

		//for getting dialog list items
		paymentDetails = new ArrayList<HashMap<String, String>>();

		appTitle = getResources().getString(R.string.app_name);
		commonError = getResources().getString(R.string.connection_timeout);

		// Session class instance
        session = new SessionManager(getApplicationContext());

		//User details from session
		HashMap<String, String> user = session.getUserDetails();
		//Stub for session values
		userId = user.get("userid");
		token = user.get("token");
		username = user.get("username");
		mobile = user.get("mobile");
		email = user.get("email");
		cart = user.get("cart");
		image = user.get("image");

		//Base URL request
		baseUrl = getResources().getString(R.string.base_url);

		//ListView for payment details dialog
		detailsList = (ListView) findViewById(R.id.details);

        bookIdView = (TextView) findViewById(R.id.book_id);
        rateLayout = (RelativeLayout) findViewById(R.id.rate_layout);
        shareLayout = (RelativeLayout) findViewById(R.id.share_layout);
        headerLayout = (LinearLayout) findViewById(R.id.header_layout);
        bookingDateView = (TextView) findViewById(R.id.date);
        successLayout = (LinearLayout) findViewById(R.id.success_layout);
        footerLayout = (LinearLayout) findViewById(R.id.footer_layout);
        bookingDetailsLayout = (LinearLayout) findViewById(R.id.details_layout);
        homeLayout = (LinearLayout) findViewById(R.id.home_layout);
        headingView = (TextView) findViewById(R.id.booking_details_txt);

		//Manual type assigning
        bookIdView.setTypeface(typeface);
        bookingDateView.setTypeface(typeface);
		headingView.setTypeface(typeface);

        successMsgView = (TextView) findViewById(R.id.succ_msg);
		thankMsgView = (TextView) findViewById(R.id.thankyou_msg);
        titleView = (TextView) findViewById(R.id.success_txt);
        subtitleView = (TextView) findViewById(R.id.subTitle_txt);
        disclaimerLayout = (LinearLayout) findViewById(R.id.disclaim_layout);

        //Manual type assigning
        titleView.setTypeface(typeface);
        subtitleView.setTypeface(typeface);
		successMsgView.setTypeface(typeface);

        // Each of these calls replaces the Roboto face set just above with the default bold face.
        titleView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        subtitleView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		successMsgView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		headingView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        progressBar = (ProgressBar) findViewById(R.id.pbHeaderProgress);

        //Hide progressbar initially
        progressBar.setVisibility(View.GONE);

        //Get the application instance
        analyticsApp = (AnalyticsApplication) getApplication();

        //Used for analytics purpose for this activity
        analyticsTracker = analyticsApp.getDefaultTracker();

		//Hiding main layouts via alpha property of views
		rateLayout.setAlpha(0);
		headerLayout.setAlpha(0);
		shareLayout.setAlpha(0);
		footerLayout.setAlpha(0);
		disclaimerLayout.setAlpha(0);

		//Disclaimer views
        disclaimerView = (TextView) findViewById(R.id.disclaimer);
        disclaimerToggle = (TextView) findViewById(R.id.disclaimer_toggle);
        disclaimerContainer = (LinearLayout) findViewById(R.id.disclaimer_layout_container);

        //Hide disclaimer description initially
        disclaimerView.setVisibility(View.GONE);

        //Disclaimer toggle when clicked
        disclaimerToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Show only when disclaimer is invisible
                disclaimerView.setVisibility(disclaimerView.isShown() ?
                        View.GONE : View.VISIBLE);

                //Parent layout should get focus (Container)
                disclaimerContainer.clearFocus();

                //Request for focus to container
                disclaimerContainer.requestFocus();

                //Set the text for more & less
                if(disclaimerView.isShown()) {
                    disclaimerToggle.setText(R.string.less_details);
                } else {
                    disclaimerToggle.setText(R.string.more_details);
                }
            }
        });

		//Activity intent
		Intent intent = getIntent();
		//string gets
		orderId = intent.getStringExtra("bid");
		type = intent.getStringExtra("type");
        offlineResponse = intent.getStringExtra("offline_response");
        appliedCoupons = intent.getStringExtra("applied_coupons");

        //Offline purchase, response is passed with the intent
        if(offlineResponse==null){
        	// Either extra is enough to start the request. The other one is passed on unchanged,
        	// possibly null.
        	if((orderId!=null) || (type!=null)) {
				new BookCartTask().execute(orderId, type);
			}else{
				Log.e("Data","onCreate: ");
			}
		}
		else {
			// Every getString/getJSONArray throws JSONException when its key is missing. Any
			// missing key stops the rest of the setup, and the catch below only logs it.
			// Animations and views already started before that point stay as they are.
			try {
			JSONObject jObj = new JSONObject(offlineResponse);
            String status = jObj.getString("status");
			// The rating task sends confirmedOrderId. orderId is replaced by the server's value
			// and later opens product booking details, so both must come from the same response.
			confirmedOrderId = jObj.getString("order_id");

			orderId = jObj.getString("order_id");
			disclaimerFlag = jObj.getString("disclaimer_flag");
			disclaimerText = jObj.getString("disclaimer_txt");
			if (status.equals("success")){
				successLayout.setVisibility(View.VISIBLE);
				footerLayout.setVisibility(View.VISIBLE);

				//Like button
				likeButton.performClick();

				//Disable like button after clicking
				likeButton.setEnabled(false);

				// All fades start together and differ only in duration. The header is fully
				// visible at 1000 ms, the disclaimer at 1500, rate at 2000, share at 2500 and
				// footer at 3000, so the views appear staggered.
				headerLayout.animate()
						.alpha(1.0f)
						.setDuration(1000)
						.setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								super.onAnimationEnd(animation);
								//Set visiblity after animation of alpha property is finished
								headerLayout.setVisibility(View.VISIBLE);
							}
						});

				rateLayout.animate()
						.alpha(1.0f)
						.setDuration(2000)
						.setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								super.onAnimationEnd(animation);
								//Set visiblity after animation of alpha property is finished
								rateLayout.setVisibility(View.VISIBLE);
							}
						});

				shareLayout.animate()
						.alpha(1.0f)
						.setDuration(2500)
						.setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								super.onAnimationEnd(animation);
								//Set visiblity after animation of alpha property is finished
								shareLayout.setVisibility(View.VISIBLE);
							}
						});

				footerLayout.animate()
						.alpha(1.0f)
						.setDuration(3000)
						.setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								super.onAnimationEnd(animation);
								//Set visiblity after animation of alpha property is finished
								footerLayout.setVisibility(View.VISIBLE);
							}
						});

					bookId = jObj.getString("book_id");
					bookingDate = jObj.getString("booking_date");
					// type is replaced by the server value. The booking details click compares it
					// with "1", so it must be non-null by the time that button is tapped.
					type = jObj.getString("type");
					successMsg = jObj.getString("success_msg");
					thankMsg = jObj.getString("thank_msg");

					//Details array from jObj object
					JSONArray detailsArray = jObj.getJSONArray("payment_details");
					for (int i = 0; i < detailsArray.length(); i++) {

						JSONObject detailsObject = detailsArray.getJSONObject(i);

						String title = detailsObject.getString("title");
						String value = detailsObject.getString("value");

						HashMap<String, String> map = new HashMap<>();
						map.put("title", title);
						map.put("value", value);

						// Rows are appended to paymentDetails and never cleared, so each parse
						// adds its rows after any already present.
						paymentDetails.add(map);
					}

					PaymentDetailsAdapter adapter = new PaymentDetailsAdapter(ConfirmationActivity.this, paymentDetails);
					//Setting adapter to list
					detailsList.setAdapter(adapter);
					//Set the height of list manually according to items
					setListViewHeight(detailsList);

					//IF message donot contain any data then dont show
					if (!successMsg.equals("")) {
						successMsgView.setVisibility(View.VISIBLE);
						successMsgView.setText(successMsg);
					} else {
						successMsgView.setVisibility(View.GONE);
					}

					//IF message donot contain any data then dont show
					if (!thankMsg.equals("")) {
						thankMsgView.setVisibility(View.VISIBLE);
						thankMsgView.setText(thankMsg);
					} else {
						thankMsgView.setVisibility(View.GONE);
					}

					//Setting book ID here
					bookIdView.setText(bookId);
					bookIdView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

					//Setting booking date
					bookingDateView.setText(bookingDate);
					bookingDateView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

					//Show disclaimer if flag is true
					if (disclaimerFlag.equals("1")) {
						//Show disclaimer
                        disclaimerLayout.animate()
                                .alpha(1.0f)
                                .setDuration(1500)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        //Set visiblity after animation of alpha property is finished
                                        disclaimerLayout.setVisibility(View.VISIBLE);
                                    }
                                });
						// The disclaimer text is rendered as HTML. FROM_HTML_MODE_COMPACT requires
						// API level 24 or higher.
						disclaimerView.setText(Html.fromHtml(disclaimerText, Html.FROM_HTML_MODE_COMPACT));

					} else {
						//Hide
						disclaimerLayout.setVisibility(View.GONE);
					}

					//Cart Counting Task
					new CartCountTask().execute();

			}else{
				    successLayout.setVisibility(View.GONE);
					footerLayout.setVisibility(View.GONE);
			}

			}
			catch (Exception e) {
				AnalyticsApplication.getInstance().trackException(e);
			}
		}

        //Flash Ad Class (send intent to bootstrap)
        new FlashAdTask().execute(getClass().getSimpleName());

		//When user clicks to rate this app
        rateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				if(!NetworkUtils.isNetworkAvailable(ConfirmationActivity.this)) {
					Toast.makeText(getApplicationContext(), getString(R.string.connected_authentication_failed), Toast.LENGTH_SHORT).show();
				} else {
					//Open the play store page to rate the app
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.tortenia.user"));
					startActivity(i);
				}
            }
        });

		//When user clicks to share this app
		shareLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Share this app
				new ShareAppTask().execute();
			}
		});

		//When user wants to check booking details
        bookingDetailsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				if(!NetworkUtils.isNetworkAvailable(ConfirmationActivity.this)) {
					Toast.makeText(getApplicationContext(), R.string.connected_authentication_failed, Toast.LENGTH_SHORT).show();
				}else {
					//Type 1 opens product booking details
					if (ConfirmationActivity.this.type.equals("1")) {
						Intent intent = new Intent(getApplicationContext(), ProductBookingDetails.class);
						intent.putExtra("pid", orderId);
						intent.putExtra("conf_screen", "1");
						startActivity(intent);
						overridePendingTransition(R.anim.slidefromright,R.anim.slidetoleft);
						finish();
					} else {
						//Otherwise seed booking details
						Intent intent = new Intent(getApplicationContext(), SeedBookingDetails.class);
						intent.putExtra("pid", bookId);
						intent.putExtra("conf_screen", "1");
						startActivity(intent);
						overridePendingTransition(R.anim.slidefromright,R.anim.slidetoleft);
						finish();
					}
				}
            }
        });

        //When user wants to go home
        homeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), HomePageAfterLogin.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.fadeoutanim, R.anim.fadeinanim);
            }
        });
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_cart_home, menu);
		MenuItem item = menu.findItem(R.id.item);
		//Custom action view of the home menu item
		MenuItemCompat.setActionView(item, R.layout.home_cart_action);
		((LinearLayout) MenuItemCompat.getActionView(item)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), HomePageAfterLogin.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.fadeoutanim, R.anim.fadeinanim);
			}
		});
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Intent intent = new Intent(getApplicationContext(), HomePageAfterLogin.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.fadeoutanim, R.anim.fadeinanim);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		//Flash ad dialog is not shown while the screen is paused
		isPaused = 1;
	}

	@Override
	protected void onResume() {
		super.onResume();
		isPaused = 0;
	}


	/**
	 * Sends the booking request and fills the confirmation views from the reply. Its success
	 * branch is the same as the offline parsing in onCreate.
	 */
	private class BookCartTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			//Show progressbar
			progressBar.setVisibility(View.VISIBLE);

		}

		@Override
		protected String doInBackground(String... params) {

			String serviceUrl = baseUrl + "bookCartOnline".toString();
			//Calling server to create this order
			ApiClient apiClient = new ApiClient(ConfirmationActivity.this);
			// params[0] is the order id and params[1] the type, as passed from onCreate.
			String result = apiClient.fetchBookingDetails(serviceUrl, userId, token, params[0], params[1]);
			// Now, return the result
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			//Hide progressbar
			progressBar.setVisibility(View.GONE);
			//Validate server response
			try {
				// A null or empty response opens the alert screen instead. The progress bar has
				// already been hidden above.
				if (result!=null && !result.isEmpty()) {
					JSONObject jObj = new JSONObject(result);
					String status = jObj.getString("status");

					confirmedOrderId = jObj.getString("order_id");

					orderId = jObj.getString("order_id");
					disclaimerFlag = jObj.getString("disclaimer_flag");
					disclaimerText = jObj.getString("disclaimer_txt");
					if (status.equals("success")){
						successLayout.setVisibility(View.VISIBLE);
						footerLayout.setVisibility(View.VISIBLE);

						//Like button
						likeButton.performClick();

						//Disable like button after clicking
						likeButton.setEnabled(false);

						headerLayout.animate()
								.alpha(1.0f)
								.setDuration(1000)
								.setListener(new AnimatorListenerAdapter() {
									@Override
									public void onAnimationEnd(Animator animation) {
										super.onAnimationEnd(animation);
										//Set visiblity after animation of alpha property is finished
										headerLayout.setVisibility(View.VISIBLE);
									}
								});

						rateLayout.animate()
								.alpha(1.0f)
								.setDuration(2000)
								.setListener(new AnimatorListenerAdapter() {
									@Override
									public void onAnimationEnd(Animator animation) {
										super.onAnimationEnd(animation);
										//Set visiblity after animation of alpha property is finished
										rateLayout.setVisibility(View.VISIBLE);
									}
								});

						shareLayout.animate()
								.alpha(1.0f)
								.setDuration(2500)
								.setListener(new AnimatorListenerAdapter() {
									@Override
									public void onAnimationEnd(Animator animation) {
										super.onAnimationEnd(animation);
										//Set visiblity after animation of alpha property is finished
										shareLayout.setVisibility(View.VISIBLE);
									}
								});

						footerLayout.animate()
								.alpha(1.0f)
								.setDuration(3000)
								.setListener(new AnimatorListenerAdapter() {
									@Override
									public void onAnimationEnd(Animator animation) {
										super.onAnimationEnd(animation);
										//Set visiblity after animation of alpha property is finished
										footerLayout.setVisibility(View.VISIBLE);
									}
								});

						bookId = jObj.getString("book_id");
						bookingDate = jObj.getString("booking_date");
						type = jObj.getString("type");
						successMsg = jObj.getString("success_msg");
						thankMsg = jObj.getString("thank_msg");

						//Details array from jObj object
						JSONArray detailsArray = jObj.getJSONArray("payment_details");
						for (int i = 0; i < detailsArray.length(); i++) {

							JSONObject detailsObject = detailsArray.getJSONObject(i);

							String title = detailsObject.getString("title");
							String value = detailsObject.getString("value");

							HashMap<String, String> map = new HashMap<>();
							map.put("title", title);
							map.put("value", value);

							paymentDetails.add(map);
						}

						PaymentDetailsAdapter adapter = new PaymentDetailsAdapter(ConfirmationActivity.this, paymentDetails);
						//Setting adapter to list
						detailsList.setAdapter(adapter);
						//Set the height of list manually according to items
						setListViewHeight(detailsList);

						//IF message donot contain any data then dont show
						if (!successMsg.equals("")) {
							successMsgView.setVisibility(View.VISIBLE);
							successMsgView.setText(successMsg);
						} else {
							successMsgView.setVisibility(View.GONE);
						}

						//IF message donot contain any data then dont show
						if (!thankMsg.equals("")) {
							thankMsgView.setVisibility(View.VISIBLE);
							thankMsgView.setText(thankMsg);
						} else {
							thankMsgView.setVisibility(View.GONE);
						}

						//Setting book ID here
						bookIdView.setText(bookId);
						bookIdView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

						//Setting booking date
						bookingDateView.setText(bookingDate);
						bookingDateView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

						//Show disclaimer if flag is true
						if (disclaimerFlag.equals("1")) {
							//Show disclaimer
							disclaimerLayout.animate()
									.alpha(1.0f)
									.setDuration(1500)
									.setListener(new AnimatorListenerAdapter() {
										@Override
										public void onAnimationEnd(Animator animation) {
											super.onAnimationEnd(animation);
											//Set visiblity after animation of alpha property is finished
											disclaimerLayout.setVisibility(View.VISIBLE);
										}
									});
							disclaimerView.setText(Html.fromHtml(disclaimerText, Html.FROM_HTML_MODE_COMPACT));

						} else {
							//Hide
							disclaimerLayout.setVisibility(View.GONE);
						}

						//Cart Counting Task
						new CartCountTask().execute();

					}else{
						successLayout.setVisibility(View.GONE);
						footerLayout.setVisibility(View.GONE);
					}


				}else{
					//JsonResponse Alert activity
					Intent intent=new Intent(ConfirmationActivity.this,JsonResponseAlertActivity.class);
					startActivity(intent);
				}

			} catch (Exception e) {
				//Log error here since request succeeded but processing failed
				AnalyticsApplication.getInstance().trackException(e);
			}
		}
	}

	/************** Cart Items Count Fetching *********************/
		private class CartCountTask extends AsyncTask<Void, Void, String> {
			/**
			 * Runs only after a successful booking, and refreshes the cart count stored in the
			 * session.
			 */
			@Override protected void onPreExecute() {
				super.onPreExecute();
			}

			// Fetch the cart count from the server
			@Override
			protected String doInBackground(Void... params) {

				//Requesting via APi Client class
				String serviceUrl = baseUrl + "cart_count".toString();

				// Now, call the server with valid credentials!
				ApiClient apiClient = new ApiClient(getApplicationContext());
				String result = apiClient.fetchUserSettings(serviceUrl, userId, token);
				// Now, return the result
				return result;
			}
			// Saves the cart count to the session
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);

				//Validate server response
				try {

					if (result!=null && !result.isEmpty()) {

						JSONObject jObj = new JSONObject(result);
						String status = jObj.getString("status");

						// The session is updated whatever the status value. Only a missing key or
						// bad JSON stops it.
						String cart_count = jObj.getString("cart_count");

						//Sending To Session
						session.createLoginSession(userId,token,username,email,mobile,cart_count,image);

					}else{
						Toast.makeText(getApplicationContext(), R.string.serverNotResponding, Toast.LENGTH_SHORT).show();
					}
				}catch (JSONException e) {
					Log.e("Json Response Error :",e.toString());
					//Log error since request succeeded but processing failed
					AnalyticsApplication.getInstance().trackException(e);

				}
			}
		}

	/*************************** adapter for showing payment details *************************************************************************************************************************************************/
	public class PaymentDetailsAdapter extends BaseAdapter{

		ArrayList items;
		HashMap currentItem = new HashMap();
		LayoutInflater inflater;
		Context context;

		/*************  CustomAdapter Constructor *****************/
		public PaymentDetailsAdapter(Context context,ArrayList items) {

			/*********** Take passed values **********/
			this.context = context;
			this.items = items;
		}

		@Override public int getCount() {
			return items.size();
		}

		/**
		 * getItem returns null and getItemId returns 0 for every position; rows are read straight
		 * from items.
		 */
		@Override public Object getItem(int position) {
			return null;
		}

		@Override public long getItemId(int position) {
			return 0;
		}

		// This funtion called for each row ( Called count times )
		@Override
		public View getView(final int position, View convertView, ViewGroup vGroup) {
			View vi;

			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on every call. convertView is not reused.
			vi = inflater.inflate(R.layout.payment_details,vGroup,false);

			currentItem = (HashMap) items.get( position );

			TextView txtTitle = (TextView) vi.findViewById(R.id.text_title);
			TextView txtValue = (TextView) vi.findViewById(R.id.text_value);
			//Type face style
			txtTitle.setTypeface(typeface);
			txtValue.setTypeface(typeface);

			//Manually type face
			txtValue.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

			//Set text title and value here
			txtTitle.setText((String)((HashMap) items.get( position )).get( "title" ));
			// The value is prefixed with the rupee sign and a space, so "500" is shown as "₹ 500".
			txtValue.setText("\u20B9 "+(String)((HashMap) items.get( position )).get( "value" ));

			return vi;
		}
	}

	//AsyncTask to support flash ad
	private class FlashAdTask extends AsyncTask<String, Void, String> {
		//Loading dialog
        String ad_loading = getResources().getString(R.string.flashAd);
        /**
         * These strings are read when the task is constructed, which happens on the UI thread in
         * onCreate.
         */
        String wait_msg = getResources().getString(R.string.pleaseWait);
		//Show flag
        String show = "1";

		/**
		 * Fetches at most one flash ad for this screen and opens it as a dialog.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String serviceUrl = baseUrl + "getFlashAd";

			// Now, call the server with valid credentials
			ApiClient apiClient = new ApiClient(getApplicationContext());
			String result = apiClient.logActivity(serviceUrl, userId, token,show,"com.tortenia.user."+params[0]);
			// Now, return the result
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			String img=null;
			try {
				//Validate server response
				if (result==null || result.isEmpty()) {
					Toast.makeText(getApplicationContext(), R.string.serverNotResponding, Toast.LENGTH_SHORT).show();
				}else{

					JSONObject jObj = new JSONObject(result);
					JSONArray imgs_jObj=jObj.getJSONArray("imgs");

					// Only the first entry of "imgs" is used. An empty array shows no ad.
					if(imgs_jObj.length()!=0) {
						JSONObject o = imgs_jObj.getJSONObject(0);
						img = o.getString("img");
						String sno = o.getString("sno");
						String id = o.getString("id");
						String ad_id = o.getString("ad_id");
						String dis_val = o.getString("dis_val");
						String dis_opr = o.getString("dis_opr");
						String dis_type = o.getString("dis_type");
						String type = o.getString("type");
						String tid = o.getString("tid");
						String dtype = o.getString("dtype");
						String title = o.getString("title");
						String ownerid=o.getString("ownerid");
						String deal_id=o.getString("deal_id");
						String deal_ids=o.getString("deal_ids");
                        String app_updateflag=o.getString("app_updateflag");
						String uid=o.getString("pid");
						// delay_time must parse as a long. Otherwise the NumberFormatException
						// lands in the generic catch below and no dialog opens.
						long delay_time = Long.parseLong(o.getString("delay_time"));
						String deal_offer_type = o.getString("deal_offer_type");
						String link = o.getString("link");
						String show = jObj.getString("count");
						String count_show = jObj.getString("show");
						//Opening flash ad dialog on changing task
						ConfirmationActivity.openAdDialog(ConfirmationActivity.this, R.style.Theme_D1NoTitleDim, img, ad_id,link, type, id, title, ownerid, deal_id, uid, deal_offer_type, tid, dis_val, dis_opr, dis_type, dtype,deal_ids, app_updateflag);
					}
				}
			} catch (JSONException je) {
			  je.printStackTrace();
			}
			catch (Exception e) {
				Log.e("Json Response Error", e.toString());
				AnalyticsApplication.getInstance().trackException(e);
			}
		}
	}


	//AsyncTask to register customer's app rate here
	private class AppRecomTask extends AsyncTask<String, Void, String> {
		/**
		 * Submits the chosen 1–10 rating together with the confirmed order id.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			String serviceUrl = baseUrl + "app_recom";

			// Now, call the server with valid credentials
			ApiClient apiClient = new ApiClient(getApplicationContext());
			String result = apiClient.rateOrder(serviceUrl, userId, token,extraData,confirmedOrderId,params[0]);
			// Now, return the result
			return result;
		}

		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);
			try {
				//Validate server response
				if (result==null || result.isEmpty()) {
					progressBar.setVisibility(View.GONE);
					Toast.makeText(getApplicationContext(), R.string.serverNotResponding, Toast.LENGTH_SHORT).show();
				}else{
					//Hide progress bar
					progressBar.setVisibility(View.GONE);

					JSONObject jObj = new JSONObject(result);
					String status = jObj.getString("status");
					if (status.equals("success")) {
						String msg = jObj.getString("message");
						//Closing dialog
                        if (dialog != null) dialog.dismiss();
						Toast.makeText(ConfirmationActivity.this, msg+"", Toast.LENGTH_SHORT).show();
					}
				}
			} catch (JSONException je) {
			je.printStackTrace();
			}
			catch (Exception e) {
				Log.e("Json Response Error", e.toString());
				AnalyticsApplication.getInstance().trackException(e);
			}
		}
	}

	//AsyncTask to fetch the text for sharing the app
	private class ShareAppTask extends AsyncTask<String, Void, String> {
		/**
		 * Fetches the share text from the server and opens the system chooser with it. Only the
		 * user id and token are sent.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String serviceUrl = baseUrl + "shareAppurl";

			// Now, call the server with valid credentials
			ApiClient apiClient = new ApiClient(getApplicationContext());
			String result = apiClient.fetchAccountSummary(serviceUrl,userId,
					token);
			// Now, return the result
			return result;
		}

		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);
			try {
				//Validate server response
				if (result==null || result.isEmpty()) {
					Toast.makeText(getApplicationContext(), R.string.serverNotResponding, Toast.LENGTH_SHORT).show();
				}else{
					JSONObject jObj = new JSONObject(result);
					String status = jObj.getString("status");
					//Share text from the server
					String invite_msg = jObj.getString("share_data");

					// An empty share text opens no chooser and shows no message.
					if(!invite_msg.equals("")){
						Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, invite_msg);
						// The chooser lets the user pick the target app each time, even when a
						// default is set.
						startActivity(Intent.createChooser(shareIntent, "Share with"));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	ArrayList paymentDetails;
	ListView detailsList;

	//Session Manager Class
	SessionManager session;

//LinearLayout for toggle view
LinearLayout disclaimerContainer;

}
