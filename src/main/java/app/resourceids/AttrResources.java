package app.resourceids;

import com.heytap.colorfulengine.R;

/** Theme attributes the widget editor reads (plain holder of R ids). */
public final class AttrResources {
    public static final int couiColorPrimaryText = R.attr.couiColorPrimaryText;
    public static final int rippleColor = R.attr.wedRippleColor;
    public static final int rippleColorV34 = R.attr.wedRippleColorV34;
    public static final int percent_text_color = R.attr.wedPercentTextColor;
    public static final int countTextColor = R.attr.wedCountTextColor;
    public static final int countTextErrorColor = R.attr.wedCountTextErrorColor;
    public static final int textColor = android.R.attr.textColorPrimary;

    private AttrResources() {
    }
}
