/*
 * parse reads the action attribute, then collects each VariableCommand's name, expression and type
 * until the end tag named by tag. fire later evaluates each stored expression against the engine
 * in document order and writes the result with updateVariable.
 */
package trigger;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;

import engine.EngineApi;
import formula.Expression2;
import formula.FormulaExpression;

/**
 * A named action (its action attribute) and the commands that fire runs in order. Each
 * &lt;VariableCommand name="v" expression="..."/&gt; sets v: a number, or text when
 * type="string".
 */
public class Trigger {
    private final EngineApi engine;
    /**
     * Each entry is name, expression and type in that order; type is null when the attribute is
     * absent.
     */
    private final ArrayList<String[]> commands = new ArrayList<>();
    public String action;

    public Trigger(EngineApi engine) {
        this.engine = engine;
    }

    public boolean parse(XmlPullParser parser, String tag) {
        action = parser.getAttributeValue(null, "action");
        try {
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Tag names match regardless of case, and any other element inside the trigger is
                // skipped.
                if (event == XmlPullParser.START_TAG && "VariableCommand".equalsIgnoreCase(parser.getName())) {
                    commands.add(new String[]{parser.getAttributeValue(null, "name"),
                            parser.getAttributeValue(null, "expression"),
                            parser.getAttributeValue(null, "type")});
                } else if (event == XmlPullParser.END_TAG && tag.equalsIgnoreCase(parser.getName())) {
                    return true;
                }
            }
        } catch (Exception e) {
            // A parser error returns false but keeps the commands gathered so far.
            return false;
        }
        return false;
    }

    public void fire() {
        for (String[] command : commands) {
            // Only an exact lower-case "string" takes the text path. Any other or missing type is
            // evaluated as a number and turned into text.
            String value = "string".equals(command[2])
                    ? new FormulaExpression(engine, command[1], null).getText()
                    : "" + new Expression2(engine, null, command[1], 0, null, false).getValue();
            engine.updateVariable(command[0], value);
        }
    }
}
