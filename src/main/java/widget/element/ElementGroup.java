/*
 * Builds a group element from an XML element by asking a factory for one child per child element,
 * then renders the group and its children either as a live view tree for preview or as nested
 * RemoteViews. When the clip attribute is true, an extra container takes the group's size and
 * position and wraps an unpositioned content layout. Otherwise the content layout itself carries
 * the group's size and margins. Children with overlay allowed are left out of the normal pass and
 * are drawn instead by addRemoteChildren or addViewChildren into whatever parent the caller
 * supplies. Ticks, lookups, bitmap byte totals, flags and counter resets are passed down to the
 * children recursively. Below API 31 the render methods only log a fallback.
 */
package widget.element;

import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import app.datastore.RenderElement;
import app.datastore.IdRes;
import app.datastore.LayoutIds;
import app.datastore.RenderContext;
import app.datastore.WidgetException;

import com.heytap.widgetengine.ScreenElementRoot;
import com.heytap.widgetengine.util.RemoteViewsUtil;
import com.heytap.widgetengine.util.WeLog;

import compat.ApiFallbackLogger;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ElementGroup extends ViewElement {
    /**
     * Children in document order. This order decides the order in which views are added, and which
     * match findElement returns first. It holds only the non-null results from the factory.
     */
    protected ArrayList<ScreenElement> children = new ArrayList();
    /**
     * Set from the "clip" attribute. Boolean.parseBoolean gives true only for "true" in any letter
     * case, and false for every other value.
     */
    private boolean clipChildren = false;
    /**
     * The view whose layout updatePreview changes. With clipping it is the clip container,
     * otherwise the content group. It stays null until createPreview runs on API 31 or later.
     */
    protected ViewGroup groupView;
    static final String TAG = "ElementGroup";

    /**
     * Second pass for overlay children. Only those with isOverlayAllowed true are rendered,
     * directly under parentId, so they skip this group's container and offsets. Children that are
     * not a ViewElement are ignored.
     */
    public void addRemoteChildren(RenderContext renderContext, RemoteViews remoteViews, int parentId) {
        Iterator<ScreenElement> it = this.children.iterator();
        while (it.hasNext()) {
            ScreenElement next = it.next();
            if (next instanceof ViewElement) {
                ViewElement viewElement = (ViewElement) next;
                if (viewElement.isOverlayAllowed()) {
                    viewElement.createRemoteView(renderContext, remoteViews, parentId);
                }
            }
        }
    }

    /**
     * Preview form of addRemoteChildren. It adds only the overlay-allowed view children, straight
     * into the caller's viewGroup under parentId.
     */
    public void addViewChildren(RenderContext renderContext, ViewGroup viewGroup, int parentId) {
        Iterator<ScreenElement> it = this.children.iterator();
        while (it.hasNext()) {
            ScreenElement next = it.next();
            if (next instanceof ViewElement) {
                ViewElement viewElement = (ViewElement) next;
                if (viewElement.isOverlayAllowed()) {
                    viewElement.createPreview(renderContext, viewGroup, parentId);
                }
            }
        }
    }

    /**
     * Only element nodes become children. Text, comment and whitespace nodes are skipped, and a
     * null result from the factory drops that node without notice. The null check runs only after
     * super has already been called with the same element.
     */
    public ElementGroup(ElementFactory elementFactory, Element element, ScreenElementRoot screenElementRoot) throws WidgetException {
        super(element, screenElementRoot);
        if (element != null) {
            this.clipChildren = Boolean.parseBoolean(element.getAttribute("clip"));
            NodeList childNodes = element.getChildNodes();
            int length = childNodes.getLength();
            for (int i = 0; i < length; i++) {
                Node node = childNodes.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    ScreenElement child = elementFactory.createElement((Element) node, screenElementRoot);
                    if (child != null) {
                        this.children.add(child);
                    }
                }
            }
        } else {
            throw new WidgetException("node is null");
        }
    }

    @Override
    public void release() {
        // Only ViewElement children are released. The child list and groupView are kept.
        Iterator<ScreenElement> it = this.children.iterator();
        while (it.hasNext()) {
            ScreenElement next = it.next();
            if (next instanceof ViewElement) {
                ((ViewElement) next).release();
            }
        }
    }

    @Override // widget.element.ViewElement
    public void createPreview(RenderContext renderContext, ViewGroup viewGroup, int parentId) {
        // Rendering needs API 31 (S). Lower levels log a fallback and add no views.
        boolean supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
        if (supported) {
            ViewGroup containerGroup = viewGroup;
            int containerId = parentId;
            // With clipping, a container inflated from the clip layout gets the group's position
            // and size. The content group is then added to it without explicit params, so the
            // children lay out inside a box the size of the group.
            if (this.clipChildren) {
                containerId = View.generateViewId();
                // Inflated with attachToRoot false, so it is attached below with explicit
                // FrameLayout params.
                containerGroup = (ViewGroup) LayoutInflater.from(renderContext.context).inflate(LayoutIds.clipGroupLayout, viewGroup, false);
                containerGroup.setId(containerId);
                float x = getX();
                float y = getY();
                int width = (int) getWidth();
                int height = (int) getHeight();
                // WRAP_CONTENT is overwritten at once by width and height. Float to int
                // truncates, so an x of 10.7 gives a margin of 10.
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMarginStart((int) x);
                layoutParams.topMargin = (int) y;
                layoutParams.width = width;
                layoutParams.height = height;
                ((ViewGroup) viewGroup.findViewById(parentId)).addView(containerGroup, layoutParams);
                this.groupView = containerGroup;
                // An invisible group still keeps its layout space.
                containerGroup.setVisibility(isVisible() ? View.VISIBLE : View.INVISIBLE);
                WeLog.debug(TAG, "group clip children true, x=" + getX() + " y=" + getY() + " width=" + getWidth() + " height=" + getHeight());
            }
            // Every render makes fresh generated ids, so calling createPreview again adds a new
            // subtree instead of reusing the earlier one.
            int contentId = View.generateViewId();
            ViewGroup contentGroup = (ViewGroup) LayoutInflater.from(renderContext.context).inflate(LayoutIds.groupLayout, containerGroup, false);
            contentGroup.setId(contentId);
            // Without clipping, containerGroup is still the caller's viewGroup and containerId is
            // parentId. So the content group is sized and positioned directly in the caller's
            // parent.
            if (!this.clipChildren) {
                float x = getX();
                float y = getY();
                int width = (int) getWidth();
                int height = (int) getHeight();
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMarginStart((int) x);
                layoutParams.topMargin = (int) y;
                layoutParams.width = width;
                layoutParams.height = height;
                ((ViewGroup) containerGroup.findViewById(containerId)).addView(contentGroup, layoutParams);
                this.groupView = contentGroup;
                contentGroup.setVisibility(isVisible() ? View.VISIBLE : View.INVISIBLE);
                if (WeLog.isDebugEnabled()) {
                    WeLog.debug(TAG, "group clip children false, visibility=" + isVisible() + ", x=" + getX() + " y=" + getY() + " width=" + getWidth() + " height=" + getHeight());
                }
            } else {
                ((ViewGroup) containerGroup.findViewById(containerId)).addView(contentGroup);
            }
            // Only non-overlay children go into the content group. Overlay children are left for
            // addViewChildren.
            Iterator<ScreenElement> it = this.children.iterator();
            while (it.hasNext()) {
                ScreenElement next = it.next();
                if (next instanceof ViewElement) {
                    ViewElement viewElement = (ViewElement) next;
                    if (!viewElement.isOverlayAllowed()) {
                        viewElement.createPreview(renderContext, contentGroup, contentId);
                    }
                }
            }
        } else {
            ApiFallbackLogger.logPreviewFallback(null);
        }
    }

    @Override // widget.element.ViewElement
    public void createRemoteView(RenderContext renderContext, RemoteViews remoteViews, int parentId) {
        RemoteViews containerViews;
        int containerId;
        // Unlike createPreview, an invisible group adds nothing to the RemoteViews, so it keeps no
        // layout space.
        if (!isVisible()) {
            WeLog.debug(TAG, "isVisible is false!");
            return;
        }
        boolean supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
        if (supported) {
            // The size and margin setters act on the clip container when clipping, and on the
            // content views otherwise, the same split as in createPreview.
            if (this.clipChildren) {
                containerId = View.generateViewId();
                containerViews = new RemoteViews(renderContext.hostContext.getPackageName(), LayoutIds.clipGroupLayout, containerId);
                remoteViews.addView(parentId, containerViews);
                RemoteViewsUtil.setViewLayoutSizeWithDp(TAG, renderContext, containerViews, containerId, getWidth(), getHeight());
                RemoteViewsUtil.setViewLayoutMarginWithDp(TAG, renderContext, containerViews, containerId, getX(), getY());
                if (WeLog.isDebugEnabled()) {
                    WeLog.debug(TAG, "group clip children true, x=" + getX() + " y=" + getY() + " width=" + getWidth() + " height=" + getHeight());
                }
            } else {
                containerViews = remoteViews;
                containerId = parentId;
            }
            // The content layout is nested under containerId. Children are then attached under
            // contentId.
            int contentId = View.generateViewId();
            RemoteViews contentViews = new RemoteViews(renderContext.hostContext.getPackageName(), LayoutIds.groupLayout, contentId);
            containerViews.addView(containerId, contentViews);
            if (!this.clipChildren) {
                RemoteViewsUtil.setViewLayoutSizeWithDp(TAG, renderContext, contentViews, contentId, getWidth(), getHeight());
                RemoteViewsUtil.setViewLayoutMarginWithDp(TAG, renderContext, contentViews, contentId, getX(), getY());
                if (WeLog.isDebugEnabled()) {
                    WeLog.debug(TAG, "group clip children false, x=" + getX() + " y=" + getY() + " width=" + getWidth() + " height=" + getHeight());
                }
            }
            // Non-overlay children render into contentViews. Overlay children are left for
            // addRemoteChildren.
            Iterator<ScreenElement> it = this.children.iterator();
            while (it.hasNext()) {
                ScreenElement next = it.next();
                if (next instanceof ViewElement) {
                    ViewElement viewElement = (ViewElement) next;
                    if (!viewElement.isOverlayAllowed()) {
                        viewElement.createRemoteView(renderContext, contentViews, contentId);
                    }
                }
            }
        } else {
            ApiFallbackLogger.logRemoteViewFallback(null);
        }
    }

    @Override // widget.element.ViewElement
    public void updatePreview() {
        WeLog.debug(TAG, "updatePreView");
        // Applies visibility, then position and size, to groupView. Children are updated only
        // while the group is visible, so a hidden group's children keep their last layout until it
        // shows again.
        View view = this.groupView;
        if (view == null) {
            WeLog.debug(TAG, "view is null.");
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // nothing to update below API 31
        } else {
            view.setVisibility(isVisible() ? View.VISIBLE : View.INVISIBLE);
            if (isVisible()) {
                float x = getX();
                float y = getY();
                int width = (int) getWidth();
                int height = (int) getHeight();
                // The params are rebuilt, not edited. Any other setting on the old params returns
                // to the FrameLayout.LayoutParams defaults, and the float position is truncated,
                // so an x of 10.7 gives a margin of 10.
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMarginStart((int) x);
                layoutParams.topMargin = (int) y;
                layoutParams.width = width;
                layoutParams.height = height;
                this.groupView.setLayoutParams(layoutParams);
                WeLog.debug(TAG, "ElementGroup " + this.groupView.getId() + " setViewLayoutMargin x=" + x + " y=" + y);
                Iterator<ScreenElement> it = this.children.iterator();
                while (it.hasNext()) {
                    ScreenElement next = it.next();
                    if (next instanceof ViewElement) {
                        ((ViewElement) next).updatePreview();
                    }
                }
                return;
            }
            WeLog.debug(TAG, "view is INVISIBLE.");
        }
    }

    /**
     * The root size is view_width and view_height from the data store, times the screen scale,
     * truncated to int. For example, 180 at a scale of 2.5 gives 450 pixels. Any exception while
     * reading or scaling falls back to MATCH_PARENT in both directions.
     */
    public FrameLayout.LayoutParams makeRootLayoutParams() {
        try {
            return new FrameLayout.LayoutParams((int) (this.context.getDataStore().getNumber("view_width").floatValue() * this.context.getScreenScale()), (int) (this.context.getDataStore().getNumber("view_height").floatValue() * this.context.getScreenScale()));
        } catch (Exception e) {
            WeLog.warn(TAG, "makeRootContentPreview e=" + e.getMessage());
            return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    public void makeRootContentView(RenderContext renderContext, ViewGroup viewGroup, int parentId) {
        int rootId = IdRes.rootId;
        // Switching on a null cell size throws a NullPointerException. Any value other than the
        // three listed uses the default layout.
        String sizeType = this.context.getWidgetData().getCellSize();
        int layoutId;
        switch (sizeType) {
            case "w2_h2":
                layoutId = LayoutIds.widgetW2H2Layout;
                break;
            case "w4_h1":
                layoutId = LayoutIds.widgetW4H1Layout;
                break;
            case "w4_h2":
                layoutId = LayoutIds.widgetW4H2Layout;
                break;
            default:
                layoutId = LayoutIds.widgetDefaultLayout;
                break;
        }
        // Inflated with no parent, so its layout params come only from makeRootLayoutParams.
        ViewGroup rootGroup = (ViewGroup) LayoutInflater.from(renderContext.context).inflate(layoutId, (ViewGroup) null, false);
        rootGroup.setLayoutParams(makeRootLayoutParams());
        ((ViewGroup) viewGroup.findViewById(parentId)).addView(rootGroup);
        // createPreview looks up rootId inside rootGroup, so that id must be on rootGroup or one
        // of its descendants.
        createPreview(renderContext, rootGroup, rootId);
    }

    /**
     * RemoteViews form of makeRootContentView. It picks the same layout by cell size, adds it
     * under parentId, then renders this group under IdRes.rootId.
     */
    public void makeRootContentRemoteViews(RenderContext renderContext, RemoteViews remoteViews, int parentId) {
        String sizeType = this.context.getWidgetData().getCellSize();
        int rootId = IdRes.rootId;
        int layoutId;
        switch (sizeType) {
            case "w2_h2":
                layoutId = LayoutIds.widgetW2H2Layout;
                break;
            case "w4_h1":
                layoutId = LayoutIds.widgetW4H1Layout;
                break;
            case "w4_h2":
                layoutId = LayoutIds.widgetW4H2Layout;
                break;
            default:
                layoutId = LayoutIds.widgetDefaultLayout;
                break;
        }
        RemoteViews rootViews = new RemoteViews(renderContext.hostContext.getPackageName(), layoutId);
        remoteViews.addView(parentId, rootViews);
        // The root size is set only on API 31 or later. If reading it fails, the layout keeps its
        // own size and rendering still goes on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                RemoteViewsUtil.setViewLayoutSizeWithDp(TAG, renderContext, rootViews, rootId, this.context.getDataStore().getNumber("view_width").floatValue() * this.context.getScreenScale(), this.context.getDataStore().getNumber("view_height").floatValue() * this.context.getScreenScale());
            } catch (Exception e) {
                WeLog.warn(TAG, "makeRootContentRemoteViews e=" + e.getMessage());
            }
        }
        createRemoteView(renderContext, rootViews, rootId);
    }

    /**
     * Depth-first search: this element first, then each child's subtree in list order. It returns
     * the first match, or null if none is found.
     */
    @Override // widget.element.ScreenElement
    public RenderElement findElement(String name) {
        RenderElement found = super.findElement(name);
        if (found != null) {
            return found;
        }
        int size = this.children.size();
        for (int i = 0; i < size; i++) {
            RenderElement childFound = this.children.get(i).findElement(name);
            if (childFound != null) {
                return childFound;
            }
        }
        return null;
    }

    @Override // widget.element.ScreenElement
    public void tick(long tick) {
        // Children tick only while this group is visible, so hiding a group freezes its whole
        // subtree.
        super.tick(tick);
        if (isVisible()) {
            Iterator<ScreenElement> it = this.children.iterator();
            while (it.hasNext()) {
                it.next().tick(tick);
            }
        }
    }

    @Override // widget.element.ScreenElement
    public int getBitmapBytes() {
        int total = this.bitmapBytes;
        int size = this.children.size();
        int index = 0;
        while (index < size) {
            ScreenElement screenElement = this.children.get(index);
            index++;
            total += screenElement.getBitmapBytes();
        }
        return total;
    }

    @Override // widget.element.ScreenElement
    public int getFlags() {
        int combined = this.flags;
        int size = this.children.size();
        int index = 0;
        while (index < size) {
            ScreenElement screenElement = this.children.get(index);
            index++;
            combined |= screenElement.getFlags();
        }
        return combined;
    }

    @Override // widget.element.ScreenElement
    public void resetCounters() {
        // Resets this element's counters and then each child's, recursively.
        super.resetCounters();
        int size = this.children.size();
        for (int i = 0; i < size; i++) {
            this.children.get(i).resetCounters();
        }
    }
}
