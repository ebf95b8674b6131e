/*
 * Builds the Retrofit client for downloading the key list file once per process and hands out that
 * same instance afterwards.
 */
package com.belvonex.controlcenter.openweathermap.apikey;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.belvonex.controlcenter.R;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

//key列表下载客户端 (地址在 R.string.weather_apikeys_base_url)
public class DriveClientFactory {
    private static DriveService service;

    /**
     * synchronized so that concurrent first calls build only one client. The base URL comes from
     * the preference weather_apikeys_base_url, else from the string resource, and is read only on
     * the first call. Retrofit rejects a base URL whose path does not end in a slash. Callbacks of
     * enqueued calls are posted to the main thread's Handler.
     */
    public static synchronized DriveService getService(Context context) {
        if (service == null) {
            service = new Retrofit.Builder()
                    .baseUrl(PreferenceManager.getDefaultSharedPreferences(context)
                            .getString("weather_apikeys_base_url", context.getString(R.string.weather_apikeys_base_url)))
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .build()
                    .create(DriveService.class);
        }
        return service;
    }
}
