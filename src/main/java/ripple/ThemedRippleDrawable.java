/*
 * Builds a ripple whose color comes from a theme attribute chosen by API level. It has a
 * transparent content layer and a RippleOverlayDrawable mask, and the mask's radius gives the
 * ripple its rounded shape. The two-argument constructor delegates with padding off.
 */
package ripple;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;

import app.resourceids.AttrResources;
import app.resourceids.ResultCode;

import colorstate.ColorStateLists;

import themeattr.ThemeAttrs;

public class ThemedRippleDrawable extends RippleDrawable {
    /**
     * Fully transparent color, used both in the ripple color list and as the content layer.
     */
    private static final int TRANSPARENT = Color.parseColor("#00000000");

    public ThemedRippleDrawable(Context context, int radius) {
        this(context, radius, false);
    }

    /**
     * The horizontal offset goes on left and right and the vertical offset on top and bottom, so
     * the padding stays symmetric.
     */
    private void applyPadding(Context context) {
        int horizontalPadding = context.getResources().getDimensionPixelOffset(ResultCode.ripplePaddingHorizontal);
        int verticalPadding = context.getResources().getDimensionPixelOffset(ResultCode.ripplePaddingVertical);
        setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
    }

    private static int selectRippleStyle() {
        // API 34 and up read rippleColorV34, and earlier releases read rippleColor.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? AttrResources.rippleColorV34 : AttrResources.rippleColor;
    }

    public ThemedRippleDrawable(Context context, int radius, boolean withPadding) {
        // The context must be themed, because the ripple color is resolved from it here once and
        // is not re-read later.
        super(ColorStateLists.create(ThemeAttrs.getColor(context, selectRippleStyle()), TRANSPARENT), new ColorDrawable(TRANSPARENT), new RippleOverlayDrawable(radius));
        if (withPadding) {
            applyPadding(context);
        }
    }
}
