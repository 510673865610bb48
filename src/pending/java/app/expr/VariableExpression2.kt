/*
 * An expression node that names a variable by token; accept dispatches to visitVariable.
 */
package app.expr

class VariableExpression2(
    private val name: Token
) : Expression2() {

    override fun <R> accept(visitor: ExpressionVisitor<R>): R {
        return visitor.visitVariable(this)
    }

    fun getName(): Token {
        return name
    }
}
