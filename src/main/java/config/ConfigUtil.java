package config;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.provider.Settings;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import screeninfo.FoldScreenInfo;
import screeninfo.ScreenRotationInfo;

/**
 * Hands device events to the renderers that registered for them: fold and rotation changes
 * (from the application's configuration changes), display on/off and power display events (from
 * the scene proxy).
 */
public class ConfigUtil {

    public interface FoldStateListener {
        void onFoldStateChange(FoldScreenInfo foldScreenInfo);
    }

    public interface ScreenRotationListener {
        void onScreenRotation(ScreenRotationInfo screenRotationInfo);
    }

    public interface DisplayStateCallback {
        void onDisplayOn();

        void onDisplayOff();
    }

    public interface PowerDisplayListener {
        void onPowerDisplayEvent(int eventType);
    }

    private static final List<FoldStateListener> foldListeners = new CopyOnWriteArrayList<>();
    private static final List<ScreenRotationListener> rotationListeners = new CopyOnWriteArrayList<>();
    private static final List<DisplayStateCallback> displayCallbacks = new CopyOnWriteArrayList<>();
    private static final List<PowerDisplayListener> powerListeners = new CopyOnWriteArrayList<>();

    private static int orientation = Configuration.ORIENTATION_UNDEFINED;
    private static boolean folded;

    public static void initialize(Context context) {
        orientation = context.getResources().getConfiguration().orientation;
        folded = isFolded(context);
    }

    /**
     * A change of orientation reaches the rotation listeners, a change of the fold state the fold
     * listeners; other configuration changes reach neither.
     */
    public static void onConfigurationChanged(Context context, Configuration newConfig) {
        boolean locked = isKeyguardLocked(context);
        if (newConfig.orientation != orientation) {
            orientation = newConfig.orientation;
            ScreenRotationInfo info = new ScreenRotationInfo(newConfig.screenWidthDp, newConfig.screenHeightDp,
                    newConfig.densityDpi, orientation == Configuration.ORIENTATION_LANDSCAPE, locked);
            for (ScreenRotationListener listener : rotationListeners) {
                listener.onScreenRotation(info);
            }
        }
        boolean nowFolded = isFolded(context);
        if (nowFolded != folded) {
            folded = nowFolded;
            FoldScreenInfo info = new FoldScreenInfo(-1, nowFolded, locked);
            for (FoldStateListener listener : foldListeners) {
                listener.onFoldStateChange(info);
            }
        }
    }

    public static void onPowerDisplayEvent(int eventType) {
        for (PowerDisplayListener listener : powerListeners) {
            listener.onPowerDisplayEvent(eventType);
        }
    }

    public static void onScreenOn() {
        for (DisplayStateCallback callback : displayCallbacks) {
            callback.onDisplayOn();
        }
    }

    public static void onScreenOff() {
        for (DisplayStateCallback callback : displayCallbacks) {
            callback.onDisplayOff();
        }
    }

    private static boolean isFolded(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), "oplus_system_folding_mode", 0) == 1;
    }

    private static boolean isKeyguardLocked(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager != null && keyguardManager.isKeyguardLocked();
    }

    public static void registerFoldStateListener(FoldStateListener listener) {
        foldListeners.add(listener);
    }

    public static void unregisterFoldStateListener(FoldStateListener listener) {
        foldListeners.remove(listener);
    }

    public static void registerScreenRotationListener(ScreenRotationListener listener) {
        rotationListeners.add(listener);
    }

    public static void unregisterScreenRotationListener(ScreenRotationListener listener) {
        rotationListeners.remove(listener);
    }

    public static void registerDisplayStateCallback(DisplayStateCallback callback) {
        displayCallbacks.add(callback);
    }

    public static void unregisterDisplayStateCallback(DisplayStateCallback callback) {
        displayCallbacks.remove(callback);
    }

    public static void registerPowerDisplayListener(PowerDisplayListener listener) {
        powerListeners.add(listener);
    }

    public static void unregisterPowerDisplayListener(PowerDisplayListener listener) {
        powerListeners.remove(listener);
    }
}
