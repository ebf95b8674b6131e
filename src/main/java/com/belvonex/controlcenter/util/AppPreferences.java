/*
 * Keeps app settings in one private SharedPreferences file. The file name comes from the class
 * name, and every feature key uses that name as its prefix. Typed get/put helpers wrap the
 * preferences, and the named setting accessors are built on those helpers. The selected-app list
 * and the widget list are stored as JSON strings with Gson and parsed back through a TypeToken.
 * When no app list has been saved, the first four launchable installed apps are returned instead.
 * Boolean writes use commit, which is synchronous, while string and int writes use apply, which is
 * asynchronous.
 */
package com.belvonex.controlcenter.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.debug.log.DebugLog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belvonex.controlcenter.otherapps.AppEntry;
import com.belvonex.controlcenter.widgets.WidgetItem;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility for working with SharedPreferences.
 */
public class AppPreferences {

    /**
     * Serves as both the preferences file name and the prefix of every key below, so renaming or
     * moving the class changes the file name and every key at once.
     */
    private final static String prefsName = AppPreferences.class.getName() + ".preferences_key";

    /**
     * Each call looks the preferences up by name in private mode; no instance is held in a field
     * here.
     */
    private static SharedPreferences prefs(final Context context) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor prefsEditor(final Context context) {
        return prefs(context).edit();
    }

    public static void putBoolean(final Context context, @NonNull final String key, final boolean value) {
        // commit() writes synchronously and blocks until the value is persisted, unlike the
        // apply() used by the string and int setters.
        prefsEditor(context).putBoolean(key, value).commit();
    }

