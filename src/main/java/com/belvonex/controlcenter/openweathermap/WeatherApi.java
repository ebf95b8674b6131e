package com.belvonex.controlcenter.openweathermap;

import b.b.f;
import b.b.t;
import b.b.u;

import com.belvonex.controlcenter.openweathermap.model.CurrentWeather;
import com.belvonex.controlcenter.openweathermap.model.CurrentWeatherList;
import com.belvonex.controlcenter.openweathermap.model.GenericWeatherList;

import java.util.Map;

public interface WeatherApi {
    //按经纬度得到当前天气
    @f(a = "weather")
    b.b_2<CurrentWeather> getCurrentWeatherByLocation(@t(a = "lat") double latitude, @t(a = "lon") double longitude, @u Map<String, Object> params);
    //当前天气
    @f(a = "weather")
    b.b_2<CurrentWeather> getCurrentWeatherById(@t(a = "id") long cityId, @u Map<String, Object> params);
    //组的天气
    @f(a = "group")
    b.b_2<CurrentWeatherList> getGroupWeather(@t(a = "id") long[] cityIds, @u Map<String, Object> params);
    //预测
    @f(a = "forecast")
    b.b_2<GenericWeatherList> getForecastByLocation(@t(a = "lat") double latitude, @t(a = "lon") double longitude, @u Map<String, Object> params);
    //预测
    @f(a = "forecast")
    b.b_2<GenericWeatherList> getForecastById(@t(a = "id") long cityId, @u Map<String, Object> params);

}
