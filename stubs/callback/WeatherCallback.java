// Stand-in for the maker's weather service SDK (callback.WeatherCallback): the typed result of a WeatherRequestTask.
package callback;

public interface WeatherCallback<T> extends RequestCallback<T> {
}
