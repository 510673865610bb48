/*
 * Keeps the device's charging state in one shared BatteryInfo owned by a lazily created singleton.
 * fetchBatteryInfo fills that object from the sticky battery-changed broadcast, and setChargeSpeed
 * records a speed on it. onChargeBroadcast calls fetchBatteryInfo first and then setChargeSpeed,
 * picking the speed from an intent extra and the refreshed plug state. getBatteryInfo returns
 * whatever the last of these calls wrote, or null if neither has run yet.
 */
package app.battery;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import app.util2.LogUtils;

/**
 * 说明：获取当前充电状态
 */

public class BatteryHelper {

    /**
     * Static flag written only through setCharging; fetchBatteryInfo does not update it, and it is
     * separate from batteryInfo.isCharging.
     */
    public static boolean charging = false;

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized BatteryHelper getInstance() {
        if (instance == null) {
            instance = new BatteryHelper();
        }
        return instance;
    }

    private static BatteryHelper instance;
    /**
     * Created on first use by fetchBatteryInfo or setChargeSpeed and then changed in place, so
     * every caller shares one object.
     */
    private BatteryInfo batteryInfo;

    private BatteryHelper() {
    }

    public static void onChargeBroadcast(Context mContext, Intent intent) {
        int chager_technology = intent.getIntExtra("chargertechnology", 0);
        // Refreshed first so that the isCharging check below sees the current plug state. For
        // example, a technology of 5 gives CHARGE_QUICK, 0 with a plug attached gives CHARGE_SLOW,
        // and 0 while unplugged gives CHARGE_OUT.
        BatteryInfo batteryChargeInfo = BatteryHelper.getInstance().fetchBatteryInfo(mContext);
        LogUtils.logInfoTagged("BatteryHelper", "充电广播:" + chager_technology + "==" + batteryChargeInfo.chargeSource);
        // 0、3、4 以外的充电技术都按快充处理
        if (chager_technology != 0 && chager_technology != 3 && chager_technology != 4) {
            BatteryHelper.getInstance().setChargeSpeed("parseChargeType CHARGE_QUICK : " + chager_technology, ChargeSpeed.CHARGE_QUICK);
        } else if (batteryChargeInfo.isCharging) {
            BatteryHelper.getInstance().setChargeSpeed("parseChargeType CHARGE_SLOW : " + chager_technology, ChargeSpeed.CHARGE_SLOW);
        } else {
            BatteryHelper.getInstance().setChargeSpeed("parseChargeType CHARGE_OUT : " + chager_technology, ChargeSpeed.CHARGE_OUT);
        }
    }

    public static void setCharging(boolean charging) {
        BatteryHelper.charging = charging;
    }

    public BatteryInfo fetchBatteryInfo(Context context) {
        if (this.batteryInfo == null) {
            this.batteryInfo = new BatteryInfo();
        }
        Intent batteryChanged = null;
        try {
            // With a null receiver nothing is registered, and the call just returns the last
            // sticky battery-changed intent. If that intent is null, the next read throws, and the
            // catch returns the object unchanged.
            batteryChanged = context.registerReceiver(null,
                    new IntentFilter("android.intent.action.BATTERY_CHANGED"));
            // 获取充电状态
            int chargeStatus = batteryChanged.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // 是否充电中
            int chargePlug = batteryChanged.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            batteryInfo.isCharging = (chargePlug != 0);
            LogUtils.logInfoTagged("BatteryHelper", "获取充电状态:" + chargeStatus + " ,batteryChargeInfo.isCharge : " + batteryInfo.isCharging);
            // 充电类型
            boolean usbCharge = (chargePlug == BatteryManager.BATTERY_PLUGGED_USB);
            boolean acCharge = (chargePlug == BatteryManager.BATTERY_PLUGGED_AC);
            boolean wireCharge = (chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS);
            // When unplugged, no branch runs, so chargeSource keeps its earlier value, which is
            // null on a fresh object.
            if (usbCharge) {
                batteryInfo.chargeSource = ChargeSource.CHARGE_USB;
            } else if (acCharge) {
                batteryInfo.chargeSource = ChargeSource.CHARGE_ACTION;
            } else if (wireCharge) {
                batteryInfo.chargeSource = ChargeSource.CHARGE_WIRELESS;
            }
            // 剩余电量
            int level = batteryChanged.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryChanged.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // For example, level 20 over scale 100 gives 0.2, which still counts as low power on
            // the next line.
            batteryInfo.batteryLevel = level / (float) scale; // 当前电量占电池总电量的比例
            // 低电量模式
            batteryInfo.isLowPower = batteryInfo.batteryLevel <= 0.2f;
            LogUtils.logInfoTagged("BatteryHelper", "获取充电状态:" + chargeStatus + " ,当前剩余电量 : " + batteryInfo.batteryLevel + " ,isLowPower : " + batteryInfo.isLowPower);
        } catch (Exception e) {
            // On any failure, the fields set before the exception stay as they are, and the same
            // object is returned.
            e.printStackTrace();
        }
        return this.batteryInfo;
    }

    public BatteryInfo getBatteryInfo() {
        return this.batteryInfo;
    }

    /**
     * Creates the shared object if needed, so this can run before fetchBatteryInfo. mTag is used
     * only in the log line.
     */
    public void setChargeSpeed(String mTag, ChargeSpeed chargeSpeed) {
        if (this.batteryInfo == null) {
            this.batteryInfo = new BatteryInfo();
        }
        this.batteryInfo.chargeSpeed = chargeSpeed;
        LogUtils.logTagged("BatteryHelper ", mTag + " ,setChargeSpeedAction ------------ " + this.batteryInfo.chargeSpeed);
    }
}
