/*
 * Parses a text formula once into a tree of nodes and keeps each node's string value current. The
 * constructor picks the node kind: a variable read from the engine store, a literal, an ifelse or
 * substr call, a numeric term truncated to an integer, or a concatenation of children split at
 * top-level '+' signs. update() recomputes the value by kind and hands it to the listener.
 * Children are built with childListener, so a change in any leaf recomputes each ancestor in turn,
 * up to the root's listener.
 */
package formula;

import android.text.TextUtils;

import java.util.ArrayList;

import app.variable.VariableListener;
import engine.EngineApi;

public class FormulaExpression implements VariableListener, Expression2.TermListener {

    /**
     * Starts as the full expression; variable nodes replace it with the name minus its leading '@'
     * or '#'. update() uses it both for the store lookup and to tell ifelse from substr.
     */
    public String key;

    private EngineApi store;

    /**
     * Field initializers run before the constructor body, so this is set by the time children are
     * built; each child change recomputes this node.
     */
    private ValueChangeListener childListener = new ValueChangeListener() {
        @Override
        public void onValueChanged(String var) {
            update();
        }
    };

    /**
     * Receives every recomputed value, even an unchanged one.
     */
    private ValueChangeListener listener;

    /**
     * The name and number are ignored; the node recomputes from its own terms.
     */
    @Override
    public void onFloatChanged(String name, float num) {
        update();
    }

    //节点类型: 0 变量, 1 定值, 2 ifelse/substr, 3 数值表达式, 4 拼接
    private int type;

    private String value;

    //子节点, + 号分割
    private ArrayList<FormulaExpression> subNodes;

    //函数, var,".."
    private Expression2 term;

    //term节点List,当为 ifelse 时赋值
    private ArrayList<Expression2> terms;

    //数据节点
    private ArrayList<Object> operands;

    /**
     * Children built inside the constructor notify this node before parsing ends. While false,
     * update() returns at once, and the constructor's final update() computes the first value.
     */
    private boolean initialized;

    /**
     * '~' is the marker the constructor writes over each top-level '+'; every piece becomes a
     * child tied to childListener.
     */
    private ArrayList<FormulaExpression> parseSubNodes(String node) {
        ArrayList subNodes = new ArrayList();
        String[] arr = node.split("~");
        for (int i = 0; i < arr.length; i++) {
            subNodes.add(new FormulaExpression(store, arr[i], childListener));
        }
        return subNodes;
    }

    private int skipCallName(String cmd, int i) {
        if (cmd.startsWith("ifelse", i)) {
            i += 6;
        } else if (cmd.startsWith("plus", i)) {
            i += 4;
        } else if (cmd.startsWith("int", i)) {
            i += 3;
        } else if (cmd.startsWith("eq", i)) {
            i += 2;
        }
        try {
            if (cmd.charAt(i) == '(') {
                i++;
                int count = 1;
                while (i < cmd.length()) {
                    if (cmd.charAt(i) == ')') {
                        count--;
                    } else if (cmd.charAt(i) == '(') {
                        count++;
                    }
                    if (count == 0) {
                        //找到相匹配的')'
                        break;
                    }
                    i++;
                }
            }
        } catch (Throwable e) {
        }
        return i;
    }

    public ArrayList<Integer> findPlusPositions(String cmd) {
        ArrayList<Integer> positions = new ArrayList<Integer>();
        int len = cmd.length();
        for (int i = 0; i < len; i++) {
            // A variable name runs to the first '+' or '['; a '+' found here ends the name and is
            // a split point.
            if (cmd.charAt(i) == '@' || cmd.charAt(i) == '#') {
                //跳到 '+' 或 '['
                while (++i < len && cmd.charAt(i) != '+' && cmd.charAt(i) != '[') {
                }
                if (i < len && cmd.charAt(i) == '+') {
                    positions.add(i);
                    continue;
                } else if (i < len && cmd.charAt(i) == '[') {
                    // Depth counting leaves i on the matching ']'. A '+' right after it is picked
                    // up on the next pass by the general branch below.
                    int count = 1;
                    while (true) {
                        i++;
                        if (cmd.charAt(i) == '[') {
                            count++;
                        } else if (cmd.charAt(i) == ']') {
                            count--;
                        }
                        if (count == 0) {
                            break;
                        }
                    }
                    if (cmd.charAt(i) == '+') {
                        positions.add(i);
                        continue;
                    } else {
                        continue;
                    }
                } else {
                    continue;
                }
            }
            // Quoted text is skipped to its closing quote, so a '+' inside a literal never splits.
            if (cmd.charAt(i) == '\'') {
                int count = 1;
                while (true) {
                    i++;
                    if (cmd.charAt(i) == '\'') {
                        count--;
                    }
                    if (count == 0) {
                        break;
                    }
                }
                continue;
            }
            // Any '(' reached here, named call or not, is skipped to its matching ')', so grouped
            // '+' signs are ignored.
            i = skipCallName(cmd, i);
            if (i < len && cmd.charAt(i) == '+') {
                positions.add(i);
            }
        }
        return positions;
    }

