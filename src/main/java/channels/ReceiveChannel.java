/*
 * Receiving side: an iterator, a continuation-taking receive, and a tryReceive that returns Object
 * without a continuation.
 */
package channels;

import kotlin.coroutines.Continuation;

public interface ReceiveChannel<E> {
   ChannelIterator<E> iterator();

   Object receive(Continuation<? super E> continuation);

   Object tryReceive();
}
