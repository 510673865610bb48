/*
 * Renders a text check box whose checked state lives in the data store as a double under varKey:
 * 1.0 for checked and 0.0 for unchecked. The preview path inflates a real CheckBox, writes each
 * toggle straight back to the store and then calls finishUpdate on the context. The remote path
 * sets the initial state from the store. It also attaches a checked-change response that
 * broadcasts a CheckBoxResponseCommand for the same key through a mutable PendingIntent. Both
 * paths treat any stored value above zero as checked.
 */
package widget.element;

import android.app.PendingIntent;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RemoteViews;

import app.datastore.LayoutIds;
import app.datastore.RenderContext;

import com.heytap.widgetengine.ScreenElementRoot;
import com.heytap.widgetengine.cmd.CheckBoxResponseCommand;
import com.heytap.widgetengine.cmd.WidgetCommand;
import com.heytap.widgetengine.util.RemoteViewsUtil;
import com.heytap.widgetengine.util.WeLog;

import widget.fullscreen.DoubleVariable;

import java.util.ArrayList;

import org.w3c.dom.Element;

public class CheckBoxElement extends TextElement2 {
    /**
     * Reads and writes the checked value. It is created once in the constructor, keyed by varKey
     * and the name checked.
     */
    private DoubleVariable binding;
    private CheckBox checkBox;
    /**
     * The key is shared by the binding and the broadcast command, so the receiver updates the same
     * stored value that the view reads.
     */
    private final String varKey;
    private boolean useAltLayout;

    public CheckBoxElement(Element node, ScreenElementRoot root) {
        super(node, root);
        StringBuilder debugInfo = this.debugInfo;
        // Uses the debug text when debugInfo is set, and the element name otherwise.
        this.varKey = debugInfo != null ? debugInfo.toString() : this.name;
        this.binding = new DoubleVariable(this.varKey, "checked", this.context.getDataStore(), false);
    }

