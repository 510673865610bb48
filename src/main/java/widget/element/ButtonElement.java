/*
 * Turns a widget element into a text button, both as a RemoteViews subtree for the home-screen
 * widget and as a real Button for the in-app preview. The constructor gathers command parsers from
 * click triggers. On each render, createRemoteView asks those parsers for fresh commands and packs
 * them, with any permissions, into a broadcast PendingIntent aimed at CommandReceiver.
 * createPreview inflates and keeps the Button so that updatePreview can rebind it later with the
 * same layout rules. The two static factories build intents that other elements reuse; they differ
 * only in the statistic extra and in mutability.
 */
package widget.element;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RemoteViews;

import app.datastore.LayoutIds;
import app.datastore.RenderContext;
import app.datastore.WidgetException;

import com.heytap.widgetengine.ScreenElementRoot;
import com.heytap.widgetengine.cmd.CommandList;
import com.heytap.widgetengine.cmd.CommandParser;
import com.heytap.widgetengine.cmd.PermissionCommand;
import com.heytap.widgetengine.cmd.SoundCommand;
import com.heytap.widgetengine.cmd.WidgetCommand;
import com.heytap.widgetengine.service.CommandReceiver;
import com.heytap.widgetengine.util.AppUtils;
import com.heytap.widgetengine.util.RemoteViewsUtil;
import com.heytap.widgetengine.util.WeLog;

import compat.ButtonCompat;

