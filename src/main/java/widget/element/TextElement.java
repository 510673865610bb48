/*
 * Draws a text value from the data store into an ARGB bitmap on each tick and places it, either as
 * a RemoteViews child or as an ImageView in a preview container. The constructor parses the
 * gradient, shadow, typeface, size, spacing and alignment settings into a TextPaint. onTick
 * resolves the text and paint, measures the text, and decides between one line and a wrapped
 * StaticLayout. renderText then draws the bitmap, and onTick computes the offsets and size that
 * bindView and createRemoteView use, so a tick must run before either of them has anything to
 * show. Named elements also publish their measured text width and height to the data store.
 */
package widget.element;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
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

import compat.ApiFallbackWarner;

import expression.BaseExpression;

import org.w3c.dom.Element;

public class TextElement extends ViewElement {
    /**
     * When non-null, evaluated in pixels on every tick and set on the paint, replacing the default
     * of 18.
     */
    private final expression.BaseExpression textSize;
    private float width;
    private float height;
    /**
     * The last rendered text; it is null when the text is empty or the computed width or height is
     * under one pixel.
     */
    private Bitmap bitmap;
    /**
     * offsetX, offsetY, bitmapWidth and bitmapHeight are set at the end of onTick and read by
     * bindView and createRemoteView.
     */
    private float offsetX;
    private float offsetY;
    private float bitmapWidth;
    private float bitmapHeight;
    private final TextPaint paint;
    private final com.heytap.widgetengine.util.ColorParser colorProvider;
    /**
     * Non-null only while wrapped multi-line rendering is active; renderText uses it to choose
     * between single-line and per-line drawing.
     */
    private StaticLayout layout;
    /**
     * previousText and previousTextSize are the cache key that decides whether the StaticLayout
     * must be rebuilt.
     */
    private String previousText;
    private float previousTextSize;
    private String text;
    private final com.heytap.widgetengine.util.SizeSpec textProvider;
    private final float spacingMult;
    private final float spacingAdd;
    private final boolean multiLine;
    private final expression.BaseExpression letterSpacing;
    /**
     * Both are created only for named elements and hold values in dp under the keys "text_width"
     * and "text_height".
     */
    private widget.fullscreen.DoubleVariable textWidthVar;
    private widget.fullscreen.DoubleVariable textHeightVar;
    private final String typefaceName;
    /**
     * Cache filled by loadTypeface after the first successful lookup.
     */
    private Typeface typeface;
    private String textAlign;
    /**
     * Null unless the shadow attribute parsed into exactly four valid fields.
     */
    private Shadow shadow;
    /**
     * The preview ImageView from createPreview, which updatePreview rebinds; it stays null until
     * createPreview runs on Android 12 or above.
     */
    private ImageView previewView;

    /**
     * Shadow geometry already converted to pixels, plus an ARGB color.
     */
    class Shadow {
        float dx;
        float dy;
        float radius;
        int color;
    }

