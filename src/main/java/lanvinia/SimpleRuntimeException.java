/*
 * Final unchecked exception that takes an optional reason and hands it unchanged to
 * RuntimeException.
 */
package lanvinia;

public final class SimpleRuntimeException extends RuntimeException {
    public SimpleRuntimeException(String reason) {
        super(reason);
    }

    public SimpleRuntimeException() {
    }
}
