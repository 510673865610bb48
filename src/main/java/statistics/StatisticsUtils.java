/*
 * Builds statistics events and hands them to EngineContext.report through an EffectConfig. The
 * warning, interaction, crash, parse, resource and unzip helpers wrap their data in a ThemeError
 * and pass it to sendThemeError. That method checks that statistics are enabled and the user is
 * unlocked, flattens the error and an optional TrackItem into a string map, and reports it as
 * "on_theme_error". sendOnDisplayEvent reports "on_display" at most once per 12 hours, tracked in
 * memory and in StatisticsRepository. Helpers without a Context use the context stored by init or
 * by the first sendThemeError call, and until then sendThemeError drops their events for lack of a
 * context.
 */
package statistics;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.os.UserManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import app.theme.LogLevel;
import app.theme.ReportType;
import app.theme.ThemeError;

import com.heytap.widgetengine.util.WeLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipException;

import engine.EngineContext;
import effect.EffectConfig;

public class StatisticsUtils {

    /**
     * Application context used by helpers that take no Context. It stays null until init or
     * sendThemeError sets it.
     */
    private static Context appContext;

    /**
     * -1 means not yet loaded from StatisticsRepository. After loading it holds the
     * elapsedRealtime of the last reported display, or 0 if none was stored.
     */
    private static long lastDisplayTime = -1L; //上一次展示时间

    /**
     * Only the application context is kept. A null argument is logged and leaves any earlier value
     * in place.
     */
    public static void init(Context context) {
        if (context == null) {
            WeLog.warn("StatisticsUtils", "init context is null!");
            return;
        }
        appContext = context.getApplicationContext();
    }

    /**
     * Disabled when the engine is off or the user is still locked. Any exception also counts as
     * disabled, so reporting stops instead of propagating the error.
     */
    private static boolean isStatisticsDisabled(Context context) {
        try {
            return !EngineContext.isEnabled(context) || !isUserUnlocked(context);
        } catch (Exception e) {
            WeLog.error("StatisticsUtils", "isStatisticsDisable. " + e.getMessage());
            return true;
        }
    }

