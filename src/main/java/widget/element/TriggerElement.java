/*
 * Evaluates an expression into a variable named after the element, either as a string or as a
 * number depending on the type attribute. It runs the commands parsed from its Trigger children
 * when that value changes. onTick drives update, which writes the variable, compares the new value
 * with an old_value variable kept under the element's name, and calls runTriggers only when the
 * change counts. The old_value variable exists only when at least one command was parsed;
 * otherwise the element just keeps its variable current. With const it is evaluated on the first
 * tick only, and with persist updates are skipped whenever the variable reports that it exists.
 */
package widget.element;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.heytap.widgetengine.ScreenElementRoot;
import com.heytap.widgetengine.cmd.CommandParser;
import com.heytap.widgetengine.cmd.WidgetCommand;
import com.heytap.widgetengine.util.AppUtils;
import com.heytap.widgetengine.util.WeLog;
import expression.BaseExpression;
import widget.fullscreen.DoubleVariable;
import widget.fullscreen.StringVariable;

public class TriggerElement extends ScreenElement {
    private BaseExpression expression;
    private double threshold;
    private boolean isString;
    private boolean isConst;
    private boolean persist;
    private StringVariable stringVar; // 字段
    private DoubleVariable doubleVar; // 数字
    private ArrayList<CommandParser> triggers;
    private StringVariable oldStringVar;
    private DoubleVariable oldDoubleVar;
    private int runCount;

    public TriggerElement(Element element, ScreenElementRoot context) {
        super(element, context);
        this.expression = applyExpression(BaseExpression.parse(element.getAttribute("expression"), this.context));
        // The sign is dropped, e.g. -2 becomes 2; a missing attribute gives 1.0.
        this.threshold = Math.abs(AppUtils.getFloatAttribute(element, "threshold", 1.0f));
        // Any type other than "string", case ignored, gives the numeric path.
        this.isString = "string".equalsIgnoreCase(element.getAttribute("type"));
        this.isConst = Boolean.parseBoolean(element.getAttribute("const"));
        this.persist = Boolean.parseBoolean(element.getAttribute("persist"));

        if (isString) {
            stringVar = new StringVariable(null, this.name, context.getDataStore(), true);
        } else {
            doubleVar = new DoubleVariable(null, this.name, context.getDataStore(), true);
        }

        NodeList triggerList = element.getChildNodes();
        int childCount = triggerList.getLength();
        for (int i = 0; i < childCount; i++) {
            if (triggerList.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Element child = (Element) triggerList.item(i);
                // Commands from every Trigger child are appended to one list in document order.
                if ("Trigger".equals(child.getNodeName())) {
                    if (null == triggers) {
                        triggers = new ArrayList<>();
                    }
                    triggers.addAll(CommandParser.CommandParsers.parseChildren(child, this.context));
                }
            }
        }

        // old_value is only needed for comparing, so it is created only when some command was
        // parsed.
        if (triggers != null && triggers.size() > 0) {
            if (isString) {
                oldStringVar = new StringVariable(this.name, "old_value", context.getDataStore(), false);
            } else {
                oldDoubleVar = new DoubleVariable(this.name, "old_value", context.getDataStore(), false);
            }
        }

        runCount = 0;
    }

    private void runTriggers() {
        if (null != triggers) {
            for (CommandParser trigger : triggers) {
                // A new command is built for each run; a null result is skipped, and the rest
                // execute with the widget's id.
                WidgetCommand command = trigger.create(context.getEngineContext(), context);
                if (null != command) {
                    command.execute2(context.getEngineContext(), context, context.getWidgetData().getWidgetId());
                }
            }
        }
    }

    private void update() {
        // Counted before any early return, so onTick's first-run check sees the run even when
        // persist stops it.
        runCount++;
        if (this.isString) {
            if (persist && stringVar.exists()) {
                WeLog.debug("Var", "persist contains In WidgetData");
                return;
            }
            BaseExpression exp = this.expression;
            if (exp == null) {
                return;
            }
            String newString = exp.evaluateString(context.getDataStore());
            stringVar.setString(newString); //set 變量
            // Without commands there is nothing to compare or fire.
            if (oldStringVar == null) {
                return;
            }
            // Strings fire on any inequality; there is no threshold and no special case for a
            // missing old value.
            if (!AppUtils.objectsEqual(newString, oldStringVar.getString())) {
                oldStringVar.setString(newString);
            } else {
                return;
            }
        } else {
            if (persist && doubleVar.exists()) {
                WeLog.debug("Var", "persist contains In WidgetData");
                return;
            }

            BaseExpression exp = this.expression;
            Double newValue = null;
            // A missing or null-valued expression stores null and never fires.
            if (exp != null && !exp.isNull(context.getDataStore())) {
                newValue = expression.evaluateNumber(context.getDataStore());
            }
            this.doubleVar.setDoubleValue(newValue);
            if (oldDoubleVar == null || newValue == null) {
                return;
            }
            Double oldValue = oldDoubleVar.getDouble();
            if (!newValue.equals(oldValue)) {
                // The first number is only recorded; it does not fire the commands.
                if (oldValue == null) {
                    oldDoubleVar.setDoubleValue(newValue);
                    return;
                } else {
                    // The old value moves only when commands fire, so small steps add up: with
                    // threshold 1 and old value 10, 10.5 and 10.9 do not fire, but 11.0 does and
                    // becomes the new old value.
                    if (Math.abs(newValue - oldValue) >= threshold) {
                        oldDoubleVar.setDoubleValue(newValue);
                    } else {
                        return;
                    }
                }
            } else {
                return;
            }
        }
        runTriggers();
    }

    @Override
    public void onTick(long tickCount) {
        super.onTick(tickCount);
        if (isVisible()) {
            if (!isConst) {
                update();
            }
        }

        // The first tick always evaluates, even when invisible or const; if the visible branch
        // already ran, runCount is 1 and this is skipped.
        if (runCount == 0) {
            update();
        }
    }
}
