/*
 * Tests the notifications list reached from home's tile: how rows render, what a row tap opens,
 * marking read, swipe deletion and bulk deletion, checked both on screen and on the server
 * account. openList sets the mobile field that onServer reads, so it must run before any server
 * count is taken. Rows are RecyclerView view holders, looked up only after idling the main looper
 * so that layout has bound them.
 */
package com.tortenia.user;

import static com.tortenia.user.HomeJobsTest.flashAd;
import static com.tortenia.user.HomeJobsTest.homeFromStart;
import static com.tortenia.user.HomeJobsTest.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The notifications screen, as home opens it, on a new user's three welcome notifications. */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest extends AppTest {

    /**
     * Set by openList; onServer reads the account through it.
     */
    private String mobile;

    /** A new user's notifications screen, opened from home's tile, its flash ad closed and its list loaded. */
    private NotificationActivity openList() throws Exception {
        mobile = loggedInUser();
        HomePageAfterLogin home = homeFromStart(new Intent());
        flashAd().dismiss();
        home.findViewById(R.id.home_notifications).performClick();
        // Home starts the list for a result; the intent comes from the for-result queue, and the
        // following call drains the plain started-activity queue of the same start.
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).getNextStartedActivity();
        NotificationActivity list = Robolectric.buildActivity(NotificationActivity.class, intent).setup().get();
        flashAd().dismiss();
        // Waits for an adapter holding exactly three rows, the count this list starts with here.
        waitUntil(() -> rows(list).getAdapter() != null && rows(list).getAdapter().getItemCount() == 3);
        return list;
    }

    private static RecyclerView rows(NotificationActivity list) {
        return list.findViewById(R.id.notirecycler_view);
    }

    private static View row(NotificationActivity list, int position) {
        // Idles so the RecyclerView lays out; findViewHolderForAdapterPosition returns null for an
        // unbound position, which would throw here.
        ShadowLooper.idleMainLooper();
        return rows(list).findViewHolderForAdapterPosition(position).itemView;
    }

    private int onServer() throws Exception {
        // Counts notifications stored on the server account, independent of what the list shows.
        return server.account(mobile).getJSONArray("notifications").length();
    }

    @Test
    public void theListShowsTheServersNotesAndARowOpensItsScreen() throws Exception {
        NotificationActivity list = openList();
        assertEquals("Feed from BlueLagoon", ((TextView) row(list, 0).findViewById(R.id.notif_title)).getText().toString());

        // The loaded adapter is kept to detect the reload: opening a row marks it read and the
        // screen sets a new adapter, so a different instance confirms the refresh.
        RecyclerView.Adapter<?> loaded = rows(list).getAdapter();
        row(list, 1).performClick();
        Intent offers = shadowOf(list).getNextStartedActivity();
        assertEquals(OffersTabActivity.class.getName(), offers.getComponent().getClassName());
        assertEquals("Offers", offers.getStringExtra("title"));
        // The opened one is read on the server, and the list comes again.
        waitUntil(() -> rows(list).getAdapter() != loaded);
        // Index 1 on the server is the row just opened, its read flag now "1".
        assertEquals("1", server.account(mobile).getJSONArray("notifications").getJSONObject(1).getString("read"));

        row(list, 0).performClick();
        Intent brand = shadowOf(list).getNextStartedActivity();
        assertEquals(ProductBrandListActivity.class.getName(), brand.getComponent().getClassName());
        // Row 0 leads to the brand list with tid "1", type "brand" and the title the notification
        // carries.
        assertEquals("1", brand.getStringExtra("tid"));
        assertEquals("brand", brand.getStringExtra("type"));
        assertEquals("BlueLagoon Feeds", brand.getStringExtra("title"));

        row(list, 2).performClick();
        // Row 2 starts nothing.
        assertNull(shadowOf(list).getNextStartedActivity());

        // Marking all read hands the server's unread count back: one left.
        MenuItemCompat.getActionView(menu(list).findItem(R.id.action_clear_count)).performClick();
        waitUntil(list::isFinishing);
        assertEquals(1, shadowOf(list).getResultCode());
        assertEquals("1", shadowOf(list).getResultIntent().getStringExtra("ncount"));
    }

    @Test
    public void aSwipeDeletesOneAndTheIconDeletesAllOnceConfirmed() throws Exception {
        NotificationActivity list = openList();
        // The ItemTouchHelper is the list's first item decoration and keeps its callback in the
        // private mCallback field, so reflection reaches it to simulate a swipe without touch
        // events.
        ItemTouchHelper helper = (ItemTouchHelper) rows(list).getItemDecorationAt(0);
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ShadowLooper.idleMainLooper();
        ((ItemTouchHelper.Callback) callback.get(helper)).onSwiped(rows(list).findViewHolderForAdapterPosition(1),
                ItemTouchHelper.LEFT);
        waitUntil(() -> rows(list).getAdapter().getItemCount() == 2);
        assertEquals(2, onServer());

        View icon = MenuItemCompat.getActionView(menu(list).findItem(R.id.action_notifications));
        icon.performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Choosing negative on the confirm dialog closes it and deletes nothing, leaving two on
        // the server.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(confirm.isShowing());
        assertEquals(2, onServer());

        icon.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> list.findViewById(R.id.grid_view_emptyview).getVisibility() == View.VISIBLE);
        assertEquals(0, onServer());
        assertTrue(rows(list).getVisibility() == View.GONE);
    }
}
