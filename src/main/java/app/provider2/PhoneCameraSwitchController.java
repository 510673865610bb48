package app.provider2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.oplus.app.OplusAppEnterInfo;
import com.oplus.app.OplusAppExitInfo;
import com.oplus.app.OplusAppSwitchConfig;
import com.oplus.app.OplusAppSwitchManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import listener.PhoneCameraListener;
import app.events.Logger2;
import resources.AppSwitchResources;

/**
 * 默认拍照，通话切换管理类
 */
public class PhoneCameraSwitchController implements SwitchController {
    /**
     * Created lazily by the synchronized getInstance, so all callers share one controller and one
     * listener set.
     */
    private static PhoneCameraSwitchController instance;
    // 监听器集合
    private HashSet<PhoneCameraListener> listeners = new HashSet<>();
    // 0 = not active, 1 = active, -1 = unknown
    private int phoneState = 0;
    /**
     * Elapsed-realtime stamps. Each is set only when the state really flips, and it is passed to
     * listeners with the matching active or inactive callback.
     */
    private long phoneActiveSince;
    private long phoneInactiveSince;
    /**
     * Uses the same 0/1 meaning as phoneState. -1 is never stored because both setters drop it.
     */
    private int cameraState = 0;
    private long cameraActiveSince;
    private long cameraInactiveSince;

    /**
     * Package names compared with the target of app switch events. setContext reloads them from
     * resources and onDestroy empties them.
     */
    private List<String> phoneAppList = new ArrayList<>();
    private List<String> cameraAppList = new ArrayList<>();
    private Handler handler;
    private Context context;


    private PhoneCameraSwitchController() {
    }

    public static synchronized PhoneCameraSwitchController getInstance() {
        if (null == instance) {
            instance = new PhoneCameraSwitchController();
        }
        return instance;
    }

