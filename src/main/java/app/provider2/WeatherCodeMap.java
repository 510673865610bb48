package app.provider2;

import java.util.HashMap;

public class WeatherCodeMap extends ContentProviderModel {
    private static WeatherCodeMap instance;
    /**
     * Maps Chinese weather description text to codes 0 to 24. Text that is not in the map gives
     * null from get, so callers must handle unknown descriptions. The map is static, so no
     * instance is needed to read it.
     */
    public static final HashMap<String, Integer> WEATHER_CODES = new HashMap<>();

    static {
        WEATHER_CODES.put("晴", 0);
        WEATHER_CODES.put("多云", 1);
        WEATHER_CODES.put("阴", 2);
        WEATHER_CODES.put("雾", 3);
        WEATHER_CODES.put("特大暴雨", 4);
        WEATHER_CODES.put("大暴雨", 5);
        WEATHER_CODES.put("暴雨", 6);
        WEATHER_CODES.put("雷阵雨", 7);
        WEATHER_CODES.put("阵雨", 8);
        WEATHER_CODES.put("大雨", 9);
        WEATHER_CODES.put("中雨", 10);
        WEATHER_CODES.put("小雨", 11);
        WEATHER_CODES.put("雨夹雪", 12);
        WEATHER_CODES.put("暴雪", 13);
        WEATHER_CODES.put("阵雪", 14);
        WEATHER_CODES.put("大雪", 15);
        WEATHER_CODES.put("中雪", 16);
        WEATHER_CODES.put("小雪", 17);
        WEATHER_CODES.put("强沙尘暴", 18);
        WEATHER_CODES.put("沙尘暴", 19);
        WEATHER_CODES.put("沙尘", 20);
        WEATHER_CODES.put("扬沙", 21);
        WEATHER_CODES.put("冰雹", 22);
        WEATHER_CODES.put("浮尘", 23);
        WEATHER_CODES.put("霾", 24);
    }

    private WeatherCodeMap() {
    }

    public static synchronized WeatherCodeMap getInstance() {
        if (null == instance) {
            instance = new WeatherCodeMap();
        }
        return instance;
    }

}
