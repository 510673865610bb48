/*
 * Static color helpers built on Material theme attributes and AndroidX ColorUtils. They resolve
 * attribute colors, scale alpha, test lightness and composite one color over another.
 * blendThemeColors chains them: it resolves two attributes from a view and composites the second
 * at reduced alpha over the first.
 */
package theme.color;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialAttributes;

public class ThemeColors {
    public static int withAlpha(int color, int alpha) {
        // This scales the existing alpha instead of replacing it. For example, a color with alpha
        // 200 and alpha 128 gives 200*128/255 = 100 after integer division.
        return androidx.core.graphics.ColorUtils.setAlphaComponent(color, (Color.alpha(color) * alpha) / 255);
    }

    public static int resolveThemeColor(Context context, int attr, int defaultColor) {
        TypedValue typedValue = MaterialAttributes.resolve(context, attr);
        // Falls back to defaultColor when the attribute does not resolve.
        return typedValue != null ? typedValue.data : defaultColor;
    }

    public static int resolveColorByName(Context context, int attr, String label) {
        return MaterialColors.getColor(context, attr, label);
    }

    public static int getThemeColor(View view, int attr) {
        return MaterialColors.getColor(view, attr);
    }

    public static int getThemeColorOrDefault(View view, int attr, int defaultColor) {
        return resolveThemeColor(view.getContext(), attr, defaultColor);
    }

    public static boolean isLight(int color) {
        // Zero, which is fully transparent black, counts as not light. Any other color is light
        // when its luminance is above 0.5.
        return color != 0 && androidx.core.graphics.ColorUtils.calculateLuminance(color) > 0.5d;
    }

    public static int compositeOver(int background, int overlay) {
        // The arguments are swapped because compositeColors takes the foreground first.
        return androidx.core.graphics.ColorUtils.compositeColors(overlay, background);
    }

    public static int blendColorAlpha(int background, int overlay, float alphaFraction) {
        // For example, alphaFraction 0.5 on an overlay with alpha 255 gives round(127.5) = 128
        // before compositing.
        return compositeOver(background, androidx.core.graphics.ColorUtils.setAlphaComponent(overlay, Math.round(Color.alpha(overlay) * alphaFraction)));
    }

    public static int blendThemeColors(View view, int backgroundAttr, int overlayAttr, float alphaFraction) {
        return blendColorAlpha(getThemeColor(view, backgroundAttr), getThemeColor(view, overlayAttr), alphaFraction);
    }
}
