/*
 * Shows a resolved string in a TextView that is placed by margins inside a FrameLayout parent.
 * Each tick, the base class updates visibility first. Then updateMeasurements resolves the text
 * and evaluates size and letter spacing into an off-screen measuring TextView. It measures the
 * string with that view's paint to decide the layout size, and publishes text_width and
 * text_height in dp. attach inflates the on-screen view and refreshView rebinds it, both only on
 * Android S and later. bindView uses the layoutWidth, layoutHeight, fontSize and letterSpacing
 * left by the last measurement, so a tick before a refresh gives it current sizes.
 */
package widget.element2;

import android.app.Activity;
import android.graphics.Paint;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.datastore.LayoutIds;

import com.heytap.widgetengine.ScreenElementRoot;
import com.heytap.widgetengine.util.ColorParser;
import com.heytap.widgetengine.util.SizeSpec;
import com.heytap.widgetengine.util.WeLog;

import compat.LegacyWarn;

import expression.BaseExpression;

import org.w3c.dom.Element;

import widget.fullscreen.DoubleVariable;

/**
 * 文本元素
 *
 */
public class TextElement extends ViewElement {

    /**
     * Picks the bold or regular layout for both the measuring view and the on-screen view, so both
     * are inflated from the same layout.
     */
    protected boolean bold;

    /**
     * Never added to a parent; it is kept only so its paint can measure text at the current size
     * and spacing.
     */
    protected TextView measureView;
    /**
     * The measuring view's own paint, so setTextSize and setLetterSpacing on measureView change
     * what measureText returns. It stays null if inflation failed, and then measurement is
     * skipped.
     */
    private TextPaint paint;

    // 文字大小
    private BaseExpression sizeExpr;

    private BaseExpression letterSpacingExpr;

    // 文本颜色
    protected ColorParser color;

    // 文本对齐方式
    private String textAlign;
    /**
     * Sizes in px from the w and h expressions, or -1 when those expressions are absent.
     */
    private float contentWidth, contentHeight;
    /**
     * Size used for layout: the explicit content size when positive, else the measured text size.
     * A negative value becomes WRAP_CONTENT in bindView.
     */
    private float layoutWidth, layoutHeight;
    /**
     * The on-screen view created by attach; while it is null, refreshView does nothing.
     */
    private TextView boundView;
    private String cachedText;
    /**
     * Last evaluated values in px. They are null until the first visible measurement, so until
     * then applyTextStyle evaluates the expressions itself.
     */
    private Float fontSize;
    private Float letterSpacing;

    // 文本变量
    private SizeSpec text;
    /**
     * Created only for a named element, from its name and the keys text_width and text_height, and
     * they hold the measured size in dp.
     */
    private DoubleVariable textWidthVar;
    private DoubleVariable textHeightVar;


    public TextElement(Element node, ScreenElementRoot resource, String scopeName) {
        super(node, resource, scopeName);

        text = SizeSpec.parse(node, context, new StringBuilder());
        addFlags(text.getFlags());

        sizeExpr = registerExpr(BaseExpression.parse(node.getAttribute("size"), context));
        bold = Boolean.parseBoolean(node.getAttribute("bold"));

        letterSpacingExpr = registerExpr(BaseExpression.parse(node.getAttribute("letterSpacing"), context));

        color = ColorParser.parse(node.getAttribute("color"), resource);

        // 对齐方式缓存
        textAlign = node.getAttribute("textalign");

        // If inflation fails, the failure is logged and measureView and paint stay null, so
        // construction still completes.
        try {
            measureView = inflateTextView(resource, bold);
            paint = measureView.getPaint();
        } catch (Exception ex) {
            WeLog.error("Text", "make textView textPaint e=" + ex.getMessage());
        }

        // An unnamed text element publishes no measured size.
        if (!TextUtils.isEmpty(name)) {
            textWidthVar = new DoubleVariable(name, "text_width", context.getDataStore(), scopeName);
            textHeightVar = new DoubleVariable(name, "text_height", context.getDataStore(), scopeName);
        }
    }

