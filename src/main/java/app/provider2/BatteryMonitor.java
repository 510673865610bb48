/*
 * Singleton that watches battery broadcasts, sorts the charging state and level into a status
 * code, and sets the engine frame rate for that status. It notifies listeners of the status and
 * level on the main thread. initialize must run first, because checkBatteryIntent and
 * checkInitialBattery use context and engineCore without null checks. Notifications use one queued
 * main-looper message per listener, without duplicates, and read the current fields when
 * delivered. onDestroy unregisters the receiver and clears the state, so initialize can run again;
 * needDestroy3 reports true once no listeners remain.
 */
package app.provider2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashSet;

import listener.ServiceHookListener;
import app.events.Logger2;
import engine.EngineCore;

public class BatteryMonitor implements ServiceHookController {
    private static BatteryMonitor instance;
    /**
     * Listeners see 100 and status 0 until the first battery intent is handled.
     */
    private int batteryLevel = 100;
    /**
     * Status codes set in checkBatteryIntent: 0 normal, 1 charging, 2 low (below 20), 3 charging
     * at 100.
     */
    private int batteryState = 0;
    private Context context;
    private EngineCore engineCore;
    private Handler handler;
    private HashSet<ServiceHookListener> listeners = new HashSet<>();
    private BatteryReceiver receiver;

    private BatteryMonitor() {
    }

    public static synchronized BatteryMonitor getInstance() {
        if (instance == null) {
            instance = new BatteryMonitor();
        }
        return instance;
    }

    private synchronized void postNotify(ServiceHookListener listener) {
        if (this.handler == null) {
            this.handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    BatteryMonitor.this.notifyListener((ServiceHookListener) msg.obj);
                }
            };
        }
        if (!this.handler.hasMessages(0, listener)) {
            Message msg = Message.obtain();
            msg.what = 0;
            msg.obj = listener;
            this.handler.sendMessage(msg);
        }
    }

    private synchronized void notifyListeners() {
        for (ServiceHookListener listener : this.listeners) {
            postNotify(listener);
        }
    }

    private synchronized void notifyListener(ServiceHookListener listener) {
        if (this.listeners.contains(listener)) {
            // Both callbacks are sent every time, even when only one value changed.
            listener.onBatteryStateChanged(this.batteryState);
            listener.onBatteryLevelChanged(this.batteryLevel);
        }
    }

    private synchronized void updateState(int newBatteryState, int newBatteryLevel) {
        boolean stateUnchanged = false;
        // -1 means keep the stored value. Listeners are notified if either field changed. Example:
        // same state with level going from 55 to 54 stores 54 and notifies; same state and same
        // level returns early.
        if (newBatteryState == -1 || this.batteryState == newBatteryState) {
            stateUnchanged = true;
        } else {
            this.batteryState = newBatteryState;
        }
        if (newBatteryLevel == -1 || this.batteryLevel == newBatteryLevel) {
            if (stateUnchanged) {
                return;
            }
        } else {
            this.batteryLevel = newBatteryLevel;
        }
        notifyListeners();
    }

    public void checkBatteryIntent(Intent intent) {
        int status = 0;
        // A missing "plugged" extra gives -1, which is not 0, so it counts as charging.
        int plugged = intent.getIntExtra("plugged", -1);
        boolean isCharging = plugged != 0;
        // A missing level gives -1: when not charging, -1 < 20 selects status 2; in either case
        // updateState keeps the old level.
        int level = intent.getIntExtra("level", -1);
        Logger2.LogFacade.debug("DefaultBattery", "checkCurBatteryState, intent: " + intent + " intPlugged: " + plugged + " battery_level: " + level);
        // Examples: plugged with level 100 gives status 3 and the full-battery rate; unplugged at
        // 15 gives status 2 and the low rate; unplugged at 50 gives status 0 and the default rate.
        if (isCharging) {
            if (level == 100) {
                status = 3;
                this.engineCore.setFrameRate(this.engineCore.frameRateBatteryFull);
            } else {
                status = 1;
                this.engineCore.setFrameRate(this.engineCore.frameRateCharging);
            }
        } else if (level < 20) {
            status = 2;
            this.engineCore.setFrameRate(this.engineCore.frameRateBatteryLow);
        } else {
            this.engineCore.setFrameRate(this.engineCore.frameRate);
        }
        updateState(status, level);
    }

    public void checkInitialBattery() {
        // Registering a null receiver returns the current sticky BATTERY_CHANGED intent without
        // registering anything.
        Intent stickyIntent = this.context.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
        if (stickyIntent != null) {
            checkBatteryIntent(stickyIntent);
        }
    }

    @Override
    public boolean needDestroy3() {
        try {
            Logger2.LogFacade.debug("DefaultBattery", "needDestroy() mIBatterySet.size= " + this.listeners.size());
        } catch (Exception e) {
        }
        if (this.listeners == null || this.listeners.size() <= 0) {
            return true;
        }
        return false;
    }

    @Override
    public synchronized void removeListener(ServiceHookListener listener) {
        this.listeners.remove(listener);
    }

    @Override
    public synchronized void addListener(ServiceHookListener listener) {
        this.listeners.add(listener);
        postNotify(listener);
    }

    @Override
    public synchronized void initialize(Context context, EngineCore engineCore) {
        // Only the first call takes effect, until onDestroy clears context.
        if (this.context == null) {
            this.engineCore = engineCore;
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.intent.action.ACTION_POWER_CONNECTED");
            intentFilter.addAction("android.intent.action.ACTION_POWER_DISCONNECTED");
            intentFilter.addAction("android.intent.action.BATTERY_LOW");
            intentFilter.addAction("android.intent.action.BATTERY_OKAY");
            intentFilter.addAction("android.intent.action.BATTERY_CHANGED");
            this.receiver = new BatteryReceiver();
            // BATTERY_CHANGED is sticky, so registering delivers the current battery values to
            // onReceive straight away.
            this.context.registerReceiver(this.receiver, intentFilter);
        }
    }

    @Override
    public synchronized void onDestroy() {
        if (this.context != null) {
            this.context.unregisterReceiver(this.receiver);
            this.listeners.clear();
            this.context = null;
            this.engineCore = null;
            if (this.handler != null) {
                this.handler.removeMessages(0);
                this.handler = null;
            }
        }
    }

    class BatteryReceiver extends BroadcastReceiver {
        BatteryReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // For the other actions the values are read from the sticky BATTERY_CHANGED intent,
            // not from the received intent.
            if (intent.getAction().equals("android.intent.action.BATTERY_CHANGED")) {
                BatteryMonitor.this.checkBatteryIntent(intent);
            } else {
                BatteryMonitor.this.checkInitialBattery();
            }
        }
    }
}
