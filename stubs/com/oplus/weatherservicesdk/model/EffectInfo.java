// Stand-in for the maker's weather service SDK model (com.oplus.weatherservicesdk.model.EffectInfo): the
// located city's weather effect values as the weather service answers them (JSON), with the members this app reads.
package com.oplus.weatherservicesdk.model;

import org.json.JSONObject;

public class EffectInfo {
    private final int cityWeatherTypeCode;
    private final int windLevel;
    private final int windDirection;
    private final int sunriseTime;
    private final int sunsetTime;
    private final int currentTime;
    private final int pm25;
    private final int sunriseType;
    private final int sunsetType;

    public EffectInfo(JSONObject json) {
        cityWeatherTypeCode = json.optInt("cityWeatherTypeCode");
        windLevel = json.optInt("windLevel");
        windDirection = json.optInt("windDirection");
        sunriseTime = json.optInt("sunriseTime");
        sunsetTime = json.optInt("sunsetTime");
        currentTime = json.optInt("currentTime");
        pm25 = json.optInt("pm25");
        sunriseType = json.optInt("sunriseType");
        sunsetType = json.optInt("sunsetType");
    }

    public int getCityWeatherTypeCode() {
        return cityWeatherTypeCode;
    }

    public int getWindLevel() {
        return windLevel;
    }

    public int getWindDirection() {
        return windDirection;
    }

    public int getSunriseTime() {
        return sunriseTime;
    }

    public int getSunsetTime() {
        return sunsetTime;
    }

    public int getCurrentTime() {
        return currentTime;
    }

    public int getPm25() {
        return pm25;
    }

    public int getSunriseType() {
        return sunriseType;
    }

    public int getSunsetType() {
        return sunsetType;
    }
}
