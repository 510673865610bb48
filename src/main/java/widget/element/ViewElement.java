/*
 * Base for renderable elements. Position, size, alpha, source and alignment attributes are parsed
 * from the XML element once, and the resulting expressions are evaluated against the data store on
 * each getter call, so the results follow data changes. Coordinates and sizes are converted from
 * expression units to pixels by the screen scale. Subclasses implement the preview, RemoteViews,
 * update and release hooks, and use alignX and alignY to shift a box according to its alignment.
 */
package widget.element;

import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.RemoteViews;

import com.heytap.widgetengine.ScreenElementRoot;
import com.heytap.widgetengine.util.AppUtils;
import com.heytap.widgetengine.util.SizeSpec;
import expression.BaseExpression;
import app.datastore.RenderContext;

import org.w3c.dom.Element;

public abstract class ViewElement extends ScreenElement {
    // 0 = left, 1 = center, 2 = right
    private final byte horizontalAlign;

    // 0 = top, 1 = center, 2 = bottom
    private final byte verticalAlign;

    private final BaseExpression widthExpr;

    private final BaseExpression heightExpr;

    private final BaseExpression xExpr;

    private final BaseExpression alphaExpr;

    private final SizeSpec sourceRef;

    private final BaseExpression yExpr;

    private final BaseExpression srcIdExpr;

    public ViewElement(Element ele, ScreenElementRoot root) {
        super(ele, root);
        // Any value other than right or center, including a missing attribute, means left;
        // matching ignores case.
        String align = ele.getAttribute("align");
        appendDebug("align", align);
        if (align.equalsIgnoreCase("right")) {
            this.horizontalAlign = 2;
        } else if (!align.equalsIgnoreCase("left") && align.equalsIgnoreCase("center")) {
            this.horizontalAlign = 1;
        } else {
            this.horizontalAlign = 0;
        }
        // Likewise, anything but bottom or center, including a missing attribute, means top.
        String alignV = ele.getAttribute("alignV");
        appendDebug("alignV", alignV);
        if (alignV.equalsIgnoreCase("bottom")) {
            this.verticalAlign = 2;
        } else if (!alignV.equalsIgnoreCase("top") && alignV.equalsIgnoreCase("center")) {
            this.verticalAlign = 1;
        } else {
            this.verticalAlign = 0;
        }
        // Each position or size tries the short attribute first and falls back to the long name,
        // such as x and then left.
        this.xExpr = this.applyExpression(this.parseExpr(ele, "x", "left", true));
        this.yExpr = this.applyExpression(this.parseExpr(ele, "y", "top", true));
        this.widthExpr = this.applyExpression(this.parseExpr(ele, "w", "width", true));
        this.heightExpr = this.applyExpression(this.parseExpr(ele, "h", "height", true));
        // srcid has no alternate name and is not logged.
        this.srcIdExpr = this.applyExpression(this.parseExpr(ele, "srcid", null, false));
        this.alphaExpr = this.applyExpression(this.parseExpr(ele, "alpha", null, true));
        sourceRef = SizeSpec.fromElement(ele, "src", "srcFormat",
                "srcParas", "srcExp", "srcFormatExp", root);
        addFlags(this.sourceRef.getFlags());
    }

    /**
     * Returns null when neither attribute parses; the getters then give 0 for x and y and -1 for w
     * and h.
     */
    private BaseExpression parseExpr(Element ele, String attrName,
                                     String alternateName, boolean debugLog) {
        String value = ele.getAttribute(attrName);
        BaseExpression expr = BaseExpression.parse(value, this.context);
        if (debugLog) {
            this.appendDebug(attrName, value);
        }

        // Fall back to the alternate attribute when the primary one is absent or invalid.
        if (expr == null && !TextUtils.isEmpty(alternateName)) {
            value = ele.getAttribute(alternateName);
            if (debugLog) {
                this.appendDebug(alternateName, value);
            }

            expr = BaseExpression.parse(value, this.context);
        }

        return expr;
    }

    abstract void createPreview(RenderContext context, ViewGroup root, int parentViewId);

    abstract void createRemoteView(RenderContext context, RemoteViews rootView, int parentViewId);

    abstract void updatePreview();

    public float getX() {
        return this.xExpr != null ? this.toPixels(this.xExpr.evaluate(this.context.getDataStore())) : 0.0F;
    }

    abstract void release();

    public float getY() {
        return this.yExpr != null ? this.toPixels(this.yExpr.evaluate(this.context.getDataStore())) : 0.0F;
    }

    protected boolean isOverlayAllowed() {
        return false;
    }

    /**
     * Example: with a screen scale of 2, an expression value of 150 becomes 300 pixels, and toDp
     * divides it back to 150.
     */
    protected float toPixels(double size) {
        return (float) (size * this.context.getScreenScale());
    }

    @Override
    public boolean isVisible() {
        // Alpha 0 hides an element even when the base class considers it visible.
        return super.isVisible() && this.getAlpha() > 0;
    }

    protected float toDp(float size) {
        return size / this.context.getScreenScale();
    }

    protected float evalPixels(BaseExpression expr) {
        return expr != null ? this.toPixels(expr.evaluate(this.context.getDataStore())) : 0.0F;
    }

    /**
     * An undeclared alpha counts as 255 before blending; an evaluated value is truncated to int.
     */
    public int getAlpha() {
        return AppUtils.blendAlpha(this.alphaExpr != null ? (int) this.alphaExpr.evaluate(this.context.getDataStore()) : 255, 255);
    }

    /**
     * Returns -1 when h or height is absent or fails to parse; callers test for a value above 0 to
     * decide whether a size was given.
     */
    public float getHeight() {
        return this.heightExpr != null ? this.toPixels(this.heightExpr.evaluate(this.context.getDataStore())) : -1.0F;
    }

    /**
     * Shifts the left edge so that baseX becomes the center (1) or the right edge (2). A width of
     * 0 or less, such as an undeclared -1, leaves baseX unchanged. Example: right alignment, baseX
     * 300, width 120 gives 180.
     */
    protected float alignX(float baseX, float width) {
        if (width > 0.0F) {
            switch (this.horizontalAlign) {
                case 1:
                    baseX -= width / 2.0F;
                    break;
                case 2:
                    baseX -= width;
            }

        }
        return baseX;
    }

    /**
     * When srcid is declared, its value, truncated to a whole number, is added to the path through
     * withSuffix; a null path is returned unchanged.
     */
    public String getSrc() {
        String path = this.sourceRef.getValue(this.context.getDataStore());
        if (path != null && this.srcIdExpr != null) {
            path = AppUtils.withSuffix(path, String.valueOf((long) this.srcIdExpr.evaluate(this.context.getDataStore())));
        }
        return path;
    }

    /**
     * Same as alignX on the vertical axis: center subtracts half the height and bottom subtracts
     * all of it.
     */
    protected float alignY(float baseY, float height) {
        if (height > 0.0F) {
            switch (this.verticalAlign) {
                case 1:
                    baseY -= height / 2.0F;
                    break;
                case 2:
                    baseY -= height;
            }

        }
        return baseY;
    }

    public float getWidth() {
        return this.widthExpr != null ? this.toPixels(this.widthExpr.evaluate(this.context.getDataStore())) : -1.0F;
    }
}
