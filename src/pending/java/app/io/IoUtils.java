/*
 * Closes an AutoCloseable and does nothing when it is null. Without a cause, a close failure
 * propagates to the caller. With a cause, the close failure is added to that cause as suppressed
 * and not thrown.
 */
package app.io;

import lanvinia.ThrowableUtils;

public final class IoUtils {
    public static final void closeQuietly( AutoCloseable closeable, Throwable cause) {
        try {
            if (closeable != null) {
                if (cause == null) {
                    closeable.close();
                } else {
                    try {
                        closeable.close();
                    } catch (Throwable closeError) {
                        ThrowableUtils.addSuppressed(cause, closeError);
                    }
                }
            }
        } catch (Throwable thrown) {
            // A close failure with no cause, or a failure in addSuppressed, leaves with its
            // original type because rethrow never returns normally.
            throw rethrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is erased at runtime, so the cast never fails and any Throwable passes through
        // unchanged.
        throw (T) thrown;
    }
}
