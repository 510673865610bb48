/*
 * Shows a countdown to an end time taken from an expression attribute, as a RemoteViews
 * chronometer on the widget and as a running Chronometer in the preview. The time attribute is
 * compiled once in the constructor and evaluated against the data store on every bind or render,
 * so a changed stored value moves the target. Both paths convert the wall-clock result into a base
 * on the elapsed-realtime clock that Chronometer counts against.
 */
package widget.element;

import android.os.Build;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.RemoteViews;

import app.datastore.LayoutIds;
import app.datastore.RenderContext;

import com.heytap.widgetengine.ScreenElementRoot;
import com.heytap.widgetengine.util.RemoteViewsUtil;
import com.heytap.widgetengine.util.WeLog;

import compat.ChronometerCompat;

import expression.BaseExpression;

import org.w3c.dom.Element;

public class ChronometerElement extends ViewElement {
    private Chronometer chronometer;
    /**
     * The end time last evaluated by createRemoteView, in the same milliseconds as the expression
     * result. It stays null until the first remote render, and the preview never sets it.
     */
    public Long endTime;
    /**
     * The compiled time attribute, evaluated against the data store whenever a view is bound or
     * rendered.
     */
    private BaseExpression timeExpr;

    public ChronometerElement(Element node, ScreenElementRoot root) {
        super(node, root);
        String timeStr = node.getAttribute("time");
        this.timeExpr = this.applyExpression(BaseExpression.build(timeStr, this.context));
    }

    private void bindView(Chronometer chronometer) {
        float w = this.getWidth();
        float h = this.getHeight();
        float x = this.alignX(this.getX(), w);
        float y = this.alignY(this.getY(), h);
        int alpha = this.getAlpha();
        // As elsewhere, an alpha of zero or less leaves the layout's opacity unchanged.
        if (alpha > 0) {
            chronometer.setAlpha((float) alpha / 255.0F);
        }

        chronometer.setVisibility(this.isVisible() ? View.VISIBLE : View.INVISIBLE);
        android.widget.FrameLayout.LayoutParams lp = new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMarginStart((int) x);
        lp.topMargin = (int) y;
        lp.width = (int) w;
        lp.height = (int) h;
        if (lp.width < 0) {
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        if (lp.height < 0) {
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        chronometer.setLayoutParams(lp);
        // Stopping first lets the new base and the countdown mode take effect before ticking
        // resumes with start below.
        chronometer.stop();
        // the expression yields the wall-clock end time; convert it to the elapsed-realtime base
        long end = Double.valueOf(this.timeExpr.evaluate(this.context.getDataStore())).longValue();
        long time = System.currentTimeMillis();
        // Example: if the end time is 90,000 ms after now and elapsedRealtime is 5,000,000, the
        // base is 5,090,000 and the countdown starts at 1:30. An end time already past puts the
        // base in the past.
        chronometer.setBase(SystemClock.elapsedRealtime() + end - time);
        chronometer.setCountDown(true);
        chronometer.start();
        if (WeLog.isDebugEnabled()) {
            WeLog.debug("Chronometer", "bindView:" + chronometer.getId() + " setViewLayoutMargin x=" + x + " y=" + y + " w=" + w + " h=" + h);
        }

    }

    @Override
    public void createPreview(RenderContext context, ViewGroup parent, int parentResId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int layoutId = LayoutIds.chronometer;
            int viewId = View.generateViewId();
            LayoutInflater inflater = LayoutInflater.from(context.context);
            this.chronometer = (Chronometer) inflater.inflate(layoutId, parent, false);
            this.chronometer.setId(viewId);
            ((ViewGroup) parent.findViewById(parentResId)).addView(this.chronometer);
            this.bindView(this.chronometer);
        }
    }

    @Override
    public void createRemoteView(RenderContext context, RemoteViews remoteViews, int parentId) {
        if (!this.isVisible()) {
            WeLog.debug("Chronometer", "isVisible is false!");
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                int layoutId = LayoutIds.chronometer;
                int viewId = View.generateViewId();
                RemoteViews views = new RemoteViews(context.host.getPackageName(), layoutId, viewId);
                remoteViews.addView(parentId, views);
                float w = this.getWidth();
                float h = this.getHeight();
                float x = this.alignX(this.getX(), w);
                float y = this.alignY(this.getY(), h);
                int alpha = this.getAlpha();
                if (alpha > 0) {
                    views.setFloat(viewId, "setAlpha", (float) alpha / 255.0F);
                }

                RemoteViewsUtil.setViewLayoutMarginWithDp("Chronometer", context, views, viewId, x, y);
                RemoteViewsUtil.setViewLayoutSizeWithDp("Chronometer", context, views, viewId, w, h);
                // Any fractional milliseconds are dropped by longValue.
                long end = Double.valueOf(this.timeExpr.evaluate(this.context.getDataStore())).longValue();
                this.endTime = end;
                long time = System.currentTimeMillis();
                // Uses the same conversion as bindView. The null format gives the default display,
                // and true starts the chronometer running.
                views.setChronometer(viewId, SystemClock.elapsedRealtime() + end - time, (String) null, true);
                // Without countdown mode the chronometer would count up from the base instead of
                // down to it.
                views.setChronometerCountDown(viewId, true);
                if (WeLog.isDebugEnabled()) {
                    WeLog.debug("Chronometer", "remoteView name:" + this.name + " id:" + viewId + " x=" + x + " y=" + y + " w=" + w + " h=" + h);
                }
            } else {
                ChronometerCompat.onRemoteViewUnsupported(null);
            }

        }
    }

    @Override
    protected void updatePreview() {
        WeLog.debug("Chronometer", "updatePreView");
        // Null means no preview was created, so there is nothing to rebind.
        if (this.chronometer == null) {
            WeLog.debug("Chronometer", "view is null.");
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                this.bindView(this.chronometer);
            }

        }
    }

    @Override
    void release() {
    }
}
