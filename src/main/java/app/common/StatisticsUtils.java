/*
 * Collects the app's telemetry (usage events, method timings, memory reports and theme error
 * reports) and hands each one to TrackApi, either as a common event or as an APM config. init must
 * run first. It initializes TrackApi and stores the application context and theme id that the
 * context-free report methods depend on; until it runs they report nothing. Error reports pass
 * through reportThemeError, which drops repeats using a process-wide key set, then report and
 * doReport, while usage events go through sendEvent. Every path to TrackApi first passes
 * isStatisticsDisabled.
 */
package app.common;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.oplus.apm.method.TimeTracker;

import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import apm.EffectConfig;
import report.CrashType;
import report.ErrorLevel;
import report.StatisticEvent;
import track.TrackApi;

/**
 * All state is static, so every caller in the process shares the stored context, theme id,
 * throttle times and dedup keys.
 */
public class StatisticsUtils {
    private static final String EVENT_ID_1 = "on_theme_error";
    private static final String EVENT_ID_2 = "on_time_consume";
    private static final String EVENT_ID_5 = "on_memory_exception";
    private static final String EVENT_USING_COLOR_THEME = "using_color_theme";
    private static final String EVENT_USING_COLORFUL_ENGINE = "using_colorful_engine";
    /**
     * report converts this to a string and uses it as the APM log tag for every event it sends.
     */
    private static final int EVENT_VALUE_1 = 2023328;
    private static final String EVENT_VALUE_10 = "upload_time";
    private static final String EVENT_VALUE_11 = "using_time";
    /**
     * Log tag used only for the on_display event, in place of the one report uses.
     */
    private static final String EVENT_VALUE_12 = "20221202";
    private static final String EVENT_VALUE_2 = "type";
    private static final String EVENT_VALUE_3 = "level";
    private static final String EVENT_VALUE_4 = "desc";
    private static final String EVENT_VALUE_9 = "themeId";
    private static final String EVENT_VALUE_DURATION = "duration";
    private static final String EVENT_VALUE_METHOD = "methodName";
    private static final String EVENT_VALUE_MODULE = "ColorfulEngine";
    private static final String ID = "20191";
    /**
     * Maximum description length kept by getExceptionMessage.
     */
    private static final int KEY_DESC = 1000;
    /**
     * Three days in milliseconds on the elapsedRealtime clock; once this much time has passed,
     * reportThemeError empties sentKeys so earlier reports can be sent again.
     */
    private static final int MILLISECOND_THREE_DAY = 259200000;
    private static final int MILLISECOND_TWELVE_HOUR = 43200000;
    private static final String PARAMS_CALLING_APP_NAME = "calling_app_name";
    private static final String PARAMS_CALLING_PACKAGE_NAME = "calling_package_name";
    private static final String PARAMS_THEME_NAME = "theme_name";
    private static final String PARAMS_THEME_PACKAGE_NAME = "theme_package_name";
    private static final String PARAMS_THEME_VERSION = "theme_version";
    private static final String TAG = "StatisticsUtils";
    private static final String TRACE_EVENT_VALUE_EXCEPTION_TYPE = "exceptionType";
    /**
     * Stays null until init runs; the methods that take no Context report nothing while it is
     * null.
     */
    private static Context appContext = null;
    /**
     * Zero means no display event has been sent in this process yet, so the first call is never
     * throttled.
     */
    private static long lastDisplayTime = 0;
    /**
     * Set at class load, so the first three-day reset is counted from when the class is first
     * used.
     */
    private static long lastResetTime = SystemClock.elapsedRealtime();
    /**
     * Shared by the timing, memory and theme-error reports; a key that is already present marks a
     * report as a repeat. Only reportThemeError clears it.
     */
    private static Set<String> sentKeys = new HashSet<>();
    /**
     * Read once in init and replaceable through setThemeId; it may stay null, and reports then
     * carry a null themeId value.
     */
    private static String themeId;

