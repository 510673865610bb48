/*
 * Renders a text value as a TextView, in bold or regular layout, both as a real view for an in-app
 * preview and as RemoteViews for the widget host. On each tick, refreshValues resolves the text
 * and evaluates the size and letter-spacing expressions into override fields. It also updates a
 * detached sample TextView, whose paint measures the text; the measured size is published as
 * text_width and text_height variables and fills the width and height fields. createPreview,
 * updatePreview and createRemoteView then read those cached fields, so until refreshValues has
 * run, the text is null and the size is zero. The full style paths apply color, size, letter
 * spacing and gravity from textalign in that order.
 */
package widget.element;

import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import app.datastore.LayoutIds;
import app.datastore.RenderContext;

import com.heytap.widgetengine.ScreenElementRoot;
import com.heytap.widgetengine.util.AppUtils;
import com.heytap.widgetengine.util.ColorParser;
import com.heytap.widgetengine.util.RemoteViewsUtil;
import com.heytap.widgetengine.util.SizeSpec;
import com.heytap.widgetengine.util.WeLog;
import compat.LegacyWarn;
import expression.BaseExpression;
import widget.fullscreen.DoubleVariable;

import org.w3c.dom.Element;

/**
 * 文本元素
 */
public class TextElement2 extends ViewElement {
    private static final String TAG = "Text";

    /**
     * Cached by refreshValues; createRemoteView skips the element while this is null or empty.
     */
    private String text; // 文本
    private BaseExpression sizeExpr; // 字体大小
    protected boolean bold; // 字体加粗
    private BaseExpression letterSpacingExpr; // 字间距
    protected ColorParser colorSpec; // 字体颜色
    /**
     * Detached TextView that is never shown; its paint does the measuring, so size and spacing
     * changes are mirrored into it.
     */
    protected TextView sampleView; // 样本控件

    private TextView preview;
    /**
     * Raw element size from getWidth and getHeight at the last refresh; a value of 0 means "size
     * to the text".
     */
    private float screenHeight;
    private float screenWidth;
    /**
     * Size actually used for layout: the raw size when positive, otherwise the measured text size.
     */
    private float width;
    private float height;
    private TextPaint paint;
    /**
     * Set from the expressions by refreshValues and then preferred over re-evaluating them in
     * applyStyle and applyRemoteStyle; both stay null until the first successful refresh.
     */
    private Float textSizeOverride;
    private Float letterSpacingOverride;
    private String textAlign;
    /**
     * Created only when the element has a name; they receive the measured text size converted with
     * toDp.
     */
    private DoubleVariable textWidthVar;
    private DoubleVariable textHeightVar;
    private SizeSpec sizeSpec; // 字体大小表达式

    public TextElement2(Element element, ScreenElementRoot context) {
        super(element, context);

        // sizeSpec supplies the text through resolveText and contributes its flags to the element.
        sizeSpec = SizeSpec.parse(element, this.context, this.debugInfo);
        addFlags(sizeSpec.getFlags());

        String sizeStr = element.getAttribute("size");
        appendDebug("size", sizeStr);
        sizeExpr = applyExpression(BaseExpression.parse(sizeStr, this.context));
        String boldStr = element.getAttribute("bold");
        appendDebug("bold", boldStr);
        // Anything other than "true" (case ignored), including a missing attribute, gives the
        // regular layout.
        bold = Boolean.parseBoolean(boldStr);
        String letterSpacingStr = element.getAttribute("letterSpacing");
        appendDebug("letterSpacing", letterSpacingStr);
        letterSpacingExpr = applyExpression(BaseExpression.parse(letterSpacingStr, this.context));
        String colorStr = element.getAttribute("color");
        appendDebug("color", colorStr);
        colorSpec = ColorParser.parse(colorStr, context);
        textAlign = element.getAttribute("textalign");
        appendDebug("textalign", textAlign);

        try {
            // sampleView and paint are assigned together; if inflation throws, paint stays null
            // and refreshValues falls back to the raw size without measuring.
            paint = (sampleView = inflateTextView(context, bold)).getPaint();
        } catch (Exception e) {
            WeLog.error(TAG, "make textView textPaint e=" + e.getMessage());
        }
        // Without a name, no text size variables are published.
        if (!TextUtils.isEmpty(name)) {
            textWidthVar = new DoubleVariable(name, "text_width", this.context.getDataStore(), true);
            textHeightVar = new DoubleVariable(name, "text_height", this.context.getDataStore(), true);
        }
    }