    /**
     * textAttr must be non-null because its fields are read directly; the factory passes the
     * result of TextAttributes.parse.
     */
    public TextElement(Element element, ScreenElementRoot screenElementRoot, TextAttributes textAttr) {
        super(element, screenElementRoot);
        this.textProvider = com.heytap.widgetengine.util.SizeSpec.create(element, this.context, this.debugInfo);
        addFlags(textProvider.getFlags());
        this.paint = new TextPaint();
        this.paint.setTextSize(18.0f);
        this.paint.setAntiAlias(true);

        final String gradientStr = textAttr.gradient;
        if (!TextUtils.isEmpty(gradientStr)) {
            // Expected format x0|y0|x1|y1|startColor|endColor with an optional seventh field, for
            // example "0|0|100|0|#FF0000|#0000FF|clamp". With fewer than six fields, or a field
            // that does not parse, the exception is caught and the paint keeps no shader.
            final String[] data = gradientStr.split("\\|");
            try {
                final float x0 = toPixels(Float.valueOf(data[0]));
                final float y0 = toPixels(Float.valueOf(data[1]));
                final float x1 = toPixels(Float.valueOf(data[2]));
                final float y1 = toPixels(Float.valueOf(data[3]));
                final int startColor = Color.parseColor(data[4]);
                final int endColor = Color.parseColor(data[5]);
                // MIRROR is the default; "clamp" and "repeat" are compared with case, so "Clamp"
                // also gives MIRROR.
                Shader.TileMode tileMode = Shader.TileMode.MIRROR;
                if (data.length == 7) {
                    final String mode = data[6];
                    if ("clamp".equals(mode)) {
                        tileMode = Shader.TileMode.CLAMP;
                    } else if ("repeat".equals(mode)) {
                        tileMode = Shader.TileMode.REPEAT;
                    }
                }
                final Shader shader = new LinearGradient(x0, y0, x1, y1, startColor, endColor, tileMode);
                this.paint.setShader(shader);

            } catch (Exception ignored) {
            }
        }

        final String shadowStr = textAttr.shadow;
        if (!TextUtils.isEmpty(shadowStr)) {
            final String[] fields = shadowStr.split("\\|");
            // Format radius|dx|dy|color; any other field count is ignored without a message, and a
            // field that does not parse leaves shadow null.
            if (fields.length == 4) {
                try {
                    final float radius = toPixels(Float.valueOf(fields[0]));
                    final float dx = toPixels(Float.valueOf(fields[1]));
                    final float dy = toPixels(Float.valueOf(fields[2]));
                    final int color = Color.parseColor(fields[3]);
                    this.shadow = new Shadow();
                    this.shadow.radius = radius;
                    this.shadow.dx = dx;
                    this.shadow.dy = dy;
                    this.shadow.color = color;
                } catch (Exception ignored) {
                }
            }
        }

        this.typefaceName = textAttr.typeface;

        this.colorProvider = com.heytap.widgetengine.util.ColorParser.fromElement(element, screenElementRoot);
        this.textSize = applyExpression(BaseExpression.parse(element.getAttribute("size"), this.context));
        // spacingMult and spacingAdd are used only when a StaticLayout is built, so they have no
        // effect on single-line text.
        this.spacingMult = com.heytap.widgetengine.util.AppUtils.getFloatAttribute(element, "spacingMult", 1.0f);
        this.spacingAdd = com.heytap.widgetengine.util.AppUtils.getFloatAttribute(element, "spacingAdd", 0.0f);
        this.multiLine = Boolean.parseBoolean(element.getAttribute("multiLine"));
        this.letterSpacing = applyExpression(BaseExpression.parse(element.getAttribute("letterSpacing"), this.context));
        // Read only for single-line text that is narrower than the element width; any value other
        // than "center" or "right" aligns left.
        this.textAlign = element.getAttribute("textalign");
        this.paint.setFakeBoldText(Boolean.parseBoolean(element.getAttribute("bold")));
        // With an empty typeface name this logs an error and keeps the paint's current typeface.
        this.setPaintTypeface();

        // Unnamed elements publish no text size variables.
        if (!TextUtils.isEmpty(this.name)) {
            textWidthVar = new widget.fullscreen.DoubleVariable(this.name, "text_width", this.context.getDataStore(), true);
            textHeightVar = new widget.fullscreen.DoubleVariable(this.name, "text_height", this.context.getDataStore(), true);
        }
    }

    /**
     * Does nothing when no bitmap has been rendered, so the preview keeps whatever it showed
     * before.
     */
    private void bindView(ImageView imageView) {
        if (this.bitmap != null) {
            imageView.setImageBitmap(this.bitmap);
            // controlled visibility
            imageView.setVisibility(isVisible() ? View.VISIBLE : View.INVISIBLE);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // The float offsets and sizes are cut to whole pixels by the int casts.
            layoutParams.setMarginStart((int) offsetX);
            layoutParams.topMargin = (int) offsetY;
            layoutParams.width = (int)bitmapWidth;
            layoutParams.height = (int)bitmapHeight;
            if (layoutParams.width < 0) { layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT; }
            if (layoutParams.height < 0) { layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT; }
            imageView.setLayoutParams(layoutParams);
            if (com.heytap.widgetengine.util.WeLog.isDebugEnabled()) {
                com.heytap.widgetengine.util.WeLog.debug("Text", "preview bindView:" + imageView.getId() +" x=" + this.offsetX + " y=" + this.offsetY + " w="+ this.bitmapWidth + " h="+this.bitmapHeight);
            }
        }
    }

    /**
     * Raw attribute strings; a missing attribute comes back from DOM getAttribute as an empty
     * string, not null.
     */
    public static class TextAttributes {
        String shadow;
        String typeface;
        String gradient;
        String spacingMult;
        String spacingAdd;
        String multiLine;

        public static TextAttributes parse(Element element) {
            TextAttributes attr = new TextAttributes();
            attr.gradient = element.getAttribute("gradient");
            attr.shadow = element.getAttribute("shadow");
            attr.typeface = element.getAttribute("typeface");
            attr.spacingMult = element.getAttribute("spacingMult");
            attr.spacingAdd = element.getAttribute("spacingAdd");
            attr.multiLine = element.getAttribute("multiLine");
            return attr;
        }

