/*
 * Draws an image element from either a caller-supplied bitmap or a bitmap looked up by the
 * element's source name, and shows it as an ImageView preview or as a RemoteViews child.
 * updateLayoutSize, run by setBitmap and by each visible onTick, resolves the bitmap and stores
 * the size and offset that bindView and createRemoteView later read, so it must run before those
 * to give them a bitmap and size. When an optional Mask child exists, renderBitmap scales the
 * image into a new bitmap and composites the mask over it with a transfer mode. A named element
 * also publishes its measured sizes and position as data-store variables.
 */
package widget.element;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;

import app.datastore.LayoutIds;
import app.datastore.RenderContext;

import com.heytap.widgetengine.ScreenElementRoot;
import com.heytap.widgetengine.util.AppUtils;
import com.heytap.widgetengine.util.ColorParser;
import com.heytap.widgetengine.util.RemoteViewsUtil;
import com.heytap.widgetengine.util.WeLog;
import com.heytap.widgetengine.util.XfermodeParser;

import widget.fullscreen.DoubleVariable;
import widget.fullscreen.VariableBitmap;

import compat.ApiFallbackWarner;

import org.w3c.dom.Element;

public class ImageWidget extends ViewElement {
    /**
     * A child "Mask" element that creates no views of its own, since its three view callbacks are
     * empty. The parent only uses it to draw its bitmap over the rendered image with the transfer
     * mode from the "xfermode" attribute.
     */
    static class MaskLayer extends ViewElement {
        private PorterDuffXfermode xfermode;
        private VariableBitmap source;

        public MaskLayer(Element element, ScreenElementRoot root) {
            super(element, root);
            xfermode = XfermodeParser.parse(element.getAttribute("xfermode"));
            this.source = new VariableBitmap(root);
        }

        @Override
        void createPreview(RenderContext renderContext, ViewGroup root, int parentId) {
        }

        @Override
        void createRemoteView(RenderContext renderContext, RemoteViews rv, int parentId) {
        }

        @Override
        void updatePreview() {
        }

        /**
         * The source name is re-read from getSrc on every call, so a source that changes between
         * ticks is picked up without rebuilding the layer.
         */
        Bitmap getBitmap() {
            source.setName(getSrc());
            return source.getBitmap();
        }

        /**
         * renderBitmap checks this before compositing, so a missing, recycled or zero-sized mask
         * leaves the image unmasked.
         */
        boolean isValid() {
            Bitmap bmp = getBitmap();
            return bmp != null && !bmp.isRecycled() && bmp.getWidth() > 0 && bmp.getHeight() > 0;
        }

        /**
         * The caller's rect and paint are overwritten here: afterwards the rect holds the mask
         * bounds and the paint carries the mask alpha and transfer mode.
         */
        void drawMask(Canvas canvas, Rect rect, Paint paint) {
            Bitmap bmp = getBitmap();
            if (bmp == null) {
                return;
            }

            int surfaceWidth = bmp.getWidth();
            int surfaceHeight = bmp.getHeight();
            int containerX = (int) getX();
            int containerY = (int) getY();
            // A negative width falls back to the bitmap's own width, but a width that rounds to
            // zero, such as 0.4, draws nothing at all; height follows the same rule.
            int containerWidth = Math.round(getWidth());
            if (containerWidth < 0) {
                containerWidth = surfaceWidth;
            }
            if (containerWidth < 1) {
                return;
            }
            int containerHeight = Math.round(getHeight());
            if (containerHeight < 0) {
                containerHeight = surfaceHeight;
            }
            if (containerHeight < 1) {
                return;
            }

            // The mask is placed at its own x and y on the canvas, not aligned to the image's
            // destination rect; for example, x=10, y=5 and a 20 by 20 size give the rect
            // (10,5,30,25).
            rect.set(containerX, containerY, containerX + containerWidth, containerY + containerHeight);
            // A negative alpha is clamped to 0 so the paint never receives an out-of-range value.
            paint.setAlpha(Math.max(0, getAlpha()));
            paint.setXfermode(xfermode);

            // A nine-patch mask is stretched by its chunk into the rect; any other bitmap is
            // scaled whole into it.
            if (bmp.getNinePatchChunk() != null) {
                new NinePatch(bmp, bmp.getNinePatchChunk(), null).draw(canvas, rect, paint);
            } else {
                canvas.drawBitmap(bmp, null, rect, paint);
            }
        }

        @Override
        void release() {
            source.clearBitmap();
        }
    }

    private static final String TAG = "Image";

