/*
 * Reads a numeric variable by name after applying its element binding, and reports 0 when the
 * variable has no value.
 */
package expression;

import com.heytap.widgetengine.ScreenElementRoot;
import com.heytap.widgetengine.util.AppUtils;
import com.heytap.widgetengine.util.WeLog;

import widget.fullscreen.DoubleVariable;
import widget.fullscreen.VariableNames;
import widget.fullscreen.Variables;

public class NumberVariableExpression extends VariableExpression2
{
	private DoubleVariable evaluator;

	public NumberVariableExpression(String name, ScreenElementRoot context)
	{
		super(name, context);
	}

	private void ensureEvaluator(Variables vars)
	{
		// Built once on first evaluation; later calls reuse it even if a different Variables is
		// passed.
		if(evaluator==null)
		{
			String key = parser.getKey();
			String realName = resolveName(key);
			// Set when the context resolved the key to another name, for example key a mapped to
			// b.
			boolean resolvedByContext = key != null && !key.equals(realName);
			if(resolvedByContext)
			{
				WeLog.debug("NumberVariableExpression","evaluate "+key + " to target: " + realName);
			}
			evaluator = new DoubleVariable(VariableNames.joinName(parser.getScope(),realName,resolvedByContext), vars, true);
		}
	}

	@Override
	public double evaluateNumber(Variables vars)
	{
		applyBinding();
		ensureEvaluator(vars);
		Double n = evaluator.getDouble();
		return n == null ? 0 : n.doubleValue();
	}

	@Override
	public String evaluateString(Variables vars)
	{
		// Goes through evaluateNumber, so a missing value comes out as the plain text of 0.
		return AppUtils.doubleToPlainString(evaluateNumber(vars));
	}

	@Override
	public boolean isNull(Variables vars)
	{
		applyBinding();
		ensureEvaluator(vars);
		return evaluator.getDouble() == null;
	}
}
