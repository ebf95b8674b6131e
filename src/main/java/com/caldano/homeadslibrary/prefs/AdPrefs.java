/*
 * Wraps one private SharedPreferences file for the ads library. It keeps the ad list as a single
 * string and a display number as an int. Every write uses apply, which persists in the background
 * while a read right after already sees the new value. Each public method takes a Context and
 * fetches the preferences again.
 */
package com.caldano.homeadslibrary.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.caldano.homeadslibrary.model.AdItem;

import java.util.ArrayList;

public class AdPrefs {

    private static String prefsName = "adslib_prefs";
    /**
     * This key has the same text as the file name, but the two don't collide: one names the file
     * and the other a key inside it.
     */
    private static String adsListKey = "adslib_prefs";
    private static String displayNumberKey = "display_number";

    private static SharedPreferences getPrefs(Context context){
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor getEditor(Context context){
        return getPrefs(context).edit();
    }

    private static void putInt(Context context, String key, int value) {
        getEditor(context).putInt(key, value).apply();
    }

    private static int getInt(Context context, String key, int defValue) {
        return getPrefs(context).getInt(key, defValue);
    }


    private static void putString(Context context, String key, String value) {
        getEditor(context).putString(key, value).apply();
    }

    private static String getString(Context context, String key, String defValue) {
        return getPrefs(context).getString(key, defValue);
    }

    public static void saveAds(Context context, ArrayList<AdItem> arrayList){
        // ArrayList.toString wraps each AdItem's toString in brackets, so the stored value is text
        // for comparison and cannot be turned back into objects.
        putString(context, adsListKey, arrayList.toString());
    }

    public static String loadAds(Context context){
        return getString(context, adsListKey, "");
    }

    public static void saveDisplayNumber(Context context, int number){
        putInt(context, displayNumberKey, number);
    }

    public static int getDisplayNumber(Context context) {
        // Returns 1 when no number has been saved.
        return getInt(context, displayNumberKey, 1);
    }
}
