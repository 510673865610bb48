package expression;

import com.heytap.widgetengine.util.AppUtils;

import widget.fullscreen.Variables;

/** A function that manifest expressions can call, with its least number of parameters. */
public abstract class ExpressionFunction {
    final int paramCount;

    protected ExpressionFunction(int paramCount) {
        this.paramCount = paramCount;
    }

    public abstract double evaluateNumber(BaseExpression[] parameters, Variables vars);

    public String evaluateString(BaseExpression[] parameters, Variables vars) {
        return AppUtils.doubleToPlainString(evaluateNumber(parameters, vars));
    }
}
