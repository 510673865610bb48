/*
 * Parses a VarArray XML block into variables that each take one entry from a shared list of item
 * values, chosen by a per-variable index expression. parse reads Var tags, registering or reusing
 * each variable in the engine's variable table and recording its index expression string. It reads
 * Item tags into values, with valueItems kept position-aligned and holding a FormulaExpression for
 * text or nested items and null otherwise. At the closing VarArray tag one index Expression2 is
 * built per variable, whose listener copies values[index] into that variable. Item formula changes
 * come back through onValueChanged, which refreshes values and re-applies every index.
 */
package app.variable;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import engine.EngineApi;
import formula.Expression2;
import formula.FormulaExpression;
import tools.ExpressionUtils;

/**
 * [变量数组]
 */
public class VarArray implements Expression2.TermListener, FormulaExpression.ValueChangeListener {

    /**
     * Engine handle used to reach the shared variable table and to build expressions.
     */
    private EngineApi context;
    /**
     * The type attribute of the VarArray tag; it is copied onto every parsed variable, and
     * "string" routes items through FormulaExpression.
     */
    private String type;

    // 变量列表
    private ArrayList<Variable2> variables;
    // 关联的索引[index]表达式
    private ArrayList<String> indexes;
    // 值列表
    private ArrayList<String> values;
    // 值对应的文本表达式
    private ArrayList<FormulaExpression> valueItems;
    // 索引表达式
    private ArrayList<Expression2> expressions;
    /**
     * Variable name to its raw index attribute, filled alongside indexes; a later Var with the
     * same name overwrites the entry.
     */
    private HashMap<String, String> indexMap;

    /**
     * All lists start empty; parse fills them, so the listeners only see data after parsing.
     */
    public VarArray(EngineApi contextProxy) {
        this.context = contextProxy;
        variables = new ArrayList<>();
        indexes = new ArrayList<>();
        values = new ArrayList<>();
        valueItems = new ArrayList<>();
        expressions = new ArrayList<>();
        indexMap= new HashMap<>();
    }


    /**
     * Called by an item FormulaExpression when its text changes. It scans valueItems for the first
     * item whose current text equals the new string, rewrites that slot, then re-runs
     * onFloatChanged for every index expression so each variable picks up the current value of the
     * slot it points at.
     */
    @Override
    public void onValueChanged(String stringValue) {
        // 更新对应的值
        int index = 0;
        for (FormulaExpression term : valueItems) {
            if (term != null) {
                if (term.getText().equals(stringValue)) {
                    // Removing and then inserting at the same position keeps values the same size
                    // and still aligned with valueItems.
                    values.remove(index);
                    values.add(index, stringValue);
                    break;
                }
            }
            index++;
        }

        // 重新应用索引值
        for (Expression2 item : expressions) {
            // Index expressions are named "<var>.index", so onFloatChanged strips the suffix; for
            // example "score.index" becomes "score".
            onFloatChanged(item.name, item.getValue());
        }
    }

