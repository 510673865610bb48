/*
 * Holds one named engine variable's string value and spreads its changes. parse reads a Var tag.
 * An optional expression becomes an Expression2 (numeric) or a FormulaExpression (string) whose
 * callbacks arrive through onFloatChanged or onValueChanged and end in setValue. It also reads the
 * const, persist and threshold attributes, restores a stored value when the variable is
 * persistent, and collects child VariableAnimation and Trigger tags. setValue is the only place
 * value is assigned: it skips unchanged values, persists, caps recursion, notifies listeners and
 * fires triggers.
 */
package app.variable;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;

import animation.Animation2;
import animation.VariableAnimation;
import element.ParseElement;
import element.Plugin;
import engine.EngineApi;
import formula.Expression2;
import formula.FormulaExpression;
import tools.ExpressionUtils;
import app.events.Logger2;
import trigger.Trigger;

/**
 * 变量
 *
 */
public class Variable2 implements Expression2.TermListener, FormulaExpression.ValueChangeListener, ParseElement {

    private EngineApi context;
    private CopyOnWriteArrayList<VariableListener> listeners;
    private String name;
    /**
     * Captured by the first setValue on a const variable, and read in parse as the numeric start
     * value of the expression.
     */
    private String firstValue;
    private String value;
    private boolean isFixed = false;
    /**
     * Null or "number" means numeric; any other value selects the text-expression path in parse.
     */
    public String type;
    private Expression2 expression = null;
    private FormulaExpression textExpression = null;
    /**
     * Set when the engine refuses to register this variable's expression dependencies;
     * recursionDepth then counts setValue calls toward the cap of 20.
     */
    private boolean isRecursive = false;
    private int recursionDepth = 0;
    // 持久化
    public String persist = "false";
    // 用于变量触发
    private ArrayList<Trigger> triggers;
    /**
     * Minimum absolute numeric change between the old and new value that fires triggers; it stays
     * 0 when no threshold attribute is given.
     */
    private float threshold;
    private ArrayList<Animation2> animations;
    // 是否变量只读
    private boolean isConst = false;

    /**
     * When true, setValue notifies even if the new value equals the current one.
     */
    private boolean allowSameValue = false;

    public Variable2(EngineApi context, String name) {
        this.context = context;
        this.name = name;
        listeners = new CopyOnWriteArrayList<>();
        animations = new ArrayList<>();
        // The variable with this name is persistent by default; a persist attribute can still
        // override it in parse.
        if (name != null && name.equals("point_count")) {
            persist = "true";
        }
    }

    /**
     * Returns the listener of the parsed expression, so it is only usable after parse has built a
     * numeric expression; otherwise expression is null and this throws.
     */
    @Override
    public Expression2.TermListener getCallback() {
        return this.expression.getListener();
    }

    @Override
    public void handleAction(String action) {
        // "play" starts every attached animation, and "stop" stops them; other actions are
        // ignored. The cast holds because parseChild adds only VariableAnimation instances.
        if (action.equals("play")) {
            synchronized (this) {
                for (Animation2 animation : animations) {
                    ((VariableAnimation) animation).start();
                }
            }
        } else if (action.equals("stop")) {
            stop();
        }
    }

    /**
     * Numeric results are stored as text, so 3 becomes "3.0".
     */
    @Override
    public void onFloatChanged(String exp, float value) {
        setValue(value + "");
    }

    @Override
    public void onTextChanged(String value) {
    }

    @Override
    public void onTextChangedDone(String value) {
    }

    @Override
    public void onValueChanged(String stringValue) {
        setValue(stringValue);
    }

