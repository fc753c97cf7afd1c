package api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

/**
 * The logged-in user's session, the helpline numbers and the intro flag, kept in one
 * SharedPreferences file.
 */
public class SessionManager {

    private static final String PREF_NAME = "session";
    private static final String IS_LOGIN = "is_login";
    private static final String WELCOME_SHOWN = "welcome_shown";
    public static final String KEY_ID = "userid";
    public static final String KEY_TOKEN = "token";
    public static final String KEY_NAME = "username";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_MOBILE = "mobile";
    public static final String KEY_CART = "cart";
    public static final String KEY_IMAGE = "image";

    private final SharedPreferences pref;

    public SessionManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /** Stores every user field and marks the user logged in; also used to update the cart count. */
    public void createLoginSession(String id, String token, String name, String email, String mobile, String cart,
            String image) {
        pref.edit().putBoolean(IS_LOGIN, true).putString(KEY_ID, id).putString(KEY_TOKEN, token)
                .putString(KEY_NAME, name).putString(KEY_EMAIL, email).putString(KEY_MOBILE, mobile)
                .putString(KEY_CART, cart).putString(KEY_IMAGE, image).apply();
    }

    public HashMap<String, String> getUserDetails() {
        HashMap<String, String> user = new HashMap<>();
        for (String key : new String[] {KEY_ID, KEY_TOKEN, KEY_NAME, KEY_EMAIL, KEY_MOBILE, KEY_CART, KEY_IMAGE}) {
            user.put(key, pref.getString(key, ""));
        }
        return user;
    }

    /** Logs the user out: clears the user keys and the login flag; the intro flag and helplines stay. */
    public void logoutUser() {
        SharedPreferences.Editor editor = pref.edit().remove(IS_LOGIN);
        for (String key : new String[] {KEY_ID, KEY_TOKEN, KEY_NAME, KEY_EMAIL, KEY_MOBILE, KEY_CART, KEY_IMAGE}) {
            editor.remove(key);
        }
        editor.apply();
    }

    public boolean isLoggedIn() {
        return pref.getBoolean(IS_LOGIN, false);
    }

    public void savePhoneNumbers(String phone1, String phone2) {
        pref.edit().putString("phone1", phone1).putString("phone2", phone2).apply();
    }

    public HashMap<String, String> getPhoneNumbers() {
        HashMap<String, String> phones = new HashMap<>();
        phones.put("phone1", pref.getString("phone1", ""));
        phones.put("phone2", pref.getString("phone2", ""));
        return phones;
    }

    /** True while the intro slides are still to be shown: a fresh install shows them. */
    public boolean isWelcomeShown() {
        return pref.getBoolean(WELCOME_SHOWN, true);
    }

    public void setWelcomeShown(boolean show) {
        pref.edit().putBoolean(WELCOME_SHOWN, show).apply();
    }
}
