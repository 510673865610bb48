/*
 * Base class for elements that are driven by ticks and read from the shared data store. It holds
 * the element's name, its visibility and a bit set of flags collected from its expressions. tick
 * runs onTick at most once per tick value and contains any exception it throws. The setImage and
 * setIcon helpers write bitmaps into RemoteViews and add up their byte sizes until resetCounters
 * clears them.
 */
package widget.element;

import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.text.TextUtils;
import android.widget.RemoteViews;

import app.datastore.RenderElement;

import com.heytap.widgetengine.ScreenElementRoot;

import expression.BaseExpression;

import org.w3c.dom.Element;

/**
 * Subclasses override onTick to do their per-tick work and must call super.onTick so that
 * visibility is evaluated first.
 */
public abstract class ScreenElement implements RenderElement {
    private boolean visible;
    /**
     * Created only for elements with a non-empty name; it publishes visibility as 1 or 0 under the
     * element's name and the key "visibility".
     */
    private widget.fullscreen.DoubleVariable visibilityVar;
    /**
     * Set only when the visibility attribute is neither "true" nor "false"; while it is null,
     * visibility never changes after construction.
     */
    private BaseExpression visibilityExpr;
    protected final ScreenElementRoot context;
    protected final String name;
    /**
     * A bitwise OR of the flags from every expression passed through applyExpression and from
     * addFlags; bits are only ever added.
     */
    protected int flags;
    protected final StringBuilder debugInfo;
    /**
     * Bytes of bitmaps set through setImageBitmap since the last resetCounters; iconBytes does the
     * same for the two Icon helpers.
     */
    protected int bitmapBytes;
    protected int iconBytes;

    public ScreenElement(final Element element, final ScreenElementRoot root) {
        this.lastTick = -1;
        this.context = root;
        this.name = element.getAttribute("name");
        this.visible = true;
        // debugInfo must be assigned before appendDebug is called; the default builder is null, so
        // appendDebug records nothing unless a subclass overrides createDebugBuilder.
        this.debugInfo = this.createDebugBuilder();
        String visibilityStr = element.getAttribute("visibility");
        appendDebug("visibility", visibilityStr);
        // A missing attribute, which DOM getAttribute returns as an empty string, leaves the
        // element visible.
        if (!TextUtils.isEmpty(visibilityStr)) {
            if (visibilityStr.equalsIgnoreCase("false")) {
                this.visible = false;
            } else if (visibilityStr.equalsIgnoreCase("true")) {
                this.visible = true;
            } else {
                // When visibility is an expression, visible stays true until the first onTick
                // evaluates it.
                visibilityExpr = this.applyExpression(BaseExpression.parse(visibilityStr, root));
            }
        }
        updateVisibilityVar(visible);
    }

    /**
     * Starts at -1, so the first real tick value always runs.
     */
    private long lastTick;

    /**
     * Returns true only when the tick value differs from the last one seen. Example: tick(5),
     * tick(5), tick(6) runs onTick for the first and third calls only.
     */
    private boolean shouldTick(long tick) {
        if (tick != this.lastTick) {
            this.lastTick = tick;
            return true;
        }
        return false;
    }

    private void updateVisibilityVar(boolean visible) {
        if (!TextUtils.isEmpty(this.name)) {
            if (this.visibilityVar == null) {
                this.visibilityVar = new widget.fullscreen.DoubleVariable(this.name, "visibility", this.context.getDataStore(), true);
            }
            // The variable holds a double, so visibility is stored as 1.0 or 0.0.
            this.visibilityVar.setDouble(visible ? 1 : 0);
        }
    }

    @Override
    public RenderElement findElement(final String name) {
        // Matches only this element itself; an unnamed element has the name "" and so matches only
        // a search for "".
        return this.name.equals(name) ? this : null;
    }

    @Override
    public void tick(long tick) {
        // lastTick is updated before onTick runs, so an onTick that throws is not retried for the
        // same tick.
        if (shouldTick(tick)) {
            try {
                onTick(tick);
            } catch (Exception ex) {
                final String msg = ex.getMessage();
                com.heytap.widgetengine.util.WeLog.error("ScreenElement", "callTick error! " + msg);
                statistics.StatisticsUtils.sendCrashEventNoTheme(this.name +" call tick failed", ex);
            }
        }
    }

    protected void onTick(long tick) {
	    if (visibilityExpr != null) {
            // Any result above zero counts as visible. Example: 0.5 shows the element, while 0 or
            // -1 hides it.
            boolean visible = (this.visibilityExpr.evaluate(this.context.getDataStore()) > 0);
	        // The data store variable is written only when the visibility actually changes.
	        if (this.visible != visible) {
	            this.visible = visible;
	            updateVisibilityVar(visible);
            }
        }
    }

    /**
     * Returns its argument so that a call can wrap a parse inline; null is passed through and adds
     * no flags.
     */
    final public BaseExpression applyExpression(BaseExpression expr) {
        if (expr != null) {
            flags |= expr.getFlags();
        }
        return expr;
    }

    final public void addFlags(int flags) {
        this.flags |= flags;
    }

    // For debugging purpose
    protected StringBuilder createDebugBuilder() {
        // Returning null turns off debug collection; a subclass can return a builder to collect
        // the attributes passed to appendDebug.
        return null;
    }

    public int getBitmapBytes() {
        return bitmapBytes;
    }

    public int getFlags() {
        return flags;
    }

    public boolean isVisible() {
        return this.visible;
    }

    protected final void appendDebug(String key, String value) {
        if ((this.debugInfo != null) && (!TextUtils.isEmpty(value))) {
            this.debugInfo.append(key).append(value);
        }
    }

    /**
     * Clears both byte counters, so the caller can measure the bitmap size of one render pass at a
     * time.
     */
    public void resetCounters() {
        this.bitmapBytes = 0;
        this.iconBytes = 0;
    }

    public void setIconBitmap(RemoteViews target, int viewId, String methodName, Bitmap bitmap) {
        // A null target or bitmap sets nothing and counts nothing.
        if (target == null || bitmap == null) {
            return;
        }
        target.setIcon(viewId, methodName, Icon.createWithBitmap(bitmap));
        // The full allocation size is counted, which can be larger than width × height × bytes per
        // pixel for a reused bitmap.
        this.iconBytes += bitmap.getAllocationByteCount();
    }

    public void setImageBitmap(RemoteViews target, int viewId, Bitmap bitmap) {
        if (target != null) {
            // Unlike the icon helpers, this passes a null bitmap on to the target; only a non-null
            // bitmap is counted.
            target.setImageViewBitmap(viewId, bitmap);
            if (bitmap != null) {
                this.bitmapBytes += bitmap.getAllocationByteCount();
            }
        }
    }

    public void setImageIcon(RemoteViews target, int viewId, Bitmap bitmap) {
        if (target == null || bitmap == null) {
            return;
        }
        target.setImageViewIcon(viewId, Icon.createWithBitmap(bitmap));
        this.iconBytes += bitmap.getAllocationByteCount();
    }
}
