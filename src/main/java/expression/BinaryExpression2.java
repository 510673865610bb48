/*
 * Evaluates a node that combines two child expressions with an operator parsed once, in the
 * constructor, from a one-character string. Numeric evaluation computes both children and applies
 * the matching double operation. String evaluation computes both children and then supports only
 * ADD. An unrecognized operator is logged at construction and again on each evaluation, yielding
 * 0.0 or null.
 */
package expression;

import com.heytap.widgetengine.util.WeLog;

import widget.fullscreen.Variables;

/**
 * 二元表达式，支持 +、-、*、/、% 运算；字符串求值仅支持 + 拼接
 */

public class BinaryExpression2 extends BaseExpression {
    /**
     * getClass() returns the runtime subclass, so subclasses log under their own name.
     */
    private final String tag = getClass().getSimpleName();

    private BaseExpression left;
    private BaseExpression right;
    /**
     * The constructor always overwrites this, and INVALID remains for any unrecognized operator
     * string.
     */
    private Operator operator = Operator.INVALID;

    public BinaryExpression2(BaseExpression left, BaseExpression right, String strOp) {
        this.left = left;
        this.right = right;
        this.operator = parseOperator(strOp);

        if (this.operator == Operator.INVALID) {
            WeLog.error(tag, "BinaryExpression: invalid operator:" + strOp);
        }
    }

    public enum Operator {
        INVALID, ADD, MIN, MUL, DIV, MOD
    }

    public static Operator operatorOf(char op) {
        switch (op) {
            case '+':
                return Operator.ADD;
            case '-':
                return Operator.MIN;
            case '*':
                return Operator.MUL;
            case '/':
                return Operator.DIV;
            case '%':
                return Operator.MOD;
            default:
                return Operator.INVALID;
        }
    }

    public static Operator parseOperator(String op) {
        // Null, empty and multi-character strings such as "++" are rejected here, so charAt(0)
        // cannot fail.
        if (op == null || op.length() != 1) {
            return Operator.INVALID;
        }
        return operatorOf(op.charAt(0));
    }

    @Override
    public double evaluateNumber(Variables variables) {
        // The left child is evaluated before the right for every valid operator.
        switch (operator) {
            case ADD:
                return left.evaluateNumber(variables) + right.evaluateNumber(variables);
            case MIN:
                return left.evaluateNumber(variables) - right.evaluateNumber(variables);
            case MUL:
                return left.evaluateNumber(variables) * right.evaluateNumber(variables);
            case DIV:
                // Double division does not throw: 1/0 gives Infinity and 0/0 gives NaN.
                return left.evaluateNumber(variables) / right.evaluateNumber(variables);
            case MOD:
                // The result takes the sign of the left operand, so -7 % 3 is -1.0, and x % 0
                // gives NaN.
                return left.evaluateNumber(variables) % right.evaluateNumber(variables);
            default:
                WeLog.error("Expression", "fail to evaluate BinaryExpression, invalid operator");
                return 0.0;
        }
    }

    @Override
    public String evaluateString(Variables variables) {
        // Both children are evaluated before the operator is checked, even when the operator will
        // be rejected.
        String l = left.evaluateString(variables);
        String r = right.evaluateString(variables);

        switch (operator) {
            case ADD:
                // A null left side yields null even when the right side is set, while a null right
                // side is dropped, so "ab" with null gives "ab".
                if (l == null) {
                    return null;
                } else {
                    if (r == null) {
                        return l;
                    } else {
                        return l + r;
                    }
                }
            default:
                WeLog.error("Expression", "fail to evaluate string BinaryExpression, invalid operator");

        }
        // Reached only after the default branch has logged.
        return null;
    }

    /*
     * 加减乘除取模：两侧都为常量才是常量
     */
    @Override
    public boolean isConstant(Variables variables) {
        switch (operator) {
            case ADD:
            case MIN:
                // The && short-circuits, so the right side is not queried when the left side is
                // not constant.
                if (left.isConstant(variables) && right.isConstant(variables)) {
                    return true;
                } else {
                    return false;
                }
            case MUL:
            case DIV:
            case MOD: {
                if (left.isConstant(variables) && right.isConstant(variables)) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        // An INVALID operator matches no case and is reported as constant.
        return true;
    }
}
