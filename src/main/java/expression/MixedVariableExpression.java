/*
 * Reads a variable that may hold either text or a number and gives both views of the same resolved
 * name. Each evaluation first applies the element binding, then uses one string reader and one
 * number reader, which are built lazily and reused afterwards.
 */
package expression;

import android.annotation.SuppressLint;

import com.heytap.widgetengine.ScreenElementRoot;
import com.heytap.widgetengine.util.WeLog;

import widget.fullscreen.DoubleVariable;
import widget.fullscreen.StringVariable;
import widget.fullscreen.VariableNames;
import widget.fullscreen.Variables;

@SuppressLint("LongLogTag")
public class MixedVariableExpression extends VariableExpression2
{
	private StringVariable stringEvaluator;
	private DoubleVariable numberEvaluator;

	public MixedVariableExpression(String name, ScreenElementRoot context)
	{
		super(name, context);
	}

	private void ensureEvaluators(Variables vars)
	{
		// Both readers are built together so they always point at the same name, which is fixed on
		// first use with the Variables passed at that time.
		if (stringEvaluator == null || numberEvaluator == null)
		{
			String key = parser.getKey();
			String realName = resolveName(key);
			// True only when the context mapped the key to a different name; this flag is passed
			// on to joinName.
			boolean resolvedByContext = key != null && !key.equals(realName);
			if (resolvedByContext)
			{
				WeLog.debug("Expression", "evaluate " + key + " to target: " + realName);
			}
			String varName = VariableNames.joinName(parser.getScope(), realName, resolvedByContext);
			stringEvaluator = new StringVariable(varName, vars, true);
			numberEvaluator = new DoubleVariable(varName, vars, true);
		}
	}

	@Override
	public double evaluateNumber(Variables vars)
	{
		applyBinding();
		ensureEvaluators(vars);
		Double n = numberEvaluator.getDouble();
		return n == null ? 0 : n.doubleValue();
	}

	@Override
	public String evaluateString(Variables vars)
	{
		applyBinding();
		ensureEvaluators(vars);
		return stringEvaluator.getString();
	}

	@Override
	public boolean isNull(Variables vars)
	{
		applyBinding();
		ensureEvaluators(vars);
		// Reports null only when neither the text view nor the number view has a value.
		return stringEvaluator.getString() == null
			&& numberEvaluator.getDouble() == null;
	}
}
