/*
 * Shows a run of bitmaps, each named by sourceName, a counter and format, as children of a
 * container whose flip interval can be set, built either as a live preview view or as RemoteViews.
 * The constructor reads the flip interval and the from and to bounds, each a literal integer or an
 * expression, and onTick re-evaluates expression bounds against the data store while the element
 * is visible. createPreview inflates the group and keeps it in container so updatePreview can
 * rebuild its children later, and createRemoteView builds a matching RemoteViews tree. Both paths
 * work only on Android S and above, and otherwise report through the fallback warner.
 */
package widget.element;

import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.ViewFlipper;

import app.datastore.LayoutIds;
import app.datastore.RenderContext;
import com.heytap.widgetengine.ScreenElementRoot;
import com.heytap.widgetengine.util.RemoteViewsUtil;
import com.heytap.widgetengine.util.WeLog;
import compat.ApiFallbackLogger;
import compat.ApiFallbackWarner;
import expression.BaseExpression;
import org.w3c.dom.Element;
import widget.fullscreen.VariableBitmap;

public class SourceImageElement extends ViewElement {

    /**
     * Default flip interval in milliseconds; both rendering paths push a value to the container
     * only when it differs from this 100.
     */
    private int flipInterval = 100; // ms

    private String sourceName;

    private String format;

    /**
     * Lower bound of the image run; stays 0 when the "from" attribute is empty, and is overwritten
     * each tick when fromExpression is set.
     */
    private int fromIndex;

    private int toIndex;

    private BaseExpression fromExpression;

    private BaseExpression toExpression;

    /**
     * Preview group created by createPreview; updatePreview does nothing while it is still null.
     */
    private ViewGroup container;

    public SourceImageElement(Element node, ScreenElementRoot root) {
        super(node, root);
        String space = node.getAttribute("space");
        if (!TextUtils.isEmpty(space)) {
            try {
                // Values below 50 are raised to 50, so "space=20" gives 50 ms; a non-numeric value
                // is ignored and the interval stays 100.
                flipInterval = Math.max(50, Integer.parseInt(space));
            } catch (Exception ignore) {
            }
        }

        sourceName = node.getAttribute("sourceName");
        format = node.getAttribute("format");

        String from = node.getAttribute("from");
        if (!TextUtils.isEmpty(from)) {
            try {
                fromIndex = Integer.parseInt(from);
            } catch (Exception e) {
                // A non-integer "from" is treated as an expression, leaving fromIndex at 0 until
                // onTick evaluates it.
                fromExpression = applyExpression(BaseExpression.parse(from, root));
            }
        }

        String to = node.getAttribute("to");
        if (!TextUtils.isEmpty(to)) {
            try {
                toIndex = Integer.parseInt(to);
            } catch (Exception e) {
                toExpression = applyExpression(BaseExpression.parse(to, root));
            }
        }
    }

    @Override
    protected void onTick(long currentTimeMillis) {
        super.onTick(currentTimeMillis);

        if (!isVisible()) {
            return;
        }

        // Expression results are cast to int, so 4.9 becomes 4; hidden elements skip this and keep
        // their last bounds.
        if (fromExpression != null) {
            fromIndex = (int) fromExpression.evaluate(context.getDataStore());
        }

        if (toExpression != null) {
            toIndex = (int) toExpression.evaluate(context.getDataStore());
        }
    }

    @Override
    void release() {
    }

