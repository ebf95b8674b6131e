/*
 * Wraps one OpenWeatherMap key and persists the list of keys as JSON in the default shared
 * preferences. Gson writes each key as an object with a single key field. loadKeys reads that list
 * back, and storeKeys replaces it whole.
 */
package com.belvonex.controlcenter.openweathermap.apikey;

import android.content.Context;
import android.preference.PreferenceManager;

import com.belvonex.controlcenter.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Collections;
import java.util.List;

//OpenWeatherMap 的 APPID
public class ApiKey {
    private static final String PREF_KEYS = "PREF_WEATHER_API_KEYS";
    private final String key;

    public ApiKey(String key) {
        this.key = key;
    }

    //作为请求参数时就是key本身
    @Override
    public String toString() {
        return key;
    }

    //本地保存的key, 没有就用内置的key (从不返回空列表)
    public static List<ApiKey> loadKeys(Context context) {
        // Falls back to one key from the string resource when nothing is stored, or when the
        // stored string parses to null or an empty list. That fallback list comes from
        // singletonList and is immutable, so callers must not add to it.
        String json = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_KEYS, null);
        List<ApiKey> keys = json == null ? null : new Gson().<List<ApiKey>>fromJson(json, new TypeToken<List<ApiKey>>() {
        }.getType());
        if (keys == null || keys.isEmpty()) {
            keys = Collections.singletonList(new ApiKey(context.getString(R.string.weather_default_apikey)));
        }
        return keys;
    }

    public static void storeKeys(Context context, List<ApiKey> keys) {
        // apply writes asynchronously: a loadKeys right after sees the new value in memory at
        // once, while the file is written later.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(PREF_KEYS, new Gson().toJson(keys)).apply();
    }
}
