/*
 * Shows an integer as a row of digit images. The "number" expression is evaluated against the data
 * store and truncated to an int. Each character of its text picks one of ten bitmaps named from
 * the src base name, an underscore, the digit and the src extension. The nested DigitBitmaps loads
 * those ten bitmaps for a source name in shouldReload, collects the ones for the current text in
 * invalidate, and draws them left to right into one bitmap in loadBitmap. Each visible tick
 * rebuilds that bitmap and works out the size and aligned position, which the preview and
 * RemoteViews paths then apply. For a named element the measured values are also published as
 * data-store variables.
 */
package widget.element;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;

import app.datastore.LayoutIds;
import app.datastore.RenderContext;

import com.heytap.widgetengine.ScreenElementRoot;
import com.heytap.widgetengine.util.RemoteViewsUtil;
import com.heytap.widgetengine.util.WeLog;

import compat.ApiFallbackWarner;

import expression.BaseExpression;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import widget.fullscreen.DoubleVariable;
import widget.fullscreen.VariableBitmap;

public class NumberImage extends ViewElement {
    private DoubleVariable actualHeightProp;
    private DoubleVariable actualWidthProp;
    private DoubleVariable actualXProp;
    private DoubleVariable actualYProp;
    /**
     * The last composed bitmap. getBitmap fills it when empty, onTick replaces it on every visible
     * tick, and release clears it.
     */
    private Bitmap cachedBitmap;
    private DoubleVariable bmpHeightProp;
    private DoubleVariable bmpWidthProp;
    private DigitBitmaps digitSource;
    /**
     * Layout size set by onTick. It is the requested size, or the bitmap's pixel size when the
     * requested value is negative.
     */
    private float height;
    protected ImageView imageView;
    /**
     * Position after alignX/alignY, used as the start and top margins.
     */
    private float marginX;
    private float marginY;
    protected BaseExpression numberValue;
    private float width;

    /**
     * Variable bitmap that composes digit images. shouldReload fills bitmapsByName, invalidate
     * picks the digits for the number text, and loadBitmap joins them.
     */
    static class DigitBitmaps extends VariableBitmap {
        String baseName;
        List<Bitmap> digitBitmaps;
        /**
         * Digit bitmaps keyed by full file name, with at most ten keys. A value may be null when
         * the widget file returns none.
         */
        final Map<String, Bitmap> bitmapsByName = new HashMap(10);
        String suffix;

        public DigitBitmaps(ScreenElementRoot screenElementRoot) {
            super(screenElementRoot);
        }

        /**
         * For a base name "num", digit 7 and suffix ".png", this gives "num_7.png". The suffix
         * keeps its leading dot.
         */
        private String digitName(int digit) {
            return this.baseName + "_" + digit + this.suffix;
        }

        @Override // widget.fullscreen.VariableBitmap
        protected Bitmap loadBitmap(ScreenElementRoot screenElementRoot, String name) {
            List<Bitmap> list = this.digitBitmaps;
            if (list == null) {
                return null;
            }
            int size = list.size();
            float totalWidth = 0.0f;
            float maxHeight = 0.0f;
            for (int i = 0; i < size; i++) {
                Bitmap bitmap = list.get(i);
                if (bitmap != null) {
                    totalWidth += (float) bitmap.getWidth();
                    if (maxHeight < ((float) bitmap.getHeight())) {
                        maxHeight = (float) bitmap.getHeight();
                    }
                }
            }
            if (0.0f == maxHeight || 0.0f == totalWidth) {
                WeLog.warn("ImageNumber", "getResultBitmap IllegalArgumentException: resultHeight and resultWidth must be > 0 width = " + totalWidth + " height = " + maxHeight);
                return null;
            }
            int resultWidth = (int) (totalWidth + 0.5d);
            int resultHeight = (int) (maxHeight + 0.5d);
            if (WeLog.isDebugEnabled()) {
                WeLog.debug("ImageNumber", "getResultBitmap resultWidth = " + resultWidth + " resultHeight = " + resultHeight + " size = " + size);
            }
            if (resultWidth < 1 || resultHeight < 1) {
                return null;
            }
            int left = 0;
            Bitmap result = screenElementRoot.getWidgetFile().createBitmap(resultWidth, resultHeight);
            Canvas canvas = new Canvas(result);
            for (int index = 0; index < size; index++) {
                Bitmap digit = list.get(index);
                if (digit != null) {
                    // Digits are drawn top-aligned at y 0, each starting where the previous one
                    // ended. A shorter digit leaves the rest of its column undrawn.
                    canvas.drawBitmap(digit, (float) left, (float) 0, (Paint) null);
                    left += digit.getWidth();
                }
            }
            return result;
        }

