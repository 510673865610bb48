/*
 * Loads a layout from an XML file, routes each recognised start tag to a handler that builds
 * variables, variable arrays, external commands or frame-rate and scale settings, and after
 * parsing starts only the time, battery, audio, phone and schedule sources the parsed variables
 * need. Time sources write date, hour, minute, second, lunar and format values into the shared
 * VariableManager, driven by a broadcast receiver and an optional one-second handler on the main
 * looper. The expected call order is construction, parseFile, onResume and onPause as needed, then
 * onDestroy, which halts parsing and clears state.
 */
package engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Time;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.function.Function;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import element.ParseElement;
import element.Plugin;

import listener.AudioListener;
import listener.BatteryListener;
import listener.PhoneListener;

import schedule.ScheduleTask;
import schedule.Scheduler;
import command.ExternalCommand;
import service.ServiceManager;

import app.provider2.AppStateController;
import app.provider2.AudioPlaybackMonitor;
import app.provider2.BatteryMonitor;
import app.provider2.PhoneCameraSwitchController;
import app.provider2.ServiceHookController;
import app.provider2.SwitchController;
import app.provider2.WeatherCodeMap;

import util.ConditionUtils;
import app.events.Logger2;
import lunar.LunarCalendar;
import util.PrefsHelper;
import util.TimeFormat;

import app.variable.VarArray;
import app.variable.Variable2;
import app.variable.VariableListener;
import app.variable.VariableManager;

public class EngineCore implements  EngineApi{

    /**
     * Directory of the parsed file; its hash code names the preferences store used by
     * getStoredString and putStoredString.
     */
    private String parentDir;
    public Context context;
    /**
     * Shared Android Time reused by the date, lunar, hour and second updates; each refreshes it
     * with setToNow before reading.
     */
    private Time time;
    private int year;
    private int month = -1;
    private int day;
    private int weekDay = -1;
    /**
     * Last hour read, used only by the updateTime log line.
     */
    private int hour;
    private int lastMinute = -1;
    /**
     * Thread that built the engine; updateVariable, setVariableAsync and notifyParseEnd compare
     * against it to choose between running inline and posting to mainHandler.
     */
    public Thread mainThread;
    public Looper mainLooper;
    public Handler mainHandler;
    /**
     * Rate from the layout's frameRate attribute before clamping; frameRateCurrent holds the
     * clamped value that getFrameRate reports.
     */
    public long frameRate = 60;
    private long frameRateCurrent = 60;
    /**
     * Per-battery-state rates parsed from the layout; any nonzero value makes updateBattery attach
     * a battery listener.
     */
    public long frameRateBatteryLow;
    public long frameRateBatteryFull;
    public long frameRateCharging;
    /**
     * True when the device uses 12-hour time; set by refreshHourFormat and updateTimeFormat and
     * read by updateHour12.
     */
    public boolean hour12;
    /**
     * Parsed from the layout's version attribute; 10000 or more enables the hour variable and the
     * stored frame rate, lower values fix getFrameRate at 30.
     */
    private float scale = 1.0f;
    /**
     * Cached lunar date; updateLunar writes lunar variables only when one of these differs from
     * the newly converted date.
     */
    private int lunarYear;
    private int lunarYear1864;
    private int lunarMonth;
    private int lunarDay;
    /**
     * Guards onPause and onResume so repeated calls do nothing.
     */
    private boolean resumed;
    /**
     * Created by startSecondTimer only when second variables exist; null means no per-second
     * updates.
     */
    private Handler secondHandler;
    private BroadcastReceiver timeReceiver;
    private VariableManager variables;
    private Scheduler callbacks;
    /**
     * Content URI to provider object, filled at construction with the weather entry.
     */
    private HashMap<String, Object> providers = new HashMap<>();
    private HashMap<String, ParseElement> elements;
    private HashMap<String, ParseElement> globalElements;
    private ExternalCommand externalCommands;
    /**
     * Start-tag handlers keyed by lower-case tag name, so parseFile matches tags regardless of
     * case.
     */
    private HashMap<String, Function<XmlPullParser, Void>> parseHandlers;
    /**
     * Set only by onDestroy; volatile because the parse loop and the posted parse-end runnable
     * read it, and parseFile may run on a thread other than the main one.
     */
    private volatile boolean parseEnded;
    private HashMap<String, Plugin> plugins = new HashMap<String, Plugin>();
    /**
     * Owner name to the flattened set of names it depends on, maintained by addDependency.
     */
    private HashMap<String, HashSet<String>> dependencies = new HashMap<>();

