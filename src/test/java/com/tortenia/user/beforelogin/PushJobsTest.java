/*
 * Drives the app's push handling under Robolectric. message builds the data map, and deliver hands
 * it to MyFirebaseMessagingService and reads back whatever the shadow NotificationManager holds
 * under the given id. Each test then follows the notification's content intent through
 * PushRedictActivity to the next screen. AppTest helpers, called first in each test, set the
 * starting state: a logged-in user, or only a chosen language. A class-level setup changes
 * URLConnection's image handling once per JVM so that getContent on image types returns the raw
 * stream.
 */
package com.tortenia.user.beforelogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.tortenia.user.AppTest;
import com.tortenia.user.HomePageAfterLogin;
import com.tortenia.user.PushRedictActivity;
import com.tortenia.user.SeedDealListActivity;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A push message becomes a notification that leads, through PushRedictActivity and home, to its screen. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest extends AppTest {

    /** A data message as the server sends it: the routing fields travel as JSON in tickerText. */
    private static Map<String, String> message(String notId, String url) throws Exception {
        Map<String, String> data = new HashMap<>();
        data.put("title", "Seed stock");
        data.put("message", "Fresh vannamei seed near you");
        data.put("notId", notId);
        // The routing fields are nested JSON inside one string value, so tests that drop a routing
        // field must parse, edit and re-serialise this string rather than remove a map key.
        data.put("tickerText", new JSONObject().put("activity_class", "com.tortenia.user.SeedDealListActivity")
                .put("pid", "1").put("did", "0").put("url", url).put("push_id", "77").put("type", "seed")
                .put("title", "Vannamei").toString());
        return data;
    }

    /** Delivers the message to the app's messaging service; returns the notification posted under notId, if any. */
    private Notification deliver(Map<String, String> data, int notId) {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // Calls onMessageReceived directly on a created service, so whatever it posts is posted
        // synchronously before the notification manager is read below.
        service.onMessageReceived(new RemoteMessage.Builder("standin@fcm.googleapis.com").setData(data).build());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Null when nothing was posted under notId, which is what the missing-field test asserts
        // on.
        return shadowOf(manager).getNotification(notId);
    }

    @Test
    public void aTappedPushOpensItsScreenThroughHome() throws Exception {
        loggedInUser();
        // An empty url gives a notification without a picture; id 5 must match the notId inside
        // the message or the lookup returns null.
        Notification posted = deliver(message("5", ""), 5);
        assertEquals("Seed stock", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Fresh vannamei seed near you", posted.extras.getString(Notification.EXTRA_TEXT));

        // The PendingIntent's saved intent is what a tap would fire, so the redirect activity is
        // built from exactly what the notification carries.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        PushRedictActivity redirect = Robolectric.buildActivity(PushRedictActivity.class, tap).setup().get();
        assertTrue(redirect.isFinishing());
        Intent toHome = shadowOf(redirect).getNextStartedActivity();
        assertEquals(HomePageAfterLogin.class.getName(), toHome.getComponent().getClassName());
        // push_id comes from the JSON in tickerText ("77"), proving the routing fields survive the
        // hop to home.
        assertEquals("77", toHome.getStringExtra("push_id"));

        HomePageAfterLogin home = Robolectric.buildActivity(HomePageAfterLogin.class, toHome).setup().get();
        // Home, started with the forwarded extras, must itself start the screen named by
        // activity_class, carrying pid "1" and title "Vannamei".
        Intent screen = shadowOf(home).getNextStartedActivity();
        assertEquals(SeedDealListActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("1", screen.getStringExtra("pid"));
        assertEquals("Vannamei", screen.getStringExtra("title"));
    }

    /** On Android URLConnection.getContent() answers an image with its stream; the JVM's answers an AWT image source. */
    @BeforeClass
    public static void imagesComeAsStreamsAsOnAndroid() {
        try {
            // Returning null for non-image types leaves every other content type on the JVM's
            // default handlers.
            URLConnection.setContentHandlerFactory(type -> !type.startsWith("image/") ? null : new ContentHandler() {
                @Override
                public Object getContent(URLConnection connection) throws IOException {
                    return connection.getInputStream();
                }
            });
        } catch (Error alreadySet) {
            // Set once for the JVM.
        }
    }

    @Test
    public void aPushWithAnImageShowsTheBigPictureAndALoggedOutTapGoesToLogin() throws Exception {
        // Only a language is chosen and nobody is logged in, so the tap below must lead to login
        // instead of home.
        chooseEnglish();
        Notification posted = deliver(message("6", "push/seed.png"), 6);
        // A picture extra is present only when the image at url was fetched and set on the
        // notification.
        assertNotNull(posted.extras.get(Notification.EXTRA_PICTURE));

        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals("push/seed.png", tap.getStringExtra("url"));
        PushRedictActivity redirect = Robolectric.buildActivity(PushRedictActivity.class, tap).setup().get();
        assertEquals(SocialLoginActivity.class.getName(),
                shadowOf(redirect).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aMessageLackingAFieldPostsNothing() throws Exception {
        // Each pass drops one field from a fresh message; the field name is the assertion message,
        // so a failure names the field.
        for (String field : new String[] {"message", "tickerText"}) {
            Map<String, String> data = message("7", "");
            data.remove(field);
            assertNull(field, deliver(data, 7));
        }
        Map<String, String> noRoute = message("7", "");
        JSONObject route = new JSONObject(noRoute.get("tickerText"));
        // Without pid the route is incomplete, and nothing may be posted even though title and
        // message are present.
        route.remove("pid");
        noRoute.put("tickerText", route.toString());
        assertNull(deliver(noRoute, 7));
        // A notId that does not parse as a number must also post nothing under id 7.
        assertNull(deliver(message("not a number", ""), 7));
    }
}
