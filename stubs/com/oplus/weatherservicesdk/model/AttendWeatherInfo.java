// Stand-in for the maker's weather service SDK model (com.oplus.weatherservicesdk.model.AttendWeatherInfo):
// the located city's weather as the weather service answers it (JSON), with the members this app reads.
package com.oplus.weatherservicesdk.model;

import org.json.JSONObject;

public class AttendWeatherInfo {
    private final long sunRiseMills;
    private final long sunSetMills;

    public AttendWeatherInfo(JSONObject json) {
        sunRiseMills = json.optLong("sunRiseMills");
        sunSetMills = json.optLong("sunSetMills");
    }

    public long getSunRiseMills() {
        return sunRiseMills;
    }

    public long getSunSetMills() {
        return sunSetMills;
    }

    @Override
    public String toString() {
        return "AttendWeatherInfo{sunRiseMills=" + sunRiseMills + ", sunSetMills=" + sunSetMills + '}';
    }
}
