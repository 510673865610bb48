/*
 * Non-visual element that evaluates one expression into a named data-store variable, as a number
 * or a string. onTick drives evaluate, which writes the variable. When Trigger children exist,
 * evaluate compares the new value with an old_value variable and runs the parsed commands on a
 * qualifying change. A number must move by at least threshold from the value that last fired, and
 * the first number seen is only recorded. A string fires whenever it differs from the stored old
 * value. attach and refreshView do nothing because the element has no view.
 */
package widget.element2;

import android.app.Activity;
import android.view.ViewGroup;

import com.heytap.widgetengine.ScreenElementRoot;
import com.heytap.widgetengine.cmd.CommandParser;
import com.heytap.widgetengine.cmd.WidgetCommand;
import com.heytap.widgetengine.util.AppUtils;
import com.heytap.widgetengine.util.WeLog;

import expression.BaseExpression;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import widget.fullscreen.DoubleVariable;
import widget.fullscreen.StringVariable;
import widget.fullscreen.Variables;

/**
 * 变量
 *
 */
public class VarElement extends ViewElement {

    // 表达式
    private BaseExpression expression;
    // 变量类型是否为string
    private boolean stringType;
    // 阈值
    private double threshold;
    // 变量值是否为常量
    private boolean constant;
    // 变量值是否持久化保存
    private boolean persist;
    // 变量值
    private DoubleVariable numberVar;
    /**
     * Exactly one of numberVar and stringVar is created, chosen by the type attribute.
     */
    private StringVariable stringVar;
    // 触发器列表
    private ArrayList<CommandParser> triggers;
    // old值
    private StringVariable oldStringVar;
    /**
     * Old-value variables exist only when at least one trigger command was parsed; they hold the
     * value that last fired the triggers.
     */
    private DoubleVariable oldNumberVar;

    /**
     * Counts evaluate calls; onTick uses zero to force a first evaluation.
     */
    private int updateCount;

    public VarElement(Element node, ScreenElementRoot resource, String scopeName) {
        super(node, resource, scopeName);

        expression = registerExpr(BaseExpression.parse(node.getAttribute("expression"), context));
        // The absolute value is taken, with default 1.0, so a negative threshold acts like its
        // positive.
        threshold = Math.abs(AppUtils.getFloatAttribute(node, "threshold", 1.0f));
        stringType = "string".equalsIgnoreCase(node.getAttribute("type"));
        constant = Boolean.parseBoolean(node.getAttribute("const"));
        persist = Boolean.parseBoolean(node.getAttribute("persist"));

        if (stringType) {
            stringVar = new StringVariable(null, name, resource.getDataStore(), scopeName);
        } else {
            numberVar = new DoubleVariable(null, name, resource.getDataStore(), scopeName);
        }

        NodeList children = node.getChildNodes();
        int numChildren = children.getLength();

        // Only element children named Trigger are read, and commands from several Trigger blocks
        // are joined in document order.
        for (int i = 0; i < numChildren; ++i) {
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Element childNode = (Element) children.item(i);
                if ("Trigger".equals(childNode.getNodeName())) {
                    if (triggers == null) {
                        triggers = new ArrayList<>();
                    }
                    ArrayList<CommandParser> newParsers = CommandParser.CommandParsers.parseChildren(childNode, context);
                    triggers.addAll(newParsers);
                }
            }
        }

        if ((triggers != null) && (triggers.size() > 0)) {
            if (stringType) {
                oldStringVar = new StringVariable(name, "old_value",
                        resource.getDataStore(), scopeName);
            } else {
                oldNumberVar = new DoubleVariable(name, "old_value",
                        resource.getDataStore(), scopeName);
            }
        }

        this.updateCount = 0;
    }

    // 触发对应的命令
    private void notifyTriggers() {
        // Each parser creates a new command on every notification; a null command is skipped.
        if (triggers != null) {
            for (CommandParser parser : triggers) {
                WidgetCommand command = parser.create(context.getEngineContext(), context);
                if (command != null) {
                    command.execute2(context.getEngineContext(), context, context.getWidgetData().getWidgetId());
                }
            }
        }
    }

    /**
     * Each early return skips the triggers; only a change that passes every check reaches
     * notifyTriggers.
     */
    private void evaluate() {
        updateCount++;
        Variables vars = context.getDataStore();
        if (stringType) {
            // A persisted value already stored wins over the expression, so once it exists the
            // variable is not recomputed.
            if (persist && stringVar.exists()) {
                WeLog.debug("Var", "persist contains In WidgetData");
                return;
            }
            if (expression == null) {
                return;
            }
            String s = expression.evaluateString(vars);
            stringVar.setString(s);

            // No threshold and no first-value case apply to strings.
            if ((oldStringVar != null) && (!AppUtils.objectsEqual(s, oldStringVar.getString()))) {
                oldStringVar.setString(s);
            } else {
                return;
            }
        } else {
            if (persist && numberVar.exists()) {
                WeLog.debug("Var", "persist contains In WidgetData");
                return;
            }
            Double dval;
            if (expression != null) {
                // A null result from the expression is passed on as null instead of being
                // evaluated to a number.
                dval = expression.isNull(vars) ? null : expression.evaluate(vars);
            } else {
                dval = null;
            }
            numberVar.setDoubleValue(dval);

            // A null value never fires triggers and leaves old_value as it was.
            if ((dval != null) && (oldNumberVar != null)) {
                Double oldValue = oldNumberVar.getDouble();

                if (!dval.equals(oldValue)) {
                    if ((oldValue == null)) {
                        // 首次赋值不触发命令
                        oldNumberVar.setDoubleValue(dval);
                        return;
                    } else if (Math.abs(dval - oldValue) >= threshold) {
                        oldNumberVar.setDoubleValue(dval);
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            } else {
                return;
            }
        }

        notifyTriggers();
    }

    @Override
    public void attach(Activity activity, ViewGroup parent) {

    }

    @Override
    public void onTick(final long now) {
        super.onTick(now);

        if (isVisible()) {
            if (!constant) {
                evaluate();
            }
        }

        // A constant or hidden element is still evaluated once, because this check runs evaluate
        // on the first tick if nothing else did.
        if (updateCount == 0) {
            evaluate();
        }
    }

    @Override
    protected void refreshView() {
        // not supposed to update the view.
    }

}