    /**
     * From API 24 the UserManager ("user" service) decides. Older releases, or a missing manager,
     * count as unlocked.
     */
    private static boolean isUserUnlocked(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            UserManager userManager = (UserManager) context.getSystemService("user");
            if (userManager != null) {
                return userManager.isUserUnlocked();
            }
        }
        return true;
    }

    /**
     * uri and ext travel in the extras map and become separate event keys in sendThemeError, which
     * skips either one when null.
     */
    public static void sendWarningEventWithUri(TrackItem track, String type, String desc, String uri, String ext) {
        Map<String, String> extras = new HashMap<>();
        extras.put("uri", uri);
        extras.put("ext", ext);

        ThemeError themeErr = new ThemeError(ReportType.DATA, LogLevel.WARNING);
        themeErr.setHint(type);
        themeErr.setMessage(desc);
        themeErr.setExtras(extras);
        sendThemeError(appContext, themeErr, track);
    }

    /**
     * Unlike the other warning helpers, this one reports with the caller's context rather than
     * appContext.
     */
    public static void sendWarningEvent(Context context, TrackItem track, String type, String desc) {
        ThemeError themeErr = new ThemeError(ReportType.DATA, LogLevel.WARNING);
        themeErr.setHint(type);
        themeErr.setMessage(desc);
        sendThemeError(context, themeErr, track);
    }

    public static void sendWarningEventWithUriNoTheme(String type, String desc, String uri, String ext) {
        Map<String, String> extras = new HashMap<>();
        extras.put("uri", uri);
        extras.put("ext", ext);

        ThemeError themeErr = new ThemeError(ReportType.DATA, LogLevel.WARNING);
        themeErr.setHint(type);
        themeErr.setMessage(desc);
        themeErr.setExtras(extras);
        sendThemeError(appContext, themeErr, null);
    }

    /**
     * Relies on appContext, so nothing is sent before init or an earlier sendThemeError call has
     * set it.
     */
    public static void sendInteractEvent(TrackItem track, String type, String desc) {
        sendInteractEventWithContext(appContext, track, type, desc);
    }

    public static void sendInteractEventWithContext(Context context, TrackItem track, String type, String desc) {
        ThemeError themeErr = new ThemeError(ReportType.INTERACT, LogLevel.WARNING);
        themeErr.setHint(type);
        themeErr.setMessage(desc);
        sendThemeError(context, themeErr, track);
    }

    public static void sendInteractEventNoTheme(String type, String desc) {
        sendInteractEventWithContext(appContext, null, type, desc);
    }

    /**
     * The message is the type plus the full stack trace, cut to the first 1000 characters; a
     * 3500-character text keeps only its first 1000. No hint is set, so subType is reported as "".
     */
    public static void sendCrashEvent(TrackItem track, String type, Throwable crash) {
        ThemeError themeErr = new ThemeError(ReportType.CRASH_JAVA, LogLevel.FATAL);
        String logMessage = type + ", error: " + Log.getStackTraceString(crash);
        if (logMessage.length() > 1000) {
            logMessage = logMessage.substring(0, 1000);
        }
        themeErr.setMessage(logMessage);
        sendThemeError(appContext, themeErr, track);
    }

    public static void sendCrashEventNoTheme(String type, Throwable crash) {
        sendCrashEvent(null, type, crash);
    }

    /**
     * The enabled check, the 12-hour window check and the time update all run under one class
     * lock, so two concurrent callers cannot both pass the window. For example, with the last
     * display at T and now at T + 11h the call returns; at T + 13h it reports.
     */
    public static void sendOnDisplayEvent(@Nullable Context context) {
        if (context == null) {
            WeLog.debug("StatisticsUtils", "sendOnDisplayEvent context is null!");
            return;
        }
        synchronized(StatisticsUtils.class) {
            if (isStatisticsDisabled(context)) {
                WeLog.debug("StatisticsUtils", "sendThemeErrEvent statistics is disable!");
                return;
            }
            // Loads the stored time once per process. If nothing is stored this yields 0, which
            // lets the first event through.
            if (lastDisplayTime < 0) {
                lastDisplayTime = StatisticsRepository.getInstance(context).getDisplayTime();
            }
            // elapsedRealtime restarts at boot, so a value stored before a reboot is usually
            // larger than now. The now >= lastDisplayTime test then fails and the event is sent.
            long now = SystemClock.elapsedRealtime(); //开机到现在的时间（包含休眠时间）
            if (lastDisplayTime > 0 && now >= lastDisplayTime && now - lastDisplayTime < 12 * DateUtils.HOUR_IN_MILLIS) {
                if (WeLog.isDebugEnabled()) {
                    WeLog.warn("StatisticsUtils", "sendOnDisplayEvent time interval less than 12 hours!");
                }
                return;
            }

            // The time is saved before reporting, so a report that later fails still blocks
            // further display events for 12 hours.
            lastDisplayTime = now;
            StatisticsRepository.getInstance(context).updateDisplayTime(lastDisplayTime);
        }

        // Every field is fixed except currentTime, which is wall-clock milliseconds rather than
        // the elapsedRealtime used for the window.
        long displayDuration = 0;
        String themeId, currentTime, enterId;
        Map<String, String> eventMap = new HashMap<>(3);
        themeId = "";
        currentTime = String.valueOf(System.currentTimeMillis());
        enterId = "3";
        eventMap.put("themeId", themeId);
        eventMap.put("currentTime", currentTime);
        eventMap.put("displayDuration", String.valueOf(displayDuration));
        eventMap.put("enterId", enterId);
        eventMap.put("category", "-1");
        eventMap.put("level", "-1");
        eventMap.put("type", "-1");

        reportEvent(context, "20221202", "on_display", eventMap, "20191");
    }

    public static void sendParseFailedEvent(TrackItem track, String path, String cause) {
        ThemeError themeErr = new ThemeError(ReportType.SCRIPT, LogLevel.FATAL);
        String log = path + " parse failed! " + cause;
        themeErr.setMessage(log);
        themeErr.setHint("parse_failed");
        sendThemeError(appContext, themeErr, track);
    }

    public static void sendResourceLoadFailedEvent(
            TrackItem track, String resId, String loadSource, String uri, String cause) {
        ThemeError themeErr = new ThemeError(ReportType.RESOURCE, LogLevel.WARNING);
        themeErr.setHint("resource_load_failed");
        String log = loadSource + " resource load failed at the '"+ resId + "'! path:" + uri + ", error:" + cause;
        themeErr.setMessage(log);
        sendThemeError(appContext, themeErr, track);
    }

    /**
     * A null error or context, or disabled statistics, logs and drops the event. The first
     * successful call also fills appContext for the Context-free helpers.
     */
    public static void sendThemeError(@Nullable Context context, @Nullable ThemeError themeErr, @Nullable TrackItem track) {
        if (themeErr == null) {
            WeLog.debug("StatisticsUtils", "sendThemeErrEvent err is null!");
            return;
        }
        if (context == null) {
            WeLog.debug("StatisticsUtils", "sendThemeErrEvent context is null!");
            return;
        }
        if (isStatisticsDisabled(context)) {
            WeLog.debug("StatisticsUtils", "sendThemeErrEvent statistics is disable!");
            return;
        }
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }

        Map<String, String> eventMap = new HashMap<>();
        // Events without a TrackItem carry an empty themeId.
        eventMap.put("themeId", track == null ? "" : track.getThemeId());
        eventMap.put("type", "" + themeErr.getType().getValue());
        if (themeErr.getExtras() != null) {
            // Extras values are cast to String, and only non-null uri and ext entries are copied
            // into the event.
            String uri = (String) themeErr.getExtras().get("uri");
            if (uri != null) {
                eventMap.put("uri", uri);
            }
            String ext = (String) themeErr.getExtras().get("ext");
            if (ext != null) {
                eventMap.put("ext", ext);
            }
        }
        String subType = themeErr.getHint();
        String description = themeErr.getMessage() == null ? "" : themeErr.getMessage();
        StringBuilder descBuilder = new StringBuilder();
        // With a track the description gets a prefix, for example "uuid:u1, type:2, cellSize:2x2,
        // " followed by the message.
        if (track != null) {
            descBuilder.append("uuid:").append(track.getUuid()).append(", ");
            descBuilder.append("type:").append(track.getType()).append(", ");
            descBuilder.append("cellSize:").append(track.getCellSize()).append(", ");
        }
        descBuilder.append(description);
        eventMap.put("subType", subType == null ? "" : subType);
        eventMap.put("level", "" + themeErr.getLevel().getValue());
        eventMap.put("desc", descBuilder.toString());
        eventMap.put("systemuiVer", "");

        reportThemeError(appContext, "on_theme_error", eventMap);
        if (WeLog.isDebugEnabled()) {
            WeLog.debug("StatisticsUtils", "sendThemeErrEvent " + eventMap);
        }
    }

    /**
     * Every unzip event is reported as FATAL, with the caller's type string as the hint.
     */
    public static void sendUnzipEvent(TrackItem track, String type, String desc) {
        ThemeError themeErr = new ThemeError(ReportType.UNZIP, LogLevel.FATAL);
        themeErr.setHint(type);
        themeErr.setMessage(desc);
        sendThemeError(appContext, themeErr, track);
    }

    /**
     * ZipException is a subclass of IOException, so it must be tested first or zip format errors
     * would be labelled unzip_io. crash must be non-null, because its message is read
     * unconditionally.
     */
    public static void sendUnzipErrorEvent(TrackItem track, String title, String path, Throwable crash) {
        String eventName = "";
        String eventDesc = "";
        if (crash instanceof ZipException) {
            eventName = "unzip_unknown_format";
            eventDesc = "zip error";
        } else if (crash instanceof IOException) {
            eventName = "unzip_io";
            eventDesc = "IO exception!";
        } else {
            eventName = "unzip_unknown";
            eventDesc = "unknown error";
        }
        sendUnzipEvent(track, eventName, title + " " + eventDesc + ", path: " + path + ", msg: " + crash.getMessage());
    }

    /**
     * Quietly does nothing if the event name is empty, the map is null or the context is null. The
     * package, app and version fields are constant for every event.
     */
    private static void reportEvent(
            Context context, String eventId, String eventName, Map<String, String> eventMap, String moduleId) {
        if (!TextUtils.isEmpty(eventName) && eventMap != null && context != null) {
            EffectConfig effectConfig = new EffectConfig(context);
            effectConfig.setEventId(eventId);
            effectConfig.setEventName(eventName);
            effectConfig.setParams(eventMap);
            effectConfig.setModuleId(moduleId);
            effectConfig.setPackageName("com.example.widgetengine");
            effectConfig.setAppName("WidgetEngine");
            effectConfig.setVersionName("1.7.7");
            EngineContext.report(effectConfig);
        }
    }

    private static void reportThemeError(Context context, String eventName, Map<String, String> eventMap) {
        reportEvent(context, "2023328", eventName, eventMap, "20191");
    }

    /**
     * Unlike sendThemeError, this reports without checking whether statistics are enabled or the
     * user is unlocked.
     */
    public static void reportCommonEvent(Context context, String eventName, Map<String, String> eventMap) {
        reportEvent(context, "10005", eventName, eventMap, String.valueOf(10));
    }

    /**
     * Null resource or image ids become "", while scene and behavior are passed as given. Like
     * reportCommonEvent, this skips the enabled check.
     */
    public static void reportWidgetBehavior(
            Context context, String resId, String imgId, String scene, String behavior) {
        HashMap<String, String> eventMap = new HashMap();
        eventMap.put("res_id", resId == null ? "" : resId);
        eventMap.put("img_id", imgId == null ? "" : imgId);
        eventMap.put("scene_from", scene);
        eventMap.put("data_from", "2");
        eventMap.put("behavior", behavior);
        reportEvent(context, "10005", "1279", eventMap, String.valueOf(10));
    }

    private StatisticsUtils() {}
}
