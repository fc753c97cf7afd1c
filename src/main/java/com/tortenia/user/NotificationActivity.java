/*
 * Shows the signed-in user's notifications in a swipeable list and lets the user open, delete or
 * clear them. Each server call runs as an AsyncTask whose onPostExecute updates the views on the
 * main thread. onCreate reads the user id and token from the session, then starts the list load
 * and a flash ad request for this screen. Swiping a row deletes it and reloads the list; tapping
 * one clears it, refreshes the list and opens the screen its data names. Back, Up and the
 * clear-count action all go through MarkCountReadTask, which finishes the activity. A static flag
 * drives the menu badge.
 */
package com.tortenia.user;

import api.SessionManager;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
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

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.ApiClient;
import app.bookings.FlashAdHandler;
import fonts.FontApplier;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;

import com.tortenia.user.supportedservices.AnalyticsApplication;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the list data, credentials and views that the inner tasks and adapter share. onCreate
 * fills baseUrl, userId and token, and every task's doInBackground reads them, so no task may
 * start before onCreate has set them.
 */
public class NotificationActivity extends AppCompatActivity {
    /**
     * notifications backs the adapter built by LoadNotificationsTask, and recentNotifications
     * backs the one built by RefreshNotificationsTask. Each reload replaces the list object rather
     * than clearing it, so an adapter keeps the list it was built with.
     */
    ArrayList<HashMap<String, String>> notifications, recentNotifications;
    RecyclerView notifList;
    /**
     * notifCount holds the last "count" string returned by ClearNotifTask or MarkCountReadTask.
     * MarkCountReadTask hands it back to the caller as the "ncount" result extra.
     */
    String baseUrl, token, userId, notifCount;
    SessionManager session;
    Typeface robotoTypeface;
    ProgressBar progressBar;
    RelativeLayout notifMenuLayout;
    TextView emptyView;
    /**
     * The field is static, so its value outlives this instance and is shared by every
     * NotificationActivity. 0 hides the menu badge and any other value shows it. A load that
     * returns at least one row sets 1, and a load that returns none sets 0.
     */
    static int hasNotifications;
    ImageView badgeView;
    AnalyticsApplication analyticsApp;
    /**
     * Set to 1 in onPause and cleared in onResume. While the screen is paused, a flash ad
     * response that arrives is not shown, unless the update is compulsory.
     */
    int isPaused = 0;
    /**
     * Kept so the next LoadNotificationsTask can detach it before attaching a new helper;
     * otherwise each reload would add another swipe handler to the same list.
     */
    ItemTouchHelper itemTouchHelper;
    /**
     * The last flash ad dialog that was built, whether or not it was shown; onDestroy dismisses it
     * if it is still showing.
     */
    Dialog flashAdDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        // This one typeface is reused by the action bar title and by every row bound in
        // NotificationAdapter.
        robotoTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Regular.ttf");
        ActionBar actionBar = getSupportActionBar();
        TextView notifTitleTextView = new TextView(this);
        RelativeLayout.LayoutParams actionBarTitleViewParamas = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        notifTitleTextView.setLayoutParams(actionBarTitleViewParamas);
        notifTitleTextView.setTextColor(getResources().getColor(R.color.white));
        // The title size comes from a string resource, which must hold a plain integer; otherwise
        // parseInt throws and onCreate fails.
        notifTitleTextView.setTextSize(Integer.parseInt(getResources().getString(R.string.action_bar_title_font_size)));
        notifTitleTextView.setTypeface(robotoTypeface);
        notifTitleTextView.setAllCaps(true);
        notifTitleTextView.setText(R.string.menu_notifications);
        notifTitleTextView.setMaxLines(1);
        // setDisplayOptions with only DISPLAY_SHOW_CUSTOM clears every other display flag, so
        // home-as-up has to be enabled again after it, as the next lines do.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        // Enabling Up / Back navigation
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        actionBar.setCustomView(notifTitleTextView);

