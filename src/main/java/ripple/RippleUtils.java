/*
 * Static helpers that give views a ripple or press-feedback background. applyRipple chooses by API
 * level between a ThemedRippleDrawable and a PressFeedbackDrawable wrapped in a layer drawable.
 * The other two helpers set a ThemedRippleDrawable directly. Each view-taking helper returns
 * without effect on a null view.
 */
package ripple;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import pressfeedback.PressFeedbackDrawable;
import pressfeedback.PressFeedbackLayerDrawable;

import viewfeedback.ViewFeedback;

public class RippleUtils {
    public static Drawable getDrawable(Context context, int resId, int themeId) {
        return context.getDrawable(resId);
    }

    public static void applyRipple(View view, int radius) {
        if (view == null) {
            return;
        }
        // On API 24 (N) and below the themed ripple is used. Above it, the press-feedback drawable
        // with the same radius is used.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
            applyLegacyRipple(view, radius);
            return;
        }
        PressFeedbackDrawable feedbackDrawable = new PressFeedbackDrawable(view.getContext());
        feedbackDrawable.setRadius(radius);
        view.setBackground(new PressFeedbackLayerDrawable(new Drawable[]{feedbackDrawable}));
        ViewFeedback.setFeedbackEnabled(view, false);
    }

    public static void applyLegacyRipple(View view, int radius) {
        if (view == null) {
            return;
        }
        view.setBackground(new ThemedRippleDrawable(view.getContext(), radius));
    }

    public static void applyRippleWithBorder(View view, int radius, boolean withPadding) {
        if (view == null) {
            return;
        }
        // Passing withPadding true makes the ripple add theme dimension padding on all four sides.
        view.setBackground(new ThemedRippleDrawable(view.getContext(), radius, withPadding));
    }
}