        @Override // widget.fullscreen.VariableBitmap
        protected void invalidate(ScreenElementRoot screenElementRoot, String numberText) {
            super.invalidate(screenElementRoot, numberText);
            if (this.baseName != null && this.suffix != null) {
                Map<String, Bitmap> map = this.bitmapsByName;
                if (map != null && map.size() >= 1) {
                    List<Bitmap> list = this.digitBitmaps;
                    if (list != null) {
                        // The list is cleared and reused, so no digits from the previous number
                        // remain.
                        list.clear();
                    } else {
                        this.digitBitmaps = new ArrayList();
                    }
                    int length = numberText.length();
                    for (int i = 0; i < length; i++) {
                        char charAt = numberText.charAt(i);
                        String digitName = digitName(charAt - '0');
                        WeLog.debug("ImageNumber", "getBitmap num = " + numberText + " index = " + i + " char = " + charAt + " , name = " + digitName);
                        Bitmap bitmap = this.bitmapsByName.get(digitName);
                        if (bitmap != null) {
                            this.digitBitmaps.add(bitmap);
                        }
                    }
                }
            }
        }

        @Override // widget.fullscreen.VariableBitmap
        protected boolean shouldReload(ScreenElementRoot screenElementRoot, String name) {
            super.shouldReload(screenElementRoot, name);
            this.bitmapsByName.clear();
            this.baseName = null;
            this.suffix = null;
            try {
                int lastIndexOf = name.lastIndexOf(46);
                // A result below 1 rejects both a missing dot (-1) and a leading dot (0).
                // Otherwise "num.png" splits into base "num" and suffix ".png".
                if (lastIndexOf < 1) {
                    return false;
                }
                this.baseName = name.substring(0, lastIndexOf);
                this.suffix = name.substring(lastIndexOf);
                WeLog.debug("ImageNumber", "mCommonSrcName = " + this.baseName + " mCommonSrcImgFormat = " + this.suffix);
                for (int i = 0; i < 10; i++) {
                    String digitName = digitName(i);
                    this.bitmapsByName.put(digitName, screenElementRoot.getWidgetFile().getBitmap(digitName, null));
                }
                return true;
            } catch (Exception e) {
                WeLog.warn("ImageNumber", "initBitmapArr fail , catch e = " + e.getMessage());
                return false;
            }
        }
    }

