package com.tortenia.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.concurrent.CountDownLatch;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Helpers for the tests of the shop screens (search, brands, product and deal lists). */
abstract class ShopScreens extends AppTest {

    /** The logged-in home screen, as Splash leaves a logged-in user. */
    HomePageAfterLogin home() {
        return Robolectric.buildActivity(HomePageAfterLogin.class).setup().get();
    }

    /** The intent the screen started last; it must open the given screen. */
    static Intent started(Activity from, Class<?> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing was started", next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Opens the screen the activity just started, with the intent it sent. */
    static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> screen) {
        return Robolectric.buildActivity(screen, started(from, screen)).setup();
    }

    /** The text a share chooser started by the activity carries. */
    static String sharedText(Activity from) {
        Intent chooser = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** A row of a list as its adapter builds it, with the listeners the adapter sets. */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** A row of a recycler view, made and bound by its adapter. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static View item(RecyclerView recycler, int position) {
        RecyclerView.Adapter adapter = recycler.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    static int count(ListView list) {
        return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }

    /** Scrolls the list to its last row and lets it come to rest, as a fling that ends there does. */
    static void scrollToEnd(ListView list) {
        list.setSelection(list.getCount() - 1);
        waitUntil(() -> list.getLastVisiblePosition() == list.getCount() - 1);
        stopScrolling(list);
    }

    static void stopScrolling(AbsListView list) {
        AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /**
     * Opens a list screen while its server calls wait in AsyncTask's serial queue, and stops a scroll on its
     * list before any reply has come; then lets the calls go.
     */
    static <T extends Activity> T scrolledBeforeAnyReply(Supplier<T> open, int listId) {
        CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        try {
            T screen = open.get();
            stopScrolling(screen.findViewById(listId));
            return screen;
        } finally {
            hold.countDown();
        }
    }

    static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** The leads the server stored of one kind for one user. */
    static JSONArray leads(String kind, String userId) {
        JSONArray out = new JSONArray();
        JSONArray all = server.leads();
        for (int i = 0; i < all.length(); i++) {
            JSONObject lead = all.optJSONObject(i);
            if (lead.optString("kind").equals(kind) && lead.optString("user").equals(userId)) {
                out.put(lead);
            }
        }
        return out;
    }
}
