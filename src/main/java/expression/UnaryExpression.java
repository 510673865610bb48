/*
 * Applies a prefix operator to one operand. Only minus is recognized; any other operator is logged
 * at construction, and the operand's value then passes through unchanged.
 */
package expression;

import com.heytap.widgetengine.util.AppUtils;
import com.heytap.widgetengine.util.WeLog;

import widget.fullscreen.Variables;

public class UnaryExpression extends BaseExpression
{
	public enum UnaryOperator
	{
		INVALID, MIN
	}

	private BaseExpression operand;
	private UnaryOperator operator = UnaryOperator.INVALID;

	public UnaryExpression(BaseExpression operand, String operator)
	{
		this.operand = operand;
		this.operator = parseOperator(operator);
		if (this.operator == UnaryOperator.INVALID)
			WeLog.error("Expression","BinaryExpression: invalid operator:" + operator);
	}

	public static UnaryOperator parseOperator(String literal)
	{
		if (literal.equals("-")) return UnaryOperator.MIN;
		return UnaryOperator.INVALID;
	}

	@Override
	public double evaluateNumber(Variables vars)
	{
		switch (operator)
		{
			case MIN:
				// Subtracting from 0 negates the operand; for example, an operand of 3 gives -3.
				return 0 - operand.evaluateNumber(vars);
			default:
				return operand.evaluateNumber(vars);
		}
	}

	@Override
	public String evaluateString(Variables vars)
	{
		// The text form is the formatted number, so the operand's own string value is never used.
		return AppUtils.doubleToPlainString(evaluateNumber(vars));
	}

	@Override
	public boolean isNull(Variables vars)
	{
		// Nullness comes from the operand whatever the operator is.
		return operand.isNull(vars);
	}
}
