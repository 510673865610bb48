/*
 * Plain mutable holder for one battery snapshot, filled in by BatteryHelper.
 */
package app.battery;

public class BatteryInfo {
    /**
     * 是否充电
     */
    public boolean isCharging;
    /**
     * 充电速度
     */
    public ChargeSpeed chargeSpeed;
    /**
     * chargeSource 充电的插头类型
     */
    public ChargeSource chargeSource;
    /**
     * 当前剩余电量
     */
    public float batteryLevel;
    /**
     * 是否低电量模式 (剩余电量小于等于20%)
     */
    public boolean isLowPower;
}
