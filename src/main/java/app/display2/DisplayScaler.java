/*
 * Rescales a Resources object so the device's short side spans a fixed number of dp, and forces
 * the font scale back to 1. adaptResources leaves tablets alone and uses 360 dp for other devices.
 * scaleResources divides the short side in pixels by that width to get the new density. From API
 * 34 it resets the configuration in place and then overwrites the density fields on the same
 * metrics. Below API 34 it builds new Resources from a configuration context and sets the density
 * on both the old and the new metrics.
 */
package app.display2;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

public class DisplayScaler {
    public static Resources adaptResources(Context context, Resources r) {
        if (com.heytap.widgetengine.util.AppUtils.isTablet()) {
            return r;
        }
        return scaleResources(context, r, 360.0f);
    }

    public static Resources scaleResources(Context context, Resources r, float standardDpWidth) {
        Resources resources = r;
        try {
            Configuration configuration = resources.getConfiguration();
            DisplayMetrics dm = resources.getDisplayMetrics();
            if (configuration != null && dm != null) {
                // In landscape the short side is the height
                float widthPixels = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE ? dm.heightPixels : dm.widthPixels;
                // Example: a 1080 px short side with 360 gives 3.0, so density is 3.0 and
                // densityDpi is 480 (3.0 × 160).
                float newScaleRatio = (widthPixels * 1.0f) / standardDpWidth;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    // When fontScale is already 1 and scaledDensity already equals the target,
                    // nothing is changed, so calling this again on adapted resources does nothing.
                    if (configuration.fontScale != 1.0f || dm.scaledDensity != newScaleRatio) {
                        Configuration newConfig = new Configuration();
                        newConfig.setToDefaults();
                        // The density fields are written after this update, so the values left on
                        // dm are the scaled ones whatever the update sets.
                        resources.updateConfiguration(newConfig, dm);
                        dm.density = newScaleRatio;
                        dm.scaledDensity = newScaleRatio;
                        dm.densityDpi = (int) (newScaleRatio * DisplayMetrics.DENSITY_DEFAULT);
                    }
                } else if (configuration.fontScale != 1.0f || dm.scaledDensity != newScaleRatio) {
                    // This changes the Configuration returned by getConfiguration before a context
                    // is built from it, so the multiplications by fontScale below are by 1.0.
                    configuration.fontScale = 1.0f;
                    Context configurationContext = context.createConfigurationContext(configuration);
                    Resources newResources = configurationContext.getResources();
                    // The original metrics are changed as well as the new ones, so both objects
                    // end up with density equal to newScaleRatio.
                    dm.density = newScaleRatio * configuration.fontScale;
                    dm.scaledDensity = newScaleRatio * configuration.fontScale;
                    if (newResources.getDisplayMetrics() != null) {
                        newResources.getDisplayMetrics().density = newScaleRatio * configuration.fontScale;
                        newResources.getDisplayMetrics().scaledDensity = newScaleRatio * configuration.fontScale;
                    }
                    // Below API 34 the caller gets the configuration context's Resources, not the
                    // argument.
                    resources = newResources;
                }
            }
        } catch (Throwable th) {
        }
        // If anything threw, this is still r unless the reassignment above had already happened.
        return resources;
    }
}
