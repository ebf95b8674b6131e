/*
 * Holds the latest current weather for the left page's weather card and asks the adapter to redraw
 * that card on every update.
 */
package com.belvonex.controlcenter.service.panel;

import com.belvonex.controlcenter.R;
import com.belvonex.controlcenter.openweathermap.model.CurrentWeather;

public class WeatherItem {
    private final AdapterCallbacks adapter;
    private CurrentWeather weather;

    WeatherItem(AdapterCallbacks adapter) {
        this.adapter = adapter;
    }

    /**
     * Null until the first update.
     */
    public CurrentWeather getWeather() {
        return weather;
    }

    /**
     * Null is stored as well and still triggers the redraw.
     */
    public void update(CurrentWeather weather) {
        this.weather = weather;
        adapter.notifyCardChanged(R.layout.vh_left_weather);
    }
}
