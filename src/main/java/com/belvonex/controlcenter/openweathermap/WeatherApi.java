/*
 * Retrofit endpoint declarations for current weather, multi-city group weather and forecasts, each
 * path resolved against the base URL that WeatherApiClient builds. Every method takes an extra
 * query map, which WeatherApiClient fills with units and APPID, and returns a Call that callers
 * enqueue. For getGroupWeather, Retrofit sends one id parameter for each array element.
 */
package com.belvonex.controlcenter.openweathermap;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

import com.belvonex.controlcenter.openweathermap.model.CurrentWeather;
import com.belvonex.controlcenter.openweathermap.model.CurrentWeatherList;
import com.belvonex.controlcenter.openweathermap.model.GenericWeatherList;

import java.util.Map;

public interface WeatherApi {
    //按经纬度得到当前天气
    @GET("weather")
    Call<CurrentWeather> getCurrentWeatherByLocation(@Query("lat") double latitude, @Query("lon") double longitude, @QueryMap Map<String, Object> params);
    //当前天气
    @GET("weather")
    Call<CurrentWeather> getCurrentWeatherById(@Query("id") long cityId, @QueryMap Map<String, Object> params);
    //组的天气
    @GET("group")
    Call<CurrentWeatherList> getGroupWeather(@Query("id") long[] cityIds, @QueryMap Map<String, Object> params);
    //预测
    @GET("forecast")
    Call<GenericWeatherList> getForecastByLocation(@Query("lat") double latitude, @Query("lon") double longitude, @QueryMap Map<String, Object> params);
    //预测
    @GET("forecast")
    Call<GenericWeatherList> getForecastById(@Query("id") long cityId, @QueryMap Map<String, Object> params);

}
