/*
 * Static helpers over the default SharedPreferences: restoring models stored as Gson JSON, moving
 * through the API key index, and keeping the server and local timestamps that throttle key
 * downloads. The key update service compares and saves the timestamps, and WeatherApiClient uses
 * the key index.
 */
package com.belvonex.controlcenter.openweathermap;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.belvonex.controlcenter.openweathermap.model.SourceAware;

public abstract class WeatherPrefs {

    //从SERIALIZED中restore数据
    public static <T> T restoreSerialized(SharedPreferences sp, String prefName, Class<T> targetClass) {
        // A stored "null", which Gson writes for a null model, parses back to null here.
        String value = sp.getString(prefName, null);
        if (value != null) {
            T instance = WeatherApiClient.gson.fromJson(value, targetClass);
            if (instance != null)
                ((SourceAware) instance).setSource("From restore data");
            return instance;
        }
        return null;
    }

    //下一个key
    static int nextKeyIndex(Context context) {
        //得到默认的pref
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        //得到当前的index
        int index = sp.getInt("PREF_WEATHER_REQUEST_KEY_INDEX", 0);
        //保存下一个index
        sp.edit().putInt("PREF_WEATHER_REQUEST_KEY_INDEX", index + 1).apply();
        return index;
    }

    //保存时间戳 返回2个之间不相同是否
    public static boolean saveServerUpdateTimestamp(Context context, long newTimestamp) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        long oldTimestamp = sp.getLong("PREF_WEATHER_API_KEY_SERVER_UPDATE_TIMESTAMP", 0);
        // On first run the comparison is against the default 0, so any nonzero server timestamp
        // counts as new.
        if (oldTimestamp != newTimestamp) {
            sp.edit().putLong("PREF_WEATHER_API_KEY_SERVER_UPDATE_TIMESTAMP", newTimestamp).apply();
            return true;
        }
        return false;
    }

    //保存本地更新
    public static void saveLocalUpdateTimestamp(Context context, long newTimestamp) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putLong("PREF_WEATHER_API_KEY_LOCAL_UPDATE_TIMESTAMP", newTimestamp).apply();
    }

    //pref本地更新时间戳
    public static long getLocalUpdateTimestamp(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getLong("PREF_WEATHER_API_KEY_LOCAL_UPDATE_TIMESTAMP", 0);
    }

}