    @Override
    public void createPreview(RenderContext context, ViewGroup root, int parentId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int layoutId = LayoutIds.sourceImageGroup;
            int viewId = View.generateViewId();
            LayoutInflater inflater = LayoutInflater.from(context.context);
            ViewGroup view = (ViewGroup) inflater.inflate(layoutId, root, false);
            view.setId(viewId);
            ViewGroup parent = root.findViewById(parentId);
            parent.addView(view);
            // Kept so updatePreview can lay out the same group again without inflating a new one.
            container = view;

            layoutImages(view);

        } else {
            ApiFallbackWarner.previewUnsupported(null);
        }
    }

    @Override
    public void createRemoteView(RenderContext context, RemoteViews root, int parentId) {
        if (!isVisible()) {
            WeLog.debug("SourceImage", "isVisible is false!");
            return;
        }

        if (WeLog.isDebugEnabled()) {
            WeLog.debug("SourceImage", "sourceName=" + sourceName + " format=" + format
                    + " from=" + fromIndex + " to=" + toIndex + "space=" + flipInterval);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int layoutId = LayoutIds.sourceImageGroup;
            int viewId = View.generateViewId();
            RemoteViews view = new RemoteViews(context.hostContext.getPackageName(), layoutId, viewId);
            root.addView(parentId, view);

            // Sets the interval by method name on the remote view, only when the constructor
            // changed it from the default.
            if (flipInterval != 100) {
                view.setInt(viewId, "setFlipInterval", flipInterval);
            }

            float width = getWidth();
            float height = getHeight();
            RemoteViewsUtil.setViewLayoutSizeWithDp(
                    "SourceImage", context, view, viewId, width, height);
            RemoteViewsUtil.setViewLayoutMarginWithDp(
                    "SourceImage", context, view, viewId, getX(), getY());

            if (WeLog.isDebugEnabled()) {
                WeLog.debug("SourceImage", "x=" + getX() + " y=" + getY()
                        + " width=" + width + " height=" + height);
            }

            // The bounds are inclusive and only set the number of children, while j restarts at 0
            // for naming: from=3, to=5 adds three images named sourceName0format,
            // sourceName1format and sourceName2format. If to is below from, no images are added.
            int i = fromIndex;
            int j = 0;
            for (; i <= toIndex; i++, j++) {
                addRemoteImageView(context, view, viewId, j, width, height);
            }
        } else {
            ApiFallbackWarner.remoteViewUnsupported(null);
        }
    }

    /**
     * Adds one child item to the remote group at the group's size and loads its bitmap, using the
     * element's own context for the lookup rather than the passed render context.
     */
    private void addRemoteImageView(RenderContext context, RemoteViews root, int rootId, int index, float width, float height) {
        int layoutId = LayoutIds.sourceImageItem;
        RemoteViews view = null;
        int viewId = View.generateViewId();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            view = new RemoteViews(context.hostContext.getPackageName(), layoutId, viewId);
        }
        root.addView(rootId, view);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            RemoteViewsUtil.setViewLayoutSizeWithDp(
                    "SourceImage", context, view, viewId, width, height);
        }

        VariableBitmap vb = new VariableBitmap(this.context);
        // Name is plain concatenation, so sourceName "img", index 2 and format ".png" give
        // "img2.png".
        vb.setName(sourceName + index + format);
        setImageIcon(view, viewId, vb.getBitmap());
    }

    /**
     * Each image fills the whole group, so the children are stacked on top of each other.
     */
    private void addImageView(ViewGroup rootView, int index) {
        ImageView view = new ImageView(rootView.getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        rootView.addView(view, layoutParams);

        VariableBitmap vb = new VariableBitmap(this.context);
        vb.setName(sourceName + index + format);
        view.setImageBitmap(vb.getBitmap());
    }

    /**
     * Positions and sizes the preview group from the element's x, y, width and height, each
     * truncated to int, then rebuilds all child images.
     */
    private void layoutImages(ViewGroup rootView) {
        float x = getX();
        float y = getY();
        int width = (int) getWidth();
        int height = (int) getHeight();

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMarginStart((int) x);
        params.topMargin = (int) y;
        params.width = width;
        params.height = height;
        rootView.setLayoutParams(params);
        // INVISIBLE rather than GONE, so a hidden element still takes up its space in the preview.
        rootView.setVisibility(isVisible() ? View.VISIBLE : View.INVISIBLE);

        if (flipInterval != 100 && rootView instanceof ViewFlipper) {
            ((ViewFlipper) rootView).setFlipInterval(flipInterval);
        }

        if (WeLog.isDebugEnabled()) {
            WeLog.debug("SourceImage", "x=" + getX() + " y=" + getY()
                    + " width=" + getWidth() + " height=" + getHeight());
        }

        // Clearing first keeps repeated calls from updatePreview from adding the same images
        // twice.
        rootView.removeAllViews();
        int i = fromIndex;
        int j = 0;
        for (; i <= toIndex; i++, j++) {
            addImageView(rootView, j);
        }
    }

    @Override
    void updatePreview() {
        WeLog.debug("SourceImage", "updatePreView");
        // createPreview has to run first; before that there is no group to refresh.
        if (container == null) {
            WeLog.debug("SourceImage", "view is null.");
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            layoutImages(container);
        } else {
            ApiFallbackLogger.previewUpdateUnsupported(null);
        }
    }
}
