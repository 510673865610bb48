/*
 * Names four parameter types and a result, declaring no own method.
 */
package app.func;

import lanvinia.BaseFunction;

public interface Function4<P1, P2, P3, P4, R> extends BaseFunction<R> {
}
