// Stand-in for the maker's weather service SDK (request.WeatherRequest): one call to the weather service app.
package request;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class WeatherRequest {
    private String requestId;
    private String method;
    private String packageName;
    private List<String> params;
    private String timestamp;
    private List<String> extras;

    public WeatherRequest setRequestId(String requestId) {
        this.requestId = requestId;
        return this;
    }

    public WeatherRequest setMethod(String method) {
        this.method = method;
        return this;
    }

    public WeatherRequest setMethodName(String method) {
        return setMethod(method);
    }

    public WeatherRequest setPackageName(String packageName) {
        this.packageName = packageName;
        return this;
    }

    public WeatherRequest setParams(List<String> params) {
        this.params = params;
        return this;
    }

    public WeatherRequest setTimestamp(String timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public WeatherRequest setExtras(List<String> extras) {
        this.extras = extras;
        return this;
    }

    public String getMethod() {
        return method;
    }

    /** The extras handed to the weather service with the call. */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("requestId", requestId);
        bundle.putString("packageName", packageName);
        bundle.putString("timestamp", timestamp);
        if (extras != null) {
            bundle.putStringArrayList("extras", new ArrayList<>(extras));
        }
        if (params != null) {
            bundle.putStringArrayList("params", new ArrayList<>(params));
        }
        return bundle;
    }
}
