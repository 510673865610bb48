/*
 * Shows one image element, optionally with a mask drawn over it, in an ImageView inflated from a
 * layout chosen by the scale type. On each tick while visible, updateBounds reloads the bitmap (a
 * preset bitmap first, else one looked up by the element's source text) and works out its size and
 * offset. When the element has a name, it also writes those values to data-store variables. attach
 * (Android S and later) and refreshView both call bindView, which uses the bounds from the last
 * tick. bindView shows the bitmap as-is, or a copy redrawn with the mask, and sets alpha,
 * visibility and layout params; with no bitmap, a parsed color is applied as a color filter
 * instead.
 */
package widget.element2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.heytap.widgetengine.ScreenElementRoot;
import com.heytap.widgetengine.util.AppUtils;
import com.heytap.widgetengine.util.ColorParser;
import com.heytap.widgetengine.util.WeLog;
import com.heytap.widgetengine.util.XfermodeParser;

import app.datastore.LayoutIds;

import widget.fullscreen.DoubleVariable;
import widget.fullscreen.VariableBitmap;

import compat.ApiFallbackWarner;

import org.w3c.dom.Element;

public class ImageWidget extends ViewElement {

    /**
     * Child element drawn over the image with its own blend mode and position. Its bitmap is
     * looked up again from its source text on each request. attach and refreshView do nothing, so
     * it never gets a view of its own and is only painted through drawMask.
     */
    static class MaskImage extends ViewElement {
        private PorterDuffXfermode xfermode;
        private VariableBitmap maskSource;

        public MaskImage(Element node, ScreenElementRoot context, String scopeName) {
            super(node, context, scopeName);
            this.xfermode = XfermodeParser.parse(node.getAttribute("xfermode"));
            this.maskSource = new VariableBitmap(context);
        }

        Bitmap getBitmap() {
            // Re-pointing the name on every call means a change in the source text selects a
            // different bitmap without rebuilding the mask.
            this.maskSource.setName(getSourceText());
            return this.maskSource.getBitmap();
        }

        /**
         * getRenderBitmap checks this before drawing the mask, so a missing, recycled or
         * zero-sized mask bitmap leaves the image unmasked rather than half-processed.
         */
        boolean isReady() {
            Bitmap bmp = getBitmap();
            return bmp != null && !bmp.isRecycled() && bmp.getWidth() > 0 && bmp.getHeight() > 0;
        }

        /**
         * Draws at the mask's own x, y and size inside the target canvas. It overwrites the
         * caller's bounds with that rect and leaves the alpha and xfermode set on the caller's
         * paint.
         */
        void drawMask(Canvas canvas, Rect bounds, Paint paint) {
            Bitmap bmp = getBitmap();
            if (bmp == null) {
                return;
            }
            int x = (int) getX();
            int y = (int) getY();
            int width = Math.round(getWidth());
            // A negative width means the bitmap's own width, e.g. -1 with a 50 px bitmap gives 50.
            // A width that rounds to 0, such as 0.4, stops the draw.
            if (width < 0) {
                width = bmp.getWidth();
            }
            if (width < 1) {
                return;
            }
            int height = Math.round(getHeight());
            if (height < 0) {
                height = bmp.getHeight();
            }
            if (height < 1) {
                return;
            }
            bounds.set(x, y, x + width, y + height);
            // A negative element alpha is clamped to 0, so the mask is then drawn fully
            // transparent.
            paint.setAlpha(Math.max(0, getAlpha()));
            paint.setXfermode(this.xfermode);
            // A nine-patch stretches by its chunk to fill the bounds; a plain bitmap is scaled
            // into them whole.
            if (bmp.getNinePatchChunk() != null) {
                new NinePatch(bmp, bmp.getNinePatchChunk(), null).draw(canvas, bounds, paint);
            } else {
                canvas.drawBitmap(bmp, null, bounds, paint);
            }
        }

        @Override
        public void attach(Activity activity, ViewGroup container) {
        }

