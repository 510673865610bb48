/*
 * Selects values from a list of Item entries by index and writes them into named data-store
 * variables, all as numbers or all as strings. Each Var child has its own index expression. On
 * every tick, whatever the element's visibility, refresh re-evaluates that index and copies the
 * chosen item's literal or expression value into the Var's variable. A write is skipped when the
 * index is unchanged and the item holds only a literal, so a static item is copied once per index
 * change.
 */
package widget.element2;

import android.app.Activity;
import android.view.ViewGroup;

import com.heytap.widgetengine.ScreenElementRoot;
import com.heytap.widgetengine.util.AppUtils;

import expression.BaseExpression;

import java.util.ArrayList;

import org.w3c.dom.Element;

import widget.fullscreen.DoubleVariable;
import widget.fullscreen.StringVariable;
import widget.fullscreen.Variables;

/**
 * 变量集
 *
 */
public class VarListElement extends ViewElement {

    /**
     * Filled once in the constructor and indexed by position in document order.
     */
    private ArrayList<ItemEntry> items = new ArrayList<>();
    private ArrayList<VarEntry> vars = new ArrayList<>();
    private boolean stringType;

    public VarListElement(Element node, final ScreenElementRoot resource, final String scopeName) {
        super(node, resource, scopeName);

        this.stringType = "string".equalsIgnoreCase(node.getAttribute("type"));

        // Vars are parsed before Items; this works because entries read items only during ticks.
        AppUtils.forEachChildElement(AppUtils.findChildElement(node, "Vars"), "Var", new AppUtils.ElementCallback() {
            @Override
            public void accept(Element childNode) {
                VarListElement.this.vars.add(new VarEntry(childNode, scopeName));
            }
        });
        AppUtils.forEachChildElement(AppUtils.findChildElement(node, "Items"), "Item", new AppUtils.ElementCallback() {
            @Override
            public void accept(Element childNode) {
                VarListElement.this.items.add(new ItemEntry(childNode));
            }
        });
    }

    @Override
    public void attach(Activity activity, ViewGroup parent) {
    }

    @Override
    public void onTick(long now) {
        super.onTick(now);
        int numVars = vars.size();

        for (int i = 0; i < numVars; ++i) {
            vars.get(i).refresh();
        }
    }

    @Override
    protected void refreshView() {
        // not supposed to update the view.
    }

    private class VarEntry {
        private DoubleVariable numberVar;
        private StringVariable stringVar;
        private String varName;
        private BaseExpression indexExpr;
        private boolean constant;
        /**
         * Index of the item last written; -1 forces a write on the first index that is in range.
         */
        private int lastIndex;
        /**
         * Whether the item at lastIndex has an expression and so must be re-evaluated on each
         * refresh.
         */
        private boolean hasExpression;
        /**
         * Counts applyValue calls, so a constant entry is applied exactly once.
         */
        private int tickCount;

        public VarEntry(Element node, String scopeName) {
            lastIndex = -1;

            if (node != null) {
                varName = node.getAttribute("name");
                indexExpr = registerExpr(BaseExpression.parse(node.getAttribute("index"), context));
                constant = Boolean.parseBoolean(node.getAttribute("const"));

                if (stringType) {
                    stringVar = new StringVariable(null, varName, context.getDataStore(), scopeName);
                } else {
                    numberVar = new DoubleVariable(null, varName, context.getDataStore(), scopeName);
                }
            }

            this.tickCount = 0;
        }

        private void applyValue() {
            tickCount++;
            if (indexExpr != null) {
                Variables vars = context.getDataStore();
                // The cast truncates toward zero, so 1.9 picks item 1 and -0.5 picks item 0.
                int index = (int) indexExpr.evaluate(vars);
                // An out-of-range index leaves both the variable and lastIndex unchanged.
                if (0 <= index && index < items.size()) {
                    // With items [literal A, expression B], index 0 writes A once. Switching to 1
                    // writes B, and B is then re-evaluated on each call while the index stays 1.
                    if ((lastIndex != index) || hasExpression) {
                        ItemEntry item = items.get(index);
                        if (lastIndex != index) {
                            lastIndex = index;
                            hasExpression = item.isExpression();
                        }

                        if (stringType) {
                            stringVar.setString(item.evalString(vars));
                        } else {
                            numberVar.setDoubleValue(item.evalNumber(vars));
                        }
                    }
                }
            } else {
                // Without an index expression, the variable is cleared to null on each refresh.
                if (stringType) {
                    stringVar.setString(null);
                } else {
                    numberVar.setDoubleValue(null);
                }
            }
        }

        public void refresh() {
            if (!constant || (tickCount == 0)) {
                applyValue();
            }
        }
    }

    private class ItemEntry {
        public BaseExpression expression;
        public String value;
        public double number;

        public ItemEntry(Element node) {
            if (node == null) {
                return;
            }

            expression = registerExpr(BaseExpression.parse(node.getAttribute("expression"), context));
            value = node.getAttribute("value");

            // A value that is not a number leaves number at 0.
            if (!stringType) {
                try {
                    number = Double.parseDouble(value);
                } catch (NumberFormatException ex) {
                }
            }
        }

        /**
         * An expression wins over the literal, and a null expression result gives null.
         */
        public Double evalNumber(Variables vars) {
            double v;
            if (expression != null) {
                if (expression.isNull(vars)) {
                    return null;
                }
                v = expression.evaluate(vars);
            } else {
                v = number;
            }

            return v;
        }

        public String evalString(Variables vars) {
            return (expression != null) ? expression.evaluateString(vars) : value;
        }

        public boolean isExpression() {
            return expression != null;
        }
    }

}