    private synchronized void sendCameraMessage(PhoneCameraListener listener) {
        if (handler == null) {
            // Created on the first send and bound to the main looper, so listener callbacks always
            // run on the main thread. Both send methods build the same handler, so it does not
            // matter which one runs first.
            handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 0:
                            notifyPhoneListener((PhoneCameraListener) msg.obj);
                            break;
                        case 1:
                            notifyCameraListener((PhoneCameraListener) msg.obj);
                            break;
                        default:
                            break;
                    }
                }
            };
        }
        // Skips the send while a camera message for this listener is still queued. The queued
        // message reads the current state when it runs, so quick flips such as 0→1→0 collapse into
        // one callback carrying the latest state.
        if (handler.hasMessages(1, listener)) {
            return;
        }
        Message message = Message.obtain();
        message.what = 1;
        message.obj = listener;
        handler.sendMessage(message);
    }


    private synchronized void notifyAllCameraListeners() {
        for (PhoneCameraListener listener : listeners) {
            sendCameraMessage(listener);
        }
    }

    private synchronized void sendPhoneMessage(PhoneCameraListener listener) {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 0:
                            notifyPhoneListener((PhoneCameraListener) msg.obj);
                            break;
                        case 1:
                            notifyCameraListener((PhoneCameraListener) msg.obj);
                            break;
                        default:
                            break;
                    }
                }
            };
        }
        // Uses the same coalescing as the camera path, but for phone messages only.
        if (handler.hasMessages(0, listener)) {
            return;
        }
        Message message = Message.obtain();
        message.what = 0;
        message.obj = listener;
        handler.sendMessage(message);
    }

    private synchronized void notifyAllPhoneListeners() {
        for (PhoneCameraListener listener : listeners) {
            sendPhoneMessage(listener);
        }
    }

    private synchronized void notifyCameraListener(PhoneCameraListener listener) {
        // A listener removed after its message was queued gets no callback.
        if (!listeners.contains(listener)) {
            return;
        }
        // The raw state always comes first, then exactly one of active or inactive with its own
        // timestamp.
        listener.onCameraStateChanged(cameraState);
        if (cameraState == 1) {
            listener.onCameraActive(cameraActiveSince);
        } else {
            listener.onCameraInactive(cameraInactiveSince);
        }
    }

    private synchronized void notifyPhoneListener(PhoneCameraListener listener) {
        if (!listeners.contains(listener)) {
            return;
        }
        listener.onPhoneStateChanged(phoneState);
        if (phoneState == 1) {
            listener.onPhoneActive(phoneActiveSince);
        } else {
            listener.onPhoneInactive(phoneInactiveSince);
        }
    }

    private synchronized void setCameraState(int newState) {
        // Ignores -1 and repeated values, so timestamps and notifications change only on a real
        // 0/1 transition.
        if (newState == -1 || cameraState == newState) {
            return;
        }
        cameraState = newState;
        if (cameraState == 1) {
            cameraActiveSince = SystemClock.elapsedRealtime();
        } else {
            cameraInactiveSince = SystemClock.elapsedRealtime();
        }
        notifyAllCameraListeners();
    }

    private synchronized void setPhoneState(int newState) {
        if (newState == -1 || phoneState == newState) {
            return;
        }
        phoneState = newState;
        if (phoneState == 1) {
            phoneActiveSince = SystemClock.elapsedRealtime();
        } else {
            phoneInactiveSince = SystemClock.elapsedRealtime();
        }
        notifyAllPhoneListeners();
    }

    /**
     * 返回是否销毁
     */
    @Override
    public boolean needDestroy4() {
        try {
            // The catch covers logging only. A logging failure never blocks the size check.
            Logger2.LogFacade.debug("DefaultPhoneAndCamera", "needDestroy() mIPhoneAndCameraSet.size= " + listeners.size());
        } catch (Exception e) {
        }
        // True once every listener has been removed.
        return listeners == null || listeners.size() <= 0;
    }

    @Override
    public synchronized void addListener(PhoneCameraListener listener) {
        listeners.add(listener);
        // A new listener gets the current phone state at once. Camera state reaches it only after
        // the next camera transition.
        sendPhoneMessage(listener);
    }

    @Override
    public synchronized void removeListener(PhoneCameraListener listener) {
        listeners.remove(listener);
    }

    @Override
    public synchronized void onDestroy() {
        // Without a context, setContext never registered the observer, so there is nothing to
        // unregister.
        if (context == null) {
            return;
        }
        OplusAppSwitchManager.getInstance().unregisterAppSwitchObserver(context, appSwitchObserver);
        listeners.clear();
        phoneAppList.clear();
        cameraAppList.clear();
        context = null;
        if (handler == null) {
            return;
        }
        // Drops any queued notifications. The next send builds a fresh handler.
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }

    @Override
    public synchronized void setContext(Context context) {
        // Only the first context is kept. Later calls are ignored until onDestroy clears it.
        if (this.context != null) {
            return;
        }
        if (context.getApplicationContext() != null) {
            this.context = context.getApplicationContext();
        } else {
            this.context = context;
        }
        phoneAppList = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(AppSwitchResources.phoneApps)));
        cameraAppList = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(AppSwitchResources.cameraApps)));
        List<String> whiteAppList = new ArrayList<>(phoneAppList);
        whiteAppList.addAll(cameraAppList);
        OplusAppSwitchConfig config = new OplusAppSwitchConfig();
        // A single observer config lists both phone and camera packages, so one registration
        // covers both states.
        config.addAppConfig(2, whiteAppList);
        boolean registerAppObserverResult = OplusAppSwitchManager.getInstance()
                .registerAppSwitchObserver(this.context, appSwitchObserver, config);
        Logger2.LogFacade.debug("DefaultPhoneAndCamera", "setContext, registerAppObserverResult: "
                + registerAppObserverResult + " whiteAppList: " + whiteAppList);
    }

    private final OplusAppSwitchManager.OnAppSwitchObserver appSwitchObserver = new OplusAppSwitchManager.OnAppSwitchObserver() {
        @Override
        public void onActivityEnter(OplusAppEnterInfo oplusAppEnterInfo) {
            Logger2.LogFacade.debug("DefaultPhoneAndCamera", "onActivityEnter");
        }

        @Override
        public void onActivityExit(OplusAppExitInfo oplusAppExitInfo) {
            Logger2.LogFacade.debug("DefaultPhoneAndCamera", "onActivityExit");
        }

        @Override
        public void onAppEnter(OplusAppEnterInfo oplusAppEnterInfo) {
            // A package that appears in both lists counts as phone only, because the phone list is
            // checked first.
            if (phoneAppList.contains(oplusAppEnterInfo.targetName)) {
                Logger2.LogFacade.debug("DefaultPhoneAndCamera", "onAppEnter, set phone state active");
                setPhoneState(1);
            } else if (cameraAppList.contains(oplusAppEnterInfo.targetName)) {
                Logger2.LogFacade.debug("DefaultPhoneAndCamera", "onAppEnter, set camera state active");
                setCameraState(1);
            }
        }

        @Override
        public void onAppExit(OplusAppExitInfo oplusAppExitInfo) {
            Logger2.LogFacade.debug("DefaultPhoneAndCamera", "onAppExit");
            // Exit handling mirrors enter handling and uses the same phone-first precedence.
            if (phoneAppList.contains(oplusAppExitInfo.targetName)) {
                Logger2.LogFacade.debug("DefaultPhoneAndCamera", "onAppExit, set phone state not active");
                setPhoneState(0);
            } else if (cameraAppList.contains(oplusAppExitInfo.targetName)) {
                Logger2.LogFacade.debug("DefaultPhoneAndCamera", "onAppExit, set camera state not active");
                setCameraState(0);
            }

        }
    };
}