        @Override
        protected void refreshView() {
        }
    }

    /**
     * Size used for both the view and the rendered bitmap: the element's size when it is
     * non-negative, else the source size, as set in updateBounds. Both stay 0 until the first
     * update.
     */
    private float boundHeight;
    private float boundWidth;

    private final ColorParser colorSpec;

    /**
     * Named bitmap lookup, re-pointed at the current source text each time loadBitmap runs.
     */
    private VariableBitmap imageSource;

    /**
     * This and the other *Log variables exist only for a named element; updateBounds fills them on
     * each update.
     */
    private DoubleVariable actualHeightLog;

    private DoubleVariable actualWidthLog;

    private DoubleVariable actualXLog;

    private DoubleVariable actualYLog;

    /**
     * Bitmap loaded by the latest updateBounds; bindView renders from it.
     */
    private Bitmap bitmap;

    private DoubleVariable bmpHeightLog;

    private DoubleVariable bmpWidthLog;

    /**
     * Element size truncated to a whole number; a negative value means the size was not given.
     */
    private float desiredHeight;

    private float desiredWidth;

    private MaskImage mask;

    private ImageView imageView;

    /**
     * Position after alignX/alignY, used as the view's start and top margins.
     */
    private float offsetX;

    private float offsetY;

    /**
     * When set, loadBitmap returns it instead of querying imageSource.
     */
    private Bitmap presetBitmap;

    /**
     * Forces centerCrop scaling and a match-parent layout that ignores the offsets and size.
     */
    private final boolean isBackground;

    /**
     * Empty when the attribute is absent, which resolveScaleType treats as centerCrop.
     */
    private final String scaleType;


    /**
     * The log variables are created under the same non-empty-name test that updateBounds uses
     * before writing them, so they are never written while null.
     */
    public ImageWidget(Element element, ScreenElementRoot root, String scopeName) {
        super(element, root, scopeName);
        Element mask = AppUtils.findChildElement(element, "Mask");
        if (mask != null) {
            this.mask = new MaskImage(mask, this.context, scopeName);
        }
        this.isBackground = Boolean.parseBoolean(element.getAttribute("isBackground"));
        this.scaleType = this.isBackground ? "centerCrop" : element.getAttribute("scaleType");
        this.colorSpec = ColorParser.parse(element, root);
        this.imageSource = new VariableBitmap(root, scopeName);
        if (!TextUtils.isEmpty(this.name)) {
            this.bmpWidthLog = new DoubleVariable(this.name, "bmp_width", this.context.getDataStore(), scopeName);
            this.bmpHeightLog = new DoubleVariable(this.name, "bmp_height", this.context.getDataStore(), scopeName);
            this.actualWidthLog = new DoubleVariable(this.name, "actual_w", this.context.getDataStore(), scopeName);
            this.actualHeightLog = new DoubleVariable(this.name, "actual_h", this.context.getDataStore(), scopeName);
            this.actualXLog = new DoubleVariable(this.name, "actual_x", this.context.getDataStore(), scopeName);
            this.actualYLog = new DoubleVariable(this.name, "actual_y", this.context.getDataStore(), scopeName);
        }
    }

