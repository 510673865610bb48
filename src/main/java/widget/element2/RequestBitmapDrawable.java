/*
 * Draws a frame whose bitmap comes from a named lookup on every draw, scaled to the drawable's
 * bounds, so the bitmap is resolved when shown, not when the frame is built. Alpha and color
 * filter go to its single paint. Any exception while drawing is logged with the bitmap's name
 * instead of being thrown.
 */
package widget.element2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import com.heytap.widgetengine.util.WeLog;

import widget.fullscreen.VariableBitmap;

public class RequestBitmapDrawable extends Drawable {
    final Paint paint;
    final VariableBitmap variableBitmap;

    public RequestBitmapDrawable(VariableBitmap variableBitmap) {
        this.variableBitmap = variableBitmap;
        this.paint = new Paint();
        this.paint.setFilterBitmap(true);
        this.paint.setAntiAlias(true);
        this.paint.setDither(true);
    }

    @Override
    public void draw(Canvas canvas) {
        try {
            Bitmap bmp = this.variableBitmap.getBitmap();
            // A null bitmap leaves this frame blank.
            if (bmp != null) {
                canvas.drawBitmap(bmp, null, getBounds(), this.paint);
            }

        } catch (Exception e) {
            WeLog.error("RequestBitmapDrawable", variableBitmap.getName() + " drawBitmap e=" + e.getMessage());
        }

    }

    @Override
    public void setAlpha(int alpha) {
        this.paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        this.paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return -3;
    }
}
