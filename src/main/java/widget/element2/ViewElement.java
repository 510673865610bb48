/*
 * Abstract base for widget elements built from an XML node. It reads the shared name, visibility,
 * alignment, position, size, alpha and source attributes and evaluates them against the root's
 * data store. tick filters out repeated timestamps and then calls onTick, which the subclasses
 * shown extend after calling super, so visibility is current first. Every parsed expression passes
 * through registerExpr, which ORs its flags into flags, so getFlags reports the combined flags of
 * all of them. Document lengths are multiplied by the screen scale to get px, and measured px are
 * divided by it before publishing.
 */
package widget.element2;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;

import app.datastore.WidgetElement;

import com.heytap.widgetengine.ScreenElementRoot;
import com.heytap.widgetengine.util.AppUtils;
import com.heytap.widgetengine.util.SizeSpec;
import com.heytap.widgetengine.util.WeLog;

import expression.BaseExpression;

import org.w3c.dom.Element;

import statistics.StatisticsUtils;

import widget.fullscreen.DoubleVariable;

/**
 * view元素，其他元素的父类
 *
 */
public abstract class ViewElement implements WidgetElement {

    /**
     * Alignment codes; alignX and alignY treat LEFT and TOP as the cases with no shift.
     */
    private static final byte ALIGN_LEFT = 0;
    private static final byte ALIGN_CENTER = 1;
    private static final byte ALIGN_RIGHT = 2;
    private static final byte VERTICALALIGN_TOP = 0;
    private static final byte VERTICALALIGN_CENTER = 1;
    private static final byte VERTICALALIGN_BOTTOM = 2;

    protected int flags;
    private final byte verticalAlign;
    private final byte horizontalAlign;
    private final BaseExpression xExpr;
    private final BaseExpression yExpr;
    private final BaseExpression widthExpr;
    private final BaseExpression heightExpr;
    private final BaseExpression srcIdExpr;
    private final BaseExpression alphaExpr;
    protected final ScreenElementRoot context;
    protected final String name;
    /**
     * Time of the last processed tick; -1 before any tick.
     */
    private long lastTick;

    // 可见性
    private boolean visible;

    /**
     * Set only when the visibility attribute is neither true nor false; otherwise visibility stays
     * fixed.
     */
    private BaseExpression visibilityExpr;
    /**
     * Created on the first visibility change of a named element.
     */
    private DoubleVariable visibilityVar;
    protected String scopeName;
    private final SizeSpec source;

    public ViewElement(Element element, ScreenElementRoot context, String scopeName) {
        this.lastTick = -1;

        this.scopeName = scopeName;
        this.context = context;
        this.name = element.getAttribute("name");

        this.visible = true;

        // 获取可见性
        String visibilityStr = element.getAttribute("visibility");

        // Matching ignores case. Any other non-empty text is parsed as an expression, and an empty
        // attribute keeps the element visible.
        if (!TextUtils.isEmpty(visibilityStr)) {
            if (visibilityStr.equalsIgnoreCase("false")) {
                this.visible = false;
            } else if (visibilityStr.equalsIgnoreCase("true")) {
                this.visible = true;
            } else {
                visibilityExpr = registerExpr(BaseExpression.parse(visibilityStr, context));
            }
        }

        // 获取水平对齐方式
        String alignStr = element.getAttribute("align");

        // A missing or unknown align value falls back to left, and alignV likewise falls back to
        // top.
        if (alignStr.equalsIgnoreCase("right")) {
            horizontalAlign = ALIGN_RIGHT;
        } else if (alignStr.equalsIgnoreCase("left")) {
            horizontalAlign = ALIGN_LEFT;
        } else if (alignStr.equalsIgnoreCase("center")) {
            horizontalAlign = ALIGN_CENTER;
        } else {
            horizontalAlign = ALIGN_LEFT;
        }

        // 获取垂直对齐方式
        String verticalAlignStr = element.getAttribute("alignV");

        if (verticalAlignStr.equalsIgnoreCase("bottom")) {
            verticalAlign = VERTICALALIGN_BOTTOM;
        } else if (verticalAlignStr.equalsIgnoreCase("top")) {
            verticalAlign = VERTICALALIGN_TOP;
        } else if (verticalAlignStr.equalsIgnoreCase("center")) {
            verticalAlign = VERTICALALIGN_CENTER;
        } else {
            verticalAlign = VERTICALALIGN_TOP;
        }

        // Each short attribute wins over its long alias; the alias is parsed only when the short
        // one yields no expression.
        xExpr = this.registerExpr(parseExpr(element, "x", "left"));
        yExpr = this.registerExpr(parseExpr(element, "y", "top"));
        widthExpr = this.registerExpr(parseExpr(element, "w", "width"));
        heightExpr = this.registerExpr(parseExpr(element, "h", "height"));
        alphaExpr = this.registerExpr(parseExpr(element, "alpha", null));
        srcIdExpr = registerExpr(parseExpr(element, "srcid", null));
        source = SizeSpec.parseSource(element, "src", "srcFormat", "srcParas", "srcExp", "srcFormatExp", context);
        addFlags(source.getFlags());
    }


    /**
     * Returns true only when the time differs from the last one seen, so repeated calls with the
     * same time run onTick once.
     */
    private boolean advanceTick(long now) {
        if (now != lastTick) {
            lastTick = now;
            return true;
        }

        return false;
    }

    private BaseExpression parseExpr(Element element, String attr, String backupAttr) {
        BaseExpression expr = BaseExpression.parse(element.getAttribute(attr), context);
        if ((expr == null) && (!TextUtils.isEmpty(backupAttr))) {
            expr = BaseExpression.parse(element.getAttribute(backupAttr), context);
        }
        return expr;
    }

