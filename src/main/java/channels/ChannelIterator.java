/*
 * Suspending-style iterator: hasNext takes a continuation and returns Object, and next returns the
 * element.
 */
package channels;

import kotlin.coroutines.Continuation;

public interface ChannelIterator<E> {
   Object hasNext(Continuation<? super Boolean> continuation);

   E next();
}
