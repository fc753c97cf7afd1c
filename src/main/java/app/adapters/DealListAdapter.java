/*
 * Fills a list with deal rows and opens an offer dialog when a row's layout or promo icon is
 * tapped. A tap builds the dialog and starts PromoTask, which sends the deal id to the promo-offer
 * endpoint and, on a "success" status, fills the dialog's text views and shows it. Depending on
 * the item's eventId, the dialog's button either starts ShareTask, which fetches share text and
 * opens a share chooser, or opens the booking screen. getView refreshes the URL, token and user id
 * fields that both tasks read.
 */
package app.adapters;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiClient;
import api.SessionManager;
import com.tortenia.user.JsonResponseAlertActivity;
import com.tortenia.user.R;
import com.tortenia.user.SeedProductBookingTabActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class DealListAdapter extends BaseAdapter {
    HashMap currentItem = new HashMap();
    Context context;
    ArrayList<HashMap<String, String>> items;
    LinearLayout itemLayout;
    LayoutInflater inflater;
    private int selectedPosition = -1;
    /**
     * getView writes baseUrl, token and userId on every call and both tasks read them in the
     * background, so a task uses the values stored by the most recent getView; PromoTask writes
     * the other three.
     */
    String terms, offerDuration, endDate, baseUrl, token, userId;
    /**
     * One dialog field is shared by every row: each tap replaces it, and ShareTask and the "Rate
     * Now" handler dismiss whatever it holds when they run.
     */
    Dialog dialog;
    SessionManager session;
    /**
     * Recreated on each getView call; ShareTask shows and dismisses whichever instance the field
     * holds at those moments.
     */
    ProgressDialog progressDialog;
    Typeface typeface;

    /**
     * Each item map needs "image" and "eventId" entries, because getView and the tap handlers call
     * equals on them and a missing one throws NullPointerException; "id" is the deal id sent to
     * the server.
     */
    public DealListAdapter(Context context, ArrayList items) {
        this.context = context;

        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int arg0) {
        // Returns null rather than the row map; the rest of this adapter reads items directly.
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        // Every row reports the same id, 0.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        String img_url;
        // Both URLs come from string resources, and the token and user id from the saved session,
        // each time a row is built.
        baseUrl = context.getResources().getString(R.string.base_url);
        img_url = context.getResources().getString(R.string.img_url);
        session = new SessionManager(context);
        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is ignored, so each call inflates a new row and loads the font again.
        View itemView = inflater.inflate(R.layout.tag_bg_bottom, parent, false);
        currentItem = (HashMap) items.get(position);
        progressDialog = new ProgressDialog(context);
        final ProgressBar progressBar = (ProgressBar) itemView.findViewById(R.id.pb_list);
        ImageView imageView = (ImageView) itemView.findViewById(R.id.dl_des);
        // FIT_XY stretches the image to fill the view exactly, without keeping its aspect ratio.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        ImageView imgPromo = (ImageView) itemView.findViewById(R.id.dl_promo);

        itemLayout = (LinearLayout) itemView.findViewById(R.id.offer_layout);
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto_Regular.ttf");
        // The literal string "null" is treated like an empty value; for those rows no image is
        // requested and the progress bar stays visible. Example: image "a.jpg" loads img_url +
        // "a.jpg" and hides the bar.
        if (!items.get(position).get("image").equals("null") && !items.get(position).get("image").equals("")) {
            Picasso.get().load(img_url + items.get(position).get("image")).into(imageView);
            progressBar.setVisibility(View.GONE);

        } else {
            progressBar.setVisibility(View.VISIBLE);
        }
        // Tapping the offer layout and tapping the promo icon run the same steps, so a change to
        // one handler needs the same change in the other.
        itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The one-element array is the varargs argument that PromoTask reads as params[0].
                String[] dealid = {items.get(position).get("id")};
                // The dialog is assigned before the fetch starts, so the task keeps this tap's
                // dialog. onPostExecute runs on the main thread after this click handler returns,
                // so the dialog is fully built by then.
                dialog = new Dialog(context);
                new PromoTask().execute(dealid);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // requestWindowFeature has to come before setContentView, because Android throws
                // if a window feature is requested after content is set.
                dialog.setContentView(R.layout.seed_promo_invite);
                RelativeLayout inviteLayout = (RelativeLayout) dialog.findViewById(R.id.full_layout);
                Button btnAction = (Button) dialog.findViewById(R.id.button_afterloginNW);

                // eventId "2" gives an invite button that fetches a share link, and "8" gives a
                // rate button that opens the booking screen; any other value leaves the full
                // layout and button as the layout file defines them.
                if (items.get(position).get("eventId").equals("2")) {
                    inviteLayout.setVisibility(View.VISIBLE);
                    btnAction.setText("Invite Now");
                    btnAction.setTypeface(typeface);
                    btnAction.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // ShareTask closes the dialog only once a non-empty share link comes
                            // back.
                            new ShareTask().execute();
                        }
                    });
                }
                if (items.get(position).get("eventId").equals("8")) {
                    inviteLayout.setVisibility(View.VISIBLE);
                    btnAction.setText("Rate Now");
                    btnAction.setTypeface(typeface);
                    btnAction.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // The booking screen is started first, then the dialog currently in
                            // the field is dismissed.
                            Intent myIntent = new Intent(context, SeedProductBookingTabActivity.class);
                            context.startActivity(myIntent);
                            dialog.dismiss();
                        }
                    });
                }

                ImageView imageView = (ImageView) dialog.findViewById(R.id.iv_ref);
                imageView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The close icon only dismisses the dialog; it does not cancel PromoTask.
                        dialog.dismiss();
                    }
                });
                // Cancelable lets the back key close the dialog as well.
                dialog.setCancelable(true);
            }
        });
        // Same steps as the row-layout handler, keyed to the same position.
        imgPromo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] dealid = {items.get(position).get("id")};
                dialog = new Dialog(context);
                new PromoTask().execute(dealid);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.seed_promo_invite);
                RelativeLayout inviteLayout = (RelativeLayout) dialog.findViewById(R.id.full_layout);
                Button btnAction = (Button) dialog.findViewById(R.id.button_afterloginNW);

                if (items.get(position).get("eventId").equals("2")) {
                    inviteLayout.setVisibility(View.VISIBLE);
                    btnAction.setText("Invite Now");
                    btnAction.setTypeface(typeface);
                    btnAction.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            new ShareTask().execute();
                        }
                    });
                }
                if (items.get(position).get("eventId").equals("8")) {
                    inviteLayout.setVisibility(View.VISIBLE);
                    btnAction.setText("Rate Now");
                    btnAction.setTypeface(typeface);
                    btnAction.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {

                            Intent myIntent = new Intent(context, SeedProductBookingTabActivity.class);
                            context.startActivity(myIntent);
                            dialog.dismiss();
                        }
                    });
                }

                ImageView imageView = (ImageView) dialog.findViewById(R.id.iv_ref);
                imageView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.setCancelable(true);
            }
        });
        return itemView;
    }

    /**
     * Fetches share text for the current user and opens a chooser with it, keeping the progress
     * dialog up while waiting.
     */
    private class ShareTask extends AsyncTask<String, Void, String> {

        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();

        }

        /**
         * Runs off the main thread against baseUrl + "shareAppurl", using the user id and token
         * that getView stored.
         */
        protected String doInBackground(String... params) {
            String data = "";
            String url = baseUrl + "shareAppurl";
            ApiClient userFunction = new ApiClient(context);
            data = userFunction.fetchAccountSummary(url, userId, token);
            return data;
        }

        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            // Dismissed before parsing, so the progress dialog closes on every outcome.
            progressDialog.dismiss();
            try {
                // A null or empty body shows the generic error toast; a body without "status" or
                // "share_data" throws JSONException, which the catch turns into the same toast.
                if (response != null && !response.equals("")) {
                    JSONObject jObj = new JSONObject(response);
                    String status = jObj.getString("status");
                    String shareUrl = jObj.getString("share_data");
                    // An empty share_data shows nothing and leaves the offer dialog open.
                    if (!shareUrl.equals("")) {
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_TEXT, shareUrl);
                        // The chooser lists apps that accept plain text, and the offer dialog is
                        // closed after it opens.
                        context.startActivity(Intent.createChooser(share, "Share with"));
                        dialog.dismiss();
                    }
                } else {
                    Toast.makeText(context, R.string.oops_wrong, Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, R.string.oops_wrong, Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Fetches one deal's offer details by id and shows the dialog of the tap that started it, but
     * only when the server reports success.
     */
    class PromoTask extends AsyncTask<String, Void, String> {
        private Dialog promoDialog;

        /**
         * onPreExecute runs synchronously inside execute() on the main thread, so it copies the
         * field the tap has just set.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            promoDialog = dialog;

        }

        /**
         * params[0] is the tapped row's deal id, and the last fetchOffer argument is always an
         * empty string.
         */
        protected String doInBackground(String... params) {
            String data = "";
            String url = baseUrl + "get_promo_ofr";
            ApiClient userFunction = new ApiClient(context);
            data = userFunction.fetchOffer(url, userId, token, params[0], "");
            return data;
        }

        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            Dialog dialog = promoDialog;
            try {
                // A null or empty response opens the JSON alert screen instead of the dialog; a
                // status other than "success" leaves the dialog unshown and shows no message.
                if (response != null && !response.equals("")) {
                    JSONObject jObj = new JSONObject(response);
                    String status = jObj.getString("status");
                    if (status.equals("success")) {
                        JSONObject jObjData = jObj.getJSONObject("data");
                        // endDate, terms and offerDuration also go into adapter fields, so each
                        // successful response overwrites the previous values.
                        endDate = jObjData.getString("endDate");
                        String description = jObjData.getString("description");
                        terms = jObjData.getString("terms");
                        String discount_type = jObjData.getString("discount_type");
                        String title = jObjData.getString("title");
                        offerDuration = jObjData.getString("offer_duration");
                        // Views are looked up in the dialog created by the tap that started this
                        // task.
                        TextView tap_to_activate = (TextView) dialog.findViewById(R.id.offer_text);
                        tap_to_activate.setTypeface(typeface);
                        TextView expiry_txt = (TextView) dialog.findViewById(R.id.txt_expiry);
                        TextView end_date = (TextView) dialog.findViewById(R.id.end_date);
                        end_date.setTypeface(typeface);
                        TextView description_heading = (TextView) dialog.findViewById(R.id.description_heading);
                        description_heading.setTypeface(typeface);
                        TextView description_txt = (TextView) dialog.findViewById(R.id.description_txt);
                        description_txt.setTypeface(typeface);
                        TextView terms_txt = (TextView) dialog.findViewById(R.id.terms_heading);
                        terms_txt.setTypeface(typeface);
                        TextView terms_condition = (TextView) dialog.findViewById(R.id.terms_details);
                        terms_condition.setTypeface(typeface);
                        TextView title_txt = (TextView) dialog.findViewById(R.id.tv_promo_title);
                        title_txt.setTypeface(typeface);
                        title_txt.setText(title);
                        // The resource text is followed by ": " and the raw discount_type, so "10"
                        // gives "<percentage_off text>: 10".
                        expiry_txt.setText(context.getString(R.string.percentage_off) + ": " + discount_type);
                        expiry_txt.setTypeface(typeface);
                        // offer_duration "1" shows the no-expiry text; any other value shows
                        // endDate exactly as received.
                        if (offerDuration.equals("1")) {
                            end_date.setText(R.string.no_expiry);
                        } else {
                            end_date.setText(endDate);
                        }

                        description_txt.setText(description);
                        // fromHtml parses the terms markup, and toString drops the styling,
                        // leaving plain text.
                        terms_condition.setText(Html.fromHtml(terms).toString());
                        // The dialog becomes visible only here, after every view is filled.
                        dialog.show();
                    }
                } else {
                    Intent myIntent = new Intent(context, JsonResponseAlertActivity.class);
                    context.startActivity(myIntent);
                }

            } catch (Exception e) {
                // A missing JSON field or a view missing from the dialog layout lands here and
                // shows the error toast; the dialog stays hidden because show() was not reached.
                e.printStackTrace();
                Toast.makeText(context, R.string.oops_wrong, Toast.LENGTH_SHORT).show();
            }
        }

    }

}
