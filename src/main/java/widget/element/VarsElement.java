/*
 * Maps an index expression onto a list of item values. Each Var under Vars names a variable and an
 * index expression, and each Item under Items holds a literal value or an expression. On every
 * tick, each VarSlot evaluates its index, picks that Item and writes the item's result into the
 * variable. The inner classes share the enclosing element's type flag, items list and context, so
 * all Vars write the same kind of value and index into the same Items.
 */
package widget.element;

import java.util.ArrayList;

import com.heytap.widgetengine.ScreenElementRoot;
import com.heytap.widgetengine.util.AppUtils;
import expression.BaseExpression;
import widget.fullscreen.DoubleVariable;
import widget.fullscreen.StringVariable;
import widget.fullscreen.Variables;

import org.w3c.dom.Element;

/**
 * 變量元素
 */
public class VarsElement extends ScreenElement {
    private boolean isString;
    private ArrayList<ItemValue> items = new ArrayList<>();
    private ArrayList<VarSlot> vars = new ArrayList<>();

    public VarsElement(Element element, ScreenElementRoot context) {
        super(element, context);
        // One type governs every Var and Item; anything other than "string" means numbers.
        isString = "string".equalsIgnoreCase(element.getAttribute("type"));
        // Parse <Var>'s.
        Element listElement = AppUtils.findChildElement(element, "Vars");
        AppUtils.forEachChildElement(listElement, "Var", new AppUtils.ElementCallback() {
            @Override
            public void accept(Element field) {
                vars.add(new VarSlot(field));
            }
        });
        // Parse <Item>'s.
        listElement = AppUtils.findChildElement(element, "Items");
        AppUtils.forEachChildElement(listElement, "Item", new AppUtils.ElementCallback() {
            @Override
            public void accept(Element field) {
                items.add(new ItemValue(field));
            }
        });
    }

    @Override
    public void onTick(long tickCount) {
        super.onTick(tickCount);
        // Every slot ticks in document order, whether or not the element is visible.
        for (int i = 0, count = vars.size(); i < count; i++) {
            VarSlot slot = vars.get(i);
            slot.tick();
        }
    }

    private class VarSlot {
        private String name;
        private BaseExpression indexExpr;
        /**
         * -1 never matches a valid index, so the first valid index always writes a value.
         */
        private int lastIndex = -1;
        private boolean isConst;
        /**
         * True while the selected item is an expression, which forces re-evaluation on every
         * update; literals are written once per index change.
         */
        private boolean changed;
        private StringVariable stringVar;
        private DoubleVariable doubleVar;
        private int runCount;

        public VarSlot(Element element) {
            if (null != element) {
                this.name = element.getAttribute("name");
                BaseExpression itemExpr = BaseExpression.parse(element.getAttribute("index"), context);
                this.indexExpr = applyExpression(itemExpr);
                isConst = Boolean.parseBoolean(element.getAttribute("const"));
                if (isString) {
                    this.stringVar = new StringVariable(null, this.name, context.getDataStore(), true);
                } else {
                    this.doubleVar = new DoubleVariable(null, this.name, context.getDataStore(), true);
                }
            }
            runCount = 0;
        }

        private void update() {
            runCount++;
            if (indexExpr != null) {
                Variables dataStore = context.getDataStore();
                // The cast truncates toward zero, so 1.9 selects item 1 and -0.5 selects item 0.
                int index = (int) indexExpr.evaluateNumber(dataStore);
                // An out-of-range index leaves both the variable and lastIndex unchanged.
                if (index < 0 || index >= items.size()) {
                    return;
                }
                // Example: with items [5, expression], index 0 writes 5 once and later ticks at 0
                // do nothing; moving to 1 sets changed, and the expression result is written on
                // every tick until the index moves to a literal.
                if (lastIndex != index || changed) {
                    ItemValue item = items.get(index);
                    if (lastIndex != index) {
                        lastIndex = index;
                        changed = item.isExpression();
                    }
                    if (isString) {
                        stringVar.setString(item.evaluateString(dataStore));
                    } else {
                        doubleVar.setDoubleValue(item.evaluate(dataStore));
                    }
                }
            } else {
                // Without an index expression, the variable is cleared to null on each update.
                if (isString) {
                    this.stringVar.setString(null);
                } else {
                    doubleVar.setDoubleValue(null);
                }
            }
        }

        public void tick() {
            // A const slot updates only on its first tick.
            if (!isConst || runCount == 0) {
                update();
            }
        }
    }

    private class ItemValue {
        /**
         * Parsed from value only in numeric mode; text that doesn't parse, such as "abc", leaves
         * 0.0.
         */
        public double number;
        public String value;
        public BaseExpression expression;

        public ItemValue(Element element) {
            if (null == element) {
                return;
            }
            value = element.getAttribute("value");
            BaseExpression itemExpr = BaseExpression.parse(element.getAttribute("expression"), context);
            this.expression = applyExpression(itemExpr);
            if (!isString) {
                try {
                    this.number = Double.parseDouble(value);
                } catch (NumberFormatException e) {
                    // Ignore non-number.
                }
            }
        }

        public Double evaluate(Variables dataStore) {
            double value;
            // The expression takes priority over the literal, and a null-valued expression yields
            // null rather than a number.
            if (expression != null) {
                if (expression.isNull(dataStore)) {
                    return null;
                }
                value = expression.evaluateNumber(dataStore);
            } else {
                value = number;
            }
            return value;
        }

        public String evaluateString(Variables dataStore) {
            // Strings follow the same priority, falling back to the raw value attribute when there
            // is no expression.
            return expression != null ? expression.evaluateString(dataStore) : value;
        }

        public boolean isExpression() {
            return expression != null;
        }
    }
}