    private void applyLayout(TextView view) {
        view.setText(text);
        applyStyle(view);
        int alpha = getAlpha();
        // Alpha is mapped from 0..255 to 0..1, e.g. 128 gives about 0.50; a value of 0 or less is
        // not applied, so the view keeps its current alpha.
        if (alpha > 0) {
            view.setAlpha((float) alpha / 255f);
        }
        // Hidden text stays in the tree as INVISIBLE instead of being removed.
        view.setVisibility(isVisible() ? View.VISIBLE : View.INVISIBLE);

        int w = (int) width;
        int h = (int) height;
        // alignX and alignY take the truncated int width and height, not the float fields.
        int paddedX = (int) alignX(getX(), w);
        int paddedY = (int) alignY(getY(), h);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(w, h);
        layoutParams.setMarginStart(paddedX);
        layoutParams.topMargin = paddedY;
        layoutParams.width = w;
        layoutParams.height = h;
        // A negative resolved size becomes WRAP_CONTENT, while zero stays a zero-sized view.
        if (w < 0) {
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        if (h < 0) {
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        view.setLayoutParams(layoutParams);
        if (WeLog.isDebugEnabled()) {
            WeLog.debug(TAG, "preview bindView:" + view.getId() + " text=" + text + " x=" + paddedX + " y=" + paddedY + " sw=" + screenWidth + " sh=" + screenHeight + " w=" + w + " h=" + h);
        }
    }

    private void applyStyle(TextView drawView) {
        if (drawView == null) {
            return;
        }

        // A null color leaves whatever color the inflated layout set.
        Integer resolvedColor = colorSpec.resolve(context.getDataStore());
        if (resolvedColor != null) {
            drawView.setTextColor(resolvedColor);
        }
        float textSize = 0;
        // The refreshed override wins over sizeExpr; a resulting size of 0 leaves the layout's own
        // text size.
        if (textSizeOverride != null) {
            textSize = textSizeOverride;
        } else if (sizeExpr != null) {
            textSize = evalPixels(sizeExpr);
        }
        if (0 != textSize) {
            drawView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }

        float letterSpacing = 0;
        // Spacing is applied, even when 0, as soon as an override or expression exists; with
        // neither, the view's spacing is untouched.
        if (letterSpacingOverride != null) {
            letterSpacing = letterSpacingOverride;
            drawView.setLetterSpacing(letterSpacing);
        } else if (letterSpacingExpr != null) {
            letterSpacing = evalPixels(letterSpacingExpr);
            drawView.setLetterSpacing(letterSpacing);
        }

        int gravity;
        // Matching ignores case; any other value, including empty or missing, gives LEFT, and
        // "center" centers only horizontally.
        if ("center".equalsIgnoreCase(textAlign)) {
            gravity = Gravity.CENTER_HORIZONTAL;
        } else if ("right".equalsIgnoreCase(textAlign)) {
            gravity = Gravity.RIGHT;
        } else {
            gravity = Gravity.LEFT;
        }
        drawView.setGravity(gravity);
    }

    /**
     * Failures on the sample are logged and swallowed so they never stop the visible rendering.
     */
    private void setSampleLetterSpacing(float letterSpacing) {
        if (null != sampleView) {
            try {
                sampleView.setLetterSpacing(letterSpacing);
            } catch (Exception e) {
                WeLog.error(TAG, "sample textView setLetterSpacing e=" + e.getMessage());
            }
        }
    }

    private void setSampleTextSize(int unit, float textSize) {
        if (null != sampleView) {
            try {
                sampleView.setTextSize(unit, textSize);
            } catch (Exception e) {
                WeLog.error(TAG, "sample textView setTextViewSize e=" + e.getMessage());
            }
        }
    }

    @Override
    public void createPreview(RenderContext renderContext, ViewGroup rootView, int parentViewId) {
        WeLog.debug(TAG, "makePreView");
        // Below Android 12 only a warning is issued and no view is added.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            LegacyWarn.warn(null);
            return;
        }

        int layoutId = bold ? LayoutIds.TEXT_BOLD : LayoutIds.TEXT_REGULAR;
        int viewId = View.generateViewId();
        LayoutInflater inflater = LayoutInflater.from(renderContext.context);
        TextView view = (TextView) inflater.inflate(layoutId, rootView, /*attachToRoot=*/false);
        // Keeping the view lets updatePreview restyle it in place on later ticks.
        this.preview = view;
        view.setId(viewId);

        // Added without params first; applyLayout then sets text, style and layout params on the
        // already attached view.
        ViewGroup group = rootView.findViewById(parentViewId);
        group.addView(view);
        applyLayout(view);
    }

    @Override
    public void createRemoteView(RenderContext renderContext, RemoteViews remoteViews, int parentViewId) {
        if (!isVisible()) {
            WeLog.debug(TAG, "isVisible is false!");
            return;
        }

        final String finalText = text;
        // Empty text produces no remote view at all, whereas the preview still adds an empty
        // TextView.
        if (TextUtils.isEmpty(finalText)) {
            WeLog.debug(TAG, "mText is null!");
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            LegacyWarn.warnRemote(null);
            return;
        }

        int layoutId = bold ? LayoutIds.TEXT_BOLD : LayoutIds.TEXT_REGULAR;
        int viewId = View.generateViewId();
        // The three-argument constructor makes viewId the root id, so every following call targets
        // this TextView.
        RemoteViews childView = new RemoteViews(renderContext.hostContext.getPackageName(), layoutId, viewId);
        remoteViews.addView(parentViewId, childView);

        applyRemoteStyle(renderContext, viewId, childView);
        float w = width;
        float h = height;
        float x = getX();
        float y = getY();
        float paddedX = alignX(x, w);
        float paddedY = alignY(y, h);
        int alpha = getAlpha();
        if (alpha > 0) {
            childView.setFloat(viewId, "setAlpha", (float) alpha / 255.0f);
        }

        // Only left alignment, the default, counts as needing the fallback size below.
        boolean needPadding = !"center".equalsIgnoreCase(textAlign) && !"right".equalsIgnoreCase(textAlign);
        float layoutWidth = w;
        float layoutHeight = h;
        // With a raw width below 1 px and left alignment, -1 is passed instead of the measured
        // width, e.g. screenWidth 0 and measured 120 give -1, while textalign "center" keeps 120;
        // height follows the same rule.
        if (screenWidth < 1f && needPadding) {
            layoutWidth = -1.0f;
        }
        if (screenHeight < 1f && needPadding) {
            layoutHeight = -1.0f;
        }
        // The margin uses the position aligned with w and h, not with layoutWidth or layoutHeight.
        RemoteViewsUtil.setViewLayoutMarginWithDp(TAG, renderContext, childView, viewId, paddedX, paddedY);
        RemoteViewsUtil.setViewLayoutSizeWithDp(TAG, renderContext, childView, viewId, layoutWidth, layoutHeight);
        childView.setTextViewText(viewId, finalText);

        if (WeLog.isDebugEnabled()) {
            WeLog.debug(TAG, "remoteView name:" + name + " id:" + viewId + " txt:" + finalText + " x=" + paddedX + " y=" + paddedY + " sw=" + screenWidth + " sh=" + screenHeight + " w=" + w + " h=" + h);
        }
    }

    @Override
    protected void updatePreview() {
        WeLog.debug(TAG, "updatePreView");
        // Null until createPreview has run, so earlier calls only log.
        TextView view = preview;
        if (null == view) {
            WeLog.debug(TAG, "view is null.");
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            applyLayout(view);
        }
    }

    /**
     * 测量文本宽高
     */
    protected final RectF getTextBounds(float displayWidth, float displayHeight, String text) {
        // Empty text or a missing paint returns the given size unchanged.
        if (!TextUtils.isEmpty(text) && paint != null) {
            float textWidth = paint.measureText(text);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            // Ascent is negative, so with leading 2, ascent -30 and descent 8 the height is |2 -
            // 30| + 8 = 36.
            float textHeight = Math.abs(metrics.leading + metrics.ascent) + metrics.descent;
            // 宽高为0时，自适应文本宽高
            if (displayWidth < 1f || displayHeight < 1f) {
                return new RectF(0, 0, (displayWidth < 1f) ? textWidth : displayWidth, (displayHeight < 1f) ? textHeight : displayHeight);
            } else {
                return new RectF(0, 0, displayWidth, displayHeight);
            }
        }
        return new RectF(0, 0, displayWidth, displayHeight);
    }

    protected String getText() {
        return sizeSpec.resolveText(context.getDataStore());
    }

    protected void applyBaseStyle(TextView drawView) {
        // Styles the view without touching the sample, so measurement keeps its previous size and
        // spacing.
        applyStyleWithSample(drawView, false);
    }

    /**
     * @param isResetSample 是否同时更新sample控件
     */
    protected void applyStyleWithSample(TextView drawView, boolean isResetSample) {
        if (drawView == null) {
            return;
        }

        Integer resolvedColor = colorSpec.resolve(context.getDataStore());
        if (resolvedColor != null) {
            drawView.setTextColor(resolvedColor);
        }
        // Unlike applyStyle, this re-evaluates the expressions instead of using the refreshed
        // overrides, and it sets no gravity.
        float textSize = (sizeExpr != null) ? evalPixels(sizeExpr) : 0;
        if (0 != textSize) {
            drawView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            // The sample follows only when asked, so measuring reflects this style only in that
            // case.
            if (isResetSample) {
                setSampleTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
        }
        float letterSpacing = 0;
        if (letterSpacingExpr != null) {
            letterSpacing = evalPixels(letterSpacingExpr);
            drawView.setLetterSpacing(letterSpacing);
            if (isResetSample) {
                setSampleLetterSpacing(letterSpacing);
            }
        }
    }

    protected void applyRemoteStyle(RenderContext context, int viewId, RemoteViews childView) {
        float textSize = 0;
        // Same size precedence as applyStyle: the refreshed override first, then the expression.
        if (textSizeOverride != null) {
            textSize = textSizeOverride;
        } else if (sizeExpr != null) {
            textSize = evalPixels(sizeExpr);
        }
        if (0 != textSize) {
            // 优先按dp设置字号，失败时按px设置
            if (context != null && context.context != null) {
                try {
                    // Pixels are converted with toDp and set as DIP; if the conversion throws, the
                    // raw pixel size is used instead.
                    float sizeSp = AppUtils.toDp(context.context, textSize);
                    childView.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_DIP, sizeSp);
                } catch (Exception e) {
                    childView.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_PX, textSize);
                }
            } else {
                childView.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_PX, textSize);
            }
        }

