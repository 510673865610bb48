/*
 * An unchecked exception that carries either a message or a wrapped cause, so callers need not
 * declare it.
 */
package com.heytap.colorfulengine;

public class ColorfulException extends RuntimeException {
    public ColorfulException(String message) {
        super(message);
    }

    public ColorfulException(Throwable throwable) {
        super(throwable);
    }
}