import expression.BaseExpression;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ButtonElement extends TextElement2 {
    /**
     * Parsers rather than commands are stored, so each render can ask them for new WidgetCommand
     * objects built in the current render context.
     */
    private ArrayList<CommandParser> commands = new ArrayList();
    /**
     * When true, createRemoteView uses the alternate button layout; the preview ignores it.
     */
    private boolean useAltLayout;
    /**
     * The preview view, null until createPreview inflates it; updatePreview relies on that null
     * check.
     */
    private Button button;

    /**
     * Throws WidgetException for a null node. Only Trigger children whose action attribute is
     * click are read; other actions and other tag names are ignored.
     */
    public ButtonElement(Element node, ScreenElementRoot root) throws WidgetException {
        super(node, root);
        if (node == null) {
            throw new WidgetException("node is null");
        } else {
            Node child = AppUtils.findChildElement(node, "Triggers");
            if (child != null) {
                NodeList varList = child.getChildNodes();
                int len = varList.getLength();

                for (int i = 0; i < len; ++i) {
                    // Only element nodes count, so text and comment nodes between triggers are
                    // skipped.
                    if (varList.item(i).getNodeType() == Node.ELEMENT_NODE) {
                        Element trigger = (Element) varList.item(i);
                        if ("Trigger".equals(trigger.getNodeName()) && "click".equals(trigger.getAttribute("action"))) {
                            // Appended, so the commands of every click trigger are kept.
                            this.commands.addAll(CommandParser.CommandParsers.parseChildren(trigger, this.context));
                        }
                    }
                }
            }

            // Any click command marks the element clickable. A Triggers block with no click
            // trigger leaves the flag unset.
            if (this.commands.size() > 0) {
                this.addFlags(BaseExpression.FLAG_CLICKABLE);
            }

        }
    }

    @Override
    public void createRemoteView(RenderContext context, RemoteViews parent, int parentResId) {
        // A hidden button adds nothing to the remote tree, unlike the preview, which keeps an
        // invisible view.
        if (!this.isVisible()) {
            WeLog.debug("Button", "isVisible is false!");
        } else {
            // The three-argument RemoteViews constructor below, which fixes the root view id,
            // exists only from Android 12 (API 31).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                int layoutId;
                if (this.useAltLayout) {
                    layoutId = LayoutIds.buttonAlt;
                } else {
                    layoutId = LayoutIds.button;
                }
                // The generated id ties the margin, size, text and click calls below to this one
                // view within the parent's tree.
                int id = View.generateViewId();
                RemoteViews views = new RemoteViews(context.host.getPackageName(), layoutId, id);
                parent.addView(parentResId, views);
                this.applyRemoteSampleStyle(context, id, views);
                float w = this.getWidth();
                float h = this.getHeight();
                float x = this.alignX(this.getX(), w);
                float y = this.alignY(this.getY(), h);
                RemoteViewsUtil.setViewLayoutMarginWithDp("Button", context, views, id, x, y);
                RemoteViewsUtil.setViewLayoutSizeWithDp("Button", context, views, id, w, h);
                String text = this.getText();
                views.setTextViewText(id, text);
                // Colour 0 is fully transparent ARGB, so it clears any background the layout sets.
                views.setInt(id, "setBackgroundColor", 0);
                // Rebuilt on every render so the commands reflect the current context. A parser
                // that returns null contributes nothing.
                ArrayList<WidgetCommand> clickCommands = new ArrayList();
                Iterator iterator = this.commands.iterator();

                while (iterator.hasNext()) {
                    CommandParser parser = (CommandParser) iterator.next();
                    WidgetCommand cmd = parser.create(context, this.context);
                    if (cmd != null) {
                        clickCommands.add(cmd);
                        if (cmd instanceof SoundCommand) {
                            ((SoundCommand) cmd).stopSound(context);
                        }
                    }
                }

                // With no commands, no click intent is set and a tap on the button does nothing.
                if (clickCommands.size() > 0) {
                    String[] permissions = this.context.getPermissions();
                    if (permissions != null && permissions.length > 0) {
                        // The permission command is appended after the click commands, and only
                        // when at least one real click command exists and the context reports a
                        // non-empty permission list.
                        clickCommands.add(new PermissionCommand("", permissions));
                    }

                    // PendingIntent matching ignores extras, so intents that reach the same
                    // receiver are told apart only by request code. If two buttons shared a code,
                    // FLAG_UPDATE_CURRENT would overwrite the first button's commands with the
                    // second's.
                    int code = this.context.nextViewId();
                    PendingIntent pi = createStatisticPendingIntent(context.context, clickCommands, this.context.getWidgetData().getWidgetId(), this.context.getWidgetData().getCellSize(), code, true);
                    views.setOnClickPendingIntent(id, pi);
                }

                if (WeLog.isDebugEnabled()) {
                    WeLog.debug("Button", "remoteView name:" + this.name + " id:" + id + " x=" + x + " y=" + y + " w=" + w + " h=" + h + " clkCms=" + clickCommands);
                }
            } else {
                ButtonCompat.onRemoteViewUnsupported(null);
            }

        }
    }

    /**
     * Builds the broadcast that CommandReceiver gets on a tap, carrying the widget id, the
     * commands wrapped in a CommandList, the cell size and the statistic flag. FLAG_IMMUTABLE
     * stops the host from filling in extras. FLAG_UPDATE_CURRENT replaces the extras of an
     * existing matching intent that has the same request code.
     */
    public static PendingIntent createStatisticPendingIntent(Context context, ArrayList<WidgetCommand> commands, int widgetId, String cellSize, int requestCode, boolean isStatistic) {
        Intent intent = new Intent();
        // An explicit component means the broadcast goes only to this app's CommandReceiver.
        intent.setClassName(context, CommandReceiver.class.getName());
        intent.putExtra("appWidgetId", widgetId);
        CommandList cmdList = new CommandList(commands);
        intent.putExtra("commands", cmdList);
        intent.putExtra("cellSize", cellSize);
        intent.putExtra("widgetEngine.isStatistic", isStatistic);
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Builds the same intent as createStatisticPendingIntent, minus the statistic extra, but with
     * FLAG_MUTABLE. That lets the host add fill-in extras, such as a compound button's new checked
     * state, which CheckBoxElement depends on.
     */
    public static PendingIntent createPendingIntent(Context context, ArrayList<WidgetCommand> commands, int widgetId, String cellSize, int requestCode) {
        Intent intent = new Intent();
        intent.setClassName(context, CommandReceiver.class.getName());
        intent.putExtra("appWidgetId", widgetId);
        CommandList cmdList = new CommandList(commands);
        intent.putExtra("commands", cmdList);
        intent.putExtra("cellSize", cellSize);
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void createPreview(RenderContext context, ViewGroup parent, int parentResId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int viewId = View.generateViewId();
            LayoutInflater inflater = LayoutInflater.from(context.context);
            // The preview always inflates the default layout, whatever useAltLayout holds.
            this.button = (Button) inflater.inflate(LayoutIds.button, parent, false);
            this.button.setId(viewId);
            ((ViewGroup) parent.findViewById(parentResId)).addView(this.button);
            this.bindView(this.button);
        } else {
            ButtonCompat.onPreviewUnsupported(null);
        }
    }

    /**
     * Sets text, a transparent background, visibility and position on the preview Button. It runs
     * at creation and again on every updatePreview, so everything here is recomputed from current
     * values.
     */
    private void bindView(Button button) {
        this.applyBaseStyle(button);
        String text = this.getText();
        button.setText(text);
        button.setBackgroundColor(0);
        // With INVISIBLE a hidden button still keeps its space in the layout.
        button.setVisibility(this.isVisible() ? View.VISIBLE : View.INVISIBLE);
        float w = this.getWidth();
        float h = this.getHeight();
        float x = this.alignX(this.getX(), w);
        float y = this.alignY(this.getY(), h);
        android.widget.FrameLayout.LayoutParams lp = new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The int casts truncate fractions, so an x of 12.7 gives a start margin of 12 px.
        lp.setMarginStart((int) x);
        lp.topMargin = (int) y;
        lp.width = (int) w;
        lp.height = (int) h;
        // Any negative size becomes WRAP_CONTENT. A width of -1, or -1.5 truncated to -1, would
        // otherwise be read as MATCH_PARENT.
        if (lp.width < 0) {
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        if (lp.height < 0) {
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        button.setLayoutParams(lp);
    }

    @Override
    protected void updatePreview() {
        WeLog.debug("Button", "updatePreView");
        // Null here means createPreview never ran, or it skipped inflation on an SDK below S.
        if (this.button == null) {
            WeLog.debug("Button", "view is null.");
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                this.bindView(this.button);
            }

        }
    }

    @Override
    protected void refreshValues() {
    }
}
