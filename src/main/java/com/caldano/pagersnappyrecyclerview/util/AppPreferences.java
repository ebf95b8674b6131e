/*
 * Keeps app settings in one private SharedPreferences file, with every key prefixed by the file
 * name. Named helpers such as setAppRated or isDialerAdEnabled call the generic putBoolean,
 * getBoolean, putString, getString and remove, and most of them switch to the application context
 * first. A FeedbackRecord is stored as one Gson JSON string. Boolean writes use commit, which
 * writes synchronously, while string writes and removals use apply, which updates memory at once
 * and writes to disk later.
 */
package com.caldano.pagersnappyrecyclerview.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.caldano.pagersnappyrecyclerview.ui.settings.feedback.FeedbackRecord;

public class AppPreferences {
    /**
     * Gives "com.caldano.pagersnappyrecyclerview.util.AppPreferences.preferences_key", so
     * VIBRATION_ENABLED, for example, becomes that text followed by ".vibration_enabled".
     */
    private static final String PREFERENCES_NAME = AppPreferences.class.getName() + ".preferences_key";
    private static final String VIBRATION_ENABLED = PREFERENCES_NAME + ".vibration_enabled";
    private static final String LOCKSCREEN_ENABLED = PREFERENCES_NAME + ".lockscreen_enabled";
    private static final String WAKELOCK_ENABLED = PREFERENCES_NAME + ".wakelock_enabled";
    private static final String HOUR24_FORMAT = PREFERENCES_NAME + ".24h_format";
    private static final String SECURITY = PREFERENCES_NAME + ".security";
    private static final String DARKEN_WALLPAPER = PREFERENCES_NAME + ".darken_wallpaper";
    private static final String HIDE_SENSITIVE_NOTIFICATIONS = PREFERENCES_NAME + ".hide_sensitive_notifications";
    private static final String INTRUDER_SELFIE = PREFERENCES_NAME + ".intruder_selfie";
    private static final String SHOW_ALBUM_COVER = PREFERENCES_NAME + ".show_album_cover";
    private static final String WALLPAPER_IMAGE = PREFERENCES_NAME + ".wallpaper_image";
    private static final String BLURRED_WALLPAPER_IMAGE = PREFERENCES_NAME + ".blurred_wallpaper_image";
    private static final String AUTO_ROTATE = PREFERENCES_NAME + ".auto_rotate";
    private static final String FIRST_TIME = PREFERENCES_NAME + ".first_time";
    private static final String ALLOWED_APPLICATIONS = PREFERENCES_NAME + ".allowed_applications";
    private static final String SHOW_TEMPERATURE_IN_CELSIUS = PREFERENCES_NAME + ".show_temperature_in_celcius";
    private static final String FORGOTTEN_EMAIL = PREFERENCES_NAME + ".forgotten_email";
    private static final String FORGOTTEN_EMAIL_SEND_TIME = PREFERENCES_NAME + ".forgotten_email_send_time";
    private static final String ROOT_LAYOUT_VISIBLE = PREFERENCES_NAME + ".root_layout_visible";
    private static final String DIALOG_AD_COUNT = PREFERENCES_NAME + ".dialog_ad_count";
    /**
     * These keys are public so other classes can read or write them through the generic accessors.
     */
    public static final String NOTIFICATION_STYLE = PREFERENCES_NAME + ".notifiacation_style";
    public static final String QUICK_REPLY = PREFERENCES_NAME + ".quick_reply";
    public static final String QUICK_REPLY_SMS = PREFERENCES_NAME + ".quick_reply_sms";
    public static final String ICON_SIZE = PREFERENCES_NAME + ".icon_size";
    private static final String APP_RATED = PREFERENCES_NAME + ".app_rated";
    private static final String FEEDBACK = PREFERENCES_NAME + ".feedback";
    private static final String DIALER_AD_KEY = PREFERENCES_NAME + ".dialer_ad_key";

    /**
     * MODE_PRIVATE makes the file readable only by this app.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when nothing is stored or the stored string is empty, otherwise a new
     * FeedbackRecord parsed from the JSON.
     */
    public static FeedbackRecord loadFeedback(Context context) {
        String feedbackJsonString = getString(context.getApplicationContext(), FEEDBACK, null);
        if (!TextUtils.isEmpty(feedbackJsonString)) {
            Gson gson = new Gson();
            return gson.fromJson(feedbackJsonString, FeedbackRecord.class);
        } else {
            return null;
        }
    }

    /**
     * Gson writes a null record as the JSON text null, which loadFeedback then reads back as null.
     */
    public static void saveFeedback(Context context, FeedbackRecord record) {
        Gson gson = new Gson();
        String feedbackJsonString = gson.toJson(record, FeedbackRecord.class);
        putString(context.getApplicationContext(), FEEDBACK, feedbackJsonString);
    }

    /**
     * After this call, loadFeedback returns null until the next saveFeedback.
     */
    public static void clearFeedback(Context context) {
        remove(context.getApplicationContext(), FEEDBACK);
    }


    private static SharedPreferences.Editor getEditor(Context context) {
        return getPrefs(context).edit();
    }

    /**
     * commit blocks until the write finishes, and its success result is ignored.
     */
    public static void putBoolean(Context context, String key, boolean value) {
        getEditor(context).putBoolean(key, value).commit();
    }

    public static boolean getBoolean(Context context, String key, boolean def) {
        return getPrefs(context).getBoolean(key, def);
    }

    /**
     * apply makes the value visible to getString at once, even before it reaches disk.
     */
    public static void putString(Context context, String key, String value) {
        getEditor(context).putString(key, value).apply();
    }

    /**
     * Converts to the application context itself, so callers may pass any context.
     */
    public static void remove(Context context, String key) {
        getEditor(context.getApplicationContext()).remove(key).apply();
    }

    public static String getString(Context context, String key, String def) {
        return getPrefs(context).getString(key, def);
    }

    public static void setAppRated(Context context, boolean rate) {
        putBoolean(context.getApplicationContext(), APP_RATED, rate);
    }

    public static boolean isAppRated(Context context) {
        return getBoolean(context.getApplicationContext(), APP_RATED, false);
    }

    public static void setWallpaper(Context context, String uri) {
        putString(context.getApplicationContext(), WALLPAPER_IMAGE, uri);
    }

    public static void setBlurredWallpaper(Context context, String uri) {
        putString(context.getApplicationContext(), BLURRED_WALLPAPER_IMAGE, uri);
    }

    /**
     * Defaults to true when the key has never been written.
     */
    public static boolean isDialerAdEnabled(Context context) {
        return getBoolean(context, DIALER_AD_KEY, true);
    }

    public static void setDialerAdEnabled(Context context, boolean enabled) {
        putBoolean(context, DIALER_AD_KEY, enabled);
    }

    /**
     * The ICON_SIZE key holds a boolean, where true means small icons and the default is false.
     */
    public static void setSmallIconEnabled(Context context, boolean enabled) {
        putBoolean(context, ICON_SIZE, enabled);
    }

    public static boolean isSmallIconEnabled(Context context) {
        return getBoolean(context, ICON_SIZE, false);
    }

    /**
     * Built like the constants above but declared as a non-final field.
     */
    private static String notificationBadgeKey = PREFERENCES_NAME + ".notification_badge";

    public static boolean isNotificationBadgeEnabled(Context context) {
        return getBoolean(context, notificationBadgeKey, false);
    }

    public static void setNotificationBadgeEnabled(Context context, boolean enabled) {
        putBoolean(context, notificationBadgeKey, enabled);
    }
}