    public FormulaExpression(EngineApi store, String expression, ValueChangeListener listener) {
        this.store = store;
        this.key = expression;
        this.listener = listener;
        char ch;
        if (TextUtils.isEmpty(expression)) {
            value = "";
        } else {
            expression = expression.trim();
            ch = expression.charAt(0);
            // If the scan finds no top-level '+', subNodes stays null and the other forms below
            // are tried.
            if (expression.contains("+")) {
                ArrayList<Integer> positions = findPlusPositions(expression);
                if (!positions.isEmpty()) {
                    type = 4;
                    char[] arr = expression.toCharArray();
                    // Only the found positions are overwritten, so quoted or grouped '+' signs
                    // survive into the children.
                    for (int p : positions) {
                        if (arr[p] == '+') {
                            arr[p] = '~';
                        }
                    }
                    subNodes = parseSubNodes(new String(arr));
                }
            }
            if (subNodes == null) {
                if (expression.startsWith("ifelse")) {
                    int begin = expression.indexOf('(');
                    String name = expression.substring(0, begin);
                    ArrayList<String> args = Expression2.splitArgs(expression.substring(begin + 1, expression.length() - 1));
                    if (name.equals("ifelse")) {
                        // Needs an odd count: condition/result pairs plus a final else. Example:
                        // ifelse(c1,r1,c2,r2,r0) gives terms [c1,c2] and operands [r1,r2,r0], so
                        // operand i belongs to term i and the else comes last.
                        if (args != null && args.size() % 2 == 1) {
                            type = 2;
                            terms = new ArrayList<Expression2>();
                            operands = new ArrayList<Object>();
                            for (int i = 0, len = args.size() - 1; i < len; i++) {
                                String arg = args.get(i);
                                if (i % 2 == 0) {
                                    //奇数, 作为布尔表达式
                                    arg = arg.replaceAll("\\t", "");//删除 \t
                                    terms.add(new Expression2(store, null, arg, 0, this, false));
                                } else {
                                    //偶数时,作为 result 表达式
                                    operands.add(new FormulaExpression(store, arg, childListener));
                                }
                            }
                            //else字句
                            String arg = args.get(args.size() - 1);
                            operands.add(new FormulaExpression(store, arg, childListener));
                        }
                    }
                } else if (expression.startsWith("substr")) {
                    int begin = expression.indexOf('(');
                    ArrayList<String> args = Expression2.splitArgs(expression.substring(begin + 1, expression.length() - 1));
                    type = 2;
                    operands = new ArrayList<Object>();
                    // The text decides each argument's kind: a quoted literal keeps its inner
                    // text, plain digits become an Integer, '@' starts a variable node, and
                    // anything else becomes a numeric term.
                    for (int i = 0, len = args.size() - 1; i <= len; i++) {
                        if (args.get(i).contains("'")) {
                            operands.add(args.get(i).substring(1, args.get(i).length() - 1));
                        } else if (args.get(i).matches("\\d+")) {
                            operands.add(Integer.parseInt(args.get(i)));
                        } else if (args.get(i).startsWith("@")) {
                            operands.add(new FormulaExpression(store, args.get(i), childListener));
                        } else {
                            operands.add(new Expression2(store, null, args.get(i), 0, this, false));
                        }
                    }
                } else {
                    // update() truncates the result of these numeric terms to an integer string.
                    if (expression.startsWith("int") || expression.startsWith("digit")) {
                        type = 3;
                        term = new Expression2(store, null, expression, 0, this, false);
                    } else if (expression.contains("+") && ch != '\'') {
                        type = 4;
                        // Reached when the text has a '+' but the scan found no top-level one;
                        // here every '+' splits and spaces are dropped.
                        subNodes = parseSubNodes(expression.replace(" ", "").replace("+", "~"));
                    } else if (ch == '\'') {//定值
                        type = 1;
                        value = expression.substring(1, expression.length() - 1);
                    } else if (ch == '@' || ch == '#') {
                        type = 0;
                        key = expression.substring(1);
                        // Registering with the store makes onVariableChanged() run when this
                        // variable changes.
                        store.addVariableListener(key, this);
                    } else {
                        // A '#' later in the text marks a numeric term; any other text is kept as
                        // a literal.
                        if (expression.contains("#")) {
                            type = 3;
                            term = new Expression2(store, null, expression, 0, this, false);
                        } else {
                            type = 1;
                            value = expression;
                        }
                    }
                }
            }
        }
        initialized = true;
        update();
    }