    /**
     * When isBackground is true, the parsed scaleType attribute is ignored in favour of
     * centerCrop, and the view is sized to match its parent.
     */
    private final boolean background;
    private final String scaleType;
    private final ColorParser colorFilter;

    private VariableBitmap source;
    /**
     * Stays null when the element has no Mask child; every use checks for null first.
     */
    private MaskLayer mask;

    /**
     * These variables are created only when the element has a non-empty name, and updateLayoutSize
     * writes them under the same check, so otherwise they stay null.
     */
    private DoubleVariable bmpWidth;
    private DoubleVariable bmpHeight;
    private DoubleVariable actualWidth;
    private DoubleVariable actualHeight;
    private DoubleVariable actualX;
    private DoubleVariable actualY;

    /**
     * Layout state written by updateLayoutSize and read by bindView and createRemoteView; the
     * intrinsic sizes are the element's own width and height truncated to whole numbers.
     */
    private Bitmap bitmap;
    private float intrinsicWidth;
    private float intrinsicHeight;
    private float viewWidth;
    private float viewHeight;
    private float offsetX;
    private float offsetY;
    private ImageView view;

    /**
     * When non-null, this bitmap takes precedence over the one resolved by source name.
     */
    private Bitmap userBitmap;
    private boolean asIcon = false;

