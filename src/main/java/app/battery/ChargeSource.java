package app.battery;

/**
 * 说明： 充电的电源类型
 */

public enum ChargeSource {
    /**
     * USB 充电
     */
    CHARGE_USB,
    /**
     * 交流电源充电
     */
    CHARGE_ACTION,
    /**
     * 无线充电
     */
    CHARGE_WIRELESS
}
