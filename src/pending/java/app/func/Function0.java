/*
 * Declares a function taking no arguments and returning an R.
 */
package app.func;

import lanvinia.BaseFunction;

public interface Function0<R> extends BaseFunction<R> {
    R invoke();
}
