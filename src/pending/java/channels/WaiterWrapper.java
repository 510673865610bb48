/*
 * Immutable holder of one Waiter whose toString wraps the waiter's text as WaiterEB(...).
 */
package channels;

import dispatch.Waiter;

final class WaiterWrapper {
   public final Waiter waiter;

   public WaiterWrapper(Waiter waiter) {
      super();
      this.waiter = waiter;
   }

   @Override
   public String toString() {
      return "WaiterEB(" + this.waiter + ")";
   }
}
