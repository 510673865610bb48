// Stand-in for the maker's UI library press-feedback drawable: a translucent grey round rect that shows
// while its view is pressed.
package pressfeedback;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

public class PressFeedbackDrawable extends GradientDrawable {
    public PressFeedbackDrawable(Context context) {
        setColor(0x00000000);
    }

    public void setRadius(int radius) {
        setCornerRadius(radius);
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean pressed = false;
        for (int s : state) {
            pressed |= s == android.R.attr.state_pressed;
        }
        setColor(pressed ? 0x33000000 : 0x00000000);
        return true;
    }
}
