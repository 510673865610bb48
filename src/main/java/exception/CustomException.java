/*
 * A checked exception with an optional message, so callers must catch it or declare it.
 */
package exception;

/**
 * 自定义异常
 */
public class CustomException extends Exception {

    public CustomException(String message) {
        super(message);
    }

    public CustomException() {
        super();
    }


}
