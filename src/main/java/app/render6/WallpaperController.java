/*
 * Wraps a Scene and turns wallpaper callbacks into calls on it. Surface calls pass straight
 * through. Horizontal swipes become left or right touch triggers. Screen and visibility changes
 * become screen-on, back-to-desktop or enter-app triggers, or a scene clear. A display listener
 * registered during construction also clears scenes when the display goes off while screenOn is
 * set and the scene is paused. handleScreenState and that listener share the screenOn flag, which
 * records whether a screen-on was sent since the last clear. release unregisters the listener and
 * destroys the scene.
 */
package app.render6;

import app.scene.Scene;
import app.scene.TriggerMessage;
import app.util2.AppContextHolder;
import app.util2.LogUtils;
import app.util2.SpUtils;

import app.config.EventType;
import app.config.PhoneEventType;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.PowerManager;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.wx.desktop.renderdesignconfig.model.ConfigInfo;

import app.event.EventPacket;

public class WallpaperController {
    DisplayManager.DisplayListener displayListener;
    DisplayManager displayManager;
    Scene engine;
    /**
     * X of the most recent down or up event, used as the start point when measuring a swipe.
     */
    float lastTouchX = 0.0f;
    boolean screenOn;

    public WallpaperController(Context context, ConfigInfo configInfo, String extra) {
        // The app context must be set before createEngine, because registerDisplayListener fetches
        // DisplayManager through AppContextHolder.
        SpUtils.init(context);
        AppContextHolder.setAppContext(context);
        createEngine(context, configInfo, extra);
    }

    private void createEngine(Context context, ConfigInfo configInfo, String extra) {
        this.engine = new Scene(context, false, configInfo, extra);
        registerDisplayListener();
    }

    /**
     * The null check means only the first call unregisters the listener, but onDestroy runs on
     * every call.
     */
    public void release() {
        DisplayManager displayManager = this.displayManager;
        if (displayManager != null) {
            displayManager.unregisterDisplayListener(this.displayListener);
            this.displayListener = null;
            this.displayManager = null;
        }
        this.engine.onDestroy();
    }

    /**
     * Hands the packet to the scene's receiveEvent; the controller keeps no reference to it.
     */
    public void setListener(EventPacket eventPacket) {
        this.engine.receiveEvent(eventPacket);
    }

    public void onScreenOff() {
        handleScreenState(false);
    }

    public void onScreenOn() {
        handleScreenState(true);
    }

