/*
 * Builds one child element for each child XML element and shows them inside a flipping layout,
 * both on the widget and in the preview. Children render into the flipper's own view id, so each
 * child's layout calls target the flipper as their parent. Tree-wide queries pass through it.
 * findElement searches the flipper itself and then its children, ticks and counter resets recurse,
 * bitmap byte counts are summed and flags are combined by OR. The flip interval comes from an
 * optional attribute and is sent to the view only when it differs from 100.
 */
package widget.element;

import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.ViewFlipper;

import app.datastore.RenderElement;
import app.datastore.LayoutIds;
import app.datastore.RenderContext;
import app.datastore.WidgetException;

import com.heytap.widgetengine.ScreenElementRoot;
import com.heytap.widgetengine.util.RemoteViewsUtil;
import com.heytap.widgetengine.util.WeLog;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ViewFlipperElement extends ViewElement {
    /**
     * Holds only the non-null results from the factory, in XML order; rendering, search and
     * ticking all follow that order.
     */
    protected ArrayList<ScreenElement> children = new ArrayList();
    private ViewGroup flipper;
    /**
     * The flip interval in milliseconds; 100 also serves as the value meaning not set.
     */
    private int interval = 100;

    public ViewFlipperElement(ElementFactory factory, Element node, ScreenElementRoot root) throws WidgetException {
        super(node, root);
        if (node == null) {
            throw new WidgetException("node is null");
        } else {
            NodeList varList = node.getChildNodes();
            int len = varList.getLength();

            ScreenElement se;
            for (int i = 0; i < len; ++i) {
                Node child = varList.item(i);
                // Text and comment nodes are skipped, and a null result from the factory is
                // dropped.
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    se = factory.createElement((Element) child, root);
                    if (se != null) {
                        this.children.add(se);
                    }
                }
            }

            String interval = node.getAttribute("interval");
            if (!TextUtils.isEmpty(interval)) {
                try {
                    // Values below 50 are raised to 50, so "30" gives 50 while "250" stays 250.
                    // Text that does not parse, such as "fast", leaves 100 in place.
                    this.interval = Math.max(50, Integer.parseInt(interval));
                } catch (Exception e) {
                }
            }

        }
    }

    @Override
    public void createPreview(RenderContext context, ViewGroup parent, int parentResId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int viewId = View.generateViewId();
            LayoutInflater inflater = LayoutInflater.from(context.context);
            int layoutId = LayoutIds.viewFlipper;
            ViewGroup flipper = (ViewGroup) inflater.inflate(layoutId, parent, false);
            flipper.setId(viewId);
            // An explicit 100 is handled like a missing attribute, leaving the inflated layout's
            // interval. The instanceof check covers a layout whose root is some other ViewGroup.
            if (this.interval != 100 && flipper instanceof ViewFlipper) {
                ((ViewFlipper) flipper).setFlipInterval(this.interval);
            }

            // Position uses the raw X and Y without alignX or alignY, and sizes are not adjusted.
            // A width of -1 therefore acts as MATCH_PARENT and -2 as WRAP_CONTENT.
            float x = this.getX();
            float y = this.getY();
            int w = (int) this.getWidth();
            int h = (int) this.getHeight();
            android.widget.FrameLayout.LayoutParams lp = new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMarginStart((int) x);
            lp.topMargin = (int) y;
            lp.width = w;
            lp.height = h;
            ((ViewGroup) parent.findViewById(parentResId)).addView(flipper, lp);
            this.flipper = flipper;
            // Unlike createRemoteView, a hidden flipper is still inflated and kept invisible, so
            // updatePreview can show it later.
            this.flipper.setVisibility(this.isVisible() ? View.VISIBLE : View.INVISIBLE);
            if (WeLog.isDebugEnabled()) {
                WeLog.debug("ViewFlipper", "x=" + this.getX() + " y=" + this.getY() + " width=" + this.getWidth() + " height=" + this.getHeight() + " setFlipInterval " + this.interval);
            }

            Iterator iterator = this.children.iterator();

            while (iterator.hasNext()) {
                ScreenElement child = (ScreenElement) iterator.next();
                if (child instanceof ViewElement) {
                    ViewElement viewChild = (ViewElement) child;
                    // Children that allow overlay are left out of the flipper. ImageWidget
                    // children are switched to icon mode before they render.
                    if (!viewChild.isOverlayAllowed()) {
                        if (child instanceof ImageWidget) {
                            ((ImageWidget) child).setAsIcon(true);
                        }

                        // Children receive viewId as their parent id. Their findViewById call on
                        // the flipper returns the flipper itself, because View.findViewById
                        // matches the view's own id.
                        viewChild.createPreview(context, flipper, viewId);
                    }
                }
            }

        }
    }

    @Override
    public void createRemoteView(RenderContext context, RemoteViews remoteViews, int parentId) {
        if (!this.isVisible()) {
            WeLog.debug("ViewFlipper", "isVisible is false!");
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                int viewId = View.generateViewId();
                RemoteViews remoteContainer = new RemoteViews(context.host.getPackageName(), LayoutIds.viewFlipper, viewId);
                remoteViews.addView(parentId, remoteContainer);
                // setInt invokes setFlipInterval on the flipper view by name when the host applies
                // the RemoteViews.
                if (this.interval != 100) {
                    remoteContainer.setInt(viewId, "setFlipInterval", this.interval);
                }

                RemoteViewsUtil.setViewLayoutSizeWithDp("ViewFlipper", context, remoteContainer, viewId, this.getWidth(), this.getHeight());
                RemoteViewsUtil.setViewLayoutMarginWithDp("ViewFlipper", context, remoteContainer, viewId, this.getX(), this.getY());
                if (WeLog.isDebugEnabled()) {
                    WeLog.debug("ViewFlipper", "x=" + this.getX() + " y=" + this.getY() + " width=" + this.getWidth() + " height=" + this.getHeight() + " setFlipInterval " + this.interval);
                }

                Iterator iterator = this.children.iterator();

                while (iterator.hasNext()) {
                    ScreenElement child = (ScreenElement) iterator.next();
                    if (child instanceof ViewElement) {
                        ViewElement viewChild = (ViewElement) child;
                        if (!viewChild.isOverlayAllowed()) {
                            if (child instanceof ImageWidget) {
                                ((ImageWidget) child).setAsIcon(true);
                            }

                            // Each child nests inside remoteContainer under viewId, so children
                            // are flipped rather than laid over the parent.
                            viewChild.createRemoteView(context, remoteContainer, viewId);
                        }
                    }
                }
            }

        }
    }

    @Override
    public void updatePreview() {
        WeLog.debug("ViewFlipper", "updatePreView");
        if (this.flipper == null) {
            WeLog.debug("ViewFlipper", "view is null.");
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Visibility is always updated. Layout and children are refreshed only while the
                // flipper is visible, so a hidden flipper keeps its last layout until it is shown
                // again.
                this.flipper.setVisibility(this.isVisible() ? View.VISIBLE : View.INVISIBLE);
                if (this.isVisible()) {
                    float x = this.getX();
                    float y = this.getY();
                    int w = (int) this.getWidth();
                    int h = (int) this.getHeight();
                    android.widget.FrameLayout.LayoutParams lp = new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.setMarginStart((int) x);
                    lp.topMargin = (int) y;
                    lp.width = w;
                    lp.height = h;
                    this.flipper.setLayoutParams(lp);
                    WeLog.debug("ViewFlipper", "ElementGroup " + this.flipper.getId() + " setViewLayoutMargin x=" + x + " y=" + y);
                    Iterator iterator = this.children.iterator();

                    while (iterator.hasNext()) {
                        ScreenElement child = (ScreenElement) iterator.next();
                        // Only ViewElement children have preview views to rebind.
                        if (child instanceof ViewElement) {
                            ((ViewElement) child).updatePreview();
                        }
                    }
                } else {
                    WeLog.debug("ViewFlipper", "view is INVISIBLE.");
                }
            }

        }
    }

    @Override
    public RenderElement findElement(String name) {
        // The flipper's own match wins. After that, children are searched in order and the first
        // non-null result is returned, or null when nothing matches.
        RenderElement e = super.findElement(name);
        if (e != null) {
            return e;
        } else {
            int cnt = this.children.size();

            for (int i = 0; i < cnt; ++i) {
                e = this.children.get(i).findElement(name);
                if (e != null) {
                    return e;
                }
            }

            return null;
        }
    }

    @Override
    public void tick(long currentTime) {
        super.tick(currentTime);
        // Children of a hidden flipper receive no ticks.
        if (this.isVisible()) {
            Iterator iterator = this.children.iterator();

            while (iterator.hasNext()) {
                ScreenElement child = (ScreenElement) iterator.next();
                child.tick(currentTime);
            }
        }

    }

    @Override
    public int getBitmapBytes() {
        // Adds each child's count to the flipper's own; the children recurse in turn when they are
        // containers.
        int result = this.bitmapBytes;
        int size = this.children.size();

        for (int i = 0; i < size; ++i) {
            result += this.children.get(i).getBitmapBytes();
        }

        return result;
    }

    @Override
    public int getFlags() {
        // For example, a clickable button child makes the flipper report FLAG_CLICKABLE as well.
        int flags = this.flags;
        int size = this.children.size();

        for (int i = 0; i < size; ++i) {
            flags |= this.children.get(i).getFlags();
        }

        return flags;
    }

    @Override
    public void resetCounters() {
        // The flipper's own counters reset first, then each child's in list order.
        super.resetCounters();
        int size = this.children.size();

        for (int i = 0; i < size; ++i) {
            this.children.get(i).resetCounters();
        }

    }

    @Override
    public void release() {
        // Only ViewElement children are released; other child elements are left as they are.
        Iterator iterator = this.children.iterator();

        while (iterator.hasNext()) {
            ScreenElement element = (ScreenElement) iterator.next();
            if (element instanceof ViewElement) {
                ((ViewElement) element).release();
            }
        }

    }
}
