/*
 * Turns data-only push messages into system notifications that open PushRedictActivity.
 * onMessageReceived reads the message data and unpacks a nested JSON string held under
 * "tickerText". It then picks one of two builders, depending on whether that nested object carries
 * an image url. Both builders recreate the "User" channel and attach a PendingIntent that carries
 * the routing extras. Both use the numeric notId as the request code and as the notification id.
 * The image path downloads the picture on the calling thread before it posts, using the shared
 * fields baseUrl, imageUrl and bigPictureStyle.
 */
package com.tortenia.user.beforelogin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import com.tortenia.user.PushRedictActivity;
import com.tortenia.user.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

import androidx.core.app.NotificationCompat;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * baseUrl is reloaded from resources at the start of every message, so it is always set before
     * showImageNotification reads it.
     */
    String imageUrl, baseUrl;
    NotificationCompat.BigPictureStyle bigPictureStyle;
    /**
     * A 0 ms delay followed by 500 ms of vibration; only the notification builders use it, because
     * the channel's pattern is overwritten later.
     */
    long[] vibrationPattern = {0, 500};

    /**
     * Token refreshes are ignored, so nothing here stores or forwards a new registration token.
     */
    @Override
    public void onNewToken(String s) {

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        baseUrl = getResources().getString(R.string.base_url_image);
        Map<String, String> params = remoteMessage.getData();
        JSONObject object = new JSONObject(params);
        // A message with no data payload yields an empty object and produces no notification.
        if (object.length() != 0) {
            Log.e("push test >>>>", object.toString());
            try {

                // getString throws JSONException when a key is absent, and the catch below
                // swallows it, so a message missing any required key is silently dropped.
                String message = object.getString("message");
                String title = object.getString("title");
                String notId = object.getString("notId");
                String tickerText = object.getString("tickerText");
                // tickerText must itself be a JSON object string; all routing fields are read from
                // it, and only its "title" key is optional.
                JSONObject jsonobject = new JSONObject(tickerText);
                String activity_class = jsonobject.getString("activity_class");
                String pid = jsonobject.getString("pid");
                String did = jsonobject.getString("did");
                String url = jsonobject.getString("url");
                String push_id = jsonobject.getString("push_id");
                String type = jsonobject.getString("type");
                String p_title = "";
                if (jsonobject.has("title"))
                    p_title = jsonobject.getString("title");
                // An empty url selects the text-only notification; any other value, even one with
                // no image behind it, goes down the image path.
                if (jsonobject.getString("url").equals("")) {
                    sendNotificationWithoutImage(notId, title, message, activity_class, pid, did, push_id, type, p_title);
                } else {
                    showImageNotification(notId, title, message, activity_class, pid, did, url, push_id, type, p_title);
                    // This runs after showImageNotification has set imageUrl to baseUrl plus url,
                    // so the field ends up holding the bare url.
                    imageUrl = url;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void sendNotificationWithoutImage(String notificationId, String title, String body,
                                           String cls, String pid, String did, String push_id, String type,String p_title) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();


        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationChannel channel = new NotificationChannel("User", "Channel Name", NotificationManager.IMPORTANCE_LOW);
        channel.enableLights(true);
        channel.setShowBadge(true);
        channel.setLightColor(getResources().getColor(R.color.red));
        channel.enableVibration(true);
        channel.setVibrationPattern(vibrationPattern);
        channel.setSound(defaultSoundUri, audioAttributes);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        // This second call replaces the {0, 500} pattern set above, so the channel keeps the
        // nine-value pattern.
        channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
        // Recreating a channel id that already exists does not reset its importance, sound or
        // vibration, so the settings from the first creation stay in effect.
        notificationManager.createNotificationChannel(channel);

        // These extras are what PushRedictActivity receives; this path adds no "url" extra.
        Intent intent = new Intent(this, PushRedictActivity.class);
        intent.putExtra("activity", cls);
        intent.putExtra("pid", pid);
        intent.putExtra("did", did);
        intent.putExtra("push_id", push_id);
        intent.putExtra("type", type);
        intent.putExtra("p_title", p_title);


        String channelId = "User";
        try {
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            // Adds the back stack
            stackBuilder.addParentStack(PushRedictActivity.class);
            // Adds the Intent to the top of the stack
            stackBuilder.addNextIntent(intent);
        } catch (java.lang.NoClassDefFoundError e) {
            Log.e("Issue", "sendNotificationWithoutImage: " + e.toString());
        }

        // Integer.parseInt throws on a non-numeric notId, which ends the whole message in
        // onMessageReceived's catch. Sharing one request code per notId means FLAG_UPDATE_CURRENT
        // overwrites the extras of an earlier intent with the same id.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        this,
                        Integer.parseInt(notificationId),
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


        // setChannelId later replaces the "4655" given here, so the notification posts to the
        // "User" channel. Of the two BigTextStyle calls, only the body one survives.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "4655")
                        .setAutoCancel(true)
                        .setContentTitle(title)
                        // small notification icon
                        .setSmallIcon(R.drawable.notification_small_icon)
                        .setPriority(NotificationCompat.PRIORITY_LOW)
                        .setContentText(body)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.app_icon))
                        .setSound(soundUri)
                        .setColor(getResources().getColor(R.color.red))
                        .setVibrate(vibrationPattern)
                        .setChannelId(channelId)
                        .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                        .setDefaults(Notification.DEFAULT_LIGHTS)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(title))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                        .setWhen(System.currentTimeMillis())
                        .setChannelId("User")
                        .setContentInfo("")
                        .setContentIntent(resultPendingIntent);

        // Reusing notId as the notification id means a second push with the same notId replaces
        // the first instead of stacking.
        notificationManager
                .notify(
                        Integer.parseInt(notificationId),
                        notificationBuilder.build()
                );


    }


    private void showImageNotification(String notificationId, String title, String body,
                                       String cls, String pid, String did, String url, String push_id, String type, String p_title) {

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // The same channel setup as the text-only path, so both notification kinds share the
        // "User" channel and its first-created settings.
        NotificationChannel channel = new NotificationChannel("User", "Channel Name", NotificationManager.IMPORTANCE_LOW);
        channel.enableLights(true);
        channel.setShowBadge(true);
        channel.setLightColor(getResources().getColor(R.color.red));
        channel.enableVibration(true);
        channel.setVibrationPattern(vibrationPattern);
        channel.setSound(defaultSoundUri, audioAttributes);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});


        notificationManager.createNotificationChannel(channel);


        //intent forwards to redirect activity
        Intent intent = new Intent(this, PushRedictActivity.class);
        intent.putExtra("activity", cls);
        intent.putExtra("pid", pid);
        intent.putExtra("did", did);
        // Only the image path forwards the raw, unprefixed url to the redirect activity.
        intent.putExtra("url", url);
        intent.putExtra("push_id", push_id);
        intent.putExtra("type", type);
        intent.putExtra("p_title", p_title);

        // Plain concatenation with no separator added: if base_url_image is B and url is
        // "p/1.jpg", the fetch targets B followed directly by "p/1.jpg".
        imageUrl = baseUrl + url;
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        this,
                        Integer.parseInt(notificationId),
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );



        Bitmap bitmap;
        try {
            URL imageLink = new URL(imageUrl);
            // The stream is read on the thread running onMessageReceived, so posting waits for the
            // download. A getContent result that is not an InputStream throws ClassCastException,
            // which is not an IOException; it escapes here and is caught in onMessageReceived, so
            // nothing is shown.
            try (InputStream in = (InputStream) imageLink.getContent()) {
                // decodeStream returns null when the bytes are not a decodable image, which has
                // the same effect as a failed download.
                bitmap = BitmapFactory.decodeStream(in);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // On a network failure the notification is still posted, with a BigPictureStyle
            // holding no picture.
            bitmap = null;
        }
        bigPictureStyle = new NotificationCompat.BigPictureStyle().bigPicture(bitmap);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "4655")
                        .setAutoCancel(true)
                        .setContentTitle(title)
                        // small notification icon
                        .setSmallIcon(R.drawable.notification_small_icon)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.app_icon))
                        .setContentText(body)
                        .setSound(soundUri)
                        .setColor(getResources().getColor(R.color.red))
                        .setVibrate(vibrationPattern)
                        .setPriority(NotificationCompat.PRIORITY_LOW)
                        .setContentIntent(resultPendingIntent)
                        .setChannelId("User")
                        .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                        .setDefaults(Notification.DEFAULT_LIGHTS)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(title))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                        .setWhen(System.currentTimeMillis())
                        .setContentInfo("");

        // Setting the style again replaces the BigTextStyle chosen above, so the expanded view
        // shows the picture rather than the full body text.
        notificationBuilder.setStyle(bigPictureStyle);

        // The same notId serves as the PendingIntent request code above, which keeps the
        // notification and its tap intent paired.
        notificationManager.notify(Integer.parseInt(notificationId), notificationBuilder.build());


    }


}
