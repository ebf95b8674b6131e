/*
 * Static helpers over one private SharedPreferences file, named after this class, that keep the
 * banner list as Gson JSON, the last successful update time and the impression count. Every key is
 * prefixed with the file name. Writes use apply, so memory is updated at once and disk
 * asynchronously.
 */
package com.belvonex.controlcenter.banner.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import com.belvonex.controlcenter.banner.items.BannerSelection;

public class BannerPrefs {

    public static final String PREFS_NAME = BannerPrefs.class.getName() + "prefs";

    private static String PERIOD_KEY = PREFS_NAME + "period.key";

    private static String AD_NETWORK_KEY = PREFS_NAME + "ad.network.key";

    private static String UPDATE_TIME_KEY = PREFS_NAME + "home.ads.banner.update.time.new";

    private static String CURRENT_LIST_KEY = PREFS_NAME + "home.ads.banner.current.list.new";

    private static final String IMPRESSION_NUMBER_KEY = PREFS_NAME + "home.ads.banner.impression.number";

    private static final String AD_NETWORK_ID_KEY = PREFS_NAME + "ad.network.aid";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor getEditor(Context context) {
        return getPrefs(context).edit();
    }

    public static void putInt(Context context, String key, int value) {
        getEditor(context).putInt(key, value).apply();
    }

    private static void putLong(Context context, String key, long value) {
        getEditor(context).putLong(key, value).apply();
    }



    public static void putString(Context context, String key, String value) {
        getEditor(context).putString(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        return getPrefs(context).getString(key, defValue);
    }

    public static int getInt(Context context, String key, int defValue) {
        return getPrefs(context).getInt(key, defValue);
    }

    /**
     * The int default is widened to long.
     */
    private static long getLong(Context context, String key, int defValue) {
        return getPrefs(context).getLong(key, defValue);
    }

    public static void saveUpdateTime(Context context, long time) {
        putLong(context, UPDATE_TIME_KEY, time);
    }


    public static long getUpdateTime(Context context) {
        // Returns 0 when nothing was saved, which makes the cache look expired.
        return getLong(context, UPDATE_TIME_KEY, 0);
    }

    public static void saveBanners(Context context, List<BannerSelection> list) {
        Gson gson = new Gson();
        // The whole list is serialized, including each entry's selection flag, so the chosen
        // banner survives between loads.
        String json = gson.toJson(list);
        putString(context, CURRENT_LIST_KEY, json);
    }

    public static List<BannerSelection> loadBanners(Context context) {
        Type listType = new TypeToken<List<BannerSelection>>() {
        }.getType();
        String json = getString(context, CURRENT_LIST_KEY, "");
        Gson gson = new Gson();
        // Callers treat a null or empty result as no cached banners.
        return gson.fromJson(json, listType);

    }

    public static int getImpressionCount(Context context) {
        // Defaults to 0, the start of an impression run.
        return getInt(context, IMPRESSION_NUMBER_KEY, 0);
    }

    public static void setImpressionCount(Context context, int num) {
        BannerPrefs.putInt(context, IMPRESSION_NUMBER_KEY, num);
    }
}