    /**
     * 解析
     */
    public boolean parse(XmlPullParser parser) {
        // Reads type from the current tag, so the parser must sit on the VarArray start tag when
        // this is called.
        type = parser.getAttributeValue(null, "type");
        // 解析
        try {
            // Events are consumed until the matching closing tag (returns true) or the end of the
            // document (returns false); any exception is logged and also yields false.
            int evtType = parser.next();
            while (evtType != XmlPullParser.END_DOCUMENT) {
                switch (evtType) {
                    case XmlPullParser.START_TAG:
                        if ("Var".equalsIgnoreCase(parser.getName())) {
                            String varName = parser.getAttributeValue(null, "name");
                            String constValue = parser.getAttributeValue(
                                    null, "const");
                            boolean allowSameValue = TextUtils.equals("1", parser.getAttributeValue(null, "allowSameValue"));
                            // An existing variable with the same name is reused and modified
                            // instead of duplicated, so a Var declared elsewhere is shared with
                            // this array.
                            Variable2 var = context.getVariables().getVariable(varName);
                            if (var == null) {
                                var = new Variable2(context, varName);
                                context.getVariables().addVariable(var);
                            }
                            var.setAllowSameValue(allowSameValue);
                            // Overwrites the variable's own type, which decides its isNumeric
                            // answer.
                            var.type = type;
                            // The const attribute is evaluated as an expression, and only a result
                            // of exactly 1 makes the variable read-only.
                            boolean isConst = new Expression2(context, "const",
                                    constValue, 0, null, false).getValue() == 1;
                            var.setConst(isConst);
                            variables.add(var);
                            // 保存索引变量
                            indexes.add(parser.getAttributeValue(null, "index"));
                            indexMap.put(varName, parser.getAttributeValue(null, "index"));
                        } else if ("Item".equalsIgnoreCase(parser.getName())) {
                            String value = parser.getAttributeValue(null, "value");
                            String expressionStr = parser.getAttributeValue(null, "expression");
                            // The expression attribute goes through ExpressionUtils preprocessing
                            // before it is tested for emptiness.
                            expressionStr = ExpressionUtils.parseExpression(expressionStr);

                            // In a string array a non-empty expression replaces the literal value,
                            // and every item becomes a FormulaExpression reporting to this object.
                            if ("string".equalsIgnoreCase(type)) {
                                if (!TextUtils.isEmpty(expressionStr)) {
                                    value = expressionStr;
                                }
                                FormulaExpression formula = new FormulaExpression(context, value, this);
                                values.add(formula.getText());
                                valueItems.add(formula);
                            } else {
                                if (!TextUtils.isEmpty(expressionStr)) {
                                    // The slot this item will take is encoded into the expression
                                    // name, for example "3.expression", so the listener can find
                                    // its slot again.
                                    int index = values.size();
                                    Expression2 expression = new Expression2(context,
                                            index + ".expression", expressionStr, 0, new Expression2.TermListener() {
                                        @Override
                                        public void onFloatChanged(String name, float value) {
                                            try {
                                                // Recovers the slot from the name, for example
                                                // "3.expression" gives 3; a malformed name throws
                                                // and is swallowed by the catch below.
                                                int index = Integer.parseInt(name.substring(0, name.lastIndexOf('.')));
                                                if (index < values.size() && index >= 0) {
                                                    // Float to text conversion, so a result of 2 is
                                                    // stored as "2.0".
                                                    values.set(index, value + "");
                                                    for (int i = 0; i < variables.size(); i++) {
                                                        // Each variable whose index expression currently
                                                        // points at this position receives the new value.
                                                        if (i < expressions.size() && (int) expressions.get(i).getValue() == index) {
                                                            variables.get(i).setValue(value + "");
                                                        }
                                                    }
                                                }
                                            } catch (Throwable t) {
                                            }
                                        }
                                    }, false);
                                    // Stores the initial result at the new slot, and the null in
                                    // valueItems keeps both lists the same length.
                                    values.add(index, expression.getValue() + "");
                                    valueItems.add(null);
                                } else {
                                    // A value containing "@" is treated as a nested reference and
                                    // evaluated through a FormulaExpression. A missing value
                                    // attribute with no expression throws here; the outer catch
                                    // logs it and parse returns false.
                                    boolean isNested = value.contains("@");
                                    if (!isNested) {
                                        values.add(value);
                                        valueItems.add(null);
                                    } else {
                                        FormulaExpression expression = new FormulaExpression(context, value, this);
                                        values.add(expression.getText());
                                        valueItems.add(expression);
                                    }
                                }
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:

                        // Index expressions are created only at the closing tag, after every Item
                        // has been read, so the values list is complete when their listeners run.
                        if ("VarArray".equalsIgnoreCase(parser.getName())) {
                            final int size = variables.size();
                            for (int i = 0; i < size; i++) {
                                Variable2 var = variables.get(i);
                                // 为关联的变量建立监听器
                                Expression2 exp = new Expression2(context, var.getName() + ".index", indexes.get(i),
                                        0, new Expression2.TermListener() {

                                    @Override
                                    public void onFloatChanged(
                                            String whole, float value) {
                                        // whole is "<var>.index". A value outside [0,
                                        // values.size()) is ignored, and a fractional index is
                                        // truncated, so 1.7 selects slot 1.
                                        String name = whole.substring(0,
                                                whole.lastIndexOf('.'));
                                        for (Variable2 variable : variables) {
                                            if (variable.getName().equals(name)
                                                    && (value >= 0 && value < values.size())) {
                                                variable.setValue(values.get((int) value));
                                                break;
                                            }
                                        }
                                    }
                                }, false);
                                expressions.add(exp);
                            }
                            // Stops at the closing tag without reading further events, leaving the
                            // parser positioned there for the caller.
                            return true;
                        }
                        break;
                }
                evtType = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return false;
    }

    /*
     * 按索引值更新同名变量的值
     */
    @Override
    public void onFloatChanged(String whole, float value) {
        try {
            String name = whole.substring(0, whole.lastIndexOf('.'));
            for (Variable2 var : variables) {
                if (var.getName().equals(name) && (value >= 0 && value < values.size())) {
                    var.setValue(values.get((int) value));
                    break;
                }
            }
        } catch (Throwable t) {
        }
    }
}
