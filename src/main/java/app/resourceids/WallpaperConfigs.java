package app.resourceids;

import com.heytap.colorfulengine.R;

/** Colours the widget editor's text rows name in code (plain holder of R ids). */
public final class WallpaperConfigs {
    public static final int hint_text_color = R.color.wed_hint_text;

    private WallpaperConfigs() {
    }
}