    /**
     * Leaves the view untouched when there is neither a rendered bitmap nor a color filter. A
     * bitmap clears any earlier tint so it is not shown tinted. Without a bitmap, a white
     * ColorDrawable takes the filter color, so the view shows a solid block of that color.
     */
    private void bindView(ImageView view) {
        Bitmap bmp = renderBitmap(bitmap, (int) viewWidth, (int) viewHeight);
        Integer colorFil = colorFilter.resolve(context.getDataStore());
        if (bmp != null || colorFil != null) {
            if (bmp != null) {
                if (view.getColorFilter() != null) {
                    view.clearColorFilter();
                }
                if (asIcon) {
                    view.setImageIcon(Icon.createWithBitmap(bmp));
                } else {
                    view.setImageBitmap(bmp);
                }
            } else if (colorFil != null) {
                if (!(view.getDrawable() instanceof ColorDrawable)) {
                    view.setImageDrawable(new ColorDrawable(Color.WHITE));
                }
                view.setColorFilter(colorFil);
            }
            // Only a positive alpha is applied, mapped from 0–255 to 0–1 (for example, 128 gives
            // about 0.502); otherwise the view keeps its previous alpha.
            final int alpha = getAlpha();
            if (alpha > 0) {
                view.setAlpha(alpha / 255.0f);
            }

            view.setVisibility(isVisible() ? View.VISIBLE : View.INVISIBLE);

            FrameLayout.LayoutParams lp;
            // Background images fill the parent; other images use the aligned offsets as start and
            // top margins and the computed size, and a negative size falls back to WRAP_CONTENT.
            if (background) {
                lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
            } else {
                lp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                lp.setMarginStart((int) offsetX);
                lp.topMargin = (int) offsetY;
                lp.width = (int) viewWidth;
                lp.height = (int) viewHeight;
                if (lp.width < 0) {
                    lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                if (lp.height < 0) {
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
            }
            view.setLayoutParams(lp);
            if (WeLog.isDebugEnabled()) {
                if (background) {
                    WeLog.debug(TAG, "preview bindView isBackground:true" +
                            " name:" + name + " id=" + view.getId() + " src=" + (source != null ? source.getName() : ""));
                } else {
                    WeLog.debug(TAG, "preview bindView " +
                            " name:" + name + " id=" + view.getId() + " src=" + (source != null ? source.getName() : "") +
                            " scaleType=" + scaleType +
                            " x=" + offsetX + " y=" + offsetY + " w=" + viewWidth + " h=" + viewHeight);
                }
            }
        }
    }

    /**
     * Maps the scaleType string to a layout resource; "fill" is an alias for fitXY, and
     * "centerCrop", an empty attribute or any unknown value all give CENTER_CROP.
     */
    private int getScaleType() {
        int layoutId = LayoutIds.CENTER_CROP;
        switch (scaleType) {
            case "fill":
            case "fitXY":
                layoutId = LayoutIds.FIT_XY;
                break;
            case "fitCenter":
                layoutId = LayoutIds.FIT_CENTER;
                break;
            case "center":
                layoutId = LayoutIds.CENTER;
                break;
            case "centerCrop":
            default:
                break;
        }
        return layoutId;
    }

    /**
     * Returns null when there is no bitmap or the view is smaller than 1 pixel on either axis. A
     * nine-patch is always redrawn at view size. A plain bitmap without a usable mask is returned
     * as is, so the inflated layout's scale type scales it. With a mask, the scaling is done here
     * so the mask blends with the final pixels.
     */
    private Bitmap renderBitmap(Bitmap bmp, int vW, int vH) {
        if (bmp == null || vW < 1 || vH < 1) {
            return null;
        }

        if (bmp.getNinePatchChunk() != null) {
            Bitmap bitmap = Bitmap.createBitmap(vW, vH, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            Paint paint = new Paint();
            paint.setFilterBitmap(true);
            paint.setAntiAlias(true);
            paint.setDither(true);

            Rect desRect = new Rect(0, 0, vW, vH);
            new NinePatch(bmp, bmp.getNinePatchChunk(), null).draw(canvas, desRect, paint);
            if (mask != null && mask.isValid()) {
                mask.drawMask(canvas, desRect, paint);
            }
            return bitmap;
        }

        int bW = bmp.getWidth();
        int bH = bmp.getHeight();
        if (mask == null || !mask.isValid() || bW <= 0 || bH <= 0) {
            return bmp;
        }

        int layoutId = getScaleType();
        Bitmap bitmap = Bitmap.createBitmap(vW, vH, Bitmap.Config.ARGB_8888);
        Rect srcRect;
        Rect desRect;

        // A bitmap that already matches the view size, or a FIT_XY image, is stretched whole into
        // the view.
        if ((bW == vW && bH == vH) || layoutId == LayoutIds.FIT_XY) {
            srcRect = null;
            desRect = new Rect(0, 0, vW, vH);
        } else if (layoutId == LayoutIds.CENTER) {
            if (bW >= vW) {
                int x = (bW - vW) / 2;
                if (bH >= vH) {
                    int y = (bH - vH) / 2;
                    srcRect = new Rect(x, y, x + vW, y + vH);
                    desRect = new Rect(0, 0, vW, vH);
                } else {
                    srcRect = new Rect(x, 0, x + vW, bH);
                    int y = (vH - bH) / 2;
                    desRect = new Rect(0, y, vW, y + bH);
                }
            } else {
                int x = (vW - bW) / 2;
                if (bH >= vH) {
                    int y = (bH - vH) / 2;
                    srcRect = new Rect(0, y, bW, y + vH);
                    desRect = new Rect(x, 0, x + bW, vH);
                } else {
                    int y = (vH - bH) / 2;
                    srcRect = null;
                    desRect = new Rect(x, y, x + bW, y + bH);
                }
            }
        } else if (layoutId == LayoutIds.CENTER_CROP) {
            float target = (float) vW / vH;
            float origin = (float) bW / bH;
            srcRect = null;
            if (target != origin) {
                if (target > origin) {
                    int cropH = (int) (bW / target);
                    int y = Math.max(0, (bH - cropH) / 2);
                    srcRect = new Rect(0, y, bW, y + cropH);
                } else {
                    int cropW = (int) (bH * target);
                    int x = Math.max(0, (bW - cropW) / 2);
                    srcRect = new Rect(x, 0, x + cropW, bH);
                }
            }
            desRect = new Rect(0, 0, vW, vH);
        } else if (layoutId == LayoutIds.FIT_CENTER) {
            float targetW = vW;
            float targetH = vH;
            float origin = (float) bW / bH;
            float target = targetW / targetH;
            if (target == origin) {
                srcRect = null;
                desRect = new Rect(0, 0, vW, vH);
            } else {
                int realW;
                int realH;
                srcRect = null;
                if (target > origin) {
                    realW = (int) (targetH * origin);
                    realH = vH;
                } else {
                    realW = vW;
                    realH = (int) (targetW / origin);
                }
                int x = Math.max(0, (vW - realW) / 2);
                int y = Math.max(0, (vH - realH) / 2);
                desRect = new Rect(x, y, x + realW, y + realH);
            }
        } else {
            srcRect = null;
            desRect = new Rect(0, 0, vW, vH);
        }
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        paint.setDither(true);
        if (WeLog.isDebugEnabled()) {
            WeLog.debug(TAG, "getRenderBitmap non.9 drawBitmap src=" + srcRect +
                    " desRect=" + desRect + " vW=" + vW + " vH=" + vH + " bW=" + bW + " bH=" + bH);
        }
        // Draws the field bitmap, which both callers pass in as bmp, then draws the mask
        // afterwards so its transfer mode combines with the image pixels already on the canvas.
        canvas.drawBitmap(this.bitmap, srcRect, desRect, paint);
        mask.drawMask(canvas, desRect, paint);
        return bitmap;
    }

    /**
     * A nine-patch takes the element's size on each axis that is positive and the bitmap's size on
     * the others. A plain bitmap is measured by its own size, and no bitmap measures 0 by 0. An
     * element size of zero or more then overrides the measurement: a width of -1 with a 120-pixel
     * bitmap gives viewWidth 120, while a width of 0 gives 0, so nothing is rendered.
     */
    private void updateLayoutSize() {
        bitmap = getBitmap();
        intrinsicWidth = (int) getWidth();
        intrinsicHeight = (int) getHeight();

        float width, height;
        if (bitmap != null && bitmap.getNinePatchChunk() != null) {
            if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                width = intrinsicWidth;
                height = intrinsicHeight;
            } else if (intrinsicWidth > 0) {
                width = intrinsicWidth;
                height = bitmap.getHeight();
            } else if (intrinsicHeight > 0) {
                width = bitmap.getWidth();
                height = intrinsicHeight;
            } else {
                width = bitmap.getWidth();
                height = bitmap.getHeight();
            }
        } else if (bitmap == null) {
            width = 0.0f;
            height = 0.0f;
        } else {
            width = bitmap.getWidth();
            height = bitmap.getHeight();
        }

        viewWidth = intrinsicWidth >= 0 ? intrinsicWidth : width;
        viewHeight = intrinsicHeight >= 0 ? intrinsicHeight : height;

        // The view's offsets come from alignX and alignY, which are given the element position and
        // the final view size.
        offsetX = alignX(getX(), viewWidth);
        offsetY = alignY(getY(), viewHeight);
        // The bitmap size is published through toDp, while the actual size and position are
        // published as computed.
        if (!TextUtils.isEmpty(name)) {
            bmpWidth.setDouble(toDp(width));
            bmpHeight.setDouble(toDp(height));
            actualWidth.setDouble(viewWidth);
            actualHeight.setDouble(viewHeight);
            actualX.setDouble(offsetX);
            actualY.setDouble(offsetY);
        }
    }

    public ImageWidget(Element element, ScreenElementRoot root) {
        super(element, root);
        // The mask is built with the inherited context, while the image's own source uses root.
        Element maskEle = AppUtils.findChildElement(element, "Mask");
        if (maskEle != null) {
            mask = new MaskLayer(maskEle, context);
        }

        background = Boolean.parseBoolean(element.getAttribute("isBackground"));
        scaleType = background ? "centerCrop" : element.getAttribute("scaleType");
        colorFilter = ColorParser.fromElement(element, root);
        this.source = new VariableBitmap(root);

        if (!TextUtils.isEmpty(name)) {
            bmpWidth = new DoubleVariable(name, "bmp_width", context.getDataStore(), true);
            bmpHeight = new DoubleVariable(name, "bmp_height", context.getDataStore(), true);

            actualWidth = new DoubleVariable(name, "actual_w", context.getDataStore(), true);
            actualHeight = new DoubleVariable(name, "actual_h", context.getDataStore(), true);

            actualX = new DoubleVariable(name, "actual_x", context.getDataStore(), true);
            actualY = new DoubleVariable(name, "actual_y", context.getDataStore(), true);
        }
    }

    /**
     * Only background images may be overlaid.
     */
    @Override
    protected boolean isOverlayAllowed() {
        return background;
    }

    /**
     * On platforms before API 31 only a warning is issued and no view is created. The view found
     * by parentId must be a ViewGroup inside root, because the new view is added to it directly.
     * The view is kept in a field so updatePreview can bind it again.
     */
    @Override
    public void createPreview(RenderContext renderContext, ViewGroup root, int parentId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int layoutId = getScaleType();
            int viewId = View.generateViewId();
            ViewGroup parent = root.findViewById(parentId);
            // The view is inflated against root for its layout params, but attached to the parent
            // found by parentId.
            ImageView view = (ImageView) LayoutInflater.from(renderContext.context).inflate(layoutId, root, false);
            this.view = view;
            view.setId(viewId);
            parent.addView(view);
            bindView(view);
        } else {
            ApiFallbackWarner.warn(null);
        }
    }

    @Override
    public void createRemoteView(RenderContext renderContext, RemoteViews rv, int parentId) {
        // Unlike the preview, which marks hidden images INVISIBLE, a hidden element here adds no
        // child view at all.
        if (!isVisible()) {
            WeLog.debug(TAG, "isVisible is false!");
            return;
        }
        Bitmap bmp = renderBitmap(bitmap, (int) viewWidth, (int) viewHeight);
        Integer colorFil = colorFilter.resolve(context.getDataStore());
        if (bmp == null && colorFil == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int layoutId = getScaleType();
            int viewId = View.generateViewId();
            // The three-argument RemoteViews constructor, available from API 31, gives the
            // inflated layout's root the generated id used by every later call.
            RemoteViews imageRV = new RemoteViews(renderContext.hostContext.getPackageName(), layoutId, viewId);
            rv.addView(parentId, imageRV);
            if (bmp != null) {
                if (asIcon) {
                    setImageIcon(imageRV, viewId, bmp);
                } else {
                    setImageBitmap(imageRV, viewId, bmp);
                }
            } else if (colorFil != null) {
                if (WeLog.isDebugEnabled()) {
                    WeLog.debug(TAG, "remoteView bmp=null setColorFilter:" + colorFil);
                }
                // Without a bitmap, the color filter is applied through a reflected setColorFilter
                // call to whatever the inflated layout already displays.
                imageRV.setInt(viewId, "setColorFilter", colorFil);
            }

            // The same rule as the preview applies: only a positive alpha is set.
            final int alpha = getAlpha();
            if (alpha > 0) {
                imageRV.setFloat(viewId, "setAlpha", alpha / 255.0f);
            }

            if (background) {
                // MATCH_PARENT in COMPLEX_UNIT_PX makes the background fill its parent.
                imageRV.setViewLayoutWidth(viewId, ViewGroup.LayoutParams.MATCH_PARENT, TypedValue.COMPLEX_UNIT_PX);
                imageRV.setViewLayoutHeight(viewId, ViewGroup.LayoutParams.MATCH_PARENT, TypedValue.COMPLEX_UNIT_PX);
            } else {
                // Non-background images get their margins and size through RemoteViewsUtil
                // helpers, which are passed the computed offsets and size.
                RemoteViewsUtil.setViewLayoutMarginWithDp(TAG, renderContext, imageRV, viewId, offsetX, offsetY);
                RemoteViewsUtil.setViewLayoutSizeWithDp(TAG, renderContext, imageRV, viewId, (int) viewWidth, (int) viewHeight);
            }
            if (WeLog.isDebugEnabled()) {
                if (background) {
                    WeLog.debug(TAG, "remoteView isBackground:true name:" + name +
                            " id:" + viewId + " src=" + (source != null ? source.getName() : ""));
                } else {
                    WeLog.debug(TAG, "remoteView" +
                            " name:" + name + " id:" + viewId + " src=" + (source != null ? source.getName() : "") +
                            " scaleType=" + scaleType +
                            " x=" + offsetX + " y=" + offsetY + " w=" + viewWidth + " h=" + viewHeight);
                }
            }
        } else {
            ApiFallbackWarner.warnRemote(null);
        }
    }

    @Override
    protected void updatePreview() {
        WeLog.debug(TAG, "updatePreView");
        if (view == null) {
            WeLog.debug(TAG, "view is null.");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            bindView(view);
        } else {
            ApiFallbackWarner.warn(null);
        }
    }

    /**
     * Returns the override bitmap first, then the bitmap looked up by the current source name.
     */
    public Bitmap getBitmap() {
        if (userBitmap != null) {
            return userBitmap;
        } else if (source != null) {
            source.setName(getSrc());
            return source.getBitmap();
        }
        return null;
    }

    /**
     * Changes are detected by identity, so passing the same instance again does not lay the
     * element out again. Passing null drops the override, and the element falls back to its source
     * bitmap.
     */
    public void setBitmap(Bitmap bitmap) {
        if (bitmap != this.userBitmap) {
            this.userBitmap = bitmap;
            updateLayoutSize();
        }
    }

    /**
     * No relayout is done here; the flag only takes effect at the next bindView or
     * createRemoteView.
     */
    public void setAsIcon(boolean asIcon) {
        this.asIcon = asIcon;
    }

    /**
     * Layout is recomputed on every tick while the element is visible, so a hidden element keeps
     * its last size and offsets.
     */
    @Override
    public void onTick(long timeMillis) {
        super.onTick(timeMillis);
        if (!isVisible()) {
            return;
        }
        updateLayoutSize();
    }

    /**
     * Drops the override bitmap and clears the bitmaps held by the source and the mask, if
     * present.
     */
    @Override
    void release() {
        userBitmap = null;
        if (source != null) {
            source.clearBitmap();
        }
        if(mask!=null){
            mask.release();
        }
    }
}
