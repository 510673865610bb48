package json;

/**
 * Text that is not the JSON a reader expects.
 */
public class JsonException extends Exception {
    public JsonException(String message, Throwable cause) {
        super(message, cause);
    }
}