    public static boolean getBoolean(final Context context, @NonNull final String key, final boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void putString(final Context context, @NonNull final String key, @Nullable final String value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // read straight after this call already sees the new string.
        prefsEditor(context).putString(key, value).apply();
    }

    public static String getString(Context context, @NonNull String key, @Nullable final String def) {
        return prefs(context).getString(key, def);
    }

    /**
     * A missing key comes back as "", which the JSON list readers below treat as "nothing saved".
     */
    public static String getStringOrEmpty(Context context, @NonNull String key) {
        return getString(context, key, "");
    }

    public static void putInt(Context context, @NonNull String key, final int value) {
        prefsEditor(context).putInt(key, value).apply();
    }

    public static int getInt(final Context context, @NonNull final String key, final int def) {
        return prefs(context).getInt(key, def);
    }

    private final static String autoRotateKey = prefsName + ".auto_rotate";
    private final static String thumbVisibleKey = prefsName + ".thumb_visible";
    private final static String vibrationKey = prefsName + ".vibration";
    private final static String configuredKey = prefsName + ".configured";
    private final static String firstTimeKey = prefsName + ".first.time";
    private final static String adsCountKey = prefsName + ".ads.count";
    private final static String selectedAppsKey = prefsName + ".selected.apps";
    private final static String blurWallpaperKey = prefsName + ".blur.wallpaper";
    private final static String showPremiumAppsKey = prefsName + ".show.premium.apps";
    private final static String premiumUserKey = prefsName + ".premium.user";
    private final static String notificationPanelKey = prefsName + ".notification.panel";
    private final static String widgetsPanelKey = prefsName + ".widgets.panel";
    private final static String gravityTopKey = prefsName + ".gravity.top";

    /**
     * Like every boolean flag here, this defaults to false until something is stored.
     */
    public static boolean isThumbVisible(final Context context) {
        return getBoolean(context, thumbVisibleKey, false);
    }

    public static void setVibration(final Context context, boolean on) {
        putBoolean(context, vibrationKey, on);
    }

    public static boolean isVibrationOn(final Context context) {
        return getBoolean(context, vibrationKey, false);
    }

    public static void setConfigured(final Context context, boolean on) {
        putBoolean(context, configuredKey, on);
    }

    /**
     * Both conditions must hold: with count 1 this is false, with count 2 and no premium flag it
     * is true, and with the premium flag set it is false whatever the count.
     */
    public static boolean shouldShowAds(final Context context) {
        return !isPremiumUser(context) && getAdsCount(context) >= 2;
    }

    public static int getAdsCount(Context context) {
        return getInt(context, adsCountKey, 0);
    }

    public static void setAdsCount(Context context, int adsCount) {
        putInt(context, adsCountKey, adsCount);
    }

    public static boolean isShowPremiumApps(Context context) {
        return getBoolean(context, showPremiumAppsKey, false);
    }

    public static void setShowPremiumApps(Context context, boolean show) {
        putBoolean(context, showPremiumAppsKey, show);
    }

    public static boolean isPremiumUser(final Context context) {
        return getBoolean(context, premiumUserKey, false);
    }

    public static void setPremiumUser(final Context context, final boolean premium) {
        // Logs the calling context's class name and the new flag before the value is stored.
        DebugLog.log(context.getClass().getName() + " " + premium);
        putBoolean(context, premiumUserKey, premium);
    }

    public static boolean isGravityTop(final Context context) {
        return getBoolean(context, gravityTopKey, false);
    }

    public static void setGravityTop(final Context context, boolean isTop) {
        putBoolean(context, gravityTopKey, isTop);
    }

    /**
     * The whole list is stored as one JSON string. An empty list is written as "[]", which is not
     * "", so getSelectedApps then returns that empty list rather than the defaults.
     */
    public static void saveSelectedApps(Context context, List<AppEntry> apps) {
        Gson gson = new Gson();
        String listString = gson.toJson(apps);
        putString(context, selectedAppsKey, listString);
    }

    public static List<AppEntry> getSelectedApps(Context context) {
        // The anonymous TypeToken subclass keeps the generic type List<AppEntry>, which Gson needs
        // because erasure hides the element type at runtime.
        Type type = new TypeToken<List<AppEntry>>() {
        }.getType();
        // Only an empty string counts as unsaved. Any stored text, including "[]", is parsed as
        // JSON.
        if (!getStringOrEmpty(context, selectedAppsKey).equals(""))
            return new Gson().fromJson(getStringOrEmpty(context, selectedAppsKey), type);
        else {
            // The defaults are not stored, so the installed apps are scanned again on every call
            // until a list is saved.
            return getInstalledAppsDefault(context);
        }

    }

    private static List<AppEntry> getInstalledAppsDefault(Context context) {
        final PackageManager pm = context.getPackageManager();
        // Which four apps are chosen depends only on the order in which PackageManager returns
        // installed applications.
        final List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        List<AppEntry> apps = new ArrayList<>();
        int i = 0;
        // Pick the first four launchable apps.
        while (apps.size() < 4 && i < packages.size()) {
            // i moves forward for every package, launchable or not. The loop stops at four apps or
            // at the end of the list, so fewer than four may come back.
            ApplicationInfo packageInfo = packages.get(i);
            if (hasLaunchIntent(pm, packageInfo.packageName)) {
                AppEntry app = new AppEntry(pm.getApplicationLabel(packageInfo).toString(), packageInfo.packageName);
                // Default entries come back already marked as checked.
                app.setChecked(true);
                apps.add(app);
            }
            i++;
        }
        return apps;
    }

    private static boolean hasLaunchIntent(final PackageManager pm, String packageName) {
        // A package with no launcher activity yields a null intent and is skipped.
        return pm.getLaunchIntentForPackage(packageName) != null;
    }

    public static boolean isNotificationPanelEnabled(Context context) {
        return getBoolean(context, notificationPanelKey, false);
    }

    public static void setNotificationPanel(Context context, boolean enabled) {
        putBoolean(context, notificationPanelKey, enabled);
    }


    /**
     * Returns a new empty list when nothing has been saved, so callers never receive null for that
     * case.
     */
    public static ArrayList<WidgetItem> getWidgetItems(Context context) {
        Gson gson = new Gson();
        String listOfWidgets = getString(context, widgetsPanelKey, "");
        ArrayList<WidgetItem> widgetItems = new ArrayList<>();
        TypeToken<ArrayList<WidgetItem>> listType = new TypeToken<ArrayList<WidgetItem>>() {
        };
        // The fresh empty list is replaced only when a stored JSON string exists.
        if (!listOfWidgets.equals(""))
            widgetItems = gson.fromJson(listOfWidgets, listType.getType());
        return widgetItems;
    }

    public static void saveWidgetItems(Context context, ArrayList<WidgetItem> widgetItems) {
        Gson gson = new Gson();
        String widgetString = gson.toJson(widgetItems);
        // Overwrites the whole stored list; no merging with earlier entries takes place.
        putString(context, widgetsPanelKey, widgetString);
    }

}
