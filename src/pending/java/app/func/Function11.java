/*
 * Names eleven parameter types and a result, declaring no own method.
 */
package app.func;

import lanvinia.BaseFunction;

public interface Function11<P1, P2, P3, P4, P5, P6, P7, P8, P9, P10, P11, R> extends BaseFunction<R> {
}
