package datastore;

import com.heytap.colorfulengine.R;

/** Bool resource ids the widget screens read (plain holder of R ids). */
public final class GlObjectPool {
    /** True under the night configuration. */
    public static final int nightMode = R.bool.we_night_mode;

    private GlObjectPool() {
    }
}