    public void onSurfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        this.engine.surfaceChanged(surfaceHolder, format, width, height);
    }

    public void onSurfaceCreated(SurfaceHolder surfaceHolder) {
        this.engine.surfaceCreated(surfaceHolder);
    }

    public void onSurfaceDestroyed(SurfaceHolder surfaceHolder) {
        this.engine.surfaceDestroyed(surfaceHolder);
    }

    /**
     * Only down and up actions act: down records the start x and up compares against it, while
     * other actions return with no effect. Down at 100 then up at 170 gives a difference of 70,
     * above 50, so a RIGHTTOUCH trigger is sent. An up at 60 differs by 40, so nothing is sent,
     * and a difference of exactly 50 also sends nothing.
     */
    public void onTouchEvent(MotionEvent motionEvent) {
        PhoneEventType phoneEventType = PhoneEventType.NONE;
        int action = motionEvent.getAction();
        if (action != MotionEvent.ACTION_DOWN) {
            if (action == MotionEvent.ACTION_UP) {
                // A horizontal swipe of more than 50px becomes a left or right touch event
                float x = motionEvent.getX();
                if (x - this.lastTouchX > 50.0f) {
                    phoneEventType = PhoneEventType.RIGHTTOUCH;
                } else if (this.lastTouchX - x > 50.0f) {
                    phoneEventType = PhoneEventType.LEFTTOUCH;
                }
                // Updated on every up, so an up that follows another up without a fresh down
                // measures from this point.
                this.lastTouchX = x;
                if (phoneEventType != PhoneEventType.NONE) {
                    TriggerMessage sceneMsg = new TriggerMessage(EventType.PHONEEVENT);
                    sceneMsg.setPhoneEventType(phoneEventType);
                    this.engine.onTrigger(sceneMsg);
                }
                LogUtils.logInfo("onTouch up====:" + motionEvent.getX());
                return;
            }
            return;
        }
        this.lastTouchX = motionEvent.getX();
        LogUtils.logTagged("EngineRender", "onTouch down:" + motionEvent.getX());
    }

    /**
     * Passing a null handler makes the callbacks run on the looper of the thread that registers
     * the listener.
     */
    void registerDisplayListener() {
        this.displayManager = AppContextHolder.getAppContext().getSystemService(DisplayManager.class);
        DisplayManager.DisplayListener displayListener = new DisplayManager.DisplayListener() {
            @Override
            public void onDisplayAdded(int displayId) {
                LogUtils.logInfoTagged("EngineRender", "onDisplayAdded" + displayId);
            }

            @Override
            public void onDisplayChanged(int displayId) {
                Display display;
                // displayManager is null after release, so a callback that arrives late returns
                // here.
                if (WallpaperController.this.displayManager == null || (display = WallpaperController.this.displayManager.getDisplay(displayId)) == null) {
                    return;
                }
                LogUtils.logInfoTagged("EngineRender", "onDisplayChanged:" + displayId + ",," + display.getState());
                // state 1 is Display.STATE_OFF
                if (display.getState() == Display.STATE_OFF && WallpaperController.this.screenOn && WallpaperController.this.engine.isPaused()) {
                    WallpaperController.this.engine.clearScenes();
                    WallpaperController.this.screenOn = false;
                    LogUtils.logTagged("EngineRender", "screen off display");
                }
            }

            @Override
            public void onDisplayRemoved(int displayId) {
                LogUtils.logInfoTagged("EngineRender", "onDisplayRemoved:" + displayId);
            }
        };
        this.displayListener = displayListener;
        this.displayManager.registerDisplayListener(displayListener, null);
    }

    /**
     * Visible calls report visibility before any trigger, and hidden calls report it after. The
     * interactive state is read up front but only the hidden branch uses it.
     */
    public void handleScreenState(boolean visible) {
        if (this.engine == null) {
            return;
        }
        boolean isInteractive = AppContextHolder.getAppContext().getSystemService(PowerManager.class).isInteractive();
        if (visible) {
            this.engine.onVisibilityChanged(true);
            // screenOn still set means no clear happened since the last screen-on, so becoming
            // visible is treated as returning to the desktop.
            if (this.screenOn) {
                boolean backDesktopSent = false;
                LogUtils.logTagged("EngineRender", "壁纸回到桌面");
                // With no scenes there is nothing to return to, so control falls through and sends
                // a full SCREENON instead.
                if (this.engine.isSceneEmpty()) {
                    LogUtils.logDebugTagged("EngineRender", "判断为回到桌面，但此时场景为空，改为亮屏");
                } else {
                    LogUtils.logTagged("EngineRender", "进入app==");
                    TriggerMessage sceneMsg = new TriggerMessage(EventType.PHONEEVENT);
                    sceneMsg.setPhoneEventType(PhoneEventType.BACKDESKTOP);
                    this.engine.onTrigger(sceneMsg);
                    backDesktopSent = true;
                }
                LogUtils.logTagged("EngineRender", "壁纸触发回到桌面结束");
                // Only a sent BACKDESKTOP ends the call here, skipping the SCREENON below.
                if (backDesktopSent) {
                    return;
                }
            }
            LogUtils.logTagged("EngineRender", "screen on," + this.engine.getRoleId());
            this.screenOn = true;
            TriggerMessage screenOnMsg = new TriggerMessage(EventType.PHONEEVENT);
            screenOnMsg.setPhoneEventType(PhoneEventType.SCREENON);
            this.engine.onTrigger(screenOnMsg);
            return;
        }
        // Hidden while not interactive clears the scenes and resets screenOn, so the next visible
        // call sends SCREENON rather than BACKDESKTOP.
        if (!isInteractive) {
            this.engine.clearScenes();
            this.screenOn = false;
            LogUtils.logTagged("EngineRender", "息屏判断==");
        } else {
            LogUtils.logTagged("EngineRender", "进入app==");
            TriggerMessage enterAppMsg = new TriggerMessage(EventType.PHONEEVENT);
            enterAppMsg.setPhoneEventType(PhoneEventType.BACKDESKTOP);
            enterAppMsg.setParam2(PhoneEventType.ENTERAPP.getValue());
            this.engine.onTrigger(enterAppMsg);
        }
        this.engine.onVisibilityChanged(false);
    }

    public int getState() {
        return this.engine.triggerBigAct();
    }
}
