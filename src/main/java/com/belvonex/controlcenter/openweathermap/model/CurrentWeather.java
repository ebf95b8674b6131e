/*
 * Models the current weather and accepts two JSON shapes. An API response is read field by field
 * by the deserializer through read. The model's own serialized form, used as a cache, is mapped
 * straight onto the fields by PLAIN. A temperature member tells the two apart, since the API puts
 * temperatures under main. DailyWeather reuses read for forecast entries. Temperatures stay in
 * whatever unit the caller names through onUnitChanged and are converted only when read through
 * Temperature's getters.
 */
package com.belvonex.controlcenter.openweathermap.model;

import com.belvonex.controlcenter.R;
import com.belvonex.controlcenter.openweathermap.TemperatureUnit;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

//当前天气 (OWM 2.5 "weather")
public class CurrentWeather implements SourceAware, TemperatureUnit.UnitListener {
    //本类自己序列化的json (缓存) 用普通gson读
    static final Gson PLAIN = new Gson();

    /**
     * dt as the API sends it, or 0 when the member is absent.
     */
    private long dt;
    private int cod;
    private DailyWeather.City city;
    /**
     * These defaults keep conditions, temperature and wind non-null when an API response lacks
     * weather, main or wind, or when the cached JSON lacks those members.
     */
    private Condition[] conditions = new Condition[0];
    private Temperature temperature = new Temperature();
    private Wind wind = new Wind();
    /**
     * transient, so Gson neither writes nor reads it; the cached form loses the source, and
     * setSource has to run after each parse.
     */
    private transient String source;

    public long getTime() {
        return dt;
    }

    public int getCod() {
        return cod;
    }

    public DailyWeather.City getCity() {
        return city;
    }

    public Condition[] getConditions() {
        return conditions;
    }

    public Temperature getTemperature() {
        return temperature;
    }

    public Wind getWind() {
        return wind;
    }

    public String getSource() {
        return source;
    }

    @Override
    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Only relabels the unit the stored numbers are in; the numbers themselves are not converted.
     */
    @Override
    public void onUnitChanged(TemperatureUnit newUnit) {
        temperature.unit = newUnit;
    }

    //读api的 dt, main, weather[], wind
    void read(JsonObject o) {
        // Every missing member leaves its value at 0, and a missing main or wind object leaves
        // that part at its defaults.
        dt = o.has("dt") ? o.get("dt").getAsLong() : 0;
        JsonObject main = o.getAsJsonObject("main");
        if (main != null) {
            temperature.value = number(main, "temp");
            temperature.min = number(main, "temp_min");
            temperature.max = number(main, "temp_max");
        }
        JsonArray weather = o.getAsJsonArray("weather");
        if (weather != null) {
            // The array is rebuilt at the response's size. Each entry needs id, main, description
            // and icon, since a missing one makes get return null and the call throw.
            conditions = new Condition[weather.size()];
            for (int i = 0; i < conditions.length; i++) {
                JsonObject w = weather.get(i).getAsJsonObject();
                conditions[i] = new Condition(w.get("id").getAsInt(), w.get("main").getAsString(),
                        w.get("description").getAsString(), Icon.fromCode(w.get("icon").getAsString()));
            }
        }
        JsonObject w = o.getAsJsonObject("wind");
        if (w != null) {
            wind.speed = number(w, "speed");
            wind.deg = number(w, "deg");
        }
    }

    /**
     * Reads a member as a float, or 0 when the object has no such member.
     */
    static float number(JsonObject o, String name) {
        return o.has(name) ? o.get(name).getAsFloat() : 0;
    }

    public static class CurrentWeatherDeserializer implements JsonDeserializer<CurrentWeather> {
        @Override
        public CurrentWeather deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            JsonObject o = json.getAsJsonObject();
            // The cached form goes to PLAIN, a Gson without this deserializer, so parsing it does
            // not come back here.
            if (o.has("temperature")) return PLAIN.fromJson(o, CurrentWeather.class);
            CurrentWeather weather = new CurrentWeather();
            weather.read(o);
            // cod, id, name and sys.country exist only on the current weather response, so they
            // are read here rather than in read. For example, id 42, name Oslo and sys.country NO
            // give City(42, "Oslo", "NO"); missing members give 0 or null.
            weather.cod = o.has("cod") ? o.get("cod").getAsInt() : 0;
            JsonObject sys = o.getAsJsonObject("sys");
            weather.city = new DailyWeather.City(o.has("id") ? o.get("id").getAsLong() : 0,
                    o.has("name") ? o.get("name").getAsString() : null,
                    sys != null && sys.has("country") ? sys.get("country").getAsString() : null);
            return weather;
        }
    }

    //天气状况
    public static class Condition {
        private final int id;
        private final String main;
        private final String description;
        private final Icon icon;

        Condition(int id, String main, String description, Icon icon) {
            this.id = id;
            this.main = main;
            this.description = description;
            this.icon = icon;
        }

        public int getId() {
            return id;
        }

        public String getMain() {
            return main;
        }

        public String getDescription() {
            return description;
        }

        public Icon getIcon() {
            return icon;
        }
    }

    //OWM图标代码 (01d..50n, 日夜同图)
    public enum Icon {
        CLEAR("01", R.drawable.cc_weather_clear),
        FEW_CLOUDS("02", R.drawable.cc_weather_few_clouds),
        CLOUDS("03 04", R.drawable.cc_weather_clouds),
        RAIN("09 10", R.drawable.cc_weather_rain),
        THUNDERSTORM("11", R.drawable.cc_weather_thunderstorm),
        SNOW("13", R.drawable.cc_weather_snow),
        MIST("50", R.drawable.cc_weather_mist);

        private final String codes;
        private final int drawable;

        Icon(String codes, int drawable) {
            this.codes = codes;
            this.drawable = drawable;
        }

        public int getDrawable() {
            return drawable;
        }

        /**
         * Matches the first two characters and ignores the day or night letter. For example, 10n
         * gives 10, which only RAIN's codes contain. A code shorter than two characters, or one
         * that no icon lists, gives CLOUDS.
         */
        static Icon fromCode(String code) {
            for (Icon icon : values()) {
                if (code.length() >= 2 && icon.codes.contains(code.substring(0, 2))) return icon;
            }
            return CLOUDS;
        }
    }

    //温度 带单位
    public static class Temperature {
        private float value;
        private float min;
        private float max;
        /**
         * Null until onUnitChanged sets it, so the getters below need that call first when the
         * object came from the API.
         */
        private TemperatureUnit unit;

        /**
         * Converts the stored value from its own unit to targetUnit through
         * TemperatureUnit.convertTo.
         */
        public float getValue(TemperatureUnit targetUnit) {
            return unit.convertTo(value, targetUnit);
        }

        public float getMin(TemperatureUnit targetUnit) {
            return unit.convertTo(min, targetUnit);
        }

        public float getMax(TemperatureUnit targetUnit) {
            return unit.convertTo(max, targetUnit);
        }
    }

    //风 (metric/standard: m/s, imperial: mph)
    public static class Wind {
        private float speed;
        private float deg;

        public float getSpeed() {
            return speed;
        }

        public float getDeg() {
            return deg;
        }
    }
}
