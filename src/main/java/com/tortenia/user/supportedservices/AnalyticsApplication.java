package com.tortenia.user.supportedservices;

import android.app.Application;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/** The app's Application: the singleton, the analytics tracker and the one exception reporter. */
public class AnalyticsApplication extends Application {

    private static AnalyticsApplication instance;
    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static AnalyticsApplication getInstance() {
        return instance;
    }

    /** Makes sure the tracker exists. */
    public void initTracker() {
        getDefaultTracker();
    }

    public synchronized Tracker getDefaultTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker("app");
        }
        return tracker;
    }

    /** Logs the exception and reports it as an analytics event; never throws. */
    public void trackException(Exception e) {
        try {
            Log.e("AnalyticsApplication", "exception", e);
            getDefaultTracker().send(new HitBuilders.EventBuilder().setCategory("Exception")
                    .setAction(String.valueOf(e)).build());
        } catch (Exception ignored) {
            // reporting must never throw
        }
    }
}
