package expression;

import com.heytap.widgetengine.ScreenElementRoot;

/** Entry point that commands use to read their expressions. */
public final class Expression {
    private Expression() {
    }

    public static BaseExpression create(String text, ScreenElementRoot root) {
        return BaseExpression.parse(text, root);
    }
}