    private void bindView(CheckBox checkBox) {
        this.applyBaseStyle(checkBox);
        String text = this.getText();
        checkBox.setText(text);
        // A stored null, or a value of zero or less, shows the box unchecked; a value of 0.5
        // counts as checked.
        if (this.binding != null) {
            Double checkedVal = this.binding.getDouble();
            checkBox.setChecked(checkedVal != null && checkedVal > 0.0D);
        }

        float w = this.getWidth();
        float h = this.getHeight();
        float x = this.alignX(this.getX(), w);
        float y = this.alignY(this.getY(), h);
        int alpha = this.getAlpha();
        // Alpha runs from 0 to 255 and is applied only when above zero, so 0 leaves the layout's
        // opacity rather than hiding the box. A value of 128 gives 128/255, about 0.50.
        if (alpha > 0) {
            checkBox.setAlpha((float) alpha / 255.0F);
        }

        checkBox.setVisibility(this.isVisible() ? View.VISIBLE : View.INVISIBLE);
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

        // The same truncation applies as in the other elements, and a negative width or height
        // falls back to WRAP_CONTENT first.
        checkBox.setLayoutParams(lp);
        if (WeLog.isDebugEnabled()) {
            WeLog.debug("CheckBox", "bindView name:" + this.name + " id:" + checkBox.getId() + " txt:" + text + " x=" + x + " y=" + y + " sw=" + w + " sh=" + h + " w=" + lp.width + " h=" + lp.height + " alpha=" + alpha);
        }

        // Each bind replaces the previous listener rather than adding another. A toggle stores 1.0
        // or 0.0 and then calls finishUpdate so the change propagates.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                CheckBoxElement.this.binding.setDouble(isChecked ? 1.0D : 0.0D);
                CheckBoxElement.this.context.finishUpdate();
            }
        });
    }

    /**
     * Wraps a mutable broadcast that carries a CheckBoxResponseCommand for varKey. Mutability lets
     * the host add the toggled state to the intent. Each call takes a new request code from
     * nextViewId, and the method returns null when the SDK is below Q.
     */
    private RemoteViews.RemoteResponse createCheckedResponse(RenderContext context) {
        ArrayList<WidgetCommand> commands = new ArrayList();
        commands.add(new CheckBoxResponseCommand(this.varKey, false));
        PendingIntent pi = ButtonElement.createPendingIntent(context.context, commands, this.context.getWidgetData().getWidgetId(), this.context.getWidgetData().getCellSize(), this.context.nextViewId());
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? RemoteViews.RemoteResponse.fromPendingIntent(pi) : null;
    }

    @Override
    protected void refreshValues() {
    }

    @Override
    public void createPreview(RenderContext context, ViewGroup parent, int parentResId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int layoutId;
            // Unlike the button preview, the check box preview honours useAltLayout.
            if (this.useAltLayout) {
                layoutId = LayoutIds.checkBoxAlt;
            } else {
                layoutId = LayoutIds.checkBox;
            }

            int viewId = View.generateViewId();
            LayoutInflater inflater = LayoutInflater.from(context.context);
            this.checkBox = (CheckBox) inflater.inflate(layoutId, parent, false);
            this.checkBox.setId(viewId);
            ((ViewGroup) parent.findViewById(parentResId)).addView(this.checkBox);
            this.bindView(this.checkBox);
        }
    }

    @Override
    public void createRemoteView(RenderContext context, RemoteViews remoteViews, int parentId) {
        if (!this.isVisible()) {
            WeLog.debug("CheckBox", "isVisible is false!");
        } else {
            // setCompoundButtonChecked and setOnCheckedChangeResponse, like the three-argument
            // constructor, are Android 12 (API 31) calls.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                int layoutId;
                if (this.useAltLayout) {
                    layoutId = LayoutIds.checkBoxAlt;
                } else {
                    layoutId = LayoutIds.checkBox;
                }

                int viewId = View.generateViewId();
                RemoteViews views = new RemoteViews(context.host.getPackageName(), layoutId, viewId);
                remoteViews.addView(parentId, views);
                this.applyRemoteSampleStyle(context, viewId, views);
                if (this.binding != null) {
                    Double checkedVal = this.binding.getDouble();
                    views.setCompoundButtonChecked(viewId, checkedVal != null && checkedVal > 0.0D);
                }

                // Inside this branch the SDK is at least S, so the Q check in
                // createCheckedResponse always produces a response here.
                views.setOnCheckedChangeResponse(viewId, this.createCheckedResponse(context));
                float w = this.getWidth();
                float h = this.getHeight();
                float x = this.alignX(this.getX(), w);
                float y = this.alignY(this.getY(), h);
                int alpha = this.getAlpha();
                if (alpha > 0) {
                    views.setFloat(viewId, "setAlpha", (float) alpha / 255.0F);
                }

                RemoteViewsUtil.setViewLayoutMarginWithDp("CheckBox", context, views, viewId, x, y);
                RemoteViewsUtil.setViewLayoutSizeWithDp("CheckBox", context, views, viewId, w, h);
                String text = this.getText();
                if (WeLog.isDebugEnabled()) {
                    WeLog.debug("CheckBox", "remoteView name:" + this.name + " id:" + viewId + " txt:" + text + " x=" + x + " y=" + y + " w=" + w + " h=" + h + " varKey:" + this.varKey);
                }

                // The text is set after the debug log, so the log shows exactly the value that is
                // applied.
                views.setTextViewText(viewId, text);
            }

        }
    }

    @Override
    protected void updatePreview() {
        WeLog.debug("CheckBox", "updatePreView");
        if (this.checkBox == null) {
            WeLog.debug("CheckBox", "view is null.");
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                this.bindView(this.checkBox);
            }

        }
    }

    /**
     * Returns a builder with the CheckBox_ prefix only for check boxes without a name; named ones
     * get null.
     */
    @Override
    protected StringBuilder createDebugBuilder() {
        return TextUtils.isEmpty(this.name) ? new StringBuilder("CheckBox_") : null;
    }
}
