/*
 * Supplies sunrise, sunset and current time values to wallpaper variables from a weather service
 * request. Each registered ContentProviderInfo is kept in a list. Registering queries for that one
 * info, while refresh queries for all of them. A query reuses the cached weather result if the
 * last request began less than a minute ago. Otherwise it starts a WeatherRequestTask; on success,
 * runOnUiThread caches the result and writes the variable values. unregisterEngine clears the list
 * and the cache before calling the base class.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.model.provider;

import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.model.VariableModel;
import com.oplus.weatherservicesdk.model.AttendWeatherInfo;

import request.WeatherRequest;
import task.WeatherRequestTask;
import callback.RequestCallback;

import app.common.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WeatherProviderModel extends BaseProviderModel {
    private static final String TAG = "WeatherProviderModel";
    public final static String URI = "content://weather/weather";

    private final static String COLUMN_SUNRISE_TIME = "sunrise_time";
    private final static String COLUMN_SUNSET_TIME = "sunset_time";
    private final static String COLUMN_CURRENT_TIME = "current_time";

    private final static String CALL_METHOD_NAME = "getLocationCityWeatherInfo";
    /**
     * 60 000 ms: a query within one minute of the last request start reuses the cached result.
     */
    private final static long WEATHER_REQUEST_PERIOD = 1_000 * 60;
    protected final List<ContentProviderInfo> mProviderInfoList =
            new ArrayList<>();

    private long mLastRequestTime = 0;
    private AttendWeatherInfo mTempWeatherInfo;

    public WeatherProviderModel(VariableModel variableModel) {
        super(variableModel);
    }

    private void startQuery(final List<ContentProviderInfo> infoList) {
        // With no context or an empty list, nothing is queried or updated.
        if (mContext == null || infoList.isEmpty()) {
            LogUtils.warn(TAG, "startQuery failed! context is null!");
            return;
        }

        final long currentTime = System.currentTimeMillis();
        // Example: after a request starts at t=0, a call at t=30 000 ms with a cached result
        // reuses it, and at t=60 000 a new request is made. With no cached result, such as while
        // the first request is pending or after it failed, a new request is made at any time.
        if (mTempWeatherInfo != null && currentTime - mLastRequestTime < WEATHER_REQUEST_PERIOD) {
            LogUtils.debug(TAG, "startQuery canceled! within request period!");
            updateInfo(infoList, mTempWeatherInfo);
            return;
        }

        // The time is stamped before the request completes, so the one-minute window runs from the
        // request start.
        mLastRequestTime = currentTime;

        WeatherRequest request = new WeatherRequest()
                .setRequestId(String.valueOf(System.currentTimeMillis()))
                .setPackageName(mContext.getPackageName())
                .setMethod(CALL_METHOD_NAME);

        // Failures are only logged; the cache and the variables keep their previous values.
        WeatherRequestTask task = new WeatherRequestTask(AttendWeatherInfo.class, mContext, request,
                new RequestCallback<AttendWeatherInfo>() {
                    @Override
                    public void onFail(String err) {
                        LogUtils.error(TAG, "startQuery onFail err=" + err);
                    }

                    @Override
                    public void onSuccess(final AttendWeatherInfo weatherInfo) {
                        if (LogUtils.isDebugEnabled()) {
                            LogUtils.debug(TAG, "startQuery onSuccess weatherInfo=" + weatherInfo);
                        }

                        // A null result is ignored. A non-null one is applied through
                        // runOnUiThread and dropped if mContext is null when it runs.
                        if (weatherInfo != null) {
                            runOnUiThread(() -> {
                                if (mContext == null) {
                                    return;
                                }
                                mTempWeatherInfo = weatherInfo;
                                // Updates only the infos captured at query time, not infos
                                // registered afterwards.
                                updateInfo(infoList, weatherInfo);
                            });
                        }
                    }
                });

        task.execute();
    }

    /**
     * mVariables is read with the same index as mVariableColumns, so it must be at least as long.
     * A column outside the three known names leaves its variable untouched.
     */
    private void updateInfo(List<ContentProviderInfo> infoList, AttendWeatherInfo weatherInfo) {
        for (ContentProviderInfo info : infoList) {
            for (int i = 0; i < info.mVariableColumns.length; i++) {
                String column = info.mVariableColumns[i];
                String variableName = info.mVariables[i];
                if (COLUMN_SUNRISE_TIME.equals(column)) {
                    mVariableManager.setOrCreateVariableValue(variableName, weatherInfo.getSunRiseMills());
                } else if (COLUMN_SUNSET_TIME.equals(column)) {
                    mVariableManager.setOrCreateVariableValue(variableName, weatherInfo.getSunSetMills());
                } else if (COLUMN_CURRENT_TIME.equals(column)) {
                    // current_time takes the device clock at update time, not a value from the
                    // weather result.
                    mVariableManager.setOrCreateVariableValue(variableName, System.currentTimeMillis());
                }
            }
        }
    }

    @Override
    public void refresh() {
        if (mProviderInfoList.isEmpty()) {
            return;
        }
        // Passes a copy, so the query and its later callback use a snapshot that later
        // registrations or clearing do not change.
        startQuery(new ArrayList<>(mProviderInfoList));
    }

    @Override
    public void registerEngine(ContentProviderInfo providerInfo) {
        if (providerInfo == null) {
            return;
        }

        mProviderInfoList.add(providerInfo);

        // Queries for the new info alone; if a result less than a minute old is cached, it is
        // applied at once without a new request.
        startQuery(Collections.singletonList(providerInfo));
    }

    @Override
    public void unregisterEngine() {
        // Resetting the timer and cache makes the next registration send a fresh request.
        mProviderInfoList.clear();
        mLastRequestTime = 0;
        mTempWeatherInfo = null;
        super.unregisterEngine();
    }
}
