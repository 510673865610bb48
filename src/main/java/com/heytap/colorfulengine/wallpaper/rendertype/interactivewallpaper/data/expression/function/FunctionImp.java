package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression.function;

import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression.Expression;

/**
 * The called name comes with the arguments, so one implementation can handle several names.
 */
public abstract class FunctionImp {

    /**
     * 计算函数调用表达式
     *
     * @param args         参数列表
     * @param functionName 函数名称
     * @return 结果
     */
    public abstract float evaluate(final Expression[] args, final String functionName);
}