    /**
     * Applies the bitmap, alpha, visibility and layout to the preview ImageView. With no bitmap
     * the view is left as it is. Only a positive alpha is applied, scaled from 0–255 to 0–1, so
     * 128 gives about 0.5.
     */
    private void bindView(ImageView view) {
        Bitmap bitmap = getBitmap();
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
            int alpha = getAlpha();
            if (alpha > 0) {
                view.setAlpha(((float) alpha) / 255.0f);
            }
            int visibility = View.INVISIBLE;
            if (isVisible()) {
                visibility = View.VISIBLE;
            }
            view.setVisibility(visibility);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMarginStart((int) this.marginX);
            layoutParams.topMargin = (int) this.marginY;
            int layoutWidth = (int) this.width;
            layoutParams.width = layoutWidth;
            int layoutHeight = (int) this.height;
            layoutParams.height = layoutHeight;
            // The sizes are truncated to int before the negative check, so -0.5 becomes 0 and
            // stays zero instead of becoming WRAP_CONTENT.
            if (layoutWidth < 0) {
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            if (layoutHeight < 0) {
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            view.setLayoutParams(layoutParams);
            if (WeLog.isDebugEnabled()) {
                WeLog.debug("ImageNumber", "bindView: " + view.getId() + " x=" + this.marginX + " y=" + this.marginY + " w=" + this.width + " h=" + this.height + " bmp.w=" + bitmap.getWidth() + " bmp.h=" + bitmap.getHeight());
            }
        }
    }

    /**
     * Passes src and the number text to digitSource and returns its bitmap. An empty src, or empty
     * number text such as after a failed evaluation, returns null without touching digitSource.
     */
    private Bitmap loadBitmap() {
        String src = getSrc();
        String numberText = getNumberText();
        WeLog.debug("ImageNumber", "getBitmap src=" + src + " num=" + numberText);
        if (TextUtils.isEmpty(src) || TextUtils.isEmpty(numberText)) {
            WeLog.warn("ImageNumber", "getBitmap fail! bitmap src or dest number is empty");
            return null;
        }
        this.digitSource.setNameAndFormat(src, numberText);
        return this.digitSource.getBitmap();
    }

    /**
     * Loads only when nothing is cached. Between ticks, renders reuse the bitmap that onTick last
     * set.
     */
    private Bitmap getBitmap() {
        if (this.cachedBitmap == null) {
            this.cachedBitmap = loadBitmap();
        }
        return this.cachedBitmap;
    }

    private String getNumberText() {
        String text = "";
        try {
            if (this.numberValue != null) {
                // The cast truncates toward zero, so 12.9 gives "12" and -3.7 gives "-3". A
                // missing expression or any exception leaves the text empty.
                text = String.valueOf((int) this.numberValue.evaluate(this.context.getDataStore()));
            }
        } catch (Exception e) {
            WeLog.warn("ImageNumber", "getNumberValue catch e = " + e);
        }
        return text;
    }

    @Override
    void release() {
        // Drops the cached bitmap and replaces the digit source, discarding its loaded digits.
        // imageView is kept.
        this.cachedBitmap = null;
        this.digitSource = new DigitBitmaps(this.context);
    }

    @Override // widget.element.ViewElement
    public void createPreview(RenderContext renderContext, ViewGroup viewGroup, int parentId) {
        // Renders nothing when no bitmap can be made. Otherwise, on API 31 or later, it inflates
        // the image layout, adds it under parentId and binds it.
        if (getBitmap() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                int layoutId = LayoutIds.imageLayout;
                int viewId = View.generateViewId();
                this.imageView = (ImageView) LayoutInflater.from(renderContext.context).inflate(layoutId, viewGroup, false);
                this.imageView.setId(viewId);
                ((ViewGroup) viewGroup.findViewById(parentId)).addView(this.imageView);
                bindView(this.imageView);
                return;
            }
            ApiFallbackWarner.warnPreviewFallback(null);
        }
    }

