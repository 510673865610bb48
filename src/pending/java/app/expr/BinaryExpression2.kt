/*
 * An expression node that holds an operator token and a right operand; accept hands it to the
 * visitor's visitBinary.
 */
package app.expr

class BinaryExpression2(private val operator: Token, private val right: Expression2) : Expression2() {
    override fun <R> accept(visitor: ExpressionVisitor<R>): R {
        return visitor.visitBinary(this)
    }

    fun getOperator(): Token {
        return operator
    }

    fun getRight(): Expression2 {
        return right
    }
}
