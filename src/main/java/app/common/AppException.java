package app.common;

/**
 * Thrown by AppUtils when it is called without a context.
 */
public class AppException extends RuntimeException {
    public AppException(String message) {
        super(message);
    }
}
