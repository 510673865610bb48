/*
 * Callback contract with a two-argument test, a result consumer and a g_2 accessor.
 */
package app.callback;

import kh.g_2;

public interface Dispatcher<R> {
    boolean test(Object event, Object value);

    void accept(Object riskResult);

    /**
     * 获取上下文
     *
     * @return 上下文
     */
    g_2 getContext();
}