        Integer resolvedColor = colorSpec.resolve(this.context.getDataStore());
        if (resolvedColor != null) {
            childView.setTextColor(viewId, resolvedColor);
        }

        float letterSpacing = 0;
        if (letterSpacingOverride != null) {
            letterSpacing = letterSpacingOverride;
            childView.setFloat(viewId, "setLetterSpacing", letterSpacing);
        } else if (letterSpacingExpr != null) {
            letterSpacing = evalPixels(letterSpacingExpr);
            childView.setFloat(viewId, "setLetterSpacing", letterSpacing);
        }

        // Gravity is sent as a reflective setInt call with the same mapping as applyStyle.
        if ("center".equalsIgnoreCase(textAlign)) {
            childView.setInt(viewId, "setGravity", Gravity.CENTER_HORIZONTAL);
        } else if ("right".equalsIgnoreCase(textAlign)) {
            childView.setInt(viewId, "setGravity", Gravity.RIGHT);
        } else {
            childView.setInt(viewId, "setGravity", Gravity.LEFT);
        }
    }

    protected void applyRemoteSampleStyle(RenderContext context, int viewId, RemoteViews childView) {
        // Mirrors applyRemoteStyle but ignores the overrides, sets no gravity, and copies the same
        // unit and value into the sample so measurement matches the remote text.
        float textSize = (sizeExpr != null) ? evalPixels(sizeExpr) : 0;
        if (0 != textSize) {
            // 优先按dp设置字号，失败时按px设置
            if (context != null && context.context != null) {
                try {
                    float sizeSp = AppUtils.toDp(context.context, textSize);
                    childView.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_DIP, sizeSp);
                    setSampleTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeSp);
                } catch (Exception e) {
                    childView.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_PX, textSize);
                    setSampleTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                }
            } else {
                childView.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_PX, textSize);
                setSampleTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
        }
        Integer resolvedColor = colorSpec.resolve(this.context.getDataStore());
        if (resolvedColor != null) {
            childView.setTextColor(viewId, resolvedColor);
        }

        float letterSpacing = 0;
        if (letterSpacingExpr != null) {
            letterSpacing = evalPixels(letterSpacingExpr);
            childView.setFloat(viewId, "setLetterSpacing", letterSpacing);
            setSampleLetterSpacing(letterSpacing);
        }
    }

    protected TextView inflateTextView(ScreenElementRoot context, boolean bold) {
        int layoutId = bold ? LayoutIds.TEXT_BOLD : LayoutIds.TEXT_REGULAR;
        RenderContext renderContext = context.getEngineContext();
        LayoutInflater inflater = LayoutInflater.from(renderContext.hostContext);

        // Inflated with no parent, so the layout root's layout attributes are not applied; the
        // view serves only for its paint.
        return (TextView) inflater.inflate(layoutId, null, /*attachToRoot=*/false);
    }

    protected void refreshValues() {
        // Invisible elements keep the values cached at their last visible tick.
        if (!isVisible()) {
            return;
        }
        text = getText();
        screenWidth = getWidth();
        screenHeight = getHeight();
        // Evaluation errors are swallowed; an override keeps its previous value and the measuring
        // below still runs.
        try {
            if (sizeExpr != null) {
                textSizeOverride = evalPixels(sizeExpr);
                //需要更新sample的文字大小
                if (null != sampleView) {
                    // The sample is updated before measuring so that paint.measureText below uses
                    // the new size.
                    sampleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeOverride);
                }
            }
            if (letterSpacingExpr != null) {
                letterSpacingOverride = evalPixels(letterSpacingExpr);
                //需要更新sample的字间距
                if (null != sampleView) {
                    sampleView.setLetterSpacing(letterSpacingOverride);
                }
            }
        } catch (Exception e) {
            // Ignore size exceptions here.
        }
        // With no paint or empty text the raw size is used and the text size variables are not
        // updated.
        if (paint == null || TextUtils.isEmpty(text)) {
            width = screenWidth;
            height = screenHeight;
            return;
        }
        float textWidth = paint.measureText(text);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float textHeight = Math.abs(metrics.leading + metrics.ascent) + metrics.descent;
        if (textWidthVar != null) {
            // Published after toDp, while width and height below stay in pixels.
            textWidthVar.setDouble(toDp(textWidth));
        }
        if (textHeightVar != null) {
            textHeightVar.setDouble(toDp(textHeight));
        }
        // A positive raw size always wins; e.g. screenWidth 0 with textWidth 88 gives width 88,
        // and screenWidth 100 gives 100 whatever the text.
        width = (screenWidth > 0) ? screenWidth : textWidth;
        height = (screenHeight > 0) ? screenHeight : textHeight;
    }

    @Override
    protected void onTick(long ms) {
        super.onTick(ms);
        // Refreshing after the base tick keeps the cached values current for the next preview
        // update or remote build.
        refreshValues();
    }

    @Override
    void release() {
    }
}