        actionBar.setElevation(getResources().getDimension(R.dimen.action_bar_elevation));
        actionBar.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.abc_ic_ab_back_material));

        FontApplier fntAppr = new FontApplier(getAssets(), "fonts/Roboto_Regular.ttf");

        ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content);
        fntAppr.applyFont(rootView);

        // This lookup is later replaced in onCreateOptionsMenu by the notification menu item's
        // action view, which is the view that gets the clear-all click listener.
        notifMenuLayout = (RelativeLayout) findViewById(R.id.notif_menu_layout);

        //empty view
        emptyView = (TextView) findViewById(R.id.grid_view_emptyview);

        analyticsApp = (AnalyticsApplication) getApplication();
        analyticsApp.getDefaultTracker();



        // Every endpoint below is this base URL followed by a path name, for example baseUrl +
        // "getpnotifications".
        baseUrl = getResources().getString(R.string.base_url);
        session = new SessionManager(getApplicationContext());
        // token and userId are read once here and sent with the requests below, so a session
        // change made while this screen is open is not picked up until the activity is created
        // again.
        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        notifList = (RecyclerView) findViewById(R.id.notirecycler_view);

        notifList.setHasFixedSize(true);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        notifList.setLayoutManager(llm);

        // Starts the list load and the flash ad request. The flash ad task receives the simple
        // class name, "NotificationActivity", and FlashAdTask prefixes it with the package.
        LoadNotificationsTask loadNotificationsTask = new LoadNotificationsTask();
        loadNotificationsTask.execute();
        //show flash ad
        new FlashAdTask().execute(getClass().getSimpleName());



    }

    /**
     * Runs again on every updateBadge call through invalidateOptionsMenu, so each time it rereads
     * hasNotifications and rebuilds both action views with fresh click listeners.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_notification, menu);
        MenuItem notifItem = menu.findItem(R.id.action_notifications);
        // Because the item now has a custom action view, clicks on it reach the listeners set in
        // this method rather than onOptionsItemSelected.
        MenuItemCompat.setActionView(notifItem, R.layout.badge_layout);

        notifMenuLayout = (RelativeLayout) MenuItemCompat.getActionView(notifItem);

        MenuItem clearItem = menu.findItem(R.id.action_clear_count);
        MenuItemCompat.setActionView(clearItem, R.layout.clear_count_layout);

        LinearLayout countLayout = (LinearLayout) MenuItemCompat.getActionView(clearItem);

        // Tapping the clear-count view marks the count read, and because MarkCountReadTask
        // finishes the activity, it also closes this screen.
        countLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new MarkCountReadTask().execute();
            }
        });


        badgeView = (ImageView) MenuItemCompat.getActionView(notifItem).findViewById(R.id.ntf_menu_badge);

        // Example: a load that returns three rows calls updateBadge(1), and this rebuild then
        // shows the badge; a load that returns an empty array hides it.
        if (hasNotifications == 0) {

            badgeView.setVisibility(RelativeLayout.GONE);
        } else {
            badgeView.setVisibility(RelativeLayout.VISIBLE);
        }

        // The notification icon works as "clear all": it asks for confirmation before
        // DeleteAllTask runs.
        notifMenuLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmClearAll();
            }
        });


        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Stores the flag in the static field and invalidates the menu, so onCreateOptionsMenu runs
     * again and shows or hides the badge from the new value.
     */
    private void updateBadge(int hasNotifications) {
        NotificationActivity.hasNotifications = hasNotifications;
        invalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            // Up does not finish directly. MarkCountReadTask finishes once the server request
            // completes, whatever the response.
            case android.R.id.home:
                new MarkCountReadTask().execute();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * super is not called, so the back key alone does not close the screen; MarkCountReadTask
     * closes it once the server replies. Each press starts another task.
     */
    @Override
    public void onBackPressed() {
        new MarkCountReadTask().execute();
    }

    /**
     * Opens the target named by a notification row. "update", in any case, opens this app's store
     * page; any other value is used as a fully qualified class name to start an activity with pid,
     * did and title as extras. A null name does nothing.
     */
    public void openNotifActivity(String activity, String pid, String did, String title) {
        if(activity!=null) {
            if (activity.equalsIgnoreCase("update")) {
                final String appPackageName = getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Intent intent;
                try {
                    // Class.forName needs the full class name, for example
                    // "com.tortenia.user.SeedDealListActivity". An unknown name throws
                    // ClassNotFoundException, which is only printed, so nothing opens.
                    intent = new Intent(getApplicationContext(), Class.forName(activity));
                    intent.putExtra("pid", pid);
                    // The same did value goes under "dtype_id" for the seed deal list screen and
                    // under "deal_id" for every other screen, so each receiving screen must read
                    // the key that matches its class.
                    if (activity.equals("com.tortenia.user.SeedDealListActivity")) {
                        intent.putExtra("dtype_id", did);
                    } else {
                        intent.putExtra("deal_id", did);
                    }
                    intent.putExtra("title", title);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Handles "update" the same way as openNotifActivity. For any other class name it passes tid,
     * dtype, type and title extras instead, and any exception raised while building or starting
     * the intent is printed and swallowed.
     */
    public void openNotifTypedActivity(String activity, String tid, String dtype, String type, String title) {
        if(activity!=null) {
            if (activity.equalsIgnoreCase("update")) {
                final String appPackageName = getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    Intent intent = new Intent(getApplicationContext(), Class.forName(activity));
                    intent.putExtra("tid", tid);
                    intent.putExtra("dtype", dtype);
                    intent.putExtra("type", type);
                    intent.putExtra("title", title);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (NullPointerException n) {
                    n.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }


    /**
     * Async task to load the notifications list
     */
    class LoadNotificationsTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            // The bar stays visible for the whole load; onPostExecute hides it first, whatever the
            // outcome.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... param) {


            // A fresh list is created in onPostExecute, on the main thread, before the response is
            // read. The adapter set there always uses this list, so a parse error part-way leaves
            // it holding only the rows read so far.
            String showNotifTaskURL = baseUrl + "getpnotifications";

            ApiClient api = new ApiClient(getApplicationContext());
            // fetchUserSettings sends the user id and token to "getpnotifications". Its string
            // goes to onPostExecute on the main thread, where null or empty means the request
            // failed.
            return api.fetchUserSettings(showNotifTaskURL, userId, token);
        }


        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            notifications = new ArrayList<>();

            try {
                if (result != null && !result.isEmpty()) {
                    JSONObject jsonResObj = new JSONObject(result);
                    // getJSONArray throws JSONException if "notifications" is missing. The
                    // exception is printed, the adapter is still set over an empty list, and the
                    // empty view and list keep their previous visibility.
                    JSONArray jResArray = jsonResObj.getJSONArray("notifications");

                    if (jResArray.length() == 0) {
                        hasNotifications = 0;
                        updateBadge(hasNotifications);
                        emptyView.setVisibility(View.VISIBLE);


                        notifList.setVisibility(View.GONE);
                    } else {
                        hasNotifications = 1;
                        updateBadge(hasNotifications);

                        // Every key read below must be present in each row. getString throws on
                        // the first missing key and ends the loop, and numeric JSON values are
                        // stored as their string form.
                        for(int i = 0; i < jResArray.length(); i++) {
                            JSONObject obj = jResArray.getJSONObject(i);

                            String id = obj.getString("id");
                            String actionId = obj.getString("action_id");
                            String action = obj.getString("action");
                            String content = obj.getString("content");
                            String date = obj.getString("date");
                            String activity = obj.getString("activity_class");
                            String pid = obj.getString("pid");
                            String did = obj.getString("did");
                            String type = obj.getString("type");
                            String title = obj.getString("title");

                            HashMap<String, String> map = new HashMap<>();

                            map.put("id", id);
                            map.put("action_id", actionId);
                            // The row's "action" text is shown as the row title. The server's
                            // "title" is kept as "p_title" and passed on as the title of the
                            // screen the row opens.
                            map.put("title", action);
                            map.put("content", content);
                            map.put("date", date);
                            map.put("activity", activity);
                            map.put("pid", pid);
                            map.put("did", did);
                            map.put("type", type);
                            map.put("p_title", title);

                            notifications.add(map);
                        }
                        emptyView.setVisibility(View.GONE);

                        notifList.setVisibility(View.VISIBLE);
                    }
                } else {
                    //exception in response
                    Intent intent = new Intent(NotificationActivity.this, JsonResponseAlertActivity.class);
                    // A null or empty response opens the JSON error screen; the code below still
                    // sets an adapter, with no rows.
                    startActivity(intent);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }catch (Exception e){
                // Any other exception is reported to analytics. In every case the adapter and
                // swipe helper below are still set up.
                AnalyticsApplication.getInstance().trackException(e);
            }

            // A new adapter is set on every load, so swipe and tap positions always index the list
            // from the latest response.
            NotificationAdapter notifAdp = new NotificationAdapter(NotificationActivity.this, notifications);
            notifList.setAdapter(notifAdp);


            // No drag directions are enabled, and rows can be swiped left or right; both
            // directions delete.
            ItemTouchHelper.SimpleCallback simpleItemTouchCallback =
                    new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
                        @Override
                        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                            return false;
                        }

                        @Override
                        public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {

                            try {
                                DeleteNotifTask deleteNotifTask = new DeleteNotifTask();
                                int position = viewHolder.getAdapterPosition();
                                // The id comes from whichever adapter the list holds at swipe
                                // time, which after a tap-triggered refresh is the one over
                                // recentNotifications. A position of NO_POSITION (-1) or out of
                                // range makes get throw, and that is only logged. The row is not
                                // removed locally; the list changes only when DeleteNotifTask
                                // reloads it.
                                deleteNotifTask.execute(((NotificationAdapter) notifList.getAdapter()).list.get(position).get("id"));
                            }catch (Exception ex){
                                Log.e("Issue", "onPostExecute:@notifications swipe" +ex.toString());
                            }

                        }

                        @Override
                        public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
                            super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
                        }
                    };

            // Detaching the old helper first keeps exactly one swipe handler on the list across
            // reloads.
            if (itemTouchHelper != null) {
                itemTouchHelper.attachToRecyclerView(null);
            }
            itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
            itemTouchHelper.attachToRecyclerView(notifList);
        }

    }


    /**
     * Binds rows from a list of string maps: title, content and date are shown, and id, activity,
     * pid, did, type and p_title drive taps and swipes. It keeps the reference it is given and
     * does not copy the list.
     */
    public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.ViewHolder> {
        ArrayList<HashMap<String, String>> list;
        Context context;
        HashMap pendingMap = new HashMap();
        public NotificationAdapter(Context context, ArrayList<HashMap<String, String>> list) {
            this.context = context;
            this.list = list;
        }

        /**
         * Looks up the row's three text views and the remove view once per holder, so binding only
         * sets text, typeface and visibility.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            protected TextView title, content, date;
            View remove;
            public ViewHolder(View v) {
                super(v);
                title =  (TextView) v.findViewById(R.id.notif_title);
                content =  (TextView) v.findViewById(R.id.notif_content);
                date =  (TextView) v.findViewById(R.id.notif_date);
                remove = v.findViewById(R.id.remove_entry);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_notification, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder vHolder, final int i) {
            vHolder.title.setTypeface(robotoTypeface);
            vHolder.content.setTypeface(robotoTypeface);
            vHolder.date.setTypeface(robotoTypeface);
            vHolder.title.setText(list.get(i).get("title"));
            vHolder.content.setText(list.get(i).get("content"));
            vHolder.date.setText(list.get(i).get("date"));

            // With a single row the remove view is hidden; with two or more rows every row shows
            // it. No listener is set on it here, because deletion happens by swiping.
            if(list.size() == 1 || list.size() == 0){
                vHolder.remove.setVisibility(View.GONE);
            }else{
                vHolder.remove.setVisibility(View.VISIBLE);
            }

            // The listener captures the position i from bind time and reads list.get(i) when
            // tapped. Rows whose "activity" is empty ignore taps.
            vHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!list.get(i).get("activity").equals("")) {

                        // The clear and refresh requests start before the next screen opens, and
                        // their results arrive later. The refresh replaces this adapter with one
                        // over recentNotifications.
                        new ClearNotifTask().execute(list.get(i).get("id"));
                        new RefreshNotificationsTask().execute();
                        try {
                            // Only the product brand list screen goes through
                            // openNotifTypedActivity, which receives pid as the "tid" extra and
                            // did as the "dtype" extra. Every other class goes through
                            // openNotifActivity.
                            if(list.get(i).get("activity").equals("com.tortenia.user.ProductBrandListActivity")){
                                getOuterActivity().openNotifTypedActivity(
                                        list.get(i).get("activity"),
                                        list.get(i).get("pid"),
                                        list.get(i).get("did"),
                                        list.get(i).get("type"),
                                        list.get(i).get("p_title")
                                );
                            }else{
                                getOuterActivity().openNotifActivity(
                                        list.get(i).get("activity"),
                                        list.get(i).get("pid"),
                                        list.get(i).get("did"),
                                        list.get(i).get("p_title")
                                );
                            }


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }


            });
        }

        @Override
        public int getItemCount() {
            return this.list.size();
        }

        /**
         * Returns the enclosing activity so the row click listener can call its open methods.
         */
        final NotificationActivity getOuterActivity() {
            return NotificationActivity.this;
        }
    }

    /**
     * Async task for clear notification
     */
    class ClearNotifTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... arg0) {
            String url = baseUrl + "clearNotif";


            ApiClient api = new ApiClient(getApplicationContext());
            // Sends the tapped row's id to "clearNotif" with the user id and token through
            // updatePushId. The task must be executed with an id argument, because arg0[0] is read
            // unconditionally.
            String result = api.updatePushId(url, userId, token, arg0[0]);

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                if(result != null && !result.isEmpty() ) {
                    JSONObject jsonResObj = new JSONObject(result);
                    // Only the count is kept. It is not shown on this screen, and
                    // MarkCountReadTask overwrites it later. A response without "count" throws,
                    // and the exception is printed.
                    notifCount = jsonResObj.getString("count");
                }else{
                    Toast.makeText(getApplicationContext(), R.string.json_data_exception, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Reports to the server that notifications were seen, then closes the screen. It is the path
     * by which Back, Up and the clear-count action finish this activity.
     */
    private class MarkCountReadTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... param) {
            String deleteCountURL = baseUrl + "editdate_reqNotif_count";


            ApiClient api = new ApiClient(getApplicationContext());
            // Uses the same user id and token request as the list load, but against
            // "editdate_reqNotif_count".
            return api.fetchUserSettings(deleteCountURL, userId, token);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                if (result != null && !result.isEmpty()) {
                    JSONObject jsonResObj = new JSONObject(result);
                    String status = jsonResObj.getString("status");
                    // Both "status" and "count" must be present. If either is missing, the
                    // JSONException is printed and the screen closes with no result set.
                    notifCount = jsonResObj.getString("count");

                    Intent intent = new Intent();
                    intent.putExtra("ncount", notifCount);
                    // The caller receives result code 1 in onActivityResult, with the server's
                    // count string under "ncount".
                    setResult(1, intent);
                } else {
                    // No response: the count is reset to "0" and the screen closes without a result.
                    notifCount = "0";
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException n) {
                n.printStackTrace();
            } catch (Exception ex) {
                AnalyticsApplication.getInstance().trackException(ex);
            }
            // finish runs on every outcome, including parse errors and other exceptions, after the
            // try block completes.
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    /**
     * Async task to reload the notifications list after a notification is opened
     */
    class RefreshNotificationsTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {

            super.onPreExecute();

        }

        @Override
        protected String doInBackground(Void... param) {


            // The list is created here, before the request is made, so the adapter set in
            // onPostExecute always gets a non-null list, which is empty if the request or parsing
            // fails.
            recentNotifications = new ArrayList<>();
            String showNotifTaskURL = baseUrl + "getpnotifications";

            ApiClient api = new ApiClient(getApplicationContext());
            return api.fetchUserSettings(showNotifTaskURL, userId, token);
        }


        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);

            try {
                if (result != null && !result.isEmpty()) {
                    JSONObject jsonResObj = new JSONObject(result);
                    // Parses rows the same way as LoadNotificationsTask, but with three
                    // differences: no progress bar is used, a JSONException goes to analytics
                    // instead of being printed, and the swipe helper is left as it is, since its
                    // callback reads the list from whichever adapter notifList holds.
                    JSONArray jResArray = jsonResObj.getJSONArray("notifications");

                    if (jResArray.length() == 0) {
                        hasNotifications = 0;
                        updateBadge(hasNotifications);
                        emptyView.setVisibility(View.VISIBLE);


                        notifList.setVisibility(View.GONE);
                    } else {
                        hasNotifications = 1;
                        updateBadge(hasNotifications);
                        JSONArray jArray = jsonResObj.getJSONArray("notifications");

                        for(int i = 0; i < jArray.length(); i++) {
                            JSONObject obj = jArray.getJSONObject(i);

                            String id = obj.getString("id");
                            String actionId = obj.getString("action_id");
                            String action = obj.getString("action");
                            String content = obj.getString("content");
                            String date = obj.getString("date");
                            String activity = obj.getString("activity_class");
                            String pid = obj.getString("pid");
                            String did = obj.getString("did");


                            HashMap<String, String> map = new HashMap<>();

                            map.put("id", id);
                            map.put("action_id", actionId);
                            map.put("title", action);
                            map.put("content", content);
                            map.put("date", date);
                            map.put("activity", activity);
                            map.put("pid", pid);
                            map.put("did", did);
                            map.put("type", obj.getString("type"));
                            map.put("p_title", obj.getString("title"));
                            recentNotifications.add(map);
                        }

                        emptyView.setVisibility(View.GONE);

                        notifList.setVisibility(View.VISIBLE);
                    }
                } else {
                    //exception in response
                    Intent intent = new Intent(NotificationActivity.this, JsonResponseAlertActivity.class);
                    startActivity(intent);
                }
            } catch (NullPointerException n) {
                n.printStackTrace();
            } catch (Exception e) {
                AnalyticsApplication.getInstance().trackException(e);
            }

            // The adapter now shows recentNotifications, which the swipe callback then indexes.
            NotificationAdapter notifAdp = new NotificationAdapter(NotificationActivity.this, recentNotifications);
            notifList.setAdapter(notifAdp);
        }
    }


    /*--------------------- Flash Ad Code Start------------------*/

    /**
     * Async task to fetch the flash ad for this screen
     */
    private class FlashAdTask extends AsyncTask<String, Void, String> {

        String titleText =getResources().getString(R.string.info_msg),
                messageText =getResources().getString(R.string.no_flash_ad_right_now),
                logType = "1";
        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... screen_name) {


            String adShowTaskURL = baseUrl + "getFlashAd";

            ApiClient api = new ApiClient(getApplicationContext());
            // Sends the full class name through logActivity to "getFlashAd", for example
            // "com.tortenia.user.NotificationActivity" from the simple name passed in onCreate,
            // together with logType "1".
            return api.logActivity(adShowTaskURL, userId, token, logType, "com.tortenia.user." + screen_name[0]);
        }


        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);



            try {
                if (result != null && !result.isEmpty()) {
                    JSONObject jsonResObj = new JSONObject(result);

                    JSONArray jArray = jsonResObj.getJSONArray("imgs");

                    // An empty "imgs" array means there is no ad for this screen, and the task
                    // returns without a dialog or a message.
                    if (jArray.length() == 0) {

                        return;
                    }else {

                        // Only the first ad in the array is used. Every field read below must be
                        // present and "delay_time" must parse as a long; otherwise the exception
                        // is caught below and no dialog appears.
                        JSONObject object = jArray.getJSONObject(0);
                        String adName = object.getString("img");
                        String adSno = object.getString("sno");
                        String id = object.getString("id");
                        String adId = object.getString("ad_id");
                        String disVal = object.getString("dis_val");
                        String disOpr = object.getString("dis_opr");
                        String disType = object.getString("dis_type");

                        String type = object.getString("type");
                        String tid = object.getString("tid");
                        String dtype = object.getString("dtype");

                        String title = object.getString("title");
                        String ownerId = object.getString("ownerid");

                        String dealId = object.getString("deal_id");
                        String dealIds = object.getString("deal_ids");

                        String updateFlag = object.getString("app_updateflag");

                        String pid = object.getString("pid");

                        long delay = Long.parseLong(object.getString("delay_time"));

                        String offerType =object.getString("deal_offer_type");

                        String adUrl = object.getString("link");

                        // "count" and "show" are read from the top-level object, so both must also
                        // be present for the dialog to be built.
                        String adCount = jsonResObj.getString("count");
                        String adShow = jsonResObj.getString("show");


                        // The app theme's style id is passed in as the dialog window's animation
                        // style.
                        showAdDialog(R.style.AppTheme, adName, adId, adUrl,type, id, title, ownerId, dealId,pid,offerType,tid,disVal,disOpr,disType,dtype,dealIds,updateFlag);

                    }
                }  else {
                    // A null or empty response only shows a toast; no dialog is built.
                    Toast.makeText(getApplicationContext(), R.string.json_data_exception, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }catch (Exception e ){
                Log.e("Json Response Error", e.toString());
                AnalyticsApplication.getInstance().trackException(e);
            }

        }

    }


    /* Show Ad Dialog */
    private void showAdDialog(int animID, String adName, final String adId, final String adUrl, final String type, final String id, final String title, final String ownerId, final String dealId, final String pid, final String offerType, final String tid, final String disVal, final String disOpr, final String disType,final String dtype,final String dealIds, final String updateFlag) {
        // Builds the flash ad dialog and stores it in flashAdDialog so onDestroy can dismiss it; a
        // later ad replaces that reference.
        final Dialog dialog = new Dialog(NotificationActivity.this);
        flashAdDialog = dialog;
        // requestWindowFeature has to be called before setContentView, as the Dialog API requires.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.flash_ad_dialog);
        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();

        wmlp.windowAnimations = animID;

        ImageView adImg = (ImageView) dialog.findViewById(R.id.flash_ad_img);
        ImageView closeAd = (ImageView) dialog.findViewById(R.id.close_flash_ad);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // When the image name is empty, no image request is made and the image view stays blank.
        // Otherwise the URL is the url_flash_ad resource followed by the name.
        if(!adName.equals("")){
            Picasso.get().load((getResources().getString(R.string.url_flash_ad)+adName)).into(adImg);

        }
        // "1" marks a compulsory update: back and outside touches cannot cancel the dialog and the
        // close button is disabled, so no control in the dialog closes it.
        if(updateFlag.equalsIgnoreCase("1")) {
            dialog.setCancelable(false);
            closeAd.setEnabled(false);
        }


        adImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlashAdHandler handleFAd = new FlashAdHandler();
                // handleFlashAd returns an int. Only 1 closes the dialog, and never for a
                // compulsory update.
                int flag = handleFAd.handleFlashAd(NotificationActivity.this, adId, adUrl, type, id, title, ownerId, dealId, pid, offerType, tid, disVal, disOpr, disType,dtype,dealIds);
                if(flag == 1 && !updateFlag.equalsIgnoreCase("1")){
                    dialog.cancel();
                }
            }
        });

        closeAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses the dialog first, then reports the close for this ad id through
                // CloseAdTask.
                dialog.dismiss();
                new CloseAdTask().execute(adId);
            }
        });

        // Shown only if the activity is not finishing and is not paused; a compulsory update is
        // shown even while paused. Otherwise it is dismissed, except for a compulsory update,
        // which is then neither shown nor dismissed.
        if (!isFinishing()) {
            if(isPaused == 0 || updateFlag.equalsIgnoreCase("1")){
                //show dialog
                dialog.show();
            }else if(!updateFlag.equalsIgnoreCase("1")) {
                //close dialog after on pause/ unless the update is compulsory
                dialog.dismiss();
            }
        }
        else if(!updateFlag.equalsIgnoreCase("1")) {
            //close dialog if activity is finished/ unless the update is compulsory
            dialog.dismiss();
        }

        // Sets the window to full width and content height. This runs whether or not the dialog
        // was shown above.
        dialog.getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While set, flash ad responses are not shown unless the update is compulsory (see
        // showAdDialog). onResume clears it.
        isPaused = 1;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = 0;
    }

    @Override
    protected void onDestroy() {
        // Dismissing before super.onDestroy keeps the dialog's window from outliving the activity
        // it belongs to.
        if (flashAdDialog != null && flashAdDialog.isShowing()) {
            flashAdDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Async task to report that the flash ad was closed
     */
    class CloseAdTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();


        }

        @Override
        protected String doInBackground(String... params) {


            String trackAdTaskURL = baseUrl + "close_FAd";

            ApiClient api = new ApiClient(getApplicationContext());
            // The ad id and the fixed value "1" go to "close_FAd". The reply is not read, so a
            // failed report goes unnoticed.
            return api.fetchAd(trackAdTaskURL, userId, token, params[0], "1");
        }


        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);

        }
    }
    /*--------------------- Flash Ad Code End------------------*/

    /*--------------------- Remove Notification -----------------*/

    /**
     * Async task for delete notification by swiping
     */
    private class DeleteNotifTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... arg0) {
            String url = baseUrl + "deleteNotif";

            ApiClient api = new ApiClient(getApplicationContext());
            // Only the user id and the notification id are sent here, through registerPushId; no
            // token is passed.
            String result = api.registerPushId(url, userId, arg0[0]);

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                if (result != null && !result.isEmpty()) {
                    JSONObject jsonResObj = new JSONObject(result);
                    String status = jsonResObj.getString("status");
                    // Only a "success" status reloads the list through LoadNotificationsTask,
                    // which builds a new adapter and swipe helper. Any other status triggers no
                    // reload.
                    if (status.equals("success")) {

                        LoadNotificationsTask loadTask = new LoadNotificationsTask();
                        loadTask.execute();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.json_data_exception, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                AnalyticsApplication.getInstance().trackException(e);
            }
        }
    }


    /**
     * Async task for delete all notification
     */
    class DeleteAllTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... arg0) {
            String url = baseUrl + "deleteAllNotifications";


            ApiClient api = new ApiClient(getApplicationContext());
            // fetchUserData sends the user id and token to "deleteAllNotifications".
            String result = api.fetchUserData(url, userId, token);

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                // The list is reloaded whatever the reply, even a failed or empty one, so the
                // screen shows whatever the server returns next.
                LoadNotificationsTask loadTask = new LoadNotificationsTask();
                loadTask.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Asks before deleting all notifications. Only the positive button starts DeleteAllTask; the
     * cancel button closes the dialog without sending a request.
     */
    private void confirmClearAll(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(NotificationActivity.this);
        // Setting Dialog Title
        alertDialog.setTitle(getString(R.string.alert_title));
        // Setting Dialog Message
        alertDialog.setMessage(getString(R.string.delete_all_notif_msg));
        // On pressing yes button
        alertDialog.setPositiveButton(getString(R.string.yes_msg), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                DeleteAllTask delTask = new DeleteAllTask();
                delTask.execute();

            }
        });

        //On pressing cancel button
        alertDialog.setNegativeButton(getString(R.string.cancel_msg), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // Showing Alert Message
        alertDialog.show();
    }
 }
