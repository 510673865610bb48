/*
 * Sending side: close with a cause, which reports a boolean, and trySend, which returns an Object
 * result.
 */
package channels;

public interface SendChannel<E> {
   boolean close(Throwable cause);

   Object trySend(E element);
}