    @Override // widget.element.ViewElement
    public void createRemoteView(RenderContext renderContext, RemoteViews remoteViews, int parentId) {
        // An invisible element adds nothing. Margins and size are passed to the dp helpers exactly
        // as onTick computed them.
        if (!isVisible()) {
            WeLog.debug("ImageNumber", "isVisibleInner is false!");
            return;
        }
        Bitmap bitmap = getBitmap();
        if (bitmap != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                int layoutId = LayoutIds.imageLayout;
                int viewId = View.generateViewId();
                RemoteViews imageViews = new RemoteViews(renderContext.hostContext.getPackageName(), layoutId, viewId);
                remoteViews.addView(parentId, imageViews);
                setImageBitmap(imageViews, viewId, bitmap);
                int alpha = getAlpha();
                if (alpha > 0) {
                    imageViews.setFloat(viewId, "setAlpha", ((float) alpha) / 255.0f);
                }
                RemoteViewsUtil.setViewLayoutMarginWithDp("ImageNumber", renderContext, imageViews, viewId, this.marginX, this.marginY);
                RemoteViewsUtil.setViewLayoutSizeWithDp("ImageNumber", renderContext, imageViews, viewId, this.width, this.height);
                if (WeLog.isDebugEnabled()) {
                    WeLog.debug("ImageNumber", "remoteView name:" + this.name + " id:" + viewId + " x=" + this.marginX + " y=" + this.marginY + " w=" + this.width + " h=" + this.height + " bmp.w=" + bitmap.getWidth() + " bmp.h=" + bitmap.getHeight());
                }
            } else {
                ApiFallbackWarner.warnRemoteViewFallback(null);
            }
        }
    }

    @Override // widget.element.ViewElement
    protected void updatePreview() {
        // Re-binds the existing preview view. If createPreview never made one, this only logs.
        ImageView view = this.imageView;
        if (view == null) {
            WeLog.debug("ImageNumber", "view is null.");
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            bindView(view);
        }
    }

    @Override
    public void onTick(long tick) {
        // Each visible tick recomputes the bitmap from the current number. A requested width or
        // height that is negative, or NaN (which also fails >= 0), falls back to the bitmap's
        // pixel size. For example, a width of -1 with a 62-wide bitmap gives 62. alignX and alignY
        // then turn the raw position into margins using that size. Hidden elements keep their
        // previous bitmap and layout.
        super.onTick(tick);
        if (isVisible()) {
            this.cachedBitmap = loadBitmap();
            float requestedWidth = getWidth();
            float requestedHeight = getHeight();
            Bitmap bitmap = this.cachedBitmap;
            float bitmapHeight = 0.0f;
            float bitmapWidth = bitmap == null ? 0.0f : (float) bitmap.getWidth();
            Bitmap bitmapForHeight = this.cachedBitmap;
            if (bitmapForHeight != null) {
                bitmapHeight = (float) bitmapForHeight.getHeight();
            }
            if (!(requestedWidth >= 0.0f)) {
                requestedWidth = bitmapWidth;
            }
            this.width = requestedWidth;
            if (!(requestedHeight >= 0.0f)) {
                requestedHeight = bitmapHeight;
            }
            this.height = requestedHeight;
            this.marginX = alignX(getX(), this.width);
            this.marginY = alignY(getY(), this.height);
            // The bitmap size is converted with toDp. The actual size and position are stored as
            // computed, without conversion.
            if (!TextUtils.isEmpty(this.name)) {
                this.bmpWidthProp.setDouble(toDp(bitmapWidth));
                this.bmpHeightProp.setDouble(toDp(bitmapHeight));
                this.actualWidthProp.setDouble((double) this.width);
                this.actualHeightProp.setDouble((double) this.height);
                this.actualXProp.setDouble((double) this.marginX);
                this.actualYProp.setDouble((double) this.marginY);
            }
        }
    }

    /**
     * The variables are created only for named elements. onTick uses the same name check before
     * writing them, so it never writes to them while they are null.
     */
    public NumberImage(Element element, ScreenElementRoot screenElementRoot) {
        super(element, screenElementRoot);
        this.digitSource = new DigitBitmaps(screenElementRoot);
        this.numberValue = applyExpression(BaseExpression.build(element.getAttribute("number"), this.context));
        if (!TextUtils.isEmpty(this.name)) {
            this.bmpWidthProp = new DoubleVariable(this.name, "bmp_width", this.context.getDataStore(), true);
            this.bmpHeightProp = new DoubleVariable(this.name, "bmp_height", this.context.getDataStore(), true);
            this.actualWidthProp = new DoubleVariable(this.name, "actual_w", this.context.getDataStore(), true);
            this.actualHeightProp = new DoubleVariable(this.name, "actual_h", this.context.getDataStore(), true);
            this.actualXProp = new DoubleVariable(this.name, "actual_x", this.context.getDataStore(), true);
            this.actualYProp = new DoubleVariable(this.name, "actual_y", this.context.getDataStore(), true);
        }
    }
}
