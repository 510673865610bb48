package com.wx.desktop.renderdesignconfig;

import app.scene.Scene;
import app.scene.TriggerMessage;

import app.battery.BatteryHelper;
import app.battery.ChargeSpeed;

import app.util2.LogUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.config.PhoneEventType;
import app.config.EventType;

/**
 * Turns system broadcasts into PHONEEVENT scene messages and passes them to the dispatcher given
 * at construction.
 */
public class WallpaperReceiver extends BroadcastReceiver {
    Scene dispatcher;

    public WallpaperReceiver(Scene dispatcher) {
        this.dispatcher = dispatcher;
    }

    /**
     * Registers a new receiver for the six actions below. The returned instance is the one
     * registered with context, so keep it for unregistering.
     */
    public static WallpaperReceiver register(Context context, Scene dispatcher) {
        WallpaperReceiver receiver = new WallpaperReceiver(dispatcher);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);//用户关闭屏幕
        filter.addAction(Intent.ACTION_USER_PRESENT);//用户解锁
        filter.addAction(Intent.ACTION_BATTERY_LOW);
        filter.addAction(Intent.ACTION_POWER_CONNECTED); //设备接上电源
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED); //设备断开电源
        filter.addAction("android.intent.action.ADDITIONAL_BATTERY_CHANGED"); //电量发生改变
        context.registerReceiver(receiver, filter);
        return receiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        PhoneEventType phoneEventType = PhoneEventType.NONE;
        // action must be non-null, because a switch on a null String throws NullPointerException.
        switch (action) {
            case Intent.ACTION_SCREEN_OFF://用户关闭屏幕
                // Screen-off is only logged. phoneEventType stays NONE, so nothing is dispatched
                // for it.
                LogUtils.logTagged("WallpaperReceiver", "onReceive action" + action);
                break;
            case Intent.ACTION_BATTERY_LOW://电量低
                phoneEventType = PhoneEventType.LOWPOWER;
                break;
            case Intent.ACTION_USER_PRESENT://用户解锁
                phoneEventType = PhoneEventType.UNLOCK;
                break;
            case Intent.ACTION_POWER_CONNECTED: //设备接上电源
                phoneEventType = PhoneEventType.CHARGESTART;
                BatteryHelper.setCharging(true);
                break;
            case Intent.ACTION_POWER_DISCONNECTED: //设备断开电源
                phoneEventType = PhoneEventType.CHARGEEND;
                BatteryHelper.setCharging(false);
                break;
            case "android.intent.action.ADDITIONAL_BATTERY_CHANGED": //电量发生改变
                // onChargeBroadcast runs before chargeSpeed is read. Only CHARGE_QUICK produces an
                // event; any other speed leaves NONE and dispatches nothing.
                BatteryHelper.onChargeBroadcast(context, intent);
                if (BatteryHelper.getInstance().getBatteryInfo().chargeSpeed == ChargeSpeed.CHARGE_QUICK) {//快充
                    phoneEventType = PhoneEventType.QUICKCHARGE;
                }
                break;
            default:
                phoneEventType = PhoneEventType.NONE;
                LogUtils.logTagged("WallpaperReceiver", " default onReceive action" + action);
                break;
        }
        // NONE sends nothing. Every other type is sent as one TriggerMessage to the scene's
        // onTrigger.
        if (phoneEventType != PhoneEventType.NONE) {
            TriggerMessage sceneMsg = new TriggerMessage(EventType.PHONEEVENT);
            sceneMsg.setPhoneEventType(phoneEventType);
            dispatcher.onTrigger(sceneMsg);
        }
    }

}
