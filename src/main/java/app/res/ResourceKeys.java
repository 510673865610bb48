package app.res;

import com.google.android.material.R;

/** Theme attributes that ElevationOverlay reads (plain holder of the Material library's attr ids). */
public final class ResourceKeys {
    public static final int elevationOverlayEnabled = R.attr.elevationOverlayEnabled;
    public static final int elevationOverlayColor = R.attr.elevationOverlayColor;
    public static final int elevationOverlayAccentColor = R.attr.elevationOverlayAccentColor;
    public static final int colorSurface = R.attr.colorSurface;

    private ResourceKeys() {
    }
}
