/*
 * Declares a function taking P1, P2 and P3, returning R.
 */
package app.func;

import lanvinia.BaseFunction;

public interface Function3<P1, P2, P3, R> extends BaseFunction<R> {
    R invoke(P1 p1, P2 p2, P3 p3);
}
