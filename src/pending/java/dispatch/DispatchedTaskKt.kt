/*
 * Chooses how a DispatchedTask resumes: through its dispatcher, through the thread's unconfined
 * event loop, or directly in the caller. Integer resume modes are classified here, with 1 and 2
 * counted as cancellable and 2 as reusable. The direct and unconfined paths both end in
 * resumeWithMode, which builds the Result from the taken state.
 */
package dispatch

import kotlin.coroutines.Continuation
import kotlinx.coroutines.ThreadLocalEventLoop
import kotlinx.coroutines.internal.DispatchedContinuation
import kotlinx.coroutines.internal.NO_THREAD_ELEMENTS
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.updateUndispatchedCompletion

internal fun <T> DispatchedTask<T>.dispatch(mode: Int) {
    /*
     * Mode 4 resumes directly in the caller. Otherwise a dispatched continuation whose cancellable
     * mode matches goes to its dispatcher, or to the unconfined event loop when no dispatch is needed.
     */

    val delegate = getDelegate()
    val undispatched = mode == 4
    // Only the cancellable property has to match. Mode 1 with resumeMode 2 goes to the dispatcher,
    // while mode 0 with resumeMode 1 resumes directly.
    if (!undispatched && delegate is DispatchedContinuation<*> && mode.isCancellableMode == resumeMode.isCancellableMode) {
        val dispatcher = delegate.dispatcher
        val context = delegate.context
        if (dispatcher.isDispatchNeeded(context)) {
            dispatcher.dispatch(context, this)
        } else {
            resumeUnconfined()
        }
    } else {
        resumeWithMode(delegate, undispatched = undispatched) // direct mode
    }
}


internal val Int.isCancellableMode get() = this == 1 || this == 2


internal val Int.isReusableMode get() = this == 2

/**
 * Builds the Result the same way as DispatchedTask.run, but without checking the Job for
 * cancellation. In the undispatched path the delegate must be a DispatchedContinuation, or the
 * cast fails.
 */
internal fun <T> DispatchedTask<T>.resumeWithMode(delegate: Continuation<T>, undispatched: Boolean) {
    val state = getTakenState() // NOTE: Must take state in any case, even if cancelled
    val exception = getExceptionalResult(state)
    val result = if (exception != null)
        Result.failure(exception) else
        Result.success(getSuccessfulResult<T>(state))
    when {
        undispatched -> {
            // Resume inside the thread context of the wrapped continuation
            val dispatched = delegate as DispatchedContinuation<T>
            val continuation = dispatched.continuation
            val context = continuation.context
            val oldValue = updateThreadContext(context, dispatched.countOrElement)
            val completion = if (oldValue !== NO_THREAD_ELEMENTS) continuation.updateUndispatchedCompletion(context, oldValue) else null
            try {
                dispatched.continuation.resumeWith(result)
            } finally {
                // As in run, the context is restored only when the completion does not take over
                // that step.
                if (completion === null || completion.clearThreadContext()) {
                    restoreThreadContext(context, oldValue)
                }
            }
        }
        else -> delegate.resumeWith(result)
    }
}


/**
 * When the thread's loop is already running unconfined work, the task is queued there instead of
 * being resumed deeper in the current stack. Otherwise this call becomes that loop for as long as
 * it runs.
 */
private fun DispatchedTask<*>.resumeUnconfined() {
    val eventLoop = ThreadLocalEventLoop.eventLoop
    when {
        eventLoop.isUnconfinedLoopActive -> eventLoop.dispatchUnconfined(task = this)

        else -> {
            // The use count is raised before resuming and lowered in the finally block, so nested
            // resumeUnconfined calls during this resume take the queueing branch.
            eventLoop.incrementUseCount(unconfined = true)
            try {
                resumeWithMode(getDelegate(), undispatched = true)

                // Drains the tasks those nested calls queued, until none remain.
                while (eventLoop.processUnconfinedEvent()) {}
            } catch (e: Throwable) { handleFatalException(e, null) }
            finally { eventLoop.decrementUseCount(unconfined = true) }
        }
    }
}