    /**
     * The second argument is a start index and the third a length. Example: text "abcdef", start
     * 1, length 3 gives end 4 and "bcd". A length past the end is clipped, and a start beyond the
     * text or a zero or negative length gives "".
     */
    private void computeSubstr() {
        // With fewer than three arguments the previous value is kept.
        if (operands == null || operands.size() < 3) {
            return;
        }
        Object operand1 = operands.get(0);
        Object operand2 = operands.get(1);
        Object operand3 = operands.get(2);
        int startAt = 0;
        int endAt = 0;
        String text = null;
        try {
            if (operand1 instanceof Expression2) {
                float val = ((Expression2) operand1).getValue();
                text = String.valueOf(val);
            } else if (operand1 instanceof FormulaExpression) {
                text = ((FormulaExpression) operand1).getText();
            } else if (operand1 instanceof String) {
                text = String.valueOf(operand1);
            }
        } catch (Throwable e) {
        }
        if (TextUtils.isEmpty(text)) {
            value = "";
            return;
        }
        boolean beginOver = false;
        try {
            if (operand2 instanceof Expression2) {
                double val = ((Expression2) operand2).getValue();
                startAt = (int) val;
            } else if (operand2 instanceof String) {
                startAt = Integer.parseInt((String) operand2);
            } else if (operand2 instanceof Integer) {
                startAt = (Integer) operand2;
            }
        } catch (Throwable e) {
        }
        try {
            if (startAt > text.length()) {
                beginOver = true;
                value = "";
                return;
            }
        } catch (Throwable e) {
        }
        if (false == beginOver) {
            try {
                if (operand3 instanceof Expression2) {
                    double val = ((Expression2) operand3).getValue();
                    endAt = (int) val;
                } else if (operand3 instanceof String) {
                    endAt = Integer.parseInt((String) operand3);
                } else if (operand3 instanceof Integer) {
                    endAt = (Integer) operand3;
                }
                endAt = startAt + endAt;
                if (endAt <= startAt) {
                    value = "";
                    return;
                }
                if (endAt > text.length()) {
                    endAt = text.length();
                }
                value = text.substring(startAt, endAt);
            } catch (Throwable e) {
                value = "";
            }
        }
    }

    /**
     * The else result is the default. The first condition whose term evaluates above zero picks
     * the result at the same index, so later true conditions are ignored.
     */
    private void computeIfElse() {
        //计算布尔表达式,如果真返回第二个参数,否则取第三个参数
        int len = terms.size();
        Object operand = operands.get(operands.size() - 1);
        value = (operand instanceof String) ? (String)operand : ((FormulaExpression)operand).getText();
        for (int i = 0; i < len; i++) {
            if (terms.get(i).getValue() > 0) {
                operand = operands.get(i);
                value = (operand instanceof String) ? (String)operand : ((FormulaExpression)operand).getText();
                break;
            }
        }
    }

    public String getText() {
        return value == null ? "" : value;
    }

    /**
     * The listener is notified after every run, so one leaf change re-runs every ancestor's
     * update().
     */
    public void update() {
        if (!initialized) {
            return;
        }
        switch (type) {
            case 0:
                value = store.getVariables().getValue(key);
                // Whole-number text such as "12.0" becomes "12"; text containing ':' is left as it
                // is.
                if (value != null && value.endsWith(".0") && !value.contains(":")) {
                    //把 1.0 转化为 1
                    value = value.replace(".0", "");
                }
                break;
            case 1:
                break;
            case 2:
                if (key.trim().startsWith("ifelse")) {
                    computeIfElse();
                } else if (key.trim().startsWith("substr")) {
                    computeSubstr();
                }
                break;
            case 3:
                // The cast truncates toward zero, so 3.7 gives "3" and -2.5 gives "-2".
                value = "" + (int) term.getValue();
                break;
            case 4:
                // Reads each child's stored text in order without recomputing the children.
                value = "";
                for (FormulaExpression fe : subNodes) {
                    value += fe.getText();
                }
                break;
        }
        // A null store lookup or branch result becomes "" so the listener never receives null.
        if (value == null) {
            value = "";
        }
        if (listener != null) {
            listener.onValueChanged(value);
        }
    }

    @Override
    public void onVariableChanged(String name, String value) {
        update();
    }

    public interface ValueChangeListener {
        void onValueChanged(String value);
    }
}
