/*
 * A text element that reads Trigger children with action click under a Triggers node, parses their
 * commands, and marks itself clickable when any exist. On API 31 and up, attach inflates a
 * TextView, adds it to the parent and binds its text, style, visibility, position and size. It
 * then turns the parsers into WidgetCommand objects and installs a click listener. The listener
 * acts only when the view's context is an Activity, and it dispatches each command by type. In a
 * FullScreenAnimActivity it may refresh the content view and posts any delayed commands on the
 * activity's handler.
 */
package widget.element2;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.datastore.LayoutIds;
import app.datastore.RenderContext;

import com.heytap.widgetengine.FullScreenAnimActivity;
import com.heytap.widgetengine.ScreenElementRoot;
import com.heytap.widgetengine.cmd.CommandParser;
import com.heytap.widgetengine.cmd.DelayedCommand;
import com.heytap.widgetengine.cmd.ExternCommand;
import com.heytap.widgetengine.cmd.SoundCommand;
import com.heytap.widgetengine.cmd.VariableCommand;
import com.heytap.widgetengine.cmd.WidgetCommand;
import com.heytap.widgetengine.util.AppUtils;

import expression.BaseExpression;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import sdkcompat.SdkFallback;

public class ClickableTextElement extends TextElement {
    /**
     * Parsers are collected at construction, and they become command objects only when bindView
     * runs.
     */
    private ArrayList<CommandParser> clickCommands;
    /**
     * Set in attach just before bindView, which gives it its layout params.
     */
    private TextView label;

    public ClickableTextElement(Element element, ScreenElementRoot screenElementRoot, String scopeName) {
        super(element, screenElementRoot, scopeName);
        this.clickCommands = new ArrayList<>();
        Node triggersNode = AppUtils.findChildElement(element, "Triggers");
        if (triggersNode != null) {
            NodeList childNodes = triggersNode.getChildNodes();
            int length = childNodes.getLength();
            for (int index = 0; index < length; index++) {
                // Only element nodes count, so text and comment nodes are skipped.
                if (childNodes.item(index).getNodeType() == Node.ELEMENT_NODE) {
                    Element trigger = (Element) childNodes.item(index);
                    if ("Trigger".equals(trigger.getNodeName()) && "click".equals(trigger.getAttribute("action"))) {
                        // Appended, so the commands of every click trigger are kept.
                        this.clickCommands.addAll(CommandParser.CommandParsers.parseChildren(trigger, this.context));
                    }
                }
            }
        }
        // With no click triggers the clickable flag is never added.
        if (this.clickCommands.size() > 0) {
            addFlags(BaseExpression.FLAG_CLICKABLE);
        }
    }

    /**
     * Layout params go to this.label while everything else goes to textView, so both must refer to
     * the same view, as attach ensures.
     */
    private void bindView(final TextView textView) {
        Context context = textView.getContext();
        // One render context, built from the view's context, is shared by command creation and
        // every later click.
        final RenderContext renderContext = new RenderContext(context, context);
        applyBaseStyle(textView);
        textView.setText(getText());
        textView.setBackgroundColor(0);
        // With INVISIBLE a hidden label still keeps its space.
        textView.setVisibility(isVisible() ? View.VISIBLE : View.INVISIBLE);
        float width = getWidth();
        float height = getHeight();
        // WRAP_CONTENT is the fallback when the size is negative.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The margins come from alignX and alignY applied to the element position and its size.
        layoutParams.setMarginStart((int) alignX(getX(), width));
        layoutParams.topMargin = (int) alignY(getY(), height);
        // The casts truncate, so a width of 120.7 becomes 120.
        layoutParams.width = (int) width;
        layoutParams.height = (int) height;
        if (layoutParams.width < 0) {
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        if (layoutParams.height < 0) {
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        this.label.setLayoutParams(layoutParams);
        // Commands are created once per binding and reused on every click, and any parser that
        // returns null is dropped.
        final ArrayList commands = new ArrayList();
        Iterator<CommandParser> it = this.clickCommands.iterator();
        while (it.hasNext()) {
            WidgetCommand command = it.next().create(renderContext, this.context);
            if (command != null) {
                commands.add(command);
            }
        }
        // The widget id is read at bind time and captured, so all clicks use that value.
        final int widgetId = this.context.getWidgetData().getWidgetId();
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context clickContext = textView.getContext();
                // When the context is not an Activity, a click does nothing.
                if (clickContext instanceof Activity) {
                    Activity activity = (Activity) clickContext;
                    ArrayList delayedCommands = new ArrayList();
                    Iterator iterator = commands.iterator();
                    // This becomes true when any variable command returns no delayed command.
                    boolean needsRefresh = false;
                    while (iterator.hasNext()) {
                        WidgetCommand widgetCommand = (WidgetCommand) iterator.next();
                        if (widgetCommand instanceof ExternCommand) {
                            ((ExternCommand) widgetCommand).scheduleClose(activity, ClickableTextElement.this.context, widgetId);
                        } else if (widgetCommand instanceof VariableCommand) {
                            // A null result marks the content for refresh. A non-null result is
                            // kept so it can be posted later.
                            DelayedCommand delayedCommand = widgetCommand.execute2(renderContext, ClickableTextElement.this.context, widgetId);
                            if (delayedCommand == null) {
                                needsRefresh = true;
                            } else {
                                delayedCommands.add(delayedCommand);
                            }
                        } else if (widgetCommand instanceof SoundCommand) {
                            ((SoundCommand) widgetCommand).playWithActivity(renderContext, ClickableTextElement.this.context, widgetId, activity);
                        } else {
                            widgetCommand.execute2(renderContext, ClickableTextElement.this.context, widgetId);
                        }
                    }
                    // Outside a FullScreenAnimActivity, neither the refresh nor the delayed
                    // commands happen.
                    if (activity instanceof FullScreenAnimActivity) {
                        if (needsRefresh) {
                            ((FullScreenAnimActivity) activity).updateContentView();
                        }
                        // Each delayed command is posted with its own delay in milliseconds, so a
                        // delay of 500 runs its inner command half a second after the click.
                        for (final DelayedCommand delayedCommand : (ArrayList<DelayedCommand>) delayedCommands) {
                            ((FullScreenAnimActivity) activity).getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Runs with the render context and widget id that were
                                    // captured at bind time.
                                    delayedCommand.getCommand().execute2(renderContext, ClickableTextElement.this.context, widgetId);
                                }
                            }, delayedCommand.getDelay());
                        }
                    }
                }
            }
        });
    }

    @Override
    public void attach(Activity activity, ViewGroup viewGroup) {
        // Below API 31 (S) nothing is inflated, and SdkFallback receives the unsupported case.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int layoutId = LayoutIds.textElement;
            int viewId = View.generateViewId();
            // Inflated without attaching to the root, so it is added explicitly on the next lines
            // with a generated id.
            TextView textView = (TextView) LayoutInflater.from(activity).inflate(layoutId, viewGroup, false);
            this.label = textView;
            textView.setId(viewId);
            viewGroup.addView(this.label);
            bindView(this.label);
            return;
        }
        SdkFallback.onUnsupported(null);
    }
}