    /**
     * An unnamed element skips publishing; a named one writes 1 or 0 to a visibility variable
     * built from its name.
     */
    private void updateVisibility(boolean visible) {
        if (TextUtils.isEmpty(name)) {
            return;
        }

        if (visibilityVar == null) {
            visibilityVar = new DoubleVariable(name, "visibility",
                    context.getDataStore(), scopeName);
        }

        visibilityVar.setDouble(visible ? 1.0 : 0.0);
    }

    /**
     * 名称与id相同时返回自身
     */
    @Override
    public WidgetElement findElement(String id) {
        return name.equals(id) ? this : null;
    }

    /**
     * 小部件时间事件，每个tick会回调一次
     */
    @Override
    public void tick(final long time) {
        // An exception from onTick is logged and reported, but the time is already recorded, so
        // that tick is not retried.
        if (advanceTick(time)) {
            try {
                onTick(time);
            } catch (Exception e) {
                WeLog.error("ViewElement", "callTick error! " + e.getMessage());
                StatisticsUtils.sendCrashEventNoTheme(name + " call tick failed", e);
            }
        }
    }

    /**
     * Returns its argument so it can wrap a parse call; null adds no flags and stays null.
     */
    public final BaseExpression registerExpr(BaseExpression expression) {
        if (expression != null) {
            this.flags |= expression.getFlags();
        }
        return expression;
    }

    public final void addFlags(int flag) {
        this.flags |= flag;
    }

    /**
     * Reverses toPx: 90 px at screen scale 3 gives 30.
     */
    protected float pxToDp(float px) {
        return px / context.getScreenScale();
    }

    /**
     * 对页面上的尺寸求值，并转换为px单位
     */
    protected float evalDimension(BaseExpression expression) {
        // A missing expression counts as 0 px.
        return expression != null ? this.toPx(expression.evaluate(context.getDataStore())) : 0.0f;
    }

    public void onValueChanged(String key, String value) {
    }

    /**
     * 获取透明度
     */
    public int getAlpha() {
        // Defaults to fully opaque when there is no alpha attribute.
        int alpha = 255;
        if (alphaExpr != null) {
            alpha = (int) alphaExpr.evaluate(context.getDataStore());
        }
        return AppUtils.blendAlpha(alpha, 255);
    }

    public int getPriority() {
        return 0;
    }

    /**
     * 获取高度
     */
    public float getHeight() {
        // -1 marks an absent height, which callers treat as having no explicit size.
        return heightExpr != null ? toPx(heightExpr.evaluate(context.getDataStore())) : -1;
    }

    protected float alignX(float x, float containerWidth) {
        // Only a positive width shifts the position.
        if (containerWidth > 0 && horizontalAlign != ALIGN_LEFT) {
            switch (horizontalAlign) {
                // Center halves the width and falls through to the subtraction: x=100 with width
                // 40 gives 80 for center and 60 for right.
                case ALIGN_CENTER:
                    containerWidth /= 2;
                case ALIGN_RIGHT:
                    x -= containerWidth;
                    break;
            }
        }
        return x;
    }

    public String getSourceText() {
        String text = source.resolve(context.getDataStore());
        // A null text is returned as is; otherwise the srcid value, truncated to a whole number,
        // is combined with the text by AppUtils.withSuffix.
        if (text != null && srcIdExpr != null) {
            long srcid = (long) srcIdExpr.evaluate(context.getDataStore());
            text = AppUtils.withSuffix(text, String.valueOf(srcid));
        }
        return text;
    }

    protected float alignY(float y, float containerHeight) {
        // Same scheme as alignX: y=50 with height 20 gives 40 for center and 30 for bottom.
        if (containerHeight > 0 && verticalAlign != VERTICALALIGN_TOP) {
            switch (verticalAlign) {
                case VERTICALALIGN_CENTER:
                    containerHeight /= 2;
                case VERTICALALIGN_BOTTOM:
                    y -= containerHeight;
                    break;
            }
        }
        return y;
    }

    public int getFlags() {
        return flags;
    }

    /**
     * 获取宽度
     */
    public float getWidth() {
        return widthExpr != null ? toPx(widthExpr.evaluate(context.getDataStore())) : -1;
    }

    /**
     * 获取起始位置x
     */
    public float getX() {
        // An absent x or y means 0, while an absent width or height gives -1.
        return xExpr != null ? toPx(xExpr.evaluate(context.getDataStore())) : 0;
    }

    /**
     * 获取起始位置y
     */
    public float getY() {
        return yExpr != null ? toPx(yExpr.evaluate(context.getDataStore())) : 0;
    }

    /**
     * 是否可见
     */
    public boolean isVisible() {
        return visible;
    }

    public void onBoundsChanged(int bitmask) {
    }

    /**
     * 描述长度转换为实际长度
     *
     * @param size 尺寸
     */
    protected float toPx(double size) {
        // A document size of 12 at screen scale 3 gives 36 px.
        return (float) (size * context.getScreenScale());
    }

    /**
     * 根据可见性表达式更新可见状态
     */
    protected void onTick(final long now) {
        // Any value above 0 counts as visible, so 0.5 shows the element and 0 or a negative value
        // hides it. Since visible starts true and the variable is written only on a change, a
        // first evaluation that is also true writes nothing.
        if (visibilityExpr != null) {
            boolean v = (visibilityExpr.evaluate(context.getDataStore()) > 0);
            if (visible != v) {
                visible = v;
                updateVisibility(visible);
            }
        }
    }

    /**
     * Creates the element's view and adds it under the parent; elements without a view leave this
     * empty.
     */
    public abstract void attach(Activity activity, ViewGroup parent);

    /**
     * Hook that updates an already attached view from the current data.
     */
    abstract void refreshView();
}
