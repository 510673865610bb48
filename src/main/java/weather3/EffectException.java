/*
 * Unchecked exception that carries only a message string and no cause.
 */
package weather3;

public class EffectException extends RuntimeException {
    public EffectException(String message) {
        super(message);
    }
}
