/*
 * Turns a taken state into a Result and resumes the wrapped continuation inside that
 * continuation's thread context, as a scheduler Task. Subclasses supply the delegate and the
 * state, and may override how a value or a failure is read out of the state. run() installs the
 * thread context, checks the context's Job in cancellable modes, restores the context, and then
 * sends failures from the machinery or from taskContext.afterTask to handleFatalException.
 */
package dispatch

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.CoroutinesInternalError
import kotlinx.coroutines.Job
import kotlinx.coroutines.handleCoroutineException
import kotlinx.coroutines.internal.DispatchedContinuation
import kotlinx.coroutines.internal.NO_THREAD_ELEMENTS
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.scheduling.Task
import kotlinx.coroutines.updateUndispatchedCompletion

/**
 * Task that takes its state and resumes the wrapped continuation with it,
 * inside the continuation's thread context.
 */
internal abstract class DispatchedTask<in T>(
    @JvmField public var resumeMode: Int
) : Task() {

    public abstract fun getDelegate(): Continuation<T>
    public abstract fun getTakenState(): Any?

    public open fun cancelCompletedResult(takenState: Any?, cause: Throwable): Unit {}

    /**
     * An unchecked cast: the state itself is the value.
     */
    public open fun <T> getSuccessfulResult(state: Any?): T = state as T

    /**
     * Any state that is not CompletedExceptionally gives null, which callers treat as success.
     */
    public open fun getExceptionalResult(state: Any?): Throwable?
            = (state as? CompletedExceptionally)?.cause


    internal fun handleFatalException(exception: Throwable?, finallyException: Throwable?) {
        // Nothing is reported when both are null. When both exist, the finally failure is attached
        // as suppressed to the main one, and the result is wrapped and sent to the delegate
        // context's exception handler.
        if (exception === null && finallyException === null) return
        if (exception !== null && finallyException !== null) {
           exception.addSuppressed(finallyException)
        }
        val cause = exception ?: finallyException
        val reason = CoroutinesInternalError(
            "Fatal exception in coroutines machinery for $this. " +
                    "Please read KDoc to 'handleFatalException' method and report this incident to maintainers",
            cause!!
        )
        handleCoroutineException(getDelegate().context, reason)
    }


    final override fun run() {
        val taskContext = taskContext
        var fatalException: Throwable? = null
        try {
            val delegate = getDelegate() as DispatchedContinuation<T>

            val ycont = delegate.continuation

            val context = ycont.context
            val oldValue = updateThreadContext(context, delegate.countOrElement)
            // Non-null only when thread elements were installed, and its clearThreadContext result
            // then decides whether the context is restored below.
            val completion = if (oldValue !== NO_THREAD_ELEMENTS) ycont.updateUndispatchedCompletion(context, oldValue) else null


            try {
                val context = ycont.context
                val state = getTakenState() // NOTE: Must take state in any case, even if cancelled
                val exception = getExceptionalResult(state)

                // Only cancellable modes look at the job of the context
                val cancellable: Job? = if (exception == null && resumeMode.isCancellableMode)
                    context[kotlinx.coroutines.Job] else null

                // When the Job is no longer active, the held state is dropped. For example, with
                // resume mode 1, a success state and a cancelled Job, the subclass's
                // cancelCompletedResult is called and the continuation gets a failure carrying the
                // cancellation exception.
                val kresult = if (cancellable != null && !cancellable.isActive) {

                    val cancelReason = cancellable.getCancellationException()
                    cancelCompletedResult(state, cancelReason)
                    Result.failure(cancelReason)
                } else {

                    if (exception != null) Result.failure(exception)
                    else Result.success(getSuccessfulResult<T>(state))
                }
                ycont.resumeWith(kresult)

            } finally {
                // Restoring is skipped when the undispatched completion reports that it will clear
                // the context itself.
                if (completion === null || completion.clearThreadContext()) {

                    restoreThreadContext(context, oldValue)
                }
            }
        } catch (dispatchErr: Throwable) {
            // Failures from the resumed continuation or from the machinery are kept, not thrown,
            // so afterTask still runs.
            fatalException = dispatchErr

        } finally {
            // afterTask runs under runCatching, so its failure is reported together with any
            // earlier one instead of replacing it.
            val result = runCatching { taskContext.afterTask() }
            handleFatalException(fatalException, result.exceptionOrNull())


        }
    }
}
