package tools;

/**
 * Prepares a script expression for evaluation. Scripts write { and } for &lt; and &gt; so that the
 * XML needs no escapes; line breaks and tabs are dropped.
 */
public class ExpressionUtils {

    public static String parseExpression(String expression) {
        if (expression == null) {
            return null;
        }
        return expression.replaceAll("[\\t\\r\\n]", "").trim()
                .replace("}=", ">=").replace("{=", "<=").replace("}", ">").replace("{", "<");
    }
}
