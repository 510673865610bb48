package app.resourceids;

import com.heytap.colorfulengine.R;

/** Theme attributes the widget editor reads (plain holder of R ids). */
public final class AttrResources {
    public static final int couiColorPrimaryText = R.attr.couiColorPrimaryText;

    private AttrResources() {
    }
}
