package app.weather;

import com.oplus.weatherservicesdk.model.DeepThinkerWeatherData;

import provider2.QueryResult;

/**
 * Converts one DeepThinkerWeatherData value into a QueryResult.
 */
public interface WeatherConverter {
    QueryResult convert(DeepThinkerWeatherData data);
}
