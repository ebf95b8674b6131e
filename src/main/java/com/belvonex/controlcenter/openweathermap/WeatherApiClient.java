package com.belvonex.controlcenter.openweathermap;

import android.content.Context;
import android.util.ArrayMap;

import b.m;

import com.google.gson.e;
import com.google.gson.f;
import com.belvonex.controlcenter.openweathermap.apikey.ApiKey;
import com.belvonex.controlcenter.openweathermap.model.CurrentWeather;
import com.belvonex.controlcenter.openweathermap.model.DailyWeather;

import java.util.List;
import java.util.Map;

//weatherapi 客户端
public abstract class WeatherApiClient {
    //json converter
    public static final e gson = new f()
            .a(CurrentWeather.class, new CurrentWeather.CurrentWeatherDeserializer())
            .a(DailyWeather.class, new DailyWeather.DailyWeatherDeserializer())
            .a(DailyWeather.City.class, new DailyWeather.City.CityDeserializer())
            .a();
    //服务api
    private static WeatherApi apiService;

    private static WeatherApi createService(String baseUrl) {
        m retrofit = new m.a_2()
                .a(b.a.a.a_2.a(gson))
                .a(baseUrl)
                .a();
        return retrofit.a(WeatherApi.class);
    }

    //得到现在的api对象
    public static synchronized WeatherApi getService() {
        if (apiService == null) {
            apiService = createService("https://api.openweathermap.org/data/2.5/");
        }
        return apiService;
    }

    //构建params类型map
    public static Map<String, Object> buildRequestParams(Context context) {
        Map<String, Object> map = new ArrayMap<>();
        //获得本地保存的key
        List<ApiKey> key = ApiKey.loadKeys(context);
        //单位
        TemperatureUnit units = TemperatureUnit.Celsius;
        if (null != units.toString()) {
            map.put("units", units);
        }
        //获得下一个key index
        map.put("APPID", key.get(WeatherPrefs.nextKeyIndex(context) % key.size()));
        return map;
    }

    //构建默认参数
    public static Map<String, Object> buildDefaultParams(Context context) {
        Map<String, Object> map = new ArrayMap<>();
        map.put("APPID", "YOUR_OPENWEATHERMAP_APPID");
        return map;
    }
}