    /**
     * Stops the scheduler and the pending one-second message; the resumed flag makes a repeated
     * call, or one before any onResume, a no-op.
     */
    public void onPause() {
        Logger2.LogFacade.debug("EngineCoreImpl", "onPause");
        if (resumed) {
            resumed = false;
            callbacks.pause();
            if (secondHandler != null) {
                secondHandler.removeMessages(0);
            }
        }
    }

    public void onResume() {
        Logger2.LogFacade.debug("EngineCoreImpl", "onResume");
        if (!resumed) {
            resumed = true;
            // time gets milliseconds since boot; time_sys gets the epoch clock modulo one hour, 0
            // to 3599999, e.g. 7200500 ms gives 500.
            variables.setValue("time", "" + SystemClock.elapsedRealtime());
            variables.setValue("time_sys", "" + (System.currentTimeMillis() % 3600000));
            // Rereads the 12/24-hour setting when the second timer or hour variables are in use,
            // so hour12 and hour24 follow the current system setting.
            if (secondHandler != null || ConditionUtils.hasHourVariables(variables)) {
                refreshHourFormat();
            }
            updateAmPm();
            updateTimeFormat();
            callbacks.resume();
            if (secondHandler != null) {
                // startSecondTimer only builds the handler, so this message is what starts the
                // one-second loop.
                secondHandler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * The constructing thread becomes mainThread for the thread checks, while mainHandler posts to
     * the main looper. Tag handlers are registered here but run only from parseFile, after the
     * variable manager and scheduler exist.
     */
    public EngineCore(Context context) {
        this.context = context;
        mainThread = Thread.currentThread();
        mainLooper = Looper.getMainLooper();
        mainHandler = new Handler(mainLooper);
        initDefaultProviders();
        initParsers();
        variables = new VariableManager(this);
        callbacks = new Scheduler(this);
        elements = new HashMap<String, ParseElement>();
        globalElements = new HashMap<String, ParseElement>();
    }

    public void parseFile(String file) {
        // A null or empty path returns without parsing and without the parse-end step.
        if (TextUtils.isEmpty(file)) {
            return;
        }
        File f = new File(file);
        // Remembered so the stored-string methods can derive their preferences name from the
        // layout's folder.
        parentDir = f.getParent();
        InputStream inStream = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // Document type declarations are not processed.
            factory.setFeature("http://xmlpull.org/v1/doc/features.html#process-docdecl", false);
            XmlPullParser parser = factory.newPullParser();
            inStream = new FileInputStream(file);
            parser.setInput(inStream, "utf-8");
            // Stops at the document end or as soon as onDestroy sets parseEnded; only start tags
            // are dispatched and tags without a handler are skipped.
            for (int eventType = parser.getEventType(); (eventType != XmlPullParser.END_DOCUMENT) && !parseEnded;
                 eventType = parser.next()) {
                if (XmlPullParser.START_TAG == eventType) {
                    String tagName = parser.getName();
                    tagName = (tagName != null ? tagName.toLowerCase() : "");
                    Function<XmlPullParser, Void> tempHandler = parseHandlers.get(tagName);
                    if (tempHandler != null ) {
                        tempHandler.apply(parser);
                    }
                }
            }
        } catch (Throwable throwable) {
            // Any failure logs and returns before notifyParseEnd, so no time, battery or schedule
            // sources start.
            Logger2.LogFacade.error("EngineCoreImpl", "parseStart fail, throwable:" + throwable);
            return;
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (Throwable ignored) {
                }
            }
        }
        notifyParseEnd();
    }

    /**
     * Returns 0 for null, empty or non-numeric text, e.g. "30" gives 30 and "30fps" gives 0.
     */
    private int parseIntSafe(String intStr) {
        try {
            if (!TextUtils.isEmpty(intStr)) {
                return Integer.parseInt(intStr);
            }
        } catch (Throwable ignored) {
        }
        return 0;
    }

    /**
     * Attaches the audio listener to the AudioPlaybackMonitor instance only when an audio variable
     * was declared; listener and watcher are created once and reused.
     */
    private void updateAudio() {
        if (variables.getVariable("audio_state") != null
                || variables.getVariable("audio_start_time") != null
                || variables.getVariable("audio_stop_time") != null) {
            if (audioListener == null) {
                audioListener = new AudioListener(this);
            }
            if (audioWatcher == null) {
                audioWatcher = AudioPlaybackMonitor.getInstance();
            }
            audioWatcher.setContext(context);
            audioWatcher.addListener(audioListener);
        }
    }

    /**
     * Also triggered by any nonzero battery frame rate, which parseLockscreen sets whenever the
     * layout gives a frameRate.
     */
    private void updateBattery() {
        if (variables.getVariable("battery_state") != null
                || variables.getVariable("battery_level") != null
                || frameRateBatteryFull != 0 || frameRateBatteryLow != 0
                || frameRateCharging != 0) {
            if (batteryListener == null) {
                batteryListener = new BatteryListener(this);
            }
            if (batteryWatcher == null) {
                batteryWatcher = BatteryMonitor.getInstance();
            }
            batteryWatcher.initialize(context, this);
            batteryWatcher.addListener(batteryListener);
        }
    }

    /**
     * Phone and camera variables share one listener on the PhoneCameraSwitchController instance.
     */
    private void updatePhone() {
        if (variables.getVariable("phone_state") != null
                || variables.getVariable("phone_start_time") != null
                || variables.getVariable("phone_stop_time") != null
                || variables.getVariable("camera_state") != null
                || variables.getVariable("camera_start_time") != null
                || variables.getVariable("camera_stop_time") != null) {
            if (phoneListener == null) {
                phoneListener = new PhoneListener(this);
            }
            if (phoneWatcher == null) {
                phoneWatcher = PhoneCameraSwitchController.getInstance();
            }
            phoneWatcher.setContext(context);
            phoneWatcher.addListener(phoneListener);
        }
    }

    /**
     * Writes Calendar.AM_PM, 0 before noon and 1 after, only when ampm is declared; errors are
     * printed and ignored.
     */
    private void updateAmPm() {
        try {
            if (variables.getVariable("ampm") != null) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(System.currentTimeMillis());
                int amPm = cal.get(Calendar.AM_PM);
                variables.setValue("ampm", "" + amPm);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Builds and registers the receiver once; a non-null timeReceiver makes later calls no-ops.
     * The four actions cover the per-minute tick and manual time, date or time-zone changes, each
     * of which reruns updateDate.
     */
    private void registerTimeReceiver() {
        if (timeReceiver == null) {
            timeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (Intent.ACTION_TIME_TICK.equals(action)
                            || Intent.ACTION_TIME_CHANGED.equals(action)
                            || Intent.ACTION_DATE_CHANGED.equals(action)
                            || Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
                        onTimeTick(EngineCore.this);
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            filter.addAction(Intent.ACTION_DATE_CHANGED);
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            if (context != null) {
                context.registerReceiver(timeReceiver, filter);
            }
        }
    }

    /**
     * Converts today's solar date, with the 0-based Time month shifted to 1-based, to a lunar
     * date. Lunar variables are set only when declared and only when the lunar date changed, while
     * the ampm and format values are refreshed on every call.
     */
    private void updateLunar() {
        if (time == null) {
            time = new Time();
        }
        time.setToNow();
        LunarCalendar.SolarDate solarDate = new LunarCalendar.SolarDate();
        LunarCalendar.LunarDate lunarDate = new LunarCalendar.LunarDate();
        solarDate.year = time.year;
        solarDate.month = time.month + 1;
        solarDate.day = time.monthDay;
        LunarCalendar.solarToLunar(solarDate, lunarDate);
        if (lunarYear != lunarDate.year || lunarMonth != lunarDate.month || lunarDay != lunarDate.day) {
            lunarYear = lunarDate.year;
            // Offset from 1864, e.g. lunar year 2024 gives 160.
            lunarYear1864 = lunarYear - 1864;
            boolean leap = LunarCalendar.isLeapYear(time.year);
            int leapYear = leap ? 1 : 0;
            if (variables.getVariable("year_lunar") != null) {
                variables.setValue("year_lunar", "" + lunarYear);
            }
            if (variables.getVariable("year_lunar1864") != null) {
                variables.setValue("year_lunar1864", "" + lunarYear1864);
            }
            if (variables.getVariable("year_lunar_leap") != null) {
                variables.setValue("year_lunar_leap", "" + leapYear);
            }
            lunarMonth = lunarDate.month;
            boolean leapMonth = lunarDate.isLeapMonth;
            int leapMonthInt = leapMonth ? 1 : 0;
            if (variables.getVariable("month_lunar") != null) {
                variables.setValue("month_lunar", "" + lunarMonth);
            }
            if (variables.getVariable("month_lunar_leap") != null) {
                variables.setValue("month_lunar_leap", "" + leapMonthInt);
            }
            lunarDay = lunarDate.day;
            if (variables.getVariable("date_lunar") != null) {
                variables.setValue("date_lunar", "" + lunarDay);
            }
        }
        updateAmPm();
        updateTimeFormat();
    }

    /**
     * time_format gets 1 for 24-hour and 0 for 12-hour and also updates hour12; date_format gets
     * the system DATE_FORMAT setting, with a null setting written as the text null.
     */
    private void updateTimeFormat() {
        try {
            if (variables.getVariable("time_format") != null) {
                int time_12_24 = DateFormat.is24HourFormat(context) ? 1 : 0;
                this.hour12 = time_12_24 == 0;
                variables.setValue("time_format", "" + time_12_24);
            }
            if (variables.getVariable("date_format") != null) {
                String dateFormat =
                        Settings.System.getString(context.getContentResolver(),
                                Settings.System.DATE_FORMAT);
                variables.setValue("date_format", "" + dateFormat);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Each date field is compared with its cached copy and written only when it changes. The
     * cached month, weekday and minute start at -1, the others at 0.
     */
    private void updateDate() {
        if (time == null) {
            time = new Time();
        }
        time.setToNow();
        if (year != time.year) {
            year = time.year;
            variables.setValue("year", "" + time.year);
        }
        if (month != time.month) {
            month = time.month;
            // Android Time months are 0-based, so January is written as 0 here, unlike the 1-based
            // month given to the lunar conversion.
            variables.setValue("month", "" + time.month);
        }
        if (day != time.monthDay) {
            day = time.monthDay;
            variables.setValue("date", "" + time.monthDay);
        }
        if (weekDay != time.weekDay) {
            weekDay = time.weekDay;
            // Time.weekDay 0 is Sunday, so Sunday becomes 1 and Saturday 7.
            variables.setValue(
                    "day_of_week",
                    "" + (time.weekDay + 1));
        }
        hour = time.hour;
        // The hour variable is written here only for scale 10000 or more, while hour12 and hour24
        // are written on every call.
        if (getScale() >= 10000.0f) {
            variables.setValue("hour", "" + time.hour);
        }
        updateHour12();
        // minute is written only when it changes, formatted through TimeFormat.
        if (lastMinute != time.minute) {
            lastMinute = time.minute;
            String value = TimeFormat.format(lastMinute);
            variables.setValue("minute", value);
        }
        updateAmPm();
        updateTimeFormat();
        // updateLunar repeats the ampm and format updates after its own date check.
        updateLunar();
    }

    /**
     * Both values are written whatever hour12 says; hour12 maps noon and midnight to 12, e.g. 0
     * gives 12 and 13 gives 1. hour24 differs only at midnight: 12 in 12-hour mode, 0 otherwise.
     */
    private void updateHour12() {
        if (hour12) {
            if (time.hour % 12 != 0) {
                variables.setValue("hour24", TimeFormat.format(time.hour));
                variables.setValue("hour12", TimeFormat.format(time.hour % 12));
            } else {
                variables.setValue("hour24", TimeFormat.format(12));
                variables.setValue("hour12", TimeFormat.format(12));
            }
        } else {
            variables.setValue("hour24", TimeFormat.format(time.hour));
            if (time.hour % 12 != 0) {
                variables.setValue("hour12", TimeFormat.format(time.hour % 12));
            } else {
                variables.setValue("hour12", TimeFormat.format(12));
            }
        }
    }

    /**
     * timeReceiver is cleared only after a successful unregister; failures are printed and the
     * reference kept.
     */
    private void unregisterTimeReceiver() {
        if (context != null && timeReceiver != null) {
            try {
                context.unregisterReceiver(timeReceiver);
                timeReceiver = null;
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    /**
     * Drops parsed state, scheduler tasks, tag handlers and listener references; the
     * ServiceManager singleton is released only if one already exists.
     */
    private void release() {
        variables.clear();
        callbacks.clear();
        elements.clear();
        globalElements.clear();
        externalCommands = null;
        parseHandlers.clear();
        if (ServiceManager.hasInstance()) {
            ServiceManager.getInstance(null).release();
        }
        batteryListener = null;
        audioListener = null;
        phoneListener = null;
    }

    private void initDefaultProviders() {
        providers.put("content://weather/weather", WeatherCodeMap.getInstance());
        Logger2.LogFacade.debug("EngineCoreImpl", "initDefaultContentProvider + ");
    }

    /**
     * Lockscreen and Root share the parseLockscreen handler; keys are lower-cased to match the
     * lower-cased tag names in parseFile.
     */
    private void initParsers() {
        parseHandlers = new HashMap<>();
        parseHandlers.put("Lockscreen".toLowerCase(), new Function<XmlPullParser, Void>() {
            @Override
            public Void apply(XmlPullParser parser) {
                EngineCore.this.parseLockscreen(parser);
                return null;
            }
        });
        parseHandlers.put("Root".toLowerCase(), new Function<XmlPullParser, Void>() {
            @Override
            public Void apply(XmlPullParser parser) {
                EngineCore.this.parseLockscreen(parser);
                return null;
            }
        });
        parseHandlers.put("Var".toLowerCase(), new Function<XmlPullParser, Void>() {
            @Override
            public Void apply(XmlPullParser parser) {
                EngineCore.this.parseVar(parser);
                return null;
            }
        });
        parseHandlers.put("ExternalCommands".toLowerCase(), new Function<XmlPullParser, Void>() {
            @Override
            public Void apply(XmlPullParser parser) {
                EngineCore.this.parseExternalCommands(parser);
                return null;
            }
        });
        parseHandlers.put("VarArray".toLowerCase(), new Function<XmlPullParser, Void>() {
            @Override
            public Void apply(XmlPullParser parser) {
                EngineCore.this.parseVarArray(parser);
                return null;
            }
        });
    }

    /**
     * Runs applyUpdates inline on mainThread, otherwise posts it to the main looper; the posted
     * runnable rechecks parseEnded so a destroy that lands first cancels it.
     */
    private void notifyParseEnd() {
        if (parseEnded) {
            return;
        }
        Logger2.LogFacade.debug("EngineCoreImpl", "parseEnd");
        if (Thread.currentThread() == mainThread) {
            applyUpdates(true);
        } else {
            Runnable onParseEnd = new Runnable() {
                @Override
                public void run() {
                    if (!parseEnded) {
                        applyUpdates(false);
                    }
                }
            };
            mainHandler.post(onParseEnd);
        }
    }

    /**
     * externalCommands stays null when the block fails to parse, so getCommands then returns null.
     */
    public void parseExternalCommands(XmlPullParser parser) {
        externalCommands = new ExternalCommand(this);
        if (!externalCommands.parse(parser, "ExternalCommands")) {
            externalCommands = null;
        }
    }

    /**
     * A nonzero frameRate sets the current rate and seeds the three battery-state rates, which the
     * later attributes may override; a missing or "0" value keeps the existing rate. Non-numeric
     * text parses to 0, which setFrameRate ignores but which still lands in the battery-state
     * rates.
     */
    public void parseLockscreen(XmlPullParser parser) {
        String value = parser.getAttributeValue(null, "frameRate");
        if (value != null && !value.equals("0")) {
            frameRate = parseIntSafe(value);
            setFrameRate(frameRate);
            frameRateCharging = frameRate;
            frameRateBatteryLow = frameRate;
            frameRateBatteryFull = frameRate;
        } else {
            setFrameRate(this.frameRate);
        }
        value = parser.getAttributeValue(null, "frameRateCharging");
        if (value != null && !value.equals("0")) {
            frameRateCharging = parseIntSafe(value);
        }
        value = parser.getAttributeValue(null, "frameRateBatteryLow");
        if (value != null && !value.equals("0")) {
            frameRateBatteryLow = parseIntSafe(value);
        }
        value = parser.getAttributeValue(null, "frameRateBatteryFull");
        if (value != null && !value.equals("0")) {
            frameRateBatteryFull = parseIntSafe(value);
        }
        // version becomes scale; unparsable text leaves the previous scale in place.
        value = parser.getAttributeValue(null, "version");
        try {
            if (!TextUtils.isEmpty(value)) {
                scale = Float.parseFloat(value);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    public void parseVarArray(XmlPullParser parser) {
        new VarArray(this).parse(parser);
    }

    /**
     * An existing variable with the resolved name is reused and reparsed rather than replaced;
     * empty names are not registered as elements.
     */
    public void parseVar(XmlPullParser parser) {
        String name = parser.getAttributeValue(null, "name");
        // Global variables are stored under a unique generated name.
        if (ConditionUtils.isGlobalVariable(name, getScale())) {
            // The generated name is stored under the original name, so a later Var with the same
            // name reuses it, e.g. score with instanceCount 3 becomes score_global_3 and the
            // counter moves to 4.
            String globalName = variables.getStringValue(name);
            if (TextUtils.isEmpty(globalName)) {
                globalName = name + "_global_" + VariableManager.instanceCount;
                variables.putStringValue(name, globalName);
                VariableManager.instanceCount++;
            }
            name = globalName;
        }
        Variable2 target = variables.getVariable(name);
        if (target == null) {
            target = new Variable2(this, name);
            variables.addVariable(target);
        }
        if (!TextUtils.isEmpty(name)) {
            elements.put(name, target);
        }
        target.parse(parser);
    }

    /**
     * Clamps to 60 and ignores zero or negative rates, e.g. 90 becomes 60, while 0 leaves
     * frameRateCurrent and frame_rate unchanged.
     */
    public void setFrameRate(long frameRate) {
        if (frameRate > 60) {
            frameRate = 60;
        }
        if (frameRate > 0) {
            frameRateCurrent = frameRate;
            variables.setValue("frame_rate", "" + frameRateCurrent);
        }
    }

    /**
     * Serves lunar, am/pm and format variables: registers the minute receiver so later refreshes
     * come through updateDate, and fills the values once now.
     */
    public void startTime() {
        if (time == null) {
            time = new Time();
            time.setToNow();
        }
        registerTimeReceiver();
        refreshHourFormat();
        updateLunar();
    }

    /**
     * Builds the handler once and writes the current second; each message removes queued ones and
     * schedules the next after 1000 ms, so only one tick is pending at a time.
     */
    public void startSecondTimer() {
        if (secondHandler == null) {
            time = new Time();
            time.setToNow();
            secondHandler = new Handler(mainLooper) {
                @Override
                public void handleMessage(Message message) {
                    time.setToNow();
                    String value = TimeFormat.format(time.second);
                    variables.setValue("second", value);
                    removeMessages(0);
                    sendEmptyMessageDelayed(0, 1000);
                }
            };
            variables.setValue("second", TimeFormat.format(time.second));
        }
    }

    /**
     * Unlike startTime it writes every date field through updateDate, which also covers the lunar
     * values.
     */
    public void updateTime() {
        Logger2.LogFacade.info("EngineCoreImpl", "updateTime start");
        if (time == null) {
            time = new Time();
            time.setToNow();
        }
        registerTimeReceiver();
        refreshHourFormat();
        updateDate();
        Logger2.LogFacade.info("EngineCoreImpl", "updateTime end: " + hour);
    }

    /**
     * Receiver entry point; every broadcast reruns the full date update.
     */
    private static void onTimeTick(EngineCore engine) {
        engine.updateDate();
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    // Merges the dependency sets; returns false if the new entry would create a cycle.
    @Override
    public boolean addDependency(String name, HashSet<String> addTo) {
        // Stored sets are flattened. First pass: each listed child that is itself an owner is
        // replaced by that owner's set, and a child whose set lists name is a two-way link, so
        // false is returned. Example: with A mapped to {B}, adding C with {A} stores C with {B};
        // then adding B with {C} fails.
        if (addTo != null && addTo.contains(name)) {
            return false;
        }
        HashSet<String> toRemove = new HashSet<>();
        for (String child : addTo) {
            if (dependencies.containsKey(child)) {
                if (dependencies.get(child).contains(name)) {
                    return false;
                }
                toRemove.add(child);
            }
        }
        for (String key : toRemove) {
            HashSet<String> tempSet = dependencies.get(key);
            addTo.remove(key);
            addTo.addAll(tempSet);
        }
        toRemove.clear();
        // Second pass: owners that already depend on name get name replaced by its flattened set;
        // an owner that name itself depends on would close a loop, so false is returned, after the
        // caller's set may already have been modified.
        for (Map.Entry<String, HashSet<String>> dep : dependencies.entrySet()) {
            if (dep.getValue().contains(name)) {
                if (addTo.contains(dep.getKey())) {
                    return false;
                }
                toRemove.add(dep.getKey());
            }
        }
        for (String key : toRemove) {
            HashSet<String> tempSet = dependencies.get(key);
            tempSet.remove(name);
            tempSet.addAll(addTo);
        }
        // The caller's set, now modified, becomes the stored entry.
        dependencies.put(name, addTo);
        return true;
    }

    @Override
    public void addVariableListener(String variable, VariableListener listener) {
        variables.addListener(variable, listener);
    }

    /**
     * Scale below 10000, including the default 1.0, always reports 30 whatever the layout asked
     * for.
     */
    @Override
    public long getFrameRate() {
        if (getScale() < 10000.0f) {
            return 30;
        }
        return frameRateCurrent;
    }

    @Override
    public VariableManager getVariables() {
        return variables;
    }

    /**
     * Runs the write inline on mainThread and posts it to the main looper from any other thread,
     * so off-thread callers return before the value is set.
     */
    @Override
    public void updateVariable(String name, String value) {
        Runnable setVar = new Runnable() {
            @Override
            public void run() {
                variables.setValue(name, value);
            }
        };
        if (Thread.currentThread() != mainThread) {
            mainHandler.post(setVar);
        } else {
            setVar.run();
        }
    }

    /**
     * Same thread rule as updateVariable, but writes through setPersistedValue.
     */
    @Override
    public void setVariableAsync(String name, String value) {
        Runnable setVar = new Runnable() {
            @Override
            public void run() {
                variables.setPersistedValue(name, value);
            }
        };
        if (Thread.currentThread() != mainThread) {
            mainHandler.post(setVar);
        } else {
            setVar.run();
        }
    }

    @Override
    public Scheduler getCallbacks() {
        return callbacks;
    }

    @Override
    public boolean isParseEnded() {
        return parseEnded;
    }

    @Override
    public Context getContext() {
        return context;
    }

    /**
     * Preferences are named after the hash of parentDir; before parseFile sets it the lookup
     * throws and null is returned, as it is for a missing key.
     */
    @Override
    public String getStoredString(String name) {
        try {
            SharedPreferences settings =
                    PrefsHelper.getPreferences(context, this, parentDir.hashCode() + "");
            return settings.getString(name, null);
        } catch (Throwable throwable) {
        }
        return null;
    }

    @Override
    public HashMap<String, ParseElement> getElements() {
        return elements;
    }

    @Override
    public float getScale() {
        return scale;
    }

    @Override
    public float getDefaultScale() {
        return 1.0f;
    }

    /**
     * Written with apply, so the call returns before the write reaches storage; errors are
     * swallowed.
     */
    @Override
    public void putStoredString(String name, String value) {
        try {
            SharedPreferences settings =
                    PrefsHelper.getPreferences(context, this, parentDir.hashCode() + "");
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(name, value);
            editor.apply();
        } catch (Throwable throwable) {
        }
    }

    /**
     * Treats any TIME_12_24 value other than null or 24 as 12-hour, otherwise falls back to
     * DateFormat.is24HourFormat. ishour12 is written as true or false text, then both hour values
     * are refreshed.
     */
    public void refreshHourFormat() {
        String key = Settings.System.TIME_12_24;
        String format = Settings.System.getString(context.getContentResolver(), key);
        boolean h12 = format == null || format.equals("24") ? false : true;
        if (!h12) {
            try {
                h12 = !DateFormat.is24HourFormat(context);
            } catch (Exception ignored) {
            }
        }
        if (time == null) {
            time = new Time();
            time.setToNow();
        }
        if (getScale() >= 10000.0f) {
            variables.setValue("hour", "" + time.hour);
        }
        hour = time.hour;
        this.hour12 = h12;
        variables.setValue("ishour12", "" + this.hour12);
        updateHour12();
    }

    public ExternalCommand getCommands() {
        return externalCommands;
    }

    /**
     * Three independent checks pick the time sources: time, hour, date, minute or week variables
     * run updateTime; lunar, am/pm, time-format or date-format variables run startTime; second
     * variables start the second timer. Both time paths may run, and the receiver is still
     * registered only once.
     */
    public void applyUpdates(boolean sync) {
        boolean needTime = false;
        boolean needStartTimer = false;
        boolean needSecondTimer = false;
        needTime = ConditionUtils.hasTimeVariables(variables);
        if (!needTime) {
            needTime = ConditionUtils.hasHourVariables(variables);
        }
        if (!needTime) {
            needTime = ConditionUtils.hasDateVariables(variables);
        }
        if (!needTime) {
            needTime = ConditionUtils.hasMinuteVariables(variables);
        }
        if (!needTime) {
            needTime = ConditionUtils.hasWeekVariables(variables);
        }
        if (needTime) {
            updateTime();
        }
        needStartTimer = ConditionUtils.hasLunarVariables(variables);
        if (!needStartTimer) {
            needStartTimer = ConditionUtils.hasAmPmVariables(variables);
        }
        if (!needStartTimer) {
            needStartTimer = ConditionUtils.hasTimeFormatVariables(variables);
        }
        if (!needStartTimer) {
            needStartTimer = ConditionUtils.hasDateFormatVariables(variables);
        }
        if (needStartTimer) {
            startTime();
        }
        needSecondTimer = ConditionUtils.hasSecondVariables(variables);
        if (needSecondTimer) {
            startSecondTimer();
        }
        updateBattery();
        updateAudio();
        updatePhone();

        // A single ScheduleTask is queued when schedule or request variables exist.
        if (ConditionUtils.hasScheduleVariables(variables) || ConditionUtils.hasRequestVariables(variables)) {
            ScheduleTask requestTask = new ScheduleTask(this);
            callbacks.addTask(requestTask);
        }
    }

    /**
     * Setting parseEnded first halts a running parse loop and cancels a posted parse-end runnable.
     * Each watcher loses its listener and is destroyed only when its needDestroy check agrees;
     * release then clears the engine state.
     */
    public void onDestroy() {
        Logger2.LogFacade.debug("EngineCoreImpl", "onDestroy");
        parseEnded = true;
        onPause();
        unregisterTimeReceiver();
        if (batteryWatcher != null) {
            batteryWatcher.removeListener(batteryListener);
            if (batteryWatcher.needDestroy3()) {
                batteryWatcher.onDestroy();
            }
        }
        if (audioWatcher != null) {
            audioWatcher.removeListener(audioListener);
            if (audioWatcher.needDestroy2()) {
                audioWatcher.onDestroy();
            }
        }
        if (phoneWatcher != null) {
            phoneWatcher.removeListener(phoneListener);
            if (phoneWatcher.needDestroy4()) {
                phoneWatcher.onDestroy();
            }
        }
        release();
    }

    /**
     * Listener and watcher pairs are created lazily by the update methods and stay null when no
     * matching variable or rate exists.
     */
    private BatteryListener batteryListener;
    protected ServiceHookController batteryWatcher;

    private AudioListener audioListener;
    protected AppStateController audioWatcher;

    private PhoneListener phoneListener;
    protected SwitchController phoneWatcher;
}