    private void bindView(ImageView view) {
        // Bounds are truncated to int here, so a 99.7 px bound renders at 99.
        Bitmap renderBitmap = getRenderBitmap(this.bitmap, (int) this.boundWidth, (int) this.boundHeight);
        Integer color = this.colorSpec.getColor(this.context.getDataStore());
        // With neither a bitmap nor a color, the view's image, alpha, visibility and layout are
        // all left as they were.
        if (renderBitmap != null || color != null) {
            if (renderBitmap != null) {
                view.setImageBitmap(renderBitmap);
            } else if (color != null) {
                // The color is used only when there is no bitmap; an image bitmap always takes
                // precedence.
                view.setColorFilter(color);
            }
            int alpha = getAlpha();
            // A negative alpha leaves the view's current alpha as it is.
            if (alpha >= 0) {
                // Maps 0–255 to 0–1; for example, 128 gives about 0.502.
                view.setAlpha(((float) alpha) / 255.0f);
            }
            // A hidden image is INVISIBLE, so it still takes up its space.
            view.setVisibility(isVisible() ? View.VISIBLE : View.INVISIBLE);
            FrameLayout.LayoutParams params;
            if (this.isBackground) {
                params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            } else {
                params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMarginStart((int) this.offsetX);
                params.topMargin = (int) this.offsetY;
                params.width = (int) this.boundWidth;
                params.height = (int) this.boundHeight;
                if (params.width < 0) {
                    params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                if (params.height < 0) {
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
            }
            view.setLayoutParams(params);
            if (WeLog.isDebugEnabled()) {
                WeLog.debug("Image", this.isBackground ? new StringBuilder().append("preview bindView isBackground:").append(true).append(" name:").append(this.name).append(" id=").append(view.getId()).append(" src=").append(this.imageSource != null ? this.imageSource.getName() : "").toString() : new StringBuilder().append("preview bindView  name:").append(this.name).append(" id=").append(view.getId()).append(" src=").append(this.imageSource != null ? this.imageSource.getName() : "").append(" scaleType=").append(this.scaleType).append(" x=").append(this.offsetX).append(" y=").append(this.offsetY).append(" w=").append(this.boundWidth).append(" h=").append(this.boundHeight).toString());
            }
        }
    }

    // Maps the scaleType attribute to the layout that is inflated; centerCrop otherwise.
    private int resolveScaleType() {
        int layoutId = LayoutIds.we_scale_type_centerCrop;
        switch (this.scaleType) {
            case "center":
                layoutId = LayoutIds.we_scale_type_center;
                break;
            case "fill":
            case "fitXY":
                layoutId = LayoutIds.we_scale_type_fitXY;
                break;
            case "fitCenter":
                layoutId = LayoutIds.we_scale_type_fitCenter;
                break;
            case "centerCrop":
            default:
                break;
        }
        return layoutId;
    }

    // Renders the bitmap into a view-sized bitmap so the mask can be drawn over it.
    private Bitmap getRenderBitmap(Bitmap bitmap, int width, int height) {
        Rect srcRect = null;
        // Zero-sized bounds, as before the first tick or with no bitmap and no size, yield null,
        // so bindView falls back to the color.
        if (bitmap == null || width < 1 || height < 1) {
            return null;
        }
        // A nine-patch is always redrawn at view size, with the mask drawn over it only if ready.
        if (bitmap.getNinePatchChunk() != null) {
            Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            Paint paint = new Paint();
            paint.setFilterBitmap(true);
            paint.setAntiAlias(true);
            paint.setDither(true);
            Rect bounds = new Rect(0, 0, width, height);
            new NinePatch(bitmap, bitmap.getNinePatchChunk(), null).draw(canvas, bounds, paint);
            MaskImage maskImage = this.mask;
            if (maskImage != null && maskImage.isReady()) {
                this.mask.drawMask(canvas, bounds, paint);
            }
            return output;
        }
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        MaskImage maskImage = this.mask;
        // Without a usable mask, the bitmap is returned unchanged and the inflated ImageView does
        // the scaling. With a mask, the scale type is reproduced by hand so that the mask lands on
        // the same pixels as the image.
        if (maskImage == null || !maskImage.isReady() || bitmapWidth <= 0 || bitmapHeight <= 0) {
            return bitmap;
        }
        int layoutId = resolveScaleType();
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Rect dstRect;
        // An exact size match or fitXY stretches the whole bitmap over the view.
        if ((bitmapWidth == width && bitmapHeight == height) || layoutId == LayoutIds.we_scale_type_fitXY) {
            dstRect = new Rect(0, 0, width, height);
        } else if (layoutId == LayoutIds.we_scale_type_center) {
            // Center never scales: each axis is cropped if too large or centered if too small. For
            // example, a 200x50 bitmap in a 100x100 view gives src (50,0,150,50) and dst
            // (0,25,100,75).
            if (bitmapWidth >= width) {
                int left = (bitmapWidth - width) / 2;
                if (bitmapHeight >= height) {
                    int top = (bitmapHeight - height) / 2;
                    srcRect = new Rect(left, top, left + width, top + height);
                    dstRect = new Rect(0, 0, width, height);
                } else {
                    srcRect = new Rect(left, 0, left + width, bitmapHeight);
                    int top = (height - bitmapHeight) / 2;
                    dstRect = new Rect(0, top, width, top + bitmapHeight);
                }
            } else {
                int left = (width - bitmapWidth) / 2;
                if (bitmapHeight >= height) {
                    int top = (bitmapHeight - height) / 2;
                    srcRect = new Rect(0, top, bitmapWidth, top + height);
                    dstRect = new Rect(left, 0, left + bitmapWidth, height);
                } else {
                    int top = (height - bitmapHeight) / 2;
                    dstRect = new Rect(left, top, left + bitmapWidth, top + bitmapHeight);
                }
            }
        } else if (layoutId == LayoutIds.we_scale_type_centerCrop) {
            // Crops the source to the view's aspect ratio, then stretches it to fill. For example,
            // a 100x100 bitmap in a 200x100 view gives cropHeight 50, top 25 and src
            // (0,25,100,75).
            float viewWidth = (float) width;
            float viewHeight = (float) height;
            float viewRatio = viewWidth / viewHeight;
            float sourceWidth = (float) bitmapWidth;
            float sourceHeight = (float) bitmapHeight;
            float bitmapRatio = sourceWidth / sourceHeight;
            if (viewRatio != bitmapRatio) {
                if (viewRatio > bitmapRatio) {
                    int cropHeight = (int) (sourceWidth / viewRatio);
                    int top = Math.max(0, (bitmapHeight - cropHeight) / 2);
                    srcRect = new Rect(0, top, bitmapWidth, cropHeight + top);
                } else {
                    int cropWidth = (int) (sourceHeight * viewRatio);
                    int left = Math.max(0, (bitmapWidth - cropWidth) / 2);
                    srcRect = new Rect(left, 0, cropWidth + left, bitmapHeight);
                }
            }
            dstRect = new Rect(0, 0, width, height);
        } else if (layoutId == LayoutIds.we_scale_type_fitCenter) {
            // Keeps the whole bitmap and letterboxes it. For example, a 100x100 bitmap in a
            // 200x100 view gives fitWidth 100, left 50 and dst (50,0,150,100).
            float viewWidth = (float) width;
            float viewHeight = (float) height;
            float bitmapRatio = ((float) bitmapWidth) / ((float) bitmapHeight);
            float viewRatio = viewWidth / viewHeight;
            if (viewRatio == bitmapRatio) {
                dstRect = new Rect(0, 0, width, height);
            } else {
                if (viewRatio > bitmapRatio) {
                    int fitWidth = (int) (viewHeight * bitmapRatio);
                    int left = Math.max(0, (width - fitWidth) / 2);
                    dstRect = new Rect(left, 0, fitWidth + left, height);
                } else {
                    int fitHeight = (int) (viewWidth / bitmapRatio);
                    int top = Math.max(0, (height - fitHeight) / 2);
                    dstRect = new Rect(0, top, width, fitHeight + top);
                }
            }
        } else {
            dstRect = new Rect(0, 0, width, height);
        }
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        paint.setDither(true);
        if (WeLog.isDebugEnabled()) {
            WeLog.debug("Image", "getRenderBitmap non.9 drawBitmap src=" + srcRect + " desRect=" + dstRect + " vW=" + width + " vH=" + height + " bW=" + bitmapWidth + " bH=" + bitmapHeight);
        }
        // A null srcRect draws the entire bitmap.
        canvas.drawBitmap(this.bitmap, srcRect, dstRect, paint);
        // dstRect is reused as scratch here; drawMask replaces it with the mask's own rect.
        this.mask.drawMask(canvas, dstRect, paint);
        return output;
    }

    /**
     * Example: a nine-patch 40x20 bitmap with width 120 and no height gives a source of 120x20, so
     * the bounds become 120x20.
     */
    private void updateBounds() {
        float sourceWidth;
        float sourceHeight;
        this.bitmap = loadBitmap();
        this.desiredWidth = (float) ((int) getWidth());
        this.desiredHeight = (float) ((int) getHeight());
        // A nine-patch takes any given dimension as its source size and falls back to the bitmap's
        // pixels only for a missing one.
        if (this.bitmap != null && this.bitmap.getNinePatchChunk() != null) {
            sourceWidth = this.desiredWidth;
            if (sourceWidth > 0.0f && this.desiredHeight > 0.0f) {
                sourceHeight = this.desiredHeight;
            } else if (sourceWidth > 0.0f) {
                sourceHeight = (float) this.bitmap.getHeight();
            } else if (this.desiredHeight > 0.0f) {
                sourceWidth = (float) this.bitmap.getWidth();
                sourceHeight = this.desiredHeight;
            } else {
                sourceWidth = (float) this.bitmap.getWidth();
                sourceHeight = (float) this.bitmap.getHeight();
            }
        } else if (this.bitmap == null) {
            sourceWidth = 0.0f;
            sourceHeight = 0.0f;
        } else {
            sourceWidth = (float) this.bitmap.getWidth();
            sourceHeight = (float) this.bitmap.getHeight();
        }
        this.boundWidth = this.desiredWidth >= 0.0f ? this.desiredWidth : sourceWidth;
        this.boundHeight = this.desiredHeight >= 0.0f ? this.desiredHeight : sourceHeight;
        this.offsetX = alignX(getX(), this.boundWidth);
        this.offsetY = alignY(getY(), this.boundHeight);
        if (!TextUtils.isEmpty(this.name)) {
            // Source sizes are stored after pxToDp, while bounds and offsets are stored as
            // computed.
            this.bmpWidthLog.setDouble(pxToDp(sourceWidth));
            this.bmpHeightLog.setDouble(pxToDp(sourceHeight));
            this.actualWidthLog.setDouble(this.boundWidth);
            this.actualHeightLog.setDouble(this.boundHeight);
            this.actualXLog.setDouble(this.offsetX);
            this.actualYLog.setDouble(this.offsetY);
        }

    }

    /**
     * Returns null when there is neither a preset bitmap nor a source lookup.
     */
    public Bitmap loadBitmap() {
        if (this.presetBitmap != null) {
            return this.presetBitmap;
        }
        if (this.imageSource != null) {
            this.imageSource.setName(getSourceText());
            return this.imageSource.getBitmap();
        }
        return null;
    }

    @Override
    public void attach(Activity activity, ViewGroup container) {
        // Below S the view is never created, so imageView stays null and refreshView only logs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int layoutId = resolveScaleType();
            int viewId = View.generateViewId();
            // The layout is inflated without attaching so that it can get a fresh generated id
            // before being added.
            ImageView view = (ImageView) LayoutInflater.from(activity).inflate(layoutId, container, false);
            this.imageView = view;
            view.setId(viewId);
            container.addView(view);
            bindView(view);
        } else {
            ApiFallbackWarner.warn(null);
        }
    }

    @Override
    public void onTick(long deltaTime) {
        super.onTick(deltaTime);
        // A hidden image keeps its last bitmap and bounds until it becomes visible again.
        if (isVisible()) {
            updateBounds();
        }
    }

    @Override
    protected void refreshView() {
        WeLog.debug("Image", "updateContentView");
        ImageView view = this.imageView;
        if (view == null) {
            WeLog.debug("Image", "view is null.");
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Rebinding reuses the bounds from the last tick and does not recompute them.
            bindView(view);
        }
    }
}