        /**
         * True only when all six strings are empty; ElementFactory then uses TextElement2 instead
         * of this class.
         */
        boolean hasNoAttributes() {
            return TextUtils.isEmpty(gradient) &&
                    TextUtils.isEmpty(shadow) &&
                    TextUtils.isEmpty(typeface) &&
                    TextUtils.isEmpty(spacingMult) &&
                    TextUtils.isEmpty(spacingAdd) &&
                    TextUtils.isEmpty(multiLine);
        }
    }

    /**
     * May return null, and onTick then leaves the paint's color unchanged.
     */
    private Integer textColor() {
        return colorProvider.getColor(this.context.getDataStore());
    }

    /**
     * Only a non-null typeface is cached, so a lookup that fails is tried again on every call.
     */
    private Typeface loadTypeface() {
        if (this.typeface != null) {
            return this.typeface;
        }
        if (TextUtils.isEmpty(this.typefaceName)) {
            return null;
        }
        return this.typeface = this.context.getWidgetFile().getTypeface(this.context, this.typefaceName);
    }

    /**
     * top is the baseline y for the first line; onTick passes the text size, so the ascent fits
     * roughly inside the bitmap.
     */
    private Bitmap renderText(String text, float top, float w0, float h0, float textwidth, float textHeight, StringBuilder sb) {
        float h = h0;
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        float w = w0;
        // A negative width, or one wider than the measured text, is replaced by the text width.
        // Example: with a text width of 120, w0 = -1 or w0 = 200 both give 120, while w0 = 80
        // gives an 80-pixel bitmap that crops the text.
        if (w < 0 || w > textwidth) {
            w = textwidth;
        }
        if (w < 1) {
            return null;
        }
        Bitmap retBitmap;
        if (this.layout == null) {
            // Single-line case: a height under one pixel falls back to the font height computed in
            // onTick.
            if (h < 1) {
                h = textHeight;
                if (h < 1) {
                    return null;
                }
            }
            retBitmap = Bitmap.createBitmap((int) w, (int) h, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(retBitmap);

            if (this.shadow != null) {
                float radius = this.shadow.radius;
                // Above alpha 187 the blur radius is kept, or halved on a canvas without hardware
                // acceleration; at lower alpha a radius of 0 removes the shadow layer. The setting
                // stays on the paint across ticks.
                if (getAlpha() > 187) {
                    if (!canvas.isHardwareAccelerated()) {
                        radius /= 2;
                    }
                } else {
                    radius = 0;
                }
                this.paint.setShadowLayer(radius, this.shadow.dx, this.shadow.dy, this.shadow.color);
            }

            canvas.drawText(text, 0, top, this.paint);
            return retBitmap;
        }

        // Multi-line case: the height falls back to the bottom of the last line, which
        // getLineTop(lineCount) gives.
        if (h < 1) {
            int lineCount = this.layout.getLineCount();
            float totalHeight = lineCount > 0 ? layout.getLineTop(lineCount) : textHeight;
            if (totalHeight < 1) {
                return null;
            }
            h = totalHeight;
        }
        retBitmap = Bitmap.createBitmap((int) w, (int) h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(retBitmap);

        if (this.shadow != null) {
            float radius = this.shadow.radius;
            if (getAlpha() > 187) {
                if (!canvas.isHardwareAccelerated()) {
                    radius /= 2;
                }
            } else {
                radius = 0;
            }
            this.paint.setShadowLayer(radius, this.shadow.dx, this.shadow.dy, this.shadow.color);
        }

        int lineCount = this.layout.getLineCount();
        for (int i = 0; i < lineCount; i++) {
            int start = this.layout.getLineStart(i);
            int end = this.layout.getLineEnd(i);
            // Each line is drawn with its own start and end offsets, so the layout's line breaks
            // are kept while the shared paint does the drawing.
            canvas.drawText(text, start, end, this.layout.getLineLeft(i), top + this.layout.getLineTop(i), this.paint);
        }
        return retBitmap;
    }

    private void setPaintTypeface() {
        final Typeface tf = loadTypeface();
        if (tf != null) {
            this.paint.setTypeface(tf);
        } else {
            com.heytap.widgetengine.util.WeLog.error("Text", "setPaintTypeFace getTypeFace null mTypeFaceStr=" + this.typefaceName);
        }
    }

    @Override
    public void createPreview(RenderContext renderContext, ViewGroup container, int targetId) {
        // The inflated preview item is available only on Android 12 or above; older versions only
        // notify the fallback warner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            final int layoutId = LayoutIds.fullscreen_image_item;
            final int newId = View.generateViewId();
            final View view = LayoutInflater.from(renderContext.context).inflate(layoutId, container, false);
            final ImageView imageView = (ImageView)view;
            // A generated id keeps each preview item distinct inside the shared container.
            imageView.setId(newId);
            this.previewView = imageView;
            ViewGroup target = container.findViewById(targetId);
            // The item is added to the child identified by targetId, not to the container itself.
            target.addView(imageView);
            bindView(imageView);
        } else {
            ApiFallbackWarner.onPreviewUnsupported(null);
        }
    }

    @Override
    public void createRemoteView(RenderContext renderContext, RemoteViews targetView, int targetId) {
        // A hidden element adds no child at all, and neither does one with no bitmap yet.
        if (!isVisible()) {
            com.heytap.widgetengine.util.WeLog.debug("Text", "isVisible is false!");
            return;
        }
        if (this.bitmap != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                final int layoutId = LayoutIds.fullscreen_image_item;
                int id = View.generateViewId();
                // The RemoteViews constructor that also takes a view id exists only from Android
                // 12, which is one reason for the version check.
                RemoteViews remoteViews = new RemoteViews(renderContext.packageContext.getPackageName(), layoutId, id);
                targetView.addView(targetId, remoteViews);
                // Goes through the base helper so that the bitmap's bytes are added to
                // bitmapBytes.
                setImageBitmap(remoteViews, id, this.bitmap);
                com.heytap.widgetengine.util.RemoteViewsUtil.setViewLayoutMarginWithDp("Text", renderContext, remoteViews, id, this.offsetX, this.offsetY);
                com.heytap.widgetengine.util.RemoteViewsUtil.setViewLayoutSizeWithDp("Text", renderContext, remoteViews, id, this.bitmapWidth, this.bitmapHeight);
                if (com.heytap.widgetengine.util.WeLog.isDebugEnabled()) {
                    com.heytap.widgetengine.util.WeLog.debug("Text", "remoteView name:" + this.name + " id:" + id +" txt=" + this.text + " x=" + this.offsetX + " y=" + this.offsetY + " w="+ this.bitmapWidth + " h="+this.bitmapHeight);
                }
            } else {
                ApiFallbackWarner.onRemoteViewUnsupported(null);
            }
        }
    }

