/*
 * Supplies the fixed list of built-in variable names: battery, clock and date fields, lunar
 * calendar fields, theme identifiers, device and storage details, and radio or airplane-mode
 * states. Callers pass their own set, so the names merge with whatever it already holds, and
 * duplicates collapse under the set's rules.
 */
package widget.fullscreen;

import java.util.Set;

/**
 * Default variables.
 */
public class DefaultVariables {

    /**
     * Add default variable names.
     *
     * @param out Receives the default variable names.
     */
    public static void addDefaultNames(Set<String> out) {
        // A null set is accepted and leaves nothing to fill.
        if (out == null)
            return;

        out.add("battery_level");
        out.add("battery_state");

        out.add("year");
        out.add("month");
        out.add("date");
        out.add("day_of_week");
        out.add("time_format");
        out.add("date_format");
        out.add("ampm");
        out.add("hour12");
        out.add("hour24");
        out.add("minute");
        out.add("second");
        out.add("time");

        out.add("year_lunar");
        out.add("year_lunar1864");
        out.add("year_lunar_leap");

        out.add("month_lunar");
        // Camel-case names are added next to the snake-case ones above; both spellings become
        // separate entries.
        out.add("lunarMonthStr");
        out.add("lunarMonth");
        out.add("month_lunar_leap");

        out.add("date_lunar");
        out.add("lunarDayStr");
        out.add("lunarDay");

        out.add("lunar_solar_term");
        out.add("feast");

        out.add("theme_res_id");
        out.add("theme_res_type");
        out.add("theme_enter_id");

        // Only the names are added here; no device or storage values are read.
        out.add("total_storage_size");
        out.add("free_storage_size");
        out.add("used_storage_size");
        out.add("device_name");
        out.add("hardware");
        out.add("cpu_min_freq");
        out.add("ram_total_size");
        out.add("ram_avail_size");
        out.add("model");
        out.add("screen_brightness");
        out.add("screen_size");
        out.add("android_version");
        out.add("color_version");

        out.add("battery_capacity");
        out.add("bluetooth_state");
        out.add("data_state");
        out.add("wifi_state");
        out.add("airplanemode_state");
    }
}
