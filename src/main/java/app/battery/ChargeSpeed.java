/*
 * Three charge speeds, from not charging through slow to quick.
 */
package app.battery;

public enum ChargeSpeed {
    /**
     * 不充电
     */
    CHARGE_OUT,
    /**
     * 慢充
     */
    CHARGE_SLOW,
    /**
     * 快充
     */
    CHARGE_QUICK
}
