// Stand-in for the maker's weather service SDK (task.WeatherRequestTask): calls the weather service app's
// provider on a worker thread and hands its JSON answer ("result") to the callback.
package task;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import callback.RequestCallback;
import request.WeatherRequest;

import org.json.JSONObject;

public class WeatherRequestTask<T> {
    static final Uri SERVICE_URI = Uri.parse("content://com.coloros.weather.service.provider.data");

    private final Class<T> type;
    private final Context context;
    private final WeatherRequest request;
    private final RequestCallback<T> callback;

    public WeatherRequestTask(Class<T> type, Context context, WeatherRequest request, RequestCallback<T> callback) {
        this.type = type;
        this.context = context;
        this.request = request;
        this.callback = callback;
    }

    public void execute() {
        new Thread(this::run, "WeatherRequestTask").start();
    }

    private void run() {
        try {
            Bundle answer = context.getContentResolver().call(SERVICE_URI, request.getMethod(), null, request.toBundle());
            String result = answer == null ? null : answer.getString("result");
            if (result == null) {
                callback.onFail("no answer from the weather service");
            } else if (type == JSONObject.class) {
                callback.onSuccess(type.cast(new JSONObject(result)));
            } else if (type == String.class) {
                callback.onSuccess(type.cast(result));
            } else {
                // SDK model types are built from the JSON answer.
                callback.onSuccess(type.getConstructor(JSONObject.class).newInstance(new JSONObject(result)));
            }
        } catch (Exception e) {
            callback.onFail(e.getMessage());
        }
    }
}