    /**
     * Copies the current text, style, alpha and visibility to the view and positions it. The text
     * is resolved again instead of taken from cachedText, while the size comes from the last
     * updateMeasurements.
     */
    private void bindView(TextView v) {
        String text = getText();
        v.setText(text);
        applyTextStyle(v);
        int alpha = getAlpha();
        if (alpha >= 0) {
            v.setAlpha(alpha / 255.0f);
        }
        // INVISIBLE rather than GONE, so the view keeps its place in the layout.
        v.setVisibility(isVisible() ? View.VISIBLE : View.INVISIBLE);

        // Truncates to whole px. Alignment uses this same size: a 40 px wide centred element at
        // x=100 gets a start margin of 80. A negative size skips alignment in alignX.
        int w = (int) layoutWidth;
        int h = (int) layoutHeight;
        int x = (int) alignX(getX(), w);
        int y = (int) alignY(getY(), h);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
        lp.setMarginStart(x);
        lp.topMargin = y;
        lp.width = w;
        lp.height = h;
        // A negative size, such as -1 when there is no w expression and the text is empty, becomes
        // WRAP_CONTENT.
        if (w < 0) {
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        if (h < 0) {
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        v.setLayoutParams(lp);
        if (WeLog.isDebugEnabled()) {
            WeLog.debug("Text", "contentView bindView: text=" + cachedText +
                    " x=" + x + " y=" + y + " sw=" + contentWidth + " sh=" + contentHeight + " w=" + w + " h=" + h);
        }
    }

    /**
     * Applies color, size, spacing and gravity. It prefers the values cached by updateMeasurements
     * over a new evaluation, so the view matches what was measured.
     */
    private void applyTextStyle(TextView tv) {
        if (tv == null) {
            return;
        }
        Integer resolvedColor = color.resolve(context.getDataStore());
        if (resolvedColor != null) {
            tv.setTextColor(resolvedColor);
        }
        float px = fontSize != null ? fontSize : (sizeExpr != null ? evalDimension(sizeExpr) : 0f);
        // Zero means no size was given, so the inflated layout's own size is kept.
        if (0.0f != px) {
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
        }
        float ls = letterSpacing != null ? letterSpacing : (letterSpacingExpr != null ? evalDimension(letterSpacingExpr) : 0f);
        // Spacing is set only when a letterSpacing attribute parsed, even if it evaluates to zero.
        if (null != letterSpacingExpr) {
            tv.setLetterSpacing(ls);
        }

        // center and right pick the matching gravity, ignoring case; any other value, including an
        // empty attribute, aligns left.
        tv.setGravity("center".equalsIgnoreCase(textAlign) ? Gravity.CENTER_HORIZONTAL : "right".equalsIgnoreCase(textAlign) ? Gravity.RIGHT : Gravity.LEFT);
    }

    protected String getText() {
        return text.resolve(context.getDataStore());
    }

    /**
     * Like applyTextStyle, but it always evaluates the expressions afresh and leaves gravity
     * unchanged.
     */
    protected void applyBaseStyle(TextView view) {
        if (view == null) {
            return;
        }
        Integer resolvedColor = color.resolve(context.getDataStore());
        if (resolvedColor != null) {
            view.setTextColor(resolvedColor);
        }
        float px = sizeExpr != null ? evalDimension(sizeExpr) : 0f;
        if (px != 0.0f) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
        }
        if (letterSpacingExpr != null) {
            view.setLetterSpacing(evalDimension(letterSpacingExpr));
        }
    }

    /**
     * Inflated with a null parent, so the view has no layout params from a parent and is not
     * attached anywhere.
     */
    protected TextView inflateTextView(ScreenElementRoot resource, boolean bold) {
        int layoutId = bold ? LayoutIds.TEXT_BOLD : LayoutIds.TEXT;
        LayoutInflater inflater = LayoutInflater.from(resource.getEngineContext().context);
        return (TextView) inflater.inflate(layoutId, null, false);
    }

    /**
     * Does nothing while invisible, leaving the earlier layout size and cached text in place.
     */
    protected void updateMeasurements() {
        if (!isVisible()) {
            return;
        }
        cachedText = getText();
        contentWidth = getWidth();
        contentHeight = getHeight();
        // If evaluating size or spacing throws, the earlier cached value stays and measuring goes
        // on with the paint as it is.
        try {
            if (sizeExpr != null) {
                fontSize = evalDimension(sizeExpr);
                if (measureView != null) {
                    measureView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                }
            }
            if (letterSpacingExpr != null) {
                letterSpacing = evalDimension(letterSpacingExpr);
                if (measureView != null) {
                    measureView.setLetterSpacing(letterSpacing);
                }
            }
        } catch (Exception ex) {
        }
        float measuredWidth = 0;
        float measuredHeight = 0;
        if (paint != null) {
            if (!TextUtils.isEmpty(cachedText)) {
                measuredWidth = paint.measureText(cachedText);
                final Paint.FontMetrics fm = paint.getFontMetrics();
                // Ascent is negative, so with leading 0, ascent -30 and descent 8 the height is 30
                // + 8 = 38 px.
                measuredHeight = Math.abs(fm.leading + fm.ascent) + fm.descent;
                if (textWidthVar != null) {
                    // Published in dp, the unit of the layout expressions: 90 px at screen scale 3
                    // becomes 30.
                    textWidthVar.setDouble(pxToDp(measuredWidth));
                }
                if (textHeightVar != null) {
                    textHeightVar.setDouble(pxToDp(measuredHeight));
                }
                // An explicit positive w or h wins; otherwise the text's own measured size is
                // used.
                layoutWidth = contentWidth > 0 ? contentWidth : measuredWidth;
                layoutHeight = contentHeight > 0 ? contentHeight : measuredHeight;
            } else {
                // Empty text keeps the explicit size, which may be -1 and then wraps content.
                layoutWidth = contentWidth;
                layoutHeight = contentHeight;
            }
        } else {
            layoutWidth = contentWidth;
            layoutHeight = contentHeight;
        }
    }

    @Override
    public void attach(Activity activity, ViewGroup parent) {
        // Below Android S no view is created, so boundView stays null and later refreshes do
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int layoutId = bold ? LayoutIds.TEXT_BOLD : LayoutIds.TEXT;
            // Each attach gives its new view a freshly generated id before adding it to the
            // parent.
            int viewId = View.generateViewId();
            TextView textView = (TextView) LayoutInflater.from(activity).inflate(layoutId, parent, false);
            boundView = textView;
            textView.setId(viewId);
            parent.addView(textView);
            bindView(textView);
        } else {
            LegacyWarn.warn(null);
        }
    }

    @Override
    protected void onTick(long now) {
        super.onTick(now);
        // Order matters: super.onTick updates visibility first, so measuring skips a tick on which
        // the element has just become hidden.
        updateMeasurements();
    }

    @Override
    protected void refreshView() {
        WeLog.debug("Text", "updateContentView");
        TextView view = boundView;
        if (view == null) {
            WeLog.debug("Text", "view is null.");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            bindView(view);
        }
    }
}
