package datastore;

import com.heytap.colorfulengine.R;

/** Resources the editor's status bar styling reads (plain holder of R ids). */
public final class GlObjectPool {
    /** True under the night theme. */
    public static final int nightMode = R.bool.wed_night_mode;

    private GlObjectPool() {
    }
}
