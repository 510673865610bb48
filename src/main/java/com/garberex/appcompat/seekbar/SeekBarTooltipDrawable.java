/*
 * A ShapeDrawable whose rectangle fill is made transparent, so only one line of text shows, inside
 * a box with a fixed width of 144 pixels. The constructor reads the text size, paddings and
 * horizontal offset from dimension resources, and the text colour from a theme attribute. draw
 * shifts the canvas to the bounds and paints the text. The intrinsic size methods report the fixed
 * width and the two paddings added together.
 */
package com.garberex.appcompat.seekbar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.View;

import themeattr.ThemeAttrs;
import dimension.DimenResources;
import app.resourceids.AttrResources;

public class SeekBarTooltipDrawable extends ShapeDrawable {

    private Paint paint;
    private String text = "";
    private Context context;
    private final int width = 144;
    private int textSize;
    private int paddingTop;
    private int paddingBottom;
    private int horizontalOffset;

    public SeekBarTooltipDrawable(Context context) {
        super(new RectShape());
        this.context = context;
        Resources resources = context.getResources();
        textSize = resources.getDimensionPixelOffset(DimenResources.textSize);
        paddingTop = resources.getDimensionPixelOffset(DimenResources.paddingTop);
        paddingBottom = resources.getDimensionPixelOffset(DimenResources.paddingBottom);
        horizontalOffset = resources.getDimensionPixelOffset(DimenResources.horizontalOffset);
        paint = new Paint();
        paint.setColor(ThemeAttrs.getColor(context, AttrResources.textColor));
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // Alignment works with the x position chosen in draw. With RIGHT alignment the text ends
        // at width minus the offset, and with LEFT it starts at the offset.
        paint.setTextAlign(isRtl() ? Paint.Align.LEFT : Paint.Align.RIGHT);
        paint.setStrokeWidth(0.0f);
        // Makes the inherited rectangle invisible, so super.draw paints nothing that can be seen.
        getPaint().setColor(Color.TRANSPARENT);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect bounds = getBounds();
        // Restoring to this count undoes the translate, so later drawing on the same canvas is not
        // shifted.
        int save = canvas.save();
        canvas.translate((float) bounds.left, (float) bounds.top);
        // The baseline y passed below is textSize, so the text's baseline sits one text size below
        // the top of the bounds.
        paint.setTextSize(textSize);
        // Text is anchored at the start edge in RTL and at the end edge otherwise
        canvas.drawText(text, isRtl() ? (float) horizontalOffset : (float) (width - horizontalOffset), textSize, paint);
        canvas.restoreToCount(save);
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        // Height counts only the paddings and not the text size.
        return paddingTop + paddingBottom;
    }

    public boolean isRtl() {
        // Reads the current configuration on every call.
        if (context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            return true;
        }
        return false;
    }

}
