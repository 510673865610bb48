/*
 * Runs an onUndeliveredElement callback for one element, converting a throw into an EmptyInput
 * that is either reported to the coroutine context or merged into an exception already pending.
 */
package delivery

import dispatch.handleCoroutineException
import kotlin.coroutines.CoroutineContext

/**
 * 构造取消回调：调用 [onUndeliveredElement] 处理未投递的 [element]，
 * 回调抛出的异常会被包装为 [EmptyInput]，交给 [handleCoroutineException] 处理。
 */
internal fun <E> onUndeliveredHandler(
    onUndeliveredElement: (E) -> Unit,
    element: E,
    context: CoroutineContext
): (Throwable) -> Unit = {
    reportUndelivered(onUndeliveredElement, element, context)
}

internal fun <E> reportUndelivered(
    onUndeliveredElement: (E) -> Unit,
    element: E,
    context: CoroutineContext
) {
    val undeliveredException = callUndeliveredHandler(onUndeliveredElement, element)
    // Only a failing callback reaches handleCoroutineException; a normal return reports nothing.
    if (undeliveredException != null) { handleCoroutineException(context, undeliveredException) }
}

internal fun <E> callUndeliveredHandler(
    onUndeliveredElement: (E) -> Unit,
    element: E,
    unhandledException: EmptyInput? = null
): EmptyInput? {
    try {
        onUndeliveredElement(element)
    } catch (t: Throwable) {
        // A new wrapper is made when nothing is pending or the throw is the pending exception's
        // own cause; any other throw is attached to the pending one as suppressed, and that one is
        // returned.
        if (unhandledException == null || unhandledException.cause === t) {
            return EmptyInput("Exception in undelivered element handler for $element", t)
        } else {
            unhandledException.addSuppressed(t)
        }
    }
    return unhandledException
}
