/*
 * Builds a ViewFlipper container for the element's children, either as a real view tree for an
 * in-app preview (createPreview) or as nested RemoteViews for the widget host (createRemoteView).
 * Both paths do nothing below Android 12 (API 31). They place the flipper at the element's x and y
 * with its width and height. They then pass the new flipper and its generated id to each eligible
 * child, so the child attaches itself inside the flipper rather than the outer parent. Children
 * that allow overlay are left out, and image children are switched to icon mode first.
 */
package widget.element;

import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.ViewFlipper;

import app.datastore.LayoutIds;
import app.datastore.RenderContext;
import app.datastore.WidgetException;

import com.heytap.widgetengine.ScreenElementRoot;
import com.heytap.widgetengine.util.RemoteViewsUtil;
import com.heytap.widgetengine.util.WeLog;

import org.w3c.dom.Element;

/**
 * ViewFlipper元素
 */
public class FlipperElement extends ElementGroup {
    /**
     * Flip delay in milliseconds; 100 is both the default and the marker that means the layout's
     * own interval is left untouched.
     */
    private int flipInterval = 100;

    public FlipperElement(ElementFactory factory, Element element, ScreenElementRoot context) throws WidgetException {
        super(factory, element, context);
        String intervalStr = element.getAttribute("interval");
        if (!TextUtils.isEmpty(intervalStr)) {
            try {
                // Values below 50 are raised to 50, e.g. "30" gives 50 while "500" stays 500; text
                // that doesn't parse keeps 100.
                this.flipInterval = Math.max(50, Integer.parseInt(intervalStr));
            } catch (Exception e) {
                // Ignore invalid interval.
            }
        }
    }

    @Override
    public void createPreview(RenderContext renderContext, ViewGroup rootView, int parentViewId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return;
        }

        // A fresh id lets several flippers share one parent and lets children address this one
        // through parentViewId.
        int viewId = View.generateViewId();
        LayoutInflater inflater = LayoutInflater.from(renderContext.context);
        // Inflated without attaching so it can get its own id and layout params before it is added
        // to the parent.
        ViewGroup view = (ViewGroup) inflater.inflate(LayoutIds.VIEW_FLIPPER, rootView, /*attachToRoot=*/false);
        view.setId(viewId);

        // The interval is pushed only when it differs from 100, and only if the layout really
        // produced a ViewFlipper.
        if (this.flipInterval != 100 && view instanceof ViewFlipper) {
            ((ViewFlipper) view).setFlipInterval(this.flipInterval);
        }
        float x = getX();
        float y = getY();
        int w = (int) getWidth();
        int h = (int) getHeight();
        // Placement is expressed as start and top margins inside the parent FrameLayout;
        // fractional values are truncated, e.g. x 12.7 becomes a 12 px margin.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMarginStart((int) x);
        layoutParams.topMargin = (int) y;
        layoutParams.width = w;
        layoutParams.height = h;

        // The parent is looked up by id under rootView, so it must already have been added there
        // earlier in the same pass.
        ViewGroup group = rootView.findViewById(parentViewId);
        group.addView(view, layoutParams);

        // A hidden flipper is still built here, only INVISIBLE, whereas the remote path skips
        // hidden flippers entirely.
        int vis = (isVisible() ? View.VISIBLE : View.INVISIBLE);
        this.groupView = view;
        this.groupView.setVisibility(vis);
        if (WeLog.isDebugEnabled()) {
            WeLog.debug("ViewFlipper", "x=" + getX() + " y=" + getY() + " width=" + getWidth() + " height=" + getHeight());
        }
        // Children receive the flipper itself as rootView and its id as parentViewId; findViewById
        // returns the view itself when the id matches, so each child is added directly inside the
        // flipper.
        for (ScreenElement child : children) {
            if (child instanceof ViewElement) {
                ViewElement viewEl = (ViewElement) child;
                if (viewEl.isOverlayAllowed()) {
                    continue;
                }

                if (child instanceof ImageWidget) {
                    ImageWidget img = (ImageWidget) child;
                    img.setAsIcon(true);
                }
                viewEl.createPreview(renderContext, view, viewId);
            }
        }
    }

    @Override
    public void createRemoteView(RenderContext renderContext, RemoteViews remoteViews, int parentViewId) {
        // Unlike the preview, an invisible flipper is not added to the remote tree at all, so none
        // of its children are either.
        if (!isVisible()) {
            WeLog.debug("ViewFlipper", "isVisible is false!");
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return;
        }

        int viewId = View.generateViewId();
        // The three-argument RemoteViews constructor gives the inflated root the id viewId, which
        // is why the API 31 check above comes first.
        RemoteViews view = new RemoteViews(renderContext.hostContext.getPackageName(), LayoutIds.VIEW_FLIPPER, viewId);
        remoteViews.addView(parentViewId, view);
        // Sent as a reflective setInt call on the remote flipper, again only when the interval
        // differs from 100.
        if (this.flipInterval != 100) {
            view.setInt(viewId, "setFlipInterval", this.flipInterval);
        }

        // Size and start/top margin are applied on the remote flipper by the shared helper,
        // mirroring the layout params of the preview path.
        RemoteViewsUtil.setViewLayoutSizeWithDp("ViewFlipper", renderContext, view, viewId, getWidth(), getHeight());
        RemoteViewsUtil.setViewLayoutMarginWithDp("ViewFlipper", renderContext, view, viewId, getX(), getY());
        if (WeLog.isDebugEnabled()) {
            WeLog.debug("ViewFlipper", "x=" + getX() + " y=" + getY() + " width=" + getWidth() + " height=" + getHeight() + " setFlipInterval " + this.flipInterval);
        }
        for (ScreenElement child : children) {
            if (child instanceof ViewElement) {
                ViewElement viewEl = (ViewElement) child;
                if (viewEl.isOverlayAllowed()) {
                    continue;
                }

                if (child instanceof ImageWidget) {
                    ImageWidget img = (ImageWidget) child;
                    img.setAsIcon(true);
                }
                // Each child adds its RemoteViews under viewId inside the nested flipper, not into
                // the outer remoteViews.
                viewEl.createRemoteView(renderContext, view, viewId);
            }
        }
    }
}
