/*
 * Reuses CurrentWeather's fields and parsing for one forecast entry. It also defines the City type
 * that both weather models share, together with the deserializer for it.
 */
package com.belvonex.controlcenter.openweathermap.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

//预报的一项 (OWM 2.5 "forecast" list[]: dt, main, weather[], wind)
public class DailyWeather extends CurrentWeather {

    /**
     * Like the current weather deserializer, it sends the cached form to plain Gson. For the API
     * form it reads only what read handles, so cod and city stay unset; the forecast's city lives
     * on GenericWeatherList instead.
     */
    public static class DailyWeatherDeserializer implements JsonDeserializer<DailyWeather> {
        @Override
        public DailyWeather deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            JsonObject o = json.getAsJsonObject();
            if (o.has("temperature")) return PLAIN.fromJson(o, DailyWeather.class);
            DailyWeather weather = new DailyWeather();
            weather.read(o);
            return weather;
        }
    }

    //城市 (forecast "city", weather 的 id/name/sys.country)
    public static class City {
        private final long id;
        private final String name;
        private final String country;

        public City(long id, String name, String country) {
            this.id = id;
            this.name = name;
            this.country = country;
        }

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getCountry() {
            return country;
        }

        /**
         * Reads id, name and country from one flat object, because the forecast's city has country
         * at its top level. A missing member gives 0 or null, e.g. {"id": 7, "name": "Oslo"} gives
         * City(7, "Oslo", null).
         */
        public static class CityDeserializer implements JsonDeserializer<City> {
            @Override
            public City deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
                JsonObject o = json.getAsJsonObject();
                return new City(o.has("id") ? o.get("id").getAsLong() : 0,
                        o.has("name") ? o.get("name").getAsString() : null,
                        o.has("country") ? o.get("country").getAsString() : null);
            }
        }
    }
}