    public static void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("The context must not be null!");
        }
        // TrackApi is initialized before the application context is checked, so it runs even when
        // that context is null.
        TrackApi.init(context);

        appContext = context.getApplicationContext();
        if (appContext != null) {
            themeId = CwpUtils.getThemeId(appContext);
        }

    }

    public static void setThemeId(String themeId) {
        StatisticsUtils.themeId = themeId;
    }

    /**
     * Maps the unzip error code to a report. Codes 201, 203 and 206 become unzip_io, 202 and 204
     * become unzip_no_file, 205 becomes a script parse failure, and any other code becomes a fatal
     * Java crash event. For example, code 202 sends subType unzip_no_file with a description
     * starting "zip file not exist.".
     */
    public static void handleUnzipError(int errorType, String errorMsg, String zipPath, Uri zipFileUri) {

        // Every branch uses this string, so the code, path, URI and message reach the report
        // whatever the code is; string concatenation prints null arguments as "null".
        String params = "code: " + errorType +", pkg: "+zipPath +", zipFileUri: "+zipFileUri
                +", error: "+errorMsg;
        switch (errorType) {
            case 201:
            case 206:
                reportUnzipFailed("unzip_io", "unzip failed. " + params);
                break;
            case 202:
                reportUnzipFailed("unzip_no_file", "zip file not exist. " + params);
                break;
            case 203:
                reportUnzipFailed("unzip_io", "config file is illegal. " + params);
                break;
            case 204:
                reportUnzipFailed("unzip_no_file", "config file not exist. " + params);
                break;
            case 205:
                reportScriptParseFailed("CwpEngine", params);
                break;
            default:
                StatisticEvent e = new StatisticEvent(CrashType.CRASH_JAVA, ErrorLevel.FATAL);
                e.setDesc(params);
                reportThemeError(e);
                break;
        }

    }

    /**
     * A fatal UNZIP event. subType and reason make up the dedup key in reportThemeError, so the
     * same pair under the same theme id is sent once per reset period.
     */
    public static void reportUnzipFailed(String subType, String reason) {
        StatisticEvent event = new StatisticEvent(CrashType.UNZIP, ErrorLevel.FATAL);
        event.setSubType(subType);
        event.setDesc(reason);
        reportThemeError(event);
    }

    public static void sendUsingColorThemeEvent(Context context, String themePkgName,
                                                String themeName, String version) {

        if (isStatisticsDisabled(context)) {
            return;
        }

        // Values may be null; HashMap accepts them and they are passed to TrackApi as they are.
        Map<String, String> logMap = new HashMap<String, String>(3);
        logMap.put(PARAMS_THEME_NAME, themeName);
        logMap.put(PARAMS_THEME_VERSION, version);
        logMap.put(PARAMS_THEME_PACKAGE_NAME, themePkgName);

        sendEvent(context, EVENT_USING_COLOR_THEME, logMap);
    }

    public static void sendUsingColorfulEngineEvent(Context context) {

        if (isStatisticsDisabled(context)) {
            return;
        }

        Map<String, String> logMap = new HashMap<String, String>(1);

        sendEvent(context, EVENT_USING_COLORFUL_ENGINE, logMap);
    }

    public static void sendChangeWallpaperEvent(Context context,
                                                String callingPkg, String callingToast) {

        if (isStatisticsDisabled(context)) {
            return;
        }

        Map<String, String> logMap = new HashMap<String, String>(2);

        // If masking throws, the name stays empty and the event is still sent.
        String callingPackageName = "";
        try {
            callingPackageName = StatisticsUtils.maskPackage(callingPkg);
        } catch (Exception e) {
            LogUtils.errorWithCause(TAG, "setEventChangeWallpaper. exception in maskPackage.", e);
        }

        // Both keys get the same masked package name; callingToast is not used.
        logMap.put(PARAMS_CALLING_PACKAGE_NAME, callingPackageName);
        logMap.put(PARAMS_CALLING_APP_NAME, callingPackageName);

        sendEvent(context, "change_wallpaper", logMap);
    }

    public static void sendForegroundUsageEvent(Context context, long usingTime) {

        if (isStatisticsDisabled(context)) {
            return;
        }

        Map<String, String> logMap = new HashMap<String, String>(2);

        logMap.put(EVENT_VALUE_11, String.valueOf(usingTime));
        // On API 26 and later the upload time is a zoned ISO-8601 date-time string, and on older
        // releases it is epoch milliseconds, so consumers of this field must accept both formats.
        String uploadTime = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? ZonedDateTime
                .now().toString() : String.valueOf(System.currentTimeMillis());
        logMap.put(EVENT_VALUE_10, uploadTime);

        sendEvent(context, "foreground_usage", logMap);
    }

    /**
     * Drops the event silently when the id is empty or the map is null; each caller has already
     * checked that statistics are enabled.
     */
    private static void sendEvent(Context context, String eventId, Map<String, String> logMap) {
        if (!TextUtils.isEmpty(eventId) && logMap != null) {
            TrackApi.onCommon(context, "2023501", eventId, logMap);
        }
    }

    /**
     * 对包名进行脱敏处理，只保留最后一个点之前的部分、点后的首个字符以及末尾字符。
     *
     * @return 包名
     */
    public static String maskPackage(String pkg) {
        // Null or empty input gives an empty string, never null.
        if (TextUtils.isEmpty(pkg)) {
            return "";
        }

        int index = pkg.lastIndexOf(".");
        int n = pkg.length() - 1;
        // Names with no dot, or ending in a dot, come back unchanged. For "com.example.app", index
        // is 11 and n is 14, giving "com.example.a" + "****" + "p", which is "com.example.a****p".
        // For "a.b", the min keeps "a." and the result is "a.****b".
        if (index >= 0 && index < n) {
            pkg = pkg.substring(0, Math.min(index + 2, n)) + "****" + pkg.substring(n);
        }

        return pkg;
    }

    public static void sendConsumeTimeEvent(String methodName, long consumeTime) {
        // When tracking is off the duration is only logged, and no dedup key is recorded.
        if (!TimeTracker.getInstance().enableTrack()) {
            LogUtils.info(TAG, "TimeTracker unable: name: " +
                    methodName + " duration: " + consumeTime);
            return;
        }
        //如果事件已经发送过了，那就不进行重复发送。
        //判断如果方法名和主题id相同的话，认为是重复上报。
        StringBuilder msg = new StringBuilder();
        if (!TextUtils.isEmpty(methodName)) {
            msg.append(methodName);
        }
        //主题id
        if (!TextUtils.isEmpty(themeId)) {
            msg.append(themeId);
        }
        String hashCodeMsg = msg.toString();
        // The key is the method name followed directly by the theme id; Set.add returns false when
        // the key is already present, which marks the call as a repeat.
        if (!sentKeys.add(hashCodeMsg)) {
            LogUtils.info(TAG, "sendConsumeTimeEvent sendType repeated methodName:" + methodName
                    + ";duration:" + consumeTime);
            return;
        }
        // The key is already recorded at this point, so a call stopped here or by the next check
        // still counts as sent for that method and theme.
        if (null == appContext) {
            return;
        }
        if (TextUtils.isEmpty(methodName) || consumeTime <= 0) {
            return;
        }
        Map<String, String> logMap = new HashMap<>();
        logMap.put(EVENT_VALUE_DURATION, "" + consumeTime);
        logMap.put(EVENT_VALUE_METHOD, methodName);
        logMap.put(EVENT_VALUE_9, themeId);
        report(appContext, EVENT_ID_2, logMap);

        LogUtils.info(TAG, "sendConsumeTimeEvent " + logMap);
    }

    public static void sendMemoryExceptionEvent(Map<String, String> logMap) {
        if (null != appContext) {
            if (null != logMap && !logMap.isEmpty()) {
                // Dedup here is by theme id alone, so one memory report goes out per theme until
                // sentKeys is cleared; with a null theme id every call is sent.
                if (null == themeId || sentKeys.add(themeId)) {
                    // The theme id is written into the caller's own map, so the caller sees the
                    // extra entry after the call.
                    logMap.put(EVENT_VALUE_9, themeId);
                    report(appContext, EVENT_ID_5, logMap);
                    LogUtils.info(TAG, "sendMemoryExceptionEvent " + logMap);
                } else {
                    LogUtils.info(TAG, "sendMemoryExceptionEvent sendType repeated msg:" + logMap);
                }
            }
        }
    }

    /**
     * 主题展示事件
     */
    public static void sendOnDisplayEvent(Context context) {
        if (null == context) {
            LogUtils.warn(TAG, "sendOnDisplayEvent context is null!");
            return;
        }
        if (isStatisticsDisabled(context)) {
            LogUtils.debug(TAG, "sendOnDisplayEvent statistics is disable!");
            return;
        }
        //距上次发送不足12小时，则不再发送。
        long nowTime = SystemClock.elapsedRealtime();
        if (lastDisplayTime > 0 && nowTime >= lastDisplayTime
                && nowTime - lastDisplayTime < MILLISECOND_TWELVE_HOUR) {

            LogUtils.debug(TAG, "sendOnDisplayEvent time interval less than 12 hours!");
            return;
        }
        // The time is stored before doReport runs its own checks, so a call dropped there still
        // starts the twelve-hour wait.
        lastDisplayTime = nowTime;

        Map<String, String> logMap = new HashMap<>();
        logMap.put("enterId", "8");
        logMap.put("category", "-1");
        logMap.put("level", "-1");
        logMap.put("type", "-1");

        doReport(context, EVENT_VALUE_12, "on_display", logMap);
    }

    private static void doReport(Context context, String eventValue1, String eventId,
                                 Map<String, String> logMap) {
        // Each failed precondition logs and returns, so nothing is sent for a null context,
        // disabled statistics, an empty event id or a null map.
        if (context == null) {
            LogUtils.error(TAG, "doApmReport context is null!");
            return;
        }

        if (isStatisticsDisabled(context)) {
            LogUtils.error(TAG, "doApmReport statistics disable");
            return;
        }

        if (TextUtils.isEmpty(eventId)) {
            LogUtils.error(TAG, "doApmReport eventId is null!");
            return;
        }

        if (logMap == null) {
            LogUtils.error(TAG, "doApmReport logMap is null!");
            return;
        }

        LogUtils.debug(TAG, "doApmReport eventId=" + eventId);

        // The config combines per-call values (tag, event id, map) with fixed ones: the app id,
        // this app's package name, the module name and the version name.
        EffectConfig config = new EffectConfig(context);
        config.setLogTag(eventValue1);
        config.setEventId(eventId);
        config.setLogMap(logMap);
        config.setAppId(ID);
        config.setPackageName(context.getPackageName());
        config.setModule(EVENT_VALUE_MODULE);
        config.setVersionName(AppUtils.getVersionName(context));

        TrackApi.reportApm(config);
    }

    public static void report(Context context, String eventId, Map<String, String> logMap) {
        doReport(context, String.valueOf(EVENT_VALUE_1), eventId, logMap);
    }

    /**
     * 判断是否禁用上报功能
     */
    private static boolean isStatisticsDisabled(Context context) {
        // Statistics count as enabled only when TrackApi says it is enabled and the user is
        // unlocked. Any exception from either check falls through to return true, which disables
        // reporting.
        try {
            return !TrackApi.isEnabled(context)
                    || !AppUtils.isUserUnlocked(context);
        } catch (Exception e) {
            LogUtils.error(TAG, "isStatisticsDisable. " + e.getMessage());
        }

        return true;
    }

    /**
     * 上报崩溃（带错误信息）
     */
    public static void reportCrashWithMessage(String message, Throwable ex) {
        StatisticEvent event = new StatisticEvent(CrashType.CRASH_JAVA, ErrorLevel.FATAL);

        StringBuilder error = new StringBuilder();
        error.append(message);
        // The message and the full stack trace are joined, then cut to KEY_DESC characters; the
        // result becomes the description and so also part of the dedup key.
        error.append(", error: ").append(Log.getStackTraceString(ex));

        event.setDesc(getExceptionMessage(error.toString()));
        reportThemeError(event);
    }

    /**
     * 返回异常信息字符串，超长时截断
     *
     * @param exceptionMessage String
     * @return String
     */
    private static String getExceptionMessage(String exceptionMessage) {
        // Keeps the first 1000 characters, so a 1500-character text keeps indexes 0 to 999.
        // Shorter, empty or null text is returned unchanged.
        if (!TextUtils.isEmpty(exceptionMessage) && exceptionMessage.length() > KEY_DESC) {
            return exceptionMessage.substring(0, KEY_DESC);
        }
        return exceptionMessage;
    }

    /**
     * 上报Java崩溃
     */
    public static void reportCrash(Throwable ex) {
        StatisticEvent event = new StatisticEvent(CrashType.CRASH_JAVA, ErrorLevel.FATAL);

        StringBuilder error = new StringBuilder();
        error.append("Java exception");
        error.append(", error: ").append(Log.getStackTraceString(ex));

        event.setDesc(getExceptionMessage(error.toString()));
        // Among the error reports here, only this one sets an exception type; reportThemeError
        // adds the exceptionType entry only when it is non-null.
        event.setExceptionType("crash");
        reportThemeError(event);
    }

    /**
     * 上报Java层捕获的异常
     */
    public static void reportJavaException(Throwable ex) {
        reportCrashWithMessage("Java exception", ex);
    }

    /**
     * 上报资源文件的错误。
     *
     * @param error 资源文件的名称
     */
    public static void reportResourceNotFound(String currentPath, String error, String subType) {
        // Resource events are sent at WARNING level, while unzip, script and crash events are
        // FATAL.
        StatisticEvent event = new StatisticEvent(CrashType.RESOURCE, ErrorLevel.WARNING);
        event.setSubType(subType);
        event.setDesc("resource not found at the '" + currentPath + "'! path:" + error);
        reportThemeError(event);
    }

    /**
     * 上报资源文件不存在，加载失败
     *
     * @param currentPage 当前页面
     * @param resPath     资源名称
     * @param name        资源路径
     * @param error       错误信息
     */
    public static void reportResourceLoadFailed(String currentPage, String resPath, String name, String error) {
        StatisticEvent event = new StatisticEvent(CrashType.RESOURCE, ErrorLevel.WARNING);
        event.setSubType("resource_load_failed");
        StringBuilder err = new StringBuilder();
        err.append(resPath).append(" resource load failed at the '")
                .append(currentPage).append("'! path:").append(name)
                .append(", error:").append(error);
        event.setDesc(err.toString());
        reportThemeError(event);
    }

    /**
     * 上报脚本文件异常
     *
     * @param scriptName 脚本文件的名称
     * @param error      错误信息
     */
    public static void reportScriptParseFailed(String scriptName, String error) {
        // handleUnzipError also uses this path, for code 205 with scriptName "CwpEngine".
        StatisticEvent event = new StatisticEvent(CrashType.SCRIPT, ErrorLevel.FATAL);
        StringBuilder err = new StringBuilder();
        err.append(scriptName).append(" parse failed! ").append(error);
        event.setDesc(err.toString());
        event.setSubType("parse_failed");
        reportThemeError(event);
    }

    public static void reportData(String subType, String desc) {
        // A generic WARNING-level DATA event whose subType and desc come entirely from the caller.
        StatisticEvent event = new StatisticEvent(CrashType.DATA, ErrorLevel.WARNING);
        event.setSubType(subType);
        event.setDesc(desc);
        reportThemeError(event);
    }

    public static void reportThemeError(StatisticEvent event) {
        // Before init has stored a context, or while statistics are disabled, nothing is sent and
        // the dedup set is left untouched.
        if (appContext == null || isStatisticsDisabled(appContext)) {
            return;
        }

        if (event == null) {
            return;
        }

        // 每隔三天，清空已发送的事件记录。
        long currentTime = SystemClock.elapsedRealtime();
        // The reset is checked only here, so sentKeys is cleared on the first error report after
        // three days, not on a timer. Keys from the timing and memory reports are cleared along
        // with it.
        if (currentTime > lastResetTime + MILLISECOND_THREE_DAY) {
            sentKeys.clear();
            lastResetTime = currentTime;
        }

        // The key joins the subType hash, the description hash and the theme id as text, so the
        // same subType, description and theme give the same key. For example, a repeated unzip
        // failure on one theme within the period is logged as repeated and not sent.
        StringBuilder msg = new StringBuilder();
        //子类型
        if (event.getSubType() != null) {
            msg.append(event.getSubType().hashCode());
        }

        //描述
        if (event.getDesc() != null) {
            msg.append(event.getDesc().hashCode());
        }
        //主题id
        if (!TextUtils.isEmpty(themeId)) {
            msg.append(themeId);
        }

        //事件已经发送过了，那就不进行重复发送。
        if (!sentKeys.add(msg.toString())) {
            LogUtils.info(TAG, "sendThemeErrEvent sendType repeated subType:" +
                    event.getSubType() + ";desc:" + event.getDesc());
            return;
        }

        Map<String, String> logMap = new HashMap<>();
        logMap.put(EVENT_VALUE_9, themeId);
        // Type and level are sent as their numeric values in text form. A null subType or
        // description becomes an empty string, while a null themeId is stored as null.
        logMap.put(EVENT_VALUE_2, event.getType().getValue() + "");
        logMap.put("subType", null != event.getSubType() ? event.getSubType() : "");
        logMap.put(EVENT_VALUE_3, event.getLevel().getValue() + "");
        logMap.put(EVENT_VALUE_4, null != event.getDesc() ? event.getDesc() : "");
        logMap.put("systemuiVer", "");
        if (null != event.getExceptionType()) {
            logMap.put(TRACE_EVENT_VALUE_EXCEPTION_TYPE, event.getExceptionType());
        }
        // Goes through report, so doReport checks enablement again before calling
        // TrackApi.reportApm.
        report(appContext, EVENT_ID_1, logMap);

        LogUtils.debug(TAG, "sendThemeErrEvent " + logMap);
    }

}
