/*
 * Names six parameter types and a result, declaring no own method.
 */
package app.func;

import lanvinia.BaseFunction;

public interface Function6<P1, P2, P3, P4, P5, P6, R> extends BaseFunction<R> {
}
