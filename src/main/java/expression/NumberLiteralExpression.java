/*
 * Holds a constant number parsed once from its literal text; text that does not parse leaves the
 * value at 0.
 */
package expression;

import com.heytap.widgetengine.util.AppUtils;

import widget.fullscreen.Variables;

public class NumberLiteralExpression extends BaseExpression
{
	private double value;
	private String cachedString;

	public NumberLiteralExpression(String literal)
	{
		try
		{
			value = Double.parseDouble(literal);
		}
		catch (NumberFormatException ignored)
		{
		}
	}

	@Override
	public double evaluateNumber(Variables vars)
	{
		return value;
	}

	@Override
	public String evaluateString(Variables vars)
	{
		// The formatted text is computed on first request and then cached, since value never
		// changes.
		if(cachedString==null)
			cachedString = AppUtils.doubleToPlainString(value);
		return cachedString;
	}
}
