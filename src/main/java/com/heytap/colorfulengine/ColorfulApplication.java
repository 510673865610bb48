package com.heytap.colorfulengine;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.heytap.colorfulengine.application.BaseApplication;
import com.heytap.widgetengine.WidgetEngineManager;
import com.oplus.os.OplusBuild;

import java.util.List;
import java.util.Map;

import apm.ApmSettings;
import app.events.EventSink;
import memory.MemTracker;
import memory.MemoryStat;
import report.ReportDelegate;
import app.config2.RusConfigLoader;
import app.common.LogUtils;
import app.common.StatisticsUtils;
import app.common.StickResourceUtils;
import app.common.WallpaperUtils;

public class ColorfulApplication extends BaseApplication {

    private static Context appContext;
    private String processName;

    /**
     * Finds this process's name by matching its pid among the running app processes. Returns null
     * when the list is null or no entry matches.
     */
    private String getCurrentProcessName() {
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am.getRunningAppProcesses();
        if (runningAppProcesses == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo info : runningAppProcesses) {
            if (info.pid == pid) {
                return info.processName;
            }
        }
        return null;
    }

    public static Context getAppContext() {
        return appContext;
    }

    private void initMonitor() {
        Context context = getApplicationContext();
        ApmSettings.getInstance().init(context);

        boolean isOsUpdated = false;
        try {
            // Any Throwable from reading OplusBuild is swallowed, so isOsUpdated stays false on
            // such devices.
            isOsUpdated = OplusBuild.VERSION.SDK_VERSION >= 22;
        } catch (Throwable e) {}
        ApmSettings.getInstance().setConfigLoader(new RusConfigLoader(context, "app_colorfulengine_monitor_config", isOsUpdated));

        ApmSettings.getInstance().setEventSink(new EventSink() {
            @Override
            public void onVariableSet(String name, String value) {
                LogUtils.warn(name, value);
            }

            @Override
            public void onVariableChanged(String name, String value) {
                LogUtils.info(name, value);
            }

            @Override
            public void onVariableRemoved(String name, String value) {
                LogUtils.debug(name, value);
            }
        });

        // 业务上报接口
        ApmSettings.getInstance().setReportDelegate(new ReportDelegate() {
            @Override
            public void report(String event, Map<String, String> params) {
                StatisticsUtils.report(context, event, params);
            }

            @Override
            public void reportMemoryException(String place, MemoryStat before, MemoryStat after) {
                Map<String, String> params = MemTracker.Companion.buildReportParams(context, before, after);
                // The scene key is added only for a non-empty place.
                if (!TextUtils.isEmpty(place)) {
                    params.put("scene", place);
                }
                StatisticsUtils.sendMemoryExceptionEvent(params);
            }

            @Override
            public void reportException(Throwable t) {
                StatisticsUtils.reportCrash(t);
            }

            @Override
            public void reportTime(String event, long totalTime) {
                StatisticsUtils.sendConsumeTimeEvent(event, totalTime);
            }

            @Override
            public boolean isEnable() {
                // Reporting is always enabled; nothing here switches it off.
                return true;
            }
        });
    }

    private boolean isMainProcess() {
        // A null processName never equals the package name, so a failed lookup counts as not the
        // main process.
        return TextUtils.equals(this.getPackageName(), processName);
    }

    // The widget engine runs in its own ":widget" process
    private boolean isWidgetProcess() {
        // Guards against a null name from a failed process lookup.
        return processName != null && processName.contains(":widget");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the widget process forwards configuration changes to the widget engine.
        if (isWidgetProcess()) {
            WidgetEngineManager.onConfigurationChanged(this, newConfig);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // appContext stays null until onCreate runs.
        appContext = getApplicationContext();
        // Must be set before isMainProcess() and isWidgetProcess(), which both read it.
        processName = getCurrentProcessName();
        boolean isMainProcess = isMainProcess();
        LogUtils.debug("ColorfulApplication", "create: isMainProcess = " + isMainProcess);

        LogUtils.registerLogSwitchObserver(this);
        StatisticsUtils.init(this);
        // Wallpaper and stick resources are set up only in the main process. Other processes, such
        // as the widget process, skip them.
        if (isMainProcess) {
            WallpaperUtils.disableRippleWallpaper(this);
            StickResourceUtils.updateStickResIfNeed(this);
        }
        // The monitor is set up in every process, after statistics, since its report delegate
        // calls StatisticsUtils.
        initMonitor();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (isWidgetProcess()) {
            WidgetEngineManager.onTrimMemory(level);
        }
    }
}
