/*
 * Checks how the expression factory and VariableModel parse, evaluate and reject scene
 * expressions. The parseVars helper feeds every Var tag of an XML string to the model. The tests
 * cover a variable that depends on another and is recomputed when its operand changes, constant
 * folding with operator precedence and functions, unary minus before a group and PI, and four
 * kinds of malformed input that must throw ColorfulException.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Xml;

import com.heytap.colorfulengine.ColorfulException;
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.model.VariableModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

/** Scene variables and their expressions, as an interactive wallpaper's Var tags declare them. */
@RunWith(RobolectricTestRunner.class)
public class ExpressionFactoryTest {

    /**
     * The loop walks every parse event, handing each Var start tag to parseVariable while the
     * parser is positioned on it and skipping all other tags.
     */
    private static VariableModel parseVars(String xml) throws Exception {
        VariableModel model = new VariableModel();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
            if (e == XmlPullParser.START_TAG && "Var".equals(parser.getName())) {
                model.parseVariable(parser);
            }
        }
        return model;
    }

    @Test
    public void dependentVariableFollowsItsOperands() throws Exception {
        VariableModel vars = parseVars("<LiveWallpaper>"
                + "<Var name=\"a\" expression=\"2\"/>"
                + "<Var name=\"b\" expression=\"#a*3+max(1,#a)-ifelse(gt(#a,1),10,0)\"/>"
                + "</LiveWallpaper>");
        // With a = 2: 2*3 = 6, max(1,2) = 2, and gt(2,1) holds so the ifelse gives 10. That makes
        // 6 + 2 - 10 = -2.
        assertEquals(-2f, vars.getVariableValue("b"), 1e-5f);

        vars.setVariableValue("a", 0.5f);
        // b is recomputed from the new a of 0.5: 1.5 + max(1,0.5) = 1, and gt(0.5,1) fails so the
        // ifelse gives 0. That makes 2.5.
        assertEquals(2.5f, vars.getVariableValue("b"), 1e-5f);
    }

    @Test
    public void constantsFoldWithPrecedence() throws Exception {
        VariableModel vars = new VariableModel();
        // With only constants the result folds to a ConstExpression. Multiplication binds tighter:
        // 2 + 12 - 2*min(3,-6) = 14 + 12 = 26.
        Expression folded = ExpressionFactory.INSTANCE.parseExpression("2+3*4-(1+1)*min(3,-2*3)", vars);
        assertTrue(folded instanceof ConstExpression);
        assertEquals(26f, folded.getValue(), 1e-5f);
        // #u_width resolves even on an empty model, and the test expects it to read 2.
        assertEquals(2f, ExpressionFactory.INSTANCE.parseExpression("#u_width", vars).getValue(), 0f);
    }

    @Test
    public void leadingMinusNegatesGroupsAndPi() throws Exception {
        VariableModel vars = new VariableModel();
        // The minus applies to the whole group: -(3)*2 = -6.
        assertEquals(-6f, ExpressionFactory.INSTANCE.parseExpression("-(1+2)*2", vars).getValue(), 1e-5f);
        assertEquals((float) -Math.PI, ExpressionFactory.INSTANCE.parseExpression("-PI", vars).getValue(), 1e-5f);
    }

    @Test
    public void malformedExpressionsAreRejected() {
        VariableModel vars = new VariableModel();
        // The four inputs cover a trailing operator, an unknown variable, an unclosed bracket and
        // an unknown function.
        assertThrows(ColorfulException.class, () -> ExpressionFactory.INSTANCE.parseExpression("1+", vars));
        assertThrows(ColorfulException.class, () -> ExpressionFactory.INSTANCE.parseExpression("#missing", vars));
        assertThrows(ColorfulException.class, () -> ExpressionFactory.INSTANCE.parseExpression("(1+2", vars));
        assertThrows(ColorfulException.class, () -> ExpressionFactory.INSTANCE.parseExpression("nosuch(1)", vars));
    }
}
