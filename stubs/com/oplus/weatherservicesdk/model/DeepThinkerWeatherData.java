// Stand-in for the maker's weather service SDK model (com.oplus.weatherservicesdk.model.DeepThinkerWeatherData):
// the weather of the located city as the weather service app hands it over.
package com.oplus.weatherservicesdk.model;

import java.util.List;

public class DeepThinkerWeatherData {
    public ActualWeatherData actualWeatherData;
    public List<DailyForecastData> daliyForecastDataList;
    public List<LifeIndexData> lifeIndexDataList;

    /** The weather now. */
    public static class ActualWeatherData {
        public long date;
        public int weatherId;
        public String currentWeather;
        public String currentHumidity;
        public String currentTemp;
        public String realFeelTemp;
        public String visibility;
        public String pressure;
        public String currentUvIndex;
        public String currentWindPower;
        public String currentWindDegrees;
        public String currentWindSpeed;
        public String pm10;
    }

    /** The forecast of one day. */
    public static class DailyForecastData {
        public long date;
        public int tempMin;
        public int tempMax;
        public int dayWeatherId;
        public int nightWeatherId;
        public String currentWeather;
    }

    /** One living index (clothing, sport, UV...). */
    public static class LifeIndexData {
        public String name;
        public String desc;
        public String level;
    }
}
