/*
 * Reads a text variable by name after applying its element binding; the numeric view parses that
 * text as a double.
 */
package expression;

import android.annotation.SuppressLint;

import com.heytap.widgetengine.ScreenElementRoot;
import com.heytap.widgetengine.util.WeLog;

import widget.fullscreen.StringVariable;
import widget.fullscreen.VariableNames;
import widget.fullscreen.Variables;

@SuppressLint("LongLogTag")
public class StringVariableExpression extends VariableExpression2
{
	private StringVariable evaluator;

	public StringVariableExpression(String name, ScreenElementRoot context)
	{
		super(name, context);
	}

	private void ensureEvaluator(Variables vars)
	{
		// Created once from the resolved, scope-joined name and reused by every later call.
		if(evaluator==null)
		{
			String key = parser.getKey();
			String realName = resolveName(key);
			boolean resolvedByContext = key != null && !key.equals(realName);
			if(resolvedByContext)
			{
				WeLog.debug("Expression","evaluate "+key + " to target: " + realName);
			}
			evaluator = new StringVariable(VariableNames.joinName(parser.getScope(),realName,resolvedByContext), vars, true);
		}
	}

	@Override
	public double evaluateNumber(Variables vars)
	{
		String literal = evaluateString(vars);
		// A missing value counts as 0 without logging; only unparseable text, such as abc, is
		// logged as an error before 0 is returned.
		if(literal==null) return 0;
		double ret = 0;
		try
		{
			ret = Double.parseDouble(literal);
		}
		catch(NumberFormatException e)
		{
			WeLog.error("StringVariableExpression", e.toString());
		}
		return ret;
	}

	@Override
	public String evaluateString(Variables vars)
	{
		applyBinding();
		ensureEvaluator(vars);
		return evaluator.getString();
	}

	@Override
	public boolean isNull(Variables vars)
	{
		applyBinding();
		ensureEvaluator(vars);
		// Reports null only when the reader returns no string; evaluateNumber gives 0 in that
		// case.
		return evaluator.getString() == null;
	}
}
