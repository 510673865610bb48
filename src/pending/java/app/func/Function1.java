/*
 * Declares a function taking one P1 argument and returning R.
 */
package app.func;

import lanvinia.BaseFunction;

public interface Function1<P1, R> extends BaseFunction<R> {
    R invoke(P1 p1);
}
