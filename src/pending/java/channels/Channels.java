/*
 * Builds a channel from a capacity, an overflow policy and an undelivered-element callback. The
 * special capacities -1, -2, 0 and Integer.MAX_VALUE are handled first; for any other capacity,
 * SUSPEND gets an ArrayChannel and any other policy a LinkedChannel. The DefaultImpls variant
 * fills in defaulted arguments from a bit mask before delegating.
 */
package channels;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class Channels {
   public static final <E> Channel<E> createChannel(int capacity, BufferOverflow onBufferOverflow, Function1<? super E, Unit> onUndeliveredElement) {
      Channel channel;
      switch(capacity) {
      // Capacity -1 accepts only SUSPEND and becomes a one-slot LinkedChannel that drops the
      // oldest element.
      case -1:
         if (onBufferOverflow != BufferOverflow.SUSPEND) {
            throw new IllegalArgumentException("CONFLATED capacity cannot be used with non-default onBufferOverflow");
         }

         channel = new LinkedChannel(1, BufferOverflow.DROP_OLDEST, onUndeliveredElement);
         break;
      // Capacity -2 with SUSPEND uses Channel.Factory.defaultCapacity() as the array size; any
      // other policy gets a one-slot LinkedChannel.
      case -2:
         if (onBufferOverflow == BufferOverflow.SUSPEND) {
            channel = new ArrayChannel(Channel.Factory.defaultCapacity(), onUndeliveredElement);
         } else {
            channel = new LinkedChannel(1, onBufferOverflow, onUndeliveredElement);
         }
         break;
      default:
         if (capacity != 0) {
            if (capacity != Integer.MAX_VALUE) {
               channel = onBufferOverflow == BufferOverflow.SUSPEND ? new ArrayChannel(capacity, onUndeliveredElement) : new LinkedChannel(capacity, onBufferOverflow, onUndeliveredElement);
            } else {
               // Integer.MAX_VALUE always yields an ArrayChannel, whatever the overflow policy.
               channel = new ArrayChannel(Integer.MAX_VALUE, onUndeliveredElement);
            }
         } else if (onBufferOverflow == BufferOverflow.SUSPEND) {
            channel = new ArrayChannel(0, onUndeliveredElement);
         } else {
            channel = new LinkedChannel(1, onBufferOverflow, onUndeliveredElement);
         }
      }

      return channel;
   }

   // Fills in the default values for the arguments whose bit is set in the mask.
   public static Channel createChannelDefault$DefaultImpls(int capacity, BufferOverflow onBufferOverflow, Function1 onUndeliveredElement, int mask, Object marker) {
      // Bit 1 defaults the capacity to 0, bit 2 the policy to SUSPEND and bit 4 the callback to
      // null, so mask 6 keeps the given capacity and defaults the other two.
      if ((mask & 1) != 0) {
         capacity = 0;
      }

      if ((mask & 2) != 0) {
         onBufferOverflow = BufferOverflow.SUSPEND;
      }

      if ((mask & 4) != 0) {
         onUndeliveredElement = null;
      }

      return createChannel(capacity, onBufferOverflow, onUndeliveredElement);
   }
}
