/*
 * Holds constant text; its numeric view parses that text on each call and gives 0 when it is not a
 * number.
 */
package expression;

import widget.fullscreen.Variables;

public class StringLiteralExpression extends BaseExpression
{
	private String literal;

	public StringLiteralExpression(String literal)
	{
		this.literal = literal;
	}

	@Override
	public double evaluateNumber(Variables vars)
	{
		double ret = 0;
		try
		{
			ret = Double.parseDouble(literal);
		}
		catch(NumberFormatException ignored)
		{
		}
		return ret;
	}

	@Override
	public String evaluateString(Variables vars)
	{
		return literal;
	}
}
