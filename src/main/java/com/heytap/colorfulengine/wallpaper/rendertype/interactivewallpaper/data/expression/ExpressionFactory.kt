/*
 * Turns expression strings such as "sin(#a*2)+1" into Expression trees that either hold a folded
 * constant or stay bound to variables from a VariableModel. A Tokenizer splits the input into
 * numbers, #-prefixed variables, function names, single-character operators and whole top-level
 * bracket groups. parseExpression then runs an operator-precedence stack over those tokens. A
 * bracket group is parsed by calling parseExpression again, or parseFuncExpression when a function
 * name comes right before it; parseFuncExpression in turn parses each comma-separated argument.
 * Any subtree whose operands are all constants is evaluated at once into a ConstExpression.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression

import com.heytap.colorfulengine.ColorfulException
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.model.VariableModel

import java.lang.reflect.InvocationTargetException
import java.util.Stack

import kotlin.math.PI

object ExpressionFactory {
    private const val TAG = "ExpressionFactory"

    private enum class TokenType {
        NUM, FUNC, OPE, VAR, BRACKET
    }

    /**
     * Two tokens are equal only when both their text and their type match.
     */
    private class Token(val value: String, val type: TokenType) {

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Token) return false

            if (value != other.value) return false
            if (type != other.type) return false

            return true
        }

        override fun hashCode(): Int {
            var result = value.hashCode()
            result = 31 * result + type.hashCode()
            return result
        }

        override fun toString(): String {
            return "Token(mToken=${value}, mTokenType=$type)"
        }
    }

    /**
     * position persists between calls: each nextToken resumes there and moves it past the returned
     * token, so tokens are read strictly in order.
     */
    private class Tokenizer(private val input: String) {
        private var position = 0
        private fun isDigitOrDot(char: Char): Boolean {
            return (char in '0'..'9') || char == '.'
        }

        private fun isLetter(char: Char): Boolean {
            return (char in 'a'..'z') || (char in 'A'..'Z')
        }

        private fun isIdentifierChar(char: Char): Boolean {
            return isLetter(char) || char == '_' || isDigitOrDot(char)
        }

        /**
         * Characters that start no token, such as spaces or top-level commas, are skipped. While
         * bracket is above 0, only '(' and ')' are looked at, and the whole group comes back as
         * one BRACKET token. Example: "sin(#a*2)+1" yields FUNC sin, BRACKET #a*2, OPE +, NUM 1,
         * then null.
         */
        fun nextToken(): Token? {
            var x = position
            val len = input.length
            var bracket = 0
            var tokenStart = -1
            while (x < len) {
                val c = input[x]
                x++
                when {
                    bracket == 0 && c == '#' -> {
                        var y = x
                        while (y < input.length && isIdentifierChar(input[y])) {
                            y++
                        }
                        // A '#' with no identifier after it is rejected. The returned name leaves
                        // out the '#' and may hold letters, digits, '_' and '.'.
                        if (y == x) throw ColorfulException("un support variable format $input")
                        position = y
                        return Token(input.subSequence(x, y).toString(), TokenType.VAR)
                    }
                    bracket == 0 && isDigitOrDot(c) -> {
                        var y = x // y是新的扫描索引
                        while (y < input.length && isDigitOrDot(input[y])) {
                            y++
                        }
                        // Any run of digits and dots is one NUM, so "1.2.3" is a single token and
                        // fails later in toFloat.
                        position = y
                        return Token(input.substring(x - 1, y), TokenType.NUM)
                    }
                    // Checked before the letter branch, so "PI" becomes a constant instead of a
                    // function name.
                    bracket == 0 && c == 'P' && input[x] == 'I' -> {
                        position = x + 1
                        return Token(input.substring(x - 1, x + 1), TokenType.NUM)
                    }
                    bracket == 0 && isLetter(c) -> {
                        // a letter
                        var y = x // y是新的扫描索引
                        // Only letters are taken, so "log2" gives FUNC log followed by NUM 2.
                        while (y < input.length && isLetter(input[y])) {
                            // 在次扫描，直到遇到非字母为止
                            y++
                        }
                        position = y
                        /** 返回扫描到的字母集合*/
                        return Token(input.substring(x - 1, y), TokenType.FUNC)
                    }
                    bracket == 0 && BinaryExpression.isSupportOpeType(c.toString()) -> {
                        position = x
                        return Token(c.toString(), TokenType.OPE)
                    }

                    else -> {
                        // do nothing
                    }
                }
                // tokenStart marks the first character inside the outermost '('. The group closes
                // when the count returns to 0, and the returned text leaves out both outer
                // parentheses, so nested groups are handed back whole.
                if (c == '(') {
                    if (bracket == 0) tokenStart = x
                    bracket++
                } else if (c == ')') {
                    bracket--
                    if (bracket == 0) {
                        position = x
                        return Token(input.substring(tokenStart, x - 1), TokenType.BRACKET)
                    }
                }
            }
            // Reached when input ends inside an open group, or after a stray ')' makes the count
            // negative, which stops all further tokenizing.
            if (bracket != 0) throw ColorfulException("miss match bracket")
            return null
        }
    }

    /**
     * The index of the string that holds an operator is its priority: '+' and '-' are 0, and '*',
     * '/' and '%' are 1.
     */
    private val sOperatorsPriority = arrayOf("+-", "*/%")

    /**
     * Cmp ope pri 计算操作符优先级
     *
     * @param a 操作符a
     * @param b 操作符b
     * @return 返回优先级差值
     */
    private fun cmpOpePri(a: String, b: String): Int {
        // Positive when a binds tighter than b, 0 for equal priority; an unknown operator gets -1.
        return getPriority(a) - getPriority(b)
    }

    /**
     * Create binary or const expression
     * 创建二项式或者常量表达式
     * @param left 左表达式
     * @param right 右表达式
     * @param ope 操作符
     * @return 构建好的表达式
     */
    private fun createBinaryOrConstExpression(
        left: Expression,
        right: Expression,
        ope: String
    ): Expression {
        // Folds constants while building: "2*3" becomes ConstExpression(6), while "#a*3" stays a
        // BinaryExpression that recalculates when #a changes.
        return if (left is VariableExpression || right is VariableExpression) {
            BinaryExpression(left, right, ope)
        } else {
            ConstExpression(BinaryExpression.calculate((left as ConstExpression).value,
                (right as ConstExpression).value, ope))
        }
    }

    /**
     * Get priority
     * 获取操作符的优先级
     *
     * @param ope 操作符
     * @return 返回优先级，不支持的操作符返回-1
     */
    private fun getPriority(ope: String): Int {
        for (i in sOperatorsPriority.indices) {
            if (sOperatorsPriority[i].indexOf(ope) >= 0) {
                return i
            }
        }
        return -1
    }

    /**
     * Parse func expression 构建函数表达式
     *
     * @param string 函数内容
     * @param name 函数名字
     * @param variableList 变量表
     * @return 函数表达式，参数都为常量时返回常量表达式
     */
    @Throws(
        IllegalAccessException::class,
        InstantiationException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class
    )
    private fun parseFuncExpression(
        string: String,
        name: String,
        variableList: VariableModel
    ): Expression {
        val functionImp = FunctionFactory.createFunction(name)
        val expressions = ArrayList<Expression>()
        var isVarExp = false
        val len: Int = string.length
        var lastFieldStart = 0
        var bracketMatch = 0

        var i = 0
        // Splits only on commas at depth 0, so the content "#a, min(1, 2)" gives two arguments,
        // "#a" and " min(1, 2)". Each argument is parsed recursively, and parseExpression trims
        // it.
        while (i < len) {
            when (string[i]) {
                ',' -> {
                    // make sure it's not within parentheses
                    if (bracketMatch == 0) {
                        val subExpression = string.substring(lastFieldStart, i)
                        val childExp = parseExpression(subExpression, variableList)
                        if (childExp is VariableExpression) {
                            isVarExp = true
                        }
                        expressions.add(childExp)
                        lastFieldStart = i + 1
                    }
                }
                '(' -> bracketMatch += 1
                ')' -> bracketMatch -= 1
                else -> {
                }
            }
            i += 1
        }
        // The last field has no comma after it, so it is added here. "f()" gets no arguments, and
        // a trailing comma drops the empty last field.
        if (lastFieldStart < string.length) {
            // add the last field
            val subExpression = string.substring(lastFieldStart)
            val childExp = parseExpression(subExpression, variableList)
            if (childExp is VariableExpression) {
                isVarExp = true
            }
            expressions.add(childExp)
        }
        // With no variable argument, the function is evaluated once into a constant. Otherwise the
        // FunctionExpression is invoked once, so it holds a value before any variable changes.
        if (!isVarExp) {
            return ConstExpression(functionImp.evaluate(expressions.toTypedArray(), name))
        }
        val functionExpression =
            FunctionExpression(expressions.toTypedArray(), name, functionImp)
        functionExpression.invokeFunction()
        return functionExpression
    }

    /**
     * Parse expression
     * 解析表达式
     *
     * @param exp 表达式
     * @param variableList 变量列表
     * @return 构建好的表达式
     */
    @Throws(
        IllegalAccessException::class,
        InstantiationException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class
    )
    fun parseExpression(exp: String, variableList: VariableModel): Expression {
        // Only an empty string gives the bare Expression. Whitespace-only input trims to empty,
        // yields no tokens and fails the operand count check below.
        if (exp.isEmpty()) {
            return Expression()
        }
        val trimmed = exp.trim()
        val tokenizer = Tokenizer(trimmed)
        val tokenStack = Stack<Token>()
        val varStack = Stack<Expression>()
        var currentTokenType: Token? = null
        var previousTokenType: Token? = null
        // Set by a unary minus and used by the next operand. A FUNC token leaves it set, so in
        // "-sin(#a)" the function's result is negated.
        var nextNegative = false
        while (true) {
            currentTokenType = tokenizer.nextToken()
            if (currentTokenType != null) {
                when (currentTokenType.type) {
                    TokenType.OPE -> {
                        // 当扫描到第一个字符串就是负号，直接将下一个表达式取反运算
                        if (currentTokenType.value == "-"
                            && (previousTokenType == null || previousTokenType.type == TokenType.OPE)
                        ) {
                            nextNegative = true
                        } else {
                            // while the current operator does not bind tighter than the top one,
                            // reduce the top operator and push the result back to the stack
                            while (tokenStack.size > 0) {
                                val order = cmpOpePri(currentTokenType.value, tokenStack.peek().value)
                                if (order > 0) {
                                    break
                                }
                                // 计算中遇到计算符，则直接取前面的两个表达式进行计算
                                if (varStack.size < 2) {
                                    throw ColorfulException("fail to build: invalid operation position: $exp")
                                }
                                val e2 = varStack.pop()
                                val e1 = varStack.pop()
                                val ope = tokenStack.pop()
                                varStack.push(
                                    /** 根据是否是变量创建相关的表达式*/
                                    createBinaryOrConstExpression(e1, e2, ope.value)
                                )
                            }
                            tokenStack.push(currentTokenType)
                            nextNegative = false
                        }
                    }
                    TokenType.VAR -> {
                        // An unknown variable is rejected. A negated variable becomes 0 -
                        // variable, so it still follows the variable's changes.
                        val varValue = variableList.getVariable(currentTokenType.value).expression
                        if (varValue == null) {
                            throw ColorfulException("variable ${currentTokenType.value} not defined")
                        }
                        if (nextNegative) {
                            varStack.push(
                                BinaryExpression(
                                    ConstExpression(0.0f),
                                    variableList.getVariable(currentTokenType.value).expression,
                                    "-"
                                )
                            )
                            nextNegative = false
                        } else {
                            varStack.push(varValue)
                        }
                    }
                    TokenType.NUM -> {
                        if (currentTokenType.value == "PI") {
                            varStack.push(ConstExpression(if (nextNegative) -PI.toFloat() else PI.toFloat()))
                            nextNegative = false
                        } else if (nextNegative) {
                            varStack.push(ConstExpression(0.0f - currentTokenType.value.toFloat()))
                            nextNegative = false
                        } else {
                            varStack.push(ConstExpression(currentTokenType.value.toFloat()))
                        }
                    }
                    TokenType.BRACKET -> {
                        var expression: Expression? = null
                        // A function name on top of the operator stack means this group is that
                        // function's argument list; otherwise the group is a plain sub-expression.
                        if (tokenStack.isNotEmpty() && tokenStack.peek().type == TokenType.FUNC) {
                            expression = parseFuncExpression(
                                currentTokenType.value,
                                tokenStack.pop().value,
                                variableList
                            )
                        } else {
                            expression = parseExpression(currentTokenType.value, variableList)
                        }
                        if (expression == null) {
                            throw ColorfulException("parse bracket ${currentTokenType.value} failed!!!")
                        } else if (nextNegative) {
                            // Negating a group goes through the folding helper, so a constant
                            // group stays a constant.
                            varStack.push(createBinaryOrConstExpression(ConstExpression(0.0f), expression, "-"))
                            nextNegative = false
                        } else {
                            varStack.push(expression)
                        }
                    }
                    TokenType.FUNC -> {
                        // Pushed onto the operator stack so that the BRACKET token after it can
                        // pop the name.
                        tokenStack.push(currentTokenType)
                    }
                }
                previousTokenType = currentTokenType
            }
            if (currentTokenType == null) {
                break
            }
        }

        // Each binary operator takes two operands and unary minus pushes no operator, so n
        // operators need n+1 operands. Input such as "1+" or a lone "sin" fails here.
        if (varStack.size != tokenStack.size + 1) {
            throw ColorfulException("failed to build: invalid expression:$exp")
        }

        // Each operator is pushed only when it binds tighter than the one below it, so the stack
        // can be reduced from the top: "1+2*3" leaves [1,2,3] and [+,*], which reduce 2*3 to 6 and
        // then 1+6 to 7.
        while (tokenStack.size > 0) {
            val e2 = varStack.pop()
            val e1 = varStack.pop()
            val ope = tokenStack.pop()
            varStack.push(
                createBinaryOrConstExpression(e1, e2, ope.value)
            )
        }
        return varStack.pop()
    }
}
