package api;

import android.content.Context;
import android.provider.Settings;

public class DeviceUtils {

    public DeviceUtils() {
    }

    /** A stable id of this device (ANDROID_ID), never null. */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
