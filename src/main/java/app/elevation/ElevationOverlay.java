package app.elevation;

import android.content.Context;
import android.graphics.Color;

import androidx.annotation.ColorInt;
import androidx.core.graphics.ColorUtils;

import app.res.ResourceKeys;
import com.google.android.material.resources.MaterialAttributes;
import theme.color.ThemeColors;

/**
 * Overlays a color with a translucent overlay color whose alpha is based on the elevation, to
 * adjust its brightness.
 */
public class ElevationOverlay {
    /**
     * Used below as the alpha component (out of 255) of the accent tint, not as an elevation.
     */
    private static final int DEFAULT_ELEVATION_DP = 5;
    private final boolean enabled;
    @ColorInt
    private final int elevationOverlayColor;
    @ColorInt
    private final int colorSurface;
    @ColorInt private final int colorSurfaceVariant;

    private final float displayDensity;

    /**
     * Creates an instance configured with the current values from the theme flag and color
     * attributes.
     */
    public ElevationOverlay(Context context) {
        // Unresolved attributes fall back to false or 0. A 0 accent color turns the accent tint
        // off in compositeOverlay.
        this(MaterialAttributes.resolveBoolean(context, ResourceKeys.elevationOverlayEnabled, false),
                ThemeColors.resolveThemeColor(context, ResourceKeys.elevationOverlayColor, 0),
                ThemeColors.resolveThemeColor(context, ResourceKeys.elevationOverlayAccentColor, 0),
                ThemeColors.resolveThemeColor(context, ResourceKeys.colorSurface, 0),
                context.getResources().getDisplayMetrics().density);
    }

    public ElevationOverlay(boolean enabled,
                     @ColorInt int elevationOverlayColor,
                     @ColorInt int elevationOverlayAccentColor,
                     @ColorInt int colorSurface,
                     float displayDensity) {
        this.enabled = enabled;
        this.elevationOverlayColor = elevationOverlayColor;
        // The accent color is kept in colorSurfaceVariant.
        this.colorSurfaceVariant = elevationOverlayAccentColor;
        this.colorSurface = colorSurface;
        this.displayDensity = displayDensity;
    }

    private boolean isSurfaceColor(@ColorInt int backgroundColor) {
        // Only the alpha of the background is ignored, so a translucent surface color still
        // matches. If colorSurface itself is not fully opaque, no background ever matches.
        return ColorUtils.setAlphaComponent(backgroundColor, 255) == colorSurface;
    }

    /**
     * Calculates the overlay alpha to apply from the elevation.
     */
    public float calculateOverlayAlpha(float elevation) {
        // A non-positive density would break the division below. A non-positive elevation means no
        // overlay at all.
        if (displayDensity <= 0 || elevation <= 0) {
            return 0;
        }
        // Elevation is divided by density, then scaled logarithmically into a percentage. For
        // example, elevation 8 at density 2 gives log1p(4) = 1.609, times 4.5 = 7.24, plus 2 =
        // 9.24%, so about 0.092. Any positive elevation starts at 2%.
        float alphaFraction = ((float) Math.log1p(elevation / displayDensity) * 4.5f + 2) / 100f;
        return Math.min(alphaFraction, 1f);
    }

    @ColorInt
    public int compositeOverlay(@ColorInt int backgroundColor, float elevation) {
        float overlayAlpha = calculateOverlayAlpha(elevation);
        // Blends onto an opaque copy of the background so its own alpha does not weaken the blend.
        // The original alpha is put back at the end.
        @ColorInt int colorAlphaBlend = ThemeColors.blendColorAlpha(ColorUtils.setAlphaComponent(backgroundColor, 255),
                elevationOverlayColor, overlayAlpha);

        // Composite the accent tint if a valid color was resolved
        if (overlayAlpha > 0 && colorSurfaceVariant != 0) {
            // The accent is laid over the blend at a fixed alpha of 5 out of 255, whatever the
            // elevation.
            colorAlphaBlend = ThemeColors.compositeOver(colorAlphaBlend,
                    ColorUtils.setAlphaComponent(colorSurfaceVariant, DEFAULT_ELEVATION_DP));
        }

        return ColorUtils.setAlphaComponent(colorAlphaBlend, Color.alpha(backgroundColor));
    }

    /**
     * Returns a color with the {@code elevationOverlayColor} overlaid onto the current {@code
     * backgroundColor} with its alpha determined by the {@code elevation}.
     */
    @ColorInt
    public int applyIfEnabled(@ColorInt int backgroundColor, float elevation) {
        // Backgrounds other than the surface color are returned unchanged, even when the overlay
        // is enabled.
        if (enabled && isSurfaceColor(backgroundColor)) {
            return compositeOverlay(backgroundColor, elevation);
        }
        return backgroundColor;
    }

    /**
     * Returns the color with the {@code elevationOverlayColor} overlaid onto the {@code colorSurface}
     * with its alpha determined by the {@code elevation}.
     */
    @ColorInt
    public int getOverlayColor(float elevation) {
        return applyIfEnabled(colorSurface, elevation);
    }

    /**
     * Returns whether the implementation of the elevation overlay is enabled.
     */
    public boolean isEnabled() {
        return enabled;
    }
}