    /**
     * Ignores a listener that is already registered, so it is notified only once per change.
     */
    public void addListener(VariableListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * 是否是数字变量
     *
     * @return true/false
     */
    public boolean isNumeric() {
        return type == null || type.equals("number");
    }

    /**
     * Whole-word match with the word regex-quoted, so "a" is found in "a+1" but not in "ab+1".
     */
    public boolean containsWord(String wordToFind, String text) {
        String pattern = "\\b" + Pattern.quote(String.valueOf(wordToFind)) + "\\b";
        Pattern p = Pattern.compile(pattern);

        Matcher m = p.matcher(text);

        return m.find();
    }

    /**
     * 解析变量
     */
    public boolean parse(XmlPullParser parser) {
        // If the threshold does not parse, the error is logged and triggers stays null unless a
        // Trigger child creates the list later.
        type = parser.getAttributeValue(null, "type");
        String thresholdValue = parser.getAttributeValue(null,
                "threshold");
        if (thresholdValue != null) {
            try {
                threshold = Float.parseFloat(thresholdValue);
                triggers = new ArrayList<Trigger>();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        String expressionBody = null;
        try {
            // 有预处理表达式
            expressionBody = parser.getAttributeValue(null, "expression");
            expressionBody = ExpressionUtils.parseExpression(expressionBody);
            if (!TextUtils.isEmpty(expressionBody)) {
                if (isNumeric()) {
                    float temp = 0;
                    // Seeds the expression with firstValue only when firstValue is a parseable
                    // number, and otherwise with 0.
                    if (!TextUtils.isEmpty(firstValue)
                            && Expression2.isNumeric(firstValue)) {
                        try {
                            temp = Float.parseFloat(firstValue);
                        } catch (Exception e) {
                        }
                    }
                    expression = new Expression2(context, name, expressionBody, temp,
                            null, false);

                    // When the engine accepts the dependencies, or the expression starts with
                    // "ifelse", this variable becomes the main listener. A rejected, non-ifelse
                    // expression marks the variable recursive and attaches it through
                    // addChildListener instead.
                    if (TextUtils.isEmpty(name)) {
                        expression.setListener(this);
                    } else if (name != null){
                        boolean ret = context.addDependency(name,
                                expression.dependencies);
                        isRecursive = !ret;
                        if (ret || expressionBody.startsWith("ifelse")) {
                            expression.setListener(this);
                        } else {
                            expression.addChildListener(this);
                        }
                    }
                } else {//type=string
                    // 变量名出现在表达式中，认为是递归变量
                    textExpression = containsWord(name, expressionBody) ? new FormulaExpression(
                            context, expressionBody, null) : new FormulaExpression(
                            context, expressionBody, this);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        String constValue = parser.getAttributeValue(null, "const");
        // Same const rule as in VarArray: only an evaluated result of exactly 1 makes the variable
        // read-only.
        isConst = new Expression2(context, "const", constValue, 0, null, false).getValue() == 1;

        String persistStr = parser.getAttributeValue(null, "persist");
        if (persistStr != null) {
            persist = persistStr;
        }
        // Plain substring test, so any expression mentioning rand, screen_width or screen_height
        // is forced non-persistent, even when the persist attribute says true.
        if (expressionBody !=null && (expressionBody.indexOf("rand") != -1
                || expressionBody.indexOf("screen_width") != -1
                || expressionBody.indexOf("screen_height") != -1)) {
            persist = "false";
        }

        Logger2.LogFacade.debug("Var", "parseElement: " + name + ", mValue: " + value);

        // The stored value is restored through setValue, so listeners are notified and the value
        // is written back.
        if (persist.equals("true")) {
            String storeValue = context.getStoredString(name);
            // 读取已存值
            if (storeValue != null) {
                setValue(storeValue);
            }
        }
        try {
            // Child tags are handed to parseChild until the closing Var tag, which returns true;
            // reaching the end of the document or an exception returns false.
            int evtType = parser.next();
            while (evtType != XmlPullParser.END_DOCUMENT) {
                switch (evtType) {
                    case XmlPullParser.START_TAG:
                        parseChild(parser);
                        break;
                    case XmlPullParser.END_TAG:
                        if ("Var".equalsIgnoreCase(parser.getName())) {
                            // 跳出循环解析完成 。</Var>
                            return true;
                        }
                        break;
                }
                evtType = parser.next();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return false;
    }

    public void setAllowSameValue(boolean allowSameValue) {
        this.allowSameValue = allowSameValue;
    }

    public void setConst(boolean isConst) {
        this.isConst = isConst;
    }

    public void setPersist(boolean persist) {
        this.persist = persist ? "true" : "false";
    }

    public void setValue(String stringValue) {
        Logger2.LogFacade.info("Var", "setValue: name = " + name
                + ", value = [" + value + "->" + stringValue
                + "], isAllowSameValue = " + allowSameValue);
        // A repeated value is dropped unless allowSameValue is set; for example, setting "5" twice
        // notifies only once.
        if (value != null && value.equals(stringValue) && !allowSameValue) {
            return;
        }
        if (isConst && TextUtils.isEmpty(firstValue)) {
            firstValue = stringValue;
        }
        String previous = value;
        value = stringValue;

        // The new value is persisted before the recursion cap is checked, so even a capped update
        // is stored.
        if (persist.equals("true")) {
            context.putStoredString(name, value);
        }

        // For recursive variables, calls 1 through 20 notify listeners. The 21st call resets the
        // counter, detaches the expression listener and returns without notifying, which ends the
        // feedback loop.
        if (isRecursive && recursionDepth >= 20) {
            recursionDepth = 0;
            expression.setListener(null);
            return;
        }

        if (isRecursive) {
            recursionDepth++;
        }

        try {
            // One try surrounds the whole loop, so an exception in one listener skips the
            // listeners after it.
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onVariableChanged(name, value);
            }
        } catch (Throwable e) {
            Log.w("Var", "variable change calculate error e: " + e);
        }

        try {
            // Triggers fire only when both values parse as floats, the change reaches threshold,
            // and a plugin with this name exists with a nonzero value. With threshold 5, 10→16
            // fires and 10→12 does not. Non-numeric values throw and are caught.
            Plugin switch_plugin = context.getPlugin(name);
            if (triggers != null && previous != null && value != null) {
                if (Math.abs(Float.parseFloat(previous) - Float.parseFloat(value)) >= threshold) {
                    if (switch_plugin != null && switch_plugin.getValue() != 0) {
                        for (Trigger ac : triggers) {
                            ac.fire();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When the expression is not a plain number, an input of zero or an empty input is replaced by
     * the expression's current result; for example, "0" with an expression evaluating to 8 stores
     * "8.0".
     */
    public void setValueFromInput(String newValue) {
        if (expression != null && !Expression2.isNumeric(expression.expression)) {
            // 输入为0或为空时，取表达式的值
            if (Expression2.isNumeric(newValue)) {
                if (Float.parseFloat(newValue) == 0) {
                    newValue = expression.getValue() + "";
                }
            } else if (TextUtils.isEmpty(newValue)) {
                newValue = expression.getValue() + "";
            }
        }
        setValue(newValue);
    }

    public void stop() {
        synchronized (this) {
            for (Animation2 animation : animations) {
                animation.stop();
            }
        }
    }

    /**
     * Only children that parse successfully are kept; an animation is also registered with the
     * engine callbacks so it takes part in engine animation.
     */
    private void parseChild(XmlPullParser parser) {
        if ("VariableAnimation".equalsIgnoreCase(parser.getName())) {
            VariableAnimation animation = new VariableAnimation(context, this);
            if (!animation.parse(parser)) return;
            context.getCallbacks().addAnimation(animation);
            animations.add(animation);
        } else if ("Trigger".equalsIgnoreCase(parser.getName())) {
            Trigger trigger = new Trigger(context);
            if (!trigger.parse(parser, "Trigger")) return;
            // Created lazily here when no threshold attribute created the list first; threshold is
            // then 0, so any numeric change fires.
            if (triggers == null) {
                triggers = new ArrayList<>();
            }
            triggers.add(trigger);
        }
    }

}
