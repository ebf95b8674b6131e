/*
 * Builds and caches one Retrofit WeatherApi and builds the query maps sent with each request. The
 * shared Gson, with custom deserializers for the weather models, parses responses and is also used
 * by WeatherPrefs and WeatherService to store cached models as JSON. Callbacks are posted to the
 * main looper, so responses are handled on the UI thread.
 */
package com.belvonex.controlcenter.openweathermap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.ArrayMap;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belvonex.controlcenter.R;
import com.belvonex.controlcenter.openweathermap.apikey.ApiKey;
import com.belvonex.controlcenter.openweathermap.model.CurrentWeather;
import com.belvonex.controlcenter.openweathermap.model.DailyWeather;

import java.util.List;
import java.util.Map;

//weatherapi 客户端
public abstract class WeatherApiClient {
    //json converter
    public static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(CurrentWeather.class, new CurrentWeather.CurrentWeatherDeserializer())
            .registerTypeAdapter(DailyWeather.class, new DailyWeather.DailyWeatherDeserializer())
            .registerTypeAdapter(DailyWeather.City.class, new DailyWeather.City.CityDeserializer())
            .create();
    //服务api
    private static WeatherApi apiService;

    /**
     * Retrofit requires the base URL to end in a slash; otherwise the baseUrl call throws
     * IllegalArgumentException.
     */
    private static WeatherApi createService(String baseUrl) {
        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create(gson))
                .baseUrl(baseUrl)
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();
        return retrofit.create(WeatherApi.class);
    }

    //得到现在的api对象
    public static synchronized WeatherApi getService(Context context) {
        // Created once per process under the class lock; the base URL preference is read only
        // here, so a later change to it has no effect on the cached instance.
        if (apiService == null) {
            apiService = createService(PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("weather_api_base_url", context.getString(R.string.weather_api_base_url)));
        }
        return apiService;
    }

    //构建params类型map
    public static Map<String, Object> buildRequestParams(Context context) {
        Map<String, Object> map = new ArrayMap<>();
        //获得本地保存的key
        List<ApiKey> keys = ApiKey.loadKeys(context);
        //单位
        TemperatureUnit units = TemperatureUnit.Celsius;
        // Celsius maps to "metric", so units is always added; Retrofit turns the enum into text
        // with toString, and TemperatureUnit.fromMap later reads the same object back.
        if (null != units.toString()) {
            map.put("units", units);
        }
        //获得下一个key index
        map.put("APPID", keys.get(WeatherPrefs.nextKeyIndex(context) % keys.size()));
        return map;
    }

    //构建默认参数
    public static Map<String, Object> buildDefaultParams(Context context) {
        // Holds only a fixed APPID literal and no units; loadGroupWeather adds units itself.
        Map<String, Object> map = new ArrayMap<>();
        map.put("APPID", "YOUR_OPENWEATHERMAP_APPID");
        return map;
    }
}
