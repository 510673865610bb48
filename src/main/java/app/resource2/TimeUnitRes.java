package app.resource2;

import com.heytap.colorfulengine.R;

/** Unit words of the editor's time wheels (plain holder of R ids). */
public final class TimeUnitRes {
    public static final int hour = R.string.wed_unit_hour;
    public static final int minute = R.string.wed_unit_minute;

    private TimeUnitRes() {
    }
}
