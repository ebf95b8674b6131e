/*
 * Defines three temperature scales and converts float values between them. Each scale pairs the
 * units string used in weather request parameters with a display symbol. convertTo works through
 * the offset and 9/5 constants below. fromMap reads back the unit that a request map carries, and
 * gives Kelvin when the map has none.
 */
package com.belvonex.controlcenter.openweathermap;

import java.util.Map;

//单位
public enum TemperatureUnit {
    Celsius("Metric", "°C"),
    Fahrenheit("Imperial", "°F"),
    Kelvin(null, "K");
    //温度之间的区别   华摄氏
    private final static float C_K_DIFF = 273.15f;
    private final static float K_F_DIFF = 459.67f;
    private final static float C_F_DIFF = 32;
    //乘
    private final static float F_MUL = 9f / 5f;
    //值
    public static final TemperatureUnit[] values = values();

    //单位
    public final String system;
    //符号
    private final String symbol;

    //单位
    private TemperatureUnit(String system, String symbol) {
        this.system = system;
        this.symbol = symbol;
    }

    //得到符号
    public String getSymbol() {
        return symbol;
    }

    //得的指定字符串
    public String toString() {
        // Gives the lowercase system name, such as "metric" for Celsius, and null for Kelvin;
        // buildRequestParams uses that null to decide whether to send a units parameter.
        return system == null ? null : system.toLowerCase();
    }

    //输出
    public String printForPicking() {
        // Gives "Metric (°C)" or "Imperial (°F)", and plain "kelvin" for the scale that has no
        // system name.
        return system == null ? "kelvin" : system + " (" + symbol + ")";
    }

    //转换
    public float convertTo(float value, TemperatureUnit targetUnits) {
        //如果目标是这个就直接返回
        if (this == targetUnits)
            return value;
        //否则执行转换
        switch (this) {
            // Because of the early return, each inner switch always matches and returns. For
            // example, 300 K to Celsius is 26.85, 20 °C to Fahrenheit is 20*1.8+32 = 68, and 212
            // °F to Celsius is 180/1.8 = 100. A null target throws NullPointerException at the
            // inner switch.
            case Kelvin:
                switch (targetUnits) {
                    case Fahrenheit:
                        return value * F_MUL - K_F_DIFF;
                    case Celsius:
                        return value - C_K_DIFF;
                }
            case Celsius:
                switch (targetUnits) {
                    case Fahrenheit:
                        return value * F_MUL + C_F_DIFF;
                    case Kelvin:
                        return value + C_K_DIFF;
                }
            case Fahrenheit:
                switch (targetUnits) {
                    case Celsius:
                        return (value - C_F_DIFF) / F_MUL;
                    case Kelvin:
                        return (value + K_F_DIFF) / F_MUL;
                }
        }
        throw new IllegalArgumentException("invalid temperature units");
    }

    //map转换成该类型
    public static TemperatureUnit fromMap(Map<String, Object> params) {
        // A missing key means Kelvin; any other value that is not a TemperatureUnit, even the
        // plain string "metric", throws.
        Object units = params.get("units");
        if (units == null) return Kelvin;
        //不属于该类 抛错误
        if (!(units instanceof TemperatureUnit))
            throw new IllegalArgumentException("Non temperature object at \"units\" key: " + units);
        return (TemperatureUnit) units;
    }

    //接收单位的接口
    public interface UnitListener {
        void onUnitChanged(TemperatureUnit newUnit);
    }
}
