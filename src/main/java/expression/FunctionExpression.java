/*
 * Evaluates a named function call by looking up its implementation in a shared static registry and
 * passing it the argument expressions. setParameters stores the arguments and resolves the name,
 * so it must run before either evaluate method, because currentFunction is only assigned there.
 */
package expression;

import com.heytap.widgetengine.util.AppUtils;
import com.heytap.widgetengine.util.WeLog;

import app.datastore.WidgetException;

import java.util.HashMap;

import widget.fullscreen.Variables;

public class FunctionExpression extends BaseExpression
{
	/**
	 * Shared by every instance, so a later registration under the same name replaces the earlier
	 * one for all function expressions.
	 */
	final static HashMap<String, ExpressionFunction> functions = new HashMap<String, ExpressionFunction>();

	static
	{
		BuiltinFunctions.register();
	}

	private String name;
	private BaseExpression[] parameters;

	private ExpressionFunction currentFunction;

	public FunctionExpression(String name)
	{
		this.name = name;
	}

	private void resolveFunction(String name) throws WidgetException
	{
		ExpressionFunction f = functions.get(name);

		AppUtils.requireTrue(f != null, "invalid function:" + name);

		currentFunction = f;

		// Extra arguments beyond paramCount are accepted but fewer are rejected; for example,
		// paramCount 2 with one argument throws.
		AppUtils.requireTrue(parameters.length >= f.paramCount,
			"parameters count not matching for function: " + name);
	}

	public static void registerFunction(String name, ExpressionFunction func)
	{
		ExpressionFunction prev = functions.put(name, func);
		if (prev != null)
			WeLog.warn("Expression", "duplicated function name registation: " + name);
	}

	@Override
	public double evaluateNumber(Variables vars)
	{
		return currentFunction.evaluateNumber(parameters, vars);
	}

	@Override
	public String evaluateString(Variables vars)
	{
		return currentFunction.evaluateString(parameters, vars);
	}

	FunctionExpression setParameters(BaseExpression[] parameters) throws WidgetException
	{
		this.parameters = parameters;
		resolveFunction(name);
		return this;
	}
}
