package expression;

import widget.fullscreen.Variables;

/** The functions every widget manifest can use. */
final class BuiltinFunctions {
    private BuiltinFunctions() {
    }

    private interface NumberBody {
        double apply(double[] values);
    }

    private static void number(String name, int paramCount, NumberBody body) {
        FunctionExpression.registerFunction(name, new ExpressionFunction(paramCount) {
            @Override
            public double evaluateNumber(BaseExpression[] parameters, Variables vars) {
                double[] values = new double[parameters.length];
                for (int i = 0; i < parameters.length; i++) {
                    values[i] = parameters[i].evaluateNumber(vars);
                }
                return body.apply(values);
            }
        });
    }

    private static double bool(boolean value) {
        return value ? 1 : 0;
    }

    static void register() {
        number("eq", 2, v -> bool(v[0] == v[1]));
        number("ne", 2, v -> bool(v[0] != v[1]));
        number("gt", 2, v -> bool(v[0] > v[1]));
        number("ge", 2, v -> bool(v[0] >= v[1]));
        number("lt", 2, v -> bool(v[0] < v[1]));
        number("le", 2, v -> bool(v[0] <= v[1]));
        number("not", 1, v -> bool(v[0] <= 0));
        number("and", 2, v -> bool(v[0] > 0 && v[1] > 0));
        number("or", 2, v -> bool(v[0] > 0 || v[1] > 0));
        number("abs", 1, v -> Math.abs(v[0]));
        number("floor", 1, v -> Math.floor(v[0]));
        number("ceil", 1, v -> Math.ceil(v[0]));
        number("round", 1, v -> Math.round(v[0]));
        number("int", 1, v -> (long) v[0]);
        number("min", 2, v -> Math.min(v[0], v[1]));
        number("max", 2, v -> Math.max(v[0], v[1]));
        FunctionExpression.registerFunction("ifelse", new ExpressionFunction(3) {
            private BaseExpression pick(BaseExpression[] p, Variables vars) {
                // ifelse(c1, v1, c2, v2, ..., otherwise): the value after the first condition above 0.
                int i = 0;
                while (i + 1 < p.length) {
                    if (p[i].evaluateNumber(vars) > 0) {
                        return p[i + 1];
                    }
                    i += 2;
                }
                return p[p.length - 1];
            }

            @Override
            public double evaluateNumber(BaseExpression[] p, Variables vars) {
                return pick(p, vars).evaluateNumber(vars);
            }

            @Override
            public String evaluateString(BaseExpression[] p, Variables vars) {
                return pick(p, vars).evaluateString(vars);
            }
        });
        FunctionExpression.registerFunction("len", new ExpressionFunction(1) {
            @Override
            public double evaluateNumber(BaseExpression[] p, Variables vars) {
                String text = p[0].evaluateString(vars);
                return text == null ? 0 : text.length();
            }
        });
        FunctionExpression.registerFunction("isnull", new ExpressionFunction(1) {
            @Override
            public double evaluateNumber(BaseExpression[] p, Variables vars) {
                return bool(p[0].isNull(vars));
            }
        });
        FunctionExpression.registerFunction("substr", new ExpressionFunction(2) {
            @Override
            public double evaluateNumber(BaseExpression[] p, Variables vars) {
                return 0;
            }

            @Override
            public String evaluateString(BaseExpression[] p, Variables vars) {
                String text = p[0].evaluateString(vars);
                if (text == null) {
                    return null;
                }
                int start = Math.max(0, Math.min(text.length(), (int) p[1].evaluateNumber(vars)));
                int end = p.length > 2 ? Math.min(text.length(), start + (int) p[2].evaluateNumber(vars)) : text.length();
                return text.substring(start, Math.max(start, end));
            }
        });
    }
}
