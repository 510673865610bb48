/*
 * Static entry points that build a Lazy from an initializer, with or without an explicit
 * thread-safety mode, by handing both straight to LazyImpl.
 */
package lanvinia;

import app.func.Function0;

public final class LazyKt extends LazyBase {
    public static Lazy lazy(LazyThreadSafetyMode mode, Function0 initializer) {
        return LazyImpl.lazy(mode, initializer);
    }

    public static Lazy lazy(Function0 initializer) {
        return LazyImpl.lazy(initializer);
    }
}
