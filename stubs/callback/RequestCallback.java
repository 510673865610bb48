// Stand-in for the maker's weather service SDK (callback.RequestCallback): result of a WeatherRequestTask.
package callback;

public interface RequestCallback<T> {
    void onSuccess(T data);

    void onFail(String errMsg);
}
