package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression

import app.common.LogUtils

/**
 * 表达式的实现类抽象，主要实现二项式表达式的求解
 *
 * @property exp1 exp1 表达式1
 * @property exp2 exp2 表达式2
 * @property ope ope 二项式操作符
 */
class BinaryExpression(
    private val exp1: Expression,
    private val exp2: Expression,
    private val ope: String,
) : VariableExpression(), VariableExpression.IObserver {
    /**
     * isSupportOpeType is a substring test, so an empty string or "+-" also passes; the tokenizer
     * only passes single characters.
     */
    companion object {
        const val TAG = "BinaryExpression"

        /**
         * Is support ope type
         *
         * @param ope 判断传入的操作符是否支持
         * @return 是否支持该操作符
         */
        fun isSupportOpeType(ope: String) = "+-*/%".contains(ope)

        /**
         * Calculate
         *
         * @param left 左值
         * @param right 右值
         * @param ope 操作符
         * @return 返回计算值
         */
        fun calculate(left: Float, right: Float, ope: String): Float {
            // Float rules apply: dividing by 0 gives Infinity or NaN, and % by 0 gives NaN. An
            // unknown operator gives 0.
            return when (ope) {
                "+" -> left + right
                "-" -> left - right
                "*" -> left * right
                "/" -> left / right
                "%" -> left % right
                else -> 0.0f
            }
        }
    }

    /**
     * Only variable operands can change, so only they are observed, and each change triggers a
     * full recalculation; the first value is calculated here.
     */
    init {
        if (exp1 is VariableExpression) {
            exp1.observe(this)
        }
        if (exp2 is VariableExpression) {
            exp2.observe(this)
        }
        reCalculate()
    }

    /**
     * Re calculate 重新计算
     *
     */
    private fun reCalculate() {
        val resultValue = calculate(exp1.value, exp2.value, ope)
        LogUtils.debug(
            TAG,
            "reCalculate: (${exp1.value} $ope ${exp2.value}) = $resultValue"
        )
        setValue(resultValue)
    }

    /**
     * On value change
     * 参数表达式变化
     *
     * @param oldValue 老的参数值
     * @param newValue 新的参数值
     * @return 始终返回true
     */
    override fun onValueChange(oldValue: Float, newValue: Float): Boolean {
        // Both arguments are ignored, and the result is rebuilt from the operands' current values.
        LogUtils.debug(TAG, "onValueChange: $oldValue -> $newValue")
        reCalculate()
        return true
    }
}
