/*
 * Waiter that forwards each delivery, with its index, to a public slot, which must be set before
 * deliver is called.
 */
package channels;

import dispatch.Slot;
import dispatch.Waiter;

import delivery.Delivery;

final class SlotWaiter<E> implements Waiter {
   public Slot<ReceiveResult<? extends E>> slot;

   @Override
   public void deliver(Delivery<?> from, int fromIndex) {
      this.slot.deliver(from, fromIndex);
   }
}
