/*
 * Final NoSuchElementException subtype that only passes its message on to the superclass.
 */
package channels;

import java.util.NoSuchElementException;

public final class ChannelNoSuchElementException extends NoSuchElementException {
   public ChannelNoSuchElementException(String message) {
      super(message);
   }
}
