/*
 * Holds the current weather of several cities from one group response and passes unit changes on
 * to each entry.
 */
package com.belvonex.controlcenter.openweathermap.model;

import com.belvonex.controlcenter.openweathermap.TemperatureUnit;
import com.google.gson.annotations.SerializedName;

import java.util.List;

//多个城市的当前天气 (OWM 2.5 "group": cnt, list[])
public class CurrentWeatherList implements SourceAware, TemperatureUnit.UnitListener {
    @SerializedName("cnt")
    private int count;
    private List<CurrentWeather> list;
    /**
     * transient: kept out of the JSON and set after parsing through setSource.
     */
    private transient String source;

    public int getCount() {
        return count;
    }

    public List<CurrentWeather> getList() {
        return list;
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
        // A null list, before parsing or when the response had none, is skipped; otherwise every
        // entry gets the new unit.
        if (list != null) {
            for (CurrentWeather weather : list) weather.onUnitChanged(newUnit);
        }
    }
}
