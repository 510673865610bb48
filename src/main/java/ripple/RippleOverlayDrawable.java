/*
 * A rounded-rectangle drawable that stores a corner radius when it is built and applies it on the
 * parent class before drawing.
 */
package ripple;

import android.graphics.Canvas;

import roundrect.RoundRectDrawable;

public class RippleOverlayDrawable extends RoundRectDrawable {
    private int radius;

    RippleOverlayDrawable(int radius) {
        this.radius = radius;
    }

    @Override
    public void draw(Canvas canvas) {
        // This runs on every draw, so the constructor's radius overrides any other setRadius call
        // made between draws.
        setRadius(this.radius);
        super.draw(canvas);
    }
}
