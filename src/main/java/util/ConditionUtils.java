/*
 * Each check asks the VariableManager whether any name from a fixed list is declared, and
 * hasTimeVariables combines the hour, date, minute and week checks. isGlobalVariable decides from
 * the name's prefix together with a version threshold passed in as scale.
 */
package util;

import app.variable.VariableManager;

/**
 * Tells which clock and device sources the declared variables of a theme need.
 */
public class ConditionUtils {

    /**
     * Returns true at the first declared name and false when none is declared or the list is
     * empty.
     */
    private static boolean any(VariableManager variables, String... names) {
        for (String name : names) {
            if (variables.getVariable(name) != null) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasTimeVariables(VariableManager variables) {
        // Second, am/pm, lunar and format variables are not counted in this combined check.
        return hasHourVariables(variables) || hasDateVariables(variables)
                || hasMinuteVariables(variables) || hasWeekVariables(variables);
    }

    public static boolean hasHourVariables(VariableManager variables) {
        return any(variables, "hour", "hour12", "hour24", "ishour12");
    }

    public static boolean hasDateVariables(VariableManager variables) {
        return any(variables, "year", "month", "date");
    }

    public static boolean hasMinuteVariables(VariableManager variables) {
        return any(variables, "minute");
    }

    public static boolean hasWeekVariables(VariableManager variables) {
        return any(variables, "day_of_week");
    }

    public static boolean hasLunarVariables(VariableManager variables) {
        return any(variables, "year_lunar", "year_lunar1864", "year_lunar_leap", "month_lunar",
                "month_lunar_leap", "date_lunar");
    }

    public static boolean hasAmPmVariables(VariableManager variables) {
        return any(variables, "ampm");
    }

    public static boolean hasTimeFormatVariables(VariableManager variables) {
        return any(variables, "time_format");
    }

    public static boolean hasDateFormatVariables(VariableManager variables) {
        return any(variables, "date_format");
    }

    public static boolean hasSecondVariables(VariableManager variables) {
        return any(variables, "second");
    }

    /** The frame clock: time counts milliseconds and is refreshed every frame. */
    public static boolean hasScheduleVariables(VariableManager variables) {
        return any(variables, "time");
    }

    public static boolean hasRequestVariables(VariableManager variables) {
        // Checks only time_sys, which ScheduleTask sets to milliseconds into the current hour.
        return any(variables, "time_sys");
    }

    /**
     * From version 10000 on, a variable named global_... is shared: each engine stores it under a
     * generated name, which the manager's alias table maps back.
     */
    public static boolean isGlobalVariable(String name, float scale) {
        // Both parts must hold: global_x at 9999 is not global, and local_x at 10000 is not
        // either. A null name gives false.
        return name != null && name.startsWith("global_") && scale >= 10000.0f;
    }

    public static boolean isScaled(String name, float scale) {
        // The same test as isGlobalVariable under another name.
        return isGlobalVariable(name, scale);
    }
}