    @Override
    protected void updatePreview() {
        com.heytap.widgetengine.util.WeLog.debug("Text", "updatePreView");
        if (this.previewView == null) {
            com.heytap.widgetengine.util.WeLog.debug("Text", "view is null.");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            bindView(previewView);
        } else {
            ApiFallbackWarner.onPreviewUnsupported(null);
        }
    }

    @Override
    public void onTick(long tick) {
        // super.onTick runs first so that visibility is up to date before the early return.
        super.onTick(tick);
        if (!isVisible()) {
            // A hidden element keeps its previous bitmap and offsets untouched.
            return;
        }
        this.text = this.textProvider.getText(context.getDataStore());
        this.width = getWidth();
        this.height = getHeight();

        final StringBuilder debugInfo = new StringBuilder("tick mText=");
        debugInfo.append(this.text).append(" getWidth=").append(this.width).append(" getHeight=").append(this.height);
        float centerOffset = 0;
        float textHeight = 0;
        // Empty text clears the bitmap, so the else branch at the end resets the size to zero.
        if (TextUtils.isEmpty(this.text)) {
            this.layout = null;
            bitmap = null;
        } else {
            setPaintTypeface();
            // Without a size expression the paint keeps its current size, which is 18 unless set
            // earlier.
            float textSize = this.paint.getTextSize();
            if (this.textSize != null) {
                textSize = evalPixels(this.textSize);
                this.paint.setTextSize(textSize);
                debugInfo.append(" textSize=").append(textSize);
            }
            if (this.letterSpacing != null) {
                float letterSpacing = evalPixels(this.letterSpacing);
                this.paint.setLetterSpacing(letterSpacing);
                debugInfo.append(" letterSpace=").append(letterSpacing);
            }
            // A gradient shader overrides the text color, so the color is only applied when no
            // shader is set; alpha is applied in both cases.
            if (this.paint.getShader() == null) {
                Integer color = textColor();
                if (color != null) {
                    this.paint.setColor(color);
                }
                debugInfo.append(" textColor=").append(color);
            } else {
                // won't overwrite shader's color.
                debugInfo.append(" hasShader ");
            }
            int alpha = getAlpha();
            this.paint.setAlpha(alpha);
            final float textWidth = this.paint.measureText(this.text);
            Paint.FontMetrics fontMetrics = this.paint.getFontMetrics();
            // ascent is negative, so this is the line height. Example: ascent -16, leading 0 and
            // descent 4 give 20.
            textHeight = Math.abs(fontMetrics.leading + fontMetrics.ascent) + fontMetrics.descent;
            if (com.heytap.widgetengine.util.WeLog.isDebugEnabled()) {
                debugInfo.append(" alpha=").append(alpha).append(" textWidth=").append(textWidth).append(" textHeight=").append(textHeight);
            }
            if (this.textWidthVar != null) {
                // The width is published even when the text is later wrapped or cropped.
                this.textWidthVar.setDouble(toDp(textWidth));
            }
            // Wrapping needs a positive element width, text wider than it, and multiLine="true".
            // Example: width 100 and text width 150 wrap; width -1 never does.
            if (this.width > 0 && textWidth > this.width && this.multiLine) {
                String text = this.text;
                // A new layout is built when there is none or the text, width or size differs from
                // the last layout. Otherwise the existing layout is reused and text_height is not
                // republished.
                if (this.layout == null || !text.equals(this.previousText)
                        || this.layout.getWidth() != (int) this.width
                        || this.previousTextSize != this.paint.getTextSize()) {
                    this.previousText = text;
                    this.previousTextSize = this.paint.getTextSize();
                    this.layout = new StaticLayout(this.text, this.paint,
                            (int) this.width, Layout.Alignment.ALIGN_NORMAL,
                            this.spacingMult, this.spacingAdd, true);
                    // text_height is set to the full wrapped height, the top of the line after the
                    // last one.
                    if (this.textHeightVar != null) {
                        int lineCount = this.layout.getLineCount();
                        float totalHeight = lineCount > 0 ? this.layout.getLineTop(lineCount) : textHeight;
                        this.textHeightVar.setDouble(toDp(totalHeight));
                    }
                }
            } else {
                // Single-line: dropping the layout makes renderText draw one line, and text_height
                // becomes the font height.
                this.layout = null;
                if (this.textHeightVar != null) {
                    this.textHeightVar.setDouble(toDp(textHeight));
                }
            }
            // Alignment applies only to unwrapped text narrower than a positive width. Example:
            // width 200 and text width 120 give an offset of 40 for "center" and 80 for "right".
            if (this.layout == null && this.width > 0 && this.width > textWidth) {
                if ("center".equalsIgnoreCase(this.textAlign)) {
                    centerOffset = (this.width - textWidth) / 2;
                } else if ("right".equalsIgnoreCase(this.textAlign)) {
                    centerOffset = this.width - textWidth;
                }
            }
            bitmap = renderText(this.text, textSize, this.width, this.height, textWidth, textHeight, debugInfo);
        }

        // calculate a rect which will be used by element.
        if (this.bitmap != null) {
            // Offsets use the element's box, or the bitmap's size where the width or height is
            // negative, so alignX and alignY place an auto-sized text by its rendered size.
            this.bitmapWidth = this.bitmap.getWidth();
            this.bitmapHeight = this.bitmap.getHeight();
            float width = this.width;
            float height = this.height;
            if (width < 0) {
                width = this.bitmapWidth;
            }
            if (height < 0) {
                height = this.bitmapHeight;
            }
            // The alignment offset is added after alignX, so it shifts the text inside its box.
            this.offsetX = alignX(getX(), width) + centerOffset;
            this.offsetY = alignY(getY(), height);
            if (com.heytap.widgetengine.util.WeLog.isDebugEnabled()) {
                debugInfo.append(" w=").append(width).append(" h=").append(height);
            }
        } else {
            // Without a bitmap the element falls back to its raw position with zero size, and
            // createRemoteView then adds nothing.
            this.offsetX = getX();
            this.offsetY = getY();
            this.bitmapWidth = 0;
            this.bitmapHeight = 0;
            if (com.heytap.widgetengine.util.WeLog.isDebugEnabled()) {
                debugInfo.append(" bitmap null");
            }
        }
        if (com.heytap.widgetengine.util.WeLog.isDebugEnabled()) {
            debugInfo.append(" x=").append(offsetX).append(" y=").append(offsetY);
            com.heytap.widgetengine.util.WeLog.debug("Text", debugInfo.toString());
        }
    }

    /**
     * Holds no resources to free; the bitmap and layout are left in place.
     */
    @Override
    void release()
    {
    }
}
