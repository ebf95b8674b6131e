/*
 * Shows the current weather: city, capitalised condition text and icon, temperature in Celsius and
 * wind speed. The whole binding runs inside a NullPointerException guard, so a missing part of the
 * weather model stops the updates that follow and is logged to Crashlytics instead of crashing.
 */
package com.belvonex.controlcenter.service.holders;

import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.TextView;

import com.debug.log.DebugLog;
import com.crashlytics.android.Crashlytics;
import com.belvonex.controlcenter.R;
import com.belvonex.controlcenter.openweathermap.TemperatureUnit;
import com.belvonex.controlcenter.openweathermap.model.CurrentWeather;
import com.belvonex.controlcenter.service.panel.AdapterCallbacks;
import com.belvonex.controlcenter.service.panel.WeatherItem;

public class WeatherViewHolder extends BaseViewHolder<WeatherItem> {

    private final AppCompatImageView iconView;
    private final TextView cityView;
    private final TextView descriptionView;
    private final TextView tempView;
    private final TextView windView;
    private final TextView tempRangeView;

    public WeatherViewHolder(AdapterCallbacks callbacks, View itemView) {
        super(callbacks, itemView);
        iconView = (AppCompatImageView) itemView.findViewById(R.id.weather_icon);
        cityView = (TextView) itemView.findViewById(R.id.weather_city);
        descriptionView = (TextView) itemView.findViewById(R.id.weather_description);
        tempView = (TextView) itemView.findViewById(R.id.weather_temp);
        windView = (TextView) itemView.findViewById(R.id.weather_wind);
        tempRangeView = (TextView) itemView.findViewById(R.id.weather_temp_min_max);
    }

    @Override
    public void bind(WeatherItem listItem) {
        DebugLog.log("onBind");

        CurrentWeather currentWeather = listItem.getWeather();
        // With no weather yet, every view keeps whatever it showed before, including values from a
        // previous bind of this holder.
        if (currentWeather != null) {
                try {
                    DebugLog.log("currentWeather!=null");
                    cityView.setText(currentWeather.getCity().getName());
                    // With no conditions, the description and icon are left unchanged while the
                    // remaining fields still update.
                    if (currentWeather.getConditions().length > 0) {
                        String description =  currentWeather.getConditions()[0].getDescription();
                        // Uppercases the first character only: "light rain" becomes "Light rain".
                        description = description.substring(0, 1).toUpperCase() + description.substring(1);
                        descriptionView.setText(description);
                        iconView.setImageResource(currentWeather.getConditions()[0].getIcon().getDrawable());
                    }

                    // The value is read in Celsius and rounded to the nearest whole degree: 21.6
                    // becomes 22, shown as 22 followed by the unit symbol.
                    int temp = Math.round(currentWeather.getTemperature().getValue(TemperatureUnit.Celsius));
                    tempView.setText(temp + TemperatureUnit.Celsius.getSymbol());
                    // The wind speed is rounded the same way and labelled m/s: 3.4 gives "Wind 3
                    // m/s".
                    int wind = Math.round(currentWeather.getWind().getSpeed());
                    windView.setText("Wind " + wind + " m/s");
                } catch  (NullPointerException e) {
                    // The log records the weather's source and its cod value so the incomplete
                    // response can be traced; fields set before the exception keep their new
                    // values.
                    Crashlytics.log("LeftWeather: there is not data for weather from " + currentWeather.getSource() + " cod:" + currentWeather.getCod());
                }

        } else {
            DebugLog.log("currentWeather null");
        }
    }
}
