/*
 * Evaluates literal expressions with no context; eval fails through !! if parsing gives null.
 */
package expression

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BaseExpressionTest {
    private fun eval(text: String) = BaseExpression.parse(text, null)!!.evaluateNumber(null)

    /** Precedence, unary minus, parentheses and functions (ifelse picks the value after the first true condition). */
    @Test
    fun arithmeticAndFunctions() {
        assertEquals(7.0, eval("1 + 2 * 3"), 0.0)
        // The minus applies to the whole group: -(3) * 3.
        assertEquals(-9.0, eval("-(1 + 2) * 3"), 0.0)
        assertEquals(2.0, eval("10 % 4"), 0.0)
        assertEquals(5.0, eval("max(2, 5)"), 0.0)
        // gt(1, 2) is false and eq(3, 3) is true, so 20 is picked and the final 30 is unused.
        assertEquals(20.0, eval("ifelse(gt(1, 2), 10, eq(3, 3), 20, 30)"), 0.0)
        assertEquals("ab", BaseExpression.parse("'a' + 'b'", null)!!.evaluateString(null))
    }
}
