/*
 * Final IllegalStateException subtype that only passes its message on to the superclass.
 */
package channels;

public final class ChannelStateException extends IllegalStateException {
   public ChannelStateException(String message) {
      super(message);
   }
}
