/*
 * Models a forecast response: a list of forecast entries plus the city they belong to, with unit
 * changes passed on to every entry.
 */
package com.belvonex.controlcenter.openweathermap.model;

import com.belvonex.controlcenter.openweathermap.TemperatureUnit;
import com.google.gson.annotations.SerializedName;

import java.util.List;

//预报 (OWM 2.5 "forecast": cod, cnt, list[], city)
public class GenericWeatherList implements SourceAware, TemperatureUnit.UnitListener {
    /**
     * cod is read as a String here, unlike the int in CurrentWeather.
     */
    private String cod;
    @SerializedName("cnt")
    private int count;
    private List<DailyWeather> list;
    private DailyWeather.City city;
    /**
     * transient: kept out of the JSON and set after parsing through setSource.
     */
    private transient String source;

    public int getCount() {
        return count;
    }

    public List<DailyWeather> getList() {
        return list;
    }

    public DailyWeather.City getCity() {
        return city;
    }

    public String getSource() {
        return source;
    }

    @Override
    public void setSource(String source) {
        this.source = source;
    }

    @Override
    public void onUnitChanged(TemperatureUnit newUnit) {
        // Skips a null list; otherwise each forecast entry relabels its temperatures with the new
        // unit.
        if (list != null) {
            for (DailyWeather weather : list) weather.onUnitChanged(newUnit);
        }
    }
}
