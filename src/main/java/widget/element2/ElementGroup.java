/*
 * A container element that builds a child ViewElement for each XML child element through the
 * factory, drops null results, and mirrors the children in a FrameLayout. attach creates a new
 * FrameLayout, lays it out in the parent and attaches every child to it. attachChildren reuses a
 * FrameLayout it is given instead. Name lookup, flags and priority combine over the children, and
 * bounds, time and refresh calls pass down to them. refreshView needs container to have been set
 * by one of the two attach methods, and until then it only logs.
 */
package widget.element2;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.datastore.WidgetElement;

import com.heytap.widgetengine.ScreenElementRoot;
import com.heytap.widgetengine.util.WeLog;

import java.util.ArrayList;
import java.util.Iterator;

import widget.element.ElementFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ElementGroup extends ViewElement {
    /**
     * Null until attach or attachChildren runs, and refreshView checks it before using it.
     */
    private ViewGroup container;
    /**
     * Filled at construction in document order, and that order drives attach, lookup and every
     * pass over the children.
     */
    protected ArrayList<ViewElement> children = new ArrayList<>();

    public ElementGroup(ElementFactory elementFactory, Element element, ScreenElementRoot screenElementRoot, String scopeName) {
        super(element, screenElementRoot, scopeName);
        NodeList childNodes = element.getChildNodes();
        int length = childNodes.getLength();
        for (int index = 0; index < length; index++) {
            Node childNode = childNodes.item(index);
            if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                ViewElement child = elementFactory.createLayoutElement((Element) childNode, screenElementRoot, scopeName);
                if (child != null) {
                    this.children.add(child);
                }
            }
        }
    }

    /**
     * With a parent, it adds the view with new frame params. Without one, it updates only the
     * margins of the existing params and leaves the size unchanged.
     */
    private void layoutView(View view, ViewGroup viewGroup) {
        if (view == null) {
            return;
        }
        boolean visible = isVisible();
        // With GONE a hidden group takes no space, unlike the INVISIBLE text label.
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
        float width = getWidth();
        float height = getHeight();
        // A size of zero or less means wrap content.
        int viewWidth = width > 0.0f ? (int) width : ViewGroup.LayoutParams.WRAP_CONTENT;
        int viewHeight = height > 0.0f ? (int) height : ViewGroup.LayoutParams.WRAP_CONTENT;
        // The position truncates toward zero, so an x of 12.8 becomes a left margin of 12.
        int x = (int) getX();
        int y = (int) getY();
        if (viewGroup != null) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(viewWidth, viewHeight);
            layoutParams.topMargin = y;
            // This uses leftMargin, which does not mirror in right-to-left layouts, unlike the
            // start margin that the text label uses.
            layoutParams.leftMargin = x;
            viewGroup.addView(view, layoutParams);
            if (WeLog.isDebugEnabled()) {
                WeLog.debug("ElementGroup", "makeContentView bindView:" + this.name + " x=" + x + " y=" + y + " width=" + viewWidth + " height=" + viewHeight + " vsb=" + visible);
                return;
            }
            return;
        }
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Params that carry no margins are left unchanged.
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
            marginLayoutParams.topMargin = y;
            marginLayoutParams.leftMargin = x;
            view.setLayoutParams(layoutParams);
        }
        if (WeLog.isDebugEnabled()) {
            WeLog.debug("ElementGroup", "updateContentView bindView:" + this.name + " x=" + x + " y=" + y + " width=" + viewWidth + " height=" + viewHeight + " vsb=" + visible);
        }
    }

    @Override
    public void attach(Activity activity, ViewGroup viewGroup) {
        // Each attach makes a new FrameLayout and replaces container with it.
        FrameLayout frameLayout = new FrameLayout(activity);
        this.container = frameLayout;
        layoutView(frameLayout, viewGroup);
        Iterator<ViewElement> it = this.children.iterator();
        while (it.hasNext()) {
            it.next().attach(activity, frameLayout);
        }
    }

    /**
     * Children attach straight into frameLayout, and the group's own visibility, size and position
     * are not applied to it.
     */
    public void attachChildren(Activity activity, FrameLayout frameLayout) {
        this.container = frameLayout;
        Iterator<ViewElement> it = this.children.iterator();
        while (it.hasNext()) {
            it.next().attach(activity, frameLayout);
        }
    }

    @Override
    public WidgetElement findElement(String name) {
        // The group's own match wins first. After that, children are searched depth first in
        // order, and the first hit is returned.
        WidgetElement found = super.findElement(name);
        if (found != null) {
            return found;
        }
        int size = this.children.size();
        for (int index = 0; index < size; index++) {
            WidgetElement childFound = this.children.get(index).findElement(name);
            if (childFound != null) {
                return childFound;
            }
        }
        return null;
    }

    @Override
    public int getFlags() {
        // The flags are ORed over all children, so any clickable child makes the group report the
        // clickable flag.
        int flags = this.flags;
        int size = this.children.size();
        for (int index = 0; index < size; index++) {
            flags |= this.children.get(index).getFlags();
        }
        return flags;
    }

    @Override
    public int getPriority() {
        int size = this.children.size();
        // Only the children's priorities are summed, without the group's own, so an empty group
        // gives 0.
        int priority = 0;
        for (int index = 0; index < size; index++) {
            priority += this.children.get(index).getPriority();
        }
        return priority;
    }

    @Override
    public void onBoundsChanged(int bounds) {
        Iterator<ViewElement> it = this.children.iterator();
        while (it.hasNext()) {
            it.next().onBoundsChanged(bounds);
        }
    }

    public void onTimeChanged(long time) {
        // The group always ticks, but its children tick only while it is visible, so children of a
        // hidden group miss those ticks.
        super.tick(time);
        if (isVisible()) {
            Iterator<ViewElement> it = this.children.iterator();
            while (it.hasNext()) {
                it.next().tick(time);
            }
        }
    }

    @Override
    public void refreshView() {
        WeLog.debug("ElementGroup", "updateContentView");
        ViewGroup viewGroup = this.container;
        if (viewGroup != null) {
            // A null parent selects the update path in layoutView, which reapplies visibility and
            // margins only.
            layoutView(viewGroup, null);
            // Children refresh only on API 31 and up, matching the level at which text elements
            // inflate views.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Iterator<ViewElement> it = this.children.iterator();
                while (it.hasNext()) {
                    it.next().refreshView();
                }
                return;
            }
            return;
        }
        WeLog.debug("ElementGroup", "view is null.");
    }
}
