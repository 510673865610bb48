/*
 * Shows a TextClock whose 12-hour and 24-hour patterns come from the element's attributes, as a
 * live preview view or as a RemoteViews child. Both paths measure a sample of the current clock
 * text, taken from the inherited sampleView, to size and align the view, then apply alpha, margins
 * and size. createPreview keeps the inflated clock in clockView so updatePreview can bind it
 * again, and both paths run only on Android S and above. Empty format attributes are stored as
 * null.
 */
package widget.element;

import android.graphics.RectF;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextClock;
import android.widget.TextView;

import app.datastore.LayoutIds;
import app.datastore.RenderContext;
import com.heytap.widgetengine.ScreenElementRoot;
import com.heytap.widgetengine.util.RemoteViewsUtil;
import com.heytap.widgetengine.util.WeLog;
import org.w3c.dom.Element;

public class TextClockElement extends TextElement2 {

    /**
     * Null when the attribute is empty, and passed to the clock as null in that case.
     */
    private final CharSequence format12Hour;

    private final CharSequence format24Hour;

    /**
     * Preview clock created by createPreview and bound again by updatePreview.
     */
    private TextClock clockView;

    public TextClockElement(Element node, ScreenElementRoot root) {
        super(node, root);

        String format = node.getAttribute("format12Hour");
        format12Hour = TextUtils.isEmpty(format) ? null : format;

        format = node.getAttribute("format24Hour");
        format24Hour = TextUtils.isEmpty(format) ? null : format;
    }

    @Override
    protected TextView inflateTextView(ScreenElementRoot root, boolean bold) {
        // Chooses the bold or plain clock layout and inflates it with no parent, so it is not
        // attached anywhere.
        int layoutId = bold ? LayoutIds.textClockBold : LayoutIds.textClockPlain;
        LayoutInflater i = LayoutInflater.from(root.getEngineContext().hostContext);
        return (TextClock) i.inflate(layoutId, null, false);
    }

    /**
     * Empty, so the superclass's value refresh does nothing for this element.
     */
    @Override
    protected void refreshValues() {
    }

    @Override
    public void createPreview(RenderContext context, ViewGroup root, int parentId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int layoutId = bold ? LayoutIds.textClockBold : LayoutIds.textClockPlain;
            int viewId = View.generateViewId();
            LayoutInflater inflater = LayoutInflater.from(context.context);
            TextClock view = (TextClock) inflater.inflate(layoutId, root, false);
            // Stored before binding so later updatePreview calls reach the same view.
            this.clockView = view;
            view.setId(viewId);
            ViewGroup parent = root.findViewById(parentId);
            parent.addView(view);

            bindClockView(view);

        }
    }

    @Override
    public void createRemoteView(RenderContext context, RemoteViews root, int parentId) {
        if (!isVisible()) {
            WeLog.debug("TextClock", "isVisible is false!");
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int layoutId = bold ? LayoutIds.textClockBold : LayoutIds.textClockPlain;
            int viewId = View.generateViewId();
            RemoteViews newClockView = new RemoteViews(context.hostContext.getPackageName(), layoutId, viewId);
            root.addView(parentId, newClockView);

            // Formats are set by method name on the remote view, null included when the attribute
            // was empty.
            newClockView.setCharSequence(viewId, "setFormat24Hour", format24Hour);
            newClockView.setCharSequence(viewId, "setFormat12Hour", format12Hour);
            // Measured text comes from the sample clock, not from the remote view, which is only
            // filled in when shown.
            String text = sampleClockText();
            applyRemoteSampleStyle(context, viewId, newClockView);

            float width = getWidth();
            float height = getHeight();
            // Bounds are computed from the declared size and the sample text, and their width and
            // height feed both alignment and the final view size.
            RectF b = getTextBounds(width, height, text);
            float realWidth = b.width();
            float realHeight = b.height();
            float l = alignX(getX(), realWidth);
            float t = alignY(getY(), realHeight);

            int alpha = getAlpha();
            // Alpha is scaled from 0..255 to 0..1, so 128 gives about 0.50; an alpha of 0 or below
            // sets nothing.
            if (alpha > 0) {
                newClockView.setFloat(viewId, "setAlpha", alpha / 255f);
            }

            // a declared size below 1 is passed on as -1, otherwise the measured text size is used
            float viewHeight = height < 1 ? -1f : realHeight;
            float viewWidth = width < 1 ? -1f : realWidth;

            RemoteViewsUtil.setViewLayoutMarginWithDp(
                    "TextClock", context, newClockView, viewId, l, t);
            RemoteViewsUtil.setViewLayoutSizeWithDp(
                    "TextClock", context, newClockView, viewId, viewWidth, viewHeight);

            if (WeLog.isDebugEnabled()) {
                WeLog.debug("TextClock", "remoteView name:" + name + " id:" + viewId
                        + " x=" + l + " y=" + t
                        + " w=" + width + " h= " + height
                        + " cw=" + realWidth + " ch=" + realHeight
                        + " vW=" + viewWidth + " vH=" + viewHeight
                        + " txt=" + text);
            }

        }
    }

    @Override
    public void updatePreview() {
        WeLog.debug("TextClock", "updatePreView");
        if (clockView == null) {
            WeLog.debug("TextClock", "view is null.");
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            bindClockView(clockView);
        }
    }

    private void bindClockView(TextClock view) {
        String text = sampleClockText();
        applyStyleWithSample(view, true);
        view.setFormat12Hour(format12Hour);
        view.setFormat24Hour(format24Hour);

        float width = getWidth();
        float height = getHeight();
        RectF b = getTextBounds(width, height, text);
        float realWidth = b.width();
        float realHeight = b.height();

        float x = alignX(getX(), realWidth);
        float y = alignY(getY(), realHeight);

        int alpha = getAlpha();
        if (alpha > 0) {
            view.setAlpha(alpha / 255f);
        }

        // a declared size below 1 becomes wrap content, otherwise the measured text size is used
        float viewWidth = width < 1 ? -1f : realWidth;
        float viewHeight = height < 1 ? -1f : realHeight;

        view.setVisibility(isVisible() ? View.VISIBLE : View.INVISIBLE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.setMarginStart((int) x);
        params.topMargin = (int) y;
        // A declared size below 1 gives -1 here, which as a layout value would mean match parent.
        params.width = (int) viewWidth;
        params.height = (int) viewHeight;
        // So negative values are replaced with WRAP_CONTENT, matching the comment above.
        if (params.width < 0) {
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        if (params.height < 0) {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        view.setLayoutParams(params);

        if (WeLog.isDebugEnabled()) {
            WeLog.debug("TextClock", "preview bindView:" + view.getId()
                    + " x=" + x + " y=" + y
                    + " w=" + width + " h= " + height
                    + " vW=" + realWidth + " vH=" + realHeight
                    + " txt=" + text);
        }
    }

    /**
     * Applies both formats to the sample view and reads back its text, so the measured string
     * follows the current patterns and time.
     */
    private String sampleClockText() {
        if (this.sampleView instanceof TextClock) {
            try {
                TextClock clock = (TextClock) this.sampleView;
                clock.setFormat12Hour(format12Hour);
                clock.setFormat24Hour(format24Hour);
                return String.valueOf(clock.getText());
            } catch (Exception e) {
                WeLog.error("TextClock", "sample textClock setFormat e=" + e.getMessage());
            }
        }
        // Null when the sample view is not a TextClock or setting a format threw.
        return null;
    }
}
